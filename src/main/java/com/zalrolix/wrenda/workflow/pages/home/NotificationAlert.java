package com.zalrolix.wrenda.workflow.pages.home;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zalrolix.wrendait.R;

/**
 * Shows a push notification's text ("notification_info") in an alert over the current screen,
 * titled with "NOTIFICATION_ALERT_TITLE" when the push has one. Closing the alert closes this
 * screen.
 */
public class NotificationAlert extends AppCompatActivity {

    public static final String EXTRA_INFO = "notification_info";
    public static final String EXTRA_TITLE = "NOTIFICATION_ALERT_TITLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        String info = extras == null ? null : extras.getString(EXTRA_INFO);
        if (TextUtils.isEmpty(info)) {
            finish();
            return;
        }
        String title = extras.getString(EXTRA_TITLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (TextUtils.isEmpty(title)) {
            builder.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION);
        } else {
            builder.setTitle(title);
        }
        builder.setMessage(info)
                .setPositiveButton(R.string.TXT_OK, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                        overridePendingTransition(0, 0);
                    }
                })
                .show();
    }
}
