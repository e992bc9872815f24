/*
 * Holds the logged-in user's session. setUserInfo publishes the session key to AppConfig, keeps
 * the account labels in memory and writes the session key and auto-login hash to secure prefs. It
 * then fetches My Deals when a session exists and the app enables it. The stored keys survive
 * restarts, but the account object does not, so isReady is false until setUserInfo runs again.
 */
package com.zalrolix.account;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.zalrolix.ProductLabels;

public class SessionManager {

    private final String sessionKeyPref = "login_session";    // pref's key
    private final String hashKeyPref = "login_hash";         // pref's key

    static private SessionManager instance;
    private ProductLabels account;

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        if (instance == null) {
            synchronized (SessionManager.class) {
                if (instance == null) {
                    instance = new SessionManager();
                }
            }
        }
        return instance;
    }

    public void setUserInfo(final String sessionKey, final String autoLoginHash, String firstName, String lastName, String recipientName) {
        // 1, set the session key.
        AppConfig.setSessionKey(sessionKey);

        // 2, parse account info
        account = new ProductLabels();
        // The name parts are spread across label fields: firstName goes to subtitle, lastName to
        // title and email, and recipientName to buttonText.
        account.subtitle = firstName;
        account.buttonText = recipientName;
        account.title = lastName;
        // Account passes the email as lastName and the last name as recipientName.
        account.email = lastName;

        // 3, save to pref
        SecurePrefs.instance().putString(hashKeyPref, autoLoginHash);
        SecurePrefs.instance().putString(sessionKeyPref, sessionKey);

        // An empty session key skips the fetch, as does a missing app name or one with My Deals
        // turned off.
        if (!TextUtils.isEmpty(sessionKey) && AppConfig.getAppName() != null && AppConfig.getAppName().isMyDealsEnabled()) {
            MyDealsService.getInstance().getMyDealsListFromService();   // Get My Deals list
        }
    }

    public String getSessionKey() {
        // Returns null, not empty, when no session was ever stored.
        return SecurePrefs.instance().getString(sessionKeyPref, null);
    }

    public String getAutoLoginHash() {
        return SecurePrefs.instance().getString(hashKeyPref, null);
    }

    public ProductLabels getAccount() {
        return account;
    }

    public boolean isReady() {
        return account != null;
    }

    public String getAccountLastName() {
        if (account != null) {
            // Returns the recipientName passed to setUserInfo, which carries the last name.
            return account.buttonText;
        }
        return null;
    }
}
