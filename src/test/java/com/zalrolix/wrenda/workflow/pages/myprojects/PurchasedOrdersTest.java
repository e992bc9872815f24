/*
 * Sets up, before each test, a new account with two paid photo-book orders on the test server,
 * then checks what My Books, My Orders and Contact us show and do with them. setUp fills three
 * parallel lists: index 0 is the first order, placed from a photo uploaded before sign-up, and
 * index 1 the newest. It then waits for the reloaded account. Tests open screens from the intents
 * their predecessors recorded, through next, openBook and edit, and check the server's copy of an
 * order with serverOrder. bookOfPhoto and checkout are package-visible statics that
 * PremadeBooksTest also uses.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import com.alnoro.freeprints.OrderManager;
import com.alnoro.wrenda.commonlibrary.tools.CountryLocaleManager;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.WDOrder;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.UploadController;
import com.zalrolix.wrenda.workflow.pages.account.OrderSummaryActivity;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCircleBgColorButton;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuViewButton;
import com.zalrolix.wrenda.workflow.pages.chooseyourphotobook.WDChooseYourPhotoBookAcitivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.EditAddressActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.ManageAddressActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.ReviewAddressActivity;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackCancelOrderQuestionActivity;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackInitScreenActivity;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackMailActivity;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackQuestionActivity;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.SelfServiceOrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandInSetup;

/**
 * A new user's two photo-book orders (the app's own cart file, checked out on the stand-in with
 * payments taken), each of one uploaded photo, the first's before the sign-up, as My Books and My
 * Orders list them, and what a row leads to: the book's detail, the order summary, cancelling the
 * order, sending it to another address, changing the book in the designer; the address book that
 * keeps the first order's address; the contact-us order picker.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasedOrdersTest {

    private static int accounts;
    /**
     * orderIds, placed and photos are filled together by placeOrder, so the same index in each
     * refers to the same order.
     */
    private final List<String> orderIds = new ArrayList<>();
    private final List<JSONObject> placed = new ArrayList<>();
    /** Each order's photo. */
    private final List<PhotoItem> photos = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Italy is forced first because the orders use Italian addresses (country "IT", state
        // "RM") and the address test fills the Italian street-number field.
        CountryManager.sharedManager().forceUpdateCountryLocaleByUser(CountryLocaleManager.Country.COUNTRY_IT, Locale.ITALY);
        StandInSetup.startAndPointApp();
        // The layout templates the app ships, read in as the app does at start.
        LayoutTemplateManager.getInstance().restoreLocalDB(true);
        // No paid orders of this session wait for their confirmation pages (a test before may leave some).
        OrderManager.getInstance().getOrderInfoList().clear();
        // The first order's photo is uploaded before the user signs up at checkout: with no session.
        PhotoBook first = bookOfPhoto(Color.RED);
        String email = "buyer" + (++accounts) + "@example.com";
        // One Answer type serves both the account API and PhotoBookAPI callbacks; await blocks
        // until either callback has stored a JSON answer.
        Answer created = new Answer();
        PhotoBookAPI.getsInstance().accountCreate("Ann", "Lee", email, "secret1", null, null, null, created);
        created.await();
        Answer signedIn = new Answer();
        Account.tryLogin(email, "secret1", signedIn);
        signedIn.await();
        assertTrue(Account.hasLogin());

        // Payments are taken only around the two checkouts; tearDown switches them off again in
        // case a test stops before this line.
        StandInSetup.server().acceptPaymentsForTest(true);
        placeOrder(first, "Via Roma 1", "Roma", "00184");
        placeOrder(bookOfPhoto(Color.BLUE), "Via Po 2", "Torino", "10121");
        StandInSetup.server().acceptPaymentsForTest(false);
        // The account as the app reloads it (app.launch "customer"): its last order and addresses.
        Account.requestUpdate();
        // The account reload is complete only when its last order number is the second order's id
        // and its address book has entries.
        await(() -> orderIds.get(1).equals(Account.getLastOrderNo()) && Account.hasAddress());
    }

    @After
    public void tearDown() throws Exception {
        StandInSetup.server().acceptPaymentsForTest(false);
        Account.logoutByUser();
    }

    /** A new book of one device photo of this colour, uploaded as the app uploads it. */
    static PhotoBook bookOfPhoto(int colour) throws Exception {
        PhotoBook book = PhotoBookManager.getInstance().createPhotoBook(true, false);
        // Named after the colour's int value (Color.RED is -65536, so "-65536.png"), so the red
        // and blue photos get separate files.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), colour + ".png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The whole bitmap is filled with one colour, which edit() later finds at the centre of
        // the drawn page to know the order's photo was loaded.
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Photo photo = new Photo();
        photo.id = file.getName();
        photo.from = Source.Local;
        // The path, thumbnail and low-resolution paths all point to the same file URI.
        photo.path = photo.thumbPath = photo.lowResPath = "file://" + file.getAbsolutePath();
        photo.width = 40;
        photo.height = 30;
        PhotoItem item = book.addNewPhoto("album", photo);
        book.generateDefaultBook();
        UploadController.sharedController().addTask(item);
        // The upload is finished when the server has given the item a guid, which the last test
        // compares with the order's cart.
        await(() -> !TextUtils.isEmpty(item.guid));
        return book;
    }

    private void placeOrder(PhotoBook book, String street, String city, String zip) throws Exception {
        // The photo is recorded before checkout, so photos has the same index as orderIds and
        // placed.
        photos.add(book.getAllPhotoItems().get(0));
        JSONObject answer = checkout(book, street, city, zip);
        orderIds.add(answer.getString("orderID"));
        placed.add(answer.getJSONObject("orderInfo"));
    }

    /** Checks the book out to this address as the app's cart file (paid if the test takes payments). */
    static JSONObject checkout(PhotoBook book, String street, String city, String zip) throws Exception {
        // The cart is emptied first so it holds only this book, and again after checkout, with an
        // empty shipping address, so the next checkout starts from nothing.
        PBCart.getInstance().clearBookItems();
        PBCart.getInstance().setPhotoBookSizeAndCount(book.getUUID(), PhotoBook.PrintType.SmallSoft, 1);
        ShippingAddress address = new ShippingAddress();
        address.firstName = "Ann";
        address.lastName = "Lee";
        address.address1 = street;
        address.city = city;
        address.state = "RM";
        address.zipCode = zip;
        address.country = "IT";
        OrderManager.getInstance().putShippingAddress(address);
        HashMap<String, File> files = new HashMap<>();
        // The cart as OrderManager writes it to its JSON file is sent under the "Filedata" field,
        // the way the app sends a normal cart.
        files.put("Filedata", new File(OrderManager.getInstance().toJSONFilePath(ProductCheckoutManager.PRODUCT.NORMAL_CART)));
        Answer checkout = new Answer();
        PhotoBookAPI.getsInstance().checkout(new HashMap<>(), files, checkout);
        JSONObject answer = checkout.await();
        // ok is set only by onSuccess, so a refused checkout fails here with the server's answer
        // as the message.
        assertTrue(answer.toString(), checkout.ok);
        PBCart.getInstance().clearBookItems();
        OrderManager.getInstance().putShippingAddress(new ShippingAddress());
        return answer;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            // This loop only runs tasks already due (idle()); time-based app delays are not
            // advanced by it.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("no answer from the stand-in server");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Stores the answer from whichever callback fires, and sets ok only on success; a null failure
     * answer becomes an empty object so await still ends.
     */
    private static final class Answer extends PhotoBookAPI.APICallBack implements Account.AccountAPICallback {
        final AtomicReference<JSONObject> json = new AtomicReference<>();
        /**
         * volatile, so a value written by a callback on another thread is seen by the test thread
         * that reads it.
         */
        volatile boolean ok;

        @Override
        public void onSuccess(JSONObject responses) {
            ok = true;
            json.set(responses);
        }

        @Override
        public void onFailed(JSONObject responses) {
            json.set(responses == null ? new JSONObject() : responses);
        }

        JSONObject await() throws InterruptedException {
            PurchasedOrdersTest.await(() -> json.get() != null);
            return json.get();
        }
    }

    /** The order as the server now reports it, read as the order list reads it. */
    private static WDOrder serverOrder(String orderId) throws Exception {
        Answer answer = new Answer();
        PhotoBookAPI.getsInstance().orderInfo(orderId, null, answer);
        // Parsed with WDOrder.loadFromJson, so assertions see the order as the list code would
        // read it.
        return WDOrder.loadFromJson(answer.await());
    }

    private static ExpandableListView orderList(Activity activity, int orders) throws Exception {
        await(() -> {
            // Polls until the list has an adapter with exactly the given number of orders as
            // groups.
            ExpandableListView list = activity.findViewById(R.id.purchased_list);
            return list != null && list.getExpandableListAdapter() != null
                    && list.getExpandableListAdapter().getGroupCount() == orders;
        });
        return activity.findViewById(R.id.purchased_list);
    }

    /** The next screen the activity started, built and shown as the user sees it. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Unlike PremadeBooksTest's helper, this does not wait; callers that start a screen
        // asynchronously first await peekNextStartedActivity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** My Orders (the drawer's entry), then the first book of an order (0 the newest). */
    private WDPurchasedBookDetailActivity openBook(int order) throws Exception {
        Intent myOrders = new Intent(RuntimeEnvironment.getApplication(), WDMyProjectsActivity.class);
        myOrders.putExtra("subjump", "purchased");
        Activity books = Robolectric.buildActivity(WDMyProjectsActivity.class, myOrders).setup().get();
        ExpandableListView list = orderList(books, 2);
        // Converts (order group, first child) into the list's flat row index, so the click lands
        // on that order's first book, whatever rows come before it.
        int row = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(order, 0));
        list.performItemClick(null, row, 0);
        return next(books, WDPurchasedBookDetailActivity.class);
    }

    /**
     * Edit on an order's book and the tip's OK: the book opens in the designer, once page 1 (the
     * spread's right page) is drawn with the order's photo.
     */
    private WDDesignPhotoBookActivity edit(int order, int colour) throws Exception {
        WDPurchasedBookDetailActivity detail = openBook(order);
        detail.findViewById(R.id.book_edit).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> shadowOf(detail).peekNextStartedActivity() != null);
        WDDesignPhotoBookActivity designer = next(detail, WDDesignPhotoBookActivity.class);
        await(() -> {
            View page = ((ViewGroup) designer.findViewById(R.id.page_right)).getChildAt(0);
            // Math.max(1, ...) keeps createBitmap from being given a zero size before the page is
            // laid out; the centre pixel is compared, e.g. (300, 200) for a 600x400 page.
            Bitmap drawn = Bitmap.createBitmap(Math.max(1, page.getWidth()), Math.max(1, page.getHeight()), Bitmap.Config.ARGB_8888);
            page.draw(new Canvas(drawn));
            return drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2) == colour;
        });
        return designer;
    }

    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shows(View view, String text) {
        // Recursively finds a shown TextView whose text contains the string, searching depth-first
        // through every view group below.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void myOrdersListsBothOrdersNewestFirstWithTheirBooks() throws Exception {
        Intent myOrders = new Intent(RuntimeEnvironment.getApplication(), WDMyProjectsActivity.class);
        myOrders.putExtra("subjump", "purchased");
        Activity books = Robolectric.buildActivity(WDMyProjectsActivity.class, myOrders).setup().get();
        ExpandableListView list = orderList(books, 2);
        // Group 0 is the newest order (orderIds index 1), group 1 the first.
        assertEquals(orderIds.get(1), ((WDOrder) list.getExpandableListAdapter().getGroup(0)).getId());
        assertEquals(orderIds.get(0), ((WDOrder) list.getExpandableListAdapter().getGroup(1)).getId());
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        assertFalse(books.findViewById(R.id.tv_lonely).isShown());
        assertTrue(shows(list, orderIds.get(1)));
        // The newest order's row shows the printing status text.
        assertTrue(shows(list, CountryLocale.getString(R.string.TXT_PRINTING)));

        // My Books (the drawer's other entry) lists them once its Purchased tab is tapped.
        Intent myBooks = new Intent(RuntimeEnvironment.getApplication(), WDMyProjectsActivity.class);
        myBooks.putExtra("subjump", "inprogress");
        Activity projects = Robolectric.buildActivity(WDMyProjectsActivity.class, myBooks).setup().get();
        TabLayout tabs = projects.findViewById(R.id.tabs);
        // The Purchased tab is the last one, so the last tab is selected.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        assertEquals(orderIds.get(0), ((WDOrder) orderList(projects, 2).getExpandableListAdapter().getGroup(1)).getId());
    }

    @Test
    public void aRowOpensTheBookToRenameAndTheOrderSummaryWithTheServedAmounts() throws Exception {
        WDPurchasedBookDetailActivity detail = openBook(0);
        assertEquals(orderIds.get(1), text(detail, R.id.order_id));
        assertTrue(detail.findViewById(R.id.book_cancel_order).isShown());
        assertTrue(detail.findViewById(R.id.book_change_address).isShown());

        detail.findViewById(R.id.book_rename).performClick();
        WDMyProjectsRenameActivity rename = next(detail, WDMyProjectsRenameActivity.class);
        ((EditText) rename.findViewById(R.id.book_rename)).setText("Holiday");
        rename.findViewById(R.id.btn_save).performClick();
        await(rename::isFinishing);
        // The new name is checked on the server's copy of the order, not only on screen.
        assertEquals("Holiday", serverOrder(orderIds.get(1)).getBooks()[0].getBook_name());

        detail.findViewById(R.id.order_summary).performClick();
        OrderSummaryActivity summary = next(detail, OrderSummaryActivity.class);
        JSONObject quote = placed.get(1);
        // Waits on the total only; once it matches the served "total", the other amounts from the
        // same answer are expected to be shown too.
        await(() -> CountryLocale.getRegionPrice((float) quote.optDouble("total")).equals(text(summary, R.id.order_total)));
        assertEquals(CountryLocale.getRegionPrice((float) quote.optDouble("subtotal")), text(summary, R.id.order_subtotal));
        assertEquals(CountryLocale.getRegionPrice((float) quote.optDouble("shipping")), text(summary, R.id.order_shipping));
        assertEquals(CountryLocale.getRegionPrice((float) quote.optDouble("tax")), text(summary, R.id.order_tax));
    }

    @Test
    public void cancellingFromTheBookAsksWhyAndConfirms() throws Exception {
        WDPurchasedBookDetailActivity detail = openBook(0);
        detail.findViewById(R.id.book_cancel_order).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // Its book could be changed instead; the user cancels all the same.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirm();

        // The reasons come with the preferences the app loaded at sign-in (parsed off the main thread).
        await(() -> DeveloperPreferences.getCancelReasons() != null);
        FeedbackCancelOrderQuestionActivity question = next(detail, FeedbackCancelOrderQuestionActivity.class);
        RadioGroup reasons = question.findViewById(R.id.cancel_reason_group);
        assertTrue(reasons.getChildCount() > 0);
        ((RadioButton) reasons.getChildAt(0)).setChecked(true);
        question.findViewById(R.id.btn_submit).performClick();
        await(() -> shadowOf(question).peekNextStartedActivity() != null);

        SelfServiceOrderConfirmActivity confirmed = next(question, SelfServiceOrderConfirmActivity.class);
        // The "from" extra tells the confirmation screen it follows a cancellation.
        assertEquals("cancel", confirmed.getIntent().getStringExtra("from"));
        assertTrue(text(confirmed, R.id.txt_order_number).contains(orderIds.get(1)));
        assertTrue(serverOrder(orderIds.get(1)).isCancelled());
        // Only the newest order is cancelled; the first one is untouched.
        assertFalse(serverOrder(orderIds.get(0)).isCancelled());
    }

    @Test
    public void changingTheAddressFromTheBookSavesItAndConfirms() throws Exception {
        WDPurchasedBookDetailActivity detail = openBook(0);
        detail.findViewById(R.id.book_change_address).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        EditAddressActivity edit = next(detail, EditAddressActivity.class);
        ((EditText) edit.findViewById(R.id.shippingaddress_firstname)).setText("Ann");
        ((EditText) edit.findViewById(R.id.shippingaddress_lastname)).setText("Lee");
        ((EditText) edit.findViewById(R.id.shippingaddress_address1)).setText("Via Dante");
        ((EditText) edit.findViewById(R.id.shippingaddress_numerocivico)).setText("3");
        ((EditText) edit.findViewById(R.id.shippingaddress_city)).setText("Milano");
        ((EditText) edit.findViewById(R.id.shippingaddress_zipcode)).setText("20121");
        ((Spinner) edit.findViewById(R.id.shippingaddress_state_spinner)).setSelection(1);
        Spinner heardOfUs = edit.findViewById(R.id.shippingaddress_howknowus_spinner);
        // The how-you-heard spinner is filled only when the form shows it.
        if (heardOfUs.isShown()) {
            heardOfUs.setSelection(1);
        }
        // The submit menu item is clicked by its string resource id, which the activity uses as
        // the item's id.
        shadowOf(edit).clickMenuItem(R.string.TXT_SUBMIT_CAPITAL);
        await(() -> shadowOf(edit).peekNextStartedActivity() != null);

        SelfServiceOrderConfirmActivity confirmed = next(edit, SelfServiceOrderConfirmActivity.class);
        assertEquals("changeAddress", confirmed.getIntent().getStringExtra("from"));
        assertTrue(text(confirmed, R.id.txt_shipping_info).contains("Via Dante"));
        String addressId = confirmed.getIntent().getStringExtra("addressId");
        // The server's order now carries the address id the confirmation received.
        assertEquals(addressId, serverOrder(orderIds.get(1)).getAddress_id());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editingABookOfAnOpenOrderChangesItInThatOrder() throws Exception {
        // The first order's book opens with its photo (uploaded before the sign-up), then the newest's.
        edit(1, Color.RED);
        WDDesignPhotoBookActivity designer = edit(0, Color.BLUE);
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        String bookId = book.getUUID();

        // Past the tutorial, the Background menu's third colour paints the pages.
        designer.onBackPressed();
        List<View> views = new ArrayList<>();
        find(designer.getWindow().getDecorView(), WDMenuViewButton.class, views);
        for (View button : views) {
            if (shows(button, "Background")) {
                button.findViewById(R.id.mainButton).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        views.clear();
        find(designer.getWindow().getDecorView(), WDCircleBgColorButton.class, views);
        // Index 2 is the third colour button in view order; the colour name must then no longer be
        // white.
        views.get(2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String colour = book.getBookBg().getColorName();
        assertFalse(colour.equalsIgnoreCase("#FFFFFF"));
        designer.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Submit (its cover has no photo: go on), the size, the basket (nothing more to pay), and
        // the order is confirmed under its own number.
        shadowOf(designer).clickMenuItem(R.string.SS_SELF_SERVICE_SUBMIT);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WDChooseYourPhotoBookAcitivity size = next(designer, WDChooseYourPhotoBookAcitivity.class);
        size.findViewById(R.id.btn_continue).performClick();
        WDShoppingBasketActivity basket = next(size, WDShoppingBasketActivity.class);
        // The basket total is polled until it equals zero in the regional format, since the change
        // was already paid for.
        await(() -> CountryLocale.getRegionPrice(0f).equals(text(basket, R.id.lblGrandtotal)));
        basket.findViewById(R.id.btnContinue).performClick();
        await(() -> shadowOf(basket).peekNextStartedActivity() != null);
        PaymentActivity payment = next(basket, PaymentActivity.class);
        await(() -> shadowOf(payment).peekNextStartedActivity() != null);
        // The confirmation shows "# " followed by the newest order's own number, so no new order
        // was made.
        assertEquals("# " + orderIds.get(1), text(next(payment, OrderConfirmActivity.class), R.id.txt_order_number));

        // My Books still lists two orders; the newest holds the changed book, and once cancelled
        // it offers no Edit.
        assertEquals(orderIds.get(1), text(openBook(0), R.id.order_id));
        Answer order = new Answer();
        PhotoBookAPI.getsInstance().orderInfo(orderIds.get(1), null, order);
        // The changed book is read from the server's cart under "photobooks", keyed by the book's
        // UUID.
        JSONObject changed = order.await().getJSONObject("cart").getJSONObject("photobooks").getJSONObject(bookId);
        JSONObject p1 = changed.getJSONObject("PAGES").getJSONObject("p1");
        // Page p1's png_color matches the background chosen in the designer, compared without
        // case.
        assertTrue(p1.getString("png_color").equalsIgnoreCase(colour));
        // Its photo stays on its page, the one uploaded.
        assertEquals(photos.get(1).getItemID(), p1.getJSONArray("photos").getJSONObject(0).getString("photo_id"));
        assertEquals(photos.get(1).guid, changed.getJSONArray("items").getJSONObject(0).getString("guid"));
        await(() -> DeveloperPreferences.getCancelReasons() != null);
        Answer cancelled = new Answer();
        // The order is cancelled through the API with the first served reason, after which its
        // book offers no Edit.
        PhotoBookAPI.getsInstance().cancelOrder(orderIds.get(1), DeveloperPreferences.getCancelReasons().getString(0), null, cancelled);
        assertTrue(cancelled.await().toString(), cancelled.ok);
        assertFalse(openBook(0).findViewById(R.id.book_edit).isShown());
    }

    private static void find(View view, Class<?> type, List<View> found) {
        // Collects every view of the given type in pre-order, so the found list's order follows
        // the layout order.
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    @Test
    public void theAddressBookKeepsTheFirstOrdersAddress() throws Exception {
        // The basket's route for a user with an address book: review, then change opens the book.
        ReviewAddressActivity review = Robolectric.buildActivity(ReviewAddressActivity.class).setup().get();
        review.findViewById(R.id.btn_change_address).performClick();
        ManageAddressActivity book = next(review, ManageAddressActivity.class);
        // The address book loads asynchronously; once the first order's street shows, the second's
        // is checked at once.
        await(() -> shows(book.getWindow().getDecorView(), "Via Roma 1"));
        assertTrue(shows(book.getWindow().getDecorView(), "Via Po 2"));
    }

    @Test
    public void theContactUsOrderPickerListsTheOrdersThatCanMoveAddress() throws Exception {
        // Picks the older order (group 1) under the "shippingaddress" question, so its id must
        // reach the edit form.
        Activity orders = pickOlderOrderFromContactUs("shippingaddress");
        Intent change = shadowOf(orders).getNextStartedActivity();
        assertEquals(EditAddressActivity.class.getName(), change.getComponent().getClassName());
        assertEquals(orderIds.get(0), change.getStringExtra("orderId"));
    }

    @Test
    public void theBookProblemQuestionNamesTheLastOrder() throws Exception {
        // The drawer's Contact us (FeedbackTest sends its form): the mail form gets the last order.
        boolean welcomeDone = SecurePreferenceManager.instance().getBoolean("welcome_done", false);
        SecurePreferenceManager.instance().putBoolean("welcome_done", true);
        RuntimeEnvironment.getApplication().getSharedPreferences("StartLicenseAcceptMark", Context.MODE_PRIVATE).edit().putBoolean("accept", true).commit();
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity home = start.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The start screen waits for the served preferences, which decide whether the mail-or-chat
        // choice comes first.
        await(DeveloperPreferences::isReady);
        SecurePreferenceManager.instance().putBoolean("welcome_done", welcomeDone);
        // Intents started during setup are cleared, so next() finds the one from the question tap.
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.menu_contactus_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.findViewById(R.id.contactUsQuestionContainer).findViewWithTag(R.string.CONTACT_US_PHOTO_BOOK_PROBLEM).performClick();
        // The mail form's intent carries the last order's id (the newest) as "orderId".
        assertEquals(orderIds.get(1), mailForm(home).getIntent().getStringExtra("orderId"));
        start.pause().stop().destroy();
    }

    /** Contact us' order picker for one kind of question, and a tap on the older order. */
    private static Activity pickOlderOrderFromContactUs(String state) throws Exception {
        Intent picker = new Intent(RuntimeEnvironment.getApplication(), WDMyProjectsPurchasedActivity.class);
        // The picker gets the kind of question and "from_contact_us" as extras, which decide the
        // orders it lists and what a tap does.
        picker.putExtra("selectOrderstate", state);
        picker.putExtra("from_where", "from_contact_us");
        Activity orders = Robolectric.buildActivity(WDMyProjectsPurchasedActivity.class, picker).setup().get();
        ExpandableListView list = orderList(orders, 2);
        // The tap goes to the older order's first child row, found by its flat position.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        return orders;
    }

    /** The form, through the choice of mail or chat that the served live chat puts first. */
    private static FeedbackQuestionActivity mailForm(Activity from) {
        Activity entry = next(from, FeedbackInitScreenActivity.class);
        // The choice screen's mail icon leads to the mail form.
        entry.findViewById(R.id.iv_mail).performClick();
        return next(entry, FeedbackMailActivity.class);
    }
}
