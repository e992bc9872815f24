package com.zalrolix.wrenda.workflow.pages.designphotobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.freeprints.OrderManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDLocalBroadCastReceiver;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.LayoutMenu.WDSliderControl;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCircleBgColorButton;
import com.zalrolix.wrenda.workflow.pages.changelayout.LayoutPageProvider;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuViewButton;
import com.zalrolix.wrenda.workflow.pages.designphotobook.addremovepage.WDAddRemovePageActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.WDArrangePageActivity;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDSelectCoverActivity;
import com.zalrolix.wrenda.workflow.pages.changelayout.SelectLayoutViewGroup;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditEasierActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditTextActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.preview.WDPhotoBookPreviewActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.preview.WDWebPageView;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.home.PromoOverlayDialog;
import com.zalrolix.wrenda.workflow.pages.payment.SpinnerDatePicker;
import com.zalrolix.wrenda.workflow.pages.replacephoto.WDReplacePhotoActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectStyleActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrenda.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;
import com.zalrolix.wrenda.workflow.pages.upsell.WDHolidayGiftingPCUActivity;
import com.zalrolix.wrendait.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.server.StandInSetup;

/**
 * A new user's first book: from home, "Get started", two photos from the device, and the designer
 * shows the book with those photos on its pages; its Background menu opens and closes over the book's menu
 * and its colours paint the pages; a page's Layout shows the picker and the layouts in landscape;
 * the page editor's Replace, Crop and Caption change the page. The square book that Get started
 * offers too is priced, ordered and offered its post-purchase offer, a gift copy in a square size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewBookDesignTest {

    /** The device's media store: the images table the picker queries. */
    public static class MediaStoreProvider extends ContentProvider {
        static SQLiteDatabase db;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("images", projection, selection, args, null, null, order);
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A photo on the device: a file of one colour and its media store row. */
    private static void photo(int id, String name, int color) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        long time = 1700000000L + id;
        MediaStoreProvider.db.execSQL("insert into images values(?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{
                id, 11, "Camera", file.getPath(), "image/jpeg", name, time, time, time * 1000, 0,
                file.length(), 1200, 900});
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 15 s of real time: a loaded machine answers the app's background work late.
        for (long end = System.currentTimeMillis() + 15000; !done.call() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
    }

    private static int picked() {
        return PhotoBookManager.getInstance().getCurrentPhotoBook().getAllPhotoItems().size();
    }

    /** The photo grid of the picker's first tab (the device's photos). */
    private static ViewGroup grid(Activity picker) {
        return picker.findViewById(R.id.pager).findViewById(R.id.recycleview);
    }

    /** The colour in the middle of the spread's right page as it is drawn; 0 while there is none. */
    private static int middleOfRightPage(Activity designer) {
        View page = ((ViewGroup) designer.findViewById(R.id.page_right)).getChildAt(0);
        if (!(page instanceof WDPageView) || page.getWidth() == 0) {
            return 0;
        }
        Bitmap shown = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(shown));
        return shown.getPixel(page.getWidth() / 2, page.getHeight() / 2);
    }

    private static boolean isBlue(int color) {
        return Color.blue(color) > 200 && Color.red(color) < 50 && Color.green(color) < 50;
    }

    /** The red or the blue of the device's photos. */
    private static boolean isPhoto(int color) {
        return isBlue(color) || Color.red(color) > 200 && Color.blue(color) < 50 && Color.green(color) < 50;
    }

    private static void find(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The button of the designer's menu bar with this label. */
    private static View menuButton(Activity designer, String label) {
        List<View> buttons = new ArrayList<>();
        find(designer.getWindow().getDecorView(), WDMenuViewButton.class, buttons);
        for (View button : buttons) {
            if (label.equals(((TextView) button.findViewById(R.id.descText)).getText().toString())) {
                return button;
            }
        }
        throw new AssertionError("no menu button " + label);
    }

    /** From the launcher: Get started, two device photos, and the designer in landscape showing them. */
    private static ActivityController<WDDesignPhotoBookActivity> openDesigner() throws Exception {
        return openDesigner(false);
    }

    /** The same, the square or the rectangle book taken where Get started asks for the style. */
    private static ActivityController<WDDesignPhotoBookActivity> openDesigner(boolean square) throws Exception {
        ShadowStatFs.registerStats("/", 8 * 1024 * 1024, 4 * 1024 * 1024, 4 * 1024 * 1024);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_MEDIA_IMAGES");
        MediaStoreProvider.db = SQLiteDatabase.create(null);
        MediaStoreProvider.db.execSQL("create table images(_id integer primary key, bucket_id integer,"
                + " bucket_display_name text, _data text, mime_type text, _display_name text, date_added integer,"
                + " date_modified integer, datetaken integer, orientation integer, _size integer, width integer,"
                + " height integer)");
        photo(1, "red.jpg", Color.RED);
        photo(2, "blue.jpg", Color.BLUE);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        StandInSetup.startAndPointApp();
        SecurePreferenceManager.instance().putBoolean("welcome_done", true);
        app.getSharedPreferences("StartLicenseAcceptMark", Context.MODE_PRIVATE).edit().putBoolean("accept", true).commit();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity start = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The served promo overlay is closed first: home picks no photos while it is up.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof PromoOverlayDialog && dialog.isShowing()) {
                dialog.findViewById(R.id.image_close).performClick();
            }
        }
        // A picker an earlier test never stopped (as a device would) keeps its shown flag: put back.
        SelectPhotoPicker.resetIsShown();
        // The tap on "Get started" goes to it, or with no book saved yet to the start area round it.
        View getStarted = start.findViewById(R.id.getStarted);
        (getStarted.hasOnClickListeners() ? getStarted : start.findViewById(R.id.startinfo)).performClick();
        await(() -> shadowOf(start).peekNextStartedActivity() != null);
        Intent pickerIntent = shadowOf(start).getNextStartedActivity();
        assertEquals(SelectPhotoActivity.class.getName(), pickerIntent.getComponent().getClassName());
        // The device's photos: the Camera album, then its two photos.
        Activity picker = Robolectric.buildActivity(SelectPhotoActivity.class, pickerIntent).setup().get();
        await(() -> grid(picker).getChildCount() > 0);
        grid(picker).getChildAt(0).performClick();
        await(() -> grid(picker).getChildCount() == 2 && grid(picker).getChildAt(0).findViewById(R.id.photoThumb) != null);
        // A tap the grid takes while it still binds the previous one is lost, as on a device: tap again.
        for (int tries = 0; tries < 10 && picked() < 2; tries++) {
            final int before = picked();
            grid(picker).getChildAt(before).performClick();
            await(() -> picked() > before);
        }
        assertEquals(2, PhotoBookManager.getInstance().getCurrentPhotoBook().getAllPhotoItems().size());
        // Next, and the picker asks in which order the photos go in: as they were picked.
        picker.findViewById(R.string.navigate_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The served square book switch is on: the book's style is asked.
        await(() -> shadowOf(start).peekNextStartedActivity() != null);
        Activity style = Robolectric.buildActivity(SelectStyleActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        style.findViewById(square ? R.id.style_square : R.id.style_rectangle).performClick();
        Intent designIntent = shadowOf(style).getNextStartedActivity();
        assertEquals(WDDesignPhotoBookActivity.class.getName(), designIntent.getComponent().getClassName());

        // The user turns the phone to see the spread; it opens on the first inside spread, whose
        // right page is page 1 with the first photo picked (the newest, blue), not hidden by the
        // page's frame.
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<WDDesignPhotoBookActivity> designer =
                Robolectric.buildActivity(WDDesignPhotoBookActivity.class, designIntent).setup();
        await(() -> isBlue(middleOfRightPage(designer.get())));
        return designer;
    }

    /** Closes the designer and puts back the book, the welcome and the terms. */
    private static void close(ActivityController<WDDesignPhotoBookActivity> designer) {
        designer.pause().stop().destroy();
        PhotoBookManager.getInstance().deleteCurrentPhotoBook();
        SecurePreferenceManager.instance().remove("welcome_done");
        RuntimeEnvironment.getApplication().getSharedPreferences("StartLicenseAcceptMark", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /** A finger's short tap in the middle of a view. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void getStartedWithTwoDevicePhotosShowsThemInTheDesigner() throws Exception {
        ActivityController<WDDesignPhotoBookActivity> designer = openDesigner();
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        assertEquals(1, book.getPage(2).getAllPhotoItems().size());
        assertEquals(1, book.getPage(3).getAllPhotoItems().size());
        int middle = middleOfRightPage(designer.get());
        assertTrue(Integer.toHexString(middle), isBlue(middle));

        // Background in the book's menu opens its colours over the book's menu; back (once the
        // first-run tutorial over the book is closed, by back too) closes them and brings the
        // book's menu back.
        designer.get().onBackPressed();
        menuButton(designer.get(), "Background").findViewById(R.id.mainButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(designer.get().isBackgroundColorMenuPresent());
        designer.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(!designer.get().isBackgroundColorMenuPresent());
        assertTrue(menuButton(designer.get(), "Background").isShown());

        // Background lists the served colours; picking one paints the pages with it.
        menuButton(designer.get(), "Background").findViewById(R.id.mainButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<View> colours = new ArrayList<>();
        find(designer.get().getWindow().getDecorView(), WDCircleBgColorButton.class, colours);
        assertEquals(8, colours.size());
        colours.get(2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("#0c2f59", book.getBookBg().getColorName());
        View rightPage = ((ViewGroup) designer.get().findViewById(R.id.page_right)).getChildAt(0);
        Bitmap drawn = Bitmap.createBitmap(rightPage.getWidth(), rightPage.getHeight(), Bitmap.Config.ARGB_8888);
        rightPage.draw(new Canvas(drawn));
        assertEquals(Color.parseColor("#0c2f59"), drawn.getPixel(rightPage.getWidth() / 2, 4));
        designer.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // A tap on the right page opens its editor; its Layout opens Change layout, which in
        // landscape shows the picker under the layout strip; a second photo picked there (it is on
        // another page: the picker asks, the user says yes) lists the layouts, sized to the strip.
        int[] at = new int[2];
        rightPage.getLocationInWindow(at);
        float x = at[0] + rightPage.getWidth() / 2f, y = at[1] + rightPage.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        designer.get().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        designer.get().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        menuButton(designer.get(), "Layout").findViewById(R.id.mainButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent layoutIntent = shadowOf(designer.get()).getNextStartedActivity();
        assertEquals(WDChangeLayoutActivity.class.getName(), layoutIntent.getComponent().getClassName());
        Activity changeLayout = Robolectric.buildActivity(WDChangeLayoutActivity.class, layoutIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View photos = changeLayout.findViewById(R.id.container_select_photo);
        assertTrue(photos.isShown() && photos.getHeight() > 0);
        await(() -> grid(changeLayout).getChildCount() > 0);
        grid(changeLayout).getChildAt(0).performClick();
        await(() -> grid(changeLayout).getChildCount() == 2 && grid(changeLayout).getChildAt(0).findViewById(R.id.photoThumb) != null);
        List<?> onPage = LayoutPageProvider.instance().getSelectedWDPhotoList();
        for (int tries = 0; tries < 10 && onPage.size() < 2; tries++) {
            grid(changeLayout).getChildAt(1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog asked = ShadowDialog.getLatestDialog();
            if (asked instanceof AlertDialog && asked.isShowing()) {
                ((AlertDialog) asked).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            await(() -> onPage.size() == 2);
        }
        ViewGroup layouts = changeLayout.findViewById(R.id.recycler_view);
        assertTrue(layouts.isShown() && layouts.getChildCount() > 0);
        View firstLayout = layouts.getChildAt(0).findViewById(R.id.item_pageview);
        assertTrue(firstLayout.getHeight() > 0 && firstLayout.getHeight() <= layouts.getHeight());
        changeLayout.onBackPressed();

        close(designer);
    }

    /** The page editor's view of this page of the book. */
    private static WDPageView editorPage(Activity designer, WDPage page) {
        List<View> pages = new ArrayList<>();
        find(designer.findViewById(R.id.container_edit_page), WDPageView.class, pages);
        for (View view : pages) {
            if (((WDPageView) view).getWDPage() == page) {
                return (WDPageView) view;
            }
        }
        throw new AssertionError("the editor shows no page " + page);
    }

    /** The colour the window shows in the middle of this view. */
    private static int onScreen(Activity activity, View view) {
        View window = activity.getWindow().getDecorView();
        Bitmap shown = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shown));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return shown.getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
    }

    /** A screen the designer started for a result closes, and the designer hears its result. */
    private static void returnTo(Activity designer, ShadowActivity.IntentForResult started, Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(designer).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * In the page editor a tap on a filled slot shows the photo's menu; its Replace swaps in
     * another device photo, Crop zooms the slot's photo, and Caption's text shows under it, each
     * kept on the book's page that the editor shows.
     */
    @Test
    public void replaceCropAndCaptionInThePageEditorAreKeptOnThePage() throws Exception {
        ActivityController<WDDesignPhotoBookActivity> designer = openDesigner();
        WDDesignPhotoBookActivity activity = designer.get();
        activity.onBackPressed();
        tap(activity.findViewById(R.id.page_right));
        assertTrue(activity.isEditFragmentShown());
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        String slot = book.getPage(2).getAllPhotos().get(0).getSlotName();
        assertTrue(isBlue(onScreen(activity, editorPage(activity, book.getPage(2)))));
        tap(editorPage(activity, book.getPage(2)));

        // Replace: the slot's blue photo gives way to the red one, which page 3 holds too (the
        // picker asks, the user says yes).
        menuButton(activity, "Replace").findViewById(R.id.mainButton).performClick();
        ShadowActivity.IntentForResult replaceIntent = shadowOf(activity).getNextStartedActivityForResult();
        Activity replace = Robolectric.buildActivity(WDReplacePhotoActivity.class, replaceIntent.intent).setup().get();
        await(() -> grid(replace).getChildCount() > 0);
        grid(replace).getChildAt(0).performClick();
        await(() -> grid(replace).getChildCount() == 2 && grid(replace).getChildAt(0).findViewById(R.id.photoThumb) != null);
        for (int tries = 0; tries < 10 && !replace.isFinishing(); tries++) {
            grid(replace).getChildAt(1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog asked = ShadowDialog.getLatestDialog();
            if (asked instanceof AlertDialog && asked.isShowing()) {
                ((AlertDialog) asked).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            await(replace::isFinishing);
        }
        returnTo(activity, replaceIntent, replace);
        assertEquals(book.getPage(3).getAllPhotos().get(0).getItemID(), book.getPage(2).getPhoto(slot).getItemID());
        assertTrue(Color.red(onScreen(activity, editorPage(activity, book.getPage(2)))) > 200);

        // Crop (the edit menu's, after Done on the photo's menu): a double tap zooms the photo.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        // Done left the photo's menu: a tap on the photo, drawn again, opens it again.
        await(() -> Color.red(onScreen(activity, editorPage(activity, book.getPage(2)))) > 200);
        // The editor takes a tap only when its up comes within 250 ms of real time after its down;
        // a loaded machine can take longer between the two dispatches, so tap again until it shows.
        for (int tries = 0; tries < 5 && !menuButton(activity, "Replace").isShown(); tries++) {
            tap(editorPage(activity, book.getPage(2)));
            await(() -> menuButton(activity, "Replace").isShown());
        }
        assertTrue("the photo's menu did not open again", menuButton(activity, "Replace").isShown());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        menuButton(activity, "Crop").findViewById(R.id.mainButton).performClick();
        ShadowActivity.IntentForResult cropIntent = shadowOf(activity).getNextStartedActivityForResult();
        Activity crop = Robolectric.buildActivity(WDEditEasierActivity.class, cropIntent.intent).setup().get();
        ImageTouchView photo = crop.getWindow().getDecorView().findViewWithTag(slot);
        await(() -> photo.getMaskHelper() != null);
        long now = SystemClock.uptimeMillis();
        for (long at : new long[]{now, now + 120}) {
            photo.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, 70, 0));
            photo.dispatchTouchEvent(MotionEvent.obtain(at, at + 40, MotionEvent.ACTION_UP, 100, 70, 0));
        }
        shadowOf(crop).clickMenuItem(android.R.id.home);
        returnTo(activity, cropIntent, crop);
        assertEquals(3f, book.getPage(2).getPhoto(slot).getEditInfo().zoom, 0.01f);

        // Caption: the layout has a caption slot, so Caption is offered; the text typed shows on the page.
        menuButton(activity, "Caption").findViewById(R.id.mainButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult textIntent = shadowOf(activity).getNextStartedActivityForResult();
        Activity text = Robolectric.buildActivity(WDEditTextActivity.class, textIntent.intent).setup().get();
        List<View> fields = new ArrayList<>();
        find(text.findViewById(R.id.edit_text_container), EditText.class, fields);
        ((EditText) fields.get(0)).setText("Our first day");
        shadowOf(text).clickMenuItem(R.string.orderconfirm_done);
        returnTo(activity, textIntent, text);
        assertEquals("Our first day", book.getPage(2).getAllCaptions().get(0).getContent());
        TextView caption = editorPage(activity, book.getPage(2)).getDefaultOneCaptionEditView();
        assertTrue(caption.isShown() && "Our first day".equals(caption.getText().toString()));
        close(designer);
    }

    /** The designer's Preview opens the book's preview, which shows the book's pages. */
    @Test
    public void previewShowsTheBook() throws Exception {
        ActivityController<WDDesignPhotoBookActivity> designer = openDesigner();
        designer.get().onBackPressed();
        designer.get().findViewById(R.id.button_magnifer).performClick();
        Intent previewIntent = shadowOf(designer.get()).getNextStartedActivity();
        assertEquals(WDPhotoBookPreviewActivity.class.getName(), previewIntent.getComponent().getClassName());
        Activity preview = Robolectric.buildActivity(WDPhotoBookPreviewActivity.class, previewIntent).setup().get();
        List<View> pages = new ArrayList<>();
        await(() -> {
            pages.clear();
            find(preview.getWindow().getDecorView(), WDPageView.class, pages);
            return !pages.isEmpty();
        });
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        for (View page : pages) {
            assertEquals(book.getUUID(), ((WDPageView) page).getWDPage().getParent().getUUID());
        }
        close(designer);
    }

    /**
     * A web preview page view set up again for the front cover shows the cover's overlay, no page
     * border; set up again for an inside cover it shows only its plain background.
     */
    @Test
    public void aWebPreviewPageReusedForTheCoverTakesTheCoversOverlay() {
        Context context = RuntimeEnvironment.getApplication();
        WDWebPageView page = new WDWebPageView(context);
        page.init(null, 2, 10, 300, 400, null);
        page.init(null, 0, 10, 300, 400, null);
        // its children: the page image, the front overlay, the border
        assertSame(context.getDrawable(R.drawable.page_cover_front).getConstantState(),
                page.getChildAt(1).getBackground().getConstantState());
        assertNull(page.getChildAt(2).getBackground());
        page.init(null, 1, 10, 300, 400, null);
        assertEquals(0, page.getChildCount());
    }

    /** The layout menu's photo count slider, made in code with a style, shows one set of arrows and label. */
    @Test
    public void aSliderMadeWithAStyleShowsOneSetOfArrows() {
        WDSliderControl slider = new WDSliderControl(RuntimeEnvironment.getApplication(), null, 0);
        assertEquals(1, slider.getChildCount());
    }

    /**
     * A web preview page view set up again for another page while its first page's image is still
     * loading keeps the second page's image.
     */
    @Test
    public void aWebPreviewPageReusedWhileLoadingKeepsItsNewPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File first = new File(context.getCacheDir(), "first.png");
        Bitmap red = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(first)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The second page's image is in memory already, so it shows at once.
        Bitmap second = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        ImageLoader.getInstance().getMemoryCache().put(MemoryCacheUtils.generateKey("file:///second.png", new ImageSize(300, 400)), second);
        WDWebPageView page = new WDWebPageView(context);
        page.init("file://" + first.getPath(), 2, 10, 300, 400, null);
        page.init("file:///second.png", 3, 10, 300, 400, null);
        await(() -> ImageLoader.getInstance().getMemoryCache().get(MemoryCacheUtils.generateKey("file://" + first.getPath(), new ImageSize(300, 400))) != null);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(second, ((BitmapDrawable) page.getPageImageView().getDrawable()).getBitmap());
    }

    /** A finger held on a point of a grid, moved slowly to another point, then lifted. */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        for (int step = 1; step <= 10; step++) {
            float x = fromX + (toX - fromX) * step / 10, y = fromY + (toY - fromY) * step / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 800 + step * 300, MotionEvent.ACTION_MOVE, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 4200, MotionEvent.ACTION_UP, toX, toY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The designer's own controls: a swipe back to the front cover and a tap on it pick a cover
     * photo and another cover layout, the photo shown in the page editor and in Arrange; Arrange
     * moves a page and the book keeps the move; Add page adds a page at the end (its photo picker
     * skipped) and Delete page takes one out.
     */
    @Test
    public void coverArrangeAddAndDeletePagesFromTheDesignersControls() throws Exception {
        ActivityController<WDDesignPhotoBookActivity> designer = openDesigner();
        WDDesignPhotoBookActivity activity = designer.get();
        activity.onBackPressed();
        shadowOf(activity).clearNextStartedActivities();
        // Pickers and photo screens of earlier tests are never finished here, as they are on a
        // device, so the picker's shown flag and its updater are put back as no screen holds them.
        SelectPhotoPicker.resetIsShown();
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);

        // A swipe from the left page toward the spine turns back to the front cover.
        View left = activity.findViewById(R.id.page_left);
        int[] at = new int[2];
        left.getLocationInWindow(at);
        View window = activity.getWindow().getDecorView();
        float y = at[1] + left.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + left.getWidth() * 0.15f, y, 0));
        for (int step = 1; step <= 5; step++) {
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, at[0] + left.getWidth() * (0.15f + step * 0.3f), y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 110, MotionEvent.ACTION_UP, at[0] + left.getWidth() * 1.6f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        WDPageView shown = (WDPageView) ((ViewGroup) activity.findViewById(R.id.page_right)).getChildAt(0);
        assertEquals(WDPage.PageType.CoverFront, shown.getPageType());
        // Turning the phone upright and back keeps the designer on the cover: it takes the turn itself.
        for (String turn : new String[]{"+port", "+land"}) {
            RuntimeEnvironment.setQualifiers(turn);
            designer.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertSame(activity, designer.get());
        shown = (WDPageView) ((ViewGroup) activity.findViewById(R.id.page_right)).getChildAt(0);
        assertEquals(WDPage.PageType.CoverFront, shown.getPageType());

        // A tap on the empty cover opens the picker; the photo picked there opens the cover
        // layouts, and the other layout chosen there goes on the cover with the photo.
        String before = PhotoBookManager.getInstance().getCurrentPhotoBook().getPageCoverFront().getLayoutTemplate().getTemplateUID();
        tap(activity.findViewById(R.id.page_right));
        Activity picker = Robolectric.buildActivity(SelectPhotoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        await(() -> grid(picker).getChildCount() > 0);
        grid(picker).getChildAt(0).performClick();
        await(() -> grid(picker).getChildCount() == 2 && grid(picker).getChildAt(0).findViewById(R.id.photoThumb) != null);
        // A tap the grid takes while it still binds is lost, as on a device: tap again.
        for (int tries = 0; tries < 5 && shadowOf(activity).peekNextStartedActivity() == null; tries++) {
            grid(picker).getChildAt(1).performClick();
            await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        }
        Intent coverLayouts = shadowOf(activity).getNextStartedActivity();
        Activity covers = Robolectric.buildActivity(WDSelectCoverActivity.class, coverLayouts).setup().get();
        List<View> cells = new ArrayList<>();
        // Both cover layouts laid out in the grid.
        await(() -> {
            cells.clear();
            find(covers.getWindow().getDecorView(), SelectLayoutViewGroup.class, cells);
            return cells.size() > 1;
        });
        String chosen = null;
        for (View cell : cells) {
            List<View> cellPage = new ArrayList<>();
            find(cell, WDPageView.class, cellPage);
            String layout = ((WDPageView) cellPage.get(0)).getWDPage().getLayoutTemplate().getTemplateUID();
            if (chosen == null && !layout.equals(before)) {
                chosen = layout;
                cell.performClick();
            }
        }
        assertTrue(chosen != null && shadowOf(covers).getResultIntent() != null);
        shadowOf(activity).receiveResult(coverLayouts, shadowOf(covers).getResultCode(), shadowOf(covers).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        WDPage front = PhotoBookManager.getInstance().getCurrentPhotoBook().getPageCoverFront();
        assertEquals(chosen, front.getLayoutTemplate().getTemplateUID());
        assertEquals(1, front.getAllPhotos().size());
        assertTrue(activity.isEditFragmentShown());
        // The cover board's art lies open over the cover: its photo shows in the page editor.
        await(() -> isPhoto(onScreen(activity, editorPage(activity, front))));
        assertTrue(isPhoto(onScreen(activity, editorPage(activity, front))));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Arrange: page 2 held and dragged onto page 5 moves there, and the designer is told.
        menuButton(activity, "Arrange").findViewById(R.id.mainButton).performClick();
        Intent arrangeIntent = shadowOf(activity).getNextStartedActivity();
        ActivityController<WDArrangePageActivity> arranging = Robolectric.buildActivity(WDArrangePageActivity.class, arrangeIntent).setup();
        ViewGroup pages = arranging.get().findViewById(R.id.grid_pages);
        await(() -> pages.getChildCount() > 6);
        // Its front cover cell shows the cover's photo too.
        List<View> cellPages = new ArrayList<>();
        find(pages, WDPageView.class, cellPages);
        View frontCell = cellPages.stream().filter(page -> ((WDPageView) page).getWDPage() == front).findFirst().get();
        await(() -> isPhoto(onScreen(arranging.get(), frontCell)));
        assertTrue(isPhoto(onScreen(arranging.get(), frontCell)));
        View from = pages.getChildAt(3), to = pages.getChildAt(6);
        WDPage moved = PhotoBookManager.getInstance().getCurrentPhotoBook().getPage(2);
        drag(pages, from.getLeft() + from.getWidth() / 2f, from.getTop() + from.getHeight() / 2f,
                to.getLeft() + to.getWidth() / 2f, to.getTop() + to.getHeight() / 2f);
        arranging.get().onBackPressed();
        assertTrue(shadowOf(arranging.get()).getResultIntent().getBooleanExtra("isOrderChanged", false));
        shadowOf(activity).receiveResult(arrangeIntent, shadowOf(arranging.get()).getResultCode(), shadowOf(arranging.get()).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        assertTrue(book.getPage(5) == moved);

        // Add page: the sheet's Next opens the picker, whose Skip adds one page at the end, and the
        // designer turns to the spread whose right page it is.
        int count = book.getInternalPageCount();
        menuButton(activity, "Add page").findViewById(R.id.mainButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AddPagesDialog"))
                .getDialog().findViewById(R.id.TextView_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity addPicker = Robolectric.buildActivity(SelectPhotoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        addPicker.findViewById(R.string.TXT_SKIP).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(count + 1, book.getInternalPageCount());
        WDPageView turnedTo = (WDPageView) ((ViewGroup) activity.findViewById(R.id.page_right)).getChildAt(0);
        assertSame(book.getPage(count + 2), turnedTo.getWDPage());

        // Delete page: a page's delete button in the page grid, then Save, takes it out.
        menuButton(activity, "Delete page").findViewById(R.id.mainButton).performClick();
        Intent deleteIntent = shadowOf(activity).getNextStartedActivity();
        ActivityController<WDAddRemovePageActivity> deleting = Robolectric.buildActivity(WDAddRemovePageActivity.class, deleteIntent).setup();
        android.widget.AdapterView<?> grid = deleting.get().findViewById(R.id.grid_pages);
        await(() -> grid.getChildCount() > 3);
        int child = grid.getChildCount() - 1;
        while (grid.getChildAt(child).findViewById(R.id.button_addordeletepage).getVisibility() != View.VISIBLE) {
            child--;
        }
        WDPage deleted = book.getPage(grid.getFirstVisiblePosition() + child - 1);
        grid.getChildAt(child).findViewById(R.id.button_addordeletepage).performClick();
        deleting.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity).receiveResult(deleteIntent, shadowOf(deleting.get()).getResultCode(), shadowOf(deleting.get()).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(count, PhotoBookManager.getInstance().getCurrentPhotoBook().getInternalPageCount());
        assertEquals(-1, PhotoBookManager.getInstance().getCurrentPhotoBook().getAllPages().indexOf(deleted));
        close(designer);
    }

    /** The screen that from started next, built and resumed, once it has started one (up to 60 s). */
    private static Activity next(Activity from) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; shadowOf(from).peekNextStartedActivity() == null
                && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        Intent started = shadowOf(from).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                .asSubclass(Activity.class), started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * The square book Get started offers (the served switch is on): designed with the photos, its
     * Checkout offers the square sizes, and a new user signs up, gives the address, sees the first,
     * 6x6, priced in the basket, pays, and the 6x6 book's post-purchase offer opens: a square gift.
     */
    @Test
    public void getStartedOffersTheSquareBookWhichIsPricedOrderedAndOffered() throws Exception {
        ActivityController<WDDesignPhotoBookActivity> designer = openDesigner(true);
        WDDesignPhotoBookActivity activity = designer.get();
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        assertTrue(book.isSquare());
        activity.onBackPressed();
        // Its reminder, as leaving the designer sets it, is cleared when the book is ordered.
        WDLocalBroadCastReceiver.setReminder(activity, true);
        // Checkout; the cover has no photo, and the user goes on without one.
        shadowOf(activity).clickMenuItem(R.string.TXT_CHECKOUT);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Activity sizes = next(activity);
        sizes.findViewById(R.id.btn_continue).performClick();

        Activity signUp = next(sizes);
        ((EditText) signUp.findViewById(R.id.edtFirstname)).setText("Ann");
        ((EditText) signUp.findViewById(R.id.edtLastname)).setText("Lee");
        ((EditText) signUp.findViewById(R.id.edtEmail)).setText("square" + System.nanoTime() + "@example.com");
        ((EditText) signUp.findViewById(R.id.edtPassword)).setText("secret1");
        shadowOf(signUp).clickMenuItem(R.id.navigate_next);
        Activity address = next(signUp);
        ((EditText) address.findViewById(R.id.shippingaddress_address1)).setText("Via Roma");
        ((EditText) address.findViewById(R.id.shippingaddress_numerocivico)).setText("1");
        ((EditText) address.findViewById(R.id.shippingaddress_city)).setText("Roma");
        ((EditText) address.findViewById(R.id.shippingaddress_zipcode)).setText("00184");
        ((Spinner) address.findViewById(R.id.shippingaddress_state_spinner)).setSelection(1);
        ((Spinner) address.findViewById(R.id.shippingaddress_howknowus_spinner)).setSelection(1);
        shadowOf(address).clickMenuItem(R.string.navigate_next);

        // The basket prices the book as the 6x6 softcover; it opens after the upload screen when
        // the photos have not gone up yet (a loaded machine).
        Activity basket = next(address);
        if (basket instanceof FBYUploadingProgressActivity) {
            basket = next(basket);
        }
        assertEquals(WDShoppingBasketActivity.class, basket.getClass());
        LinearLayout rows = basket.findViewById(R.id.basket_books);
        await(() -> rows.getChildCount() > 0 && ((TextView) ((LinearLayout) rows.getChildAt(0)).getChildAt(0))
                .getText().toString().contains("6x6 Softcover  x1"));
        assertTrue(((TextView) ((LinearLayout) rows.getChildAt(0)).getChildAt(0)).getText().toString().contains("6x6 Softcover  x1"));
        basket.findViewById(R.id.btnContinue).performClick();
        Activity payment = next(basket);
        ((EditText) payment.findViewById(R.id.edtCreditCartNumber)).setText("TEST");
        ((SpinnerDatePicker) payment.findViewById(R.id.payment_btnShowDatePicker)).setSpinnerDate("12/2030");
        ((EditText) payment.findViewById(R.id.payment_cvv_edt)).setText("123");
        StandInSetup.server().acceptPaymentsForTest(true);
        try {
            payment.findViewById(R.id.btnCreditCardPay).performClick();
            Activity gift = next(payment);
            assertEquals(WDHolidayGiftingPCUActivity.class, gift.getClass());
            assertNull(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
            // Its banner names the cheapest square copy with tax, the gift comes in the square
            // sizes, and its cart holds and charges the chosen copy alone.
            assertTrue(URLDecoder.decode(UpsellManager.getInstance().getProductInfo().getBannerUrl(), "UTF-8").contains("15,85"));
            gift.findViewById(R.id.button_personalize).performClick();
            Activity copies = next(gift);
            ViewGroup row = (ViewGroup) ((ViewGroup) copies.findViewById(R.id.more_size_books)).getChildAt(0);
            assertEquals("6x6 Softcover", ((TextView) row.getChildAt(0)).getText().toString());
            row.getChildAt(3).performClick();
            copies.findViewById(R.id.btnContinue).performClick();
            TextView subtotal = next(copies).findViewById(R.id.lblSubtotal);
            await(() -> subtotal.getText().toString().startsWith("12,99"));
            assertEquals("12,99 €", subtotal.getText().toString());
        } finally {
            StandInSetup.server().acceptPaymentsForTest(false);
            UpsellManager.getInstance().leaveUpsellMode();
            UpsellManager.getInstance().setProduct(null, null);
            OrderManager.getInstance().getOrderInfoList().clear();
            OrderManager.getInstance().getShippingAddress().clear();
            PBCart.getInstance().clearBookItems();
            Account.logoutByUser();
            close(designer);
        }
    }
}
