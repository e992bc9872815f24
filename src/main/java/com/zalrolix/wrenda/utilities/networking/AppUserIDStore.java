/*
 * Keeps one lazily created shared instance whose only operation stores the given app user ID under
 * a fixed key through SecurePreferenceManager.
 */
package com.zalrolix.wrenda.utilities.networking;

import com.zalrolix.wrenda.tools.SecurePreferenceManager;

public class AppUserIDStore {
    private static AppUserIDStore instance;

    private AppUserIDStore() {}

    public static AppUserIDStore shareInstance() {
        if (instance == null) {
            instance = new AppUserIDStore();
        }
        return instance;
    }

    public void setAppUserID(String appUserID) {
        SecurePreferenceManager.instance().putString("FB_AppUserID", appUserID);
    }
}
