package com.zalrolix.fplib.workflow.selectphoto.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.fplib.FplibTestApp;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Photos tab of the picker lists the device's albums from the media store, one per bucket
 * with its photo count, and an album opens on its photos; files the picker cannot use are left
 * out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FplibTestApp.class)
public class LocalGalleryProviderTest {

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

    private static void image(int id, int bucket, String album, String path, String mime) {
        MediaStoreProvider.db.execSQL("insert into images values(?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{
                id, bucket, album, path, mime, path.substring(path.lastIndexOf('/') + 1),
                1700000000L + id, 1700000000L + id, (1700000000L + id) * 1000, 0, 1000, 1200, 900});
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        MediaStoreProvider.db = SQLiteDatabase.create(null);
        MediaStoreProvider.db.execSQL("create table images(_id integer primary key, bucket_id integer,"
                + " bucket_display_name text, _data text, mime_type text, _display_name text, date_added integer,"
                + " date_modified integer, datetaken integer, orientation integer, _size integer, width integer,"
                + " height integer)");
        image(1, 11, "Camera", "/sdcard/DCIM/Camera/a.jpg", "image/jpeg");
        image(2, 11, "Camera", "/sdcard/DCIM/Camera/b.jpg", "image/jpeg");
        image(3, 11, "Camera", "/sdcard/DCIM/Camera/c.jpg", "image/jpeg");
        image(4, 11, "Camera", "/sdcard/DCIM/Camera/d.gif", "image/gif");
        image(5, 22, "Screenshots", "/sdcard/Pictures/Screenshots/e.png", "image/png");
        image(6, 33, "Vault", "/storage/private/f.jpg", "image/jpeg");
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Lets the media store query finish on its background thread: until the text shows. */
    private static View settle(Activity activity, String text) throws InterruptedException {
        View shown = null;
        for (int i = 0; i < 200 && shown == null; i++) {
            ShadowLooper.shadowMainLooper().idle();
            Thread.sleep(50);
            shown = shownWithText(activity.getWindow().getDecorView(), text);
        }
        return shown;
    }

    private static void texts(View view, List<String> out) {
        if (view.isShown() && view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static View shownWithText(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void albumsOfUsablePhotosAreListedAndOpenOnTheirPhotos() throws Exception {
        Intent intent = new Intent().putExtra("singlemode", false).putExtra("forceEnableSelectMode", false)
                .putExtra("target_source", Source.Local);
        Activity activity = Robolectric.buildActivity(SelectPhotoActivity.class, intent).setup().get();
        settle(activity, "Screenshots");

        List<String> shown = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), shown);
        int camera = shown.indexOf("Camera");
        int screenshots = shown.indexOf("Screenshots");
        assertTrue(shown.toString(), camera >= 0 && screenshots > camera);
        assertEquals("3", shown.get(camera + 1));
        assertEquals("1", shown.get(screenshots + 1));
        assertFalse(shown.contains("Vault"));

        View album = shownWithText(activity.getWindow().getDecorView(), "Camera");
        while (!album.hasOnClickListeners()) {
            album = (View) album.getParent();
        }
        album.performClick();
        RecyclerView grid = null;
        for (int i = 0; i < 200 && (grid == null || grid.getAdapter().getItemCount() != 3); i++) {
            ShadowLooper.shadowMainLooper().idle();
            Thread.sleep(50);
            for (View touchable : activity.getWindow().getDecorView().getTouchables()) {
                if (touchable.getParent() instanceof RecyclerView && ((View) touchable.getParent()).isShown()) {
                    grid = (RecyclerView) touchable.getParent();
                }
            }
        }
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(null, shownWithText(activity.getWindow().getDecorView(), "Screenshots"));
    }
}
