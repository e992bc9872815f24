/*
 * Plain data holder whose slotName starts empty. Each ratio is multiplied by the mask size: xRatio
 * 0.25 on a 1000px mask means x = 250px.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket.template;

/**
 * One photo slot of a blanket layout; position and size are ratios (0..1) of the mask layer.
 */
public class PhotoSlot {
    public String slotName = "";
    public float xRatio;
    public float yRatio;
    public float widthRatio;
    public float heightRatio;
}
