/*
 * Sends app analytics to Firebase Analytics and sends completed purchases to Facebook App Events,
 * AdWords conversion reporting, AppsFlyer and AorBTestHelper. Most public senders end in one of
 * the two sendFirebaseEvent overloads. Each one first checks the developer switch that turns
 * Firebase off, then makes the event name and every bundle key legal through
 * calculaLegalKeyForFirebase and calculateLegalParamForFirebase, and logs through the instance
 * from PurpleRainApp.getLastInstance. sendoutEcommerceTracking handles purchases: it clamps the
 * cart totals, then gives each network its own try block so a failure in one does not stop the
 * rest. The static logList keeps sendExceptionToCloud from reporting the same exception twice in a
 * process.
 */
package com.zalrolix.wrenda.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;

import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.alnoro.freeprints.OrderManager;
import com.alnoro.wrenda.commonlibrary.tracking.AnalyticsTracker;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.tools.AppsFlyerTracker;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.R;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartItem;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartPhotoBook;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackerHelper {

	private static final String TAG = "TrackerHelper";

	/**
	 * User type sent as the Value of the Dimension event and as the custom_user_type property.
	 * value() also indexes names, so the ints must stay 0, 1, 2 in the same order as names; for
	 * example, Returning has value 2 and toString gives "Returning".
	 */
	public enum DimensionValue {
		FirstLaunch(0), New(1), Returning(2);

		private int value = 0;
		private DimensionValue(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}
		/**
		 * Each constant holds its own copy, and toString reads it by value, so reordering this
		 * array changes the labels sent as user properties.
		 */
		private String[] names = {"1st Launch", "New", "Returning"};
		@Override
		public String toString(){
			return names[value];
		}
	};

	private static final String FIREBASE_ANALYTICS_PARAM_KEY_CATEGORY = "Category";
	private static final String FIREBASE_ANALYTICS_PARAM_KEY_ACTION = "Action";
	private static final String FIREBASE_ANALYTICS_PARAM_KEY_LABEL = "Label";
	private static final String FIREBASE_ANALYTICS_PARAM_KEY_SKU = "Sku";
	private static final String FIREBASE_ANALYTICS_PARAM_KEY_AFFILIATION = "Affiliation";
	private static final String FIREBASE_ANALYTICS_PARAM_KEY_IS_FATAL = "Is_Fatal";
	private static final String FIREBASE_ANALYTICS_PARAM_KEY_EXCEPTION_DESCRIPTION = "Exception_Description";

	private static final String FIREBASE_ANALYTICS_EVENT_KEY_DIMENSION = "Dimension";
	private static final String FIREBASE_ANALYTICS_EVENT_KEY_EXCEPTION = "Exception";
	private static final String FIREBASE_ANALYTICS_EVENT_KEY_PAIDPRINTS = "Paid_Prints";
	private static final String FIREBASE_ANALYTICS_EVENT_KEY_FREEPRINTS = "Free_Prints";

	public static final String FIREBASE_ANALYTICS_USER_PROPERTY_USER_TYPE = "custom_user_type";
	public static final String FIREBASE_ANALYTICS_USER_PROPERTY_COUNTRY = "custom_country";
	public static final String FIREBASE_ANALYTICS_USER_PROPERTY_LANGUAGE = "custom_language";

	/**
	 * Hash codes of exception summaries that sendExceptionToCloud has already reported; they are
	 * kept for the life of the process.
	 */
	private static List<Integer> logList = new ArrayList<>();

	/**
	 * Forwards only to AorBTestHelper, and only when it is enabled, with "Android-Screen-" before
	 * the screen name; nothing reaches Firebase here.
	 */
	public static void sendTaplyticsView(Context context, String screenName) {
		if (AorBTestHelper.sharedInstance().ENABLED())
			AorBTestHelper.sharedInstance().trackEvent("Android-Screen-" + screenName);
	}

	/**
	 * Sends the screen view to Firebase Analytics.
	 */
	public static void sendView(FragmentActivity context, String screetitle) {
		try {
			// The developer switch returns before any Firebase call, including setCurrentScreen.
			if (DeveloperPreferences.isClientFirebaseDisable()) {
				Logger.e(TAG, "sendView: firebase is disabled");
				return;
			}
			// A null activity skips both calls. The screen title is also sent as a Firebase event
			// whose name is the legalized title, for example "Cart Page" becomes "Cart_Page". Any
			// exception is printed, not thrown.
			if (context != null) {
				sendFirebaseEvent(context, screetitle, null);
				FirebaseAnalytics.getInstance(context).setCurrentScreen(context, screetitle, null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sends the exception as an Exception event.
	 *
	 * @param ex
	 *         the exception to report
	 */
	public static void sendException(Exception ex) {
		try {
			// Reports twice. sendEvent also feeds AorBTestHelper and puts the cart guid before the
			// location label, and the direct call sends the same message and location without the
			// guid. Both become Firebase events named "Exception". A null ex throws here and lands
			// in the catch.
			sendEvent(PurpleRainApp.getLastInstance(), FIREBASE_ANALYTICS_EVENT_KEY_EXCEPTION, ex.getMessage(),
					AppUtils.getExceptionLocationInfo(ex), 1L);
			sendFirebaseEvent(PurpleRainApp.getLastInstance(), "Exception", ex.getMessage(),
					AppUtils.getExceptionLocationInfo(ex), 1L);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends an event to Firebase Analytics, with the cart guid prefixed to the label.
	 */
	public static void sendEvent(Context context, String category, String action, String label, Long value) {
		sendEvent(context, category, action, label, value, true);
	}

	/**
	 * With needAddCardGuid the label becomes guid, space, label; for example, guid "G1" and label
	 * "Upload" give "G1 Upload", and a null label gives "G1 null". AorBTestHelper gets
	 * "category-action-label" without the guid either way.
	 */
	public static void sendEvent(Context context, String category, String action, String label, Long value, boolean needAddCardGuid) {
		if (AorBTestHelper.sharedInstance().ENABLED())
			AorBTestHelper.sharedInstance().trackEvent(category + "-" + action + "-" + label);
		if (needAddCardGuid) {
			String cartGuid = PBCart.getInstance().getGuid();
			sendFirebaseEvent(context, category, action, cartGuid + " " + label, value);
		} else {
			sendFirebaseEvent(context, category, action, label, value);
		}
	}

	/**
	 * A first launch wins. Otherwise a logged-in account with a non-empty last order number counts
	 * as Returning, and anything else counts as New. Each branch sends the Dimension event and
	 * sets custom_user_type from the same enum constant, so the two never disagree.
	 */
	public static void doGADimensionByAppLaunch(boolean isFirstLaunch) {
		if (isFirstLaunch) {
			sendCustomDimension(DimensionValue.FirstLaunch);
			setFireBaseUserProperty(FIREBASE_ANALYTICS_USER_PROPERTY_USER_TYPE, DimensionValue.FirstLaunch.toString());
		} else {
			boolean isLogin = Account.hasLogin();
			if (isLogin && Account.getLastOrderNo() != null && !Account.getLastOrderNo().isEmpty()) {
				sendCustomDimension(DimensionValue.Returning);
				setFireBaseUserProperty(FIREBASE_ANALYTICS_USER_PROPERTY_USER_TYPE, DimensionValue.Returning.toString());
			} else {
				sendCustomDimension(DimensionValue.New);
				setFireBaseUserProperty(FIREBASE_ANALYTICS_USER_PROPERTY_USER_TYPE, DimensionValue.New.toString());
			}
		}
	}

	public static void doGADimensionByScreenView(DimensionValue value, String screenName) {
		sendCustomDimension(value, screenName);
	}

	public static void doGADimensionByEvent(DimensionValue value, String category, String action, String label,
			Long value2) {
		sendCustomDimension(value);
	}

	/**
	 * Sends a Firebase "Dimension" event with an empty Action, getCustomDimension as the Label
	 * text and the enum's int as the Value; for example, New sends Label "1" and Value 1.
	 */
	private static void sendCustomDimension(DimensionValue userType, String screenName) {
		sendFirebaseEvent(PurpleRainApp.getLastInstance(), FIREBASE_ANALYTICS_EVENT_KEY_DIMENSION, "",
				getCustomDimension() + "", userType.value());
	}

	public static void setFireBaseUserProperty(String key, String value) {
		if (DeveloperPreferences.isClientFirebaseDisable()) {
			Logger.e(TAG, "setFireBaseUserProperty: firebase is disabled");
			return;
		}
		// AmplitudeValueHelper is refreshed before the Firebase property is set, and both are
		// skipped when Firebase is disabled.
		AmplitudeValueHelper.updateUserProperty();
		FirebaseAnalytics.getInstance(PurpleRainApp.getLastInstance()).setUserProperty(key, value);
	}

	private static void sendCustomDimension(DimensionValue userType) {
		sendFirebaseEvent(PurpleRainApp.getLastInstance(), FIREBASE_ANALYTICS_EVENT_KEY_DIMENSION, "",
				getCustomDimension() + "", userType.value());
	}

	/**
	 * Every branch, the fallback included, returns 1, so the Dimension label is "1" for any
	 * locale.
	 */
	private static int getCustomDimension() {
		if (CountryLocale.isUS()) {
			return 1;
		} else if (CountryLocale.isUK()) {
			return 1;
		} else if (CountryLocale.isFR()) {
			return 1;
		} else if (CountryLocale.isDE()) {
			return 1;
		} else if (CountryLocale.isIT()) {
			return 1;
		} else if (CountryLocale.isES()) {
			return 1;
		} else if (CountryLocale.isIE()) {
			return 1;
		} else if (CountryLocale.isNL()) {
			return 1;
		} else if (CountryLocale.isBE()) {
			return 1;
		} else if (CountryLocale.isIN()) {
			return 1;
		} else if (CountryLocale.isPL()) {
			return 1;
		} else if (CountryLocale.isAT()) {
			return 1;
		} else {
			return 1;
		}
	}

	/**
	 * Accepts either a wrapper holding an "orderInfo" object or the order info itself. Returns
	 * true as soon as a payment with ptype "cc" (any case) has cc_last4 equal to "TEST" ignoring
	 * case; for example, {"payments":[{"ptype":"CC","cc_last4":"test"}]} gives true. Null input or
	 * a missing payments array gives false.
	 */
	public static boolean isTestCard(JSONObject paymentsData) {
		if (paymentsData == null)
			return false;
		JSONObject orderInfoObj = (paymentsData.has("orderInfo") ? paymentsData.optJSONObject("orderInfo") : paymentsData);
		JSONArray paymentsArray = orderInfoObj.optJSONArray("payments");
		if (paymentsArray == null)
			return false;
		try {
			for (int i = 0; i < paymentsArray.length(); i++) {
				// A non-object element throws ClassCastException, which the catch turns into a
				// false result without checking the remaining entries.
				JSONObject payment = (JSONObject) paymentsArray.get(i);
				String pType = payment.optString("ptype");
				if (pType != null && pType.equalsIgnoreCase("cc")) {
					String cclast4 = payment.optString("cc_last4");
					if (!TextUtils.isEmpty(cclast4) && cclast4.equalsIgnoreCase("TEST")) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static void sendoutEcommerceTracking(Context context, CartSummary cartSummary, String outTradeNo,
			ProductCheckoutManager.PRODUCT product, boolean isJustLogin, boolean isFirstPurchase,
			ProductCheckoutManager.PAYMENTMETHOD paymentMethod) {
		// Only the normal cart, or a null product, is tracked at all.
		if (product != null && product != ProductCheckoutManager.PRODUCT.NORMAL_CART) {
			return;
		}
		// This checkout-success report runs before the isJustLogin and stage-server returns below,
		// so it is sent even when the external networks are skipped.
		AmplitudeValueHelper.OrderInfo jsonOrderData = AmplitudeValueHelper.getOrder(cartSummary, paymentMethod);
		AmplitudeValueHelper.checkOutPaymentReceivedSuccess(jsonOrderData, outTradeNo, isFirstPurchase,
				OrderManager.getInstance().getPremadeBookNum(),true);

		if (isJustLogin) {
			return;
		}

		// Purchases on the STAGE server reach none of the networks after this point.
		if (Preference.serverKind() == ServerKind.STAGE) {
			return;
		}

		double tax = cartSummary.tax;
		double shipping = cartSummary.shipping;
		ArrayList<CartPhotoBook> photobookList = cartSummary.books;
		double grandTotalAmount = cartSummary.total;

		// Negative tax and shipping become 0, and a total of zero or less becomes 0.01; for
		// example, a total of -5 is sent as 0.01. Every later sender therefore sees a positive
		// amount, and AppsFlyer maps the floor back below.
		tax = tax < 0 ? 0 : tax;
		shipping = shipping < 0 ? 0 : shipping;
		grandTotalAmount = grandTotalAmount <= 0 ? 0.01 : grandTotalAmount;

		
		try {
			final String affiliation = "In-app Store";
			Bundle params = new Bundle();
			params.putString(AnalyticsConstants.PARAM_TRANSACTION_ID, outTradeNo);
			params.putString(FIREBASE_ANALYTICS_PARAM_KEY_AFFILIATION, affiliation);
			params.putDouble(AnalyticsConstants.PARAM_VALUE, grandTotalAmount);
			params.putDouble(AnalyticsConstants.PARAM_TAX, tax);
			params.putDouble(AnalyticsConstants.PARAM_SHIPPING, shipping);
			params.putString(AnalyticsConstants.PARAM_CURRENCY, CountryLocale.getCurrencyCode());
			
			// One ecommerce_purchase event per order. sendFirebaseEvent adds item_category and
			// legalizes the keys in this same bundle.
			sendFirebaseEvent(context, MonitorEvent.ecommerce_purchase, params);
			Logger.i("GATrack", outTradeNo + " " + grandTotalAmount + " " + tax + " " + shipping + " " + CountryLocale.getCurrencyCode());

			// First pass: one Free_Prints event for each cart item with freeQuantity above 0, with
			// "Free " before the name, "F_" before the SKU and the item's price. A null books list
			// throws into the catch below and stops the rest of the Firebase events.
			for (CartPhotoBook cartPhotoBook : photobookList) { // sending free item
				ArrayList<CartItem> items = cartPhotoBook.getItems();
				for (int i = 0; i < items.size(); i++) {
					CartItem item = items.get(i);
					int freePrintCount = item.freeQuantity;
					if (freePrintCount > 0) {
						params = new Bundle();
						String free = "Free ";
						params.putString(AnalyticsConstants.PARAM_TRANSACTION_ID, outTradeNo);
						params.putString(AnalyticsConstants.PARAM_NAME, free + item.productName);
						params.putString(FIREBASE_ANALYTICS_PARAM_KEY_SKU, "F_" + item.productName);
						params.putDouble(AnalyticsConstants.PARAM_PRICE, item.price);
						params.putLong(AnalyticsConstants.PARAM_QUANTITY, freePrintCount);
						params.putString(AnalyticsConstants.PARAM_CURRENCY, CountryLocale.getCurrencyCode());
						
						sendFirebaseEvent(context, FIREBASE_ANALYTICS_EVENT_KEY_FREEPRINTS, params);
						Logger.i("GATrack", free + item.productName + " " + item.quantity + " " + CountryLocale.getCurrencyCode());
					}
				}
			}
			// Second pass: the paid count is quantity minus freeQuantity; for example, 5 ordered
			// with 2 free sends 3 under the "P_" SKU, and items fully covered by free prints are
			// skipped.
			for (CartPhotoBook cartPhotoBook : photobookList) { // sending paid item
				ArrayList<CartItem> items = cartPhotoBook.getItems();
				for (int i = 0; i < items.size(); i++) {
					CartItem item = items.get(i);
					int paidQuantity = item.quantity - item.freeQuantity;
					if (paidQuantity > 0) {
						params = new Bundle();
						String paid = "Paid ";
						params.putString(AnalyticsConstants.PARAM_TRANSACTION_ID, outTradeNo);
						params.putString(AnalyticsConstants.PARAM_NAME, paid + item.productName);
						params.putString(FIREBASE_ANALYTICS_PARAM_KEY_SKU, "P_" + item.productName);
						params.putDouble(AnalyticsConstants.PARAM_PRICE, item.price);
						params.putLong(AnalyticsConstants.PARAM_QUANTITY, paidQuantity);
						params.putString(AnalyticsConstants.PARAM_CURRENCY, CountryLocale.getCurrencyCode());
						sendFirebaseEvent(context, FIREBASE_ANALYTICS_EVENT_KEY_PAIDPRINTS, params);
						Logger.i("GATrack", paid + item.productName + " " + item.quantity + " " + CountryLocale.getCurrencyCode());
					}
				}
			}
		} catch (Exception ex) {
			PhotoBookLogger.error(ex.toString());
		}

		try {
			// AorBTestHelper gets the clamped total twice: once overall and once split by whether
			// this is the first purchase.
			if (AorBTestHelper.sharedInstance().ENABLED() ) {
				AorBTestHelper.sharedInstance().trackPurchase(grandTotalAmount);
				AorBTestHelper.sharedInstance().trackPurchaseByUser(isFirstPurchase,grandTotalAmount);
			}
		} catch (Exception ex) {
			PhotoBookLogger.error(ex.toString());
		}

		try {
			final String PARAM_FB_ORDER_ID = "fb_order_id";
			final String PARAM_IS_FIRST_PURCHASE = "is_first_purchase";
			Bundle fbParams = null;
			// The Facebook order id and first-purchase flag are attached only when the trade
			// number is non-empty. Otherwise fbParams stays null, the purchase is still logged,
			// and an error event labelled "invalid order id - " is sent through sendEvent.
			if (!TextUtils.isEmpty(outTradeNo)) {
				fbParams = new Bundle();
				fbParams.putString(PARAM_FB_ORDER_ID, outTradeNo);
				fbParams.putInt(PARAM_IS_FIRST_PURCHASE, isFirstPurchase ? 1 : 0);
			} else {
				sendEvent(PurpleRainApp.getLastInstance(), "facebook", "purchase event", getFormatGAErrorEvent(
						outTradeNo, "invalid order id"), 1L);
			}
			if (grandTotalAmount < 0.01f) {
				sendEvent(PurpleRainApp.getLastInstance(), "facebook", "purchase event", getFormatGAErrorEvent(
						outTradeNo, "invalid grand total: " + grandTotalAmount), 1L);
			} else {
				// Logs the purchase as a BigDecimal of the double in the locale's currency and
				// flushes at once. Currency.getInstance throws for an unrecognised code, and the
				// catch logs that.
				AppEventsLogger logger = AppEventsLogger.newLogger(context);
				logger.logPurchase(new BigDecimal(grandTotalAmount),
						Currency.getInstance(CountryLocale.getCurrencyCode()), fbParams);
				logger.flush();
				// The debug notification appears only when the secure preference
				// FPPurchaseEventShowEnable is true; %S prints the currency code in upper case.
				if (SecurePreferenceManager.instance().getBoolean("FPPurchaseEventShowEnable", false)) {
					sendDebugNotification("Facebook purchase event", String.format(Locale.getDefault(), "Facebook purchase event has sent out, money: %f %S", grandTotalAmount, CountryLocale.getCurrencyCode()));
				}
			}

		} catch (Exception ex) {
			PhotoBookLogger.error(ex.toString());
		}

		try {
			// AdWords receives the total as text from String.valueOf; for example, the 0.01 floor
			// is sent as "0.01".
			AdWordsTrackPurchase(context, String.valueOf(grandTotalAmount));
		} catch (Exception e) {
			PhotoBookLogger.error(e.toString());
		}
		// apps flyer
		try {
			if (DeveloperPreferences.isClientAppsFlyerPurchaseEventEnable()) {
				// The 0.01 floor from the clamp is sent to AppsFlyer as 0, so a free order reports
				// 0. A real total of exactly 0.01 also reports 0, because the two cannot be told
				// apart here.
				if (Double.compare(grandTotalAmount, 0.01) == 0) {
					sendAppsFlyerCommerceTracking(context, outTradeNo, 0, shipping, tax, isFirstPurchase);
				} else {
					sendAppsFlyerCommerceTracking(context, outTradeNo, grandTotalAmount, shipping, tax, isFirstPurchase);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		PhotoBookLogger.log(String.format("%s Ecommerce has been sent out.", outTradeNo));
	}

	private static void sendAppsFlyerCommerceTracking(Context context, String orderID, double grandTotal, double shipping,
			double totalTax, boolean isFirst) {
		// First purchases go to TrackFirstInitiatePurchase and later ones to TrackPurchase, both
		// in the locale's currency and with the same totals.
		if (isFirst) {
			AppsFlyerTracker.TrackFirstInitiatePurchase(PurpleRainApp.getLastInstance(), CountryLocale.getCurrencyCode(), orderID,
					grandTotal, shipping, totalTax);
		} else {
			AppsFlyerTracker.TrackPurchase(PurpleRainApp.getLastInstance(), CountryLocale.getCurrencyCode(), orderID,
					grandTotal, shipping, totalTax);
		}
	}

	private static String getFormatGAErrorEvent(String orderId, String error) {
		// The error comes first, then the order id, and nulls become empty; for example, (null,
		// "invalid order id") gives "invalid order id - ".
		return String.format("%s - %s", error == null ? "" : error, orderId == null ? "" : orderId);
	}

	/**
	 * Conversion id for the current locale. US and most European locales share one value, UK and
	 * IE share another, and FR has its own. Any other locale gets an empty string.
	 */
	public static String idOfConversionTracking() {
		if (CountryLocale.isUS()) {
			return "956050829";
		} else if (CountryLocale.isFR()) {
			return "875647771";
		} else if (CountryLocale.isUK()) {
			return "932960729";
		} else if (CountryLocale.isDE()) {
			return "956050829";
		} else if (CountryLocale.isIT()) {
			return "956050829";
		} else if (CountryLocale.isES()) {
			return "956050829";
		} else if (CountryLocale.isNL()) {
			return "956050829";
		} else if (CountryLocale.isBE()) {
			return "956050829";
		} else if (CountryLocale.isPL()) {
			return "956050829";
		} else if (CountryLocale.isIE()) {
			return "932960729";
		} else if (CountryLocale.isAT()) {
			return "956050829";
		} else {
			return "";
		}
	}

	/**
	 * Matches idOfConversionTracking branch by branch, so an id and label from the same locale are
	 * always sent together by AdWordsTrackPurchase; a new locale must be added to both.
	 */
	public static String labelOfConversionTracking() {
		if (CountryLocale.isUS()) {
			return "g16hCIiI71oQjdvwxwM";
		} else if (CountryLocale.isFR()) {
			return "YetTCLbOnWkQm6bFoQM";
		} else if (CountryLocale.isUK()) {
			return "dNk1CLqQt2MQ2bPvvAM";
		} else if (CountryLocale.isDE()) {
			return "g16hCIiI71oQjdvwxwM";
		} else if (CountryLocale.isIT()) {
			return "g16hCIiI71oQjdvwxwM";
		} else if (CountryLocale.isES()) {
			return "g16hCIiI71oQjdvwxwM";
		} else if (CountryLocale.isNL()) {
			return "g16hCIiI71oQjdvwxwM";
		} else if (CountryLocale.isBE()) {
			return "g16hCIiI71oQjdvwxwM";
		} else if (CountryLocale.isPL()) {
			return "g16hCIiI71oQjdvwxwM";
		} else if (CountryLocale.isIE()) {
			return "dNk1CLqQt2MQ2bPvvAM";
		} else if (CountryLocale.isAT()) {
			return "g16hCIiI71oQjdvwxwM";
		} else {
			return "";
		}
	}

	public static void AdWordsTrackPurchase(Context context, String grandTotal) {
		try {
			// Uses the application context, and any failure is logged, not thrown, so the caller's
			// catch is a second layer.
			AdWordsConversionReporter.reportWithConversionId(context.getApplicationContext(), idOfConversionTracking(),
					labelOfConversionTracking(), grandTotal, true);
		} catch (Exception ex) {
			PhotoBookLogger.error(ex.toString());
		}
	}

	private static void sendDebugNotification(String topbarTitle, String content) {
		NotificationCompat.Builder nb;
		NotificationManager notificationManager = (NotificationManager) PurpleRainApp.getLastInstance().getSystemService(
				Context.NOTIFICATION_SERVICE);
		nb = new NotificationCompat.Builder(PurpleRainApp.getLastInstance());
		// The launcher icon variant depends on PAProductManager.isFP.
		if (PAProductManager.getInstance().isFP()) {
			nb.setSmallIcon(R.drawable.ic_launcher);
		} else {
			nb.setSmallIcon(R.drawable.ic_launcher_p);
		}
		nb.setTicker(content);
		nb.setWhen(new Date().getTime());
		nb.setContentTitle(topbarTitle);
		nb.setContentText(content);
		// The big-text style shows long content in full, and the null content intent means tapping
		// the notification does nothing beyond auto-cancel.
		nb.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
		nb.setContentIntent(null);
		Notification notification = nb.getNotification();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// A random id below 10000 means successive debug notifications usually appear side by side
		// instead of replacing each other.
		notificationManager.notify(new Random().nextInt(10000), notification);

	}

	public static void sendFirebaseEvent(Context context, String eventName,
			Bundle params) {
		if (DeveloperPreferences.isClientFirebaseDisable()) {
			Logger.e(TAG, "sendFirebaseEvent: firebase is disabled");
			return;
		}
		// A null bundle becomes an empty one. The caller's bundle is changed in place and not
		// copied.
		if (params == null) {
			params = new Bundle();
		}
		String caculateLegalEventName = calculaLegalKeyForFirebase(eventName);
		// The legalized event name is also stored as item_category so reports can filter by it.
		// Legalization then rewrites every key and cuts long string values.
		params.putString(AnalyticsConstants.PARAM_CATEGORY, caculateLegalEventName); // for filter.
		params = calculateLegalParamForFirebase(params);
		FirebaseAnalytics.getInstance(PurpleRainApp.getLastInstance()).logEvent(caculateLegalEventName, params);
	}

	public static void sendFirebaseEvent(Context context, String eventName, String action, String label,
			long value) {
		if (DeveloperPreferences.isClientFirebaseDisable()) {
			Logger.e(TAG, "sendFirebaseEvent: firebase is disabled");
			return;
		}
		// Any null action or label is removed by calculateLegalParamForFirebase, because that
		// method drops keys whose value is null.
		Bundle param = new Bundle();
		String caculateLegalEventName = calculaLegalKeyForFirebase(eventName);
		param.putString(AnalyticsConstants.PARAM_CATEGORY, caculateLegalEventName); // for filter
		param.putString(FIREBASE_ANALYTICS_PARAM_KEY_ACTION, action);
		param.putString(FIREBASE_ANALYTICS_PARAM_KEY_LABEL, label);
		param.putLong(AnalyticsConstants.PARAM_VALUE, value);
		param = calculateLegalParamForFirebase(param);
		Logger.d("test log", "firebase param size = " + (param == null ? 0 : param.size()));
		FirebaseAnalytics.getInstance(PurpleRainApp.getLastInstance()).logEvent(caculateLegalEventName, param);
	}

	/*
	 * description is cut to 100 characters
	 */
	public static void sendExceptionToFirebase(String description, boolean isFatal) {
		Bundle param = new Bundle();
		param.putBoolean(FIREBASE_ANALYTICS_PARAM_KEY_IS_FATAL, isFatal);
		param.putString(FIREBASE_ANALYTICS_PARAM_KEY_EXCEPTION_DESCRIPTION, description);
		// Keys are legalized here and again inside sendFirebaseEvent, where they are already legal
		// and only get re-put.
		param = calculateLegalParamForFirebase(param);
		sendFirebaseEvent(PurpleRainApp.getLastInstance(), FIREBASE_ANALYTICS_EVENT_KEY_EXCEPTION, param);
	}

	/**
	 * Makes a legal Firebase event name or parameter key: non-word characters become underscores,
	 * leading non-letters are dropped and overlong names are cut.
	 *
	 * @param eventName:
	 *         un-calculate param
	 *
	 * @return : legal string param
	 */
	private static String calculaLegalKeyForFirebase(String eventName){
		// Null and empty names give an empty string.
		if(TextUtils.isEmpty(eventName)){
			return "";
		}
		// replace non-letter to underline
		eventName = eventName.replaceAll("[\\W]+", "_");
		// first character should be a letter
		eventName = eventName.replaceFirst("^[^a-zA-Z]+", "");

		if(TextUtils.isEmpty(eventName) || eventName.length() <= AnalyticsEventParams.EVENT_KEY_MAX_CHARACTER){
			return eventName;
		}

		return eventName.substring(0, AnalyticsEventParams.EVENT_KEY_MAX_CHARACTER - 1);
	}

	private static Bundle calculateLegalParamForFirebase(Bundle bundle){
		// A null bundle or one with no keys is returned unchanged.
		if(bundle == null || bundle.keySet() == null || bundle.keySet().isEmpty()){
			return bundle;
		}

		// Iterates over a copy of the keys because the loop removes and re-puts entries in the
		// same bundle. Two keys that legalize to the same name end as one entry, holding whichever
		// value is written last.
		Set<String> keys = new HashSet<>(bundle.keySet());
		for (String key : keys) {
			Object object = bundle.get(key);
			if (object == null) {
				bundle.remove(key);
			}
			// check value length is longer than MAX_CHARACTERS
			else if (object instanceof String) {
				// The old key is removed before the put because legalizing may rename it; for
				// example, "cc last4" is stored again as "cc_last4".
				bundle.remove(key);
				key = calculaLegalKeyForFirebase(key);
				String s = (String) object;
				// Values longer than MAX_CHARACTERS keep only their leading part; a 150-character
				// label keeps its first 100 characters.
				if(s.length() > AnalyticsEventParams.MAX_CHARACTERS){
					s = s.substring(0, AnalyticsEventParams.MAX_CHARACTERS);
				}
				bundle.putString(key, s);
			} else if (object instanceof CharSequence) {
				bundle.remove(key);
				key = calculaLegalKeyForFirebase(key);
				CharSequence charSequence = (CharSequence) object;
				if(charSequence.length() > AnalyticsEventParams.MAX_CHARACTERS){
					charSequence = charSequence.subSequence(0, AnalyticsEventParams.MAX_CHARACTERS);
				}
				bundle.putCharSequence(key, charSequence);
			}
			// other object type will not be adjusted, so just remove key or re-put into bundle to calculate legal key
			else if (object instanceof Integer) {
				// Each primitive wrapper type is re-put under its legal key with the same typed
				// putter, so Firebase still sees a number or a boolean.
				bundle.remove(key);
				bundle.putInt(calculaLegalKeyForFirebase(key), (Integer) object);
			} else if (object instanceof Byte) {
				bundle.remove(key);
				bundle.putByte(calculaLegalKeyForFirebase(key), (Byte) object);
			} else if (object instanceof Character) {
				bundle.remove(key);
				bundle.putChar(calculaLegalKeyForFirebase(key), (Character) object);
			} else if (object instanceof Float) {
				bundle.remove(key);
				bundle.putFloat(calculaLegalKeyForFirebase(key), (Float) object);
			} else if (object instanceof Double) {
				bundle.remove(key);
				bundle.putDouble(calculaLegalKeyForFirebase(key), (Double) object);
			} else if (object instanceof Long) {
				bundle.remove(key);
				bundle.putLong(calculaLegalKeyForFirebase(key), (Long) object);
			} else if (object instanceof Short) {
				bundle.remove(key);
				bundle.putShort(calculaLegalKeyForFirebase(key), (Short) object);
			} else if (object instanceof Boolean) {
				bundle.remove(key);
				bundle.putBoolean(calculaLegalKeyForFirebase(key), (Boolean) object);
			} else {
				// Any other value type, such as arrays, Parcelables or nested Bundles, is dropped.
				bundle.remove(key);
			}
		}

		return bundle;
	}

	public static void setFireBaseCountryProperty(String country, String lang) {
		setFireBaseUserProperty(FIREBASE_ANALYTICS_USER_PROPERTY_COUNTRY, country);
		setFireBaseUserProperty(FIREBASE_ANALYTICS_USER_PROPERTY_LANGUAGE, lang);
		// After the country and language properties are set, the user type is worked out again
		// from the app's first-launch flag, which also sends a Dimension event.
		doGADimensionByAppLaunch(PurpleRainApp.getLastInstance().isFirstLaunch);
	}

	public static void sendExceptionToCloud(Exception exception) {
		if (null == exception) {
			return;
		}
		try {
			String location = "";
			// The summary is "location = Class/method:line", a tab, and then the exception's
			// toString, using the top stack frame; an empty stack trace leaves the location blank.
			StackTraceElement[] e = exception.getStackTrace();
			if (null != e && e.length > 0) {
				StackTraceElement cause = e[0];
				location = cause.getClassName() + "/" + cause.getMethodName() + ":"
						+ cause.getLineNumber();
			}
			String strInfo = "location = " + location + "\t" + exception.toString();
			int hashCode = strInfo.hashCode();
			// report each distinct exception only once
			if (logList.contains(hashCode)) {
				return;
			}

			logList.add(hashCode);

			// The report goes to AnalyticsTracker, not Firebase, with null as the second argument.
			AnalyticsTracker.getInstance().trackException(exception, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Limits read by calculaLegalKeyForFirebase and calculateLegalParamForFirebase.
	 */
	static class AnalyticsEventParams {

		/**
		 * The length limit of event names and parameter names.
		 */
		final static int EVENT_KEY_MAX_CHARACTER = 40;

		/**
		 * The length limit of event parameter values.
		 */
		final static int MAX_CHARACTERS = 100;

	}

	static class MonitorEvent {
		final static String ecommerce_purchase = "ecommerce_purchase"; // Indicates an item was purchased.
	}

	/**
	 * Bundle keys shared by the purchase path and both sendFirebaseEvent overloads.
	 */
	static class AnalyticsConstants {

		final static String PARAM_TAX = "tax";
		final static String PARAM_PRICE = "price";
		final static String PARAM_CURRENCY = "currency";
		final static String PARAM_SHIPPING = "shipping";
		final static String PARAM_TRANSACTION_ID = "transaction_id";
		final static String PARAM_VALUE = "value";
		final static String PARAM_NAME = "item_name";
		final static String PARAM_QUANTITY = "quantity";

		/**
		 * Both sendFirebaseEvent overloads write the legalized event name under this key.
		 */
		final static String PARAM_CATEGORY = "item_category"; // Category of a item.
	}
}
