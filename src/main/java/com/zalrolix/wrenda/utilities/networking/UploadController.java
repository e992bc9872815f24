/*
 * Tracks in-flight photo uploads in a shared Vector, counting local-file and remote tasks against
 * separate caps from DeveloperPreferences. addTask checks the network and looks for duplicates,
 * builds a target folder name from book UIDs stored in the database, records a task if its cap has
 * room and starts a PhotoUploader. The uploader callbacks update the item, then call cancelTask,
 * which drops the entry and frees the slot. checkAllTasks prunes stale entries; an UploadScheduler
 * calls it along with the cap checks and addTask on each timer tick.
 */
package com.zalrolix.wrenda.utilities.networking;

import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import com.alnoro.freeprints.PrintCart;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.mode.DBManager;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.tools.PhotoBookLogger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

public class UploadController {
    /**
     * Inner, non-static class, so each task holds a reference to its controller. isLocal decides
     * which cap the task counts against.
     */
    public class UploadTask {
        public PhotoItem item;
        public long startTime;
        public PhotoUploader request;
        public boolean isLocal; // true: local requests; false: server requests

        public UploadTask(PhotoItem myItem, long myStartTime, boolean bLocal) {
            item = myItem;
            startTime = myStartTime;
            isLocal = bLocal;
            request = null;
        }
    }

    /**
     * Vector makes each get, add and remove synchronized, but a size-then-get loop is not atomic.
     * The loops therefore catch errors from get when another thread shrinks the vector.
     */
    protected Vector<UploadTask> tasks;


    private static final UploadController instance = new UploadController();

    public static UploadController sharedController() {
        return instance;
    }

    /**
     * Swaps in an empty vector, so the controller loses track of every queued task without calling
     * anything on their uploaders.
     */
    public void RestFBYUploadController()
    {
        tasks = new Vector<UploadTask>();
    }

    protected UploadController() {
        tasks = new Vector<UploadTask>();
    }

    public boolean canAddLocalTask() {
         // Example: with a local limit of 3 and three local tasks queued, this returns false.
         return (countLocalTasks() < DeveloperPreferences.getLocalUploadNumber());
    }

    public boolean canAddRomoteTask()
    {
        return (countRemoteTasks() < DeveloperPreferences.getServerUploadNumber());
    }

    /**
     * Null entries are skipped, so only real tasks whose isLocal matches are counted.
     */
    private int countTasks(boolean isLocal)
    {
        int nLocal = 0;
        for (int i = 0; i < tasks.size(); i++)
        {
            UploadTask uploadTask = null;
            try {
                uploadTask = tasks.get(i);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (uploadTask != null && uploadTask.isLocal == isLocal) {
                nLocal ++;
            }
        }
        return nLocal;
    }

    private int countLocalTasks()
    {
        return countTasks(true);
    }

    private int countRemoteTasks()
    {
        return countTasks(false);
    }

    private boolean isLocalFile(PhotoItem item) {

        boolean bLocalFile = (item.getUri().startsWith("file://") && !item.getItemID().startsWith("FREEPRINTS:"));
        return bLocalFile;
    }

    private String getLocalPath(PhotoItem item) {
        return item.getUri().replaceFirst("file://", "");
    }

    /**
     * Matches tasks by object identity, so a different PhotoItem instance for the same photo is
     * not seen as queued.
     */
    private boolean isAlreadyQueued(PhotoItem item) {
        for (int i = 0; i < tasks.size(); ++i)
        {
            UploadTask uploadTask = null;
            try {
                uploadTask = tasks.get(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (uploadTask != null && uploadTask.item == item)
                return true;
        }
        // A completed item also counts as queued, so it is never uploaded again.
        if(item != null && item.isUploadCompleted())
            return true;
        return false;
    }

    public void addTask(PhotoItem photoItem) {

        // When offline, the item gets attempt count 1 and is not marked uploading. The scheduler
        // then offers it again only in its retry stage.
        if(!CommonUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {

            try {
                photoItem.uploadAttempts = 1;
                photoItem.uploading = false;
            }catch (Exception e)
            {
                PhotoBookLogger.error(e.toString());
            }
            return;
        }

        boolean bLocal;
        PhotoUploader uploader = null;

        try {
            bLocal = isLocalFile(photoItem);
            String filePath = getLocalPath(photoItem);
            
            //Check if already queued;
            if(isAlreadyQueued(photoItem))
                return;
        }catch (Exception e)
        {
            // Any failure here, such as a null item or URI, abandons the request with no task
            // recorded.
            return;
        }

        final String itemID = photoItem.getItemID();
        String folderName = null;
        // The map is keyed by book UID. HashMap order is unspecified, so which qualifying UID is
        // picked first is arbitrary.
        HashMap<String, String> bookUIDS = DBManager.getInstance().queryUploadedPhotoItemBookUIDS(photoItem.getItemID(), photoItem.getSource(), photoItem.photoLatestModified);
        Set bookUIDSKeySet = bookUIDS.keySet();

        for(Object keyObject : bookUIDSKeySet) {
            String bookUid = (String)keyObject;
            if(photoItem.getSource() != Source.FreePrints) {
                if (bookUIDS.get(bookUid) != null && !bookUIDS.get(bookUid).isEmpty()) {

                    if (!itemID.startsWith("FREEPRINTS_TEMP:") && !itemID.startsWith("FREEPRINTS:")) {
                        // Example: book UID "b1" and itemID "p9" give "FREEPRINTS_TEMP:b1:p9.jpg".
                        // folderName stays null when no entry qualifies or the source is
                        // FreePrints.
                        folderName = "FREEPRINTS_TEMP:" + bookUid + ":" + photoItem.getItemID() + ".jpg";
                        break;
                    }
                }
            }
        }

        //Double Check the folderName to ensure photo has not been previously uploaded
        try {
            if (!TextUtils.isEmpty(folderName) && isAlreadyQueued(photoItem)) {
                Logger.error("upload", "photo item has been uploaded");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If the matching cap is full, no task is recorded and the uploader stays null, so nothing
        // starts; the scheduler offers the item again on a later tick.
        if (bLocal && countLocalTasks() < DeveloperPreferences.getLocalUploadNumber())
        {
            UploadTask task = new UploadTask(photoItem, System.currentTimeMillis(), true);
            uploader = new PhotoUploader(photoItem, bLocal, folderName, photoItem.timestampCreated);
            task.request = uploader;
            tasks.add(task);
        }
        else if (!bLocal && countRemoteTasks() < DeveloperPreferences.getServerUploadNumber()) {
            UploadTask task = new UploadTask(photoItem, System.currentTimeMillis(), false);
            uploader = new PhotoUploader(photoItem, bLocal, folderName, photoItem.timestampCreated);
            task.request = uploader;
            tasks.add(task);
        }

        if (uploader != null) {
            uploader.startAsynchronous(new PhotoUploader.UploadListener() {
                @Override
                public void uploadRequestProgress(PhotoUploader request, float progress) {
                    try {
                        PhotoItem item = request.getItem();
                        // The progress value is only stored on the item; the task entry is not
                        // changed.
                        item.uploadProgress = progress;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void uploadRequestFinished(PhotoUploader request, String keyTimeStamp, String uploadedPhotoIdentifier, String guid) {
                    PhotoItem item = request.getItem();
                    Logger.debug("test-407", "uploadRequestFinished--->cartID_upload=" + uploadedPhotoIdentifier + ", cartID=" + item.getPhotoBookID() + ", name=" + item.getItemID());
                    try {
                        if (item instanceof PrintCart.CartItem) {
                            // Cart items are found again by the itemID captured before the upload
                            // started. The result is written to both the cart's upload info and
                            // the item, and CartItem2File then persists the cart item.
                            PrintCart.ItemUploadInfo uploadInfo = PrintCart.getInstance().getPhotoByItemID(itemID);
                            uploadInfo.uploadCartId = uploadedPhotoIdentifier;
                            uploadInfo.uploadCompleted = true;
                            uploadInfo.itemUploadTime = keyTimeStamp;
                            item.uploadCompleted = true;
                            item.uploadTime = keyTimeStamp;
                            item.guid = guid;
                            PrintCart.getInstance().CartItem2File(PrintCart.getInstance().getItemByItemID(itemID));
                        } else {

                            item.uploadCompleted = true;
                            item.uploadTime = keyTimeStamp;
                            item.guid = guid;

                            // To reset item's orientation
                            if (isLocalFile(item)) {
                                String filePath = getLocalPath(item);
                                int orientation = readOrientation(filePath);
                                // -1 means the EXIF read failed, so the stored orientation is
                                // kept.
                                if (orientation != -1 && orientation != item.clientOrientation)
                                    item.clientOrientation = orientation;
                            }

                            item.saveToFile();

                            DBManager.getInstance().insertPhotoItem(item.getPhotoBookID(), item);
                        }
                    } catch (Exception e) {

                        PhotoBookLogger.error(e.toString());
                    } finally {
                        try {
                            // This runs whether the bookkeeping succeeded or threw, so the task's
                            // slot is always released.
                            cancelTask(item);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void uploadRequestFailed(PhotoUploader request) {
                    PhotoItem item = request.getItem();
                    try {
                        // The attempt count drives the scheduler's retries. After the first
                        // failure (1) the item is retried. After the second (2) it is retried only
                        // while uploading is set. A third failure (3) is reported as "Failed".
                        item.uploadAttempts++;
                        item.uploadProgress = 0;
                        if (item.uploadAttempts > 2) {
                            request.trackRequestInfo("Failed");
                        }
                    } catch (Exception e) {

                        PhotoBookLogger.error(e.toString());
                    } finally {
                        try {
                            cancelTask(item);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    public void cancelTask(PhotoItem item)
    {
        // The loop removes the first task whose item is the same object. It does nothing if there
        // is no match, and the uploader itself is left running.
        int nToRemove = -1;
        UploadTask foundTask = null;
        try {
            for (int i = 0; i < tasks.size(); ++i)
            {
                UploadTask uploadTask = tasks.get(i);

                if (uploadTask.item == item)
                {
                    nToRemove = i;
                    foundTask = uploadTask;
                    break;
                }
            }
        } catch (Exception e) {

            PhotoBookLogger.error(e.toString());
        }
        if (nToRemove != -1 && foundTask != null)
        {
            try {
                tasks.remove(foundTask);
                Logger.debug("Uploading===", "cancel: " + foundTask.item.getItemID());
            } catch (Exception e) {
            }
        }
    }

    // remove tasks whose request is missing, no longer alive, or started more than five minutes ago
    public void checkAllTasks() {
        try {
            for (UploadTask task : tasks) {

                try {
                    if (task.request == null) {

                        tasks.remove(task);
                        continue;
                    }

                    if (task.request.isLive() == false) {

                        tasks.remove(task);
                        continue;

                    }

                    long currentTime = System.currentTimeMillis();

                    // 5 * 60 * 1000 = 300000 ms. A task started more than five minutes ago is
                    // dropped even if its request is still live.
                    if (currentTime - task.startTime > 5 * 60 * 1000) {

                        tasks.remove(task);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int readOrientation(String filePath) {
        try {
            File file = new File(filePath);
            ExifInterface exifInterface = new ExifInterface(file.getPath());
            // Gives ORIENTATION_NORMAL when the tag is absent and -1 when the file cannot be read.
            return exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
