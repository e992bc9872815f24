/*
 * Keeps every attribute of a caption in one JSONObject, so each getter and setter reads or writes
 * a fixed key and no other field holds state. The JSON constructor parses a cleaned copy of its
 * input. The Parcel path round-trips the same JSON as a string, and exportJSONObject hands out a
 * detached copy. Getters use org.json's opt methods, so a missing key yields an empty string,
 * false or NaN unless a default is given.
 */
package com.zalrolix.screens.mydeals.upsell.base.basetemplate;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;

import org.json.JSONException;
import org.json.JSONObject;

public class MDBaseCaption implements Parcelable {

    /**
     * Stored lowercase in the "align" key. fromString matches case-insensitively and returns null
     * for null or unknown text, so "Right" gives RIGHT and "justify" gives null.
     */
    public enum Alignment {
        LEFT("left"), CENTER("center"), RIGHT("right");

        private String value;

        Alignment(String obj) {
            this.value = obj;
        }

        public String getValue() {
            return value;
        }

        public static Alignment fromString(String align) {
            if (align != null) {
                for (Alignment a : Alignment.values()) {
                    if (align.equalsIgnoreCase(a.value)) {
                        return a;
                    }
                }
            }
            return null;
        }

        /**
         * Returns the horizontal gravity for the alignment combined with CENTER_VERTICAL, so RIGHT
         * yields Gravity.RIGHT | Gravity.CENTER_VERTICAL. The switch dereferences align, so
         * callers must pass a non-null value, not a null result from fromString.
         */
        public static int getGravity(Alignment align) {
            int g;
            switch (align) {
                case CENTER:
                    g = Gravity.CENTER_HORIZONTAL;
                    break;
                case RIGHT:
                    g = Gravity.RIGHT;
                    break;
                case LEFT:
                    g = Gravity.LEFT;
                    break;
                default:
                    g = Gravity.CENTER;
            }
            g |= Gravity.CENTER_VERTICAL;
            return g;
        }
    }

    public enum FontSize {
        SMALL("s"), MEDIUM("m"), BIG("l");

        private String value;

        FontSize(String v) {
            this.value = v;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Leaves json null, because only the JSON and Parcel constructors assign it, and every
     * accessor dereferences it.
     */
    public MDBaseCaption() {

    }

    public MDBaseCaption(JSONObject json) {
        String srcJson = json.toString();
        srcJson = srcJson.replaceAll("\\u00A4", "");
        try {
            this.json = new JSONObject(srcJson);
            String content = getContent();
            // Strips leading newlines one at a time. replaceFirst hits index 0 because the loop
            // only runs while the text starts with a newline, so "\n\nHi" becomes "Hi".
            while (!TextUtils.isEmpty(content) && content.startsWith("\n")) {
                content = content.replaceFirst("\n", "");
            }
            setContent(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected MDBaseCaption(Parcel src) {
        String jsonStr = src.readString();
        if (jsonStr != null) {
            try {
                this.json = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies by serializing and reparsing, so callers can change the result without touching this
     * caption. The live object is returned only if reparsing fails.
     */
    public JSONObject exportJSONObject() {
        try {
            return new JSONObject(this.json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.json;
    }

    public String getSlotName() {
        return this.json.optString("slot");
    }

    public void setSlotName(String v) throws JSONException {
        this.json.put("slot", v);
    }

    public String getContent() {
        return this.json.optString("str");
    }

    public void setContent(String v) throws JSONException {
        this.json.put("str", v);
    }

    public String getColor() {
        return this.json.optString("color");
    }

    public void setColor(String v) throws JSONException {
        this.json.put("color", v);
    }

    public void setFontName(String v) throws JSONException {
        this.json.put("font", v);
    }

    public String getFontName() {
        return this.json.optString("font");
    }

    public void setFaceUrl(String v) throws JSONException {
        this.json.put("face_url", v);
    }

    public String getFaceUrl() {
        return this.json.optString("face_url");
    }

    public void setIsLocalEdited(boolean v) throws JSONException {
        this.json.put("is_local_edited", v);
    }

    public boolean isLocalEdited() {
        return this.json.optBoolean("is_local_edited");
    }

    public boolean isReCalculated() {
        return this.json.optBoolean("is_text_slot_recalculated", false);
    }

    public void setIsReCalculated(boolean v) throws JSONException {
        this.json.put("is_text_slot_recalculated", v);
    }

    /**
     * Defaults to true when the key is absent, unlike isReCalculated, which defaults to false.
     */
    public boolean isInitial() {
        return this.json.optBoolean("is_text_slot_initial", true);
    }

    public void setIsInitial(boolean v) throws JSONException {
        this.json.put("is_text_slot_initial", v);
    }

    public void setHorizonPadding(float v) throws JSONException {
        this.json.put("horizon_padding", v);
    }

    /**
     * optDouble returns NaN when "horizon_padding" was never set.
     */
    public float getHorizonPadding() {
        return (float) this.json.optDouble("horizon_padding");
    }

    public String getAlignValue() {
        return this.json.optString("align");
    }

    public Alignment getAlign() {
        return Alignment.fromString(this.json.optString("align"));
    }

    /**
     * A null alignment removes the key, so getAlign then returns null and getAlignValue an empty
     * string.
     */
    public void setAlign(Alignment align) throws JSONException {
        if (align != null) {
            this.json.put("align", align.getValue());
        } else {
            this.json.remove("align");
        }
    }

    public void setAlignValue(String v) throws JSONException {
        this.json.put("align", v);
    }


    protected JSONObject json;

    public int describeContents() {
        return 0;
    }

    /**
     * Writes null when json is null, and the Parcel constructor then leaves json null as well.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json == null ? null : json.toString());
    }

    public static final Creator<MDBaseCaption> CREATOR = new Creator<MDBaseCaption>() {
        public MDBaseCaption createFromParcel(Parcel source) {
            return new MDBaseCaption(source);
        }

        public MDBaseCaption[] newArray(int size) {
            return new MDBaseCaption[size];
        }
    };
}
