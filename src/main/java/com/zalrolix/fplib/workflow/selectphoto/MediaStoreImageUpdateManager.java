/*
 * Keeps a process-wide flag that the grid polls. Registered receivers set it on a new camera
 * picture or a finished media scan, and the grid clears it after reloading. One receiver instance
 * serves both filters, so register and unregister should get the same instance.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Build;

import com.alnoro.wrenda.commonlibrary.tools.Logger;

/**
 * Notes that the device's images changed (a new camera picture, a finished media scan), so the
 * local photo grid reloads the next time it resumes.
 */
public class MediaStoreImageUpdateManager {
    private static final String TAG = MediaStoreImageUpdateManager.class.getSimpleName();
    private static MediaStoreImageUpdateManager instance;

    /**
     * Set by the receiver, cleared by the grid once it has reloaded.
     */
    public boolean bLocalImageUpdated = false;

    /**
     * The instance is created lazily and synchronized so concurrent first calls share one object.
     */
    public static synchronized MediaStoreImageUpdateManager getInstance() {
        if (instance == null) {
            instance = new MediaStoreImageUpdateManager();
        }
        return instance;
    }

    public static class LocalImageUpdateReceiver extends BroadcastReceiver {
        public LocalImageUpdateReceiver(Context context) {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "local images changed: " + intent.getAction());
            // The flag is only set here; reading and clearing happen in the grid.
            getInstance().bLocalImageUpdated = true;
        }
    }

    public static void registerLocalImageUpdateReceiver(Context context, LocalImageUpdateReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }
        // The camera broadcast is matched only for image MIME types; a malformed type is just
        // logged.
        IntentFilter pictureFilter = new IntentFilter(Camera.ACTION_NEW_PICTURE);
        try {
            pictureFilter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Logger.e(TAG, e.toString());
        }
        IntentFilter scanFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Media scanner broadcasts carry a file uri, so the filter needs the file scheme to match
        // them.
        scanFilter.addDataScheme("file");
        register(context, receiver, pictureFilter);
        register(context, receiver, scanFilter);
    }

    private static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // On API 33 and up the exported flag is passed so broadcasts from the system still reach
        // the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static void unregisterLocalImageUpdateReceiver(Context context, LocalImageUpdateReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }
        try {
            // One unregister removes the receiver from both filters; a second call throws, and
            // that is caught below.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered
            Logger.e(TAG, e.toString());
        }
    }
}
