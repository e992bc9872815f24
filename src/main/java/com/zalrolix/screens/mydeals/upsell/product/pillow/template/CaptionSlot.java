/*
 * Pillow-package caption slot type that adds nothing to the shared base caption slot.
 */
package com.zalrolix.screens.mydeals.upsell.product.pillow.template;

public class CaptionSlot extends com.zalrolix.screens.mydeals.upsell.base.basetemplate.CaptionSlot {
}
