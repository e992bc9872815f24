/*
 * Keeps one process-wide cache of dynamic upsell items: a map from PCU key to that PCU's
 * template-to-item map, a working map for the active PCU, and an ordered map of copies for the
 * order. setItemMap or resetItemMap must run after addPCUItems has registered the PCU key, or
 * requireNonNull throws. getDynamicItemByTemplateId then reads from the working map, creating an
 * item when none exists. The save, load and clear file methods share one lock so that JSON files
 * in the dynamic cache directory are not written, read and deleted at the same time.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.model;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.database.JsonFileReader;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * manager cache items data.
 */

public class DynamicItemManager {
    private static DynamicItemManager instance;

    /**
     * PCU key to (template id to item); filled by addPCUItems and copied into itemMap when a PCU
     * is selected.
     */
    private HashMap<String, HashMap<String, DynamicItem>> allPcuItems = new HashMap<>();
    /**
     * Working map that the lookups, saves and loads read and write; putAll shares the same
     * DynamicItem objects as the allPcuItems entry.
     */
    private HashMap<String, DynamicItem> itemMap = new HashMap<>();//current pcu items
    /**
     * added order items. any modify action is on the items, not effect ones in itemMap
     */
    private HashMap<String, DynamicItem> addedOrderItems = new LinkedHashMap<>();
    private DynamicItem currentItem;

    private boolean pendingFlag = false;
    private boolean loadedFlag = false;
    /**
     * ReentrantLock shared by the three file methods; subclasses can see it.
     */
    protected final Lock lock = new ReentrantLock();

    private boolean addAnother = false;
    private boolean shopCartAddAnother = false;

    /**
     * Starts from the persisted value (0 if never stored) and is kept in step with SecurePrefs by
     * updateLastDisplayTimeStamp.
     */
    protected long lastDisplayTimeStamp;

    protected DynamicItemManager() {
        lastDisplayTimeStamp = SecurePrefs.instance().getLong("dynamic_lastDisplayTimeStamp", 0);
    }

    public static DynamicItemManager getInstance() {
        if (instance == null) {
            instance = new DynamicItemManager();
        }
        return instance;
    }

    /**
     * add to order items
     */
    public void AddToOrders(DynamicItem item) {
        if (item == null) {
            return;
        }
        // Stores a copy keyed by uid. Adding the same uid again replaces the stored copy but keeps
        // its first position in the LinkedHashMap, so order reflects when each uid was first
        // added.
        this.addedOrderItems.put(item.getUid(), item.copy());
    }

    public void clearAddedOrderItems() {
        this.addedOrderItems.clear();
    }

    public HashMap<String, DynamicItem> getAddedOrderItems() {
        return addedOrderItems;
    }

    public DynamicItem getDynamicItemByTemplateId(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        DynamicItem item = itemMap.get(id);
        // A new item starts on the first SKU of the current product info, so that list needs at
        // least one entry; the item is then cached so later calls with the same id return the same
        // object.
        if (item == null) { //whenever can not get item, init with a new one
            item = new DynamicItem(id, MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0).getKey());
            addDynamicItem(id, item);
        }
        return item;
    }

    public void setItemMap(String pcuKey) {
        // Switching PCU also drops the added order items; resetItemMap below reloads the working
        // map but keeps them.
        itemMap.clear();
        addedOrderItems.clear();

        itemMap.putAll(Objects.requireNonNull(allPcuItems.get(pcuKey)));
    }

    public void resetItemMap(String pcuKey) {
        itemMap.clear();

        itemMap.putAll(Objects.requireNonNull(allPcuItems.get(pcuKey)));
    }

    public void addPCUItems(String pcuKey, HashMap<String, DynamicItem> items) {
        allPcuItems.put(pcuKey, items);
    }

    public HashMap<String, HashMap<String, DynamicItem>> getAllPCUItems() {
        return allPcuItems;
    }

    public void updateLastDisplayTimeStamp(long timeStamp) {
        lastDisplayTimeStamp = timeStamp;
        SecurePrefs.instance().putLong("dynamic_lastDisplayTimeStamp", timeStamp);
    }


    public void addDynamicItem(String templateId, DynamicItem item) {
        itemMap.put(templateId, item);
    }

    //clear all cached data
    public void clearDynamicItems() {
        Logger.i("DynamicItemManager", "clearDynamicItems");
        // Only the configured PCU's entry is removed; items cached under other PCU keys stay in
        // allPcuItems.
        allPcuItems.remove(DynamicProductConfig.getInstance().getConfigPCUKey());
        itemMap.clear();
        currentItem = null;

        clearDynamicItemFile();
        clearAddedOrderItems();
        setAddAnother(false);
        setShopCartAddAnother(false);
        SecurePrefs.instance().remove("cart_dynamic_item_uid");
        TemplateManager.getInstance().removeLastEditTemplateId(ProductType.DYNAMIC.getValue());

        //if upsell is from deeplink or drawer, reset display time
        if ((MyDealsUpsellManager.getInstance().getMdUpsellFrom() != null
                && MyDealsUpsellManager.getInstance().getMdUpsellFrom() == UpsellMode.PCU_FROM_DEEPLINK)
                || MyDealsUpsellManager.getInstance().getMdUpsellFrom() == UpsellMode.PCU_FROM_DRAWER) {
            updateLastDisplayTimeStamp(0);
        }
    }


    ///////////////////////
    ///// save/load Item object
    ///////////////////////
    public boolean saveDynamicItemToFile(final String id) {
        // With caching turned off or an empty id nothing is written and false is returned.
        if (!DynamicProductConfig.getInstance().isNeedCache()) {
            return false;
        }

        if (TextUtils.isEmpty(id)) {
            return false;
        }
        lock.lock();

        try {
            DynamicItem item = itemMap.get(id);
            if (item != null) {
                JSONObject jsonObject = item.exportJSONObject();
                // The file name is the cache path followed by the template id and ".json", the
                // same name loadDynamicItemFromFile reads; the result is whatever saveJSONToFile
                // reports.
                boolean fluteFlag = JsonFileReader.saveJSONToFile(MDCart.getDynamicCachePath(AppConfig.getApplication()) + id
                        + ".json",
                        jsonObject);
                return fluteFlag;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        // Reached when the id has no item in itemMap or when building or saving the JSON throws.
        return false;
    }

    public DynamicItem loadDynamicItemFromFile(String id) {
        if (!DynamicProductConfig.getInstance().isNeedCache()) {
            return null;
        }

        if (TextUtils.isEmpty(id)) {
            return null;
        }
        lock.lock();

        DynamicItem item = null;
        try {
            File testFile = new File(MDCart.getDynamicCachePath(AppConfig.getApplication()) + id + ".json");
            // Without a cached file, null is returned and itemMap keeps its current entry.
            if (testFile.exists()) {
                JSONObject jsonObject = JsonFileReader.getJSONFormFile(testFile + "");
                item = new DynamicItem();
                item.load(jsonObject);
                item.recoverCartItem2Cart();
                // A loaded item replaces any itemMap entry for the same id. If loading throws
                // after the item is created, that partly filled item is still returned but is not
                // put in the map.
                addDynamicItem(id, item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return item;
    }

    public boolean clearDynamicItemFile() {
        lock.lock();

        try {
            final String path = MDCart.getDynamicCachePath(AppConfig.getApplication());

            File potentialLocation = new File(path);
            if (potentialLocation.exists() && potentialLocation.isDirectory()) {
                // Only files ending in ".json" are listed, so other files in the cache directory
                // are left in place.
                String[] children = potentialLocation.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".json");
                    }
                });
                for (String filename : children) {
                    // Each delete is tried on its own; a failure is logged and the loop goes on to
                    // the next file.
                    try {
                        File file = new File(potentialLocation + "/" + filename);
                        boolean isDeleted = file.delete();
                        if (!isDeleted) {
                            Logger.e("DynamicItemManager", "Item delete failed by : " + filename);
                        }
                    } catch (Exception e) {
                        Logger.e("DynamicItemManager", "Item delete failed by : " + filename);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return false;
    }

    public void setAddAnother(boolean addAnother) {
        this.addAnother = addAnother;
        // The flag is mirrored into DynamicProductConfig so the config sees the same add-another
        // state.
        DynamicProductConfig.getInstance().setAddAnotherWorkflow(this.addAnother);
    }

    public boolean isShopCartAddAnother() {
        return shopCartAddAnother;
    }

    public void setShopCartAddAnother(boolean shopCartAddAnother) {
        this.shopCartAddAnother = shopCartAddAnother;
    }

}
