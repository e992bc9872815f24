/*
 * Shows the photo-book upsell screen: a full-screen frame image, an optional call-to-action
 * button, a no-thanks link, and a banner that is either a static image or a live banner built from
 * JSON. onCreate reads the first SKU of the current product, starts the banner and frame loads,
 * and wires the actions. The banner and frame callbacks set the inherited pcaShown and busy flags.
 * PAINTED is posted once both flags are set while the screen is resumed, either from the later
 * callback or from onResume.
 */
package com.zalrolix.screens.mydeals.upsell.product.pca;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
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

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.app.R;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.upsell.base.MDBasePCUActivity;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.views.LiveBannerView;

import org.json.JSONObject;

public class MDPhotoBookPCAActivity extends MDBasePCUActivity {

    private ImageView fullScreenImage, bannerImage;
    /**
     * True only when the SKU's show-button value is exactly 1. Otherwise the CTA is hidden and
     * never gets a click listener.
     */
    private boolean showButton;
    private String ctaButtonColor, noThanksColor, externalUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.md_activity_upsell_pca);

        MyDealsProductFactory.Product productInfo = MyDealsUpsellManager.getInstance().getProductInfo();
        if (productInfo == null) {
            goNext(true);
            return;
        }
        final MyDealsProductFactory.Sku skuInfo = productInfo.getSkus().get(0);
        if (skuInfo == null) {
            goNext(true);
            return;
        }

        showButton = (skuInfo.getShowButton() == 1);
        ctaButtonColor = skuInfo.getWelcomeCTAButtonColor();
        noThanksColor = skuInfo.getNoThanksColor();
        externalUrl = skuInfo.getExternalUrl();

        fullScreenImage = (ImageView) findViewById(R.id.image_full_screen);
        bannerImage = (ImageView) findViewById(R.id.image_navigation);
        // On 3:4 tablets the banner sits 80 dp lower. The params object is changed in place before
        // the first layout.
        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.DeviceType.PAD_3x4) {
            RelativeLayout.LayoutParams bannerImageLlp = (RelativeLayout.LayoutParams) bannerImage.getLayoutParams();
            bannerImageLlp.topMargin = CommonUtils.dipToPixels(this, 80);
        }

        String bannerPath = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
        if (!TextUtils.isEmpty(bannerPath)) {
            // A path ending in jpg, jpeg or png counts as an image, but the image loaded is the
            // SKU's PCA banner URL rather than bannerPath. Any other path is fetched as JSON. An
            // empty path loads no banner, so pcaShown is never set and PAINTED is never posted.
            if (bannerPath.endsWith("jpg") || bannerPath.endsWith("jpeg") || bannerPath.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(skuInfo.getPcaBannerUrl(), null, bannerImage, -1, (imageUri, view, loadedImage) -> {
                    onBannerLoaded(imageUri, view, loadedImage);
                });
            } else {
                // Live banner described by JSON
                ApiObserver<JSONObject> observer = new ApiObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        LiveBannerView mapview = new LiveBannerView(MDPhotoBookPCAActivity.this);
                        // Only a response holding a "value" object hides the image, adds a
                        // LiveBannerView to banner_layout and marks the banner loaded. A null
                        // response, a missing value or a failure leaves the banner unmarked, so
                        // PAINTED is never posted.
                        if (response != null) {
                            JSONObject value = response.optJSONObject("value");
                            if (value != null) {
                                bannerImage.setVisibility(View.GONE);
                                mapview.updateBannerTitle(value);
                                mapview.setLayoutParams(param);
                                ViewGroup layout = (ViewGroup) findViewById(R.id.banner_layout);
                                layout.addView(mapview);

                                // Mark the banner as loaded
                                onBannerLoaded(bannerPath, mapview, null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String e) { }

                    @Override
                    public void onFinish() { }
                };
                ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(bannerPath), observer);
            }
        }

        // The frame is requested at a fixed 750×1334 size, and its completion marks the frame as
        // loaded.
        ImageCacheManager.getInstance().loadImage(skuInfo.getFramePUrl(), new ImageSize(750, 1334), fullScreenImage, -1, (imageUri, view, loadedImage) -> {
            onFrameLoaded(imageUri, view, loadedImage);
        });

        Button personalizeButton = findViewById(R.id.button_personalize);
        if (showButton) {
            personalizeButton.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(ctaButtonColor)) {
                ViewCompat.setBackgroundTintList(personalizeButton, ColorStateList.valueOf(CommonUtils.colorWithHexString(ctaButtonColor)));
            }
            if (!TextUtils.isEmpty(skuInfo.getButtonName())) {
                personalizeButton.setText(skuInfo.getButtonName());
            }
            personalizeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AmplitudeTracker.PCAGetOurNewFreeAppButtonTapped();
                    // Post action
                    MDBasePCUActivity.postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "VIEWINSTORE");

                    // goNext(false) is called before the link opens. The CTA event is tracked only
                    // when startActivity does not throw.
                    goNext(false);

                    // Open link
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(externalUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                        AmplitudeTracker.pbPCACTATapped();
                    } catch (ActivityNotFoundException ex) {
                        Logger.e(MDActivity.TAG, "openweb--->no PhotoDepot web found!");
                    }
                }
            });
        } else {
            personalizeButton.setVisibility(View.GONE);
        }

        TextView nothankTextView = findViewById(R.id.txt_nothanks);
        nothankTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
        nothankTextView.getPaint().setAntiAlias(true);
        nothankTextView.setTextColor(CommonUtils.colorWithHexString(noThanksColor));
        nothankTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmplitudeTracker.PCANoThanksButtonTapped();
                if (fromMyDeals) {
                    // Open from MyDeals Icon, just hide the banner
                    MyDealsUpsellManager.getInstance().setShowMyDealsBanner(false);
                    finish();
                } else {
                    // Post action: NOTHANKS
                    MDBasePCUActivity.postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "NOTHANKS");
                    goNext(true);
                }
                // Tracked after either branch, so each tap sends both no-thanks events.
                AmplitudeTracker.pbPCANoThanksTapped();
            }
        });

        postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "SEEN");
        AmplitudeTracker.pbPCADisplayed();
    }

    /**
     * Marks the banner as shown and posts PAINTED now if the frame has loaded and the screen is
     * resumed. onFrameLoaded mirrors this, so whichever callback finishes second posts it.
     */
    private void onBannerLoaded(String imageUri, View view, Bitmap loadedImage) {
        pcaShown = true;
        if (resumed && busy) {
            // Post action
            MDBasePCUActivity.postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "PAINTED");
        }
    }

    private void onFrameLoaded(String imageUri, View view, Bitmap loadedImage) {
        busy = true;
        if (resumed && pcaShown) {
            // Post action
            MDBasePCUActivity.postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "PAINTED");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        MyDealsProductFactory.Product productInfo = MyDealsUpsellManager.getInstance().getProductInfo();
        if (productInfo != null) {
            final MyDealsProductFactory.Sku skuInfo = productInfo.getSkus().get(0);
            if (skuInfo != null) {
                // Tracked on every start with the first SKU's key. A null product or SKU skips it.
                AmplitudeTracker.PCADisplayed("Photobooks", skuInfo.getKey());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Catches loads that finished while the screen was not resumed. Because this runs on every
        // resume, PAINTED is posted again each time the screen returns to the foreground.
        if (pcaShown && busy) {
            // Post action
            MDBasePCUActivity.postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "PAINTED");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the displayed event sent from onStart.
        AmplitudeTracker.PCAHidden();
    }

    /**
     * super is not called, so Back neither finishes the activity nor advances the flow.
     */
    @Override
    public void onBackPressed() {
        // Back presses are ignored on this screen
    }
}
