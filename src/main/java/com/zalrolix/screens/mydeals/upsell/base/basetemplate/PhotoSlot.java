package com.zalrolix.screens.mydeals.upsell.base.basetemplate;

/**
 * Base-template name for the mug photo slot (name, x, y, width, height, scale); adds nothing to
 * its parent.
 */
public class PhotoSlot extends com.zalrolix.screens.mydeals.upsell.product.mug.slot.PhotoSlot {
}
