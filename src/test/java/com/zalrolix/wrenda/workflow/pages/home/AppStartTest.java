package com.zalrolix.wrenda.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.freeprints.workflow.pages.home.WelcomeViewController;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrendait.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The app starts from its launcher: on the first launch the welcome, then the terms, then home.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherGoesThroughWelcomeAndTermsToHome() throws Exception {
        ShadowStatFs.registerStats("/", 8 * 1024 * 1024, 4 * 1024 * 1024, 4 * 1024 * 1024);
        // A first launch: the secure store is one per process, and earlier tests in this JVM may
        // have marked the welcome done.
        SecurePreferenceManager.instance().remove("welcome_done");
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> first = Robolectric.buildActivity(launcher, launch).setup();
        StartActivity start = (StartActivity) first.get();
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

        // Then the terms; accepting them is kept, and home shows.
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(terms.isShowing());
        assertTrue(start.getSharedPreferences("StartLicenseAcceptMark", Context.MODE_PRIVATE).getBoolean("accept", false));
        TextView getStarted = start.findViewById(R.id.tv_get_start_des);
        assertNotNull(getStarted);
        assertTrue(getStarted.isShown());

        // A later launch opens home at once: no welcome, no terms.
        int dialogs = ShadowDialog.getShownDialogs().size();
        ActivityController<? extends Activity> second = Robolectric.buildActivity(launcher, launch).setup();
        StartActivity again = (StartActivity) second.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(again).getNextStartedActivityForResult());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(again.findViewById(R.id.tv_get_start_des).isShown());
        // Closed again, so their receivers do not outlive the test.
        second.pause().stop().destroy();
        first.pause().stop().destroy();
    }
}
