/*
 * Process-wide registry that maps group IDs to PhotoBundleItem objects and creates an item on its
 * first lookup, so every caller gets the same item for a group. The current template ID lives in
 * SecurePrefs under a fixed key, and clearing the store also resets that key to null.
 */
package com.zalrolix.screens.mydeals.upsell.product.photobundle.model;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PhotoBundleItemStore {

    private static final String TAG = PhotoBundleItemStore.class.getSimpleName();
    private static PhotoBundleItemStore instance = null;

    protected HashMap<String, PhotoBundleItem> items = new HashMap();
    protected final Lock lock = new ReentrantLock();

    protected PhotoBundleItemStore() {}

    public static PhotoBundleItemStore getInstance() { if (instance == null) {
            instance = new PhotoBundleItemStore();
        }
        return instance;
    }

    private boolean isPendingClear() {
        return false;
    }

    public void setCurrentTemplateID(String templateID) {
        SecurePrefs.instance().putString("photobundle_current_template_id", templateID);
    }

    public void addPhotoBundleItem(String groupId, PhotoBundleItem item) {
        this.items.put(groupId, item);
    }

    /**
     * Empty group IDs are logged and yield null. Otherwise a missing group gets a new item stored
     * in the singleton's map: a first call with "g1" creates and stores an item, and later calls
     * with "g1" return that same object.
     */
    public PhotoBundleItem getPhotoBundleItem(String groupID)
    {
        if ((this.items == null) ||
                (TextUtils.isEmpty(groupID))) {
            Logger.error(TAG, "m_photoBundleItems == null || group_id==null!");
            return null;
        }

        PhotoBundleItem item = this.items.get(groupID);
        if (item == null) {
            item = new PhotoBundleItem(groupID);
            getInstance().addPhotoBundleItem(groupID, item);
        }
        return item;
    }

    public void clearPhotoBundleItems()
    {
        // The stored template ID is reset first, then every item is dropped.
        setCurrentTemplateID(null);
        this.items.clear();

        if (isPendingClear()) {
            ;
        }
    }
}
