package com.zalrolix.wrenda.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.freeprints.workflow.pages.home.WelcomeViewController;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrendait.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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
 * reading them), then home with the served promo overlay.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() {
        // The secure store is one per process: later tests start without this launch's overlay.
        PromoOverlayManager.getInstance().clearPromoOverlay();
        PromoOverlayManager.getInstance().setHasShownCurrentPromoOverlay(false);
    }

    @Test
    public void launcherGoesThroughWelcomeAndTermsToHome() throws Exception {
        ShadowStatFs.registerStats("/", 8 * 1024 * 1024, 4 * 1024 * 1024, 4 * 1024 * 1024);
        // A first launch: the secure store is one per process, and earlier tests in this JVM may
        // have marked the welcome done.
        SecurePreferenceManager.instance().remove("welcome_done");
        PromoOverlayManager.getInstance().clearPromoOverlay();
        PromoOverlayManager.getInstance().setHasShownCurrentPromoOverlay(false);
        StandInSetup.startAndPointApp();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> first = Robolectric.buildActivity(launcher, launch).setup();
        StartActivity start = (StartActivity) first.get();
        // The start-up requests go out by themselves and bring the prices and the overlay.
        await(() -> DeveloperPreferences.isReady() && "WELCOME10".equals(PromoOverlayManager.getInstance().getPromoCode()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // The first launch opens the welcome; the user leaves it with back.
        ShadowActivity.IntentForResult welcomeIntent = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(WelcomeViewController.class.getName(), welcomeIntent.intent.getComponent().getClassName());
        ActivityController<WelcomeViewController> welcomeScreen =
                Robolectric.buildActivity(WelcomeViewController.class, welcomeIntent.intent).setup();
        WelcomeViewController welcome = welcomeScreen.get();
        welcome.onBackPressed();
        assertTrue(welcome.isFinishing());
        welcomeScreen.pause().stop().destroy();
        shadowOf(start).receiveResult(welcomeIntent.intent, shadowOf(welcome).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();

        // Then the terms; reading them and coming back asks again.
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        terms.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult read = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(PrivacyTermsActivity.class.getName(), read.intent.getComponent().getClassName());
        assertFalse(terms.isShowing());
        shadowOf(start).receiveResult(read.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        // Accepting them is kept, and home shows.
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(terms.isShowing());
        assertTrue(start.getSharedPreferences("StartLicenseAcceptMark", Context.MODE_PRIVATE).getBoolean("accept", false));
        TextView getStarted = start.findViewById(R.id.tv_get_start_des);
        assertNotNull(getStarted);
        assertTrue(getStarted.isShown());
        // The served promo overlay showed on this launch.
        assertTrue(PromoOverlayManager.getInstance().hasShownCurrentPromoOverlay());
        Dialog overlay = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PromoOverlayDialog).findFirst().get();
        assertTrue(overlay.isShowing());
        assertEquals(start, overlay.getOwnerActivity());

        // A later launch opens home at once: no welcome, no terms.
        first.pause().stop();
        ActivityController<? extends Activity> second = Robolectric.buildActivity(launcher, launch).setup();
        StartActivity again = (StartActivity) second.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(again).getNextStartedActivityForResult());
        assertNull(again.getSupportFragmentManager().findFragmentByTag("accept_terms"));
        assertTrue(again.findViewById(R.id.tv_get_start_des).isShown());
        // Closed again, so their receivers do not outlive the test.
        second.pause().stop().destroy();
        first.destroy();
    }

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
