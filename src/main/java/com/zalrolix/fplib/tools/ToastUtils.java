/*
 * Shows long, screen-centred toasts from either a string resource id or plain text. The resource
 * overload resolves the text and hands it to the string overload.
 */
package com.zalrolix.fplib.tools;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {
    public static void showLong(final Context context, final int msgResId) {
        // A null context skips the toast silently; the string overload has no such check.
        if (context != null) {
            showLong(context, context.getString(msgResId));
        }
    }

    public static void showLong(final Context context, final String msg) {
        showToast(context, msg, Toast.LENGTH_LONG);
    }

    private static void showToast(final Context context, final String msg, final int duration) {
        final Toast toast = Toast.makeText(context, msg, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
