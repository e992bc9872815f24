package com.zalrolix.screens.mydeals.upsell.product.popsocket.template;

import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.ImageInfo;

/**
 * Pop socket name for an overlay image (url, size and bounds); adds nothing to its parent.
 */
public class PopSocketOverlay extends ImageInfo {
}
