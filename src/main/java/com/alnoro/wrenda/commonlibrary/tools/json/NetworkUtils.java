/*
 * Reads the active network from ConnectivityManager, clears WebView cookies, and pulls query
 * parameters or the host out of URL strings.
 */
package com.alnoro.wrenda.commonlibrary.tools.json;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;

public class NetworkUtils {

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a manager or an active network both public checks see null and give "NONE" and
        // false.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * The type name of the active network, such as "WIFI" or "MOBILE", or "NONE" without one.
     */
    public static String connectionType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info == null ? "NONE" : info.getTypeName();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static void deleteAllCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // The null callback ignores the removal result; flush pushes the change to storage.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    /**
     * Reads the key=value pairs after the last '?'. Pairs without exactly one '=' are dropped and
     * a value that fails to decode is kept raw.
     */
    public static HashMap<String, String> urlGetParameters(String url) {
        HashMap<String, String> result = new HashMap<>();
        if (TextUtils.isEmpty(url)) {
            return result;
        }
        String[] parts = url.split("\\?");
        String[] params = parts[parts.length - 1].split("&");
        for (String param : params) {
            // split drops trailing empty strings, so "a=" gives one piece and is skipped, as is
            // "a=b=c" with three.
            String[] kv = param.split("=");
            if (kv.length == 2) {
                String value;
                try {
                    value = URLDecoder.decode(kv[1], "UTF-8");
                } catch (Exception e) {
                    value = kv[1];
                }
                // A repeated key keeps its last value.
                result.put(kv[0], value);
            }
        }
        return result;
    }

    public static String getDomainName(String url) throws URISyntaxException {
        // Gives null when the URL has no host, as in a relative path; malformed text throws.
        return new URI(url).getHost();
    }
}
