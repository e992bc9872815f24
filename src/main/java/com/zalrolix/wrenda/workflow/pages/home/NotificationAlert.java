package com.zalrolix.wrenda.workflow.pages.home;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrendait.R;

/**
 * Shows a push notification's text ("notification_info") under its title
 * ("NOTIFICATION_ALERT_TITLE") in a dialog; closing the dialog closes the screen.
 */
public class NotificationAlert extends FBYActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("NOTIFICATION_ALERT_TITLE");
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(TextUtils.isEmpty(title) ? getString(R.string.DLG_TITLE_REMOTE_NOTIFICATION) : title)
                .setMessage(getIntent().getStringExtra("notification_info"))
                .setPositiveButton(R.string.TXT_OK, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void release() {
    }
}
