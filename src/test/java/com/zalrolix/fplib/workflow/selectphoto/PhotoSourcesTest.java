/*
 * Drives the photo picker under Robolectric against the server StandInSetup starts: the start
 * screen's begin button opens SelectPhotoActivity, and tapping each source tab must start that
 * source's sign-in and fall back to Source.Local when the sign-in is cancelled or fails. Another
 * test creates an account, uploads two photos and checks the Source.FreePrints album grid and the
 * full-screen preview's selection count. The remaining tests call gallery providers directly:
 * Instagram paging against a local HttpServer, a Drive listing against an unreachable root URL,
 * and Facebook paging with Graph batches held back by a shadow. tearDown resets the shared
 * photo-source list, the picker activity and the login after each test.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.dropbox.core.android.AuthActivity;
import com.facebook.FacebookActivity;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphRequestBatch;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.gdrive.GoogleDriveGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.viewpagerindicator.FPTabPageIndicator;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrendait.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.server.StandInSetup;

/**
 * The photo picker's sources, opened from the prints start's Select Photos: each tab starts its
 * sign-in, and a failed or cancelled sign-in comes back to the picker's own photos; the FreePrints
 * tab lists the photos the signed-in user uploaded, as albums from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurpleRainApp.class)
public class PhotoSourcesTest {

    /**
     * Set by openPicker; tearDown destroys it only when a test opened the picker.
     */
    private ActivityController<SelectPhotoActivity> pickerScreen;
    private SelectPhotoActivity picker;
    private SelectPhotoMainFragment main;

    /**
     * Runs before each test: the StatFs figures for the root path are its block count, free blocks
     * and available blocks, and welcome_done is stored in SecurePreferenceManager before any
     * activity is built.
     */
    @Before
    public void setUp() {
        // a device with free storage
        ShadowStatFs.registerStats("/", 8 * 1024 * 1024, 4 * 1024 * 1024, 4 * 1024 * 1024);
        SecurePreferenceManager.instance().putBoolean("welcome_done", true);
    }

    @After
    public void tearDown() {
        // openPicker waits for this list to be non-null, so clearing it makes the next test wait
        // for a fresh fetch instead of passing at once.
        LibManager.getInstance().updatePhotoSources(null);
        if (pickerScreen != null) {
            // Takes the picker through the rest of its lifecycle so no live picker is left for the
            // next test.
            pickerScreen.pause().stop().destroy();
        }
        // Tests that sign in leave a session in Account; logging out keeps it from carrying into
        // the next test.
        if (Account.hasLogin()) {
            Account.logoutByUser();
        }
    }

    /**
     * Advances the paused main looper by simulated time, running everything posted or delayed up
     * to that point.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Waits for work done off the main thread, such as HTTP calls: each round runs 100 ms of
     * looper time so results posted back are delivered, then sleeps 10 ms of real time, and it
     * fails after 15 real seconds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (System.currentTimeMillis() > end) {
                fail("no answer from the stand-in server");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Builds the start screen, waits until LibManager has its source list, taps the begin button
     * and builds SelectPhotoActivity from the intent that started. The main fragment is taken from
     * the container, and the pending permission request is popped so later getNextStartedActivity
     * calls see only the sign-ins the tests cause.
     */
    private void openPicker() throws InterruptedException {
        PAStartActivity start = Robolectric.buildActivity(PAStartActivity.class).setup().get();
        // the server's preferences list the sources
        await(() -> LibManager.getInstance().getPhotoSources() != null);
        start.findViewById(R.id.begin_button).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        pickerScreen = Robolectric.buildActivity(SelectPhotoActivity.class, intent).setup();
        picker = pickerScreen.get();
        main = (SelectPhotoMainFragment) picker.getSupportFragmentManager().findFragmentById(ResourceIds.IdRes.container);
        idle(1);
        // the photo permission the Photos tab asks for
        shadowOf(picker).getNextStartedActivity();
    }

    /** Taps the tab of the given title; the picker then shows that source. */
    private void tap(String title) {
        FPTabPageIndicator indicator = picker.findViewById(ResourceIds.IdRes.indicator);
        // Walks the tabs by index until getTextViewByIndex returns null; the title must match the
        // tab text exactly, including case.
        for (int i = 0; indicator.getTextViewByIndex(i) != null; i++) {
            TextView tab = indicator.getTextViewByIndex(i);
            if (title.contentEquals(tab.getText())) {
                tab.performClick();
                // Two seconds of looper time let the tab switch, and any sign-in it posts, run
                // before the caller checks.
                idle(2);
                return;
            }
        }
        fail("no tab " + title);
    }

    /**
     * Pops the next started activity, so each call uses up one intent, and checks that its
     * component is the given class.
     */
    private Intent startedSignIn(Class<? extends Activity> screen) {
        Intent intent = shadowOf(picker).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // declared in the app's manifest, so the libraries can start it
        assertNotNull(picker.getPackageManager().resolveActivity(intent, 0));
        return intent;
    }

    /** The web views on screen that show a page whose address holds the given text. */
    private static void collectLoaded(View view, String text, List<WebView> found) {
        // A match is a shown WebView whose last loaded URL contains the text; a matching WebView's
        // children are not searched, and other views recurse only when they are ViewGroups.
        if (view instanceof WebView && view.isShown() && shadowOf((WebView) view).getLastLoadedUrl() != null
                && shadowOf((WebView) view).getLastLoadedUrl().contains(text)) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectLoaded(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /**
     * The tab shows its sign-in page, with the app's key and redirect address, in its own web view;
     * the page ends on the redirect address with an error.
     */
    private void signInPageFails(String loginPage, String redirect) {
        // Exactly one visible web view may show the page. Calling that view's own
        // WebViewClient.onPageFinished with the redirect address plus an error query acts out the
        // provider refusing access, and a second of looper time lets the picker react.
        List<WebView> found = new ArrayList<>();
        collectLoaded(picker.getWindow().getDecorView(), loginPage, found);
        assertEquals(1, found.size());
        WebView web = found.get(0);
        shadowOf(web).getWebViewClient().onPageFinished(web, redirect + "?error=access_denied");
        idle(1);
    }

    /**
     * Goes through the tabs in turn; after each cancelled or failed sign-in the current source
     * must be back on Source.Local before the next tab is tapped, so every step starts from the
     * same state.
     */
    @Test
    public void eachSourceStartsItsSignInAndAFailedOneComesBackToThePicker() throws Exception {
        StandInSetup.startAndPointApp();
        openPicker();

        tap("Facebook");
        assertEquals(Source.Facebook, main.getCurrentSource());
        // The Facebook SDK starts FacebookActivity; answering that intent with RESULT_CANCELED and
        // no data is what the picker receives when the user backs out.
        Intent facebook = startedSignIn(FacebookActivity.class);
        // the user backs out of Facebook's sign-in
        shadowOf(picker).receiveResult(facebook, Activity.RESULT_CANCELED, null);
        idle(1);
        assertEquals(Source.Local, main.getCurrentSource());

        tap("Instagram");
        assertEquals(Source.Instagram, main.getCurrentSource());
        String instagram = picker.getString(R.string.instagram_redirect_url);
        // The Instagram address is expected with its redirect URL-encoded and the Snapfish one
        // with the redirect as it is, since collectLoaded matches by substring on the loaded URL.
        signInPageFails("https://api.instagram.com/oauth/authorize?app_id=0&redirect_uri=" + URLEncoder.encode(instagram, "UTF-8"), instagram);
        assertEquals(Source.Local, main.getCurrentSource());

        tap("Snapfish");
        assertEquals(Source.SnapFish, main.getCurrentSource());
        String snapfish = picker.getString(R.string.snapfish_redirect_url);
        signInPageFails("https://www.snapfish.com/oauth2/auth?client_id=0&redirect_uri=" + snapfish, snapfish);
        assertEquals(Source.Local, main.getCurrentSource());

        tap("Dropbox");
        // Dropbox's sign-in is AuthActivity: the picker is paused and stopped as it would be
        // behind it, and AuthActivity is built from the same intent and marked top resumed.
        Intent dropbox = startedSignIn(AuthActivity.class);
        pickerScreen.pause().stop();
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, dropbox).setup().topActivityResumed(true);
        idle(1);
        // Dropbox's sign-in page, which the user leaves without signing in
        assertTrue(shadowOf(auth.get()).getNextStartedActivity().getDataString().startsWith("https://www.dropbox.com/"));
        // Cycling AuthActivity through stop and back to resume, with no result from the browser,
        // is how it sees the user came back without signing in, and it must then finish.
        auth.pause().stop().restart().start().resume().topActivityResumed(true);
        assertTrue(auth.get().isFinishing());
        // The picker is resumed once, as after a single back press.
        pickerScreen.restart().start().resume();
        idle(1);
        // one back is enough: the picker does not open Dropbox's sign-in again
        assertNull(shadowOf(picker).getNextStartedActivity());
        assertEquals(Source.Local, main.getCurrentSource());

        tap("FreePrints");
        // This sign-in is started for a result, so it is read with getNextStartedActivityForResult
        // and answered with receiveResult on the same intent; the screen is checked by class name
        // as a string.
        Intent signIn = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals("com.zalrolix.wrenda.workflow.pages.account.SigninActivity", signIn.getComponent().getClassName());
        shadowOf(picker).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        idle(1);
        assertEquals(Source.Local, main.getCurrentSource());

        // no OneDrive account can be reached: its sign-in fails
        tap("OneDrive");
        // No result is fed back here; the picker must already be on Source.Local straight after
        // the tap.
        assertEquals(Source.Local, main.getCurrentSource());

        // Google's sign-in needs Play services, which this device has not: their own dialog says so
        tap("Drive");
        assertEquals(Source.GoogleDrive, main.getCurrentSource());
        // Robolectric records dialogs as they are created, so the latest one is the dialog the
        // Drive tab caused.
        android.app.AlertDialog playServices = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(playServices.isShowing());
        assertTrue(shadowOf(playServices).getMessage().toString().contains("Google Play"));
    }

    /** A small image file of the given size, as a photo on the device. */
    private static File photo(String name, int width, int height) throws Exception {
        // Written as a PNG through ImageIO so the file has real pixel dimensions, which the test
        // later reads back as the photo's width and height.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /**
     * Creates an account and signs in against the server, uploads two photos into one cart, then
     * opens the picker and checks that Source.FreePrints shows one album of two photos whose size,
     * id and path come from the uploads, and that the preview toggles its selection count.
     */
    @Test
    public void freePrintsListsTheSignedInUsersUploadedPhotos() throws Exception {
        StandInSetup.startAndPointApp();
        final AtomicReference<JSONObject> answer = new AtomicReference<>();
        // Both outcomes set answer, a failure as an empty JSONObject, so await ends either way;
        // the account creation result is not checked itself, and the later Account.hasLogin
        // assertion covers the sign-in.
        PhotoBookAPI.APICallBack callback = new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject responses) {
                answer.set(responses);
            }

            @Override
            public void onFailed(JSONObject responses) {
                answer.set(new JSONObject());
            }
        };
        PhotoBookAPI.getsInstance().accountCreate("Ann", "Lee", "photos@example.com", "secret1", null, null, null, callback);
        await(() -> answer.get() != null);
        // Cleared so the next await waits for the login answer instead of seeing the
        // account-creation one.
        answer.set(null);
        Account.tryLogin("photos@example.com", "secret1", new Account.AccountAPICallback() {
            @Override
            public void onSuccess(JSONObject responses) {
                answer.set(responses);
            }

            @Override
            public void onFailed(JSONObject responses) {
                answer.set(new JSONObject());
            }
        });
        await(() -> answer.get() != null);
        assertTrue(Account.hasLogin());
        // the uploads of one order
        for (File file : new File[]{photo("beach.png", 40, 30), photo("dog.png", 20, 50)}) {
            // A failed upload is tried again, as the app's upload scheduler does (LocalUploadNum: 3).
            JSONObject stored = null;
            // Up to three attempts; the loop stops at the first response whose result is true, and
            // stored keeps the last response for the assertion message.
            for (int attempt = 0; attempt < 3 && (stored == null || !stored.optBoolean("result")); attempt++) {
                // Both files share cart-1 and the same capture timestamp; the album check below
                // expects them grouped into one album named by that day.
                stored = HttpHelper.localUploadWithHttpUrlConnection(file.getName(), "public.png", "cart-1", "0",
                        1714521600000L, file, null, Source.Local);
            }
            assertTrue(stored.toString(), stored.optBoolean("result"));
        }

        openPicker();
        tap("FreePrints");
        // The Source.FreePrints adapter is read straight from the main fragment; albums arrive
        // from the server asynchronously, so the test waits for the count.
        final PhotoAlbumRecycleViewAdapter grid = main.mixRecycleAdapters.get(Source.FreePrints);
        await(() -> grid.getAlbumCount() > 0);
        assertEquals(1, grid.getAlbumCount());
        Album album = (Album) grid.getItem(0);
        assertEquals(2, album.count);
        // named by the day the photos were taken (2024-05-01, UTC)
        assertEquals("2024-05-01", album.name);

        // the user opens the album
        SelectPhotoFragment tab = null;
        // Finds the child fragment that shows Source.FreePrints; its RecyclerView holds the album
        // cell that is clicked.
        for (androidx.fragment.app.Fragment f : main.getChildFragmentManager().getFragments()) {
            if (f instanceof SelectPhotoFragment && ((SelectPhotoFragment) f).source == Source.FreePrints) {
                tab = (SelectPhotoFragment) f;
            }
        }
        tab.mRecyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        await(() -> grid.getPhotoCount() == 2);
        // The two photos are expected at the end of the adapter, with the first upload, beach.png,
        // second to last.
        Photo beach = grid.getItem(grid.getItemCount() - 2);
        assertEquals(40, beach.width);
        assertEquals(30, beach.height);
        assertTrue(beach.id.endsWith(":beach.png"));
        // Photo paths must point back at the server's /photos/ route.
        assertTrue(beach.path.startsWith(StandInSetup.server().url() + "/photos/"));

        // the full-screen preview counts what the user selects and deselects there
        tab.mRecyclerView.findViewHolderForAdapterPosition(grid.getItemCount() - 2).itemView.performLongClick();
        // A long click on a photo cell must start FullScreenPhotoBrowserActivity.
        Intent preview = shadowOf(picker).getNextStartedActivity();
        assertEquals(FullScreenPhotoBrowserActivity.class.getName(), preview.getComponent().getClassName());
        ActivityController<FullScreenPhotoBrowserActivity> previewScreen = Robolectric.buildActivity(FullScreenPhotoBrowserActivity.class, preview).setup();
        // The counter is found by position: the content root's first child holds the bar as its
        // second child, whose first child is the select button and second the count text, so a
        // change to that layout breaks these casts.
        ViewGroup bar = (ViewGroup) ((ViewGroup) previewScreen.get().findViewById(android.R.id.content)).getChildAt(0);
        bar = (ViewGroup) bar.getChildAt(1);
        TextView count = (TextView) bar.getChildAt(1);
        assertEquals("0", count.getText().toString());
        // Each click toggles the shown photo, so the count reads 0, 1, 0, 1; a fourth click is
        // made without a check before the screen is destroyed.
        bar.getChildAt(0).performClick();
        idle(1);
        assertEquals("1", count.getText().toString());
        bar.getChildAt(0).performClick();
        idle(1);
        assertEquals("0", count.getText().toString());
        bar.getChildAt(0).performClick();
        idle(1);
        assertEquals("1", count.getText().toString());
        bar.getChildAt(0).performClick();
        idle(1);
        previewScreen.pause().stop().destroy();
    }

    /** Instagram's photos come in pages: when a later page fails, the part read is not kept as the whole album. */
    @Test
    public void instagramKeepsNoPartAlbumWhenALaterPageFails() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        final HttpServer instagram = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + instagram.getAddress().getPort();
        // Only /me/media has a handler, and its page's next link points to /page2, which has none,
        // so the provider's second request gets an error response from the server.
        instagram.createContext("/me/media", exchange -> {
            byte[] page = ("{\"data\":[{\"id\":\"m1\",\"media_type\":\"IMAGE\",\"media_url\":\"" + base
                    + "/m1.jpg\",\"timestamp\":\"2024-05-01T10:00:00+0000\"}],\"paging\":{\"next\":\"" + base
                    + "/page2\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        // the second page is not found
        instagram.start();
        String query = InstagramGalleryProvider.cQueryFormatPB;
        // The static query format is pointed at the local server and set back to the saved value
        // in finally, so later tests see it unchanged.
        InstagramGalleryProvider.cQueryFormatPB = base + "/me/media?fields=%s&access_token=%s";
        try {
            final InstagramGalleryProvider provider = new InstagramGalleryProvider(null);
            Album album = new Album();
            // This enumeration reads the first page and then fails on the second; await waits for
            // it to end in the background.
            provider.enumPhotos(album, true);
            await(() -> !provider.isEnumeratingPhotos());
            // opening the album again reads it again
            assertFalse(provider.enumPhotos(album, false));
            // Waits for the second read as well, so no enumeration is still using the changed
            // query format when finally puts it back.
            await(() -> !provider.isEnumeratingPhotos());
        } finally {
            InstagramGalleryProvider.cQueryFormatPB = query;
            instagram.stop(0);
        }
    }

    /** Google Drive: a listing the network cannot carry is reported as an error, not as a lost sign-in. */
    @Test
    public void driveListingWithoutNetworkKeepsTheSignIn() throws Exception {
        // Swaps the singleton Drive service for one built with no request initializer and a root
        // URL nobody answers on, so the listing fails to connect; finally sets mService to null
        // again.
        GoogleAPIProvider.GoogleDriveService drive = GoogleAPIProvider.getInstance().getGoogleDriveService();
        // nothing listens on this port
        drive.mService = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), null).setRootUrl("http://127.0.0.1:1/").build();
        final AtomicBoolean error = new AtomicBoolean();
        final AtomicBoolean relogin = new AtomicBoolean();
        // Only processError and relogin are recorded; every other callback is ignored.
        IGalleryReceiver receiver = new IGalleryReceiver() {
            public void gotAlbum(Album album) {}
            public boolean finishGotAlbum(Album album) { return false; }
            public void gotCover(Album album, Bitmap albumCover) {}
            public void gotPhoto(Album album, Photo photoThumb) {}
            public void gotThumb(Album album, Photo photoThumb, Bitmap thumb) {}
            public void processError() { error.set(true); }
            public void loginSuccess() {}
            public void loginFailed() {}
            public void relogin() { relogin.set(true); }
            public void refreshGrid() {}
        };
        try {
            GoogleDriveGalleryProvider provider = new GoogleDriveGalleryProvider(null);
            // The provider gets a WeakReference, while the local receiver variable keeps the
            // object strongly reachable for the whole test.
            provider.receiver = new WeakReference<>(receiver);
            provider.enumPhotos(provider.getRootAlbum(), true);
            // Waits for either outcome, then idles a further second so a late relogin call would
            // still be seen before the asserts.
            await(() -> error.get() || relogin.get());
            idle(1);
            assertTrue(error.get());
            assertFalse(relogin.get());
        } finally {
            drive.mService = null;
        }
    }

    /** Graph requests are held here instead of going out; the test answers them. */
    @Implements(GraphRequestBatch.class)
    public static class ShadowHeldGraphBatch {
        /**
         * Static, so it outlives a single test; the Facebook test clears it before use.
         */
        static final List<GraphRequestBatch> held = new ArrayList<>();
        @RealObject
        GraphRequestBatch batch;

        /**
         * Each executeAsync records the batch, sends nothing and returns null instead of a task.
         */
        @Implementation
        protected GraphRequestAsyncTask executeAsync() {
            held.add(batch);
            return null;
        }
    }

    /** Answers a held Graph request with one page of an album: the photo's name, and the cursor of a next page or none. */
    private static void answerPage(GraphRequestBatch batch, String name, String after) throws Exception {
        // With an after cursor the page gets a paging block holding that cursor and a next link,
        // marking that more pages follow; with null there is no paging block and the album ends on
        // this page.
        String paging = after == null ? "" : ",\"paging\":{\"cursors\":{\"after\":\"" + after
                + "\"},\"next\":\"https://graph.facebook.com/next\"}";
        final byte[] page = ("{\"data\":[{\"id\":\"" + name + "\",\"images\":[{\"source\":\"https://photos.example.com/"
                + name + ".jpg\",\"width\":800,\"height\":600}]}]" + paging + "}").getBytes(StandardCharsets.UTF_8);
        // executeConnectionAndWait reads the response from this HttpURLConnection subclass, which
        // answers 200 with the page bytes and no network, and passes the parsed result to the
        // batch's request callbacks.
        GraphRequest.executeConnectionAndWait(new HttpURLConnection(new URL("https://graph.facebook.com/")) {
            public int getResponseCode() { return 200; }
            public InputStream getInputStream() { return new ByteArrayInputStream(page); }
            public void connect() {}
            public void disconnect() {}
            public boolean usingProxy() { return false; }
        }, batch);
    }

    /** Facebook: the user opens a second album while the first is still loading; the first album's later pages do not land in the second. */
    @Test
    @Config(shadows = ShadowHeldGraphBatch.class)
    public void facebookAlbumOpenedWhileAnotherLoadsHoldsOnlyItsOwnPhotos() throws Exception {
        // Records only photos delivered for the city album; the same list is used for both checks.
        final List<String> shown = new ArrayList<>();
        final Album city = new Album();
        city.id = "city";
        IGalleryReceiver receiver = new IGalleryReceiver() {
            public void gotAlbum(Album album) {}
            public boolean finishGotAlbum(Album album) { return false; }
            public void gotCover(Album album, Bitmap albumCover) {}
            public void gotPhoto(Album album, Photo photo) {
                if (album == city && photo != null) {
                    shown.add(photo.path);
                }
            }
            public void gotThumb(Album album, Photo photoThumb, Bitmap thumb) {}
            public void processError() {}
            public void loginSuccess() {}
            public void loginFailed() {}
            public void relogin() {}
            public void refreshGrid() {}
        };
        FacebookGalleryProvider provider = new FacebookGalleryProvider(receiver);
        Album beach = new Album();
        beach.id = "beach";
        ShadowHeldGraphBatch.held.clear();
        // Each page request from enumPhotos lands in held instead of being sent, and index 0 is
        // always the oldest one not yet answered.
        provider.enumPhotos(beach, true);
        // The first beach page carries cursor b2, so the provider queues a request for the second
        // beach page.
        answerPage(ShadowHeldGraphBatch.held.remove(0), "beach1", "b2");
        // the user goes back and opens the city album; the beach album's second page is on its way
        provider.enumPhotos(city, true);
        // The second beach page is answered after city was opened, so its photo arrives while city
        // is the album being loaded.
        answerPage(ShadowHeldGraphBatch.held.remove(0), "beach2", null);
        answerPage(ShadowHeldGraphBatch.held.remove(0), "city1", null);
        idle(1);
        // city.count stays 1 only if beach2 was not added to the city album.
        assertEquals(1, city.count);
        // opened again, the city album shows its own photo only
        shown.clear();
        // Nothing is answered after this call, so the photo the assertion expects must be
        // delivered at once from what the provider kept for city.
        provider.enumPhotos(city, false);
        assertEquals(Collections.singletonList("https://photos.example.com/city1.jpg"), shown);
    }
}
