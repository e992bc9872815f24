/*
 * Keeps local-gallery photos used in saved photo books in step with the device gallery. A single
 * instance runs a scan on a background thread; the scan flags items whose gallery file has
 * changed, clears their upload-complete state and resets their face info. After the first scan
 * finishes, a MediaStore content observer is registered with the instance's handler. The handler
 * starts a new scan on message 1 once the previous scan is done. Activities register themselves as
 * the static receiver, and the handler checks the registered activity type before rescanning.
 */
package com.zalrolix.wrenda;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoBookManager.PhotoBookSummary;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.GalleryFileChecker;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LocalImageScanner {
    public static final String TAG = LocalImageScanner.class.getSimpleName();
    private static LocalImageScanner instance = null;
    /**
     * Shared by all callers through the static register and unregister methods; the handler reads
     * its activity on every update.
     */
    protected static ActivityHolder receiver = null;
    protected static Context context = null;
    public boolean selectPhotoResumed;
    private ScanTask scanTask = null;
    private Context appContext = null;
    /**
     * Cleared when a scan starts and set when it ends. If a scan throws, the flag stays false, so
     * later gallery updates never trigger a rescan.
     */
    private boolean scanFinished = false;
    private LocalImageObserver localImageObserver = null;
    /**
     * A Handler built with no arguments binds to the looper of the creating thread, so getInstance
     * must first run on a thread that has one, such as the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 1: local images were updated
            if (msg.what == 1) {
                try {
                    // Skips the update while a scan is still running, so scans are not stacked.
                    if (isScanUpdateFinished()) {
                        PhotoBookLogger.log(TAG, "LOCAL_IMAGE_UPDATED:startUpdateScan");
                        // When no receiver is registered, reading its activity throws; the catch
                        // below absorbs it and no rescan happens.
                        if (!(receiver.activity instanceof ShoppingCartActivity)
                                && !(receiver.activity instanceof PaymentActivity)) {
                            getInstance().startScan();
                        }
                        // The flag is set whether or not a scan was started above.
                        if (receiver.activity instanceof SelectPhotoActivity) {
                            selectPhotoResumed = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            super.handleMessage(msg);
        }
    };

    public static class ActivityHolder {
        public Activity activity;

        public ActivityHolder(Activity activity) {
            this.activity = activity;
        }
    }

    private LocalImageScanner() {
        appContext = PurpleRainApp.getLastInstance().getApplicationContext();
    }

    public static LocalImageScanner getInstance() {
        // Lazy creation without synchronization; first use is expected from a single thread.
        if (null == instance) {
            instance = new LocalImageScanner();
        }
        return instance;
    }

    public void scanUpdateLocalPhotoItems() {
        startScan();
    }

    public boolean isScanUpdateFinished() {
        return scanFinished;
    }

    public void startLocalImageObserver() {
        PhotoBookLogger.log(TAG, "startLocalImageObserver");
        // The null check makes registration happen once per instance, even though every finished
        // scan calls this.
        if (localImageObserver == null) {
            localImageObserver = new LocalImageObserver(handler);
            appContext.getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
                    localImageObserver);
        }
    }

    public static void registerLocalImageUpdateReceiver(Context iContext,
                                                        ActivityHolder receiver) {
        LocalImageScanner.context = iContext;
        LocalImageScanner.receiver = receiver;
    }

    public static void unregisterLocalImageUpdateReceiver(Context iContext,
                                                          ActivityHolder iReceiver) {
        // Clears only when both arguments are the same objects that were registered. A closing
        // screen therefore cannot wipe a registration made by the screen that replaced it.
        if (LocalImageScanner.context == iContext &&
                LocalImageScanner.receiver == iReceiver) {
            LocalImageScanner.context = null;
            LocalImageScanner.receiver = null;
        }
    }

    private void startScan() {
        scanFinished = false;
        scanTask = new ScanTask();
        new Thread(scanTask).start();
    }

    class ScanTask implements Runnable {

        public ScanTask() {
        }

        @Override
        public void run() {
            try {
                // Updates run through the static instance; the observer is registered only after
                // the first scan, so changes during that scan do not retrigger it.
                if (instance != null) instance.updateLocalPhotoItems();
                scanFinished = true;
                if (instance != null) instance.startLocalImageObserver();
            } catch (Exception e) {
                PhotoBookLogger.error(e.toString());
            }
        }
    }

    private boolean updateLocalPhotoItems() {

        // Keyed by item ID; the first item seen for each ID across all books stands for that ID.
        HashMap<String, PhotoItem> locals = new HashMap<String, PhotoItem>();
        HashMap<String, PhotoItem> localsCover = new HashMap<String, PhotoItem>();
        java.util.ArrayList<PhotoItem> updatedPhotoItems = new java.util.ArrayList<PhotoItem>();
        // Every local item in every book, with repeats, so items sharing an ID can be brought in
        // line with their ID's first item later.
        java.util.ArrayList<PhotoItem> allLocalItems = new java.util.ArrayList<PhotoItem>();

        List<PhotoBookSummary> allPhotoBooks = PhotoBookManager.getInstance()
                .allPhotoBooks();

        for (PhotoBookSummary photoBookSummary : allPhotoBooks) {
            PhotoBook photoBook = PhotoBookManager.getInstance().getPhotoBook(
                    photoBookSummary.uuid);
            // Missing books and holiday-gifting books are left out of the scan entirely.
            if (photoBook == null || photoBook.isFromHolidayGiftingPCU()) {
                continue;
            }

            List<PhotoItem> photoItems = photoBook.getPageCoverFront()
                    .getAllPhotoItems();
            for (PhotoItem photoItem : photoItems) {
                if (photoItem.getSource() == Source.Local) {
                    if (localsCover.get(photoItem.getItemID()) == null) {
                        localsCover.put(photoItem.getItemID(), photoItem);
                    }
                }
            }

            if (photoBook != null) {

                List<PhotoItem> photoBookAllPhotoItems = photoBook.getAllPhotoItems();
                for (PhotoItem photoItem : photoBookAllPhotoItems) {
                    if (photoItem.getSource() == Source.Local) {
                        allLocalItems.add(photoItem);
                        if (locals.get(photoItem.getItemID()) == null) {
                            locals.put(photoItem.getItemID(), photoItem);
                        }
                    }
                }
            }

            List<WDPage> allPages = photoBook.getAllPages();
            for (WDPage page : allPages) {

                List<PhotoItem> allPhotoItems = page.getAllPhotoItems();
                for (PhotoItem photoItem : allPhotoItems) {
                    if (photoItem.getSource() != Source.Local) {
                        continue;
                    }
                    // Any changed item flags its page as edited outside the app and saves the page
                    // at once, even if the same photo appears on several pages.
                    if (GalleryFileChecker.isLocalGalleryFileUpdated(photoItem)) {
                        if (!updatedPhotoItems.contains(photoItem)) {
                            updatedPhotoItems.add(photoItem);
                        }
                        page.setPhotoEditedOutside(true);
                        page.doSave();
                    }
                }
            }
        }

        Set<String> keys = locals.keySet();
        Iterator<String> it = keys.iterator();
        String key;
        PhotoItem eachPhotoItem;
        while (it.hasNext()) {
            key = it.next();
            eachPhotoItem = locals.get(key);

            // Re-checks each ID's first item, and also counts it as changed when a page pass
            // already found it changed.
            if (GalleryFileChecker.isLocalGalleryFileUpdated(eachPhotoItem)
                    || updatedPhotoItems.contains(eachPhotoItem)) {
                if (!updatedPhotoItems.contains(eachPhotoItem)) {
                    updatedPhotoItems.add(eachPhotoItem);
                }
                localsCover.containsKey(eachPhotoItem.getItemID());
                eachPhotoItem.uploadCompleted = false;
                PhotoBookLogger.log(TAG, eachPhotoItem.getUri()
                        + ":updated and set uploadCompleted to false");
            }
        }

        for (PhotoItem localItem : allLocalItems) {
            // Each item whose ID's first item changed is marked for re-upload. A photo repeated
            // across books therefore gets one decision per ID, not one per copy.
            if (updatedPhotoItems.contains(locals.get(localItem.getItemID()))) {
                localItem.uploadCompleted = false;
            }
        }

        // Resets face info on the first item for each changed ID, then on the current book's own
        // items.
        resetFaceInfoForLocalItems(locals.values(), updatedPhotoItems);

        PhotoBook mPhotoBook = PhotoBookManager.getInstance()
                .getCurrentPhotoBook();
        if (mPhotoBook != null) {
            List<PhotoItem> photos = mPhotoBook.getAllPhotoItems();
            if (photos != null) {
                resetFaceInfoForLocalItems(photos, updatedPhotoItems);
            }
        }

        // Returns true on every path; failures surface only as exceptions caught in ScanTask.
        return true;
    }

    /**
     * Null or empty collections are ignored. Only local-source items already in the changed list
     * are reset, and membership uses the list's contains test.
     */
    private void resetFaceInfoForLocalItems(Collection<PhotoItem> locals,
                                            ArrayList<PhotoItem> updatedPhotoItems) {
        if (locals != null && locals.size() > 0) {
            Iterator<PhotoItem> localsIt = locals.iterator();
            while (localsIt.hasNext()) {
                PhotoItem eachPhotoItem = localsIt.next();
                if (eachPhotoItem.getSource() == Source.Local
                        && updatedPhotoItems.contains(eachPhotoItem)) {
                    eachPhotoItem.resetFaceInfo();
                }
            }
        }
    }
}
