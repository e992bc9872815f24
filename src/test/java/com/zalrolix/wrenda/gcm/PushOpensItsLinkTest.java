/*
 * Runs the whole push path against the server started by StandInSetup. It launches the app's
 * launcher activity, waits until the server accepts a push for the installed device id, and feeds
 * that push into GCMIntentService. It then relaunches from the notification's saved intent and
 * waits for My projects to start. A second leg saves a default photo book from the designer, fires
 * the scheduled reminder alarm, and follows its notification to sign-in with a forward page.
 * tearDown restores the overlay, the welcome flag and the deep link state, which are all
 * process-wide.
 */
package com.zalrolix.wrenda.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alnoro.wrenda.commonlibrary.data.DeviceId;
import com.google.firebase.messaging.RemoteMessage;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDLocalBroadCastReceiver;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowStatFs;

import stubs.server.StandInServer;
import stubs.server.StandInSetup;

/**
 * A push from the server: the app registers the device for pushes at start, the push arrives as a
 * notification, and the tap opens the app, whose register answer brings the push back
 * ("last_push"); its link (push_uri) leads to My books. A book left in the designer sets the local
 * reminder, whose tap, after it, leads there too.
 */
@RunWith(RobolectricTestRunner.class)
public class PushOpensItsLinkTest {

    /**
     * Holds the welcome_done value read before the test, which tearDown writes back.
     */
    private boolean welcomeDone;

    @After
    public void tearDown() {
        // The secure store is one per process: later tests start without this launch's overlay.
        PromoOverlayManager.getInstance().clearPromoOverlay();
        // The shown flag is reset along with the overlay so that a later launch can show an
        // overlay again.
        PromoOverlayManager.getInstance().setHasShownCurrentPromoOverlay(false);
        SecurePreferenceManager.instance().putBoolean("welcome_done", welcomeDone);
        // The push's link is kept with the app's deep links, which later tests read back.
        DeepLinkController.sharedController().setAllDeepLinkApplied();
        DeepLinkController.sharedController().save();
    }

    @Test
    public void tappedPushOpensItsLink() throws Exception {
        // Registers stats for the root path on the shadow StatFs, 8M blocks in all with 4M free
        // and available, so a space query there returns non-zero values.
        ShadowStatFs.registerStats("/", 8 * 1024 * 1024, 4 * 1024 * 1024, 4 * 1024 * 1024);
        // A returning user: welcome seen, terms accepted.
        welcomeDone = SecurePreferenceManager.instance().getBoolean("welcome_done", false);
        SecurePreferenceManager.instance().putBoolean("welcome_done", true);
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("StartLicenseAcceptMark", Context.MODE_PRIVATE).edit().putBoolean("accept", true).commit();
        // The server must be running, and the app pointed at it, before any activity is built; the
        // returned handle is what sends the push.
        StandInServer server = StandInSetup.startAndPointApp();

        // The launcher class is read from the launch intent the package declares, so the test
        // follows whatever activity the manifest names; setup() drives it through create, start
        // and resume.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> first = Robolectric.buildActivity(launcher, launch).setup();
        // The start registers the device for pushes; the server then sends one to it.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", "campaign");
        payload.put("message", "Your books are waiting");
        payload.put("push_uri", "wrendaapp://open?jump=my_books");
        // A one-slot array lets the lambda store the message, since a local captured by a lambda
        // must be effectively final.
        @SuppressWarnings("unchecked")
        Map<String, Object>[] sent = new Map[1];
        await(() -> {
            try {
                // sendPush throws IllegalStateException until the device has registered, so the
                // poll keeps retrying until registration lands or await times out.
                sent[0] = server.sendPush(DeviceId.getInstalledId(), payload);
                return true;
            } catch (IllegalStateException notYetRegistered) {
                return false;
            }
        });
        // The served overlay shows on this launch, as the answer arrives.
        await(() -> PromoOverlayManager.getInstance().hasShownCurrentPromoOverlay());
        // The first launch is only paused and stopped here; it is destroyed at the very end.
        first.pause().stop();

        // The push service hands the message to the app, which shows a notification.
        Map<String, String> data = new HashMap<>();
        // RemoteMessage data maps strings to strings, so each sent value is turned into text with
        // String.valueOf.
        for (Map.Entry<String, Object> e : sent[0].entrySet()) {
            data.put(e.getKey(), String.valueOf(e.getValue()));
        }
        GCMIntentService service = Robolectric.setupService(GCMIntentService.class);
        service.onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(999);
        assertNotNull(notification);
        assertEquals("Your books are waiting", shadowOf(notification).getContentText().toString());

        // The tap opens the start screen; the push comes back with the register answer.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityController<? extends Activity> second = Robolectric.buildActivity(launcher, tap).setup();
        Activity start = second.get();
        // Each poll advances the main looper by 100 ms, so delayed posts run, until the start
        // screen has launched another activity.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(start).peekNextStartedActivity() != null;
        });
        // getNextStartedActivity consumes the intent peeked above, and its target must be My
        // projects.
        assertEquals(WDMyProjectsActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        second.pause().stop().destroy();

        // A book left in the designer is saved and its reminder set a day ahead; the alarm brings
        // it, and after that push its tap still opens My books, through sign-in for this signed-out user.
        PhotoBookManager.getInstance().createPhotoBook(true, false).generateDefaultBook();
        Robolectric.buildActivity(WDDesignPhotoBookActivity.class).setup().get().performBackPressed();
        ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 23 * 3600 * 1000 ms is 23 hours, so the check requires close to a day's delay while
        // leaving room for time spent in the test.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 23 * 3600 * 1000L);
        // Sending the alarm's PendingIntent fires it at once rather than at its trigger time, and
        // idle() then runs whatever it posted to the main looper.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification reminder = shadowOf(notifications).getNotification(WDLocalBroadCastReceiver.notificationId);
        assertEquals("Your photo book is waiting", shadowOf(reminder).getContentTitle().toString());
        ActivityController<? extends Activity> third = Robolectric.buildActivity(launcher, shadowOf(reminder.contentIntent).getSavedIntent()).setup();
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(third.get()).peekNextStartedActivity() != null;
        });
        // With no signed-in user, the reminder's link goes through SigninActivity, which carries
        // the real target as the ForwardPage extra.
        Intent signIn = shadowOf(third.get()).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("WDMyProjectsActivity", signIn.getStringExtra("ForwardPage"));
        third.pause().stop().destroy();
        first.destroy();
        // The current book is deleted so that the single PhotoBookManager holds none for later
        // tests.
        PhotoBookManager.getInstance().deleteCurrentPhotoBook();
    }

    /**
     * Polls done, idling the main looper between checks, for up to 15 seconds of wall time and
     * then fails. The 10 ms sleep gives the server and network threads time to answer.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("no answer from the stand-in server");
            }
            Thread.sleep(10);
        }
    }
}
