package com.zalrolix.wrenda.workflow.pages.upsell.mydeals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.ArrayList;

/**
 * My Deals items of a price answer become summary rows keyed by their abbreviation.
 */
@RunWith(RobolectricTestRunner.class)
public class MyDealsNavigatorTest {

    private static JSONObject item(String abbr, int qty, boolean withVoucher) throws JSONException {
        JSONObject item = new JSONObject().put("abbr", abbr).put("qty", qty).put("caption", abbr)
                .put("price", 9.99).put("amount", 9.99 * qty);
        return withVoucher ? item.put("voucher", 0) : item;
    }

    @Test
    public void lastItemOfAnAbbrWinsAndAMissingVoucherStopsTheRest() throws JSONException {
        JSONObject data = new JSONObject().put("items", new JSONArray()
                .put(item("MUG", 1, true))
                .put(item("MUG", 2, true))
                .put(item("TOTE", 1, false))
                .put(item("PLATE", 1, true)));
        CartSummary summary = new CartSummary();

        MyDealsNavigator.getInstance().convertItemsToOrderInfo(data, summary);

        assertEquals(Arrays.asList("MUG"), new ArrayList<>(summary.cartItemsByKey.keySet()));
        assertEquals(2, summary.cartItemsByKey.get("MUG").quantity);
        assertEquals(19.98f, summary.cartItemsByKey.get("MUG").amount, 0.001f);
        assertTrue(summary.cartItemsByKey.get("MUG").fromMyDeals);
    }
}
