/*
 * Obtains the browser accept header and user agent, kept in AppUtils and secure preferences, by
 * loading a page in a WebView created here. init loads the page only when either value is missing.
 * When the page finishes, injected JavaScript passes the page body text to the exposed handler,
 * which parses it as JSON and stores both values.
 */
package com.zalrolix.wrenda.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.workflow.pages.payment.IPayMethodObserver;

import org.json.JSONObject;

public class ThreeDSecureHelper {
    private static final String TAG = ThreeDSecureHelper.class.getSimpleName();

    private static ThreeDSecureHelper mInstance;

    /**
     * Created on the first setup and reused afterwards; later setups only reload mUrl.
     */
    private WebView mWebView;
    private String mUrl;
    private CustomHandler mHandler = new CustomHandler();

    private ThreeDSecureHelper() {
    }

    public static ThreeDSecureHelper getInstance() {
        if (mInstance == null) {
            mInstance = new ThreeDSecureHelper();
        }
        return mInstance;
    }

    public void init(Context context) {
        String acceptHeader = AppUtils.getBrowserInfoAcceptHeader();
        String userAgent = AppUtils.getBrowserInfoUserAgent();

        //if one of acceptHeader and userAgent is empty, then set up web view to get them
        if (acceptHeader == null || acceptHeader.isEmpty()
                || userAgent == null || userAgent.isEmpty()) {
            setUpWebView(context);
        }
    }

    private void setUpWebView(Context context) {
        mUrl = Preference.urlGetBrowerInfo();

        if (mWebView == null) {
            mWebView = new WebView(context);
            mWebView.setWebViewClient(new CustomWebViewClient());

            // Exposes mHandler to page scripts as window.handler. JavaScript must be enabled for
            // the call injected in onPageFinished to run.
            mWebView.addJavascriptInterface(mHandler, "handler");
            WebSettings settings = mWebView.getSettings();
            settings.setJavaScriptEnabled(true);
        }

        mWebView.loadUrl(mUrl);

    }

    public void cancelPayment(IPayMethodObserver pmo, String paymentId) {
    }

    class CustomHandler {
        @JavascriptInterface
        public void show(String result) {
            try {

                Logger.i(TAG, result);

                JSONObject resultJson = new JSONObject(result);
                // Only a body with "result": true updates anything, and each value is stored only
                // if its key is present. For example, {"result":true,"userAgent":"X"} updates just
                // the user agent. Invalid JSON is printed and ignored.
                if (resultJson.has("result") && resultJson.getBoolean("result")) {
                    if (resultJson.has("acceptHeader")) {
                        String acceptHeader = resultJson.getString("acceptHeader");
                        AppUtils.setBrowserInfoAcceptHeader(acceptHeader);
                        SecurePreferenceManager.instance().putString("acceptHeader", acceptHeader);
                    }

                    if (resultJson.has("userAgent")) {
                        String userAgent = resultJson.getString("userAgent");
                        AppUtils.setBrowserInfoUserAgent(userAgent);
                        SecurePreferenceManager.instance().putString("userAgent", userAgent);
                    }

                } else {
                    Logger.e(TAG, "error!");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            try {
                // Hands the loaded page's text to CustomHandler.show. A failure here is reported
                // to GA rather than thrown.
                view.loadUrl("javascript:window.handler.show(document.body.innerText);");
            } catch (Exception e) {
                PhotoBookLogger.sendExceptionToGA(e);
            }
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
