/*
 * Reads loosely typed JSON: a boolean that also accepts "1" or "true" in any letter case, and a
 * walk over only those members whose values are JSON objects.
 */
package com.alnoro.wrenda.commonlibrary.tools.json;

import java.util.Iterator;

import org.json.JSONObject;

public class JsonUtils {
    public static boolean optBoolean(JSONObject jsonObject, String key, boolean defaultValue) {
        if (jsonObject != null && jsonObject.has(key)) {
            // optString turns a stored value into text, so true, "TRUE" and 1 give true, while
            // "0", "yes" or 2 give false; a key that is present never falls back to the default.
            return "1".equals(jsonObject.optString(key)) || "true".equalsIgnoreCase(jsonObject.optString(key));
        } else {
            return defaultValue;
        }
    }

    public static void iteratorJSON(JSONObject jsonObject, JsonItemCallback callback) {
        if (jsonObject != null && jsonObject.length() > 0) {
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject jsonItem = jsonObject.optJSONObject(key);
                // Members that are not objects, such as numbers or arrays, are skipped without
                // calling the callback.
                if (jsonItem != null) {
                    callback.iteratorItem(jsonItem, key);
                }
            }
        }
    }

    public interface JsonItemCallback {
        void iteratorItem(JSONObject jsonItem, String key);
    }
}
