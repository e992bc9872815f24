/*
 * Shows a promotion page in a WebView inside a dialog whose frame is sized to a 280 x 390 dp
 * aspect ratio that fits the screen. A subclass supplies the address through getUrl, and known
 * promo addresses are swapped for bundled asset pages before loading. Every link the page opens is
 * intercepted. App deep links, the Instagram login jump and the exit link call subclass hooks or
 * close the dialog. Social-book links start photo selection, and any other link opens in an
 * external app. Closes triggered by links and taps on links are reported as analytics events
 * through PhotoBookAPI.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.TLSCompatibleWebViewClient;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrendait.R;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Subclasses may override the three empty hooks; the social-book links need the dialog to be built
 * with a FragmentActivity context.
 */
public abstract class PromoOverlayDialog extends Dialog {

    private Context context;
    private WebView webView;
    private ViewGroup contentLayout;
    private ImageView closeButton;
    /**
     * Read once in onCreate; when true, the first touch on the web page dismisses the dialog.
     */
    private boolean dismissOnTouch;

    public PromoOverlayDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_promo_overlay);

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        float wPx = 12 * dm.density;
        int height =dm.heightPixels;
        float hPx = 12 * dm.density;

        contentLayout = (ViewGroup)findViewById(R.id.content_layout);
        webView = (WebView)findViewById(R.id.fragment_webview_web);
        closeButton = (ImageView)findViewById(R.id.image_close);
        // Must run after the three findViewById calls, because applyLayoutSize writes layout
        // params on contentLayout and webView.
        adjustLayoutSize();
        webView.getSettings().setJavaScriptEnabled(true);
        // A page loaded over HTTPS may not load HTTP subresources.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Links are routed by their prefix or content, and the order of the checks matters because
        // several patterns overlap.
        webView.setWebViewClient(new TLSCompatibleWebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if ((url.startsWith("wrenda://") || url.startsWith("wrendaapp://")|| url.startsWith("wrendaapp://")) && !url.startsWith("wrenda://open?jump=social_book")) {
                    onDeepLink(url);
                    trackClose(url);
                    dismiss();
                }else if (url.startsWith("wrenda://open?jump=social_book")){
                    // The dialog stays open here. The photo picker starts for Instagram when the
                    // URL contains "instagram" and for Facebook otherwise, and the cast needs the
                    // context to be a FragmentActivity.
                    if (context != null){
                        if (url.contains("instagram"))
                            HomeFragment.startSelectPhotoForSocialBook((FragmentActivity) context,Source.Instagram);
                        else
                            HomeFragment.startSelectPhotoForSocialBook((FragmentActivity) context,Source.Facebook);
                    }
                } else if (url.endsWith("jump=login_instagram")) {
                    onShowInstagramLogin();
                    trackClose(url);
                    dismiss();
                } else if(url.equalsIgnoreCase("freeprintsapp://exit")){
                    trackClose(url);
                    dismiss();
                } else {
                    if (context != null) {
                        // URLs with auto_redirect=1 are dropped: nothing is opened and the dialog
                        // stays, while the true return still stops the WebView from loading them.
                        if (!url.contains("auto_redirect=1")) {
                            try {
                                // Any other URL goes to whichever app handles ACTION_VIEW. The tap
                                // is tracked only after startActivity returns, and the dialog
                                // closes unless the URL carries auto_close=0.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                context.startActivity(intent);
                                trackOverLayInfo("tap", url);
                                if (!url.contains("auto_close=0")){
                                //在这里要加关闭
                                    trackClose(url);
                                    dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Logger.e(PromoOverlayDialog.class.getSimpleName(), "shouldOverrideUrlLoading--->mContext!");
                    }
                }
                // The WebView itself never follows a link; each one is handled or ignored above.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        if (dismissOnTouch) {
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    dismiss();
                    return false;
                }
            });
        }
        // The close button calls the subclass hook before dismissing; unlike closes from links, it
        // sends no close_po_by_hyperlink event.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
                dismiss();
            }
        });
        // Loaded last, so the client set above already intercepts the first link.
        webView.loadUrl(localizeUrl());
    }

    protected abstract String getUrl();

    /**
     * Lower-cases the subclass URL and compares it against a fixed list of promo page addresses. A
     * prefix match swaps in the matching HTML file from the app's assets, so a query string after
     * the address still matches. A null, empty or unlisted URL is returned unchanged.
     */
    private String localizeUrl() {
        String fileUrl = getUrl();
        if (!TextUtils.isEmpty(fileUrl)) {//us.html
            if (fileUrl.toLowerCase().startsWith("https://www.shop-us.example/promos/FPPB/FREEBK57H_US_NEW.html".toLowerCase())) {
                fileUrl = "file:///android_asset/local_po_us.html";
            } else if (fileUrl.toLowerCase().startsWith("https://www.shop-uk.example/promos/FPPB/FREEBK57H_UK_NEW.html".toLowerCase())) {//uk.html
                fileUrl = "file:///android_asset/local_po_uk.html";
            } else if (fileUrl.toLowerCase().startsWith("https://www.shop-ie.example/promos/FPPB/smallhardIE.html".toLowerCase())) {//ie.html
                fileUrl = "file:///android_asset/local_po_ie.html";
            } else if (fileUrl.toLowerCase().startsWith("https://www.shop-nl.example/promos/FPPB/smallhardNL.html".toLowerCase())) {//NL.html
                fileUrl = "file:///android_asset/local_po_nl.html";
            } else if (fileUrl.toLowerCase().startsWith("https://www.shop-it.example/promos/FPPB/smallhardIT.html".toLowerCase())) {//IT.html
                fileUrl = "file:///android_asset/local_po_it.html";
            } else if (fileUrl.toLowerCase().startsWith("https://www.shop-fr.example/promos/FPPB/smallhardFR.html".toLowerCase())) {//FR.html
                fileUrl = "file:///android_asset/local_po_fr.html";
            } else if (fileUrl.toLowerCase().startsWith("https://www.shop-es.example/promos/FPPB/smallhardES.html".toLowerCase())) {//ES.html
                fileUrl = "file:///android_asset/local_po_es.html";
            } else if (fileUrl.toLowerCase().startsWith("https://www.shop-de.example/promos/FPPB/smallhardDE.html".toLowerCase())) {//DE.html
                fileUrl = "file:///android_asset/local_po_de.html";
            } else if (fileUrl.toLowerCase().startsWith("https://www.shop-nl.example/promos/FPPB/smallhardAT.html".toLowerCase())) {//AT.html
                fileUrl = "file:///android_asset/local_po_at.html";
            } else if (fileUrl.toLowerCase().startsWith("https://www.shop-pl.example/promos/FPPB/smallhardPL.html".toLowerCase())) {//PL.html
                fileUrl = "file:///android_asset/local_po_pl.html";
            }
        }

        return fileUrl;
    }

    protected void onDeepLink(String deepLink) {
    }

    protected void onShowInstagramLogin() {
    }

    protected void onCloseClicked() {
    }

    /**
     * Fits the web frame to a 280 x 390 dp aspect ratio inside the screen. On a 1080 x 1920 px
     * screen at density 2, the height/width ratio of 1.78 exceeds 390/280 ≈ 1.39, so width is the
     * limit. The frame is 1080 - 44 dp × 2 = 992 px wide and 992 × 390 / 280 ≈ 1381 px tall. The
     * outer layout adds 12 dp (24 px) on each side, giving 1040 x 1429.
     */
    public void adjustLayoutSize() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        float width = dm.widthPixels;
        float height = dm.heightPixels;
        float contentWidth = 280;
        float contentHeight = 390;
        float layout_margin = 12;
        float view_margin = 22;
        float marginX = 2 * view_margin;
        float marginY = 2 * layout_margin + 55;
        float rateI = height / width;
        float rate = contentHeight / contentWidth;

        float finalWidth, finalHeight;
        if (rateI > rate) {
            finalWidth = width - marginX * dm.density;
            finalHeight = finalWidth * contentHeight / contentWidth;
        } else {
            // On screens wider in ratio than the content, such as landscape, height is the limit,
            // and 2 × 12 + 55 dp is reserved vertically.
            finalHeight = height - marginY * dm.density;
            finalWidth = finalHeight * contentWidth / contentHeight;
        }

        // The int casts truncate, so each size is rounded down to whole pixels.
        applyLayoutSize((int) (finalWidth + layout_margin * 2 * dm.density),
                (int) (finalHeight + layout_margin * 2 * dm.density),
                (int) finalWidth, (int) finalHeight);
    }

    /**
     * The outer content layout gets the size including the margin; the WebView and its direct
     * parent both get the inner frame size.
     */
    private void applyLayoutSize(int contentWidth, int contentHeight, int frameWidth, int frameHeight) {
        ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
        params.width = contentWidth;
        params.height = contentHeight;
        contentLayout.setLayoutParams(params);
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) {
            params = parent.getLayoutParams();
            params.width = frameWidth;
            params.height = frameHeight;
            parent.setLayoutParams(params);
        }
        params = webView.getLayoutParams();
        params.width = frameWidth;
        params.height = frameHeight;
        webView.setLayoutParams(params);
    }

    private void trackClose(String url) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("first_launch", PurpleRainApp.getLastInstance().isFirstLaunch);
        // Seconds since app start are sent as a float, so 4500 ms becomes 4.5. The event is sent
        // with no response callback.
        properties.put("time_from_launch", (System.currentTimeMillis() - PurpleRainApp.appStartTime) / 1000.0f);
        properties.put("redirect_url", url);
        PhotoBookAPI.getsInstance().trackEventWithCustomTypes("close_po_by_hyperlink", properties, null);
    }

    /**
     * Static, so other code can report overlay actions. po_info falls back to an empty string when
     * the overlay manager has no raw info, and tap_link is left out when it is null or empty.
     */
    public static void trackOverLayInfo(String action, String tap_link) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("action", action);
        if (com.zalrolix.wrenda.utilities.networking.PromoOverlayManager.getInstance().getPromoRawInfo() != null) {
            properties.put("po_info", com.zalrolix.wrenda.utilities.networking.PromoOverlayManager.getInstance().getPromoRawInfo());
        }else {
            properties.put("po_info","");
        }
        if (!TextUtils.isEmpty(tap_link)) {
            properties.put("tap_link", tap_link);
        }
        PhotoBookAPI.getsInstance().trackEventWithCustomTypes("promo_overlay", properties, new FreePrintsApi.ResponseCallback() {

            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onFailed(JSONObject error) {
            }
        });
    }
}
