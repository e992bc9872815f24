/*
 * Forces the "stamp_price" variation by writing into the private static forcedVariations map of
 * AbTestUtils through reflection, then loads a served table into the stamp PriceTable. Variation A
 * prices from points and B from pointsB. Each tier's unit price is rounded to cents and then
 * multiplied by min_qty. The After hook removes the forced entry, because the map is static and
 * would leak into other tests.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.pricing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrolix.account.AbTestUtils;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Self-inking stamp prices: the "stamp_price" test picks the baseline or the alternate table, and
 * each tier is priced per stamp, rounded, then multiplied.
 */
@RunWith(RobolectricTestRunner.class)
public class PriceTableTest {

    /**
     * Both tables key their tiers by die-cut id "0", and pointsB holds a single one-stamp tier.
     */
    private static final String TABLE = "{\"result\":true,"
            + "\"points\":{\"0\":[{\"min_qty\":1,\"retail_price\":\"19.999\",\"sale_price\":\"9.99\"},"
            + "{\"min_qty\":3,\"retail_price\":\"0.29\",\"sale_price\":\"0.2\"}]},"
            + "\"pointsB\":{\"0\":[{\"min_qty\":1,\"retail_price\":\"24.99\",\"sale_price\":\"12.49\"}]}}";

    @After
    public void clearForcedVariation() throws Exception {
        forcedVariations().remove("stamp_price");
    }

    @Test
    public void baselineUsesPointsAndRoundsEachTier() throws Exception {
        forcedVariations().put("stamp_price", "A");
        PriceTable.update(new JSONObject(TABLE));
        assertTrue(PriceTable.isReady());

        // A null die cut reads the "0" list.
        PriceTable.PriceEntry[] entries = PriceTable.getPriceList("0", null);
        assertEquals(2, entries.length);
        assertEquals(20.0, entries[0].retailPrice, 1e-9);  // 19.999 rounds to 20.00
        assertEquals(9.99, entries[0].sale_price, 1e-9);
        // The second tier starts at 3 stamps, so its totals are three rounded unit prices.
        assertEquals(3, entries[1].qty);
        assertEquals(0.87, entries[1].retailPrice, 1e-9);  // 3 x 0.29 without float noise
    }

    @Test
    public void otherVariationUsesPointsB() throws Exception {
        forcedVariations().put("stamp_price", "B");
        PriceTable.update(new JSONObject(TABLE));

        // A die-cut id absent from pointsB falls back to its first list, which holds the single
        // tier priced 24.99.
        PriceTable.PriceEntry[] entries = PriceTable.getPriceList("unknown-die-cut", null);
        assertEquals(1, entries.length);
        assertEquals(24.99, entries[0].retailPrice, 1e-9);
    }

    @Test
    public void failedResultClearsPrices() throws Exception {
        forcedVariations().put("stamp_price", "A");
        PriceTable.update(new JSONObject(TABLE));
        PriceTable.update(new JSONObject("{\"result\":false}"));

        assertFalse(PriceTable.isReady());
        assertNull(PriceTable.getPriceList("0", null));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> forcedVariations() throws Exception {
        Field field = AbTestUtils.class.getDeclaredField("forcedVariations");
        field.setAccessible(true);
        return (Map<String, String>) field.get(null);
    }
}
