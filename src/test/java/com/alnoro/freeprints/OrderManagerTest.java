/*
 * Checks what OrderManager builds for an order: the gzipped JSON cart file for the prints cart,
 * the routing of its cart calls to PrintCart or PBCart by product type, and its cache of placed
 * orders. Each test starts on the prints product with an empty PrintCart. Since OrderManager is a
 * singleton, the promo codes a test sets are cleared afterwards so they do not leak into the next
 * test.
 */
package com.alnoro.freeprints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardSummary;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;

/**
 * The order the prints flow submits: the cart file OrderManager builds for the current product,
 * and the cached list of placed orders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurpleRainApp.class)
public class OrderManagerTest {

    @Before
    public void printsProductWithAnEmptyCart() {
        PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.FP);
        PrintCart.getInstance().clear();
    }

    @After
    public void noCodes() {
        OrderManager.getInstance().getPromoCode().setCode("");
        OrderManager.getInstance().setDeepLinkPromoCode(null);
        OrderManager.getInstance().setPromoOverlayCode(null);
    }

    /**
     * The cart file is gzip-compressed JSON. It is read fully into memory and decoded as UTF-8;
     * read returns -1 at the end, which ends the loop.
     */
    private static JSONObject readCartFile(String path) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new FileInputStream(path))) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return new JSONObject(out.toString("UTF-8"));
    }

    @Test
    public void theOrderHoldsThePrintedPhotosTheirSizesTotalPromoAndAddressCheck() throws Exception {
        PrintCart cart = PrintCart.getInstance();
        // addPhoto starts a photo at one print of the first supported size, so printed ends with 1
        // of first and 2 of large.
        String first = PrintCart.getSupportedSizes().get(0);
        String large = PrintCartTest.largeSize();
        PrintCart.CartItem printed = cart.addPhoto("/sdcard/a.jpg", null, "/sdcard/a.jpg",
                PrintCartTest.localPhoto("1", 1200, 1800), false);
        printed.setQuantity(large, 2, false);
        PrintCart.CartItem skipped = cart.addPhoto("/sdcard/b.jpg", null, "/sdcard/b.jpg",
                PrintCartTest.localPhoto("2", 1200, 1800), false);
        // With no prints left, skipped is left out of the items, so the order holds one item.
        skipped.setQuantity(first, 0, false);

        OrderManager orders = OrderManager.getInstance();
        orders.setTotal(12.5);
        orders.setShippingMethod(BaseCart.EXPRESS_SHIP_KEY);
        orders.setDeepLinkPromoCode("DEEP");
        orders.setPromoOverlayCode("OVERLAY");
        orders.setCrrectionsMode(2);
        orders.setFootNotes("N#");
        orders.setCorrectedAccepted(true);

        // Each call writes the file anew from the current state and returns its path.
        JSONObject order = readCartFile(orders.toJSONFilePath());
        assertEquals(cart.getGuid(), order.getString("cartID"));
        assertEquals(1, order.getJSONArray("items").length());
        JSONObject item = order.getJSONArray("items").getJSONObject(0);
        assertEquals(printed.getItemID(), item.getString("itemID"));
        // The default finishes show up in the order: glossy for the small first size and matte for
        // the large one.
        assertEquals(1, item.getJSONObject("sizes").getJSONObject(first).getInt("count"));
        assertEquals(PrintCart.FINISH_GLOSSY, item.getJSONObject("sizes").getJSONObject(first).getString("finish"));
        assertEquals(2, item.getJSONObject("sizes").getJSONObject(large).getInt("count"));
        assertEquals(PrintCart.FINISH_MATTE, item.getJSONObject("sizes").getJSONObject(large).getString("finish"));
        assertEquals(12.5, order.getDouble("priceTotal"), 1e-6);
        assertEquals(BaseCart.EXPRESS_SHIP_KEY, order.getString("shippingMethod"));
        // Only the printed photo counts toward the local source.
        assertEquals(1, order.getJSONObject("countForEachSources").getInt("local"));
        // With no user code, the overlay code is sent over the deep-link code.
        assertEquals("overlay", order.getString("promoType"));
        assertEquals("OVERLAY", order.getString("promoCode"));
        JSONObject check = order.getJSONObject("address_validation_result");
        assertEquals(2, check.getInt("corrections_mode"));
        assertEquals("N#", check.getString("footnotes"));
        // The accepted flag is written as 1, not as a boolean.
        assertEquals(1, check.getInt("corrections_accepted"));

        orders.getPromoCode().setCode("MINE");
        order = readCartFile(orders.toJSONFilePath());
        // A user's own code takes precedence over the overlay code once set.
        assertEquals("user", order.getString("promoType"));
        assertEquals("MINE", order.getString("promoCode"));
    }

    @Test
    public void cartCallsGoToThePrintsCartOrTheBookCartByProduct() {
        OrderManager orders = OrderManager.getInstance();
        orders.setShippingMethod(BaseCart.EXPRESS_SHIP_KEY);
        // On the prints product the shipping method lands on PrintCart and the guid comes from it.
        assertEquals(BaseCart.EXPRESS_SHIP_KEY, PrintCart.getInstance().getShippingMethod());
        assertEquals(PrintCart.getInstance().getGuid(), orders.getGuid());

        PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.PB);
        orders.setShippingMethod(BaseCart.OVERNIGHT_SHIP_KEY);
        assertEquals(BaseCart.OVERNIGHT_SHIP_KEY, PBCart.getInstance().getShippingMethod());
        // After switching to photo books, calls go to PBCart and PrintCart keeps the express
        // method it had.
        assertEquals(BaseCart.EXPRESS_SHIP_KEY, PrintCart.getInstance().getShippingMethod());
        assertEquals(PBCart.getInstance().getGuid(), orders.getGuid());
    }

    /**
     * Builds a plain order whose CartSummary carries the given id, with the result used to tell
     * entries apart.
     */
    private static OrderManager.OrderInfo order(String id, String result) {
        CartSummary summary = new CartSummary();
        summary.orderId = id;
        OrderManager.OrderInfo info = new OrderManager.OrderInfo();
        info.setOrderinfo(summary);
        info.setResult(result);
        return info;
    }

    @Test
    public void placedOrdersAreKeptOncePerIdInTheirPlaceAndSurviveARestart() {
        OrderManager orders = OrderManager.getInstance();
        orders.clearCachedOrderInfo();
        MDHolidayCardSummary cards = new MDHolidayCardSummary();
        cards.orderID = "H";
        OrderManager.OrderInfo holidayCards = new OrderManager.OrderInfo();
        holidayCards.setHolidayCard(true);
        holidayCards.setHolidayCardSummary(cards);

        orders.addOrderInfo(order("A", "first"));
        orders.addOrderInfo(holidayCards);
        orders.addOrderInfo(order("B", "second"));
        orders.addOrderInfo(order(null, "no id"));
        // A second A replaces the first in place, and the entry with no id is dropped. That leaves
        // A, H and B, with A at index 0 holding "again".
        orders.addOrderInfo(order("A", "again"));
        assertEquals(3, orders.getOrderInfoList().size());
        assertEquals("again", orders.getOrderInfoList().get(0).getResult());

        // Emptying the in-memory list shows that restoreOrderListFromCache reads the persisted
        // copy, in the same order.
        orders.getOrderInfoList().clear();
        LinkedList<OrderManager.OrderInfo> restored = orders.restoreOrderListFromCache();
        assertEquals(3, restored.size());
        assertEquals("A", restored.get(0).getOrderinfo().orderId);
        assertEquals("H", restored.get(1).getHolidayCardSummary().orderID);
        assertEquals("B", restored.get(2).getOrderinfo().orderId);

        // Leaves out the holiday card order, keeping A and B in order.
        LinkedList<OrderManager.OrderInfo> prints = orders.filterHolidayCardOrder();
        assertEquals(2, prints.size());
        assertEquals("B", prints.get(1).getOrderinfo().orderId);

        orders.clearCachedOrderInfo();
        // After clearing, restoring gives null, not an empty list.
        assertNull(orders.restoreOrderListFromCache());
    }
}
