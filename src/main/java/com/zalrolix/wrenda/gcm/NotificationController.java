/*
 * Manages Android notification channels and keeps received push messages, newest first, in a
 * static list that every caller shares. The list is persisted to secure preferences as a string
 * set. Each change is written back through Save. Load rebuilds the list and sorts it by timestamp
 * again, because the set keeps no order. willShownNotificationDialog shows a pending alert held in
 * preferences once, guarded by a preference flag, and marks the related message applied through
 * UpdateItem, which reports it to the server.
 */
package com.zalrolix.wrenda.gcm;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.home.NotificationAlert;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class NotificationController {

    /**
     * singleton
     */
    private static NotificationController sharedInstance = null;
    /**
     * Static, so it is shared by every instance; index 0 holds the newest message.
     */
    private static ArrayList<PushMessage> items = new ArrayList<>();

    /**
     * willShownNotificationDialog resets this to false each time it reaches the launch step.
     */
    public static boolean notificationDialogShowing = false;

    /**
     * On Android 8.0 and later this creates the default channel whose id getPushMessageChannel
     * returns. On older versions there are no channels, and nothing is done.
     */
    private NotificationController() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) PurpleRainApp.getLastInstance().getSystemService(Context.NOTIFICATION_SERVICE);

            String channelName = PurpleRainApp.getLastInstance().getString(R.string.APP_DEFAULT_CHANNEL_NAME);
            NotificationChannel channel = new NotificationChannel("channel_type_default",
                    channelName, NotificationManager.IMPORTANCE_DEFAULT);

            // turn on the bright light at notification arriving
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            // allow to vibration at notification arriving
            channel.enableVibration(true);
            // Values alternate off and on durations in milliseconds, starting with a 100 ms wait.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            notificationManager.createNotificationChannel(channel);
        }
    }

    public String getPushMessageChannel(){
        return "channel_type_default";
    }

    /**
     * Created lazily on the first call, which is also when the constructor registers the default
     * channel.
     */
    public static NotificationController sharedController() {
        if (sharedInstance == null) {
            sharedInstance = new NotificationController();
        }
        return sharedInstance;
    }

    /**
     * Deletes each listed channel that exists; a failure on one id is logged and the loop moves on
     * to the next. The list includes the default channel id, which this class creates only in its
     * constructor.
     */
    public static void deleteNotificationChannel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ArrayList<String> listChannel = new ArrayList<>();
            // The localized app name is itself used as a channel id here.
            listChannel.add(PurpleRainApp.getLastInstance().getString(R.string.app_name));
            listChannel.add("channel_type_account_info");
            listChannel.add("channel_type_order_info");
            listChannel.add("channel_type_reward");
            listChannel.add("channel_type_new_premade_books");
            listChannel.add("channel_type_free_item_expiry");
            listChannel.add("channel_type_promotions");
            listChannel.add("channel_type_new_apps");
            listChannel.add("channel_type_default");
            listChannel.add("channel_type_shipping_and_free");
            listChannel.add("channel_type_offers_promotions");
            listChannel.add("channel_type_other_apps");
            for (String channelId : listChannel){
                NotificationManager notificationManager = (NotificationManager) PurpleRainApp.getLastInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                try {
                    NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                    if (channel != null) {
                        notificationManager.deleteNotificationChannel(channel.getId());
                    }
                } catch (Exception e) {
                    PhotoBookLogger.error(e.toString());
                }
            }
        }
    }

    /**
     * Create a notification channel, or update name and description of an existing one
     *
     * @param channelName
     * @param channelID
     * @param importance
     * @param description
     */
    public static boolean createNotificationChannel(String channelName, String channelID, String importance, String description) {

        // Returns true only when a channel was created or updated. It returns false below Android
        // 8.0, and also when a step throws, after logging the exception. A null name or
        // description for an existing channel, or a null importance for a new one, throws inside
        // the try.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) PurpleRainApp.getLastInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelID);

                // An existing channel gets only its name and description updated; the importance
                // argument is not used here.
                if (notificationChannel != null) {
                    if (!channelName.equals(notificationChannel.getName())) {
                        notificationChannel.setName(channelName);
                    }
                    if (!description.equals(notificationChannel.getDescription())) {
                        notificationChannel.setDescription(description);
                    }
                    // the channel returned is a copy, so the changes must be submitted again
                    notificationManager.createNotificationChannel(notificationChannel);
                } else {
                    // Maps the importance words, case-insensitively, one level down: high gives
                    // default, urgent gives high, medium gives low and low gives min. Any other
                    // word gives default, and "URGENT", for example, yields IMPORTANCE_HIGH.
                    int importanceLevel;
                    if (importance.equalsIgnoreCase("high")) {
                        importanceLevel = NotificationManager.IMPORTANCE_DEFAULT;
                    } else if (importance.equalsIgnoreCase("urgent")) {
                        importanceLevel = NotificationManager.IMPORTANCE_HIGH;
                    } else if (importance.equalsIgnoreCase("medium")) {
                        importanceLevel = NotificationManager.IMPORTANCE_LOW;
                    } else if (importance.equalsIgnoreCase("low")) {
                        importanceLevel = NotificationManager.IMPORTANCE_MIN;
                    } else {
                        importanceLevel = NotificationManager.IMPORTANCE_DEFAULT;
                    }
                    NotificationChannel channel = new NotificationChannel(channelID,
                            channelName, importanceLevel);
                    //Channel Description
                    channel.setDescription(description);

                    // turn on the bright light at notification arriving
                    channel.enableLights(true);
                    channel.setLightColor(Color.GREEN);
                    // allow to vibration at notification arriving
                    channel.enableVibration(true);
                    channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    notificationManager.createNotificationChannel(channel);
                }
                return true;
            } catch (Exception e) {
                PhotoBookLogger.error(e.toString());
                return false;
            }

        }
        return false;
    }

    /**
     * Merges by isEqual: a known message is updated in place, and an unknown one goes to the front
     * as the newest. The whole list is saved either way.
     */
    public void addItem(final PushMessage pushMessage) {
        for (final PushMessage pm : items) {
            if (pm.isEqual(pushMessage)) {
                // applied is sticky: stored true with incoming false stays true, and stored false
                // with incoming true becomes true.
                pm.applied = pm.applied ? true : pushMessage.applied;
                pm.fromLastPush = pushMessage.fromLastPush;
                Save();
                return;
            }
        }

        items.add(0, pushMessage);
        Save();
    }

    /**
     * Returns the first message with this id, or null for an empty id or no match.
     */
    public PushMessage getItem(String msgId) {
        if (TextUtils.isEmpty(msgId)) return null;
        for (PushMessage pm : items) {
            if (pm.isEqual(msgId))
                return pm;
        }
        return null;
    }

    /**
     * Marks every message matching the id and saves after each one; an empty id changes nothing.
     */
    public void feedbackToServerSucceed(String taskId) {
        if (TextUtils.isEmpty(taskId)) return;
        for (PushMessage pm : items) {
            if (pm.isEqual(taskId)) {
                pm.feedbackServerSucceed = true;
                Save();
            }
        }
    }

    /**
     * Only the first change to applied triggers feedback, and never for a message already
     * acknowledged. Without a task id the message is marked acknowledged locally. With one, the
     * server is told, with PAYLOAD_PROTECTION for a message from the last push and
     * NOTIFICATION_CENTER otherwise.
     */
    public void UpdateItem(final String id) {
        if (TextUtils.isEmpty(id)) return;
        for (PushMessage pm : items) {
            if (pm.isEqual(id)) {
                if (!pm.applied) {
                    pm.applied = true;
                    if (!pm.feedbackServerSucceed) {
                        if (TextUtils.isEmpty(pm.taskId)) {
                            sharedController().feedbackToServerSucceed(id);
                            Logger.debug("payload_protection_feedback", "SUCCESS");
                        } else {
                            PhotoBookAPI.APICallBack apiCallBack = new PhotoBookAPI.APICallBack() {
                                @Override
                                public void onSuccess(JSONObject object) {
                                    // Any success response marks the message acknowledged,
                                    // whatever its result field holds; onFailed leaves the flag
                                    // unset.
                                    sharedController().feedbackToServerSucceed(id);
                                    if (object.optBoolean("result")) {
                                        Logger.debug("payload_protection_feedback", "SUCCESS");
                                    } else {
                                        if (object.optInt("error") > 0) {
                                            Logger.debug("payload_protection_feedback", "failed");
                                        }
                                    }
                                }

                                @Override
                                public void onFailed(JSONObject object) {
                                    Logger.debug("payload_protection_feedback", "failed");

                                }
                            };
                            PhotoBookAPI.getsInstance().feedbackPayloadProtection(pm.fromLastPush ? "PAYLOAD_PROTECTION" : "NOTIFICATION_CENTER", pm.taskId, apiCallBack);
                        }
                    }
                }
                // Stops at the first match; the Save below runs whether or not a match was found.
                break;
            }
        }
        Save();
    }

    /**
     * True only for a matching message that is already applied; an unapplied match counts as
     * absent.
     */
    public boolean isItemExist(PushMessage pushMessage) {
        for (PushMessage pm : items) {
            if (pm.isEqual(pushMessage) && pm.applied)
                return true;
        }
        return false;
    }

    /**
     * Items are written oldest first, but the set drops that order and merges messages whose JSON
     * is identical, so Load must sort again. Storage is written only when there is at least one
     * message.
     */
    public void Save() {
        try {
            ArrayList<String> strings = new ArrayList<>();
            for (int i = items.size() - 1; i >= 0; --i) {
                strings.add(items.get(i).toJSONString());
            }
            Set<String> set = new HashSet<>();
            if (strings.size() > 0) {
                // addAll returns true here because a fresh set always gains at least one string.
                if (Collections.addAll(set, strings.toArray(new String[0]))) {
                    SecurePreferenceManager.instance().putStringSet("NotificationList", set);
                }
            }
        } catch (Exception e) {
            PhotoBookLogger.error(e.toString());
        }
    }

    /**
     * Replaces the in-memory list with the stored messages, drops any that fail to parse, then
     * sorts newest first. A null set from preferences leaves the current list untouched.
     */
    public void Load() {
        Set<String> set = SecurePreferenceManager.instance().getStringSet("NotificationList", new HashSet<String>());
        if (null == set)
            return;
        items.clear();
        Iterator it = set.iterator();
        ArrayList<String> list = new ArrayList<>();
        while (it.hasNext()) {
            list.add((String) it.next());
        }

        for (int i = 0; i < list.size(); ++i) {
            PushMessage pm = PushMessage.fromJsonString(list.get(i));
            if (null != pm)
                items.add(pm);
        }

        if (items.size() > 0) {
            Collections.sort(items, itemComparator);
        }
    }

    //sort on timestamp, newest first
    private Comparator<PushMessage> itemComparator = new Comparator<PushMessage>() {
        // Timestamps are numeric strings, and an empty one sorts after the others. For example,
        // "200" against "100" returns -1, which puts 200 first.
        @Override
        public int compare(PushMessage item1, PushMessage item2) {
            if (TextUtils.isEmpty(item1.timestamp))
                return 1;
            if (TextUtils.isEmpty(item2.timestamp))
                return -1;
            Long time1 = Long.valueOf(item1.timestamp);
            Long time2 = Long.valueOf(item2.timestamp);
            if (time1 > time2)
                return -1;
            else if (time1.equals(time2))
                return 0;
            return 1;
        }
    };

    /**
     * Shows the pending alert once. Nothing happens after hasShownNotificationDialog is set, when
     * notification_info is empty, or for a ShipConfirmation alert while logged out. messageID,
     * when given, names the push message whose messageShowActivity can bind the alert to one
     * activity by its simple class name.
     */
    public static void willShownNotificationDialog(Activity activity, String messageID) {
        if (!SecurePreferenceManager.instance().getBoolean("hasShownNotificationDialog", false)) {
            String notificationInfo = SecurePreferenceManager.instance().getString("notification_info", null);
            if (!TextUtils.isEmpty(notificationInfo)) {

                String notificationType = SecurePreferenceManager.instance().getString("notification_type", "");
                String title = SecurePreferenceManager.instance().getString("NOTIFICATION_ALERT_TITLE", "");
                notificationInfo = SecurePreferenceManager.instance().getString("notification_info", null);
                String showActivity = "";
                if (notificationType.equalsIgnoreCase("ShipConfirmation") &&
                        !Account.hasLogin()) {
                    return;
                }

                // The message is marked applied here only if it is plain, did not come from the
                // last push, and, when it is bound, the current activity is its target.
                if (!TextUtils.isEmpty(messageID)) {
                    PushMessage pushMessage = sharedController().getItem(messageID);
                    if (pushMessage != null) {
                        showActivity = pushMessage.messageShowActivity;
                    }
                    if (TextUtils.isEmpty(showActivity)) {
                        if (pushMessage != null && !pushMessage.fromLastPush && sharedController().isMessageNotification(pushMessage))
                            sharedController().UpdateItem(messageID);
                    } else {
                        if (pushMessage != null && !pushMessage.fromLastPush && activity.getClass().getSimpleName().equalsIgnoreCase(pushMessage.messageShowActivity))
                            if (pushMessage != null && sharedController().isMessageNotification(pushMessage)) {
                                sharedController().UpdateItem(messageID);
                            }
                    }
                }

                if (TextUtils.isEmpty(notificationInfo))
                    return;

                // The flag is set before either branch runs, but only when one of them will show
                // the alert, so a bound alert waits for its own activity.
                if (TextUtils.isEmpty(showActivity) || activity.getClass().getSimpleName().equalsIgnoreCase(showActivity))
                    SecurePreferenceManager.instance().putBoolean("hasShownNotificationDialog", true);
                // Reset just before the launch decision.
                notificationDialogShowing = false;
                // An unbound alert opens in whichever activity calls this. A bound alert opens
                // only in its matching activity; otherwise the flag and the stored text stay as
                // they are, for a later call.
                if (TextUtils.isEmpty(showActivity)) {

                    Intent intent = new Intent(NavigationHelper.getCurrentContext(), NotificationAlert.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("notification_info", notificationInfo);
                    if (!TextUtils.isEmpty(title))
                        bundle.putString("NOTIFICATION_ALERT_TITLE", title);
                    intent.putExtras(bundle);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    activity.startActivity(intent);
                    SecurePreferenceManager.instance().putBoolean("hasShownNotificationDialog", true);
                    // Clears the stored alert text once it has been passed to the alert screen.
                    SecurePreferenceManager.instance().putString("notification_info", null);

                } else if (activity.getClass().getSimpleName().equalsIgnoreCase(showActivity)) {
                    Intent intent = new Intent(NavigationHelper.getCurrentContext(), NotificationAlert.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("notification_info", notificationInfo);
                    if (!TextUtils.isEmpty(title))
                        bundle.putString("NOTIFICATION_ALERT_TITLE", title);
                    intent.putExtras(bundle);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    activity.startActivity(intent);
                    SecurePreferenceManager.instance().putBoolean("hasShownNotificationDialog", true);
                    SecurePreferenceManager.instance().putString("notification_info", null);
                }
            }
        }
    }

    /**
     * A message counts as plain when it has no address-update URL, push URI or order id, and a
     * null message also counts as plain. Only plain messages are marked applied by
     * willShownNotificationDialog.
     */
    public boolean isMessageNotification(PushMessage pushMessage) {
        if (pushMessage == null)
            return true;
        if (!TextUtils.isEmpty(pushMessage.updateAddressUrl))
            return false;
        if (!TextUtils.isEmpty(pushMessage.pushUri))
            return false;
        if (!TextUtils.isEmpty(pushMessage.orderId))
            return false;
        return true;
    }
}
