/*
 * Singleton factory that turns a PhotoEditHelperType into a new edit helper: PB gives a
 * PageEditHelper and FP gives a FrameFitPhotoEditHelper, both returned as PhotoEditHelperBase.
 */
package com.zalrolix.wrenda.helper;

import com.alnoro.freeprints.workflow.pages.edit.FrameFitPhotoEditHelper;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;

public class PhotoEditHelperManager {
    private static final String TAG = PhotoEditHelperManager.class.getSimpleName();

    public static enum PhotoEditHelperType {
        eEditHelperType_PB,
        eEditHelperType_FP,
    }
    private PhotoEditHelperManager() {
    }

    /**
     * getInstance returns the shared instance, creating it on first use. There is
     * no locking.
     */
    public static PhotoEditHelperManager getInstance() {
        if (mInstance == null) {
            mInstance = new PhotoEditHelperManager();
        }
        return mInstance;
    }

    private static PhotoEditHelperManager mInstance = null;

    /**
     * Builds a new helper on every call and caches nothing. A null type matches neither branch, so
     * it returns null.
     */
    public PhotoEditHelperBase createPhotoEditHelper(PhotoEditHelperType helperType) {
        if (helperType == PhotoEditHelperType.eEditHelperType_PB) {
            return new PageEditHelper();
        } else if (helperType == PhotoEditHelperType.eEditHelperType_FP){
            return new FrameFitPhotoEditHelper();
        } else {
            return null;
        }
    }


}
