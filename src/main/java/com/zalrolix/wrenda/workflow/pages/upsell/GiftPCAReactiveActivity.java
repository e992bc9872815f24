/*
 * Shows a full-screen gift upsell page after an order: an animated GIF downloaded in the
 * background, a banner that is either an image or a live text banner built from JSON, a
 * call-to-action that opens an external link, and an underlined "no thanks" link. onCreate enters
 * upsell mode for the order, reads the first SKU of the current upsell product and sets up every
 * view from it. Exits go through leaveUpsell, which leaves upsell mode and opens My Deals or the
 * order confirmation page. The GIF is fetched on an io thread, cached in the app cache dir and
 * shown on the main thread; the subscription lives in disposables, which are cleared in onDestroy.
 * Each choice (seen, store, no thanks) is sent both to the event tracker and to the server.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import okio.BufferedSink;
import okio.Okio;

import com.google.api.client.util.Base64;
import com.alnoro.freeprints.OrderManager;
import com.alnoro.freeprints.OrderManager.OrderInfo;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.views.LiveBannerView;
import com.zalrolix.views.TextCapWordsButton;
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
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellSkuManager.UpsellProduct;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellSkuManager.UpsellSku;
import com.zalrolix.wrenda.workflow.pages.upsell.mydeals.MyDealsNavigator;
import com.zalrolix.wrendait.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GiftPCAReactiveActivity extends FBYActivity {



    /**
     * Read from the "PayMethod" extra; stays null when the extra is absent or there is no intent.
     */
    protected ProductCheckoutManager.PAYMENTMETHOD payMethod;

    /**
     * Taken from the "INTENT_PARAM_ORDER_ID" extra and handed to enterUpsellMode; may be null.
     */
    protected String orderId;

    protected ProductCheckoutManager.PRODUCT product = ProductCheckoutManager.PRODUCT.UPSELL_GIFT_GIF;

    protected ProductCheckoutManager.CHECKOUT checkout = ProductCheckoutManager.CHECKOUT.UPSELL;

    /**
     * Starts as the SKU's external URL with any "%@" replaced by the Base64 of the account email;
     * if empty when the CTA is tapped, the localized gift app store link is used instead.
     */
    private String externalUrl;

    private GifImageView fullScreenImage;

    private ImageView navigationImage;

    /**
     * Reference design size in pixels used to scale the banner's top offset proportionally; phones
     * default to 750x1334 unless the static block below picks a tablet or tall-phone design.
     */
    private static float designWidth = 750;

    private static float designHeight = 1334;

    /**
     * Banner top offset in design pixels; 0 on 3:4 tablets, so the banner sits at the top edge
     * there.
     */
    private static  float bannerTopRatio = 20;

    /**
     * When true, "no thanks" only hides the My Deals banner and closes this page, without tracking
     * or leaving upsell mode.
     */
    private boolean fromMyDeals;

    /**
     * Holds the GIF download subscription so it can be cleared in onDestroy, stopping showGif from
     * touching views of a destroyed activity.
     */
    private CompositeDisposable disposables = new CompositeDisposable();



    static {
        // Runs once when the class is loaded, so the design size is fixed per process; any device
        // type other than PAD_3x4 or PHONE_1x2 keeps the 750x1334 defaults.
        if(CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4) {
            designWidth = 1536;
            designHeight = 2048;
            bannerTopRatio = 0;
        }else if(CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PHONE_1x2){
            designWidth = 1440;
            designHeight = 2960;
            bannerTopRatio = 52;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before setContentView so the layout is inflated without the status bar taking space.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if(getIntent() != null){
            fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS",false);
            orderId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
            payMethod = (ProductCheckoutManager.PAYMENTMETHOD) getIntent().getSerializableExtra("PayMethod");
        }

        // Upsell mode is entered before the checks below, so each early exit calls leaveUpsell to
        // leave it again.
        UpsellManager.getInstance().enterUpsellMode(orderId);

        setContentView(R.layout.md_activity_reactive_gift_pca);

        fullScreenImage = findViewById(R.id.image_full_screen);

        navigationImage = findViewById(R.id.image_navigation);

        // Needs both views found above, since it edits their layout params.
        resizeViews();

        UpsellProduct upsellProduct = UpsellManager.getInstance().getProductInfo();
        if(upsellProduct == null){
            leaveUpsell(true);
            finish();
            return;
        }

        // Only the first SKU is used; an empty SKU list would throw here rather than take the null
        // branch.
        UpsellSku upsellSku = upsellProduct.getSkus().get(0);

        if(upsellSku == null){
            leaveUpsell(true);
            return ;
        }

        String welcomeCTABtnColor = upsellSku.getWelcomeCTAButtonColor();

        String noThanksColor = upsellSku.getNoThanksColor();

        externalUrl = upsellSku.getExternalUrl();

        // Starts the asynchronous GIF fetch; the image appears later, once the file is cached and
        // showGif runs on the main thread.
        downloadGif(upsellSku.getFramePUrl());


        if (!TextUtils.isEmpty(externalUrl)) {
            // String.replace swaps every "%@"; with no email the placeholder stays in the URL, and
            // getBytes uses the platform default charset.
            if (externalUrl.contains("%@")) {
                if (!TextUtils.isEmpty(Account.getEmail())) {


                    externalUrl = externalUrl.replace("%@",Base64.encodeBase64String(Account.getEmail().getBytes()));
                }

            }
        }

        // Real screen size, including any system bar area, used for the banner's width and
        // proportional margin.
        final SizeF frameSize = AppUtils.getRealScreenSize();
        String previewBannerUrl = UpsellManager.getInstance().getProductInfo().getBannerUrl();

        if (!TextUtils.isEmpty(previewBannerUrl)) {
            // The extension check is case-sensitive, so a URL ending in "JPG" or with a query
            // string goes to the JSON branch instead.
            if (previewBannerUrl.endsWith("jpg") || previewBannerUrl.endsWith("jpeg") || previewBannerUrl.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(previewBannerUrl, navigationImage, (url, imageView, bitmap) -> {

                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();

                    // The product may supply an absolute top margin; otherwise the margin scales
                    // with screen height.
                    if(upsellProduct.useSmartTopmargin()){
                        param.topMargin = upsellProduct.getBannerTopMargin();
                    }else {

                        // Example: on a default phone design (bannerTopRatio 20, designHeight
                        // 1334) with a 2400-pixel-tall screen, 2400 * 20 / 1334 = 35.98, truncated
                        // to 35.
                        param.topMargin = (int) (frameSize.height * bannerTopRatio / designHeight);

                    }

                    // Keeps the bitmap's aspect ratio at full screen width; e.g. a 750x200 bitmap
                    // on a 1080-wide screen gives 1080 * 200 / 750 = 288 using integer division.
                    if (bitmap != null) {
                        param.width = (int) (frameSize.width);
                        param.height = (param.width * bitmap.getHeight() / bitmap.getWidth());
                    }

                    navigationImage.setLayoutParams(param);
                    navigationImage.setScaleType(ImageView.ScaleType.FIT_XY);
                });
            } else {
                // Non-image banner URLs return JSON describing a live text banner
                FreePrintsApi.getsInstance().getContentFromUrl(previewBannerUrl, new FreePrintsApi.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);

                        LiveBannerView banner = new LiveBannerView(GiftPCAReactiveActivity.this);
                        // Only a response with a "value" object hides the image banner and adds
                        // the live banner; any other response leaves the banner area unchanged.
                        if (response != null) {
                            JSONObject result = response.optJSONObject("value");
                            if (result != null) {
                                navigationImage.setVisibility(View.GONE);
                                banner.updateBannerTitle(result);
                                banner.setLayoutParams(param);
                                ((ViewGroup) findViewById(R.id.banner_layout)).addView(banner);
                            }
                        }
                    }

                    @Override
                    public void onFailed(JSONObject error) {

                    }
                } );
            }
        }


        Button personalizeBtn = findViewById(R.id.button_personalize);

        // The cast requires the layout to use TextCapWordsButton for this id; capitalizing each
        // word is turned off for these three locales.
        if(CountryLocale.isNL() || CountryLocale.isBE() || CountryLocale.isFR()){
            ((TextCapWordsButton)personalizeBtn).setTextCapWords(false);
        }
        personalizeBtn.setVisibility(View.VISIBLE);


        // Tints the button background with the SKU's hex color; an empty color keeps the layout's
        // default tint.
        if (!TextUtils.isEmpty(welcomeCTABtnColor)) {
            ViewCompat.setBackgroundTintList(personalizeBtn, ColorStateList.valueOf( CommonUtils.colorWithHexString(welcomeCTABtnColor)));

        }
        if (!TextUtils.isEmpty(upsellSku.getButtonName())) {
            personalizeBtn.setText(upsellSku.getButtonName());
        }
        personalizeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmplitudeTracker.PCAGetOurNewFreeAppButtonTapped();
                trackChoice("VIEWINSTORE");
                // Leaves upsell mode and may start My Deals or order confirmation before the link
                // opens, so returning from the browser lands on that next page.
                leaveUpsell(false);
                if (TextUtils.isEmpty(externalUrl)) {
                    externalUrl = CountryLocale.getString(R.string.LINK_GIFT_APP_STORE);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
                // Needed because the link may open in another app's activity outside this task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // With no app able to handle the URL, the failure is only logged and the user
                // stays on the page.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.e(StartActivity.class.getSimpleName(), "openweb--->no FreePrints web found!");
                }
            }
        });

        TextView noThanksBtn = (TextView) findViewById(R.id.txt_nothanks);
        // setFlags replaces all paint flags with underline alone, which also clears anti-aliasing,
        // so the next line turns it back on.
        noThanksBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanksBtn.getPaint().setAntiAlias(true);
        if (!TextUtils.isEmpty(noThanksColor)) {
            // A color string that fails to parse is ignored and the layout's text color is kept.
            try {
                noThanksBtn.setTextColor(CommonUtils.colorWithHexString(noThanksColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        noThanksBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmplitudeTracker.PCANoThanksButtonTapped();
                if(fromMyDeals){
                    UpsellManager.getInstance().setShowMyDealsBanner(false);
                    finish();
                }else {
                    trackChoice("NOTHANKS");
                    leaveUpsell(true);
                }
            }
        });

        // Sent on every onCreate, including when the activity is recreated.
        trackChoice("SEEN");


    }





    /**
     * Downloads the GIF only when no cached file exists at the locale-specific path, then emits
     * that path. If the server returns no body, nothing is written but the path is still emitted,
     * and showGif's IOException handler covers the missing file. Errors go to an empty onError, so
     * a failed download just leaves the full-screen image blank.
     */
    private void downloadGif(final String url){


        final String cachePath = buildCachePath(url);
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {

                try {

                    File file = new File(cachePath);

                    if(!file.exists()){

                        ResponseBody  responseBody = PhotoBookAPI.getsInstance().downloadFileSync(url);
                        if(responseBody != null) {
                            // Writes the stream to a temporary file and moves it to the final path
                            // only once the whole body has been written.
                            File tmpFile = new File(cachePath + ".tmp");
                            BufferedSink bufferedSink = Okio.buffer(Okio.sink(new FileOutputStream(tmpFile)));
                            try {
                                bufferedSink.writeAll(responseBody.source());
                                bufferedSink.flush();
                            } finally {
                                bufferedSink.close();
                            }
                            // If the rename fails, the temp file is deleted and no cached file
                            // exists, so the next visit downloads again.
                            if (!tmpFile.renameTo(file)) {
                                tmpFile.delete();
                            }
                        }
                    }


                    e.onNext(cachePath);

                    e.onComplete();
                }catch (Exception ex){
                    ex.printStackTrace();
                    // Reaches the observer's empty onError; the page stays usable without the GIF.
                    e.onError(ex);
                }

            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registered right away so onDestroy can cancel delivery even while the
                        // download is still running.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(String s) {

                        // Runs on the main thread because of observeOn, which showGif needs to set
                        // the drawable.
                        showGif(s);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });


    }

    /**
     * Builds the cache file path from the locale string plus the last URL segment, e.g.
     * ".../promo/frame.gif" gives the locale string followed by "frame.gif" in the cache dir. A
     * URL without "/" uses its hashCode plus ".gif". URLs with the same final segment in one
     * locale share a cache file, and a null url throws here.
     */
    private String buildCachePath(String url){


        String fileName = "";

        if(url.lastIndexOf("/") != -1) {

            fileName = CountryLocale.getLocaleString() + url.substring(url.lastIndexOf("/") + 1);

        }else{

            fileName = CountryLocale.getLocaleString() + String.valueOf(url.hashCode()) +".gif";

        }

        return this.getCacheDir().getAbsolutePath() + File.separator + fileName;

    }


    /**
     * Decodes the cached file into a GifDrawable and shows it cropped to fill the view; a missing
     * or unreadable file is only logged.
     */
    private void showGif(String s){


        try {
            GifDrawable gifFromFile = new GifDrawable(new File(s));

            fullScreenImage.setImageDrawable(gifFromFile);

            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        } catch (IOException e) {

            e.printStackTrace();
        }

    }



    /**
     * Notifies the server that upsell mode ended, then navigates: nowhere if there is no order
     * info, to My Deals if it has data, else to order confirmation with the first order's result,
     * summary, shipping and pay method. It never finishes this activity itself. Any exception is
     * logged and reported to analytics instead of crashing the screen.
     */
    private void leaveUpsell(boolean success) {
        try {

            UpsellManager.getInstance().leaveUpsellModeAndNotifyServer(null);

            String shippingMethod = OrderManager.getInstance().getShippingMethod();
            LinkedList<OrderInfo> orderInfoList = OrderManager.getInstance().getOrderInfoList();
            if (orderInfoList == null || orderInfoList.size() <= 0) {
                return;
            }


            if(MyDealsHelper.getInstance().hasMyDealsData()) {
                MyDealsNavigator.getInstance().gotoMyDeals(this);
                return;
            }
            OrderInfo orderInfo = orderInfoList.get(0);
            Intent confirmOrderIntent = new Intent(this, OrderConfirmActivity.class);
            confirmOrderIntent.putExtra("orderInfo", orderInfo.getResult());
            confirmOrderIntent.putExtra("OrderSummary", orderInfo.getOrderinfo());
            confirmOrderIntent.putExtra("ShippingMethod", shippingMethod);
            confirmOrderIntent.putExtra("PayMethod", orderInfo.getPaymethod());

            // CLEAR_TOP brings back an existing confirmation page in the task instead of stacking
            // a new one.
            confirmOrderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            confirmOrderIntent.addCategory(Intent.CATEGORY_DEFAULT);

            startActivity(confirmOrderIntent);
            overridePendingTransition(R.anim.slide_in_right,
                    R.anim.no_animation);



        } catch (Exception e) {
            e.printStackTrace();
            PhotoBookLogger.sendExceptionToGA(e);
        }


    }

    /**
     * Sets the GIF view to the display width and gives the banner an initial proportional top
     * margin; the banner loader in onCreate overwrites that margin once its image arrives.
     */
    private void resizeViews(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        FrameLayout.LayoutParams param  = (FrameLayout.LayoutParams)fullScreenImage.getLayoutParams();
        param.width = metrics.widthPixels;
        fullScreenImage.setLayoutParams(param);


        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)navigationImage.getLayoutParams();

        // Uses the height held in the image's layout params, not the display height, so the result
        // depends on the value set in the layout.
        layoutParams.topMargin = (int)(( param.height * bannerTopRatio ) / designHeight);

        navigationImage.setLayoutParams(layoutParams);

    }



    @Override
    protected void onResume() {
        super.onResume();
        // Hides the status bar again each time the page returns to the foreground.
        CommonUtils.hideStatusBar(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reports the page as displayed on every start, paired with PCAHidden in onStop; it
        // repeats the first-SKU lookup from onCreate.
        UpsellProduct upsellProduct = UpsellManager.getInstance().getProductInfo();

        if(upsellProduct != null){
            UpsellSku upsellSku = upsellProduct.getSkus().get(0);
            if (upsellSku != null) {
                AmplitudeTracker.PCADisplayed("Gift Cards", upsellSku.getKey());
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        AmplitudeTracker.PCAHidden();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clear disposes the GIF subscription so a late download never calls showGif on this
        // destroyed activity.
        this.disposables.clear();
    }

    @Override
    protected void release() {

    }

    /**
     * Back is swallowed without calling super, so the page can be left only through the CTA or the
     * no thanks link.
     */
    @Override
    public void onBackPressed() {

    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            // Re-applied on every focus gain so the immersive full-screen mode returns after
            // dialogs or the notification shade take focus.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    /**
     * Sends a fixed event label for each known choice, then reports the choice to the server. An
     * unknown choice sends no local event but is still posted to the server.
     */
    private  void trackChoice(String choice){
        switch (choice){
            case "NOTHANKS":
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),
                        "GIFT-PCA_ACTION",
                        "CHOICE",
                        "ClickFPGiftPCANoThanks",
                        Long.valueOf(1), false);
                break;
            case "VIEWINSTORE":
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),
                        "GIFT-PCA_ACTION",
                        "CHOICE",
                        "ClickFPGiftPCAPcuAppstore",
                        Long.valueOf(1), false);

                break;

            case "SEEN":
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),
                        "GIFT-PCA_ACTION",
                        "CHOICE",
                        "SEEN",
                        Long.valueOf(1), false);
                break;
        }

        PhotoBookAPI.getsInstance().trackingGiftPCAChoice("gift", choice, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject result) {


                // Treated as success only when the response holds a true "result"; the outcome is
                // only logged.
                boolean success = false;
                if (result != null) {
                    success = result.optBoolean("result");

                }
                if (success) {
                    Logger.d("UPDATE_CUSTOM_TYPE", "SUCCESS");
                } else {
                    Logger.d("UPDATE_CUSTOM_TYPE", "FAILED");
                }
            }

            @Override
            public void onFailed(JSONObject error) {
                Logger.d("UPDATE_CUSTOM_TYPE", "FAILED");
            }
        } );
    }


}
