/*
 * Runs account, pricing, preference and address jobs through the app's own API classes against the
 * server that StandInSetup points the app at. The answers arrive asynchronously, so await polls a
 * condition while draining the Robolectric main looper, where the callbacks are posted, and fails
 * after 15 seconds. Answer records one callback's JSON and whether it succeeded. setUp forces
 * Italy and gives each test a new email, so account creation never meets an account left by an
 * earlier test on the same server. createAndSignIn is the precondition of most tests, and tearDown
 * signs out after each one.
 */
package com.zalrolix.wrenda.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.tools.CountryLocaleManager;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.account.SessionManager;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.account.AccountSettingsFragment;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrendait.R;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandInSetup;

/**
 * The account jobs through the app's own API classes against the stand-in server, reached through
 * the CUSTOM developer server settings: create an account, sign in and read the account, load the
 * products and price tables, price a cart, save an address and read it back from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountWithServerTest {

    /**
     * Static so the count is not reset with each new test instance JUnit creates, which would
     * reuse an email.
     */
    private static int accounts;
    private String email;

    @Before
    public void setUp() throws Exception {
        // This app serves Italy only (CountryManager's "it_flaNormal" list).
        CountryManager.sharedManager().forceUpdateCountryLocaleByUser(CountryLocaleManager.Country.COUNTRY_IT, Locale.ITALY);
        StandInSetup.startAndPointApp();
        email = "ann" + (++accounts) + "@example.com";
    }

    @After
    public void tearDown() {
        // Signed out as the user does: the account is one per process, and later tests in this
        // JVM start without one.
        Account.logoutByUser();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is 15 seconds from the first check.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            // Without idling, callbacks posted to the paused Robolectric main looper would never
            // run and the condition would never turn true.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("no answer from the stand-in server");
            }
            // The short sleep gives the network threads time to make progress between checks.
            Thread.sleep(10);
        }
    }

    /** Collects the one answer of an API call. */
    private static final class Answer extends PhotoBookAPI.APICallBack implements Account.AccountAPICallback {
        /**
         * Set on success and on failure alike, so await ends either way; ok tells the two apart
         * and is volatile because the callback thread writes it while the test thread reads it.
         */
        final AtomicReference<JSONObject> json = new AtomicReference<>();
        volatile boolean ok;

        @Override
        public void onSuccess(JSONObject responses) {
            ok = true;
            json.set(responses);
        }

        @Override
        public void onFailed(JSONObject responses) {
            // A null failure body becomes an empty object, so await still ends and optInt("error")
            // returns 0.
            json.set(responses == null ? new JSONObject() : responses);
        }

        JSONObject await() throws InterruptedException {
            AccountWithServerTest.await(() -> json.get() != null);
            return json.get();
        }
    }

    private void createAndSignIn() throws Exception {
        Answer created = new Answer();
        PhotoBookAPI.getsInstance().accountCreate("Ann", "Lee", email, "secret1", null, null, null, created);
        created.await();
        assertTrue(created.ok);
        Answer signedIn = new Answer();
        Account.tryLogin(email, "secret1", signedIn);
        signedIn.await();
        assertTrue(signedIn.ok);
    }

    @Test
    public void createAnAccountSignInAndReadIt() throws Exception {
        Answer wrong = new Answer();
        Account.tryLogin(email, "secret1", wrong);
        assertFalse(wrong.ok);
        // Signing in before the account exists fails, and the failure JSON carries error 2.
        assertEquals(2, wrong.await().optInt("error"));

        createAndSignIn();
        assertTrue(Account.hasLogin());
        assertEquals(email, Account.getEmail());
        assertNotNull(Account.getSessionKey());
        assertEquals("Ann", Account.getAccountFirstName());
        // A freshly created account is served with a free count of 1.
        assertEquals(1, Account.getFreeCount());
        // Signing in also loaded the preferences with their price tables.
        assertTrue(DeveloperPreferences.isReady());

        Answer again = new Answer();
        PhotoBookAPI.getsInstance().accountCreate("Ann", "Lee", email, "secret1", null, null, null, again);
        // Creating an account for the same email a second time answers with error 4; the unique
        // email per test ensures the clash comes from this test's own account.
        assertEquals(4, again.await().optInt("error"));
    }

    @Test
    public void signingInGivesMyDealsTheEmailAndLastName() throws Exception {
        createAndSignIn();
        assertEquals(email, SessionManager.getInstance().getAccount().email);
        assertEquals("Lee", SessionManager.getInstance().getAccountLastName());
    }

    @Test
    public void productsAndPrices() throws Exception {
        createAndSignIn();
        // The print tiers of the served table: 120 prints at the 100+ price.
        // (the preference payload is parsed off the main thread)
        await(() -> PreferenceManager.getInstance().getPrintPrice("4x6", 120) > 0);
        // 0.19 per print for 120 prints comes to 22.8, compared within 1e-4.
        assertEquals(0.19f * 120, PreferenceManager.getInstance().getPrintPrice("4x6", 120), 1e-4);

        // getPrice reads the cart from a file path, so the cart JSON is written into the app's
        // cache directory first.
        File cart = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cart.json");
        try (FileWriter out = new FileWriter(cart)) {
            // The cart holds 10 prints of size 4x6 and one mug_11oz, with the stdship shipping
            // method.
            out.write("{\"cartID\":\"c1\",\"shippingMethod\":\"stdship\",\"items\":[{\"sizes\":{\"4x6\":{\"count\":10},"
                    + "\"mug_11oz\":{\"count\":1}}}]}");
        }
        Answer priced = new Answer();
        PhotoBookAPI.getsInstance().getPrice(Account.getEmail(), true, PhotoBookAPI.FROM_WHERE.SHOPPING_CART, cart.getPath(), priced);
        JSONObject result = priced.await();
        assertTrue(priced.ok);
        CartSummary summary = new CartSummary();
        CartSummary.convertResponseToOrderInfo(result, summary);
        // The expected subtotal is 2.9 + 12.99 = 15.89.
        assertEquals(2.9f + 12.99f, summary.subtotal, 1e-4);
        assertEquals(4.99f, summary.shipping, 1e-4);
        // The served IT tax rate (22%) on the subtotal.
        assertEquals(3.5f, summary.tax, 1e-4);
        // The expected total is 15.89 + 4.99 + 3.5 = 24.38.
        assertEquals(2.9f + 12.99f + 4.99f + 3.5f, summary.total, 1e-4);
    }

    @Test
    public void aMessageShownBeforeLeavesTheRestOfThePreferencesApplied() throws Exception {
        AtomicReference<JSONObject> served = new AtomicReference<>();
        // The preferences are fetched with no account signed in; only the served payload is kept.
        PreferenceManager.getInstance().getPreferenceFromService(new ApiObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject object) {
                served.set(object);
            }

            @Override
            public void onFailure(String msg) {
            }

            @Override
            public void onFinish() {
            }
        });
        await(() -> served.get() != null);
        JSONObject prefs = served.get().getJSONObject("preferences");
        // not newer than the last shown message ("0" when none was shown), and not blocking
        prefs.put("inAppMsg", new JSONObject().put("timestamp", "0"));
        prefs.put("conduct_policy_url", "https://x.example/conduct");
        // The edited payload is applied directly; the conduct URL assertion shows the in-app
        // message entry does not stop the remaining keys from being applied.
        DeveloperPreferences.onUpdateSuccess(prefs, null, false);
        assertEquals("https://x.example/conduct", DeveloperPreferences.getConductPolicyUrl());
    }

    @Test
    public void saveAnAddressAndReadItBack() throws Exception {
        createAndSignIn();
        ShippingAddress address = new ShippingAddress();
        address.firstName = "Ann";
        address.lastName = "Lee";
        address.address1 = "Via Roma 1";
        address.city = "Roma";
        address.state = "RM";
        address.zipCode = "00184";
        address.country = "IT";
        HashMap<String, String> params = new HashMap<>();
        // writeToPostData fills params with the address fields in the form saveAddressUrl posts.
        address.writeToPostData(params);
        Answer saved = new Answer();
        PhotoBookAPI.getsInstance().saveAddressUrl(params, saved);
        // getString throws if the server returned no updatedID, which fails the test.
        String id = saved.await().getString("updatedID");
        assertTrue(saved.ok);

        // The listener is registered before getAllAddresses, so a quick refresh cannot be missed.
        AtomicReference<Boolean> refreshed = new AtomicReference<>(false);
        AddressBookHelper book = Account.getAddressBook();
        book.setOnAddressBookRefreshListener(() -> refreshed.set(true));
        book.getAllAddresses();
        await(refreshed::get);
        ShippingAddress back = book.findAddressByIDFromAllAddresses(id);
        assertEquals("Via Roma 1", back.address1);
        assertEquals("00184", back.zipCode);
        // The only address of a fresh account comes back marked as the default.
        assertTrue(back.isDefault);
    }

    @Test
    public void accountSettingsRebuiltByTheSystemStillOpenTheirDialogs() {
        // The system rebuilds a fragment through its no-argument constructor, not newInstacne.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The fragment is built with its no-argument constructor, and commitNow attaches it at
        // once so its button can be found on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AccountSettingsFragment()).commitNow();
        host.findViewById(R.id.btnInviteCodeHelp).performClick();
        // Any dialog shown by the click passes; the assertion only needs one to exist.
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
