/*
 * Classifies upsell screen modes: each constant carries a mode string that isFromDrawer and
 * isFromDeeplink compare, while isPCU and isDeals check membership in fixed sets of constants.
 */
package com.zalrolix.screens.mydeals.upsell;

public enum UpsellMode {

    DEALS_FROM_DRAWER("drawer"),
    DEALS_FROM_DEEPLINK("drawer"),

    PCU_FROM_DEEPLINK("deeplink"),
    PCU_FROM_DRAWER("deeplink"),

    /* Normal mode */
    NORMAL("normal"),
    NORMAL_DEALS("normal"),
    NORMAL_POST_PCU("normal"),
    DEALS_BEFORE_CHECKOUT("normal"),
    POST_PCU_BEFORE_CHECKOUT("normal")
    ;

    private String mode;

    UpsellMode(String mode) {
        this.mode = mode;
    }

    public String getMode() {
        return mode;
    }

    /**
     * True only for the two DEALS_ constants, which carry "drawer"; a null argument throws
     * NullPointerException.
     */
    public static boolean isFromDrawer(UpsellMode upsellMode) {
        return "drawer".equals(upsellMode.mode);
    }

    public static boolean isFromDeeplink(UpsellMode upsellMode) {
        return "deeplink".equals(upsellMode.mode);
    }

    /**
     * Compares constants directly and ignores the mode string; NORMAL and POST_PCU_BEFORE_CHECKOUT
     * match neither this nor isDeals.
     */
    public static boolean isPCU(UpsellMode upsellMode) {
        return PCU_FROM_DEEPLINK == upsellMode || PCU_FROM_DRAWER == upsellMode || NORMAL_POST_PCU == upsellMode;
    }

    public static boolean isDeals(UpsellMode upsellMode) {
        return DEALS_FROM_DEEPLINK == upsellMode || DEALS_FROM_DRAWER == upsellMode || NORMAL_DEALS == upsellMode || DEALS_BEFORE_CHECKOUT == upsellMode;
    }
}
