/*
 * Drives the app's launcher activity through three launches in one test, checking the welcome, the
 * terms dialog, the promo overlay and home. The launches share process-wide state: the secure
 * preference store, the PromoOverlayManager singleton, the "StartLicenseAcceptMark" shared
 * preferences and the dialogs Robolectric records. The first launch waits for start-up data
 * through await. It reads the welcome intent, builds that screen and hands its result back with
 * returnTo, which follows the lifecycle order Android uses. tearDown then clears the overlay so
 * later test classes start without it.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.freeprints.workflow.pages.home.WelcomeViewController;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrendait.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import stubs.server.StandInSetup;

/**
 * The app starts from its launcher against the stand-in server: the start-up data (prices, the
 * promo overlay) loads by itself; on the first launch the welcome, then the terms (asked again after
 * reading them, and on a later launch while not accepted), then home with the served promo overlay.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() {
        // The secure store is one per process: later tests start without this launch's overlay.
        PromoOverlayManager.getInstance().clearPromoOverlay();
        // The overlay and its shown flag are reset by separate calls, so both are needed to leave
        // the manager as a fresh launch finds it.
        PromoOverlayManager.getInstance().setHasShownCurrentPromoOverlay(false);
    }

    @Test
    public void launcherGoesThroughWelcomeAndTermsToHome() throws Exception {
        // Registers block counts for the root path with Robolectric's StatFs shadow (8M blocks, 4M
        // free, 4M available), so StatFs queries on "/" report non-zero space instead of empty
        // figures.
        ShadowStatFs.registerStats("/", 8 * 1024 * 1024, 4 * 1024 * 1024, 4 * 1024 * 1024);
        // A first launch: the secure store is one per process, and earlier tests in this JVM may
        // have marked the welcome done.
        SecurePreferenceManager.instance().remove("welcome_done");
        // Clearing the overlay before launching matters for the await below: a code left by an
        // earlier test would equal "WELCOME10" at once and end the wait before this launch's
        // requests answered.
        PromoOverlayManager.getInstance().clearPromoOverlay();
        PromoOverlayManager.getInstance().setHasShownCurrentPromoOverlay(false);
        // The server has to be running and the app pointed at it before the activity is built,
        // because the start-up requests go out during setup.
        StandInSetup.startAndPointApp();
        Context context = RuntimeEnvironment.getApplication();
        // The launcher is read from the manifest's launch intent rather than named, so the test
        // starts whatever activity the package declares; the cast on the line after it fails with
        // a ClassCastException if that is not StartActivity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> first = Robolectric.buildActivity(launcher, launch).setup();
        StartActivity start = (StartActivity) first.get();
        // The start-up requests go out by themselves and bring the prices and the overlay.
        await(() -> DeveloperPreferences.isReady() && "WELCOME10".equals(PromoOverlayManager.getInstance().getPromoCode()));
        // Advances the main looper by five seconds of simulated time, so tasks the start screen
        // posted with a delay run and the welcome is started before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // The first launch opens the welcome, over which no terms show; the user leaves it with back.
        ShadowActivity.IntentForResult welcomeIntent = shadowOf(start).getNextStartedActivityForResult();
        // getNextStartedActivityForResult removes the intent it returns, so welcomeIntent is the
        // only copy kept for building the screen and for returnTo.
        assertEquals(WelcomeViewController.class.getName(), welcomeIntent.intent.getComponent().getClassName());
        assertNull(start.getSupportFragmentManager().findFragmentByTag("accept_terms"));
        // The start screen is paused and stopped as it would be under the welcome, because
        // returnTo begins with restart(), which expects a stopped activity.
        first.pause().stop();
        ActivityController<WelcomeViewController> welcomeScreen =
                Robolectric.buildActivity(WelcomeViewController.class, welcomeIntent.intent).setup();
        WelcomeViewController welcome = welcomeScreen.get();
        welcome.onBackPressed();
        assertTrue(welcome.isFinishing());
        welcomeScreen.pause().stop().destroy();
        // The result code comes from whatever the welcome set while finishing on back, so the
        // start screen receives what that screen actually returned.
        returnTo(first, welcomeIntent.intent, shadowOf(welcome).getResultCode());

        // Then the terms; reading them and coming back asks again.
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        // The neutral button is the one that opens the terms to read, checked on the next lines by
        // the started PrivacyTermsActivity and the hidden dialog.
        terms.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult read = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(PrivacyTermsActivity.class.getName(), read.intent.getComponent().getClassName());
        assertFalse(terms.isShowing());
        first.pause().stop();
        // The terms screen is never built; RESULT_CANCELED is delivered as its result, as if the
        // user came back without acting, and the dialog must show again.
        returnTo(first, read.intent, Activity.RESULT_CANCELED);
        terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        // Back closes them unaccepted.
        terms.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(terms.isShowing());
        // After back, the "accept" flag is still false (its default when absent), so the terms
        // stay unaccepted for the next launch.
        assertFalse(start.getSharedPreferences("StartLicenseAcceptMark", Context.MODE_PRIVATE).getBoolean("accept", false));
        // The served promo overlay showed on this launch.
        assertTrue(PromoOverlayManager.getInstance().hasShownCurrentPromoOverlay());
        // getShownDialogs holds every dialog shown in this test; if no PromoOverlayDialog is among
        // them, get() throws NoSuchElementException and the test fails.
        Dialog overlay = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PromoOverlayDialog).findFirst().get();
        assertTrue(overlay.isShowing());
        assertEquals(start, overlay.getOwnerActivity());
        first.pause().stop().destroy();

        // A later launch asks for them again, without the welcome; accepting them is kept, and home shows.
        ActivityController<? extends Activity> second = Robolectric.buildActivity(launcher, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(second.get()).getNextStartedActivityForResult());
        // The phone turns with them up; the restored dialog saves them too.
        StartActivity again = (StartActivity) second.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        terms = (AlertDialog) ((AcceptTermsDialogFragment) again.getSupportFragmentManager().findFragmentByTag("accept_terms")).getDialog();
        assertTrue(terms.isShowing());
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(terms.isShowing());
        assertTrue(again.getSharedPreferences("StartLicenseAcceptMark", Context.MODE_PRIVATE).getBoolean("accept", false));
        assertTrue(again.findViewById(R.id.tv_get_start_des).isShown());
        second.pause().stop().destroy();

        // Once accepted, a later launch opens home at once: no welcome, no terms.
        ActivityController<? extends Activity> third = Robolectric.buildActivity(launcher, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A start-up asks once to rate the app, however many answers come; "No, thanks" closes it.
        assertEquals(1, rateQuestions(third.get()).count());
        ((android.app.AlertDialog) rateQuestions(third.get()).findFirst().get()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rateQuestions(third.get()).count());
        assertNull(shadowOf(third.get()).getNextStartedActivityForResult());
        assertNull(((StartActivity) third.get()).getSupportFragmentManager().findFragmentByTag("accept_terms"));
        assertTrue(third.get().findViewById(R.id.tv_get_start_des).isShown());
        // Closed again, so their receivers do not outlive the test.
        third.pause().stop().destroy();
    }

    /**
     * Keeps the shown, still-open platform AlertDialogs whose context wraps the given activity; a
     * dialog's context is a ContextWrapper over its activity, so its base context identifies the
     * owning screen.
     */
    private static Stream<Dialog> rateQuestions(Activity over) {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof android.app.AlertDialog && d.isShowing()
                && ((ContextWrapper) d.getContext()).getBaseContext() == over);
    }

    /** The start screen comes back to the front with the result of the screen it opened. */
    private static void returnTo(ActivityController<? extends Activity> screen, Intent request, int resultCode) {
        // The order mirrors Android's: the activity is restarted and started, receives
        // onActivityResult, and only then resumes; the main looper is idled afterwards so dialogs
        // posted in response show.
        screen.restart().start();
        shadowOf(screen.get()).receiveResult(request, resultCode, null);
        screen.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the condition for up to 15 s of real time. Each round advances the main looper by 100
     * ms of simulated time, so a 2 s delay in the app is covered after about 20 rounds, and the 10
     * ms sleep gives network threads real time to answer.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            // The app's own delays run too (the preferences request follows the others by 2 s).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (System.currentTimeMillis() > end) {
                fail("no answer from the stand-in server");
            }
            Thread.sleep(10);
        }
    }
}
