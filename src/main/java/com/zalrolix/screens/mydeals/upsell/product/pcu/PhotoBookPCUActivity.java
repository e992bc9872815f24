/*
 * Shows a photo-book upsell screen: a background frame image scaled to screen width, one
 * CustomPhotoView for each frame rectangle of the first SKU filled with the cart's photo previews,
 * a banner, and personalize and no-thanks buttons. onCreate reads the SKU's sizes and margins,
 * creates the photo views, then calls layoutPhotos, which scales everything by displayed width
 * over background width. The banner callbacks set pcaShown, and onFrameImageLoaded sets resumed
 * once the background loads. Whichever of them finishes last, or a later onResume, posts "PAINTED"
 * when the other flag is already set and busy, from the base class, allows it.
 */
package com.zalrolix.screens.mydeals.upsell.product.pcu;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.resources.AppResources;
import com.zalrolix.common.MDCart;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.base.MDBasePCUActivity;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.views.CustomPhotoView;
import com.zalrolix.views.LiveBannerView;

import java.util.List;

import org.json.JSONObject;

public class PhotoBookPCUActivity extends MDBasePCUActivity {
    private ImageView fullScreenImage, navigationImage;
    private View controlsLayout;
    /**
     * These defaults are overwritten in onCreate. bannerTopMargin is in background-image pixels
     * and is scaled by displayed height over bgImageHeight before use.
     */
    private int bgImageWidth = 750, bgImageHeight = 1334, bannerTopMargin = CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4 ? 240 : 164;
    /**
     * Replaced by the number of frame rectangles in the SKU.
     */
    private int photoCount = 4;
    private CustomPhotoView[] photoViews;
    /**
     * Frame rectangles in background-image pixels; fillPhotoFrame scales them by displayed width
     * over bgImageWidth.
     */
    public Rect[] drawableRects = null;
    /**
     * Margins for each frame in the same pixel units, scaled the same way and passed to
     * CustomPhotoView.setDstMargins.
     */
    public int[][] frameMargins = null;
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout2.activity_photobook_pcu);
        fullScreenImage = (ImageView) findViewById(AppResources.Id.image_full_screen);
        navigationImage = (ImageView) findViewById(AppResources.Id.image_navigation);
        controlsLayout = findViewById(AppResources.Id.layout_ctrls);

        // Without product info the screen moves on through goNext(true) before any view is built.
        MyDealsProductFactory.Product curProduct = MyDealsUpsellManager.getInstance().getProductInfo();
        if(curProduct == null){
            goNext(true);
            return;
        }

        // Only the first SKU drives this screen.
        MyDealsProductFactory.Sku curSKU = curProduct.getSkus().get(0);
        if(curSKU == null) {
            goNext(true);
            return;
        }

        bgImageWidth = (int) curSKU.getBgImageSize().width;
        bgImageHeight = (int) curSKU.getBgImageSize().height;
        // A zero width or height falls back to default sizes for the device type, which also keeps
        // layoutPhotos from dividing by a zero bgImageWidth.
        if (bgImageWidth == 0 || bgImageHeight == 0) {
            if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
                bgImageWidth = 1536;
                bgImageHeight = 2048;
            } else if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PHONE_1x2) {
                bgImageWidth = 1440;
                bgImageHeight = 2960;
            } else {
                bgImageWidth = 750;
                bgImageHeight = 1334;
            }
        }

        // The banner top margin is picked by banner style and device type, in background-image
        // pixels.
        if (MyDealsUpsellManager.getInstance().getProductInfo().isOldPhotoBookPCUBanner()) {
            switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
                case PAD_3x4:
                    bannerTopMargin = 183;
                    break;
                case PHONE_1x2:
                    bannerTopMargin = 293;
                    break;
                default:
                    bannerTopMargin = 132;
                    break;
            }
        } else {
            switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
                case PAD_3x4:
                    bannerTopMargin = 240;
                    break;
                case PHONE_1x2:
                    bannerTopMargin = 338;
                    break;
                default:
                    bannerTopMargin = 164;
                    break;
            }
        }

        // A smart top margin replaces the per-device value with the one the product supplies.
        if (curProduct.useSmartTopmargin()) {
            bannerTopMargin = curProduct.getBannerTopMargin();
        }

        // Frame geometry must be set before layoutPhotos, because its load callbacks index into
        // these arrays.
        frameMargins = curSKU.getOriginalMargins();
        drawableRects = curSKU.getOriginalDrawableRects();

        // Creates one photo view for each frame rectangle. Bringing the background image to the
        // front afterwards draws the frame over the photo views.
        photoCount = drawableRects.length;
        photoViews = new CustomPhotoView[photoCount];
        FrameLayout frameLayout = (FrameLayout) findViewById(AppResources.Id.frame_layout);
        for (int i = 0; i < photoCount; ++i) {
            photoViews[i] = new CustomPhotoView(this);
            frameLayout.addView(photoViews[i]);
        }

        fullScreenImage.bringToFront();
        // "SEEN" is posted once for each onCreate.
        postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "SEEN");

        //display
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(AppResources.DiecutResources.ic_empty)
                .showImageOnFail(AppResources.DiecutResources.ic_error)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(100))
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

        // Runs after displayOptions is built and after the sizes and margins are set, because the
        // preview loads use both.
        layoutPhotos();

        // On 3x4 pads this fixed 80dp banner offset replaces the scaled margin layoutPhotos just
        // set, until an image banner callback recomputes it.
        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
            RelativeLayout.LayoutParams navigationBarLayoutParams = (RelativeLayout.LayoutParams) navigationImage
                    .getLayoutParams();
            navigationBarLayoutParams.topMargin = CommonUtils.dipToPixels(this, 80);
        }

        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
        if (!TextUtils.isEmpty(bannerUrl)) {
            // The suffix check is case-sensitive: URLs ending in jpg, jpeg or png load as a static
            // image, and any other URL is fetched as JSON for a live banner.
            if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(MyDealsUpsellManager.getInstance().getProductInfo()
                        .getBannerUrl(), navigationImage, new ImageCacheManager.ImageLoadListener() {

                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap bitmap) {
                        RelativeLayout.LayoutParams bannerLayoutParams = null;
                        FrameLayout.LayoutParams bgLayoutParams = (FrameLayout.LayoutParams) fullScreenImage
                                .getLayoutParams();
                        bannerLayoutParams = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
                        // A smart margin is applied as-is in pixels here, not scaled by background
                        // height as in the other branch and in layoutPhotos.
                        if (curProduct.useSmartTopmargin()) {
                            bannerLayoutParams.topMargin = curProduct.getBannerTopMargin();
                        } else {
                            // Example: on a 1080px-wide phone with a 750x1334 background the
                            // displayed height is 1920, so a margin of 164 becomes 1920*164/1334 =
                            // 236.
                            bannerLayoutParams.topMargin = bgLayoutParams.height * bannerTopMargin / bgImageHeight;
                        }

                        if (bitmap != null) {
                            DisplayMetrics dm = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(dm);
                            int margin = 0;
                            if (MyDealsUpsellManager.getInstance().getProductInfo().isOldPhotoBookPCUBanner() &&
                                    CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
                                // Old-style banners on 3x4 pads get a 10% side margin on each
                                // side.
                                margin = (int) (dm.widthPixels * 0.1f);
                            }
                            bannerLayoutParams.width = dm.widthPixels - margin * 2;
                            // The height keeps the bitmap's aspect ratio; a 750x200 banner at 1080
                            // wide becomes 1080*200/750 = 288 tall.
                            bannerLayoutParams.height = bannerLayoutParams.width * bitmap.getHeight() / bitmap.getWidth();
                            bannerLayoutParams.leftMargin = margin;
                            bannerLayoutParams.rightMargin = margin;
                        }

                        navigationImage.setLayoutParams(bannerLayoutParams);
                        navigationImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        // Marks the banner as shown. "PAINTED" is posted here only if the
                        // background frame has already loaded, which sets resumed.
                        pcaShown = true;
                        if (busy && resumed) {
                            MDBasePCUActivity.postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "PAINTED");
                        }
                    }
                });
            } else {
                ApiClient.request(ApiClient.getService(ApiStores.class)
                                .getJSONFromUrl(bannerUrl), new ApiObserver<JSONObject>() {
                            @Override
                            public void onSuccess(JSONObject model) {
                                RelativeLayout.LayoutParams bannerLayoutParams = new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                LiveBannerView liveBanner = new LiveBannerView(PhotoBookPCUActivity.this);
                                // The live banner replaces the static image only when the response
                                // holds a "value" object. Otherwise, or on failure, which is
                                // ignored, the static image view stays and pcaShown stays false.
                                if (model != null) {
                                    JSONObject valueModel = model.optJSONObject("value");
                                    if (valueModel != null) {
                                        navigationImage.setVisibility(View.GONE);
                                        liveBanner.updateBannerTitle(valueModel);
                                        liveBanner.setLayoutParams(bannerLayoutParams);
                                        ViewGroup bannerLayout = (ViewGroup) findViewById(AppResources.Id.banner_layout);
                                        bannerLayout.addView(liveBanner);
                                        pcaShown = true;
                                        if (busy && resumed) {
                                            MDBasePCUActivity.postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "PAINTED");
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFailure(String errorMsg) {

                            }

                            @Override
                            public void onFinish() {

                            }
                        }
                );
            }
        }

        // With more than 3 cart items the P frame is used. Otherwise the stock frame is used when
        // present, else the P frame. For example, 2 items with a stock URL picks the stock frame.
        String bgImageUrl = MDCart.getInstance().getNormalOrderItems() != null && MDCart.getInstance().getNormalOrderItems().size() > 3 ?
                curSKU.getFramePUrl() : TextUtils.isEmpty(curSKU.getFrameSTOCKUrl()) ? curSKU.getFramePUrl() : curSKU.getFrameSTOCKUrl();
        // The background decodes at the SKU's background size, and its completion sets the resumed
        // flag through onFrameImageLoaded.
        ImageCacheManager.getInstance().loadImage(bgImageUrl,
                new ImageSize(bgImageWidth, bgImageHeight), fullScreenImage, -1, ((imageUri, view, bitmap) -> {
            onFrameImageLoaded(imageUri, view, bitmap);
        }));

        controlsLayout.setVisibility(View.VISIBLE);
        // On default-type devices with a 16/10 screen the controls get an 8dp bottom margin.
        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.DEFAULT
                && "16/10".equals(CommonUtils.checkDeviceType(AppConfig.getApplication()).getScreenScale())) {
            ((ViewGroup.MarginLayoutParams) controlsLayout.getLayoutParams())
                    .bottomMargin = CommonUtils.dipToPixels(this, 8);
        }

        Button personalizeBtn = (Button) controlsLayout.findViewById(AppResources.Id.button_personalize);
        // Button text and tint change only when the SKU supplies them; otherwise the layout's
        // values stay.
        if (!TextUtils.isEmpty(curSKU.getButtonName()))
            personalizeBtn.setText(curSKU.getButtonName());
        if (!TextUtils.isEmpty(curSKU.getWelcomeCTAButtonColor())) {
            ViewCompat.setBackgroundTintList(personalizeBtn,
                    ColorStateList.valueOf(CommonUtils.colorWithHexString(curSKU.getWelcomeCTAButtonColor())));
        }

        personalizeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order on tap: track, post "VIEWINSTORE", goNext(false), then open the store
                // link. A SKU external URL overrides the link from resources.
                AmplitudeTracker.PCAGetOurNewFreeAppButtonTapped();
                postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "VIEWINSTORE");
                goNext(false);
                String storeUrl = getString(AppResources.DialogTextId.LINK_PHOTOBOOK_APP_STORE);
                if (!TextUtils.isEmpty(curSKU.getExternalUrl())) {
                    storeUrl = curSKU.getExternalUrl();
                }
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // With no app able to handle the link, the error is only logged and the tap's
                // tracking still runs.
                try {
                    startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    Logger.error(MDActivity.TAG, "openStore--->no market app found!");
                }
                AmplitudeTracker.pbPCACTATapped();
            }
        });

        TextView noThanksBtn = (TextView) controlsLayout.findViewById(AppResources.Id.txt_nothanks);
        if (!TextUtils.isEmpty(curSKU.getNoThanksColor())) {
            // A color string that fails to parse leaves the default text color.
            try {
                noThanksBtn.setTextColor(CommonUtils.colorWithHexString(curSKU.getNoThanksColor()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        noThanksBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanksBtn.getPaint().setAntiAlias(true);
        noThanksBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmplitudeTracker.PCANoThanksButtonTapped();
                // Opened from My Deals, the screen hides the My Deals banner and finishes without
                // posting a choice; otherwise it posts "NOTHANKS" and moves on through
                // goNext(true).
                if(fromMyDeals){
                    MyDealsUpsellManager.getInstance().setShowMyDealsBanner(false);
                    finish();
                }else{
                    postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "NOTHANKS");
                    goNext(true);
                }
                AmplitudeTracker.pbPCANoThanksTapped();
            }
        });
        AmplitudeTracker.pbPCADisplayed();
    }

    /**
     * The resumed flag is set here when the background frame finishes loading, not in onResume.
     * "PAINTED" follows if a banner is already shown.
     */
    private void onFrameImageLoaded(String imageUri, View view, Bitmap bitmap) {
        resumed = true;
        if (busy && pcaShown) {
            postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "PAINTED");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Repeats the onCreate checks and also leaves when the SKU has no P frame URL. A
            // return here skips the "PAINTED" check below.
            MyDealsProductFactory.Product curProduct = MyDealsUpsellManager.getInstance().getProductInfo();
            if(curProduct == null){
                goNext(true);
                return;
            }

            MyDealsProductFactory.Sku curSKU = curProduct.getSkus().get(0);
            if(curSKU == null) {
                goNext(true);
                return;
            }

            if(TextUtils.isEmpty(curSKU.getFramePUrl())) {
                goNext(true);
                return;
            }
            CommonUtils.hideStatusBar(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returning to the screen after both banner and background have loaded posts "PAINTED"
        // again.
        if (pcaShown && resumed) {
            postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "PAINTED");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Sizes the background to screen width, scales the banner margin, then loads each cart preview
     * at 512x512 into its frame. Each load fills only its own frame, except the last item's, which
     * also fills the frames left over.
     */
    private void layoutPhotos() {
        final List<MDCart.MDCartItem> items = MDCart.getInstance().getNormalOrderItems();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        final FrameLayout.LayoutParams bgLayoutParams = (FrameLayout.LayoutParams) fullScreenImage
                .getLayoutParams();
        bgLayoutParams.width = dm.widthPixels;
        // Keeps the background's aspect ratio: 1080 wide with a 750x1334 image gives 1080*1334/750
        // = 1920.
        bgLayoutParams.height = bgLayoutParams.width * bgImageHeight / bgImageWidth;
        fullScreenImage.setLayoutParams(bgLayoutParams);

        RelativeLayout.LayoutParams bannerLayoutParams = (RelativeLayout.LayoutParams) navigationImage
                .getLayoutParams();
        bannerLayoutParams.topMargin = bgLayoutParams.height * bannerTopMargin / bgImageHeight;
        navigationImage.setLayoutParams(bannerLayoutParams);

        for (int i = 0; i < items.size(); i++) {
            // Cart items beyond the number of frames are not shown.
            if (i >= photoCount)
                break;

            final int index = i;

            ImageCacheManager.getInstance().loadImageEnsureComplete(items.get(i).getPreview(), new ImageSize(512, 512), displayOptions,
                    null, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            MDCart.MDCartItem item = items.get(index);
                            fillPhotoFrame(loadedImage, bgLayoutParams, index, item);

                            // fewer photos than frames: repeat the last photo in the remaining frames
                            if (index == items.size() - 1 && items.size() < photoCount) {
                                for (int j = index + 1; j < photoCount; ++j) {
                                    fillPhotoFrame(loadedImage, bgLayoutParams, j, items.get(index));
                                }
                            }
                        }
                    });
        }


    }

    private void fillPhotoFrame(Bitmap photo, FrameLayout.LayoutParams bgLayoutParams, int index, MDCart.MDCartItem item) {
        // A failed load leaves the frame empty.
        if (photo == null) {
            return;
        }

        // Maps background pixels to screen pixels: 1080/750 = 1.44, so a rectangle left edge of
        // 100 is placed at 144.
        float scale = (float) bgLayoutParams.width / bgImageWidth;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) photoViews[index].getLayoutParams();
        params.leftMargin = (int) (drawableRects[index].left * scale);
        params.topMargin = (int) (drawableRects[index].top * scale);
        params.width = (int) ((drawableRects[index].width()) * scale);
        params.height = (int) ((drawableRects[index].height()) * scale);
        photoViews[index].setLayoutParams(params);

        float[] margins = new float[frameMargins[index].length];
        for (int j = 0; j < frameMargins[index].length; ++j) {
            margins[j] = ((float) frameMargins[index][j]) * scale;
        }

        // Edit info is built for a 1x1 ratio, using the frame size for both sizes passed in. Any
        // filter saved for the item's first size is then copied in.
        MDPhotoEditHelper editHelper = item.initEditInfo_PCU("1x1", new SizeF(params.width, params.height),
                new SizeF(params.width, params.height), new MDPhotoEditHelper.BitmapSize(photo.getWidth(), photo.getHeight()),
                false);
        // filter effect - B&W, sepia
        if (item.getSizeList() != null && item.getSizeList().size() > 0) {
            MDPhotoEditHelper.MDImageMeta parentMeta = item.getEditInfo(item.getSizeList().get(0));
            if (parentMeta != null) {
                editHelper.filterEffect(parentMeta.filterEffect);
            }
        }

        MDPhotoEditHelper.MDImageMeta imageMeta = editHelper.getCurrentMeta();
        Matrix matrix = new Matrix(editHelper.getMatrix(imageMeta));
        // Crop region in photo pixels: the visible size and the absolute offset are each divided
        // by zoom, so a 432px frame at zoom 1.2 crops 360px. An offset past the photo edge drops
        // to 0, and a width or height that would overrun is trimmed to fit.
        int scaleX = (int) (params.width / imageMeta.zoom);
        int scaleY = (int) (params.height / imageMeta.zoom);
        int offsetX = (int) Math.abs(imageMeta.offsetX / imageMeta.zoom);
        int offsetY = (int) Math.abs(imageMeta.offsetY / imageMeta.zoom);
        Bitmap preview = Bitmap.createBitmap(photo, offsetX > photo.getWidth() ? 0 : offsetX, offsetY > photo.getHeight() ? 0 : offsetY, (offsetX + scaleX) > photo.getWidth() ? (photo.getWidth() - offsetX) : scaleX, (offsetY + scaleY) > photo.getHeight() ? (photo.getHeight() - offsetY) : scaleY, matrix, true);

        // draw the cropped photo onto a white background
        try {
            // The preview is redrawn over white on a mutable ARGB_8888 copy, so transparent areas
            // show white. If this fails, the uncomposited preview is used.
            Bitmap temp = preview.copy(Bitmap.Config.ARGB_8888, true);
            Canvas c = new Canvas(temp);
            c.drawColor(Color.WHITE);
            c.drawBitmap(preview, 0, 0, null);
            preview = temp;
        } catch (Exception e) {
            e.printStackTrace();
        }

        photoViews[index].setImageBitmap(preview);

        // Grayscale and sepia replace the drawable just set with a filtered copy of it.
        if (imageMeta.filterEffect == MDPhotoEditHelper.MDImageMeta.FILTER_GRAYSCALE) { // apply filter
            BitmapDrawable img = MDPhotoEditHelper.grayBitmap(getResources(), (BitmapDrawable) photoViews[index].getDrawable());
            photoViews[index].setImageDrawable(img);
        } else if (imageMeta.filterEffect == MDPhotoEditHelper.MDImageMeta.FILTER_SEPIA) {
            BitmapDrawable img = MDPhotoEditHelper.sepiaBitmap(photoViews[index].getResources(),
                    (BitmapDrawable) photoViews[index].getDrawable());
            photoViews[index].setImageDrawable(img);
        }

        // Frame mode draws the whole frame-sized bitmap with the scaled frame margins.
        photoViews[index].setCustomPhotoViewMode(CustomPhotoView.Mode.FRAME_MODE);
        photoViews[index].setSrcRect(new RectF(0, 0, params.width, params.height));
        photoViews[index].setDstMargins(margins);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored unless the screen was opened from My Deals.
        if(fromMyDeals) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Display tracking uses the first SKU's key and is skipped without product or SKU.
        MyDealsProductFactory.Product curProduct = MyDealsUpsellManager.getInstance().getProductInfo();
        if(curProduct == null){
            return;
        }

        MyDealsProductFactory.Sku curSKU = curProduct.getSkus().get(0);
        if(curSKU == null) {
            return;
        }
        AmplitudeTracker.PCADisplayed("Photobooks", curSKU.getKey());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the display event in onStart.
        AmplitudeTracker.PCAHidden();
    }
}
