/*
 * Decides whether a themed product upsell flow applies. The decision rests on an activity model
 * that comes from a menu JSON cached in secure preferences, or from AbTestUtils when no menu is
 * stored. Every query goes through getMcActivityModel, where a stored model wins but is returned
 * only when it matches the requested key. The static per-product checks first require the welcome
 * step to be finished or pending, then try their experiment keys in a fixed order and finally fall
 * back to that product's own manager. The singleton also holds the active deep link whose query
 * decides hasFrom and isMcWorkflow.
 */
package com.zalrolix.screens.mydeals.upsell.mc;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.GsonHolder;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.account.AbTestUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.McBlanketManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.McDreamyManager;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.McMaskManager;
import com.zalrolix.screens.mydeals.upsell.product.mug.McShamRockManager;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.manager.McPopSocketSkuManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class McMenuManager {

    private static McMenuManager instance;

    public static boolean forceMcFlow = false;
    public static String isWelcomePending = null;

    /**
     * Parsed menu, filled lazily by getMcActivityModel; while it is null the stored string is read
     * again on each lookup, and once set that method no longer reads the preferences.
     */
    private JSONObject menuJson = null;

    private String activeDeepLink = null;
    private String fromUrl = null;

    private McMenuManager() {

    }

    /**
     * Lazily creates the shared instance; the second null check inside the lock keeps two threads
     * that passed the first check from both creating one.
     */
    public static McMenuManager getInstance() {
        if (instance == null) {
            synchronized (McMenuManager.class) {
                if (instance == null) {
                    instance = new McMenuManager();
                }
            }
        }
        return instance;
    }

    /**
     * When is_welcome_finished has never been written, the result falls back to the welcome_done
     * flag, which defaults to false, so with neither key stored the result is false.
     */
    public static boolean isWelcomeFinished() {
        return SecurePrefs.instance().getBoolean("is_welcome_finished", !isWelcomeNotDone());
    }

    private static boolean isWelcomeNotDone() {
        return !SecurePrefs.instance().getBoolean("welcome_done", false);
    }

    /**
     * Returns the stored-menu model marked as coming from the menu API, or else the AbTestUtils
     * model marked false. A null or empty key accepts any stored model, but a non-empty key must
     * equal its activity name. A mismatch returns null without trying AbTestUtils, so a stored
     * activity named mcmask_2006 asked for mcblanket_1907 gives null.
     */
    public McActivityModel getMcActivityModel(String productAbKey) {
        if (menuJson == null) {
            String menuJsonStr = SecurePrefs.instance().getString("key_mc_menu_model", "");
            try {
                if (!TextUtils.isEmpty(menuJsonStr)) {
                    menuJson = new JSONObject(menuJsonStr);
                }
            } catch (JSONException e) {
                // A malformed stored string leaves menuJson null, so the lookup falls through to
                // AbTestUtils and parsing is retried on the next call.
                e.printStackTrace();
            }
        }

        McActivityModel model = null;
        if (menuJson != null) {
            // Gson builds a fresh model from the JSON on every call, so changes made to a returned
            // model do not carry over to the next lookup.
            model = parseActivityModel(menuJson);
            if (model != null) {
                model.setMcActivityApi(true);
            }
        }

        if (model != null) {
            if (!TextUtils.isEmpty(productAbKey)) {
                if (TextUtils.equals(productAbKey, model.getActivityName())) {
                    return model;
                } else {
                    return null;
                }
            } else {
                return model;
            }
        }

        McActivityModel changableModel = AbTestUtils.getMcActivityModel(productAbKey);
        if (changableModel != null) {
            changableModel.setMcActivityApi(false);
        }
        return changableModel;
    }

    public String getMcDeepLinkUrl() {
        McActivityModel model = getMcActivityModel(null);
        return model != null ? model.getDeepLinkUrl() : null;
    }

    private McActivityModel parseActivityModel(JSONObject json) {
        McActivityModel model = null;
        if (json != null) {
            model = GsonHolder.getGsonInstance().fromJson(json.toString(), McActivityModel.class);
            model.setJsonString(json.toString());
        }
        return model;
    }

    public boolean isMcActivityApi() {
        McActivityModel model = getMcActivityModel(null);
        return model != null ? model.isMcActivityApi() : false;
    }

    /**
     * For a non-empty key with a stored menu, any returned model already has a matching activity
     * name, so the experiment-name branch below only decides models from AbTestUtils.
     */
    public boolean isMcMenuProduct(String productAbKey) {
        McActivityModel model = getMcActivityModel(productAbKey);
        if (model != null) {
            if (TextUtils.equals(productAbKey, model.getActivityName())) {
                return true;
            }
            // a matching experiment name counts unless the A/B result is "A"
            else if (TextUtils.equals(productAbKey, model.getExperimentName())
                    && !"A".equalsIgnoreCase(model.getAbResult())) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only for a deep-link entry whose source URL equals, ignoring case, the current model's
     * deep link; an empty URL or a missing model gives false.
     */
    public boolean isMcMenuWorkFlow(UpsellMode upsellMode, String sourceUrl) {
        return UpsellMode.isFromDeeplink(upsellMode) && !TextUtils.isEmpty(sourceUrl) && sourceUrl.equalsIgnoreCase(getMcDeepLinkUrl());
    }

    public boolean isMcWorkflow(UpsellMode upsellMode) {
        return UpsellMode.isFromDeeplink(upsellMode) && hasFrom();
    }

    public String getMcActivityName() {
        McActivityModel model = getMcActivityModel(null);
        return model != null ? model.getActivityName() : null;
    }

    /**
     * Empty product or identifier values are left out of the request parameters, and the observer
     * only writes the outcome to the log.
     */
    public static void trackEvents(String event, String product, String abIdentifier) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("event", event);
        if (!TextUtils.isEmpty(product)) {
            params.put("screen_id", product);
        }
        if (!TextUtils.isEmpty(abIdentifier)) {
            params.put("event_from", abIdentifier);
        }
        ApiClient.request(ApiClient.getService(FPApiStores.class).trackEvents(params), new ApiObserver() {
            @Override
            public void onSuccess(Object result) {
                if (result != null) {
                    Logger.i("trackEvents success", "" + result);
                }
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onFailure(String msg) {
                Logger.i("trackEvents failure", msg);
            }
        });
    }

    /**
     * Experiment keys are tried in order and the first match wins; with no match the rib deluxe
     * manager's add-another-canvas workflow decides. Before the welcome step is finished or marked
     * pending, the result is false.
     */
    public static boolean isMcRibDeluxe() {
        if (McMenuManager.isWelcomeFinished() || !TextUtils.isEmpty(McMenuManager.isWelcomePending)) {
            boolean switchFromMenu = McMenuManager.getInstance().isMcMenuProduct("deluxe_exp_1904");
            if (!switchFromMenu) {
                switchFromMenu = McMenuManager.getInstance().isMcMenuProduct("deluxe_new_1904");
            }
            return switchFromMenu ? switchFromMenu : McRibDeluxeManager.getInstance().isAddAnotherCanvasWorkflow();
        }
        return false;
    }

    /**
     * Here the last fallback is a third menu key instead of a product manager, so with no matching
     * key the result is false.
     */
    public static boolean isShamrock() {
        if (McMenuManager.isWelcomeFinished() || !TextUtils.isEmpty(McMenuManager.isWelcomePending)) {
            boolean switchFromMenu = McMenuManager.getInstance().isMcMenuProduct("shamrock_exp_1903");
            if (!switchFromMenu) {
                switchFromMenu = McMenuManager.getInstance().isMcMenuProduct("shamrock_new_1903");
            }
            return switchFromMenu ? switchFromMenu : McMenuManager.getInstance().isMcMenuProduct("shamrock_friday_1911");
        }
        return false;
    }

    public static boolean isMcBlanket() {
        if (McMenuManager.isWelcomeFinished() || !TextUtils.isEmpty(McMenuManager.isWelcomePending)) {
            boolean switchFromMenu = McMenuManager.getInstance().isMcMenuProduct("mcblanket_1907");
            if (!switchFromMenu) {
                switchFromMenu = McMenuManager.getInstance().isMcMenuProduct("mcblanket_new_1907");
            }
            return switchFromMenu ? switchFromMenu : McBlanketManager.getInstance().isAddAnotherWorkflow();
        }
        return false;
    }

    public static boolean isMcMask() {
        if (McMenuManager.isWelcomeFinished() || !TextUtils.isEmpty(McMenuManager.isWelcomePending)) {
            boolean switchFromMenu = McMenuManager.getInstance().isMcMenuProduct("mcmask_2006");
            return switchFromMenu ? switchFromMenu : McMaskManager.getInstance().isAddAnotherWorkflow();
        }
        return false;
    }

    public static boolean isMcPopSocket() {
        if (McMenuManager.isWelcomeFinished() || !TextUtils.isEmpty(McMenuManager.isWelcomePending)) {
            boolean switchFromMenu = McMenuManager.getInstance().isMcMenuProduct("mcpopsocket_2006");
            return switchFromMenu ? switchFromMenu : McPopSocketSkuManager.getInstance().isAddAnotherWorkflow();
        }
        return false;
    }

    public static boolean isMcDreamy() {
        if (McMenuManager.isWelcomeFinished() || !TextUtils.isEmpty(McMenuManager.isWelcomePending)) {
            boolean switchFromMenu = McMenuManager.getInstance().isMcMenuProduct("mcdreamy_1909");
            if (!switchFromMenu) {
                switchFromMenu = McMenuManager.getInstance().isMcMenuProduct("mcdreamy_new_1909");
            }

            if (!switchFromMenu) {
                switchFromMenu = McMenuManager.getInstance().isMcMenuProduct("mcdreamy_1911");
            }

            return switchFromMenu ? switchFromMenu : McDreamyManager.getInstance().isAddAnotherWorkflow();
        }
        return false;
    }

    /**
     * Returns the first model found for the three dreamy keys, in the same order as isMcDreamy;
     * with a stored menu at most one can match, since each must equal the single activity name.
     */
    public static McActivityModel getMcDreamyABTestModel() {
        McActivityModel ab = McMenuManager.getInstance().getMcActivityModel("mcdreamy_1909");
        if (ab != null) {
            return ab;
        }

        ab = McMenuManager.getInstance().getMcActivityModel("mcdreamy_new_1909");
        if (ab != null) {
            return ab;
        }

        ab = McMenuManager.getInstance().getMcActivityModel("mcdreamy_1911");
        if (ab != null) {
            return ab;
        }

        return null;
    }

    /**
     * One product type can satisfy at most one flag below, and all are ignored unless the upsell
     * entry came from a deep link; MUG with isMcShamRock true but a non-deep-link entry gives
     * false.
     */
    public static boolean isMcUI(ProductType productType) {
        boolean isFromDeepLink = UpsellMode.isFromDeeplink(MyDealsUpsellManager.getInstance().getMdUpsellFrom()) ? true : false;
        boolean isMug = (productType == ProductType.MUG) && McShamRockManager.getInstance().isMcShamRock();
        boolean isBlanket = (productType == ProductType.BLANKET) && McBlanketManager.getInstance().isMcBlanket();
        boolean isPillow = (productType == ProductType.PILLOW) && McDreamyManager.getInstance().isMcDreamy();
        boolean isMask = (productType == ProductType.MASK) && McMaskManager.getInstance().isMcMask();
        boolean isPopSocket = (productType == ProductType.POPSOCKET) && McPopSocketSkuManager.getInstance().isMcPopSocket();

        return isFromDeepLink && (isMug || isBlanket || isPillow || isMask || isPopSocket);
    }
    public String getActiveDeepLink() {
        return activeDeepLink;
    }

    /**
     * Same key order as isMcRibDeluxe, without the workflow fallback.
     */
    public static McActivityModel getMcRibDeluxeModel() {
        McActivityModel ab = McMenuManager.getInstance().getMcActivityModel("deluxe_exp_1904");
        if (ab != null) {
            return ab;
        }

        ab = McMenuManager.getInstance().getMcActivityModel("deluxe_new_1904");
        if (ab != null) {
            return ab;
        }

        return null;
    }

    public static McActivityModel getMcBlanketModel() {
        McActivityModel ab = McMenuManager.getInstance().getMcActivityModel("mcblanket_1907");
        if (ab != null) {
            return ab;
        }

        ab = McMenuManager.getInstance().getMcActivityModel("mcblanket_new_1907");
        if (ab != null) {
            return ab;
        }

        return null;
    }


    /**
     * Only the deep link is reset; the cached menu JSON stays.
     */
    public void clear() {
        activeDeepLink = null;
    }

    /**
     * True when the active deep link's query has a non-empty from parameter; a null or empty
     * parameter map counts as absent.
     */
    public boolean hasFrom() {
        HashMap<String, String> map = CommonUtils.urlGetParameters(activeDeepLink);
        if (map == null || map.isEmpty()) {
            return false;
        }

        String from = map.get("from");
        return !TextUtils.isEmpty(from);
    }

}
