/*
 * Callback that receives the photo slot list produced by a drag.
 */
package com.zalrolix.views.pcuview;

import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.PhotoSlot;

import java.util.ArrayList;

public interface PhotosDragListener {
    void onDrag(ArrayList<PhotoSlot> slots);
}
