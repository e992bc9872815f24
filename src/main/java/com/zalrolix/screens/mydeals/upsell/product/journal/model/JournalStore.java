/*
 * Keeps the process-wide map from template id to JournalItem, creating items on first request, and
 * mirrors each item to a per-template JSON file in the journal cache directory. Saving, loading
 * and bulk-deleting files all run under one lock, while the map itself is read and written without
 * it. A last-display timestamp is read from secure preferences at construction and written back
 * whenever it changes. clearJournalItems resets memory, files, the cart's journal entry and the
 * remembered last-edited journal template in one call.
 */
package com.zalrolix.screens.mydeals.upsell.product.journal.model;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.database.JsonFileReader;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateManager;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

// On demand provides JournalItem that represent current state
public class JournalStore {
    private static final String TAG = JournalStore.class.getSimpleName();
    /**
     * Created lazily in getInstance, with no synchronization.
     */
    private static JournalStore instance = null;

    /**
     * Serializes the file operations below; addJournalItem and getJournalItem don't take this
     * lock.
     */
    protected final Lock lock = new ReentrantLock();
    /**
     * Keyed by template id, with one item per template. put replaces any earlier item for the same
     * id.
     */
    protected HashMap<String, JournalItem> journalItems = new HashMap<String, JournalItem>();
    protected long lastDisplayTimeStamp = 0;

    // There is only one journal store.
    protected JournalStore() {
        lastDisplayTimeStamp = SecurePrefs.instance().getLong("journal_lastDisplayTimeStamp",0);
    }

    public static JournalStore getInstance() {
        if (instance == null) {
            instance = new JournalStore();
        }
        return instance;
    }

    // Special method to update timestamp
    public void updateLastDisplayTimeStamp(long _stamp) {
        // Keeps the field and the "journal_lastDisplayTimeStamp" preference equal, so the
        // constructor reads the same value back after a restart.
        lastDisplayTimeStamp = _stamp;
        // Also update the secure pref
        SecurePrefs.instance().putLong("journal_lastDisplayTimeStamp", _stamp);
    }

    public void addJournalItem(String templateId, JournalItem item) {
        journalItems.put(templateId, item);
    }

    /**
     * Returns null only for a null or empty id. Otherwise it creates and stores a new JournalItem
     * when none exists, so repeated calls with one id return the same instance.
     */
    public JournalItem getJournalItem(String templateId) {

        if (TextUtils.isEmpty(templateId)) {
            Logger.error(TAG, "templateId==null!");
            return null;
        }
        if (journalItems.get(templateId) == null) {
            addJournalItem(templateId, new JournalItem(templateId));
        }
        return journalItems.get(templateId);

    }

    public void clearJournalItems() {
        this.journalItems.clear();
        clearJournalItemFile();
        MDCart.getInstance().clearJournalItem();
        TemplateManager.getInstance().removeLastEditTemplateId(ProductType.JOURNAL.getValue());

        // Clear the time stamp.
        if ( ((MyDealsUpsellManager.getInstance().getMdUpsellFrom() != null) && (MyDealsUpsellManager.getInstance().getMdUpsellFrom() == UpsellMode.PCU_FROM_DEEPLINK))
                ||  (MyDealsUpsellManager.getInstance().getMdUpsellFrom() == UpsellMode.PCU_FROM_DRAWER)){
            // The timestamp is reset to 0 only when the upsell mode is deep link or drawer; any
            // other mode keeps it.
            updateLastDisplayTimeStamp(0);
        }

    }

    /**
     * Returns false for an empty id, when no item is in memory for that id, or when the write
     * fails. The file is "<templateId>.json" under the cache path, so the id "abc" writes
     * "abc.json" there.
     */
    public boolean saveJournalItemToFile(String templateId) {
        if (TextUtils.isEmpty(templateId))
            return false;

        boolean success = false;
        lock.lock();
        try {
            JournalItem item = journalItems.get(templateId);
            if (item != null) {
                JSONObject json = item.exportJSONObject();
                String path = MDCart.getJournalCachePath(AppConfig.getApplication()) +templateId + ".json";
                success =JsonFileReader.saveJSONToFile(path, json);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }

        return success;
    }

    /******
     * Load journal item from json file, by templateId
     * @param templateId
     * @return the loaded item on success; otherwise null
     */
    public JournalItem loadJournalItemFromFile(String templateId){
        if (TextUtils.isEmpty(templateId))
            return null;
        JournalItem item = null;
        lock.lock();
        try {
            // When the file exists, the loaded item replaces any in-memory item for this id. A
            // missing file returns null and leaves the map untouched.
            File file = new File(MDCart.getJournalCachePath(AppConfig.getApplication()) +templateId + ".json");
            if(file.exists()){
                JSONObject josnObj = JsonFileReader.getJSONFormFile("" + file);
                item = new JournalItem(templateId);
                item.load(josnObj);
                this.addJournalItem(templateId,item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }  finally {
            lock.unlock();
        }

        return item;
    }

    /**
     * Deletes every file ending in ".json" directly inside the cache directory. A failed delete is
     * logged and the loop continues with the next file.
     */
    public boolean clearJournalItemFile(){
        boolean success = false;
        lock.lock();
        try {
            String path =MDCart.getJournalCachePath(AppConfig.getApplication());
            File f = new File(path);
            if ((f.exists()) && (f.isDirectory())) {
                String[] fList = f.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.endsWith(".json");
                    }
                });
                for (int i = 0; i < fList.length; i++) {
                    try {
                        File file = new File(f + "/" + fList[i]);
                        if (!file.delete()) {
                            Logger.error(TAG,"Item delete failed by : " + fList[i]);

                        }
                    } catch (Exception e) {
                        Logger.error(TAG,"Item delete failed by : " + fList[i]);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return success;
    }
}
