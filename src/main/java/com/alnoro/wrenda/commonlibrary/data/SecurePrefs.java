/*
 * Gives app-wide access to a single SecurePreferences store through a lazily created singleton.
 * Its typed get, put and remove methods pass straight through to that store. The store's name, key
 * and RC4 setting are read from AppConfig once, when instance() first builds it.
 */
package com.alnoro.wrenda.commonlibrary.data;

import com.alnoro.wrenda.commonlibrary.database.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;

import java.util.Set;

public class SecurePrefs {
    /**
     * volatile lets a thread that skips the lock see a fully built instance, which double-checked
     * locking relies on.
     */
    private static volatile SecurePrefs instance;

    private SecurePreferences preferences;

    public static SecurePrefs instance() {
        // Double checked locking pattern
        if (instance == null) {
            synchronized (SecurePrefs.class) {
                if (instance == null) {
                    instance = new SecurePrefs();
                }
            }
        }
        return instance;
    }

    private SecurePrefs() {
        // The AppConfig application is passed both to the store and to the key lookup, so it
        // should be set before the first instance() call.
        this.preferences = new SecurePreferences(AppConfig.getApplication(), AppConfig.getSecurePreferenceName(),
                CommonUtils.getSecKey(AppConfig.getApplication()), true, AppConfig.isSecurePreferenceUseRc4());
    }

    public int getInt(String key, int fallbackValue) {
        return preferences.getInt(key, fallbackValue);
    }

    public void putInt(String key, int value) {
        preferences.putInt(key, value);
    }

    /**
     * Returns a boxed Long, although the store is queried with a primitive fallback.
     */
    public Long getLong(String key, long fallbackValue) {
        return preferences.getLong(key, fallbackValue);
    }

    public void putLong(String key, long value) {
        preferences.putLong(key, value);
    }

    public boolean getBoolean(String key, boolean fallbackValue) {
        return preferences.getBoolean(key, fallbackValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.putBoolean(key, value);
    }

    public String getString(String key, String fallbackValue) {
        return preferences.getString(key, fallbackValue);
    }

    public void putString(String key, String fallbackValue) {
        preferences.putString(key, fallbackValue);
    }

    public void putStringSet(String key, Set<String> value) {
        preferences.putStringSet(key, value);
    }

    public void remove(String key) {
        preferences.remove(key);
    }
}
