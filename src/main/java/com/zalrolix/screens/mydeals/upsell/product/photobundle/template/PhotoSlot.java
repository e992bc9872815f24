/*
 * Plain data holder where everything starts at zero. cornerOffsets always has eight ints and
 * maskRect starts as an empty RectF, so readers never meet null in them.
 */
package com.zalrolix.screens.mydeals.upsell.product.photobundle.template;

import android.graphics.RectF;

/**
 * Photo bundle slot: the mug slot's name, position (fractions of the canvas) and print size
 * (width x height labels), plus the mask size, rotation, corner offsets and mask rect.
 */
public class PhotoSlot extends com.zalrolix.screens.mydeals.upsell.product.mug.slot.PhotoSlot {

    public float maskWidth = 0f;
    public float maskHeight = 0f;
    public float rotation = 0f;
    public int[] cornerOffsets = new int[8];
    public RectF maskRect = new RectF();
}
