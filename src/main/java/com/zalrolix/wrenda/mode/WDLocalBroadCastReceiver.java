/*
 * Posts a reminder notification when a scheduled alarm fires, and schedules or cancels that alarm.
 * setReminder puts title and message extras on a broadcast PendingIntent and hands it to
 * AlarmManager for 24 hours ahead. onReceive reads those extras back and asks
 * needSendLocalNotification whether enough time has passed since the last popup, which is stored
 * in SecurePreferenceManager. When the app is ready, it posts a notification that opens the start
 * activity with a deep-link URI and then records the new popup time.
 */
package com.zalrolix.wrenda.mode;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrendait.R;

public class WDLocalBroadCastReceiver extends BroadcastReceiver {

    public static int pendingRequestCode = 192838;
    public static int notificationId = 123456;
    /**
     * Minimum gap between two posted notifications: 20160000 ms is 336 minutes, or 5.6 hours.
     * needSendLocalNotification overwrites it with 3 minutes on the stage server, and nothing here
     * sets it back for the rest of the process.
     */
    public static long popupIntervalMillis = 20160000L;

    private NotificationManager notificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // If the intent has no extras, bundle is null and the next line throws; the catch
            // below then shows the toast instead of a notification.
            Bundle bundle = intent.getExtras();
            String message = bundle.getString("alarm_message");
            String title = bundle.getString("alarm_title");

            // The throttle is checked before anything is built, so a throttled alarm neither posts
            // nor moves the stored popup time.
            if(!needSendLocalNotification()){
                Logger.debug("localNotification", "onReceive--->return, over 14 days!");
                return;
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    context).setSmallIcon((PAProductManager.getInstance().isFP()) ? R.drawable.push_simple_freeprints : R.drawable.push_simple )
                    .setContentTitle(title).setContentText(message).setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);


            builder.setColor(context.getResources().getColor(R.color.bg_notificaton));

            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

            // When the app is not ready, the alarm is consumed without a notification and the
            // popup time stays unchanged.
            if ( PurpleRainApp.isAppReady ) {
                Intent notificationIntent = new Intent(context, BaseStartActivity.getWorkingStartActivity());
                Bundle b = new Bundle();
                b.putBoolean("isLaunchedByNotification", true);
                String pushUri =  "wrendaapp://open?jump=my_books|inprogress";
                b.putString("push_uri", pushUri);
                b.putBoolean("check_myproject_tabstatus", true);
                notificationIntent.putExtras(b);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // FLAG_UPDATE_CURRENT replaces the extras of an existing activity PendingIntent
                // with the same request code, so the latest deep link always wins.
                PendingIntent contentIntent = PendingIntent.getActivity(context, pendingRequestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(contentIntent);
                builder.setAutoCancel(true);
                // Get an instance of the Notification manager

                notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // Build the notification and issues it with notification manager.
                notificationManager.notify(notificationId, builder.build());
                Logger.debug("localNotification", "onReceive--->send!");
                // The time is recorded only after notify, so the interval counts from
                // notifications actually posted.
                trackLastPopupTime();
            }
        }catch(Exception e){
            // Any exception in building or posting ends here, including a null bundle or a missing
            // resource.
            SafeToast.makeText(context,
                    "There was an error somewhere, but we still received an alarm",
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    /**
     * Sets the books-in-progress reminder 24 hours ahead, replacing an earlier one (same request
     * code); with on false it clears it.
     */
    public static void setReminder(Context context, boolean on) {
        Intent intent = new Intent(context, WDLocalBroadCastReceiver.class)
                .putExtra("alarm_title", DeveloperPreferences.getOrderNotificationTitle())
                .putExtra("alarm_message", DeveloperPreferences.getOrderNotificationMessage());
        // setReminder builds the same target class and request code on every call, so the
        // PendingIntent matches the earlier one. With FLAG_UPDATE_CURRENT, turning the reminder on
        // refreshes the title and message, and cancel finds the pending alarm.
        PendingIntent alarm = PendingIntent.getBroadcast(context, pendingRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (on) {
            // 24 * 60 * 60 * 1000L is 86,400,000 ms. set() schedules a single shot, so the
            // reminder fires once until setReminder is called again.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 24 * 60 * 60 * 1000L, alarm);
        } else {
            alarmManager.cancel(alarm);
        }
    }

    public static boolean needSendLocalNotification(){
        if(Preference.serverKind() == ServerKind.STAGE){
            popupIntervalMillis = 3 * 60 * 1000; //3minutes
        }
        long timeLastPopup = getLastPopupTime();
        // True when the stored time is not negative and more than popupIntervalMillis has passed.
        // With nothing stored, the time is 0 and the elapsed time is the whole epoch, so the first
        // alarm passes. On production, a popup 1,000,000 ms ago gives 1,000,000 < 20,160,000, so
        // the result is false.
        return ((timeLastPopup > 0 || timeLastPopup == 0) && (System.currentTimeMillis() - timeLastPopup) > popupIntervalMillis);
    }

    public static void trackLastPopupTime(){
        SecurePreferenceManager.instance().putLong("time_lastpopup", System.currentTimeMillis());
    }

    public static long getLastPopupTime(){
        // Returns 0 when no popup has been recorded yet.
        return SecurePreferenceManager.instance().getLong("time_lastpopup", 0L);
    }
}
