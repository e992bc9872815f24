package com.alnoro.freeprints.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.freeprints.OrderManager;
import com.alnoro.freeprints.PrintCart;
import com.alnoro.freeprints.config.AppConfig;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.alnoro.freeprints.workflow.pages.selectsize.SizesViewBar;
import com.alnoro.wrenda.commonlibrary.tools.CountryLocaleManager;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.addressbook.ReviewAddressActivity;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrenda.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.zalrolix.wrendait.R;

import host.ShadowActivityManagerNative;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.server.StandInSetup;

/**
 * The India start, for a returning user with an address: the prints half of the home picture opens
 * the photo picker for prints, whose close leads on to the size choice with one print of the photo
 * picked; checkout goes through the address review and the upload of the photo to the prints cart,
 * priced by the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurpleRainApp.class, shadows = ShadowActivityManagerNative.class)
public class PAStartActivityTest {

    /**
     * Read when the test object is built, before the tap switches the product to prints, so
     * signOut can put the original type back.
     */
    private final PAProductManager.eFreeprints_ProductType productType = PAProductManager.getInstance().getFreeprintsProductType();

    @After
    public void signOut() {
        PrintCart.getInstance().clear();
        Account.logoutByUser();
        PAProductManager.getInstance().setFreeprintsProductType(productType);
    }

    /**
     * Polls a condition and runs the main looper on every pass, so callbacks posted to it can
     * complete. It fails after 20 seconds, and the 10 ms sleep leaves time for background threads.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("no answer from the stand-in server");
            }
            Thread.sleep(10);
        }
    }

    /** Collects the one answer of an API call. */
    private static final class Answer extends PhotoBookAPI.APICallBack implements Account.AccountAPICallback {
        /**
         * json also serves as the done flag, non-null once either callback has run, while ok tells
         * success from failure.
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
            // A null failure body is replaced by an empty object so the polling still ends and the
            // assertion reports a failure instead of timing out.
            json.set(responses == null ? new JSONObject() : responses);
        }

        void accepted() throws InterruptedException {
            PAStartActivityTest.await(() -> json.get() != null);
            // The response JSON is the assertion message, so a refused call shows what the server
            // answered.
            assertTrue(json.get().toString(), ok);
        }
    }

    /** A user who saved an address before and signs in again. */
    private static void returningUserWithAnAddress() throws Exception {
        // nanoTime makes the email unique, so account creation cannot clash with an account made
        // earlier on the same server.
        String email = "prints" + System.nanoTime() + "@example.com";
        Answer created = new Answer();
        PhotoBookAPI.getsInstance().accountCreate("Ann", "Lee", email, "secret1", null, null, null, created);
        created.accepted();
        Answer signedIn = new Answer();
        // Signing in first is needed because the address is saved to the signed-in account.
        Account.tryLogin(email, "secret1", signedIn);
        signedIn.accepted();
        ShippingAddress address = new ShippingAddress();
        address.firstName = "Ann";
        address.lastName = "Lee";
        address.address1 = "Via Roma 1";
        address.city = "Roma";
        address.state = "RM";
        address.zipCode = "00184";
        address.country = "IT";
        HashMap<String, String> params = new HashMap<>();
        address.writeToPostData(params);
        Answer saved = new Answer();
        PhotoBookAPI.getsInstance().saveAddressUrl(params, saved);
        saved.accepted();
        Answer again = new Answer();
        // Signing in again after the address is saved gives the session of a returning user who
        // already has one.
        Account.tryLogin(email, "secret1", again);
        again.accepted();
    }

    /** A photo on the device, as the picker's device album gives it. */
    private static Photo devicePhoto() throws Exception {
        // A real 1200x1800 JPEG is written to external storage so the upload later has a file to
        // read; mkdirs creates the camera folder if it is missing.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/p1.jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(1200, 1800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Photo photo = new Photo();
        photo.id = "501";
        photo.from = Source.Local;
        photo.path = "file://" + file.getPath();
        photo.lowResPath = photo.path;
        photo.name = file.getName();
        photo.size = String.valueOf(file.length());
        photo.width = 1200;
        photo.height = 1800;
        return photo;
    }

    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    @Test
    public void pickedPhotoReachesThePricedPrintsCartOnceUploaded() throws Exception {
        // The country is forced before the server starts and before any screen reads the locale.
        CountryManager.sharedManager().forceUpdateCountryLocaleByUser(CountryLocaleManager.Country.COUNTRY_IT, Locale.ITALY);
        StandInSetup.startAndPointApp();
        // A fresh start, before any price table came from the server (earlier tests load one).
        Field priceTableLoaded = DeveloperPreferences.class.getDeclaredField("isPriceTableGotFromServer");
        priceTableLoaded.setAccessible(true);
        // Clearing this static flag makes the start screen behave as if no price table had been
        // fetched yet.
        priceTableLoaded.set(null, false);
        PrintCart.getInstance().clear();
        // Storage is mounted while the account is set up and the start screen is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        returningUserWithAnAddress();
        // Marking the welcome as done lets the start screen show the home fragment directly; the
        // next two assertions check that nothing else was launched.
        SecurePreferenceManager.instance().putBoolean("welcome_done", true);
        PAStartActivity start = Robolectric.buildActivity(PAStartActivity.class).setup().get();
        // Five seconds of looper time let delayed posts from the start screen run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(start.getSupportFragmentManager().findFragmentById(R.id.root_layout) instanceof PAHomeFragment);
        assertNull(shadowOf(start).getNextStartedActivity());

        // The upper half of the home picture is the prints product.
        View home = start.findViewById(R.id.iv_pb);
        // A down and an up at half the width and a quarter of the height land in the upper half of
        // the picture, which selects prints.
        long now = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, home.getWidth() / 2f, home.getHeight() / 4f, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, home.getWidth() / 2f, home.getHeight() / 4f, 0));
        assertTrue(PAProductManager.getInstance().isFP());
        // The picker builds its menu from the start's photo-book interface once it shows; a photo
        // of the device album picked there goes to the print cart.
        next(start, SelectPhotoActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // The picker activity registers this listener when it shows; the test calls it directly
        // instead of tapping a grid.
        SelectPhotoPicker.SelectPhotoPickerListener picker = SelectPhotoPicker.getSelectPhotoPickerListener();
        Photo photo = devicePhoto();
        // No storage until the upload screen has been seen: the upload scheduler (shared, and
        // running since an earlier test may have started it) sends no device photo meanwhile.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(picker.photoWillSelect(photo).isSelectable());
        picker.photoSelected("Camera", photo, null, null);
        // Dismissing the picker with photos picked makes the start screen open the size choice
        // next.
        picker.pickerDismissed(start);

        // The photo comes with one print of the first size.
        SelectSizeActivity sizes = next(start, SelectSizeActivity.class);
        LinearLayout bars = sizes.findViewById(R.id.selectsize_bars);
        // The last bar holds the size tabs, and its first size is the one the picked photo gets a
        // print of.
        SizesViewBar bar = (SizesViewBar) bars.getChildAt(bars.getChildCount() - 1);
        sizes.findViewById(R.id.selectsize_checkout).performClick();
        ReviewAddressActivity review = next(sizes, ReviewAddressActivity.class);
        review.findViewById(R.id.btn_ship_to_address).performClick();
        // The photo is not on the server yet: the upload screen sends it, then opens the cart.
        FBYUploadingProgressActivity uploading = next(review, FBYUploadingProgressActivity.class);
        // Storage comes back only once the upload screen has started, so the photo is sent from
        // there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // After all uploads finish, two seconds of looper time let the upload screen move on to
        // the cart.
        await(() -> OrderManager.getInstance().isUploadAllDone());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShoppingCartActivity cart = next(uploading, ShoppingCartActivity.class);
        // The total stays zero until the server has priced the cart.
        await(() -> OrderManager.getInstance().getTotal() > 0);
        shadowOf(Looper.getMainLooper()).idle();

        // One line for the size, with its count and the price of the served table for that count.
        AppConfig.updatePriceTable(null);
        await(AppConfig::isReady);
        LinearLayout lines = (LinearLayout) ((LinearLayout) cart.findViewById(R.id.cart_items_datail)).getChildAt(0);
        assertEquals(1, lines.getChildCount());
        // Maps each size title to "count amount" as displayed, for example "1 " followed by the
        // formatted price.
        HashMap<String, String> shown = new HashMap<>();
        for (int i = 0; i < lines.getChildCount(); i++) {
            View line = lines.getChildAt(i);
            shown.put(((TextView) line.findViewById(R.id.lblCommonSizeTitle)).getText().toString(),
                    ((TextView) line.findViewById(R.id.lbCommonCount)).getText() + " "
                            + ((TextView) line.findViewById(R.id.lblCommonAmount)).getText());
        }
        String first = bar.sizeTypes.get(0);
        assertEquals("1 " + CountryLocale.getRegionPrice(AppConfig.getPrintPrice(first, 1)), shown.get(first));
        // The launch's served promo overlay (WELCOME10, 10% off) applies to the cart's subtotal.
        double sum = AppConfig.getPrintPrice(first, 1);
        // Ten percent off is rounded to cents: a sum of 4.99 gives round(49.9) = 50, so 0.50 comes
        // off and the expected subtotal is 4.49.
        assertEquals(CountryLocale.getRegionPrice((float) (sum - Math.round(sum * 10) / 100.0)),
                ((TextView) cart.findViewById(R.id.lblSubtotal)).getText().toString());
        // The grand total is compared with OrderManager's own total, not recomputed here.
        assertEquals(CountryLocale.getRegionPrice((float) OrderManager.getInstance().getTotal()),
                ((TextView) cart.findViewById(R.id.lblGrandtotal)).getText().toString());
    }
}
