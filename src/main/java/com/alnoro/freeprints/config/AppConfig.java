/*
 * Holds app-wide settings as static state and fills it from two sources. update() parses a server
 * config JSON into fields and SecurePreferenceManager entries, and updatePriceTable() fetches
 * per-product price tiers asynchronously into priceTables. The pricing queries read priceTables
 * and return zero until it has been filled once, which isReady() reports. update() can also build
 * and show a non-cancelable in-app message dialog whose buttons use AlertClickListener. Most
 * sections of update() keep earlier values when their key is absent, so repeated calls layer onto
 * previous state.
 */
package com.alnoro.freeprints.config;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.freeprints.PrintCart;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper;
import com.zalrolix.wrenda.info.ClientVersionManager;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.IDeveloperPreferencesListener;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.tools.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {

    public static String constsKey = "consts";
    public static String hcNameKey = "hc_name";
    public static String hcDialogTitleKey = "hc_dialog_title";
    public static String hcDialogMessageKey = "hc_dialog_message";

    public static String preloadsKey = "preloads";
    public static String preloadKey = "preload";
    public static String productsKey = "products";
    public static String nonHolidayKey = "non_holiday";
    public static String showPbLinkInDrawerKey = "show_pblink_in_drawer";
    public static String showPtLinkInDrawerKey = "show_ptlink_in_drawer";
    public static String pbLinkKey = "pblink";

    public static String mugDrawerItemNameKey = "mug_drawer_item_name";
    public static String mugDrawerItemExpiredTimeKey = "mug_drawer_item_expired_time";

    public static String pillowDrawerItemNameKey = "pillow_drawer_item_name";
    public static String pillowDrawerItemExpiredTimeKey = "pillow_drawer_item_expired_time";

    public static String journalDrawerItemNameKey = "journal_drawer_item_name";
    public static String journalDrawerItemExpiredTimeKey = "journal_drawer_item_expired_time";
    public static String showRateDaysKey = "show_rate_days";
    public static String writeSmartyStreetsLogKey = "write_smartystreets_log";
    public static String checkSmartyStreetsApiKey = "check_smartystreets_api";

    public static String ccLuhnTestEnabledKey = "cc_luhn_test_enabled";
    public static String isFridaySaleMyDealsBannerKey = "is_friday_sale_mydeals_banner";
    public static String fridaySaleMyDealsBannerKey = "friday_sale_mydeals_banner";


    /**
     * Replaced wholesale by update() whenever the blockZips key is present, and null until then.
     */
    private static ArrayList<String> blockZips;
    private static ArrayList<JSONObject> blockAddresses;
    private static ArrayList<String> paymentMethods;
    private static JSONArray radialReferrals;
    /**
     * Maps each converted size-type key to its tiers in server order. It stays null until the
     * first successful parse in updatePriceTable, which is what isReady tests.
     */
    private static HashMap<String, ArrayList<PriceTier>> priceTables;
    private static HashMap<String, String> shippingEstimates;
    /**
     * Values are parsed with Integer.decode, so each limit may arrive as decimal, hex or octal
     * text.
     */
    private static HashMap<String, Integer> addressLimits;

    private static JSONArray cancelReasons;
    private static JSONArray passwordRequirements;

    private static String passwordRequirementErrMsg;

    private static LinkedHashMap<String, Integer> drawerItems = new LinkedHashMap<String, Integer>();//Use LinkedHashMap to follow the original order in Jsson array

    /**
     * Returned by getSpaceColor, and stays black unless update() sees fp_space_color.
     */
    private static String spaceColor = "#000000";

    public static String statesKey = "states";

    private static JSONObject states = null;
    /**
     * Overwritten only when passwordRequirementMin is present; optInt yields 0 if that value isn't
     * numeric.
     */
    public static int passwordRequirementMin = 4;

    private static String stdShippingPriceTableKey = "stdShippingPriceTable";
    private static String epdShippingPriceTableKey = "epdShippingPriceTable";
    private static String shippingEstimateKey = "shippingEstimate";
    private static String blockZipsKey = "blockZips";
    private static String blockAddressKey = "blockAddress";

    public static String priceTableKey = "priceTable";
    public static String easelsKey = "easels";
    private static String sizeTypeKey = "sizeType";
    private static String itemsKey = "items";
    private static String lowNumKey = "lowNum";
    private static String highNumKey = "highNum";
    private static String freeNumKey = "freeNum";
    private static String priceKey = "price";

    public static String versionKey = "version";
    public static String stdShippingKey = "stdShipping";
    public static String epdShippingKey = "epdShipping";
    public static String elvStdKey = "elv_std";
    public static String elvExpKey = "elv_exp";
    private static String addressLimitsKey = "addressLimits";

    private static String zipKey = "zip";
    private static String addr1Key = "addr1";
    private static String addr2Key = "addr2";
    private static String addr3Key = "addr3";
    private static String cityKey = "city";

    private static String minimalVersionIntKey = "MinimalVersionInt";
    private static String minimalVersionKey = "MinimalVersion";
    private static String radialReferralsKey = "radialReferals";
    private static String inAppMsgKey = "inAppMsg";
    private static String titleKey = "title";
    private static String messageKey = "message";
    private static String timestampKey = "timestamp";
    private static String cancelButtonKey = "cancelButton";
    private static String buttonsKey = "buttons";
    private static String nameKey = "name";
    private static String urlKey = "url";
    private static String blockKey = "block";
    private static String fpSpaceColorKey = "fp_space_color";
    private static String remindKey = "remind";
    private static String paymentMethodsKey = "paymentMethods";

    private static float scaleFactor = 1.0F;

    private static String rewardWelcomeUrl;

    /**
     * Reset on every update() call, falling back to false when remind is absent.
     */
    private static boolean remindEnabled;
    private static boolean remind10PhotosDeeplink;

    public static void setRemind10PhotosDeeplink(boolean remind_10_photos_deeplink) {
        AppConfig.remind10PhotosDeeplink = remind_10_photos_deeplink;
    }

    /**
     * Becomes true once updatePriceTable has parsed a response; a failed or unparsable fetch
     * leaves the answer as it was.
     */
    public static boolean isReady() {
        return priceTables != null;
    }

    public enum AddressField {
        FieldAddr1,
        FieldAddr2,
        FieldAddr3,
        FieldCity,
        FieldZip
    }

    public static float getSinglePrice(String productType) {
        // unit price of the tier that contains a quantity of 10
        int quantity = 10;
        if (AppConfig.priceTables != null) {
            ArrayList<PriceTier> priceTable = AppConfig.priceTables.get(productType);
            if (priceTable == null) return 0.f;
            // The first tier whose inclusive range holds 10 wins; no table, no entry for the
            // product, or no covering tier all give 0.
            for (PriceTier tier : priceTable) {
                if (quantity >= tier.lowNum && quantity <= tier.highNum) {
                    return tier.price;
                }
            }
        }

        return 0.f;
    }

    /**
     * Returns the free count of the first tier whose inclusive range holds quantity.
     * updatePriceTable copies one freeNum from the size type into every tier, so it is the same
     * for any matching quantity of a product, and 0 when nothing matches.
     */
    public static int getFreeNumbers(String productType, int quantity) {
        if (AppConfig.priceTables != null) {
            ArrayList<PriceTier> priceTable = AppConfig.priceTables.get(productType);
            if (priceTable == null) return 0;
            for (PriceTier tier : priceTable) {
                if (quantity >= tier.lowNum && quantity <= tier.highNum) {
                    return tier.freeNum;
                }
            }
        }
        return 0;
    }

    /**
     * Charges the tier's unit price for the quantity minus its free count. For example, a tier
     * 1..100 at 0.25 with freeNum 10 gives 0.25 * (40 - 10) = 7.5 for 40 prints. An unknown
     * product or a quantity outside every tier gives 0.
     */
    public static float getPrintPrice(String productType, int quantity) {
        if (AppConfig.priceTables != null) {
            ArrayList<PriceTier> priceTable = AppConfig.priceTables.get(productType);
            if (priceTable != null) {
                for (PriceTier tier : priceTable) {
                    if (quantity >= tier.lowNum && quantity <= tier.highNum) {
                        return tier.price * (quantity - tier.freeNum);
                    }
                }
            }
        }

        return 0.f;
    }

    /**
     * Fetches the price table with up to two promo codes and then calls callback.dataReadyNow()
     * whether the request succeeds or fails, so callers can wait on it regardless of outcome.
     */
    public static void updatePriceTable(final IDeveloperPreferencesListener callback) {
        String overridePromoCode = null;
        // A pending deep-link promo code is sent as the override code.
        if (com.zalrolix.wrenda.DeepLinkController.sharedController().hasActivePromoCode()) {
            overridePromoCode = com.zalrolix.wrenda.DeepLinkController.sharedController().getPromoCode();
        }
        boolean hasLaunchedOverlay = com.zalrolix.wrenda.DeepLinkController.sharedController().hasLaunchedOverlay();
        boolean overrideNewUser = com.zalrolix.wrenda.DeepLinkController.sharedController().isOverrideNewUser();
        String promoOverlayPromoCode = null;
        // The promo-overlay code is sent only when all of these hold: the overlay is active, it
        // has not been applied before or on this launch, the deep-link controller has launched no
        // overlay, and it isn't forcing new-user status.
        if (com.zalrolix.wrenda.utilities.networking.PromoOverlayManager.getInstance().isActiveForApply() &&
                !com.zalrolix.wrenda.utilities.networking.PromoOverlayManager.getInstance().hasAppliedCurrentPromoOverlay() &&
                !com.zalrolix.wrenda.utilities.networking.PromoOverlayManager.getInstance().hasAppliedPromoOverlayOnCurrentLaunch() &&
                !hasLaunchedOverlay && !overrideNewUser) {
            promoOverlayPromoCode = com.zalrolix.wrenda.utilities.networking.PromoOverlayManager.getInstance().getPromoCode();
        }

        FreePrintsApi.getsInstance().getPriceTable(promoOverlayPromoCode, overridePromoCode, new FreePrintsApi.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {

                try {
                    HashMap<String, ArrayList<PriceTier>> table = new HashMap<>();
                    JSONObject priceTableJson = response.getJSONObject(priceTableKey);
                    // If priceTable is missing or not an object, getJSONObject throws a
                    // JSONException, which the catch below handles before the callback runs.
                    JSONArray sizeTypeNames = priceTableJson.names();
                    // Each name in priceTable is one size type, and the server name is converted
                    // before it is used as the map key.
                    for (int i = 0; i < sizeTypeNames.length(); i++) {
                        String sizeTypeResponseKey = sizeTypeNames.optString(i);
                        String sizeTypeKey = com.zalrolix.wrenda.SizeTypeController.convertFromResponseSizeKey(sizeTypeResponseKey);
                        if (priceTableJson.has(sizeTypeResponseKey)) {
                            JSONObject sizeTypeJson = priceTableJson.getJSONObject(sizeTypeResponseKey);
                            ArrayList<PriceTier> tiers = new ArrayList<>();
                            JSONArray itemsArray = sizeTypeJson.getJSONArray(itemsKey);
                            for (int j = 0; j < itemsArray.length(); j++) {
                                JSONObject itemJson = itemsArray.getJSONObject(j);
                                PriceTier tier = new PriceTier();
                                tier.lowNum = itemJson.getInt(lowNumKey);
                                tier.highNum = itemJson.getInt(highNumKey);
                                // freeNum comes from the size-type object, not from the item, so
                                // every tier of one product shares it.
                                tier.freeNum = sizeTypeJson.getInt(freeNumKey);
                                tier.price = (float) itemJson.getDouble(priceKey);
                                tiers.add(tier);
                            }
                            table.put(sizeTypeKey, tiers);
                        }
                    }

                    // The new map replaces the old one only after the whole response has parsed;
                    // any JSONException above leaves the previous table intact.
                    AppConfig.priceTables = table;

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs even after a parse failure, once per response.
                if (callback != null) callback.dataReadyNow();
            }

            @Override
            public void onFailed(JSONObject errorResponse) {
                // A failed request leaves priceTables unchanged, so isReady and the price getters
                // keep their previous answers.
                if (callback != null) callback.dataReadyNow();
            }
        });
    }

    /**
     * Applies a server config object, and a null argument does nothing. The steps run in order
     * inside one outer try. A JSONException from a strict getter, such as blockZips,
     * paymentMethods, radialReferals or rewards_screen0, skips every later step. Sections with
     * their own try lose only themselves.
     */
    public static void update(JSONObject json) {
        if (json == null) return;
        try {
            // Always overwritten, so it becomes null when list_cancel_reason is absent or not an
            // array.
            cancelReasons = json.optJSONArray("list_cancel_reason");
            if (json.has("passwordRequirement"))
                passwordRequirements = json.optJSONArray("passwordRequirement");
            if (json.has("passwordRequirementErrMsg"))
                passwordRequirementErrMsg = json.optString("passwordRequirementErrMsg");
            if (json.has("passwordRequirementMin"))
                passwordRequirementMin = json.optInt("passwordRequirementMin");
            // These preference values are rewritten on every call, using their defaults when
            // absent; for example, show_rate_days falls back to 14.
            SecurePreferenceManager.instance().putBoolean(ccLuhnTestEnabledKey, AppUtils.optBoolean(json, ccLuhnTestEnabledKey, false));
            SecurePreferenceManager.instance().putBoolean(showPbLinkInDrawerKey, AppUtils.optBoolean(json, showPbLinkInDrawerKey, false));
            SecurePreferenceManager.instance().putBoolean(showPtLinkInDrawerKey, AppUtils.optBoolean(json, showPtLinkInDrawerKey, false));
            SecurePreferenceManager.instance().putInt(showRateDaysKey, json.optInt(showRateDaysKey, 14));
            SecurePreferenceManager.instance().putBoolean(isFridaySaleMyDealsBannerKey, AppUtils.optBoolean(json, isFridaySaleMyDealsBannerKey, false));
            // Runs after the flag write above, so MyDealsHelper receives the value just stored.
            displayMyDealsSalesBanner();
            SecurePreferenceManager.instance().putBoolean(writeSmartyStreetsLogKey, AppUtils.optBoolean(json, writeSmartyStreetsLogKey, true));
            SecurePreferenceManager.instance().putBoolean(checkSmartyStreetsApiKey, AppUtils.optBoolean(json, checkSmartyStreetsApiKey, true));

            // Face detection is switched off whenever the key is absent, because the default is
            // false.
            boolean faceDetectionOn = AppUtils.optBoolean(json, PrintCart.KEY_FACE_DETECTION_ON, false);
            setFaceDetectionEnabled(faceDetectionOn);
            if (json.has(pbLinkKey)) {
                String pbLink = json.optString(pbLinkKey);
                SecurePreferenceManager.instance().putString(pbLinkKey, pbLink);
            }

            if (json.has(fridaySaleMyDealsBannerKey)) {
                String pbLink = json.optString(fridaySaleMyDealsBannerKey);
                SecurePreferenceManager.instance().putString(fridaySaleMyDealsBannerKey, pbLink);
                // Pushes the newly stored banner text into MyDealsHelper, and runs only when the
                // key is present.
                getMyDealsSalesBanner();
            }

            new HashMap<String, String>();

            if (json.has(minimalVersionKey)) {
                ClientVersionManager.setSupportedMininumVersion(json.optString(minimalVersionKey));
            }

            if (json.has(fpSpaceColorKey)) {
                spaceColor = json.optString(fpSpaceColorKey, "#000000");
            }

            if (json.has("LocalUploadNum")) {
                DeveloperPreferences.setLocalUploadNumber(json.optInt("LocalUploadNum"));
            }
            if (json.has("ServerUploadNum")) {
                DeveloperPreferences.setServerUploadNumber(json.optInt("ServerUploadNum"));
            }

            if (json.has(shippingEstimateKey)) {
                JSONObject sEsJson = json.optJSONObject(shippingEstimateKey);
                // A missing or non-object value makes sEsJson null, which keeps the previous
                // estimates and lets update() carry on.
                if (sEsJson != null) {
                    // The previous map is discarded first, and each name then becomes a key whose
                    // value is read as a string.
                    shippingEstimates = new HashMap<>();
                    JSONArray shippingEstimateKeys = sEsJson.names();
                    for (int i = 0; i < shippingEstimateKeys.length(); i++) {
                        String key = (String) shippingEstimateKeys.get(i);
                        String value = sEsJson.getString(key);
                        shippingEstimates.put(key, value);
                    }
                }
            }

            if (json.has(addressLimitsKey)) {
                try {
                    JSONObject addressLimitsJson = json.getJSONObject(addressLimitsKey);
                    // An empty object leaves the previous limits in place.
                    if (addressLimitsJson != null && addressLimitsJson.length() > 0) {
                        addressLimits = new HashMap<>();
                        JSONArray addressLimitKeys = addressLimitsJson.names();
                        for (int i = 0; i < addressLimitKeys.length(); i++) {
                            try {
                                String key = (String) addressLimitKeys.get(i);
                                // Integer.decode accepts radix prefixes: "40" gives 40, "0x28"
                                // gives 40, and "050", read as octal, also gives 40. A value it
                                // cannot parse skips only that key.
                                Integer value = Integer.decode(addressLimitsJson.getString(key));
                                addressLimits.put(key, value);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (json.has(blockZipsKey)) {
                JSONArray blockZipsJson = json.getJSONArray(blockZipsKey);
                // Rebuilt from scratch, so zips dropped from the server list are no longer listed
                // after this runs.
                blockZips = new ArrayList<>();
                for (int i = 0; i < blockZipsJson.length(); i++) {
                    String blockZip = blockZipsJson.getString(i);
                    blockZips.add(blockZip);
                }
            }

            // Unlike blockZips, a value that is present but not an array is ignored here instead
            // of aborting update().
            JSONArray blockAddressesJson = json.optJSONArray(blockAddressKey);
            if (blockAddressesJson != null) {
                blockAddresses = new ArrayList<>();
                for (int i = 0; i < blockAddressesJson.length(); i++) {
                    JSONObject addressBlob = blockAddressesJson.getJSONObject(i);
                    blockAddresses.add(addressBlob);
                }
            }

            if (json.has(paymentMethodsKey)) {
                JSONArray paymentJson = json.getJSONArray(paymentMethodsKey);
                paymentMethods = new ArrayList<>();
                for (int i = 0; i < paymentJson.length(); i++) {
                    // Stored lower-cased, whatever case the server sends.
                    String paymentMethod = paymentJson.getString(i).toLowerCase();
                    paymentMethods.add(paymentMethod);
                }
            }

            JSONArray drawerListJson = json.optJSONArray("drawer_list");
            // Only a non-empty list replaces both the saved JSON and the in-memory map; an absent
            // or empty list keeps both.
            if (drawerListJson != null && drawerListJson.length() > 0) {
                SecurePreferenceManager.instance().putString("drawer_list", drawerListJson.toString());
                drawerItems.clear();
                for (int i = 0; i < drawerListJson.length(); i++) {
                    try {
                        // An entry that isn't an object or lacks id throws and is skipped on its
                        // own, and a missing type maps to 0. A repeated id keeps its first
                        // position but takes the later type.
                        String drawerItemId = drawerListJson.optJSONObject(i).getString("id");
                        int mode = drawerListJson.optJSONObject(i).optInt("type");
                        drawerItems.put(drawerItemId, mode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            remindEnabled = AppUtils.optBoolean(json, remindKey, false);

            if (json.has("address_validation_action")) {
                JSONObject responseAddressValidationAction = json.optJSONObject("address_validation_action");
                SmartyStreetsAPIHelper.getsInstance().updateAddressValidationMap(responseAddressValidationAction);
            }

            if (json.has(radialReferralsKey)) {
                radialReferrals = json.getJSONArray(radialReferralsKey);
                String s = radialReferrals.toString();
                // The array is also persisted as text under its own preference key.
                SecurePreferenceManager.instance().putString("radiaReferals", s);

            }

            if (json.has(inAppMsgKey)) {
                try {
                    JSONObject msgJson = json.getJSONObject(inAppMsgKey);
                    // Timestamp of the last message shown, which is "0" before any has been shown.
                    String timestamp = SecurePreferenceManager.instance().getString(timestampKey, "0");
                    String titleTmp;
                    String messageTmp;
                    final String[] urls;
                    String[] buttons;
                    String cancelButton;
                    // getString throws when timestamp is missing, and parseLong below throws on
                    // non-numeric text; either case ends only this section.
                    String timestampTmp = msgJson.getString(timestampKey);
                    boolean shouldBlock = false;
                    if (msgJson.has(blockKey)) {
                        shouldBlock = msgJson.getBoolean(blockKey);
                    }
                    // A message is shown only if its timestamp is newer than the stored one, or if
                    // block is set, which repeats it on every update. For example, with 100
                    // stored, an incoming 100 without block throws and skips this section through
                    // its catch, while an incoming 101 is stored and shown.
                    if (Long.parseLong(timestampTmp) > Long.parseLong(timestamp) || shouldBlock) {
                        // Saved before the dialog is built, so a later failure in building or
                        // showing still marks this message as seen.
                        SecurePreferenceManager.instance().putString(timestampKey, timestampTmp);
                        JSONArray buttonsJa = msgJson.getJSONArray(buttonsKey);
                        // One extra slot holds the cancel button at the end. Its urls entry stays
                        // null, so choosing it opens nothing.
                        buttons = new String[buttonsJa.length() + 1];
                        urls = new String[buttonsJa.length() + 1];
                        for (int i = 0; i < buttonsJa.length(); i++) {
                            buttons[i] = buttonsJa.getJSONObject(i).getString(nameKey);
                            urls[i] = buttonsJa.getJSONObject(i).getString(urlKey);
                        }
                        cancelButton = msgJson.getString(cancelButtonKey);
                        buttons[buttons.length - 1] = cancelButton;
                    } else {
                        throw new IllegalArgumentException("In App message time stamp is not correct!");
                    }

                    final boolean remindFlag = shouldBlock;
                    // With no activity available, the timestamp is already saved but nothing is
                    // shown.
                    final Activity activity = FBYActivity.getLastPossibleActivity();

                    if (activity != null) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        // Not cancelable, so the user has to choose one of the buttons.
                        builder.setCancelable(false);

                        // Up to two server buttons fit the dialog's three standard buttons. With
                        // two, buttons[0] is positive, buttons[1] neutral and the cancel entry
                        // negative. The cancel listener carries the block flag, so it exits the
                        // app when block was set.
                        if (buttons.length <= 3) {
                            titleTmp = msgJson.getString(titleKey);
                            messageTmp = msgJson.getString(messageKey);
                            builder.setTitle(titleTmp);
                            builder.setMessage(messageTmp);
                            builder.setNegativeButton(buttons[buttons.length - 1], new AlertClickListener(remindFlag));
                            if (buttons.length >= 2) {
                                builder.setPositiveButton(buttons[0], new AlertClickListener(urls[0]));
                            }
                            if (buttons.length == 3) {
                                builder.setNeutralButton(buttons[1], new AlertClickListener(urls[1]));
                            }
                        } else {
                            // Three or more server buttons become a list, which has no title. Each
                            // row opens its URL, and the last row, the cancel entry, exits the app
                            // when block was set.
                            messageTmp = msgJson.getString(messageKey);
                            builder.setMessage(messageTmp);
                            builder.setItems(buttons, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        if (urls[which] != null) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(urls[which]));
                                            try {
                                                activity.startActivity(intent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        if (which == urls.length - 1 && remindFlag) {
                                            System.exit(0);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        // The dialog is built here but created and shown later through
                        // postInMainQuery; a failure there is only logged.
                        PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    builder.create().show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (json.has(statesKey)) {
                try {
                    // Replaced only by a JSON object; any other value is logged and the old states
                    // are kept.
                    JSONObject states = json.getJSONObject(statesKey);
                    AppConfig.states = states;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (json.has("rewards_screen0")) {
                JSONObject rewardImageJson = null;
                rewardImageJson = json.getJSONObject("rewards_screen0");
                // The device type picks which background field to read, and an absent field yields
                // an empty string.
                switch (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
                    case PAD_3x4:
                        rewardWelcomeUrl = rewardImageJson.optString("background_ipad");
                        break;
                    case PHONE_1x2:
                        rewardWelcomeUrl = rewardImageJson.optString("background_aspect_ratio_2");
                        break;
                    default:
                        rewardWelcomeUrl = rewardImageJson.optString("background");
                        break;
                }

                // An empty URL still replaces the in-memory field but leaves the stored preference
                // unchanged.
                if (TextUtils.isEmpty(rewardWelcomeUrl) == false) {
                    SecurePreferenceManager.instance().putString("reward_welcome_url", rewardWelcomeUrl);
                }
            }


            JSONObject testsJson = json.optJSONObject("ab_test");
            if (testsJson != null) {
                // True only when ab_test.reward equals reward ignoring case, such as "Reward"; an
                // absent value gives false.
                boolean rewardInviteEarnMessageTag = testsJson.optString("reward", "").toLowerCase().equals("reward");
                SecurePreferenceManager.instance().putBoolean("reward_invite_earn_message_tag", rewardInviteEarnMessageTag);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the flag that update() writes through setFaceDetectionEnabled, and is false until
     * then.
     */
    public static boolean isFaceDetectionEnabled() {
        return SecurePreferenceManager.instance().getBoolean("FaceDetectionEnable", false);
    }

    private static void setFaceDetectionEnabled(boolean hasAr) {
        SecurePreferenceManager.instance().putBoolean("FaceDetectionEnable", hasAr);
    }

    public static String getSpaceColor() {
        return spaceColor;
    }

    /**
     * Copies the stored flag into MyDealsHelper and returns it.
     */
    public static boolean displayMyDealsSalesBanner() {
        MyDealsHelper.getInstance().setShowMyDealsSalesBanner(SecurePreferenceManager.instance().getBoolean(isFridaySaleMyDealsBannerKey, false));
        return SecurePreferenceManager.instance().getBoolean(isFridaySaleMyDealsBannerKey, false);
    }

    /**
     * Copies the stored banner text, or an empty string, into MyDealsHelper and returns it.
     */
    public static String getMyDealsSalesBanner() {
        MyDealsHelper.getInstance().setMyDealsSalesBanner(SecurePreferenceManager.instance().getString(fridaySaleMyDealsBannerKey, ""));
        return SecurePreferenceManager.instance().getString(fridaySaleMyDealsBannerKey, "");
    }

}
