/*
 * Sends analytics for the product menu screens as static calls that read state from the
 * McMenuManager, MyDealsUpsellManager, DynamicProductConfig and McRibDeluxeManager singletons.
 * Each track method gets an event name, tracking params and properties from buildTrackParams. If
 * the name is empty it sends nothing; otherwise it passes them to AnalyticsTracker as a view or an
 * event, with an observer that ignores the result. buildTrackParams decides whether a fixed
 * activity event name carrying an activity_name property replaces the caller's name. The amp
 * methods go to AmplitudeTracker instead, choosing among deluxe, activity API and shamrock
 * branches.
 */
package com.zalrolix.screens.mydeals.upsell.mc;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tracking.AnalyticsTracker;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class McMenuTracker {

    /**
     * Sent as a view under "mcproduct_buymore_po_show" when the activity path applies, otherwise
     * under the caller's eventName; a null or empty name sends nothing.
     */
    public static void trackMcMenuBuyMorePOShow(String eventName) {
        TrackParams params = buildTrackParams(eventName, true, "mcproduct_buymore_po_show", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(params.eventName)) {
            // Every callback is empty, so the outcome of the send is not acted on.
            AnalyticsTracker.getInstance().trackView(params.eventName, params.trackingParams, params.properties, new ApiObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject object) {
                }

                @Override
                public void onFailure(String error) {
                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    /**
     * Sent as an event rather than a view, named "click_buymore_po_add_another" on the activity
     * path.
     */
    public static void trackMcMenuBuyMorePOAddAnotherClick(String eventName) {
        TrackParams params = buildTrackParams(eventName, true, "click_buymore_po_add_another", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(params.eventName)) {
            AnalyticsTracker.getInstance().trackEvent(params.eventName, params.trackingParams, params.properties, new ApiObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject object) {
                }

                @Override
                public void onFailure(String error) {
                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    /**
     * Same flow as the add-another click, with "click_buymore_po_nothanks" as the activity event
     * name.
     */
    public static void trackMcMenuBuyMorePONoThanksClick(String eventName) {
        TrackParams params = buildTrackParams(eventName, true, "click_buymore_po_nothanks", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(params.eventName)) {
            AnalyticsTracker.getInstance().trackEvent(params.eventName, params.trackingParams, params.properties, new ApiObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject object) {
                }

                @Override
                public void onFailure(String error) {
                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    /**
     * The design, size, depth and template view methods differ only in the activity event name
     * they pass.
     */
    public static void trackMcMenuDesignView(String eventName) {
        TrackParams params = buildTrackParams(eventName, true, "design_mcproduct", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(params.eventName)) {
            AnalyticsTracker.getInstance().trackView(params.eventName, params.trackingParams, params.properties, new ApiObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject object) {
                }

                @Override
                public void onFailure(String error) {
                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    public static void trackMcMenuDesignSizeView(String eventName) {
        TrackParams params = buildTrackParams(eventName, true, "design_mcproduct_size", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(params.eventName)) {
            AnalyticsTracker.getInstance().trackView(params.eventName, params.trackingParams, params.properties, new ApiObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject object) {
                }

                @Override
                public void onFailure(String error) {
                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    public static void trackMcMenuDesignDepthView(String eventName) {
        TrackParams params = buildTrackParams(eventName, true, "design_mcproduct_depth", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(params.eventName)) {
            AnalyticsTracker.getInstance().trackView(params.eventName, params.trackingParams, params.properties, new ApiObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject object) {
                }

                @Override
                public void onFailure(String error) {
                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    public static void trackMcMenuTemplateView(String eventName) {
        TrackParams params = buildTrackParams(eventName, true, "template_mcproduct", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(params.eventName)) {
            AnalyticsTracker.getInstance().trackView(params.eventName, params.trackingParams, params.properties, new ApiObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject object) {
                }

                @Override
                public void onFailure(String error) {
                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    /**
     * Uses the trackEvent overload without a tracking-params argument, so only the name and
     * properties reach AnalyticsTracker.
     */
    public static void trackMcMenuAddAnother(String eventName) {
        TrackParams params = buildTrackParams(eventName, true, "click_add_another_mcproduct", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(params.eventName)) {
            AnalyticsTracker.getInstance().trackEvent(params.eventName, params.properties, new ApiObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject object) {
                }

                @Override
                public void onFailure(String error) {
                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    /**
     * Carries the result of buildTrackParams; eventName stays null and trackingParams stays ""
     * unless a branch sets them.
     */
    private static class TrackParams {
        public String eventName = null;
        public String trackingParams = "";
        public HashMap<String, Object> properties = null;
    }

    /**
     * Every caller here passes isMcWorkFlowOnly as true, so the activity branch runs only when the
     * activity API is on and isMcMenuWorkFlow accepts the current upsell source and active deep
     * link. For example, trackMcMenuDesignView("x") then gives "design_mcproduct" with
     * activity_name added; if either check fails it gives "x" with the caller's map unchanged.
     */
    private static TrackParams buildTrackParams(String eventName, boolean isMcWorkFlowOnly, final String mcEventName, HashMap<String, Object> properties) {
        TrackParams params = new TrackParams();
        if (McMenuManager.getInstance().isMcActivityApi() && (!isMcWorkFlowOnly || McMenuManager.getInstance().isMcMenuWorkFlow(MyDealsUpsellManager.getInstance().getMdUpsellFrom(), McMenuManager.getInstance().getActiveDeepLink()))) {
            params.eventName = mcEventName;
            // Activity events never carry dynamic tracking params.
            params.trackingParams = "";
            // A null map is replaced so activity_name can always be added; a non-null map is
            // changed in place, so the caller's map gains the key.
            if (properties == null) {
                properties = new HashMap<>();
            }
            properties.put("activity_name", McMenuManager.getInstance().getMcActivityName());
            params.properties = properties;
        } else {
            // Dynamic tracking params are attached only when the upsell source is in the menu
            // workflow and getConfigPCUKey is non-empty; otherwise trackingParams keeps its ""
            // default.
            if (McMenuManager.getInstance().isMcWorkflow(MyDealsUpsellManager.getInstance().getMdUpsellFrom()) && !TextUtils.isEmpty(DynamicProductConfig.getInstance().getConfigPCUKey())) {
                params.trackingParams = DynamicProductConfig.getInstance().getDynamicTrackingParams();
            }
            // The name passes through unchecked; a null or empty value makes the calling method
            // skip the send.
            params.eventName = eventName;
            params.properties = properties;
        }
        return params;
    }

    //amplitudeTrack
    public static void ampTrackMcMenuCarouselView() {
        // Sends nothing outside the menu workflow; inside it, the activity API event wins and the
        // shamrock event is sent only when the activity API is off.
        if (McMenuManager.getInstance().isMcMenuWorkFlow(MyDealsUpsellManager.getInstance().getMdUpsellFrom(), McMenuManager.getInstance().getActiveDeepLink())) {
            if (McMenuManager.getInstance().isMcActivityApi()) {
                AmplitudeTracker.sendAmplitudeEvent("McProduct.Carousel.View", buildActivityJson());
            } else if (McMenuManager.isShamrock()) {
                AmplitudeTracker.McABTracking("McMug.Carousel.View");
            }
        }
    }

    /**
     * Deluxe mode is checked first and sends its own designer event regardless of workflow; only
     * otherwise do the carousel's workflow, activity API and shamrock checks apply.
     */
    public static void ampTrackMcMenuDesignView() {
        if (McRibDeluxeManager.getInstance().isDeluxe()) {
            AmplitudeTracker.mcCanvasDesignerView();
        } else if (McMenuManager.getInstance().isMcMenuWorkFlow(MyDealsUpsellManager.getInstance().getMdUpsellFrom(), McMenuManager.getInstance().getActiveDeepLink())) {
            if (McMenuManager.getInstance().isMcActivityApi()) {
                AmplitudeTracker.sendAmplitudeEvent("McProduct.Designer.View", buildActivityJson());
            } else if (McMenuManager.isShamrock()) {
                AmplitudeTracker.McABTracking("McMug.Designer.View");
            }
        }
    }

    /**
     * Has no shamrock branch, so outside deluxe mode the size view is sent only on the activity
     * API path inside the workflow.
     */
    public static void ampTrackMcMenuSizeView() {
        if (McRibDeluxeManager.getInstance().isDeluxe()) {
            AmplitudeTracker.mcCanvasSizeView();
        } else if (McMenuManager.getInstance().isMcMenuWorkFlow(MyDealsUpsellManager.getInstance().getMdUpsellFrom(), McMenuManager.getInstance().getActiveDeepLink()) && McMenuManager.getInstance().isMcActivityApi()) {
            AmplitudeTracker.sendAmplitudeEvent("McProduct.Size.View", buildActivityJson());
        }
    }

    /**
     * Builds the single-key payload for the activity events; Android's org.json drops the key when
     * the name is null, and if put throws, the trace is printed and the object is still returned.
     */
    private static JSONObject buildActivityJson() {
        JSONObject jsonObject;
        jsonObject = new JSONObject();
        try {
            jsonObject.put("activity_name", McMenuManager.getInstance().getMcActivityName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
