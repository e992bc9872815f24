/*
 * Holds a cover spine's font, text, color and reference text as plain fields, with defaults set in
 * the no-argument constructor. It parcels the font by Java serialization and the three strings
 * after it, and doCopy copies all four fields from another spine. Both text setters turn line
 * breaks into spaces so the spine text stays on one line.
 */
package com.zalrolix.wrenda.mode;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class WDCoverSpine implements Parcelable{
    private FontInfo font;
    private String text;
    private String color;
    private String referText;


    /**
     * New spines start with the "Playfair" font, white "#FFFFFF" text color and empty strings.
     */
    public WDCoverSpine(){
        this.font = FontManager.getInstance().getFont("Playfair");
        this.text = "";
        this.color = "#FFFFFF";
        this.referText = "";
    }

    /**
     * Reads fields in the same order writeToParcel writes them; reordering either side would
     * mismatch the values.
     */
    protected WDCoverSpine(Parcel in) {
        // The font travels through Java serialization, so FontInfo has to stay Serializable.
        font = (FontInfo) in.readSerializable();
        text = in.readString();
        color = in.readString();
        referText = in.readString();
    }

    public static final Creator<WDCoverSpine> CREATOR = new Creator<WDCoverSpine>() {
        @Override
        public WDCoverSpine createFromParcel(Parcel in) {
            return new WDCoverSpine(in);
        }

        @Override
        public WDCoverSpine[] newArray(int size) {
            return new WDCoverSpine[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(font);
        dest.writeString(text);
        dest.writeString(color);
        dest.writeString(referText);
    }

    public void doCopy(WDCoverSpine spine) {
        // The copy shares the same FontInfo instance as the source spine.
        this.font = spine.getFont();
        this.text = spine.getText();
        this.color = spine.getColor();
        this.referText = spine.getReferText();
    }

    public FontInfo getFont() {
        return font;
    }

    public void setFont(FontInfo font) {
        this.font = font;
    }

    public String getText() {
        return text;
    }

    /**
     * Each newline becomes a space, so "Our\nTrip" is stored as "Our Trip"; null and empty text
     * are stored unchanged.
     */
    public void setText(String text) {
        if (!TextUtils.isEmpty(text) && text.contains("\n")) {
            text = text.replaceAll("\n", " ");
        }
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String strColor) {
        this.color = strColor;
    }

    public String getReferText() {
        return referText;
    }

    /**
     * Applies the same newline-to-space rule as setText.
     */
    public void setReferText(String referText) {
        if (!TextUtils.isEmpty(referText) && referText.contains("\n")) {
            referText = referText.replaceAll("\n", " ");
        }
        this.referText = referText;
    }
}
