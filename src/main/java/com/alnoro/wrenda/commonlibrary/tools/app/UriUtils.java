package com.alnoro.wrenda.commonlibrary.tools.app;

import android.net.Uri;
import android.os.Bundle;

public class UriUtils {

    /**
     * Get the target url extra from inbound intent.
     *
     * @return the target url if found, null if not.
     */
    public static Uri getTargetUrlFromInboundIntent(Bundle extras) {
        if (extras != null) {
            String applinkUrl = extras.getString("target_url");

            // Uri.parse does not validate, so a malformed string still yields a Uri.
            return (applinkUrl != null) ? Uri.parse(applinkUrl) : null;
        }

        return null;
    }
}
