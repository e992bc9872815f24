/*
 * Wraps one Rc4SecurePreferences store in a lazily created singleton, so callers read and write
 * typed values by key without going through LibManager. Every accessor delegates straight to that
 * store.
 */
package com.zalrolix.fplib.tools;

import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.secure.Rc4SecurePreferences;

/**
 * Encapsulates shared preferences. Abstracts implementation details away from client.
 */
public class AppPreferences {

    private static AppPreferences sInstance;

    private Rc4SecurePreferences prefs=null;

    private AppPreferences() {
        // LibManager.getInstance() must be ready before the first instance() call. The store name
        // is read only once, so a later change to that name is not picked up.
        prefs = LibManager.getInstance().getSecureSharedPreferences(LibManager.getSecurePreferenceName());
    }

    /**
     * Builds the object on the first call and returns that same object on every later call.
     */
    public static AppPreferences instance() {
        if (sInstance == null) {
            sInstance = new AppPreferences();
        }
        return sInstance;
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.putInt(key, value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.putBoolean(key, value);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        prefs.putString(key, value);
    }

    public void remove(String key) {
        prefs.remove(key);
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

}
