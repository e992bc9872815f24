/*
 * Holds the app's server-driven configuration. A preferences JSON object is requested through
 * MultiDataLoader, or restored by restorePriceTable from a saved copy or a bundled asset, and
 * passed to onUpdateSuccess. onUpdateSuccess calls the private update method, which spreads the
 * values into static fields, the store behind SecurePreferenceManager and two plain
 * SharedPreferences files. The static getters then answer from those stores, falling back to a
 * default when a key was never written. update also rebuilds price tables, shipping estimates,
 * address limits and book background menus, switches analytics libraries on or off, and can show a
 * server-sent dialog. isReady tells callers whether pricing data is loaded; the listener is
 * notified directly, or through AppConfig for the IN locale.
 */
package com.zalrolix.wrenda.info;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.freeprints.config.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.CryptoHelper;
import com.alnoro.wrenda.commonlibrary.tools.GsonHolder;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.sync.PriceTable;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.ColorPatternThemeHelper;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.mode.FontManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.MultiDataLoader;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundFill;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorFill;
import com.zalrolix.wrenda.workflow.pages.MenuBar.PatternMenuItem;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ThemeMenuItem;
import com.zalrolix.wrenda.workflow.pages.account.ThirdPartConfig;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellSkuManager;
import com.zalrolix.wrenda.workflow.pages.welcome.WelcomeResource;
import com.zalrolix.wrendait.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Every member is static, so one parsed configuration is shared by the whole process. update fills
 * the fields, and the getters read them from whichever thread calls them.
 */
public class DeveloperPreferences {
    private static final String TAG = "DeveloperPreferences";


    /**
     * These names serve both as server JSON keys and as SecurePreferenceManager keys. update
     * copies the server's integers under the same names, and getLocalUploadNumber and
     * getServerUploadNumber read them back with defaults of 2 and 10.
     */
    public static final String kPreKeyLocalUploadNum = "LocalUploadNum";
    public static final String kPreKeyServerUploadNum = "ServerUploadNum";


    /**
     * update reads these keys only when they are present. The matching static fields therefore
     * keep their last value, or false and null before any update has set them.
     */
    private static final String kConductPolicyTermsUrl = "conduct_policy_url";
    private static final String kConductPolicySwitch = "conduct_policy_switch";

    private static final String k3DSSwitch = "switch_3ds";

    /**
     * Server keys for the analytics switches. update applies each one through its setter, so the
     * library state and the stored flag change together.
     */
    private static final String kClientAppsFlyerDisable = "client_appsflyer_disable";
    private static final String kServerAppsflyerS2SDisable = "client_appsflyer_s2s_disable";
    private static final String kClientFirebaseDisable = "client_firebase_disable";
    private static final String kEnable_Ampilitude = "switch_amplitude";

    private static final String kToggleSSBusinessAddress = "ss_business_address";

    private static final String kEmailCheckSwitch = "email_check_switch";

    public static String kFontList = "font_list";

    private static final String kSweepStakeSwitch = "sweepstakes_tou_switch";
    private static final String kSweepStakeTermsUrl = "sweepstakes_tou_url";

    /**
     * Keys in the DevelopPreference file that hold the last saved background colors, patterns,
     * themes and menu list. After a restart, the lazy getters rebuild their caches from these
     * before update runs again.
     */
    private static final String kSPMenuList = "photoBookBgMenuList";
    private static final String kSPBookPatterns = "photoBookBgPatterns";
    private static final String kSPBookColors = "photoBookBgColors";
    private static final String kSPBookThemes = "photoBookBgThemes";
    public static String passwordDebug;


    private static final String kSwitchEnableLivechat = "switch_enable_livechat";
    private static final String kSwitchEnableFoil8_11 = "switch_8x11_foil_cover";

    /**
     * A separate SharedPreferences file that stores whole preference JSON documents under
     * versioned keys (see getPreferenceSavedKey). It is opened in the static initializer, so
     * PurpleRainApp.getLastInstance() must already return the application when this class is first
     * loaded.
     */
    private static SharedPreferences savedPreference = PurpleRainApp.getLastInstance()
            .getSharedPreferences("saved_preferences", Context.MODE_PRIVATE);
    /**
     * The stored channel key, and the value getKlarnaChannel returns when no channel has ever been
     * stored.
     */
    private static String KBCOrBTKlarnaSwitch = "bc_or_bt_klarna_switch";
    private static String KlarnaChannel = "bt";
    /**
     * update decrypts only when the twapi, twsec and twkey fields are all present. The _txt names
     * are both the plain fallback fields in the JSON and the keys under which the resulting values
     * are stored.
     */
    private static final String kTwkey = "twkey";
    private static final String kTwsec = "twsec";

    private static final String kTwapi = "twapi";
    private static final String kTwapiTxt = "twapi_txt";
    private static final String kTwsecTxt = "twsec_txt";

    static HashSet<IDeveloperPreferencesListener> listeners;

    /**
     * Set only when kLocalPhotoUploadLink or kRemotePhotoUploadLink is present in the preferences;
     * otherwise each keeps its earlier value, which is null before the first such update.
     */
    private static String localPhotoUploadLink;
    private static String remotePhotoUploadLink;
    /**
     * Set on every update from optString, so it becomes an empty string when the server omits
     * foilburstpng. A non-empty value also triggers the one-time preload in preLoadBurst.
     */
    private static String sFoilBurstPng;
    public static String getFoilBurstPng() {
        return sFoilBurstPng;
    }

    /**
     * Both URLs come from the sub-object that the choice field of hardcover_upgrade_icons names.
     * They stay null until such an object is parsed.
     */
    public static String getHardCoverUpgrade_Only10() {
        return sHardCoverUpgrade_Only10;
    }

    public static String getHardCoverUpgrade_10Off() {
        return sHardCoverUpgrade_10Off;
    }

    private static String  sHardCoverUpgrade_Only10;

    private static String  sHardCoverUpgrade_10Off;

    private static final String kFoilBurst = "foilburstpng";

    /**
     * The raw correctional_facility_page object. It is replaced only when that key is present, so
     * callers get null before the first such update.
     */
    public static JSONObject getCorrectionalFacilityData() {
        return correctionalFacilityPage;
    }

    /**
     * Overwritten on every update with optJSONArray, so this returns null whenever the latest
     * preferences lack list_cancel_reason.
     */
    public static JSONArray getCancelReasons() {
        return cancelReasons;
    }

    private static JSONArray cancelReasons;

    /**
     * The message and the rule array below are kept from earlier updates when newer data omits
     * them.
     */
    public static String getPasswordRequirementErrMsg() {
        return passwordRequirementErrMsg;
    }

    /**
     * The object from the states key. A non-object value is reported with keyword 6 and leaves the
     * previous object in place, because getJSONObject throws before the assignment.
     */
    public static JSONObject getStates() {
        return states;
    }

    private static String passwordRequirementErrMsg;
    private static JSONArray passwordRequirement;

    public static JSONArray getPasswordRequirement() {
        return passwordRequirement;
    }

    public static String getLocalPhotoUploadLink() {
        return localPhotoUploadLink;
    }

    public static String getRemotePhotoUploadLink() {
        return remotePhotoUploadLink;
    }



    /**
     * photoSourceArray is the server key. cached_photo_sources is where the last non-empty array
     * is stored as text.
     */
    private static final String kPhotoSourcesArray = "photoSourceArray";
    private static final String kCached_photo_sources = "cached_photo_sources";
    /**
     * Returns the live static array, which update replaces whenever photoSourceArray is present.
     */
    public static JSONArray getPhotoSources() {
        return photoSources;
    }

    /**
     * Parses the copy that update cached, building a new array on each call. When nothing was
     * cached, or the text is not an array, parsing fails, the error is logged and null is
     * returned.
     */
    public static JSONArray getCachedPhotoSources() {
        String cachedSource = SecurePreferenceManager.instance().getString(kCached_photo_sources, "");
        JSONArray result = null;
        try {
            result = new JSONArray(cachedSource);
        } catch (Exception e) {
            PhotoBookLogger.error(e.toString());
        }
        return result;
    }

    /**
     * Both values change only when update sees their keys. Before that, the switch is false and
     * the URL is null.
     */
    public static boolean iskSweepStakeSwitchOn() {
        return isSweepStakeSwitchOn;
    }

    public static String getSweepStakeTermsUrl() {
        return sweepStakeTermsUrl;
    }

    private static boolean isSweepStakeSwitchOn;
    private static String sweepStakeTermsUrl;

    /**
     * Same lifecycle as the sweepstake pair: false and null until conduct_policy_switch and
     * conduct_policy_url arrive.
     */
    public static boolean isConductPolicyOn() {
        return isConductPolicyOn;
    }

    public static String getConductPolicyUrl() {
        return conductPolicyUrl;
    }

    private static boolean isConductPolicyOn;
    private static String conductPolicyUrl;


    /**
     * Public and replaced whenever photoSourceArray is present, even with an empty array. The
     * cached copy and LibManager receive only arrays with at least one element.
     */
    public static JSONArray photoSources = null;

    /**
     * Builds a PriceTableEntry from the sub-object that key names inside the last applied
     * preferences. Each print type code gets its extra-page price, caption, advertise flag, icon
     * and URL, plus a list of price tiers. Any parsing exception is printed and null is returned,
     * so callers must handle null.
     */
    public static PriceTableEntry getPriceTable(String key){
        PriceTableEntry result = null;
        // lastRequestJsonObject is set at the start of update, so this returns null until
        // preferences have been applied at least once.
        if (lastRequestJsonObject != null) {
            try {
                HashMap<String, Float> tblExtraPage = new HashMap<String, Float>();
                HashMap<String, String> tblCaption = new HashMap<String, String>();
                HashMap<String, ArrayList<PrintPriceEntry>> tblPrice = new HashMap<String, ArrayList<PrintPriceEntry>>();
                HashMap<String, Boolean> tblAdvertiseTable = new HashMap<String, Boolean>();
                HashMap<String, String> tblAdvertiseIconTable = new HashMap<String, String>();
                HashMap<String, String> tblAdvertiseUrlTable = new HashMap<String, String>();

                // getJSONObject throws when the key is missing. The catch below then leaves result
                // null, so a half-built table is never returned.
                JSONObject priceTable =
                        lastRequestJsonObject.getJSONObject(key);
                // Only codes from PhotoBook.PRINT_TYPE_CODES are looked up. Other entries in the
                // server object are ignored, and a code the object lacks gets no key in any of the
                // maps.
                String[] types = PhotoBook.PRINT_TYPE_CODES;
                for (int size = 0; size < types.length; size++) {
                    String type = types[size];
                    if (priceTable.has(type)) {
                        JSONObject budPrice = priceTable.getJSONObject(type);
                        // extraPagePrice and caption are required, because getDouble and getString
                        // throw. The advertise fields are optional: optBoolean yields false and
                        // optString yields an empty string when they are absent.
                        double extra = budPrice.getDouble("extraPagePrice");
                        tblExtraPage.put(type, (float) extra);

                        String budCaption = budPrice.getString("caption");
                        tblCaption.put(type, budCaption);

                        Boolean advertiseTableItem = budPrice.optBoolean("advertise");
                        tblAdvertiseTable.put(type, advertiseTableItem);

                        String advertiseIconTableItem = budPrice.optString("advertise_icon");
                        tblAdvertiseIconTable.put(type, advertiseIconTableItem);

                        String advertiseUrlTableItem = budPrice.optString("advertise_url");
                        tblAdvertiseUrlTable.put(type, advertiseUrlTableItem);


                        // Each item becomes one tier. For example, {min:1, max:20, price:9.99}
                        // gives a tier with min 1, max 20 and price 9.99f, the price narrowed from
                        // double to float.
                        ArrayList<PrintPriceEntry> tierList = new ArrayList<PrintPriceEntry>();
                        JSONArray items = budPrice.getJSONArray(Price.kItems);
                        for (int i=0; i<items.length(); i++) {
                            JSONObject entry = items.getJSONObject(i);
                            PrintPriceEntry ppe = new PrintPriceEntry();
                            ppe.min = entry.getInt(Price.kEntryMin);
                            ppe.max = entry.getInt(Price.kEntryMax);
                            // free is read from the type-level object, not from the item, so every
                            // tier of one type carries the same free value. A missing free field
                            // throws and discards the whole table.
                            ppe.free = budPrice.getInt(Price.kEntryFree);
                            ppe.price = (float) entry.getDouble(Price.kEntryPrice);
                            tierList.add(ppe);
                        }
                        tblPrice.put(type, tierList);
                    }
                }

                result = new PriceTableEntry();
                result.extraPagePrice = tblExtraPage;
                result.captionMap = tblCaption;
                result.priceTable = tblPrice;
                result.advertiseTable= tblAdvertiseTable;
                result.advertiseIconTable = tblAdvertiseIconTable;
                result.advertiseUrlTable = tblAdvertiseUrlTable;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    public static String kIsFridaySaleMydealsBanner = "is_friday_sale_mydeals_banner";
    public static String kFridaySaleMydealsBanner = "friday_sale_mydeals_banner";

    /**
     * Reads the stored flag and also pushes it into MyDealsHelper, so the call has a side effect.
     * update calls it right after storing a new flag.
     */
    public static boolean displayMyDealsSalesBanner() {
        boolean isShow;
        isShow = SecurePreferenceManager.instance().getBoolean(kIsFridaySaleMydealsBanner, false);
        MyDealsHelper.getInstance().setShowMyDealsSalesBanner(isShow);
        return isShow;
    }

    /**
     * Forwards the stored banner URL to MyDealsHelper before returning it. The URL is an empty
     * string when none was ever stored.
     */
    public static String getMyDealsSalesBanner() {
        String url = SecurePreferenceManager.instance().getString(kFridaySaleMydealsBanner, "");
        MyDealsHelper.getInstance().setMyDealsSalesBanner(url);
        return SecurePreferenceManager.instance().getString(kFridaySaleMydealsBanner, "");
    }

    /**
     * Returns 2 until update has stored a server value.
     */
    public static int getLocalUploadNumber() {
        return SecurePreferenceManager.instance().getInt(kPreKeyLocalUploadNum,
                2);
    }

    public static String getOrderNotificationMessage(){
       return  PurpleRainApp.getLastInstance().getString(R.string.LOCAL_NOTIFICATION_24HOURS_MESSAGE);
    }
    public static String getOrderNotificationTitle(){
        return  PurpleRainApp.getLastInstance().getString(R.string.LOCAL_NOTIFICATION_24HOURS_TITLE);
    }

    /**
     * Returns 10 until update has stored a server value.
     */
    public static int getServerUploadNumber() {
        return SecurePreferenceManager.instance().getInt(kPreKeyServerUploadNum,
                10);
    }

    /**
     * Also called from update with the server's value. A later server value overwrites a value set
     * here.
     */
    public static void setLocalUploadNumber(int value) {
        SecurePreferenceManager.instance().putInt(kPreKeyLocalUploadNum, value);
    }

    public static void setServerUploadNumber(int value) {
        SecurePreferenceManager.instance().putInt(kPreKeyServerUploadNum, value);
    }

    /**
     * The flag is stored as a boolean. The setter below takes the server's int and treats only 1
     * as true, so 0, 2 or -1 all store false.
     */
    public static boolean getTogglePromoCode() {
        return SecurePreferenceManager.instance().getBoolean(kTogglePromoCode, false);
    }

    public static void setTogglePromoCode(int value) {
        SecurePreferenceManager.instance().putBoolean(kTogglePromoCode, value == 1);
    }

    /**
     * The PCU flag follows the same int-to-boolean rule. update resets it to false when the key is
     * absent.
     */
    public static boolean getPCUTogglePromoCode() {
        return SecurePreferenceManager.instance().getBoolean(kTogglePCUPromoCode, false);
    }

    public static void setPCUTogglePromoCode(int value) {
        SecurePreferenceManager.instance().putBoolean(kTogglePCUPromoCode, value == 1);
    }


    /**
     * update writes this flag on every pass, storing false when ss_business_address is absent.
     */
    public static boolean getToggleSsBusinessAddress() {
        return SecurePreferenceManager.instance().getBoolean(kToggleSSBusinessAddress, false);
    }

    public static void setToggleSsBusinessAddress(boolean value) {
        SecurePreferenceManager.instance().putBoolean(kToggleSSBusinessAddress, value);
    }

    /**
     * Replaced on each update from invite_link_rule. A null value makes getInviteAndEarnRule fall
     * back to the locale default link.
     */
    private static JSONObject inviteAndEarnRule = null;
    /**
     * Raw estimate strings keyed by names such as std, exp, elv_std and ovn. The map is rebuilt
     * from scratch on each update, so keys missing from the latest data disappear.
     */
    static HashMap<String, String> tblShippingEstimate;

    /**
     * Each constant selects one end of a min-max range, or the extra-day count. getShippingDay
     * parses it from tblShippingEstimate.
     */
    public enum FBYShippingDayType {
        FBYShippingDayStdMin,
        FBYShippingDayStdMax,
        FBYShippingDayExpMin,
        FBYShippingDayExpMax,
        FBYShippingDayElvStdMin,
        FBYShippingDayElvStdMax,
        FBYShippingDayElvExpMin,
        FBYShippingDayElvExpMax,
        FBYShippingDayElvExtraDay,
        FBYShippingDayOvnMin,
        FBYShippingDayOvnMax,
        FBYShippingDayElvOvnMin,
        FBYShippingDayElvOvnMax
    }

    /**
     * Maximum lengths keyed by the addressLimits field names. The table is null until a non-empty
     * addressLimits object arrives, and after that only another non-empty object replaces it.
     */
    static HashMap<String, Integer> tblAddressFieldLimits;
    /**
     * Replaced only when blockAddress is an array; otherwise the previous list stays.
     */
    private static ArrayList<JSONObject> tblBlockAddresses;
    /**
     * Rebuilt on every update that gets this far, because blockZips is read with getJSONArray and
     * is therefore required.
     */
    private static ArrayList<String> tblBlockZips;
    /**
     * Payment method names, stored lower-cased by update.
     */
    private static ArrayList<String> tblPaymentMethods;
    /**
     * Names under which addressLimits stores each field's limit. They must match the server's keys
     * exactly, because lookups use plain HashMap.get.
     */
    private static String vAddr1 = "addr1";
    private static String vAddr2 = "addr2";
    private static String vAddr3 = "addr3";
    private static String vAddr4 = "addr4";
    private static String vCity = "city";
    /**
     * Keys into tblShipping that getShippingFee uses for the standard and expedited fee tables.
     */
    public static String vStandardShipping = "stdShipping";
    public static String vExpeditedShipping = "epdShipping";
    private static String vZip = "zip";
    public static String kAccountProducts = "products";
    public static String kAccountPreLoadAssetsUrls = "preload";

    /**
     * Selects which limit getAddressFieldLimit returns. Each constant maps to one of the vAddr,
     * vCity or vZip keys.
     */
    public enum FBYAddressFieldType {
        FieldAddr1,
        FieldAddr2,
        FieldAddr3,
        FieldAddr4,
        FieldCity,
        FieldZip
    }


    // MARK: - Address field
    public static int getAddressFieldLimit(FBYAddressFieldType fieldType) {
        // Returns -1 both when no limits were loaded and when the chosen field has no entry. In
        // the second case HashMap.get yields null, unboxing it to int throws, and the empty catch
        // turns that into -1.
        if (tblAddressFieldLimits == null)
            return -1;
        try {
            switch (fieldType) {
                case FieldAddr1:
                    return tblAddressFieldLimits.get(vAddr1);
                case FieldAddr2:
                    return tblAddressFieldLimits.get(vAddr2);
                case FieldAddr3:
                    return tblAddressFieldLimits.get(vAddr3);
                case FieldAddr4:
                    return tblAddressFieldLimits.get(vAddr4);
                case FieldCity:
                    return tblAddressFieldLimits.get(vCity);
                case FieldZip:
                    return tblAddressFieldLimits.get(vZip);
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Adds a LengthFilter with the field's server limit and keeps the filters already on the
     * EditText. A null EditText, or a negative limit when nothing was loaded, leaves the field
     * untouched.
     */
    public static void setAddressFieldLimit(EditText edit, FBYAddressFieldType fieldType) {
        if (edit == null)
            return;
        try {
            int limit = getAddressFieldLimit(fieldType);
            if (limit < 0)
                return;
            // Copying into an array one slot longer keeps the existing filters. For example, one
            // existing filter plus the new LengthFilter gives two. Each call appends one more
            // LengthFilter.
            InputFilter[] oldFilters = edit.getFilters();
            InputFilter[] newFilters;
            if (oldFilters != null) {
                newFilters = new InputFilter[oldFilters.length+1];
                for (int i=0; i<oldFilters.length; i++)
                    newFilters[i] = oldFilters[i];
                newFilters[oldFilters.length] = new InputFilter.LengthFilter(limit);
            } else {
                newFilters = new InputFilter[1];
                newFilters[0] = new InputFilter.LengthFilter(limit);
            }
            edit.setFilters(newFilters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * A required field: update reads it with getString, so preferences without it end the update
	 * before most settings are applied.
	 */
	private static String kMinimalVersion = "MinimalVersion";
    public static final String kBookBackCoverPref = "backcover_preference";
    private static final String kHideExpressShipping = "hideExpressShipping";

	/**
	 * Public keys read by enableCreditCardLuhnCheck and showRatingDays. update writes them only
	 * when they are present.
	 */
	public static String kCcLuhnTestEnabled = "cc_luhn_test_enabled";
	public static String kShowRateDays = "show_rate_days";

    /**
     * Keys inside the wrendaSpecific object. The max and min page names and the PPI names double
     * as the SecurePreferenceManager keys that pageMaxNum, pageMinNum and the PPI getters read.
     */
    private static final String kBookCoverColors = "coverTextColors";
    private static final String kBookCoverColorsPref = "pref_coverTextColors";
    private static final String kHardCoverUpgradeIconUrls = "hardcover_upgrade_icons";
    private static final String kBookDimensions = "bookDimensions";
    private static final String kBookMaxPages = "maxPages";
    private static final String kBookMaxPagesSquare = "maxPagesSquare";
    private static final String kBookMaxPhotos = "maxPhotos";
    private static final String kBookMinPages = "minPages";
    private static final String kBookPPILocal = "ppiLocal";
    private static final String kBookPPIOnline = "ppiOnline";
    private static final String kWrendaSpecific = "wrendaSpecific";
    private static final String kColors = "colors";
    private static final String kColorsSquare = "colors_square";
    private static final String kPatterns = "patterns";
    private static final String kPatternsSquare = "patterns_square";
    private static final String kThemes = "themes";
    private static final String kThemesSquare = "themes_square";
    private static final String kCorrectionalFacilityPage = "correctional_facility_page";
    //Define server's string
    public static String kWriteSmartystreetsLog = "write_smartystreets_log";
    /**
     * update rewrites the first two flags on every pass, defaulting to true. The debug key is
     * written only by setDisableSmartyStreetsFeature.
     */
    public static String kEnableSmartystreets = "check_smartystreets_api";
    public static String kSmartystreetsFreeformEnable = "smartystreets_freeform_enable";
    public static String kDebugDisableSmartyStreetsFeature = "debug_disable_smartystreets";

    /**
     * Server keys for the product links. update stores a link only when it is non-empty, so each
     * getter keeps the last stored value or falls back to the CountryLocale default.
     */
    public static String kPtlink = "ptlink";
    public static String kFPlink = "fplink";
    public static String kFclink = "fclink";
    public static String kInklink = "inklink";
    public static String kGiftlink = "giftlink";

    /**
     * The sub-object of wrendaSpecific that holds the colors, patterns, themes and menu_list
     * definitions.
     */
    private static final String kBackGroundInfo = "background_info";




    /**
     * Fee tables keyed by vStandardShipping and vExpeditedShipping, each mapping a day count to a
     * fee. Outside IN, a non-null value is one of the conditions isReady checks.
     */
    static HashMap<String, SortedMap<Integer, Float>> tblShipping;

    /**
     * An optional object whose values are parsed with Integer.decode into tblAddressFieldLimits.
     */
    private static String kAddressLimit = "addressLimits";
    public static String kAccountStates = "states";
    /**
     * When this key is true in the preferences, onUpdateSuccess skips the holiday-card price and
     * template refresh.
     */
    public static String kNoneHoliday = "non_holiday";


    /**
     * These are used both as server keys and as stored boolean keys; see the promo-code getters
     * and setters.
     */
    private static final String kTogglePCUPromoCode = "pcu_toggle_promo_code";
    private static final String kTogglePromoCode = "toggle_promo_code";


    /**
     * The server key and the stored key are different strings. getRadiaReferals reads the stored
     * copy under DATA_RADIAREFERALS.
     */
    private static String kAccountRadiaReferals = "radialReferals";
    public static final String DATA_RADIAREFERALS = "radiaReferals";
    public static final String COUNTRY_LIST = "country_list";


    private static float version = 1.f;
    /**
     * Prefers the JSON stored under DATA_RADIAREFERALS, parsed fresh on each call. It falls back
     * to the in-memory array when nothing is stored or parsing fails.
     */
    public static JSONArray getRadiaReferals(){
        try{

            String jsonstr=SecurePreferenceManager.instance().getString(DATA_RADIAREFERALS,null);

            if(jsonstr!=null && !jsonstr.isEmpty()){
                return (new JSONArray(jsonstr)) ;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return radiaReferals;
    }


    private static JSONArray radiaReferals;



    /**
     * Prefers the stored text under COUNTRY_LIST, parsed fresh on each call. An empty stored
     * string, which update writes when country_list is not an object, leads to the in-memory field
     * instead.
     */
    public static JSONObject getCountryList(){
        try {
            String jsonstr=SecurePreferenceManager.instance().getString(COUNTRY_LIST,null);

            if(jsonstr!=null && !jsonstr.isEmpty()){
                return (new JSONObject(jsonstr)) ;
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return counrtyList;
    }

    private static JSONObject counrtyList;
    private static JSONObject correctionalFacilityPage;
    /**
     * Both switches are overwritten on every update, with false when their keys are absent.
     */
    public static boolean SWITCH_ENABLE_LIVE_CHAT = false;
    public static boolean SWITCH_ENABLE_8_11 = false;
    /**
     * Defaults to 300. It is replaced whenever live_chat_session_timeout is present, and optInt
     * gives 0 for a non-numeric value.
     */
    public static int live_chat_session_timeout = 300;
    // MARK: - data validation
    public static float getVersion() { return version; }
    /**
     * These return the live static lists, not copies. Each stays null until an update supplies it.
     */
    public static ArrayList<String> getBlockZips() { return tblBlockZips; }
    public static ArrayList<JSONObject> getBlockAddresses() { return tblBlockAddresses; }
    /**
     * Returns the fee of the smallest day key that is at least days. For example, with keys
     * {3:5.0, 7:2.5} and days 4, key 3 is too small and 7 is the nearest above, giving 2.5. Days 8
     * matches nothing and gives 0. Returns -1 when isReady is false, and 1 when type matches
     * neither shipping key or has no table.
     */
    public static float getShippingFee(String type, int days) {
        if (!isReady())
            return -1.f;
        SortedMap<Integer, Float> shipFee = null;
        // compareToIgnoreCase makes the type match case-insensitive against the PBCart ship keys.
        if (type.compareToIgnoreCase(PBCart.STANDARD_SHIP_KEY) == 0) {
            shipFee = tblShipping.get(vStandardShipping);
        } else if (type.compareToIgnoreCase(PBCart.EXPRESS_SHIP_KEY) == 0) {
            shipFee = tblShipping.get(vExpeditedShipping);
        }
        if (shipFee == null)
            return 1.f;

        // deltaDay holds the smallest qualifying key seen so far. Starting at Integer.MAX_VALUE
        // lets any key of at least days win the first comparison.
        Integer deltaDay = Integer.MAX_VALUE;
        float result = 0.f;
        if (shipFee.size() > 0) {
            Float val0 = shipFee.get(0);
            Iterator it = shipFee.keySet().iterator();
            while (it.hasNext()) {
                Integer k = (Integer) it.next();
                if (k >= days && k < deltaDay) {
                    Float currVal = shipFee.get(k);
                    result = currVal;
                    deltaDay = k;
                }
            }
        }
        return result;
    }

    /**
     * Each value is a min-max string. For example, std = "3-5" gives 3 for StdMin and 5 for
     * StdMax. The elevated ranges fall back to 5-10, 7-12, 7 extra days and 2-5. std, exp and ovn
     * have no fallback, so a missing entry leaves the array null, the access throws, and -1 is
     * returned.
     */
    public static int getShippingDay(FBYShippingDayType type) {
        if (tblShippingEstimate == null)
            return -1;
        int result = -1;
        try {
            String std = tblShippingEstimate.get("std");
            String[] stds = !TextUtils.isEmpty(std) ? std.split("-") : null;
            String exp = tblShippingEstimate.get("exp");
            String[] exps = !TextUtils.isEmpty(exp) ? exp.split("-") : null;
            // The elevated standard and express ranges treat a null or empty string as missing.
            // elv_extra_days and ovn only check containsKey, so an empty value there fails parsing
            // and yields -1.
            String[] elvStds = (tblShippingEstimate.get("elv_std") != null && !tblShippingEstimate.get("elv_std").isEmpty()) ?
                    tblShippingEstimate.get("elv_std").split("-") : new String[]{"5", "10"};
            String[] elvExps = (tblShippingEstimate.get("elv_exp") != null && !tblShippingEstimate.get("elv_exp").isEmpty()) ?
                    tblShippingEstimate.get("elv_exp").split("-") : new String[]{"7", "12"};
            String elvExtraDays = (tblShippingEstimate.containsKey("elv_extra_days")) ?
                    tblShippingEstimate.get("elv_extra_days") : "7";
            String [] ovnArr = (tblShippingEstimate.containsKey("ovn")) ? tblShippingEstimate.get("ovn").split("-") : null;
            String [] elvOvnArr = (tblShippingEstimate.containsKey("elv_ovn")) ? tblShippingEstimate.get("elv_ovn").split("-") : null;
            if (elvOvnArr == null){
                elvOvnArr=new String[]{"2","5"};
            }


            // A value without a dash splits into one element. Asking for a Max constant then goes
            // out of range and also ends in -1.
            switch (type) {
                case FBYShippingDayStdMin:
                    result = Integer.parseInt(stds[0]);
                    break;
                case FBYShippingDayStdMax:
                    result = Integer.parseInt(stds[1]);
                    break;
                case FBYShippingDayExpMin:
                    result = Integer.parseInt(exps[0]);
                    break;
                case FBYShippingDayExpMax:
                    result = Integer.parseInt(exps[1]);
                    break;
                case FBYShippingDayElvStdMin:
                    result = Integer.parseInt(elvStds[0]);
                    break;
                case FBYShippingDayElvStdMax:
                    result = Integer.parseInt(elvStds[1]);
                    break;
                case FBYShippingDayElvExpMin:
                    result = Integer.parseInt(elvExps[0]);
                    break;
                case FBYShippingDayElvExpMax:
                    result = Integer.parseInt(elvExps[1]);
                    break;
                case FBYShippingDayElvExtraDay:
                    result = Integer.parseInt(elvExtraDays);
                    break;
                case FBYShippingDayOvnMin:
                    result = Integer.valueOf(ovnArr[0]);
                    break;
                case FBYShippingDayOvnMax:
                    result = Integer.valueOf(ovnArr[1]);
                    break;
                case FBYShippingDayElvOvnMin:
                    result = Integer.valueOf(elvOvnArr[0]);
                    break;
                case FBYShippingDayElvOvnMax:
                    result = Integer.valueOf(elvOvnArr[1]);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }


    /**
     * Outside IN, ready means all three Price tables and tblShipping are non-null. For IN, it
     * needs the isReady field, set as update's last step, together with AppConfig's own readiness.
     */
    public static boolean isReady() {

        if(CountryLocale.isIN()) {
            return DeveloperPreferences.isReady && AppConfig.isReady();
        } else {
            // These are assigned near the end of update. A parse error earlier in update leaves
            // them as they were, and a getPriceTable failure leaves a table null.
            if (Price.tblBasicPrice == null || tblShipping == null ||
                    Price.tblBasicPriceFree == null || Price.tblBasicPriceNoFree == null)
                return false;
        }

        return true;
    }


    /**
     * The defaults apply until wrendaSpecific supplies maxPages or maxPagesSquare: 160 for regular
     * books, and for square books 180 in the US or 150 elsewhere.
     */
    public static int pageMaxNum(boolean isSquare) {
        if (isSquare) {
            return SecurePreferenceManager.instance().getInt("maxPagesSquare",
                    CountryLocale.isUS() ? 180 : 150);
        } else {
            return SecurePreferenceManager.instance().getInt("maxPages", 160);
        }
    }

    /**
     * Adds one page for the cover. For example, 160 gives 161.
     */
    public static int pageMaxNumWithCover(boolean isSquare) {
        return pageMaxNum(isSquare) + 1;
    }

    /**
     * Returns 20 until wrendaSpecific supplies minPages.
     */
    public static int pageMinNum() {
        return SecurePreferenceManager.instance().getInt("minPages", 20);
    }

    public static ArrayList<String> getPaymentMethods() {
        return tblPaymentMethods;
    }

    /**
     * The fallback palette for getPhotoBookBgColors. Each entry is converted with
     * CommonUtils.colorWithHexString.
     */
    static String[] defaultBgColors = {"#ffffff", "#000000", "#0c2f59", "#a30234", "#faf6db", "#c4b69d", "a8c1c1", "7a7a7a"};
    /**
     * Maps the names in the menu list's colors array to color ints through getColorByName. A name
     * with no definition leaves 0 in its slot, so the result has the same length as the colors
     * array. Without a menu list or a colors array, the default palette is returned.
     */
    public static int[] getPhotoBookBgColors() {

        // Loads the stored menu list when update has not set one. getFromSP returns null when
        // nothing is stored; parsing failures are caught and leave menuList null.
        if(menuList==null){
            try {
                menuList=new JSONObject(getFromSP(kSPMenuList));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int[] result = null;

        if(menuList != null && menuList.length() > 0) {
            JSONObject json = menuList;
            if(json.optJSONArray("colors")!=null) {

                JSONArray colors = json.optJSONArray("colors");
                result = new int[colors.length()];
                for (int i = 0; i < colors.length(); i++) {
                    String colorName = colors.optString(i);
                    if (!TextUtils.isEmpty(colorName)) {
                        ColorFill colorFill = getColorByName(colorName);
                        if (colorFill != null) {
                            result[i] = colorFill.getColorInt();
                        }
                    }
                }
            }
        }


        if (result == null) {
            result = new int[defaultBgColors.length];
            for (int i=0; i<defaultBgColors.length; i++) {
                int c = CommonUtils.colorWithHexString(defaultBgColors[i]);
                result[i] = c;
            }
        }
        return result;
    }
    /**
     * A cache of color definitions keyed by name. update sets it directly; otherwise it is loaded
     * lazily from DevelopPreference.
     */
    private static JSONObject bookColors=null;
    /**
     * Lower-cases the name before lookup, so "White" and "white" find the same entry, and only
     * lower-case keys in the colors object can match. A new ColorFill is built on every call, and
     * null is returned for unknown names.
     */
    public static ColorFill getColorByName(String name){
        if(!TextUtils.isEmpty(name)){
            name=name.toLowerCase();
        }

        if(bookColors==null){
            try {
                String sp_str_books_colors = getFromSP(kSPBookColors);
                if (!TextUtils.isEmpty(sp_str_books_colors)) {
                    bookColors=new JSONObject(sp_str_books_colors);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(bookColors!=null  && bookColors.optJSONObject(name)!=null){
           return new ColorFill(bookColors.optJSONObject(name));
        }
        return null;
    }

    /**
     * A cache of pattern definitions. It is filled the same way as bookColors.
     */
    private static JSONObject bookPatterns=null;
    /**
     * Unlike colors, names are matched exactly as given. An empty or null name returns null before
     * the cache is touched.
     */
    public static PatternMenuItem getPatternByName(String name){
        if(TextUtils.isEmpty(name)){
            return null;
        }

        if(bookPatterns==null){
            try {
                String sp_str_books_colors = getFromSP(kSPBookPatterns);
                if (!TextUtils.isEmpty(sp_str_books_colors)) {
                    bookPatterns=new JSONObject(sp_str_books_colors);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(bookPatterns!=null  && bookPatterns.optJSONObject(name)!=null){
            return new PatternMenuItem(bookPatterns.optJSONObject(name));
        }
        return null;
    }


    /**
     * A cache of theme definitions, filled the same way as bookColors.
     */
    private static JSONObject bookThemes=null;
    /**
     * Matched exactly as given, with no empty-name check. Unknown names return null.
     */
    public static ThemeMenuItem getThemeByName(String name){

        if(bookThemes==null){
            try {
                String sp_str_books_colors = getFromSP(kSPBookThemes);
                if (!TextUtils.isEmpty(sp_str_books_colors)) {
                    bookThemes=new JSONObject(sp_str_books_colors);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(bookThemes!=null  && bookThemes.optJSONObject(name)!=null){
            return new ThemeMenuItem(bookThemes.optJSONObject(name));
        }
        return null;
    }


    /**
     * The menu definition listing which color, pattern and theme names to offer.
     * getPhotoBookBgColors reads it too.
     */
    private static JSONObject menuList=null;
    /**
     * Builds the background menu in a fixed order: all colors, then patterns, then themes. For
     * square books, each _square array is used when present and the regular array otherwise. Names
     * without a definition are dropped, so the result can be shorter than the lists. Null is
     * returned only when no menu list is cached or stored.
     */
    public static BackgroundFill[] getMenuList(boolean isSquare){
        if(menuList==null){
            try {
                String sp_menu_list = getFromSP(kSPMenuList);
                if (!TextUtils.isEmpty(sp_menu_list)) {
                    menuList=new JSONObject(sp_menu_list);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(menuList==null){
            return null;
        }

        // has() is checked first, so a square book falls back to the regular list when the server
        // sends no square variant. A present but non-array _square value yields null and adds
        // nothing.
        JSONArray colors=null;
        if(isSquare && menuList.has("colors_square"))
            colors=menuList.optJSONArray("colors_square");
        else
            colors=menuList.optJSONArray("colors");

        ArrayList<BackgroundFill> result = new ArrayList<BackgroundFill>();

        if(colors!=null && colors.length()>0){
            for(int i=0;i<colors.length();i++){
                String colorName=colors.optString(i);
                if(!TextUtils.isEmpty(colorName)){
                    ColorFill colorFill=getColorByName(colorName);
                    if(colorFill!=null){
                        result.add(colorFill);
                    }
                }
            }
        }

        JSONArray patterns=null;
        if(isSquare && menuList.has("patterns_square"))
            patterns=menuList.optJSONArray("patterns_square");
        else
            patterns=menuList.optJSONArray("patterns");

        if(patterns!=null && patterns.length()>0){
            for(int i=0;i<patterns.length();i++){
                String patternName=patterns.optString(i);
                if(!TextUtils.isEmpty(patternName)){
                    PatternMenuItem patternMenuItem=getPatternByName(patternName);
                    if(patternMenuItem!=null){
                        result.add(patternMenuItem);
                    }
                }
            }
        }

        JSONArray themes=null;
        if(isSquare && menuList.has("themes_square"))
            themes=menuList.optJSONArray("themes_square");
        else
            themes=menuList.optJSONArray("themes");

        if(themes!=null&&themes.length()>0){
            for(int i=0;i<themes.length();i++){
                String themeName=themes.optString(i);
                if(!TextUtils.isEmpty(themeName)){
                    ThemeMenuItem themeMenuItem=getThemeByName(themeName);
                    if(themeMenuItem!=null){
                        result.add(themeMenuItem);
                    }
                }
            }
        }
        // Copies the collected items into an exactly sized array. An empty menu gives a
        // zero-length array, not null.
        BackgroundFill[] arrayResult = new  BackgroundFill[result.size()];
        result.toArray(arrayResult);
        return arrayResult;
    }

    /**
     * apply writes asynchronously. The DevelopPreference file is separate from saved_preferences
     * and from SecurePreferenceManager's store.
     */
    private static void saveToSP(String key,String value){
        SharedPreferences sharedPreferences=PurpleRainApp.getLastInstance().getSharedPreferences("DevelopPreference",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key,value);
        editor.apply();
    }
    /**
     * Returns null when the key has never been saved. Every lazy cache loader above relies on
     * this.
     */
    private static String getFromSP(String key){
        SharedPreferences sharedPreferences=PurpleRainApp.getLastInstance().getSharedPreferences("DevelopPreference",Context.MODE_PRIVATE);
       return sharedPreferences.getString(key,null);
    }


    /**
     * getDefaultCaptionColors reads the first row of this table.
     */
    static String[][] defaultCapColors = {
            {"#000000", "#7a7a7a", "#c4b69d", "#a8c1c1", "#0c2f59", "#a30234"}, {"#ffffff", "#faf6db", "#7a7a7a", "#c4b69d", "#a8c1c1", "#a30234"},
            {"#ffffff", "#faf6db", "#7a7a7a", "#c4b69d", "#a8c1c1"}, {"#ffffff", "#faf6db", "#c4b69d", "#a8c1c1", "#000000"},
            {"#000000", "#7a7a7a", "#a8c1c1", "#0c2f59", "#a30234"}, {"#ffffff", "#faf6db", "#000000", "#7a7a7a", "#0c2f59", "#a30234"},
            {"#ffffff", "#faf6db", "#000000", "#0c2f59", "#a30234"}, {"#ffffff", "#faf6db", "#000000", "#c4b69d", "#0c2f59", "#a30234"},
    };

    /**
     * Reads the array stored by setCaptionColorsForNoPngCover. Any unparsable entry discards the
     * whole stored list, and the first default row is returned instead, as it is when nothing was
     * stored.
     */
    public static int[] getCaptionColorsForNoPngCover() {
        String sp_str = PurpleRainApp.getLastInstance().getSharedPreferences("DevelopPreference", Context.MODE_PRIVATE).getString(kBookCoverColorsPref, null);
        if (!TextUtils.isEmpty(sp_str)) {
            try {
                JSONArray s = new JSONArray(sp_str);
                int[] result = new int[s.length()];
                for (int i = 0; i < s.length(); i++) {
                    int c = CommonUtils.colorWithHexString(s.getString(i));
                    result[i] = c;
                }
                return result;
            } catch (Exception ex) {
            }
        }
        return getDefaultCaptionColors();
    }

    /**
     * Converts each hex string of the first default row. For example, "#000000" becomes the int
     * for opaque black, assuming colorWithHexString treats six digits as opaque.
     */
    public static int[] getDefaultCaptionColors() {
        String[] defaultColor = defaultCapColors[0];
        int[] colors = new int[defaultColor.length];
        for (int i = 0; i < defaultColor.length; i++) {
            int c = CommonUtils.colorWithHexString(defaultColor[i]);
            colors[i] = c;
        }
        return colors;
    }

    /**
     * commit writes synchronously, unlike the apply in saveToSP. The key string equals
     * kBookCoverColorsPref, which the getter reads.
     */
    private static void setCaptionColorsForNoPngCover(JSONArray colors) {
        if (colors == null)
            return;
        SharedPreferences pref = PurpleRainApp.getLastInstance().getSharedPreferences("DevelopPreference", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString("pref_coverTextColors", colors.toString());
        editor.commit();
    }

    /**
     * The whole JSON from the latest update, kept so getPriceTable can rebuild tables on demand.
     */
    private static JSONObject lastRequestJsonObject = null;
    /**
     * The back-cover object from the current process. It is null after a restart until update runs
     * again.
     */
    private static JSONObject lastBackCoverJsonObject = null;

    /**
     * Ignores null, so a non-object backcover_preference leaves the earlier setting in place.
     */
    private static void setBackCoverPreference(JSONObject colors) {
        if (colors == null)
            return;
        lastBackCoverJsonObject = colors;
        saveToSP(kBookBackCoverPref,colors.toString());
    }

    /**
     * Prefers the in-memory object from this process; otherwise it deserializes the copy saved
     * under backcover_preference. Any Gson failure is printed and yields null.
     */
    public static BackCoverConfig getBackCoverPreference() {
        try {
            if(lastBackCoverJsonObject==null) {
                return GsonHolder.getGsonInstance().fromJson(getFromSP(kBookBackCoverPref), BackCoverConfig.class);
            }else{
                return GsonHolder.getGsonInstance().fromJson(lastBackCoverJsonObject.toString(), BackCoverConfig.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static void setExpressShippingOption(boolean hideExpressShipping) {
        SecurePreferenceManager.instance().putBoolean(kHideExpressShipping, hideExpressShipping);
    }

    /**
     * Returns false, meaning express shipping is shown, until wrendaSpecific supplies
     * hideExpressShipping.
     */
    public static boolean getExpressShippingOption() {
        return SecurePreferenceManager.instance().getBoolean(kHideExpressShipping, false);
    }

    /**
     * True only when the server enabled the check and neither DisableCCLuhnTest nor
     * DisableBraintree is set to true.
     */
    public static boolean enableCreditCardLuhnCheck() {
        if (!SecurePreferenceManager.instance().getBoolean("DisableCCLuhnTest", false)
                && !SecurePreferenceManager.instance().getBoolean("DisableBraintree", false)) {
            return SecurePreferenceManager.instance().getBoolean(kCcLuhnTestEnabled, false);
        }
        return false;
    }


    /**
     * Returns the caption colors of the named background color, or null when the name has no
     * definition.
     */
    public static int[] getCatptionColors(String bgColorName) {
        ColorFill colorFill = getColorByName(bgColorName);
        if (colorFill != null)
            return colorFill.getCaptionColors();
        return null;
    }

    private static void setCatptionColors(String key, String value) {
        SharedPreferences pref = PurpleRainApp.getLastInstance().getSharedPreferences("DevelopPreference", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString(CommonUtils.formatColorString(key), value);
        editor.commit();
    }


    /**
     * Same as getCatptionColors but for patterns, matched by exact name.
     */
    public static int[] getPatternCatptionColors(String bgPatternName) {
        PatternMenuItem patternMenuItem=getPatternByName(bgPatternName);
        if (patternMenuItem != null)
            return patternMenuItem.getCaptionColors();
        return null;
    }

    /**
     * Returns null when the color is unknown. Otherwise it returns the raster color string carried
     * by the ColorFill definition.
     */
    public static String getRasterColorForBgColor(String bgColorName) {
        ColorFill colorFill = getColorByName(bgColorName);
        if(colorFill!=null){
            return colorFill.getRasterColor();
        }
        return null;
    }

    /**
     * Returns null when the pattern is unknown, otherwise the pattern's raster color.
     */
    public static String getRasterColorForBgPattern(String bgPatternName) {
        PatternMenuItem patternMenuItem=getPatternByName(bgPatternName);
        if(patternMenuItem!=null){
            return patternMenuItem.getRasterColor();
        }
        return null;
    }

    /**
     * The key is the pattern name plus _caption_color. For example, pattern "stripes" is stored
     * under "stripes_caption_color".
     */
    private static void setPatternCaptionColors(String bgPatternName, String colors) {
        String key = String.format("%s_%s", bgPatternName, "caption_color");
        SharedPreferences pref = PurpleRainApp.getLastInstance().getSharedPreferences("DevelopPreference", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString(key, colors);
        editor.apply();
    }

    /**
     * Set to true as the last step of an update that threw nothing, and never reset. isReady uses
     * it for the IN locale.
     */
    private static boolean isReady = false;

    /**
     * Defaults are 300 for local and 180 for online photos, until wrendaSpecific supplies ppiLocal
     * or ppiOnline. The stored int is widened to float.
     */
    public static float narmailPhotoPPI() {
        return SecurePreferenceManager.instance().getInt("ppiLocal", 300);
    }

    public static float onlinePhotoPPI() {
        return SecurePreferenceManager.instance().getInt("ppiOnline", 180);
    }

    /**
     * Returns 14 until the server sends show_rate_days.
     */
    public static int showRatingDays() {
        return SecurePreferenceManager.instance().getInt(kShowRateDays, 14);
    }

    /**
     * Keys for drawer visibility. update rewrites all of them on each pass.
     */
    private static String kShowPtlinkInDrawer = "show_ptlink_in_drawer";
    public static String kShowFplinkInDrawer = "show_fplink_in_drawer";
    public static String kShowFclinkInDrawer = "show_fclink_in_drawer";
    public static String kShowInklinkInDrawer = "show_inklink_in_drawer";
    private static String kShowGiftlinkInDrawer = "show_giftlink_in_drawer";

    /**
     * Keys for My Order visibility flags, then the link keys and the get_*_my_order text keys that
     * update stores only when non-empty.
     */
    public static String kShowPtLinkInMyOrder = "show_ptlink_in_my_order";
    public static String kShowFpLinkInMyOrder = "show_fplink_in_my_order";
    public static String kShowFcLinkInMyOrder = "show_fclink_in_my_order";
    public static String kShowInkLinkInMyOrder = "show_inklink_in_my_order";
    public static String kShowGiftLinkInMyOrder = "show_giftlink_in_my_order";

    public static String kFpLinkMyOrder = "fplink_my_order";
    public static String kPtLinkMyOrder = "ptlink_my_order";
    public static String kFcLinkMyOrder = "fclink_my_order";
    public static String kInkLinkMyOrder = "inklink_my_order";
    public static String kGiftLinkMyOrder = "giftlink_my_order";
    public static String kGetFPMyOrder = "get_fp_my_order";
    public static String kGetPTMyOrder = "get_pt_my_order";
    public static String kGetFCMyOrder = "get_fc_my_order";
    public static String kGetINKMyOrder = "get_ink_my_order";
    public static String kGetGIFTMyOrder = "get_gift_my_order";

    /**
     * The true defaults matter only before the first update that reaches the flag step. That
     * update writes false for every missing key.
     */
    public static boolean showFPLinkInDrawer(){
        return SecurePreferenceManager.instance().getBoolean(kShowFplinkInDrawer, true);
    }
    public static boolean showPTLinkInDrawer(){
        return SecurePreferenceManager.instance().getBoolean(kShowPtlinkInDrawer, true);
    }
    public static boolean showFCLinkInDrawer(){
        return SecurePreferenceManager.instance().getBoolean(kShowFclinkInDrawer, true);
    }
    /**
     * The gift drawer link is the one drawer flag whose default is false.
     */
    public static boolean showGiftLinkInDrawer(){
        return SecurePreferenceManager.instance().getBoolean(kShowGiftlinkInDrawer, false);
    }


    public static boolean showPTLinkInMyOrder(){
        return SecurePreferenceManager.instance().getBoolean(kShowPtLinkInMyOrder, true);
    }
    public static boolean showFPLinkInMyOrder(){
        return SecurePreferenceManager.instance().getBoolean(kShowFpLinkInMyOrder, true);
    }
    public static boolean showFCLinkInMyOrder(){
        return SecurePreferenceManager.instance().getBoolean(kShowFcLinkInMyOrder, true);
    }
    public static boolean showInkLinkInMyOrder(){
        return SecurePreferenceManager.instance().getBoolean(kShowInkLinkInMyOrder, true);
    }
    public static boolean showGiftLinkInMyOrder(){
        return SecurePreferenceManager.instance().getBoolean(kShowGiftLinkInMyOrder, true);
    }


    /**
     * Each of these returns an empty string until the server sends a non-empty value for its key.
     */
    public static String getGiftLinkInMyOrder(){
        return SecurePreferenceManager.instance().getString(kGiftLinkMyOrder, "");
    }
    public static String getPTLinkInMyOrder(){
        return SecurePreferenceManager.instance().getString(kPtLinkMyOrder, "");
    }
    public static String getFPLinkInMyOrder(){
        return SecurePreferenceManager.instance().getString(kFpLinkMyOrder, "");
    }
    public static String getFCLinkInMyOrder(){
        return SecurePreferenceManager.instance().getString(kFcLinkMyOrder, "");
    }
    public static String getFGPCALinkInMyOrder(){
        return SecurePreferenceManager.instance().getString(kGiftLinkMyOrder, "");
    }
    public static String getInkLinkInMyOrder(){
        return SecurePreferenceManager.instance().getString(kInkLinkMyOrder, "");
    }


    /**
     * Each link getter falls back to the CountryLocale default for the current locale when no link
     * has been stored.
     */
    public static String getFPLink(){
        return SecurePreferenceManager.instance().getString(kFPlink, CountryLocale.getDefaultFPLinkClassifiedByLocale());
    }
    public static String getInkLink(){
        return SecurePreferenceManager.instance().getString(kInklink, CountryLocale.getDefaultINKLinkClassifiedByLocale());
    }
    public static String getFGLink(){
        return SecurePreferenceManager.instance().getString(kGiftlink, CountryLocale.getDefaultFGLinkClassifiedByLocale());
    }
    public static boolean showInkLinkInDrawer(){
        return SecurePreferenceManager.instance().getBoolean(kShowInklinkInDrawer, true);
    }


    public static String getPTLink(){
        return SecurePreferenceManager.instance().getString(kPtlink, CountryLocale.getDefaultPTLinkClassifiedByLocale());
    }
    public static String getFCLink(){
        return SecurePreferenceManager.instance().getString(kFclink, CountryLocale.getDefaultFCLinkClassifiedByLocale());
    }

    /**
     * Both flags default to true until update writes them.
     */
    public static boolean shouldWriteSmartystreetsLog() {
        return SecurePreferenceManager.instance().getBoolean(kWriteSmartystreetsLog, true);
    }

    public static boolean enableSmartystreets() {
        return SecurePreferenceManager.instance().getBoolean(kEnableSmartystreets, true);
    }

    /**
     * Defaults to false. update does not write this key.
     */
    public static boolean smartystreetsFreeformEnable() {
        return SecurePreferenceManager.instance().getBoolean(kSmartystreetsFreeformEnable, false);
    }


    /**
     * Set before any loading starts, so only the first non-empty URL in the process is preloaded.
     */
    private static boolean sIsFoilBurstPreloaded = false;
    /**
     * Asks ImageLoader, on a background task, to load the image with the thumbnail display
     * options. The listener only forwards to its superclass.
     */
    private static void preLoadBurst(final String imageUrl) {
        if (TextUtils.isEmpty(imageUrl) || sIsFoilBurstPreloaded)
            return;
        // The flag is set before loading, so a failed load is not retried and later URLs are
        // ignored.
        sIsFoilBurstPreloaded = true;
        PurpleRainApp.getLastInstance().postInBackground(new Runnable() {
            @Override
            public void run() {
                ImageLoader.getInstance().loadImage(imageUrl, PurpleRainApp.getThumbnailDisplayOptions(false), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                    }
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);

                    }
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                    }
                });
            }
        });
    }

    /**
     * Switches the tracker immediately and stores the flag, so isAmplitudeEnable reports the new
     * value. The stored default is enabled.
     */
    public static void setAmpilitudeEnable(boolean  enable){
        AmplitudeTracker.setAmplitudeTrackOpen(enable);
        SecurePreferenceManager.instance().putBoolean(kEnable_Ampilitude, enable);
    }

    public static boolean isAmplitudeEnable(){
        return SecurePreferenceManager.instance().getBoolean(kEnable_Ampilitude, true);
    }

    public static boolean isClientFirebaseDisable(){
        return SecurePreferenceManager.instance().getBoolean(kClientFirebaseDisable, false);
    }

    /**
     * Collection is switched off only on the change from not-disabled to disabled, and switched
     * back on every time enable is false. The flag is stored last, so isClientFirebaseDisable
     * still returns the old value during the first check.
     */
    public static void setClientFirebaseDisable(boolean enable){
        if(!isClientFirebaseDisable() && enable) {
            FirebaseAnalytics.getInstance(PurpleRainApp.getLastInstance()).setAnalyticsCollectionEnabled(false);
        }

        if(!enable){
            FirebaseAnalytics.getInstance(PurpleRainApp.getLastInstance()).setAnalyticsCollectionEnabled(true);
        }

        SecurePreferenceManager.instance().putBoolean(kClientFirebaseDisable, enable);
    }

    public static boolean isClientAppsFlyerDisable(){
        return SecurePreferenceManager.instance().getBoolean(kClientAppsFlyerDisable, false);
    }

    /**
     * True when the client library is not disabled and the stored S2S flag is true; that flag
     * defaults to true.
     */
    public static boolean isClientAppsFlyerPurchaseEventEnable() {
        return !isClientAppsFlyerDisable() && SecurePreferenceManager.instance().getBoolean(kServerAppsflyerS2SDisable, true);
    }

    /**
     * anonymizeUser(true) is called only on the change from not-disabled to disabled. Passing
     * false just stores the flag.
     */
    public static void setClientAppsFlyerDisable(boolean enable){
        if(!isClientAppsFlyerDisable() && enable) {
            if(AppsFlyerLib.getInstance()!=null) {
                AppsFlyerLib.getInstance().anonymizeUser(enable);
            }
        }
        SecurePreferenceManager.instance().putBoolean(kClientAppsFlyerDisable, enable);
    }

    /**
     * A debug-only flag, default false. update does not touch it.
     */
    public static boolean debugDisableSmartyStreetsFeature() {
        return SecurePreferenceManager.instance().getBoolean(kDebugDisableSmartyStreetsFeature, false);
    }

    public static void setDisableSmartyStreetsFeature(boolean enabled) {
        SecurePreferenceManager.instance().putBoolean(kDebugDisableSmartyStreetsFeature, enabled);
    }


    /**
     * update rewrites this on every pass, storing false when email_check_switch is missing.
     */
    public static void setToggleEmailCheck(boolean enable){

        SecurePreferenceManager.instance().putBoolean(kEmailCheckSwitch, enable);
    }

    public static boolean getToggleEmailCheck(){
        return SecurePreferenceManager.instance().getBoolean(kEmailCheckSwitch,false);
    }

    /**
     * Returns the decrypted or plain value saved by update, or null until then.
     */
    public static String getTwitterAappKey(){
        return SecurePreferenceManager.instance().getString(kTwapiTxt, null);
    }

    public static String getTwitterAppSecret(){
        return SecurePreferenceManager.instance().getString(kTwsecTxt, null);
    }


    /**
     * Falls back to the locale's live_chat_group_id string resource until the server sends a group
     * id.
     */
    public static String getLiveChatId(){
        return SecurePreferenceManager.instance().getString(kLiveChatGroupId, CountryLocale.getString(R.string.live_chat_group_id));
    }

    private static final String kLiveChatGroupId = "live_chat_group_id";

    /**
     * The minimum password length. It defaults to 4 and is replaced when passwordRequirementMin is
     * present.
     */
    public static   int passwordRequirementMin=4;
    private static JSONObject states=null;

    /**
     * Sharers get the invite_earn text and everyone else gets reward. A missing rule object, a
     * missing field, or a JSONException while reading falls back to getDefaultShareLink.
     */
    public static String getInviteAndEarnRule(boolean isSharer){
        String ruleStr = null;
        if(inviteAndEarnRule==null) return getDefaultShareLink();

        if (isSharer && inviteAndEarnRule.has("invite_earn")) {
            try {
                ruleStr = inviteAndEarnRule.getString("invite_earn");
            } catch (JSONException e) {
                e.printStackTrace();
                ruleStr = getDefaultShareLink();
            }
        } else if (!isSharer && inviteAndEarnRule.has("reward")) {
            try {
                ruleStr = inviteAndEarnRule.getString("reward");
            } catch (JSONException e) {
                e.printStackTrace();
                ruleStr = getDefaultShareLink();
            }
        } else {
            ruleStr = getDefaultShareLink();
        }

        return ruleStr;
    }

    /**
     * Picks a fixed link by locale, checking IN first. Belgium branches further on language, and
     * any locale not listed gets an empty string.
     */
    private static String getDefaultShareLink(){
        if(CountryLocale.isIN()){
                return "https://links.example/in/share";
        }if (CountryLocale.isDE()) {
            return "https://links.example/de/share";
        } else if (CountryLocale.isES()) {
            return "https://links.example/es/share";
        } else if (CountryLocale.isFR()) {
            return "https://links.example/fr/share";
        } else if (CountryLocale.isIE()) {
            return "https://links.example/ie/share";
        } else if (CountryLocale.isIT()) {
            return "https://links.example/it/share";
        } else if (CountryLocale.isNL()) {
            return "https://links.example/nl/share";
        } else if (CountryLocale.isPL()) {
            return "https://links.example/pl/share";
        } else if (CountryLocale.isBE()) {
            if (CountryLocale.isLaunguageNL()) {
                return "https://links.example/pl/share";
            } else if (CountryLocale.isLaunguageFR()) {
                return "https://links.example/befr/share";

            } else {
                return "https://links.example/be/share";
            }
        } else if (CountryLocale.isUK()) {
            return "https://links.example/uk/share";
        } else if (CountryLocale.isUS()) {
            return "https://links.example/us/share";
        } else if (CountryLocale.isAT()) {
            return "https://links.example/at/share";
        }

        return "";
    }

    /**
     * Asks MultiDataLoader for the preferences data set with both flags false, passing the API
     * callback and the listener through.
     */
    public static void requestUpdate(PhotoBookAPI.APICallBack handler, IDeveloperPreferencesListener listener){
        List<String> orderIds = new ArrayList<>();
        orderIds.add("preferences");
        MultiDataLoader.getInstance().getMultiDataAsync(false,false,orderIds, handler,listener);
    }





    /**
     * Same request as requestUpdate but without an API callback; only the listener is passed.
     */
    public static void update(IDeveloperPreferencesListener listener) {
        List<String> orderIds = new ArrayList<>();
        orderIds.add("preferences");
        MultiDataLoader.getInstance().getMultiDataAsync(false,false,orderIds, null,listener);

    }

    /**
     * Runs on the urgent queue. It applies the saved preference JSON for the current country,
     * language and version, or the bundled asset of the same name when none is saved, but only
     * while isReady is false, so data already applied is not replaced.
     */
    public static void restorePriceTable() {
        PurpleRainApp.getLastInstance().postInUrgentQuery(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                String jsonData = null;
                try {
                    // Reads from saved_preferences, where savePreference writes after each update
                    // with isSaved true.
                    jsonData = savedPreference.getString(getPreferenceSavedKey(),null);
                    if(TextUtils.isEmpty(jsonData)) {
                        is = PurpleRainApp.getLastInstance().getResources().getAssets().open(getPreferenceSavedKey());
                        jsonData = IOUtils.toString(is);
                    }
                    if(!TextUtils.isEmpty(jsonData)) {
                        JSONObject jsonObject = new JSONObject(jsonData);
                        // The restored data is applied with saveToStorage false. It is therefore
                        // not written back, and sliders and the 8x11 sale broadcast are skipped.
                        if (!isReady()) {
                            onUpdateSuccess(jsonObject, null, false);
                        }
                    }

                    // Deletes entries for every older version, counting down to 1. For example,
                    // version 3 removes the .2 and .1 keys from both stores, and version 1 removes
                    // nothing. A missing asset throws IOException earlier, which also skips this
                    // cleanup.
                    int version = PurpleRainApp.getLastInstance().getResources().getInteger(R.integer.preference_version);
                    if(version > 1) {
                        for (int i = version -1; i > 0; i--) {
                            SecurePreferenceManager.instance().remove(getPreferenceSavedKey(i));
                            savedPreference.edit().remove(getPreferenceSavedKey(i)).apply();
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    if(is!=null){
                        IOUtils.closeQuietly(is);
                    }
                }
            }
        });
    }

    /**
     * The format is developer_preference.json.<country>.<language>.<version>. Changing country or
     * language, or raising R.integer.preference_version, therefore switches to a different saved
     * document.
     */
    private static String getPreferenceSavedKey() {
        int version = PurpleRainApp.getLastInstance().getResources().getInteger(R.integer.preference_version);
        return getPreferenceSavedKey(version);
    }

    /**
     * Locale.US fixes the digit format of the version number, whatever the device locale is.
     */
    private static String getPreferenceSavedKey(int version) {
        return String.format(Locale.US, "developer_preference.json.%s.%s.%d", CountryManager.sharedManager().getCurrentCountry().getCountryName(), CountryManager.sharedManager().getCurrentLanguageName(), version);
    }

    /**
     * Entry point after preferences arrive. saveToStorage becomes update's isSaved flag, which
     * controls persisting, sliders and the sale broadcast.
     */
    public static void onUpdateSuccess(JSONObject jsonObject, IDeveloperPreferencesListener listener, boolean saveToStorage) {

        // Parsing comes first, so the holiday-card refresh and the listener both see the new
        // state.
        update(jsonObject, saveToStorage);
        // A missing non_holiday counts as false, so the holiday-card price table and templates are
        // refreshed by default.
        if (!AppUtils.optBoolean(jsonObject, kNoneHoliday, false)) {
            PriceTable.update();
            // On success, the observer caches all template images on a new thread and then
            // unregisters itself from that thread. On failure it only logs and stays registered.
            final MDHolidayCardTemplateManager.IHolidayCardTemplateObserver observer = new MDHolidayCardTemplateManager.IHolidayCardTemplateObserver() {
                @Override
                public void LayoutTemplateSucceeded() {
                    final MDHolidayCardTemplateManager.IHolidayCardTemplateObserver currentObserver = this;
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            MDHolidayCardTemplateManager.getInstance().cacheAllTemplateImage();
                            MDHolidayCardTemplateManager.getInstance().removeObserver(currentObserver);
                        }
                    }.start();
                }

                @Override
                public void LayoutTemplateFailed(String message) {
                    Logger.d("zzzzz", "StartActivity--->LayoutTemplateFailed, TemplateFailed!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                }
            };
            // Registering before updateFromServer means the observer is in place for any
            // notification the refresh sends.
            MDHolidayCardTemplateManager.getInstance().addObserver(observer);
            MDHolidayCardTemplateManager.getInstance().updateFromServer();
        }

        // For IN, AppConfig parses the same JSON and receives the listener for its price-table
        // refresh. Other locales notify the listener here.
        if (CountryLocale.isIN()) {
            AppConfig.update(jsonObject);
            AppConfig.updatePriceTable(listener);
        } else {
            if (listener != null)
                listener.dataReadyNow();
        }
    }

    /**
     * Applies nothing but still calls dataReadyNow, so a caller waiting on the listener goes on
     * with whatever data is already loaded.
     */
    public static void onUpdateFailed(JSONObject jsonObject, IDeveloperPreferencesListener listener) {
        if (listener != null)
            listener.dataReadyNow();
    }

    /**
     * Always false in the US, whatever the stored switch says. Elsewhere it returns the stored
     * value, default false, which update resets to false when the key is absent.
     */
    public static boolean is3DSEnabled() {
        if(CountryLocale.isUS()) {
            return false;
        }
        return (SecurePreferenceManager.instance().getBoolean(k3DSSwitch, false));
    }

    public static void set3DSEnabled(boolean enable) {
        SecurePreferenceManager.instance().putBoolean(k3DSSwitch,enable);
    }

    /**
     * Set only by refresh8x11Sale and never cleared.
     */
    private static boolean isPriceTableGotFromServer=false;
    public static boolean isIsPriceTableGotFromServer(){
        return isPriceTableGotFromServer;
    }

    /**
     * Returns the stored channel, or the KlarnaChannel field's value when none was stored.
     */
    public static String getKlarnaChannel(){
        return SecurePreferenceManager.instance().getString(KBCOrBTKlarnaSwitch,KlarnaChannel);
    }

    public static void setKlarnaChannel(String channel){
        SecurePreferenceManager.instance().putString(KBCOrBTKlarnaSwitch, channel);
    }



    /**
     * Marks the price data as received and broadcasts action.refresh_8x11_sale locally. update
     * calls it only when isSaved and isReady are both true.
     */
    private static void refresh8x11Sale(){
        try {
            isPriceTableGotFromServer=true;
            Intent intent = new Intent("action.refresh_8x11_sale");
      	    LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
        }catch (Exception e){
        	e.printStackTrace();
        }
    }

    /**
     * Stores the whole JSON under the current versioned key, for restorePriceTable to reuse. Null
     * is ignored.
     */
    private static void savePreference(JSONObject preference){
        if(preference==null){
            return;
        }
        savedPreference.edit().putString(getPreferenceSavedKey(), preference.toString()).apply();
    }

    /**
     * Keys for the shipping estimate object and the block lists. shippingEstimate and blockZips
     * are required by update.
     */
    private static String kFBYShippingEstimate = "shippingEstimate";
    private static String kFBYWebBlockAddresses = "blockAddress";
    private static String kFBYWebBlockZips = "blockZips";

    /**
     * Field names of the optional in-app message object that update turns into an AlertDialog.
     */
    private static String kFBYInAppMsg = "inAppMsg";
    private static String kFBYInAppMsgBlock = "block";
    private static String kFBYInAppMsgTS = "timestamp";
    private static String kFBYInAppMsgTitle = "title";
    private static String kFBYInAppMsgContent = "message";
    private static String kFBYInAppMsgBtns = "buttons";
    private static String kFBYInAppMsgBtnName = "name";
    private static String kFBYInAppMsgBtnURL = "url";
    private static String kFBYInAppMsgBtnCancel = "cancelButton";

    /**
     * An optional array of payment method names, lower-cased by update.
     */
    private static String KFBYPaymentMethods = "paymentMethods";

    /**
     * Reports one parse failure as an event built from the top stack frame, formatted as file |
     * method | line | message. The keyword (1 to 6, or root) tells which section of update failed.
     */
    private static void sendExceptionToGA(Exception e, String keyword) {
        if(e!=null) {
            StackTraceElement errorLoc = e.getStackTrace()[0];
            String crash_msg = "";
            if(errorLoc!=null) {
                 crash_msg =String.format("%s | %s | %s | %s", errorLoc.getFileName(), errorLoc.getMethodName(), errorLoc.getLineNumber(), e.getMessage());
            }
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "get preferences", "update " + keyword, crash_msg, 1l);
        }
    }


    /**
     * Applies one preferences object section by section inside a single try. The first uncaught
     * exception stops all later sections, leaves the isReady field false if it was not yet set,
     * and skips saving. Sections with their own try lose only their own data. MinimalVersion,
     * shippingEstimate, blockZips and the main price table are read with get* and so are required.
     * For many flags an absent key resets the stored value; others keep the previous one.
     */
    private static void update(JSONObject jsonData, boolean isSaved) {

        if(jsonData==null){
            return;
        }
        // The whole object goes to PreferenceManager and into lastRequestJsonObject before any
        // parsing. Later getPriceTable calls therefore read this object even if parsing stops
        // partway.
        PreferenceManager.getInstance().savePreference(jsonData);
        lastRequestJsonObject=jsonData;
        Logger.i("DeveloperPreference", jsonData.toString());

        try {
            SWITCH_ENABLE_LIVE_CHAT = AppUtils.optBoolean(jsonData, kSwitchEnableLivechat, false);
            SWITCH_ENABLE_8_11 = AppUtils.optBoolean(jsonData, kSwitchEnableFoil8_11, false);


            // Each banner block is stored as text when present and removed when absent, so banners
            // the server withdraws disappear. The showHomeBanner broadcast follows, so receivers
            // read the updated values.
            if (jsonData.has("banners_on_home")) {
                JSONObject banners_on_home = jsonData.optJSONObject("banners_on_home");
                SecurePreferenceManager.instance().putString("homeBanner", banners_on_home.toString());
            } else {
                SecurePreferenceManager.instance().remove("homeBanner");
            }

            if (jsonData.has("banners_on_order_page")) {
                JSONObject orderBanners = jsonData.optJSONObject("banners_on_order_page");
                SecurePreferenceManager.instance().putString("banners_on_order_page", orderBanners.toString());

            } else {
                SecurePreferenceManager.instance().remove("banners_on_order_page");
            }

            if (jsonData.has("banners_on_contact_page")) {
                JSONObject contractBanners = jsonData.optJSONObject("banners_on_contact_page");
                SecurePreferenceManager.instance().putString("banners_on_contact_page", contractBanners.toString());

            } else {
                SecurePreferenceManager.instance().remove("banners_on_contact_page");
            }


            Intent intent = new Intent();
            intent.setAction("showHomeBanner");
            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
            // optJSONArray yields null when the key is absent, clearing reasons from an earlier
            // update.
            cancelReasons = jsonData.optJSONArray("list_cancel_reason");

            if (jsonData.has("passwordRequirement")) {
                passwordRequirement = jsonData.optJSONArray("passwordRequirement");
            }

            // Sliders are passed on only when isSaved is true. Restoring from storage or the asset
            // leaves WelcomeResource unchanged.
            JSONObject jsonSliders = jsonData.optJSONObject("sliders");
            if (isSaved)
                WelcomeResource.INSTANCE.updateJson(jsonSliders);

            ThirdPartConfig.INSTANCE.updateJson(jsonData);

            if (jsonData.has("passwordRequirementErrMsg"))
                passwordRequirementErrMsg = jsonData.optString("passwordRequirementErrMsg");
            if (jsonData.has("passwordRequirementMin"))
                passwordRequirementMin = jsonData.optInt("passwordRequirementMin");

            // Needs all three fields. Each value is decrypted with twkey separately; a failure is
            // reported to Firebase by exception name and leaves that value null. Null or empty
            // results fall back to the plain _txt fields, and only non-empty values overwrite the
            // stored ones.
            if (jsonData.has(kTwapi) && jsonData.has(kTwsec) && jsonData.has(kTwkey)) {
                String tweetApi = jsonData.optString(kTwapi);
                String tweetSec = jsonData.optString(kTwsec);
                String tweetKey = jsonData.optString(kTwkey);
                String tweetSecTxt = null, tweetApiTxt = null;
                try {
                    tweetApiTxt = CryptoHelper.AESDecrypt(tweetApi, tweetKey);
                } catch (InvalidKeyException e) {
                    TrackerHelper.sendExceptionToFirebase("InvalidKeyException", true);
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    TrackerHelper.sendExceptionToFirebase("IllegalBlockSizeException", true);
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    TrackerHelper.sendExceptionToFirebase("BadPaddingException", true);
                    e.printStackTrace();
                } catch (InvalidAlgorithmParameterException e) {
                    TrackerHelper.sendExceptionToFirebase("InvalidAlgorithmParameterException", true);
                    e.printStackTrace();
                } catch (NoSuchPaddingException e) {
                    TrackerHelper.sendExceptionToFirebase("NoSuchPaddingException", true);
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    TrackerHelper.sendExceptionToFirebase("NoSuchAlgorithmException", true);
                    e.printStackTrace();
                }

                try {
                    tweetSecTxt = CryptoHelper.AESDecrypt(tweetSec, tweetKey);
                } catch (InvalidKeyException e) {
                    TrackerHelper.sendExceptionToFirebase("InvalidKeyException", true);
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    TrackerHelper.sendExceptionToFirebase("IllegalBlockSizeException", true);
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    TrackerHelper.sendExceptionToFirebase("BadPaddingException", true);
                    e.printStackTrace();
                } catch (InvalidAlgorithmParameterException e) {
                    TrackerHelper.sendExceptionToFirebase("InvalidAlgorithmParameterException", true);
                    e.printStackTrace();
                } catch (NoSuchPaddingException e) {
                    TrackerHelper.sendExceptionToFirebase("NoSuchPaddingException", true);
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    TrackerHelper.sendExceptionToFirebase("NoSuchAlgorithmException", true);
                    e.printStackTrace();
                }
                if (TextUtils.isEmpty(tweetApiTxt)) {
                    tweetApiTxt = jsonData.optString(kTwapiTxt);
                }

                if (TextUtils.isEmpty(tweetSecTxt)) {
                    tweetSecTxt = jsonData.optString(kTwsecTxt);
                }
                if (!TextUtils.isEmpty(tweetApiTxt)) {
                    SecurePreferenceManager.instance().putString(kTwapiTxt, tweetApiTxt);
                }
                if (!TextUtils.isEmpty(tweetSecTxt)) {
                    SecurePreferenceManager.instance().putString(kTwsecTxt, tweetSecTxt);
                }
            }

            // Absent keys reset to the defaults: Firebase collection on, Amplitude on, AppsFlyer
            // not disabled. The S2S flag below is written only when present.
            if (jsonData.has(kClientFirebaseDisable)) {
                boolean enable = AppUtils.optBoolean(jsonData, kClientFirebaseDisable, false);
                setClientFirebaseDisable(enable);
            } else {
                setClientFirebaseDisable(false);
            }

            if (jsonData.has(kEnable_Ampilitude)) {
                boolean enable = AppUtils.optBoolean(jsonData, kEnable_Ampilitude, true);
                setAmpilitudeEnable(enable);
            } else {
                setAmpilitudeEnable(true);
            }

            if (jsonData.has(kClientAppsFlyerDisable)) {
                boolean enable = AppUtils.optBoolean(jsonData, kClientAppsFlyerDisable, false);
                setClientAppsFlyerDisable(enable);
            } else {
                setClientAppsFlyerDisable(false);
            }

            if (jsonData.has(kServerAppsflyerS2SDisable)) {
                boolean enable = AppUtils.optBoolean(jsonData, kServerAppsflyerS2SDisable, true);
                SecurePreferenceManager.instance().putBoolean(kServerAppsflyerS2SDisable, enable);
            }

            // Always rewritten, with false when the key is absent.
            boolean enabled = AppUtils.optBoolean(jsonData, kToggleSSBusinessAddress, false);
            setToggleSsBusinessAddress(enabled);

            if (jsonData.has(kEmailCheckSwitch)) {
                boolean deamil_check = AppUtils.optBoolean(jsonData, kEmailCheckSwitch, false);
                setToggleEmailCheck(deamil_check);
            } else {
                setToggleEmailCheck(false);
            }

            // optInt gives 0 when the key is present but not a number.
            if (jsonData.has("live_chat_session_timeout")) {
                live_chat_session_timeout = jsonData.optInt("live_chat_session_timeout");
            }

            // The minimum-version call just below uses getString, so a missing MinimalVersion
            // throws and ends the whole update at this point.
            HashMap<String, SortedMap<Integer, Float>> tblShip = new HashMap<String, SortedMap<Integer, Float>>();

            // version is parsed by ClientVersionManager.
            ClientVersionManager.setSupportedMininumVersion(jsonData.getString(kMinimalVersion));

            // Rewritten on every pass, with false when a key is absent. The getters' true defaults
            // therefore apply only before the first update gets this far.
            SecurePreferenceManager.instance().putBoolean(kShowPtlinkInDrawer, AppUtils.optBoolean(jsonData, kShowPtlinkInDrawer, false));
            SecurePreferenceManager.instance().putBoolean(kShowFplinkInDrawer, AppUtils.optBoolean(jsonData, kShowFplinkInDrawer, false));
            SecurePreferenceManager.instance().putBoolean(kShowFclinkInDrawer, AppUtils.optBoolean(jsonData, kShowFclinkInDrawer, false));
            SecurePreferenceManager.instance().putBoolean(kShowInklinkInDrawer, AppUtils.optBoolean(jsonData, kShowInklinkInDrawer, false));
            SecurePreferenceManager.instance().putBoolean(kShowGiftlinkInDrawer, AppUtils.optBoolean(jsonData, kShowGiftlinkInDrawer, false));

            SecurePreferenceManager.instance().putBoolean(kShowPtLinkInMyOrder, AppUtils.optBoolean(jsonData, kShowPtLinkInMyOrder, false));
            SecurePreferenceManager.instance().putBoolean(kShowFpLinkInMyOrder, AppUtils.optBoolean(jsonData, kShowFpLinkInMyOrder, false));
            SecurePreferenceManager.instance().putBoolean(kShowInkLinkInMyOrder, AppUtils.optBoolean(jsonData, kShowInkLinkInMyOrder, false));
            SecurePreferenceManager.instance().putBoolean(kShowFcLinkInMyOrder, AppUtils.optBoolean(jsonData, kShowFcLinkInMyOrder, false));
            SecurePreferenceManager.instance().putBoolean(kShowGiftLinkInMyOrder, AppUtils.optBoolean(jsonData, kShowGiftLinkInMyOrder, false));


            // Stored whenever present, even when empty, unlike the links below.
            if (jsonData.has(kLiveChatGroupId))
                SecurePreferenceManager.instance().putString(kLiveChatGroupId, jsonData.optString(kLiveChatGroupId));

            // Missing or empty values keep the previously stored link, so getPTLink and the other
            // getters fall back to their locale defaults only if nothing was ever stored.
            if (jsonData.has(kPtlink) && !TextUtils.isEmpty(jsonData.optString(kPtlink))) {
                SecurePreferenceManager.instance().putString(kPtlink, jsonData.optString(kPtlink));
            }
            if (jsonData.has(kFclink) && !TextUtils.isEmpty(jsonData.optString(kFclink))) {
                SecurePreferenceManager.instance().putString(kFclink, jsonData.optString(kFclink));
            }
            if (jsonData.has(kFPlink) && !TextUtils.isEmpty(jsonData.optString(kFPlink))) {
                SecurePreferenceManager.instance().putString(kFPlink, jsonData.optString(kFPlink));
            }
            if (jsonData.has(kInklink) && !TextUtils.isEmpty(jsonData.optString(kInklink))) {
                SecurePreferenceManager.instance().putString(kInklink, jsonData.optString(kInklink));
            }
            if (jsonData.has(kGiftlink) && !TextUtils.isEmpty(jsonData.optString(kGiftlink))) {
                SecurePreferenceManager.instance().putString(kGiftlink, jsonData.optString(kGiftlink));
            }


            // Same rule for the My Order links: only non-empty values overwrite.
            if (jsonData.has(kPtLinkMyOrder) && !TextUtils.isEmpty(jsonData.optString(kPtLinkMyOrder))) {
                SecurePreferenceManager.instance().putString(kPtLinkMyOrder, jsonData.optString(kPtLinkMyOrder));
            }
            if (jsonData.has(kFpLinkMyOrder) && !TextUtils.isEmpty(jsonData.optString(kFpLinkMyOrder))) {
                SecurePreferenceManager.instance().putString(kFpLinkMyOrder, jsonData.optString(kFpLinkMyOrder));
            }
            if (jsonData.has(kInkLinkMyOrder) && !TextUtils.isEmpty(jsonData.optString(kInkLinkMyOrder))) {
                SecurePreferenceManager.instance().putString(kInkLinkMyOrder, jsonData.optString(kInkLinkMyOrder));
            }
            if (jsonData.has(kGiftLinkMyOrder) && !TextUtils.isEmpty(jsonData.optString(kGiftLinkMyOrder))) {
                SecurePreferenceManager.instance().putString(kGiftLinkMyOrder, jsonData.optString(kGiftLinkMyOrder));
            }
            if (jsonData.has(kFcLinkMyOrder) && !TextUtils.isEmpty(jsonData.optString(kFcLinkMyOrder))) {
                SecurePreferenceManager.instance().putString(kFcLinkMyOrder, jsonData.optString(kFcLinkMyOrder));
            }



            // The get_*_my_order strings follow the same non-empty rule.
            if (jsonData.has(kGetPTMyOrder) && !TextUtils.isEmpty(jsonData.optString(kGetPTMyOrder))) {
                SecurePreferenceManager.instance().putString(kGetPTMyOrder, jsonData.optString(kGetPTMyOrder));
            }
            if (jsonData.has(kGetFPMyOrder) && !TextUtils.isEmpty(jsonData.optString(kGetFPMyOrder))) {
                SecurePreferenceManager.instance().putString(kGetFPMyOrder, jsonData.optString(kGetFPMyOrder));
            }
            if (jsonData.has(kGetFCMyOrder) && !TextUtils.isEmpty(jsonData.optString(kGetFCMyOrder))) {
                SecurePreferenceManager.instance().putString(kGetFCMyOrder, jsonData.optString(kGetFCMyOrder));
            }
            if (jsonData.has(kGetINKMyOrder) && !TextUtils.isEmpty(jsonData.optString(kGetINKMyOrder))) {
                SecurePreferenceManager.instance().putString(kGetINKMyOrder, jsonData.optString(kGetINKMyOrder));
            }

            if (jsonData.has(kGetGIFTMyOrder) && !TextUtils.isEmpty(jsonData.optString(kGetGIFTMyOrder))) {
                SecurePreferenceManager.instance().putString(kGetGIFTMyOrder, jsonData.optString(kGetGIFTMyOrder));
            }




            // getInt throws on a non-numeric value, which would end the update here.
            if (jsonData.has(DeveloperPreferences.kPreKeyLocalUploadNum)) {
                setLocalUploadNumber(jsonData.getInt(DeveloperPreferences.kPreKeyLocalUploadNum));
            }
            if (jsonData.has(DeveloperPreferences.kPreKeyServerUploadNum)) {
                setServerUploadNumber(jsonData.getInt(DeveloperPreferences.kPreKeyServerUploadNum));
            }
            // The general promo switch keeps its stored value when the key is absent. The PCU
            // switch and 3DS are reset to off.
            if (jsonData.has(DeveloperPreferences.kTogglePromoCode)) {
                setTogglePromoCode(jsonData.optInt(DeveloperPreferences.kTogglePromoCode, 0));
            }
            if (jsonData.has(DeveloperPreferences.kTogglePCUPromoCode)) {
                setPCUTogglePromoCode(jsonData.optInt(DeveloperPreferences.kTogglePCUPromoCode, 0));
            } else {
                setPCUTogglePromoCode(0);
            }

            if (jsonData.has(k3DSSwitch)) {
                boolean enable = AppUtils.optBoolean(jsonData, k3DSSwitch, false);
                set3DSEnabled(enable);
            } else {
                set3DSEnabled(false);
            }

            // An optional object. getJSONObject throws if the key holds something other than an
            // object, ending the update.
            if (jsonData.has(DeveloperPreferences.kWrendaSpecific)) {
                JSONObject wrenda = jsonData.getJSONObject(DeveloperPreferences.kWrendaSpecific);
                if (wrenda.optJSONObject(kBackGroundInfo) != null) {
                    JSONObject bgInfo = wrenda.optJSONObject(kBackGroundInfo);
                    // The four caches are replaced even when a sub-object is missing. Only
                    // non-null objects are saved below, so a null cache makes the lazy getters
                    // reload the copy last saved in DevelopPreference.
                    bookColors = bgInfo.optJSONObject(DeveloperPreferences.kColors);
                    bookPatterns = bgInfo.optJSONObject(DeveloperPreferences.kPatterns);
                    bookThemes = bgInfo.optJSONObject(DeveloperPreferences.kThemes);
                    menuList=bgInfo.optJSONObject("menu_list");
                    if(bookColors!=null){
                        saveToSP(kSPBookColors,bookColors.toString());
                    }
                    if(bookPatterns!=null){
                        saveToSP(kSPBookPatterns,bookPatterns.toString());
                    }
                    if(bookThemes!=null){
                        saveToSP(kSPBookThemes,bookThemes.toString());
                    }
                    if(menuList!=null){
                        saveToSP(kSPMenuList,menuList.toString());
                    }
                    ColorPatternThemeHelper.preloadImages();
                }

                // Written only when present, so the stored hide setting otherwise stays as it was.
                if(wrenda.has(kHideExpressShipping)) {
                    boolean hideExpressShipping = wrenda.optBoolean(kHideExpressShipping);
                    setExpressShippingOption(hideExpressShipping);
                }

                // setBackCoverPreference ignores null, so a non-object value keeps the earlier
                // setting.
                if (wrenda.has(kBookBackCoverPref)) {
                    setBackCoverPreference(wrenda.optJSONObject(kBookBackCoverPref));
                }

                // getJSONArray throws on a non-array value, which ends the update.
                if (wrenda.has(kBookCoverColors)) {
                    setCaptionColorsForNoPngCover(wrenda.getJSONArray(kBookCoverColors));
                }
                // Each value is copied under the same key that pageMaxNum, pageMinNum and the PPI
                // getters read. getInt throws on a non-numeric value.
                if (wrenda.has(DeveloperPreferences.kBookMaxPages)) {
                    int pages = wrenda.getInt(DeveloperPreferences.kBookMaxPages);
                    SecurePreferenceManager.instance().putInt(DeveloperPreferences.kBookMaxPages, pages);
                }
                if (wrenda.has(DeveloperPreferences.kBookMaxPagesSquare)) {
                    int pages = wrenda.getInt(DeveloperPreferences.kBookMaxPagesSquare);
                    SecurePreferenceManager.instance().putInt(DeveloperPreferences.kBookMaxPagesSquare, pages);
                }
                if (wrenda.has(DeveloperPreferences.kBookMinPages)) {
                    int pages = wrenda.getInt(DeveloperPreferences.kBookMinPages);
                    SecurePreferenceManager.instance().putInt(DeveloperPreferences.kBookMinPages, pages);
                }
                if (wrenda.has(DeveloperPreferences.kBookMaxPhotos)) {
                    int photos = wrenda.getInt(DeveloperPreferences.kBookMaxPhotos);
                    SecurePreferenceManager.instance().putInt(DeveloperPreferences.kBookMaxPhotos, photos);
                }
                if (wrenda.has(DeveloperPreferences.kBookPPILocal)) {
                    int ppi = wrenda.getInt(DeveloperPreferences.kBookPPILocal);
                    SecurePreferenceManager.instance().putInt(DeveloperPreferences.kBookPPILocal, ppi);
                }
                if (wrenda.has(DeveloperPreferences.kBookPPIOnline)) {
                    int ppi = wrenda.getInt(DeveloperPreferences.kBookPPIOnline);
                    SecurePreferenceManager.instance().putInt(DeveloperPreferences.kBookPPIOnline, ppi);
                }
                // When dimensions are present, DimensionHelper loads them; otherwise it refreshes
                // its cached values for both the true and false cases.
                if (wrenda.has(DeveloperPreferences.kBookDimensions)) {
                    JSONObject dimensions = wrenda.optJSONObject(DeveloperPreferences.kBookDimensions);
                    DimensionHelper.getInstance().load(dimensions);
                } else {
                    // Just update the cache
                    DimensionHelper.getInstance().getLatestDimension(true);
                    DimensionHelper.getInstance().getLatestDimension(false);
                }
            }

            // Required, because getJSONObject throws without shippingEstimate. Every key is copied
            // as a string; for example, {"std":"3-5"} becomes std mapped to 3-5. An empty object
            // makes names() return null, which also ends the update.
            JSONObject shipEstimatePayload = jsonData.getJSONObject(DeveloperPreferences.kFBYShippingEstimate);
            tblShippingEstimate = new HashMap<String, String>();
            JSONArray shippingKeys = shipEstimatePayload.names();
            for (int i = 0; i < shippingKeys.length(); i++) {
                String estKey = (String) shippingKeys.get(i);
                String estValue = shipEstimatePayload.getString(estKey);
                tblShippingEstimate.put(estKey, estValue);
            }

            // Errors here stay local: a bad value is reported with keyword 1 and skipped, and a
            // non-object addressLimits is reported with keyword 2. Neither stops the rest of
            // update, and an empty object keeps the previous table.
            if (jsonData.has(kAddressLimit)) {
                try {
                    JSONObject limits = jsonData.getJSONObject(kAddressLimit);

                if (limits != null && limits.length() > 0) {
                    tblAddressFieldLimits = new HashMap<String, Integer>();

                    JSONArray keyvals = limits.names();
                    for (int i = 0; i < keyvals.length(); i++) {
                        try {
                        String key = (String) keyvals.get(i);
                        String val = limits.getString(key);
                        // Integer.decode reads decimal, 0x-prefixed hex or 0-prefixed octal text;
                        // for example, "40" gives 40 and "0x28" also gives 40.
                        Integer limit = Integer.decode(val);
                        tblAddressFieldLimits.put(key, limit);
                        } catch (Exception e) {
                            e.printStackTrace();
                            sendExceptionToGA(e, "1");
                        }
                    }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sendExceptionToGA(e, "2");
                }
            }

            // Required, because getJSONArray throws without blockZips. The list is rebuilt from
            // the new array on every pass.
            JSONArray blockedZips = jsonData.getJSONArray(kFBYWebBlockZips);
            tblBlockZips = new ArrayList<String>();
            for (int i = 0; i < blockedZips.length(); i++) {
                String zip = blockedZips.getString(i);
                tblBlockZips.add(zip);
            }

            // A present but non-object value makes optJSONObject return null, so toString fails.
            // The catch then stores an empty string, and getCountryList falls back to the now-null
            // field.
            if (jsonData.has(COUNTRY_LIST)) {
                try {
                    counrtyList = jsonData.optJSONObject(COUNTRY_LIST);
                    SecurePreferenceManager.instance().putString(COUNTRY_LIST, counrtyList.toString());
                } catch (Exception e1) {
                    SecurePreferenceManager.instance().putString(COUNTRY_LIST, "");
                }
            }

            // Optional. Without an array here, the previous block list stays.
            JSONArray blockedAddresses = jsonData.optJSONArray(kFBYWebBlockAddresses);
            if (blockedAddresses != null) {
                tblBlockAddresses = new ArrayList<JSONObject>();
                for (int i = 0; i < blockedAddresses.length(); i++) {
                    JSONObject addr = blockedAddresses.getJSONObject(i);
                    tblBlockAddresses.add(addr);
                }
            }

            // Names are stored lower-cased; for example, CreditCard becomes creditcard. A present
            // but non-array value yields an empty list rather than keeping the old one.
            if (jsonData.has(KFBYPaymentMethods)) {
                JSONArray paymentMethods = jsonData.optJSONArray(KFBYPaymentMethods);
                tblPaymentMethods = new ArrayList<String>();
                for (int i = 0; paymentMethods != null && i < paymentMethods.length(); i++) {
                    String pym = paymentMethods.getString(i);
                    tblPaymentMethods.add(pym.toLowerCase());
                }
            }


            // getString converts a non-string value to text, and a JSON null throws and ends the
            // update.
            if (jsonData.has(KBCOrBTKlarnaSwitch)) {
                String channel = jsonData.getString(KBCOrBTKlarnaSwitch);
                DeveloperPreferences.setKlarnaChannel(channel);
            }

            // Products are parsed in their own try, so a bad products object does not stop the
            // rest.
            if (jsonData.has(kAccountProducts)) {
                try {
                    JSONObject products = jsonData.getJSONObject(kAccountProducts);
                    UpsellSkuManager.getInstance().updateSKUMap(products);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (jsonData.has("pb_autocomplete_on")) {
                int pb_autocomplete_on = jsonData.optInt("pb_autocomplete_on");
            }


            // Written only when present, so the stored Luhn setting otherwise persists.
            if(jsonData.has(kCcLuhnTestEnabled)) {
                boolean luhnEnabled = AppUtils.optBoolean(jsonData, kCcLuhnTestEnabled, false);
                SecurePreferenceManager.instance().putBoolean(kCcLuhnTestEnabled, luhnEnabled);
            }

            // Falls back to 14 when the key holds a non-number.
            if (jsonData.has(kShowRateDays)) {
                int rateDays = jsonData.optInt(kShowRateDays, 14);
                SecurePreferenceManager.instance().putInt(kShowRateDays, rateDays);
            }

            // The URL is stored only when present, and then pushed to MyDealsHelper through the
            // getter.
            if (jsonData.has(DeveloperPreferences.kFridaySaleMydealsBanner)) {
                SecurePreferenceManager.instance().putString(kFridaySaleMydealsBanner, jsonData.optString(kFridaySaleMydealsBanner));
                getMyDealsSalesBanner();
            }

            // The display flag is always rewritten, with false when absent, and then pushed to
            // MyDealsHelper.
            boolean flag = AppUtils.optBoolean(jsonData, DeveloperPreferences.kIsFridaySaleMydealsBanner, false);
            SecurePreferenceManager.instance().putBoolean(kIsFridaySaleMydealsBanner, flag);
            displayMyDealsSalesBanner();
            // Both validation maps are passed to SmartyStreetsAPIHelper only when present, so old
            // maps stay otherwise.
            if(jsonData.has("address_validation_action")){
                SmartyStreetsAPIHelper.getsInstance().updateAddressValidationMap(jsonData.optJSONObject("address_validation_action"));
            }
            // Rewritten on every pass, defaulting to true.
            SecurePreferenceManager.instance().putBoolean(DeveloperPreferences.kWriteSmartystreetsLog, AppUtils.optBoolean(jsonData, DeveloperPreferences.kWriteSmartystreetsLog, true));
            SecurePreferenceManager.instance().putBoolean(DeveloperPreferences.kEnableSmartystreets, AppUtils.optBoolean(jsonData, DeveloperPreferences.kEnableSmartystreets, true));

            // Get the localized book price's caption
            HashMap<String, String> tblLangCap = new HashMap<String, String>();
            String[] types = PhotoBook.PRINT_TYPE_CODES;
            // getJSONObject throws when the main price table is missing, ending the update before
            // the price tables, the isReady field and saving.
            JSONObject priceTable = jsonData.getJSONObject(Price.kPriceTable);
            for (int size=0; size<types.length; size++) {
                String type = types[size];
                if (!priceTable.has(type))
                    continue;
                JSONObject budPrice = priceTable.getJSONObject(type);
                // A caption is added only when the field exists, so types without one are left out
                // of the map.
                if (budPrice.opt(Price.kEntryCaption) != null) {
                    String budCaption = budPrice.getString(Price.kEntryCaption);
                    tblLangCap.put(type, budCaption);
                }

            }

            if (jsonData.has("address_validation_dpv"))
                SmartyStreetsAPIHelper.getsInstance().updateAddressValidationDpvMap(jsonData.optJSONObject("address_validation_dpv"));

            // choice names which sub-object to use. For example,
            // {"choice":"b","b":{"only":u1,"off":u2}} sets the two URLs to u1 and u2. A missing or
            // unmatched choice leaves the earlier values.
            if (jsonData.has(kHardCoverUpgradeIconUrls)) {
                try {
                    JSONObject urls = jsonData.optJSONObject(kHardCoverUpgradeIconUrls);
                    if (urls.has("choice")) {
                        String choice = urls.optString("choice");
                        if (!TextUtils.isEmpty(choice) && urls.has(choice)) {
                            JSONObject urlsChoiced = urls.optJSONObject(choice);
                            if (urlsChoiced != null) {
                                sHardCoverUpgrade_Only10 = urlsChoiced.optString("only");
                                sHardCoverUpgrade_10Off = urlsChoiced.optString("off");
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Get the foil burst's png
            if (!TextUtils.isEmpty(sFoilBurstPng = jsonData.optString(kFoilBurst)))
                preLoadBurst(sFoilBurstPng);

            // Get the photo upload link
            if (jsonData.has("kLocalPhotoUploadLink"))
                localPhotoUploadLink = jsonData.optString("kLocalPhotoUploadLink");
            // Unlike the foil burst value above, which becomes an empty string when its key is
            // absent, both upload links keep their previous value when their keys are missing.
            if (jsonData.has("kRemotePhotoUploadLink"))
                remotePhotoUploadLink = jsonData.optString("kRemotePhotoUploadLink");


            // These are assigned together just before isReady is consulted below. getPriceTable
            // reads lastRequestJsonObject, which already holds this jsonData. A missing free or
            // no-free table makes its entry null, and isReady then reports false outside IN.
            tblShipping = tblShip;
            Price.tblBasicPrice = getPriceTable(Price.kPriceTable);
            Price.tblBasicPriceFree = getPriceTable(Price.kPriceTableFree);
            Price.tblBasicPriceNoFree = getPriceTable(Price.kPriceTableNoFree);

            // The sale broadcast fires only for data applied with isSaved true and only when
            // pricing is complete.
            if(isSaved && isReady()){
                refresh8x11Sale();
            }

            // getJSONArray throws on a non-array value, ending the update.
            if (jsonData.has(kAccountRadiaReferals)) {
                JSONArray refRule = jsonData.getJSONArray(kAccountRadiaReferals);
                radiaReferals = refRule;
                String radiaReferalsStr=radiaReferals.toString();
                SecurePreferenceManager.instance().putString(DATA_RADIAREFERALS, radiaReferalsStr);
            }


            // A message is shown when its timestamp is newer than the stored one. For example,
            // stored 100 and incoming 120 shows the message and stores 120, while incoming 100 is
            // skipped. Blocking messages are shown on every update.
            if(jsonData.has(kFBYInAppMsg) ) {
                // The label lets the break below leave the try block without treating the skip as
                // an error.
                showInAppMsg:
                try{
                    final JSONObject inAppMsgJson = jsonData.getJSONObject(kFBYInAppMsg);
                    // The stored default "0" means the first message with a positive timestamp is
                    // shown. Non-numeric timestamps throw and are reported with keyword 5.
                    String inAppMsgTstr = SecurePreferenceManager.instance().getString(kFBYInAppMsgTS, "0");
                    String tsStr = inAppMsgJson.getString(kFBYInAppMsgTS);
                    boolean isBlock = false;
                    if (inAppMsgJson.has(kFBYInAppMsgBlock) && inAppMsgJson.getBoolean(kFBYInAppMsgBlock))
                        isBlock = true;
                    // An already shown message is skipped unless it blocks the app
                    if (Long.parseLong(tsStr) <= Long.parseLong(inAppMsgTstr) && !isBlock)
                        break showInAppMsg;
                    // The timestamp is stored before the dialog is built, so a later error in this
                    // block does not cause the message to be shown again.
                    SecurePreferenceManager.instance().putString(kFBYInAppMsgTS, tsStr);
                    final boolean isBlockMsg = isBlock;

                    JSONArray buttons = inAppMsgJson.getJSONArray(kFBYInAppMsgBtns);
                    // button names followed by the cancel button name; urls share the same index
                    final String[] contents = new String[buttons.length() + 1];
                    // The last slot is never assigned and stays null, because the cancel button
                    // has no URL.
                    final String[] btnURLs = new String[buttons.length() + 1];
                    for (int i = 0; i < buttons.length(); i++) {
                        contents[i] = buttons.getJSONObject(i).getString(kFBYInAppMsgBtnName);
                        btnURLs[i] = buttons.getJSONObject(i).getString(kFBYInAppMsgBtnURL);
                    }
                    contents[buttons.length()] = inAppMsgJson.getString(kFBYInAppMsgBtnCancel);

                    // The builder is created on the calling thread with the last known activity as
                    // its context; only show() is moved to the main thread.
                    final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(FBYActivity.getLastPossibleActivity());
                    // Not cancelable, so the dialog closes only through one of its buttons.
                    builder.setCancelable(false);
                    int size = contents.length;
                    // Up to three entries fit the negative, positive and neutral buttons: cancel
                    // goes to negative, the first button to positive and the second to neutral.
                    // For example, one button plus cancel gives size 2 and no neutral button. More
                    // entries become a list with no title.
                    if (size <= 3) {
                        builder.setTitle(inAppMsgJson.getString(kFBYInAppMsgTitle));
                        builder.setMessage(inAppMsgJson.getString(kFBYInAppMsgContent));
                        // The cancel handler receives the blocking flag, and the other handlers
                        // receive their URL.
                        builder.setNegativeButton(contents[size - 1], new InAppMsgDialogInterface(isBlockMsg));
                        if (size >= 2) {
                            builder.setPositiveButton(contents[0], new InAppMsgDialogInterface(btnURLs[0]));
                        }
                        if (size == 3) {
                            builder.setNeutralButton(contents[1], new InAppMsgDialogInterface(btnURLs[1]));
                        }
                    } else {
                        builder.setMessage(inAppMsgJson.getString(kFBYInAppMsgContent));
                        // Opens the tapped entry's URL with an ACTION_VIEW intent. The last entry
                        // is cancel, whose URL is null; for a blocking message, tapping it ends
                        // the process with System.exit(0).
                        builder.setItems(contents, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (btnURLs[which] != null) {
                                        Intent httpIntent = new Intent(Intent.ACTION_VIEW);
                                        httpIntent.setData(Uri.parse(btnURLs[which]));
                                        try {
                                            FBYActivity.getLastPossibleActivity().startActivity(httpIntent);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            sendExceptionToGA(ex, "3");
                                        }
                                    }
                                    if (which == (btnURLs.length - 1) && isBlockMsg)
                                        System.exit(0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    sendExceptionToGA(e, "4");
                                }
                            }
                        });

                    }

                    // The dialog is created and shown on the main queue, since Android dialogs
                    // must be shown from the UI thread.
                    PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                        @Override
                        public void run() {
                            androidx.appcompat.app.AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    sendExceptionToGA(e, "5");
                }
            }

            // The static array is replaced whenever the key is present. It is cached and sent to
            // LibManager only when it has at least one element.
            if(jsonData.has(kPhotoSourcesArray)) {
                photoSources = jsonData.optJSONArray(kPhotoSourcesArray);
                if(photoSources != null && photoSources.length() >= 1) {
                    SecurePreferenceManager.instance().putString(kCached_photo_sources, photoSources.toString());
                    LibManager.getInstance().updatePhotoSources(photoSources);
                }
            }

            // Parsed in its own try, so a bad states value is reported with keyword 6 and the
            // update continues.
            if (jsonData.has(kAccountStates)) {
                try {
                    states= jsonData.getJSONObject(kAccountStates);
                }catch (Exception e){
                    e.printStackTrace();
                    sendExceptionToGA(e, "6");
                }
            }

            // The font list is handed to FontManager, whose addFontList decides how new entries
            // combine with existing ones.
            if(jsonData.has(kFontList)) {
                FontManager.getInstance().addFontList(jsonData.optJSONArray(kFontList));
            }

            // Reset to false when the key is absent, so the feature stays off unless each update
            // turns it on.
            if (jsonData.has("switch_crafty_clicks")) {
                boolean enable = AppUtils.optBoolean(jsonData, "switch_crafty_clicks", false);
                switch_crafty_clicks_on = enable;
            } else {
                switch_crafty_clicks_on = false;
            }

            // Changed only when the key is present; otherwise the value from an earlier update
            // stays.
            if (jsonData.has(kSweepStakeSwitch)) {
                boolean deamil_check = AppUtils.optBoolean(jsonData, kSweepStakeSwitch, false);
                isSweepStakeSwitchOn = deamil_check;
            }
            if (jsonData.has(kSweepStakeTermsUrl)) {
                sweepStakeTermsUrl = jsonData.getString(kSweepStakeTermsUrl);
            }

            // Like the sweepstake pair, these keep their last values when the keys are absent.
            if (jsonData.has(kConductPolicySwitch)) {
                isConductPolicyOn = AppUtils.optBoolean(jsonData, kConductPolicySwitch, false);
            }
            if (jsonData.has(kConductPolicyTermsUrl)) {
                conductPolicyUrl = jsonData.getString(kConductPolicyTermsUrl);
            }

            // Replaced on every pass; an absent key gives null, and getInviteAndEarnRule then uses
            // the default link.
            inviteAndEarnRule = jsonData.optJSONObject("invite_link_rule");

            // Replaced only when present, with null if the value is not an object.
            if(jsonData.has(kCorrectionalFacilityPage)){
                correctionalFacilityPage = jsonData.optJSONObject(kCorrectionalFacilityPage);
            }

            // Reached only when no earlier step threw. From then on, isReady for IN depends only
            // on AppConfig.
            isReady = true;

            // Persisting comes last, so only fully parsed JSON is written for restorePriceTable to
            // reuse.
            if (isSaved)
                savePreference(jsonData);

        } catch (Exception ex) {
            // Any uncaught failure is reported with keyword root. State applied before the failure
            // stays in place.
            ex.printStackTrace();
            sendExceptionToGA(ex, "root");
        }
    }

    /**
     * Set by update from switch_crafty_clicks on every pass, with false when absent.
     */
    private static boolean switch_crafty_clicks_on = false;

    /**
     * Also requires the UK locale, so in other locales this returns false whatever the server
     * sends.
     */
    public static boolean isCraftyClicksSwitchOn() {
        return switch_crafty_clicks_on && CountryLocale.isUK();
    }
}
