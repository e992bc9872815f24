/*
 * Singleton that records, per font id, whether that font's file is in a local cache directory,
 * downloads missing files on a background executor and loads cached files as typefaces. Requests
 * hop to the main thread before the status map is touched. A missing file is queued once through a
 * locked pending list. The download task then posts its result back to the main thread, which
 * updates the map and tells the listener.
 */
package com.zalrolix.common;

import android.graphics.Typeface;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.AsyncTaskExecutor2;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.TypefaceLoader;
import com.zalrolix.screens.upload.network.UploadHttpHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

/**
 * Downloads fonts into a local cache directory and loads them as typefaces.
 */
public class FontCache {
    /**
     * Maps a font id to true once its file is on disk; false means requested but not yet present,
     * or failed.
     */
    private HashMap<String, Boolean> cacheStatus = new HashMap<>();

    /**
     * Runs ensureCached on the main thread, posting to it when called from another thread.
     */
    public void downloadAndCacheFont(String id) {
        if (CommonUtils.isMainThread()) {
            ensureCached(id);
        } else {
            ThreadDispatcher.getInstance().postInMainQuery(new Runnable() {
                @Override
                public void run() {
                    ensureCached(id);
                }
            });
        }
    }

    private void ensureCached(String id) {
        if (TextUtils.isEmpty(id)) return;
        if (cacheStatus.get(id) != null && cacheStatus.get(id)) return;

        // Marking false first makes the id count against isAllCached until a download succeeds, so
        // completion is not reported early.
        cacheStatus.put(id, false);
        String cacheFilePath = getFontFilePath(id);
        if (new File(cacheFilePath).exists()) {
            cacheStatus.put(id, true);
        } else {
            // addPending returns false for an id already queued, so repeated requests start at
            // most one download per id.
            if (addPending(id)) {
                startDownload(id, HashUtils.getStringHash(id));
            }
        }
    }

    /**
     * Returns true for an empty map, since no entry is false.
     */
    public boolean isAllCached() {
        for (Boolean isCached : cacheStatus.values()) {
            if (!isCached) {
                return false;
            }
        }
        return true;
    }

    private CacheListener listener;

    public void setCacheListener(CacheListener listener) {
        this.listener = listener;
    }

    public void prepareAll() {
        if (listener != null && isAllCached()) {
            listener.onCompleted();
        } else {
            if (cacheStatus != null && cacheStatus.size() > 0) {
                for (String id : cacheStatus.keySet()) {
                    // Re-requests only ids still false; ids already downloading are skipped by
                    // addPending.
                    if (!cacheStatus.get(id)) { // check each one if it's cached
                        downloadAndCacheFont(id);
                    }
                }
            } else {
                if (listener != null) {
                    listener.onCompleted();
                }
            }
        }
    }

    /**
     * Returns null when the file is missing, which also starts a download, or when loading throws;
     * callers can retry after onLoadSuccess.
     */
    public Typeface loadTypeface(String id) {
        String cacheFilePath = getFontFilePath(id);
        if (new File(cacheFilePath).exists()) {
            try {
                return TypefaceLoader.getInstance().tryToLoadRawTypeface(new File(cacheFilePath));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            downloadAndCacheFont(id);
        }
        return null;
    }

    private static String TAG = FontCache.class.getSimpleName();

    /**
     * Ids with a queued or running download; add and remove happen under lock.
     */
    private ArrayList<String> pendingDownloads = new ArrayList<>();

    /**
     * Runs on the executor thread, so file work happens here and all status and listener updates
     * are posted back.
     */
    private class DownloadTask implements Runnable {
        private String fontId;
        private String fontUrl;

        DownloadTask(String url, String fontId) {
            this.fontUrl = url;
            this.fontId = fontId;
        }

        @Override
        public void run() {
            if (fontId == null) return;

            String fontCacheDir = getFontCacheDir();
            String fontFilePath = getFontFilePath(fontId);
            if (!new File(fontFilePath).exists()) {
                File tmpDir = new File(fontCacheDir);
                if (!tmpDir.exists()) {
                    tmpDir.mkdirs();
                }

                // Up to three attempts; the downloaded temp file is renamed into place on success.
                boolean isFileOK = false;
                int tryTime = 0;
                // The post-increment test passes for 0, 1 and 2, giving three attempts; the first
                // successful pull ends the loop, and the rename result becomes the outcome.
                while (tryTime++ < 3) {
                    try {
                        File tmpFile = File.createTempFile("source", ".ttf", new File(fontCacheDir));
                        isFileOK = UploadHttpHelper.pull(fontId, tmpFile.getAbsolutePath());
                        if (isFileOK) {
                            isFileOK = tmpFile.renameTo(new File(fontFilePath));
                            break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                final boolean success = isFileOK;
                ThreadDispatcher.getInstance().postInMainQuery(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the pending entry first lets a later prepareAll or loadTypeface
                        // retry a failed id.
                        removePending(fontId);
                        if (success) {
                            cacheStatus.put(fontId, true);
                            if (listener != null) {
                                listener.onLoadSuccess(fontId);
                            }
                            // Checked after every success, so onCompleted fires only when this
                            // download makes every tracked id true.
                            if (listener != null && isAllCached()) {
                                listener.onCompleted();
                            }
                        } else {
                            cacheStatus.put(fontId, false);
                            if (listener != null) {
                                listener.onLoadFailed(fontId);
                            }
                        }
                    }
                });
            }
        }
    }

    private String getFontCacheDir() {
        final String result = String.format("%s/%s", MDCart.getItemCachePath(), "font_asset");
        return result;
    }

    private String getFontFilePath(String id) {
        // The name is the hash of the id, so ensureCached, loadTypeface and DownloadTask all
        // resolve one id to the same file.
        String result = getFontCacheDir() + File.separator + HashUtils.getStringHash(id) + ".ttf";
        return result;
    }

    private final Object lock = new Object();

    /**
     * The second argument is the hash of the id; both must be non-empty.
     */
    private void startDownload(final String id, final String imageUrl) {
        if (id == null || id.length() <= 0) {
            Logger.error(TAG, "doLoadImage--->imageurl==null!");
            return;
        }

        if (imageUrl == null || imageUrl.length() <= 0) {
            Logger.error(TAG, "doLoadImage--->key==null!");
            return;
        }

        String imageFilePath = getFontFilePath(id);
        if (!new File(imageFilePath).exists()) {
            try {
                // Execute the task.
                AsyncTaskExecutor2.execute(new DownloadTask(imageUrl, id));
            } catch (RejectedExecutionException executorException) {
                // If the executor rejects the task, the id is dropped from the pending list so a
                // later request can queue it again.
                removePending(id);
            }
        } else {
            // The file already exists, so the id is marked cached without a download.
            cacheStatus.put(id, true);
        }
    }

    private boolean removePending(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            return false;
        }
        synchronized (lock) {
            return pendingDownloads.remove(imageUrl);
        }
    }

    private boolean addPending(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            return false;
        }

        // The unlocked check is a fast path; the repeated check under lock decides, so two callers
        // cannot both add the same id.
        if (!pendingDownloads.contains(imageUrl)) {
            synchronized (lock) {
                if (!pendingDownloads.contains(imageUrl)) {
                    return pendingDownloads.add(imageUrl);
                }
            }
        }
        return false;
    }

    // Nested class to host the singleton instance.
    private static class InstanceHolder {

        /**
         * The holder class is initialized on the first getInstance call, and class initialization
         * makes the creation happen once.
         */
        private static final FontCache instance = new FontCache();
    }

    public static FontCache getInstance() {
        return InstanceHolder.instance;
    }

    private FontCache() {

    }

    /**
     * Callbacks from DownloadTask arrive through the main-thread queue, while prepareAll calls
     * onCompleted on its caller's thread.
     */
    public interface CacheListener {
        void onCompleted();

        void onLoadSuccess(String font);

        void onLoadFailed(String font);
    }
}
