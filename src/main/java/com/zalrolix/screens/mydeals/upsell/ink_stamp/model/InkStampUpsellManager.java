/*
 * Keeps process-wide state for the ink stamp upsell in one lazily created instance: whether saved
 * cart files exist, the last holiday id and click code chosen, the entry source, and whether the
 * upsell screen was shown. Persisted values live in SecurePrefs under keys prefixed by CacheKeys.
 * Cart files are .csl and .psl files in the MDSelfInkStampCart cache directory. Choices and views
 * are reported through AnalyticsTracker, and the results are only logged.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.model;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tracking.AnalyticsTracker;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.database.JsonFileReader;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.resources.MyDealsSource;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.CacheKeys;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;

import org.json.JSONObject;

public class InkStampUpsellManager {

    private static InkStampUpsellManager instance;

    /**
     * Field initializers run before this body, so loadCartItems and loadPcuShown have already
     * executed here. The stored lastClicked then replaces the initializer's 0. A missing key gives
     * 0 and an empty holiday id.
     */
    private InkStampUpsellManager() {
        lastClicked = SecurePrefs.instance().getInt(CacheKeys.getInstance().addPrefixForCacheKey("lastClicked"),
                0);
        lastHolidayId = SecurePrefs.instance().getString(CacheKeys.getInstance()
                .addPrefixForCacheKey("lastHolidayId"), "");
    }

    /**
     * Creates the manager on the first call and returns that same object afterwards, so the
     * constructor's disk and prefs reads happen once per process.
     */
    public static InkStampUpsellManager getInstance() {
        if (instance == null) {
            instance = new InkStampUpsellManager();
        }
        return instance;
    }

    private int              lastClicked    = 0;
    private String           lastHolidayId;
    private MyDealsSource    source         = MyDealsSource.pcu;
    private boolean          hasCartItems   = loadCartItems();
    private boolean          loadSucceeded;
    private boolean          pcuShown       = loadPcuShown();

    /**
     * Reloads each saved .csl cart file into MDSelfInkStampCart. Returns true only when the cache
     * directory already existed and held at least one such file; a missing directory is created
     * and yields false. A file that fails to parse is skipped, while any other exception yields
     * false and sets loadSucceeded to false. The result is also stored in hasCartItems.
     */
    public boolean loadCartItems() {
        boolean listed = true;
        try {
            if (TextUtils.isEmpty(MDSelfInkStampCart.getInstance().restoreCartGUID())) {
                listed = false;
            }
            String saveDir = MDSelfInkStampCart.getInstance().getCardCacheDirPath(AppConfig.getApplication());
            File fSaveDir = new File(saveDir);
            if (!fSaveDir.exists() || !fSaveDir.isDirectory()) {
                fSaveDir.mkdirs();
                listed = false;
            } else {
                String[] d = fSaveDir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".csl");
                    }
                });
                if (d.length > 0) {
                    for (String file : d) {
                        try {
                            JSONObject jObj = JsonFileReader.getJSONFormFile(fSaveDir + "/" + file);
                            MDSelfInkStampCart.getInstance().addCardItemFromJson(jObj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    listed = true;
                } else {
                    listed = false;
                }
            }
            loadSucceeded = true;
        } catch (Exception e) {
            e.printStackTrace();
            listed = false;
            loadSucceeded = false;
        }
        return hasCartItems = listed;
    }

    /**
     * Resets the overlay prompt flag, then deletes every .csl and .psl file in the cart cache
     * directory, leaving other files and the directory itself. If that throws, it falls back to
     * recursively deleting the path that CacheKeys builds from HolidayCardItems. The finally block
     * resets the cart GUID and empties the in-memory cart whether or not deletion worked.
     */
    public static void clearCardItems() {
        try {
            SecurePrefs.instance().putBoolean(CacheKeys.getInstance().addPrefixForCacheKey(MDSelfInkStampCart
                    .overlayDialogPromptedKey), false);
            String saveDir = MDSelfInkStampCart.getInstance().getCardCacheDirPath(AppConfig.getApplication());
            File fSaveDir = new File(saveDir);
            if (fSaveDir.exists() && fSaveDir.isDirectory()) {
                String[] d = fSaveDir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".csl");
                    }
                });
                for (String file : d) {
                    try {
                        File f = new File(fSaveDir + "/" + file);
                        f.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                d = fSaveDir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".psl");
                    }
                });
                for (String file : d) {
                    try {
                        File f = new File(fSaveDir + "/" + file);
                        f.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            String filePath = AppConfig.getApplication().getFileStreamPath(CacheKeys.getInstance()
                    .concatCharsForFilePath("HolidayCardItems", "sis_", "")).getPath();
            recursionDeleteFile(new File(filePath));
        } finally {
            MDSelfInkStampCart.getInstance().resetCartGUID();
            MDSelfInkStampCart.getInstance().clear();
        }
    }

    /**
     * Deletes depth first, removing children before their directory, because File.delete does not
     * remove a non-empty directory. A path that is neither a file nor a directory, such as one
     * that does not exist, is left alone. Failed deletes are ignored.
     */
    public static void recursionDeleteFile(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }
        if (file.isDirectory()) {
            File[] childFile = file.listFiles();
            // listFiles returns null when the directory cannot be listed. The directory is then
            // deleted directly, which succeeds only if it is empty.
            if (childFile == null || childFile.length == 0) {
                file.delete();
                return;
            }
            for (File cFile : childFile) {
                recursionDeleteFile(cFile);
            }
            file.delete();
        }
    }

    private boolean loadPcuShown() {
        return SecurePrefs.instance().getBoolean(CacheKeys.getInstance().addPrefixForCacheKey("hasHCPCUShown"),
                false);
    }

    /**
     * Writes the flag to prefs before setting the field, so later reads through loadPcuShown see
     * the same value.
     */
    public void setPCUShown(boolean pcuShown) {
        SecurePrefs.instance().putBoolean(CacheKeys.getInstance().addPrefixForCacheKey("hasHCPCUShown"), pcuShown);
        this.pcuShown = pcuShown;
    }

    public String getLastHolidayId() {
        return lastHolidayId;
    }

    /**
     * Reports a choice only when holidayId is non-null and either differs from the stored id or
     * comes with a changed click code. For example, calling again with the stored holiday and code
     * 2 just rewrites code 2 without tracking. The click code is persisted even when holidayId is
     * null.
     */
    public void setLastClicked(String holidayId, int lastClicked) {
        if (holidayId != null && (!holidayId.equals(this.lastHolidayId) || lastClicked != this.lastClicked)) {
            SecurePrefs.instance().putString(CacheKeys.getInstance().addPrefixForCacheKey("lastHolidayId"), holidayId);
            this.lastHolidayId = holidayId;
            String choiceType;
            // Codes map to analytics labels: 1 is NOTHANKS, 2 is SAVE4LATER, 3 is PURCHASED, and
            // any other value, including 0, is SEEN.
            if (lastClicked == 1) {
                choiceType = "NOTHANKS";
            } else if (lastClicked == 2) {
                choiceType = "SAVE4LATER";
            } else if (lastClicked == 3) {
                choiceType = "PURCHASED";
            } else {
                choiceType = "SEEN";
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("holiday_id", holidayId);
            params.put("choice_type", choiceType);
            trackChoice(params);
        }
        SecurePrefs.instance().putInt(CacheKeys.getInstance().addPrefixForCacheKey("lastClicked"), lastClicked);
        this.lastClicked = lastClicked;
    }

    public MyDealsSource getSource() {
        return source;
    }

    public void setSource(MyDealsSource source) {
        this.source = source;
    }

    private void trackChoice(HashMap<String, String> params) {
        AnalyticsTracker.getInstance().trackHolidayCardChoice(params, new ApiObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Logger.debug("UPDATE_CUSTOM_TYPE", "SUCCESS");
            }

            @Override
            public void onFailure(String message) {
                Logger.debug("UPDATE_CUSTOM_TYPE", "FAILED" + message);
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Sends the enum constant's name as the source, so the default source sends pcu. A null
     * holiday id or source skips the report.
     */
    public void trackInkStamp(String holidayId) {
        if (holidayId == null || source == null) {
            return;
        }
        AnalyticsTracker.getInstance().trackHolidayCardView(holidayId, source.name(), new ApiObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Logger.debug("trackHolidayCardView", "SUCCESS");
            }

            @Override
            public void onFailure(String message) {
                Logger.debug("trackHolidayCardView", "FAILED");
            }

            @Override
            public void onFinish() {

            }
        });
    }
}
