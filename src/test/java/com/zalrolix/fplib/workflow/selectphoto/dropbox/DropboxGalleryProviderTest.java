/*
 * Runs DropboxGalleryProvider against a DbxClientV2 whose HTTP layer is FakeDropbox, so every API
 * call is answered from canned JSON and its URL is recorded. setUp stores an access token in the
 * provider's preferences, forces AsyncTask work onto the calling thread and plants the client in
 * the factory's static field. listRoot then lists the root album and idles the main looper so the
 * results reach Receiver. Tests change the fake's status codes to make the first or the follow-up
 * page fail, then read what Receiver counted.
 */
package com.zalrolix.fplib.workflow.selectphoto.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.google.common.util.concurrent.MoreExecutors;
import com.zalrolix.fplib.FplibTestApp;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Listing a Dropbox folder: every page behind the cursor is read, only images become photos, and
 * a failed request ends in processError. The Dropbox API is answered in memory.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FplibTestApp.class)
public class DropboxGalleryProviderTest {

    /**
     * The first page holds a jpg, a txt and a folder, with has_more true, so the provider must ask
     * for the next page using cursor c1.
     */
    private static final String PAGE_1 = "{\"entries\":["
            + file("id:a1", "beach.jpg") + "," + file("id:a2", "notes.txt") + ","
            + "{\".tag\":\"folder\",\"name\":\"trip\",\"id\":\"id:f1\",\"path_lower\":\"/trip\",\"path_display\":\"/trip\"}"
            + "],\"cursor\":\"c1\",\"has_more\":true}";
    /**
     * On the last page, has_more false ends the listing; the upper-case extension checks that
     * image detection ignores case.
     */
    private static final String PAGE_2 = "{\"entries\":[" + file("id:a3", "dog.PNG") + "],\"cursor\":\"c2\",\"has_more\":false}";

    private static String file(String id, String name) {
        // Every file entry shares the same timestamps, revision and size; only the id and name
        // vary.
        return "{\".tag\":\"file\",\"name\":\"" + name + "\",\"id\":\"" + id + "\",\"path_lower\":\"/" + name.toLowerCase()
                + "\",\"path_display\":\"/" + name + "\",\"client_modified\":\"2020-05-01T10:00:00Z\","
                + "\"server_modified\":\"2020-05-01T10:00:00Z\",\"rev\":\"0123456789abcdef\",\"size\":1234}";
    }

    /** Answers list_folder and list_folder/continue; a status of 500 makes that page fail. */
    private static class FakeDropbox extends HttpRequestor {
        int listStatus = 200;
        int continueStatus = 200;
        /**
         * Synchronized because a request may be issued off the test thread; this list is the only
         * record of which endpoints were called.
         */
        final List<String> urls = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public Response doGet(String url, Iterable<Header> headers) {
            urls.add(url);
            return response(404, "{}");
        }

        @Override
        public Uploader startPost(final String url, Iterable<Header> headers) {
            urls.add(url);
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            return new Uploader() {
                @Override
                public OutputStream getBody() {
                    return body;
                }

                @Override
                public void close() {
                }

                @Override
                public void abort() {
                }

                @Override
                public Response finish() {
                    if (url.endsWith("/files/list_folder")) {
                        return listStatus == 200 ? response(200, PAGE_1) : response(listStatus, "server error");
                    } else if (url.endsWith("/files/list_folder/continue")) {
                        return continueStatus == 200 ? response(200, PAGE_2) : response(continueStatus, "server error");
                    }
                    // Any other endpoint gets a 409 path-not-found error, so an unexpected call
                    // surfaces as an API error.
                    return response(409, "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"other\"}}");
                }
            };
        }

        @Override
        public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
            throw new IOException("not served");
        }

        private static Response response(int status, String body) {
            return new Response(status, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)),
                    Collections.<String, List<String>>emptyMap());
        }
    }

    /**
     * Counts what the provider reports. A gotPhoto call with both arguments null is taken as the
     * empty-folder signal, and album entries are kept out of photos.
     */
    private static class Receiver implements IGalleryReceiver {
        final List<Photo> photos = new ArrayList<>();
        final List<Album> finished = new ArrayList<>();
        int errors;
        int empty;

        public void gotAlbum(Album album) {
        }

        public boolean finishGotAlbum(Album album) {
            finished.add(album);
            return true;
        }

        public void gotCover(Album album, Bitmap albumCover) {
        }

        public void gotPhoto(Album album, Photo photo) {
            if (album == null && photo == null) {
                empty++;
            } else if (photo != null && !photo.isAlbum()) {
                photos.add(photo);
            }
        }

        public void gotThumb(Album album, Photo photoThumb, Bitmap thumb) {
        }

        public void processError() {
            errors++;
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

    private final FakeDropbox dropbox = new FakeDropbox();
    private final Receiver receiver = new Receiver();

    @Before
    public void setUp() throws Exception {
        // A direct executor runs each AsyncTask's background work on the thread that starts it, so
        // the requests finish within enumPhotos and only the posted results wait for the main
        // looper.
        ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
        // The token stored under ACCESS_SECRET is what lets the provider list;
        // signedOutListsNothing clears it and sees no request made.
        LibManager.getInstance().getContext().getSharedPreferences(DropboxGalleryProvider.ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("ACCESS_SECRET", "token").commit();
        DbxRequestConfig config = DbxRequestConfig.newBuilder("test").withHttpRequestor(dropbox).build();
        // sDbxClient is a private static field of the factory, so it is set by reflection; once it
        // is set, the provider uses the client backed by the fake.
        clientField().set(null, new DbxClientV2(config, "token"));
    }

    @After
    public void tearDown() throws Exception {
        clientField().set(null, null);
        // Clearing the static client and the executor override keeps later tests from inheriting
        // them.
        ShadowPausedAsyncTask.reset();
    }

    private static Field clientField() throws NoSuchFieldException {
        Field field = DropboxGalleryProvider.DropboxClientFactory.class.getDeclaredField("sDbxClient");
        field.setAccessible(true);
        return field;
    }

    private void listRoot(boolean listAll) {
        // This is a static flag; when it is true, the listed photos carry Source.DropboxListAll,
        // as the first test asserts.
        DropboxGalleryProvider.S_LISTALLPHOTOS = listAll;
        DropboxGalleryProvider provider = new DropboxGalleryProvider(receiver);
        provider.enumPhotos(provider.getRootAlbum(), false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsEveryPageAndKeepsOnlyImages() {
        listRoot(true);

        assertTrue(dropbox.urls.get(0).endsWith("/files/list_folder"));
        assertTrue(dropbox.urls.contains("https://api.dropboxapi.com/2/files/list_folder/continue"));
        List<String> names = new ArrayList<>();
        for (Photo p : receiver.photos) {
            names.add(p.name);
            assertEquals(Source.DropboxListAll, p.from);
        }
        // Only the two images remain: notes.txt is dropped and the folder is not a photo, while
        // dog.PNG coming from the second page shows the continue call was followed.
        assertEquals(java.util.Arrays.asList("beach.jpg", "dog.PNG"), names);
        // null first (the listing started), then the album once every page is in
        assertEquals("/", receiver.finished.get(receiver.finished.size() - 1).id);
        assertEquals(0, receiver.errors);
    }

    @Test
    public void failedNextPageEndsInProcessError() {
        dropbox.continueStatus = 500;

        listRoot(true);

        assertEquals(1, receiver.errors);
        // After the failed continue no album is finished, so the last finishGotAlbum call recorded
        // is still the null one from the start.
        assertEquals(null, receiver.finished.get(receiver.finished.size() - 1));
    }

    @Test
    public void failedFirstPageEndsInProcessErrorNotAnEmptyFolder() {
        dropbox.listStatus = 500;

        listRoot(false);

        assertEquals(1, receiver.errors);
        // A failed first page must not be mistaken for an empty folder, so the both-null gotPhoto
        // call never comes.
        assertEquals(0, receiver.empty);
    }

    @Test
    public void signedOutListsNothing() {
        LibManager.getInstance().getContext().getSharedPreferences(DropboxGalleryProvider.ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().clear().commit();
        DropboxGalleryProvider provider = new DropboxGalleryProvider(receiver);

        assertEquals(false, provider.enumPhotos(provider.getRootAlbum(), false));
        // Without a token, enumPhotos returns false before any request is made.
        assertTrue(dropbox.urls.isEmpty());
    }
}
