package com.zalrolix.screens.mydeals.upsell.product.mug.slot;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.CaptionSlot;

/**
 * Caption slot definition.
 */
public class MugCaptionSlot extends CaptionSlot {

}
