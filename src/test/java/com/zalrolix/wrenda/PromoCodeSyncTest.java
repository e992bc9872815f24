/*
 * Puts one SAVE20 promo item on the process-wide DeepLinkController, records it as unexpired and
 * empties the cart's promo code. It then drives PromoCodeSync.preSetPromoCode and
 * processPromoCodeFailed and reads the outcome back from the controller's currentPromoCode. The
 * controller, PBCart and OrderManager are all single instances, so tearDown resets each of them.
 */
package com.zalrolix.wrenda;

import static org.junit.Assert.assertEquals;

import com.alnoro.freeprints.OrderManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.utilities.networking.PromoCodeSync;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * PromoCodeSync: which promo code goes on the cart before it is priced: a deep link's code only while the user
 * has typed none, and not again once the server has turned it down.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurpleRainApp.class)
public class PromoCodeSyncTest {

    /**
     * This is the shared controller whose currentPromoCode the test expects PromoCodeSync to set
     * or clear.
     */
    private DeepLinkController links;

    @Before
    public void setUp() {
        String url = "wrendaapp://open?promo=SAVE20";
        links = DeepLinkController.sharedController();
        links.deepLinkItems.add(links.getDeeplinkItem(url, DeepLinkController.urlGetParameters(url)));
        // An empty map records no expiry, so the SAVE20 item counts as live.
        links.recordPromoCodeExpiryValue(new HashMap<String, String>());
        PBCart.getInstance().getPromoCode().setCode("");
    }

    @After
    public void tearDown() {
        links.deepLinkItems.clear();
        links.currentPromoCode = "";
        OrderManager.getInstance().setDeepLinkPromoCode("");
        PBCart.getInstance().getPromoCode().setCode("");
    }

    @Test
    public void theUsersCodeWinsOverTheDeepLinksCode() {
        PromoCodeSync sync = new PromoCodeSync();
        sync.preSetPromoCode();
        assertEquals("SAVE20", links.currentPromoCode);

        PBCart.getInstance().getPromoCode().setCode("WELCOME10");
        sync.preSetPromoCode();
        // A code typed into the cart takes precedence: currentPromoCode is cleared rather than set
        // to WELCOME10.
        assertEquals("", links.currentPromoCode);
    }

    @Test
    public void aDeepLinkCodeTheServerRefusesIsLeftOffTheNextPrice() {
        PromoCodeSync sync = new PromoCodeSync();
        sync.preSetPromoCode();
        // The "deeplink" source is handled and returns 0, after which the refused code stays off
        // currentPromoCode on the next preSetPromoCode.
        assertEquals(0, sync.processPromoCodeFailed(7, "deeplink"));

        sync.preSetPromoCode();
        assertEquals("", links.currentPromoCode);
        // the code itself is kept for a later order
        assertEquals("SAVE20", links.getPromoCode());
        // a source the app does not know is reported
        assertEquals(1, sync.processPromoCodeFailed(7, "elsewhere"));
    }
}
