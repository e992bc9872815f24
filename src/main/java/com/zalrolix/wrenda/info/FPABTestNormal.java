/*
 * Caches A/B test assignments as a JSON object keyed by test key, held in a static field and
 * mirrored in SecurePreferenceManager. getABTest asks MultiDataLoader for the "ab" data, and
 * onUpdateSuccess stores a response's "ab_test" object through setABTestJsonObject, which persists
 * it and reports each result as a Firebase and Amplitude user property. Lookups check the
 * WINNER_AB_VALUE override map first, then the cached object, reading storage lazily when the
 * field is null, and fall back to "A". All state is static and shared across the process.
 */
package com.zalrolix.wrenda.info;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.MultiDataLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class FPABTestNormal {

    private static final String kABTest = "photobook_normal_ab_test";
    public static final String kABDrawerUpgradeCover = "pb_drawer";
    public static final String kSb8x8PriceExp = "sb_8x8_price_exp";
    public static final String kABNewSticker = "return_select_book_1910";
    public static final String kSpringboard = "springboard_2002";

    /**
     * An entry here overrides the server data for its key; the map is emptied whenever new test
     * data is set.
     */
    private static HashMap<String, String> WINNER_AB_VALUE = new HashMap<>();

    private static void initDefaultABValues() {
        WINNER_AB_VALUE.clear();
    }

    private static JSONObject abTestJsonObject;

    public static boolean isGetABFailed = false;
    private static boolean isReady = false;

    public static boolean isReady() {
        return isReady;
    }

    public static void setIsReady(boolean ready) {
        FPABTestNormal.isReady = ready;
    }

    /**
     * Check if the testKey result is "A", which is baseline.
     */
    public static boolean isVariationBaseline(String testKey) {
        // True when the override or the parsed entry says A, ignoring case, and also when there is
        // no data for the key at all.
        if (!TextUtils.isEmpty(testKey) && WINNER_AB_VALUE.containsKey(testKey)) {
            return "A".equalsIgnoreCase(WINNER_AB_VALUE.get(testKey));
        }
        ABTestModel testModel = getABTestModel(testKey);
        if (testModel != null) {
            return "A".equalsIgnoreCase(testModel.ab_result);
        }
        return true;
    }

    /**
     * Unknown keys yield the baseline "A", matching isVariationBaseline's default.
     */
    public static String getVariationValue(String testKey) {
        if (!TextUtils.isEmpty(testKey) && WINNER_AB_VALUE.containsKey(testKey)) {
            return WINNER_AB_VALUE.get(testKey);
        }

        ABTestModel testModel = getABTestModel(testKey);
        if (testModel != null) {
            return testModel.ab_result;
        }
        return "A";
    }

    /**
     * Returns the raw entry and skips the override map; null when no data is cached or the key is
     * missing.
     */
    public static JSONObject getVariationJsonObject(String testKey) {
        JSONObject abTestJsonObject = getAbTestJsonObject();
        if (abTestJsonObject != null) {
            return abTestJsonObject.optJSONObject(testKey);
        }
        return null;
    }

    /**
     * An override yields a model with only ab_result set, so its experiment_name stays empty.
     * Otherwise the entry is parsed by Gson on each call, and an entry without ab_result keeps the
     * model's default "A".
     */
    public static ABTestModel getABTestModel(String testKey) {

        if (!TextUtils.isEmpty(testKey) && WINNER_AB_VALUE.containsKey(testKey)) {
            String winner = WINNER_AB_VALUE.get(testKey);
            ABTestModel model = new ABTestModel();
            model.setAb_result(winner);
            return model;
        }
        JSONObject abTestJsonObject = getAbTestJsonObject();
        if (abTestJsonObject != null) {
            JSONObject json = abTestJsonObject.optJSONObject(testKey);
            if (json != null) {
                return new Gson().fromJson(json.toString(), ABTestModel.class);
            }
        }

        return null;
    }

    /**
     * The parameter shadows the static field. Overrides are cleared first, then the cache is
     * replaced; null removes the stored copy and reports nothing.
     */
    public static void setABTestJsonObject(JSONObject abTestJsonObject) {
        initDefaultABValues();
        FPABTestNormal.abTestJsonObject = abTestJsonObject;
        if (FPABTestNormal.abTestJsonObject != null) {
            SecurePreferenceManager.instance().putString(kABTest, FPABTestNormal.abTestJsonObject.toString());
        } else {
            SecurePreferenceManager.instance().remove(kABTest);
        }
        setExperimentsAFBUP(abTestJsonObject);
    }

    /**
     * Because overrides were just cleared, every model here comes from the new JSON. Example: key
     * pb_drawer with result B sets Firebase property ab_pb_drawer to B, and Amplitude property
     * ABTest. plus the experiment name to B; keys whose value is not an object are skipped.
     */
    private static void setExperimentsAFBUP(JSONObject experiment) {
        if (experiment == null) {
            return;
        }
        Iterator<String> iterator = experiment.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            ABTestModel model = getABTestModel(key);
            if (model != null) {
                TrackerHelper.setFireBaseUserProperty("ab_" + key, model.getAb_result());
                AmplitudeTracker.setUserProperty("ABTest." + model.getExperiment_name(), model.getAb_result());
            }
        }
    }

    public static JSONObject getAbTestJsonObject() {
        getABJsonString();
        return abTestJsonObject;
    }

    /**
     * Storage is read only while the field is null, so unparseable stored text leaves it null and
     * parsing is retried on every call.
     */
    private static void getABJsonString() {
        if (abTestJsonObject == null) {
            String abTestJson = SecurePreferenceManager.instance().getString(kABTest, "");
            if (!TextUtils.isEmpty(abTestJson)) {
                try {
                    abTestJsonObject = new JSONObject(abTestJson);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A response without "ab_test" gives null, which clears both the cache and its stored copy.
     */
    public static void onUpdateSuccess(JSONObject data) {
        setABTestJsonObject(data.optJSONObject("ab_test"));
        Logger.d("getab_success", data.toString());
    }

    public static void onUpdateFailed() {
        Logger.e("getab_failed", "");
    }

    /**
     * Unlike setABTestJsonObject, leaves the override map and the reported user properties
     * untouched.
     */
    public static void clearABValues() {
        abTestJsonObject = null;
        SecurePreferenceManager.instance().remove(kABTest);
    }

    /**
     * Passes a null callback, so this class gets no direct result of the request.
     */
    public static void getABTest() {
        List<String> keys = new ArrayList<>();
        keys.add("ab");
        MultiDataLoader.getInstance().getMultiDataAsync(false, false, keys, null);
    }

    /**
     * ab test本地缓存数据
     */
    public static class ABTestModel {

        private String experiment_name = "";  //AB实验名
        private String ab_result = "A"; //命中结果，默认A
        private String promo_overlay = ""; //促销标
        private String campaign_id;  // 活动id

        /**
         * SerializedName maps the JSON keys title and text onto these two fields during Gson
         * parsing.
         */
        @SerializedName("title")
        private String upgradeCoverTitle;
        @SerializedName("text")
        private String upgradeCoverDesc;

        public String getExperiment_name() {
            return experiment_name;
        }

        public void setExperiment_name(String experiment_name) {
            this.experiment_name = experiment_name;
        }

        public String getAb_result() {
            return ab_result;
        }

        public void setAb_result(String ab_result) {
            this.ab_result = ab_result;
        }

        public String getPromo_overlay() {
            return promo_overlay;
        }

        public void setPromo_overlay(String promo_overlay) {
            this.promo_overlay = promo_overlay;
        }

        public String getCampaign_id() {
            return campaign_id;
        }

        public void setCampaign_id(String campaign_id) {
            this.campaign_id = campaign_id;
        }

        public String getUpgradeCoverTitle() {
            return upgradeCoverTitle;
        }

        public void setUpgradeCoverTitle(String upgradeCoverTitle) {
            this.upgradeCoverTitle = upgradeCoverTitle;
        }

        public String getUpgradeCoverDesc() {
            return upgradeCoverDesc;
        }

        public void setUpgradeCoverDesc(String upgradeCoverDesc) {
            this.upgradeCoverDesc = upgradeCoverDesc;
        }
    }
}
