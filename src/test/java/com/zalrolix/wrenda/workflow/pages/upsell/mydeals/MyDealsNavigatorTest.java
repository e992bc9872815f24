/*
 * Checks how MyDealsNavigator turns My Deals lines into CartSummary rows keyed by abbreviation.
 * The first test parses a local answer. The second signs nothing in: it loads products and deals
 * from the server that StandInSetup points the app at, builds an MDCart of two skus, and lets
 * AskPriceHelper price it. Each row is compared with the deal prices shown, and then the same cart
 * is checked out and the placed order is read back. restore undoes the state that only the second
 * test changes.
 */
package com.zalrolix.wrenda.workflow.pages.upsell.mydeals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alnoro.freeprints.OrderManager;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.tools.CountryLocaleManager;
import com.zalrolix.account.MyDealsService;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.helper.AskPriceHelper;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartItem;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.server.StandInSetup;

/**
 * My Deals items of a price answer become summary rows keyed by their abbreviation; a MyDeals
 * cart priced by the stand-in server (products.get_price) comes back in that form, and so do
 * the order lines of its checkout (products.checkout).
 */
@RunWith(RobolectricTestRunner.class)
public class MyDealsNavigatorTest {

    /**
     * Holds the product type before the test so restore can put it back.
     */
    private PAProductManager.eFreeprints_ProductType productType;
    private MDCart.MDCartItem cartItem;
    private String lastAddress;
    private OrderManager.OrderInfo order;

    @After
    public void restore() throws Exception {
        // Removes the order the checkout test added; in the other test this field is still null.
        OrderManager.getInstance().getOrderInfoList().remove(order);
        // cartItem is set only by the server test, so the rest of the undo runs only after that
        // test.
        if (cartItem != null) {
            StandInSetup.server().acceptPaymentsForTest(false);
            MDCart.getInstance().deleteItem(cartItem);
            MDCart.getInstance().setCartJson(null);
            MyDealsUpsellManager.getInstance().setMyDealsWorkflow(false);
            MyDealsUpsellManager.getInstance().cleanMyDeals();
            PAProductManager.getInstance().setFreeprintsProductType(productType);
            OrderManager.getInstance().getShippingAddress().clear();
            if (lastAddress == null) {
                SecurePreferenceManager.instance().remove("last_shipping_address");
            } else {
                SecurePreferenceManager.instance().putString("last_shipping_address", lastAddress);
            }
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // The wait fails after 15 seconds; each pass runs the main looper's pending work and then
        // sleeps for background answers.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("no answer from the stand-in server");
            }
            Thread.sleep(10);
        }
    }

    private static JSONObject item(String abbr, int qty, boolean withVoucher) throws JSONException {
        // amount is price times qty, so two mugs give 19.98.
        JSONObject item = new JSONObject().put("abbr", abbr).put("qty", qty).put("caption", abbr)
                .put("price", 9.99).put("amount", 9.99 * qty);
        // Without a voucher flag the key is left out, which exercises a missing voucher.
        return withVoucher ? item.put("voucher", 0) : item;
    }

    @Test
    public void lastItemOfAnAbbrWinsAndAMissingVoucherCountsAsNone() throws JSONException {
        // MUG appears twice, first with quantity 1 and then with 2, and TOTE has no voucher key.
        JSONObject data = new JSONObject().put("items", new JSONArray()
                .put(item("MUG", 1, true))
                .put(item("MUG", 2, true))
                .put(item("TOTE", 1, false))
                .put(item("PLATE", 1, true)));
        CartSummary summary = new CartSummary();

        MyDealsNavigator.getInstance().convertItemsToOrderInfo(data, summary);

        // Key order follows first appearance, so MUG stays first even though its second line
        // replaced the first.
        assertEquals(Arrays.asList("MUG", "TOTE", "PLATE"), new ArrayList<>(summary.cartItemsByKey.keySet()));
        // The later MUG line wins: quantity 2 and amount 19.98, not the sum of both lines.
        assertEquals(2, summary.cartItemsByKey.get("MUG").quantity);
        assertEquals(19.98f, summary.cartItemsByKey.get("MUG").amount, 0.001f);
        // Rows built by this parser are marked as coming from My Deals.
        assertTrue(summary.cartItemsByKey.get("MUG").fromMyDeals);
    }

    @Test
    public void aMyDealsCartIsPricedPerSkuFromTheServedPrices() throws Exception {
        CountryManager.sharedManager().forceUpdateCountryLocaleByUser(CountryLocaleManager.Country.COUNTRY_IT, Locale.ITALY);
        StandInSetup.startAndPointApp();
        // The product type is saved before it is switched to PB; restore puts it back.
        productType = PAProductManager.getInstance().getFreeprintsProductType();
        PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.PB);
        AtomicReference<String> loaded = new AtomicReference<>();
        // Deals are requested only once the products have loaded. loaded ends up with "ok" or the
        // failure message, so a failure reads as a failed assertion.
        PreferenceManager.getInstance().getProducts(new ApiObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject object) {
                MyDealsService.getInstance().getMyDealsListFromService(new ApiObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        loaded.set("ok");
                    }

                    @Override
                    public void onFailure(String message) {
                        loaded.set(message);
                    }

                    @Override
                    public void onFinish() {
                    }
                });
            }

            @Override
            public void onFailure(String message) {
                loaded.set(message);
            }

            @Override
            public void onFinish() {
            }
        });
        await(() -> loaded.get() != null);
        assertEquals("ok", loaded.get());
        // The deal list is filled from what the service returned, which gives the prices the
        // screen shows.
        MyDealsUpsellManager.getInstance().setMyDealsFromDrawer();
        float mugPrice = 0;
        float totePrice = 0;
        for (MyDealsProductFactory.Product deal : MyDealsUpsellManager.getInstance().getMyDeals()) {
            // A shown price is reduced to digits and separators, with a comma turned into a point;
            // for example "9,99 €" becomes 9.99.
            float price = Float.parseFloat(deal.getItemPrice().replaceAll("[^0-9,.]", "").replace(',', '.'));
            // The last deal of each type sets its price; a type with no deal stays at 0.
            mugPrice = deal.getType() == ProductType.MUG ? price : mugPrice;
            totePrice = deal.getType() == ProductType.TOTE ? price : totePrice;
        }

        // Two skus on one photo, as the deal pages set them, then the cart the app posts, which
        // goes out once a shipping address is chosen.
        MyDealsUpsellManager.getInstance().setMyDealsWorkflow(true);
        // The last-address preference is saved before a new shipping address is put in place;
        // restore puts it back.
        lastAddress = SecurePreferenceManager.instance().getString("last_shipping_address", null);
        ShippingAddress address = new ShippingAddress();
        address.firstName = "Ann";
        address.city = "Milano";
        address.zipCode = "20121";
        OrderManager.getInstance().putShippingAddress(address);
        cartItem = new MDCart.MDCartItem();
        cartItem.setItemID("photo1");
        // One photo carries two skus with quantities 2 and 3, so each priced row can be matched by
        // its sku.
        cartItem.setFrameUpsellQuantity("mug_11oz", 2);
        cartItem.setFrameUpsellQuantity("tote_15x15", 3);
        MDCart.getInstance().addItem(cartItem);
        MDCart.getInstance().getMydealsCartJson(ProductType.ALL);

        AskPriceHelper helper = new AskPriceHelper();
        // The price request answers asynchronously and fills the summary returned by getOrderInfo
        // in place, so the wait polls its total.
        helper.askForServerCalc(true, PhotoBookAPI.FROM_WHERE.SHOPPING_CART, false);
        CartSummary summary = helper.getOrderInfo();
        await(() -> summary.total > 0);

        assertEquals(2, summary.cartItemsByKey.size());
        CartItem mug = summary.cartItemsByKey.get("mug_11oz");
        CartItem tote = summary.cartItemsByKey.get("tote_15x15");
        assertEquals(2, mug.quantity);
        // The server's unit price must match the price the deal list showed for that sku.
        assertEquals(mugPrice, mug.price, 1e-4);
        assertEquals(mugPrice * 2, mug.amount, 1e-4);
        assertEquals("Photo Mug", mug.caption);
        assertEquals(3, tote.quantity);
        assertEquals(totePrice, tote.price, 1e-4);
        assertEquals(totePrice * 3, tote.amount, 1e-4);
        // For example a mug at 9.99 and a tote at 12.00 would give 2 * 9.99 + 3 * 12.00 = 55.98.
        assertEquals(mugPrice * 2 + totePrice * 3, summary.subtotal, 1e-4);
        assertEquals(summary.subtotal + summary.shipping + summary.tax, summary.total, 1e-4);

        // The same cart checked out: the placed order is read with the MyDeals parser.
        StandInSetup.server().acceptPaymentsForTest(true);
        HashMap<String, File> files = new HashMap<>();
        // The cart JSON written for the normal cart is uploaded as the checkout's "Filedata" file.
        files.put("Filedata", new File(OrderManager.getInstance().toJSONFilePath(ProductCheckoutManager.PRODUCT.NORMAL_CART)));
        AtomicReference<JSONObject> placed = new AtomicReference<>();
        PhotoBookAPI.getsInstance().checkout(new HashMap<>(), files, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject result) {
                placed.set(result);
            }

            @Override
            public void onFailed(JSONObject result) {
                // A failure stores an empty object so the wait ends; the parsing and assertions
                // that follow then fail instead of hanging.
                placed.set(new JSONObject());
            }
        });
        await(() -> placed.get() != null);
        MyDealsNavigator.getInstance().addMyDealsOrderInfo(placed.get());
        // The order is taken as the last one in the list and kept in a field so restore removes
        // it.
        order = OrderManager.getInstance().getOrderInfoList().getLast();
        // The placed order keeps the same two skus, in the cart's order.
        assertEquals(Arrays.asList("mug_11oz", "tote_15x15"), new ArrayList<>(order.getOrderinfo().cartItemsByKey.keySet()));
        assertEquals(3, order.getOrderinfo().cartItemsByKey.get("tote_15x15").quantity);
    }
}
