/*
 * Abstract base for the payment screens that turns checkout server responses into cart, order and
 * account updates and then into navigation. A request shows dlgProgress through processPreExecute
 * or processIDealPreCheckout. The outcome arrives as processSucceededResult, processFailedResult
 * or processNullResult, and each path calls prograssDlgDismiss. Success branches first on the
 * checkout field, then on the response's auth "type", and only otherwise finalizes the order and
 * goes to confirmation, My Deals or an upsell replay. jumpAfterSuccessPaid reads post_upsell, maps
 * its first product key to a PRODUCT and opens the matching screen through _gotoUpsellPage.
 * Subclasses fill in the abstract hooks, and the upsell timer receiver is registered in onResume
 * and unregistered in onPause.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.alnoro.freeprints.BaseCart;
import com.alnoro.freeprints.OrderManager;
import com.alnoro.freeprints.PrintCart;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.screens.mydeals.upsell.UpsellPlacement;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardSummary;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.MDSelfInkStampActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.layout.InkStampTemplateCache;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.PayOrderInfo;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.gcm.CampaignSource;
import com.zalrolix.wrenda.helper.AmplitudeValueHelper;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.SelfServiceCart;
import com.zalrolix.wrenda.mode.WDLocalBroadCastReceiver;
import com.zalrolix.wrenda.tools.NetConnectionChangedReceiver;
import com.zalrolix.wrenda.tools.AnalyticsTracker;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.utilities.networking.PromoCodeSync;
import com.zalrolix.wrenda.utilities.networking.SelfServiceUploadController;
import com.zalrolix.wrenda.utilities.networking.UploadController;
import com.zalrolix.wrenda.workflow.pages.account.ErrorDialogFragment;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackInitScreenActivity;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackQuestionActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager.PRODUCT;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrenda.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.FCPCAActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.GiftPCAActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.GiftPCAReactiveActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.InkPCAActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.TilesPCUActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.WDHolidayGiftingPCUActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.WDLargeHardUpsellActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.WDPhotoBookPCUActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.WDSmallHardUpsellActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellSkuManager;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellSkuManager.UpsellProduct;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellTimer;
import com.zalrolix.wrenda.workflow.pages.upsell.holidaycard.PBHolidayCardOrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.mydeals.MyDealsNavigator;
import com.zalrolix.wrenda.workflow.pages.upsell.stamp.finalize.PBSelfInkStampOrderConfirmActivity;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the payment callback interfaces and java.util.Observer. Concrete screens supply the
 * UI and the abstract hooks, such as startOrderConfirmActivity and processNormalPayReplay, that
 * finish each outcome.
 */
public abstract class BasePaymentActivity extends FBYActivity implements ErrorDialogFragment.ErrorDialogListener, IForceUpdatePrice, IPayMethodObserver,
										ISpinnerDatePickerUpdate,
                                                                                Observer {
	private static final String TAG = "BasePaymentActivity";

	public static final String	KEY_THREE_D_NONCE = "3ds_nonce"; 				// 3D secure nonce key
	public static final String	KEY_THREE_D_AVAILABLE = "liability_shifted"; 	// 3D secure availability key
	public static final String	KEY_TRANSFORM_ID = "last_agreement_id"; 		// last agreement id key
	/**
	 * Intent extra names shared with other screens. _gotoUpsellPage writes INTENT_PARAM_ORDER_ID
	 * and INTENT_PARAM_PRODUCT into the upsell screens it launches.
	 */
	public static final String 	INTENT_PARAM_THREED_NONCE 						= "THREED_NONCE";
	public static final String 	INTENT_PARAM_CHECKOUT_WAY       				= "INTENT_PARAM_CHECKOUT_WAY";
	public static final String	INTENT_PARAM_PRODUCT    	    				= "INTENT_PARAM_PRODUCT";
	public static final String 	INTENT_PARAM_PAYMENT_METHOD                 	= "INTENT_PARAM_PAYMENT_METHOD";
	public static final String 	INTENT_PARAM_PAYAGAIN       			        = "INTENT_PARAM_PAYAGAIN";
	public static final String 	INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER       	= "INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER";
	public static final String 	INTENT_PARAM_ORDER_ID			        		= "INTENT_PARAM_ORDER_ID";
	public static final String 	INTENT_PARAM_HOLIDAY_CARD_PRICE        			= "INTENT_PARAM_HOLIDAY_CARD_PRICE";
	public static final String 	INTENT_PARAM_SELF_INK_STAMP_PRICE        		= "INTENT_PARAM_SELF_INK_STAMP_PRICE";
	public static final String 	INTENT_PARAM_FROM_UPSELL_SHOPPINGBASKET         = "INTENT_PARAM_FROM_UPSELL_SHOPPINGBASKET";

	protected static String k3DSecureHTML = "html";
	/**
	 * processSucceededResult compares the v*Auth values against the response's "type" field.
	 * vTypePaypalAuth and vType3DSecureAuth must match exactly (compareTo), and the others match
	 * ignoring case. Any match means the payment needs an extra authorization page rather than
	 * being finished.
	 */
	protected static String vTypeCCAvenueAuth  = "CCAvenueAuth";
	protected static String vTypePaypalAuth  = "PaypalAuth";
	protected static String vTypeKlarnaAuth  = "KlarnaAuth";
	protected static String vTypeSofortAuth  = "SofortAuth";
	protected static String vTypeELV = "ELVAuth";
	protected static String vTypeSepaAuth  = "SEPAAuth";
	protected static String vType3DSecureAuth = "3DSecure";
	protected static String vTypeCancel  = "cancel";
	protected static String vTypeMerchantError = "merchantError";
	protected static String vTypeMissingPhoto  = "missingPhotosError";
	protected static String vTypeVersion  = "Client version incorrect";
	protected static String vTypePrice  = "priceError";
	protected static String vURL = "url";
	protected static String kType = "type";
	protected static String kResponseResult = "result"; //ResponseResult
	protected static String kPayAttempt = "pay_attempt";
	
	/**
	 * Summary of the current order. setupOrderInfoViaPayResponse overwrites it from the payment
	 * response, and it is passed as the "OrderSummary" extra to the confirmation and upsell
	 * screens. Its total also drives getZeroBalanceMode and the pay-again rule in
	 * jumpAfterSuccessPaid.
	 */
	protected com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary _orderinfo = new com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary();
	/**
	 * Created lazily by processPreExecute or processIDealPreCheckout. prograssDlgDismiss sets it
	 * back to null after dismissing, so the next request after a dismiss builds a fresh dialog.
	 */
	protected ProgressDialog dlgProgress = null;
	protected TextView mPromoCodeEdt;
	protected boolean _isTestCard = false;
	/**
	 * Set true when a success response asks for an authorization page, and reset once an order is
	 * finished. While it is true, processFailedResult calls onBackPressed first to leave that page
	 * before showing the error.
	 */
	protected boolean _isPaypalPage = false;
	/**
	 * When true, a normal-cart or new-order success whose status is empty does not navigate from
	 * processSucceededResult. The subclass path is expected to handle that case.
	 */
	protected boolean _isKlarnaSucceeded = false;
	protected JSONObject _KlarnaResult = null;
    protected NetConnectionChangedReceiver _connectReceiver = new NetConnectionChangedReceiver();
	/**
	 * Order id of the paid order. It is recorded before opening My Deals or an app-promotion
	 * upsell screen and is reported in the "UpsellPayment" status event, as an empty string while
	 * unset.
	 */
	protected String originalId;

	/**
	 * Defaults are a normal cart, normal checkout and credit card. Subclasses change them, and the
	 * success and navigation branches below switch on product and checkout.
	 */
	protected ProductCheckoutManager.PRODUCT product = ProductCheckoutManager.PRODUCT.NORMAL_CART;
	protected ProductCheckoutManager.CHECKOUT checkout = ProductCheckoutManager.CHECKOUT.NORMAL;
	protected ProductCheckoutManager.PAYMENTMETHOD _paymentMethod = ProductCheckoutManager.PAYMENTMETHOD.CREDIT_CARD;
	protected boolean payAgain = true;
	/**
	 * When true, an empty order status is treated like a normal cart order in
	 * processSucceededResult. The flag is also included in the upsell payment-status event.
	 */
	protected boolean isUpsellProceededAsNewOrder = false;
	/**
	 * setupPromoCodeField returns early while this is null, so a subclass has to assign it for the
	 * long-press promo entry to be installed.
	 */
	protected ViewGroup mContainerPromoCode = null;
	/**
	 * Bound to the looper of the thread that constructs the activity. It schedules and cancels the
	 * delayed long-press task in setLongClick.
	 */
	private final Handler handler = new Handler();

    /**
     * Shows a non-cancelable "submitting" dialog before a payment request. A dialog that is
     * already visible is left untouched, so repeated calls do not stack dialogs or reset its text.
     * Any exception is printed and swallowed.
     */
    @Override
    public void processPreExecute() {
        try {
            if (dlgProgress == null) {
                dlgProgress = new ProgressDialog(this);
            }
            if (dlgProgress != null && !dlgProgress.isShowing()) {
                dlgProgress.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
                dlgProgress.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
                dlgProgress.setCancelable(false);
                dlgProgress.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Same pattern as processPreExecute, but the title follows _paymentMethod. IDEAL, BANCONTACT,
	 * P24 and SOFORT_BRAIN_TREE each get their own "connecting" title, and any other method sets
	 * no title here. Throwables are printed and swallowed.
	 */
	@Override
	public void processIDealPreCheckout() {
		try {
			
			if (dlgProgress == null) {
				dlgProgress = new ProgressDialog(this);
			}
			if (dlgProgress != null && !dlgProgress.isShowing()) {
					if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.IDEAL) {
					dlgProgress.setTitle(R.string.TXT_IDEAL_CONNECTING);
				} else if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.BANCONTACT) {
					dlgProgress.setTitle(R.string.TXT_BANCONTACT_CONNECTING);
				} else if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.P24) {
					dlgProgress.setTitle(R.string.TXT_P24_CONNECTING);
				} else if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.SOFORT_BRAIN_TREE) {
					dlgProgress.setTitle(R.string.TXT_SOFT_CONNECTING);
				}
				dlgProgress.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
				dlgProgress.setCancelable(false);
				dlgProgress.show();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the cart's book ids that also appear as keys of orderInfo.items in the response, in
	 * cart order. The inner break adds each cart id at most once. For example, cart [a, b, c] with
	 * item keys {c, a} gives [a, c]. A missing orderInfo or items object gives an empty list.
	 */
	private ArrayList<String> getDuplicateBookIds(JSONObject jsonObject) throws JSONException
	{
		ArrayList<String> duplicateBookIds = new ArrayList<String>();
		JSONObject o = jsonObject.optJSONObject("orderInfo");
		if( o != null)
		{
			o = o.optJSONObject("items");
			if( o != null) {
				JSONArray array = o.names();
				List<String> list = PBCart.getInstance().getBookIds();
				for(String id : list )
				{
					for( int i = 0; i <  array.length(); i ++) {
						if( array.get(i).equals(id)) {
							duplicateBookIds.add(id);
							break;
						}
					}
				}
			}
		}
		return duplicateBookIds;
	}

	/**
	 * Turns on up navigation and removes the toolbar title's left padding. hideBackButton reverses
	 * both. invalidateOptionsMenu makes the menu rebuild for the new state.
	 */
	protected void showBackButton()
	{
		ActionBar ab = getSupportActionBar();
		if( ab != null) {
			ab.setHomeButtonEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
		}

		TextView tv = getmToolbar().findViewById(TOOLBAR_TITLE);
		if (tv != null) {
			tv.setPadding(0, tv.getPaddingTop(), tv.getPaddingRight(), tv.getPaddingBottom());
		}
		invalidateOptionsMenu();
	}
	/**
	 * The toolbar's up arrow (android.R.id.home) behaves exactly like the system back key. Other
	 * items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * processSucceededResult calls this for the vTypeSepaAuth and vTypeSofortAuth authorization
	 * pages. Home stays shown, but the up affordance is disabled.
	 */
	protected void hideBackButton()
	{
		ActionBar ab = getSupportActionBar();
		if( ab != null) {
			ab.setHomeButtonEnabled(false);
			ab.setDisplayHomeAsUpEnabled(false);
			ab.setDisplayShowHomeEnabled(true);
		}

		TextView tv = getmToolbar().findViewById(TOOLBAR_TITLE);
		if (tv != null) {
			// Restores a 10 dp left padding, converted to pixels for the device density, which
			// showBackButton had set to 0.
			tv.setPadding(CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0f), tv.getPaddingTop(), tv.getPaddingRight(), tv.getPaddingBottom());
		}
		invalidateOptionsMenu();
	}

	/**
	 * Clears every piece of 3-D Secure state held in the UpsellManager singleton: the first
	 * expired nonce, the nonce expiry map, the transform id, the server nonce and the secured-card
	 * flag. A later payment therefore starts without a stored nonce. It is static, so it can be
	 * called without an activity instance.
	 */
	public static void reset3DSecureInfo() {

		UpsellManager.getInstance().setFirstExpiredNonceSinceLastSuccessPayment("");
		UpsellManager.getInstance().clearServerNonceExpiryMap();

		UpsellManager.getInstance().setTransformId("");
		UpsellManager.getInstance().setServerNonce("");
		UpsellManager.getInstance().setCardIsSecured(false);

	}

	/**
	 * Entry point for a successful payment response, where branch order matters. Checkout modes
	 * are tested first (My Deals workflow, PRECHECK, UPSELL_ASK_PRICE, UPDATE_CART, UPSELL that
	 * cannot upsell), and each of them returns. Next, a payment_log_id hands off to the subclass,
	 * and then an auth "type" asks for another step. Only after these is the order finalized.
	 * Exceptions are logged with the client id and swallowed, and the progress dialog is not
	 * dismissed on that path.
	 */
	@Override
	public void processSucceededResult(JSONObject result, ProductCheckoutManager.PAYMENTMETHOD paymethod) {
		try {
			// When PAProductManager reports isFP and this is a normal cart, cached OrderManager
			// entries are dropped first. The entries added below then describe only this payment.
			if (PAProductManager.getInstance().isFP() && product == ProductCheckoutManager.PRODUCT.NORMAL_CART) {
				OrderManager.getInstance().clearCachedOrderInfo();
			}
			// Read before customerInfo refreshes the account on the next lines, so it reflects the
			// account state from before this payment. It is later passed to the ecommerce tracking
			// call.
			boolean isFirstOrder = TextUtils.isEmpty(Account.getLastOrderNo());
			SecurePreferenceManager.instance().putBoolean("has_new_order_last_launch", true);
			Account.updateDirectly(result.optJSONObject("customerInfo"));
			_isTestCard = TrackerHelper.isTestCard(result);
			MyDealsHelper.getInstance().setMyDealsPOUrl(result.optString("order_confirm_my_deals_drawer_po"));
			// In the My Deals workflow under a normal checkout, the paid deal does several things
			// before returning to My Deals, without reaching confirmation: it resets the cart for
			// a new upsell order, clears 3-D Secure state, records the order id when present,
			// stores the order info for My Deals and removes the purchased deal.
			if (checkout == ProductCheckoutManager.CHECKOUT.NORMAL && MyDealsHelper.getInstance().isEnterMyDealsWorkflow()) {
				PBCart.setCheckoutClicked(false);
				PBCart.getInstance().newUpsellOrder();
				BasePaymentActivity.reset3DSecureInfo();
				JSONObject orderJson = result.optJSONObject("orderInfo");
				if (orderJson!=null && !orderJson.isNull("orderID")) {
					MyDealsHelper.getInstance().setLastOrderId(orderJson.optString("orderID"));
				}
				MyDealsNavigator.getInstance().addMyDealsOrderInfo(result);
				MyDealsHelper.getInstance().removeMyDealsItem(MyDealsHelper.getInstance().getProductInfo());
				MyDealsNavigator.getInstance().jumpToMyDeals(BasePaymentActivity.this);
				return;
			} else if (checkout == ProductCheckoutManager.CHECKOUT.PRECHECK) {
				checkPreCheckoutResponse(result);
				return;
			} else if (checkout == ProductCheckoutManager.CHECKOUT.UPSELL_ASK_PRICE) {
				if (result.optBoolean("can_upsell")) {
					setupShoppingCartItems(result);
				} else {
					com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary orderInfo = new com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary();
					if (com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary.convertResponseToOrderInfo(result, orderInfo)) {
						OrderManager.OrderInfo e = new OrderManager.OrderInfo();
						e.setResult(result.toString());
						e.setPaymethod("cc");
						e.setOrderinfo(orderInfo);
						OrderManager.getInstance().addOrderInfo(e);
					}
					processUpsellReplay();
				}
				return;
			} else if (checkout == ProductCheckoutManager.CHECKOUT.UPDATE_CART) {
				if (result.optBoolean("can_upsell")) {
					UpsellManager.getInstance().removeMyDealsItem(UpsellManager.getInstance().getProductInfo());

				} else {
					com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary orderInfo = new com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary();
					com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary.convertResponseToOrderInfo(result, orderInfo);
					OrderManager.OrderInfo e = new OrderManager.OrderInfo();
					e.setResult(result.toString());
					e.setPaymethod("cc");
					e.setOrderinfo(orderInfo);
					OrderManager.getInstance().addOrderInfo(e);
					processUpsellReplay();
				}
				return;

			} else if (checkout == ProductCheckoutManager.CHECKOUT.UPSELL && !AppUtils.optBoolean(result, "can_upsell", true)) {
				com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary orderInfo = new com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary();
				com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary.convertResponseToOrderInfo(result, orderInfo);
				OrderManager.OrderInfo e = new OrderManager.OrderInfo();
				e.setResult(result.toString());
				e.setPaymethod("cc");
				e.setOrderinfo(orderInfo);
				OrderManager.getInstance().addOrderInfo(e);
				processUpsellReplay();
				return;
			}

            // A non-empty payment_log_id marks a pre-check answer for a redirect-style method. The
            // dialog is dismissed before processIDEALPreCheckSucceedResult continues the flow in
            // the subclass.
            if (!TextUtils.isEmpty(result.optString("payment_log_id"))) {
                prograssDlgDismiss();
                processIDEALPreCheckSucceedResult(result, paymethod);
            } else if (result.has(kType)
                && (vTypePaypalAuth.compareTo(result.getString(kType)) == 0 || vType3DSecureAuth.compareTo(result.getString(kType)) == 0
                    || vTypeKlarnaAuth.compareToIgnoreCase(result.getString(kType)) == 0 || vTypeSofortAuth.compareToIgnoreCase(result.optString(kType)) == 0
                    || vTypeSepaAuth.compareToIgnoreCase(result.optString(kType)) == 0 || vTypeELV.compareToIgnoreCase(result.optString(kType)) == 0
                    || vTypeCCAvenueAuth.compareToIgnoreCase(result.optString(kType)) == 0)) {
				// The response names an authorization page, so the flag is set. A later failure
				// will then back out of that page before showing the error.
				_isPaypalPage = true;
				if( vTypeSepaAuth.compareToIgnoreCase(result.optString(kType)) == 0 ||
						vTypeSofortAuth.compareToIgnoreCase(result.optString(kType)) == 0 ) {
					hideBackButton();
				}
				palpaySucceededResultProcess(result);
			} else {
				// Holiday card checkout: clears the cached cards and resets the holiday card
				// notice flag. When an order id exists, it switches product to
				// UPSELL_HOLIDAY_CARD, sends a purchase event by placement and stores a
				// holiday-card OrderInfo. It then removes the deal and opens My Deals or
				// confirmation.
				if (checkout == ProductCheckoutManager.CHECKOUT.HOLIDAY_CARD) {

					MDCardCacheManager.clearCardItems();
					MDCardCacheManager.getInstance().setLastClicked(MDHolidayCardTemplateManager.getHolidayId(), 3);
					SecurePreferenceManager.instance().putBoolean("holidaycard_notice", false);

					// getJSONObject throws when orderInfo is missing. Control then goes to the
					// outer catch, and the dialog stays up.
					JSONObject orderJson = result.getJSONObject("orderInfo");
					if (!orderJson.isNull("orderID")) {
						String oid = orderJson.getString("orderID");
						product = ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_CARD;

						UpsellPlacement comefrom = MDHolidayCardActivity.getComeFrom();
						// Only the CHECKOUT and LEFT_DRAWER placements send a purchase event.
						// Every other placement sends nothing.
						switch (comefrom) {
							case CHECKOUT:
								TrackerHelper.sendEvent(BasePaymentActivity.this, "Holiday Card", "Purchase from PCU", oid, 1L, false);
								break;
							case LEFT_DRAWER:
								TrackerHelper.sendEvent(BasePaymentActivity.this, "Holiday Card", "Purchase from Drawer", oid, 1L, false);
								break;

							default:
								break;
						}

						MDHolidayCardSummary orderInfo = new MDHolidayCardSummary();
						MDHolidayCardSummary.convertPayResponseToOrderInfo(result, orderInfo);

						OrderManager.OrderInfo e = new OrderManager.OrderInfo();
						e.setResult(result.toString());
						e.setPaymethod("cc");
						e.setHolidayCard(true);
						e.setHolidayCardSummary(orderInfo);

						OrderManager.getInstance().addOrderInfo(e);
					}

					MyDealsHelper.getInstance().removeMyDealsItem(MyDealsHelper.getInstance().getProductInfo());
					MyDealsHelper.getInstance().setMyDealsPOUrl(result.optString("order_confirm_my_deals_drawer_po"));
					// When isMyDealsEnable and isMydealsShowAfterPcuNoThanks both hold, the My
					// Deals overlay flag is cleared and My Deals opens instead of the order
					// confirmation screen.
					if(MyDealsHelper.getInstance().isMyDealsEnable() && UpsellManager.getInstance().isMydealsShowAfterPcuNoThanks()){
						MyDealsUpsellManager.getInstance().setShowMyDealsOverlay(false);
						gotoMyDealsPage();
					} else {
						startOrderConfirmActivity(result, "CC");
					}

					_isPaypalPage = false;
					prograssDlgDismiss();
					return;

				} else if (checkout == ProductCheckoutManager.CHECKOUT.SELF_INK_STAMP) {
					InkStampUpsellManager.clearCardItems();
					InkStampUpsellManager.getInstance().setLastClicked(InkStampTemplateCache.getHolidayId(), 3);

					JSONObject orderJson = result.getJSONObject("orderInfo");
					if (!orderJson.isNull("orderID")) {
						orderJson.getString("orderID");
						product = ProductCheckoutManager.PRODUCT.UPSELL_STAMP;

						MDSelfInkStampActivity.getComeFrom();

						PayOrderInfo orderInfo = new PayOrderInfo();
						PayOrderInfo.convertPayResponseToOrderInfo(result, orderInfo);

						OrderManager.OrderInfo e = new OrderManager.OrderInfo();
						e.setResult(result.toString());
						e.setPaymethod("cc");
						e.setSelfInkingStamp(true);
						e.setInkStampSummary(orderInfo);

						OrderManager.getInstance().addOrderInfo(e);
					}
					MyDealsHelper.getInstance().removeMyDealsItem(MyDealsHelper.getInstance().getProductInfo());
					MyDealsHelper.getInstance().setMyDealsPOUrl(result.optString("order_confirm_my_deals_drawer_po"));
					if(MyDealsHelper.getInstance().isMyDealsEnable() && UpsellManager.getInstance().isMydealsShowAfterPcuNoThanks()){
						gotoMyDealsPage();
					} else {
						startOrderConfirmActivity(result, "CC");
					}

					_isPaypalPage = false;
					prograssDlgDismiss();
					return;
				}

				// Normal finalization starts by recording the cart change reason as purchased. A
				// true return from clearCart means a duplicate order was already replayed, so
				// nothing else runs.
				AnalyticsTracker.getInstance().saveCartChangedParams(PBCart.getInstance().getGuid(), AnalyticsTracker.CartChangeReason.REASON_PURCHASED);
				if (clearCart(result)) {
					return;
				}

				// The cart's promo code is copied into _orderinfo before the response is converted
				// into that same object. Card info and UTM data are cleared first.
				ShoppingCartActivity.clearCardInfo(true);
				PBCart.getInstance().clearUTM();
				_orderinfo.promoCode = PBCart.getInstance().getPromoCode().getCode();
				Account.updateDirectly(result.optJSONObject("customerInfo"));
				setupOrderInfoViaPayResponse(result);
				JSONObject orderInfo;
				orderInfo = result.optJSONObject("orderInfo");
				if (orderInfo != null && !orderInfo.isNull("orderID")) {
					String oid = orderInfo.getString("orderID");
					// For an upsell product, the current deal item is removed only once the
					// response confirms an order id.
					if (product != ProductCheckoutManager.PRODUCT.NORMAL_CART) {
						UpsellManager.getInstance().removeMyDealsItem(UpsellManager.getInstance().getProductInfo());
					}
					com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary orderInfoRaw = new com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary();
					com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary.convertResponseToOrderInfo(result, orderInfoRaw);
					OrderManager.OrderInfo e = new OrderManager.OrderInfo();
					e.setResult(result.toString());
					e.setPaymethod("cc");
					e.setOrderinfo(orderInfoRaw);
					OrderManager.getInstance().addOrderInfo(e);

					PBCart.setCheckoutClicked(false);
					// Tracking uses _orderinfo as filled above, together with isFirstOrder as
					// captured before the account refresh.
					TrackerHelper.sendoutEcommerceTracking(this, _orderinfo, oid, product, _isTestCard, isFirstOrder, paymethod);
				}
				// The campaign source and the applied promo code are removed once the order is
				// paid.
				CampaignSource.getInstance().removeGCMSourceInfo();
				PromoCodeSync.RemovePromoAfterPayment();
				// Navigation follows the order "status", which optString returns as "" when it is
				// absent. Any non-empty status, including UPSOLD and NOT_COMPLETE_UPSELL, goes to
				// confirmation. An empty status goes there for a normal cart or a new-order upsell
				// unless _isKlarnaSucceeded. Other upsells go there for gift box and hardcover
				// upgrades, and otherwise replay the upsell flow and return before the cleanup
				// below.
				if (orderInfo != null) {
					String payStatus = orderInfo.optString("status");
					if (product != ProductCheckoutManager.PRODUCT.NORMAL_CART) {
						// For upsell products, reports the status, the new-order flag and the
						// original order id, using an empty string when originalId is null.
						TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "UpsellPayment", "payment status",
								"status:" + payStatus + ", isUpsellProceededAsNewOrder:" + isUpsellProceededAsNewOrder + ", original_orderid:"
								+ (null == originalId ? "" : originalId), (long) 1);
					}
					if (payStatus != null && payStatus.equalsIgnoreCase("UPSOLD")) {
						gotoDesiredPageAfterPaid(result, "CC");
					} else if (payStatus != null && payStatus.equalsIgnoreCase("NOT_COMPLETE_UPSELL")) {
						gotoDesiredPageAfterPaid(result, "CC");
					} else if (payStatus != null && payStatus.length() != 0) {
						gotoDesiredPageAfterPaid(result, "CC");
					} else if (isUpsellProceededAsNewOrder || product == ProductCheckoutManager.PRODUCT.NORMAL_CART) {
						if (!_isKlarnaSucceeded) {
							gotoDesiredPageAfterPaid(result, "CC");
						}
					} else {
						_isPaypalPage = false;
						if (product == ProductCheckoutManager.PRODUCT.UPSELL_GIFT_BOX || product == ProductCheckoutManager.PRODUCT.UPSELL_SMALLHARD_UPGRADE ||
								product == ProductCheckoutManager.PRODUCT.UPSELL_LARGEHARD_UPGRADE || product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_SMALLHARD_UPGRADE ||
								product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_LARGEHARD_UPGRADE) {
							gotoDesiredPageAfterPaid(result, "CC");
						} else {
							processUpsellReplay();
							return;
						}
					}
				}
				// Post-payment cleanup: re-register the device and fetch promos, refresh the
				// premade book list and cancel the upsell timer.
				_isPaypalPage = false;
				PurpleRainApp.deviceRegisterAndGetPromo();

				PremadeBooksHelper.getInstance().queryPremadeBooksList(null, true);
				UpsellTimer.getInstance().cancelTimer();

                // Sends a "purchaseBook" event for each cart book that carries a premade book id.
                // A failure is printed and logged, and the remaining cleanup still runs.
                try {
                    List<String> bookIds = PBCart.getInstance().getBookIds();
                    for (String id : bookIds) {
                        PhotoBook book = PBCart.getInstance().getPhotoBook(id);
                        if (book != null) {
                            String pid = book.getPremadeBookID();
                            if (!TextUtils.isEmpty(pid)) {
                                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Premade Book", "purchaseBook", "bookID=" + pid, 1L);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PhotoBookLogger.sendExceptionToGA(e);
                }

				// Upsells are re-enabled and the dialog is dismissed. For a self-service cart, the
				// current order book is also deleted.
				UpsellManager.enabled = true;
				prograssDlgDismiss();
                if (SelfServiceCart.INSTANCE.isSelfService()) {
                    SelfServiceCart.INSTANCE.deleteCurrentOrderBook();
                }
			}
		} catch (Exception e) {
			e.printStackTrace();
			PhotoBookLogger.sendExceptionToGA(e, Preference.getClientID() + " processSucceededResult");
		}
	}

	/**
	 * Returns true only when a duplicate order was handled by refreshing the cart GUID and
	 * replaying the normal payment, which tells processSucceededResult to stop. In isFP builds,
	 * that applies only to non-normal carts with duplicateOrder. In other builds, a normal cart is
	 * cleared of cached orders and last book items, duplicated books are hidden or replayed, and
	 * the persisted cart, GUID, promo code and reminder are then cleared.
	 */
	private boolean clearCart(JSONObject result) {
		if (PAProductManager.getInstance().isFP()) {
			if (product != ProductCheckoutManager.PRODUCT.NORMAL_CART) {
				if (result.optBoolean("duplicateOrder", false)) {
					PrintCart.getInstance().refreshCartGUID();
					processNormalPayReplay();
					return true;
				}
			}
		} else {
			if (product == ProductCheckoutManager.PRODUCT.NORMAL_CART) {
				try {
					OrderManager.getInstance().clearCachedOrderInfo();
					PBCart.getInstance().removeLastBookItemsForNormalOrder();
					PBCart.getInstance().removeLastBookItemsForHolidayGifting();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A duplicate order outside self-service hides only the books the server listed.
				// When none of them match the cart, the whole payment is replayed on a new GUID
				// instead.
				if (result.optBoolean("duplicateOrder", false) && !SelfServiceCart.INSTANCE.isSelfService()) {
					try {
						ArrayList<String> ids = getDuplicateBookIds(result);
						if (ids != null && ids.size() > 0) {
							for (int j = 0; j < ids.size(); j++) {
								// The do/while retries a failed hidePhotoBook, and an exception
								// counts as a failure. With retryCount 3, a book that keeps
								// failing goes 3→2, 2→1, 1→0, then 0>0 is false and the loop
								// breaks. That makes at most four calls per id, stopping early on
								// the first success.
								int retryCount = 3;
								boolean isHidden = false;
								do {
									try {
										isHidden = PhotoBookManager.getInstance().hidePhotoBook(ids.get(j));
									} catch (Exception e) {
										e.printStackTrace();
									}
									if (!isHidden && retryCount-- > 0) {
									} else {
										break;
									}
								}
								while (true);
							}
						} else {
							// None of the server's items match a cart book. The duplicate reason
							// is recorded, the cart gets a new GUID, the dialog is dismissed and
							// the normal payment is replayed.
							AnalyticsTracker.getInstance().saveCartChangedParams(PBCart.getInstance().getGuid(), AnalyticsTracker.CartChangeReason.REASON_DUPLICATED);
							PBCart.getInstance().refreshCartGUID();
							prograssDlgDismiss();
							processNormalPayReplay();
							return true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Not a duplicate, or a self-service cart: every ordered book is hidden. A
					// failure is printed and finalization continues.
					try {
						PBCart.getInstance().hideAllOrderedBooks();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Runs after either non-returning path. It empties the persisted cart items and
				// GUID, blanks the promo code and turns the reminder off.
				try {
					PBCart.getInstance().clearPersistentBookItems();
					PBCart.getInstance().clearPersistCartGUID();
					PBCart.getInstance().getPromoCode().setCode("");
					WDLocalBroadCastReceiver.setReminder(this, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Both product cases hand over to the subclass's startOrderConfirmActivity with the raw
	 * response and pay method label.
	 */
	private void gotoDesiredPageAfterPaid(JSONObject result, String payMethod) {
		if (product == ProductCheckoutManager.PRODUCT.NORMAL_CART) {
			startOrderConfirmActivity(result, payMethod);
		} else {
			startOrderConfirmActivity(result, payMethod);
		}
	}

	public abstract void klarnaSucceededResultProcess(JSONObject result);

	/**
	 * Uses jumpToMyDeals while already inside the My Deals workflow, and gotoMyDeals otherwise. It
	 * is final, so subclasses share this choice.
	 */
	public final void gotoMyDealsPage()
	{
		if( MyDealsHelper.getInstance().isEnterMyDealsWorkflow()) {
			MyDealsNavigator.getInstance().jumpToMyDeals(BasePaymentActivity.this);
		} else {
			MyDealsNavigator.getInstance().gotoMyDeals(BasePaymentActivity.this);
		}
	}

	@Override
	public void processNullResult() {
        SafeToast.makeText(this, CountryLocale.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT), Toast.LENGTH_LONG).show();
        AmplitudeValueHelper.checkOutPaymentFailure(AmplitudeValueHelper.getOrder(_orderinfo, null));
        processNullError();
		prograssDlgDismiss();
	}

	public abstract void processNullError();

	/**
	 * Handles a failure response in this order: restore the back button, leave an open
	 * authorization page, track the error, dismiss the dialog, then show a dialog. Error 23 gets
	 * the chargeback dialog and anything else the generic one. After that it runs the subclass
	 * hook, refreshes the free-print count from customerInfo, and takes a code-specific step: 11
	 * resets uploads, 12 runs the merchant hook, and 24 replaces books already ordered. Exceptions
	 * go to the exception logger.
	 */
	@Override
	public void processFailedResult(JSONObject result) {
		try{
			showBackButton();
			if( _isPaypalPage ) {
				onBackPressed();
			}

			AmplitudeValueHelper.checkOutPaymentFailure(AmplitudeValueHelper.getOrder(_orderinfo, null));
			TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Payment Error", "processFailedResult", result == null ? "unknown" : result.toString(), 1L);
			prograssDlgDismiss();
			if (result.has("error") && 23 == result.optInt("error", -1)) {
				processPayPalChargebackError(result);
			} else {
				showErrorDlg(result);
			}
			processFailedError();

			if(result.has("customerInfo") ) {
				JSONObject customer = result.getJSONObject("customerInfo");
				if (customer != null) {
					if (customer.has(Account.kAccountFreeRemains)) {
						Account.updateFreeCount(customer.getInt(Account.kAccountFreeRemains));
					}
				}
			}
			// getInt throws for a non-numeric "error". That lands in the catch after the dialog
			// has already been shown.
			if( result.has("error")) {
				int errTy = result.getInt("error");
				if (11 == errTy) {
					doClearCartItemUpdateStatus();

				} else if (12 == errTy) {
					processMerchantError();

				} else if (24 == errTy) {
					processBookExistError(result);

				}
			}
		}catch(Exception ex)
		{
                        PhotoBookLogger.sendExceptionToGA(ex);
		}
	}
	public abstract void processMerchantError();
	
	/**
	 * Builds a two-button dialog from the response's title, message and buttons array. The
	 * negative button only dismisses. The positive one opens a feedback form prefilled as a
	 * high-priority order inquiry, or the live chat start screen when SWITCH_ENABLE_LIVE_CHAT is
	 * on, with a matching entry animation.
	 */
	protected void processPayPalChargebackError(JSONObject result) {
		String message = result.optString("title"); 
		String description = result.optString("message"); 
		String noBtn = null;
		String yesBtn = null;
		JSONArray buttons = result.optJSONArray("buttons"); 
		if (buttons != null) {
			// Without a buttons array, both labels stay null.
			noBtn = !TextUtils.isEmpty(buttons.optString(0))?buttons.optString(0):null;
			yesBtn = !TextUtils.isEmpty(buttons.optString(0)) ? buttons.optString(1) : null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(message)
        .setMessage(description)
        .setNegativeButton(noBtn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setPositiveButton(yesBtn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			    // report problem
				Intent i = new Intent(BasePaymentActivity.this, FeedbackQuestionActivity.class);
				if(DeveloperPreferences.SWITCH_ENABLE_LIVE_CHAT)
					i.setClass(BasePaymentActivity.this, FeedbackInitScreenActivity.class);
				i.putExtra("title", CountryLocale.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
				i.putExtra("priority", "High");
				i.putExtra("subject", "Problem with the order");
				i.putExtra("type", "inquiry");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(i);
				
				if (DeveloperPreferences.SWITCH_ENABLE_LIVE_CHAT) {
				    overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
				} else {
				    overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
				}
			}
		});
		// create dialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public abstract void processFailedError();
	

	/**
	 * Observer callback that forwards the observable and its data unchanged to the subclass's
	 * connectionStatusUpdate.
	 */
	@Override
	public void update(Observable observable, Object data) {
		connectionStatusUpdate(observable, data);
	}
	
	public abstract void connectionStatusUpdate(Observable observable, Object data);
    
	public abstract void palpaySucceededResultProcess(JSONObject result);
	
	public abstract void processUpsellReplay();

	public abstract void processNormalPayReplay();

	public abstract void processIDEALPreCheckSucceedResult(JSONObject result, ProductCheckoutManager.PAYMENTMETHOD p);
	
	@Override
	public void processCancelPay3DSecureSucceededResult(JSONObject result) {
	}

	@Override
	public void processCancelPay3DSecureFailedResult(JSONObject result) {
	}
	
	/**
	 * Only closes the error dialog fragment. No further action follows a positive click.
	 */
	@Override
	public void onDialogPositiveClick (DialogFragment dialog)
	{
		dialog.dismiss();
		
	}
	
	/**
	 * Default for payment screens is not to remember payment information.
	 */
	@Override
	public boolean isRememberPayInformation()
	{
	    return false;
	}
	
	@Override
	public void forceUpdatePrice(boolean isOnCreate) {
		
	}
	@Override
	public void datePickerUpdate(int type, int result) {
		
	}
        
        /**
         * True only for a normal cart whose _orderinfo.total is exactly 0. For example, a total of
         * 0 gives true, 0.01 gives false, and any upsell product gives false whatever the total.
         */
        @Override        
        public boolean getZeroBalanceMode()
        {
            return product == ProductCheckoutManager.PRODUCT.NORMAL_CART && _orderinfo.total == 0;        
        }

	/**
	 * No-op hook that processSucceededResult calls for UPSELL_ASK_PRICE when can_upsell is true.
	 */
	protected void setupShoppingCartItems(JSONObject result) {

		}

	/**
	 * Overwrites _orderinfo in place, so every later reader of the summary sees the values from
	 * this response.
	 */
	protected void setupOrderInfoViaPayResponse(JSONObject result) {
		com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary.convertResponseToOrderInfo(result, _orderinfo);
	}

	
	/**
	 * Dismisses only a visible dialog and then drops the reference. A dialog that was created but
	 * is not showing stays referenced and is reused by the next pre-execute call. Exceptions are
	 * printed and ignored.
	 */
	protected void prograssDlgDismiss()
	{
            try{
                if(dlgProgress != null && dlgProgress.isShowing()) {
                dlgProgress.dismiss(); 
                dlgProgress = null; 
                }
            }catch(Exception ex)
            {
                ex.printStackTrace();
            }
	}
	
	
	public abstract void startOrderConfirmActivity(JSONObject result, String payMethod);
	
	/**
	 * Picks the confirmation screen from the first OrderInfo in OrderManager's list: holiday card,
	 * self-inking stamp, or otherwise the generic screen. The generic screen gets the raw
	 * response, the summary, the shipping method and the pay method label. An empty or null list
	 * also leads to the generic screen. Exceptions go to the exception logger.
	 */
	protected void _startOrderConfirmActivity(JSONObject result, String payMethod) {
		try {
		LinkedList<OrderManager.OrderInfo> listOrderInfo = OrderManager.getInstance().getOrderInfoList();
		OrderManager.OrderInfo orderInfo = null;
			if (listOrderInfo != null && listOrderInfo.size() > 0) {
				orderInfo = listOrderInfo.get(0);
			}

			if (orderInfo != null && orderInfo.isHolidayCard()) {
				_startHolidayCardOrderConfirmActivity(result.toString());

			} else if (orderInfo != null && orderInfo.isSelfInkingStamp()) {
				startSelfInkingOrderConfirmActivity(result.toString());
			} else {
				String shipping = OrderManager.getInstance().getShippingMethod();

				Intent intent = new Intent(this, OrderConfirmActivity.class);
				intent.putExtra("orderInfo", result.toString());
				intent.putExtra("OrderSummary", _orderinfo);
				intent.putExtra("ShippingMethod", shipping);
				intent.putExtra("PayMethod", payMethod);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(intent);

				overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
			}
		} catch (Exception e) {
			PhotoBookLogger.sendExceptionToGA(e);	
		}
	}

	/**
	 * start OrderConfirmActivity for HolidayCard
	 */
	protected void _startHolidayCardOrderConfirmActivity(String orderInfo) {
		try {
			Intent intent = new Intent(this, PBHolidayCardOrderConfirmActivity.class);
			// Only the raw response JSON is passed as "orderInfo". Unlike the generic screen, this
			// one receives no summary, shipping method or pay method.
			intent.putExtra("orderInfo", orderInfo);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

		} catch (Exception e) {
			PhotoBookLogger.sendExceptionToGA(e);
		}
	}

	/*
	 * start OrderConfirmActivity for Self-inking Stamp
	 */
	protected void startSelfInkingOrderConfirmActivity(String orderInfo) {
		// Delegates to the stamp confirmation screen's own start helper with the raw response
		// string.
		PBSelfInkStampOrderConfirmActivity.actionStart(this, orderInfo);
	}

	/**
	 * Masks a card number as twelve bullets followed by its last four characters, and %S
	 * upper-cases them. For example, "1234567812345678" becomes twelve bullets plus "5678". Input
	 * shorter than four characters is appended whole, and an empty string is returned unchanged.
	 */
	protected String formatCCNumber(String cc)
	{
		String ret = cc;
		if(ret.isEmpty() == false)
		{
			if( ret.length() >= 4 ) {
                ret = String.format("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022%S", ret.substring(ret.length() - 4, ret.length()));
            }
            else
            {
                ret = String.format("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022%S", ret);
            }
		}
		return ret;
	}
	
	/**
	 * Decides where to go after a paid order. Only a normal cart with a response reads
	 * post_upsell. Everything else goes to My Deals when its data exists, otherwise to
	 * confirmation. With post_upsell products, it enters upsell mode for the order id, stores
	 * pay_again and the theme, then either opens My Deals (variation C) or maps the first product
	 * to an upsell page.
	 */
	protected final void jumpAfterSuccessPaid(JSONObject result, String paymethod, ProductCheckoutManager.PAYMENTMETHOD payMethodCode) {
		if (result != null && product == ProductCheckoutManager.PRODUCT.NORMAL_CART) {
			UpsellManager.getInstance().setMyDealsVariation(result);
			// check the post_upsell
			JSONObject postUpsell = result.optJSONObject("post_upsell");
			// An upsell is offered only when post_upsell exists and its "products" entry is
			// present and not JSON null.
			boolean hasUpsell = postUpsell != null && postUpsell.has("products") && !postUpsell.isNull("products");
			MyDealsHelper.getInstance().initMyDealsData(result);

			if (hasUpsell) {
				JSONObject orderJson = result.optJSONObject("orderInfo");
				if (!orderJson.isNull("orderID")) {
					String oid = orderJson.optString("orderID");
					UpsellManager.getInstance().enterUpsellMode(oid);
				}
				// A missing pay_again reads as false through optBoolean.
				UpsellManager.getInstance().setPayAgain(postUpsell.optBoolean("pay_again"));


				// Only the value "holiday", ignoring case, selects the holiday theme. The default
				// "normal" and any other value do not.
				String theme = postUpsell.optString("mydeals_theme", "normal");
				MyDealsHelper.getInstance().setMyDealsTheme(theme.equalsIgnoreCase("holiday"));

				// For UK or IE customers paying by a remembered credit card, a total of at least
				// 0.001 forces payAgain off, overriding the server. For example, a total of 12.99
				// gives false, while a total of 0 keeps the server's value.
				if ((CountryLocale.isUK() || CountryLocale.isIE()) && Account.getRememberForUser() && payMethodCode == ProductCheckoutManager.PAYMENTMETHOD.CREDIT_CARD) {
					if (_orderinfo != null && _orderinfo.total >= 0.001f) {
						UpsellManager.getInstance().setPayAgain(false);
					}
				}
				// variation C goes to My Deals instead of a post-checkout upsell page
				if(UpsellManager.getInstance().getMyDealsVariation() == UpsellManager.Variation.VARIATION_C) {
					// With My Deals enabled, records the original order id and payment method. It
					// navigates only when hasMyDealsData is true. With My Deals disabled, it goes
					// straight to confirmation.
					if( UpsellManager.getInstance().isMyDealsEnable() ) {
						try {
							originalId = result.getJSONObject("orderInfo").getString("orderID");
							_paymentMethod = payMethodCode;

						}catch (JSONException e) {
							e.printStackTrace();
						}
						if (MyDealsHelper.getInstance().hasMyDealsData()) {
							MyDealsNavigator.getInstance().gotoMyDeals(BasePaymentActivity.this);
						}
					} else {
						_startOrderConfirmActivity(result, paymethod);
					}
				} else {
					//normal strategy
					JSONArray ul = postUpsell.optJSONArray("products");
					String prdid = ul.optString(0);
					if (!UpsellManager.getInstance().isSupportedUpsells(prdid)) {
						UpsellManager.getInstance().leaveUpsellModeAndNotifyServer(new UpsellManager.UpsellCallback() {

							@Override
							public void preExecute() {
								processPreExecute();
							}

							@Override
							public void afterExecute(JSONObject result1) {
								prograssDlgDismiss();
								_startOrderConfirmActivity(result, paymethod);
							}
						});
					} else {
						// The banner's "%@" placeholder picks an asset for the device. A 3x4 pad
						// uses "_ipad" with background_ipad. A 1x2 phone uses "_aspect_ratio_2"
						// with its background, but only for large hardcover upgrades. Anything
						// else uses "" with background. For example, "pcu%@" on a 3x4 pad becomes
						// "pcu_ipad".
						String banner = postUpsell.optString("banner");
						String backgroundUrl;
						if (!UpsellSkuManager.getInstance().isLargeHardUpgrade(prdid) && !UpsellSkuManager.getInstance().isSquareLargeHardUpgrade(prdid)) {
							if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4) {
								if (banner.contains("%@")) {
									banner = banner.replace("%@", "_ipad");
								}
								backgroundUrl = postUpsell.optString("background_ipad");
							} else {
								if (banner.contains("%@")) {
									banner = banner.replace("%@", "");
								}
								backgroundUrl = postUpsell.optString("background");
							}
						} else {
							if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4) {

								if (banner.contains("%@")) {
									banner = banner.replace("%@", "_ipad");
								}
								backgroundUrl = postUpsell.optString("background_ipad");
							} else if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PHONE_1x2) {

								if (banner.contains("%@")) {
									banner = banner.replace("%@", "_aspect_ratio_2");
								}
								backgroundUrl = postUpsell.optString("background_aspect_ratio_2");
							} else {
								if (banner.contains("%@")) {
									banner = banner.replace("%@", "");
								}
								backgroundUrl = postUpsell.optString("background");
							}

						}

						// duie holds the raw "ui" value, and ui starts as UIFinalizeHidden. The
						// easel, frame and holiday card types apply ui only when duie is
						// non-empty. Canvas and photo book force UIFinalizeShown. T-shirt uses
						// UIFinalizeHidden only when duie equals "TShirtUIFinalizeHidden" ignoring
						// case.
						String duie = postUpsell.optString("ui"); 
						UpsellSkuManager.UpsellUiState ui  = UpsellSkuManager.UpsellUiState.UIFinalizeHidden;
						
						if (ul != null && ul.length() > 0) {
							// Parse the upsell product first
							UpsellProduct upsell = null;
							// An exception from CreateProduct is swallowed, leaving upsell null.
							// That case falls through to the order confirmation screen.
							try {
								upsell = UpsellSkuManager.getInstance().CreateProduct(banner, ul, ui);
							}catch(Exception ex){
								
							}
							if (upsell != null) {
								upsell.setBackgroundUrl(backgroundUrl);
								
								// The first SKU's key selects the product. The type checks run in
								// order and the first match wins, and an unmatched key goes to
								// confirmation. Each match stores the product in UpsellManager
								// before _gotoUpsellPage, which reads it back for the
								// app-promotion pages.
								String upsellKey = upsell.getSkus().get(0).getKey();
								if(UpsellSkuManager.getInstance().isEaselUpsellType(upsellKey))
								{
									if( duie.isEmpty() == false)
									{
										upsell.setUiType(ui);
									}
									PRODUCT upsellProd = PRODUCT.UPSELL_EASEL;
									UpsellManager.getInstance().setProduct(upsellProd, upsell);
									_gotoUpsellPage(result, payMethodCode, upsellProd);
								}
								
								else if (UpsellSkuManager.getInstance().isFrameUpsellType(upsellKey)) {
									if( duie.isEmpty() == false)
									{
										upsell.setUiType(ui);
									}
									PRODUCT upsellProd = null;
									// A 4x6 key selects the 4x6 frame. Every other frame key is
									// treated as 5x7.
									if (UpsellSkuManager.getInstance().is4x6Size(upsellKey)) {
										upsellProd = PRODUCT.UPSELL_FRAME_4x6;
										UpsellManager.getInstance().setProduct(upsellProd, upsell);
									}
									else {
										upsellProd = PRODUCT.UPSELL_FRAME_5x7;
										UpsellManager.getInstance().setProduct(upsellProd, upsell);
									}
									_gotoUpsellPage(result, payMethodCode, upsellProd);
								}
								else if(com.zalrolix.wrenda.workflow.pages.upsell.UpsellSkuManager.getInstance().isGiftBoxUpsellType(upsellKey))
								{
                                                                    PRODUCT upsellProd = PRODUCT.UPSELL_GIFT_BOX;
                                                                    UpsellManager.getInstance().setProduct(upsellProd, upsell);
                                                                    _gotoUpsellPage(result, payMethodCode, upsellProd);
								}
								else if(com.zalrolix.wrenda.workflow.pages.upsell.UpsellSkuManager.getInstance().isHolidayCardUpsellType(upsellKey))
								{
									PRODUCT upsellProd = PRODUCT.UPSELL_HOLIDAY_CARD; 
									if(duie.isEmpty() == false)
									{
										upsell.setUiType(ui);
									}
									UpsellManager.getInstance().setProduct(upsellProd, upsell);
									_gotoUpsellPage(result, payMethodCode, upsellProd);
								}
								else if(com.zalrolix.wrenda.workflow.pages.upsell.UpsellSkuManager.getInstance().isCanvasUpsellType(upsellKey))
								{
									ui = UpsellSkuManager.UpsellUiState.UIFinalizeShown;
									upsell.setUiType(ui);
									PRODUCT upsellProd = PRODUCT.UPSELL_CANVAS;
									UpsellManager.getInstance().setProduct(upsellProd, upsell);
									_gotoUpsellPage(result, payMethodCode, upsellProd);
								}
								else if(com.zalrolix.wrenda.workflow.pages.upsell.UpsellSkuManager.getInstance().isPhotoBookUpsellType(upsellKey))
								{
									ui = UpsellSkuManager.UpsellUiState.UIFinalizeShown;
									upsell.setUiType(ui);
									PRODUCT upsellProd = PRODUCT.UPSELL_PHOTO_BOOK;
									UpsellManager.getInstance().setProduct(upsellProd, upsell);
									_gotoUpsellPage(result, payMethodCode, upsellProd);
								}
								else if (UpsellSkuManager.getInstance().isTShirtUpsellType(upsellKey)) {
									ui = !TextUtils.isEmpty(duie) && duie.equalsIgnoreCase("TShirtUIFinalizeHidden") ? UpsellSkuManager.UpsellUiState.UIFinalizeHidden : UpsellSkuManager.UpsellUiState.UIFinalizeShown;

									upsell.setUiType(ui);
									PRODUCT upsellProd = PRODUCT.UPSELL_T_SHIRT;
									// The T-shirt upsell also receives post_upsell's "default"
									// value as its variation.
									String variation = postUpsell.optString("default");
									UpsellManager.getInstance().setProduct(upsellProd, upsell, variation);
									_gotoUpsellPage(result, payMethodCode, upsellProd);

								}
								else if(com.zalrolix.wrenda.workflow.pages.upsell.UpsellSkuManager.getInstance().isMoreBooks(upsellKey))
								{
									PRODUCT upsellProd = PRODUCT.UPSELL_MORE_BOOKS;
									UpsellManager.getInstance().setProduct(upsellProd, upsell);
									_gotoUpsellPage(result, payMethodCode, upsellProd);
								}
								else if(com.zalrolix.wrenda.workflow.pages.upsell.UpsellSkuManager.getInstance().isMoreBooksSquare(upsellKey))
								{
									PRODUCT upsellProd = PRODUCT.UPSELL_SQUARE_MORE_BOOKS;
									UpsellManager.getInstance().setProduct(upsellProd, upsell);
									_gotoUpsellPage(result, payMethodCode, upsellProd);
								}
								else if(com.zalrolix.wrenda.workflow.pages.upsell.UpsellSkuManager.getInstance().isSmallHardUpgrade(upsellKey))
								{
									PRODUCT upsellProd = PRODUCT.UPSELL_SMALLHARD_UPGRADE;
									UpsellManager.getInstance().setProduct(upsellProd, upsell);
									_gotoUpsellPage(result, payMethodCode, upsellProd);
								}
								else if(com.zalrolix.wrenda.workflow.pages.upsell.UpsellSkuManager.getInstance().isSquareSmallHardUpgrade(upsellKey))
								{
									PRODUCT upsellProd = PRODUCT.UPSELL_SQUARE_SMALLHARD_UPGRADE;
									UpsellManager.getInstance().setProduct(upsellProd, upsell);
									_gotoUpsellPage(result, payMethodCode, upsellProd);
								}
								else if(com.zalrolix.wrenda.workflow.pages.upsell.UpsellSkuManager.getInstance().isSquareLargeHardUpgrade(upsellKey))
								{
									PRODUCT upsellProd = PRODUCT.UPSELL_SQUARE_LARGEHARD_UPGRADE;
									UpsellManager.getInstance().setProduct(upsellProd, upsell);
									_gotoUpsellPage(result, payMethodCode, upsellProd);
								}
								else if(com.zalrolix.wrenda.workflow.pages.upsell.UpsellSkuManager.getInstance().isLargeHardUpgrade(upsellKey))
								{
									PRODUCT upsellProd = PRODUCT.UPSELL_LARGEHARD_UPGRADE;
									UpsellManager.getInstance().setProduct(upsellProd, upsell);
									_gotoUpsellPage(result, payMethodCode, upsellProd);
								}
								else if (UpsellSkuManager.getInstance().isHolidayGifting(upsellKey)) {
									PRODUCT upsellProd = PRODUCT.UPSELL_HOLIDAY_GIFTING;
									UpsellManager.getInstance().setProduct(upsellProd, upsell);
									_gotoUpsellPage(result, payMethodCode, upsellProd);
								} else if (UpsellSkuManager.getInstance().isPhotoTileUpsellType(upsellKey)) {
									PRODUCT upsellProd = PRODUCT.UPSELL_TILES;
									UpsellManager.getInstance().setProduct(upsellProd, upsell);
									_gotoUpsellPage(result, payMethodCode, upsellProd);
								}else if(UpsellSkuManager.getInstance().isFCCardUpsellType(upsellKey)) {
									PRODUCT upsellProd = PRODUCT.UPSELL_FC;
									UpsellManager.getInstance().setProduct(upsellProd, upsell);
									_gotoUpsellPage(result, payMethodCode, upsellProd);
								}else if(UpsellSkuManager.getInstance().isGIFTUpsellType(upsellKey)) {
									PRODUCT upsellProd = PRODUCT.UPSELL_GIFT;
									UpsellManager.getInstance().setProduct(upsellProd, upsell);
									_gotoUpsellPage(result, payMethodCode, upsellProd);
								}else if(UpsellSkuManager.getInstance().isGiftGifUpsellType(upsellKey)) {
									PRODUCT upsellProd = PRODUCT.UPSELL_GIFT_GIF;
									UpsellManager.getInstance().setProduct(upsellProd, upsell);
									_gotoUpsellPage(result, payMethodCode, upsellProd);
								}else if(UpsellSkuManager.getInstance().isINKUpsellType(upsellKey)) {
									PRODUCT upsellProd = PRODUCT.UPSELL_INK;
									UpsellManager.getInstance().setProduct(upsellProd, upsell);
									_gotoUpsellPage(result, payMethodCode, upsellProd);
								}
								else
								{
									_startOrderConfirmActivity(result, paymethod);
								}

							}
							else{
								_startOrderConfirmActivity(result, paymethod);
							}
						}
						else {
							_startOrderConfirmActivity(result, paymethod);
						}	
					}
				}
			} else {
				// post_upsell is missing or has no products: go to My Deals when its data exists,
				// otherwise to confirmation.
				if (MyDealsHelper.getInstance().hasMyDealsData()) {
					gotoMyDealsPage();
				} else {
					_startOrderConfirmActivity(result, paymethod);
				}
			}
		} else {
			// Not a normal cart, or the result is null: the same My Deals or confirmation choice
			// applies.
			if (MyDealsHelper.getInstance().hasMyDealsData()) {
				gotoMyDealsPage();
			} else {
				_startOrderConfirmActivity(result, paymethod);
			}
		}
	}

	/**
	 * Sends a view event named for the destination to both trackers, then launches the screen.
	 * Book-size, hardcover and holiday gifting screens receive the raw response, order id,
	 * summary, shipping method, pay method and product. The tiles, FC, gift, gift GIF and ink
	 * screens receive only the order id and pay method, after the CTA label and URL are written
	 * into the stored upsell's first SKU. Exceptions go to the exception logger.
	 */
	protected void _gotoUpsellPage(JSONObject result, ProductCheckoutManager.PAYMENTMETHOD payMethodCode, PRODUCT dst)
	{
		try {
			if (dst == PRODUCT.UPSELL_EASEL) {
				TrackerHelper.sendTaplyticsView(this, "Post Upsell View Easel");
				TrackerHelper.sendView(this, "Post Upsell View Easel");
			} else if (dst == PRODUCT.UPSELL_FRAME_4x6 || dst == PRODUCT.UPSELL_FRAME_5x7) {
				TrackerHelper.sendTaplyticsView(this, "Post Upsell View Frame");
				TrackerHelper.sendView(this, "Post Upsell View Frame");
			} else if (dst == PRODUCT.UPSELL_GIFT_BOX) {
				TrackerHelper.sendTaplyticsView(this, "Post Upsell View Gift Box");
				TrackerHelper.sendView(this, "Post Upsell View Gift Box");
			} else if (dst == PRODUCT.UPSELL_HOLIDAY_CARD) {
				TrackerHelper.sendTaplyticsView(this, "Holiday Card from PCU");
				TrackerHelper.sendView(this, "Holiday Card from PCU");
			} else if (dst == PRODUCT.UPSELL_CANVAS) {
				TrackerHelper.sendTaplyticsView(this, "Canvas from PCU");
				TrackerHelper.sendView(this, "Canvas from PCU");
			} else if (dst == PRODUCT.UPSELL_T_SHIRT) {
				TrackerHelper.sendTaplyticsView(this, "T-Shirt from PCU");
				TrackerHelper.sendView(this, "T-Shirt from PCU");
			} else if (dst == PRODUCT.UPSELL_MORE_BOOKS) {
				TrackerHelper.sendTaplyticsView(this, "Add More Size from PCU");
				TrackerHelper.sendView(this, "Add More Size from PCU");
			} else if (dst == PRODUCT.UPSELL_SQUARE_MORE_BOOKS) {
				TrackerHelper.sendTaplyticsView(this, "Square Add More Size from PCU");
				TrackerHelper.sendView(this, "Square Add More Size from PCU");
			} else if (dst == PRODUCT.UPSELL_SMALLHARD_UPGRADE) {
				TrackerHelper.sendTaplyticsView(this, "Small Hard Upsell from PCU");
				TrackerHelper.sendView(this, "Small Hard Upsell from PCU");
			} else if (dst == PRODUCT.UPSELL_SQUARE_SMALLHARD_UPGRADE) {
				TrackerHelper.sendTaplyticsView(this, "Square Small Hard Upsell from PCU");
				TrackerHelper.sendView(this, "Square Small Hard Upsell from PCU");
			} else if (dst == PRODUCT.UPSELL_LARGEHARD_UPGRADE) {
				TrackerHelper.sendTaplyticsView(this, "Large Hard Upsell from PCU");
				TrackerHelper.sendView(this, "Large Hard Upsell from PCU");
			} else if (dst == PRODUCT.UPSELL_SQUARE_LARGEHARD_UPGRADE) {
				TrackerHelper.sendTaplyticsView(this, "Square Large Hard Upsell from PCU");
				TrackerHelper.sendView(this, "Square Large Hard Upsell from PCU");
			} else if (dst == PRODUCT.UPSELL_HOLIDAY_GIFTING) {
				TrackerHelper.sendTaplyticsView(this, "Holiday Gifting Upsell from PCU");
				TrackerHelper.sendView(this, "Holiday Gifting Upsell from PCU");
			} else if (dst == PRODUCT.UPSELL_TILES) {
				TrackerHelper.sendTaplyticsView(this, "Photo Tiles Upsell from PCU");
				TrackerHelper.sendView(this, "Photo Tiles Upsell from PCU");
			} else if (dst == PRODUCT.UPSELL_FC) {
				TrackerHelper.sendTaplyticsView(this, "FC from PCU");
				TrackerHelper.sendView(this, "FC from PCU");
			} else if (dst == PRODUCT.UPSELL_GIFT) {
				TrackerHelper.sendTaplyticsView(this, "GIFT from PCU");
				TrackerHelper.sendView(this, "GIFT from PCU");
			} else if (dst == PRODUCT.UPSELL_GIFT_GIF) {
				TrackerHelper.sendTaplyticsView(this, "GIFT GIF from PCU");
				TrackerHelper.sendView(this, "GIFT GIF from PCU");
			} else if (dst == PRODUCT.UPSELL_INK) {
				TrackerHelper.sendTaplyticsView(this, "Ink from PCU");
				TrackerHelper.sendView(this, "Ink from PCU");
			}
			String oid = null;
			Intent i;
			String method;

			// oid stays null when orderID is JSON null. Only the book-size, hardcover and holiday
			// gifting screens pass it on.
			JSONObject orderJson = result.optJSONObject("orderInfo");
			if (!orderJson.isNull("orderID")) {
				oid = orderJson.optString("orderID");
			}
			if (dst == PRODUCT.UPSELL_HOLIDAY_CARD || dst == PRODUCT.UPSELL_PHOTO_BOOK || dst == PRODUCT.UPSELL_T_SHIRT) {
				// no upsell page is opened for these products here
			} else if(dst == PRODUCT.UPSELL_MORE_BOOKS || dst == PRODUCT.UPSELL_SQUARE_MORE_BOOKS) {
				method = OrderManager.getInstance().getShippingMethod();
				i = new Intent(this, WDPhotoBookPCUActivity.class);
				i.putExtra("orderInfo", result.toString());
				i.putExtra(INTENT_PARAM_ORDER_ID, oid);
				i.putExtra("OrderSummary", _orderinfo);
				i.putExtra("ShippingMethod", method);
				i.putExtra("PayMethod", payMethodCode);
				i.putExtra(INTENT_PARAM_PRODUCT, dst);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(i);
			} else if (dst == PRODUCT.UPSELL_SMALLHARD_UPGRADE || dst == PRODUCT.UPSELL_SQUARE_SMALLHARD_UPGRADE) {
				method = OrderManager.getInstance().getShippingMethod();
				i = new Intent(this, WDSmallHardUpsellActivity.class);
				i.putExtra("orderInfo", result.toString());
				i.putExtra(INTENT_PARAM_ORDER_ID, oid);
				i.putExtra("OrderSummary", _orderinfo);
				i.putExtra("ShippingMethod", method);
				i.putExtra("PayMethod", payMethodCode);
				i.putExtra(INTENT_PARAM_PRODUCT, dst);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(i);
			}
			else if (dst == PRODUCT.UPSELL_LARGEHARD_UPGRADE || dst == PRODUCT.UPSELL_SQUARE_LARGEHARD_UPGRADE)
			{
				method = OrderManager.getInstance().getShippingMethod();
				i = new Intent(this, WDLargeHardUpsellActivity.class);
				i.putExtra("orderInfo", result.toString());
				i.putExtra(INTENT_PARAM_ORDER_ID, oid);
				i.putExtra("OrderSummary", _orderinfo);
				i.putExtra("ShippingMethod", method);
				i.putExtra("PayMethod", payMethodCode);
				i.putExtra(INTENT_PARAM_PRODUCT, dst);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(i);
			} else if (dst == PRODUCT.UPSELL_HOLIDAY_GIFTING) {
				method = OrderManager.getInstance().getShippingMethod();
				i = new Intent(this, WDHolidayGiftingPCUActivity.class);
				i.putExtra("orderInfo", result.toString());
				i.putExtra(INTENT_PARAM_ORDER_ID, oid);
				i.putExtra("OrderSummary", _orderinfo);
				i.putExtra("ShippingMethod", method);
				i.putExtra("PayMethod", payMethodCode);
				i.putExtra(INTENT_PARAM_PRODUCT, dst);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(i);
			} else if (dst == PRODUCT.UPSELL_TILES) {

				// Tiles reads the order id through optJSONObject and optString. The FC, gift and
				// ink branches use getters that throw when the order id is missing.
				UpsellProduct upsell = UpsellManager.getInstance().getProductInfo();
				String txt = "";
				originalId = result.optJSONObject("orderInfo").optString("orderID");
				String URLStr = "";
				// The CTA name and URL come from post_upsell. An empty name falls back to a
				// localized default label. An empty URL leaves the SKU's existing URL in place.
				if(null!=result.optJSONObject("post_upsell"))
				{
					txt = result.optJSONObject("post_upsell").optString("cta_button_name");
					URLStr = result.optJSONObject("post_upsell").optString("cta_button_url");
				}
				i = new Intent(this, TilesPCUActivity.class);
				i.putExtra(INTENT_PARAM_ORDER_ID, originalId);
				i.putExtra("PayMethod", payMethodCode);
				if(!TextUtils.isEmpty(txt)) {
					upsell.getSkus().get(0).setButtonName(txt);
				} else {
					upsell.getSkus().get(0).setButtonName(CountryLocale.getString(R.string.TXT_BTN_GET_NEW_APP));
				}

				if(!TextUtils.isEmpty(URLStr)){
					upsell.getSkus().get(0).setExternalUrl(URLStr);
				}
				i.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(i);

			} else if (dst == PRODUCT.UPSELL_FC) {
				String txt = "";
				String URLStr = "";
				if(null!=result.optJSONObject("post_upsell"))
				{
					txt = result.optJSONObject("post_upsell").optString("cta_button_name");
					URLStr = result.optJSONObject("post_upsell").optString("cta_button_url");
				}
				UpsellProduct upsell = UpsellManager.getInstance().getProductInfo();
				if(!TextUtils.isEmpty(txt)) {
					upsell.getSkus().get(0).setButtonName(txt);
				}else{
					upsell.getSkus().get(0).setButtonName(CountryLocale.getString(R.string.TXT_BTN_GET_NEW_APP));
				}

				if(!TextUtils.isEmpty(URLStr)){
					upsell.getSkus().get(0).setExternalUrl(URLStr);
				}
				i = new Intent(this, FCPCAActivity.class);
				originalId = result.getJSONObject("orderInfo").getString("orderID");
				i.putExtra(INTENT_PARAM_ORDER_ID, originalId);
				i.putExtra("PayMethod", payMethodCode);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(i);
			}
			else if (dst == PRODUCT.UPSELL_GIFT) {
				String txt = "";
				String URLStr = "";
				if(null!=result.optJSONObject("post_upsell"))
				{
					txt = result.optJSONObject("post_upsell").optString("cta_button_name");
					URLStr = result.optJSONObject("post_upsell").optString("cta_button_url");
				}
				UpsellProduct upsell = UpsellManager.getInstance().getProductInfo();
				if(!TextUtils.isEmpty(txt)) {
					upsell.getSkus().get(0).setButtonName(txt);
				}else{
					upsell.getSkus().get(0).setButtonName(CountryLocale.getString(R.string.TXT_BTN_GET_NEW_APP));
				}

				if(!TextUtils.isEmpty(URLStr)){
					upsell.getSkus().get(0).setExternalUrl(URLStr);
				}
				i = new Intent(this, GiftPCAActivity.class);
				originalId = result.getJSONObject("orderInfo").getString("orderID");
				i.putExtra(INTENT_PARAM_ORDER_ID, originalId);
				i.putExtra("PayMethod", payMethodCode);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(i);
			}
			else if (dst == PRODUCT.UPSELL_GIFT_GIF) {
				String txt = "";
				String URLStr = "";
				if(null!=result.optJSONObject("post_upsell"))
				{
					txt = result.optJSONObject("post_upsell").optString("cta_button_name");
					URLStr = result.optJSONObject("post_upsell").optString("cta_button_url");
				}
				UpsellProduct upsell = UpsellManager.getInstance().getProductInfo();
				if(!TextUtils.isEmpty(txt)) {
					upsell.getSkus().get(0).setButtonName(txt);
				}else{
					upsell.getSkus().get(0).setButtonName(CountryLocale.getString(R.string.TXT_BTN_GET_NEW_APP));
				}

				if(!TextUtils.isEmpty(URLStr)){
					upsell.getSkus().get(0).setExternalUrl(URLStr);
				}
				i = new Intent(this, GiftPCAReactiveActivity.class);
				originalId = result.getJSONObject("orderInfo").getString("orderID");
				i.putExtra(INTENT_PARAM_ORDER_ID, originalId);
				i.putExtra("PayMethod", payMethodCode);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(i);
			}
			else if (dst == PRODUCT.UPSELL_INK) {
				String txt = "";
				String URLStr = "";
				if(null!=result.optJSONObject("post_upsell"))
				{
					txt = result.optJSONObject("post_upsell").optString("cta_button_name");
					URLStr = result.optJSONObject("post_upsell").optString("cta_button_url");
				}
				UpsellProduct upsell = UpsellManager.getInstance().getProductInfo();
				if(!TextUtils.isEmpty(txt)) {
					upsell.getSkus().get(0).setButtonName(txt);
				}else{
					// The ink page falls back to a different localized label than the other
					// app-promotion pages.
					upsell.getSkus().get(0).setButtonName(CountryLocale.getString(R.string.TXT_GET_OUR_NEW_FREE_APP));
				}

				if(!TextUtils.isEmpty(URLStr)){
					upsell.getSkus().get(0).setExternalUrl(URLStr);
				}
				i = new Intent(this, InkPCAActivity.class);
				originalId = result.getJSONObject("orderInfo").getString("orderID");
				i.putExtra(INTENT_PARAM_ORDER_ID, originalId);
				i.putExtra("PayMethod", payMethodCode);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(i);
			}
			// The slide transition is applied after every branch, including destinations for which
			// no screen was started here.
			overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		}catch(Exception ex)
		{
		    PhotoBookLogger.sendExceptionToGA(ex);
		}
	}

	/**
	 * Handles error 11. It clears each cart book's item upload status, resets both upload
	 * controllers and then opens the upload progress screen with a fade.
	 */
	protected void doClearCartItemUpdateStatus()
	{
		clearCartItemUploadStatus();
        UploadController.sharedController().RestFBYUploadController();
        SelfServiceUploadController.sharedController().RestFBYUploadController();
		Intent intent = new Intent();
		intent.setClass(BasePaymentActivity.this, FBYUploadingProgressActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
	}
	
	/**
	 * Clears the upload status of each cart book that PhotoBookManager still knows, skipping
	 * missing ones. Any exception stops the loop and is written to the local logger.
	 */
	protected void clearCartItemUploadStatus() {
		try {
			List<String> arr = PBCart.getInstance().getBookIds();
			for (String id : arr) {
				PhotoBook book = PhotoBookManager.getInstance().getPhotoBook(id);
				if (book != null) {
					book.clearItemUploadStatus(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			PhotoBookLogger.error(e.toString());
		}
	}
	/**
	 * Error 24 shows no dialog here, because processBookExistError handles it. The title falls
	 * back to the payment-failed string, and a missing "message" throws, so no dialog appears and
	 * the exception is logged. On OK, the IN locale finishes every screen except
	 * ShoppingCartActivity. Elsewhere, error 10 resets developer preferences with null and
	 * finishes, and other codes just close the dialog.
	 */
	protected void showErrorDlg(JSONObject result) {
		try{
                    if(result.has("error") && 24 == result.getInt("error"))
                    {
                        return;
                    }
                    AlertDialog.Builder wrendaIOSAlertDialogBuilder = new AlertDialog.Builder(this);
                    String title = result.optString("title");
                    wrendaIOSAlertDialogBuilder.setTitle(TextUtils.isEmpty(title) ? getString(R.string.DLG_TITLE_PAYMENT_FAILED) : title);
                    wrendaIOSAlertDialogBuilder.setMessage(result.getString("message")).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (CountryLocale.isIN()){
                                if (!(BasePaymentActivity.this instanceof ShoppingCartActivity)){
                                    finish();
                                }
                            } else {
                                if (result.has("error") && 10 == result.optInt("error")) {
                                    DeveloperPreferences.update(null);
                                    finish();
                                }
                            }
                        }
                    });
                    wrendaIOSAlertDialogBuilder.create().show();
		}catch(Exception ex)
		{
		    PhotoBookLogger.sendExceptionToGA(ex);
		}
	}

	/**
	 * No-op hook run when the upsell timer expires for a hardcover upgrade, both from onResume and
	 * from mTimerReceiver.
	 */
	protected void cancelOrder()
	{
	}
	/**
	 * check whether there are upsell products.
	 * @param result
	 */
	protected void checkPreCheckoutResponse(JSONObject result)
	{
		// Every path ends in processNormalPayReplay, and a null response replays directly. The
		// side effects are: any gift box product turns off square photo filtering, and a non-null
		// "ab" entry resets the experiment timeout flag.
		if (result == null) {
			processNormalPayReplay();
		} else {
			JSONObject postUpsell = result.optJSONObject("post_upsell");
			JSONArray productList = null;
			if (postUpsell != null) {
				productList = postUpsell.optJSONArray("products");
			}
			if (productList != null && productList.length() > 0) {
				// Workaround: check if upsell products have GiftBoxUpsell
				for (int i = 0; i < productList.length(); ++i) {
					String prdid = productList.optString(i);
					if (UpsellSkuManager.getInstance().isGiftBoxUpsellType(prdid)) {
						ProductCheckoutManager.setFilterSquarePhotos(false);
						break;
					}
				}
				// has Upsell products in post_upsell
				if (postUpsell.has("ab") && !postUpsell.isNull("ab")) {
					AorBTestHelper.setIsExperimentTimeout(false);
					processNormalPayReplay();
				} else {
					processNormalPayReplay();
				}
			} else {
				processNormalPayReplay();
			}
		}
	}

	/**
	 * Handles error 24. For each non-empty id in exist_books, the book is copied and made current,
	 * the copy takes over the original's print type and quantity, and the original is hidden and
	 * removed from the cart. The basket then opens with CLEAR_TOP. finish runs even when
	 * exist_books is missing, but an exception mid-loop skips the remaining books and the finish.
	 */
	protected void processBookExistError(JSONObject result)
	{
		try{
	        JSONArray existBooks = result.optJSONArray("exist_books");
			if( existBooks != null )
			{
                            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Duplicated FPCart ID", "processBookExistError", "books=" + existBooks.toString()+", "+Preference.getInstallID(), 1L);
		    	for( int i = 0; i < existBooks.length(); i ++)
		    	{
		    		String bid = existBooks.optString(i);
		    		// optString returns "" for a missing entry, so the emptiness check filters
		    		// those out.
		    		if( bid != null && TextUtils.isEmpty(bid) == false)
		    		{
					    PhotoBook book = PhotoBookManager.getInstance().copyPhotoBook(bid);
					    PhotoBookManager.getInstance().setCurrentPhotoBook(book);
					    PBCart.BookItem item = PBCart.getInstance().getBookItem(bid);
		    			PBCart.getInstance().setPhotoBookSizeAndCount(book.getUUID(), item.getPrintType(), item.getQuantity());
		    			PhotoBookManager.getInstance().hidePhotoBook(bid);
		    			PBCart.getInstance().deletePhotoBook(bid);
		    		}
		    	}
		        Intent intent = new Intent(this, WDShoppingBasketActivity.class);
		        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(intent);
				
				overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
		    }
			finish();
                }catch(Exception ex)
                {
                    ex.printStackTrace();
                    PhotoBookLogger.sendExceptionToGA(ex);
        	}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// For hardcover upgrades, an upsell timer that expired while the screen was paused cancels
		// the order as soon as it resumes.
		if (product == ProductCheckoutManager.PRODUCT.UPSELL_SMALLHARD_UPGRADE || product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_SMALLHARD_UPGRADE ||
				product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_LARGEHARD_UPGRADE || product == ProductCheckoutManager.PRODUCT.UPSELL_LARGEHARD_UPGRADE) {
			if (UpsellTimer.getInstance().isTimeIsArrived()) {
				cancelOrder();
			}
		}
		// Registered on every resume and unregistered in onPause, so the timer broadcast reaches
		// only a visible screen.
		UpsellTimer.registerTimerReceiver(this, mTimerReceiver);
		if (UpsellMode.isFromDeeplink(MyDealsUpsellManager.getInstance().getMdUpsellFrom()) || UpsellMode.isFromDrawer(MyDealsUpsellManager.getInstance().getMdUpsellFrom())) {
			setupPromoCodeField();
		}
	}

	protected boolean getShallShowPromoCode() {
		// True only when the PCU promo toggle is on and the upsell came from a deeplink or the
		// drawer.
		return DeveloperPreferences.getPCUTogglePromoCode() && (UpsellMode.isFromDeeplink(MyDealsUpsellManager.getInstance().getMdUpsellFrom()) || UpsellMode.isFromDrawer(MyDealsUpsellManager.getInstance().getMdUpsellFrom()));
	}

	/**
	 * process promo code button
	 * After long pressed the title with timeout, showing the promo code view.
	 */
	public void setupPromoCodeField() {
			// Runs only for a BaseActivity that has a promo container, a toolbar and a
			// home_subtitle view. A 5000 ms press on the subtitle calls the listener. The listener
			// opens the promo dialog only when the toggle is off and the upsell came from the
			// drawer, and it returns false.
			if (this instanceof BaseActivity) {
				if( mContainerPromoCode == null) {
				 return;
				}

				Toolbar tb = getmToolbar();
				if( tb == null) {
				    return;
				}
				TextView title = (TextView)tb.findViewById(R.id.home_subtitle);
				if( title == null) {
				    return;
				}
                setLongClick(handler, title, 5000, new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {
                                if (!DeveloperPreferences.getPCUTogglePromoCode() && UpsellMode.isFromDrawer(MyDealsUpsellManager.getInstance().getMdUpsellFrom())) {
                                    showPromoCodeDialog();
                                }
                            return false;
                            }
                            });
			}
	}

	public void showPromoCodeDialog(){
		// The dialog gets this activity as m_iforceUpdate, plus the summary and a hasPromoCode
		// flag. The flag is true only when OrderManager holds a promo code with a non-empty code.
		PromoCodeDialog dialog = new PromoCodeDialog();
		dialog.m_iforceUpdate = this;
        Bundle bundle = new Bundle();
		bundle.putSerializable("OrderSummary", _orderinfo);
		BaseCart.PromoCode promoCode = OrderManager.getInstance().getPromoCode();
		boolean hasPromoCode = false;
		if (promoCode != null) {
			final String sCode = promoCode.getCode();
			sCode.trim();
			if (!sCode.isEmpty()) {
				hasPromoCode = true;
			}
		}
		bundle.putBoolean("hasPromoCode", hasPromoCode);
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "PromoCodeDialog");
	}


    /**
     * Custom long press with a configurable delay. ACTION_DOWN posts longPressTask after
     * delayMillis. Moving more than 50 px on either axis, or lifting the finger, cancels it. For
     * example, a press at x 100 moved to x 160 cancels, since 60 > 50. Returning true consumes
     * every touch on the view.
     */
    private void setLongClick(Handler handler, View longClickView, final long delayMillis, final View.OnLongClickListener longClickListener) {
            longClickView.setOnTouchListener(new View.OnTouchListener() {

                private int mLastMotionX;
                private int mLastMotionY;

                private int TOUCH_MAX = 50;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Removing any pending task before posting keeps at most one
                            // long-press task queued.
                            handler.removeCallbacks(longPressTask);
                            mLastMotionX = x;
                            mLastMotionY = y;
                            handler.postDelayed(longPressTask, delayMillis);
                            break;
                        case MotionEvent.ACTION_MOVE:

                            if (Math.abs(mLastMotionX - x) > TOUCH_MAX || Math.abs(mLastMotionY - y) > TOUCH_MAX) {
                                handler.removeCallbacks(longPressTask);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            handler.removeCallbacks(longPressTask);
                            break;
                    }
                    return true;
                }

                // Runs on the handler's thread and passes the watched view to the listener. A null
                // listener makes the long press do nothing.
                private Runnable longPressTask = () -> {
                    if (longClickListener != null) {
                        longClickListener.onLongClick(longClickView);
                    }
                };
            });
    }

@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume.
		UpsellTimer.unregisterTimerReceiver(this, mTimerReceiver);
	}

	public ProductCheckoutManager.PAYMENTMETHOD getPaymentMethod() {
		return _paymentMethod;
	}

	public void setPaymentMethod(ProductCheckoutManager.PAYMENTMETHOD paymentMethod) {
		_paymentMethod = paymentMethod;
	}
	
	/**
	 * Monitor the ShoppingCart Life time, if time is over, cancel the upsell.
	 */
	private BroadcastReceiver mTimerReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the small and large hardcover upgrade products, square or not, cancel on the
			// timer broadcast. Other products ignore it.
			if( product == PRODUCT.UPSELL_SMALLHARD_UPGRADE ||
					product == PRODUCT.UPSELL_LARGEHARD_UPGRADE ||
					product == PRODUCT.UPSELL_SQUARE_SMALLHARD_UPGRADE ||
					product == PRODUCT.UPSELL_SQUARE_LARGEHARD_UPGRADE ) {
				cancelOrder();
			}
		}
	};
}
