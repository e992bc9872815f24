/*
 * Receives Firebase push messages and posts them as tray notifications whose tap opens either the
 * working start activity or DeepLinkWatchDogActivity with an "ex_uri=…" link. processLastPushinPO
 * turns a payload JSON into a PushMessage, registers it with NotificationController, and writes
 * "notification_msgid" and the dialog flags to SecurePreferenceManager. It then chooses an intent
 * by payload type and passes it to processNotification. processNotification reads that stored id
 * back to find the item, then shows a dialog or opens the order summary, sign-in, address or
 * deep-link screen, and marks the message read. Because of this shared preference state,
 * processLastPushinPO must store the id before processNotification runs, and
 * "hasShownNotificationDialog" decides whether a dialog may still appear.
 */
package com.zalrolix.wrenda.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.DeepLinkWatchDogActivity;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.helper.PushNotificationHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoCodeController;
import com.zalrolix.wrenda.workflow.pages.account.OrderSummaryActivity;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.home.NotificationAlert;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.WDShippingAddressEditingOnWebActivity;
import com.zalrolix.wrendait.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Platform callbacks feed generateNotification. The static helpers are called with a Context or
 * Activity passed in, so they use no instance state.
 */
public class GCMIntentService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // A message without a data map posts nothing.
        Map<String, String> data = message.getData();
        if (data == null) {
            return;
        }

        // Only the "message" value becomes the body text. If that key is missing, the text is
        // null, while the other keys are still read inside generateNotification.
        generateNotification(this, data, data.get("message"));
    }

    @Override
    public void onDeletedMessages() {
        // Deletion is reported through NotificationDisplayer and as a notification with a null
        // data map. That notification skips all parsing and opens the working start activity,
        // provided the app is ready.
        String message = "server deleted pending messages!";

        Logger.i("GCMIntentService", "Received deleted messages notification");
        NotificationDisplayer.displayMessage(this, message);
        generateNotification(this, null, message);
    }

    @Override
    public void onSendError(String errorId, Exception exception) {
        // getMessage may return null, which gives the logged text "error:null".
        final String msg = exception.getMessage();
        Logger.i("GCMIntentService", "Received error: " + msg);
        NotificationDisplayer.displayMessage(this, "error:" + msg);
    }

    @Override
    public void onNewToken(String s) {
        // The token passed in is not used. A fresh token is fetched on a background runnable
        // because getToken can block on the network.
        PurpleRainApp.getLastInstance().postInBackground(new Runnable() {
            @Override
            public void run() {
                String senderId = "YOUR_FCM_SENDER_ID";
                String token = null;
                try {
                    // An IOException leaves token null, which the empty check below treats the
                    // same as an empty token.
                    token = FirebaseInstanceId.getInstance().getToken(senderId, FirebaseMessaging.INSTANCE_ID_SCOPE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // With no token, PushRegistrar is asked to register with an empty value. Otherwise
                // the token goes to PushNotificationHelper.startRegistryFCM.
                if (TextUtils.isEmpty(token)) {
                    PushRegistrar.asyncRegister(GCMIntentService.this, "", null, false);
                } else {
                    PushNotificationHelper.startRegistryFCM(GCMIntentService.this, token);
                }
            }
        });
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private void generateNotification(Context context, Map<String, String> data, String message) {
        Logger.i("GCMIntentService", "generateNotification: " + message);

        // Text fields start as empty strings so the TextUtils checks below work. msgId,
        // bigContentTitle and channel_name start null, and channel_level is assigned only inside
        // the try.
        String title = "", msgId = null, img_url = "", task_id = "", contentTitle = "", bigContentTitle = null, channel_name = null, channel_type = "", channel_level, channel_desc = "";

        if (data != null) {
            // One try covers all parsing. If "mc" is not valid JSON or has no "title" (getString
            // throws), the channel setup and msg_title override are skipped. For example, mc =
            // {"img_url":"a"} sets img_url to "a" before the throw, so a rich notification is
            // still attempted, but no channel is created.
            try {
                if (data.containsKey("msg_id"))
                    msgId = data.get("msg_id");
                if (data.containsKey("task_id"))
                    task_id = data.get("task_id");
                if (data.containsKey("mc")) {
                    JSONObject jsonObj = new JSONObject(data.get("mc"));

                    img_url = jsonObj.optString("img_url");
                    title = jsonObj.getString("title");
                    // bigContentTitle is set only for a non-empty title, while contentTitle takes
                    // the title even when it is empty.
                    if (!TextUtils.isEmpty(title))
                        bigContentTitle = title;
                    contentTitle = title;
                }

                // android 8.0 channel
                if (data.containsKey("channel_name"))
                    channel_name = data.get("channel_name");
                if (data.containsKey("channel_type"))
                    channel_type = data.get("channel_type");
                // A payload without channel_level passes "default" to createNotificationChannel.
                channel_level = data.containsKey("channel_level") ? data.get("channel_level") : "default";
                if (data.containsKey("channel_desc"))
                    channel_desc = data.get("channel_desc");
                // A channel is created only when a name is given. channel_type is also used below
                // as the builder's channel id.
                if (!TextUtils.isEmpty(channel_name))
                    NotificationController.sharedController().createNotificationChannel(channel_name, channel_type, channel_level, channel_desc);

                // msg_title replaces the collapsed content title only. The big-picture title still
                // comes from mc.
                if (data.containsKey("msg_title")) {
                    contentTitle = data.get("msg_title");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Final copies are needed so the image-loading listener below can capture them.
        final String finalTitle = contentTitle;
        final String finalBigContentTitle = bigContentTitle;
        final String finalChannelType = channel_type;

        Logger.e("isBackgroundForNotification", "service    " + PurpleRainApp.isAppReady + "\n\n\n");
        // While the app is not ready nothing is posted, although the parsing and channel creation
        // above have already run.
        if (!PurpleRainApp.isAppReady)
            return;

        // The default tap target is the working start activity. A payload with ex_uri instead
        // targets DeepLinkWatchDogActivity with a data Uri of the form
        // "ex_uri=<value>&msg_id=<id>&task_id=<id>". For example, ex_uri "abc" with msg_id "42"
        // and no task gives "ex_uri=abc&msg_id=42". These are the parameters
        // ProcessExternalUrlJump reads back.
        Intent intent = new Intent(context, BaseStartActivity.getWorkingStartActivity());
        if (data != null && data.containsKey("ex_uri")) {
            intent = new Intent(context, DeepLinkWatchDogActivity.class);
            String deepLink = "ex_uri=";
            try {
                if (data != null && data.containsKey("ex_uri"))
                    deepLink += data.get("ex_uri");

                if (!TextUtils.isEmpty(msgId))
                    deepLink += "&msg_id=" + msgId;
                if (!TextUtils.isEmpty(task_id))
                    deepLink += "&task_id=" + task_id;

                intent.setData(Uri.parse(deepLink));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // NEW_TASK together with CLEAR_TASK makes a tap replace whatever task the app had open.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The message id travels as an extra even when no deep link is present.
        if (!TextUtils.isEmpty(msgId))
            intent.putExtra("msgid_from_notification", msgId);

        // Request code 0 with FLAG_UPDATE_CURRENT means a later notification whose intent matches
        // an earlier one (same component and data) overwrites that PendingIntent's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // One timestamp, taken when the push arrives, is used by both branches, so a slow image
        // load does not change the shown time.
        long myWhen = System.currentTimeMillis(); // notification time

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If we don't have image url for rich notification, then we just launch normal notification progress
        if (TextUtils.isEmpty(img_url)) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            // The isFP product gets one small icon. Every other product gets a different icon plus
            // an accent color.
            if (PAProductManager.getInstance().isFP())
                builder.setSmallIcon(R.drawable.logo_notification);
            else {
                builder.setSmallIcon(R.drawable.logo_notification_wd);
                builder.setColor(getResources().getColor(R.color.bg_notificaton));
            }
            builder.setTicker(message);
            builder.setWhen(myWhen);

            if (!TextUtils.isEmpty(contentTitle))
                builder.setContentTitle(contentTitle);
            builder.setContentText(message);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            builder.setContentIntent(contentIntent);

            // An empty channel_type falls back to the controller's default push channel.
            if (TextUtils.isEmpty(finalChannelType))
                builder.setChannelId(NotificationController.sharedController().getPushMessageChannel());
            else
                builder.setChannelId(finalChannelType);

            // Both branches build the same base notification. Only the style differs: big text
            // here, big picture below.
            builder.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);

            // Send notification.
            Notification myNote = builder.getNotification();
            // Auto-cancel removes the notification from the tray when it is tapped.
            myNote.flags |= Notification.FLAG_AUTO_CANCEL;
            // A fixed id of 999 means each new push replaces the previous one in the tray instead
            // of stacking.
            notificationManager.notify(999, myNote);
        } else {
            // The rich notification is built and posted inside this load callback, so it appears
            // only after the image finishes loading. If the image fails, it is posted without the picture.
            ImageLoader.getInstance().loadImage(img_url, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    // Runs on success and, through onLoadingFailed, with a null bitmap, so the
                    // same builder path covers both outcomes.
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    if (!TextUtils.isEmpty(finalBigContentTitle))
                        bigPictureStyle.setBigContentTitle(finalBigContentTitle);
                    if (!TextUtils.isEmpty(message))
                        bigPictureStyle.setSummaryText(message);
                    // On failure loadedImage is null, so the big picture is empty.
                    bigPictureStyle.bigPicture(loadedImage);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(GCMIntentService.this);
                    if (PAProductManager.getInstance().isFP())
                        builder.setSmallIcon(R.drawable.logo_notification);
                    else {
                        builder.setSmallIcon(R.drawable.logo_notification_wd);
                        builder.setColor(getResources().getColor(R.color.bg_notificaton));
                    }
                    builder.setTicker(message);
                    builder.setWhen(myWhen);

                    if (!TextUtils.isEmpty(finalTitle))
                        builder.setContentTitle(finalTitle);
                    builder.setContentText(message);
                    builder.setStyle(bigPictureStyle);
                    builder.setContentIntent(contentIntent);
                    if (TextUtils.isEmpty(finalChannelType))
                        builder.setChannelId(NotificationController.sharedController().getPushMessageChannel());
                    else
                        builder.setChannelId(finalChannelType);
                    builder.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);

                    // Send notification.
                    Notification myNote = builder.getNotification();
                    myNote.flags |= Notification.FLAG_AUTO_CANCEL;
                    notificationManager.notify(999, myNote);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // The notification is still posted, without the picture.
                    onLoadingComplete(imageUri, view, null);
                }
            });
        }
    }

    /**
     * root is the parsed payload and JsonString its raw text, which becomes the message and the
     * dialog content. The method fills a PushMessage in separate try blocks, so a missing field
     * stops only its own block. It then dispatches on "type" and the other keys.
     */
    public static void processLastPushinPO(Context context, JSONObject root, String JsonString) {
        // A null raw string is stored and passed on as "".
        String notifications = JsonString == null ? "" : JsonString;
        PushMessage item = new PushMessage();
        item.message = notifications;
        // fromLastPush starts true. It becomes false below only when the payload's msg_id equals
        // the id stored under "msgid_from_notification".
        item.fromLastPush = true;
        // updateAddressUrl stays null unless type is "update_address" and the payload has an
        // update_address_url.
        String updateAddressUrl = null;
        String timestamp = null;

        try {
            if (root.opt("ts") != null)
                item.timestamp = root.optString("ts");

            if (root.opt("dlg") != null) {
                item.showDialog = AppUtils.optBoolean(root, "dlg", true);
            } else {
                item.showDialog = true; // 如果不包含dlg, 就显示带app内popup的对话框。
            }
            // A missing task_id gives "", which later selects immediate feedback instead of a
            // server check.
            item.taskId = root.optString("task_id", "");
            // org.json optString returns "" rather than null for a missing key, so these
            // assignments always run. A payload without msg_id leaves item.msgId as "".
            if (root.optString("msg_id") != null) {
                item.msgId = root.optString("msg_id");

                String msgIdFromNotificationCenter = SecurePreferenceManager.instance().getString("msgid_from_notification", "");
                // Example: stored id "42" and payload msg_id "42" mark the item as not coming from
                // the last push.
                if (!TextUtils.isEmpty(msgIdFromNotificationCenter) && msgIdFromNotificationCenter.equals(item.msgId))
                    item.fromLastPush = false;
            }
            if (root.optString("customer_id") != null)
                item.customerId = root.optString("customer_id");
            if (root.optString("expire_time") != null)
                item.expireTime = root.optString("expire_time");

            // Only dialog-style payloads without ex_uri save the raw text and reset
            // "hasShownNotificationDialog" to false. That reset re-enables the dialog check in
            // processNotification.
            if (item.showDialog && !root.has("ex_uri")) {
                SecurePreferenceManager.instance().putString("notification_info", notifications);
                if (!TextUtils.isEmpty(timestamp))
                    SecurePreferenceManager.instance().putString("notification_ts", timestamp);
                SecurePreferenceManager.instance().putBoolean("hasShownNotificationDialog", false);
            }

            // The type is cleared, and the id stored here is the one processNotification uses to
            // look up this item. It must therefore be written before the dispatch below.
            SecurePreferenceManager.instance().putString("notification_type", "");
            SecurePreferenceManager.instance().putString("notification_msgid", item.msgId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String key = "";
        String promo_code = "";
        String push_uri = "";
        String alertTitle = "";
        try {
            // getString throws when "type" is missing. The rest of this block (promo, push_uri,
            // address, alert title) is then skipped, and key stays "", which leads to the final
            // generic branch.
            key = root.getString("type");
            if (root.opt("promo_code") != null) {
                promo_code = "";
                try {
                    promo_code = root.getString("promo_code");
                } catch (Exception e) {

                }
                item.notificationPromo = promo_code;
            }

            if (root.opt("push_uri") != null) {
                push_uri = "";
                try {
                    push_uri = root.getString("push_uri");
                } catch (Exception e) {

                }
                item.pushUri = push_uri;
            }

            // The extra_type value is read only to check that it can be retrieved. If it cannot,
            // push_uri is cleared. Either way item.pushUri is set again from push_uri.
            if (root.opt("extra_type") != null) {
                try {
                    root.getString("extra_type");
                } catch (Exception e) {
                    push_uri = "";
                }
                item.pushUri = push_uri;
            }

            if (!TextUtils.isEmpty(key)) {
                // An address-update url is kept only for type "update_address" and only when the
                // url key is present.
                if (key.equals("update_address") && (root.opt("update_address_url") != null)) {
                    updateAddressUrl = root.getString("update_address_url");
                    item.updateAddressUrl = updateAddressUrl;
                }
            }

            // Only "email_change" stores an alert title. Any other type removes a title left by an
            // earlier push.
            if (TextUtils.isEmpty(key) || !key.equals("email_change")) {
                SecurePreferenceManager.instance().remove("NOTIFICATION_ALERT_TITLE");
            } else {
                alertTitle = PurpleRainApp.getLastInstance().getString(R.string.TXT_TITLE_EMAIL_VERIFICATION);
                SecurePreferenceManager.instance().putString("NOTIFICATION_ALERT_TITLE", alertTitle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String orderId = "";
        try {
            // A missing order_id throws and is logged. orderId stays "" and item.orderId stays
            // unchanged.
            orderId = root.getString("order_id");
            item.orderId = orderId;
        } catch (Exception e) {
            e.printStackTrace();
        }

        String name = context.getString(R.string.app_name);
        // The title falls back to the app name when empty. If "title" is absent, getString throws
        // and none of the mc fields are stored on the item.
        if (root.opt("mc") != null) {
            try {
                JSONObject jsonObj = new JSONObject(root.getString("mc"));

                String imgUrl = jsonObj.optString("img_url");
                String title = jsonObj.getString("title");
                if (TextUtils.isEmpty(title))
                    title = name;
                item.mc = root.getString("mc");
                item.richImageUrl = imgUrl;
                item.extra = title;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The item is registered before dispatch so that processNotification and
        // markNotificationRead can find it by id.
        NotificationController.sharedController().addItem(item);

        Logger.e("isBackgroundForNotification", "service    " + PurpleRainApp.isAppReady + "\n\n\n");

        // Branches are checked in this order: ex_uri, ShipConfirmation, update_address with a url,
        // promo code, push_uri, then the generic case. A payload with both promo_code and push_uri
        // takes only the promo branch, and an ex_uri payload is only marked read, with nothing
        // launched.
        if (root.has("ex_uri")) {
            markNotificationRead(item.msgId);
        } else if (key.equals("ShipConfirmation")) {
            Intent intent = new Intent(context, BaseStartActivity.getWorkingStartActivity());
            Bundle extras = new Bundle();
            item.launchedByNotification = true;
            item.messageShowActivity = OrderSummaryActivity.class.getSimpleName();
            extras.putString("notification_info", notifications);
            extras.putString("NOTIFICATION_ALERT_TITLE", alertTitle);

            extras.putString("orderId", orderId);
            // A signed-out user gets a forward target (the order summary class name without its
            // package prefix) and SelectPage 1.
            if (!Account.hasLogin()) {
                extras.putString("ForwardPage", OrderSummaryActivity.class.getName().replace("com.alnoro.freeprints.", ""));
                extras.putInt("SelectPage", 1);
            }

            intent.putExtras(extras);
            // NEW_TASK is required to start from a non-activity context, and CLEAR_TOP reuses an
            // existing start activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            processNotification(context, intent);

        } else if ("update_address".equals(key) && !TextUtils.isEmpty(updateAddressUrl)) {
            Intent intent = new Intent(context, BaseStartActivity.getWorkingStartActivity());
            Bundle extras = new Bundle();
            item.launchedByNotification = true;
            extras.putString("notification_info", notifications);
            extras.putString("NOTIFICATION_ALERT_TITLE", alertTitle);

            extras.putString("update_address_url", updateAddressUrl);
            intent.putExtras(extras);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            processNotification(context, intent);

        } else if (!promo_code.isEmpty()) {
            // The promo branch stores the code and reports feedback but launches nothing. With no
            // task id, success is reported at once.
            PromoCodeController.sharedController().setPromoCode(promo_code);
            String currentMsgID = item.msgId;
            if (TextUtils.isEmpty(item.taskId)) {
                NotificationController.sharedController().feedbackToServerSucceed(currentMsgID);
                Logger.d("payload_protection_feedback", "SUCCESS");
            } else {
                // The source label is "PAYLOAD_PROTECTION" for a last-push item and
                // "NOTIFICATION_CENTER" otherwise. Success is reported only when the server
                // answers result true.
                PhotoBookAPI.getsInstance().feedbackPayloadProtection(item.fromLastPush ? "PAYLOAD_PROTECTION" : "NOTIFICATION_CENTER", item.taskId, new PhotoBookAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        if (result.optBoolean("result")) {
                            NotificationController.sharedController().feedbackToServerSucceed(currentMsgID);
                            Logger.d("payload_protection_feedback", "SUCCESS");
                        } else if (result.optInt("error") > 0) {
                            Logger.d("payload_protection_feedback", "failed");
                        }
                    }

                    @Override
                    public void onFailed(JSONObject result) {
                        Logger.d("payload_protection_feedback", "failed");
                    }
                });
            }
        } else if (!TextUtils.isEmpty(push_uri)) {
            Intent intent = new Intent(context, BaseStartActivity.getWorkingStartActivity());
            Bundle extras = new Bundle();
            item.launchedByNotification = true;
            extras.putString("notification_info", notifications);
            extras.putString("NOTIFICATION_ALERT_TITLE", alertTitle);

            extras.putString("push_uri", push_uri);
            intent.putExtras(extras);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            processNotification(context, intent);

        } else {
            // For a campaign push, a non-empty src is recorded as the campaign source, and
            // item.source takes src even when it is empty.
            if (key.equalsIgnoreCase("campaign")) {
                String src = root.optString("src");
                if (src.length() > 0)
                    CampaignSource.getInstance().setGCMCampaignSourceByString(root.optString("src"), key);

                item.source = src;
            }

            // A premade_created push also starts a premade books query, in addition to the generic
            // launch below.
            if (key.equalsIgnoreCase("premade_created"))
                PremadeBooksHelper.getInstance().proNotificationQueryPremadeBooksList();

            Intent intent = new Intent(context, BaseStartActivity.getWorkingStartActivity());
            Bundle extras = new Bundle();
            item.launchedByNotification = true;
            extras.putString("notification_info", notifications);
            extras.putString("NOTIFICATION_ALERT_TITLE", alertTitle);

            intent.putExtras(extras);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            processNotification(context, intent);
        }
    }

    /**
     * Acts on the message whose id was last stored under notification_msgid. A message already
     * marked applied is ignored, so repeated calls do nothing; an intent that carries no push's
     * message (the local reminder's link) is acted on.
     */
    static public void processNotification(Context context, Intent intent) {
        // Returns null when no id was stored, and then getItem below decides whether an item
        // exists.
        String remoteMsgId = SecurePreferenceManager.instance().getString("notification_msgid", null);

        PushMessage item = NotificationController.sharedController().getItem(remoteMsgId);
        // Intents without notification_info continue even when the item is already applied.
        if ((item != null) && item.applied && intent.hasExtra("notification_info")) {
            return;
        }

        // New screens are started only while the last known activity is a BaseStartActivity.
        // Otherwise several paths fall back to the notification dialog or do nothing.
        boolean isShowingPrimaryActivity = false;
        if ((FBYActivity.getLastPossibleActivity() != null) && (FBYActivity.getLastPossibleActivity() instanceof BaseStartActivity)) {
            isShowingPrimaryActivity = true;
        }

        String info = null;
        String alertTitle = null;
        Bundle myBundle = intent.getExtras();

        if (myBundle != null) {
            Logger.d(BaseStartActivity.getWorkingStartActivity().getSimpleName(), "processNotification--->bundle : not null");
            // -------------------------- Notification Process --------------------------
            if (myBundle.containsKey("notification_info")) {
                info = myBundle.getString("notification_info");
                alertTitle = myBundle.getString("NOTIFICATION_ALERT_TITLE", "");

                Logger.i(BaseStartActivity.getWorkingStartActivity().getSimpleName(), "processNotification: " + info);

                // For premade intents, a dialog is shown either when no item is known and info is
                // non-empty, or when the item asks for a dialog. The message is then marked read
                // and nothing else runs.
                if (myBundle.containsKey("is_premade_created") && myBundle.getBoolean("is_premade_created")) {
                    if ((item == null) && !TextUtils.isEmpty(info)) {
                        SecurePreferenceManager.instance().putBoolean("hasShownNotificationDialog", true);

                        try {
                            // AlertDialog needs the current activity, and any exception from
                            // building or showing the dialog is only logged.
                            AlertDialog.Builder XBuilder = new AlertDialog.Builder(FBYActivity.getLastPossibleActivity());
                            XBuilder.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION).setMessage(info).setPositiveButton(R.string.TXT_OK, null);
                            XBuilder.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (item != null && item.showDialog) {
                        SecurePreferenceManager.instance().putBoolean("hasShownNotificationDialog", true);
                        try {
                            AlertDialog.Builder XBuilder = new AlertDialog.Builder(FBYActivity.getLastPossibleActivity());
                            XBuilder.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION).setMessage(info).setPositiveButton(R.string.TXT_OK, null);
                            XBuilder.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // set msgid has read
                    markNotificationRead(remoteMsgId);

                    return;
                }

                // The address page is started only from the primary activity, but the message is
                // marked read regardless. Processing continues below.
                if (myBundle.containsKey("update_address_url") && !TextUtils.isEmpty(myBundle.getString("update_address_url"))) {
                    // send to update address page
                    Intent it = new Intent(NavigationHelper.getCurrentContext(), WDShippingAddressEditingOnWebActivity.class);
                    it.putExtra("update_address_url", myBundle.getString("update_address_url"));
                    if (isShowingPrimaryActivity) {
                        context.startActivity(it);
                    }
                    markNotificationRead(remoteMsgId);
                }

                // A dialog can appear only while the flag is false. processLastPushinPO resets it
                // for dialog payloads, and showNotificationDialog sets it.
                if (SecurePreferenceManager.instance().getBoolean("hasShownNotificationDialog", false) == false) {
                    boolean hasPushUri = myBundle.containsKey("push_uri");
                    boolean hasOrderId = myBundle.containsKey("orderId");
                    // This is true only when the extra is present and explicitly false. A missing
                    // extra counts as launched by notification.
                    boolean notLaunchedByNotification = myBundle.containsKey("isLaunchedByNotification")
                            && !myBundle.getBoolean("isLaunchedByNotification");

                    // For push_uri values: one containing "contact_us" or "account_settings" shows
                    // the dialog after 1000 ms, one containing "jump" shows none, and any other
                    // shows it at once. None of these return, so the deep link below still runs.
                    if (hasPushUri) {
                        String pushUri = myBundle.getString("push_uri");
                        boolean isJump = !TextUtils.isEmpty(pushUri) && pushUri.contains("jump");
                        boolean isContactUs = !TextUtils.isEmpty(pushUri) && pushUri.contains("contact_us");
                        boolean isAccountSettings = !TextUtils.isEmpty(pushUri) && pushUri.contains("account_settings");

                        if (!isContactUs && !isAccountSettings) {
                            if (!isJump)
                                showNotificationDialog(context, remoteMsgId, alertTitle, info);
                        } else {
                            final String msgTitle = alertTitle;
                            final String msgInfo = info;
                            final String msgId = remoteMsgId;

                            // Show the dialog after a short delay
                            final long delay = 1000;
                            PurpleRainApp.getLastInstance().postInMainQueryDelay(new Runnable() {
                                @Override
                                public void run() {
                                    showNotificationDialogDelayed(context, msgId, msgTitle, msgInfo);
                                }
                            }, delay);
                        }
                    } else if (!hasOrderId || notLaunchedByNotification) {
                        showNotificationDialog(context, remoteMsgId, alertTitle, info);
                        return;
                    }
                }
            }

            if (myBundle.containsKey("orderId")) {
                String orderId = myBundle.getString("orderId");
                if (!TextUtils.isEmpty(orderId)) {
                    // A signed-in user opens the order summary. A signed-out user is sent to
                    // sign-in with a forward target. Off the primary activity, both fall back to
                    // the dialog when info is non-empty.
                    if (Account.hasLogin()) {
                        Intent orderSummaryIntent = new Intent(NavigationHelper.getCurrentContext(), OrderSummaryActivity.class);
                        if (info != null) {
                            orderSummaryIntent.putExtra("notification_info", info);
                        }
                        orderSummaryIntent.putExtra("orderId", orderId);
                        if (isShowingPrimaryActivity) {
                            context.startActivity(orderSummaryIntent);
                        } else {
                            if (!TextUtils.isEmpty(info))
                                showNotificationDialog(context, remoteMsgId, alertTitle, info);
                        }
                    } else {
                        Intent intent1 = new Intent(NavigationHelper.getCurrentContext(), SigninActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("notification_info", info);
                        bundle.putString("orderId", orderId);
                        // The forward page name drops the "com.zalrolix.wrenda." prefix from the
                        // order summary class name.
                        bundle.putString("ForwardPage", OrderSummaryActivity.class.getName().replace("com.zalrolix.wrenda.", ""));
                        bundle.putInt("SelectPage", 1);
                        intent1.putExtras(bundle);

                        intent1.addCategory(Intent.CATEGORY_DEFAULT);

                        if (isShowingPrimaryActivity) {
                            context.startActivity(intent1);
                        } else {
                            if (!TextUtils.isEmpty(info))
                                showNotificationDialog(context, remoteMsgId, alertTitle, info);
                        }
                    }
                }
                // Marked read whenever the orderId key exists, even when its value is empty and
                // nothing was opened.
                markNotificationRead(remoteMsgId);
            }
            // The push uri is handed to DeepLinkController, and the jump runs only if the
            // controller then reports this uri as its active link.
            if (myBundle.containsKey("push_uri") && isShowingPrimaryActivity) {
                String uri = myBundle.getString("push_uri");
                DeepLinkController deepLinkController = DeepLinkController.sharedController();
                deepLinkController.handleOpenIntentString(uri, DeepLinkController.DeepLinkSource.PUSH);
                if (deepLinkController.isActiveDeepLinkEqualTo(uri)) {
                    deepLinkController.processDeepLinkJump(FBYActivity.getLastPossibleActivity(), uri);
                }
                markNotificationRead(remoteMsgId);
            }
        } else {
            Logger.d(BaseStartActivity.getWorkingStartActivity().getSimpleName(), "processNotification--->bundle : null");
            // With no extras at all, the decision to show a dialog is left to
            // NotificationController.
            NotificationController.willShownNotificationDialog(FBYActivity.getLastPossibleActivity(), remoteMsgId);
        }
    }

    private static void showNotificationDialogDelayed(Context context, String remoteMsgId, String alertTitle, String info) {
        showNotificationDialog(context, remoteMsgId, alertTitle, info);
    }

    /**
     * The flag is set and the message marked read before the empty check. A null or empty info
     * therefore still consumes the message without showing anything.
     */
    private static void showNotificationDialog(Context context, String remoteMsgId, String alertTitle, String info) {
        SecurePreferenceManager.instance().putBoolean("hasShownNotificationDialog", true);
        // set msgid has read
        markNotificationRead(remoteMsgId);

        if (TextUtils.isEmpty(info))
            return;

        if (!TextUtils.isEmpty(info)) {
            // The target is resolved against NavigationHelper's current context but started from
            // the passed context, with no transition animation.
            Intent itAlert = new Intent(NavigationHelper.getCurrentContext(), NotificationAlert.class);
            Bundle b = new Bundle();
            b.putString("notification_info", info);
            if (!TextUtils.isEmpty(alertTitle)) {
                b.putString("NOTIFICATION_ALERT_TITLE", alertTitle);
            }
            itAlert.putExtras(b);
            itAlert.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(itAlert);
        }
    }

    /**
     * An empty id does nothing. Otherwise the item is fetched before UpdateItem.
     * notificationDialogShowing becomes true only when that item exists and did not come from the
     * last push.
     */
    private static void markNotificationRead(String remoteMsgId) {
        if (!TextUtils.isEmpty(remoteMsgId)) {
            PushMessage notificationItem = NotificationController.sharedController().getItem(remoteMsgId);
            NotificationController.sharedController().UpdateItem(remoteMsgId);
            NotificationController.notificationDialogShowing = notificationItem != null && !notificationItem.fromLastPush;
        }
    }

    /**
     * Reads ex_uri, msg_id and task_id from the query-style string that generateNotification
     * builds, and opens ex_uri with ACTION_VIEW.
     */
    public static void ProcessExternalUrlJump(String url, Activity activity, final String tag) {
        HashMap<String, String> allNotify = DeepLinkController.urlGetParameters(url);
        String ex_uri = allNotify.get("ex_uri");
        final String msg_id = allNotify.get("msg_id");
        final String task_id = allNotify.get("task_id");

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ex_uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Feedback is sent only after the view activity starts. With no handler, an
            // ActivityNotFoundException is logged and no feedback is sent.
            activity.startActivity(intent);

            // Same feedback rule as the promo branch: no task id reports success at once,
            // otherwise the server is asked, always with the "NOTIFICATION_CENTER" label.
            if (TextUtils.isEmpty(task_id)) {
                NotificationController.sharedController().feedbackToServerSucceed(msg_id);
                Logger.d("payload_protection_feedback", "SUCCESS");
            } else {
                PhotoBookAPI.getsInstance().feedbackPayloadProtection("NOTIFICATION_CENTER", task_id, new PhotoBookAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        if (result.optBoolean("result")) {
                            NotificationController.sharedController().feedbackToServerSucceed(msg_id);
                            Logger.d("payload_protection_feedback", "SUCCESS");
                        } else if (result.optInt("error") > 0) {
                            Logger.d("payload_protection_feedback", "failed");
                        }
                    }

                    @Override
                    public void onFailed(JSONObject result) {
                        Logger.d("payload_protection_feedback", "failed");
                    }
                });
            }
        } catch (ActivityNotFoundException anfe) {
            Logger.e(tag, "openStore--->no market app found!");
        }
    }

    /**
     * The key match ignores case, so "EX_URI=…" also counts as external, while
     * ProcessExternalUrlJump looks up the exact key "ex_uri".
     */
    public static boolean isExternalUrl(String url) {
        HashMap<String, String> allNotify = DeepLinkController.urlGetParameters(url);
        for (String s : allNotify.keySet()) {
            if (s.equalsIgnoreCase("ex_uri"))
                return true;
        }
        return false;
    }
}
