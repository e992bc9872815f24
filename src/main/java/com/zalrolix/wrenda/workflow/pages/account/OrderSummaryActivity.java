/*
 * Opens on an order id, shows it at once, may raise the push-message dialog, then asks
 * PhotoBookAPI for the order and fills the four amount fields when the reply arrives. The reply is
 * parsed into a fresh CartSummary and each amount is formatted with CountryLocale.getRegionPrice.
 * A failed request only shows a toast, and the amount fields keep the layout's text. The Up arrow
 * behaves like Back.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrendait.R;

import org.json.JSONObject;

/**
 * Summary of one order ("orderId") as the server reports it: subtotal, shipping, tax and total.
 * A push message that led here ("notification_info") is shown first, unless
 * "needshowNotificationDialog" is false.
 */
public class OrderSummaryActivity extends FBYActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationHelper.CommonSetActionbarIcon(this);
        setContentView(R.layout.activity_order_summary);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(CountryLocale.getString(R.string.TXT_TITLE_ORDER_SUMMARY));

        // Null when the extra is missing; the id field then shows nothing and the request goes out
        // with a null id.
        String orderId = getIntent().getStringExtra("orderId");
        ((TextView) findViewById(R.id.order_id)).setText(orderId);
        String info = getIntent().getStringExtra("notification_info");
        // Both a non-empty message and the flag are needed; a missing flag counts as true, so only
        // an explicit false suppresses the dialog.
        if (!TextUtils.isEmpty(info) && getIntent().getBooleanExtra("needshowNotificationDialog", true)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION)
                    .setMessage(info)
                    .setPositiveButton(R.string.TXT_OK, null)
                    .show();
        }
        // The reply arrives later through the callback, so the amount fields keep the layout's
        // text until then.
        PhotoBookAPI.getsInstance().orderInfo(orderId, null, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject object) {
                CartSummary summary = new CartSummary();
                // Copies the response's amounts into the empty summary; each one is then shown
                // through getRegionPrice in the current region's price format.
                CartSummary.convertResponseToOrderInfo(object, summary);
                ((TextView) findViewById(R.id.order_subtotal)).setText(CountryLocale.getRegionPrice(summary.subtotal));
                ((TextView) findViewById(R.id.order_shipping)).setText(CountryLocale.getRegionPrice(summary.shipping));
                ((TextView) findViewById(R.id.order_tax)).setText(CountryLocale.getRegionPrice(summary.tax));
                ((TextView) findViewById(R.id.order_total)).setText(CountryLocale.getRegionPrice(summary.total));
            }

            @Override
            public void onFailed(JSONObject object) {
                // A null error object gives an empty toast; otherwise the server message under
                // HttpHelper.kResponseMessage is shown, or "" when that key is absent, since
                // optString returns "" for missing keys.
                SafeToast.makeText(OrderSummaryActivity.this, object == null ? "" : object.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void release() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow does exactly what the system Back button does.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
