/*
 * Serves LocalGalleryProvider's media store queries from an in-memory SQLite table registered
 * under the media authority and filled with six images in three buckets. The first test lists the
 * albums and then one album's photos, waiting for the background query by polling Receiver's flags
 * in await. The second stores scroll positions for two albums through the static
 * BaseGalleryProvider state and reads them back.
 */
package com.zalrolix.fplib.workflow.selectphoto.local;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zalrolix.fplib.FplibTestApp;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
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
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The picker's device photos come from the media store: one album per bucket with its photo
 * count, and an album's photos; files the picker cannot use are left out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FplibTestApp.class)
public class LocalGalleryProviderTest {

    /** The device's media store: the images table the picker queries. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; setUp assigns a fresh
         * database before registering the provider.
         */
        static SQLiteDatabase db;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the URI and passes the caller's projection, selection, arguments and order
            // straight to SQLite, so those must name columns of the images table.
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
        // Values go in column order: id, bucket, bucket name, path, MIME type, file name after the
        // last slash, then three date columns that rise with id, orientation 0, size 1000, width
        // 1200 and height 900. A higher id is therefore always the newer photo.
        MediaStoreProvider.db.execSQL("insert into images values(?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{
                id, bucket, album, path, mime, path.substring(path.lastIndexOf('/') + 1),
                1700000000L + id, 1700000000L + id, (1700000000L + id) * 1000, 0, 1000, 1200, 900});
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        // Null gives an in-memory database, so each test starts with only the rows inserted below.
        MediaStoreProvider.db = SQLiteDatabase.create(null);
        MediaStoreProvider.db.execSQL("create table images(_id integer primary key, bucket_id integer,"
                + " bucket_display_name text, _data text, mime_type text, _display_name text, date_added integer,"
                + " date_modified integer, datetaken integer, orientation integer, _size integer, width integer,"
                + " height integer)");
        image(1, 11, "Camera", "/sdcard/DCIM/Camera/a.jpg", "image/jpeg");
        image(2, 11, "Camera", "/sdcard/DCIM/Camera/b.jpg", "image/jpeg");
        image(3, 11, "Camera", "/sdcard/DCIM/Camera/c.jpg", "image/jpeg");
        // A GIF in the Camera bucket, and the newest of its four rows; the expected count of 3 and
        // the c.jpg path show that it is left out.
        image(4, 11, "Camera", "/sdcard/DCIM/Camera/d.gif", "image/gif");
        image(5, 22, "Screenshots", "/sdcard/Pictures/Screenshots/e.png", "image/png");
        // A JPEG like the Camera ones, differing only in its location; no Vault album is expected.
        image(6, 33, "Vault", "/storage/private/f.jpg", "image/jpeg");
        // Registered under the media authority so the provider's media store URIs resolve to this
        // class.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Keeps what the provider reports, as the picker's grid does. */
    private static class Receiver implements IGalleryReceiver {
        final List<Album> albums = new ArrayList<>();
        final List<Photo> photos = new ArrayList<>();
        boolean albumsDone;
        boolean photosDone;

        public void gotAlbum(Album album) {
            // A null album marks the end of the album list.
            if (album == null) {
                albumsDone = true;
            } else {
                albums.add(album);
            }
        }

        public boolean finishGotAlbum(Album album) {
            // A non-null album here means all of that album's photos have been delivered.
            photosDone = album != null;
            return true;
        }

        public void gotPhoto(Album album, Photo photo) {
            if (photo != null) {
                photos.add(photo);
            }
        }

        public void gotCover(Album album, Bitmap albumCover) {
        }

        public void gotThumb(Album album, Photo photoThumb, Bitmap thumb) {
        }

        public void processError() {
        }

        public void loginSuccess() {
        }

        public void loginFailed() {
        }

        public void relogin() {
        }

        public void refreshGrid() {
        }
    }

    /**
     * The media store query runs on the shared AsyncTask pool. Apps of earlier tests in this JVM
     * leave Facebook install-publish tasks there, each waiting for the Play ad-id service this host
     * lacks; those queued behind them take the freed threads and wait in turn, so they are let go
     * until the pool reaches the query.
     */
    private static void releaseAdIdWaits() {
        // Scans every live thread's stack and interrupts each one caught in that class; break
        // stops at the first matching frame, so a thread is interrupted once per pass.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith("com.facebook.internal.AttributionIdentifiers")) {
                    thread.interrupt();
                    break;
                }
            }
        }
    }

    /** Lets the media store query run on its background thread until the receiver has it all. */
    private static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls up to 400 times with 25 ms sleeps, about 10 seconds in all; each pass idles the
        // main looper so results posted there reach the receiver. On timeout it returns quietly,
        // and the assertions that follow fail instead.
        for (int i = 0; i < 400 && !done.call(); i++) {
            releaseAdIdWaits();
            ShadowLooper.shadowMainLooper().idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void albumsOfUsablePhotosWithTheirCountsAndAnAlbumsPhotos() throws Exception {
        final Receiver receiver = new Receiver();
        LocalGalleryProvider provider = new LocalGalleryProvider(receiver);

        provider.enumAlbums();
        await(() -> receiver.albumsDone);

        List<String> albums = new ArrayList<>();
        for (Album album : receiver.albums) {
            albums.add(album.name + " " + album.count + " " + album.path);
        }
        // Camera counts 3 of its four rows and uses c.jpg, its newest usable photo, as its path;
        // paths come back as file URIs.
        assertEquals(Arrays.asList("Camera 3 file:///sdcard/DCIM/Camera/c.jpg",
                "Screenshots 1 file:///sdcard/Pictures/Screenshots/e.png"), albums);

        provider.enumPhotos(receiver.albums.get(0), true);
        await(() -> receiver.photosDone);

        List<String> photos = new ArrayList<>();
        for (Photo photo : receiver.photos) {
            photos.add(photo.path);
        }
        // Sorted because the test asserts only which photos arrive, not the order they arrive in.
        java.util.Collections.sort(photos);
        assertEquals(Arrays.asList("file:///sdcard/DCIM/Camera/a.jpg", "file:///sdcard/DCIM/Camera/b.jpg",
                "file:///sdcard/DCIM/Camera/c.jpg"), photos);
    }

    /** The picker keeps the place in each album the user scrolled through, over each of its pauses. */
    @Test
    public void eachAlbumsPlaceIsKeptOverThePickersPauses() {
        // Clears the static place store so that positions left by earlier tests cannot satisfy the
        // assertions.
        BaseGalleryProvider.clearLatestSelectInfo();
        LocalGalleryProvider provider = new LocalGalleryProvider(new Receiver());
        Album camera = new Album();
        camera.id = "11";
        camera.from = Source.Local;
        camera.latestPosition = 5;
        Album screenshots = new Album();
        screenshots.id = "22";
        screenshots.from = Source.Local;
        screenshots.latestPosition = 7;

        provider.setOperatedPosition(camera, Source.Local, 5);
        BaseGalleryProvider.saveAllSelectedAlbumsToPersitData();
        provider.setOperatedPosition(screenshots, Source.Local, 7);
        // Saving after the second album must keep the first album's entry as well.
        BaseGalleryProvider.saveAllSelectedAlbumsToPersitData();

        // Called before reading, as the picker does, so the positions come from what was saved.
        provider.getLatestAlums();
        assertEquals(5, provider.getLastPosition(camera, Source.Local));
        assertEquals(7, provider.getLastPosition(screenshots, Source.Local));
    }
}
