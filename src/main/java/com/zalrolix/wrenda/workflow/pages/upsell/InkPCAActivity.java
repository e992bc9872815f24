/*
 * Shows a full-screen upsell offer built from the first SKU of the upsell manager's current
 * product. The page has a banner sized to the screen width, a background image cropped to fill the
 * screen, a call-to-action button and an underlined "no thanks" link. onCreate reads entry data
 * from the intent, loads both images asynchronously and reports a "SEEN" choice; each control
 * reports its own choice through sendInkChoice before leaving. exitUpsell ends upsell mode and
 * then opens the deals screen, opens order confirmation for the first stored order, or just
 * finishes. Back is ignored, so the page is left through its two controls.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.google.api.client.util.Base64;
import com.alnoro.freeprints.OrderManager;
import com.alnoro.freeprints.OrderManager.OrderInfo;
import com.alnoro.freeprints.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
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

public class InkPCAActivity extends FBYActivity {
    /**
     * Reference design size in pixels that the requested image size and the banner offset are
     * scaled against; the static block replaces these defaults for the PAD_3x4 and PHONE_1x2
     * screen types.
     */
    private static float targetWidth = 750f;
    private static float targetHeight = 1334f;
    /**
     * Banner top margin in reference pixels, turned into real pixels as screenHeight * offset /
     * targetHeight; with the defaults, a 1920-pixel-tall screen gives 1920*20/1334 = 28.78, cast
     * to 28.
     */
    private static float bannerTopOffset = 20;
    static {
        // Runs once when the class loads, using the last app instance, so these values are fixed
        // for the life of the process.
        if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4){
            targetWidth = 1536;
            targetHeight = 2048;
            bannerTopOffset = 0;
        }else if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PHONE_1x2){
            targetWidth = 1440;
            targetHeight = 2960;
            bannerTopOffset = 52;
        }
    }
    private ImageView fullScreenImage;
    private ImageView navigationImage;
    private DisplayImageOptions cachedImageOptions;
    private DisplayImageOptions uncachedImageOptions;

    protected String orderId;
    protected ProductCheckoutManager.PAYMENTMETHOD payMethod;
    protected ProductCheckoutManager.PRODUCT product = ProductCheckoutManager.PRODUCT.UPSELL_INK;
    protected ProductCheckoutManager.CHECKOUT checkout = ProductCheckoutManager.CHECKOUT.UPSELL;


    /**
     * True when opened from the deals screen; it changes what the "no thanks" link does.
     */
    private boolean fromMyDeals;
    private String welcomeCtaColor;
    private String noThanksColor;

    /**
     * URL opened by the call-to-action; it may carry a "%@" placeholder, and the click handler
     * falls back to a localized store link when it is empty.
     */
    private String externalUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When extras are absent the defaults apply: fromMyDeals stays false and orderId and
        // payMethod stay null.
        if (getIntent() != null) {
            fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
            orderId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
            payMethod = (ProductCheckoutManager.PAYMENTMETHOD) getIntent().getSerializableExtra("PayMethod");
        }
        setContentView(R.layout.activity_upsell_ink_pca);


        // Without product info or its first SKU the page has nothing to show, so it leaves through
        // exitUpsell and skips the rest of setup.
        final UpsellSkuManager.UpsellProduct productInfo = UpsellManager.getInstance().getProductInfo();
        if ( productInfo == null ){
            exitUpsell(true);
            return;
        }

        final UpsellSkuManager.UpsellSku upsellSku = productInfo.getSkus().get(0);//Default we only have 1 ink product.
        if ( upsellSku == null ){
            exitUpsell(true);
            return;
        }

        welcomeCtaColor = upsellSku.getWelcomeCTAButtonColor();
        noThanksColor = upsellSku.getNoThanksColor();

        externalUrl = upsellSku.getExternalUrl();
        // Every "%@" becomes the Base64 of the email's bytes in the platform default charset; with
        // no email the placeholder is left in the URL.
        if (!TextUtils.isEmpty(externalUrl) && externalUrl.contains("%@")) {
            String account = Account.getEmail();
            if (!TextUtils.isEmpty(account)) {
                externalUrl = externalUrl.replace("%@", Base64.encodeBase64String(account.getBytes()));
            }
        }

        fullScreenImage = (ImageView) findViewById(R.id.image_full_screen);
        navigationImage = (ImageView) findViewById(R.id.image_navigation);


        final SizeF screenSize = AppUtils.getRealScreenSize();

        // Load small banner image and fit width to screen width
        ImageCacheManager.getInstance().loadImage(UpsellManager.getInstance().getProductInfo().getBannerUrl(), navigationImage, new ImageCacheManager.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap bitmap) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams )navigationImage.getLayoutParams();
                if (productInfo.useSmartTopmargin()){
                    params.topMargin = productInfo.getBannerTopMargin();
                }else {
                    params.topMargin = (int) (screenSize.height * bannerTopOffset / targetHeight);
                }
                if ( bitmap != null ) {
                    params.width = (int) screenSize.width;
                    params.height = params.width * bitmap.getHeight() / bitmap.getWidth();
                }
                navigationImage.setLayoutParams(params);
                navigationImage.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        });
        // Load full screen image, scale it to fill the screen and center it
        ImageCacheManager.getInstance().loadImage(upsellSku.getFramePUrl(), new ImageSize((int) targetWidth, (int) targetHeight), fullScreenImage, -1, new ImageCacheManager.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap bitmap) {
                // Takes the larger scale factor so both sides cover the screen, then shifts by
                // minus half the overflow; a 750x1334 bitmap on 1080x1920 gives scales 1.44 and
                // 1.439, so scale 1.44, dx 0 and dy = -(1920.96-1920)/2 = -0.48.
                if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                    float scaleWidth = screenSize.width / bitmap.getWidth();
                    float scaleHeight = screenSize.height / bitmap.getHeight();
                    float scale = (scaleWidth > scaleHeight) ? scaleWidth : scaleHeight;

                    float dx = -(bitmap.getWidth() * scale - screenSize.width) / 2;
                    float dy = -(bitmap.getHeight() * scale - screenSize.height) / 2;

                    // postTranslate runs after postScale, so dx and dy are in screen pixels of the
                    // scaled image.
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    matrix.postTranslate(dx, dy);

                    fullScreenImage.setImageBitmap(bitmap);
                    // The image matrix is applied only under the MATRIX scale type, so this must
                    // be set for the crop to take effect.
                    fullScreenImage.setScaleType(ImageView.ScaleType.MATRIX);
                    fullScreenImage.setImageMatrix(matrix);
                }
            }
        });

        Button btnPersonalize = (Button) findViewById(R.id.button_personalize);
        btnPersonalize.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(welcomeCtaColor)) {
            ViewCompat.setBackgroundTintList(btnPersonalize, ColorStateList.valueOf(CommonUtils.colorWithHexString(welcomeCtaColor)));
        }
        if (!TextUtils.isEmpty(upsellSku.getButtonName())) {
            btnPersonalize.setText(upsellSku.getButtonName());
        }

        btnPersonalize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmplitudeTracker.PCAGetOurNewFreeAppButtonTapped();

                // The choice is reported and upsell mode left before the URL opens, so the outcome
                // is recorded even if no app can open the link.
                sendInkChoice("VIEWINSTORE");

                exitUpsell(false);

                if (TextUtils.isEmpty(externalUrl)) {
                    externalUrl = CountryLocale.getString(R.string.LINK_INK_APP_STORE);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // When no app handles the URL, the error is only logged; the upsell has already
                // been exited.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.error(StartActivity.class.getSimpleName(), "openweb--->no FreePrints web found!");

                }
            }
        });

        //txt no_thanks.
        TextView mTextView = (TextView) findViewById(R.id.txt_nothanks);
        // setFlags replaces every paint flag with underline alone, so anti-aliasing has to be
        // switched back on afterwards.
        mTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mTextView.getPaint().setAntiAlias(true);

        if(!TextUtils.isEmpty(noThanksColor)){
            // Any exception from parsing the color is printed and the layout's color is kept.
            try {
            mTextView.setTextColor(CommonUtils.colorWithHexString(noThanksColor));
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // close the page.
        mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmplitudeTracker.PCANoThanksButtonTapped();
                // From the deals screen, this only hides the deals banner and closes; no choice is
                // sent and exitUpsell is not called.
                if (fromMyDeals == true) {
                    UpsellManager.getInstance().setShowMyDealsBanner(false);
                    finish();
                } else {
                    sendInkChoice("NOTHANKS");

                    exitUpsell(true);
                }

            }
        });

        // Selection
        originalMargins = upsellSku.getOriginalMargins();
        // One CustomPhotoView is added to the frame for each drawable rect, and rectCount is reset
        // to that rect count.
        originalDrawableRects = upsellSku.getOriginalDrawableRects();

        rectCount = originalDrawableRects.length;
        photoViews = new CustomPhotoView[rectCount];
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frame_layout);
        for (int i = 0; i < rectCount; i++) {
            photoViews[i] = new CustomPhotoView(this);
            frameLayout.addView(photoViews[i]);
        }

        // Move full screen image to front
        fullScreenImage.bringToFront();

        // Initialize image loading options
        cachedImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();
        // Differs from the cached set only in skipping the memory and disk caches and in using the
        // NONE_SAFE scale type instead of power-of-two subsampling.
        uncachedImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .imageScaleType(ImageScaleType.NONE_SAFE)
                .build();
        // Sent on every onCreate, so a recreated activity reports "SEEN" again.
        sendInkChoice("SEEN");
    }

    private void exitUpsell(boolean bNoThanks){
        try {
            // Upsell mode is left before any route is chosen, whatever the outcome below.
            UpsellManager.getInstance().leaveUpsellModeAndNotifyServer(null);
            String shipMethod = OrderManager.getInstance().getShippingMethod();
            LinkedList<OrderInfo> orderlist = OrderManager.getInstance().getOrderInfoList();
            // With no stored orders and no deals data there is nowhere to go, so the page just
            // finishes.
            if ((orderlist == null || orderlist.size() <= 0) && !MyDealsHelper.getInstance().hasMyDealsData()) {
                finish();
                return;
            }

            // Deals data takes precedence over order confirmation.
            if( MyDealsHelper.getInstance().hasMyDealsData() ){
                MyDealsNavigator.getInstance().gotoMyDeals(InkPCAActivity.this);
                return ;
            }

            // Only the first stored order is forwarded; CLEAR_TOP removes activities above an
            // existing OrderConfirmActivity in the task.
            OrderInfo info = orderlist.get(0);
            Intent intent = new Intent(this, OrderConfirmActivity.class);
            intent.putExtra("orderInfo", info.getResult());
            intent.putExtra("OrderSummary", info.getOrderinfo());
            intent.putExtra("ShippingMethod", shipMethod);
            intent.putExtra("PayMethod", info.getPaymethod());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } catch (Exception ex) {
            ex.printStackTrace();
            PhotoBookLogger.sendExceptionToGA(ex);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on each resume so the full-screen layout holds after returning to the page.
        CommonUtils.hideStatusBar(this);
    }

    @Override
    public void onBackPressed() {
        return; // Disable back button
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the display on each start, using the same first-SKU lookup as onCreate; this
        // pairs with the hidden report in onStop.
        final UpsellSkuManager.UpsellProduct productInfo = UpsellManager.getInstance().getProductInfo();
        if (productInfo != null) {
            final UpsellSkuManager.UpsellSku upsellSku = productInfo.getSkus().get(0);
            if (upsellSku != null) {
                AmplitudeTracker.PCADisplayed("Ink Cards",upsellSku.getKey());
            }
        }

    }

    @Override
    protected void release() {

    }
    @Override
    protected void onStop() {
        super.onStop();
        AmplitudeTracker.PCAHidden();
    }

    //Upsell actions.
    private void sendInkChoice(String choice){
        // Sends an analytics event and then a server update; the callbacks only log, so the caller
        // never waits and failures are not retried.
        TrackerHelper.sendEvent( PurpleRainApp.getLastInstance(), "INK-PCA_ACTION", "CHOICE",choice, 1L,false);
        PhotoBookAPI.getsInstance().updateINKPCUChoice(choice,new PhotoBookAPI.APICallBack(){
            @Override
            public void onSuccess(JSONObject result) {

                // optBoolean returns false for a missing key, so a response without "result"
                // counts as a failure.
                if ( result == null || !result.optBoolean("result")) {
                    Logger.debug("UPDATE_CUSTOM_TYPE", "FAILED");
                } else {
                    Logger.debug("UPDATE_CUSTOM_TYPE", "SUCCESS");
                }
            }

            @Override
            public void onFailed(JSONObject result) {
                Logger.debug("UPDATE_CUSTOM_TYPE", "FAILED");
            }
        });
    }

    private CustomPhotoView[] photoViews;
    /**
     * The default of 4 is replaced in onCreate by the number of rects from the SKU.
     */
    private int rectCount = 4;
    /**
     * Filled from the SKU in onCreate; both arrays stay null until then.
     */
    public Rect[] originalDrawableRects = null;
    public int[][] originalMargins = null;

}
