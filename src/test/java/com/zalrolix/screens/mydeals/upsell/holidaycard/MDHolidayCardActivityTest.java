package com.zalrolix.screens.mydeals.upsell.holidaycard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellPlacement;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.sync.PriceTable;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.upload.PhotoUploadScheduler;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.server.StandInSetup;

/**
 * A US user opens the holiday cards from the drawer: the card screen loads the price table the
 * server serves (padesign.get_price_table) and creates the card's cart on the holiday server
 * (cart.create), as the drawer's card entry opens it. The return address form shows the last name
 * of the user's address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurpleRainApp.class)
public class MDHolidayCardActivityTest {

    /**
     * Captured when JUnit creates the test instance, before any test changes the country, so
     * restore can put back whatever the app held.
     */
    private final Country country = AppConfig.getCountry();
    private ActivityController<MDHolidayCardActivity> screen;

    @After
    public void restore() {
        // Null when a test fails before building the activity; the singleton resets below still
        // run.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        PhotoUploadScheduler.sharedInstance().stop();
        MDHolidayCardCart.getInstance().resetCartGUID();
        MDHolidayCardTemplateManager.getInstance().clearRAAddressCache();
        AppConfig.setCountry(country);
    }

    /**
     * Polls the condition every 10 ms, idling the main looper each round so posted callbacks from
     * server answers get to run. A condition that already holds returns at once; otherwise the
     * test fails once 15 seconds have passed.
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
    public void cardScreenLoadsTheServedPricesAndCreatesTheCardsCart() throws Exception {
        // This build lists Italy alone, where the card screen closes at once; a US user is set as
        // the app holds its country (AppConfig).
        AppConfig.setCountry(Country.COUNTRY_US);
        StandInSetup.startAndPointApp();
        // A fresh start: no table and no card cart yet (earlier tests may have left them).
        PriceTable.update(new JSONObject("{\"result\":false}"));
        MDHolidayCardCart.getInstance().resetCartGUID();

        Intent intent = new Intent(PurpleRainApp.getLastInstance(), MDHolidayCardActivity.class);
        intent.putExtra("INTENT_PARAM_FROM", UpsellPlacement.LEFT_DRAWER);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        screen = Robolectric.buildActivity(MDHolidayCardActivity.class, intent).setup();
        assertFalse(screen.get().isFinishing());
        // Both parts must hold: the GUID was reset just above, so a non-empty GUID can only come
        // from the cart created for this screen.
        await(() -> PriceTable.isReady() && !MDHolidayCardCart.getInstance().getGuid().isEmpty());

        PriceTable.PriceEntry[] entries = PriceTable.getPriceList("opt1", "0");
        assertEquals(10, entries[0].qty);
        assertEquals(14.9, entries[0].sale_price, 1e-9);   // 10 x 1.49 from the served table
        assertTrue(MDHolidayCardCart.getInstance().getGuid().startsWith("HC"));
        assertFalse(MDHolidayCardCart.getInstance().getCookie().isEmpty());
    }

    @Test
    public void returnAddressFormShowsTheLastNameOfTheUsersAddress() throws Exception {
        loadReturnAddressTemplate();
        ShippingAddress address = new ShippingAddress();
        address.lastName = "Lee";
        MyDealsUpsellManager.getInstance().setDefaultShippingAddress(address);
        // Cleared after the default address is set, so the form has no earlier cached return
        // address to show in place of this one.
        MDHolidayCardTemplateManager.getInstance().clearRAAddressCache();

        openReturnAddressForm();
        EditText lastName = screen.get().findViewById(AppResources.Id.returning_address_lastname);
        assertEquals("Lee", lastName.getText().toString());
    }

    @Test
    public void returnAddressFormSurvivesTheScreenBeingRecreated() throws Exception {
        loadReturnAddressTemplate();
        openReturnAddressForm();

        // A rotation: the system rebuilds the open form from its class name alone.
        screen.recreate();
        // Idling runs the work the recreated activity posted, so a screen that closes itself on
        // rebuild is already finishing when checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.get().isFinishing());
    }

    /**
     * The file name is appended to the cache path with no separator, so this relies on that path
     * ending in one. The template holds one design, id RA_TEST, with a single "Family Name"
     * caption.
     */
    private void loadReturnAddressTemplate() throws Exception {
        AppConfig.setCountry(Country.COUNTRY_US);
        StandInSetup.startAndPointApp();
        String path = MDHolidayCardTemplateManager.getLayoutTemplateCachePath();
        // FileWriter fails if the cache folder is missing, so it is created first.
        new File(path).mkdirs();
        try (FileWriter file = new FileWriter(path + "ra_test.json")) {
            file.write("{\"result\":true,\"ra_design\":[{\"id\":\"RA_TEST\",\"text\":{\"template_0\":"
                    + "[{\"caption\":\"Family Name\",\"txt\":\"Family\"}]}}]}");
        }
        MDHolidayCardTemplateManager.updateFromFile(path, "ra_test.json");
    }

    /**
     * Must follow loadReturnAddressTemplate, because the jump asks for RA_TEST, the id that method
     * writes and loads.
     */
    private void openReturnAddressForm() {
        Intent intent = new Intent(PurpleRainApp.getLastInstance(), MDHolidayCardActivity.class);
        intent.putExtra("INTENT_PARAM_FROM", UpsellPlacement.LEFT_DRAWER);
        screen = Robolectric.buildActivity(MDHolidayCardActivity.class, intent).setup();
        screen.get().jumpToEditReturningAddresss("RA_TEST");
        shadowOf(Looper.getMainLooper()).idle();
    }
}
