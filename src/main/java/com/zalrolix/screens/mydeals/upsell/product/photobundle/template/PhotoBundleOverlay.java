/*
 * Adds one int, a drawable resource id, to the fields inherited from ImageInfo; it is 0 until set.
 */
package com.zalrolix.screens.mydeals.upsell.product.photobundle.template;

import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.ImageInfo;

/**
 * Photo bundle overlay: the overlay image's bounds, drawn from a drawable resource.
 */
public class PhotoBundleOverlay extends ImageInfo {

    public int overlayRes;
}
