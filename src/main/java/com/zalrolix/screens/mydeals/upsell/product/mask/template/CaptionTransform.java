/*
 * Plain data holder of four public floats, all 0 until set.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.template;

/**
 * The "max_area" box of a caption slot, in the same relative units as the slot itself.
 */
public class CaptionTransform {
    public float left;
    public float top;
    public float width;
    public float height;
}
