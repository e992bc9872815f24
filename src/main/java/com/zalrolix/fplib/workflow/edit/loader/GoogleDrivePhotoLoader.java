/*
 * Downloads a Drive file named by photo.id into the app cache, verifying it against
 * photo.checkSum, or reuses an earlier non-empty download. The result goes to the callback on the
 * UI thread. The callback must be set before execute for the result to be delivered.
 */
package com.zalrolix.fplib.workflow.edit.loader;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

import java.io.File;

/**
 * Downloads a Google Drive photo into the cache directory, checking its md5, and hands the local
 * file's uri to the callback. Run it with the photo's path as parameter.
 */
public class GoogleDrivePhotoLoader extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        /**
         * @param localPath file uri of the downloaded photo, or null when it failed
         * @param bitmap    not decoded here, always null
         * @param succeed   whether the download and md5 check passed
         */
        void onLoaded(String localPath, Bitmap bitmap, boolean succeed);
    }

    private Photo photo;
    private Callback callback;
    private File localFile;

    public GoogleDrivePhotoLoader(Photo photo) {
        this.photo = photo;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        if (photo == null || photo.id == null) {
            return false;
        }
        // The cache file is keyed by the Drive id, so the same photo maps to the same file across
        // runs.
        localFile = new File(LibManager.getInstance().getContext().getCacheDir(), "gdrive_" + photo.id);
        // An existing non-empty file is returned as success without downloading again or
        // rechecking the md5.
        if (localFile.exists() && localFile.length() > 0) {
            return true;
        }
        GoogleAPIProvider.GoogleDriveService service = GoogleAPIProvider.getInstance().getGoogleDriveService();
        // The method fails when the Drive service or its client is not available.
        return service != null && service.mService != null
                && service.downloadFile(photo.id, photo.checkSum, localFile.getAbsolutePath());
    }

    @Override
    protected void onPostExecute(Boolean succeed) {
        if (callback != null) {
            boolean ok = succeed != null && succeed;
            // localFile is read only when ok is true, which happens only after doInBackground has
            // assigned it.
            callback.onLoaded(ok ? "file://" + localFile.getAbsolutePath() : null, null, ok);
        }
    }
}
