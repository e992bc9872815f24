/*
 * Plain data holder for one photo slot; fields are public and set directly, with an empty name and
 * eight zero margins at first.
 */
package com.zalrolix.screens.mydeals.upsell.product.popsocket.template;

/**
 * One photo slot of a pop socket layout; position and size are ratios (0..1) of the mask layer,
 * margins are the slot's eight corner offsets.
 */
public class PopSocketPhotoSlot {
    public String name = "";
    public float xRatio;
    public float yRatio;
    public float widthRatio;
    public float heightRatio;
    public int[] margins = new int[8];
}
