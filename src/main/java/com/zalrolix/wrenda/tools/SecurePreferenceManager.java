/*
 * Gives the whole app one shared encrypted preferences store named "purlerain_perferences". The
 * store is taken from PurpleRainApp's last instance when the manager is first built. Each accessor
 * forwards its key and value or default unchanged to EncryptedPreferences.
 */
package com.zalrolix.wrenda.tools;

import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.secure.EncryptedPreferences;

import java.util.Set;

public class SecurePreferenceManager {

    private static SecurePreferenceManager instance = null;
    private EncryptedPreferences prefs = null;

    /**
     * Runs only once, from instance(), so PurpleRainApp.getLastInstance() must already return the
     * application at that first call.
     */
    private SecurePreferenceManager() {
        prefs = PurpleRainApp.getLastInstance().getSecureSharedPreferences("purlerain_perferences");
    }

    /**
     * Creates the manager on the first call and returns that same object afterwards.
     */
    public static SecurePreferenceManager instance() {
        if (instance == null) {
            instance = new SecurePreferenceManager();
        }
        return instance;
    }

    public int getInt(String key, int defValue) { return prefs.getInt(key, defValue); }
    public void putInt(String key, int value) { prefs.putInt(key, value); }
    /**
     * Takes a primitive default but returns a boxed Long.
     */
    public Long getLong(String key, long defValue) { return prefs.getLong(key, defValue); }
    public void putLong(String key, long value) { prefs.putLong(key, value); }
    public boolean getBoolean(String key, boolean defValue) { return prefs.getBoolean(key, defValue); }
    public void putBoolean(String key, boolean value) { prefs.putBoolean(key, value); }
    public String getString(String key, String defValue) { return prefs.getString(key, defValue); }
    public void putString(String key, String value) { prefs.putString(key, value); }
    public void putFloat(String key, float value) { prefs.putFloat(key, value); }
    public float getFloat(String key, float defValue) { return prefs.getFloat(key, defValue); }
    public Set<String> getStringSet(String key, Set<String> defValue) { return prefs.getStringSet(key, defValue); }
    public void putStringSet(String key, Set<String> values) { prefs.putStringSet(key, values); }
    public void remove(String key) { prefs.remove(key); }
    public boolean contains(String key) { return prefs.contains(key); }
    public void clear() { prefs.clear(); }
}
