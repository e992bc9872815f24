/*
 * Supplies a per-install key string. The first call reads it from private SharedPreferences, or
 * else takes the device serial or ANDROID_ID, with a fixed fallback, and stores it. The value is
 * then kept in a static field for later calls.
 */
package com.alnoro.wrenda.commonlibrary.tools.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.system.DeviceUtils;

public class SecKeyStore {
    private static String secKey;

    public static String getSecKey(Context context) {
        if (!TextUtils.isEmpty(secKey)) {
            return secKey;
        }
        SharedPreferences sp = context.getSharedPreferences("UNKNOWN_THIS", Context.MODE_PRIVATE);
        String deviceId = sp.getString("UNKOWN_THIS_THING", null);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = DeviceUtils.getDeviceSerialNumber(context);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = "86754231";
            }
            // commit() writes synchronously, so the value is stored before the key is returned.
            sp.edit().putString("UNKOWN_THIS_THING", deviceId).commit();
        }
        secKey = deviceId;
        return secKey;
    }
}
