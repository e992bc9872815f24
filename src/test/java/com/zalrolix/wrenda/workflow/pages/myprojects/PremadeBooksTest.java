/*
 * Checks the books made from a user's uploaded FreePrints photos, one per uploaded order, on home,
 * in My Books and in the designer. The test signs up a user, checks out one order through
 * PurchasedOrdersTest's helpers and uploads a second order's photo under "cart-2". It then opens
 * the launcher home through launch() and each further screen through next(). Every controller
 * built that way goes into screens, which closeScreens destroys newest first. tearDown also logs
 * out and clears the welcome and terms flags that launch() sets, so later tests see a first launch
 * again.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoBookManager.PhotoBookSummary;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.home.PromoOverlayDialog;
import com.zalrolix.wrendait.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import stubs.server.StandInSetup;

/**
 * Books the shop made for the user of their FreePrints photos, one per uploaded order: home's tip
 * names them, My Books lists them in their own tab, one opens in the designer with its photos and
 * another is deleted for good; a user with no uploads has no such tab.
 */
@RunWith(RobolectricTestRunner.class)
public class PremadeBooksTest {

    private static int users;
    /** The screens opened, closed again at the end so their receivers do not outlive the test. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @After
    public void tearDown() {
        // Screens are closed before logging out, so no open activity reacts to the logout.
        closeScreens();
        if (Account.hasLogin()) {
            Account.logoutByUser();
        }
        SecurePreferenceManager.instance().remove("welcome_done");
        RuntimeEnvironment.getApplication().getSharedPreferences("StartLicenseAcceptMark", Context.MODE_PRIVATE).edit().clear().commit();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            // Each poll advances the main looper by 100 ms of simulated time, so delayed tasks in
            // the app run while the real-time limit of 15 s counts down.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (System.currentTimeMillis() > end) {
                fail("no answer from the stand-in server");
            }
            Thread.sleep(10);
        }
    }

    /** A new account, signed in as the app signs in. */
    private static String signIn() throws Exception {
        String email = "premade" + (++users) + "@example.com";
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        // A failed creation also stores an answer (an empty JSONObject), so the wait always ends;
        // success is checked only by the hasLogin assertion after the login.
        PhotoBookAPI.getsInstance().accountCreate("Ann", "Lee", email, "secret1", null, null, null, new PhotoBookAPI.APICallBack() {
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
        // Reset so the next await waits for the login's answer and does not return on the creation
        // answer still held.
        answer.set(null);
        Account.tryLogin(email, "secret1", new Account.AccountAPICallback() {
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
        return email;
    }

    /** Photos of one order, uploaded as the app uploads them. */
    private static void upload(String cartId, String... names) throws Exception {
        for (String name : names) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            // Each name becomes a 40x30 PNG in the app's cache directory, its pixels left at zero
            // (black).
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
            // A failed upload is tried again, as the app's upload scheduler does (LocalUploadNum: 3).
            JSONObject stored = null;
            // Tries at most three times and stops at the first answer whose "result" is true; if
            // all three fail, the assertion below fails with the last answer as its message.
            for (int attempt = 0; attempt < 3 && (stored == null || !stored.optBoolean("result")); attempt++) {
                stored = HttpHelper.localUploadWithHttpUrlConnection(name, "public.png", cartId, "0",
                        1714521600000L, file, null, Source.Local);
            }
            assertTrue(stored.toString(), stored.optBoolean("result"));
        }
    }

    private void closeScreens() {
        // Destroyed newest first, so each screen goes before the one that opened it.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        screens.clear();
    }

    /** The launcher's home, past the welcome, the terms and the served promo overlay. */
    private Activity launch() throws Exception {
        // Set before the launcher is built, so it opens as home with no welcome and no terms.
        SecurePreferenceManager.instance().putBoolean("welcome_done", true);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("StartLicenseAcceptMark", Context.MODE_PRIVATE).edit().putBoolean("accept", true).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> home = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        screens.add(home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Any promo overlay still showing is closed with its close view, so it does not stay over
        // home while the test taps it.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof PromoOverlayDialog && dialog.isShowing()) {
                dialog.findViewById(R.id.image_close).performClick();
            }
        }
        return home.get();
    }

    /** The screen the activity started, built and shown. */
    private <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // peekNextStartedActivity does not consume the intent, so the wait leaves it for
        // getNextStartedActivity on the next line.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** My Books' premade tab's list, once it shows the given number of books. */
    private static ListView premadeList(FragmentActivity myBooks, int books) throws Exception {
        AtomicReference<ListView> list = new AtomicReference<>();
        await(() -> {
            // My Books hosts its tab lists as child fragments of its own fragments, so both levels
            // are searched for the list fragment in "FreePrintsBooks" mode whose view exists.
            for (Fragment parent : myBooks.getSupportFragmentManager().getFragments()) {
                for (Fragment f : parent.getChildFragmentManager().getFragments()) {
                    if (f instanceof MyProjectsBookListFragment && "FreePrintsBooks".equals(((MyProjectsBookListFragment) f).getCurrentMode())
                            && f.getView() != null) {
                        list.set(f.getView().findViewById(R.id.book_list));
                    }
                }
            }
            // Waits until the list has an adapter with exactly the given number of rows:
            // premadeList(myBooks, 2) returns only once both books are listed.
            return list.get() != null && list.get().getAdapter() != null && list.get().getAdapter().getCount() == books;
        });
        return list.get();
    }

    private static boolean hasPremadeTab(Activity myBooks) {
        TabLayout tabs = myBooks.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Tabs are matched by their text against the localised TXT_FREEPRINTS_BOOKS string, so
            // the result depends on that string's current locale.
            if (CountryLocale.getString(R.string.TXT_FREEPRINTS_BOOKS).contentEquals(tabs.getTabAt(i).getText())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void uploadsBecomeBooksToOpenAndDeleteAndAUserWithoutHasNone() throws Exception {
        ShadowStatFs.registerStats("/", 8 * 1024 * 1024, 4 * 1024 * 1024, 4 * 1024 * 1024);
        StandInSetup.startAndPointApp();
        // A first order's photo is uploaded before the user signs up at checkout (no session).
        LayoutTemplateManager.getInstance().restoreLocalDB(true);
        // The photo is uploaded here before signIn, so this first order's upload carries no
        // session.
        PhotoBook ordered = PurchasedOrdersTest.bookOfPhoto(Color.RED);
        signIn();
        // Payments are accepted only for this one checkout and switched off right after it.
        StandInSetup.server().acceptPaymentsForTest(true);
        PurchasedOrdersTest.checkout(ordered, "Via Roma 1", "Roma", "00184");
        StandInSetup.server().acceptPaymentsForTest(false);
        // The second order's photo is uploaded under cart id "cart-2" while signed in, so the user
        // ends up with two uploaded orders and two made books.
        upload("cart-2", "cake.png");

        // Home's tip says books were made of the FreePrints photos; its My Books opens their tab.
        Activity start = launch();
        TextView tip = start.findViewById(R.id.continue_tip);
        // The tip text loads asynchronously, so the test polls until it equals the localised
        // premade string.
        await(() -> CountryLocale.getString(R.string.TXT_PREMADE_FROM_FREEPRINTS).contentEquals(tip.getText()));
        start.findViewById(R.id.continueprebook).performClick();
        WDMyProjectsActivity myBooks = next(start, WDMyProjectsActivity.class);
        assertTrue(hasPremadeTab(myBooks));
        ListView list = premadeList(myBooks, 2);

        // The first (the newest order's book) opens in the designer with its photo.
        PhotoBookSummary newest = (PhotoBookSummary) list.getAdapter().getItem(0);
        // Clicking row 0 (id 0) opens the newest book; its uuid was read from the adapter above to
        // compare with the designer's book.
        list.performItemClick(list.getChildAt(0), 0, 0);
        next(myBooks, WDDesignPhotoBookActivity.class);
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        assertEquals(newest.uuid, book.getPremadeBookID());
        assertEquals(1, book.getAllPhotoItems().size());
        // The single photo sits on page 2 of the opened book.
        assertEquals(1, book.getPage(2).getAllPhotoItems().size());
        assertTrue(book.getAllPhotoItems().get(0).uri.startsWith(StandInSetup.server().url() + "/photos/"));
        // The designer is removed from screens as it is destroyed here, so closeScreens does not
        // destroy it a second time.
        screens.remove(screens.size() - 1).pause().stop().destroy();
        PhotoBookManager.getInstance().deleteCurrentPhotoBook();

        // The other is deleted (long press, Delete) and stays gone when the list is asked again;
        // the one the tab showed is kept as opened.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        myBooks.findViewById(R.id.menu_delete).performClick();
        list = premadeList(myBooks, 1);
        assertEquals(newest.uuid, ((PhotoBookSummary) list.getAdapter().getItem(0)).uuid);
        AtomicReference<List<PhotoBookSummary>> asked = new AtomicReference<>();
        // The server list is asked again directly, not through the tab, to show that the deletion
        // was stored there.
        PremadeBooksHelper.getInstance().queryPremadeBooksList(new PremadeBooksHelper.IPremadeBooksListener() {
            @Override
            public void onSuccess(ArrayList<PhotoBookSummary> books) {
                asked.set(new ArrayList<>(books));
            }

            @Override
            public void onFailed(JSONObject response) {
                asked.set(new ArrayList<>());
            }
        }, true);
        await(() -> asked.get() != null);
        assertEquals(1, asked.get().size());
        assertEquals(newest.uuid, asked.get().get(0).uuid);
        // The kept book's premadeBookId reads "opened" once it has been opened in the designer.
        assertEquals("opened", asked.get().get(0).premadeBookId);

        // Another user, with no uploads: My Books from the drawer has no premade tab.
        closeScreens();
        Account.logoutByUser();
        signIn();
        start = launch();
        start.findViewById(R.id.menu_mybooks_layout).performClick();
        assertFalse(hasPremadeTab(next(start, WDMyProjectsActivity.class)));
    }
}
