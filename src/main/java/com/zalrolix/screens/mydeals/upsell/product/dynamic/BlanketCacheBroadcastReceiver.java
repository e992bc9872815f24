/*
 * Answers broadcasts about the files in the app's private "blanket" directory. The request action
 * replies with a broadcast to the gift package that carries URIs to every file there, with read
 * and write access granted. The delete action removes those files. No state is kept between
 * broadcasts.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

public class BlanketCacheBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than the two below is ignored.
        switch (intent.getAction()) {
            case "android.intent.action.requestBlanketCache":
                shareBlanketFiles(context);
                break;
            case "android.intent.action.deleteBlanketCache":
                deleteBlanketFiles(context);
                break;
        }
    }

    private void shareBlanketFiles(Context context) {
        Intent sendIntent = new Intent();
        sendIntent.setAction("android.intent.action.responseBlanketCache");
        sendIntent.setPackage(com.alnoro.wrenda.commonlibrary.tools.app.PackageUtils.getGiftPackageName());

        File blanketFile = new File(context.getFilesDir().getAbsolutePath() + "/blanket");
        if (blanketFile.exists() && blanketFile.isDirectory()) {
            File[] fileArr = blanketFile.listFiles();
            if (fileArr != null && fileArr.length > 0) {
                ArrayList<Uri> uris = new ArrayList<>();
                for (File file : fileArr) {
                    Uri contentUri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        contentUri = FileProvider.getUriForFile(context, com.alnoro.wrenda.commonlibrary.tools.app.PackageUtils.getFPPackageName() + ".freePrintsProvider", file);
                    } else {
                        contentUri = Uri.fromFile(file);
                    }
                    context.grantUriPermission(com.alnoro.wrenda.commonlibrary.tools.app.PackageUtils.getGiftPackageName(), contentUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    uris.add(contentUri);
                }
                sendIntent.putParcelableArrayListExtra("uris", uris);
            }
        }
        // The reply is always sent, so the requester gets an answer even when the directory is
        // missing or empty; in that case the reply has no "uris" extra.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        context.sendBroadcast(sendIntent);
    }

    /**
     * Deletes only the direct children and keeps the directory itself; File.delete leaves
     * non-empty subdirectories in place. Exceptions are printed and swallowed.
     */
    private void deleteBlanketFiles(Context context) {
        try {
            File file = new File(context.getFilesDir() + "/blanket");
            if (file.exists() && file.isDirectory()) {
                File[] fileArr = file.listFiles();
                if (fileArr != null && fileArr.length > 0) {
                    for (File innerFile : fileArr) {
                        if (innerFile != null && innerFile.exists()) {
                            innerFile.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
