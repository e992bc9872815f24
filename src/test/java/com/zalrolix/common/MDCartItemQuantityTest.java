/*
 * Checks an MDCart item's print quantities per size and its frame upsell quantities, which are
 * counted only on request. It also checks the finish per size, where the static forceMatteFinish
 * flag overrides the choice. The flag is shared by all items, so the After method clears it even
 * if a test fails part way.
 */
package com.zalrolix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Quantity and finish rules of a cart item, which the MyDeals order lines are built from.
 */
@RunWith(RobolectricTestRunner.class)
public class MDCartItemQuantityTest {

    @After
    public void resetFinish() {
        MDCart.forceMatteFinish = false;
    }

    @Test
    public void totalCountsPrintsAndOnlyOptionallyTheFrameUpsells() {
        MDCart.MDCartItem item = new MDCart.MDCartItem();
        item.setQuantity("4x6", 3, false);
        // A size set to zero does not count as present for hasSize.
        item.setQuantity("5x7", 0, false);
        item.setFrameUpsellQuantity("frame_5x7", 2);

        assertEquals(3, item.getTotalQuantity(false));
        assertEquals(5, item.getTotalQuantity(true));
        assertTrue(item.hasSize("4x6"));
        assertFalse(item.hasSize("5x7"));

        item.deleteFrameUpsellQuantity("frame_5x7");
        assertEquals(3, item.getTotalQuantity(true));
        assertEquals(0, item.getFrameUpsellQuantity("frame_5x7"));
        // An unknown or null upsell name gives 0.
        assertEquals(0, item.getFrameUpsellQuantity(null));
    }

    @Test
    public void finishIsMatteUnlessGlossyIsChosenAndNotForced() {
        MDCart.MDCartItem item = new MDCart.MDCartItem();
        assertEquals(MDCart.MATTE, item.getFinish("4x6"));

        item.setQuantity("4x6", 1, false);
        item.setFinish("4x6", "glossy");
        assertEquals(MDCart.GLOSSY, item.getFinish("4x6"));

        MDCart.forceMatteFinish = true;
        assertEquals(MDCart.MATTE, item.getFinish("4x6"));

        MDCart.forceMatteFinish = false;
        // Setting the quantity again resets the size's finish to matte, so a finish has to be
        // chosen after the last quantity change.
        item.setQuantity("4x6", 2, false);
        assertEquals(MDCart.MATTE, item.getFinish("4x6"));
    }
}
