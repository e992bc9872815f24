package com.zalrolix.wrenda.workflow.pages.selectphoto;

import android.net.Uri;
import android.text.TextUtils;

import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.mode.PhotoItem;

import java.io.File;

/**
 * Tells whether a gallery photo used in a book was changed on the device after it was picked.
 */
public class GalleryFileChecker {

    /**
     * True for a local photo whose file still exists and whose modification time (in seconds, as
     * the gallery's DATE_MODIFIED stored at picking) differs from the stored one.
     */
    public static boolean isLocalGalleryFileUpdated(PhotoItem item) {
        if (item == null || item.getSource() != Source.Local || item.photoLatestModified <= 0
                || TextUtils.isEmpty(item.getUri())) {
            return false;
        }
        String path = Uri.parse(item.getUri()).getPath();
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.lastModified() / 1000 != item.photoLatestModified;
    }
}
