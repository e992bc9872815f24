/*
 * Loads, merges and serves holiday card layout templates and return-address design templates, held
 * in static maps and lists that every instance shares. Data arrives either from a server call in
 * updateFromServer or from JSON files in the cache folder through restoreLocal and updateFromFile.
 * Both paths go through update, which merges templates by id into the maps and collects their raw
 * JSON so the server path can write everything back into one file. The ordered display lists come
 * straight from a server response; on a file load they are rebuilt from template ids that the last
 * successful server update saved in SecurePrefs. Registered observers learn on the main thread
 * whether a server update succeeded, and the class also builds a memoized return address and a
 * local diecut lookup table keyed by id and orientation.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.template;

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
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.resources.AppResources.DiecutResources;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single instance is handed out by getInstance, but the template data lives in static fields, so
 * it is shared by any code that calls the static lookups directly.
 */
public class MDHolidayCardTemplateManager {

    /**
     * Held while restoreLocal reads the cache folder and while updateFromServer schedules its
     * task; the background work itself runs after the lock is released.
     */
    static final Lock _lock = new ReentrantLock();

    /**
     * Ordered templates to show; isReady is true only when this list has at least one entry, and
     * most getters return null until then.
     */
    protected static ArrayList<MDHolidayCardTemplate> DisplayLayoutTemplateList;

    // LayoutTemplateMap - all templates from server includes returned templates, Display - last ones cached.
    protected static HashMap<String, MDHolidayCardTemplate> LayoutTemplateMap = null;
    /**
     * Return-address design templates by id, merged from every response; it stays null until a
     * response with a non-empty ra_design array has been merged.
     */
    protected static HashMap<String, MDHolidayCardAddressDesignTemplate> AddressDesignTemplateMap = null;
    /**
     * Holds copies made by getReturningAddressTemplateCache, so callers can change a template
     * without touching the merged original; it is emptied whenever new designs are merged.
     */
    protected static HashMap<String, MDHolidayCardAddressDesignTemplate> AddressDesignTemplateMapCache = new HashMap<>();
    /**
     * Return-address designs in display order, either as the server sent them or rebuilt from the
     * saved id keys.
     */
    protected static ArrayList<MDHolidayCardAddressDesignTemplate> ReturningAddressDesignTemplateList = null;

    /**
     * Raw JSON of every merged layout template, one entry per id; updateFromServer writes it back
     * to the cache file so the next restoreLocal can rebuild the map.
     */
    protected static JSONArray holidayCardTemplatesJsonArray = new JSONArray();
    /**
     * Raw JSON of merged return-address designs, written to the same cache file under the
     * ra_design key.
     */
    protected static JSONArray returningAddressDesignTemplatesJsonArray = new JSONArray();


    /**
     * Observers are per instance, while the data they hear about is static.
     */
    private ArrayList<IHolidayCardTemplateObserver> m_observers = new ArrayList<IHolidayCardTemplateObserver>();
    /**
     * Key prefix for the display-order ids, e.g. DisplayTemplate0, DisplayTemplate1; the matching
     * count key says how many were stored.
     */
    private static String sDisplayTemplate = "DisplayTemplate";
    private static String sDisplayTemplateCount = "DisplayTemplateCount";
    private static String sReturningAddressTemplate = "ReturningAddressTemplate";
    private static String sReturningAddressTemplateCount = "ReturningAddressTemplateCount";
    /**
     * Holiday id from the last merged response; empty when the response has no holiday_id, because
     * optString returns an empty string for a missing key.
     */
    private static String HolidayId = null;

    /**
     * Memoized by getCachedShippingAddress and dropped by clearRAAddressCache.
     */
    protected MDTemplateAddressInfo defaultShippingAddress = null;

    /**
     * Lazily creates the instance; the constructor may read the cache folder, so the first call
     * can do file I/O.
     */
    public static MDHolidayCardTemplateManager getInstance() {
        if (_sWDLayoutTemplateManger == null)
            _sWDLayoutTemplateManger = new MDHolidayCardTemplateManager();
        return _sWDLayoutTemplateManger;
    }

    /**
     * Restores from disk only when no display list is loaded yet, so a later instance does not
     * reload data that is already in memory.
     */
    private MDHolidayCardTemplateManager() {
        if (!isReady())
            restoreLocal();
    }

    public static String getHolidayId() {
        return HolidayId;
    }

    /**
     * Cache folder name and the base name of the JSON cache file; the file name is this plus
     * .json.
     */
    public static String LayoutTemplateCacheSubFolder = "/HolidayCardTemplates/";
    public static String sHOLIDAYCARDTEMPLATES = "HolidayCardTemplates";
    public static String sRETURIGADDRESSTEMPLATES = "ReturningAddressTemplates";

    /**
     * Creates the list if needed and ignores an observer that is already registered, so each
     * observer is notified once per update.
     */
    public void addObserver(IHolidayCardTemplateObserver observer) {
        if (m_observers == null) {
            m_observers = new ArrayList<IHolidayCardTemplateObserver>();
        }

        if (!m_observers.contains(observer)) {
            m_observers.add(observer);
        }
    }

    public void removeObserver(IHolidayCardTemplateObserver observer) {
        if (m_observers != null && m_observers.contains(observer)) {
            m_observers.remove(observer);
        }
    }

    /**
     * Looks only at the layout display list; return-address data may still be empty when this is
     * true.
     */
    public static boolean isReady() {
        return DisplayLayoutTemplateList != null && DisplayLayoutTemplateList.size() > 0;
    }

    /**
     * A miss rereads the main cache file once, merging it into the map, and then checks again
     * before giving up with null.
     */
    public static MDHolidayCardTemplate getHolidayCardTemplate(String templateId) {
        if (!isReady())
            return null;

        if (!LayoutTemplateMap.containsKey(templateId)) {
            updateFromFile(getLayoutTemplateCachePath(), sHOLIDAYCARDTEMPLATES + ".json");
            if (!LayoutTemplateMap.containsKey(templateId))
                return null;
        }

        return LayoutTemplateMap.get(templateId);
    }

    /**
     * Works like getHolidayCardTemplate but reads the return-address cache file on a miss, and it
     * does not check isReady first.
     */
    public static MDHolidayCardAddressDesignTemplate getReturningAddressTemplate(String templateId) {

        if (!AddressDesignTemplateMap.containsKey(templateId)) {
            updateFromFile(getLayoutTemplateCachePath(), sRETURIGADDRESSTEMPLATES + ".json");
            if (!AddressDesignTemplateMap.containsKey(templateId))
                return null;
        }

        return AddressDesignTemplateMap.get(templateId);
    }

    /**
     * Returns a copy that is made on the first request for an id and kept afterwards, so repeated
     * calls return the same editable object until resetCachedData or a design merge clears the
     * cache.
     */
    public MDHolidayCardAddressDesignTemplate getReturningAddressTemplateCache(String templateId) {
        if (!AddressDesignTemplateMapCache.containsKey(templateId)) {
            MDHolidayCardAddressDesignTemplate temp = getReturningAddressTemplate(templateId);
            if (temp == null)
                return null;
            AddressDesignTemplateMapCache.put(templateId, temp.copy());
        }
        return AddressDesignTemplateMapCache.get(templateId);
    }

    /**
     * Deletes the saved return address and the memo, so the next getCachedShippingAddress starts
     * again from SecurePrefs or the account address.
     */
    public void clearRAAddressCache() {
        SecurePrefs.instance().remove("HCReturnAddressing");
        defaultShippingAddress = null;
    }

    public void resetCachedData() {
        AddressDesignTemplateMapCache.clear();
    }

    /**
     * Returns null while the account has no default shipping address, even if a return address was
     * saved earlier.
     */
    public MDTemplateAddressInfo getCachedShippingAddress() {
        if (MyDealsUpsellManager.getInstance().getAccountDefaultShippingAddress() == null)
            return null;

        // Built once and then reused; a saved JSON string under HCReturnAddressing takes priority
        // over the account's default address.
        if (defaultShippingAddress == null) {
            String returnAddressing = SecurePrefs.instance().getString("HCReturnAddressing", null);
            JSONObject addressInfo = null;
            try {
                if (!TextUtils.isEmpty(returnAddressing))
                    addressInfo = new JSONObject(returnAddressing);
            } catch (Exception e) {
                e.printStackTrace();
            }

            defaultShippingAddress = new MDTemplateAddressInfo();
            // This branch copies each field of the account default shipping address into a new
            // object, so later edits to the copy do not reach the account data.
            if (TextUtils.isEmpty(returnAddressing) || addressInfo == null) {
                defaultShippingAddress.setFirstName(MyDealsUpsellManager.getInstance().getAccountDefaultShippingAddress().getFirstName());
                defaultShippingAddress.setLastName(MyDealsUpsellManager.getInstance().getAccountDefaultShippingAddress().getLastName());
                defaultShippingAddress.setAddress1(MyDealsUpsellManager.getInstance().getAccountDefaultShippingAddress().getAddress1());
                defaultShippingAddress.setAddress2(MyDealsUpsellManager.getInstance().getAccountDefaultShippingAddress().getAddress2());
                defaultShippingAddress.setCity(MyDealsUpsellManager.getInstance().getAccountDefaultShippingAddress().getCity());
                defaultShippingAddress.setCounty(MyDealsUpsellManager.getInstance().getAccountDefaultShippingAddress().getCounty());
                defaultShippingAddress.setState(MyDealsUpsellManager.getInstance().getAccountDefaultShippingAddress().getState());
                defaultShippingAddress.setPhone(MyDealsUpsellManager.getInstance().getAccountDefaultShippingAddress().getPhone());
                defaultShippingAddress.setZipCode(MyDealsUpsellManager.getInstance().getAccountDefaultShippingAddress().getZipCode());
            } else {
                defaultShippingAddress.loadByJson(addressInfo);
            }
        }
        return defaultShippingAddress;
    }

    /**
     * Returns the shared static list itself, not a copy, so changes made by the caller affect
     * every user of this class.
     */
    public ArrayList<MDHolidayCardTemplate> getAllHolidayCardTemplates() {
        if (!isReady())
            return null;
        ArrayList<MDHolidayCardTemplate> ary = DisplayLayoutTemplateList;
        if (ary == null) return null;
        return ary;
    }

    /**
     * Gated on the layout display list through isReady, so it returns null while no layout
     * templates are loaded, even if return-address designs exist.
     */
    public ArrayList<MDHolidayCardAddressDesignTemplate> getAllReturningAddressDesignTemplates() {
        if (!isReady())
            return null;
        ArrayList<MDHolidayCardAddressDesignTemplate> ary = ReturningAddressDesignTemplateList;
        if (ary == null) return null;
        return ary;
    }

    /**
     * Tries a disk restore first if nothing is loaded, then returns the first non-null value found
     * by iterating the map.
     */
    public MDHolidayCardTemplate getDefaultHolidayCardTemplate() {
        if (!isReady())
            restoreLocal();
        if (LayoutTemplateMap == null)
            return null;

        // HashMap iteration order is not defined, so which template counts as the default depends
        // on the map's internal ordering, not on server order.
        Iterator<HashMap.Entry<String, MDHolidayCardTemplate>> it = LayoutTemplateMap.entrySet().iterator();
        MDHolidayCardTemplate temp = null;
        while (it.hasNext()) {
            HashMap.Entry<String, MDHolidayCardTemplate> pair = it.next();
            if (pair.getValue() != null) {
                temp = pair.getValue();
                break;
            }
        }

        return temp;
    }

    /**
     * Merges every .json file in the cache folder through updateFromFile, one file at a time,
     * while holding the lock.
     */
    public boolean restoreLocal() {
        _lock.lock();
        try {
            String path = getLayoutTemplateCachePath();
            File cacheDiecutFolder = new File(path);
            if (!cacheDiecutFolder.exists())
                return false;
            // Only names ending in .json are read, so other files in the folder are ignored.
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".json");
                }
            };
            String[] files = cacheDiecutFolder.list(filter);
            if (files.length > 0)
                for (String fileName : files) {
                    MDHolidayCardTemplateManager.updateFromFile(path, fileName);
                }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            _lock.unlock();
        }

        return false;
    }

    /**
     * Set when a fetch is scheduled and cleared in onPostExecute, so a call made while a fetch is
     * running returns at once and does not start a second task.
     */
    public static boolean sUpdatingFromServer = false;

    private static String SRESULT = "result";
    private static String SDESIGNS = "designs";
    private static String SRADESIGNS = "ra_design";
    private static String SHOLIDAYID = "holiday_id";
    private static String SAPPINFO = "_app";
    private static String SDEVICEINFO = "_device";
    private static String SFOOTPRINT = "_footprint";
    private static String SSUCCEEDED = "succeeded";
    private static String SFAILED = "failed";
    private static String SMESSAGE = "message";

    /**
     * Fetches templates in the background, merges them, saves the merged JSON and display order to
     * disk and SecurePrefs, then notifies observers with the outcome.
     */
    public void updateFromServer() {
        if (sUpdatingFromServer) {
            return;
        }
        _lock.lock();
        sUpdatingFromServer = true;
        try {
            AsyncTaskExecutor.execute(new AsyncTask<String, Void, ArrayList<String>>() {

                @Override
                protected void onPostExecute(ArrayList<String> resultAry) {
                    sUpdatingFromServer = false;
                    // A holiday id that differs from the last one stored by MDCardCacheManager
                    // clears the saved card items; update has already reset the shown flag for the
                    // same case.
                    if (HolidayId != null && !HolidayId.equals(MDCardCacheManager.getInstance().getLastHolidayId())) {
                        MDCardCacheManager.clearCardItems();
                    }
                    if (m_observers != null) {
                        for (int i = 0; i < m_observers.size(); i++) {
                            if (m_observers.get(i) != null) {
                                // Success means the first result entry equals "succeeded",
                                // ignoring case; otherwise observers get the first entry as the
                                // message, or null if the list is empty.
                                if (resultAry != null && resultAry.size() > 0 && resultAry.get(0).compareToIgnoreCase(SSUCCEEDED) == 0)
                                    m_observers.get(i).LayoutTemplateSucceeded();
                                else {
                                    if (resultAry != null && resultAry.size() > 0) {
                                        m_observers.get(i).LayoutTemplateFailed(resultAry.get(0));
                                    } else {
                                        m_observers.get(i).LayoutTemplateFailed(null);
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                protected ArrayList<String> doInBackground(String... params) {
                    ArrayList<String> result = new ArrayList<String>();
                    try {
                        String clientId = params[0];
                        String deviceInfo = params[1];
                        String footPrint = params[2];
                        // retry++ < 3 with retry starting at 0 allows attempts at 0, 1 and 2, so
                        // there are at most three requests.
                        int retry = 0;
                        JSONObject serverResponse = null;
                        // Only the app and device entries are sent as request parameters.
                        HashMap paraHM = new HashMap();

                        paraHM.put(SAPPINFO, clientId);
                        paraHM.put(SDEVICEINFO, deviceInfo);

                        while (retry++ < 3) {
                            try {
                                serverResponse = (JSONObject) ApiClient.getService(FPApiStores.class).urlHCTemplate(paraHM).execute().body();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // A missing response or one with no result key waits five seconds
                            // before the next attempt; a response whose result is false fails
                            // update and retries at once.
                            if (serverResponse == null || serverResponse.opt(SRESULT) == null) {
                                try {
                                    Thread.sleep(1000 * 5);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {if (update(serverResponse, true)) {
                                String path = getLayoutTemplateCachePath();
                                JSONObject objResult = new JSONObject();
                                objResult.put(SRESULT, true);
                                objResult.put(SDESIGNS, holidayCardTemplatesJsonArray);
                                objResult.put(SHOLIDAYID, HolidayId);
                                objResult.put(SRADESIGNS, returningAddressDesignTemplatesJsonArray);
                                String fullPath = path + "/" + sHOLIDAYCARDTEMPLATES + ".json";
                                JsonFileReader.saveJSONToFile(fullPath, objResult);
                                // Stores each display id under an indexed key, e.g. three
                                // templates give DisplayTemplate0 to DisplayTemplate2, plus a
                                // count of 3, which update later reads when loading from a file.
                                for (int i = 0; i < DisplayLayoutTemplateList.size(); i++) {
                                    SecurePrefs.instance().putString(sDisplayTemplate + String.valueOf(i), DisplayLayoutTemplateList.get(i).getTemplateID());
                                }
                                for (int i = 0; i < ReturningAddressDesignTemplateList.size(); i++) {
                                    SecurePrefs.instance().putString(sReturningAddressTemplate + String.valueOf(i), ReturningAddressDesignTemplateList.get(i).getTemplateID());
                                }
                                SecurePrefs.instance().putInt(sDisplayTemplateCount, DisplayLayoutTemplateList.size());
                                SecurePrefs.instance().putInt(sReturningAddressTemplateCount, ReturningAddressDesignTemplateList.size());
                                result.add(SSUCCEEDED);
                                break;
                            }
                            }
                        }
                        // No success entry means every attempt failed; the server's message is
                        // used when the last response has one, else the string "failed".
                        if (result.size() == 0) {
                            String message = SFAILED;
                            if (serverResponse != null && serverResponse.opt(SMESSAGE) != null) {
                                message = serverResponse.getString(SMESSAGE);
                            }
                            result.add(message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        result.add(SFAILED);
                    }
                    return result;
                }

            }, new String[]{AppConfig.getClientId(), AppConfig.getInstallId(), CommonUtils.getUniquePsuedoID(AppConfig.getApplication().getContentResolver())});
        } finally {
            _lock.unlock();
        }
    }

    /**
     * Uses the app's private file path for the HolidayCardTemplates name; the external or internal
     * cache directory is used only if that path comes back empty.
     */
    public static String getLayoutTemplateCachePath() {
        Context context = AppConfig.getApplication().getApplicationContext();
        File fiel = context.getFileStreamPath(sHOLIDAYCARDTEMPLATES);
        String path = fiel.getPath();
        if (path == null || path.isEmpty()) {
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED || !CommonUtils.isExternalStorageRemovable()) {
                path = CommonUtils.getExternalCacheDir(context).getPath();
            } else if (path == null || path.isEmpty()) {
                path = context.getCacheDir().getPath();
            }
        }
        // The path always ends with a slash, so callers append a bare file name to it.
        return path + "/";
    }

    private static MDHolidayCardTemplateManager _sWDLayoutTemplateManger = null;

    /**
     * Read and parse errors are printed and swallowed, so a missing or broken file simply leaves
     * the current data unchanged.
     */
    public static void updateFromFile(String path, String filename) {
        try {
            JSONObject json = JsonFileReader.getJSONFormFile(path + filename);
            update(json, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Merges the templates of a response into the maps; a server response also replaces the display lists.
    private static boolean update(JSONObject response, boolean fromServer) {
        // A response is merged only if it has a result key whose value is true; a missing key or a
        // false value returns false without touching any state.
        if (response == null)
            return false;

        if (response != null) {
            JSONArray jsonArray;
            try {
                if (response.opt(SRESULT) != null) {
                    if (false == response.getBoolean(SRESULT)) {
                        return false;
                    }
                } else {
                    return false;
                }
                // Merges into the existing map, so templates from earlier files or responses stay
                // unless the same id arrives again.
                HashMap<String, MDHolidayCardTemplate> map = LayoutTemplateMap;
                if (map == null)
                    map = new HashMap<String, MDHolidayCardTemplate>();
                HolidayId = response.optString(SHOLIDAYID);
                // A new non-empty holiday id resets the shown flag in MDCardCacheManager; an empty
                // id leaves it as it was.
                if (!TextUtils.isEmpty(HolidayId) && !HolidayId.equals(MDCardCacheManager.getInstance().getLastHolidayId())) {
                    MDCardCacheManager.getInstance().setPCUShown(false);
                }

                //layout templates
                if (response.opt(SDESIGNS) != null) {
                    jsonArray = response.getJSONArray(SDESIGNS);
                    if (jsonArray == null)
                        return false;
                    // Filled only for server responses; file loads rebuild the display list from
                    // SecurePrefs instead.
                    ArrayList<MDHolidayCardTemplate> ary = new ArrayList<MDHolidayCardTemplate>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                        MDHolidayCardTemplate template = new MDHolidayCardTemplate(jsonObj);
                        if (fromServer)
                            ary.add(template);

                        // An existing id has its template replaced by the new object, and its json
                        // replaces the earlier json for that id in the cached json array.
                        if (map.containsKey(template.getTemplateID())) {
                            map.remove(template.getTemplateID());
                            map.put(template.getTemplateID(), template);
                            for (int j = 0; j < holidayCardTemplatesJsonArray.length(); j++) {
                                if (TextUtils.equals(template.getTemplateID(), new MDHolidayCardTemplate(holidayCardTemplatesJsonArray.getJSONObject(j)).getTemplateID())) {
                                    holidayCardTemplatesJsonArray.put(j, jsonObj);
                                    break;
                                }
                            }
                        } else {
                            map.put(template.getTemplateID(), template);
                            // new template: add its json obj to the cache collection.
                            holidayCardTemplatesJsonArray.put(holidayCardTemplatesJsonArray.length(), jsonObj);
                        }
                    }
                    // Published before the display list is rebuilt, so the id lookups below see
                    // templates from this response too.
                    LayoutTemplateMap = map;
                    if (fromServer)
                        DisplayLayoutTemplateList = ary;
                    else {
                        // If no count was ever saved, up to 10 indexed ids are tried; missing keys
                        // return null and are skipped.
                        int maxcnt = SecurePrefs.instance().getInt(sDisplayTemplateCount, 10);
                        if (DisplayLayoutTemplateList == null)
                            DisplayLayoutTemplateList = new ArrayList<MDHolidayCardTemplate>();
                        else
                            DisplayLayoutTemplateList.clear();
                        for (int i = 0; i < maxcnt; i++) {
                            String templateID = SecurePrefs.instance().getString(sDisplayTemplate + String.valueOf(i), null);
                            if (templateID != null) {
                                // This runs after LayoutTemplateMap holds the merged map, so
                                // ids are looked up there directly; a miss is skipped.
                                MDHolidayCardTemplate temp = map.get(templateID);
                                if (temp != null)
                                    DisplayLayoutTemplateList.add(temp);
                            }
                        }
                    }
                }

                // The return-address designs go through the same merge steps, and they are
                // processed even when the layout designs key is absent.
                HashMap<String, MDHolidayCardAddressDesignTemplate> designMap = AddressDesignTemplateMap;
                if (designMap == null)
                    designMap = new HashMap<String, MDHolidayCardAddressDesignTemplate>();
                jsonArray = response.optJSONArray(SRADESIGNS);
                // An absent or empty ra_design array leaves the design map, list and copy cache
                // untouched.
                if (jsonArray != null && jsonArray.length() > 0) {
                    ArrayList<MDHolidayCardAddressDesignTemplate> templateList = new ArrayList<MDHolidayCardAddressDesignTemplate>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                        MDHolidayCardAddressDesignTemplate template = new MDHolidayCardAddressDesignTemplate(jsonObj);
                        if (fromServer)
                            templateList.add(template);
                        if (designMap.containsKey(template.getTemplateID())) {
                            designMap.remove(template.getTemplateID());
                            designMap.put(template.getTemplateID(), template);
                        } else {
                            designMap.put(template.getTemplateID(), template);
                            // new template: add its json obj to the cache collection.
                            returningAddressDesignTemplatesJsonArray.put(returningAddressDesignTemplatesJsonArray.length(), jsonObj);
                        }
                    }
                    AddressDesignTemplateMap = designMap;
                    // Copies handed out earlier may now be based on replaced designs, so the copy
                    // cache is emptied.
                    AddressDesignTemplateMapCache.clear();
                    if (fromServer)
                        ReturningAddressDesignTemplateList = templateList;
                    else {
                        int maxcnt = SecurePrefs.instance().getInt(sReturningAddressTemplateCount, 10);
                        if (ReturningAddressDesignTemplateList == null)
                            ReturningAddressDesignTemplateList = new ArrayList<MDHolidayCardAddressDesignTemplate>();
                        else
                            ReturningAddressDesignTemplateList.clear();
                        for (int i = 0; i < maxcnt; i++) {
                            String templateID = SecurePrefs.instance().getString(sReturningAddressTemplate + String.valueOf(i), null);
                            if (templateID != null) {
                                // This runs after AddressDesignTemplateMap holds the merged map,
                                // so found ids come from it directly.
                                MDHolidayCardAddressDesignTemplate temp = getReturningAddressTemplate(templateID);
                                if (temp != null)
                                    ReturningAddressDesignTemplateList.add(temp);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Starts image downloads for the preview and front photos of each display template and for
     * each diecut's web icon and diecut image; empty URLs are skipped.
     */
    public void cacheAllTemplateImage() {
        ArrayList<MDHolidayCardTemplate> ary = getAllHolidayCardTemplates();
        if (ary == null) {
            Logger.e("HolidayCardTemplateManager", "cacheAllTemplateImage--->ary==null!");
        } else {
            for (MDHolidayCardTemplate template : ary) {
                String temp = template.getHolidayCardTemplatePhotoURL();
                if (!TextUtils.isEmpty(temp))
                    ImageCacheManager.getInstance().downloadAndCacheImageWithUIL(temp);

                temp = template.getHolidaCardTemplateFrontPhotoURL();
                if (!TextUtils.isEmpty(temp))
                    ImageCacheManager.getInstance().downloadAndCacheImageWithUIL(temp);

                ArrayList<MDHolidayCardDieCut> dieCutAry = template.getDiecuts();
                if (dieCutAry != null) {
                    for (MDHolidayCardDieCut dieCut : dieCutAry) {
                        temp = dieCut.webicon;
                        if (temp.startsWith("//"))
                            temp = "https:" + temp;
                        if (!TextUtils.isEmpty(temp))
                            ImageCacheManager.getInstance().downloadAndCacheImageWithUIL(temp);

                        temp = dieCut.diecutURL;
                        if (!TextUtils.isEmpty(temp))
                            ImageCacheManager.getInstance().downloadAndCacheImageWithUIL(temp);

                    }
                }
            }
        }
    }

    /**
     * Empties the in-memory maps and display list, forgets the saved return address and deletes
     * the main cache file; a missing file just ends the method.
     */
    public void clearAllData() {
        resetCachedData();
        clearRAAddressCache();
        if (LayoutTemplateMap != null)
            LayoutTemplateMap.clear();
        if (DisplayLayoutTemplateList != null)
            DisplayLayoutTemplateList.clear();
        if (AddressDesignTemplateMap != null)
            AddressDesignTemplateMap.clear();
        if (AddressDesignTemplateMapCache != null)
            AddressDesignTemplateMapCache.clear();
        String filePath = getLayoutTemplateCachePath() + sHOLIDAYCARDTEMPLATES + ".json";
        try {
            File file = new File(filePath);
            if (!file.exists())
                return;
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Filled only by initLocalDiecuts; while it is empty, getLocalDiecutByDiecutID returns null
     * for every key.
     */
    private HashMap<String, LocalDiecutObject> m_map_localDiecuts = new HashMap<String, LocalDiecutObject>();

    /**
     * Pairs a diecut id and orientation with two resource ids, one for the overlay and one for the
     * web icon swatch.
     */
    public class LocalDiecutObject {
        public String diecutID = "";
        public String orientation = "";
        public int overlayID = 0;
        public int webiconID = 0;

        public LocalDiecutObject(String id, String orientation, int overlayID, int webiconID) {
            this.diecutID = id;
            this.overlayID = overlayID;
            this.webiconID = webiconID;
            this.orientation = orientation;
        }
    }

    /**
     * Keys join the diecut id and orientation with an underscore, e.g. id 2 with orientation V
     * gives "2_V"; each id appears here with only the orientations listed.
     */
    private void initLocalDiecuts() {

        m_map_localDiecuts.put("0_V", new LocalDiecutObject("0", "V",
                DiecutResources.v_none_flat,
                DiecutResources.v_nondiecut_swatch));
        m_map_localDiecuts.put("0_H", new LocalDiecutObject("0", "H",
                DiecutResources.h_none_flat,
                DiecutResources.v_nondiecut_swatch));
        m_map_localDiecuts.put("0_S", new LocalDiecutObject("0", "S",
                DiecutResources.s_none_flat,
                DiecutResources.s_nondiecut_swatch));

        m_map_localDiecuts.put("1_H", new LocalDiecutObject("1", "H",
                DiecutResources.h_scallops_web,
                DiecutResources.v_scallops_swatch));

        m_map_localDiecuts.put("2_V", new LocalDiecutObject("2", "V",
                DiecutResources.v_scallops_web,
                DiecutResources.v_scallops_swatch));

        m_map_localDiecuts.put("3_H", new LocalDiecutObject("3", "H",
                DiecutResources.h_radius_web,
                DiecutResources.v_radius_swatch));

        m_map_localDiecuts.put("4_V", new LocalDiecutObject("4", "V",
                DiecutResources.v_radius_web,
                DiecutResources.v_radius_swatch));

        m_map_localDiecuts.put("5_S", new LocalDiecutObject("5", "S",
                DiecutResources.s_braces_web,
                DiecutResources.s_braces_swatch));

        m_map_localDiecuts.put("6_S", new LocalDiecutObject("6", "S",
                DiecutResources.s_circle_web,
                DiecutResources.s_circle_swatch));

        m_map_localDiecuts.put("8_S", new LocalDiecutObject("8", "S",
                DiecutResources.s_roundcorner_web,
                DiecutResources.s_roundcorner_swatch));
        m_map_localDiecuts.put("9_V", new LocalDiecutObject("9", "V",
                DiecutResources.v_roundcorner_web,
                DiecutResources.v_roundcorner_swatch));
        m_map_localDiecuts.put("10_H", new LocalDiecutObject("10", "H",
                DiecutResources.h_roundcorner_web,
                DiecutResources.v_roundcorner_swatch));
        m_map_localDiecuts.put("11_V", new LocalDiecutObject("11", "V",
                DiecutResources.v_braces_web,
                DiecutResources.v_braces_swatch));
        m_map_localDiecuts.put("12_H", new LocalDiecutObject("12", "H",
                DiecutResources.h_braces_web,
                DiecutResources.v_braces_swatch));

    }

    /**
     * Returns null for an empty table or an empty id or orientation; otherwise it looks up the
     * same id_orientation key that initLocalDiecuts uses.
     */
    public LocalDiecutObject getLocalDiecutByDiecutID(String diecutID, String orientation) {
        if (m_map_localDiecuts == null || m_map_localDiecuts.size() <= 0 || TextUtils.isEmpty(diecutID) || TextUtils.isEmpty(orientation))
            return null;
        String key = diecutID + "_" + orientation;
        return m_map_localDiecuts.get(key);
    }

    /**
     * Callbacks run from onPostExecute on the main thread, once for each registered non-null
     * observer after each server update.
     */
    public interface IHolidayCardTemplateObserver {
        public void LayoutTemplateSucceeded();

        void LayoutTemplateFailed(String message);
    }
}
