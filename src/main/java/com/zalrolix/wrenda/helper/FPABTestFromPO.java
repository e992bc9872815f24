/*
 * Keeps the A/B experiment data as a static JSON object, mirrors it into secure preferences under
 * kABTest, and answers which variation applies to a given experiment key. setABTestJsonObject
 * stores the data, reports each experiment's result as analytics user properties, and on its first
 * call broadcasts kExperimentLoaded. Lookups first check WINNER_AB_VALUE, then the key's
 * sub-object in the JSON, which Gson decodes into ABTestModel. When neither is found they fall
 * back to variation "A". All state is static, so every caller in the process sees the same data.
 */
package com.zalrolix.wrenda.helper;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the A/B test data and tells which variation applies to an experiment key.
 */
public class FPABTestFromPO {

    public static final String AB_TEST = "ab_test";

    /** Broadcast action sent once, the first time the A/B test data is set,
     * so that screens waiting for it can go on.
    */
    public static String kExperimentLoaded = "action.abexperiment.loaded";

    /**
     * Top-level keys are read as experiment keys, each mapped to a sub-object with fields such as
     * ab_result and experiment_name. It stays null until set, or until getABJsonString loads it
     * from preferences.
     */
    private static JSONObject abTestJsonObject = null;

    /**
     * Starts true and is cleared by the first setABTestJsonObject call. Nothing sets it back, so
     * kExperimentLoaded goes out at most once per process.
     */
    private static boolean isWaitingLaunching = true;

    /**
     * Per-key overrides that every lookup checks before the JSON data; each setABTestJsonObject
     * call empties it.
     */
    private static HashMap<String, String> WINNER_AB_VALUE =
            new HashMap<String, String>();

    public static final String kAB1stLaunchPOTime = "first_launch_po_time_exp_and";

    private static String AB_RESULT = "ab_result";
    private static String EXPERIMENT_NAME = "experiment_name";
    private static String IS_ACTIVE = "is_active";
    private static String CAMPAIGN_ID = "campaign_id";
    private static String WELCOME_ONBOARDING = "welcome_onboarding";
    private static String EXPERIMENT = "experiment_";


    private final static String kABTest = "promo_overlay_ab_test";

    /**
     * Order matters here: the map is cleared and the field assigned before setExperimentsAFBUP
     * runs, because that method reads the field through getABTestModel. A null argument removes
     * the stored copy and reports no properties, but it still sends the first broadcast.
     */
    public static void setABTestJsonObject(JSONObject jsonObject) {
        initDefaultABValues();
        abTestJsonObject = jsonObject;
        if (abTestJsonObject != null)
            SecurePreferenceManager.instance().putString(kABTest, abTestJsonObject.toString());
        else
            SecurePreferenceManager.instance().remove(kABTest);

        setExperimentsAFBUP(jsonObject);

        // The flag is cleared before sending, so a later call skips this block.
        if (isWaitingLaunching) {
            isWaitingLaunching = false;
            Intent intent = new Intent(kExperimentLoaded);
            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
        }
    }

    public static boolean needWaitingLaunch() {
        return isWaitingLaunching;
    }

    /**
     * The answer comes from the welcome_onboarding entry. The method returns "Timeout" when there
     * is no data in memory or preferences, or when that entry or its ab_result is missing. For
     * example, {"welcome_onboarding":{"ab_result":"B"}} gives "B".
     */
    public static String getVariationBaseLine(String keyString){
        JSONObject jsonObject = getAbTestJsonObject();
        String baseline = "Timeout";
        if (jsonObject == null){
            return baseline;
        }
        if (jsonObject != null
                && jsonObject.opt(WELCOME_ONBOARDING) != null){
            try {
                JSONObject welcome_onboarding = jsonObject.optJSONObject(WELCOME_ONBOARDING);
                if (welcome_onboarding != null && welcome_onboarding.opt(AB_RESULT)!= null)
                    return welcome_onboarding.getString(AB_RESULT);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return baseline;
    }

    /**
     * Sends two separate requests, both with empty callbacks: trackOnBoarding with the given key,
     * then runExperiment with fields copied from the welcome_onboarding entry. Each request has
     * its own try, so a failure in the first does not stop the second.
     */
    public static void trackWelcomeOnBoarding(final String keyString){
        try {
            PhotoBookAPI.getsInstance().trackOnBoarding(keyString, new PhotoBookAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject response) {  }
                @Override
                public void onFailed(JSONObject response) {  }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Copied fields are renamed with the experiment_ prefix, except experiment_name. For
            // example, ab_result becomes experiment_ab_result and is_active becomes
            // experiment_is_active.
            JSONObject jo = new JSONObject();
            if (abTestJsonObject!=null){
                try {
                    // getJSONObject throws when the entry is missing. The inner catch handles
                    // that, and runExperiment is still sent with whatever fields were copied,
                    // possibly none. Only the in-memory field is read here, so the preference copy
                    // is not loaded.
                    JSONObject welcome_onboarding = abTestJsonObject.getJSONObject(WELCOME_ONBOARDING);
                    if (welcome_onboarding.opt(EXPERIMENT_NAME)!= null)
                        jo.put(EXPERIMENT_NAME,welcome_onboarding.getString(EXPERIMENT_NAME));
                    if (welcome_onboarding.optString(AB_RESULT) != null)
                        jo.put(EXPERIMENT+AB_RESULT,welcome_onboarding.getString(AB_RESULT));
                    if (welcome_onboarding.opt(IS_ACTIVE) != null)
                        jo.put(EXPERIMENT+IS_ACTIVE,welcome_onboarding.getBoolean(IS_ACTIVE));
                    if (welcome_onboarding.optString(CAMPAIGN_ID) != null)
                        jo.put(EXPERIMENT+CAMPAIGN_ID,welcome_onboarding.getString(CAMPAIGN_ID));

                }catch (Exception e){ e.printStackTrace(); }
            }

            PhotoBookAPI.getsInstance().runExperiment(jo, new PhotoBookAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject response) {  }
                @Override
                public void onFailed(JSONObject response) {  }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gson fills this from an experiment's sub-object by matching field names to JSON keys. Fields
     * whose keys are absent keep their defaults, so a missing ab_result reads as "A".
     */
    public static class ABTestModel   {
        private String experiment_name="";
        private String ab_result="A";
        private String promo_overlay="";
        private String campaign_id;
        private  long delay_time;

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

        public long getDelay_time() {
            return delay_time;
        }

        public void setDelay_time(long delay_time) {
            this.delay_time = delay_time;
        }

    }
    /**
     * Falls back to the copy in preferences under kABTest when nothing is held in memory.
     */
    public static JSONObject  getAbTestJsonObject(){
        getABJsonString();
        return abTestJsonObject;
    }

    /**
     * Parses the preference copy only while the field is null. An empty stored string leaves the
     * field null. A parse failure also leaves it null, so the next call tries again.
     */
    private static void getABJsonString(){
        if (abTestJsonObject == null){
            String jsonString = SecurePreferenceManager.instance().getString(kABTest, "");
            if (!TextUtils.isEmpty(jsonString)){
                try {
                    abTestJsonObject = new JSONObject(jsonString);
                } catch (Exception e) {
                    abTestJsonObject = null;
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Drops only the data and its stored copy. The launch flag stays cleared, so a later
     * setABTestJsonObject sends no new broadcast.
     */
    public static void clearABValues() {
        abTestJsonObject = null;
        SecurePreferenceManager.instance().remove(kABTest);
    }

    private static void initDefaultABValues(){
        WINNER_AB_VALUE.clear();
    }

    /**
     * Baseline means variation "A", compared ignoring case. With no override and no entry for the
     * key, it returns true, so missing data counts as baseline.
     */
    public static boolean isVariationBaseline(String keyString) {
        if (!TextUtils.isEmpty(keyString) && WINNER_AB_VALUE.containsKey(keyString)) {
            return "A".equalsIgnoreCase(WINNER_AB_VALUE.get(keyString));
        }
        ABTestModel model = getABTestModel(keyString);
        if (model != null) {
            return "A".equalsIgnoreCase(model.ab_result);
        }
        return true;
    }

    /**
     * Uses the same lookup order as isVariationBaseline but returns the raw result, with "A" as
     * the default.
     */
    public static String getVariationValue(String keyString){
        if (!TextUtils.isEmpty(keyString) && WINNER_AB_VALUE.containsKey(keyString)) {
            return WINNER_AB_VALUE.get(keyString);
        }
        ABTestModel model = getABTestModel(keyString);
        if (model != null) {
            return model.ab_result;
        }
        return "A";
    }

    /**
     * Returns the key's raw sub-object. It returns null when there is no data or when the value
     * under the key is not a JSON object.
     */
    public static JSONObject getVariationJsonObject(String keyString){
        JSONObject jsonObject = getAbTestJsonObject();
        JSONObject mJsonObject = null;
        if (jsonObject != null){
            mJsonObject = jsonObject.optJSONObject(keyString);
        }
        return mJsonObject;
    }

    /**
     * An override yields a model with only ab_result set; the other fields keep their defaults.
     * Otherwise Gson decodes the key's sub-object. A null result means there is no data or no
     * object under that key.
     */
    public static ABTestModel getABTestModel(String keyString){
        if (!TextUtils.isEmpty(keyString) && WINNER_AB_VALUE.containsKey(keyString)){
            String value = WINNER_AB_VALUE.get(keyString);
            ABTestModel model = new ABTestModel();
            model.setAb_result(value);
            return model;
        }

        JSONObject jsonObject = getAbTestJsonObject();
        if (jsonObject != null){
            JSONObject mJsonObject = jsonObject.optJSONObject(keyString);
            if(mJsonObject != null){
                return new Gson().fromJson(mJsonObject.toString(),ABTestModel.class);
            }
        }
        return null;
    }

    /**
     * For each top-level key that holds an object, sets two user properties to its result: one
     * through TrackerHelper.setFireBaseUserProperty under "ab_" plus the key, and one through
     * AmplitudeTracker under "ABTest." plus the experiment name. For example, key promo with
     * {"experiment_name":"x","ab_result":"B"} sets ab_promo=B and ABTest.x=B.
     */
    private static void setExperimentsAFBUP(JSONObject jsonObject) {
        if (jsonObject == null) return;
        Iterator<String> iterKeys = jsonObject.keys();
        while (iterKeys.hasNext()) {
            String key = iterKeys.next();
            ABTestModel abTestModel = getABTestModel(key);
            if (abTestModel != null) {
                TrackerHelper.setFireBaseUserProperty("ab_" + key, abTestModel.getAb_result());
                AmplitudeTracker.setUserProperty("ABTest."+ abTestModel.getExperiment_name(), abTestModel.getAb_result());
            }
        }
    }


}
