package com.zalrolix.wrenda.info;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zalrolix.wrenda.FBYActivity;

/**
 * Handles the in-app message buttons. One constructor opens a URL, the other can end the process.
 */
class InAppMsgDialogInterface implements DialogInterface.OnClickListener {
    private String url;
    private boolean isBlock = false;

    public InAppMsgDialogInterface(String url) {
        this.url = url;
    }

    public InAppMsgDialogInterface(boolean block) {
        isBlock = block;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            if (url != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    FBYActivity.getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (isBlock) {
                // With a blocking message this ends the whole process after the tap.
                System.exit(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
