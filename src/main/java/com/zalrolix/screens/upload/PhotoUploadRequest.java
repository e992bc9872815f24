/*
 * Uploads one cart photo to the print server and reports the outcome to an UploadListener. It
 * either sends the file bytes itself or passes the server a URL to fetch the photo from.
 * startAsynchronous stores the listener and runs startSynchronous on a new thread through
 * UploadTask. startSynchronous picks a path from the local flag and the Source, first rewriting
 * the URL for OneDrive, Instagram, Dropbox or Google Drive. Every server reply goes through
 * handleResponse, which fires a finished callback only when "result" is true. Otherwise the
 * finally block fires uploadRequestFailed, and on every exit UploadManager2 is told to cancel the
 * task for this itemID.
 */
package com.zalrolix.screens.upload;

import android.text.TextUtils;

import com.onedrive.sdk.extensions.Item;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.ProgressFileBody.ProgressListener;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.MDCart;
import com.zalrolix.common.MDCart.MDCartItem;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.onedrive.OneDriveGalleryProvider;
import com.zalrolix.retrofit.FreePrintsHolidayApi;
import com.zalrolix.screens.upload.network.UploadHttpHelper;
import com.zalrolix.account.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class PhotoUploadRequest {

    /**
     * These callbacks are invoked on whatever thread runs startSynchronous, which is a new
     * background thread when startAsynchronous is used.
     */
    public interface UploadListener {
        void uploadRequestFailed(PhotoUploadRequest request);

        void uploadRequestFinished(PhotoUploadRequest request, String time, String cartId, String resultId);

        /**
         * Used only for TYPE_HOLIDAYCARD replies; it carries the server's file name, pixel size
         * and thumbnail name, with 0 or "" for any key the reply lacks.
         */
        void uploadRequestFinished(PhotoUploadRequest request,
                String time,
                String cartId,
                String resultId,
                String fileName,
                int photoWidth,
                int photoHeight,
                String thumbName);

        /**
         * Only byte uploads (local files and the Google Drive cache file) pass a progress
         * listener; URL-based uploads report no progress.
         */
        void uploadRequestProgress(PhotoUploadRequest request, float progress);
    }

    /**
     * TYPE_HOLIDAYCARD sends URL-based uploads through FreePrintsHolidayApi and selects the
     * eight-argument finished callback.
     */
    public enum RequestType {
        TYPE_NORMAL, TYPE_HOLIDAYCARD,
    }

    private String url;
    /**
     * Kept only for non-local requests and sent as imageFallbackUrl, so it stays null for local
     * files.
     */
    private String fallbackUrl;
    private String itemID;
    private String cartId;
    private long uploadedBytes;
    private UploadListener listener = null;
    private float progressStep = 0.01f;
    private boolean local;
    private Source source;
    private long createdTime;
    /**
     * Milliseconds since the epoch, sent as the UTC string photoCreateTime.
     */
    private long photoTime;
    private String fileSize;
    /**
     * Hash supplied by the gallery source and sent with a hashType chosen by source; for Google
     * Drive it also serves as the file name passed to downloadFile.
     */
    private String hash;
    /**
     * Provider-side id of the photo: the OneDrive item id, the Google Drive file id or the Google
     * Photos media item id, depending on source.
     */
    private String mediaId;

    private RequestType requestType;

    /**
     * Both stay 0 unless the second constructor sets them; they are sent as decimal strings.
     */
    private long timestampFetched = 0;
    private long timestampSelected = 0;

    /**
     * Lets the caller choose the request type and leaves both timestamps at 0.
     */
    public PhotoUploadRequest(String theUrlString, String fallbackUrl, String theItemID, String theCartID,
            boolean isLocal, RequestType theRequestType, Source source, long photoTime, String fileSize,
            String hash, String mediaId) {
        url = theUrlString;
        itemID = theItemID;
        cartId = theCartID;
        local = isLocal;
        this.source = source;
        uploadedBytes = 0;
        requestType = theRequestType;

        if (!local)
            this.fallbackUrl = fallbackUrl;

        createdTime = System.currentTimeMillis();

        this.photoTime = photoTime;

        this.fileSize = fileSize;
        this.hash = hash;
        this.mediaId = mediaId;
    }

    /**
     * Always produces a TYPE_NORMAL request and also records when the photo was fetched and
     * selected.
     */
    public PhotoUploadRequest(String theUrlString, String fallbackUrl, String theItemID, String theCartID,
            boolean isLocal, Source source, long photoTime, String fileSize, String hash, String mediaId,
            long timestamp_fetched, long timestamp_selected) {
        url = theUrlString;
        itemID = theItemID;
        cartId = theCartID;
        local = isLocal;
        this.source = source;
        uploadedBytes = 0;
        requestType = RequestType.TYPE_NORMAL;

        if (!local)
            this.fallbackUrl = fallbackUrl;

        createdTime = System.currentTimeMillis();

        this.photoTime = photoTime;

        this.fileSize = fileSize;
        this.hash = hash;
        this.mediaId = mediaId;

        this.timestampFetched = timestamp_fetched;
        this.timestampSelected = timestamp_selected;
    }

    public String getItemID() {
        return itemID;
    }

    /**
     * The listener must be stored before the thread starts, because the progress and result
     * callbacks read it from that thread; isLive treats a null listener as a dead request.
     */
    public void startAsynchronous(UploadListener theListener) {
        listener = theListener;
        UploadTask t = new UploadTask(this);
        new Thread(t).start();
    }

    /**
     * Returns the MD5 of only the final 4 KiB of the file, so large files hash quickly; any
     * exception, including a null stream from limitToTail, leaves the empty string.
     */
    private String computeFileHash(String filePath) {
        String ret = "";
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            ret = HashUtils.getStreamHash(limitToTail(fis), "MD5");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /*
     * read last "sample" bytes from stream
     */
    private InputStream limitToTail(FileInputStream fs) {
        final int sample = 4 * 1024;
        try {
            // For a 10,000-byte file this skips 5,904 bytes, so 4,096 are hashed; files of 4,096
            // bytes or fewer are hashed whole.
            int skeep = fs.available() - sample;
            if (skeep > 0)
                fs.skip(skeep);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return fs;
    }

    /**
     * Callers should learn the outcome from the listener callbacks rather than from the returned
     * boolean.
     */
    public boolean startSynchronous() {
        JSONObject jsnobject = null;
        ProgressListener progressListener = new ProgressListener() {
            @Override
            public void transferred(float progress) {
                if (listener != null) {
                    listener.uploadRequestProgress(getRequestPtr(), progress);
                }
            }
        };
        boolean serverDone = false;
        // The upload name is always itemID plus ".jpg", whatever the real format.
        String filename = itemID + ".jpg";
        // Set once bytes have been sent directly, so the URL-based block below is skipped.
        boolean flag = false;
        try {
            // For local requests the url field holds a filesystem path, not a URL.
            if (local) {
                String filePath = url;
                String hashVal = computeFileHash(filePath);
                File file = new File(filePath);
                jsnobject = localUpload(requestType, progressListener, filename, url, file, hashVal);
                flag = true;
                serverDone = handleResponse(jsnobject);
            }
            // downloadFromDrive saves Drive files to this cache path; if an earlier attempt left
            // the file there, its bytes are uploaded without downloading again.
            if (source == Source.GoogleDrive) {
                String pathRoot = AppConfig.getApplication().getCacheDir().getAbsolutePath();
                String filePath = pathRoot + "/source-gd-" + itemID;
                File file = new File(filePath);
                if (file.exists()) {
                    flag = true;
                    String hashVal = computeFileHash(filePath);
                    jsnobject = localUpload(requestType, progressListener, filename, filePath, file, hashVal);
                    serverDone = handleResponse(jsnobject);
                }
            }
            // OneDrive download links are fetched fresh from the item's "@content.downloadUrl"; if
            // the lookup throws, url keeps its previous value.
            if (source == Source.OneDrive) {
                try {
                    final Item driveItem = OneDriveGalleryProvider.getOneDriveClient().getDrive()
                            .getItems(mediaId).buildRequest().get();
                    JSONObject itemJson = new JSONObject(driveItem.getRawObject().toString());
                    url = itemJson.optString("@content.downloadUrl");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Large Instagram media URLs are resolved through their redirect; if that yields
            // nothing, the cart item's fallback URI (stored by handleResponse from backup_url) is
            // used instead.
            if (source == Source.Instagram && url.contains("/media?size=l")) {
                String test = UploadHttpHelper.getRedirectURL(url);
                if (!TextUtils.isEmpty(test))
                    url = test;
                else {
                    url = MDCart.getInstance().getItemByItemID(itemID).getUriFallBack();
                }
            }
            if (!flag) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("fileName", filename);
                params.put("CartID", cartId);

                try {
                    // The date is formatted in UTC; for example, a photoTime of 0 gives
                    // "1970-01-01 00:00:00".
                    SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    dateFormatGmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String regDate = dateFormatGmt.format(new Date(photoTime));
                    params.put("photoCreateTime", regDate);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Returning here still runs the finally block, so the listener receives
                // uploadRequestFailed.
                if (url == null) {
                    return false;
                }
                String gd_param_tag = "";
                if (url.startsWith("https://db.tt")) {
                    url = url.replaceFirst("https://db.tt", "");
                    String openUrl = null;
                    try {
                        openUrl = DropboxGalleryProvider.DropboxClientFactory.getClient().files()
                                .getTemporaryLink(url).getLink();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (openUrl == null) {
                        return false;
                    }
                    params.put("imageUrl", openUrl);
                } else {
                    // Reconstruct google drive access token
                    if (source == Source.GoogleDrive) {
                        // Everything from "&access_token" onward is replaced with the current
                        // token, so "…&access_token=old&x=1" becomes "…&access_token=<current>"; a
                        // URL without the tag is left as it is.
                        final String tokenTag = "&access_token";
                        int tokenIdx = url.indexOf(tokenTag);
                        if (tokenIdx > 0) {
                            url = url.substring(0, tokenIdx);
                            url += tokenTag + "=" + GoogleAPIProvider.getInstance().getUserToken();
                        }
                        boolean downloadLocal =
                                SecurePrefs.instance().getBoolean("GoogleDriveDownloadLocalPhoto", false);

                        if (downloadLocal) {
                            gd_param_tag = "downloadLocalDebug";
                        }
                    }

                    params.put("imageUrl", url + gd_param_tag);
                }

                if (!TextUtils.isEmpty(fallbackUrl)) {
                    params.put("imageFallbackUrl", fallbackUrl + gd_param_tag);
                }

                if (fileSize != null)
                    params.put("file_size", fileSize);

                // The hash type follows the source: sha256 for either Dropbox source, sha1 for
                // OneDrive and md5 otherwise; an empty hash is not sent at all.
                if (this.hash != null) {
                    String hashType = "";
                    if (source == Source.Dropbox || source == Source.DropboxListAll)
                        hashType = "sha256";
                    else if (source == Source.OneDrive)
                        hashType = "sha1";
                    else
                        hashType = "md5";
                    if (!TextUtils.isEmpty(hashType) && !TextUtils.isEmpty(this.hash)) {
                        params.put("hashType", hashType);
                        params.put("hash", this.hash);
                    }
                }

                // For example, Source.GoogleDrive is sent as "googledrive".
                params.put("source", source.name().toLowerCase());

                params.put("timestamp_fetched", String.valueOf(timestampFetched));
                params.put("timestamp_selected", String.valueOf(timestampSelected));
                long now = System.currentTimeMillis();
                params.put("timestamp_start_upload", String.valueOf(now));

                // Google Drive photos are downloaded to the cache and uploaded as bytes, so the
                // params built above are not sent on this path.
                if (source == Source.GoogleDrive) {
                    String googleDriveFileName = hash;
                    serverDone = downloadFromDrive(mediaId, googleDriveFileName, url, progressListener);
                } else {
                    jsnobject = requestUpload(params);
                    serverDone = handleResponse(jsnobject);
                }
                if (!serverDone) {
                    // A failed Google Photos upload is retried once with a freshly fetched
                    // baseUrl; fetchGooglePhotoUrl also rewrites the cart item's preview and URI.
                    if (source == Source.Picasa) { // Retry with fresh link
                        String newUrl = fetchGooglePhotoUrl();
                        if (!TextUtils.isEmpty(newUrl)) {
                            params.put("imageUrl", newUrl);
                            jsnobject = requestUpload(params);
                            serverDone = handleResponse(jsnobject);
                        }
                    }
                    if (serverDone) {
                        markSucceeded();
                        return true;
                    }
                }
            }
            if (serverDone)
                markSucceeded();

        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            if (!serverDone && url != null) {
                Logger.d("Upload_failed", "url = " + url + "  fallback_url = " + "");
            }

            // Because this sits in finally, the failure callback fires for every unsuccessful
            // exit: early returns, exceptions and a false server result.
            if (serverDone == false && listener != null) {
                listener.uploadRequestFailed(this);
            }
            // This runs after success and failure alike.
            UploadManager2.sharedController().cancelTask(itemID);
        }
        return false;
    }

    /**
     * Holiday-card requests go to FreePrintsHolidayApi. Other requests go through Retrofit, either
     * to the default endpoint or to the configured remote link. An IOException leaves null, which
     * handleResponse then treats as failure.
     */
    private JSONObject requestUpload(HashMap<String, String> params) {
        JSONObject jsnobject = null;
        if (requestType == RequestType.TYPE_HOLIDAYCARD) {
            jsnobject = FreePrintsHolidayApi.getInstance().serverUpload(params);
        } else {
            try {
                String uploadUrl = PreferenceManager.getInstance().getRemotePhotoUploadLink();
                if (TextUtils.isEmpty(uploadUrl)) {
                    jsnobject = ApiClient.getService(FPApiStores.class).remoteUpload(params).execute().body();
                } else {
                    // The stored link must end where the method name can be appended directly.
                    uploadUrl += "prints.upload.remote";
                    jsnobject = ApiClient.getService(FPApiStores.class).remoteUpload(uploadUrl, params).execute().body();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return jsnobject;
    }

    /**
     * Sends the file bytes through UploadHttpHelper with progress reporting and returns the
     * server's JSON reply.
     */
    private JSONObject localUpload(RequestType requestType, ProgressListener progressListener, String filename,
            String filePath, File file, String hashVal) {
        JSONObject jsonObject;
        if (requestType == RequestType.TYPE_HOLIDAYCARD) {
            jsonObject = UploadHttpHelper.localUploadWithHttpUrlConnection(requestType, filename, filePath, cartId,
                    hashVal, photoTime, file, progressListener, source);
        } else {
            jsonObject = UploadHttpHelper.localUploadWithHttpUrlConnection(requestType, filename, filePath, cartId,
                    hashVal, photoTime, file, progressListener, source);
        }
        return jsonObject;
    }

    /**
     * An empty uri returns false without downloading. The file is written to the same cache path
     * that startSynchronous checks first, and exceptions propagate to startSynchronous's catch
     * block.
     */
    private boolean downloadFromDrive(String gdId, String gdName, String uri, ProgressListener progressListener)
            throws Exception {
        if (TextUtils.isEmpty(uri))
            return false;
        String pathRoot = AppConfig.getApplication().getCacheDir().getAbsolutePath();
        String filePath = pathRoot + "/source-gd-" + itemID;
        if (GoogleAPIProvider.getInstance().getGoogleDriveService().downloadFile(gdId, gdName, filePath)) {
            trackRequestInfo("GD Download");
            File file = new File(filePath);
            if (file.exists()) {
                String filename = itemID + ".jpg";
                String hashVal = computeFileHash(filePath);
                JSONObject jsnobject = null;
                jsnobject = localUpload(requestType, progressListener, filename, filePath, file, hashVal);
                return handleResponse(jsnobject);
            }
        }
        return false;
    }

    /**
     * Refreshes the token if needed, reads the media item and builds baseUrl +
     * "=w<width>-h<height>"; for example, 4032×3024 gives "…=w4032-h3024". Any failure returns
     * null, and the cart item is updated only on success.
     */
    private String fetchGooglePhotoUrl() {
        String url = TextUtils.concat("https://photoslibrary.googleapis.com/v1/mediaItems/", mediaId).toString();
        String newUrl = null;
        JSONObject response = null;
        try {
            if (!GoogleAPIProvider.getInstance().isTokenValid()) {
                GoogleAPIProvider.getInstance().generateNewAccessToken();
            }
            if (!GoogleAPIProvider.getInstance().isTokenValid())
                return newUrl;
            response = UploadHttpHelper.get_clouddrive(url, GoogleAPIProvider.getInstance().getUserToken(), null);
            if (response != null) {
                String baseUrl = response.getString("baseUrl");
                JSONObject meta = response.getJSONObject("mediaMetadata");
                newUrl = TextUtils.concat(baseUrl, "=w", meta.getString("width"), "-", "h",
                        meta.getString("height")).toString();
                if (!TextUtils.isEmpty(newUrl)) {
                    MDCartItem item = MDCart.getInstance().getItemByItemID(itemID);
                    if (item != null) {
                        item.setPreview(TextUtils.concat(baseUrl, "=w800", "-", "h800").toString());
                        item.setUri(newUrl, item.getItemID());
                    }
                }
            }
        } catch (Exception e) {
            newUrl = null;
        }
        return newUrl;
    }

    /**
     * Success requires "result" to be a real Boolean true; a string "true" or a null reply counts
     * as failure. A wrongly typed field such as a non-string "datetime" throws, so it returns
     * false without calling the listener.
     */
    public boolean handleResponse(JSONObject jsnobject) {
        try {
            boolean isSuccess = false;
            if (jsnobject.has("result")) {
                Object result = jsnobject.get("result");
                if ((result instanceof Boolean) && ((Boolean) result)) {
                    isSuccess = true;
                }
            }
            if (isSuccess) {
                String timeStamp = jsnobject.has("datetime") ? (String) jsnobject.get("datetime") : "";
                if (!TextUtils.isEmpty(jsnobject.optString("backup_url"))
                        && MDCart.getInstance().getItemByItemID(itemID) != null) {
                    MDCart.getInstance().getItemByItemID(itemID).setUriFallBack(jsnobject.optString("backup_url"));
                }
                if (requestType == RequestType.TYPE_HOLIDAYCARD) {
                    String cartId = jsnobject.has("CartID") ? (String) jsnobject.get("CartID") : "";
                    String fileName = jsnobject.has("fileName") ? (String) jsnobject.get("fileName") : "";
                    int photoWidth = jsnobject.has("photoWidth") ? (Integer) jsnobject.get("photoWidth") : 0;
                    int photoHeight = jsnobject.has("photoHeight") ? (Integer) jsnobject.get("photoHeight") : 0;
                    String thumbName = jsnobject.has("thumbName") ? (String) jsnobject.get("thumbName") : "";
                    if (listener != null) {
                        // The request's own cart id goes in the cartId slot, and the CartID from
                        // the reply goes in the resultId slot.
                        listener.uploadRequestFinished(this, timeStamp, this.cartId, cartId, fileName, photoWidth,
                                photoHeight, thumbName);
                    }
                } else {
                    if (listener != null)
                        listener.uploadRequestFinished(this, timeStamp, cartId, jsnobject.optString("guid"));
                }
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * A request with no listener is reported as "Zombie" and treated as not live.
     */
    public boolean isLive() {
        if (listener == null) {
            trackRequestInfo("Zombie");
            return false;
        }
        return true;
    }

    private void markSucceeded() {

    }

    public boolean cancel() {

        return true;
    }

    public PhotoUploadRequest getRequestPtr() {
        return this;
    }

    public void trackRequestInfo(String status) {

    }

    /**
     * Runs the owner's startSynchronous on the thread created by startAsynchronous.
     */
    class UploadTask implements Runnable {
        PhotoUploadRequest owner = null;

        public UploadTask(PhotoUploadRequest t) {
            owner = t;
        }

        @Override
        public void run() {
            if (owner != null) {
                owner.startSynchronous();
            }
        }
    };
}
