// Stand-in for the AppsFlyer SDK (ad attribution). The served SDK needs a store's referrer library
// that no registry serves, and its attribution servers cannot be reached here. It keeps what the
// app sets and logs the events; once started, it reports the conversion as failed to each
// conversion listener, on the main thread, as the SDK does when it gets no attribution.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;
    private String customerUserId;
    private boolean anonymized;
    private boolean started;
    private AppsFlyerConversionListener conversionListener;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        conversionListener = listener;
        return this;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public void start(Context context) {
        started = true;
        Log.i("AppsFlyerLib", "started for customer " + customerUserId + (devKey == null ? " without a dev key" : ""));
        reportConversion();
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        conversionListener = listener;
        reportConversion();
    }

    /** The id of this install, made on first use and kept with the app's data. */
    public String getAppsFlyerUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("appsflyer-stand-in", Context.MODE_PRIVATE);
        String id = preferences.getString("uid", null);
        if (id == null) {
            id = System.currentTimeMillis() + "-" + UUID.randomUUID().getLeastSignificantBits();
            preferences.edit().putString("uid", id).apply();
        }
        return id;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i("AppsFlyerLib", (anonymized ? "anonymized " : "") + eventName + " " + eventValues);
    }

    /**
     * Here this only marks the events this class logs. The AppsFlyer SDK, when anonymized, stops
     * sending data that identifies the user.
     */
    public void anonymizeUser(boolean anonymize) {
        anonymized = anonymize;
    }

    private void reportConversion() {
        final AppsFlyerConversionListener listener = conversionListener;
        if (started && listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onConversionDataFail("no attribution server can be reached"));
        }
    }
}
