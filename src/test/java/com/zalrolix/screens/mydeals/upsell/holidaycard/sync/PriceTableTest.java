/*
 * Loads a small served table into the holiday card PriceTable and reads back tier totals. Each
 * tier's unit price, plus the die-cut price when a known die-cut id is given, is rounded to cents
 * and then multiplied by the tier's min_qty. A table whose result is false leaves nothing ready.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Holiday card price table: quantity tiers, die-cut surcharge and the server's "result" flag.
 */
@RunWith(RobolectricTestRunner.class)
public class PriceTableTest {

    /**
     * Three opt1 tiers at 10, 25 and 50 cards, one die cut with id "2" priced 0.1, and an empty
     * pointsB.
     */
    private static final String TABLE = "{\"result\":true,"
            + "\"die_cuts\":[{\"id\":\"2\",\"price\":\"0.1\",\"retail_price\":\"0.1\"}],"
            + "\"points\":{\"opt1\":[{\"min_qty\":10,\"retail_price\":\"0.4999\",\"sale_price\":\"0.3\"},"
            + "{\"min_qty\":25,\"retail_price\":\"0.45\",\"sale_price\":\"0.25\"},"
            + "{\"min_qty\":50,\"sale_price\":\"0.2\"}]},"
            + "\"pointsB\":{}}";

    @Test
    public void tierTotalsRoundTheUnitPriceWithDieCutBeforeMultiplying() throws Exception {
        PriceTable.update(new JSONObject(TABLE));
        assertTrue(PriceTable.isReady());

        PriceTable.PriceEntry[] plain = PriceTable.getPriceList("opt1", "0");
        // the 50-card tier has no retail price and is left out
        assertEquals(2, plain.length);
        assertEquals(10, plain[0].qty);
        assertEquals(5.0, plain[0].retailPrice, 1e-9);   // 10 x 0.50
        assertEquals(3.0, plain[0].sale_price, 1e-9);    // 10 x 0.30
        assertEquals(11.25, plain[1].retailPrice, 1e-9); // 25 x 0.45

        // Die cut "2" adds its 0.1 to each unit price before the per-unit rounding, so both the
        // retail and sale totals of the 10-card tier rise by 1.0.
        PriceTable.PriceEntry[] dieCut = PriceTable.getPriceList("opt1", "2");
        assertEquals(6.0, dieCut[0].retailPrice, 1e-9);  // 10 x round(0.4999 + 0.1)
        assertEquals(4.0, dieCut[0].sale_price, 1e-9);   // 10 x (0.3 + 0.1)
    }

    @Test
    public void unknownOptionFallsBackToTheFirstTierList() throws Exception {
        PriceTable.update(new JSONObject(TABLE));

        // An option missing from points falls back to the first list, opt1, and a null die cut
        // adds nothing.
        PriceTable.PriceEntry[] entries = PriceTable.getPriceList("no-such-option", null);
        assertEquals(2, entries.length);
        assertEquals(25, entries[1].qty);
    }

    @Test
    public void failedResultClearsTheTable() throws Exception {
        PriceTable.update(new JSONObject(TABLE));
        // A later false result replaces the earlier good table rather than being ignored, so no
        // prices remain.
        PriceTable.update(new JSONObject("{\"result\":false}"));

        assertFalse(PriceTable.isReady());
        assertNull(PriceTable.getPriceList("opt1", "2"));
    }
}
