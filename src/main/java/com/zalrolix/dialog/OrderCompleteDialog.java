/*
 * Shows a one-button alert with the order-complete text, and does nothing when no activity is
 * given or the activity is finishing.
 */
package com.zalrolix.dialog;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.zalrolix.resources.AppResources;

/**
 * The popup that tells the user the order just placed is complete.
 */
public class OrderCompleteDialog {

    /**
     * Nothing is shown on a screen that is already closing.
     */
    public static void showWindow(Activity activity) {
        // Showing a dialog through a finishing activity can fail because its window is going away,
        // so the method returns before building anything.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(AppResources.DialogTextId.TXT_ORDER_COMPLETE)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
