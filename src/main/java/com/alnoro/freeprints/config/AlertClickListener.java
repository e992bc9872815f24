/*
 * Handles one in-app message dialog button in one of two modes. Built with a URL, it opens that
 * URL with ACTION_VIEW from the last available activity. Built with a flag, it exits the process
 * when the flag is true.
 */
package com.alnoro.freeprints.config;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zalrolix.wrenda.FBYActivity;

class AlertClickListener implements DialogInterface.OnClickListener {
    private String url;
    private boolean remindFlag = false;
    public AlertClickListener(String url) {
        this.url = url;
    }
    public AlertClickListener(boolean remind) {
        remindFlag = remind;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // Only the URL constructor sets url, and only the flag constructor can set remindFlag,
            // so each listener carries out exactly one of the two actions.
            if(this.url != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(this.url));
                try {
                    if (FBYActivity.getLastPossibleActivity() != null) {
                        FBYActivity.getLastPossibleActivity().startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            if(remindFlag == true) {
                System.exit(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
