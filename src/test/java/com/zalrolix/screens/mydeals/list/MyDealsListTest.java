/*
 * Drives the MyDeals list end to end under Robolectric for an Italian user. The preference and
 * deals-list requests are chained through ApiObserver callbacks, the drawer entry starts the list,
 * and each row is clicked to open and fully load its product screen. await advances the main
 * looper in simulated time until a condition holds or fifteen real seconds pass, and shown finds
 * visible views by id. The MyDealsUpsellManager singleton and the app-wide AppConfig country
 * outlive each test, so tearDown resets them.
 */
package com.zalrolix.screens.mydeals.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.zalrolix.account.MyDealsService;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.screens.MDLoadingActivity;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.mydeals.MyDealsNavigator;
import com.zalrolix.wrendait.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StandInSetup;

/**
 * The deals list of an Italian user, from the drawer's deals the stand-in server serves: each row
 * shows its deal's picture, and each row opens its product's screen, which reaches its photo slot
 * (or, for the gift box, its box picture; for the mug, pillow, blanket, mask and journal, their
 * design gallery) with the served skus, templates and pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class MyDealsListTest {

    /**
     * Read when the test instance is built, before any test switches the country, so tearDown can
     * put the app-wide setting back.
     */
    private final Country country = AppConfig.getCountry();

    @After
    public void tearDown() {
        // Clears the deals, the from-MyDeals flag and the upsell mode held by the singleton, so
        // one test's list and mode never carry into the next test.
        MyDealsUpsellManager.getInstance().cleanMyDeals();
        MyDealsUpsellManager.getInstance().setFromMyDeals(false);
        MyDealsUpsellManager.getInstance().leaveUpsellMode();
        AppConfig.setCountry(country);
    }

    /**
     * Runs next on success and stores "failed: " plus the message on failure. Nesting two of these
     * makes the second request start only after the first succeeds. A failure never sets "ok", so
     * a wait on state runs into its timeout rather than stopping early.
     */
    private static ApiObserver<JSONObject> then(Runnable next, AtomicReference<String> state) {
        return new ApiObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject object) {
                next.run();
            }

            @Override
            public void onFailure(String message) {
                state.set("failed: " + message);
            }

            @Override
            public void onFinish() {
            }
        };
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // The fifteen-second limit is wall-clock time, while each pass advances the main looper by
        // 100 ms of simulated time so that posted and delayed main-thread work runs.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (System.currentTimeMillis() > end) {
                fail(what);
            }
            // The short real sleep gives background threads, such as network callbacks, time to
            // post their results before the next check.
            Thread.sleep(10);
        }
    }

    /**
     * Walks the view tree depth first and collects every view with the given id that is shown,
     * meaning it and all its ancestors are visible. The same list is passed down and returned, so
     * callers pass a fresh empty one.
     */
    private static List<View> shown(View view, int id, List<View> found) {
        if (view.isShown() && view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
        return found;
    }

    /** The view that shows the product screen has come far: its photo slot, box picture or gallery. */
    private static int reachedView(ProductType type) {
        // Each product type maps to one view that its screen shows only after loading, and the
        // first test waits until that view is visible. Any type not listed falls to the default
        // id.
        switch (type) {
            case GIFTBOX:
                return R.id.select_size_photo_frame;
            case MUG:
            case PILLOW:
            case BLANKET:
            case MASK:
            case JOURNAL:
            case MAGNET:
                return R.id.template_container;
            case PHOTOBUNDLE:
            case POPSOCKET:
            case DYNAMIC:
                return R.id.add_image;
            case PLATE:
                return R.id.tshirt_layout;
            default:
                return R.id.select_size_tshirt_add_image;
        }
    }

    @Test
    public void eachDealOfTheListOpensItsProductScreen() throws Exception {
        // Set first, so every later request and screen in this test runs as an Italian user.
        AppConfig.setCountry(Country.COUNTRY_IT);
        StandInSetup.startAndPointApp();
        // The catalog starts from an empty sku object, and the wait below then checks for a sku
        // that the fetch brings.
        MyDealsProductFactory.getInstance().updateSKUMap(new JSONObject());
        AtomicReference<String> state = new AtomicReference<>();
        // The deals list is requested only after the preference request succeeds, so state becomes
        // "ok" only when both have succeeded.
        PreferenceManager.getInstance().getPreferenceFromService(then(() -> MyDealsService.getInstance()
                .getMyDealsListFromService(then(() -> state.set("ok"), state)), state));
        // The wait also requires a served sku to be present, because the callbacks finishing does
        // not by itself show that the sku map is filled.
        await("no MyDeals from the stand-in server", () -> "ok".equals(state.get())
                && MyDealsProductFactory.getInstance().getSkuByKey("woodenheart_5x5") != null);

        // as the drawer's MyDeals row opens the list
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // Because the deals are already fetched, the drawer entry is expected to start the list
        // screen directly, and the started intent is used to build that screen.
        MyDealsUpsellManager.getInstance().gotoMyDealsFromDrawer(home);
        Intent listIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(MyDealsListActivity.class.getName(), listIntent.getComponent().getClassName());
        MyDealsListActivity list = Robolectric.buildActivity(MyDealsListActivity.class, listIntent).setup().get();
        List<MyDealsProductFactory.Product> deals = MyDealsUpsellManager.getInstance().getMyDeals();
        // The rows are reached by position: the content view's first child, then its first child,
        // then that one's first child. That last view's children are one row per deal, each with
        // the picture at index 0 and the title at index 1.
        ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        rows = (ViewGroup) rows.getChildAt(0);
        // There is one row per deal held by the manager, in the same order, which lets the loop
        // below pair row i with deal i.
        assertEquals(deals.size(), rows.getChildCount());
        final ViewGroup dealRows = rows;
        // Row pictures load asynchronously, so the test waits until every row's image has a
        // drawable.
        await("deal pictures not shown", () -> {
            for (int i = 0; i < dealRows.getChildCount(); i++) {
                if (((ImageView) ((ViewGroup) dealRows.getChildAt(i)).getChildAt(0)).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });

        List<ProductType> opened = new ArrayList<>();
        for (int i = 0; i < deals.size(); i++) {
            ProductType type = deals.get(i).getType();
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            // The row title may carry more text after the item title, hence the startsWith check.
            assertTrue(((TextView) row.getChildAt(1)).getText().toString().startsWith(deals.get(i).getItemTitle()));
            row.performClick();
            // getNextStartedActivity consumes the intent, so each click is matched with the screen
            // it started.
            Intent screen = shadowOf(list).getNextStartedActivity();
            Class<? extends Activity> screenClass = Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class);
            // Mug, pillow, blanket, mask, journal and dynamic deals open the template screen, and
            // every other type opens MDUpsellActivity; for a GIFTBOX, for example, the expected
            // class is MDUpsellActivity.
            assertEquals(type == ProductType.MUG || type == ProductType.PILLOW || type == ProductType.BLANKET || type == ProductType.MASK
                    || type == ProductType.JOURNAL || type == ProductType.DYNAMIC ? MDUpsellTemplateActivity.class : MDUpsellActivity.class, screenClass);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass, screen).setup();
            Activity activity = controller.get();
            View root = activity.getWindow().getDecorView();
            // The gift box screen shows its banner in image_navigation and the others use
            // image_banner. The view is looked up once after setup and then read inside the wait.
            ImageView banner = activity.findViewById(type == ProductType.GIFTBOX ? R.id.image_navigation : R.id.image_banner);
            // The screen counts as loaded when all of these hold: its reachedView id is visible,
            // its banner has a picture (popsocket screens are exempt), the gift box frame has a
            // picture, and no loading view is visible.
            await(type + " did not reach its photo slot", () -> !shown(root, reachedView(type), new ArrayList<>()).isEmpty()
                    && (banner.getDrawable() != null || type == ProductType.POPSOCKET) && (type != ProductType.GIFTBOX
                    || ((ImageView) activity.findViewById(R.id.select_size_photo_frame)).getDrawable() != null)
                    // its pictures loaded: a late answer would draw for the next deal's product
                    && shown(root, R.id.loading, new ArrayList<>()).isEmpty());
            assertFalse(type + " closed", activity.isFinishing());
            // Only visible purchase buttons are checked, and each must show non-blank text.
            for (View button : shown(root, R.id.button_purchase, new ArrayList<>())) {
                assertFalse(type + "'s purchase button has no text", ((TextView) button).getText().toString().trim().isEmpty());
            }
            // The screen is torn down and the looper runs two simulated seconds so its pending
            // work ends before the next deal's screen opens. Leaving upsell mode resets the
            // manager for that next row.
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            MyDealsUpsellManager.getInstance().leaveUpsellMode();
            opened.add(type);
        }
        // One entry is added per deal, so this also pins the served list at 22 deals.
        assertEquals(22, opened.size());
    }

    @Test
    public void drawerLoadingScreenClosesOnceTheListOpens() throws Exception {
        AppConfig.setCountry(Country.COUNTRY_IT);
        StandInSetup.startAndPointApp();
        MyDealsProductFactory.getInstance().updateSKUMap(new JSONObject());
        AtomicReference<String> state = new AtomicReference<>();
        // Only the preferences are fetched here, not the deals list, so no deals are loaded when
        // the drawer entry runs.
        PreferenceManager.getInstance().getPreferenceFromService(then(() -> state.set("ok"), state));
        await("no preference from the stand-in server", () -> "ok".equals(state.get())
                && MyDealsProductFactory.getInstance().getSkuByKey("woodenheart_5x5") != null);

        // no deals fetched yet: the drawer's MyDeals row goes through the loading screen
        SecurePrefs.instance().remove("MyDealsFromDrawerInfo_json");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MyDealsNavigator.getInstance().gotoDrawerMyDeals(home, null);
        Intent loadingIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(MDLoadingActivity.class.getName(), loadingIntent.getComponent().getClassName());
        // Setting up the loading screen starts its own fetch. The test waits until that screen
        // starts another activity, then checks that the activity is the list and that the loading
        // screen finishes itself.
        MDLoadingActivity loading = Robolectric.buildActivity(MDLoadingActivity.class, loadingIntent).setup().get();
        await("the list did not open", () -> shadowOf(loading).peekNextStartedActivity() != null);
        assertEquals(MyDealsListActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        assertTrue(loading.isFinishing());
    }

    @Test
    public void aSkuThatExcludesNoStatesStillJoinsTheServedCatalog() throws Exception {
        // a served sku whose exclude_address names no states, beside another sku
        MyDealsProductFactory.getInstance().updateSKUMap(new JSONObject(
                "{\"mug_11oz\":{\"type\":\"mug\",\"exclude_address\":{}},\"pillow_16x16\":{\"type\":\"pillow\"}}"));
        // The empty exclude_address object must not keep the mug out of the sku map, and the
        // pillow without that field must be added beside it.
        assertNotNull(MyDealsProductFactory.getInstance().getSkuByKey("mug_11oz"));
        assertNotNull(MyDealsProductFactory.getInstance().getSkuByKey("pillow_16x16"));
    }
}
