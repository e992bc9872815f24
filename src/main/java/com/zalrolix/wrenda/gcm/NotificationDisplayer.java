/*
 * Static displayMessage accepts a context and message and does nothing.
 */
package com.zalrolix.wrenda.gcm;

import android.content.Context;

public final class NotificationDisplayer {

    public static void displayMessage(Context context, String message) {
    }
}
