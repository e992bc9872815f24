/*
 * Loading screen that reads an upsell source and optional upsell JSON from the intent and finishes
 * at once if they are unusable. It then brings preference, product, SKU map and session data to
 * readiness before opening the my deals list or finishing. Every load callback re-checks readiness
 * in a fixed priority order, a missing SKU map or session starts a polling timer, and failures
 * show a retry dialog whose button restarts the matching load. Back presses are ignored, so the
 * screen ends only through these paths.
 */
package com.zalrolix.screens;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDealsNavigator;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.account.MyDealsService;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.account.SessionManager;
import com.zalrolix.common.FontCache;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MDLoadingActivity extends MDActivity {
    private static final String TAG2 = MDLoadingActivity.class.getName();
    /**
     * Kept so that a second failure while a dialog is showing does not stack another dialog.
     */
    private AlertDialog retryDialog = null;
    /**
     * Stays null when no JSON was passed or when parsing fails.
     */
    private JSONObject upsellObject = null;
    private UpsellMode upsellSource;
    /**
     * Static, so a caller can set it before launching this activity; it is shared by every
     * instance and handed to the navigator when the list opens.
     */
    private static MyDealsNavigator.MyDealsStatusListener myDealsStatusListener;
    /**
     * Read only from the top-level extras, even when the other parameters come from the jumpParam
     * bundle.
     */
    private String normalCartId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.Layout.md_activity_loading);
        setTitle(AppResources.DialogTextId.TXT_LOADING);

        String upsellObjData = null;

        // When jumpParam is present, the source and upsell JSON come only from it, and top-level
        // extras with the same keys are ignored.
        Bundle jumpBundle = getIntent().getBundleExtra("jumpParam");
        if (jumpBundle == null) {
            upsellSource = (UpsellMode)getIntent().getSerializableExtra("PARAM_FROM");
            upsellObjData = getIntent().getStringExtra("PARAM_UPSELL_OBJ");
        } else {
            upsellSource = (UpsellMode)jumpBundle.getSerializable("PARAM_FROM");
            upsellObjData = jumpBundle.getString("PARAM_UPSELL_OBJ");
        }
        normalCartId = getIntent().getStringExtra("PARAM_NORMAL_CART_ID");

        if (!TextUtils.isEmpty(upsellObjData)) {
            try {
                // Malformed JSON leaves upsellObject null, which then ends the activity below for
                // PCU sources.
                upsellObject = new JSONObject(upsellObjData);
            } catch (JSONException ex) {
            }
        }

        // The return stops the rest of setup, so no load or timer starts for a finished screen.
        if (null == upsellSource) {
            this.finish();
            return;
        }

        if (UpsellMode.isPCU(upsellSource) && upsellObject == null) {
            // PCU mode requires the upsell object
            this.finish();
            return;
        }

        MyDealsUpsellManager.getInstance().setPOUrlfromLastCheckout(null);

        hideBackButton();

        // Only the first matching branch runs. For example, with preference ready but products not
        // ready, only loadProducts starts. If no branch matches, nothing is loaded here.
        if (MyDealsHelper.getInstance().isProductListReady() &&
                MyDealsProductFactory.getInstance().isSkuMapReady())
        {
            // If everything loaded already, just do my deals checking
            openMyDealsOrFinish();
        } else if (!PreferenceManager.getInstance().isPreferenceReady()) {
            Logger.d(TAG2, " loading data, preference not ready");
            loadPreference();
        } else if (!PreferenceManager.getInstance().isProductReady()) {
            Logger.d(TAG2, " loading data, product not ready");
            loadProducts();
        } else if (!MyDealsProductFactory.getInstance().isSkuMapReady()) {
            Logger.d(TAG2, " loading data, sku map not ready");
            scheduleDataReadyCheck();
        } else if (!SessionManager.getInstance().isReady()) {
            Logger.d(TAG2, " loading data, account not ready");
            scheduleDataReadyCheck();
        }
    }

    /**
     * Reached after a preference load whether it succeeded or failed. If preference is still not
     * ready, a type 0 retry dialog is shown instead of reloading automatically.
     */
    private void proceedWhenDataReady() {
        // If everything loaded already, do my deals checking
        if (MyDealsHelper.getInstance().isProductListReady() &&
                MyDealsProductFactory.getInstance().isSkuMapReady())
        {
            openMyDealsOrFinish();
        } else if (!PreferenceManager.getInstance().isPreferenceReady()) {
            showRetryDialog(0, null);
        } else if (!PreferenceManager.getInstance().isProductReady()) {
            loadProducts();
        } else if (!MyDealsProductFactory.getInstance().isSkuMapReady()) {
            scheduleDataReadyCheck();
        } else if (!SessionManager.getInstance().isReady()) {
            scheduleDataReadyCheck();
        }
    }

    /**
     * A single timer lives with the activity and is cancelled in onDestroy.
     */
    private Timer timer = new Timer();
    private void scheduleDataReadyCheck() {
        // The first check runs after 100 ms and then every 500 ms on the timer's own thread.
        // Polling has no limit and continues until both the SKU map and the session are ready.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (MyDealsProductFactory.getInstance().isSkuMapReady() &&
                        SessionManager.getInstance().isReady()) {
                    // Cancelling this task first stops later ticks, so the list is opened at most
                    // once from polling.
                    cancel();
                    openMyDealsOrFinish();
                }
            }
        }, 100, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        clearCacheListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any pending readiness check so it cannot fire after the activity is gone.
        if (timer != null) {
            timer.cancel();
        }
    }

    private void clearCacheListener() {
        FontCache.getInstance().setCacheListener(null);
    }

    protected void hideBackButton() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Only the left padding changes, to 10 dp converted to pixels; the other three sides are
        // kept.
        TextView title = (TextView)this.getmToolbar().findViewById(TOOLBAR_TITLE);
        if (title != null) {
            title.setPadding(CommonUtils.dipToPixels(AppConfig.getApplication(), 10), title.getPaddingTop(), title.getPaddingRight(), title.getPaddingBottom());
        }
        // Rebuilds the options menu so it matches the disabled home button.
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // Back press is ignored while loading
    }

    private void loadPreference() {
        // Success and failure both go to proceedWhenDataReady, which decides from the readiness
        // flags rather than from the response.
        PreferenceManager.getInstance().getPreferenceFromService(new ApiObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                proceedWhenDataReady();
            }

            @Override
            public void onFailure(String message) {
                proceedWhenDataReady();
            }

            @Override
            public void onFinish() {
            }
        });
    }

    private void loadProducts() {
        // Both outcomes go to onProductsLoaded, so a failed call is detected only through
        // isProductReady.
        PreferenceManager.getInstance().getProducts(new ApiObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                onProductsLoaded();
            }

            @Override
            public void onFailure(String message) {
                onProductsLoaded();
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Unlike proceedWhenDataReady, this does not re-check preference. Products still not ready
     * lead to a type 4 retry, whose button calls loadProducts again.
     */
    private void onProductsLoaded() {
        if (MyDealsHelper.getInstance().isProductListReady() &&
                MyDealsProductFactory.getInstance().isSkuMapReady())
        {
            // If everything loaded already, just do my deals checking
            openMyDealsOrFinish();
        } else if (!PreferenceManager.getInstance().isProductReady()) {
            showRetryDialog(4, null);
        } else if (!MyDealsProductFactory.getInstance().isSkuMapReady()) {
            scheduleDataReadyCheck();
        } else if (!SessionManager.getInstance().isReady()) {
            scheduleDataReadyCheck();
        }
    }

    private void loadMyDeals() {
        // Success opens the list and finishes this screen. Failure shows a type 2 retry, whose
        // button repeats this fetch, and the screen stays open behind the dialog.
        MyDealsService.getInstance().getMyDealsListFromService(new ApiObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                openMyDealsList();
                MDLoadingActivity.this.finish();
            }

            @Override
            public void onFailure(String message) {
                showRetryDialog(2, null);
            }

            @Override
            public void onFinish() {
            }
        });

    }

    /**
     * Only DEALS_FROM_DRAWER opens the list; every other source, including PCU modes, just
     * finishes. Without cached drawer info it fetches it and returns, because loadMyDeals finishes
     * the activity itself on success.
     */
    private void openMyDealsOrFinish() {
        if (upsellSource == UpsellMode.DEALS_FROM_DRAWER) {
            Object upsellInfo = MyDealsService.getInstance().loadMyDealsFromDrawerInfo();
            if (null == upsellInfo) {
                loadMyDeals();
                return;
            } else {
                openMyDealsList();
            }
        }

        finish();
    }

    private void openMyDealsList() {
        // The listener must be set before navigating so the list screen sees it; the cart id is
        // stored right after the navigation call.
        MyDealsNavigator.setMyDealsStatusListener(myDealsStatusListener);
        MyDealsHelper.getInstance().gotoDrawerMyDealsList(this);
        MyDealsHelper.getInstance().putNormalCartId(normalCartId);
    }

    public static void setMyDealsStatusListener(MyDealsNavigator.MyDealsStatusListener statusListener) {
        myDealsStatusListener = statusListener;
    }

    /**
     * The retry type passed to showRetryDialog picks the retry action: 0 comes from the preference
     * check, 4 from product loading and 2 from the my deals fetch.
     */
    private static final int ID_GET_PREFERENCE_FAILURE_RETRY = 0;
    private static final int ID_GET_DATA_FAILURE_RETRY = 1;
    private static final int ID_GET_MYDEALS_INFO_FAILURE_RETRY = 2;
    private static final int ID_GET_ACCOUNT_INFO_FAILURE_RETRY = 3;
    private static final int ID_GET_PRICE_FAILURE_RETRY = 4;

    /**
     * An empty message is replaced with the network error text when offline, otherwise with the
     * server error text. A request made while a dialog is showing is dropped along with its type;
     * if a type 4 dialog is open, a later type 2 failure still retries products.
     */
    private void showRetryDialog(final int retryType, String msg) {
        try {
            if (TextUtils.isEmpty(msg)) {
                if (!CommonUtils.isNetworkAvailable(AppConfig.getApplication())) {
                    msg = AppConfig.getApplication().getString(AppResources.DialogTextId.DLG_TEXT_PAYPAL_NETWORK_ERROR);
                } else {
                    msg = AppConfig.getApplication().getString(AppResources.DialogTextId.DLG_TEXT_FREEPRINTS_SERVER_ERROR);
                }
            }

            if (retryDialog != null && retryDialog.isShowing()) {
                // A retry dialog is already shown
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(AppResources.DialogTextId.strGetPriceErrorTitle)
                        .setMessage(msg)
                        .setNegativeButton(AppResources.DialogTextId.strGetPriceErrorLater, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Logger.e("loading page", "exit at showRetryMessage" + retryType);
                                // Choosing later ends the loading screen without further loading.
                                MDLoadingActivity.this.finish();
                            }
                        })
                        .setPositiveButton(AppResources.DialogTextId.strGetPriceErrorAgain, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Type 1 re-prepares the font cache, and type 3 has no action, so
                                // the dialog just closes.
                                if (retryType == ID_GET_PREFERENCE_FAILURE_RETRY) {
                                    loadPreference();
                                } else if (retryType == ID_GET_DATA_FAILURE_RETRY) {
                                    FontCache.getInstance().prepareAll();
                                } else if (retryType == ID_GET_ACCOUNT_INFO_FAILURE_RETRY) {

                                } else if (retryType == ID_GET_MYDEALS_INFO_FAILURE_RETRY) {
                                    loadMyDeals();
                                }else if(retryType == ID_GET_PRICE_FAILURE_RETRY){
                                    loadProducts();
                                }
                            }
                        });

                retryDialog = builder.create();
                // The message is applied again on the built dialog, in addition to the builder.
                retryDialog.setMessage(msg);
                retryDialog.show();
            }
        } catch (Throwable ex) {
            // Any error while building or showing the dialog is only printed, so the screen stays
            // open without a dialog.
            ex.printStackTrace();
        }
    }
}
