/*
 * Keeps older static entry points working by passing each call unchanged to DeviceUtils,
 * StorageUtils or JsonUtils and returning their result. It holds no state, adds no checks and is
 * marked deprecated, so new code can call those classes directly.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import com.alnoro.wrenda.commonlibrary.tools.json.JsonUtils;
import com.alnoro.wrenda.commonlibrary.tools.system.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.system.StorageUtils;

import org.json.JSONObject;

@Deprecated
public class LegacyUtils {
    public static int dipToPixels(float dp) {
        return DeviceUtils.dp2px(dp);
    }

    public static int getScreenWidth() {
        return DeviceUtils.getScreenWidth();
    }

    public static String getExternalAppCachePath() {
        return StorageUtils.getExternalAppCachePath();
    }

    public static boolean optBoolean(JSONObject jsonObject, String key, boolean defaultValue) {
        return JsonUtils.optBoolean(jsonObject, key, defaultValue);
    }
}
