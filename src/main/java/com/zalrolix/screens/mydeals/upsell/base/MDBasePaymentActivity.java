/*
 * Abstract base for payment screens. It holds the state a checkout needs: the server response, a
 * progress dialog, the product being bought, the payment method and a paying flag. After a
 * purchase, the gotoMyDealsPage variants dismiss the progress dialog and return to
 * MyDealsListActivity, clearing activities above it and passing the product along. The no-argument
 * variant always shows the MyDeals banner and also clears the upsell manager's saved state. The
 * boolean variant lets the caller choose the banner and leaves that state alone.
 */
package com.zalrolix.screens.mydeals.upsell.base;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.list.MyDealsListActivity;
import com.zalrolix.screens.mydeals.upsell.CheckoutTypes;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;

import org.json.JSONObject;

/**
 * 业务基类。支付类
 */

public abstract class MDBasePaymentActivity extends MDActivity {

    protected JSONObject response;
    protected ProgressDialog progressDialog = null;
    protected boolean finishing = false;
    protected ProductType product = ProductType.NORMAL_PRINT;
    protected CheckoutTypes.PaymentMethod paymentMethod = CheckoutTypes.PaymentMethod.CREDIT_CARD;
    protected boolean paying = false;

    /**
     * Static and non-final, so it is shared by all subclasses and any of them can change it.
     */
    protected static String resultKey = "result";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    public final void gotoMyDealsPage() {
        // 完成购买，返回mydeals首页
        MyDealsUpsellManager.getInstance().setShowMyDealsBanner(true);
        // Only this variant resets the upsell manager; the boolean variant keeps its state.
        MyDealsUpsellManager.getInstance().cleanInstanceState();
        prograssDlgDismiss();

        // 返回之前浏览的页面（mydeals/更多）
        Intent intent = new Intent(MDBasePaymentActivity.this, MyDealsListActivity.class);
        // The enum is passed as a Serializable extra, so the list screen can read back which
        // product was bought.
        intent.putExtra("INTENT_PARAM_PRODUCT", product);
        // CLEAR_TOP brings an existing list activity forward and finishes the payment screens
        // stacked above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(AppResources.AnimResources.fade_in_short, AppResources.AnimResources.no_animation);
    }

    public final void gotoMyDealsPage(boolean showBanner) {
        // 完成购买，返回mydeals首页
        MyDealsUpsellManager.getInstance().setShowMyDealsBanner(showBanner);
        prograssDlgDismiss();

        // 返回之前浏览的页面（mydeals/更多）
        Intent intent = new Intent(this, MyDealsListActivity.class);
        intent.putExtra("INTENT_PARAM_PRODUCT", product);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(AppResources.AnimResources.fade_in_short, AppResources.AnimResources.no_animation);
    }


    /**
     * The dialog is dismissed and the reference cleared only if it is currently showing; a dialog
     * that exists but is hidden keeps its reference. Any throwable raised while dismissing is
     * ignored.
     */
    protected void prograssDlgDismiss() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Throwable e) {
        }
    }
}
