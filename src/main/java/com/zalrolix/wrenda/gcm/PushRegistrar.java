/*
 * Sends a device push token to the backend, tagged with its provider, and stores the token in
 * secure preferences once the backend accepts it. asyncRegister runs register in the background
 * through the app's poster. register wraps sendRegistration and reports only whether it threw.
 * getRegisterID reads the stored token back.
 */
package com.zalrolix.wrenda.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;

import java.util.Random;

import org.json.JSONObject;

public final class PushRegistrar {
    private static final Random random = new Random();
    static AsyncTask<Void, Void, Void> pendingTask = null;

    private static void registerInternal(Context context, String registrationId, String senderID, boolean isAmazon) {
        register(context, registrationId, senderID, isAmazon);
    }

    public static void asyncRegister(final Context context, final String registrationId, final String senderID, boolean isAmazon) {
        PurpleRainApp.getLastInstance().postInBackground(() -> registerInternal(context, registrationId, senderID, isAmazon));
    }

    /**
     * Returns false only when sendRegistration throws. True does not mean the token was accepted,
     * because the stored id changes only in the success callback.
     */
    public static boolean register(final Context context, final String registrationId, final String senderID, boolean isAmazon) {
        Logger.info("GCMDemo", "registering device (regId = " + registrationId + ")");
        try {
            sendRegistration(registrationId, senderID, isAmazon);
            return true;
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return false;
        }
    }

    /**
     * isAmazon selects the AMAZON provider, and GCM otherwise. The app's first-launch flag is sent
     * with the token. A backend failure is logged with its response message and leaves the stored
     * id unchanged.
     */
    private static void sendRegistration(String regId, String senderId, boolean isAmazon) {
        Logger.verbose("Action", "Register push token");
        String provider;
        if (isAmazon)
            provider = "AMAZON";
        else
            provider = "GCM";

        PhotoBookAPI.APICallBack apiCallBack = new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject object) {
                PushRegistrar.setRegisterID(regId);
            }

            @Override
            public void onFailed(JSONObject object) {
                PhotoBookLogger.error(object.optString(HttpHelper.kResponseMessage));
            }
        };
        try {
            boolean isFirstLaunch = PurpleRainApp.getLastInstance().isFirstLaunch;
            PhotoBookAPI.getsInstance().registerPushToken(regId, provider, isFirstLaunch, senderId, apiCallBack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null id removes the key instead of storing null, so getRegisterID then returns the empty
     * string.
     */
    public static void setRegisterID(String registerID) {
        if (registerID == null) {
            SecurePreferenceManager.instance().remove("register_push_id");
        } else {
            SecurePreferenceManager.instance().putString("register_push_id", registerID);
        }
    }

    public static String getRegisterID() {
        return SecurePreferenceManager.instance().getString("register_push_id", "");
    }
}
