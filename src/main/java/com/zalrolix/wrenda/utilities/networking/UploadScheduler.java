/*
 * Singleton that polls every two seconds on a Timer thread. Each tick gathers cart and photo-book
 * items, splits them into local and remote lists, and offers each list to the upload controller in
 * two passes: first-time items first, then retries. Each pass stops at the controller's cap, and
 * then stale tasks are pruned. Subclasses change where items come from and which controller is
 * used by overriding getAllPhotoItems and the four hook methods.
 */
package com.zalrolix.wrenda.utilities.networking;

import android.os.Environment;

import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.info.PAProductManager;
import com.alnoro.freeprints.OrderManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UploadScheduler {
    /**
     * Both fields are set by start; start returns early when both exist, so it creates at most one
     * timer.
     */
    protected Timer timer = null;
    protected TimerTask timerTask = null;

    protected UploadScheduler() {
    }

    protected static final UploadScheduler instance = new UploadScheduler();

    public static UploadScheduler sharedInstance() {
        return instance;
    }

    protected void dispatchTaskOnUploadDelay(long second, long next) {
        try {
            List<PhotoItem> aAllLocalPhotos = new ArrayList<PhotoItem>();
            List<PhotoItem> aAllRemotePhotos = new ArrayList<PhotoItem>();
            List<PhotoItem> aAllPhotos = getAllPhotoItems();
            // Returning here leaves the method, so check_all_tasks is skipped on ticks with no
            // items.
            if (aAllPhotos == null || aAllPhotos.size() == 0)
                return;
            for (PhotoItem item : aAllPhotos) {
                if (item.getSource() == Source.Local)
                    aAllLocalPhotos.add(item);
                else
                    aAllRemotePhotos.add(item);
            }
            // First-time items from both lists are offered before any retries, so retries get only
            // the slots left over.
            fetchPhotoForUpload(aAllLocalPhotos, true, true);
            fetchPhotoForUpload(aAllRemotePhotos, false, true);

            fetchPhotoForUpload(aAllLocalPhotos, true, false);
            fetchPhotoForUpload(aAllRemotePhotos, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            check_all_tasks();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fetchPhotoForUpload(List<PhotoItem> aAllPhotos, boolean isLocal, boolean isFirstStage) {
        if (aAllPhotos == null || aAllPhotos.size() == 0)
            return;
        for (int i = 0; i < aAllPhotos.size(); i++) {
            try {
                // The cap is checked before every item, so the pass ends as soon as the controller
                // is full.
                if (isLocal && !can_add_local_task())
                    return;
                if (!isLocal && !can_add_remote_task())
                    return;
            } catch (Exception e) {
                e.printStackTrace();
            }

            PhotoItem item = aAllPhotos.get(i);
            if (item != null) {
                try {
                    // Items with no URI, or a bare path starting with "/", are skipped.
                    if (item.getUri() == null || item.getUri().startsWith("/"))
                        continue;

                    boolean bIsLocal = item.getUri().startsWith("file://");

                    // Local files are skipped while external storage is not mounted.
                    if (isLocal && bIsLocal && !Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
                        continue;

                    if (isLocal && !bIsLocal)
                        continue;
                    if (!isLocal && bIsLocal)
                        continue;

                    if (item != null && !item.isUploadCompleted()) {
                        if (isFirstStage && item.uploadAttempts == 0) {
                            // Times are in milliseconds, so any item stamped more than 2 ms ago
                            // qualifies.
                            if (System.currentTimeMillis() - item.timestampForUpload > 2)
                                add_item_to_uploadcontroller(item);
                        } else {
                            // The retry stage takes items with one attempt, or with two attempts
                            // while still marked uploading. An item with more attempts is never
                            // offered again.
                            if (!isFirstStage && (item.uploadAttempts == 1 || (item.uploadAttempts == 2 && item.uploading)))
                                add_item_to_uploadcontroller(item);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public void start() {
        if (timer != null && timerTask != null)
            return;

        // A non-daemon Timer runs every tick on its one thread, so ticks never overlap.
        timer = new Timer(false);
        timerTask = new TimerTask() {

            @Override
            public void run() {
                dispatchTaskOnUploadDelay(2,1);
            }
        };

        // Fixed-delay schedule: the first run is after 2000 ms, and each later run is 2000 ms
        // after the previous run started.
        timer.schedule(timerTask, (long) (2 * 1000), (long) (2 * 1000));
    }

    protected List<PhotoItem> getAllPhotoItems() {
        List<PhotoItem> aAllPhotos = new ArrayList<PhotoItem>();

        // Items are offered in list order, so whichever group is added first takes the upload
        // slots first.
        if (PAProductManager.getInstance().isFP()) {

            // upload FP photos first for FP
            addFreePrintsItems(aAllPhotos);
            addPhotoBookItems(aAllPhotos);

        } else {
            addPhotoBookItems(aAllPhotos);
            addFreePrintsItems(aAllPhotos);
        }

        return aAllPhotos;
    }

    private void addFreePrintsItems(List<PhotoItem> aAllPhotos) {
        // collect all FreePrints photos from cart
        aAllPhotos.addAll(OrderManager.getInstance().getFreePrintsCart().getAllPhotoItems());
    }

    private void addPhotoBookItems(List<PhotoItem> aAllPhotos) {
        // collect all PhotoBook photos from cart
        aAllPhotos.addAll(OrderManager.getInstance().getPBCart().getAllPhotoItems());

        // append current photobook's photos
        PhotoBook currentPhotoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (currentPhotoBook != null) {
            // The current book's photos are added only when its book is not in the cart, so the
            // cart listing already covers it otherwise.
            if (!OrderManager.getInstance().getPBCart().hasPhotoBook(currentPhotoBook.getUUID())) {
                List<PhotoItem> aPhotos = currentPhotoBook.getAllUsedPhotoItems();
                aAllPhotos.addAll(aPhotos);
            }
        }
    }

    /**
     * The four hooks below are what subclasses override to target a different controller.
     */
    protected void add_item_to_uploadcontroller(PhotoItem item)
    {
        UploadController.sharedController().addTask(item);
    }

    protected boolean can_add_local_task()
    {
        return UploadController.sharedController().canAddLocalTask();
    }

    protected boolean can_add_remote_task()
    {
        return UploadController.sharedController().canAddRomoteTask();
    }

    protected void check_all_tasks()
    {
        UploadController.sharedController().checkAllTasks();
    }
}
