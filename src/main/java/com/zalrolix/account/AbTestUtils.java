/*
 * Resolves which A/B variation applies to a named experiment. Results come from a JSON object
 * cached in secure prefs under one key, which is parsed on first use and then held in a static
 * field. A static map of forced variations is checked first and wins whenever it has the
 * experiment name. The variation, model and McActivityModel lookups all follow that order, falling
 * back to baseline "A" or null, and a fixed name list marks which experiments count as mc ones.
 */
package com.zalrolix.account;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.tools.GsonHolder;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class AbTestUtils {

    /**
     * Parsed form of the cached results. It stays null while the pref is empty or unparsable, so
     * every later lookup reads the pref again.
     */
    private static JSONObject abTestJson;
    private static boolean abTestLoaded;

    /**
     * Entries here override the cached results for the same experiment name in all three lookups.
     */
    private static HashMap<String, String> forcedVariations = new HashMap<String, String>();

    public static JSONObject getAbTestJsonObject() {
        loadAbTestJson();
        return abTestJson;
    }

    private static void loadAbTestJson() {
        // Lazily load the cached abtest results from prefs
        if (abTestJson == null) {
            String abTestString = SecurePrefs.instance().getString("promo_overlay_ab_test", "");
            if (!TextUtils.isEmpty(abTestString)) {
                try {
                    abTestJson = new JSONObject(abTestString);
                } catch (Exception e) {
                    // A malformed pref string is only logged, so callers see no results rather
                    // than an exception.
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean isVariationBaseline(String experimentName) {
        // Both "A" and "defaultA" count as baseline, compared ignoring case. An experiment with no
        // result resolves to "A", so it is baseline too.
        return "A".equalsIgnoreCase(getVariationValue(experimentName)) || "defaultA".equalsIgnoreCase(getVariationValue(experimentName));
    }

    /**
     * Get the variation symbol (A,B,C,D...) by experimentName
     */
    public static String getVariationValue(String experimentName) {
        // A forced entry is returned as is, even when the stored results hold a different answer
        // for that name.
        if (!TextUtils.isEmpty(experimentName) && forcedVariations.containsKey(experimentName)) {
            return forcedVariations.get(experimentName);
        }
        if (!TextUtils.isEmpty(experimentName)) {
            AbTestModel abTestModel = getABTestModel(experimentName);
            if (abTestModel != null) {
                return abTestModel.getAbResult();
            }
        }
        // Empty names and experiments absent from the results both fall back to "A".
        return "A";
    }

    /**
     * Get the AbTestModel by experimentName
     */
    public static AbTestModel getABTestModel(String experimentName) {
        if (!TextUtils.isEmpty(experimentName) && forcedVariations.containsKey(experimentName)) {
            String variation = forcedVariations.get(experimentName);
            // A forced variation is wrapped in a fresh model that carries only the name and
            // result, so its other fields keep their defaults.
            AbTestModel model = new AbTestModel();
            model.setExperimentName(experimentName);
            model.setAbResult(variation);

            return model;
        }

        JSONObject abTestJson = getAbTestJsonObject();
        if (abTestJson != null) {
            JSONObject abTest = abTestJson.optJSONObject(experimentName);
            if (abTest != null) {
                Gson gson = GsonHolder.getGsonInstance();
                // Turns the experiment's JSON sub-object back into a string so Gson can map it
                // onto the model.
                return gson.fromJson(abTest.toString(), AbTestModel.class);
            }
        }
        return null;
    }

    /**
     * Get the McActivityModel by experimentName
     */
    public static McActivityModel getMcActivityModel(String experimentName) {
        if (!TextUtils.isEmpty(experimentName) && forcedVariations.containsKey(experimentName)) {
            String variation = forcedVariations.get(experimentName);
            McActivityModel model = new McActivityModel();
            model.setExperimentName(experimentName);
            model.setAbResult(variation);

            return model;
        }

        JSONObject abTestJson = getAbTestJsonObject();
        if (abTestJson != null) {
            if (!TextUtils.isEmpty(experimentName)) {
                JSONObject abTest = abTestJson.optJSONObject(experimentName);
                if (abTest != null) {
                    Gson gson = GsonHolder.getGsonInstance();
                    McActivityModel model = gson.fromJson(abTest.toString(), McActivityModel.class);
                    model.setJsonString(abTest.toString());
                    return model;
                }
            } else {
                // With no name given, scans the result keys for an mc experiment and returns the
                // first one whose result is not "A". The pick follows the JSON object's key
                // iteration order when more than one qualifies.
                Iterator<String> iterator = abTestJson.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (isMcAB(key)) {
                        McActivityModel activityModel = AbTestUtils.getABTestModel(key);
                        if (activityModel != null && !"A".equalsIgnoreCase(activityModel.getAbResult())) {
                            return activityModel;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Check if abtest is mc abtest list
     */
    public static boolean isMcAB(String experimentName) {
        // The match is exact and case sensitive against this fixed list.
        String[] mcActivities = new String[]{"mcrib_exp_1902", "mcrib_new_1902", "deluxe_exp_1904", "deluxe_new_1904", "shamrock_exp_1903", "shamrock_new_1903", "mccard_exp_1904", "mccard_father_1906", "mccard_christmas_1911", "mctiles_1907", "mcink_1907", "mcbooks_1907", "mcblanket_1907", "mcfg_202006","mcmask_2006", "mcpopsocket_2006", "mcdreamy_1909", "mcgiftcard", "shamrock_friday_1911","mcdreamy_1911","mcmagnet_bday"};
        for (String activity : mcActivities) {
            if (activity.equals(experimentName)) return true;
        }
        return false;
    }

    /**
     * Adds label and weight fields, which Gson fills from the JSON when present; otherwise weight
     * stays 1 and label empty.
     */
    public static class AbTestModel extends McActivityModel {

        private String label = "";

        private float weight = 1;

    }
}
