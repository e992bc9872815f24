/*
 * Adds a depth value to DealItem; it can be set here but is not read in this class.
 */
package com.zalrolix.views.dialog;

import com.zalrolix.screens.mydeals.DealItem;

/**
 * A deal row for one depth (or size) choice of a product.
 */
public class DepthOption extends DealItem {
    private String depth;

    public void setDepth(String depth) {
        this.depth = depth;
    }
}
