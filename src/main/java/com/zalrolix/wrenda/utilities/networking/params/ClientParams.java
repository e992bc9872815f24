/*
 * Builds the JSON payloads that describe the client to the server: one object of app, deep-link,
 * install and notification state, and one array of experiment names. getClientParam reads shared
 * singletons (the last app instance, the deep link controller, the country locale) plus AppUtils
 * install checks, and writes each boolean as the string "1" or "0", except the notification state,
 * which is "on" or "off". Keys for the request id, deep link and customer code appear only when
 * their values are non-empty. A JSONException is printed and the partly filled object is still
 * returned, so callers always get a non-null object.
 */
package com.zalrolix.wrenda.utilities.networking.params;

import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientParams {

    // Builds the client params describing the app state and installed sibling apps.
    public static JSONObject getClientParam(String requestId, boolean inForeground) {
        JSONObject clientParams = new JSONObject();
        try {
            // A null or empty request id leaves the key out entirely rather than sending a blank
            // value.
            if (!TextUtils.isEmpty(requestId)) {
                clientParams.put("request_id", requestId);
            }
            clientParams.put("is_app_enter_foreground", inForeground ? "1" : "0");
            clientParams.put("first_launch",
                    PurpleRainApp.getLastInstance().isFirstLaunch ? "1" : "0");

            // The key is written only when an unapplied deep link exists and its URL is non-empty;
            // the controller is asked for that link again each time it is used.
            if ((DeepLinkController.sharedController().getFirstUnAppliedDeepLink() != null)
                    && !TextUtils
                            .isEmpty(DeepLinkController.sharedController().getFirstUnAppliedDeepLink().deepLinkUrl)) {
                clientParams.put("deeplink_url",
                        DeepLinkController.sharedController().getFirstUnAppliedDeepLink().deepLinkUrl);
            }

            // See if we have one or more apps uninstalled.
            boolean hasUninstalled = false;
            // True when PT or FP is missing in any locale, when a US device lacks Ink US or Gift,
            // or when a UK device lacks FCUK. For example, with every app installed except Gift, a
            // US device reports "1", but a UK device reports "0" because Gift is not checked
            // there.
            if (!AppUtils.isPTInstalled(PurpleRainApp.getLastInstance())
                    || !AppUtils.isFPInstalled(PurpleRainApp.getLastInstance())
                    || (CountryLocale.isUS() && (!AppUtils
                            .isInkUSInstalled(PurpleRainApp.getLastInstance()) || !AppUtils
                            .isGiftInstalled(PurpleRainApp.getLastInstance())))
                    || (CountryLocale.isUK() && !AppUtils
                            .isFCUKInstalled(PurpleRainApp.getLastInstance()))) {
                hasUninstalled = true;
            }
            clientParams.put("has_uninstalled_apps", hasUninstalled ? "1" : "0");
            // The per-app flags below are sent for every locale, unlike the locale-dependent check
            // above.
            clientParams.put("has_fp_install",
                    AppUtils.isFPInstalled(PurpleRainApp.getLastInstance()) ? "1" : "0");
            // PB is reported as installed without any check.
            clientParams.put("has_pb_install", "1");// Always has PB
            clientParams.put("has_pt_install",
                    AppUtils.isPTInstalled(PurpleRainApp.getLastInstance()) ? "1" : "0");
            clientParams.put("has_ink_install",
                    AppUtils.isInkUSInstalled(PurpleRainApp.getLastInstance()) ? "1" : "0");
            clientParams.put("has_fc_install",
                    AppUtils.isFCUKInstalled(PurpleRainApp.getLastInstance()) ? "1" : "0");

            clientParams.put("has_fg_install",
                    AppUtils.isGiftInstalled(PurpleRainApp.getLastInstance()) ? "1" : "0");
            if (!TextUtils.isEmpty(DeepLinkController.sharedController().getUserSource())) {
                clientParams.put("customer_code",
                        DeepLinkController.sharedController().getUserSource());
            }
            NotificationManagerCompat manager = NotificationManagerCompat
                    .from(PurpleRainApp.getLastInstance());
            // Reflects whether the user allows notifications for this app at the system level.
            boolean isPushNotifOn = manager.areNotificationsEnabled();
            clientParams.put("push_notif_onoff", isPushNotifOn ? "on" : "off");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return clientParams;
    }

    /**
     * Returns a new array on each call with the same four names in the same order.
     */
    public static JSONArray getExperimentNames(boolean isEnter) {
        JSONArray array = new JSONArray();
        array.put("return_select_book_1910");
        array.put("springboard_2002");
        array.put("pb_drawer");
        array.put("sb_8x8_price_exp");
        return array;
    }
}
