/*
 * Carries the layout and text properties of one slot as public mutable fields on top of PhotoSlot,
 * filled by factories such as DedicationSlot.getDedicationSlot, plus a SlotTag enum for typed
 * caption slots.
 */
package com.zalrolix.wrenda.mode;

import android.text.TextUtils;

public class PhotoSlotBase extends PhotoSlot {

    private static final long serialVersionUID = 1L;

    public String slotName;

    public String json;

    //fontSize
    public WDCaption.FontSize captionStyle;

    public float maxHeight;

    public int index;

    public SlotTag slotTag;

    //字体
    public String face;

    //caption中的align: 左对齐，水平居中 ，右对齐
    public WDCaption.Alignment align;

    public WDCaption.VerticalAlign verticalAlign;

    public String itemId;

    //标志位此光区域是否有背景
    public boolean hasBackground = false;

    //缩放比例
    public double scale;

    public String pattern;

    public String backgroundKey;

    public double ratio;

    public String placeHolder;

    public String alignment;

    public String text;

    public double leading;

    //-10000: not set
    public int tracking;

    public float topOffset;

    public String color;

    //the photo slot a typed (like, comments, location, date) caption belongs to
    public String ref;

    public String captionTitleSid;

    public boolean multiLines;

    public String fixedColorOptionsBgKey;

    public String customFoilPattern;

    /**
     * True only when backgroundKey is neither null nor empty.
     */
    public boolean hasBackgroundKey() {
        return !TextUtils.isEmpty(backgroundKey);
    }

    /**
     * Each tag holds a lowercase label used when parsing text.
     */
    public enum SlotTag {
        Like("like"),

        Comments("comments"),

        Location("location"),

        Date("date"),

        Normal("normal");

        private String label;

        SlotTag(String label) {
            this.label = label;
        }

        /**
         * Matches labels ignoring case, so "Like" and "LIKE" both give Like; null or unknown text
         * returns null rather than Normal.
         */
        public static SlotTag fromString(String text) {
            if (text != null) {
                for (SlotTag b : SlotTag.values()) {
                    if (text.equalsIgnoreCase(b.label)) {
                        return b;
                    }
                }
            }
            return null;
        }
    }
}
