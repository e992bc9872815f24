/*
 * Checks how CartSummary reads a price answer. convertResponseToOrderInfo fills a summary in place
 * from the "orderInfo" object and returns false when a price cannot be read. getDisocunt is then
 * worked out from the totals before and after the code. The promo type decides which description
 * field the code's text lands in, and only a "user" code replaces the held promoCode.
 * setupUpsellingData turns an "upsellings" object into items ordered by their one-based "order"
 * value.
 */
package com.zalrolix.wrenda.workflow.pages.shoppingcart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Cart totals, the discount shown and how each kind of promo code lands in the summary read from a
 * price answer.
 */
@RunWith(RobolectricTestRunner.class)
public class CartSummaryTest {

    /** 20 + 5 shipping before the code, 15 + free shipping after it, 1.5 tax. */
    private static JSONObject priced(Object subtotal, String promoType, String promoCode, String description) throws JSONException {
        // Holds the amounts both before and after the code, so a test can derive the original
        // total and the shipping saved.
        JSONObject orderInfo = new JSONObject()
                .put("orderID", "1001")
                .put("subtotal_without_code", 20).put("subtotal", subtotal)
                .put("shipping_without_code", 5).put("shipping", 0)
                .put("tax", 1.5).put("total", 16.5)
                .put("promoType", promoType).put("promoCode", promoCode)
                .put("promo_description", description);
        // convertResponseToOrderInfo reads a top-level "result" flag and an "orderInfo" object, so
        // the helper wraps the order data in that shape.
        return new JSONObject().put("result", true).put("orderInfo", orderInfo);
    }

    @Test
    public void totalsAndDiscountComeFromThePriceAnswer() throws JSONException {
        CartSummary summary = new CartSummary();

        // The call returns true when every price parses, and it writes into the summary passed in.
        assertTrue(CartSummary.convertResponseToOrderInfo(priced(15, "user", "SAVE5", ""), summary));

        assertEquals("1001", summary.orderId);
        assertEquals(15f, summary.subtotal, 0.001f);
        assertEquals(16.5f, summary.total, 0.001f);
        // before the code: 20 + 5 + 1.5
        assertEquals(26.5f, summary.originalTotal, 0.001f);
        // 26.5 - 16.5 less the 5 of shipping the code saved
        assertEquals(5f, CartSummary.getDisocunt(summary), 0.001f);
    }

    @Test
    public void userCodeIsKeptTrimmedWithOnlyItsDescription() throws JSONException {
        CartSummary summary = new CartSummary();

        CartSummary.convertResponseToOrderInfo(priced(15, "user", " SAVE5 ", " 5 off "), summary);

        // Surrounding spaces are trimmed from both the code and its description.
        assertEquals("SAVE5", summary.promoCode);
        assertEquals("5 off", summary.userPromoDescription);
        assertEquals("", summary.overlayPromoDescription);
        assertEquals("", summary.deeplinkPromoDescription);
    }

    @Test
    public void overlayAndDeepLinkCodesDoNotReplaceTheCodeHeld() throws JSONException {
        CartSummary summary = new CartSummary();
        summary.promoCode = "MINE";

        // An overlay code fills only the overlay description and clears the user description; the
        // held promoCode is kept.
        CartSummary.convertResponseToOrderInfo(priced(15, "overlay", "PO10", "10 off"), summary);
        assertEquals("MINE", summary.promoCode);
        assertEquals("10 off", summary.overlayPromoDescription);
        assertEquals("", summary.userPromoDescription);

        // A later deeplink answer clears the overlay description that the previous answer set, so
        // only the current type's text remains.
        CartSummary.convertResponseToOrderInfo(priced(15, "deeplink", "DL20", "20 off"), summary);
        assertEquals("MINE", summary.promoCode);
        assertEquals("20 off", summary.deeplinkPromoDescription);
        assertEquals("", summary.overlayPromoDescription);
    }

    @Test
    public void unreadablePriceFailsTheAnswer() throws JSONException {
        // A subtotal of "n/a" cannot be read as a number, so the whole answer is rejected.
        assertFalse(CartSummary.convertResponseToOrderInfo(priced("n/a", "user", "SAVE5", ""), new CartSummary()));
    }

    @Test
    public void upsellsTakeTheirOneBasedPlaceAndMarkAMissingPrice() throws JSONException {
        // Entries are given out of order: frame has order 2 and box has order 1, and box has no
        // price.
        JSONObject upsellings = new JSONObject()
                .put("frame", new JSONObject().put("title", "Frame").put("selected", false).put("selectable", true).put("order", 2).put("price", 9.5))
                .put("box", new JSONObject().put("title", "Box").put("selected", true).put("selectable", true).put("order", 1));

        // The result is ordered by each entry's "order" value, counted from 1, not by key order.
        ArrayList<CartSummary.UpsellItem> items = CartSummary.setupUpsellingData(new JSONObject().put("upsellings", upsellings));

        assertEquals(2, items.size());
        assertEquals("box", items.get(0).upsellId);
        // A missing price is marked with -1.
        assertEquals(-1f, items.get(0).price, 0f);
        assertEquals("frame", items.get(1).upsellId);
        assertEquals(9.5f, items.get(1).price, 0.001f);
    }
}
