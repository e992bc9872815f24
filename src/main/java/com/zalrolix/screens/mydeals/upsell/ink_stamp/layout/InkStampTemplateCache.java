/*
 * Keeps stamp templates in memory and on disk. Static fields are shared by the static methods and
 * the lazily created singleton, and changes to them are guarded by one lock. These fields are a
 * map by id, a merged JSON array of every template seen, an ordered display list, and the holiday
 * id. Creating the instance loads any local JSON files when nothing is loaded yet.
 * updateFromServer fetches templates in the background with up to three attempts and writes the
 * merged array to one JSON file. It saves the display order as ids in SecurePrefs, then notifies
 * observers. A later load from file rebuilds the display list from those saved ids.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.layout;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.database.JsonFileReader;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.tools.AsyncTaskExecutor;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.CacheKeys;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampUpsellManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class InkStampTemplateCache {
    /**
     * Used both as the name of the cache directory from getLayoutTemplateCachePath and as the base
     * name of the JSON file saved inside it.
     */
    public static String inkStampFileName = "InkStampTemplates";
    public static String holidayCardFolder = "/HolidayCardTemplates/";

    /**
     * Display order: from a server load it follows the response order; from a file load it is
     * rebuilt from ids saved in prefs. isReady is true only when this is non-empty.
     */
    protected static ArrayList<StampTemplate> holidayTemplates;
    //templates with id
    protected static HashMap<String, StampTemplate> templateMap = null;
    //template json list
    protected static JSONArray templateJson = new JSONArray();

    private static InkStampTemplateCache instance = null;

    /**
     * Reentrant, so restoreLocal can hold it while updateFromFile takes it again on the same
     * thread.
     */
    static final Lock lock = new ReentrantLock();
    /**
     * Set before the task starts and cleared in onPostExecute; a call made while it is true
     * returns without starting another task.
     */
    public static boolean isUpdating = false;
    /**
     * Prefs key for display position k is this prefix plus k, e.g. DisplayTemplate0, passed
     * through addPrefixForCacheKey.
     */
    private static String displayTemplateKeyPrefix = "DisplayTemplate";
    private static String displayTemplateCountKey = "DisplayTemplateCount";
    private ArrayList<TemplateCallback> observers = new ArrayList<TemplateCallback>();
    private static String holidayId = null;

    private static String resultKey = "result";
    private static String designsKey = "designs";
    private static String holidayIdKey = "holiday_id";
    private static String appKey = "_app";
    private static String deviceKey = "_device";
    private static String footprintKey = "_footprint";
    private static String succeededValue = "succeeded";
    private static String failedValue = "failed";
    private static String messageKey = "message";
    private HashMap<String, Object> extraParams = new HashMap<String, Object>();

    /**
     * Function return the shared InkStampTemplateCache instance
     * @return InkStampTemplateCache instance object
     */
    public static InkStampTemplateCache getInstance() {
        // Created on first call; the constructor may read template files from disk on the calling
        // thread.
        if (instance == null) {
            instance = new InkStampTemplateCache();
        }
        return instance;
    }

    /**
     * get holiday Id parsed from the template json
     * */
    public static String getHolidayId() {
        return holidayId;
    }
    /**
     * TemplateCallback interface defined a group of API methods for notification of layouttemplate update status
     */
    public interface TemplateCallback {
        public void LayoutTemplateSucceeded();

        //error can be null or a failure message.
        public void LayoutTemplateFailed(String error);
    }

    private InkStampTemplateCache() {
        // Static methods such as updateFromFile can fill the shared fields before any instance
        // exists, so loading is skipped when the display list is already non-empty.
        if (!isReady()) {
            restoreLocal();
        }
    }

    /**
     * Add an observer to the list.
     * @param observer which implements TemplateCallback
     */
    public void addObserver(TemplateCallback observer) {
        if (observers == null) {
            observers = new ArrayList<TemplateCallback>();
        }
        // Repeat registration is ignored, so each observer is called once per finished update.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    /**
     * remove an observer from list
     * @param observer which implements TemplateCallback
     */
    public void removeObserver(TemplateCallback observer) {
        if (observers != null) {
            if (observers.contains(observer)) {
                observers.remove(observer);
            }
        }
    }

    public static boolean isReady() {
        // The map can hold templates while this is false, e.g. after a file load in which none of
        // the saved display ids matched.
        return (holidayTemplates != null && holidayTemplates.size() > 0) ;
    }
    /**
     * Check whether a template id is in the template map
     * @param templateId id of the template (a String)
     * @return true if the id is found in the cache, otherwise false
     */
    public static boolean isContainInTemplateMap(String templateId) {
        if (!isReady()) {
            return false;
        }
        // When the display list is non-empty, the same parse has already assigned templateMap, so
        // it is not null here.
        return templateMap.containsKey(templateId);
    }
    /**
     * Get a template by its id, reloading the cache file once if it is not in the map
     * @param templateId id of the template (a String)
     * @return StampTemplate object if the id is found in the cache, otherwise null
     */
    public static StampTemplate getInkStampTemplate(String templateId) {
        if (!isReady()) {
            return null;
        }
        if (!templateMap.containsKey(templateId)) {
            // On a miss the saved server file is parsed once more. That parse merges into the map
            // and also clears and rebuilds the display list from prefs.
            updateFromFile(getLayoutTemplateCachePath(), inkStampFileName + ".json");
            if (!templateMap.containsKey(templateId)) {
                return null;
            }
        }
        return templateMap.get(templateId);
    }

    /**
     * Get the displayed templates held in memory
     * @return displayed templates, or null if none are loaded
     */
    public ArrayList<StampTemplate> getAllHolidayCardTemplates() {
        if (!isReady()) {
            return null;
        }

        if (holidayTemplates != null) {
            return holidayTemplates;
        }
        return null;
    }

    /**
     * restore templates from the json files in the local cache
     * @return always false
     */
    public boolean restoreLocal() {
        lock.lock();
        try {
            String templateDir = getLayoutTemplateCachePath();
            File directory = new File(templateDir);

            if (directory.exists()) {
                // Only names ending in .json are parsed, one after another in listing order,
                // merging into the shared map; a later file replaces templates with the same id.
                String[] files = directory.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.endsWith(".json");
                    }
                });

                if (files.length > 0) {
                    for (String file : files) {
                        updateFromFile(templateDir, file);
                    }
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return false;
    }

    /**
     * Download templates from the server, store them to cache as JSON file and notify the observers
     */
    public void updateFromServer() {
        // Checked before taking the lock, so an update already in progress makes this call a
        // no-op.
        if (isUpdating) {
            return;
        }
        // The lock here covers only creating and starting the task; the background parse and save
        // take the lock again themselves.
        lock.lock();
        isUpdating = true;

        try {
            // doInBackground runs off the main thread; onPostExecute runs on the main thread, so
            // observers are called there.
            AsyncTask<String, Void, ArrayList<String>> daasServiceTask = new AsyncTask<String, Void, ArrayList<String>>() {

                @Override
                protected ArrayList<String> doInBackground(String... params) {
                    ArrayList<String> result = new ArrayList<String>();
                    try {
                        String clientId = params[0];
                        String deviceId = params[1];
                        String footprint = params[2];
                        JSONObject response = null;

                        HashMap args = new HashMap<>();
                        args.put(appKey, clientId);
                        args.put(deviceKey, deviceId);
                        args.put(deviceKey, deviceId);
                        args.put("pricingB", "0");
                        args.put("product", "stamp");

                        // up to 3 attempts, waiting 5 seconds after an empty response
                        for (int i = 0; i < 3; i++) {
                            try {
                                response = (JSONObject) ApiClient.getService(FPApiStores.class).urlHCTemplate(args).execute().body();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (response != null && response.opt(resultKey) != null) {
                                // Taken per attempt so the parse, file write and prefs writes
                                // happen together without a file load interleaving.
                                lock.lock();
                                try {
                                // A server parse replaces the display list with this response's
                                // order while merging all its templates into the map.
                                if (parseTemplateJson(response, true)) {
                                    String dir = getLayoutTemplateCachePath();

                                    JSONObject jsonObject = new JSONObject();
                                    // Written in the same shape the server sends, with result
                                    // true, so a later file load passes parseTemplateJson's result
                                    // check.
                                    jsonObject.put(resultKey, true);
                                    jsonObject.put(designsKey, templateJson);
                                    jsonObject.put(holidayIdKey, holidayId);
                                    JsonFileReader.saveJSONToFile(dir + "/" + inkStampFileName + ".json", jsonObject);

                                    // Saves display ids by position and then the count, so a file
                                    // load can rebuild the same order. Only the first count keys
                                    // are read back.
                                    for (int k = 0; k < holidayTemplates.size(); k++) {
                                        SecurePrefs.instance().putString(CacheKeys.getInstance().addPrefixForCacheKey(displayTemplateKeyPrefix + String.valueOf(k)), holidayTemplates.get(k).getTemplateID());
                                    }
                                    SecurePrefs.instance().putInt(CacheKeys.getInstance().addPrefixForCacheKey(displayTemplateCountKey), holidayTemplates.size());

                                    result.add(succeededValue);
                                    break;
                                }
                                } finally {
                                    lock.unlock();
                                }
                            } else {
                                try {
                                    Thread.sleep(5000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                        // With no success, the failure text is the message of the last non-null
                        // response if present, otherwise the failed marker.
                        if (result.size() == 0) {
                            if (response != null && response.opt(messageKey) != null)
                                result.add(response.getString(messageKey));
                            else
                                result.add(failedValue);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception outside the per-attempt handling also reports the failed
                        // marker.
                        result.add(failedValue);
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(ArrayList<String> result) {
                    // Cleared before observers run, so an observer may start a new update from its
                    // callback.
                    isUpdating = false;
                    // Card items are cleared whenever the current holiday id differs from the
                    // manager's last one, on success or failure alike.
                    if (holidayId != null) {
                        if (!holidayId.equals(InkStampUpsellManager.getInstance().getLastHolidayId())) {
                            InkStampUpsellManager.clearCardItems();
                        }
                    }
                    if (observers != null) {
                        for (int i = 0; i < observers.size(); i++) {
                            if (observers.get(i) != null) {
                                // Only the first entry decides: succeeded, ignoring case, means
                                // success; any other text is passed as the error.
                                if (result != null && result.size() > 0 && result.get(0).compareToIgnoreCase(succeededValue) == 0) {
                                    observers.get(i).LayoutTemplateSucceeded();
                                } else if (result != null && result.size() > 0) {
                                    observers.get(i).LayoutTemplateFailed(result.get(0));
                                } else {
                                    observers.get(i).LayoutTemplateFailed(null);
                                }
                            }
                        }
                    }
                }
            };
            AsyncTaskExecutor.execute(daasServiceTask, AppConfig.getClientId(), AppConfig.getInstallId(), AppConfig.getFootPrint());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Get the location where the json templates are stored.
     * @return The location where the templates are stored
     */
    public static String getLayoutTemplateCachePath() {
        Context context = AppConfig.getApplication().getApplicationContext();
        // Normally the app's file-stream path for the template name; the cache-directory branch is
        // taken only when that path is empty.
        String cachePath = context.getFileStreamPath(inkStampFileName).getPath();
        if (cachePath == null || cachePath.isEmpty()) {
            if (Environment.getExternalStorageState() == android.os.Environment.MEDIA_MOUNTED || !CommonUtils.isExternalStorageRemovable()) {
                cachePath = CommonUtils.getExternalCacheDir(context).getPath();
            } else {
                cachePath = context.getCacheDir().getPath();
            }
        }
        // The trailing slash lets callers append a file name directly, as updateFromFile does with
        // path plus fileName.
        return cachePath + "/";
    }


    /**
     * update local cache from local file only contains templates
     */
    public static void updateFromFile(String path, String fileName) {
        lock.lock();
        try {
            // The caller's path must already end with a separator.
            JSONObject templateJsonObject = JsonFileReader.getJSONFormFile(path + fileName);
            parseTemplateJson(templateJsonObject, false);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Merges a template object into the shared state; callers hold the lock. Returns false for
     * null, a missing or false result, or any exception, such as designs not being an array.
     * Returns true otherwise, even when designs is absent, in which case only the holiday id
     * changes.
     */
    private static boolean parseTemplateJson(JSONObject templateJsonObject, boolean loadFromServer) {
        if (templateJsonObject == null) {
            return false;
        }
        if (templateJsonObject != null) {
            try {
                if (templateJsonObject.opt(resultKey) != null) {
                    if (templateJsonObject.getBoolean(resultKey)) {
                        // The existing map is updated in place, so templates from earlier loads
                        // stay unless replaced by the same id.
                        HashMap<String, StampTemplate> hashMap = templateMap;
                        if (hashMap == null) {
                            hashMap = new HashMap<String, StampTemplate>();
                        }
                        // Overwritten on each accepted object; a holiday id different from the
                        // manager's last one resets setPCUShown to false.
                        holidayId = templateJsonObject.optString(holidayIdKey);
                        if (!TextUtils.isEmpty(holidayId)) {
                            if (!holidayId.equals(InkStampUpsellManager.getInstance().getLastHolidayId())){
                                InkStampUpsellManager.getInstance().setPCUShown(false);
                            }
                        }
                        JSONArray jsonArr = null;
                        if (templateJsonObject.opt(designsKey) != null) {
                            jsonArr = templateJsonObject.getJSONArray(designsKey);
                            if (jsonArr == null) {
                                return false;
                            }
                            ArrayList<StampTemplate> templates = new ArrayList<StampTemplate>();
                            for (int i = 0; i < jsonArr.length(); i++) {
                                JSONObject template = (JSONObject)jsonArr.get(i);
                                StampTemplate upsellTemplate = new StampTemplate(template);
                                // Only server loads build a fresh display list here; file loads
                                // rebuild it from prefs below.
                                if (loadFromServer) {
                                    templates.add(upsellTemplate);
                                }
                                // A repeated id replaces both the map entry and the JSON object
                                // for that id in templateJson.
                                if (hashMap.containsKey(upsellTemplate.getTemplateID())) {
                                    hashMap.remove(upsellTemplate.getTemplateID());
                                    hashMap.put(upsellTemplate.getTemplateID(), upsellTemplate);
                                    // Finds the old slot by building a template from each stored
                                    // object and comparing ids, then writes the new object into
                                    // that slot.
                                    for (int k = 0; k < templateJson.length(); k++) {
                                        if (TextUtils.equals(upsellTemplate.getTemplateID(), new StampTemplate(templateJson.getJSONObject(k)).getTemplateID())) {
                                            templateJson.put(k, template);
                                            break;
                                        }
                                    }
                                } else {
                                    hashMap.put(upsellTemplate.getTemplateID(), upsellTemplate);
                                    // New ids are appended at the end, keeping first-seen order.
                                    templateJson.put(templateJson.length(), template);
                                }
                            }
                            //update holiday templates in memory
                            templateMap = hashMap;
                            if (loadFromServer) {
                                holidayTemplates = templates;
                            } else {
                                // The count defaults to 10 when it was never saved. Ids that are
                                // absent from prefs or from the map are skipped, so the list can
                                // come out shorter. For example, with count 3 and saved ids A, B,
                                // C where the map has only A and C, the list becomes [A, C].
                                int templateCount = SecurePrefs.instance().getInt(CacheKeys.getInstance().addPrefixForCacheKey(displayTemplateCountKey), 10);
                                if (holidayTemplates == null) {
                                    holidayTemplates = new ArrayList<StampTemplate>();
                                } else {
                                    holidayTemplates.clear();
                                }
                                for (int j = 0; j < templateCount; j++) {
                                    String templateId = SecurePrefs.instance().getString(CacheKeys.getInstance().addPrefixForCacheKey(displayTemplateKeyPrefix + String.valueOf(j)), null);
                                    if (templateId != null) {
                                        // the list was just cleared, so look up the map directly
                                        StampTemplate tpl = templateMap.get(templateId);
                                        if (tpl != null) {
                                            holidayTemplates.add(tpl);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }
}
