package com.zalrolix.screens.mydeals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.freeprints.OrderManager;
import com.alnoro.wrenda.commonlibrary.c.CountryUtils;
import com.alnoro.wrenda.commonlibrary.tools.CountryLocaleManager;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketManager;
import com.zalrolix.screens.mydeals.upsell.product.pillow.view.PillowView;
import com.zalrolix.screens.upload.MDUploadingProgressActivity;
import com.zalrolix.views.AddAnotherDialog;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.pcuview.PCUView;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.server.StandInSetup;

/**
 * The drawer's MyDeals as a signed-in user with an address orders them, against the stand-in
 * server: the tote takes a device photo (the picker's grid tap is played through its listener),
 * then a second in its place from a tap on the photo, is uploaded and goes into the cart with its
 * line, price and amount, and is paid with the app's test card (payments accepted by the test's
 * own call); the mug takes two photos the same way and, once its text left as the template gave
 * it has been refused, a text of the user's, and goes the same way, as does the pillow from its
 * gallery of templates, and then each from the second card of its gallery with a longer text;
 * the mask (its offer of another declined), the journal, the plate and the canvas take two photos
 * each the same way, and the blanket a photo in each slot of the four-photo layout tapped in its
 * gallery and the served size;
 * "No thanks" then shows each order's confirmation with its line and amount.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        MyDealsHelper.getInstance().exit();
        BlanketManager.getInstance().clearBlanketItems();
        MyDealsUpsellManager.getInstance().cleanMyDeals();
        MyDealsUpsellManager.getInstance().setFromMyDeals(false);
        MyDealsUpsellManager.getInstance().leaveUpsellMode();
        MDCart.getInstance().clear();
        OrderManager.getInstance().getOrderInfoList().clear();
        if (OrderManager.getInstance().getShippingAddress() != null) {
            OrderManager.getInstance().getShippingAddress().clear();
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

    @Test
    public void drawerDealsGoFromTheirPhotoAndTextThroughPaymentToTheConfirmation() throws Exception {
        ShadowStatFs.registerStats("/", 8 * 1024 * 1024, 4 * 1024 * 1024, 4 * 1024 * 1024);
        Context context = RuntimeEnvironment.getApplication();
        CountryManager.sharedManager().forceUpdateCountryLocaleByUser(CountryLocaleManager.Country.COUNTRY_IT, Locale.ITALY);
        StandInSetup.startAndPointApp();
        // A fresh install: no orders of earlier runs wait for their confirmation.
        OrderManager.getInstance().getOrderInfoList().clear();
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

        // The tote: its photo, then Continue uploads it and the order goes to the cart.
        ((View) find(list.getWindow().getDecorView(), "Photo Tote").getParent()).performClick();
        settle();
        Activity tote = next(list);
        assertEquals("Continue", ((TextView) tote.findViewById(R.id.button_purchase)).getText().toString());
        tote.findViewById(R.id.tshirt_layout).performClick();
        settle();
        pick(tote, photo("a.jpg"));
        retake(tote, "a2.jpg");
        tote.findViewById(R.id.button_purchase).performClick();
        settle();
        Activity upload = next(tote);
        assertEquals(MDUploadingProgressActivity.class, upload.getClass());
        Activity review = next(upload);
        review.findViewById(R.id.btn_ship_to_address).performClick();
        settle();
        Activity cart = next(review);
        assertEquals(ShoppingCartActivity.class, cart.getClass());
        assertEquals("1", text(cart, R.id.lbCommonCount));
        assertEquals("Photo Tote", text(cart, R.id.lblCommonSizeTitle));
        String price = CountryLocale.getRegionPrice(16.99f);
        assertEquals(price, text(cart, R.id.lblCommonPrice));
        assertEquals(price, text(cart, R.id.lblCommonAmount));
        assertEquals(price, text(cart, R.id.lblSubtotal));
        cart.findViewById(R.id.btnContinue).performClick();
        settle();
        Activity payment = next(cart);
        assertEquals(PaymentActivity.class, payment.getClass());
        assertTrue(payment.findViewById(R.id.btnCreditCardPay).isShown());

        list = pay(payment);

        // The mug, the pillow, the mask and the journal: their design from the gallery's button
        // ("Add Your Photo", "Continue"), a photo on its front; where the design has a text,
        // Continue with the text as the template left it is refused with the product's warning,
        // whose Back opens the text.
        String[] names = {"Photo Tote", "Photo Mug", "Photo Mug", "Photo Pillow", "Photo Pillow", "Face Mask", "Photo Journal",
                "Photo Plate", "Canvas Print", "Fleece Blanket"};
        String[] prices = {price, CountryLocale.getRegionPrice(12.99f), CountryLocale.getRegionPrice(12.99f),
                CountryLocale.getRegionPrice(24.99f), CountryLocale.getRegionPrice(24.99f),
                CountryLocale.getRegionPrice(12.99f), CountryLocale.getRegionPrice(19.99f),
                CountryLocale.getRegionPrice(19.99f), CountryLocale.getRegionPrice(29.99f), CountryLocale.getRegionPrice(49.99f)};
        String[] designs = {null, "Add Your Photo", "Add Your Photo", "Continue", "Continue", "Continue", "Continue"};
        String[] captions = {null, "Happy Birthday", "Buon Compleanno", "Sweet Home", "Buon Compleanno", null, null};
        // the second mug and pillow from a tap on the second card of their gallery
        String[] cards = {null, null, "mug_two", null, "pillow_two", null, null};
        for (int i = 1; i < designs.length; i++) {
            ((View) find(list.getWindow().getDecorView(), names[i]).getParent()).performClick();
            settle();
            Activity product = next(list);
            TextView design = product.findViewById(R.id.button_purchase);
            assertEquals(designs[i], design.getText().toString());
            // The gallery draws its pillows at their size.
            for (View view : all(product.getWindow().getDecorView(), PillowView.class)) {
                assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
            }
            if (cards[i] != null) {
                card(product, cards[i]).performClick();
                settle();
                assertEquals(cards[i], ((MDUpsellTemplateActivity) product).getTemplateId());
            } else {
                design.performClick();
            }
            settle();
            settle();
            ImageView front = null;
            for (View view : all(product.getWindow().getDecorView(), ImageTouchView.class)) {
                if (front == null && view.isShown() && view.hasOnClickListeners()) {
                    front = (ImageView) view;
                }
            }
            assertNotNull("the design shows no photo to tap", front);
            front.performClick();
            settle();
            pick(product, photo("b.jpg"));
            settle();
            assertNotNull(front.getDrawable());
            retake(product, "b2.jpg");
            if (captions[i] != null) {
                find(product.getWindow().getDecorView(), "Continue").performClick();
                settle();
                AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
                assertTrue(warning.isShowing());
                assertNull(shadowOf(product).peekNextStartedActivity());
                warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                settle();
                ((TextView) product.findViewById(R.id.text_caption)).setText(captions[i]);
                settle();
                find(product.getWindow().getDecorView(), "OK").performClick();
                settle();
                assertNotNull(find(product.getWindow().getDecorView(), captions[i]));
            }
            if (names[i].endsWith("Mug")) {
                // Its page and thumbnails draw the photo and text: the overlay (the stand-in's
                // 0x37474f) frames them, not across them.
                View screen = product.getWindow().getDecorView();
                Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(drawn));
                Rect shown = new Rect();
                for (View view : all(screen, View.class)) {
                    if ((view instanceof ImageTouchView || view instanceof TextView && captions[i].equals(((TextView) view).getText().toString()))
                            && view.isShown() && view.getGlobalVisibleRect(shown)) {
                        for (int y = shown.top + 3; y < shown.bottom - 3; y++) {
                            assertNotEquals(0xff37474f, drawn.getPixel(shown.centerX(), y));
                        }
                    }
                }
            }
            find(product.getWindow().getDecorView(), "Continue").performClick();
            settle();
            if (ShadowDialog.getLatestDialog() instanceof AddAnotherDialog && ShadowDialog.getLatestDialog().isShowing()) {
                // The mask offers another: the tap area at the foot of its picture declines.
                ViewGroup offer = ShadowDialog.getLatestDialog().findViewById(R.id.rlContentLayout);
                await(() -> offer.getChildCount() > 1);
                offer.getChildAt(offer.getChildCount() - 1).performClick();
                settle();
            }
            upload = next(product);
            assertEquals(MDUploadingProgressActivity.class, upload.getClass());
            // The address chosen for the tote stays: the order goes straight to the cart.
            cart = next(upload);
            assertEquals(ShoppingCartActivity.class, cart.getClass());
            assertEquals("1", text(cart, R.id.lbCommonCount));
            assertEquals(names[i], text(cart, R.id.lblCommonSizeTitle));
            assertEquals(prices[i], text(cart, R.id.lblCommonPrice));
            assertEquals(prices[i], text(cart, R.id.lblCommonAmount));
            assertEquals(prices[i], text(cart, R.id.lblSubtotal));
            cart.findViewById(R.id.btnContinue).performClick();
            settle();
            list = pay(next(cart));
        }

        // The plate, the canvas and the blanket: their photos, uploaded, into the cart and paid.
        for (int i = designs.length; i < names.length; i++) {
            ((View) find(list.getWindow().getDecorView(), names[i]).getParent()).performClick();
            settle();
            Activity product = next(list);
            assertEquals("Continue", ((TextView) shown(product, R.id.button_purchase)).getText().toString());
            if (names[i].contains("Blanket")) {
                blanket(product);
            } else {
                // the photo frame comes with the product's page, which a loaded machine adds late
                for (int tries = 0; tries < 30 && product.findViewById(R.id.tshirt_layout) == null; tries++) {
                    settle();
                }
                product.findViewById(R.id.tshirt_layout).performClick();
                settle();
                pick(product, photo("c.jpg"));
                retake(product, "c2.jpg");
            }
            shown(product, R.id.button_purchase).performClick();
            settle();
            upload = next(product);
            assertEquals(MDUploadingProgressActivity.class, upload.getClass());
            // No storage until the upload screen has shown; then, till the cart, the uploader
            // sends the blanket's photos beyond the two its Continue started.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            Activity uploading = upload;
            await(() -> shadowOf(uploading).peekNextStartedActivity() != null);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            cart = next(upload);
            assertEquals(names[i], text(cart, R.id.lblCommonSizeTitle));
            assertEquals(prices[i], text(cart, R.id.lblCommonAmount));
            assertEquals(prices[i], text(cart, R.id.lblSubtotal));
            cart.findViewById(R.id.btnContinue).performClick();
            settle();
            list = pay(next(cart));
        }

        // "No thanks" shows the orders' confirmation, a page each.
        ((View) find(list.getWindow().getDecorView(), "No thanks")).performClick();
        settle();
        Activity confirm = next(list);
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                shadowOf(confirm).clickMenuItem(R.id.navigate_next);
                settle();
                confirm = next(confirm);
            }
            assertEquals(OrderConfirmActivity.class, confirm.getClass());
            assertEquals(names[i], text(confirm, R.id.lblCommonSizeTitle));
            assertEquals(prices[i], text(confirm, R.id.lblCommonAmount));
            assertEquals(prices[i], text(confirm, R.id.lblSubtotal));
        }
    }

    @Test
    public void anOfferOfAnotherWhosePictureFailsToLoadIsSkipped() throws Exception {
        MyDealsProductFactory.Sku sku = new MyDealsProductFactory.Sku();
        // nothing listens there: the picture's download fails
        sku.setAddAnotherPo("http://127.0.0.1:1/mask_add_another.png");
        MyDealsProductFactory.Product mask = new MyDealsProductFactory.Product();
        mask.setType(ProductType.MASK);
        mask.setSkus(new ArrayList<>(List.of(sku)));
        MyDealsUpsellManager.getInstance().setProduct(ProductType.MASK, mask);
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        opened.add(screen);
        AtomicReference<Boolean> added = new AtomicReference<>();
        new AddAnotherDialog(screen.get(), added::set).show();
        await(() -> added.get() != null);
        assertEquals(false, added.get());
    }

    /**
     * The payment screen paid with the app's test card (payments accepted by the stand-in for
     * this test): its expiry from the picker, then number and cvv; the deals come back after.
     */
    private Activity pay(Activity payment) throws Exception {
        assertEquals(PaymentActivity.class, payment.getClass());
        StandInSetup.server().acceptPaymentsForTest(true);
        payment.findViewById(R.id.payment_btnShowDatePicker).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) payment.findViewById(R.id.edtCreditCartNumber)).setText("11223344");
        ((TextView) payment.findViewById(R.id.payment_cvv_edt)).setText("123");
        while (shadowOf(payment).getNextStartedActivity() != null) {
            // what the screens before asked for (the picker's permission request) is left behind
        }
        payment.findViewById(R.id.btnCreditCardPay).performClick();
        await(() -> shadowOf(payment).peekNextStartedActivity() != null);
        StandInSetup.server().acceptPaymentsForTest(false);
        return next(payment);
    }

    /**
     * The blanket: the four-photo layout tapped in its gallery opens, whose photo slots each take a
     * device photo; Continue then opens the size screen with the served size and price.
     */
    private void blanket(Activity product) throws Exception {
        card(product, "blanket_four").performClick();
        settle();
        List<View> slots = new ArrayList<>();
        for (View view : all(product.getWindow().getDecorView(), ImageTouchView.class)) {
            if (view.isShown() && view.hasOnClickListeners()) {
                slots.add(view);
            }
        }
        assertTrue("the blanket's layout shows no photo slot", !slots.isEmpty());
        // Its slots sit in the middle of the blanket the overlay draws around them.
        View design = null;
        for (View view : all(product.getWindow().getDecorView(), PCUView.class)) {
            design = view.isShown() ? view : design;
        }
        int[] at = new int[2];
        design.getLocationInWindow(at);
        int left = Integer.MAX_VALUE;
        int right = 0;
        for (View slot : slots) {
            int[] place = new int[2];
            slot.getLocationInWindow(place);
            left = Math.min(left, place[0]);
            right = Math.max(right, place[0] + slot.getWidth());
        }
        assertEquals(at[0] + design.getWidth() - right, left - at[0], 8);
        for (View slot : slots) {
            slot.performClick();
            settle();
            pick(product, photo("d" + slots.indexOf(slot) + ".jpg"));
        }
        // Back from the picker the screen resumes, as on a device, and its Continue is enabled.
        for (ActivityController<?> controller : opened) {
            if (controller.get() == product) {
                controller.pause().resume();
            }
        }
        settle();
        assertTrue(shown(product, R.id.button_purchase).isEnabled());
        shown(product, R.id.button_purchase).performClick();
        settle();
        assertEquals("50×60 in", ((TextView) shown(product, R.id.TextView_size)).getText().toString());
        assertEquals(CountryUtils.getRegionPrice_EffectiveInteger(49.99f),
                ((TextView) shown(product, R.id.TextView_price)).getText().toString());
        assertTrue(shown(product, R.id.button_purchase).isEnabled());
    }

    /**
     * The user taps the photo the product shows and picks another in its place, which the
     * product then holds.
     */
    private void retake(Activity product, String name) throws Exception {
        View shown = null;
        for (View view : all(product.getWindow().getDecorView(), ImageTouchView.class)) {
            shown = shown == null && view.isShown() && ((ImageView) view).getDrawable() != null ? view : shown;
        }
        assertNotNull("the product shows no photo to tap", shown);
        long now = SystemClock.uptimeMillis();
        shown.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shown.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        settle();
        pick(product, photo(name));
        assertTrue(MyDealsUpsellManager.getInstance().getSelectedCartItem().getUri().endsWith(name));
    }

    /** The card of that template in the product's gallery. */
    private static View card(Activity product, String template) {
        View card = product.getWindow().getDecorView().findViewWithTag(template);
        while (!(card.getParent() instanceof RecyclerView)) {
            card = (View) card.getParent();
        }
        return card;
    }

    /** The view of that id on the screen the user sees (the activity's hidden fragments keep theirs). */
    private static View shown(Activity activity, int id) {
        for (View view : all(activity.getWindow().getDecorView(), View.class)) {
            if (view.getId() == id && view.isShown()) {
                return view;
            }
        }
        throw new AssertionError("nothing shown with id " + activity.getResources().getResourceEntryName(id));
    }

    private static List<View> all(View view, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A photo taken on the device: a JPEG in the camera folder. */
    private static Photo photo(String name) throws Exception {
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
