/*
 * Holds one pillow caption's text, font, alignment, color, slot name and local-edit flag as keys
 * of a single JSONObject that every accessor reads or writes. A caption is built in one of three
 * ways: from its parent item's layout template, taking defaults from the first caption slot; from
 * a caption JSON object, whose text is cleaned; or from a Parcel holding the JSON string. copy and
 * exportJSONObject hand out JSON that is rebuilt from the string form, so later edits do not reach
 * this caption's object. The static helpers map font file names to the display names used to look
 * up MugCaption.Font values.
 */
package com.zalrolix.screens.mydeals.upsell.product.pillow.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugCaption;
import com.zalrolix.screens.mydeals.upsell.product.pillow.template.CaptionSlot;
import com.zalrolix.screens.mydeals.upsell.product.pillow.template.PillowLayoutTemplate;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PillowCaption implements Parcelable {
    public static final Creator<PillowCaption> CREATOR = new Creator<PillowCaption>() {
        @Override
        public PillowCaption createFromParcel(Parcel parcel) {
            return new PillowCaption(parcel);
        }

        @Override
        public PillowCaption[] newArray(int i) {
            return new PillowCaption[i];
        }
    };

    /**
     * All caption state lives here under the keys "str", "face", "align", "color", "slot" and
     * "is_local_edited"; the no-argument constructor leaves it null.
     */
    protected JSONObject json;

    /**
     * Not written to the Parcel, so a caption restored from a Parcel has no parent until setParent
     * is called.
     */
    protected PillowItem parentItem;

    public static final float fontWidthScales[] = { 1.2292317f, 1.4065934f, 1.1690822f, 1.1726501f, 1.200248f, 1.3818182f, 1.3793551f, 1.7894737f, 1.3483146f, 1.2292317f, 1.2292317f, 1.3793551f };
    public static final float fontHeightScales[] = { 1f, 1.0952381f, 1f, 1f, 1.3809524f, 0.95238096f, 0.95238096f, 1.0476191f, 1.0952381f, 0.9238095f, 0.95238096f, 0.95238096f };

    /**
     * The three name arrays are parallel by index, for example index 3 is display name "Lora
     * Italic" with file name "lora-italic"; fontFileNames and fontAssetNames hold the same strings
     * in the same order.
     */
    public static final String fontDisplayNames[] = { "Slabo", "Alegreya Sans", "Lora", "Lora Italic", "Niconne", "Playfair", "Playfair Bold", "Hind", "Itim", "Arial" };
    public static final String fontFileNames[] = { "slabo13px-regular", "alegreyasanssc-medium", "lora-regular", "lora-italic", "niconne-regular", "playfairdisplay-regular", "playfairDisplay-bold", "hind-regular", "itim-regular", "arial-regular" };
    public static final String fontAssetNames[] = { "slabo13px-regular", "alegreyasanssc-medium", "lora-regular", "lora-italic", "niconne-regular", "playfairdisplay-regular", "playfairDisplay-bold", "hind-regular", "itim-regular", "arial-regular" };

    /**
     * Matching ignores case, so "LORA-ITALIC" becomes "Lora Italic", while "Arial" (no hyphen) or
     * an unlisted "Foo-Bar" keeps the starting "Hind"; the chosen display name is then resolved
     * through MugCaption.Font.fromString.
     */
    public static MugCaption.Font StringToFont(String caption){
        String target_font = "Hind";

        // Only a non-empty name containing a hyphen is mapped; anything else gives "Hind".
        if (!TextUtils.isEmpty(caption) && caption.contains("-")) {
            if (caption.equalsIgnoreCase("Slabo13px-Regular"))
                target_font = "Slabo";
            else if (caption.equalsIgnoreCase("AlegreyaSansSC-Medium"))
                target_font = "Alegreya Sans";
            else if (caption.equalsIgnoreCase("Lora-Regular"))
                target_font = "Lora";
            else if (caption.equalsIgnoreCase("Lora-Italic"))
                target_font = "Lora Italic";
            else if (caption.equalsIgnoreCase("Niconne-Regular"))
                target_font = "Niconne";
            else if (caption.equalsIgnoreCase("PlayfairDisplay-Regular"))
                target_font = "Playfair";
            else if (caption.equalsIgnoreCase("PlayfairDisplay-Bold"))
                target_font = "Playfair Bold";
            else if (caption.equalsIgnoreCase("Hind-Regular"))
                target_font = "Hind";
            else if (caption.equalsIgnoreCase("Itim-Regular"))
                target_font = "Itim";
            else if (caption.equalsIgnoreCase("abrilfatface-regular"))
                target_font = "Abrilfatface";
            else if (caption.equalsIgnoreCase("amaticasc-bold"))
                target_font = "Amaticasc Bold";
        }
        return MugCaption.Font.fromString(target_font);
    }

    /**
     * Each constant carries the lowercase string stored under the "align" key.
     */
    public enum TextAlign {
        LEFT("left"),
        CENTER("center"),
        RIGHT("right");

        private String value;

        TextAlign(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Comparison ignores case, so "Center" gives CENTER, while null or an unlisted value such
         * as "justify" gives null.
         */
        public static TextAlign fromString(String value) {
            if (value != null) {
                for (TextAlign style : TextAlign.values()) {
                    if (value.equalsIgnoreCase(style.value)) {
                        return style;
                    }
                }
            }

            return null;
        }
    }

    public PillowCaption() {
    }

    /**
     * parentItem must be non-null because its layout template is read at once; with no template or
     * no caption slots the new JSON stays empty.
     */
    public PillowCaption(PillowItem parentItem) {
        setParent(parentItem);

        // create default caption
        json = new JSONObject();

        // Keys are put in the order align, face, color, slot, and a JSONException stops the
        // remaining puts while keeping those already made.
        try {
            PillowLayoutTemplate layoutTemplate = parentItem.getLayoutTemplate();
            if(layoutTemplate != null){
                ArrayList<CaptionSlot> captionSlots = layoutTemplate.getCaptionSlots();

                if(captionSlots != null && captionSlots.size() > 0){
                    CaptionSlot firstCaptionSlot = captionSlots.get(0);

                    // An unknown align string gives null here, and then no alignment is set.
                    PillowCaption.TextAlign align = PillowCaption.TextAlign.fromString(firstCaptionSlot.align);
                    if (align != null) {
                        setAlgin(align);
                    }
                    setFont(PillowCaption.StringToFont(firstCaptionSlot.fontName));
                    // The slot's int color is stored as the string returned by
                    // CommonUtils.hexStringForColor.
                    setColor(CommonUtils.hexStringForColor(firstCaptionSlot.color));
                    // The slot's content, which the template parser reads from the slot's "name"
                    // key, becomes this caption's "slot" value.
                    setSlotName(firstCaptionSlot.content);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public PillowCaption(JSONObject jsonObject) {

        // strip ¤ characters, then leading line breaks from the caption text
        String bundleText = jsonObject.toString().replaceAll("\\u00A4", "");
        // If the cleaned string does not parse, json stays null and the text clean-up is skipped.
        try {
            json = new JSONObject(bundleText);

            String strValue = getContent();
            // Each pass removes one leading line break, so "\n\nHello" becomes "\nHello" and then
            // "Hello"; text made only of line breaks ends as "" and the empty check stops the
            // loop.
            while (!TextUtils.isEmpty(strValue) && strValue.startsWith("\n")) {
                strValue = strValue.replaceFirst("\n", "");
            }

            setContent(strValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null string or invalid JSON leaves json null.
     */
    protected PillowCaption(Parcel parcel) {
        String jsonString = parcel.readString();
        if (jsonString != null) {
            try {
                json = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(json == null ? null : json.toString());
    }

    /**
     * The parent is set explicitly on the copy, and json is rebuilt from its string form so the
     * copy and this caption never share one JSONObject.
     */
    public PillowCaption copy() {
        PillowCaption caption = CommonUtils.copy(this, CREATOR);
        caption.setParent(parentItem);

        try {
            caption.json = new JSONObject(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return caption;
    }

    public void setParent(PillowItem item) {
        parentItem = item;
    }

    public void setSlotName(String slotName) throws JSONException {
        json.put("slot", slotName);
    }

    public String getContent() {
        return json.optString("str");
    }

    public void setContent(String content) throws JSONException {
        json.put("str", content);
    }

    /**
     * Hyphenated file names map to display names as in StringToFont, with "hind-medium" also
     * giving "Hind"; a value without a hyphen, or an unmatched hyphenated one, reaches
     * Font.fromString unchanged.
     */
    public MugCaption.Font getFont() {
        String face = json.optString("face");

        if (TextUtils.isEmpty(face) || face.contains("-")) {
            if (face.equalsIgnoreCase("Slabo13px-Regular"))
                face = "Slabo";
            else if (face.equalsIgnoreCase("AlegreyaSansSC-Medium"))
                face = "Alegreya Sans";
            else if (face.equalsIgnoreCase("Lora-Regular"))
                face = "Lora";
            else if (face.equalsIgnoreCase("Lora-Italic"))
                face = "Lora Italic";
            else if (face.equalsIgnoreCase("Niconne-Regular"))
                face = "Niconne";
            else if (face.equalsIgnoreCase("PlayfairDisplay-Regular"))
                face = "Playfair";
            else if (face.equalsIgnoreCase("PlayfairDisplay-Bold"))
                face = "Playfair Bold";
            else if (face.equalsIgnoreCase("Hind-Regular") || face.equalsIgnoreCase("hind-medium"))
                face = "Hind";
            else if (face.equalsIgnoreCase("Itim-Regular"))
                face = "Itim";
            else if (face.equalsIgnoreCase("abrilfatface-regular"))
                face = "Abrilfatface";
            else if (face.equalsIgnoreCase("amaticasc-bold"))
                face = "Amaticasc Bold";
        }
        return MugCaption.Font.fromString(face);
    }

    public void setFont(MugCaption.Font font) throws JSONException {
        json.put("face", font.getValue());
    }

    /**
     * A missing or unknown "align" value yields null.
     */
    public PillowCaption.TextAlign getAlgin() {
        return PillowCaption.TextAlign.fromString(json.optString("align"));
    }

    public void setAlgin(PillowCaption.TextAlign algin) throws JSONException {
        json.put("align", algin.getValue());
    }

    public String getColor() {
        return json.optString("color");
    }

    public void setColor(String color) throws JSONException {
        json.put("color", color);
    }

    public void setIsLocalEdited(boolean edited) throws JSONException {
        json.put("is_local_edited", edited);
    }

    /**
     * Returns false when the key has never been set.
     */
    public boolean isLocalEdited() {
        return json.optBoolean("is_local_edited");
    }

    /**
     * Returns a separate object parsed from the string form; only if that parse fails does it fall
     * back to the live json.
     */
    public JSONObject exportJSONObject() {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
