package com.zalrolix.screens;

import com.zalrolix.screens.mydeals.upsell.base.UpsellFragment;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;

/**
 * A screen fragment that tracks the design menu view.
 */
public abstract class DesignMenuScreen extends UpsellFragment {

    /**
     * Reports a design menu view each time this fragment is created or shown again.
     */
    @Override
    protected void trackView() {
        // design menu
        McMenuTracker.trackMcMenuDesignView(null);
    }
}
