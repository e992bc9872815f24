package com.zalrolix.screens.mydeals.upsell;

/**
 * Placement types in which upsell products can be shown.
 */
public enum UpsellPlacement {
    /**
     * Screen where upsell products are offered.
     */
    CHECKOUT,
    LEFT_DRAWER,
    POST_HOLIDAY_CARD
}
