/*
 * Provides one lazily created shared helper that raises the app's standard network-error alert,
 * with its message taken from CountryLocale and a single OK button that only dismisses it.
 */
package com.zalrolix.wrenda.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrendait.R;

/**
 * Shows the app's common alert dialogs.
 */
public class AlertDialogHelper {
    private static AlertDialogHelper instance;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static AlertDialogHelper sharedController() {
        if (instance == null) {
            instance = new AlertDialogHelper();
        }
        return instance;
    }

    /**
     * Tells the user there is no network connection. Nothing is shown over a finishing activity.
     */
    public void showNetworkErrorDialog(Context parent) {
        // A context that is not an Activity skips the finishing check and goes straight to the
        // builder.
        if (parent == null || (parent instanceof Activity && ((Activity) parent).isFinishing())) {
            return;
        }
        new AlertDialog.Builder(parent)
                .setMessage(CountryLocale.getString(R.string.DLG_TEXT_NETWORK_ERROR))
                .setPositiveButton(R.string.TXT_OK, null)
                .show();
    }
}
