package com.zalrolix.screens;

import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;

/**
 * A screen fragment that tracks the template menu view.
 */
public abstract class TemplateMenuScreen extends BaseScreenFragment {

    /**
     * Reports a template menu view each time this fragment is created or shown again.
     */
    @Override
    protected void trackView() {
        // template menu
        McMenuTracker.trackMcMenuTemplateView(null);
    }
}
