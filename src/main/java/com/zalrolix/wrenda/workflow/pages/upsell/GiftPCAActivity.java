/*
 * Shows a full-screen gift upsell panel built from the first SKU of the product that UpsellManager
 * holds. The panel has a cover image, an optional badge, a banner and a call-to-action button. The
 * banner is either a static image or a live banner filled from JSON. The button opens a web page,
 * possibly with the account email Base64-encoded into it, and leaves upsell mode through
 * proceedAfterUpsell, which moves on to My Deals or order confirmation. The "no thanks" link
 * either closes the page, when opened from My Deals, or also goes through proceedAfterUpsell.
 * trackChoice reports the initial view and each choice to an analytics tracker and to the server.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.api.client.util.Base64;
import com.alnoro.freeprints.OrderManager;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.views.LiveBannerView;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeValueHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.upsell.mydeals.MyDealsNavigator;
import com.zalrolix.wrendait.R;

import java.util.LinkedList;

import org.json.JSONObject;

public class GiftPCAActivity extends FBYActivity {

    private ImageView fullScreenImage;
    private ImageView navigationImage;
    private ImageView badgeImage;
    private String ctaButtonColor;
    private String externalUrl;
    private String noThanksColor;
    private String ctaButtonTextColor;
    private boolean fromMyDeals;
    /**
     * Checkout context for this page; only the defaults are set within this class, and subclasses
     * can reach these fields.
     */
    protected ProductCheckoutManager.CHECKOUT checkoutType = ProductCheckoutManager.CHECKOUT.UPSELL;
    protected ProductCheckoutManager.PRODUCT product = ProductCheckoutManager.PRODUCT.UPSELL_GIFT;
    protected String orderId;
    protected ProductCheckoutManager.PAYMENTMETHOD paymentMethod;
    private String snipeUrl;

    /**
     * Design canvas in pixels; it sets the decode size of the cover image and scales the banner
     * top margin. The static block below may overwrite these defaults.
     */
    private static float designWidth = 750;
    private static float designHeight = 1334;
    private static float bannerMarginBase = 20;

    static {
        // Runs once when the class loads, using the application instance that exists at that
        // moment. Screen types other than these two keep 750x1334 with a margin base of 20.
        if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4) {
            designWidth = 1536;
            designHeight = 2048;
            bannerMarginBase = 0;
        } else if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PHONE_1x2) {
            designWidth = 1440;
            designHeight = 2960;
            bannerMarginBase = 52;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three extras are optional: a missing flag means false, and a missing ID or pay
        // method leaves the field null.
        if (getIntent() != null) {
            fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
            orderId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
            paymentMethod = (ProductCheckoutManager.PAYMENTMETHOD) (getIntent().getSerializableExtra("PayMethod"));
        }
        setContentView(R.layout.layout_gift_pca);
        final UpsellSkuManager.UpsellProduct productInfo = UpsellManager.getInstance().getProductInfo();
        // With no product or no SKU the page cannot be drawn, so it leaves upsell mode at once and
        // skips all view setup and the SEEN tracking.
        if (productInfo == null) {
            proceedAfterUpsell(true);
            return;
        }
        // Only the first SKU drives this screen. An empty SKU list is treated like a missing SKU.
        UpsellSkuManager.UpsellSku skuItem = productInfo.getSkus().isEmpty() ? null : productInfo.getSkus().get(0);
        if (skuItem == null) {
            proceedAfterUpsell(true);
            return;
        }
        ctaButtonColor = skuItem.getWelcomeCTAButtonColor();
        ctaButtonTextColor = skuItem.getWelcomeCTAButtonTextColor();
        noThanksColor = skuItem.getNoThanksColor();
        externalUrl = skuItem.getExternalUrl();
        snipeUrl = skuItem.getSnipeUrl();
        // String.replace swaps every "%@" for the Base64 email, so "a?u=%@" becomes "a?u="
        // followed by the encoded bytes. getBytes uses the platform default charset, and nothing
        // is substituted when there is no email.
        if(!TextUtils.isEmpty(externalUrl) && externalUrl.contains("%@") && !TextUtils.isEmpty(Account.getEmail())){
            String email = Base64.encodeBase64String(Account.getEmail().getBytes());
            externalUrl = externalUrl.replace("%@", email);
        }

        fullScreenImage = (ImageView) findViewById(R.id.image_full_screen);
        navigationImage = (ImageView) findViewById(R.id.image_navigation);
        badgeImage = (ImageView) findViewById(R.id.image_badge);
        // The badge is made visible only inside the load listener. Until the image arrives, it
        // keeps whatever visibility the layout gives it.
        if(!TextUtils.isEmpty(snipeUrl)){
            ImageCacheManager.getInstance().loadImage(snipeUrl, badgeImage, new ImageCacheManager.ImageLoadListener() {
                @Override
                public void onLoadingCompleted(String imageUrl, View view, Bitmap loadedImage) {
                    RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)badgeImage.getLayoutParams();
                    badgeImage.setLayoutParams(rp);
                    badgeImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    badgeImage.setVisibility(View.VISIBLE);
                }
            });
        } else {
            badgeImage.setVisibility(View.GONE);
        }

        final SizeF screenSize = AppUtils.getRealScreenSize();
        String bannerUrl = UpsellManager.getInstance().getProductInfo().getBannerUrl();
        if(!TextUtils.isEmpty(bannerUrl)) {
            // Only a URL whose text ends in one of these extensions is treated as an image.
            // "x.png?v=2" does not qualify, so it is fetched as JSON content instead.
            if(bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(bannerUrl, navigationImage, (imageUrl, view, loadedImage) -> {
                    // The lambda runs after the image loads, so layoutBanner sizes the banner from
                    // the real bitmap dimensions.
                    layoutBanner(productInfo, screenSize, imageUrl, view, loadedImage);
                });
            } else {
                FreePrintsApi.getsInstance().getContentFromUrl(bannerUrl, new FreePrintsApi.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // A live banner replaces the static image only when the response holds a
                        // "value" object. Otherwise, and on failure, nothing is added and the
                        // static image view stays as it is.
                        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        LiveBannerView liveBannerView = new LiveBannerView(GiftPCAActivity.this);
                        if(response != null) {
                            JSONObject value = response.optJSONObject("value");
                            if(value != null) {
                                navigationImage.setVisibility(View.GONE);
                                liveBannerView.updateBannerTitle(value);
                                liveBannerView.setLayoutParams(rp);
                                ViewGroup navigationLayout = (ViewGroup)findViewById(R.id.banner_layout);
                                navigationLayout.addView(liveBannerView);
                            }
                        }
                    }

                    @Override
                    public void onFailed(JSONObject response) {

                    }
                });
            }
        }

        // The cover image is requested at the design size and then fitted to the real screen in
        // the listener.
        ImageCacheManager.getInstance().loadImage(skuItem.getFramePUrl(), new com.nostra13.universalimageloader.core.assist.ImageSize((int) designWidth, (int) designHeight), fullScreenImage, -1, new ImageCacheManager.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUrl, View view,
                                           Bitmap imageBmp) {
                // A bitmap with zero width or height would make the ratios infinite, so such a
                // result is ignored and the view stays empty.
                if (imageBmp != null && imageBmp.getWidth() > 0 && imageBmp.getHeight() > 0) {
                    float ratioW = screenSize.width / imageBmp.getWidth();
                    float ratioH = screenSize.height / imageBmp.getHeight();
                    // Taking the larger ratio makes the image cover the whole screen, and the
                    // overflow is split evenly between both sides. Example: a 1080x1920 screen
                    // with a 750x1334 bitmap gives ratioW 1.44 and ratioH about 1.4393, so scale
                    // is 1.44. The scaled height is 1920.96, which gives offsetY -0.48 and offsetX
                    // 0.
                    float scale = Math.max(ratioW, ratioH);
                    float offsetX = -(imageBmp.getWidth() * scale - screenSize.width) / 2;
                    float offsetY = -(imageBmp.getHeight() * scale - screenSize.height) / 2;

                    final Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    matrix.postTranslate(offsetX, offsetY);

                    fullScreenImage.setImageBitmap(imageBmp);
                    fullScreenImage.setScaleType(ImageView.ScaleType.MATRIX);
                    fullScreenImage.setImageMatrix(matrix);
                }
            }
        });

        Button personalizeButton = (Button) findViewById(R.id.button_personalize);
        personalizeButton.setVisibility(View.VISIBLE);
        // Each color and the button label override the layout defaults only when the SKU supplies
        // them.
        if (!TextUtils.isEmpty(ctaButtonColor)) {
            int buttonColor = CommonUtils.colorWithHexString(ctaButtonColor);
            ViewCompat.setBackgroundTintList(personalizeButton, ColorStateList.valueOf(buttonColor));
        }
        if (!TextUtils.isEmpty(ctaButtonTextColor)) {
            int textColor = CommonUtils.colorWithHexString(ctaButtonTextColor);
            personalizeButton.setTextColor(ColorStateList.valueOf(textColor));
        }
        if (!TextUtils.isEmpty(skuItem.getButtonName())) {
            personalizeButton.setText(skuItem.getButtonName());
        }

        // The tap is tracked, and upsell is left before the browser opens. NEW_TASK makes the web
        // page start in its own task, apart from the navigation that proceedAfterUpsell begins.
        personalizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmplitudeValueHelper.PCAGetOurNewFreeAppButtonTapped();
                trackChoice("VIEWINSTORE");
                proceedAfterUpsell(false);
                // An empty SKU URL falls back to the locale default. The email substitution above
                // does not apply to that fallback.
                if (TextUtils.isEmpty(externalUrl)) {
                    externalUrl = CountryLocale.getDefaultFGPCALinkClassifiedByLocale();
                }
                Uri uri = Uri.parse(externalUrl);
                Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(webIntent);
                } catch (ActivityNotFoundException ex) {
                    Logger.error(StartActivity.class.getSimpleName(), "openweb--->no FreePrints web found!");
                }
            }
        });

        TextView noThank = (TextView) findViewById(R.id.txt_nothanks);
        // setFlags replaces every paint flag with underline alone, so anti-aliasing has to be
        // turned back on in the next line.
        noThank.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThank.getPaint().setAntiAlias(true);
        if(!TextUtils.isEmpty(noThanksColor)){
            // Any exception while parsing the color is printed, and the text keeps the layout's
            // color.
            try {
                int color = CommonUtils.colorWithHexString(noThanksColor);
                noThank.setTextColor(color);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        noThank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmplitudeValueHelper.PCANoThanksButtonTapped();
                // When opened from My Deals, the page stops the My Deals banner and simply closes.
                // It sends no NOTHANKS event and does not go on to order confirmation.
                if (fromMyDeals) {
                    UpsellManager.getInstance().setShowMyDealsBanner(false);
                    finish();
                } else {
                    trackChoice("NOTHANKS");
                    proceedAfterUpsell(true);
                }
            }
        });
        // SEEN is sent each time onCreate gets past the early returns, so a recreated activity
        // reports it again.
        trackChoice("SEEN");
    }

    /**
     * Positions and sizes the static banner. The top margin comes either from the product or from
     * the design margin scaled to the screen height. Example: on a 1920-pixel-high screen with the
     * 20/1334 defaults, the margin is 1920*20/1334, which is about 28.8 and truncates to 28.
     */
    private void layoutBanner(UpsellSkuManager.UpsellProduct upsellProduct, SizeF screenSize, String imageUrl, View view, Bitmap loadedImage) {
        RelativeLayout.LayoutParams rp = null;
        rp = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
        if(upsellProduct.useSmartTopmargin()) {
            rp.topMargin = upsellProduct.getBannerTopMargin();
        }else{
            rp.topMargin = (int)(screenSize.height * bannerMarginBase / designHeight);
        }
        if (loadedImage != null) {
            // The height keeps the bitmap's aspect ratio through integer math. For example, a
            // 750x200 bitmap on a 1080-wide screen gives 1080*200/750 = 288. A null bitmap keeps
            // the layout's size.
            rp.width = (int) screenSize.width;
            rp.height = rp.width * loadedImage.getHeight() / loadedImage.getWidth();
        }
        navigationImage.setLayoutParams(rp);
        navigationImage.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // PCADisplayed here pairs with PCAHidden in onStop, so every return to the visible state
        // is reported again.
        UpsellSkuManager.UpsellProduct productInfo = UpsellManager.getInstance().getProductInfo();
        if (productInfo != null && !productInfo.getSkus().isEmpty()) {
            UpsellSkuManager.UpsellSku skuItem = productInfo.getSkus().get(0);
            if (skuItem != null) {
                AmplitudeValueHelper.PCADisplayed("FP Gifts", skuItem.getKey());
            }
         }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AmplitudeValueHelper.PCAHidden();
    }

    /**
     * Back is blocked, so the user must leave through the button or the "no thanks" link.
     */
    @Override
    public void onBackPressed() {
        // block back button
    }

    /**
     * Leaves upsell mode, then goes to My Deals when that data exists, or otherwise to order
     * confirmation for the first order. With no orders it only finishes this page. The movedOn
     * flag is not read here. All failures are caught and reported instead of crashing the screen.
     */
    private void proceedAfterUpsell(boolean movedOn) {
        try {
            // Upsell mode is left before any navigation, with no callback, so the page never waits
            // on the server notice.
            UpsellManager.getInstance().leaveUpsellModeAndNotifyServer(null);
            String shippingMethod = OrderManager.getInstance().getShippingMethod();
            LinkedList<OrderManager.OrderInfo> orderInfoList = OrderManager.getInstance().getOrderInfoList();
            if (orderInfoList != null && orderInfoList.size() > 0) {
                if (MyDealsHelper.getInstance().hasMyDealsData()) {
                    MyDealsNavigator.getInstance().gotoMyDeals(this);
                } else {
                    // Only the first order is shown. CLEAR_TOP brings back an existing
                    // confirmation screen and drops the activities above it.
                    OrderManager.OrderInfo orderInfo = orderInfoList.get(0);
                    Intent priInfoConfirmIntent = new Intent(GiftPCAActivity.this, OrderConfirmActivity.class);
                    priInfoConfirmIntent.putExtra("orderInfo", orderInfo.getResult());
                    priInfoConfirmIntent.putExtra("OrderSummary", orderInfo.getOrderinfo());
                    priInfoConfirmIntent.putExtra("ShippingMethod", shippingMethod);
                    priInfoConfirmIntent.putExtra("PayMethod", orderInfo.getPaymethod());
                    priInfoConfirmIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    priInfoConfirmIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(priInfoConfirmIntent);
                    GiftPCAActivity.this.overridePendingTransition(R.anim.slide_in_right,
                            R.anim.no_animation);
                }
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            PhotoBookLogger.sendExceptionToGA(e);
        }
    }

    @Override
    protected void release() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the screen view is counted each time the page returns to the
        // foreground, and the status bar is hidden again.
        trackEnterScreen("pcu");
        CommonUtils.hideStatusBar(this);
    }

    /**
     * The three known choices send a local tracker event. Any other string skips the tracker but
     * still goes to the server. The server's result is only logged and never changes the flow.
     */
    private void trackChoice(String choice) {
        switch (choice) {
            // clicked direct link
            case "VIEWINSTORE":
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "GIFT-PCA_ACTION",
                    "CHOICE", "ClickFPGiftPCAPcuAppstore", (long) 1, false);
                break;

            // clicked No Thanks link
            case "NOTHANKS":
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "GIFT-PCA_ACTION",
                        "CHOICE", "ClickFPGiftPCANoThanks", (long) 1, false);
                break;
            // seen the panel
            case "SEEN":
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "GIFT-PCA_ACTION",
                        "CHOICE", "SEEN", (long) 1, false);
                break;
            default:
        }

        // report the choice to the server
        PhotoBookAPI.getsInstance().trackingGiftPCAChoice("gift", choice, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                // A response counts as success only when it has a true "result" field; a null or
                // false response is logged as failed.
                if (response != null && response.optBoolean("result")) {
                    Logger.debug("UPDATE_CUSTOM_TYPE", "SUCCESS");
                } else {
                    Logger.debug("UPDATE_CUSTOM_TYPE", "FAILED");
                }
            }

            @Override
            public void onFailed(JSONObject response) {
                Logger.debug("UPDATE_CUSTOM_TYPE", "FAILED");
            }
        });
    }
}
