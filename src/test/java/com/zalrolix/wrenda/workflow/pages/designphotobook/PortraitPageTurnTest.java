/*
 * Drives the app from launch to the designer, the way a user would: it fills an in-memory media
 * store with two photos, passes the welcome and license screens, picks both photos, chooses the
 * rectangle style, and then sends raw touches to the page-turn view. Each step hands its started
 * Intent to the next Activity built by Robolectric, and the await helper runs the main looper
 * until asynchronous loading has finished. The test sets static and shared state (the provider's
 * database, preferences, the current book) and clears it at the end.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.home.PromoOverlayDialog;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectStyleActivity;
import com.zalrolix.wrendait.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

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
 * The designer held upright, where the page-turn view is what the finger meets: a tap on the page
 * opens the page editor, a swipe across it turns to the next spread and a swipe back turns back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortraitPageTurnTest {

    /** The device's media store: the images table the picker queries. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; the test creates the database
         * before any query arrives and shares it with photo().
         */
        static SQLiteDatabase db;

        public boolean onCreate() {
            return true;
        }

        /**
         * Every query, whatever its uri, goes to the images table, so the picker always sees the
         * rows photo() inserted.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("images", projection, selection, args, null, null, order);
        }

        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are ignored: the test only needs the picker to read.
         */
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
        // Sits under the external storage directory in DCIM/Camera, the path stored in the _data
        // column, so the picker can open the file the row points to.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Offset by id so each photo has its own timestamps, and photo 2 is newer than photo 1.
        // datetaken is stored in milliseconds, hence time * 1000.
        long time = 1700000000L + id;
        // The values follow the column order of the create table statement: id, bucket 11 named
        // Camera, path, mime type, name, three times, orientation 0, file size, then 1200 by 900.
        MediaStoreProvider.db.execSQL("insert into images values(?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{
                id, 11, "Camera", file.getPath(), "image/jpeg", name, time, time, time * 1000, 0,
                file.length(), 1200, 900});
    }

    /**
     * Polls up to 100 times. Each round advances the main looper by 100 ms and sleeps 25 ms of
     * real time, so background threads can post their results. It returns without failing when the
     * time runs out, so callers assert on their own afterwards.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
    }

    private static int picked() {
        // Every photo picked is added to the current book, so this count is the number of photos
        // picked so far.
        return PhotoBookManager.getInstance().getCurrentPhotoBook().getAllPhotoItems().size();
    }

    /** The photo grid of the picker's first tab (the device's photos). */
    private static ViewGroup grid(Activity picker) {
        return picker.findViewById(R.id.pager).findViewById(R.id.recycleview);
    }

    /** The page index of the spread's right page as the designer shows it. */
    private static int rightPage(Activity designer) {
        // Reads the index from the first child of the right page container, cast to WDPageView.
        return ((WDPageView) ((ViewGroup) designer.findViewById(R.id.page_right)).getChildAt(0)).getPageIndex();
    }

    private static void touch(View view, long downTime, long time, int action, float x, float y) {
        // Both calls of a gesture share one downTime, which ties the events together; the
        // metaState is 0. The event is recycled once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void inPortraitATapOpensThePageAndASwipeTurnsIt() throws Exception {
        // Registers a large amount of free space for "/" so storage checks on the way do not stop
        // the flow.
        ShadowStatFs.registerStats("/", 8 * 1024 * 1024, 4 * 1024 * 1024, 4 * 1024 * 1024);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // Grants both the older storage permissions and READ_MEDIA_IMAGES, so the picker can read
        // photos whichever of them it asks for.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_MEDIA_IMAGES");
        // Passing null creates an in-memory database, which is gone when the test ends.
        MediaStoreProvider.db = SQLiteDatabase.create(null);
        MediaStoreProvider.db.execSQL("create table images(_id integer primary key, bucket_id integer,"
                + " bucket_display_name text, _data text, mime_type text, _display_name text, date_added integer,"
                + " date_modified integer, datetaken integer, orientation integer, _size integer, width integer,"
                + " height integer)");
        photo(1, "red.jpg", Color.RED);
        photo(2, "blue.jpg", Color.BLUE);
        // Registered under the "media" authority, the one MediaStore uris use, and only after the
        // photos are in place.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        StandInSetup.startAndPointApp();
        // Both marks are set so that launch goes straight to the start screen and skips the
        // welcome and license screens.
        SecurePreferenceManager.instance().putBoolean("welcome_done", true);
        app.getSharedPreferences("StartLicenseAcceptMark", Context.MODE_PRIVATE).edit().putBoolean("accept", true).commit();

        // Resolves the launcher activity from the manifest, so the test starts where the app
        // itself starts.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity start = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Gives the start screen five seconds of looper time to load what it shows, the promo
        // overlay included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The served promo overlay is closed first: home picks no photos while it is up.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof PromoOverlayDialog && dialog.isShowing()) {
                dialog.findViewById(R.id.image_close).performClick();
            }
        }
        // The tap on "Get started" goes to it, or with no book saved yet to the start area round it.
        View getStarted = start.findViewById(R.id.getStarted);
        (getStarted.hasOnClickListeners() ? getStarted : start.findViewById(R.id.startinfo)).performClick();
        // peek leaves the Intent queued; the next line takes it with getNextStartedActivity.
        await(() -> shadowOf(start).peekNextStartedActivity() != null);
        Intent pickerIntent = shadowOf(start).getNextStartedActivity();
        assertEquals(SelectPhotoActivity.class.getName(), pickerIntent.getComponent().getClassName());
        // The device's photos: the Camera album, then its two photos.
        Activity picker = Robolectric.buildActivity(SelectPhotoActivity.class, pickerIntent).setup().get();
        // The first grid shows albums; the click on the only one, Camera, replaces them with its
        // two photos.
        await(() -> grid(picker).getChildCount() > 0);
        grid(picker).getChildAt(0).performClick();
        await(() -> grid(picker).getChildCount() == 2 && grid(picker).getChildAt(0).findViewById(R.id.photoThumb) != null);
        // A tap the grid takes while it still binds the previous one is lost, as on a device: tap again.
        for (int tries = 0; tries < 10 && picked() < 2; tries++) {
            // Clicks the child at the index of the number already picked, so every try goes for
            // the next unpicked photo: 0, then 1.
            final int before = picked();
            grid(picker).getChildAt(before).performClick();
            await(() -> picked() > before);
        }
        assertEquals(2, PhotoBookManager.getInstance().getCurrentPhotoBook().getAllPhotoItems().size());
        // Next, and the picker asks in which order the photos go in: as they were picked.
        picker.findViewById(R.string.navigate_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The served square book switch is on: the book's style is asked, and the rectangle taken.
        await(() -> shadowOf(start).peekNextStartedActivity() != null);
        Activity style = Robolectric.buildActivity(SelectStyleActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        style.findViewById(R.id.style_rectangle).performClick();
        // The rectangle choice starts the designer, and its Intent is taken to build the designer.
        Intent designIntent = shadowOf(style).getNextStartedActivity();
        assertEquals(WDDesignPhotoBookActivity.class.getName(), designIntent.getComponent().getClassName());

        ActivityController<WDDesignPhotoBookActivity> designer =
                Robolectric.buildActivity(WDDesignPhotoBookActivity.class, designIntent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View curl = designer.get().findViewById(R.id.curl);
        // The first spread's right page is page 2.
        assertEquals(2, rightPage(designer.get()));

        // A tap in the middle of the page shown opens it in the page editor.
        float x = curl.getWidth() / 2f;
        float y = curl.getHeight() / 2f;
        // Down and up at one point, 50 ms apart and with no move between them, make a tap rather
        // than a drag.
        long now = SystemClock.uptimeMillis();
        touch(curl, now, now, MotionEvent.ACTION_DOWN, x, y);
        touch(curl, now, now + 50, MotionEvent.ACTION_UP, x, y);
        View editor = designer.get().findViewById(R.id.container_edit_page);
        await(() -> editor.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, editor.getVisibility());
        // Back closes the page editor and leaves the designer on the same spread.
        designer.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, editor.getVisibility());

        // A swipe from the page's outer edge toward the spine turns to the next spread.
        now = SystemClock.uptimeMillis();
        // Five moves of 0.14 of the width take the finger from 0.85 through 0.71, 0.57, 0.43, 0.29
        // to 0.15, where it lifts at 110 ms.
        touch(curl, now, now, MotionEvent.ACTION_DOWN, curl.getWidth() * 0.85f, y);
        for (int step = 1; step <= 5; step++) {
            touch(curl, now, now + step * 20, MotionEvent.ACTION_MOVE, curl.getWidth() * (0.85f - step * 0.14f), y);
        }
        touch(curl, now, now + 110, MotionEvent.ACTION_UP, curl.getWidth() * 0.15f, y);
        // One spread forward is two pages, so the right page goes from 2 to 4.
        await(() -> rightPage(designer.get()) == 4);
        assertEquals(4, rightPage(designer.get()));

        // A swipe back, from the page's middle to its outer edge, turns back to the spread before.
        now = SystemClock.uptimeMillis();
        // Moves of 0.12 take the finger from 0.3 through 0.42, 0.54, 0.66 and 0.78 to 0.9, in the
        // direction opposite the forward swipe.
        touch(curl, now, now, MotionEvent.ACTION_DOWN, curl.getWidth() * 0.3f, y);
        for (int step = 1; step <= 5; step++) {
            touch(curl, now, now + step * 20, MotionEvent.ACTION_MOVE, curl.getWidth() * (0.3f + step * 0.12f), y);
        }
        touch(curl, now, now + 110, MotionEvent.ACTION_UP, curl.getWidth() * 0.9f, y);
        await(() -> rightPage(designer.get()) == 2);
        assertEquals(2, rightPage(designer.get()));

        // Clears the book and the marks left in shared storage so that later tests start from a
        // fresh install.
        designer.pause().stop().destroy();
        PhotoBookManager.getInstance().deleteCurrentPhotoBook();
        SecurePreferenceManager.instance().remove("welcome_done");
        app.getSharedPreferences("StartLicenseAcceptMark", Context.MODE_PRIVATE).edit().clear().commit();
    }
}
