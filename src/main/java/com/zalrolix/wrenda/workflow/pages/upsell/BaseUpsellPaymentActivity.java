/*
 * Shared base of the upsell screens. onCreate takes the product, original order id, checkout way
 * and payment method from UpsellManager and the intent, and the subclasses rely on these fields.
 * Pricing and checkout both go through the checkout factory for the current checkout value.
 * requestOrderInfo switches that value to the ask-price mode and records whether the answer should
 * go on to payment. Server outcomes arrive through the inherited callbacks: an authorisation page
 * leads to PaymentActivity, a replay as a new order runs in the background, and afterExecute
 * leaves upsell mode for My Deals or the first stored order's confirmation.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.content.Intent;
import android.os.Bundle;

import com.alnoro.freeprints.OrderManager;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.BasePaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.upsell.mydeals.MyDealsNavigator;
import com.zalrolix.wrendait.R;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Observable;

import org.json.JSONObject;

/**
 * Base of the post-purchase offer screens and of the upsell cart. It takes the offer's product,
 * original order and payment method from the intent, asks the server for the upsell price, checks
 * the upsell out against the original order's payment (the server answers paid or not), or sends
 * the user to the payment page. Leaving upsell mode (UpsellCallback) ends on the order
 * confirmation of the first stored order, or in My Deals.
 */
public abstract class BaseUpsellPaymentActivity extends BasePaymentActivity implements UpsellManager.UpsellCallback {

	/**
	 * Read from the intent and passed on to the upsell cart, so the cart knows whether it was
	 * opened from My Deals.
	 */
	protected boolean fromMyDeals = false;
	/** True while the price is asked for checking out: the answer then goes on to payment. */
	protected boolean orderInfoRequested = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts from the product UpsellManager holds, keeping the inherited value when it has
		// none; a product extra in the intent overrides both.
		product = UpsellManager.getInstance().getProduct() != null ? UpsellManager.getInstance().getProduct() : product;
		// UPSELL is the default checkout way, kept when the intent carries none.
		checkout = ProductCheckoutManager.CHECKOUT.UPSELL;
		Intent intent = getIntent();
		if (intent != null) {
			fromMyDeals = intent.getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
			originalId = intent.getStringExtra(INTENT_PARAM_ORDER_ID);
			isUpsellProceededAsNewOrder = intent.getBooleanExtra(INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER, false);
			// The instanceof checks skip missing or wrongly typed extras, since null is never an
			// instance, so the defaults above stay in place.
			Serializable obj = intent.getSerializableExtra(INTENT_PARAM_PRODUCT);
			if (obj instanceof ProductCheckoutManager.PRODUCT) {
				product = (ProductCheckoutManager.PRODUCT) obj;
			}
			obj = intent.getSerializableExtra(INTENT_PARAM_CHECKOUT_WAY);
			if (obj instanceof ProductCheckoutManager.CHECKOUT) {
				checkout = (ProductCheckoutManager.CHECKOUT) obj;
			}
			obj = intent.getSerializableExtra("PayMethod");
			if (obj instanceof ProductCheckoutManager.PAYMENTMETHOD) {
				_paymentMethod = (ProductCheckoutManager.PAYMENTMETHOD) obj;
			}
		}
	}

	/**
	 * Opens the upsell cart for the product chosen on this screen.
	 */
	public final void gotoUpsellShoppingCartPage() {
		// Carries every field onCreate reads, so the cart's own onCreate rebuilds the same upsell
		// state.
		Intent intent = new Intent(this, UpsellShoppingCartActivity.class);
		intent.putExtra(INTENT_PARAM_PRODUCT, product);
		intent.putExtra(INTENT_PARAM_ORDER_ID, originalId);
		intent.putExtra(INTENT_PARAM_CHECKOUT_WAY, checkout);
		intent.putExtra(INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER, isUpsellProceededAsNewOrder);
		intent.putExtra("INTENT_PARAM_FROM_MYDEALS", fromMyDeals);
		intent.putExtra("PayMethod", _paymentMethod);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
	}

	/**
	 * Opens the payment page with this order's summary, product and checkout way.
	 */
	protected void gotoPaymentPage() {
		// Closes any progress dialog first, because this is also reached from server callbacks.
		prograssDlgDismiss();
		Intent intent = new Intent(this, PaymentActivity.class);
		intent.putExtra("OrderSummary", _orderinfo);
		intent.putExtra(INTENT_PARAM_PRODUCT, product);
		intent.putExtra(INTENT_PARAM_ORDER_ID, originalId);
		// Uses UpsellManager's pay-again state at the moment of the jump.
		intent.putExtra(INTENT_PARAM_PAYAGAIN, UpsellManager.getInstance().isPayAgain());
		intent.putExtra(INTENT_PARAM_CHECKOUT_WAY, checkout);
		intent.putExtra(INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER, isUpsellProceededAsNewOrder);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
	}

	/**
	 * Asks the server what the upsell costs on the original order ("pretend" upsell checkout). The
	 * answer comes to processSucceededResult: setupShoppingCartItems when the order can still be
	 * upsold, else the order is kept and the upsell replays as a new order.
	 */
	protected void requestOrderInfo(boolean requestedForCheckout) {
		// Set before the request, because the answer arrives later through the callbacks and needs
		// this flag to decide whether to go on to payment.
		orderInfoRequested = requestedForCheckout;
		// checkout keeps this value after the call, and processCheckout and gotoPaymentPage use
		// whatever checkout holds at that time.
		checkout = ProductCheckoutManager.CHECKOUT.UPSELL_ASK_PRICE;
		// Compared with processCheckout, this passes true where that passes getZeroBalanceMode(),
		// and false instead of true as the last argument.
		ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(this, "cc", "", "", "", isRememberPayInformation(), true,
				originalId, UpsellManager.getInstance().isPayAgain(), product, false);
	}

	/**
	 * Checks the upsell out with the payment of the original order; no card data is sent, and
	 * whether it is paid is the server's answer.
	 */
	protected void processCheckout() {
		ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(this, "cc", "", "", "", isRememberPayInformation(), getZeroBalanceMode(),
				originalId, UpsellManager.getInstance().isPayAgain(), product, true);
	}

	/**
	 * Posts the cart update; DE/AT orders paid by direct debit update through ELV, all others as a
	 * card checkout.
	 */
	protected void handleDiffLocaleUpdateCart() {
		// Only a DE or AT locale paying by ELV takes the ELV path with the account's recharge
		// agreement id; any other locale or method goes through processCheckout.
		if ((CountryLocale.isDE() || CountryLocale.isAT()) && _paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.ELV) {
			ProductCheckoutManager.getCheckoutFactory(checkout).payByELV(this, "", "", "", "", "", Account.getRechargeAgreementId(), originalId,
					getZeroBalanceMode(), product);
		} else {
			processCheckout();
		}
	}

	/**
	 * Runs off the UI thread after the upsell was turned into a new order.
	 */
	protected void processAfterUpsellReplay(ProductCheckoutManager.CHECKOUT checkout) {
	}

	@Override
	public void processUpsellReplay() {
		// Clears the 3-D Secure state and marks the order as new before the background work
		// starts.
		reset3DSecureInfo();
		isUpsellProceededAsNewOrder = true;
		prograssDlgDismiss();
		// The current checkout is copied first, so later changes to the field do not change the
		// value the replay gets.
		final ProductCheckoutManager.CHECKOUT replayCheckout = checkout;
		PurpleRainApp.getLastInstance().postInBackground(new Runnable() {
			@Override
			public void run() {
				processAfterUpsellReplay(replayCheckout);
			}
		});
	}

	@Override
	public void processNormalPayReplay() {
		// A normal replay checks out again at once with the current checkout.
		processCheckout();
	}

	@Override
	public void startOrderConfirmActivity(JSONObject result, String payMethod) {
		jumpAfterSuccessPaid(result, payMethod, _paymentMethod);
	}

	/**
	 * The server wants an authorisation page (PayPal, 3-D Secure, ...), which the payment page
	 * shows.
	 */
	@Override
	public void palpaySucceededResultProcess(JSONObject result) {
		// Any such answer opens the payment page with _orderinfo as it stands.
		gotoPaymentPage();
	}

	@Override
	public void klarnaSucceededResultProcess(JSONObject result) {
	}

	@Override
	public void processIDEALPreCheckSucceedResult(JSONObject result, ProductCheckoutManager.PAYMENTMETHOD p) {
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
	public void preExecute() {
		processPreExecute();
	}

	/**
	 * Upsell mode is left: My Deals when it has data, else the confirmation of the first order.
	 */
	@Override
	public void afterExecute(JSONObject jsonObject) {
		prograssDlgDismiss();
		// With a null or empty order list nothing opens and the activity just finishes.
		LinkedList<OrderManager.OrderInfo> orderList = OrderManager.getInstance().getOrderInfoList();
		if (orderList != null && orderList.size() > 0) {
			if (MyDealsHelper.getInstance().hasMyDealsData()) {
				// My Deals data takes priority over the confirmation page.
				MyDealsNavigator.getInstance().gotoMyDeals(this);
			} else {
				// Always the first stored order, even when the list holds more.
				OrderManager.OrderInfo orderInfo = orderList.get(0);
				Intent intent = new Intent(this, OrderConfirmActivity.class);
				intent.putExtra("orderInfo", orderInfo.getResult());
				intent.putExtra("OrderSummary", orderInfo.getOrderinfo());
				intent.putExtra("ShippingMethod", OrderManager.getInstance().getShippingMethod());
				intent.putExtra("PayMethod", orderInfo.getPaymethod());
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
			}
		}
		// Finishes in every case, so leaving upsell mode also closes this screen.
		finish();
	}
}
