/*
 * Tracks the blanket items being designed, one per template group ID, in a single shared instance
 * whose in-memory map is backed by one JSON file per group in the blanket cache directory. The
 * current template ID lives in SecurePrefs. The current item is found by looking up that template
 * and taking its group ID. File reads, writes and deletes all take cacheLock. restoreItems fills
 * the map from files on start. clearBlanketItems wipes the preference, the map and the files
 * together. The photo queries compare the current template's slots with the photos stored on the
 * current item.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket.model;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.LayoutTemplate;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.PhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.TemplateManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.database.JsonFileReader;

public class BlanketManager {
    private static final String TAG = BlanketManager.class.getSimpleName();
    /**
     * Guards the cache file operations only; map writes through addBlanketItem are not taken under
     * it unless they come from loadBlanketItemFromFile.
     */
    protected final Lock cacheLock;
    /**
     * Keyed by the template group identifier, not by the template ID.
     */
    protected HashMap<String, BlanketItem> blanketItems;
    private static BlanketManager instance = null;

    protected BlanketManager() {
        this.cacheLock = new ReentrantLock();
        this.blanketItems = new HashMap<String, BlanketItem>();
    }

    /**
     * Creates the instance lazily on first call; later calls return that same object.
     */
    public static BlanketManager getInstance() {
        if (instance == null) instance = new BlanketManager();
        return instance;
    }

    public String getCurrentTemplateID() {
        String currentID = SecurePrefs.instance().getString("blanket_current_template_id", null);
        return currentID;
    }

    public void setCurrentTemplateID(String templateId) {
        SecurePrefs.instance().putString("blanket_current_template_id", templateId);
    }

    /**
     * Returns null when no template ID is stored or the template is unknown. Otherwise
     * getBlanketItem creates the item if needed, so the result is non-null whenever the template
     * has a non-empty group ID.
     */
    public BlanketItem getCurrentItem() {
        String templateID = getCurrentTemplateID();
        if (TextUtils.isEmpty(templateID)) {
            return null;
        }
        LayoutTemplate template = TemplateManager.getInstance().get(templateID);
        if (template == null) {
            return null;
        }
        BlanketItem item = BlanketManager.getInstance().getBlanketItem(template.getGroupIdentifer());
        return item;
    }

    public void addBlanketItem(String itemGroupID, BlanketItem item) {
        this.blanketItems.put(itemGroupID, item);
    }

    /**
     * Lazily creates and registers an empty item for an unseen group, so repeated calls with the
     * same ID share one object. Null is returned only for an empty ID.
     */
    public BlanketItem getBlanketItem(String group_id) {
        if (this.blanketItems == null || TextUtils.isEmpty(group_id)) {
            Logger.e(TAG, "m_blanketItems == null || group_id==null!");
            return null;
        }
        BlanketItem item = this.blanketItems.get(group_id);
        if (item == null) {
            item = new BlanketItem(group_id);
            BlanketManager.getInstance().addBlanketItem(group_id, item);
        }
        return item;
    }

    /**
     * Gives every stored item the same SKU key; items added later keep whatever key they are
     * created with.
     */
    public void updateAllItemSKU(MyDealsProductFactory.Sku sku) {
        if (sku == null) return;
        if (this.blanketItems == null) return;

        for (Map.Entry<String, BlanketItem> entry : this.blanketItems.entrySet()) {
            BlanketItem item = entry.getValue();
            if (item != null) item.setSkuKey(sku.getKey());
        }
    }

    /**
     * 从缓存文件恢复毛毯数据
     */
    public void restoreItems(ArrayList<LayoutTemplate> layoutList) {
        // Only groups that have a cache file get an entry here. Others are created empty later by
        // getBlanketItem.
        if (layoutList == null || layoutList.isEmpty()) return;
        for (LayoutTemplate layout : layoutList) {
            String groupID = layout.getGroupIdentifer();
            if (TextUtils.isEmpty(groupID)) continue;
            BlanketManager.getInstance().loadBlanketItemFromFile(groupID);
        }
    }

    /**
     * 清理数据
     */
    public void clearBlanketItems() {
        // Clears the preference first, so getCurrentItem returns null from here on even before the
        // map and files are emptied.
        this.setCurrentTemplateID(null);
        this.blanketItems.clear();
        this.deleteCachedFiles();

        // The deeplink is archived only when the upsell was opened from a deeplink or the drawer.
        if (MyDealsUpsellManager.getInstance().getMdUpsellFrom() != null
                && (MyDealsUpsellManager.getInstance().getMdUpsellFrom() == UpsellMode.PCU_FROM_DEEPLINK || MyDealsUpsellManager.getInstance().getMdUpsellFrom() == UpsellMode.PCU_FROM_DRAWER)) {
            MyDealsUpsellManager.getInstance().archiveDeeplink(ProductType.BLANKET);
        }
    }

    /**
     * Returns false for an empty ID, for a group with no item in memory, or on any exception.
     * Otherwise it returns the result of the JSON save to <cachePath><groupId>.json.
     */
    public boolean saveBlanketItemToFile(String group_id) {
        if (TextUtils.isEmpty(group_id)) return false;
        this.cacheLock.lock();
        try {
            boolean result = false;
            BlanketItem item = this.blanketItems.get(group_id);
            if (item != null) {
                JSONObject json_obj = item.exportJSONObject();
                String filePath = MDCart.getBlanketCachePath(AppConfig.getApplication()) + group_id + ".json";
                result = JsonFileReader.saveJSONToFile(filePath, json_obj);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.cacheLock.unlock();
        }
        // Reached only when an exception was caught, after the finally block has released the
        // lock.
        return false;
    }

    /**
     * Reads <cachePath><groupId>.json if it exists and builds a fresh item from it. It calls
     * recoverCartItem2Cart on that item, then registers it, replacing any existing entry for the
     * group. Exceptions are printed rather than thrown.
     */
    private BlanketItem loadBlanketItemFromFile(String group_id) {
        if (TextUtils.isEmpty(group_id)) return null;
        BlanketItem item = null;
        this.cacheLock.lock();
        try {
            File f = new File(MDCart.getBlanketCachePath(AppConfig.getApplication()) + group_id + ".json");
            if (f.exists()) {
                JSONObject json_obj = JsonFileReader.getJSONFormFile("" + f);
                item = new BlanketItem(group_id);
                item.load(json_obj);
                item.recoverCartItem2Cart();
                this.addBlanketItem(group_id, item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.cacheLock.unlock();
        }

        return item;
    }

    /**
     * 删除毛毯缓存文件
     */
    private boolean deleteCachedFiles() {
        this.cacheLock.lock();
        try {
            File dir = new File(MDCart.getBlanketCachePath(AppConfig.getApplication()));
            if (dir.exists() && dir.isDirectory()) {
                // The filter keeps only names ending in ".json", so other files in the directory
                // are left in place.
                String[] children = dir.list(new FilenameFilter() {

                    //仅仅只获取.json结尾的缓存文件
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".json");
                    }
                });
                for (String child : children) {
                    // Each delete is tried on its own, so one failure is logged and the loop moves
                    // on to the next file.
                    try {
                        boolean ok = new File(dir + "/" + child).delete();
                        if (!ok) {
                            // Deletion failed
                            Logger.e(TAG, "Item delete failed by : " + child);
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, "Item delete failed by : " + child);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.cacheLock.unlock();
        }
        return false;
    }

    /**
     * True as soon as any slot of the current template holds a photo with a non-empty itemId.
     */
    public boolean isAddedPhoto() {
        BlanketItem currentItem = getCurrentItem();
        if (currentItem == null) return false;
        if (TextUtils.isEmpty(getCurrentTemplateID())) return false;

        LayoutTemplate template = TemplateManager.getInstance().get(getCurrentTemplateID());
        ArrayList<PhotoSlot> slots = template.getPhotoSlots();
        for (PhotoSlot slot : slots) {
            BlanketPhoto bPhoto = currentItem.getPhoto(slot.slotName);
            if (bPhoto != null && !TextUtils.isEmpty(bPhoto.itemId)) return true;
        }
        return false;

    }

    /**
     * Requires every slot to have a photo with a non-empty itemId. A template with no slots yields
     * true because the loop never runs.
     */
    public boolean isAddedAllPhotos() {
        BlanketItem currentItem = getCurrentItem();
        if (currentItem == null) return false;
        if (TextUtils.isEmpty(getCurrentTemplateID())) return false;

        LayoutTemplate template = TemplateManager.getInstance().get(getCurrentTemplateID());
        ArrayList<PhotoSlot> slots = template.getPhotoSlots();
        for (PhotoSlot slot : slots) {
            BlanketPhoto bPhoto = currentItem.getPhoto(slot.slotName);
            if (bPhoto == null) return false;
            if (TextUtils.isEmpty(bPhoto.itemId)) return false;
        }
        return true;
    }

    /**
     * Returns -1 when there is no current item or template ID, which keeps that case apart from 0
     * filled slots. For example, a template with 4 slots, 2 of them holding a photo with an
     * itemId, gives 2. For the same template isAddedPhoto is true and isAddedAllPhotos is false.
     */
    public int getAddedPhotosNum() {
        BlanketItem currentItem = getCurrentItem();
        if (currentItem == null) return -1;
        if (TextUtils.isEmpty(getCurrentTemplateID())) return -1;
        int num = 0;
        LayoutTemplate template = TemplateManager.getInstance().get(getCurrentTemplateID());
        ArrayList<PhotoSlot> slots = template.getPhotoSlots();
        for (PhotoSlot slot : slots) {
            BlanketPhoto bPhoto = currentItem.getPhoto(slot.slotName);
            if (bPhoto != null && !TextUtils.isEmpty(bPhoto.itemId)) num++;
        }

        return num;
    }

}
