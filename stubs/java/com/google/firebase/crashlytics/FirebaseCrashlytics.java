// Stand-in for Firebase Crashlytics (the served versions pull in a newer Firebase set than the
// app's); no crash reports are sent from here. It keeps the user id the app sets.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private String userId;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Only writes the id to logcat, where Crashlytics attaches it to later crash reports.
     */
    public void setUserId(String id) {
        userId = id;
        Log.i("FirebaseCrashlytics", "user id " + userId);
    }
}
