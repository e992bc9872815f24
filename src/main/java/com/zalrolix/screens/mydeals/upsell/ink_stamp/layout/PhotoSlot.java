/*
 * Stamp layouts share every mug slot field and add a horizontal and a vertical pan, both starting
 * at 0.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.layout;

/**
 * Stamp-side name for the mug photo slot, with the pan offsets a stamp design adds.
 */
public class PhotoSlot extends com.zalrolix.screens.mydeals.upsell.product.mug.slot.PhotoSlot {

	public float panX;
	public float panY;
}
