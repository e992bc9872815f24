/*
 * Shows a page chosen by a subclass inside a dialog sized to a 280:390 box that fits the screen.
 * onCreate inflates the layout and sizes it through resizeDialog and applySizes. It then sets up
 * the WebView with JavaScript on, mixed content blocked, a transparent background and alerts shown
 * as native dialogs. It loads getUrl after localizeUrl swaps known promo URLs for bundled asset
 * pages. The close button always dismisses the dialog and then calls onCloseClicked. Touching the
 * page dismisses it only when dismissOnTouch is true, and otherwise the dialog is made
 * non-cancelable.
 */
package com.zalrolix.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.resources.AppResources;

public abstract class PromoWebDialog extends Dialog {

    /**
     * Context for the native JavaScript alert dialogs.
     */
    private Activity activity;
    /**
     * When true, any touch on the page closes the dialog; when false, the back press and outside
     * taps are disabled instead.
     */
    private boolean dismissOnTouch;
    private ImageView closeButton;
    private ViewGroup contentLayout;
    private LinearLayout webviewLayout;

    /**
     * Protected so subclasses can use it; it is assigned in onCreate and is null before then.
     */
    protected WebView webView;

    public PromoWebDialog(Activity activity) {
        // Defaults to dismissing on any touch.
        this(activity, true);
    }

    public PromoWebDialog(Activity activity, boolean dismissOnTouch) {
        super(activity, AppResources.Style.WebViewDialog);
        this.activity = activity;
        this.dismissOnTouch = dismissOnTouch;
    }

    /**
     * Read up to three times in onCreate, twice in applySizes and once in localizeUrl, so it
     * should return the same value each time; null skips the small-size check.
     */
    protected abstract String getUrl();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.Layout2.dialog_promo_overlay);
        // The views are looked up before resizeDialog, which changes their layout params.
        contentLayout = (ViewGroup) findViewById(AppResources.Id.content_layout);
        webView = (WebView) findViewById(AppResources.Id.fragment_webview_web);
        webviewLayout = (LinearLayout) findViewById(AppResources.Id.fragment_webview_layout);
        closeButton = (ImageView) findViewById(AppResources.Id.image_close);

        // resize the webview so its height and width are fit to the screens
        resizeDialog();

        // Webview settings
        webView.getSettings().setJavaScriptEnabled(true);

        // Do not load HTTP content inside HTTPS pages in the webView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Alpha 0, so the dialog background shows through the page.
        webView.setBackgroundColor(0x00ffffff);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(AppResources.DialogTextId.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .show();
                return true;
            }
        });

        if (dismissOnTouch) {
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves the event unconsumed, so the WebView still receives
                    // the touch while the dialog closes.
                    dismiss();
                    return false;
                }
            });
        } else {
            // The back press and outside taps no longer dismiss; the close button still does.
            setCancelable(false);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the subclass hook runs.
                dismiss();
                onCloseClicked();
            }
        });

        // An unmatched URL is loaded as given.
        webView.loadUrl(localizeUrl());
    }

    /**
     * A hook for subclasses, called only after a close-button tap and not after touch or other
     * dismissals.
     */
    protected void onCloseClicked() {
        // no impl
    }

    /**
     * Known promo URLs are swapped for bundled asset pages, compared by case-insensitive prefix
     * and first match wins. The "?lang=de-at" entry comes before the plain DE one, which also
     * prefixes it. A null or empty URL is returned unchanged.
     */
    private String localizeUrl() {
        String url = getUrl();
        if (!TextUtils.isEmpty(url)) {
            if (url.toLowerCase().startsWith("https://www.shop-us.example/promos/FREESHIP_031914.html?lang=en-US".toLowerCase())) {
                url = "file:///android_asset/localpo_en_US.htm";
            } else if (url.toLowerCase().startsWith("https://www.shop-us.example/promos/FREESHIP_031914.html?lang=es-US".toLowerCase())) {
                url = "file:///android_asset/localpo_es_US.htm";
            } else if (url.toLowerCase().startsWith("https://www.shop-uk.example/promos/2NEWSHIPUK.html".toLowerCase())) {
                url = "file:///android_asset/localpo_en_UK.htm";
            } else if (url.toLowerCase().startsWith("https://www.shop-ie.example/promos/1NEWSHIPIE.html".toLowerCase())) {
                url = "file:///android_asset/localpo_en_IE.htm";
            } else if (url.toLowerCase().startsWith("https://www.shop-de.example/promos/2NEWSHIPDE.html?lang=de-at".toLowerCase())) {
                url = "file:///android_asset/localpo_de_AT.htm";
            } else if (url.toLowerCase().startsWith("https://www.shop-de.example/promos/2NEWSHIPDE.html".toLowerCase())) {
                url = "file:///android_asset/localpo_de_DE.htm";
            } else if (url.toLowerCase().startsWith("https://www.shop-us.example/promos/1NEWSHIPES.html".toLowerCase())) {
                url = "file:///android_asset/localpo_es_ES.htm";
            } else if (url.toLowerCase().startsWith("https://www.shop-fr.example/promos/2NEWSHIPFR.html".toLowerCase())) {
                url = "file:///android_asset/localpo_fr_FR.htm";
            } else if (url.toLowerCase().startsWith("https://www.shop-it.example/promos/2NEWSHIPIT.html".toLowerCase())) {
                url = "file:///android_asset/localpo_it_IT.htm";
            } else if (url.toLowerCase().startsWith("https://www.shop-nl.example/promos/1NEWSHIPNL.html".toLowerCase())) {
                url = "file:///android_asset/localpo_nl_NL.htm";
            } else if (url.toLowerCase().startsWith("https://www.shop-nl.example/promos/1NEWSHIPBE.html?lang=nl-BE".toLowerCase())) {
                url = "file:///android_asset/localpo_nl_BE.htm";
            } else if (url.toLowerCase().startsWith("https://www.shop-nl.example/promos/1NEWSHIPBE.html?lang=fr-BE".toLowerCase())) {
                url = "file:///android_asset/localpo_fr_BE.htm";
            } else if (url.toLowerCase().startsWith("https://www.shop-nl.example/promos/1NEWSHIPPL.html?lang=pl-PL".toLowerCase())) {
                url = "file:///android_asset/localpo_pl_PL.htm";
            }
        }
        return url;
    }

    /**
     * Fits a 280:390 box inside the screen with 22 dp margins, then adds a 12 dp frame per side
     * for the outer layout. E.g. 1080 x 2340 px at density 3 gives content 948 x 1320 and a dialog
     * of 1020 x 1392. On a 2340 x 1080 screen the height is the limit, giving content 680 wide and
     * 948 high.
     */
    private void resizeDialog() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        float screenWidth = metrics.widthPixels;
        float screenHeight = metrics.heightPixels;

        float contentWidth;
        float contentHeight;
        // A screen taller than the box ratio makes width the limit; otherwise height is the limit.
        if ((screenHeight / screenWidth) > (390 / 280f)) {
            contentWidth = screenWidth - (22f * (metrics.density * 2)); // 22dp padding on each side
            contentHeight = contentWidth * 390 / 280;
        } else {
            contentHeight = screenHeight - (22f * (metrics.density * 2)); // 22dp padding on each side
            contentWidth = contentHeight * 280 / 390;
        }

        applySizes((int) (12f * metrics.density * 2 + contentWidth), (int) (12f * metrics.density * 2 + contentHeight), (int) contentWidth, (int) contentHeight);
    }

    private void applySizes(int dialogWidth, int dialogHeight, int webviewWidth, int webviewHeight) {
        // The small-phone marker in the URL bypasses the computed sizes: only the web view layout
        // width changes, to 80% of the screen capped at 320 dip, e.g. 864 px on a 1080 px screen.
        // INVISIBLE hides the close button but keeps its space.
        if (getUrl() != null && getUrl().contains("scu_phone_size=small")) {
            // reduce width to 80%, height to auto adjust
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webviewLayout.getLayoutParams();
            layoutParams.width = (int) (screenWidth * 0.8);
            if (layoutParams.width > CommonUtils.dipToPixels(getContext(), 320)) {
                layoutParams.width = CommonUtils.dipToPixels(getContext(), 320);
            }
            webviewLayout.setLayoutParams(layoutParams);

            closeButton.setVisibility(View.INVISIBLE);
        } else {
            // The outer content gets the framed size, and the inner web view layout gets the bare
            // content size.
            ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
            layoutParams.width = dialogWidth;
            layoutParams.height = dialogHeight;
            contentLayout.setLayoutParams(layoutParams);

            layoutParams = webviewLayout.getLayoutParams();
            layoutParams.width = webviewWidth;
            layoutParams.height = webviewHeight;
            webviewLayout.setLayoutParams(layoutParams);
        }
    }
}
