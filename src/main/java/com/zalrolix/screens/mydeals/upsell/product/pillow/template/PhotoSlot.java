/*
 * Pillow-package photo slot type that adds nothing to the mug photo slot.
 */
package com.zalrolix.screens.mydeals.upsell.product.pillow.template;

public class PhotoSlot extends com.zalrolix.screens.mydeals.upsell.product.mug.slot.PhotoSlot {
}
