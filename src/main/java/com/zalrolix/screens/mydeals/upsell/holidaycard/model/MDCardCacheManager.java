/*
 * Keeps the holiday card feature's on-disk cart cache and a few persisted user choices behind one
 * lazily created instance. On construction it restores cart items from ".csl" JSON files in the
 * card cache directory, then reads the PCU-shown flag and the last choice from SecurePrefs. Static
 * helpers delete the cache files, delete folders recursively, and store or read text-image strings
 * under a hashed key in the same directory. Choice changes are written to SecurePrefs and, when
 * the holiday id or choice differs from the stored one, also posted through AnalyticsTracker.
 * clearAllHolidayData clears PriceTable and template data before the cart files.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.model;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tracking.AnalyticsTracker;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.database.JsonFileReader;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.resources.MyDealsSource;
import com.zalrolix.screens.mydeals.upsell.holidaycard.sync.PriceTable;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class MDCardCacheManager
{
    /**
     * Created by the first getInstance call, which runs the constructor and its disk and prefs
     * reads.
     */
    private static MDCardCacheManager instance = null;

    /**
     * Set true only when loadCartItems gets through the directory scan without an exception.
     */
    private boolean hasLoaded;
    /**
     * Result of the most recent loadCartItems call.
     */
    private boolean hasStoredCard;
    /**
     * In-memory copy of the "hasHCPCUShown" pref; hasPCUShown also checks the country before
     * returning it.
     */
    private boolean pcuShown;
    private String  lastHolidayId;

    /**
     * Click codes stored under the "lastClicked" pref; setLastClicked maps only 1 to 3 to their
     * own strings and reports any other value, including 0 and 4, as "SEEN".
     */
    public static final int NONE_CLICKED = 0;
    public static final int NO_THANKS_CLICKED = 1;
    public static final int SAVE_LATER_CLICKED = 2;
    public static final int PURCHASE_CLICKED = 3;
    public static final int SEEN_SCREEN = 4;

    /**
     * Values sent as "choice_type" when a choice is posted.
     */
    private static final String STR_NO_THANKS_CLICKED = "NOTHANKS";
    private static final String STR_SAVE_LATER_CLICKED = "SAVE4LATER";
    private static final String STR_PURCHASE_CLICKED = "PURCHASED";
    private static final String STR_SEEN_SCREEN = "SEEN";

    private int lastClicked = NONE_CLICKED;
    /**
     * Defaults to pcu; its enum name is sent with each card view.
     */
    private MyDealsSource source = MyDealsSource.pcu;

    public static MDCardCacheManager getInstance() {
        if (instance == null) {
            instance = new MDCardCacheManager();
        }
        return instance;
    }

    /**
     * The cart is restored before the prefs are read, so the first getInstance call does file I/O.
     */
    private MDCardCacheManager() {
        hasStoredCard = loadCartItems();
        pcuShown = getPCUShown();
        lastClicked = SecurePrefs.instance().getInt("lastClicked", NONE_CLICKED);
        lastHolidayId = SecurePrefs.instance().getString("lastHolidayId", "");
    }

    /**
     * Adds one cart item for each readable ".csl" file in the card cache directory and returns
     * whether any such file exists. A file that fails to parse is skipped, yet the flag is still
     * true; for example, two ".csl" files with one malformed give one item and true. Any exception
     * outside the per-file loop returns false and leaves hasLoaded false.
     */
    public boolean loadCartItems() {
        try {
            // An empty cart GUID sets false here, but the scan below still runs and sets the flag
            // again.
            if (TextUtils.isEmpty(MDHolidayCardCart.getInstance().restoreCartGUID())) {
                hasStoredCard = false;
            }
            String cacheDir = MDHolidayCardCart.getInstance().getCardCacheDirPath(AppConfig.getApplication());

            File dir = new File(cacheDir);
            if (dir.exists() && dir.isDirectory()) {
                // csl
                String[] children = dir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.endsWith(".csl");
                    }
                });
                if (children.length > 0) {
                    for (String child : children) {
                        try {
                            JSONObject itemObj = JsonFileReader.getJSONFormFile(dir + "/" + child);
                            MDHolidayCardCart.getInstance().addCardItemFromJson(itemObj);
                        } catch (Exception ex) {
                            // Do nothing
                        }
                    }
                    hasStoredCard = true;
                } else {
                    hasStoredCard = false;
                }
            } else {
                // A missing directory is created for later writes; the mkdirs result is not
                // checked.
                dir.mkdirs();
                hasStoredCard = false;
            }

            hasLoaded = true;
        } catch (Exception ex) {
            hasStoredCard = false;
            hasLoaded = false;
        }

        return hasStoredCard;
    }

    /**
     * Resets the overlay-prompt pref, deletes every ".csl" and ".psl" file in the cache directory
     * and clears the RA address cache. If any step throws, the whole "HolidayCardItems" folder is
     * deleted instead. In both cases the cart GUID is reset and the cart cleared.
     */
    public static void clearCardItems() {
        try {
            SecurePrefs.instance().putBoolean(MDHolidayCardCart.kOverlayDialogPrompted, false);
            String cacheDir = MDHolidayCardCart.getInstance().getCardCacheDirPath(AppConfig.getApplication());

            File dir = new File(cacheDir);
            if (dir.exists() && dir.isDirectory()) {
                // csl
                String[] children = dir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.endsWith(".csl");
                    }
                });
                for (String child : children) {
                    try {
                        new File(dir + "/" + child).delete();
                    } catch (Exception ex) {
                        // Do nothing
                    }
                }

                // psl
                String[] prevChildren = dir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.endsWith(".psl");
                    }
                });
                for (String child : prevChildren) {
                    try {
                        new File(dir + "/" + child).delete();
                    } catch (Exception ex) {
                        // Do nothing
                    }
                }
            }
            // Clear cached RA addresses
            MDHolidayCardTemplateManager.getInstance().clearRAAddressCache();
        } catch (Exception ex) {
            // On failure remove the whole HolidayCardItems folder
            String mainAppDir = AppConfig.getApplication().getFileStreamPath("HolidayCardItems").getPath();
            recursionDeleteFile(new File(mainAppDir));
        } finally {
            // Reset
            MDHolidayCardCart.getInstance().resetCartGUID();
            MDHolidayCardCart.getInstance().clear();
        }
    }

    /**
     * Deletes depth first: a file is removed at once, and a directory has its children removed
     * before itself. A null listing is handled like an empty one, and a path that does not exist
     * is left untouched.
     */
    public static void recursionDeleteFile(File file){
        if (file.isFile()){
            file.delete();
            return;
        }
        if(file.isDirectory()){
            File[] childFile = file.listFiles();
            if (childFile == null || childFile.length == 0){
                file.delete();
                return;
            }
            for (File f : childFile){
                recursionDeleteFile(f);
            }
            file.delete();
        }
    }

    /**
     * Looks up a text image by a key that joins the filtered text and all style values, then
     * hashed. The file name is the hash plus ".image" appended straight to the cache directory
     * path. addCachedTextImage must build the key the same way, including the default-locale
     * format, or lookups miss. Returns null when there is no file or the read fails.
     */
    public static String getCachedTextImage(String txt, String font, int pointSize, int width, String alignType, String color, String outerColor) {
        String cacheKey = String.format(Locale.getDefault(), "%s-%s-%d-%d-%s-%s-%s",
                MDHolidayCardCart.filterText(txt),
                font,
                pointSize, width,
                alignType, color, outerColor);
        cacheKey = HashUtils.getStringHash(cacheKey);

        String filename = MDHolidayCardCart.getInstance().getCardCacheDirPath(AppConfig.getApplication()) + cacheKey + ".image";
        File file = new File(filename);
        if (file.exists()) {
            InputStream inputStream = null;
            InputStreamReader isr = null;
            StringBuilder builderStr = new StringBuilder();
            String strBase64 = null;
            try {
                inputStream = new FileInputStream(file);
                isr = new InputStreamReader(inputStream);
                BufferedReader data = new BufferedReader(isr);
                String readString;
                // readLine drops line breaks, so stored content comes back as one joined string.
                while ((readString = data.readLine()) != null) {
                    builderStr.append(readString);
                }
                isr.close();
                strBase64 = builderStr.toString();
            } catch (Exception e) {
                if (isr != null) {
                    try {
                        isr.close();
                    } catch (IOException e1) {
                        return null;
                    }
                }
            }
            return strBase64;
        } else {
            return null;
        }
    }

    /**
     * Writes the string as UTF-8 under the same hashed key as getCachedTextImage. An existing file
     * is deleted and recreated before the write. Returns false on any exception.
     */
    public static boolean addCachedTextImage(String txt, String font, int pointSize, int width, String alignType, String color, String outerColor, String base64) {
        try {
            String cacheKey = String.format(Locale.getDefault(), "%s-%s-%d-%d-%s-%s-%s",
                    MDHolidayCardCart.filterText(txt),
                    font,
                    pointSize, width,
                    alignType, color, outerColor);
            cacheKey = HashUtils.getStringHash(cacheKey);
            String filename = MDHolidayCardCart.getInstance().getCardCacheDirPath(AppConfig.getApplication()) + cacheKey + ".image";
            File file = new File(filename);
            if (file.exists()) {
                file.delete();
                file.createNewFile();
            }
            FileUtils.write(file, base64, "UTF-8");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Outside US, UK and IE this is always false, whatever the stored flag says.
     */
    public boolean hasPCUShown() {
        if (AppConfig.getCountry() != Country.COUNTRY_US && AppConfig.getCountry() != Country.COUNTRY_UK && AppConfig.getCountry() != Country.COUNTRY_IE) {
            return false;
        } else {
            return pcuShown;
        }
    }

    private boolean getPCUShown() {
        return SecurePrefs.instance().getBoolean("hasHCPCUShown", false);
    }

    /**
     * Persists first, then updates the cached field that hasPCUShown reads.
     */
    public void setPCUShown(boolean hasPCUShown) {
        SecurePrefs.instance().putBoolean("hasHCPCUShown", hasPCUShown);
        this.pcuShown = hasPCUShown;
    }

    /**
     * Resets both values and removes their pref keys; nothing is posted to analytics.
     */
    public void clearLastClicked() {
        lastHolidayId = "";
        lastClicked = NONE_CLICKED;
        SecurePrefs.instance().remove("lastClicked");
        SecurePrefs.instance().remove("lastHolidayId");
    }

    public String getLastHolidayId() {
        return lastHolidayId;
    }

    public int getLastClicked() {
        return lastClicked;
    }

    /**
     * With a non-null id, posts the choice only when the id or the click code differs from the
     * stored pair. For example, a stored ("h1", 2) followed by ("h1", 3) posts "PURCHASED";
     * repeating ("h1", 3) posts nothing. A null id skips the post and the id update, but the click
     * code is still saved.
     */
    public void setLastClicked(String lastHolidayId, int lastClicked) {
        if (lastHolidayId != null) {
            // Post the choice only when it changed
            if (!lastHolidayId.equals(this.lastHolidayId) || lastClicked != this.lastClicked) {
                SecurePrefs.instance().putString("lastHolidayId", lastHolidayId);
                this.lastHolidayId = lastHolidayId;
                String strChoice = STR_SEEN_SCREEN;
                if (lastClicked == NO_THANKS_CLICKED) {
                    strChoice = STR_NO_THANKS_CLICKED;
                } else if (lastClicked == SAVE_LATER_CLICKED) {
                    strChoice = STR_SAVE_LATER_CLICKED;
                } else if (lastClicked == PURCHASE_CLICKED) {
                    strChoice = STR_PURCHASE_CLICKED;
                }

                HashMap<String, String> params = new HashMap<>();
                params.put("holiday_id", lastHolidayId);
                params.put("choice_type", strChoice);

                postChoice(params);
            }
        }
        // Saved on every call, whether or not a choice was posted.
        SecurePrefs.instance().putInt("lastClicked", lastClicked);
        this.lastClicked = lastClicked;
    }

    public MyDealsSource getHolidaySource() {
        return source;
    }

    public void setHolidaySource(MyDealsSource holidaySource) {
        source = holidaySource;
    }

    /**
     * Fire-and-forget: the outcome is only logged, and nothing is retried or rolled back.
     */
    private void postChoice(HashMap<String, String> params) {
        AnalyticsTracker.getInstance().trackHolidayCardChoice(params, new ApiObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                Logger.debug("UPDATE_CUSTOM_TYPE", "SUCCESS");
            }

            @Override
            public void onFailure(String msg) {
                Logger.debug("UPDATE_CUSTOM_TYPE", "FAILED" + msg);
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Sends nothing when the key or the source is null.
     */
    public void trackHolidayCardView(String holidayKey) {
        if (holidayKey != null && source != null) {
            AnalyticsTracker.getInstance().trackHolidayCardView(holidayKey, source.name(), new ApiObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                    Logger.debug("trackHolidayCardView", "SUCCESS");
                }

                @Override
                public void onFailure(String msg) {
                    Logger.debug("trackHolidayCardView", "FAILED");
                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    /**
     * Clears PriceTable, then template data, then cart files and cart state, in that order.
     */
    public static void clearAllHolidayData() {
        PriceTable.clearAllData();
        MDHolidayCardTemplateManager.getInstance().clearAllData();
        MDCardCacheManager.clearCardItems();
    }

    /**
     * A nested enum separate from MyDealsSource, which is the type the source field holds.
     */
    public enum SOURCE {
        drawer,
        drawer_holidaycard,
        pcu,
        mydeals,
        pcu_deeplink,
        promo_overlay,
        push_notification,
    }

}
