/*
 * Runs the blanket upsell end to end under Robolectric. openBlanketDesign switches the app to
 * Italy, starts the local server through StandInSetup.startAndPointApp and chains the preference
 * and MyDeals service calls through then. It pumps the main looper until both calls have answered
 * and the blanket_50x60 sku is parsed, then opens the template activity on the blanket_full
 * design. Both tests build on that helper: one clicks the size row, the other shows the options
 * dialog directly. The singletons the helper fills outlive a test, so tearDown resets them and
 * restores the country saved when the test object was built.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.c.CountryUtils;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.zalrolix.account.MyDealsService;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketManager;
import com.zalrolix.wrendait.R;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInSetup;

/**
 * The blanket deal of the drawer for an Italian user, with the templates, skus and prices the
 * stand-in server serves: the template gallery opens, the size screen shows the served size and
 * price, and picking it stores that sku for the template's group.
 */
@RunWith(RobolectricTestRunner.class)
public class McBlanketFragmentTest {

    /**
     * Read when each test instance is constructed, before openBlanketDesign switches to Italy, so
     * tearDown can put back whatever country was set before.
     */
    private final Country country = AppConfig.getCountry();

    @After
    public void tearDown() {
        // Clears the blanket items, the deals list, the from-MyDeals flag and upsell mode that
        // openBlanketDesign sets, so the next test starts from an empty drawer.
        BlanketManager.getInstance().clearBlanketItems();
        MyDealsUpsellManager.getInstance().cleanMyDeals();
        MyDealsUpsellManager.getInstance().setFromMyDeals(false);
        MyDealsUpsellManager.getInstance().leaveUpsellMode();
        AppConfig.setCountry(country);
    }

    /**
     * Wraps a Runnable as an ApiObserver. Success runs the next step; failure writes "failed: "
     * plus the message into state, so the polling loop can stop and fail; onFinish does nothing.
     * Nesting two of these makes the chain preference call, then the deals list call, then state
     * "ok".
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

    private MDUpsellTemplateActivity openBlanketDesign() throws Exception {
        AppConfig.setCountry(Country.COUNTRY_IT);
        StandInSetup.startAndPointApp();
        // app.launch (templates, price table, then the skus, parsed off the main thread), then the drawer
        MyDealsProductFactory.getInstance().updateSKUMap(new JSONObject());
        AtomicReference<String> state = new AtomicReference<>();
        PreferenceManager.getInstance().getPreferenceFromService(then(() -> MyDealsService.getInstance()
                .getMyDealsListFromService(then(() -> state.set("ok"), state)), state));
        // Polls for up to 15 seconds, draining queued main-looper tasks on each pass so the
        // callbacks can run, then sleeping 10 ms. It also waits for blanket_50x60 to appear,
        // because the skus are parsed off the main thread and can arrive after both callbacks.
        long end = System.currentTimeMillis() + 15000;
        while (!"ok".equals(state.get()) || MyDealsProductFactory.getInstance().getSkuByKey("blanket_50x60") == null) {
            shadowOf(Looper.getMainLooper()).idle();
            // Because && binds tighter than ||, this fails as soon as state holds anything but
            // "ok" (a recorded failure), or once the deadline passes with state still null.
            if (state.get() != null && !"ok".equals(state.get()) || System.currentTimeMillis() > end) {
                fail("no MyDeals from the stand-in server: " + state.get());
            }
            Thread.sleep(10);
        }
        MyDealsUpsellManager.getInstance().setMyDealsFromDrawer();
        // Index 2 of the drawer's deals list is taken as the blanket; the type assertion below
        // stops the test early if the served order is different.
        MyDealsProductFactory.Product blanket = MyDealsUpsellManager.getInstance().getMyDeals().get(2);
        assertEquals(ProductType.BLANKET, blanket.getType());

        // as the deals list opens a row, then the gallery's and design's buttons go on
        MyDealsUpsellManager.getInstance().setProduct(blanket.getType(), blanket, blanket.getDefKey());
        MyDealsUpsellManager.getInstance().setFromMyDeals(true);
        // The intent carries the product type and the from-MyDeals flag as extras, matching the
        // state just put on the manager.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MDUpsellTemplateActivity.class)
                .putExtra("INTENT_PARAM_PRODUCT", ProductType.BLANKET).putExtra("INTENT_PARAM_FROM_MYDEALS", true);
        MDUpsellTemplateActivity activity = Robolectric.buildActivity(MDUpsellTemplateActivity.class, intent).setup().get();
        // Goes from the gallery to the item view and then the design for blanket_full; idling
        // afterwards runs the work these calls posted to the main looper before the caller looks
        // up views.
        activity.jumpToItemView("blanket_full");
        activity.jumpToDesign("blanket_full");
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void italianUserPicksTheServedBlanketSize() throws Exception {
        // Clicking the parent row of the size label picks the size. The test expects the single
        // served size, 50×60 in, its 49.99 price formatted by CountryUtils for the current region,
        // and blanket_50x60 stored under the "full" group.
        MDUpsellTemplateActivity activity = openBlanketDesign();
        TextView size = activity.findViewById(R.id.TextView_size);
        ((View) size.getParent()).performClick();
        assertEquals("50×60 in", size.getText().toString());
        assertEquals(CountryUtils.getRegionPrice_EffectiveInteger(49.99f),
                ((TextView) activity.findViewById(R.id.TextView_price)).getText().toString());
        assertEquals("blanket_50x60", BlanketManager.getInstance().getBlanketItem("full").getSkuKey());
        assertEquals("blanket_full", BlanketManager.getInstance().getCurrentTemplateID());
    }

    @Test
    public void theSizeDialogListsTheServedSize() throws Exception {
        // The dialog is shown on the activity the helper opened, not on a bare one, so it can read
        // the blanket state the helper built.
        McBlanketOptionsDialog dialog = new McBlanketOptionsDialog();
        dialog.show(openBlanketDesign().getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("50×60 in", ((TextView) dialog.getDialog().findViewById(R.id.TextView_size)).getText().toString());
    }
}
