/*
 * Describes one font: its names, source URL, system-font flag, layout metrics and the Unicode code
 * point ranges it covers. Instances are built through Builder, whose defaults apply to any field
 * that is not set. getTypeface resolves the font, giving Typeface.DEFAULT for system fonts and
 * otherwise loading by url through FontManager's cache and downloader. withCodePointRange turns a
 * JSON array of pairs into maps with "start" and "end" keys.
 */
package com.zalrolix.screens.mydeals.upsell.base.basetemplate.fonts;

import android.graphics.Typeface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class FontStyle implements Serializable {
    private String font_name;
    private String font_export_name;
    private String font_display_name;
    /**
     * Hidden fonts are left out of FontManager.getFontList but are still parsed and downloaded.
     */
    private boolean is_hidden;
    /**
     * For non-system fonts this is both the load source and the typeface cache key; values
     * starting with "http" are downloaded, and any other value is read as an asset path.
     */
    private String url;
    private int text_tracking;
    /**
     * When true, no file is downloaded and getTypeface ignores url.
     */
    private boolean is_system_font;
    /**
     * These initial values are overwritten by the constructor; the effective defaults come from
     * Builder, which also uses 1.
     */
    private float bounding_box = 1.0f;
    private float size_scale = 1.0f;
    /**
     * FontManager never sets this, so it stays null for parsed fonts and for the Arial fallback.
     */
    private String face_url_s;
    private float multiline_leading_and;
    /**
     * 字体顶部偏移
     */
    private float textTopOffset = 0;
    /**
     * 字母之间的间隔
     */
    private float letterSpacing = 0;
    /**
     * Unicode 编码
     */
    private ArrayList<HashMap<String, Integer>> codePointRanges = new ArrayList<>();
    private int sort;
    /**
     * No shown caller sets this, so fonts built by FontManager have 0.
     */
    private float text_padding_scale = 0;
    private int editFontSize;
    /**
     * Not copied from the builder; stays 0 until setDisplayFontSize is called.
     */
    private float displayFontSize = 0;

    /**
     * Copies every builder field except displayFontSize; the range list is assigned by reference,
     * so the style holds the builder's own list.
     */
    private FontStyle(Builder builder) {
        setFont_name(builder.fontName);
        setFace_url_s(builder.faceUrl);
        setFont_export_name(builder.fontExportName);
        setFont_display_name(builder.fontDisplayName);
        setIs_hidden(builder.hidden);
        setUrl(builder.url);
        setText_tracking(builder.textTracking);
        setIs_system_font(builder.systemFont);
        setBounding_box(builder.boundingBox);
        setSize_scale(builder.sizeScale);
        setTexttopoffset(builder.textTopOffset);
        setCodePointRange(builder.codePointRanges);
        setMultiline_leading_and(builder.multilineLeading);
        setSort(builder.sortIndex);
        setLetterSpacing(builder.letterSpacing);
        setEditFontSize(builder.editFontSize);
        setText_padding_scale(builder.textPaddingScale);
    }

    public String getFont_name() {
        return font_name;
    }

    public void setFont_name(String font_name) {
        this.font_name = font_name;
    }

    public void setFont_export_name(String font_export_name) {
        this.font_export_name = font_export_name;
    }

    public String getFont_display_name() {
        return font_display_name;
    }

    public void setFont_display_name(String font_display_name) {
        this.font_display_name = font_display_name;
    }

    public boolean isIs_hidden() {
        return is_hidden;
    }

    public void setIs_hidden(boolean is_hidden) {
        this.is_hidden = is_hidden;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setText_tracking(int text_tracking) {
        this.text_tracking = text_tracking;
    }

    public boolean isIs_system_font() {
        return is_system_font;
    }

    public void setIs_system_font(boolean is_system_font) {
        this.is_system_font = is_system_font;
    }

    public void setBounding_box(float bounding_box) {
        this.bounding_box = bounding_box;
    }

    public void setSize_scale(float size_scale) {
        this.size_scale = size_scale;
    }

    public float getMultiline_leading_and() {
        return multiline_leading_and;
    }

    public void setMultiline_leading_and(float multiline_leading_and) {
        this.multiline_leading_and = multiline_leading_and;
    }

    public String getFace_url_s() {
        return face_url_s;
    }

    public void setFace_url_s(String face_url) {
        this.face_url_s = face_url;
    }

    public int getEditFontSize() {
        return editFontSize;
    }

    public void setEditFontSize(int editFontSize) {
        this.editFontSize = editFontSize;
    }

    public float getText_padding_scale() {
        return text_padding_scale;
    }

    public void setText_padding_scale(float text_padding_scale) {
        this.text_padding_scale = text_padding_scale;
    }

    public void setDisplayFontSize(float displayFontSize) {
        this.displayFontSize = displayFontSize;
    }

    public float getDisplayFontSize() {
        return displayFontSize;
    }

    /**
     * May return null while a remote font is still downloading or when url is null.
     */
    public Typeface getTypeface() {
        if (is_system_font) {
            return Typeface.DEFAULT;
        }
        return FontManager.getInstance().createTypeface(url);
    }

    public void setTexttopoffset(float value) {
        textTopOffset = value;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<HashMap<String, Integer>> getCodePointRange() {
        return codePointRanges;
    }

    public void setCodePointRange(ArrayList<HashMap<String, Integer>> ranges) {
        codePointRanges = ranges;
    }

    public float getLetterSpacing() {
        return letterSpacing;
    }

    public void setLetterSpacing(float v) {
        letterSpacing = v;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    /**
     * Defaults: scale and box 1, offsets, spacing and padding 0, flags false, strings null, and an
     * empty range list.
     */
    public static final class Builder {
        private String fontName;
        private String fontExportName;
        private String fontDisplayName;
        private boolean hidden;
        private String url;
        private int textTracking;
        private boolean systemFont;
        private float boundingBox = 1.0f;
        private float sizeScale = 1.0f;
        private String faceUrl;
        private float multilineLeading;
        private int editFontSize;
        private float textTopOffset = 0;
        private ArrayList<HashMap<String, Integer>> codePointRanges = new ArrayList<>();
        private int sortIndex;
        private float letterSpacing = 0;
        private float textPaddingScale = 0;

        public Builder() {
        }

        public Builder withFont_name(String fontName) {
            this.fontName = fontName;
            return this;
        }

        public Builder withFont_export_name(String fontExportName) {
            this.fontExportName = fontExportName;
            return this;
        }

        public Builder withFont_display_name(String fontDisplayName) {
            this.fontDisplayName = fontDisplayName;
            return this;
        }

        public Builder withIs_hidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public Builder withUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder withText_tracking(int textTracking) {
            this.textTracking = textTracking;
            return this;
        }

        public Builder withIs_system_font(boolean systemFont) {
            this.systemFont = systemFont;
            return this;
        }

        public Builder withBounding_box(float boundingBox) {
            this.boundingBox = boundingBox;
            return this;
        }

        public Builder withSize_scale(float sizeScale) {
            this.sizeScale = sizeScale;
            return this;
        }

        public Builder withFace_url_s(String faceUrl) {
            this.faceUrl = faceUrl;
            return this;
        }

        public Builder withMultiline_leading_and(float multilineLeading) {
            this.multilineLeading = multilineLeading;
            return this;
        }

        public Builder withTexttopoffset(float v) {
            this.textTopOffset = v;
            return this;
        }

        public Builder withLetterSpacing(float v) {
            this.letterSpacing = v;
            return this;
        }

        public Builder withSortIndex(int v) {
            this.sortIndex = v;
            return this;
        }

        public Builder withEditFontSize(int editFontSize) {
            this.editFontSize = editFontSize;
            return this;
        }

        public Builder withTextPaddingScale(float textPaddingScale) {
            this.textPaddingScale = textPaddingScale;
            return this;
        }

        /**
         * Expects an array of two-element arrays, e.g. [[65,90],[0,10],[48]] keeps only {start=65,
         * end=90}, since the second has a zero bound and the third has the wrong length. Text that
         * is not a JSON array is logged and leaves the earlier ranges unchanged.
         */
        public Builder withCodePointRange(String json) {
            try {
                JSONArray ranges = new JSONArray(json);
                // Cleared only after the text parses, so bad input keeps the previous ranges.
                codePointRanges.clear();
                for (int i = 0; i < ranges.length(); i++) {
                    JSONArray range = ranges.optJSONArray(i);
                    if (range == null || range.length() != 2) {
                        continue;
                    }
                    int start = range.optInt(0);
                    int end = range.optInt(1);
                    // optInt gives 0 for items it cannot read as numbers, so zero on either end
                    // counts as invalid.
                    if (start == 0 || end == 0) {
                        continue;
                    }
                    HashMap<String, Integer> hashMap = new HashMap<>();
                    hashMap.put("start", start);
                    hashMap.put("end", end);
                    codePointRanges.add(hashMap);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public FontStyle build() {
            return new FontStyle(this);
        }
    }
}
