/*
 * Uploads one photo item to the backend, with a background entry point and a blocking one.
 * startAsynchronous stores the listener and runs startSynchronous on a new thread.
 * startSynchronous tries several routes in turn: a preset-name server upload, a direct file upload
 * from disk or the Google Drive cache, and a URL-based server fetch whose URL is first rebuilt for
 * the item's source. Each attempt's JSON reply goes through handleUploadResult, which reports
 * success to the listener. On exit the listener gets a failure callback if nothing succeeded, and
 * the controller is told to cancel the item's task.
 */
package com.zalrolix.wrenda.utilities.networking;

import android.text.TextUtils;

import com.onedrive.sdk.extensions.Item;
import com.alnoro.freeprints.PrintCart;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.onedrive.OneDriveGalleryProvider;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUploader {
    /**
     * Set only by startAsynchronous; while null no callbacks fire and isLive reports false.
     */
    private UploadListener listener = null;
    private PhotoItem item;
    /**
     * Starts as the item URI without its file scheme, and is rewritten later for OneDrive,
     * Instagram, Dropbox and Google Drive sources.
     */
    private String imageUrl;
    private String itemId;
    /**
     * Sent with every upload request and passed back in uploadRequestFinished.
     */
    private String cartId;
    private boolean isLocal;
    private long transferredBytes;
    /**
     * Only one of fallbackUrl and presetFileName is assigned, depending on isLocal.
     */
    private String fallbackUrl;
    private String presetFileName;
    private long startTime;
    private long photoCreateTime;

    /**
     * The cart ID comes from PrintCart when the product manager reports FP, otherwise from the
     * item's photo book ID; startTime starts the clock used for elapsed times in trackRequestInfo.
     */
    public PhotoUploader(PhotoItem item, boolean isLocal, String presetFileName, long photoCreateTime) {
        this.item = item;
        imageUrl = getLocalPath(item);
        itemId = item.getItemID();
        if (PAProductManager.getInstance().isFP()) {
            cartId = PrintCart.getInstance().getGuid();
        } else {
            cartId = item.getPhotoBookID();
        }
        this.isLocal = isLocal;
        transferredBytes = 0L;
        if (!isLocal) {
            fallbackUrl = item.getUriFallBack();
        } else {
            this.presetFileName = presetFileName;
        }
        startTime = System.currentTimeMillis();
        this.photoCreateTime = photoCreateTime;
    }

    public PhotoItem getItem() {
        return item;
    }

    private String getLocalPath(PhotoItem photoItem) {
        return photoItem.getUri().replaceFirst("file://", "");
    }

    /**
     * The listener must be assigned before the thread starts, because startSynchronous reads it
     * for progress and result callbacks.
     */
    public void startAsynchronous(UploadListener uploadListener) {
        listener = uploadListener;
        UploadRunnable runnable = new UploadRunnable(this);
        new Thread(runnable).start();
    }

    /**
     * Logs a "Zombie" event whenever it finds no listener attached.
     */
    public boolean isLive() {
        if (listener == null) {
            trackRequestInfo("Zombie");
            return false;
        }
        return true;
    }

    // Positions the stream on the last 4096 bytes so that only the file's tail is hashed
    private InputStream skipToTail(FileInputStream stream) {
        try {
            // For a 10000-byte file this skips 5904 bytes, so only the last 4096 are hashed; a
            // file of 4096 bytes or less has nothing skipped and is hashed whole.
            int skipCount = stream.available() - 4096;
            if (skipCount > 0) {
                stream.skip(skipCount);
            }
            return stream;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns an empty string when the file cannot be opened or hashed, and that empty hash is
     * still passed on to the upload call.
     */
    private String getFileHash(String path) {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(path);
            return HashUtils.getStreamHash(skipToTail(stream));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Steps run in a fixed order, and later ones depend on flags set by earlier ones.
     * uploadedFromFile stops the URL fetch once a file upload was attempted, even if that upload
     * failed. The method returns true only from the preset-name branch.
     */
    public boolean startSynchronous() {
        FileRequestBody.ProgressListener progressListener = new FileRequestBody.ProgressListener() {
            @Override
            public void transferred(float progress) {
                if (PhotoUploader.this.listener != null) {
                    PhotoUploader.this.listener.uploadRequestProgress(PhotoUploader.this.getRequestPtr(), progress);
                }
            }
        };
        boolean uploaded = false;
        try {
            Logger.d("Uploading===", "start: " + itemId);
            // Succeeds only when the server accepts the file under the preset name; otherwise
            // control falls through to the other routes.
            if (presetFileName != null && !presetFileName.isEmpty()) {
                HashMap<String, String> map = new HashMap<>();
                map.put("fileName", presetFileName + ".jpg");
                map.put("CartID", cartId);
                map.put("imageUrl", imageUrl);
                map.put("source", item.getSource().name().toLowerCase());
                if (fallbackUrl != null) {
                    map.put("imageFallbackUrl", fallbackUrl);
                }
                uploaded = handleUploadResult(serverUpload(map));
            } else {
                uploaded = false;
            }
            if (uploaded) {
                return true;
            }

            // Every route after the preset one names the file after the item ID, e.g. item "abc"
            // gives "abc.jpg".
            String fileName = itemId + ".jpg";
            boolean uploadedFromFile;
            // The path comes from the item URI and is hashed by its last 4096 bytes before the
            // HTTP file upload.
            if (isLocal) {
                String hash = getFileHash(imageUrl);
                uploaded = handleUploadResult(localUpload(progressListener, imageUrl, fileName, new File(imageUrl), hash));
                uploadedFromFile = true;
            } else {
                uploadedFromFile = false;
            }
            // A file cached by an earlier downloadFileContent call at the same path is uploaded
            // directly, so the Drive download is not repeated.
            if (item.getSource() == Source.GoogleDrive) {
                String cachedPath = PurpleRainApp.getLastInstance().getCacheDir().getAbsolutePath()
                        + "/source-gd-" + itemId;
                File file = new File(cachedPath);
                if (file.exists()) {
                    uploaded = handleUploadResult(localUpload(progressListener, cachedPath, fileName, file, getFileHash(cachedPath)));
                    uploadedFromFile = true;
                }
            }
            // Replaces imageUrl with the download URL from the item's raw OneDrive metadata; if
            // the request fails, the earlier imageUrl stays.
            if (item.getSource() == Source.OneDrive) {
                try {
                    Item oneDriveItem = OneDriveGalleryProvider.getOneDriveClient().getDrive()
                            .getItems(item.getPhotoId()).buildRequest().get();
                    imageUrl = new JSONObject(oneDriveItem.getRawObject().toString())
                            .optString("@content.downloadUrl");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The URL is swapped for its redirect target, or for the fallback URL when no redirect
            // comes back.
            if (item.getSource() == Source.Instagram && imageUrl.contains("/media?size=l")) {
                String redirectURL = HttpHelper.getRedirectURL(imageUrl);
                if (TextUtils.isEmpty(redirectURL)) {
                    imageUrl = fallbackUrl;
                } else {
                    imageUrl = redirectURL;
                }
            }
            // Builds the request for a server-side fetch by URL; it runs only when no file upload
            // was attempted.
            if (!uploadedFromFile) {
                HashMap<String, String> map = new HashMap<>();
                map.put("fileName", fileName);
                map.put("CartID", cartId);
                try {
                    // Formats the creation time in UTC; a time of 0 ms gives "1970-01-01
                    // 00:00:00".
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    map.put("photoCreateTime", format.format(new Date(photoCreateTime)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (imageUrl == null) {
                    return false;
                }
                // For a link with this prefix, the prefix is stripped and the rest is used as the
                // Dropbox path for a temporary link. No link ends the attempt with a failure.
                boolean isDropboxLink = imageUrl.startsWith("https://db.tt");
                String urlSuffix = "";
                if (isDropboxLink) {
                    imageUrl = imageUrl.replaceFirst("https://db.tt", "");
                    String link = DropboxGalleryProvider.DropboxClientFactory.getClient()
                            .files().getTemporaryLink(imageUrl).getLink();
                    if (TextUtils.isEmpty(link)) {
                        return false;
                    }
                    map.put("imageUrl", link);
                } else {
                    if (item.getSource() == Source.GoogleDrive) {
                        // The old token and everything after it are cut off and the current token
                        // is appended, e.g. "...&access_token=old&x=1" becomes
                        // "...&access_token=<current>". A match at index 0 is ignored.
                        int indexOf = imageUrl.indexOf("&access_token");
                        if (indexOf > 0) {
                            imageUrl = imageUrl.substring(0, indexOf);
                            imageUrl = imageUrl + "&access_token="
                                    + GoogleAPIProvider.getInstance().getUserToken();
                        }
                        if (SecurePreferenceManager.instance().getBoolean("GoogleDriveDownloadLocalPhoto", false)) {
                            urlSuffix = "downloadLocalDebug";
                        }
                    }
                    map.put("imageUrl", imageUrl + urlSuffix);
                    if (fallbackUrl != null) {
                        map.put("imageFallbackUrl", fallbackUrl + urlSuffix);
                    }
                }
                // File size is sent for every source except OneDrive.
                if (item.fileSize != null && item.getSource() != Source.OneDrive) {
                    map.put("file_size", item.fileSize);
                }
                if (item.md5 != null) {
                    String hashType;
                    // item.md5 holds whichever digest the source provides: SHA-256 for Dropbox,
                    // SHA-1 for OneDrive, MD5 for the rest. It is sent only if it is non-empty.
                    if (item.getSource() == Source.Dropbox) {
                        hashType = "sha256";
                    } else if (item.getSource() == Source.OneDrive) {
                        hashType = "sha1";
                    } else {
                        hashType = "md5";
                    }
                    if (!TextUtils.isEmpty(hashType) && !TextUtils.isEmpty(item.md5)) {
                        map.put("hashType", hashType);
                        map.put("hash", item.md5);
                    }
                }
                map.put("source", item.getSource().name().toLowerCase());
                // Google Drive items are not fetched by the server; the file is downloaded to the
                // cache and uploaded from there, so the map built above goes unused for them.
                uploaded = item.getSource() == Source.GoogleDrive
                        ? downloadFileContent(item.getPhotoId(), item.getUri(), item.md5, progressListener)
                        : handleUploadResult(serverUpload(map));
                // For Picasa items that failed, the full-size Google Photos URL is fetched again
                // and the server upload is retried once with it.
                if (!uploaded && item.getSource() == Source.Picasa) {
                    String photoUrl = fetchGooglePhotoUrl();
                    if (!TextUtils.isEmpty(photoUrl)) {
                        map.put("imageUrl", photoUrl);
                        uploaded = handleUploadResult(serverUpload(map));
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the steps above is sent to analytics, and the finally block then
            // reports failure.
            PhotoBookLogger.sendExceptionToGA(e, "For analyze uploading error issue!");
        } finally {
            // Failure is reported once, whatever route was tried; successes were already reported
            // inside handleUploadResult.
            if (!uploaded) {
                UploadListener currentListener = listener;
                if (currentListener != null) {
                    currentListener.uploadRequestFailed(this);
                }
            }
            // Runs on every exit, including the early returns and the successful preset return.
            UploadController.sharedController().cancelTask(item);
        }
        return false;
    }

    /**
     * A remote upload link set in the developer preferences overrides the default endpoint.
     */
    private JSONObject serverUpload(HashMap<String, String> map) {
        return TextUtils.isEmpty(DeveloperPreferences.getRemotePhotoUploadLink())
                ? PhotoBookAPI.getsInstance().serverUpload(map)
                : PhotoBookAPI.getsInstance().serverUpload(DeveloperPreferences.getRemotePhotoUploadLink(), map);
    }

    /**
     * Sends the file through HttpHelper's HttpURLConnection upload, along with the cart ID, the
     * hash, the creation time and the item source.
     */
    private JSONObject localUpload(FileRequestBody.ProgressListener progressListener, String path, String fileName, File file, String hash) {
        return HttpHelper.localUploadWithHttpUrlConnection(fileName, path, cartId, hash, photoCreateTime, file, progressListener, item.source);
    }

    /**
     * Returns false at once for an empty URI. The download goes to the same cache path the Google
     * Drive step in startSynchronous checks, so a later attempt can reuse the file.
     */
    public boolean downloadFileContent(String photoId, String uri, String hash, FileRequestBody.ProgressListener progressListener) throws Exception {
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        // A small non-zero progress value marks the item as started before the download finishes.
        item.uploadProgress = 0.01F;
        String cachedPath = PurpleRainApp.getLastInstance().getCacheDir().getAbsolutePath() + "/source-gd-" + itemId;
        if (GoogleAPIProvider.getInstance().getGoogleDriveService().downloadFile(photoId, hash, cachedPath)) {
            item.uploadProgress = 0.01F;
            trackRequestInfo("GD Download");
            File file = new File(cachedPath);
            if (file.exists()) {
                String fileHash = getFileHash(cachedPath);
                String fileName = itemId + ".jpg";
                // This upload goes through PhotoBookAPI rather than HttpHelper, with the same
                // arguments as localUpload.
                return handleUploadResult(PhotoBookAPI.getsInstance().localUpload(fileName, cachedPath, cartId, fileHash, photoCreateTime, file, progressListener, item.source));
            }
        }
        return false;
    }

    /**
     * An upload counts as successful only when the reply has a "result" key that is true; a null
     * reply or a missing or false result returns false and fires no callback.
     */
    private boolean handleUploadResult(JSONObject object) throws JSONException {
        boolean succeeded;
        if (object != null && object.has("result") && object.optBoolean("result")) {
            succeeded = true;
            // Without a "datetime" key the listener gets an empty string.
            String datetime = object.has("datetime") ? (String) object.get("datetime") : "";
            // A non-empty "backup_url" becomes the item's fallback URI and the item is saved, so
            // later uploads can use it.
            if (!TextUtils.isEmpty(object.optString("backup_url"))) {
                PhotoItem photoItem = item;
                if (photoItem != null) {
                    photoItem.setUriFallBack(object.optString("backup_url"));
                    item.saveToFile();
                }
            }
            // Copying the field to a local keeps the null check and the call on the same
            // reference.
            UploadListener currentListener = listener;
            if (currentListener != null) {
                currentListener.uploadRequestFinished(this, datetime, cartId, object.optString("guid"));
            }
        } else {
            succeeded = false;
        }
        return succeeded;
    }

    /**
     * Refreshes the access token once if it is invalid and gives up if it is still invalid. On
     * success it also rewrites the item's URI, preview and thumbnail and saves the item.
     */
    private String fetchGooglePhotoUrl() {
        try {
            if (!GoogleAPIProvider.getInstance().isTokenValid()) {
                GoogleAPIProvider.getInstance().generateNewAccessToken();
            }
            if (!GoogleAPIProvider.getInstance().isTokenValid()) {
                return null;
            }
            JSONObject object = HttpHelper.get_clouddrive(TextUtils.concat("https://photoslibrary.googleapis.com/v1/mediaItems/",
                    item.getPhotoId()).toString(), GoogleAPIProvider.getInstance().getUserToken(), null);
            if (object != null) {
                String baseUrl = object.getString("baseUrl");
                JSONObject jsonObject = object.getJSONObject("mediaMetadata");
                // With width 4032 and height 3024 this gives baseUrl + "=w4032-h3024", the
                // full-size image URL.
                String fullSizeUrl = TextUtils.concat(baseUrl, "=w", jsonObject.getString("width"), "-", "h",
                        jsonObject.getString("height")).toString();
                if (!TextUtils.isEmpty(fullSizeUrl) && item != null) {
                    item.uri = fullSizeUrl;
                    item.preview = TextUtils.concat(baseUrl, "=w800-h800").toString();
                    item.thumbnail = TextUtils.concat(baseUrl, "=w256-h256").toString();
                    item.saveToFile();
                }
                return fullSizeUrl;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * The same event goes to the log and to the tracker; exceptions are printed and never reach
     * the caller.
     */
    public void trackRequestInfo(String event) {
        try {
            // Keep the access token out of the log
            String loggedUrl = imageUrl;
            if (loggedUrl != null) {
                int tokenIndex = loggedUrl.indexOf("&access_token");
                if (tokenIndex > 0) {
                    loggedUrl = loggedUrl.substring(0, tokenIndex);
                }
            }
            Logger.e("FBYUploading Thread",
                    event + " uploading: " + CommonUtils.connectionType(NavigationHelper.getCurrentContext()) + " "
                    + getElapsedTime() / 1000.0F + " secs " + loggedUrl + " " + itemId + " " + cartId + " " + isLocal);
            // Elapsed time is sent in seconds, e.g. 2500 ms gives 2.5; the tracker label also
            // carries transferredBytes, which this code never changes from 0.
            TrackerHelper.sendEvent(NavigationHelper.getCurrentContext(), "FBYUploading", event + " uploading",
                    CommonUtils.connectionType(NavigationHelper.getCurrentContext()) + " " + getElapsedTime() / 1000.0F + " " + cartId
                    + " " + itemId + " " + isLocal + " " + transferredBytes, Long.valueOf(1L));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used inside the anonymous progress listener to pass the outer uploader to
     * uploadRequestProgress.
     */
    public PhotoUploader getRequestPtr() {
        return this;
    }

    /**
     * Callbacks come from the upload thread: progress during file uploads, finished from each
     * accepted reply, and failed once if nothing succeeded.
     */
    public interface UploadListener {
        void uploadRequestFailed(PhotoUploader uploader);

        void uploadRequestFinished(PhotoUploader uploader, String datetime, String cartId, String guid);

        void uploadRequestProgress(PhotoUploader uploader, float progress);
    }

    /**
     * Runs startSynchronous on the new thread and ignores its return value; results reach the
     * caller only through the listener.
     */
    class UploadRunnable implements Runnable {
        PhotoUploader uploader = null;

        public UploadRunnable(PhotoUploader uploader) {
            this.uploader = uploader;
        }

        @Override
        public void run() {
            PhotoUploader current = uploader;
            if (current != null) {
                current.startSynchronous();
            }
        }
    }
}
