/*
 * Keeps one DreamyItem per template ID in memory and mirrors each item to a JSON file named after
 * its template ID in the dreamy cache directory. getDreamyItem creates and registers an item the
 * first time an ID is asked for. saveDreamyItemToFile and loadDreamyItemFromFile move single items
 * between memory and disk, and clearDreamyItems wipes the current template ID, the map and the
 * cached .json files. Only the file operations take the shared ReentrantLock.
 */
package com.zalrolix.screens.mydeals.upsell.product.McDreamy.model;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.database.JsonFileReader;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.screens.mydeals.upsell.product.pillow.template.PillowLayoutTemplate;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class DreamyItemCache {
    private static final String TAG = DreamyItemCache.class.getSimpleName();

    private static DreamyItemCache instance = null;

    /**
     * Keyed by template ID, the same string used to name the item's cache file.
     */
    protected HashMap<String, DreamyItem> items = new HashMap<String, DreamyItem>();
    protected final Lock lock = new ReentrantLock();

    protected DreamyItemCache(){

    }

    public static DreamyItemCache getInstance(){
        if(instance == null){
            instance = new DreamyItemCache();
        }

        return instance;
    }

    /**
     * The current template ID is kept in SecurePrefs, apart from the map, so clearing the map
     * alone does not reset it.
     */
    public String getCurrentTemplateID(){
        return SecurePrefs.instance().getString("dreamy_current_template_id", null);
    }

    public void setCurrentTemplateID(String templateID){
        SecurePrefs.instance().putString("dreamy_current_template_id", templateID);
    }

    /**
     * Turns the stored ID into a template through PreferenceManager and uses that template's own
     * ID as the map key. Returns null when no ID is stored or no template matches; otherwise the
     * item is created if it does not exist yet.
     */
    public DreamyItem getCurrentItem(){
        String templateID = getCurrentTemplateID();
        if(TextUtils.isEmpty(templateID)){
            return null;
        }

        PillowLayoutTemplate template = PreferenceManager.getInstance().getPillowTemplate(templateID);
        if(template == null){
            return null;
        }

        return getInstance().getDreamyItem(template.getTemplateId());
    }

    public void addDreamyItem(String templateID, DreamyItem item){
        items.put(templateID, item);
    }

    /**
     * For a non-empty ID this returns an item in every case: a missing entry is created with the
     * manager's current or default SKU key and stored before it is returned.
     */
    public DreamyItem getDreamyItem(String templateID){
        if(items == null || TextUtils.isEmpty(templateID)){
            Logger.error(TAG,"m_items == null || template_id==null!");
            return  null;
        }

        DreamyItem item = items.get(templateID);
        if(item == null) {
            item = new DreamyItem(templateID);
            getInstance().addDreamyItem(templateID, item);
        }

        return item;
    }

    /**
     * Called from McDreamyManager.setCurrentSkuInfo, so every cached item switches to the newly
     * selected SKU; null entries are skipped.
     */
    public void updateAllItemSKU(MyDealsProductFactory.Sku currentSKU) {
        if(currentSKU == null || items == null) return;
        for(Map.Entry<String, DreamyItem> entry : items.entrySet()){
            DreamyItem item = entry.getValue();
            if(item == null) continue;
            item.setSkuKey(currentSKU.getKey());
        }
    }

    /**
     * Clears the stored current ID, then the map, then the files; only when the upsell came from
     * the deeplink or drawer mode is the pillow deeplink archived afterwards.
     */
    public void clearDreamyItems(){
        setCurrentTemplateID(null);
        items.clear();

        // delete cached item files
        deleteCachedFiles();

        if((MyDealsUpsellManager.getInstance().getMdUpsellFrom()!= null && MyDealsUpsellManager.getInstance().getMdUpsellFrom() == UpsellMode.PCU_FROM_DEEPLINK)
                ||(MyDealsUpsellManager.getInstance().getMdUpsellFrom() == UpsellMode.PCU_FROM_DRAWER)) {
            MyDealsUpsellManager.getInstance().archiveDeeplink(ProductType.PILLOW);
        }
    }

    // 缓存
    public boolean saveDreamyItemToFile(String template_id){
        // Returns false for an empty ID, when no item is in memory for that ID, and when the write
        // fails or throws. The path is the cache directory followed by the ID and ".json".
        boolean success = false;
        if (TextUtils.isEmpty(template_id)) {
            return success;
        }

        // The lock is taken before the try and released in finally, so an exception cannot leave
        // it held and block the other file operations.
        lock.lock();

        try{
            // 取template对应的DreamyItem对象
            DreamyItem item = items.get(template_id);
            if (item != null) {
                // 把item对象存到JSON string里
                JSONObject jsonObject = item.exportJSONObject();
                // 用 JsonFileReader 把 item 对象存储成 file，file名用template_id
                String file_path = MDCart.getDreamyCachePath(AppConfig.getApplication()) + template_id +".json";
                success = JsonFileReader.saveJSONToFile(file_path, jsonObject);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        finally {

            lock.unlock();
        }
        return success;
    }


    /**
     * Returns null when the ID is empty or no file exists. A loaded item replaces any item already
     * in memory for the ID, and its cart entries are put back into the global cart.
     */
    public DreamyItem loadDreamyItemFromFile(String template_id){
        DreamyItem dreamyItem = null;

        if (TextUtils.isEmpty(template_id)) {
            return null;
        }

        lock.lock();

        try{
            String path = MDCart.getDreamyCachePath(AppConfig.getApplication())+ template_id +".json";

            File dir = new File(path);
            if (dir.exists()) {
                // Concatenating with "" turns the File back into its path string for the reader.
                JSONObject o = JsonFileReader.getJSONFormFile(dir + "");
                // The constructor's SKU key is overwritten by load, which sets it to null when the
                // file has no sku_key.
                dreamyItem = new DreamyItem(template_id);
                dreamyItem.load(o);
                dreamyItem.recoverCartItem2Cart();
                // 把 dreamyitemamp 存进cache
                addDreamyItem(template_id, dreamyItem);
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
        finally {

            lock.unlock();
        }

        return dreamyItem;
    }

    /**
     * Deletes only the names ending in .json that the directory listing returns; directories and
     * other files are left in place.
     */
    private boolean deleteCachedFiles(){
        lock.lock();

        try{
            String dir_path = MDCart.getDreamyCachePath(AppConfig.getApplication());
            File dir = new File(dir_path);
            if (dir.exists()&& dir.isDirectory()) {
                String[] children = dir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".json");
                    }
                });
                for (String s : children) {

                        // 删掉json
                    try {
                        // Each file is deleted inside its own try, so a failure is logged and the
                        // loop goes on with the remaining files.
                        File item = new File(dir + "/" + s);
                        if(!item.delete()) {
                            Logger.error(TAG,"Item delete failed by : "+ s);
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                        Logger.error(TAG,"Item delete failed by : "+ s);
                    }
                }
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
        finally {

            lock.unlock();
        }

        return false;
    }
}
