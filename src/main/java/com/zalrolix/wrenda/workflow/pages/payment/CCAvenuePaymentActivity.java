/*
 * Runs a CCAvenue card payment inside a WebView. onCreate reads the order and product from the
 * intent extras and prepares the WebView with JavaScript and an HTMLOUT bridge. It then starts the
 * checkout request through ProductCheckoutManager behind a non-cancelable progress dialog. The
 * gateway URL and form body arrive in palpaySucceededResultProcess, which posts them to the
 * WebView. CCWebViewClient then watches each page: the cancel marker closes the screen, and the
 * redirect marker makes it pass the page body to processHTML, which parses it as JSON and hands it
 * to the success or failure handling. mRedirectUrl and mCancelUrl are shared by these steps and
 * matched as substrings.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrendait.R;

import java.io.Serializable;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class CCAvenuePaymentActivity extends BasePaymentActivity {
	private WebView mWebView;

	private TextView mTvLoadingMessage;

	/**
	 * Form body for the gateway POST; it stays null unless the payment method is CC_AVENUE when
	 * the response arrives.
	 */
	private String mCCAvenueParam = null;
	/**
	 * Default markers, matched by substring against page URLs; the server response may replace
	 * both.
	 */
	private String mRedirectUrl = "ccav_payment_paid.php";
	private String mCancelUrl = "ccav_payment_cancelled.php";

	@Override
	public void onBackPressed() {
		//Back navigation is disabled
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent testint = getIntent();
		if (testint != null) {
			Bundle b = testint.getExtras();
			if (b != null) {
				originalId = b.getString("INTENT_PARAM_ORDER_ID");
				// When this extra is absent, payAgain defaults to true.
				payAgain = b.getBoolean("INTENT_PARAM_PAYAGAIN", true);

				Serializable obj = b.getSerializable("INTENT_PARAM_PRODUCT");
				if (obj != null) {
					product = (ProductCheckoutManager.PRODUCT) obj;
				}

				obj = b.getSerializable("OrderSummary");

				if (obj != null) {
					_orderinfo = (CartSummary) obj;
				}
			}
		}

		setContentView(R.layout.activity_cc_avenue_payment);

		//Loading message view
		mTvLoadingMessage = findViewById(R.id.loading_message);

		//Prepare the WebView
		mWebView = findViewById(R.id.web);
		mWebView.setWebViewClient(new CCWebViewClient());
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// The name HTMLOUT must match the window.HTMLOUT call that onPageFinished injects.
		mWebView.addJavascriptInterface(new PaymentCallbackJavaScriptInterface(), "HTMLOUT");
		mWebView.requestFocusFromTouch();
		mWebView.requestFocus(View.FOCUS_DOWN);
		// Taking focus on each press and release lets form fields in the page receive keyboard
		// input. Returning false lets the WebView still handle the touch itself.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
					if (!v.hasFocus()) {
						v.requestFocus();
					}
				}

				return false;
			}
		});

		// Started only after the WebView is set up, because the response handling writes into
		// mWebView and mTvLoadingMessage.
		_payCCAvenueOperation();
		hideBackButton();
		setTitle(R.string.SECURE_CHECKOUT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (PAProductManager.getInstance().isFP() == true) {
				com.zalrolix.wrenda.helper.TrackerHelper.sendView(this, "and_payment");
				com.zalrolix.wrenda.helper.TrackerHelper.sendView(this, "com_payment");
			} else {
				com.zalrolix.wrenda.helper.TrackerHelper.sendView(this, "and_pb_payment");
				com.zalrolix.wrenda.helper.TrackerHelper.sendView(this, "com_pb_payment");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void release() {
	}

	@Override
	public void klarnaSucceededResultProcess(JSONObject rttObject) {

	}

	@Override
	public void processUpsellReplay() {

	}

	@Override
	public void processFailedError() {

	}

	@Override
	public void processMerchantError() {

	}

	@Override
	public void processNormalPayReplay() {
		// Retries with the normal checkout flow by rerunning the same request.
		checkout = ProductCheckoutManager.CHECKOUT.NORMAL;
		_payCCAvenueOperation();
	}

	@Override
	public void processIDEALPreCheckSucceedResult(JSONObject checkObject, ProductCheckoutManager.PAYMENTMETHOD type) {
	}

	@Override
	public void processNullError() {
		finish(); // terminate the activity on null pointer error.
	}

	@Override
	public void startOrderConfirmActivity(JSONObject rttObject, String extraInfo) {
		jumpAfterSuccessPaid(rttObject, vTypeCCAvenueAuth, _paymentMethod);
	}

	private void _payCCAvenueOperation() {
		// Reuses a dialog if one still exists. onPageFinished sets this to null after dismissing
		// it, so a later run creates a fresh one.
		if (dlgProgress == null) {
			dlgProgress = new ProgressDialog(this);
		}
		dlgProgress.setTitle(R.string.TXT_CCAVENUE_CONNECTING);

		dlgProgress.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
		dlgProgress.setCancelable(false);
		dlgProgress.show();

		_isTestCard = false;
		_paymentMethod = ProductCheckoutManager.PAYMENTMETHOD.CC_AVENUE;

		// The factory is chosen by the current checkout mode, which processNormalPayReplay
		// switches to NORMAL before calling here again.
		ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(this, "ccav", "", "", "", false, false, originalId, false, product, false);
	}

	@Override
	public void palpaySucceededResultProcess(JSONObject rttObject) {
		try {

			invalidateOptionsMenu();

			mWebView.setVisibility(View.VISIBLE);
			mTvLoadingMessage.setVisibility(View.GONE);
			String url = "";
			// The url and the form body are only read for CC_AVENUE. Otherwise url stays empty and
			// the POST carries no body.
			if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.CC_AVENUE) {
				url = rttObject.optString(vURL);
				mCCAvenueParam = rttObject.optString("post_str");
			}

			// optString returns an empty string for a missing key, so missing or empty values keep
			// the current markers.
			if (!TextUtils.isEmpty(rttObject.optString("redirect_url"))) {
				mRedirectUrl = rttObject.optString("redirect_url");
			}
			if (!TextUtils.isEmpty(rttObject.optString("cancel_url"))) {
				mCancelUrl = rttObject.optString("cancel_url");
			}

			if (!TextUtils.isEmpty(mCCAvenueParam)) {
				// The post_str value is sent unchanged as the UTF-8 request body.
				mWebView.postUrl(url, mCCAvenueParam.getBytes("UTF-8"));
			} else {
				mWebView.postUrl(url, "".getBytes());
			}

			PBCart.setCheckoutClicked(true);

		} catch (Exception e) {
			// Any failure, including a null rttObject, is only logged, and the WebView keeps
			// whatever it was showing.
			PhotoBookLogger.error(e.toString());
		}
	}

	@Override
	public void connectionStatusUpdate(Observable observable, Object data) {

	}

	private class CCWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			try {
				Logger.debug("cc payment url", "onPageStarted: " + url);

				com.zalrolix.wrenda.helper.TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "payment_webview", "onPageStarted_" + (_paymentMethod != null ? _paymentMethod.name() : "null"), url, 1L);

				//If we have reached the cancel page
				if (isCancelUrl(url)) {
					finish();
				}
				//If we have reached our redirect page
				else if (isRedirectUrl(url)) {
					//onPageFinished will parse the JS callback text
					mTvLoadingMessage.setVisibility(View.VISIBLE);
				} else {
					// Any other page hides the loading message so the page itself is visible.
					mTvLoadingMessage.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				PhotoBookLogger.sendExceptionToGA(e);
			}

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			try {
				com.zalrolix.wrenda.helper.TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "payment_webview", "onPageFinished_" + (_paymentMethod != null ? _paymentMethod.name() : "null"), url, 1L);

				// hide progress dialog when not our url
				if (!isOurServer(url)) {
					// The dialog stays up until a page whose URL lacks Preference.serverName()
					// finishes loading. Setting it to null lets _payCCAvenueOperation build a new
					// one on a retry.
					if (dlgProgress != null && dlgProgress.isShowing()) {
						dlgProgress.dismiss();
						dlgProgress = null;
					}
				}
				
				//If we are at the redirect page, pass the page body to the callback
				if (isRedirectUrl(url)) {
					//Callback to Java
					view.loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementsByTagName('body')[0].innerHTML);");
				}
				//If we are at the cancel page, close
				else if (isCancelUrl(url)) {
					// Cancel is also checked in onPageStarted, so finish can be reached twice for
					// one cancel page.
					finish();
				}
			} catch (Exception e) {
				PhotoBookLogger.sendExceptionToGA(e);
			}

			super.onPageFinished(view, url);
		}
	}

	//JavaScript Interface
	class PaymentCallbackJavaScriptInterface {
		/**
		 * Called by the injected script with the redirect page's body. Bridge methods are not
		 * called on the main thread, so the work is posted there before it touches the WebView or
		 * finishes the activity.
		 */
		@JavascriptInterface
		public void processHTML(final String html) {

			Logger.debug("cc callback response", html);
			PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
				@Override
				public void run() {
					// The URL is checked again on the main thread, so a body is ignored if the
					// page has since moved on or the URL is not on our server. For example, with
					// the default marker, a URL on our server containing ccav_payment_paid.php
					// passes both tests.
					String currentUrl = mWebView != null ? mWebView.getUrl() : null;
					if (!isRedirectUrl(currentUrl) || !isOurServer(currentUrl)) {
						return;
					}

					// An empty body and unparseable JSON both end as a null result and close the
					// screen.
					if (TextUtils.isEmpty(html)) {
						processNullResult();
						finish();
					} else {
						try {
							JSONObject rttobj = new JSONObject(html);
							// The result flag defaults to false when missing, so JSON without it
							// counts as a failure.
							if (AppUtils.optBoolean(rttobj, HttpHelper.kResponseResult, false) == true) {
								processSucceededResult(rttobj, null);
							} else {
								processFailedResult(rttobj);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							processNullResult();
							finish();
						}
					}

				}
			});
		}
	}

	/**
	 * The three URL checks share one rule: a null or empty URL never matches, and otherwise the
	 * marker only has to appear somewhere in the URL.
	 */
	private boolean isOurServer(String url) {
		return !TextUtils.isEmpty(url) && url.contains(Preference.serverName());
	}

	private boolean isCancelUrl(String url) {
		return !TextUtils.isEmpty(url) && url.contains(mCancelUrl);
	}

	private boolean isRedirectUrl(String url) {
		return !TextUtils.isEmpty(url) && url.contains(mRedirectUrl);
	}
}
