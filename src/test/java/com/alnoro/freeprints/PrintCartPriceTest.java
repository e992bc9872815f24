/*
 * Prices the prints cart the way the shopping cart does, against the server StandInSetup starts,
 * with the country set to Italy. The price table is loaded first, because the expected line prices
 * are read back from AppConfig. Then AskPriceHelper sends the cart to be priced, and the test
 * waits for the answer by running the main looper. The product type is saved before the test and
 * restored after, as PAProductManager is shared.
 */
package com.alnoro.freeprints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alnoro.freeprints.config.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.CountryLocaleManager;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AskPriceHelper;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartItem;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StandInSetup;

/**
 * The prints cart priced as the shopping cart asks (AskPriceHelper: the cart file OrderManager
 * builds, prints.get_price, CartSummary) against the stand-in server: each size's line and the
 * cart total follow the price table the prints flow loads from the same server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurpleRainApp.class)
public class PrintCartPriceTest {

    private PAProductManager.eFreeprints_ProductType productType;

    @Before
    public void printsCartOnTheStandIn() throws Exception {
        // The country is set before the server is started; the tax checked below is Italy's rate.
        CountryManager.sharedManager().forceUpdateCountryLocaleByUser(CountryLocaleManager.Country.COUNTRY_IT, Locale.ITALY);
        StandInSetup.startAndPointApp();
        productType = PAProductManager.getInstance().getFreeprintsProductType();
        PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.FP);
        PrintCart.getInstance().clear();
    }

    @After
    public void restore() {
        PrintCart.getInstance().clear();
        PAProductManager.getInstance().setFreeprintsProductType(productType);
    }

    /**
     * Polls the condition and idles the main looper each round so posted callbacks run. It sleeps
     * 10 ms between rounds and fails after about 15 seconds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("no answer from the stand-in server");
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void eachSizeIsPricedAtTheTierOfItsCountOverAllPhotos() throws Exception {
        AppConfig.updatePriceTable(null);
        await(AppConfig::isReady);

        PrintCart cart = PrintCart.getInstance();
        PrintCart.CartItem a = cart.addPhoto("/sdcard/a.jpg", null, "/sdcard/a.jpg", PrintCartTest.localPhoto("1", 1200, 1800), false);
        // With b's 50, the 4x6 count over all photos is 120, and that total picks the tier.
        a.setQuantity("4x6", 70, false);
        a.setQuantity("8x10", 2, false);
        PrintCart.CartItem b = cart.addPhoto("/sdcard/b.jpg", null, "/sdcard/b.jpg", PrintCartTest.localPhoto("2", 1200, 1800), false);
        b.setQuantity("4x6", 50, false);

        AskPriceHelper helper = new AskPriceHelper();
        helper.askForServerCalc(true, PhotoBookAPI.FROM_WHERE.SHOPPING_CART, false);
        // A non-negative OrderManager total is taken as the sign that the answer has arrived.
        await(() -> OrderManager.getInstance().getTotal() >= 0);

        CartSummary summary = helper.getOrderInfo();
        CartItem prints = summary.cartItemsByKey.get("4x6");
        CartItem large = summary.cartItemsByKey.get("8x10");
        // 120 prints of 4x6 take the 100+ tier of the served table.
        assertEquals(120, prints.selectedCount);
        // The unit price is the tier's line total spread over the count: the price for 120 divided
        // by 120.
        assertEquals(AppConfig.getPrintPrice("4x6", 120) / 120, prints.unitPrice, 1e-4);
        assertEquals(AppConfig.getPrintPrice("4x6", 120), prints.totalPrice, 1e-4);
        assertEquals(2, large.selectedCount);
        assertEquals(AppConfig.getPrintPrice("8x10", 2), large.totalPrice, 1e-4);

        float lines = AppConfig.getPrintPrice("4x6", 120) + AppConfig.getPrintPrice("8x10", 2);
        assertEquals(lines, summary.subtotal, 1e-4);
        // The served IT tax rate (22%), rounded to the cent.
        assertEquals(Math.round(lines * 22) / 100f, summary.tax, 1e-4);
        // The total adds the server's shipping and the tax to the sum of the lines.
        assertEquals(lines + summary.shipping + summary.tax, summary.total, 1e-4);
        // The helper also stores the priced total in OrderManager.
        assertEquals(summary.total, OrderManager.getInstance().getTotal(), 1e-4);
    }
}
