/*
 * Base activity for screens shown after an order completes. onCreate reads the entry flag and
 * original order id from the intent, puts MyDealsUpsellManager into upsell mode, and opens the
 * order-complete dialog unless the screen came from MyDeals. goNext later either returns through
 * MyDealsNavigator or just finishes, based on the same flag. onResume and onPause keep the resumed
 * flag current. The static postChoice reports the user's choice for a product type, sending it to
 * one of two tracking calls chosen by the app name.
 */
package com.zalrolix.screens.mydeals.upsell.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alnoro.wrenda.commonlibrary.tracking.AnalyticsTracker;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.MyDealsNavigator;
import com.zalrolix.dialog.OrderCompleteDialog;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 业务基类。后PCA页面处理
 */
public class MDBasePCUActivity extends MDActivity {

    /**
     * Subclasses overwrite this; PHOTOBOOK is only the starting value.
     */
    protected ProductType productType = ProductType.PHOTOBOOK;
    protected String orderId;
    protected boolean fromMyDeals;
    /**
     * True only between onResume and onPause, so subclasses can tell whether the screen is in the
     * foreground.
     */
    public boolean resumed = false;
    public boolean busy = false;

    public boolean pcaShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
            orderId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
        }
        MyDealsUpsellManager.getInstance().enterUpsellMode();

        // The dialog opens only when not entered from MyDeals and the show-dialog extra is true; a
        // missing extra counts as true.
        if (!fromMyDeals && getIntent().getBooleanExtra("INTENT_PARAM_SHOW_DIALOG", true)) {
            showPCAWindow();
        }
    }

    protected void showPCAWindow() {
        OrderCompleteDialog.showWindow(MDBasePCUActivity.this);
    }


    /**
     * 如果是用户点击quit
     */
    protected void goNext(boolean isQuit) {

        // Outside MyDeals, the user leaves through the navigator with the PCA entry point:
        // quitting reports NO_THANKS, otherwise GET_APP. From MyDeals the activity simply
        // finishes. Any exception is printed and swallowed, so the screen stays open if navigation
        // fails.
        try {
            if (!fromMyDeals) {
                MyDealsNavigator.myDealsBack(MyDealsNavigator.MyDealsEntryPoint.PCA, isQuit ? MyDealsNavigator.MyDealsButton.NO_THANKS : MyDealsNavigator.MyDealsButton.GET_APP);
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * Same as the three-argument form with quit false, so exit is sent as 0.
     */
    public static void postChoice(ProductType type, String speedType) {
        postChoice(type, speedType, false);
    }

    public static void postChoice(ProductType type, String speedType, boolean quit) {
        String customType = null;

        // Maps product types to short tracking keys: PHOTOBOOK and PHOTOBOOK_GIF both give "pb",
        // and PHOTOTILE and PHOTOTILES_GIF both give "pt". DYNAMIC asks DynamicProductConfig for
        // its key. All other types give null.
        switch (type) {
            case GIFT:
                customType = "gift";
                break;
            case FC:
                customType = "fc";
                break;
            case PHOTOBOOK:
            case PHOTOBOOK_GIF:
                customType = "pb";
                break;
            case PHOTOTILE:
            case PHOTOTILES_GIF:
                customType = "pt";
                break;
            case GIFT_GIF:
                customType = "gift_gif";
                break;
            case GIFT_VIDEO:
                customType = "gift_video";
                break;
            case INK:
                customType = "ink";
                break;
            case DYNAMIC:
                customType = DynamicProductConfig.getInstance().getConfigPCUKey();
                break;
            default:
                customType = null;
                break;
        }
        // With a null key nothing is sent. This covers unmapped types and a DYNAMIC config that
        // returns no key.
        if (customType != null) {

            //来源于where
            String source_type = "";
            UpsellMode upsellMode = MyDealsUpsellManager.getInstance().getMdUpsellFrom();
            // Only these two upsell modes set a source; any other mode leaves source as the empty
            // string.
            switch (upsellMode) {
                case NORMAL_DEALS:
                    source_type = "mydeals";
                    break;
                case NORMAL_POST_PCU:
                    source_type = "pca";
                    break;
            }

            // Only the second app group below uses this map; the first group passes its values as
            // separate arguments. login_hash is added only when a session key exists. choice_type
            // and event_type both carry speedType. exit is 1 for quit and 0 otherwise.
            HashMap<String, Object> params = new HashMap<>();
            String loginHash = AppConfig.getSessionKey();
            if (!TextUtils.isEmpty(loginHash)) {
                params.put("login_hash", loginHash);
            }
            params.put("pca_type", customType);
            params.put("choice_type", speedType);
            params.put("event_type", speedType);
            params.put("orig_order", MyDealsUpsellManager.getInstance().getOriginalOrderId());
            params.put("source", source_type);
            params.put("exit", quit ? 1 : 0);

            // The first three app names post through the FPApiStores endpoint with the auto-login
            // hash. The next four post the params map through AnalyticsTracker. Any other app name
            // sends nothing. Both callbacks only log the result, so a failure never reaches the
            // caller.
            switch (AppConfig.getAppName()) {

                case InkCards:
                case Postagram:
                case FPCards:
                    ApiClient.request(ApiClient.getService(FPApiStores.class).
                                    trackingPCUChoice(customType, MyDealsHelper.getInstance().getAutoLoginHash(), speedType),
                            new ApiObserver<JSONObject>() {
                                @Override
                                public void onSuccess(JSONObject result) {

                                    Log.d("UPDATE_CUSTOM_TYPE", "SUCCESS");
                                }

                                @Override
                                public void onFailure(String error) {
                                    Log.d("UPDATE_CUSTOM_TYPE", "FAILED" + error);

                                }

                                @Override
                                public void onFinish() {

                                }
                            });
                    break;
                case PhotoBooks:
                case PhotoTitles:
                case EasyTitle:
                case FreePrints:
                    AnalyticsTracker.getInstance().trackingFPAPCUChoice(params,
                            new ApiObserver<JSONObject>() {
                                @Override
                                public void onSuccess(JSONObject result) {

                                    Log.d("UPDATE_CUSTOM_TYPE", "SUCCESS");
                                }

                                @Override
                                public void onFailure(String error) {
                                    Log.d("UPDATE_CUSTOM_TYPE", "FAILED" + error);

                                }

                                @Override
                                public void onFinish() {

                                }
                            });

                    break;
                default:
                    break;

            }

        }
    }
}
