/*
 * Holds one mug caption as a JSONObject whose keys "slot", "str", "face", "align", "color" and
 * "is_local_edited" back every getter and setter, plus a MugItem parent kept outside the JSON. A
 * caption is built in one of three ways. From a template caption slot, it takes the slot's
 * alignment, font, color and slot name. From existing JSON, the text is cleaned and reparsed. From
 * a Parcel, only the JSON text is carried. Font names arrive in file-style and display spellings,
 * and StringToFont and getFont both translate them to Font constants. The no-argument constructor
 * leaves json null, so the accessors need one of the other constructors first.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.screens.mydeals.upsell.product.mug.slot.MugCaptionSlot;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mug caption object.
 */
public class MugCaption implements Parcelable {
    /**
     * Text alignment of a caption; each value is the lowercase string stored under the "align"
     * key.
     */
    public enum Alignment {
        LEFT("left"),
        CENTER("center"),
        RIGHT("right");
        // Declaring the value for each enum element
        private String value;

        Alignment(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Get Alignment enum value by string
         *
         * @param v
         * @return
         */
        public static Alignment fromString(String v) {
            // Matching is case-insensitive against value, so "Center" gives CENTER; null or any
            // unmatched string gives null, which callers must handle.
            if (v != null) {
                for (Alignment b : values()) {
                    if (v.equalsIgnoreCase(b.value)) {
                        return b;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Font faces a caption can use; each value is the display name written under "face" by setFont
     * and matched by fromString.
     */
    public enum Font {
        Slabo("Slabo"),
        AlegreyaSans("Alegreya Sans"),
        Lora("Lora"),
        LoraItalic("Lora Italic"),
        Niconne("Niconne"),
        Playfair("Playfair"),
        PlayfairBold("Playfair Bold"),
        Hind("Hind"),
        Itim("Itim"),
        Arial("Arial"),
        Abrilfatface("Abrilfatface"),
        AmaticascBold("Amaticasc Bold"),
        Caslon("Caslonbt"),
        Elegagarmnd("Elegagarmnd"),
        CaslonOld("Caslonold"),
        Swiss("Swiss"),
        Aldine("Aldine401bt"),
        TheSaturday("Thesaturday Regular"),
        GeometricSlab("Geometric Slab"),
        Aldine401BTBold("Aldine401BT Bold"),
        HindMedium("Hind Medium");
        // Declaring the value for each enum element
        private String value;

        Font(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Get Font enum value by string
         *
         * @param v
         * @return
         */
        public static Font fromString(String v) {
            // Matches against value, not the constant name: "Caslonbt" gives Caslon but "Caslon"
            // gives null, as does null input.
            if (v != null) {
                for (Font b : values()) {
                    if (v.equalsIgnoreCase(b.value)) {
                        return b;
                    }
                }
            }
            return null;
        }
    }

    public static final float[] fontScaleX = new float[]{
            1.2292317f, 1.4065934f, 1.1690822f, 1.1726501f, 1.200248f,
            1.3818182f, 1.3793551f, 1.7894737f, 1.3483146f, 1.2292317f,
            1.2292317f, 1.3793551f, 1.7894737f, 1.7894737f, 1.7894737f,
            1.7894737f, 1.7894737f, 1.7894737f, 1.7894737f, 1.7894737f
    };

    public static final float[] fontScaleY = new float[]{
            1.f, 1.0952381f, 1.f, 1.f, 1.3809524f,
            0.95238096f, 0.95238096f, 1.0476191f, 1.0952381f, 0.9238095f,
            0.95238096f, 0.95238096f, 1.0476191f, 1.0476191f, 1.0476191f,
            1.0476191f, 1.0476191f, 1.0476191f, 1.0476191f
    };


    /**
     * fontNames, fontAssetNames and fontResourceNames are parallel ten-entry arrays, so one index
     * names the same face in each; fontNames follows the first ten Font values in declaration
     * order, Slabo through Arial.
     */
    public static final String[] fontNames = new String[]{
            "Slabo", "Alegreya Sans", "Lora", "Lora Italic", "Niconne", "Playfair", "Playfair Bold",
            "Hind", "Itim", "Arial"
    };

    /**
     * Asset and resource names hold the same entries in the same order, so an index into either
     * gives the same file-style name.
     */
    public static final String[] fontAssetNames = new String[]{
            "slabo13px-regular",
            "alegreyasanssc-medium",
            "lora-regular",
            "lora-italic",
            "niconne-regular",
            "playfairdisplay-regular",
            "playfairDisplay-bold",
            "hind-regular",
            "itim-regular",
            "arial-regular"
    };

    public static final String[] fontResourceNames = new String[]{
            "slabo13px-regular",
            "alegreyasanssc-medium",
            "lora-regular",
            "lora-italic",
            "niconne-regular",
            "playfairdisplay-regular",
            "playfairDisplay-bold",
            "hind-regular",
            "itim-regular",
            "arial-regular"
    };

    // The parent mug item.
    protected MugItem parent;

    // The json structure of caption.
    protected JSONObject json;

    /**
     * Constructor.
     */
    public MugCaption() {

    }

    /**
     * Constructor.
     *
     * @param parent        MugItem
     * @param slot          CaptionSlot
     */
    public MugCaption(MugItem parent, MugCaptionSlot slot) {
        // The parent lives only in this field; it is not part of the JSON and is not written to a
        // parcel.
        setParent(parent);
        json = new JSONObject();
        if (slot != null) {
            try {
                // When the slot's align string is unknown, fromString gives null and no alignment
                // is stored.
                Alignment align = Alignment.fromString(slot.align);
                if (align != null) {
                    setAlgin(align);
                }
                // StringToFont returns a Font for every input, with empty or unknown names
                // becoming Hind, so setFont always receives a non-null font here.
                setFont(StringToFont(slot.fontName));
                setColor(CommonUtils.hexStringForColor(slot.color));
                // The slot's content becomes the caption's "slot" key;
                // LayoutTemplate.getCaptionSlot finds a slot by comparing against that same
                // content field.
                setSlotName(slot.content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Alternative constructor.
     *
     * @param json
     */
    public MugCaption(JSONObject json) {
        // The replacement runs on the serialized text, so it applies to every key and value, and
        // reparsing gives this caption its own JSONObject rather than the caller's.
        String srcJson = json.toString();
        srcJson = srcJson.replaceAll("\\u00A4", "");  // strip currency sign characters
        try {
            this.json = new JSONObject(srcJson);

            // Remove leading newlines.
            String strContent = getContent();
            // Only newlines at the very start are removed, one per pass: "\n\nHi" becomes "Hi",
            // while " \nHi" stays unchanged. A missing "str" yields "", which setContent then
            // writes back as an explicit empty value.
            while (!TextUtils.isEmpty(strContent) && strContent.startsWith("\n")) {
                strContent = strContent.replaceFirst("\n", "");
            }
            setContent(strContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Assign a new JSON instance from string value.
     *
     * @param in parcel.
     */
    protected MugCaption(Parcel in) {
        String srcJson = in.readString();
        // A null string, written by writeToParcel when json was null, leaves json null, so the
        // round trip keeps that state.
        if (srcJson != null) {
            try {
                json = new JSONObject(srcJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Implementation of Parcelable
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON travels through the parcel, so a caption rebuilt from a parcel has no
        // parent until setParent is called.
        dest.writeString(json == null ? null : json.toString());
    }

    public static final Creator<MugCaption> CREATOR = new Creator<MugCaption>() {
        @Override
        public MugCaption createFromParcel(Parcel in) {
            return new MugCaption(in);
        }

        @Override
        public MugCaption[] newArray(int size) {
            return new MugCaption[size];
        }
    };

    /**
     * Copies this caption, keeping the parent and a copy of the JSON.
     */
    public MugCaption copy() {
        // After CommonUtils.copy, the parent is set again and json is replaced by a fresh parse of
        // this caption's JSON, so later edits to either caption's JSON do not reach the other.
        MugCaption newCaption = CommonUtils.copy(this, CREATOR);
        newCaption.setParent(parent);
        try {
            newCaption.json = new JSONObject(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newCaption;
    }

    //------------------------------------------------------//
    //------------         Getter / Setter         ---------//
    //------------------------------------------------------//
    public void setParent(MugItem parent) {
        this.parent = parent;
    }

    public String getSlotName() {
        // optString returns an empty string rather than null when "slot" is absent; getContent and
        // getColor behave the same for their keys.
        String name = json.optString("slot");
        return name;
    }

    public void setSlotName(String slotName) throws JSONException {
        json.put("slot", slotName);
    }

    public String getContent() {
        String content = json.optString("str");
        return content;
    }

    public void setContent(String content) throws JSONException {
        json.put("str", content);
    }

    public Font getFont() {
        // File-style names are mapped to display names before fromString, while display names
        // written by setFont fall through every branch unchanged: "Lora Italic" matches no alias
        // and fromString gives LoraItalic. An empty face gives null.
        String face = json.optString("face");
        if (TextUtils.isEmpty(face)) {
            Font font = Font.fromString(face);
            return font;
        } else {

            if (face.equalsIgnoreCase("Slabo13px-Regular")) {
                face = "Slabo";
            } else if (face.equalsIgnoreCase("AlegreyaSansSC-Medium")) {
                face = "Alegreya Sans";
            } else if (face.equalsIgnoreCase("Lora-Regular")) {
                face = "Lora";
            } else if (face.equalsIgnoreCase("Lora-Italic")) {
                face = "Lora Italic";
            } else if (face.equalsIgnoreCase("Niconne-Regular")) {
                face = "Niconne";
            } else if (face.equalsIgnoreCase("PlayfairDisplay-Regular")) {
                face = "Playfair";
            } else if (face.equalsIgnoreCase("PlayfairDisplay-Bold")) {
                face = "Playfair Bold";
            } else if (face.equalsIgnoreCase("Hind-Regular") || face.equalsIgnoreCase("hind-medium")) {
                face = "Hind";
            } else if (face.equalsIgnoreCase("Itim-Regular")) {
                face = "Itim";
            } else if (face.equalsIgnoreCase("abrilfatface-regular")) {
                face = "Abrilfatface";
            } else if (face.equalsIgnoreCase("amaticasc-bold")) {
                face = "Amaticasc Bold";
            } else if (face.equalsIgnoreCase("CaslonBT")) {
                face = "Caslonbt";
            } else if (face.equalsIgnoreCase("ElegaGarmndBT-Bold")) {
                face = "Elegagarmnd";
            } else if (face.equalsIgnoreCase("CaslonOldFaceBT")) {
                face = "Caslonold";
            } else if (face.equalsIgnoreCase("Swiss721BT")) {
                face = "Swiss";
            } else if (face.equalsIgnoreCase("Aldine401BT-Bold")) {
                face = "Aldine401bt";
            } else if (face.equalsIgnoreCase("TheSaturday-Regular")) {
                face = "Thesaturday Regular";
            } else if (face.equalsIgnoreCase("Aldine401BT-Bold")) {
                face = "Aldine401BT Bold";
            } else if (face.equalsIgnoreCase("GeometricSlab712BT")) {
                face = "Geometric Slab";
            }
        }


        // A face matching no alias is passed on as is, so an unknown name gives null here, unlike
        // in StringToFont.
        Font font = Font.fromString(face);
        return font;
    }

    /**
     * Converts a template font name to a Font and never returns null: empty input gives Hind, and
     * each file-style name maps to a display name, for example "PlayfairDisplay-Bold" to "Playfair
     * Bold" and so PlayfairBold. Display names such as "Lora" are not aliases here and fall to
     * Hind.
     */
    public static com.zalrolix.screens.mydeals.upsell.product.mug.model.MugCaption.Font StringToFont(String face){
        if(TextUtils.isEmpty(face)){
            return Font.fromString("Hind");
        }else {
            if (face.equalsIgnoreCase("Slabo13px-Regular")) {
                face = "Slabo";
            } else if (face.equalsIgnoreCase("AlegreyaSansSC-Medium")) {
                face = "Alegreya Sans";
            } else if (face.equalsIgnoreCase("Lora-Regular")) {
                face = "Lora";
            } else if (face.equalsIgnoreCase("Lora-Italic")) {
                face = "Lora Italic";
            } else if (face.equalsIgnoreCase("Niconne-Regular")) {
                face = "Niconne";
            } else if (face.equalsIgnoreCase("PlayfairDisplay-Regular")) {
                face = "Playfair";
            } else if (face.equalsIgnoreCase("PlayfairDisplay-Bold")) {
                face = "Playfair Bold";
            } else if (face.equalsIgnoreCase("Hind-Regular")) {
                face = "Hind";
            } else if (face.equalsIgnoreCase("Itim-Regular")) {
                face = "Itim";
            } else if (face.equalsIgnoreCase("abrilfatface-regular")) {
                face = "Abrilfatface";
            } else if (face.equalsIgnoreCase("amaticasc-bold")) {
                face = "Amaticasc Bold";
            } else if (face.equalsIgnoreCase("CaslonBT")) {
                face = "Caslonbt";
            } else if (face.equalsIgnoreCase("ElegaGarmndBT-Bold")) {
                face = "Elegagarmnd";
            } else if (face.equalsIgnoreCase("CaslonOldFaceBT")) {
                face = "Caslonold";
            } else if (face.equalsIgnoreCase("Swiss721BT")) {
                face = "Swiss";
            } else if (face.equalsIgnoreCase("Aldine401BT-Bold")) {
                face = "Aldine401bt";
            } else if (face.equalsIgnoreCase("TheSaturday-Regular")) {
                face = "Thesaturday Regular";
            } else if (face.equalsIgnoreCase("GeometricSlab712BT")) {
                face = "Geometric Slab";
            }else if (face.equalsIgnoreCase("Aldine401BT-Bold")) {
                face = "Aldine401BT Bold";
            } else {
                // Unknown faces fall back to Hind.
                face = "Hind";
            }
        }
        com.zalrolix.screens.mydeals.upsell.product.mug.model.MugCaption.Font font = Font.fromString(face);
        return font;
    }

    /**
     * Stores the display value, which getFont reads back unchanged; font must not be null.
     */
    public void setFont(Font font) throws JSONException {
        json.put("face", font.getValue());
    }

    public Alignment getAlgin() {
        // A missing or unrecognised "align" gives null.
        String value = json.optString("align");
        return Alignment.fromString(value);
    }

    public void setAlgin(Alignment align) throws JSONException {
        json.put("align", align.getValue());
    }


    public String getColor() {
        String color = json.optString("color");
        return color;
    }

    public void setColor(String color) throws JSONException {
        json.put("color", color);
    }

    public void setIsLocalEdited(boolean isLocalEdited) throws JSONException {
        json.put("is_local_edited", isLocalEdited);
    }


    public boolean isLocalEdited() {
        // False when the key is absent.
        boolean isLocalEdited = json.optBoolean("is_local_edited");
        return isLocalEdited;
    }

    // Returns a copy of the caption JSON.
    public JSONObject exportJSONObject() {
        // If reparsing fails, the internal object itself is returned, so changes the caller makes
        // would then reach this caption.
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
