/*
 * Constants for the spine band of the reference cover art, computed once from ArrangePageAdapter's
 * reference sizes when the class loads.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

/**
 * Spine geometry of the cover art used when a cover bleed is worked out: the share of the page
 * width that the spine band (edge, spine and gap before the page) takes in the reference art, and
 * the divisor that splits that band between the two sides of the cover.
 */
public class ArrangePageLayout {

    /**
     * Casting the numerator first forces floating-point division, so a band narrower than the
     * reference width gives a fraction rather than zero.
     */
    public static final float spreadRatio = (float) ArrangePageAdapter.frontOffsetXStandard / ArrangePageAdapter.refCoverWidthStandard;
    public static final float squareSpreadRatio = (float) ArrangePageAdapter.frontOffsetXSquare / ArrangePageAdapter.refCoverWidthSquare;
    public static final int spreadDivisor = 2;
    public static final int squareSpreadDivisor = 2;
}
