/*
 * Shows the ink-card upsell screen: a full-screen frame image laid over the user's cart photos, a
 * banner, a call-to-action button and a no-thanks link. onCreate reads the first SKU of the
 * current upsell product and wires the two actions. It then creates one CustomPhotoView per slot
 * rectangle beneath the frame and calls loadCartPhotos. loadCartPhotos sizes the frame to the
 * display width and starts an asynchronous load for each cart preview. Each finished load calls
 * placePhoto, which maps its slot from design coordinates to screen pixels, crops the photo by its
 * edit metadata and applies its filter. Slot geometry stays in design units (designWidth ×
 * designHeight) and is scaled by frame width / designWidth when placed.
 */
package com.zalrolix.screens.mydeals.upsell.product.pca;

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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.google.api.client.util.Base64;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.app.R;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.base.MDBasePCUActivity;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.account.SessionManager;
import com.zalrolix.views.CustomPhotoView;

import java.util.List;

public class MDInkPCAActivity extends MDBasePCUActivity {

    /**
     * Number of photo slots. The default of 4 is replaced in onCreate by the number of slot
     * rectangles the SKU supplies, and that count sizes photoViews and caps the cart loop.
     */
    private int photoSlotCount = 4;
    private CustomPhotoView[] photoViews;
    /**
     * Slot rectangles in design coordinates, one per slot. placePhoto multiplies them by frame
     * width / designWidth to get each photo view's margins and size.
     */
    public Rect[] originalDrawableRects = null;
    /**
     * Per-slot margin arrays in design units. placePhoto scales each value by the same factor and
     * passes the result to the photo view as destination margins.
     */
    public int[][] originalMargins = null;
    private ImageView fullScreenImage, bannerImage;
    /**
     * Shared load options for cart previews: memory and disk caching, EXIF-aware decoding to
     * RGB_565 with power-of-two subsampling, and placeholder drawables for empty or failed URIs.
     */
    private DisplayImageOptions displayOptions;

    /**
     * Design canvas that the frame artwork and slot rectangles use. The defaults fit a 750×1334
     * layout, and the static block below switches them by device type.
     */
    private static float designWidth = 750;
    private static float designHeight = 1334;
    /**
     * Banner top offset in design pixels. It becomes screen pixels by multiplying by a real height
     * and dividing by designHeight.
     */
    private static float bannerTopOffset = 20;

    static {
        // Runs once when the class loads, so it reads the device type from the application
        // context. Device types other than these two keep the defaults.
        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.DeviceType.PAD_3x4) {
            designWidth = 1536;
            designHeight = 2048;
            bannerTopOffset = 0;
        } else if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.DeviceType.PHONE_1x2) {
            designWidth = 1440;
            designHeight = 2960;
            bannerTopOffset = 52;
        }
    }

    private String ctaButtonColor;
    private String noThanksColor;
    private String externalUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.md_activity_upsell_ink_pca);

        // Without a product or a first SKU there is nothing to show, so the screen calls
        // goNext(true) and returns before any view is touched.
        MyDealsProductFactory.Product productInfo = MyDealsUpsellManager.getInstance().getProductInfo();
        if (productInfo == null) {
            goNext(true);
            return;
        }
        List<MyDealsProductFactory.Sku> skuInfoList = productInfo.getSkus();
        final MyDealsProductFactory.Sku skuInfo = skuInfoList.get(0);
        if (skuInfo == null) {
            goNext(true);
            return;
        }

        ctaButtonColor = skuInfo.getWelcomeCTAButtonColor();
        noThanksColor = skuInfo.getNoThanksColor();
        externalUrl = skuInfo.getExternalUrl();
        // A "%@" placeholder in the external URL is replaced by the Base64 form of the account
        // id's bytes in the default charset. The URL is left unchanged when it has no placeholder
        // or the id is empty.
        if (!TextUtils.isEmpty(externalUrl) && externalUrl.contains("%@") && !TextUtils.isEmpty(SessionManager.getInstance().getAccount().accountId)) {
            externalUrl = externalUrl.replace("%@", Base64.encodeBase64String(SessionManager.getInstance().getAccount().accountId.getBytes()));
        }

        fullScreenImage = (ImageView) findViewById(R.id.image_full_screen);
        bannerImage = (ImageView) findViewById(R.id.image_navigation);
        final SizeF screenSize = CommonUtils.getRealScreenSize(AppConfig.getApplication());
        // Once the banner image arrives, its top margin is set and, when a bitmap exists, its
        // width becomes the screen width with the height kept to the image's aspect ratio. For
        // example, a 750×200 image on a 1080-pixel screen gives 1080 × 200 / 750 = 288 px.
        ImageCacheManager.getInstance().loadImage(MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl(), bannerImage, new ImageCacheManager.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                RelativeLayout.LayoutParams bannerImageLlp = (RelativeLayout.LayoutParams) bannerImage.getLayoutParams();
                // The margin comes from the product when smart top margin is on, otherwise from
                // bannerTopOffset scaled to screen height, e.g. 20 × 2340 / 1334 = 35 px. This and
                // loadCartPhotos both set the margin, and whichever runs last wins.
                if (productInfo.useSmartTopmargin()) {
                    bannerImageLlp.topMargin = productInfo.getBannerTopMargin();
                } else {
                    bannerImageLlp.topMargin = (int) (screenSize.height * bannerTopOffset / designHeight);
                }
                if (loadedImage != null) {
                    bannerImageLlp.width = (int) screenSize.width;
                    bannerImageLlp.height = bannerImageLlp.width * loadedImage.getHeight() / loadedImage.getWidth();
                }
                bannerImage.setLayoutParams(bannerImageLlp);
                bannerImage.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        });

        // The frame is requested at designWidth × designHeight so its pixels share the coordinate
        // space of the slot rectangles.
        ImageCacheManager.getInstance().loadImage(skuInfo.getFramePUrl(), new ImageSize((int)designWidth, (int)designHeight), fullScreenImage, -1, new ImageCacheManager.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                // A null or zero-sized bitmap would make the scale infinite or meaningless, so the
                // callback returns and the matrix is never set.
                if (loadedImage == null || loadedImage.getWidth() <= 0 || loadedImage.getHeight() <= 0) {
                    return;
                }
                // Scale to screen width from the top-left, the same way the photo slots are placed
                float scale = screenSize.width / loadedImage.getWidth();
                float dX = 0;
                float dY = 0;
                // A 750-wide frame on a 1080-pixel screen gets scale 1.44 on both axes, which
                // keeps its aspect ratio.
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                matrix.postTranslate(dX, dY);

                fullScreenImage.setImageBitmap(loadedImage);
                fullScreenImage.setScaleType(ImageView.ScaleType.MATRIX);;
                fullScreenImage.setImageMatrix(matrix);
            }
        });

        Button personalizeButton = findViewById(R.id.button_personalize);
        personalizeButton.setVisibility(View.VISIBLE);
        // The CTA tint and label keep the layout's defaults when the SKU leaves them empty.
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

                // goNext(false) is called before the link opens, whether or not starting the
                // viewer succeeds.
                goNext(false);

                // Open link
                if (TextUtils.isEmpty(externalUrl)) {
                    // Writing the fallback store link back into the field means later taps reuse
                    // it.
                    externalUrl = getString(R.string.LINK_INK_APP_STORE);
                }
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(externalUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // startActivity throws ActivityNotFoundException when nothing can open the URL.
                // That case is only logged, so the tap has no visible effect beyond goNext.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Logger.e(MDActivity.TAG, "openweb--->no PhotoDepot web found!");
                }
            }
        });

        TextView nothankTextView = findViewById(R.id.txt_nothanks);
        nothankTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
        nothankTextView.getPaint().setAntiAlias(true);
        // Any exception from parsing the colour is caught and printed, which leaves the link in
        // its layout colour.
        if (!TextUtils.isEmpty(noThanksColor)) {
            try {
                nothankTextView.setTextColor(CommonUtils.colorWithHexString(noThanksColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        nothankTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmplitudeTracker.PCANoThanksButtonTapped();
                // fromMyDeals is inherited from MDBasePCUActivity. When it is set, the screen only
                // hides the banner and closes, without posting NOTHANKS or calling goNext.
                if (fromMyDeals) {
                    // Open from MyDeals Icon, just hide the banner
                    MyDealsUpsellManager.getInstance().setShowMyDealsBanner(false);
                    finish();
                } else {
                    // Post action: NOTHANKS
                    MDBasePCUActivity.postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "NOTHANKS");
                    goNext(true);
                }
            }
        });

        // One CustomPhotoView is created per slot rectangle. placePhoto indexes the margins by the
        // same slot, so the SKU must supply at least as many margin arrays as rectangles.
        originalMargins = skuInfo.getOriginalMargins();
        originalDrawableRects = skuInfo.getOriginalDrawableRects();
        photoSlotCount = originalDrawableRects.length;
        photoViews = new CustomPhotoView[photoSlotCount];
        FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frame_layout);
        for (int i = 0; i < photoSlotCount; i++) {
            photoViews[i] = new CustomPhotoView(this);
            frameLayout.addView(photoViews[i]);
        }

        // Bringing the frame image to the front puts it above the photo views just added, so the
        // artwork overlays the photos.
        fullScreenImage.bringToFront();

        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer())
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        // Must run after photoViews and displayOptions exist, because the loads use displayOptions
        // and their callbacks index photoViews.
        loadCartPhotos();

        // SEEN is posted on every onCreate that gets past the product and SKU checks.
        postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "SEEN");
    }

    /**
     * Sizes the frame view to the display width at the design aspect ratio, e.g. 1080 × 1334 / 750
     * = 1921 px high, and derives the banner margin from that height. It then loads at most
     * photoSlotCount cart previews at 512×512, each placed in the slot with the same index.
     */
    private void loadCartPhotos() {
        final List<MDCart.MDCartItem> cartItems = MDCart.getInstance().getNormalOrderItems();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final FrameLayout.LayoutParams fullScreenImageLayoutParams = (FrameLayout.LayoutParams)fullScreenImage.getLayoutParams();

        fullScreenImageLayoutParams.width = metrics.widthPixels;
        fullScreenImageLayoutParams.height = (int) (fullScreenImageLayoutParams.width * designHeight / designWidth);
        fullScreenImage.setLayoutParams(fullScreenImageLayoutParams);

        RelativeLayout.LayoutParams bannerImageLlp = (RelativeLayout.LayoutParams) bannerImage.getLayoutParams();
        // Uses the frame view's height rather than the screen height, so the offset follows the
        // artwork's scale.
        bannerImageLlp.topMargin = (int) (fullScreenImageLayoutParams.height * bannerTopOffset / designHeight);
        bannerImage.setLayoutParams(bannerImageLlp);

        // Loading stops when either the cart items or the slots run out. An empty cart starts no
        // loads and leaves every slot blank.
        for (int i = 0; i < cartItems.size() && i < photoSlotCount; i++) {
            final int idx = i;
            ImageCacheManager.getInstance().loadImageEnsureComplete(cartItems.get(i).getPreview(), new ImageSize(512, 512), displayOptions, null, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);

                    MDCart.MDCartItem cp = cartItems.get(idx);
                    placePhoto(loadedImage, fullScreenImageLayoutParams, idx, cp);

                    // Fill the remaining slots with the last cart photo
                    if (idx == cartItems.size() - 1 && cartItems.size() < photoSlotCount) {
                        // With 2 cart items and 4 slots, the load for index 1 also fills slots 2
                        // and 3 with its bitmap and item. This keys on the last item's load, not
                        // on all loads having finished.
                        for (int i = idx + 1; i < photoSlotCount; i++) {
                            MDCart.MDCartItem cp2 = cartItems.get(idx);
                            placePhoto(loadedImage, fullScreenImageLayoutParams, i, cp2);
                        }
                    }
                }
            });

        }
    }

    /**
     * Lays out slot idx from design coordinates and fills it with a crop of orgBitmap. With a
     * frame width of 1080 the factor is 1080 / 750 = 1.44, so a rectangle at left 100 and 400 wide
     * becomes a 144 px margin and 576 px width.
     */
    private void placePhoto(Bitmap orgBitmap, FrameLayout.LayoutParams fullScreenImageLayoutParams, int idx, MDCart.MDCartItem cp) {
        float scale = (float) fullScreenImageLayoutParams.width / designWidth;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) photoViews[idx].getLayoutParams();
        layoutParams.leftMargin = (int) (originalDrawableRects[idx].left * scale);
        layoutParams.topMargin = (int) (originalDrawableRects[idx].top * scale);
        layoutParams.width = (int) (originalDrawableRects[idx].width() * scale);
        layoutParams.height = (int) (originalDrawableRects[idx].height() * scale);
        photoViews[idx].setLayoutParams(layoutParams);

        float[] scaledMargins = new float[originalMargins[idx].length];
        for (int k = 0; k < originalMargins[idx].length; k++) {
            scaledMargins[k] = originalMargins[idx][k] * scale;
        }

        // Edit info is set up for a square "1x1" crop, with view and target sizes equal to the
        // slot's pixel size and the source size taken from the loaded bitmap. The helper then
        // supplies the zoom, offsets and matrix used below.
        MDPhotoEditHelper helper = cp.initEditInfo_PCU("1x1",
                new SizeF(layoutParams.width, layoutParams.height),
                new SizeF(layoutParams.width, layoutParams.height),
                new MDPhotoEditHelper.BitmapSize(orgBitmap.getWidth(), orgBitmap.getHeight()),
                false
        );
        // When the item has sizes, the filter effect stored in the first size's edit info is
        // copied onto the helper. Otherwise the helper keeps its own effect.
        if (cp.getSizeList() != null && cp.getSizeList().size() > 0) {
            MDPhotoEditHelper.MDImageMeta meta = cp.getEditInfo(cp.getSizeList().get(0));
            if (meta != null) {
                helper.filterEffect(meta.filterEffect);
            }
        }

        MDPhotoEditHelper.MDImageMeta meta = helper.getCurrentMeta();
        Matrix matrix = new Matrix(helper.getMatrix(meta));

        // Create the bitmap from the region that we want
        int w = (int) (layoutParams.width/meta.zoom);
        // The region in bitmap pixels is the slot size divided by zoom, starting at the absolute
        // offset divided by zoom. For example, a 300 px slot at zoom 1.5 with offsetX −60 reads
        // 200 px starting from x 40.
        int h = (int) (layoutParams.height/meta.zoom);
        int offsetXPixel = (int) Math.abs(meta.offsetX / meta.zoom);
        int offsetYPixel = (int) Math.abs(meta.offsetY / meta.zoom);
        // The region is trimmed so it ends inside the bitmap. With the example above and a 220 px
        // wide bitmap, 40 + 200 > 220 gives w = 180.
        if (offsetXPixel + w > orgBitmap.getWidth()) {
            w = orgBitmap.getWidth() - offsetXPixel;
        }
        if (offsetYPixel + h > orgBitmap.getHeight()) {
            h = orgBitmap.getHeight() - offsetYPixel;
        }
        // An offset lying beyond the bitmap's edge is reset to 0.
        if (offsetXPixel > orgBitmap.getWidth()) {
            offsetXPixel = 0;
        }
        if (offsetYPixel > orgBitmap.getHeight()) {
            offsetYPixel = 0;
        }
        // The helper's matrix is applied while cropping, with bitmap filtering on.
        Bitmap bitmap = Bitmap.createBitmap(orgBitmap, offsetXPixel, offsetYPixel, w, h, matrix, true);
        try {
            // Draw the cropped image onto a white ARGB_8888 copy
            Bitmap imageResult = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            // Painting white first and then drawing the crop over it turns any transparent pixels
            // white. If the copy throws, the unmodified crop is used.
            Canvas cns = new Canvas(imageResult);
            cns.drawColor(Color.WHITE);
            cns.drawBitmap(bitmap, 0, 0, null);
            bitmap = imageResult;
        } catch (Exception e) {
            e.printStackTrace();
        }

        photoViews[idx].setImageBitmap(bitmap);

        // Apply the photo's filter effect
        if (meta.filterEffect == MDPhotoEditHelper.MDImageMeta.FILTER_GRAYSCALE) {
            // Grey and sepia are applied to the drawable just set, so they must follow
            // setImageBitmap. Any other effect leaves the crop as it is.
            BitmapDrawable grayDrawable = MDPhotoEditHelper.grayBitmap(getResources(), (BitmapDrawable) photoViews[idx].getDrawable());
            photoViews[idx].setImageDrawable(grayDrawable);
        } else if (meta.filterEffect == MDPhotoEditHelper.MDImageMeta.FILTER_SEPIA) {
            BitmapDrawable sepiaDrawable = MDPhotoEditHelper.sepiaBitmap(photoViews[idx].getResources(), (BitmapDrawable) photoViews[idx].getDrawable());
            photoViews[idx].setImageDrawable(sepiaDrawable);
        }
        // In frame mode the view gets the whole slot as its source rect and the scaled per-slot
        // margins as its destination margins.
        photoViews[idx].setCustomPhotoViewMode(CustomPhotoView.Mode.FRAME_MODE);
        photoViews[idx].setSrcRect(new RectF(0,0,layoutParams.width,layoutParams.height));
        photoViews[idx].setDstMargins(scaledMargins);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The status bar is hidden again on every resume, not only on the first show.
        CommonUtils.hideStatusBar(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-reads the product on each start and reports the first SKU's key as displayed. A null
        // product or SKU skips the tracking.
        MyDealsProductFactory.Product productInfo = MyDealsUpsellManager.getInstance().getProductInfo();
        if (productInfo != null) {
            final MyDealsProductFactory.Sku skuInfo = productInfo.getSkus().get(0);
            if (skuInfo != null) {
                AmplitudeTracker.PCADisplayed("Ink Cards", skuInfo.getKey());
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the displayed event sent from onStart.
        AmplitudeTracker.PCAHidden();
    }

    /**
     * super is not called, so Back neither finishes the activity nor advances the flow. Leaving
     * the screen goes through the two actions.
     */
    @Override
    public void onBackPressed() {
        // Back presses are ignored on this screen
    }
}
