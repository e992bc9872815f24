/*
 * Keeps one shared queue of photo uploads for cart items, with separate caps from UploadLimits for
 * local files and for remote items. addTask reads an item's details from MDCart, skips items
 * already in flight or already uploaded, starts a PhotoUploadRequest and records it as a
 * TaskEntry. The request's listener writes progress and results back onto the cart photo. Each
 * finished or failed request calls cancelTask to free its slot, and a successful upload is also
 * added to the pending list, which keeps the item counted as queued until reset clears it.
 * checkAllTasks prunes stale tasks, and reset empties both lists.
 */
package com.zalrolix.screens.upload;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.MDCart;
import com.zalrolix.common.UploadLimits;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.util.Iterator;
import java.util.Vector;

public class UploadManager2 {
    /**
     * Uploads currently holding a slot; its count of local or remote entries is what the caps in
     * canAddLocalTask, canAddRomoteTask and addTask are checked against.
     */
    private Vector<TaskEntry> tasks;
    /**
     * Items whose upload finished for the current cart, with the returned data, so addTask will
     * not upload them again until reset.
     */
    private Vector<PendingEntry> pending;
    /**
     * Created eagerly when the class loads, so every caller of sharedController shares the same
     * two lists.
     */
    private static final UploadManager2 instance = new UploadManager2();

    /**
     * One upload slot: startTime feeds the five-minute cutoff in checkAllTasks, and local decides
     * which cap the entry counts against.
     */
    public class TaskEntry {
        public String itemId;
        public long startTime;
        public boolean local;
        public PhotoUploadRequest request;

        public TaskEntry(String itemId, long startTime, boolean local) {
            this.itemId = itemId;
            this.startTime = startTime;
            this.local = local;
            this.request = null;
        }
    }

    /**
     * A completed upload, keyed by item id, with the data returned by the upload request kept in
     * uri.
     */
    public class PendingEntry {
        public String itemId;
        public String uri;
    }

    private UploadManager2() {
        this.tasks = new Vector<>();
        this.pending = new Vector<>();
    }

    public static UploadManager2 sharedController() {
        return instance;
    }

    /**
     * A get that throws, for example when the vector shrank after size() was read, is treated as a
     * null entry and skipped rather than ending the count.
     */
    private int countTasks(boolean local) {
        int count = 0;
        for (int i = 0; i < this.tasks.size(); i++) {
            TaskEntry entry = null;
            try {
                entry = this.tasks.get(i);
            } catch (Exception e) {
            }
            if (entry != null && entry.local == local) {
                count++;
            }
        }
        return count;
    }

    /**
     * With a local limit of 3 and three local entries in tasks, this returns false; remote entries
     * do not count here.
     */
    public boolean canAddLocalTask() {
        return countLocalTasks() < UploadLimits.getLocalUploadNumber();
    }

    public boolean canAddRomoteTask() {
        return countRemoteTasks() < UploadLimits.getServerUploadNumber();
    }

    private int countLocalTasks() {
        return countTasks(true);
    }

    private int countRemoteTasks() {
        return countTasks(false);
    }

    /**
     * Throws if MDCart has no item for this id; addTask catches that and drops the request.
     */
    private boolean isLocalItem(String name) {
        return MDCart.getInstance().getItemByItemID(name).getUri().startsWith("file://");
    }

    private Source getItemSource(String name) {
        return MDCart.getInstance().getItemByItemID(name).getSource();
    }

    private String getLocalPath(String name) {
        return MDCart.getInstance().getItemByItemID(name).getUri().replaceFirst("file://", "");
    }

    /**
     * Same stripping as getLocalPath, but a missing fallback uri stays null instead of throwing.
     */
    private String getLocalFallbackPath(String name) {
        String path = MDCart.getInstance().getItemByItemID(name).getUriFallBack();
        return path != null ? path.replaceFirst("file://", "") : path;
    }

    /**
     * The name is not used; the result is the guid of the whole cart, which the listener later
     * compares with the cart id the upload reports back.
     */
    private String getCartGuid(String name) {
        return MDCart.getInstance().getGuid();
    }

    private long getItemCreatedTime(String name) {
        return MDCart.getInstance().getItemByItemID(name).getCreatedTime();
    }

    private String getItemImageSize(String name) {
        MDCart.MDCartItem item = MDCart.getInstance().getItemByItemID(name);
        return item != null ? item.getImageSize() : null;
    }

    private String getItemChecksum(String name) {
        MDCart.MDCartItem item = MDCart.getInstance().getItemByItemID(name);
        return item != null ? item.getImageCheckSum() : null;
    }

    private String getItemPhotoId(String name) {
        MDCart.MDCartItem item = MDCart.getInstance().getItemByItemID(name);
        return item != null ? item.getPhotoId() : null;
    }

    /**
     * Returns the photo's fetchedTime, or 0 when MDCart has no photo for this id.
     */
    private long getPhotoLastModified(String name) {
        MDCart.CartPhoto photo = MDCart.getInstance().getPhotoByItemID(name);
        return photo != null ? photo.fetchedTime : 0;
    }

    /**
     * Returns the photo's selectedTime, or 0 when MDCart has no photo for this id.
     */
    private long getPhotoFileSize(String name) {
        MDCart.CartPhoto photo = MDCart.getInstance().getPhotoByItemID(name);
        return photo != null ? photo.selectedTime : 0;
    }

    /**
     * Looks in both lists, so an item counts as queued while it is uploading and also after it has
     * finished, until reset clears pending.
     */
    private boolean isItemQueued(String name) {
        TaskEntry entry;
        for (int i = 0; i < this.tasks.size(); i++) {
            entry = null;
            try {
                entry = this.tasks.get(i);
            } catch (Exception e) {
            }
            // Item ids are compared by content, so an equal id held in a different String object
            // is seen as queued.
            if (!(entry == null || !name.equals(entry.itemId))) {
                return true;
            }
        }
        for (int i = 0; i < this.pending.size(); i++) {
            PendingEntry pendingEntry = null;
            try {
                pendingEntry = this.pending.get(i);
            } catch (Exception e) {
            }
            if (!(pendingEntry == null || !name.equals(pendingEntry.itemId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Safe to call repeatedly for the same item: it returns early if the item is already queued or
     * if the matching cap is full, so a caller can simply retry later.
     */
    public void addTask(String name) {
        // With no network no upload starts; the photo's retry count is set to 1 and needsReupload
        // is cleared instead.
        if (!CommonUtils.isNetworkAvailable(AppConfig.getApplication())) {
            try {
                MDCart.CartPhoto photo = MDCart.getInstance().getPhotoByItemID(name);
                photo.uploadRetries = 1;
                photo.needsReupload = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            boolean local;
            Source source;
            String path;
            String fallbackPath;
            String cartGuid;
            long createdTime;
            String imageSize;
            String checkSum;
            String photoId;
            long fetchedTime;
            long selectedTime;
            // Any missing item or photo makes one of these lookups throw, which ends addTask
            // silently with nothing queued.
            try {
                local = isLocalItem(name);
                source = getItemSource(name);
                path = getLocalPath(name);
                fallbackPath = getLocalFallbackPath(name);
                cartGuid = getCartGuid(name);
                createdTime = getItemCreatedTime(name);
                imageSize = getItemImageSize(name);
                checkSum = getItemChecksum(name);
                photoId = getItemPhotoId(name);
                fetchedTime = getPhotoLastModified(name);
                selectedTime = getPhotoFileSize(name);
                if (isItemQueued(name)) {
                    return;
                }
            } catch (Exception e) {
                return;
            }
            // Goes on only when there is a path and the item is either local or a remote one whose
            // uri does not start with "/".
            if (!(path == null || (!local && path.startsWith("/")))) {
                PhotoUploadRequest request;
                // A local item at its cap falls through to the next branch and returns there, so
                // it never takes a remote slot.
                if (local && countLocalTasks() < UploadLimits.getLocalUploadNumber()) {
                    TaskEntry entry = new TaskEntry(name, System.currentTimeMillis(), true);
                    // A local upload gets no fallback path; only the remote request below receives
                    // fallbackPath.
                    request = new PhotoUploadRequest(path, null, name, cartGuid, local, source, createdTime, imageSize, checkSum, photoId, fetchedTime, selectedTime);
                    entry.request = request;
                    this.tasks.add(entry);
                } else if (local || countRemoteTasks() >= UploadLimits.getServerUploadNumber()) {
                    return;
                } else {
                    TaskEntry entry = new TaskEntry(name, System.currentTimeMillis(), false);
                    request = new PhotoUploadRequest(path, fallbackPath, name, cartGuid, local, source, createdTime, imageSize, checkSum, photoId, fetchedTime, selectedTime);
                    entry.request = request;
                    this.tasks.add(entry);
                }
                // The entry is already in tasks before the request starts, so a callback that
                // fires at once can still find it through cancelTask.
                request.startAsynchronous(new PhotoUploadRequest.UploadListener() {
                    @Override
                    public void uploadRequestProgress(PhotoUploadRequest request, float progress) {
                        try {
                            String cartID_me = MDCart.getInstance().getGuid();
                            String name_upload = request.getItemID();
                            Logger.v("cartID=" + cartID_me + " name=" + name_upload + " prgress=", String.valueOf(progress));
                            MDCart.CartPhoto photo = MDCart.getInstance().getPhotoByItemID(name_upload);
                            if (photo != null) {
                                if (progress > 0.01) {
                                    photo.uploadProgress = progress;
                                }
                                // Progress only reaches the cart photo when MDCart still has one
                                // for this id; any exception is printed and ignored.
                                photo.uploadProgress = progress;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void uploadRequestFinished(PhotoUploadRequest request, String data, String cartID, String checksum, String guid, int width, int height, String url) {

                    }

                    @Override
                    public void uploadRequestFinished(PhotoUploadRequest request, String data, String cartID, String checksum) {
                        // The request reports which cart it uploaded for; the result is kept only
                        // if that id still matches the current cart guid, ignoring case.
                        String name_upload = request.getItemID();
                        String cartID_me = MDCart.getInstance().getGuid();
                        Logger.d("test-407", "uploadRequestFinished--->cartID_upload=" + cartID + ", cartID=" + cartID_me + ", name=" + name_upload);
                        if (cartID_me.equalsIgnoreCase(cartID)) {
                            try {
                                // Added to pending before cancelTask frees the slot, so
                                // isItemQueued never sees the item as unqueued and cannot start it
                                // twice.
                                UploadManager2.this.addPending(name_upload, data);
                                MDCart.CartPhoto photo = MDCart.getInstance().getPhotoByItemID(name_upload);
                                photo.uploadCartId = cartID;
                                photo.uploadCompleted = true;
                                photo.uploadId = data;
                                photo.uploadGuid = checksum;
                                // Writes the updated item to its file so the upload result
                                // outlives this process.
                                MDCart.getInstance().CartItem2File(MDCart.getInstance().getItemByItemID(name_upload));
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    // Runs even if updating the photo failed, so a finished upload
                                    // always gives its slot back.
                                    UploadManager2.this.cancelTask(name_upload);
                                } catch (Exception e) {
                                }
                            }
                            return;
                        }
                        // The cart changed while the upload ran, so the result is dropped and the
                        // item is neither marked done nor added to pending.
                        Logger.e("test-407", "cartID has been changed!");
                        try {
                            MDCart.CartPhoto cartPhoto = MDCart.getInstance().getPhotoByItemID(name_upload);
                            if (cartPhoto.uploadRetries > 2) {
                                request.trackRequestInfo("CartID failed:" + cartID_me);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                UploadManager2.this.cancelTask(name_upload);
                            } catch (Exception e) {
                            }
                        }
                    }

                    @Override
                    public void uploadRequestFailed(PhotoUploadRequest request) {
                        String name_upload = request.getItemID();
                        try {
                            MDCart.CartPhoto photo = MDCart.getInstance().getPhotoByItemID(name_upload);
                            // Starting from 0, the third failure makes uploadRetries 3, which
                            // passes the greater-than-2 check below and is reported through
                            // trackRequestInfo.
                            photo.uploadRetries++;
                            photo.uploadProgress = 0.0f;
                            if (photo.uploadRetries > 2) {
                                request.trackRequestInfo("Failed");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                // Freeing the slot here, without adding the item to pending, lets
                                // a later addTask queue the same item again.
                                UploadManager2.this.cancelTask(name_upload);
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Cancels the request before removing the entry; if no entry matches, nothing happens.
     */
    public void cancelTask(String name) {
        TaskEntry entry = null;
        int i = 0;
        try {
            while (i < this.tasks.size()) {
                TaskEntry task = this.tasks.get(i);
                if (task.itemId == name) {
                    entry = task;
                    break;
                }
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (entry != null) {
            try {
                PhotoUploadRequest request = entry.request;
                if (request != null) {
                    request.cancel();
                }
            } catch (Exception e) {
            }
            this.tasks.remove(entry);
        }
    }

    /**
     * An exception while iterating stops the remaining cancels, but tasks is still cleared below.
     */
    void cancelAllTasks() {
        try {
            Iterator<TaskEntry> iterator = this.tasks.iterator();
            while (iterator.hasNext()) {
                PhotoUploadRequest request = iterator.next().request;
                if (request != null) {
                    request.cancel();
                }
            }
        } catch (Exception e) {
        }
        this.tasks.clear();
    }

    /**
     * Call periodically to free slots held by requests that are no longer live or have run too
     * long.
     */
    public void checkAllTasks() {
        try {
            Iterator<TaskEntry> iterator = this.tasks.iterator();
            while (iterator.hasNext()) {
                TaskEntry entry = iterator.next();
                try {
                    if (entry != null) {
                        // An entry with no request can never finish, so it is removed right away.
                        if (entry.request == null) {
                            iterator.remove();
                        } else if (entry.request.isLive()) {
                            // drop tasks that have been running for more than five minutes
                            if (System.currentTimeMillis() - entry.startTime > 300000) {
                                entry.request.cancel();
                                iterator.remove();
                            }
                        } else {
                            // A request that is no longer live is cancelled and its entry removed.
                            entry.request.cancel();
                            iterator.remove();
                        }
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears pending as well as tasks, so items that already finished can be uploaded again by
     * addTask.
     */
    public void reset() {
        cancelAllTasks();
        this.pending.clear();
    }

    /**
     * Matching here ignores case, while isItemQueued compares ids exactly; a null name skips the
     * check and is always appended.
     */
    void addPending(String name, String uri) {
        for (int i = 0; i < this.pending.size(); i++) {
            PendingEntry pendingEntry = this.pending.get(i);
            if (name != null && name.equalsIgnoreCase(pendingEntry.itemId)) {
                return;
            }
        }
        PendingEntry entry = new PendingEntry();
        entry.itemId = name;
        entry.uri = uri;
        this.pending.add(entry);
    }
}
