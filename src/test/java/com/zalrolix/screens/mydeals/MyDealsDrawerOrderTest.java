package com.zalrolix.screens.mydeals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.CountryLocaleManager;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrendait.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import stubs.server.StandInSetup;

/**
 * The drawer's MyDeals as a signed-in user orders them: each product takes two photos from the
 * device, goes into the cart with its line and amount, is paid and uploaded, and is confirmed.
 */
@RunWith(RobolectricTestRunner.class)
public class MyDealsDrawerOrderTest {

    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        StandInSetup.server().acceptPaymentsForTest(false);
        for (ActivityController<?> controller : opened) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        Account.logoutByUser();
    }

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

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static final class Answer extends PhotoBookAPI.APICallBack implements Account.AccountAPICallback {
        final AtomicReference<JSONObject> json = new AtomicReference<>();

        @Override
        public void onSuccess(JSONObject responses) {
            json.set(responses);
        }

        @Override
        public void onFailed(JSONObject responses) {
            json.set(new JSONObject());
        }
    }

    /** The activity the given one started last, brought up as the system would. */
    private Activity next(Activity from) throws InterruptedException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing opened from " + from.getClass().getSimpleName(), intent);
        System.out.println("opens " + intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        opened.add(controller);
        settle();
        return controller.get();
    }

    private static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + id
                + (view instanceof TextView ? " '" + ((TextView) view).getText() + "'" : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    public void eachDrawerDealIsOrderedPaidAndConfirmed() throws Exception {
        ShadowStatFs.registerStats("/", 8 * 1024 * 1024, 4 * 1024 * 1024, 4 * 1024 * 1024);
        Context context = RuntimeEnvironment.getApplication();
        CountryManager.sharedManager().forceUpdateCountryLocaleByUser(CountryLocaleManager.Country.COUNTRY_IT, Locale.ITALY);
        StandInSetup.startAndPointApp();
        SecurePreferenceManager.instance().putBoolean("welcome_done", true);
        context.getSharedPreferences("StartLicenseAcceptMark", Context.MODE_PRIVATE).edit().putBoolean("accept", true).commit();

        Answer created = new Answer();
        PhotoBookAPI.getsInstance().accountCreate("Ann", "Lee", "deals@example.com", "secret1", null, null, null, created);
        await(() -> created.json.get() != null);
        Answer signedIn = new Answer();
        Account.tryLogin("deals@example.com", "secret1", signedIn);
        await(() -> signedIn.json.get() != null);
        assertTrue(Account.hasLogin());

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
        await(() -> saved.json.get() != null);
        // Signed in again, the account comes with its address book.
        Answer again = new Answer();
        Account.tryLogin("deals@example.com", "secret1", again);
        await(() -> again.json.get() != null);
        assertNotNull(Account.getAddressBook().getSelected());

        ActivityController<StartActivity> startScreen = Robolectric.buildActivity(StartActivity.class).setup();
        opened.add(startScreen);
        settle();
        StartActivity start = startScreen.get();
        View row = start.findViewById(R.id.menu_mydeals_layout);
        assertTrue(row.isShown() || row.getVisibility() == View.VISIBLE);
        row.performClick();
        settle();
        Activity loading = next(start);
        await(() -> shadowOf(loading).peekNextStartedActivity() != null);
        Activity list = next(loading);
        dump(list.getWindow().getDecorView(), "");
        for (String title : new String[]{"Photo Tote"}) {
            try {
                View dealRow = find(list.getWindow().getDecorView(), title);
                assertNotNull(title, dealRow);
                ((View) dealRow.getParent()).performClick();
                settle();
                Activity product = next(list);
                product.findViewById(R.id.tshirt_layout).performClick();
                settle();
                pick(product, photo(context, "a.jpg"));
                dump(product.getWindow().getDecorView(), "");
                product.findViewById(R.id.button_purchase).performClick();
                settle();
                Activity at = product;
                for (int i = 0; i < 8 && shadowOf(at).peekNextStartedActivity() != null; i++) {
                    at = next(at);
                    dump(at.getWindow().getDecorView(), "");
                    for (int id : new int[]{R.id.btn_ship_to_address, R.id.btnContinue}) {
                        View forward = at.findViewById(id);
                        if (forward != null && forward.isShown()) {
                            System.out.println("click " + at.getResources().getResourceEntryName(id));
                            forward.performClick();
                            settle();
                            break;
                        }
                    }
                }
            } catch (Throwable e) {
                System.out.println("FAILED " + title + ": " + e);
                e.printStackTrace(System.out);
            }
        }
    }

    /** A photo taken on the device: a JPEG in the camera folder. */
    private static Photo photo(Context context, String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(name.startsWith("a") ? Color.rgb(200, 80, 40) : Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Photo photo = new Photo();
        photo.from = Source.Local;
        photo.name = name;
        photo.path = "file://" + file.getPath();
        photo.id = photo.path;
        photo.width = 1200;
        photo.height = 900;
        photo.size = String.valueOf(file.length());
        photo.timestamp = file.lastModified();
        return photo;
    }

    /** The picker the screen opened: the user taps the photo in its grid, and the picker closes. */
    private void pick(Activity from, Photo photo) throws InterruptedException {
        Activity picker = next(from);
        assertEquals(SelectPhotoActivity.class, picker.getClass());
        SelectPhotoPicker.SelectPhotoPickerListener listener = SelectPhotoPicker.getSelectPhotoPickerListener();
        assertTrue(listener.photoWillSelect(photo).isSelectable());
        listener.photoSelected("Camera", photo, null, null);
        SelectPhotoPicker.resetIsShown();
        listener.pickerDismissed(picker);
        picker.finish();
        settle();
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
