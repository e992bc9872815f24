/*
 * Describes one font entry as plain data: names, a URL or asset path, hidden and system-font
 * flags, float metrics, and a list of code point ranges. Instances are made through
 * FontInfoBuilder, whose build() passes itself to the private constructor. That constructor copies
 * each builder field through the setters. getTypeface turns the entry into an Android Typeface. It
 * returns the platform default for system fonts and otherwise asks the FontManager singleton,
 * which caches by the URL string.
 */
package com.zalrolix.wrenda.mode;

import android.graphics.Typeface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class FontInfo implements Serializable {
    private String font_name;
    private String font_export_name;
    private String font_display_name;
    private boolean is_hidden;
    private String url;
    private int text_tracking;
    private boolean is_system_font;
    /**
     * These defaults of 1, 1 and 0 are the same as the builder's, so a built instance ends up with
     * them whenever the matching builder method is not called.
     */
    private float bounding_box = 1f;
    private float size_scale = 1f;
    private float text_top_offset = 0f;
    /**
     * Left at 0 here, but the builder defaults it to 1, so any instance made through build()
     * starts at 1 unless withMultiline_leading_and sets another value.
     */
    private float multiline_leading_and;
    /**
     * When filled by withCodePointRange, each map holds exactly the keys "start" and "end". An
     * empty list means no ranges were given or none survived parsing.
     */
    private ArrayList<HashMap<String, Integer>> codePointRanges = new ArrayList<>();

    public String getFont_name() {
        return font_name;
    }

    public void setFont_name(String font_name) {
        this.font_name = font_name;
    }

    public String getFont_export_name() {
        return font_export_name;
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

    public int getText_tracking() {
        return text_tracking;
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

    public float getBounding_box() {
        return bounding_box;
    }

    public void setBounding_box(float bounding_box) {
        this.bounding_box = bounding_box;
    }

    public float getSize_scale() {
        return size_scale;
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

    /**
     * System fonts ignore url entirely. Other fonts go through FontManager.createTypeface, which
     * can return null while a remote font is still downloading, so callers must handle a null
     * Typeface.
     */
    public Typeface getTypeface() {
        if (is_system_font)
            return Typeface.DEFAULT;
        return FontManager.getInstance().createTypeface(url);
    }

    public float getTexttopoffset() {
        return text_top_offset;
    }

    public void setTexttopoffset(float texttopoffset) {
        this.text_top_offset = texttopoffset;
    }

    public ArrayList<HashMap<String,Integer>> getCodePointRange() {
        return codePointRanges;
    }

    /**
     * Stores the given list object itself. The constructor passes the builder's own list, so the
     * built FontInfo and its builder share one list.
     */
    public void setCodePointRange(ArrayList<HashMap<String,Integer>> ranges) {
        this.codePointRanges = ranges;
    }

    /**
     * Builder for FontInfo.
     */
    public static final class FontInfoBuilder {
        /**
         * Builder defaults: bounding_box and size_scale 1, text_top_offset 0,
         * multiline_leading_and 1, and an empty range list; unset strings stay null.
         */
        private float bounding_box = 1f;
        private String font_display_name;
        private String font_export_name;
        private String font_name;
        private boolean is_hidden;
        private boolean is_system_font;
        private float size_scale = 1f;
        private int text_tracking;
        private float text_top_offset = 0f;
        private String url;
        private float multiline_leading_and = 1f;
        private ArrayList<HashMap<String, Integer>> codePointRanges = new ArrayList<>();;

        public FontInfoBuilder() {
        }

        public FontInfoBuilder withFont_name(String font_name) {
            this.font_name = font_name;
            return this;
        }

        public FontInfoBuilder withFont_export_name(String font_export_name) {
            this.font_export_name = font_export_name;
            return this;
        }

        public FontInfoBuilder withFont_display_name(String font_display_name) {
            this.font_display_name = font_display_name;
            return this;
        }

        public FontInfoBuilder withIs_hidden(boolean is_hidden) {
            this.is_hidden = is_hidden;
            return this;
        }

        public FontInfoBuilder withUrl(String url) {
            this.url = url;
            return this;
        }

        public FontInfoBuilder withText_tracking(int text_tracking) {
            this.text_tracking = text_tracking;
            return this;
        }

        public FontInfoBuilder withIs_system_font(boolean is_system_font) {
            this.is_system_font = is_system_font;
            return this;
        }

        public FontInfoBuilder withBounding_box(float bounding_box) {
            this.bounding_box = bounding_box;
            return this;
        }

        public FontInfoBuilder withSize_scale(float size_scale) {
            this.size_scale = size_scale;
            return this;
        }

        public FontInfoBuilder withMultiline_leading_and(float multiline_leading_and) {
            this.multiline_leading_and = multiline_leading_and;
            return this;
        }

        public FontInfoBuilder withTexttopoffset(float texttopoffset) {
            this.text_top_offset = texttopoffset;
            return this;
        }

        /**
         * Expects a JSON array of two-number arrays, each a start and end code point. For example,
         * "[[32,126],[0,10],[5]]" yields one map {start=32, end=126]: the second pair has a zero
         * bound and the third does not have length 2.
         */
        public FontInfoBuilder withCodePointRange(String rangeStr) {
            try {
                JSONArray jranges = new JSONArray(rangeStr);
                // Clearing happens only after the text has parsed, so text that is not a JSON
                // array keeps whatever ranges were already held.
                codePointRanges.clear();
                for (int i = 0; i < jranges.length(); i++) {
                    JSONArray jone = jranges.optJSONArray(i);
                    if (jone != null && jone.length() == 2) {
                        int start = jone.optInt(0);
                        int end = jone.optInt(1);
                        // optInt yields 0 for a missing or non-numeric entry, so a pair with an
                        // unreadable bound is dropped, as is any pair with a real 0 such as
                        // [0,127].
                        if (start == 0 || end == 0)
                            continue;
                        HashMap<String, Integer> curRange = new HashMap<>();
                        curRange.put("start", start);
                        curRange.put("end", end);
                        codePointRanges.add(curRange);
                    }
                }
            } catch (JSONException e) {
                // Parse errors are only printed, and the builder is still returned so the call
                // chain continues.
                e.printStackTrace();
            }
            return this;
        }

        public FontInfo build() {
            return new FontInfo(this);
        }
    }

    /**
     * Copies every builder field through the public setters, so a FontInfo holds exactly what the
     * builder held at build() time, including the builder's range list object.
     */
    private FontInfo(FontInfoBuilder builder) {
        setFont_name(builder.font_name);
        setFont_export_name(builder.font_export_name);
        setFont_display_name(builder.font_display_name);
        setIs_hidden(builder.is_hidden);
        setUrl(builder.url);
        setText_tracking(builder.text_tracking);
        setIs_system_font(builder.is_system_font);
        setBounding_box(builder.bounding_box);
        setSize_scale(builder.size_scale);
        setTexttopoffset(builder.text_top_offset);
        setCodePointRange(builder.codePointRanges);
        setMultiline_leading_and(builder.multiline_leading_and);
    }
}
