/*
 * Wraps one journal caption as a JSONObject whose keys "str", "slot", "face", "align", "color" and
 * "is_local_edited" back the getters and setters, so besides the parent link the JSON is the
 * caption's whole state. A caption is built either from its parent item's template, copying the
 * first caption slot's alignment, font, color and name, or from saved JSON, which is cleaned of
 * one character and of leading newlines. Parcel support writes just the JSON string, so the parent
 * is not carried; copy restores it and gives the copy its own JSONObject. Static tables map font
 * file names to display names and hold per-font metrics.
 */
package com.zalrolix.screens.mydeals.upsell.product.journal.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.CaptionSlot;
import com.zalrolix.screens.mydeals.upsell.product.journal.layout.JournalLayoutTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugCaption;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/*******************************************************************************
 * Journal Caption Model
 ******************************************************************************/

public class JournalCaption implements Parcelable {
    /**
     * Caption alignment paired with the lowercase string stored under "align".
     */
    public enum Alignment {
        LEFT("left"), CENTER("center"), RIGHT("right");
        private String value;

        private Alignment(String value) {
            this.value = value;
        }

        /**
         * Matches case-insensitively, so "Center" gives CENTER; null or an unmatched string gives
         * null.
         */
        public static Alignment fromString(String type) {
            if (type != null) {
                for (Alignment align : Alignment.values()) {
                    if (type.equalsIgnoreCase(align.value)) {
                        return align;
                    }
                }
            }

            return null;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Owning item, used to reach the layout template; it is not written to the parcel or to the
     * JSON.
     */
    protected JournalItem parent;
    /**
     * Every getter and setter reads this object, so it must be non-null before they are called; it
     * stays null when a JSON or parcel constructor fails to parse.
     */
    protected JSONObject json;

    /************************* Caption Setup ****************************/

    public JournalCaption() {

    }

    /**
     * Requires the parent's template id to be set already, since the template is found through
     * parent.getLayoutTemplate(); with no template or no caption slots the JSON stays empty.
     */
    public JournalCaption(JournalItem parent) {
        this.setParent(parent);
        this.json = new JSONObject();
        try {
            JournalLayoutTemplate templates = parent.getLayoutTemplate();
            if (templates != null) {
                ArrayList<CaptionSlot> captionSlots = templates.getCaptionSlots();
                if (captionSlots != null && captionSlots.size() > 0) {
                    CaptionSlot slot = captionSlots.get(0);
                    // An unrecognized alignment string leaves "align" unset rather than failing.
                    Alignment align = Alignment.fromString(slot.align);
                    if (align != null) {
                        this.setAlgin(align);
                    }
                    // A slot face such as "Lora-Italic" goes through StringToFont and becomes the
                    // display name "Lora Italic" before the Font value is stored.
                    this.setFont(StringToFont(slot.fontName));
                    // Color is stored as the string CommonUtils.hexStringForColor produces from
                    // the slot's int color.
                    this.setColor(CommonUtils.hexStringForColor(slot.color));
                    // The slot's content, taken from its "name" key, is saved under "slot" to tie
                    // the caption to that slot.
                    this.setSlotName(slot.content);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JournalCaption(JSONObject captionJson) {

        // Works on the serialized text so a single regex pass removes every U+00A4 character from
        // all keys and values before the JSON is parsed again.
        String string = captionJson.toString();
        string = string.replaceAll("\\u00A4", "");

        try {
            this.json = new JSONObject(string);

            String content = getContent();
            // Strips newlines only from the start, so "\n\nHello\n" becomes "Hello\n"; absent
            // content is written back as an empty string.
            while (!TextUtils.isEmpty(content) && content.startsWith("\n")) {
                content = content.replaceFirst("\n", "");
            }

            setContent(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a file-style font name such as "Lora-Italic" to its display name. Any non-empty name
     * without "-" becomes "Hind". An empty string, or one with "-" but not listed, also becomes
     * "Hind". A null name also becomes "Hind". Unlike getFont,
     * "hind-medium" is not recognized here.
     */
    public static MugCaption.Font StringToFont(String name) {

        if (!TextUtils.isEmpty(name) && name.contains("-")) {
            if (name.equalsIgnoreCase("Slabo13px-Regular")) {
                name = "Slabo";
            } else if (name.equalsIgnoreCase("AlegreyaSansSC-Medium")) {
                name = "Alegreya Sans";
            } else if (name.equalsIgnoreCase("Lora-Regular")) {
                name = "Lora";
            } else if (name.equalsIgnoreCase("Lora-Italic")) {
                name = "Lora Italic";
            } else if (name.equalsIgnoreCase("Niconne-Regular")) {
                name = "Niconne";
            } else if (name.equalsIgnoreCase("PlayfairDisplay-Regular")) {
                name = "Playfair";
            } else if (name.equalsIgnoreCase("PlayfairDisplay-Bold")) {
                name = "Playfair Bold";
            } else if (name.equalsIgnoreCase("Hind-Regular")) {
                name = "Hind";
            } else if (name.equalsIgnoreCase("Itim-Regular")) {
                name = "Itim";
            } else if (name.equalsIgnoreCase("abrilfatface-regular")) {
                name = "Abrilfatface";
            } else if (name.equalsIgnoreCase("amaticasc-bold")) {
                name = "Amaticasc Bold";
            } else {
                name = "Hind";
            }
        } else {
            // Names without a style suffix fall back to the default font
            name = "Hind";
        }
        return MugCaption.Font.fromString(name);
    }

    // Common font info in the product
    public static final float[] fontAspectRatios = {1.2292317f, 1.40659340f, 1.1690822f, 1.1726501f, 1.2002480f,
            1.3818182f, 1.3793551f, 1.7894737f, 1.3483146f, 1.2292317f, 1.22923170f,1.3793551f};
    public static final float[] fontScales = {1.f, 1.0952381f, 1.f, 1.f, 1.3809524f, 0.95238096f, 0.95238096f,
            1.0476191f, 1.0952381f, 0.9238095f, 0.95238096f, 0.95238096f};

    /**
     * The three name arrays are parallel by index, so index 3 pairs "Lora Italic" with the file
     * and resource name "lora-italic"; they hold ten entries, while the two float tables hold
     * twelve.
     */
    public static final String[] fontNames = {"Slabo", "Alegreya Sans", "Lora", "Lora Italic", "Niconne", "Playfair", "Playfair Bold",
            "Hind", "Itim", "Arial"};
    public static final String[] fontFileNames = {"slabo13px-regular", "alegreyasanssc-medium", "lora-regular", "lora-italic",
            "niconne-regular", "playfairdisplay-regular", "playfairDisplay-bold", "hind-regular", "itim-regular", "arial-regular"};
    public static final String[] fontResourceNames = {"slabo13px-regular", "alegreyasanssc-medium", "lora-regular", "lora-italic",
            "niconne-regular", "playfairdisplay-regular", "playfairDisplay-bold", "hind-regular", "itim-regular", "arial-regular"};


    /************************* Parcelable Impl ****************************/

    protected JournalCaption(Parcel in) {
        // A null string, which writeToParcel writes for a null json, leaves json null.
        String jsonStr = in.readString();
        if (jsonStr != null) {
            try {
                this.json = new JSONObject(jsonStr);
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
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON text is parcelled, so the parent link must be set again after
        // unparcelling.
        dest.writeString(this.json == null ? null : this.json.toString());
    }

    public static final Creator<JournalCaption> CREATOR = new Creator<JournalCaption>() {
        @Override
        public JournalCaption createFromParcel(Parcel in) {
            return new JournalCaption(in);
        }

        @Override
        public JournalCaption[] newArray(int size) {
            return new JournalCaption[size];
        }
    };

    public JournalCaption copy() {
        // The copy gets this caption's parent, and its JSON is replaced by a fresh parse of this
        // caption's JSON text, so edits to one caption do not reach the other.
        JournalCaption copy = CommonUtils.copy(this, CREATOR);
        copy.setParent(this.parent);
        try {
            copy.json = new JSONObject(this.json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return copy;
    }

    /************************* Functions Impl ****************************/

    public void setParent(JournalItem parent) {
        this.parent = parent;
    }

    /**
     * A null slot name removes the "slot" key, since JSONObject.put drops null values.
     */
    public void setSlotName(String slotName) throws JSONException {
        this.json.put("slot", slotName);
    }

    public String getContent() {
        return this.json.optString("str");
    }

    public void setContent(String content) throws JSONException {
        this.json.put("str", content);
    }

    public MugCaption.Font getFont() {
        String fontStr = this.json.optString("face");

        // Unlike StringToFont, a name without "-" passes through unchanged, so "Lora" stays
        // "Lora"; an unlisted hyphenated name also passes through as is, and an empty or missing
        // face stays empty.
        if (TextUtils.isEmpty(fontStr) || fontStr.contains("-")) {
            if (fontStr.equalsIgnoreCase("Slabo13px-Regular")) {
                fontStr = "Slabo";
            } else if (fontStr.equalsIgnoreCase("AlegreyaSansSC-Medium")) {
                fontStr = "Alegreya Sans";
            } else if (fontStr.equalsIgnoreCase("Lora-Regular")) {
                fontStr = "Lora";
            } else if (fontStr.equalsIgnoreCase("Lora-Italic")) {
                fontStr = "Lora Italic";
            } else if (fontStr.equalsIgnoreCase("Niconne-Regular")) {
                fontStr = "Niconne";
            } else if (fontStr.equalsIgnoreCase("PlayfairDisplay-Regular")) {
                fontStr = "Playfair";
            } else if (fontStr.equalsIgnoreCase("PlayfairDisplay-Bold")) {
                fontStr = "Playfair Bold";
            } else if (fontStr.equalsIgnoreCase("Hind-Regular") || fontStr.equalsIgnoreCase("hind-medium")) {
                fontStr = "Hind";
            } else if (fontStr.equalsIgnoreCase("Itim-Regular")) {
                fontStr = "Itim";
            } else if (fontStr.equalsIgnoreCase("abrilfatface-regular")) {
                fontStr = "Abrilfatface";
            } else if (fontStr.equalsIgnoreCase("amaticasc-bold")) {
                fontStr = "Amaticasc Bold";
            }
        }

        return MugCaption.Font.fromString(fontStr);
    }

    public void setFont(MugCaption.Font font) throws JSONException {
        // Stores the Font's string value under "face"; getFont maps it back through the same name
        // table.
        this.json.put("face", font.getValue());
    }

    /**
     * Returns null when "align" is missing, since optString then gives an empty string that
     * matches no alignment.
     */
    public Alignment getAlgin() {
        return Alignment.fromString(this.json.optString("align"));
    }

    public void setAlgin(Alignment alignment) throws JSONException {
        this.json.put("align", alignment.getValue());
    }

    public String getColor() {
        return this.json.optString("color");
    }

    public void setColor(String color) throws JSONException {
        this.json.put("color", color);
    }

    /**
     * Marks user edits; JournalItem.isDefualtCaption treats a first caption without this flag as
     * still default.
     */
    public void setIsLocalEdited(boolean edited) throws JSONException {
        this.json.put("is_local_edited", edited);
    }

    /**
     * optBoolean gives false when the key is absent.
     */
    public boolean isLocalEdited() {
        return this.json.optBoolean("is_local_edited");
    }

    /**
     * Returns a separate object made by parsing the JSON text again, so callers can change the
     * result without touching this caption; only if that parse throws is the live object returned.
     */
    public JSONObject exportJSONObject() {
        try {
            return new JSONObject(this.json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.json;
    }


}
