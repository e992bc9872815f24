/*
 * Ties the app's A/B tests to Amplitude: every goal or purchase is sent as an "ABTest."-prefixed
 * event carrying the whole experiment object from FPABTestNormal, and setUserAttributes copies
 * each experiment's variation into a user property. The static goal methods go through trackGoal,
 * which drops the event until FPABTestNormal reports ready; trackEvent and the purchase methods
 * send without that check. Variation lookups pass straight through to FPABTestNormal.
 */
package com.zalrolix.wrenda.helper;

import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.zalrolix.wrenda.info.FPABTestNormal;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * A/B test front for the app: reads the variations that FPABTestNormal keeps from the server,
 * reports them as user properties and sends the experiment goals (screens, sign-ups, purchases)
 * to Amplitude.
 */
public class AorBTestHelper {
    private static AorBTestHelper instance;

    /**
     * Set when the experiment data did not arrive in time; checkout then skips its A/B step.
     */
    public static boolean isExperimentTimeout = false;

    /**
     * Lazily creates one shared instance; trackGoal calls this twice per goal and gets the same
     * object both times.
     */
    public static AorBTestHelper sharedInstance() {
        if (instance == null) {
            instance = new AorBTestHelper();
        }
        return instance;
    }

    public static void setIsExperimentTimeout(boolean timeout) {
        isExperimentTimeout = timeout;
    }

    /**
     * Goals are tracked only once the experiment list has been loaded.
     */
    public boolean ENABLED() {
        return FPABTestNormal.isReady();
    }

    /**
     * Sends whether or not experiments are loaded; for example "Android-Account-Created" goes out
     * as "ABTest.Android-Account-Created" with the current experiment object under "ABTest".
     */
    public void trackEvent(String eventName) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("ABTest", FPABTestNormal.getAbTestJsonObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AmplitudeTracker.sendAmplitudeEvent("ABTest." + eventName, properties);
    }

    public void trackPurchase(double amount) {
        trackPurchaseEvent("Purchase", amount);
    }

    public void trackPurchaseByUser(boolean isFirstPurchase, double amount) {
        // For example trackPurchaseByUser(true, 9.99) sends "ABTest.Purchase-FirstUser" with
        // Revenue 9.99, and false sends "ABTest.Purchase-ReturningUser".
        trackPurchaseEvent(isFirstPurchase ? "Purchase-FirstUser" : "Purchase-ReturningUser", amount);
    }

    private void trackPurchaseEvent(String eventName, double amount) {
        JSONObject properties = new JSONObject();
        try {
            // JSONObject rejects NaN or infinite doubles with JSONException; the event then goes
            // out with neither Revenue nor ABTest.
            properties.put("Revenue", amount);
            properties.put("ABTest", FPABTestNormal.getAbTestJsonObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AmplitudeTracker.sendAmplitudeEvent("ABTest." + eventName, properties);
    }

    /**
     * Each experiment's result becomes the user property "ABTest.&lt;experiment&gt;".
     */
    public void setUserAttributes() {
        // Null means no experiment data yet, so no property is set.
        JSONObject abTests = FPABTestNormal.getAbTestJsonObject();
        if (abTests == null) {
            return;
        }
        Iterator<String> keys = abTests.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // The value is the variation looked up by the same key, so an experiment "upsellType"
            // becomes the property "ABTest.upsellType" holding its variation value.
            AmplitudeTracker.setUserProperty("ABTest." + key, getABTestVariations(key));
        }
    }

    public String getABTestVariations(String testKey) {
        return FPABTestNormal.getVariationValue(testKey);
    }

    public boolean isVariationBaseline(String testKey) {
        return FPABTestNormal.isVariationBaseline(testKey);
    }

    public JSONObject getUpsellTypeJsonObject() {
        // Returns the "upsellType" experiment's variation object as FPABTestNormal holds it.
        return FPABTestNormal.getVariationJsonObject("upsellType");
    }

    private static void trackGoal(String goal) {
        // Goals sent before the experiment list is ready are dropped, not queued.
        if (sharedInstance().ENABLED()) {
            sharedInstance().trackEvent(goal);
        }
    }

    public static void trackSignPageDisplayed() {
        trackGoal("Android-SignPage-Displayed");
    }

    public static void trackAccountCreated() {
        trackGoal("Android-Account-Created");
    }

    public static void trackGoogleSignUps() {
        trackGoal("Android-SignUp-Google");
    }

    public static void trackFacebookSignUps() {
        trackGoal("Android-SignUp-Facebook");
    }

    public static void trackUserRegisteredByGoogle() {
        trackGoal("Android-Registered-Google");
    }

    public static void trackUserRegisteredByFacebook() {
        trackGoal("Android-Registered-Facebook");
    }

    public static void trackUserRegisteredBySignUp() {
        trackGoal("Android-Registered-SignUp");
    }

    public static void trackUserRegisteredFromAll() {
        trackGoal("Android-Registered-All");
    }
}
