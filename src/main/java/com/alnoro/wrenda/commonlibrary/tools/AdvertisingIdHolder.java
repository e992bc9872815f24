/*
 * Keeps the device's Google advertising ID and limit-ad-tracking flag in static fields, filled by
 * a background task. startGetGAIDTask starts that task only while no ID is stored and no task is
 * in flight. The task writes both fields and clears its own reference when it finishes, so a later
 * call can fetch again.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.os.AsyncTask;
import android.os.Process;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;

public class AdvertisingIdHolder {

    private static String advertisingId;

    private static boolean limitAdTracking;

    public static String getGoogleAdvertisingId() {
        return advertisingId;
    }

    public static void setGoogleAdvertisingId(String id) {
        advertisingId = id;
    }

    public static boolean isIsLimitAdTracking() {
        return limitAdTracking;
    }

    public static void setIsLimitAdTracking(boolean value) {
        limitAdTracking = value;
    }

    private static GaidFetchTask fetchTask;

    public static void startGetGAIDTask() {
        // A stored empty string counts as "no ID". Because limited tracking stores an empty
        // string, each later call in that state starts a new fetch.
        if (TextUtils.isEmpty(getGoogleAdvertisingId())) {
            if (fetchTask == null) {
                fetchTask = new GaidFetchTask();
                fetchTask.execute();
            }
        }
    }

    private static class GaidFetchTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(
                        AppConfig.getApplication());
                AdvertisingIdHolder.setIsLimitAdTracking(adInfo.isLimitAdTrackingEnabled());
                // When the user limits ad tracking, the ID is stored as an empty string instead of
                // the real value, so callers see an empty ID.
                if (adInfo.isLimitAdTrackingEnabled()) {
                    AdvertisingIdHolder.setGoogleAdvertisingId("");
                } else {
                    AdvertisingIdHolder.setGoogleAdvertisingId(adInfo.getId());
                }
            } catch (Exception e) {
                // On any failure both fields keep their previous values, which start as null and
                // false.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // onPostExecute runs on the main thread after doInBackground returns, and clearing the
            // reference here lets startGetGAIDTask launch a new fetch.
            fetchTask = null;
        }
    }

}
