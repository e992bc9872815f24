/*
 * Parses link URLs with the static urlGetParameters and turns the resulting map into a
 * DeepLinkItem through getDeeplinkItem on either DeepLinkController or DeepLinkHandler. It then
 * checks the promo bookkeeping that reads the controller's deepLinkItems list: the expiry recorded
 * from a parameter map, the promo code on offer, and which item is marked applied. Each test
 * builds its own controller, so items added in one test do not reach another.
 */
package com.zalrolix.wrenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrolix.wrenda.DeepLinkController.DeepLinkItem;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Links such as wrendaapp://open?jump=my_books|inprogress&promo=... become a deep link item: where
 * to go, which promo to offer and until when.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurpleRainApp.class)
public class DeepLinkControllerTest {

    /**
     * The URL is used twice: once parsed into its parameter map, then passed raw together with
     * that map. This is how every item under test is built.
     */
    private static DeepLinkItem item(DeepLinkController controller, String url) {
        return controller.getDeeplinkItem(url, DeepLinkController.urlGetParameters(url));
    }

    @Test
    public void theQueryIsReadFromTheLastQuestionMarkAndDecoded() {
        // Only the text after the last '?' is read, so x=1 is dropped with the rest of the path.
        // %20 and %7C decode to a space and a pipe, and a key with no '=' such as flag is not
        // added.
        HashMap<String, String> params = DeepLinkController.urlGetParameters(
                "https://links.example/it/share?x=1?promo=SAVE%2020&jump=my_books%7Cinprogress&flag");
        assertEquals("SAVE 20", params.get("promo"));
        assertEquals("my_books|inprogress", params.get("jump"));
        assertFalse(params.containsKey("x"));
        assertFalse(params.containsKey("flag"));
    }

    @Test
    public void aJumpOrPromoMakesAnItemAndUnknownKeysDoNot() {
        DeepLinkController controller = new DeepLinkController();
        // The jump value splits at '|' into the type (my_books) and the subJump (inprogress). A
        // freshly built item starts out not applied.
        DeepLinkItem books = item(controller, "wrendaapp://open?jump=my_books|inprogress&promo=SAVE20");
        assertEquals(DeepLinkController.DEEPLINK_TYPE_MY_BOOKS, books.type);
        assertEquals("inprogress", books.subJump);
        assertEquals("SAVE20", books.promoCode);
        assertFalse(books.applied);

        assertEquals(DeepLinkController.DEEPLINK_TYPE_CONTACT_US,
                item(controller, "wrendaapp://open?jump=contact_us").type);
        // An unrecognised key on its own yields no item, while user_source on its own is enough
        // for the base controller.
        assertNull(item(controller, "wrendaapp://open?colour=red"));
        assertNotNull(item(controller, "wrendaapp://open?user_source=mail"));
    }

    @Test
    public void thePrintsHandlerKnowsItsOwnJumpsAndWantsMoreThanAUserSource() {
        // The handler is passed where a DeepLinkController is expected, so it is one, with its own
        // jump names and its own rule for when an item is made.
        DeepLinkHandler handler = new DeepLinkHandler();
        DeepLinkItem signup = item(handler, "freeprintsapp://open?jump=signup|fp");
        assertEquals(DeepLinkController.DEEPLINK_TYPE_SIGNUP, signup.type);
        assertEquals("fp", signup.subJump);
        // The item keeps the full original URL, query included.
        assertEquals("freeprintsapp://open?jump=signup|fp", signup.deepLinkUrl);
        assertEquals(DeepLinkController.DEEPLINK_TYPE_SELECT_PHOTO,
                item(handler, "freeprintsapp://open?jump=select_photo|pb").type);
        assertEquals(DeepLinkController.DEEPLINK_TYPE_OVERLAY,
                item(handler, "freeprintsapp://open?overlay_url=https://storefront-it.example/po").type);
        // Unlike the base controller, the handler makes no item for user_source alone, but it does
        // make one for utm_source.
        assertNull(item(handler, "freeprintsapp://open?user_source=mail"));
        assertNotNull(item(handler, "freeprintsapp://open?utm_source=mail"));
    }

    @Test
    public void aPromoIsOfferedOnlyUntilItsHoursRunOut() {
        DeepLinkController controller = new DeepLinkController();
        // The promo is read from the item list, so the item must be added before the expiry is
        // recorded.
        controller.deepLinkItems.add(item(controller, "wrendaapp://open?promo=SAVE20"));

        HashMap<String, String> expired = new HashMap<>();
        // A negative promo_expiry makes the promo expired, and getPromoCode then returns an empty
        // string instead of SAVE20.
        expired.put("promo_expiry", "-1");
        controller.recordPromoCodeExpiryValue(expired);
        assertTrue(controller.isPromoCodeExpired());
        assertEquals("", controller.getPromoCode());

        // A map with no promo_expiry key leaves the promo unexpired and offered again, so each
        // call replaces the earlier expiry rather than adding to it.
        controller.recordPromoCodeExpiryValue(new HashMap<String, String>());
        assertFalse(controller.isPromoCodeExpired());
        assertEquals("SAVE20", controller.getPromoCode());
        assertTrue(controller.hasActivePromoCode());
    }

    @Test
    public void theCurrentPromoIsMarkedAppliedBesideALinkWithoutPromo() {
        DeepLinkController controller = new DeepLinkController();
        DeepLinkItem contact = item(controller, "wrendaapp://open?jump=contact_us");
        DeepLinkItem promo = item(controller, "wrendaapp://open?promo=SAVE20");
        controller.deepLinkItems.add(contact);
        controller.deepLinkItems.add(promo);
        // This is the code the items are matched against; the contact item has no promo, so only
        // the item whose promoCode equals it is marked applied.
        controller.currentPromoCode = "SAVE20";

        controller.setCurrentDeepLinkApplied();
        assertFalse(contact.applied);
        assertTrue(promo.applied);
    }
}
