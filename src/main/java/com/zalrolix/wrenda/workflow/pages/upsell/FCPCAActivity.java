/*
 * Shows a full-screen upsell page for the first SKU of the current upsell product and sends the
 * user on from there. onCreate reads the order id, payment method and MyDeals flag from the
 * intent. If there is no product or SKU, it goes straight to proceedToOrderConfirm. Otherwise it
 * loads the banner, badge and background artwork asynchronously, sizing each view in its load
 * callback, and styles the call-to-action and "no thanks" controls from the SKU's colours. Each
 * choice is tracked both in analytics and on the server through sendChoiceTracking.
 * proceedToOrderConfirm leaves upsell mode, then either finishes this page, opens MyDeals or opens
 * order confirmation.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.api.client.util.Base64;
import com.alnoro.freeprints.OrderManager;
import com.alnoro.freeprints.OrderManager.OrderInfo;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeValueHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellSkuManager.UpsellProduct;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellSkuManager.UpsellSku;
import com.zalrolix.wrenda.workflow.pages.upsell.mydeals.MyDealsNavigator;
import com.zalrolix.wrendait.R;

import java.util.LinkedList;

import org.json.JSONObject;

public class FCPCAActivity extends FBYActivity {

    /**
     * Defaults for the reference artwork size and banner offset; the static block below replaces
     * them by device type.
     */
    private static float designWidth = 750.0f;
    private static float designHeight = 1334.0f;
    private static float bannerTopOffset = 20.0f;

    // the design canvas size and banner offset depend on the device's aspect ratio
    static {
        // Runs once when the class loads and reads the device type from the last application
        // instance.
        if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.DeviceType.PAD_3x4) {
            designWidth = 1536.0f;
            designHeight = 2048.0f;
            bannerTopOffset = 0.0f;
        } else if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.DeviceType.PHONE_1x2) {
            designWidth = 1440.0f;
            designHeight = 2960.0f;
            bannerTopOffset = 52.0f;
        }
    }

    protected String orderId;
    protected ProductCheckoutManager.PAYMENTMETHOD paymentMethod;
    private ImageView fullScreenImage;
    private ImageView navigationImage;
    private ImageView badgeImage;
    private String noThanksColor;
    private String externalUrl;
    private String snipeUrl;
    private String ctaButtonColor;
    private String ctaTextColor;
    private boolean fromMyDeals;
    protected ProductCheckoutManager.PRODUCT product = ProductCheckoutManager.PRODUCT.UPSELL_FC;
    protected ProductCheckoutManager.CHECKOUT checkout = ProductCheckoutManager.CHECKOUT.UPSELL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three extras are optional; missing ones leave the fields at false or null.
        if (getIntent() != null) {
            fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
            orderId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
            paymentMethod = (ProductCheckoutManager.PAYMENTMETHOD)getIntent().getSerializableExtra("PayMethod");
        }

        setContentView(R.layout.pb_activity_upsell_fc_pca);

        final UpsellProduct upsellProduct = UpsellManager.getInstance().getProductInfo();
        if (upsellProduct == null) {
            this.proceedToOrderConfirm(true);
            return;
        }
        // Only the first SKU is used; an empty list is treated like a missing SKU.
        UpsellSku upsellSku =  upsellProduct.getSkus().isEmpty() ? null : upsellProduct.getSkus().get(0);
        if (upsellSku == null){
            this.proceedToOrderConfirm(true);
            return;
        }

        ctaButtonColor = upsellSku.getWelcomeCTAButtonColor();
        ctaTextColor = upsellSku.getWelcomeCTAButtonTextColor();
        noThanksColor = upsellSku.getNoThanksColor();
        externalUrl = upsellSku.getExternalUrl();
        snipeUrl = upsellSku.getSnipeUrl();
        // Every "%@" placeholder in the URL is replaced with the Base64 form of the account
        // email's bytes; the URL stays unchanged if it has no placeholder or there is no email.
        if (!TextUtils.isEmpty(externalUrl) && externalUrl.contains("%@") && !TextUtils.isEmpty(Account.getEmail())) {
            externalUrl = externalUrl.replace("%@", Base64.encodeBase64String(Account.getEmail().getBytes()));
        }

        this.fullScreenImage = (ImageView)this.findViewById(R.id.image_full_screen);
        this.navigationImage = (ImageView)this.findViewById(R.id.image_navigation);
        this.badgeImage = (ImageView)this.findViewById(R.id.image_badge);

        // The badge stays invisible unless a snipe image URL is present and its image finishes
        // loading.
        this.badgeImage.setVisibility(View.INVISIBLE);
        if(!TextUtils.isEmpty(this.snipeUrl)) {
            ImageCacheManager.getInstance().loadImage(snipeUrl, badgeImage, new ImageCacheManager.ImageLoadListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)badgeImage.getLayoutParams();
                    // Setting the same params object again causes the view to lay out again.
                    badgeImage.setLayoutParams(relativeParams);
                    badgeImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    badgeImage.setVisibility(View.VISIBLE);
                }
            });

        }


        final SizeF screenSize = AppUtils.getRealScreenSize();

        // Reads the product from the manager again rather than using upsellProduct.
        String imageUrl = UpsellManager.getInstance().getProductInfo().getBannerUrl();
        ImageCacheManager.getInstance().loadImage(imageUrl, this.navigationImage, new ImageCacheManager.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)navigationImage.getLayoutParams();

                if(upsellProduct.useSmartTopmargin()) {
                    relativeParams.topMargin = upsellProduct.getBannerTopMargin();
                } else {
                    // The offset scales with screen height against the design height; for example,
                    // a 2000 px screen with the default 20/1334 gives 2000*20/1334 ≈ 29.98, which
                    // the int cast truncates to 29.
                    relativeParams.topMargin = (int)(screenSize.height * bannerTopOffset / designHeight);
                }

                if (loadedImage != null) {
                    relativeParams.width = (int) screenSize.width;
                    // Keeps the banner's aspect ratio at full screen width, using integer
                    // division; for example, a 750x300 image on a 1080 px wide screen gets a
                    // height of 1080*300/750 = 432.
                    relativeParams.height = relativeParams.width * loadedImage.getHeight() / loadedImage.getWidth();
                }

                navigationImage.setLayoutParams(relativeParams);
                navigationImage.setScaleType(ImageView.ScaleType.FIT_XY);

            }
        });

        // Requests the frame artwork at the design size for the current device type.
        ImageCacheManager.getInstance().loadImage(upsellSku.getFramePUrl(), new com.nostra13.universalimageloader.core.assist.ImageSize((int)designWidth, (int)designHeight), this.fullScreenImage, -1, new ImageCacheManager.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null && loadedImage.getWidth() > 0 && loadedImage.getHeight() > 0) {
                    // Centre-crop scaling, using the larger ratio so the image covers the screen.
                    // For example, a 750x1334 image on a 1080x1920 screen gives max(1.44, 1.4393)
                    // = 1.44, a scaled height of 1920.96 and hSpace = -0.48, with wSpace 0.
                    float scaleValue = Math.max(screenSize.width / loadedImage.getWidth(), screenSize.height / loadedImage.getHeight());

                    float wSpace = -(loadedImage.getWidth() * scaleValue - screenSize.width) / 2;
                    float hSpace = -(loadedImage.getHeight() * scaleValue - screenSize.height) / 2;

                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleValue, scaleValue);
                    matrix.postTranslate(wSpace, hSpace);
                    fullScreenImage.setImageBitmap(loadedImage);
                    fullScreenImage.setScaleType(ImageView.ScaleType.MATRIX);
                    fullScreenImage.setImageMatrix(matrix);
                }
            }
        });


        Button personalizeBtn = (Button)this.findViewById(R.id.button_personalize);
        personalizeBtn.setVisibility(View.VISIBLE);
        // Custom colours are applied only when the SKU provides them; otherwise the layout's
        // styling remains.
        if (!TextUtils.isEmpty(ctaButtonColor)){
            ViewCompat.setBackgroundTintList(personalizeBtn, ColorStateList.valueOf(CommonUtils.colorWithHexString(ctaButtonColor)));
        }
        if (!TextUtils.isEmpty(ctaTextColor)){
            personalizeBtn.setTextColor(ColorStateList.valueOf((CommonUtils.colorWithHexString(ctaTextColor))));
        }

        if (!TextUtils.isEmpty(upsellSku.getButtonName())){
            personalizeBtn.setText(upsellSku.getButtonName());
        }

        personalizeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AmplitudeValueHelper.PCAGetOurNewFreeAppButtonTapped();
                sendChoiceTracking("VIEWINSTORE");
                // Navigation away from this page is started before the external link opens;
                // FLAG_ACTIVITY_NEW_TASK lets that link open in its own task.
                proceedToOrderConfirm(false);
                // When the SKU has no external URL, the link from developer preferences is used.
                if (TextUtils.isEmpty(externalUrl)){
                    externalUrl = DeveloperPreferences.getFCLink();
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try{
                    startActivity(intent);
                }catch(ActivityNotFoundException e){
                    Logger.error(StartActivity.class.getSimpleName(), "openweb--->no " + "Snapbox" + " web found!");
                }

            }
        });

        TextView nothanks = (TextView)this.findViewById(R.id.txt_nothanks);
        nothanks.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        nothanks.getPaint().setAntiAlias(true);

        if (!TextUtils.isEmpty(noThanksColor)) {
            try {
                nothanks.setTextColor(CommonUtils.colorWithHexString(noThanksColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        nothanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AmplitudeValueHelper.PCANoThanksButtonTapped();
                // When opened from MyDeals, declining hides the MyDeals banner and simply closes
                // this page, with no NOTHANKS tracking or order-confirm step.
                if (fromMyDeals){
                    UpsellManager.getInstance().setShowMyDealsBanner(false);
                    finish();
                }else {
                    sendChoiceTracking("NOTHANKS");
                    proceedToOrderConfirm(true);
                }
            }
        });


        // Sent only when onCreate gets this far, not after an early exit for a missing product or
        // SKU.
        this.sendChoiceTracking("SEEN");

    }

    @Override
    protected void onStart() {
        super.onStart();
        UpsellProduct upsellProduct = UpsellManager.getInstance().getProductInfo();
        if (upsellProduct != null) {

            // Repeats the first-SKU lookup, so the display event is reported on each start, but
            // only when a SKU exists.
            UpsellSku upsellSku = upsellProduct.getSkus().isEmpty() ? null : upsellProduct.getSkus().get(0);
            if (upsellSku!=null){
                AmplitudeValueHelper.PCADisplayed("FP Cards", upsellSku.getKey());
            }
        }
    }

    /**
     * Back presses are ignored, so the page can be left only through its two buttons.
     */
    @Override
    public void onBackPressed(){

    }

    @Override
    protected void onStop() {
        super.onStop();
        AmplitudeValueHelper.PCAHidden();
    }

    private void proceedToOrderConfirm(boolean fromNoThanks) {
        try {
            // Leaves upsell mode before navigating. An empty order list then only finishes this
            // page.
            UpsellManager.getInstance().leaveUpsellModeAndNotifyServer(null);

            String shippingMethod = OrderManager.getInstance().getShippingMethod();
            LinkedList<OrderInfo> orderList = OrderManager.getInstance().getOrderInfoList();
            if ((orderList == null)||(orderList.size() <= 0)) {
                finish();
                return;
            }

            if (MyDealsHelper.getInstance().hasMyDealsData()) {
                // When MyDeals data exists, it takes priority over the order confirmation page.
                MyDealsNavigator.getInstance().gotoMyDeals(this);
                return;
            }

            // GOTO ORDER_CONFIRM Page
            OrderInfo orderInfo = orderList.get(0);
            // Only the first order in the list is passed to the confirmation page.
            Intent intent = new Intent(this, OrderConfirmActivity.class);

            intent.putExtra("orderInfo", orderInfo.getResult());
            intent.putExtra("OrderSummary", orderInfo.getOrderinfo());
            intent.putExtra("ShippingMethod", shippingMethod);
            intent.putExtra("PayMethod", orderInfo.getPaymethod());

            // CLEAR_TOP removes activities above an existing OrderConfirmActivity in the back
            // stack instead of stacking another one on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            this.startActivity(intent);
            this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

        } catch (Exception e) {
            // Any failure during navigation is printed and reported through PhotoBookLogger,
            // leaving this page open.
            e.printStackTrace();
            PhotoBookLogger.sendExceptionToGA(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.trackEnterScreen("pcu");
        CommonUtils.hideStatusBar(this);
    }

    /**
     * Records a choice ("SEEN", "VIEWINSTORE" or "NOTHANKS") as an analytics event with value 1
     * and reports it to the server as an "fc" choice; the server response is only logged.
     */
    private void sendChoiceTracking(String choice){
        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "FC-PCA_ACTION", "CHOICE", choice, (long)1, false);
        PhotoBookAPI.getsInstance().trackingPCUChoice("fc", choice, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                // Success counts only when the response has a true "result" field; a null response
                // is logged as a failure.
                if (response != null && response.optBoolean("result")){
                    Logger.debug("UPDATE_CUSTOM_TYPE", "SUCCESS");
                }else {
                    Logger.debug("UPDATE_CUSTOM_TYPE","FAILED");
                }
            }

            @Override
            public void onFailed(JSONObject error) {
                Logger.debug("UPDATE_CUSTOM_TYPE","FAILED");
            }
        });
    }

    @Override
    protected void release() {

    }
}
