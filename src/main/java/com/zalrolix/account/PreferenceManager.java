/*
 * Fetches the app's preference JSON from a service and spreads it across the app: a background
 * task stores upload URLs, caches mug and pillow templates and overlays in this singleton, builds
 * price tiers, saves localized display strings to SecurePrefs, and pushes holiday-card overlay
 * settings and other template data into static stores. The usual path is getPreferenceFromService,
 * then the private savePreference, then the parse steps in a fixed order, then product loading
 * chosen by app name, and last a callback posted to the main thread. Product data arrives either
 * inside the preferences or through getProducts, and both routes end in loadProductSkuMap. Callers
 * read the results through the getters and check the three ready flags to see how far loading has
 * got.
 */
package com.zalrolix.account;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.database.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.MultiDataLoader;
import com.alnoro.wrenda.commonlibrary.tools.AsyncTaskExecutor2;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.FontCache;
import com.zalrolix.fplib.LocaleUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.holidaycard.sync.PriceTable;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskConfig;
import com.zalrolix.screens.mydeals.upsell.product.mug.slot.LayoutTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mug.slot.MugCaptionSlot;
import com.zalrolix.screens.mydeals.upsell.product.pillow.template.CaptionSlot;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceManager {

    /**
     * Per-size lists of price tiers, keyed by the converted size type; parsePriceTable replaces
     * the whole map in one assignment, and it stays null until the first parse runs.
     */
    private Map<String, ArrayList<ImageSpec>> priceTiers;

    /**
     * Suffix of the developer-preference storage key; nothing in this class changes it, so it
     * stays 1.
     */
    private static int preferenceIndex = 1;
    /**
     * Lazily created by the synchronized getSecurePreferences and shared by every caller of the
     * static helpers.
     */
    private static SecurePreferences securePrefs;

    /**
     * Raw upload hosts from the preferences; the link getters append "/api/" to them and return ""
     * while they are unset.
     */
    private String localUploadUrl;
    private String remoteUploadUrl;

    public static String priceTableKey = "priceTable";
    public static String constsKey = "consts";
    public static String hcNameKey = "hc_name";
    public static String hcDialogTitleKey = "hc_dialog_title";
    public static String hcDialogMessageKey = "hc_dialog_message";
    public static String stampNameKey = "stamp_name";
    public static String stampNameSingleKey = "stamp_name_single";
    public static String stampDialogTitleKey = "stamp_dialog_title";
    public static String stampDialogMessageKey = "stamp_dialog_message";
    public static String raNameKey = "ra_name";

    /**
     * Written on the background parse thread and read from callers' threads, hence concurrent
     * maps; each is cleared and refilled in place, so a reader during a rebuild sees only the
     * entries added so far.
     */
    private Map<String, LayoutTemplate> mugTemplates = new ConcurrentHashMap<>();
    private Map<String, String> mugOverlays = new ConcurrentHashMap<>();
    private Map<String, com.zalrolix.screens.mydeals.upsell.product.pillow.template.PillowLayoutTemplate> pillowTemplates = new ConcurrentHashMap<>();
    private Map<String, String> pillowOverlays = new ConcurrentHashMap<>();

    /**
     * Set from whichever background task last ran loadProductSkuMap; it holds that call's result.
     */
    private boolean skuMapReady = false;

    /**
     * Turns true once any parsed response contains a "products" object and is never reset.
     */
    private boolean productReady = false;

    /**
     * Set on the caller's thread as soon as non-null preferences are handed over, so it can be
     * true before the background parse has finished.
     */
    private boolean preferenceReady = false;

    private static PreferenceManager instance = null;

    /**
     * JSON field names for price-table entries: "items" and "freeNum" sit on each size object,
     * while lowNum, highNum and price sit on each item.
     */
    private static String itemsKey = "items";
    private static String lowNumKey = "lowNum";
    private static String highNumKey = "highNum";
    private static String freeNumKey = "freeNum";
    private static String priceKey = "price";

    private PreferenceManager() {
    }

    /**
     * Lazy singleton using a check, a class lock and a second check, so concurrent first calls
     * create only one instance.
     */
    public static PreferenceManager getInstance() {
        if (instance == null) {
            synchronized (PreferenceManager.class) {
                if (instance == null) {
                    instance = new PreferenceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Loads the preferences without a listener; the results land only in the shared state.
     */
    public void getPreferenceFromService() {
        getPreferenceFromService(null);
    }

    /**
     * With no country configured, observer.onFailure(null) is called at once on the caller's
     * thread and no request is made. Otherwise the observer's callbacks are all re-posted through
     * postInMainQuery, and onSuccess is relayed only for a response whose "result" is true, and
     * only after parsing has finished.
     */
    public void getPreferenceFromService(ApiObserver<JSONObject> observer) {
        if (AppConfig.getCountry() == null) {
            if (observer != null) {
                observer.onFailure(null);
            }
            return;
        }
        MultiDataLoader.getDataFromService(com.alnoro.wrenda.commonlibrary.retrofit.MultiDataLoader.PREFERENCES_KEYS, new ApiObserver<JSONObject>() {
            @Override
            public void onSuccess(final JSONObject object) {
                try {
                    // getBoolean throws when "result" is missing, and the catch below only logs
                    // it; in that case, and when "result" is false, nothing is parsed and
                    // onSuccess is not relayed.
                    if (object != null && object.getBoolean("result")) {
                        final JSONObject jsonObject = object.getJSONObject("preferences");
                        // The observer's onSuccess is posted only after the preference data has
                        // been parsed.
                        savePreference(jsonObject, new Runnable() {
                            @Override
                            public void run() {
                                AppConfig.getApplication().postInMainQuery(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (observer != null) {
                                            observer.onSuccess(object);
                                        }
                                    }
                                });
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(final String message) {
                // Failures are logged and forwarded; nothing parsed earlier is cleared.
                Logger.debug("getPreferenceFromService", message);
                AppConfig.getApplication().postInMainQuery(new Runnable() {
                    @Override
                    public void run() {
                        if (observer != null) {
                            observer.onFailure(message);
                        }
                    }
                });
            }

            @Override
            public void onFinish() {
                AppConfig.getApplication().postInMainQuery(new Runnable() {
                    @Override
                    public void run() {
                        if (observer != null) {
                            observer.onFinish();
                        }
                    }
                });
            }
        });
    }


    /**
     * Public entry for preferences obtained elsewhere; the parse runs the same way but nothing is
     * told when it finishes.
     */
    public void savePreference(JSONObject preferences) {
        savePreference(preferences, null);
    }

    /**
     * Copies the argument to a final local for the background Runnable; a null argument leaves
     * every field as it was and skips onParsed.
     */
    private void savePreference(JSONObject preferences, final Runnable onParsed) {
        if (preferences != null) {
            preferenceReady = true;
        }
        final JSONObject finalPreferences = preferences;
        // All parsing runs on AsyncTaskExecutor2, so the fields set below are written from that
        // thread, not the caller's.
        AsyncTaskExecutor2.execute(new Runnable() {
            @Override
            public void run() {
                if (finalPreferences == null) {
                    return;
                }
                // upload url
                if (finalPreferences.has("upload_local_url")) {
                    // Each URL is replaced only when its key is present, so a response without the
                    // key keeps the earlier URL.
                    localUploadUrl = finalPreferences.optString("upload_local_url");
                }
                if (finalPreferences.has("upload_remote_url")) {
                    remoteUploadUrl = finalPreferences.optString("upload_remote_url");
                }

                // Display strings, templates, price table and overlays are handled first so that
                // they are in place before product loading and onParsed.
                saveDisplayStrings(finalPreferences);
                parseTemplates(finalPreferences);
                parsePriceTable(finalPreferences);
                saveHolidayCardOverlays(finalPreferences);

                // PhotoTitles fetches products separately; Postagram, FPCards and InkCards do the
                // same and also persist the raw preference JSON. Every other app reads "products"
                // from the preferences themselves. getProducts only starts a request, so for the
                // first group onParsed can run before the SKU map is loaded.
                switch (AppConfig.getAppName()) {
                    case PhotoTitles:
                        getProducts(null);
                        break;
                    case Postagram:
                    case FPCards:
                    case InkCards:
                        getProducts(null);
                        saveDeveloperPreference(finalPreferences.toString());
                        break;
                    default: {
                        checkPreload(finalPreferences);
                        skuMapReady = loadProductSkuMap(finalPreferences);
                        Logger.debug("isSkuMapReady", "isSkuMapReady = " + skuMapReady);
                    }
                    break;

                }

                if (onParsed != null) {
                    onParsed.run();
                }
            }
        });
    }

    /**
     * Requests the product list on the io scheduler and handles the reply there, so the SKU map is
     * parsed off the main thread; observer callbacks are then posted to the main thread. The
     * observer may be null, as savePreference passes it.
     */
    public void getProducts(final ApiObserver<JSONObject> observer) {
        com.alnoro.wrenda.commonlibrary.retrofit.ApiClient.getService(FPApiStores.class).getProducts(null)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new ApiObserver<JSONObject>() {
                    @Override
                    public void onSuccess(final JSONObject object) {

                        try {
                            // A missing "result" throws JSONException, which is only logged, so
                            // the observer gets neither onSuccess nor a failure for that reply; a
                            // false result skips parsing but still relays onSuccess.
                            if (object != null && object.getBoolean("result")) {
                                checkPreload(object);
                                skuMapReady = loadProductSkuMap(object);
                            }
                            AppConfig.getApplication().postInMainQuery(new Runnable() {
                                @Override
                                public void run() {
                                    if (observer != null) {
                                        observer.onSuccess(object);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(final String message) {
                        Logger.debug("getPreferenceFromService", message == null ? "null" : message);
                        AppConfig.getApplication().postInMainQuery(new Runnable() {
                            @Override
                            public void run() {
                                if (observer != null) {
                                    observer.onFailure(message);
                                }
                            }
                        });

                    }

                    @Override
                    public void onFinish() {
                        AppConfig.getApplication().postInMainQuery(new Runnable() {
                            @Override
                            public void run() {
                                if (observer != null) {
                                    observer.onFinish();
                                }
                            }
                        });

                    }
                });
    }


    /**
     * The device type is looked up only when the response has a "preload" key.
     */
    private void checkPreload(JSONObject object) {
        if (object.has("preload")) {
            CommonUtils.ScreenType screenType = CommonUtils.checkDeviceType(AppConfig.getApplication());
            // nothing is preloaded for any device type
            switch (screenType) {
                default:
                    break;
            }
        }
    }

    /**
     * Returns the result of MyDealsProductFactory's updateSKUMap for the "products" object. A
     * missing or non-object "products" makes getJSONObject throw, which is logged, and then false
     * is returned and productReady stays as it was.
     */
    private boolean loadProductSkuMap(JSONObject object) {
        try {
            JSONObject products = object.getJSONObject("products");
            if (products != null) {
                productReady = true;
            }
            return MyDealsProductFactory.getInstance().updateSKUMap(products);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Everything under "templates" is parsed only when that object exists, but DynamicConfigStore
     * at the end always gets the whole preference object.
     */
    private void parseTemplates(JSONObject object) {
        JSONObject templates = object.optJSONObject("templates");
        if (templates != null) {
            // blanket
            JSONObject blanketJson = templates.optJSONObject("blanket");
            if (blanketJson != null) {
                // Blanket and popsocket data go to their own TemplateManager singletons; only mug
                // and pillow data are kept in this class.
                com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.TemplateManager.getInstance().parseTemplateJSON(blanketJson);
            }
            // blanket overlay
            JSONObject blanketOverlaysJson = templates.optJSONObject("blanket_overlays");
            if (blanketOverlaysJson != null) {
                com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.TemplateManager.getInstance().parseTemplateOverlayJSON(blanketOverlaysJson);
            }
            // mug
            JSONObject mugJson = templates.optJSONObject("mug");
            if (mugJson != null) {
                // The old mug templates are dropped whenever a "mug" object is present, even an
                // empty one, so ids missing from a new response stop resolving.
                mugTemplates.clear();
                for (Iterator<String> iter = mugJson.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    // Null entries are skipped; every other entry becomes a LayoutTemplate whose
                    // id is the JSON key, so getMugTemplate looks up by that key.
                    if (!mugJson.isNull(key)) {
                        Logger.debug("MugTemplate", String.format("template id--->%s", key));
                        com.zalrolix.screens.mydeals.upsell.product.mug.slot.LayoutTemplate layoutTemplate = new LayoutTemplate(mugJson.optJSONObject(key));
                        layoutTemplate.setTemplateId(key);
                        mugTemplates.put(key, layoutTemplate);
                        for (MugCaptionSlot captionSlot : layoutTemplate.getCaptionSlots()) {
                            // Fonts for every caption slot are requested during parsing so that
                            // they are cached before a mug is rendered.
                            FontCache.getInstance().downloadAndCacheFont(captionSlot.fontUrl);
                        }
                    }
                }
            }

            // mug overlays
            JSONObject mugOverlaysJson = templates.optJSONObject("mug_overlays");
            // Unlike templates, overlays are cleared only when the new object has at least one
            // entry, so an empty or missing "mug_overlays" keeps the previous map.
            if (mugOverlaysJson != null && mugOverlaysJson.length() > 0) {
                mugOverlays.clear();
                JSONArray names = mugOverlaysJson.names();
                for (int i = 0; names != null && i < names.length(); i++) {
                    try {
                        String tmp = names.get(i).toString();
                        // optString turns a missing or null value into "", which keeps the put
                        // from failing on a null value in the concurrent map.
                        String overlayKey = mugOverlaysJson.optString(tmp);
                        mugOverlays.put(tmp, overlayKey);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // pillow
            JSONObject pillowJson = templates.optJSONObject("pillow");
            if (pillowJson != null) {
                // Same rules as for mugs: the map is cleared when "pillow" exists, null entries
                // are skipped, and caption fonts are cached.
                pillowTemplates.clear();
                for (Iterator<String> iter = pillowJson.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    if (!pillowJson.isNull(key)) {
                        Logger.debug("PillowTemplate", String.format("template id--->%s", key));
                        com.zalrolix.screens.mydeals.upsell.product.pillow.template.PillowLayoutTemplate pillowLayoutTemplate = new com.zalrolix.screens.mydeals.upsell.product.pillow.template.PillowLayoutTemplate(pillowJson.optJSONObject(key));
                        pillowLayoutTemplate.setTemplateId(key);
                        pillowTemplates.put(key, pillowLayoutTemplate);
                        for (CaptionSlot captionSlot : pillowLayoutTemplate.getCaptionSlots()) {
                            com.zalrolix.common.FontCache.getInstance().downloadAndCacheFont(captionSlot.fontUrl);
                        }
                    }
                }
            }
            // pillow overlays
            JSONObject pillowOverlaysJson = templates.optJSONObject("pillow_overlays");
            // As with mug overlays, an empty object leaves the old pillow overlays in place.
            if (pillowOverlaysJson != null && pillowOverlaysJson.length() > 0) {
                pillowOverlays.clear();
                JSONArray names = pillowOverlaysJson.names();
                for (int i = 0; names != null && i < names.length(); i++) {
                    try {
                        String tmp = names.get(i).toString();
                        String overlayKey = pillowOverlaysJson.optString(tmp);
                        pillowOverlays.put(tmp, overlayKey);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // MaskConfig is given the whole "templates" object and finds its own section in it.
            MaskConfig.parseMaskJSON(templates);

            // popsocket
            JSONObject popsocketJson = templates.optJSONObject("popsocket");
            if (popsocketJson != null) {
                com.zalrolix.screens.mydeals.upsell.product.popsocket.template.TemplateManager.getInstance().parseTemplateJSON(popsocketJson);
            }
            // popsocket overlay
            JSONObject popsocketOverlaysJson = templates.optJSONObject("popsocket_overlays");
            if (popsocketOverlaysJson != null) {
                com.zalrolix.screens.mydeals.upsell.product.popsocket.template.TemplateManager.getInstance().parseTemplateOverlayJSON(popsocketOverlaysJson);
            }

            // The base TemplateManager gets the full preference object, not just "templates".
            com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateManager.updateTemplates(object);

        }
        com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.DynamicConfigStore.getInstance().parseJSON(object);
    }

    /**
     * Copies localized names and dialog texts from "consts" into SecurePrefs, writing only values
     * that differ from what is stored. The built-in localized string is the default both for a
     * missing key and for the stored value, so a key the server drops resets to the default: with
     * "New" stored and hc_name missing, hcName becomes the localized text, differs from "New", and
     * is written.
     */
    private void saveDisplayStrings(JSONObject object) {
        // consts

        if (object.has(constsKey)) {

            // optJSONObject returns null when "consts" is not an object; the optString calls below
            // then throw, and each try block catches that by itself.
            JSONObject consts = object.optJSONObject(constsKey);
            try {
                String hcName = consts.optString(hcNameKey, LocaleUtils.getString(com.zalrolix.resources.AppResources.DialogTextId.TXT_RESTORE_HOLIDAY_CART));
                if (!SecurePrefs.instance().getString(hcNameKey, LocaleUtils.getString(com.zalrolix.resources.AppResources.DialogTextId.TXT_RESTORE_HOLIDAY_CART)).equals(hcName)) {
                    SecurePrefs.instance().putString(hcNameKey, hcName);
                }
                String stampName = consts.optString(stampNameKey, LocaleUtils.getString(com.zalrolix.resources.AppResources.DialogTextId.TXT_RESTORE_STAMPS));
                if (!SecurePrefs.instance().getString(stampNameKey, LocaleUtils.getString(com.zalrolix.resources.AppResources.DialogTextId.TXT_RESTORE_STAMPS)).equals(stampName)) {
                    SecurePrefs.instance().putString(stampNameKey, stampName);
                }
                String stampNameSingle = consts.optString(stampNameSingleKey, LocaleUtils.getString(com.zalrolix.resources.AppResources.DialogTextId.TXT_STAMP_SINGLE));
                if (!SecurePrefs.instance().getString(stampNameSingleKey, LocaleUtils.getString(com.zalrolix.resources.AppResources.DialogTextId.TXT_STAMP_SINGLE)).equals(stampNameSingle)) {
                    SecurePrefs.instance().putString(stampNameSingleKey, stampNameSingle);
                }
                String raName = consts.optString(raNameKey, LocaleUtils.getString(com.zalrolix.resources.AppResources.DialogTextId.TXT_ENVELOPE_SINGLE));
                if (!SecurePrefs.instance().getString(raNameKey, LocaleUtils.getString(com.zalrolix.resources.AppResources.DialogTextId.TXT_ENVELOPE_SINGLE)).equals(raName)) {
                    SecurePrefs.instance().putString(raNameKey, raName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The three try blocks are independent, so a failure among the names does not stop the
            // titles or messages from being saved.
            try {
                String hcDialogTitle = consts.optString(hcDialogTitleKey, LocaleUtils.getString(com.zalrolix.resources.AppResources.DialogTextId.TXT_HC_HOLIDAYCARD));
                if (!SecurePrefs.instance().getString(hcDialogTitleKey, LocaleUtils.getString(com.zalrolix.resources.AppResources.DialogTextId.TXT_HC_HOLIDAYCARD)).equals(hcDialogTitle)) {
                    SecurePrefs.instance().putString(hcDialogTitleKey, hcDialogTitle);
                }
                String stampDialogTitle = consts.optString(stampDialogTitleKey, LocaleUtils.getString(com.zalrolix.resources.AppResources.DialogTextId.TXT_DIALOG_STAMP));
                if (!SecurePrefs.instance().getString(stampDialogTitleKey, LocaleUtils.getString(com.zalrolix.resources.AppResources.DialogTextId.TXT_DIALOG_STAMP)).equals(stampDialogTitle)) {
                    SecurePrefs.instance().putString(stampDialogTitleKey, stampDialogTitle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The default message is the title text in lower case, matching what the matching
                // static getter falls back to.
                String hcDialogMessage = consts.optString(hcDialogMessageKey, LocaleUtils.getString(com.zalrolix.resources.AppResources.DialogTextId.TXT_HC_HOLIDAYCARD).toLowerCase());
                if (!SecurePrefs.instance().getString(hcDialogMessageKey, LocaleUtils.getString(com.zalrolix.resources.AppResources.DialogTextId.TXT_HC_HOLIDAYCARD).toLowerCase()).equals(hcDialogMessage)) {
                    SecurePrefs.instance().putString(hcDialogMessageKey, hcDialogMessage);
                }
                String stampDialogMessage = consts.optString(stampDialogMessageKey, LocaleUtils.getString(com.zalrolix.resources.AppResources.DialogTextId.TXT_DIALOG_STAMP).toLowerCase());
                if (!SecurePrefs.instance().getString(stampDialogMessageKey, LocaleUtils.getString(com.zalrolix.resources.AppResources.DialogTextId.TXT_DIALOG_STAMP).toLowerCase()).equals(stampDialogMessage)) {
                    SecurePrefs.instance().putString(stampDialogMessageKey, stampDialogMessage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pushes holiday-card overlay and switch settings into PriceTable's static setters. A missing
     * key resets the setting to "" or false, but a key that is present with an empty string leaves
     * the earlier URL unchanged.
     */
    private void saveHolidayCardOverlays(JSONObject object) {
        if (object.has("hc_ra_overlay_url")) {
            String hc_ra_overlay_url = object.optString("hc_ra_overlay_url");
            if (!TextUtils.isEmpty(hc_ra_overlay_url))
                PriceTable.setRaOverlayUrl(hc_ra_overlay_url);
        } else {
            PriceTable.setRaOverlayUrl("");
        }
        if (object.has("hc_stamp_overlay_url")) {
            String hc_stamp_overlay_url = object.optString("hc_stamp_overlay_url");
            if (!TextUtils.isEmpty(hc_stamp_overlay_url))
                PriceTable.setStampOverlayUrl(hc_stamp_overlay_url);
        } else {
            PriceTable.setStampOverlayUrl("");
        }
        if (object.has("hc_ra_banner_url")) {
            String ra_banner_url = object.optString("hc_ra_banner_url");
            if (!TextUtils.isEmpty(ra_banner_url))
                PriceTable.setHCRABannerUrl(ra_banner_url);
        } else {
            PriceTable.setHCRABannerUrl("");
        }
        if (object.has("hc_ra_enable_switch")) {
            // optInt gives 0 for a missing or non-numeric value, so only the exact value 1 turns
            // the switch on.
            int hc_ra_enable_switch = object.optInt("hc_ra_enable_switch");
            if (hc_ra_enable_switch == 1) {
                PriceTable.setHCRAEnableSwitch(true);
            } else {
                PriceTable.setHCRAEnableSwitch(false);
            }
        } else {
            PriceTable.setHCRAEnableSwitch(false);
        }
        if (object.has("hc_stamp_enable_switch")) {
            int hc_stamp_enable_switch = object.optInt("hc_stamp_enable_switch");
            if (hc_stamp_enable_switch == 1) {
                PriceTable.setHCStampEnableSwitch(true);
            } else {
                PriceTable.setHCStampEnableSwitch(false);
            }
        } else {
            PriceTable.setHCStampEnableSwitch(false);
        }

    }

    /**
     * Builds the tiers in a temporary map and assigns it at the end, so readers never see
     * half-filled lists. If parsing throws, the sizes already parsed still replace the old table,
     * and a missing "priceTable" yields an empty map in which every price is 0.
     */
    private void parsePriceTable(JSONObject object) {

        Map<String, ArrayList<ImageSpec>> tmpPriceTiers = new HashMap<>();
        try {
            JSONObject priceTable = object.getJSONObject(priceTableKey);
            JSONArray sizes = priceTable.names();

            for (int i = 0; i < sizes.length(); ++i) {
                String sizeType = sizes.optString(i);
                // Lists are stored under the converted size key, so getPrintPrice and
                // getSinglePrice need the converted form, not the raw response key.
                String type = com.zalrolix.screens.mydeals.upsell.SizeTypeController.convertFromResponseSizeKey(sizeType);
                if (!priceTable.has(sizeType)) {
                    continue;
                }
                JSONObject size = priceTable.getJSONObject(sizeType);
                ArrayList<ImageSpec> specs = new ArrayList<>();
                JSONArray items = size.getJSONArray(itemsKey);
                for (int itemIndex = 0; itemIndex < items.length(); ++itemIndex) {
                    JSONObject item = items.getJSONObject(itemIndex);
                    ImageSpec spec = new ImageSpec();
                    // An item covers image counts from lowNum to highNum, both inclusive; freeNum
                    // comes from the size object, so every tier of one size shares it.
                    spec.columns = item.getInt(lowNumKey);
                    spec.rows = item.getInt(highNumKey);
                    spec.copies = size.getInt(freeNumKey);
                    spec.scale = (float) item.getDouble(priceKey);
                    specs.add(spec);
                }
                tmpPriceTiers.put(type, specs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        priceTiers = tmpPriceTiers;
    }

    public boolean isSKuMapReady() {
        return skuMapReady;
    }

    public boolean isProductReady() {
        return productReady;
    }

    public boolean isPreferenceReady() {
        return preferenceReady;
    }

    /**
     * Returns null for an empty id, an empty map, or an id the last parse did not provide.
     */
    public com.zalrolix.screens.mydeals.upsell.product.mug.slot.LayoutTemplate getMugTemplate(String templateId) {
        if (TextUtils.isEmpty(templateId) || mugTemplates == null || mugTemplates.size() <= 0) {
            return null;
        }
        return mugTemplates.get(templateId);
    }

    /**
     * Returns the live map, so callers see later clears and refills.
     */
    public Map<String, LayoutTemplate> getMugTemplates() {
        return mugTemplates;
    }

    public Map<String, String> getMugOverlays() {
        return mugOverlays;
    }

    public com.zalrolix.screens.mydeals.upsell.product.pillow.template.PillowLayoutTemplate getPillowTemplate(String templateId) {
        if (TextUtils.isEmpty(templateId) || pillowTemplates == null || pillowTemplates.size() <= 0) {
            return null;
        }
        return pillowTemplates.get(templateId);
    }

    public Map<String, com.zalrolix.screens.mydeals.upsell.product.pillow.template.PillowLayoutTemplate> getPillowTemplates() {
        return pillowTemplates;
    }

    public Map<String, String> getPillowOverlays() {
        return pillowOverlays;
    }

    /**
     * An unset or empty URL gives "", so callers must check before building requests; a stored
     * value U gives U followed by "/api/".
     */
    public String getLocalPhotoUploadLink() {
        if (TextUtils.isEmpty(localUploadUrl)) {
            return "";
        }
        return localUploadUrl + "/api/";
    }

    public String getRemotePhotoUploadLink() {
        if (TextUtils.isEmpty(remoteUploadUrl)) {
            return "";
        }
        return remoteUploadUrl + "/api/";
    }

    /**
     * The first tier, in response order, whose inclusive range holds imageCount sets the price as
     * unit price times (imageCount minus freeNum). With a tier of 1 to 50 at 0.3 and freeNum 2,
     * ten images cost 0.3 × 8 = 2.4. With no matching tier, an unknown size or no table, the price
     * is 0.
     */
    public float getPrintPrice(String sizeType, int imageCount) {
        float price = 0;
        if (priceTiers != null) {
            ArrayList<ImageSpec> priceList = priceTiers.get(sizeType);
            if (priceList != null) {
                for (ImageSpec spec : priceList) {
                    if (imageCount >= spec.columns && imageCount <= spec.rows) {
                        price = spec.scale * (imageCount - spec.copies);
                        break;
                    }
                }
            }
        }
        return price;
    }

    /**
     * Gives the unit price of the first tier whose range holds 10 images, with freeNum not
     * applied: for tiers 1–9 at 0.4 and 10–50 at 0.3 the result is 0.3. Returns 0 when no tier
     * covers 10 or the size is unknown.
     */
    public float getSinglePrice(String sizeType) {
        float price = 0;
        if (priceTiers != null) {
            ArrayList<ImageSpec> priceList = priceTiers.get(sizeType);
            if (priceList != null) {
                for (ImageSpec spec : priceList) {
                    if (10 >= spec.columns && 10 <= spec.rows) {
                        price = spec.scale;
                        break;
                    }
                }
            } else {
                return 0;
            }
        }
        return price;
    }

    /**
     * Uses "&" when the URL already has a query and "?" otherwise, so "a?b=1" becomes
     * "a?b=1&_app=…&_language=…&" plus the current time in milliseconds. That last value is a bare
     * parameter with no name, so each call gives a different URL. A null url throws.
     */
    public String appendAdditionalParams(String url) {
        if (url.contains("?")) {
            url += "&_app=" + AppConfig.getClientId() + "&_language=" + LocaleUtils.getLocaleString() + "&" + System.currentTimeMillis();
        } else {
            url += "?_app=" + AppConfig.getClientId() + "&_language=" + LocaleUtils.getLocaleString() + "&" + System.currentTimeMillis();
        }
        return url;
    }

    /**
     * The HC getters fall back to strings from the application's resources, while the stamp
     * getters below use LocaleUtils; each default matches the one saveDisplayStrings compares
     * against.
     */
    public static String getNameForHCPCU() {
        return SecurePrefs.instance().getString(hcNameKey, AppConfig.getApplication().getString(com.zalrolix.resources.AppResources.DialogTextId.TXT_RESTORE_HOLIDAY_CART));
    }

    public static String getNameForRA() {
        return SecurePrefs.instance().getString(raNameKey, AppConfig.getApplication().getString(com.zalrolix.resources.AppResources.DialogTextId.TXT_ENVELOPE_SINGLE));
    }

    public static String getDialogTitleForHCPCU() {
        return SecurePrefs.instance().getString(hcDialogTitleKey, AppConfig.getApplication().getString(com.zalrolix.resources.AppResources.DialogTextId.TXT_HC_HOLIDAYCARD));
    }

    public static String getDialogMessageForHCPCU() {
        return SecurePrefs.instance().getString(hcDialogMessageKey, AppConfig.getApplication().getString(com.zalrolix.resources.AppResources.DialogTextId.TXT_HC_HOLIDAYCARD).toLowerCase());
    }

    public static String getNameForInkStampPCU() {
        return SecurePrefs.instance().getString(stampNameKey, LocaleUtils.getString(com.zalrolix.resources.AppResources.DialogTextId.TXT_RESTORE_STAMPS));
    }

    public static String getNameForInkStampPCUSingle() {
        return SecurePrefs.instance().getString(stampNameSingleKey, LocaleUtils.getString(com.zalrolix.resources.AppResources.DialogTextId.TXT_STAMP_SINGLE));
    }

    public static String getDialogTitleForStampPCU() {
        return SecurePrefs.instance().getString(stampDialogTitleKey, LocaleUtils.getString(com.zalrolix.resources.AppResources.DialogTextId.TXT_DIALOG_STAMP));
    }

    public static String getDialogMessageForStampPCU() {
        return SecurePrefs.instance().getString(stampDialogMessageKey, LocaleUtils.getString(com.zalrolix.resources.AppResources.DialogTextId.TXT_DIALOG_STAMP).toLowerCase());
    }

    /**
     * Locale.US keeps the %d index in ASCII digits whatever the device locale.
     * AppConfig.getCountry() must be non-null here, which getPreferenceFromService checks before
     * any request.
     */
    private static String getDeveloperPreferenceFileName(int index) {
        return String.format(Locale.US, "developer_preference.json.%s.%s.%d", AppConfig.getCountry().getCountryName(), AppConfig.getCountry().getCurrentLanguage().getLanguage(), index);
    }

    /**
     * Synchronized so that concurrent first calls create only one store, named "saved_preferences"
     * and keyed by the key from CommonUtils.getSecKey.
     */
    private static synchronized SecurePreferences getSecurePreferences() {
        if (securePrefs == null) {
            securePrefs = new SecurePreferences(AppConfig.getApplication(), "saved_preferences",
                    com.alnoro.wrenda.commonlibrary.tools.CommonUtils.getSecKey(AppConfig.getApplication().getApplicationContext()), true, AppConfig.isSecurePreferenceUseRc4());
        }
        return securePrefs;
    }

    /**
     * Stores the whole preference JSON under a key built from country, language and index, so each
     * country and language pair keeps its own copy; a failed write is only logged.
     */
    private static void saveDeveloperPreference(String settings) {
        try {
            getSecurePreferences().putString(getDeveloperPreferenceFileName(preferenceIndex), settings);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
