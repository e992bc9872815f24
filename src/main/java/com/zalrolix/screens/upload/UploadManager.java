/*
 * Runs a background poll every two seconds that looks at the cart and asks UploadManager2 to queue
 * uploads for photos that are not finished. Each pass sorts items into local and remote groups. It
 * then offers new local photos, new remote photos, local retries and remote retries, in that
 * order, and stops a group as soon as the controller reports no room. Each pass ends by telling
 * the controller to check all tasks. start() returns early while a timer exists, and stop() lets a
 * later start() begin again.
 */
package com.zalrolix.screens.upload;

import android.os.Environment;

import com.zalrolix.common.MDCart;
import com.zalrolix.common.MDCart.CartPhoto;
import com.zalrolix.common.MDCart.MDCartItem;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UploadManager
{
    private Timer pollTimer = null;
    private TimerTask pollTask = null;
    private static final UploadManager instance = new UploadManager();

    private UploadManager() {
    }

    public static UploadManager sharedInstance() {
        return instance;
    }

    /**
     * A null or empty cart returns here before checkAllTasks runs. The delay and period arguments
     * are not read.
     */
    private void pollUploads(long delay, long period) {
        try {
            List<MDCartItem> items = MDCart.getInstance().getItems();
            if (items == null || items.size() == 0) return;

            List<MDCartItem> localFiles = new ArrayList<MDCartItem>();
            List<MDCartItem> remoteFiles = new ArrayList<MDCartItem>();
            HashMap<String, ArrayList<MDCartItem>> albumFileMap = new HashMap<String, ArrayList<MDCartItem>>();

            classifyItems(items, localFiles, remoteFiles, albumFileMap);

            // New photos are offered before retries, so fresh uploads get the free task slots
            // first.
            fetchPhotoForUpload(localFiles, true, true);
            fetchPhotoForUpload(remoteFiles, false, true);
            fetchPhotoForUpload(localFiles, true, false);
            fetchPhotoForUpload(remoteFiles, false, false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // This call sits in its own try, so a failure while queuing still lets the controller
        // check its tasks.
        try {
            UploadManager2.sharedController().checkAllTasks();
        }
        catch (Exception e) {
        }
    }

    private void classifyItems(List<MDCartItem> items, List<MDCartItem> localFiles, List<MDCartItem> remoteFiles, HashMap<String, ArrayList<MDCartItem>> albumFileMap) {
        for (int i = 0; i < items.size(); ++i) {
            MDCartItem albumFile = null;
            try {
                albumFile = items.get(i);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if (albumFile != null) {
                String uri = albumFile.getUri();
                if (albumFile.getSource() == Source.Local || (uri != null && uri.startsWith("file://"))) {
                    localFiles.add(albumFile);
                }
                else if (uri != null && !uri.startsWith("/")) {
                    remoteFiles.add(albumFile);
                }
                else {
                    if (albumFileMap.containsKey(albumFile.getAlbumName())) {
                        ArrayList<MDCartItem> existingFiles = albumFileMap.get(albumFile.getAlbumName());
                        existingFiles.add(albumFile);
                    }
                    else {
                        ArrayList<MDCartItem> existingFiles = new ArrayList<MDCartItem>();
                        existingFiles.add(albumFile);
                        albumFileMap.put(albumFile.getAlbumName(), existingFiles);
                    }
                }
            }
        }
    }

    public void fetchPhotoForUpload(List<MDCartItem> cartItems, boolean isLocal, boolean newPhoto) {
        for (int i = 0; i < cartItems.size(); i++) {
            try {
                if (isLocal) {
                    if (!UploadManager2.sharedController().canAddLocalTask()) return;
                }
                else {
                    if (!UploadManager2.sharedController().canAddRomoteTask()) return;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            MDCartItem cartItem = cartItems.get(i);
            if (cartItem != null) {
                try {
                    String uri = cartItem.getUri();
                    if (uri != null && !uri.startsWith("/")) {
                        boolean isUriLocal = cartItem.getUri().startsWith("file://");
                        if (!isLocal || !isUriLocal || Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                            if (isLocal && isUriLocal || !isLocal && !isUriLocal) {
                                CartPhoto cp = cartItem.getSelectedPhoto();
                                if (cp != null && !cp.isUploadCompleted(cartItem)) {
                                    boolean shouldAdd = false;
                                    // The new-photo pass needs zero retries and more than 2 ms
                                    // since uploadTime. The retry pass takes one retry, or two
                                    // when the Retry button has set needsReupload.
                                    if (newPhoto && cp.uploadRetries == 0) { // no upload attempt failed yet
                                        if (System.currentTimeMillis() - cp.uploadTime > 2) {
                                            shouldAdd = true;
                                        }
                                    }
                                    else if (!newPhoto && (cp.uploadRetries == 1 || (cp.uploadRetries == 2 && cp.needsReupload))) { // upload error last time, retry
                                        shouldAdd = true;
                                    }

                                    if (shouldAdd) {
                                        String uploadKey = cartItem.getItemID();
                                        UploadManager2.sharedController().addTask(uploadKey);
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void start() {
        // Returns early while a timer and task exist, so the progress screen can call this on
        // every resume.
        if (pollTimer != null && pollTask != null) return;

        pollTimer = new Timer(false);
        pollTask = new TimerTask() {
            @Override
            public void run() {
                pollUploads(0, 1);
            }
        };
        // The first poll runs after two seconds and then every two seconds on a non-daemon timer
        // thread.
        pollTimer.schedule(pollTask, 2000, 2000);
    }

    public void stop() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
            pollTask = null;
        }
    }
}
