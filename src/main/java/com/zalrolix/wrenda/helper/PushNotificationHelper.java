/*
 * Registers this device's Firebase push token through PushRegistrar. It either fetches a fresh
 * token in the background or reuses the id PushRegistrar already stores. Each path calls
 * asyncRegister with false as its last argument.
 */
package com.zalrolix.wrenda.helper;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.gcm.PushRegistrar;
import com.zalrolix.wrenda.tools.PhotoBookLogger;

import java.io.IOException;

public class PushNotificationHelper {

    public static void startRegistryFCM(final Context context) {
        try {
            // getToken blocks, so it runs through postInBackground. An IOException leaves the
            // token null, and the empty-string registration below then runs.
            PurpleRainApp.getLastInstance().postInBackground(() -> {
                String fcmToken = null;
                try {
                    String SENDER_ID = "YOUR_FCM_SENDER_ID";
                    FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
                    fcmToken = instanceID.getToken(SENDER_ID, "FCM");
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                // A missing token is still registered, as "". A fetched token is sent only when it
                // differs from the stored registration id.
                if (TextUtils.isEmpty(fcmToken)) {
                    PushRegistrar.asyncRegister(context, "", null, false);
                } else if (!TextUtils.equals(PushRegistrar.getRegisterID(), fcmToken)) {
                    PushRegistrar.asyncRegister(context, fcmToken, null, false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            PhotoBookLogger.error(e.toString());
        }
    }

    public static void startRegistryFCM(final Context context, String fcmToken) {
        if (!TextUtils.equals(PushRegistrar.getRegisterID(), fcmToken)) {
            PushRegistrar.asyncRegister(context, fcmToken, null, false);
        }
    }

    /**
     * Re-sends the stored id even if it is unchanged; nothing happens when no id is stored.
     */
    public static void uploadPushTokenDirectly(Context context) {
        String token = PushRegistrar.getRegisterID();
        if (token != null && !token.isEmpty()) {
            PushRegistrar.asyncRegister(context, token, null, false);
        }
    }

    /**
     * Same as uploadPushTokenDirectly, but passes tempInstallId where the other calls pass null.
     */
    public static void uploadPushTokenAndRemoveTempInstallId(Context context, String tempInstallId) {
        String token = PushRegistrar.getRegisterID();
        if (token != null && !token.isEmpty()) {
            PushRegistrar.asyncRegister(context, token, tempInstallId, false);
        }
    }
}
