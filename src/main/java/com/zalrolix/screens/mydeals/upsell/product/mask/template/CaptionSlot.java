/*
 * Holds the text settings of one caption slot in a mask template, extending the base caption slot;
 * MaskTemplate fills most fields from one text_slot entry.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.template;

public class CaptionSlot extends com.zalrolix.screens.mydeals.upsell.base.basetemplate.CaptionSlot {

    public float topSpacing2;
    public CaptionTransform offset;
    public int maxCount;
    public int maxLine;
    public float lineHeight2;
    public float lineSpacing;
    /**
     * Zero, which the parser stores when max_line is absent, also counts as multi-line.
     */
    public boolean isMultiLine() {
        return maxLine!=1;
    }
    public boolean edited=false;
    public boolean visible=true;//visible
    public String defaultText;
    public String placeHolder;
    public String ref;
    public float letterSpacing;
    public boolean hidden;
}
