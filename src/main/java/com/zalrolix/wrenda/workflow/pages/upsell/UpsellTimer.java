/*
 * Runs one process-wide upsell countdown whose deadline is fixed at the first start, 4 minutes on
 * the stage server and 18 minutes otherwise. When the deadline passes, it sets timeArrived and
 * sends a local "ACTION_TIMER_COMPLETED" broadcast, repeating every 30 seconds. Screens listen
 * through registerTimerReceiver, and cancelTimer stops the countdown and resets the deadline.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.Preference;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class UpsellTimer {
    private static final String logTag = UpsellTimer.class.getSimpleName();

    private Timer timer = new Timer();
    /**
     * Absolute deadline in epoch milliseconds; 0 means no deadline has been set yet.
     */
    private long expiryTime = 0;
    /**
     * Written from the Timer's background thread.
     */
    private boolean timeArrived = false;

    private static UpsellTimer instance = null;

    private UpsellTimer() {

    }

    public boolean isTimeIsArrived() {
        return timeArrived;
    }

    /**
     * Creates the instance on first use; nothing in it is synchronized.
     */
    public static UpsellTimer getInstance() {
        if (instance == null) {
            instance = new UpsellTimer();
        }
        return instance;
    }

    public void startTimer() {
        // Restarting keeps an existing deadline, so reopening the screen does not extend the
        // countdown.
        if (expiryTime == 0) {
            if (Preference.serverKind() == ServerKind.STAGE) {
                expiryTime = System.currentTimeMillis() + 4 * 60 * 1000;
            }
            else {
                expiryTime = System.currentTimeMillis() + 18 * 60 * 1000;
            }

            timeArrived = false;
        }

        Logger.d(logTag, "startTimer--->time = " + expiryTime);

        // Any previous schedule is dropped before the new one is made, so only one task fires at a
        // time.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (timer == null) {
            timer = new Timer();
        }
        // The first run happens at the deadline, or 3 seconds from now if it has already passed;
        // e.g. restarted 20 minutes after an 18-minute start, it fires in 3 seconds, then every 30
        // seconds.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.d(logTag, "onComplete");
                timeArrived = true;
                Intent intent = new Intent();
                intent.setAction("ACTION_TIMER_COMPLETED");
                LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
            }
        }, (expiryTime < System.currentTimeMillis()) ? new Date(System.currentTimeMillis() + 3000) : new Date(expiryTime), 30 * 1000);

    }

    /**
     * Resets the deadline only while a timer exists, so the next startTimer computes a fresh one.
     */
    public void cancelTimer() {
        Logger.d(logTag, "cancelTimer");
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
            timeArrived = false;
            expiryTime = 0;
        }
    }

    /**
     * Receivers are registered with LocalBroadcastManager, so only broadcasts sent in this process
     * reach them.
     */
    public static void registerTimerReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("ACTION_TIMER_COMPLETED"));
    }

    public static void unregisterTimerReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
