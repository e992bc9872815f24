/*
 * Drives the whole post-purchase upsell path through real activities against the server that
 * StandInSetup points the app at. setUp signs a fresh account in for Italy, makes a one-photo
 * softcover book and sets a shipping address. Each test then walks address, upload, basket,
 * payment and offer screens with next(), which waits for the intent each screen starts and builds
 * that activity. Order state is checked with the server's order info and history calls. The
 * polling await runs the main looper and real threads together. tearDown resets the singletons and
 * preferences that the tests share.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnoro.freeprints.OrderManager;
import com.alnoro.wrenda.commonlibrary.tools.CountryLocaleManager;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.addressbook.ManageAddressActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.EditAddressActivity;
import com.zalrolix.wrenda.workflow.pages.chooseyourphotobook.WDChooseYourPhotoBookAcitivity;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.SpinnerDatePicker;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrenda.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.zalrolix.wrendait.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import android.view.ViewGroup;

import com.zalrolix.screens.mydeals.list.MyDealsListActivity;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.StandInSetup;

/**
 * After a paid softcover book order (its photo uploaded on the way from the address to the
 * basket) the stand-in server offers the hardcover upgrade: the offer screen opens with its
 * picture and the upgrade's price on its banner, and accepting it upgrades that same order once
 * and shows its confirmation, while declining shows the confirmation and leaves the order as it
 * was, its offer closed; after its Done the same user's second book, a 12x12, is priced and ordered,
 * and its gifts app offer's button opens the served store link.
 */
@RunWith(RobolectricTestRunner.class)
public class PostPurchaseOfferTest {

    /**
     * Static so that the count survives JUnit's new instance per test, which gives each test its
     * own account.
     */
    private static int accounts;
    /**
     * Holds the saved last-address preference so tearDown can put it back or remove it.
     */
    private String lastAddress;

    @Before
    public void setUp() throws Exception {
        // The country is forced to Italy before the server is started, which fixes the region's
        // prices, tax and address form.
        CountryManager.sharedManager().forceUpdateCountryLocaleByUser(CountryLocaleManager.Country.COUNTRY_IT, Locale.ITALY);
        StandInSetup.startAndPointApp();
        // The layout templates the app ships, read in as the app does at start.
        LayoutTemplateManager.getInstance().restoreLocalDB(true);
        // Account creation and sign-in each answer asynchronously; each is awaited before the next
        // call so that sign-in finds the account.
        Answer created = new Answer();
        String email = "offer" + (++accounts) + "@example.com";
        PhotoBookAPI.getsInstance().accountCreate("Ann", "Lee", email, "secret1", null, null, null, created);
        created.await();
        Answer signedIn = new Answer();
        Account.tryLogin(email, "secret1", signedIn);
        signedIn.await();
        // Signing in loads the preferences, and with them the offers' skus.
        await(() -> UpsellSkuManager.getInstance().getDisplayName("hard_cover_pcu_5x7") != null);

        // No storage until the upload screen has been seen: the upload scheduler (shared, and
        // running since an earlier test may have started it) sends no device photo meanwhile, so
        // the photo can't be uploaded before the address step and the screen always shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // One softcover 5x7 book with a count of 1 is what the basket later captions "5x7
        // Softcover  x1".
        PhotoBook book = newBook(false);
        PBCart.getInstance().setPhotoBookSizeAndCount(book.getUUID(), PhotoBook.PrintType.SmallSoft, 1);
        lastAddress = SecurePreferenceManager.instance().getString("last_shipping_address", null);
        ShippingAddress address = new ShippingAddress();
        address.firstName = "Ann";
        address.address1 = "Via Roma 1";
        address.city = "Roma";
        address.zipCode = "00100";
        // With an address already held, ManageAddressActivity.doNextAction can move straight on to
        // the upload screen.
        OrderManager.getInstance().putShippingAddress(address);
        // tearDown turns this off again, so payments are accepted only during a test.
        StandInSetup.server().acceptPaymentsForTest(true);
    }

    /** A book of one photo, the current one. */
    private static PhotoBook newBook(boolean square) throws Exception {
        // The flag passed to createPhotoBook is the test's square choice; the second test asks for
        // a square book.
        PhotoBook book = PhotoBookManager.getInstance().createPhotoBook(true, square);
        // The same cache file is rewritten on each call, so every book points at a fresh 400x300
        // JPEG.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "offer.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        Photo photo = new Photo();
        photo.id = "offer";
        photo.name = file.getName();
        photo.path = photo.thumbPath = photo.lowResPath = "file://" + file.getAbsolutePath();
        photo.width = 400;
        photo.height = 300;
        book.addNewPhoto("album", photo);
        // The default book is generated only after the photo is added, so its pages include that
        // photo.
        book.generateDefaultBook();
        return book;
    }

    @After
    public void tearDown() throws Exception {
        // Undoes setUp and the flows: payments off, upsell and deals modes left, carts, orders and
        // the address cleared, the preference restored, and the user logged out, so the next test
        // starts from the same shared singletons.
        StandInSetup.server().acceptPaymentsForTest(false);
        UpsellManager.getInstance().leaveUpsellMode();
        MyDealsUpsellManager.getInstance().cleanMyDeals();
        MyDealsUpsellManager.getInstance().setFromMyDeals(false);
        MyDealsUpsellManager.getInstance().leaveUpsellMode();
        UpsellManager.getInstance().setProduct(null, null);
        PBCart.getInstance().clearBookItems();
        OrderManager.getInstance().getOrderInfoList().clear();
        if (OrderManager.getInstance().getShippingAddress() != null) {
            OrderManager.getInstance().getShippingAddress().clear();
        }
        if (lastAddress == null) {
            SecurePreferenceManager.instance().remove("last_shipping_address");
        } else {
            SecurePreferenceManager.instance().putString("last_shipping_address", lastAddress);
        }
        Account.logoutByUser();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // The wait fails after 60 seconds of wall time.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            // The app's own timers (the upload screen's refresh) run as the time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (System.currentTimeMillis() > end) {
                fail("no answer from the stand-in server");
            }
            // The real sleep gives the background threads that deliver answers time to run.
            Thread.sleep(10);
        }
    }

    /** Collects the one answer of an API call. */
    private static final class Answer extends PhotoBookAPI.APICallBack implements Account.AccountAPICallback {
        /**
         * An AtomicReference, because the callback may arrive on a different thread from the
         * polling one.
         */
        final AtomicReference<JSONObject> json = new AtomicReference<>();

        @Override
        public void onSuccess(JSONObject responses) {
            json.set(responses);
        }

        @Override
        public void onFailed(JSONObject responses) {
            // A failure with no body still stores an empty object, so await ends and the caller's
            // assertions fail instead of timing out.
            json.set(responses == null ? new JSONObject() : responses);
        }

        JSONObject await() throws InterruptedException {
            PostPurchaseOfferTest.await(() -> json.get() != null);
            return json.get();
        }
    }

    /** The activity that from started next, built and resumed, once it has started one. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from) throws Exception {
        // getNextStartedActivity consumes the intent, so every started intent is handed out only
        // once.
        AtomicReference<Intent> started = new AtomicReference<>();
        await(() -> {
            started.set(shadowOf(from).getNextStartedActivity());
            return started.get() != null;
        });
        // The cast is unchecked: a caller assigning the result to the wrong activity type gets a
        // ClassCastException at that assignment.
        Class<T> type = (Class<T>) Class.forName(started.get().getComponent().getClassName());
        // setup() creates, starts and resumes the activity, and the following idle runs the work
        // that posts.
        T activity = Robolectric.buildActivity(type, started.get()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Ships to the checked address: the book's photo uploads, then the basket opens; checks it out
     * and pays by card: the offer screen that opens next.
     */
    private Activity payForTheBook() throws Exception {
        // Uses the address set in setUp, so no form needs to be filled in.
        ManageAddressActivity address = Robolectric.buildActivity(ManageAddressActivity.class).setup().get();
        address.doNextAction();
        FBYUploadingProgressActivity upload = next(address);
        // The photo's row shows its thumbnail (the 4:3 photo, not the square placeholder) and its
        // upload state, not its id; it uploads once the storage is mounted.
        ListView list = upload.findViewById(R.id.listView_upload);
        // The adapter builds the first row directly, without waiting for the list to lay it out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(CountryLocale.getString(R.string.str_waiting_to_upload), text(row, R.id.upload_list_item_completed));
        ImageView thumbnail = row.findViewById(R.id.upload_list_item_thumbnail);
        await(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        // Exact integer check of a 4:3 ratio; for example a 200x150 bitmap gives 400*150 = 300*200
        // = 60000, while a square placeholder fails.
        assertEquals(400 * shown.getHeight(), 300 * shown.getWidth());
        // Mounting storage only now lets the upload scheduler send the photo, after which the
        // upload screen starts the basket.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return pay(next(upload), "5x7 Softcover");
    }

    /** Checks the basket out and pays by card: the offer screen that opens next. */
    private static Activity pay(WDShoppingBasketActivity basket, String book) throws Exception {
        // The book's row names its product by the priced line's caption.
        LinearLayout rows = basket.findViewById(R.id.basket_books);
        // The caption and count are joined by two spaces, so the match needs both.
        await(() -> ((TextView) ((LinearLayout) rows.getChildAt(0)).getChildAt(0)).getText().toString()
                .contains(book + "  x1"));
        basket.findViewById(R.id.btnContinue).performClick();
        PaymentActivity payment = next(basket);
        ((EditText) payment.findViewById(R.id.edtCreditCartNumber)).setText("TEST");
        ((SpinnerDatePicker) payment.findViewById(R.id.payment_btnShowDatePicker)).setSpinnerDate("12/2030");
        ((EditText) payment.findViewById(R.id.payment_cvv_edt)).setText("123");
        payment.findViewById(R.id.btnCreditCardPay).performClick();
        // The screen after payment is whatever offer the checkout led to.
        return next(payment);
    }

    /** The confirmation after an order: the deals the checkout served come first; their No thanks leads on. */
    private static Activity confirmation(Activity from) throws Exception {
        Activity next = next(from);
        if (next instanceof MyDealsListActivity) {
            // Walks from the window content to its root layout and on to that layout's first
            // child; the last child of that container is the No thanks control.
            ViewGroup content = (ViewGroup) ((ViewGroup) ((ViewGroup) next.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            content.getChildAt(content.getChildCount() - 1).performClick();
            // After No thanks the deals screen starts the confirmation, which is awaited the same
            // way.
            next = next(next);
        }
        return next;
    }

    private JSONObject order(String id) throws Exception {
        Answer answer = new Answer();
        // Reads the order back from the server so that the tests check server state, not only the
        // screens.
        PhotoBookAPI.getsInstance().orderInfo(id, null, answer);
        return answer.await();
    }

    private static JSONObject line(JSONObject order) throws Exception {
        JSONObject books = order.getJSONObject("items");
        // Takes the first book entry's "items" object, whose keys are the product skus; the tests
        // place a single book per order.
        return books.getJSONObject(books.keys().next()).getJSONObject("items");
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void acceptingTheHardcoverUpgradeUpgradesThatOrderOnce() throws Exception {
        Activity offer = payForTheBook();
        assertEquals(WDSmallHardUpsellActivity.class, offer.getClass());
        String orderId = UpsellManager.getInstance().getOriginalOrderId();
        double paid = order(orderId).getDouble("total");
        // The upgrade costs what a hardcover costs more than the softcover, with the IT tax and
        // no new shipping.
        String price = CountryLocale.getRegionPrice(5.0f * 1.22f);
        // The offer shows its picture (750x1334, the screen's design) and its banner (750x160),
        // whose caption names that price.
        ImageView picture = offer.findViewById(R.id.image_full_screen);
        ImageView banner = offer.findViewById(R.id.image_navigation);
        await(() -> picture.getDrawable() instanceof BitmapDrawable && banner.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        // 1334 / 750 is about 1.779, checked to within 0.01, so only the shape counts and not the
        // scaled size.
        assertEquals(1334.0 / 750, (double) shown.getHeight() / shown.getWidth(), 0.01);
        shown = ((BitmapDrawable) banner.getDrawable()).getBitmap();
        assertEquals(160.0 / 750, (double) shown.getHeight() / shown.getWidth(), 0.01);
        // The caption is carried in the banner URL, so it is URL-decoded before the price is
        // searched for.
        String caption = URLDecoder.decode(UpsellManager.getInstance().getProductInfo().getBannerUrl(), "UTF-8");
        // Only digits and commas are kept from the formatted price, so a value such as "6,10"
        // followed by a currency sign is matched by its digits alone.
        assertTrue(caption, caption.contains(price.replaceAll("[^0-9,]", "")));

        offer.findViewById(R.id.button_personalize).performClick();
        UpsellShoppingCartActivity cart = next(offer);
        // The cart's grand total must equal the formatted upgrade price exactly.
        await(() -> price.equals(text(cart, R.id.lblGrandtotal)));
        cart.findViewById(R.id.btnContinue).performClick();
        Activity confirm = confirmation(cart);
        assertEquals(OrderConfirmActivity.class, confirm.getClass());
        assertEquals("# " + orderId, text(confirm, R.id.txt_order_number));
        // Still one order: the upgrade changes the existing order instead of adding another.
        assertEquals(1, OrderManager.getInstance().getOrderInfoList().size());

        JSONObject upgraded = order(orderId);
        // The line now holds the hardcover sku, and the softcover one is gone.
        assertTrue(line(upgraded).has("pb_5x7hard_g"));
        assertFalse(line(upgraded).has("pb_5x7soft_g"));
        assertEquals(paid + 6.1, upgraded.getDouble("total"), 1e-6);
        Answer orders = new Answer();
        // The account's history is queried with an empty filter; a second order here would show
        // that the upgrade had been placed as a new order.
        PhotoBookAPI.getsInstance().orderHistory(Account.getEmail(), "", new ArrayList<>(), orders);
        assertEquals(1, orders.await().getJSONArray("orders").length());
    }

    @Test
    public void decliningShowsTheConfirmationAndClosesTheOffer() throws Exception {
        Activity offer = payForTheBook();
        String orderId = UpsellManager.getInstance().getOriginalOrderId();
        offer.findViewById(R.id.txt_nothanks).performClick();
        Activity confirm = confirmation(offer);
        assertEquals(OrderConfirmActivity.class, confirm.getClass());
        assertEquals("# " + orderId, text(confirm, R.id.txt_order_number));
        JSONObject declined = order(orderId);
        // Declining is recorded on the server as the order's upsell_state.
        assertEquals("declined", declined.getString("upsell_state"));
        assertTrue(line(declined).has("pb_5x7soft_g"));

        // Done goes home. The first order took its address along and the address book has none, so
        // a second book's size Continue asks for an address; the photo uploads (storage again only
        // from the upload screen on) and the basket prices the book.
        shadowOf(confirm).clickMenuItem(R.string.TXT_DONE);
        // Done must start the home screen; that intent is consumed here and not built.
        assertEquals(StartActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
        // Storage is removed again so that the second book's upload screen always shows before its
        // photo is sent.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        newBook(true);
        WDChooseYourPhotoBookAcitivity sizes = Robolectric.buildActivity(WDChooseYourPhotoBookAcitivity.class).setup().get();
        ((ViewGroup) sizes.findViewById(R.id.list_book_sizes)).getChildAt(3).performClick();
        sizes.findViewById(R.id.btn_continue).performClick();
        // The address book is empty, so Continue opens the address form instead of the upload
        // screen.
        EditAddressActivity edit = next(sizes);
        ((EditText) edit.findViewById(R.id.shippingaddress_firstname)).setText("Ann");
        ((EditText) edit.findViewById(R.id.shippingaddress_lastname)).setText("Lee");
        ((EditText) edit.findViewById(R.id.shippingaddress_address1)).setText("Via Po");
        ((EditText) edit.findViewById(R.id.shippingaddress_numerocivico)).setText("2");
        ((EditText) edit.findViewById(R.id.shippingaddress_city)).setText("Torino");
        ((EditText) edit.findViewById(R.id.shippingaddress_zipcode)).setText("10121");
        ((Spinner) edit.findViewById(R.id.shippingaddress_state_spinner)).setSelection(1);
        Spinner heardOfUs = edit.findViewById(R.id.shippingaddress_howknowus_spinner);
        // The how-did-you-hear question is answered only when the form shows it.
        if (heardOfUs.isShown()) {
            heardOfUs.setSelection(1);
        }
        shadowOf(edit).clickMenuItem(R.string.navigate_next);
        FBYUploadingProgressActivity upload = next(edit);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity secondOffer = pay(next(upload), "12x12 Hardcover");
        assertEquals("Get the gifts app", text(secondOffer, R.id.button_personalize));
        secondOffer.findViewById(R.id.button_personalize).performClick();
        // This consumes the store intent, so the confirmation() call that follows waits for the
        // next intent instead.
        Intent store = shadowOf(secondOffer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/search?q=photo%20gifts&c=apps", store.getDataString());
        Activity second = confirmation(secondOffer);
        assertEquals(OrderConfirmActivity.class, second.getClass());
        // A different order number shows that the second book was placed as a new order.
        assertNotEquals("# " + orderId, text(second, R.id.txt_order_number));
    }
}
