/*
 * Runs the cart screen around one AskPriceHelper. The activity registers itself as the helper's
 * listener and asks for a price at once. Every completed answer is stored in the inherited
 * _orderinfo and handed to the fragment to draw. A checkout request uses the same helper, and
 * afterQueryOrderInfo either shows the error or opens the payment page with that stored summary.
 * Most BasePaymentActivity callbacks are empty, because payment happens on the next page.
 */
package com.zalrolix.wrenda.workflow.pages.shoppingcart;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.helper.AskPriceHelper;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoCodeSync;
import com.zalrolix.wrenda.workflow.pages.payment.BasePaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrendait.R;

import java.util.Observable;

import org.json.JSONObject;

/**
 * The shopping cart: the server prices the cart (AskPriceHelper, with the promo code rules of
 * PromoCodeSync) and ShoppingCartFragment shows the items, totals, shipping address and promo
 * code. Checkout prices the cart once more and then opens the payment page.
 */
public class ShoppingCartActivity extends BasePaymentActivity implements AskPriceHelper.IAskPriceListener {

	/** Whether the payment page may fill in the remembered card. */
	private static boolean fillCardInfo = true;

	/**
	 * The one pricing session of this screen; its answers come back through the listener methods
	 * below.
	 */
	private final AskPriceHelper priceHelper = new AskPriceHelper();
	private final PromoCodeSync promoCodeSync = new PromoCodeSync();
	private ShoppingCartFragment cartFragment;

	public static boolean isFillCardInfo() {
		return fillCardInfo;
	}

	public static void clearCardInfo(boolean fillRememberedCard) {
		// Despite the name, this sets the flag to the argument: passing false stops the payment
		// page from filling the remembered card, and passing true allows it again.
		fillCardInfo = fillRememberedCard;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_cart);
		setTitle(CountryLocale.getString(R.string.title_activity_shopping_cart));
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// After the activity is recreated, the fragment manager has already restored the fragment,
		// so reusing it avoids adding a second copy.
		cartFragment = (ShoppingCartFragment) getSupportFragmentManager().findFragmentById(R.id.shopping_cart_container);
		if (cartFragment == null) {
			cartFragment = new ShoppingCartFragment();
			// commitNow adds the fragment synchronously, so cartFragment exists before the first
			// price answer. showOrder still ignores answers that arrive before its view is
			// created.
			getSupportFragmentManager().beginTransaction().add(R.id.shopping_cart_container, cartFragment).commitNow();
		}
		// The listener must be set before the first request, or its answer would reach no one.
		priceHelper.setAskPriceListener(this);
		forceUpdatePrice(true);
	}

	public void forceUpdatePrice() {
		forceUpdatePrice(true);
	}

	@Override
	public void forceUpdatePrice(boolean isOnCreate) {
		// isOnCreate is not used; every refresh is the same request from SHOPPING_CART with the
		// last flag false, unlike checkout.
		priceHelper.askForServerCalc(false, PhotoBookAPI.FROM_WHERE.SHOPPING_CART, false);
	}

	/**
	 * The cart is priced again before paying; the payment page opens when that answer is good.
	 */
	public void checkout() {
		// The only difference from a refresh is the CHECKOUT origin and the last flag true.
		// afterQueryOrderInfo opens the payment page only when the answer succeeds with
		// isForwardToNextPage.
		priceHelper.askForServerCalc(false, PhotoBookAPI.FROM_WHERE.CHECKOUT, true);
	}

	private void gotoPaymentPage() {
		Intent intent = new Intent(this, PaymentActivity.class);
		// Sends the summary from the most recent completed query, set in
		// onQueryOrderInfoCompleted.
		intent.putExtra("OrderSummary", _orderinfo);
		intent.putExtra(INTENT_PARAM_PRODUCT, ProductCheckoutManager.PRODUCT.NORMAL_CART);
		intent.putExtra(INTENT_PARAM_CHECKOUT_WAY, ProductCheckoutManager.CHECKOUT.NORMAL);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
	}

	// AskPriceHelper.IAskPriceListener

	@Override
	public void preQueryOrderInfo() {
		processPreExecute();
	}

	@Override
	public void onQueryOrderInfoCompleted() {
		// Kept in the inherited field so that gotoPaymentPage sends the same summary the user saw.
		_orderinfo = priceHelper.getOrderInfo();
		cartFragment.showOrder(_orderinfo);
	}

	@Override
	public void onQueryOrderInfoFailed(int errorCode) {
	}

	@Override
	public void onConnectionChanged(boolean isNoConnection) {
	}

	@Override
	public PromoCodeSync getPromoCodeStrategy() {
		return promoCodeSync;
	}

	@Override
	public void onPromoCodeError() {
	}

	@Override
	public void afterQueryOrderInfo(boolean result, int errorCode, String title, String message, boolean isForwardToNextPage) {
		// Closes the progress dialog that preQueryOrderInfo opened through processPreExecute, on
		// success and failure alike.
		prograssDlgDismiss();
		if (!result) {
			// A failure with an empty message shows nothing. Without its own title, the generic
			// cart error title is used.
			if (!TextUtils.isEmpty(message)) {
				new AlertDialog.Builder(this)
						.setTitle(TextUtils.isEmpty(title) ? CountryLocale.getString(R.string.DLG_TITLE_CART_ERROR) : title)
						.setMessage(message)
						.setPositiveButton(R.string.TXT_OK, null)
						.show();
			}
		} else if (isForwardToNextPage) {
			gotoPaymentPage();
		}
	}

	@Override
	public void freeUpgradeExpShippingResult(int days) {
	}

	// BasePaymentActivity: the cart itself sends no payment

	@Override
	public void startOrderConfirmActivity(JSONObject result, String payMethod) {
		// Passes the confirmation to the inherited jump with the payment method the activity
		// currently holds.
		jumpAfterSuccessPaid(result, payMethod, _paymentMethod);
	}

	@Override
	public void klarnaSucceededResultProcess(JSONObject result) {
	}

	@Override
	public void processNullError() {
	}

	@Override
	public void processMerchantError() {
	}

	@Override
	public void processFailedError() {
	}

	@Override
	public void connectionStatusUpdate(Observable observable, Object data) {
	}

	@Override
	public void palpaySucceededResultProcess(JSONObject result) {
	}

	@Override
	public void processUpsellReplay() {
	}

	@Override
	public void processNormalPayReplay() {
	}

	@Override
	public void processIDEALPreCheckSucceedResult(JSONObject result, ProductCheckoutManager.PAYMENTMETHOD p) {
	}

	@Override
	protected void release() {
	}
}
