/*
 * Runs entirely in onCreate and shows nothing. It first saves any notification message id to
 * secure preferences, then hands the data string to the notification service only when that
 * service recognises it as an external link, and finishes in every case.
 */
package com.zalrolix.wrenda;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalrolix.wrenda.gcm.GCMIntentService;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;

/**
 * Opened from a push notification that carries an external link. Its data is the query string
 * "ex_uri=&lt;link&gt;&amp;msg_id=..&amp;task_id=..": the link is opened in the app that handles it and
 * the push is reported as delivered; then this screen closes.
 */
public class DeepLinkWatchDogActivity extends Activity {

    private static final String TAG = DeepLinkWatchDogActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String msgId = getIntent().getStringExtra("msgid_from_notification");
        if (!TextUtils.isEmpty(msgId)) {
            SecurePreferenceManager.instance().putString("msgid_from_notification", msgId);
        }

        String data = getIntent().getDataString();
        if (!TextUtils.isEmpty(data) && GCMIntentService.isExternalUrl(data)) {
            GCMIntentService.ProcessExternalUrlJump(data, this, TAG);
        }
        // Finishing here, whatever the data, keeps this screen from staying open after the
        // hand-off.
        finish();
    }
}
