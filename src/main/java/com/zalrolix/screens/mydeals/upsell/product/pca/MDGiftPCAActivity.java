/*
 * Shows a full-screen gift upsell for the first sku of the current upsell product: frame artwork,
 * a banner, and the user's cart photos placed inside the frame's openings, with a call-to-action
 * link and a decline link. onCreate reads the product and sku from MyDealsUpsellManager and leaves
 * through goNext(true) when either is missing. Otherwise it wires the banner, frame image and
 * buttons, creates one CustomPhotoView per sku rect, then calls loadCartPhotos. loadCartPhotos
 * sizes the frame to the display width at the design aspect ratio and loads each cart preview
 * asynchronously, and fillPhotoFrame maps the sku's design-space rect and margins onto that size
 * before cropping, filtering and showing the photo. The static design dimensions, chosen by device
 * type, feed every one of these scaling steps.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.google.api.client.util.Base64;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.account.SessionManager;
import com.zalrolix.resources.AppResources;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.base.MDBasePCUActivity;
import com.zalrolix.views.CustomPhotoView;
import com.zalrolix.views.LiveBannerView;

import java.util.List;

import org.json.JSONObject;

public class MDGiftPCAActivity extends MDBasePCUActivity {
    private ImageView fullScreenImage;
    private ImageView navigationImage;
    private DisplayImageOptions displayOptions;
    /**
     * Starts at 4 but is replaced in onCreate by the number of sku rects; it sizes the view array
     * and caps how many cart photos are loaded.
     */
    private int photoCount = 4;
    /**
     * One view per frame opening, indexed the same way as drawableRects and originalMargins.
     */
    private CustomPhotoView[] photoViews;
    /**
     * Design canvas size and banner top offset, in design pixels; being static, they are resolved
     * once when the class loads, not per activity.
     */
    private static float designWidth, designHeight, bannerTopOffset;
    static {
        designWidth = 750f;
        designHeight = 1334f;
        bannerTopOffset = 20f;

        // for pad
        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
            designWidth = 1536f;
            designHeight = 2048f;
            bannerTopOffset = 0;
        } else if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PHONE_1x2) {
            designWidth = 1440f;
            designHeight = 2960f;
            bannerTopOffset = 52;
        }
    }
    private String welcomeButtonColor;
    private String noThanksColor;
    private String externalUrl;
    /**
     * Frame openings in design pixels, one per photo, taken from the sku in onCreate.
     */
    public Rect[] drawableRects = null;
    /**
     * Per-opening margin values in design pixels; fillPhotoFrame scales them and passes them to
     * the view as destination margins.
     */
    public int[][] originalMargins = null;

    /*
     *
     * Life cycles
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.Layout2.md_activity_gift_pca);

        final MyDealsProductFactory.Product product = MyDealsUpsellManager.getInstance().getProductInfo();

        // A missing product leaves the screen the same way as the non-My-Deals decline path,
        // through goNext(true).
        if (product == null) {
            goNext(true);
            return;
        }
        List<MyDealsProductFactory.Sku> mSkus = product.getSkus();
        // Only the first sku drives this screen; an empty list is treated like a missing sku.
        MyDealsProductFactory.Sku sku = mSkus.isEmpty() ? null : mSkus.get(0);

        if (sku == null) {
            goNext(true);
            return;
        }
        welcomeButtonColor = sku.getWelcomeCTAButtonColor();
        noThanksColor = sku.getNoThanksColor();

        externalUrl = sku.getExternalUrl();
        // Every "%@" in the link is replaced with the Base64 form of the account email's bytes in
        // the platform default charset; with no email the placeholder stays in the link.
        if (!TextUtils.isEmpty(externalUrl) && externalUrl.contains("%@")) {
            if (!TextUtils.isEmpty(SessionManager.getInstance().getAccount().email)) {
                String email = SessionManager.getInstance().getAccount().email;
                String base64Email = Base64.encodeBase64String(email.getBytes());
                externalUrl = externalUrl.replace("%@", base64Email);
            }
        }

        fullScreenImage = (ImageView) findViewById(AppResources.Id.image_full_screen);
        navigationImage = (ImageView) findViewById(AppResources.Id.image_navigation);

        final SizeF screenSize = CommonUtils.getRealScreenSize(AppConfig.getApplication());
        final String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();

        if (!TextUtils.isEmpty(bannerUrl)) {
            // Only a URL ending in jpg, jpeg or png is treated as a static image, and the suffix
            // check is case-sensitive; any other URL is fetched as JSON for a live banner.
            if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(bannerUrl, navigationImage, (imageUri, view, loadedImage) -> {
                    RelativeLayout.LayoutParams navigationImageParams =  (RelativeLayout.LayoutParams)navigationImage.getLayoutParams();
                    // A smart top margin is used as the product gives it; otherwise the real
                    // screen height is scaled by bannerTopOffset/designHeight.
                    if ( product.useSmartTopmargin() ) {
                        navigationImageParams.topMargin = product.getBannerTopMargin();
                    } else {
                        navigationImageParams.topMargin = (int)((screenSize.height * bannerTopOffset) / designHeight);
                    }
                    if ( loadedImage != null ) {
                        int imageWidth = loadedImage.getWidth();
                        int imageHeight = loadedImage.getHeight();

                        // The banner is stretched to the full screen width with its aspect ratio
                        // kept, using integer math: a 750x100 image on a 1080 px wide screen gets
                        // a height of 1080*100/750 = 144.
                        navigationImageParams.width = (int)screenSize.width;
                        navigationImageParams.height = (navigationImageParams.width * imageHeight)/imageWidth;
                    }
                    navigationImage.setLayoutParams(navigationImageParams);
                    navigationImage.setScaleType(ImageView.ScaleType.FIT_XY);
                });
            } else {
                ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(bannerUrl), new ApiObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        LiveBannerView liveBannerView = new LiveBannerView(MDGiftPCAActivity.this);

                        if (json != null) {
                            // The live banner appears only when the response holds a "value"
                            // object, and it then replaces the hidden static image; a failed or
                            // empty response leaves the layout unchanged.
                            JSONObject bannerObject = json.optJSONObject("value");
                            if (bannerObject != null) {
                                navigationImage.setVisibility(View.GONE);
                                liveBannerView.updateBannerTitle(bannerObject);
                                liveBannerView.setLayoutParams(params);
                                ViewGroup bannerLayout = (ViewGroup)findViewById(AppResources.Id.banner_layout);
                                bannerLayout.addView(liveBannerView);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                    }

                    @Override
                    public void onFinish() {
                    }
                });
            }
        }

        // The frame artwork is requested at design size, and the listener below rescales it to the
        // display.
        ImageCacheManager.getInstance().loadImage(sku.getFramePUrl(), new ImageSize((int)designWidth, (int)designHeight), fullScreenImage, -1,
                new ImageCacheManager.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String uri, View view, Bitmap loadedImage) {

                        // An empty or failed load returns early, leaving the view as the loader
                        // set it.
                        if (loadedImage == null || loadedImage.getWidth() <= 0 || loadedImage.getHeight() <= 0) {
                            return;
                        }

                        // Scale by display width from the top-left corner, the same mapping the
                        // photo frames use, so the photos line up with the openings.
                        final DisplayMetrics frameDm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(frameDm);
                        // A 1080 px wide display with a 750 px bitmap gives a scale of 1.44; dt
                        // and dh stay zero, so the translation leaves the top-left corner fixed.
                        float scale = frameDm.widthPixels / (float) loadedImage.getWidth();
                        float dt = 0;
                        float dh = 0;

                        Matrix matrix = new Matrix();
                        matrix.postScale(scale, scale);
                        matrix.postTranslate(dt, dh);

                        fullScreenImage.setImageBitmap(loadedImage);
                        fullScreenImage.setScaleType(ImageView.ScaleType.MATRIX);
                        fullScreenImage.setImageMatrix(matrix);
                    }
                });

        Button btnOk = (Button) findViewById(AppResources.Id.button_personalize);
        // The tint and label come from the sku only when it supplies them; otherwise the layout's
        // defaults stay.
        btnOk.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(welcomeButtonColor)) {
            ViewCompat.setBackgroundTintList(btnOk, ColorStateList.valueOf(CommonUtils.colorWithHexString(welcomeButtonColor)));
        }
        if (!TextUtils.isEmpty(sku.getButtonName())) {
            btnOk.setText(sku.getButtonName());
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AmplitudeTracker.PCAGetOurNewFreeAppButtonTapped();
                // The choice is posted and goNext(false) is called before the link opens; an empty
                // link falls back to a string resource, and if no app can handle it the failure is
                // only logged.
                postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "VIEWINSTORE");
                goNext(false);

                if (TextUtils.isEmpty(externalUrl)) {
                    externalUrl = getString(AppResources.DialogTextId.LINK_GIFT_APP_STORE);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Logger.error(MDActivity.TAG, "openweb--->no Pictora web found!");
                }
            }
        });

        TextView txtCancel = (TextView) findViewById(AppResources.Id.txt_nothanks);
        // setFlags replaces all paint flags with the underline flag alone, so anti-aliasing is
        // turned back on after it.
        txtCancel.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        txtCancel.getPaint().setAntiAlias(true);
        if (!TextUtils.isEmpty(noThanksColor)) {
            // A bad color value is caught here, so the text keeps its default color.
            try {
                txtCancel.setTextColor(CommonUtils.colorWithHexString(noThanksColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AmplitudeTracker.PCANoThanksButtonTapped();
                // When opened from My Deals, declining hides that banner and only finishes,
                // without posting a choice; otherwise NOTHANKS is posted and goNext(true) runs.
                if (fromMyDeals) {
                    // Mark so it won't be shown again
                    MyDealsUpsellManager.getInstance().setShowMyDealsBanner(false);
                    finish();
                } else {
                    postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "NOTHANKS");
                    goNext(true);
                }
            }
        });

        originalMargins = sku.getOriginalMargins();
        drawableRects = sku.getOriginalDrawableRects();
        // The rect count sets the number of openings; originalMargins is read with the same
        // indexes.
        photoCount = drawableRects.length;
        photoViews = new CustomPhotoView[photoCount];
        FrameLayout frameLayout = (FrameLayout) findViewById(AppResources.Id.frame_layout);
        for (int i = 0; i < photoCount; i++) {
            // Views are added with default layout params; fillPhotoFrame positions each one once
            // its photo loads.
            photoViews[i] = new CustomPhotoView(this);

            frameLayout.addView(photoViews[i]);
        }
        // The frame artwork is raised above the photo views so the photos show only through its
        // openings.
        fullScreenImage.bringToFront();

        // Cart previews are cached in memory and on disk, honour EXIF orientation, decode as
        // RGB_565, and are subsampled by powers of two.
        displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(AppResources.DiecutResources.ic_empty)
                .showImageOnFail(AppResources.DiecutResources.ic_error)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer())
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        loadCartPhotos();
        // SEEN is posted only after the whole screen is set up.
        postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "SEEN");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hidden on each resume so the status bar stays hidden after returning to the screen.
        CommonUtils.hideStatusBar(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyDealsProductFactory.Product product = MyDealsUpsellManager.getInstance().getProductInfo();
        if (product != null) {
            MyDealsProductFactory.Sku sku = product.getSkus().isEmpty() ? null : product.getSkus().get(0);
            if (sku != null) {
                // A display event with the sku key is sent on each start, paired with the hidden
                // event in onStop.
                AmplitudeTracker.PCADisplayed("Gift Cards", sku.getKey());
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AmplitudeTracker.PCAHidden();
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    private void loadCartPhotos() {
        final List<MDCart.MDCartItem> cartItems = MDCart.getInstance().getNormalOrderItems();

        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        final FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        // The frame gets the display width and a height at the design ratio: a 1080 px wide
        // display on 750x1334 gives 1080*1334/750 = 1920.
        frameLayoutParams.width = dm.widthPixels;
        frameLayoutParams.height = (int) (frameLayoutParams.width * designHeight / designWidth);
        fullScreenImage.setLayoutParams(frameLayoutParams);

        RelativeLayout.LayoutParams navigationImageParams = (RelativeLayout.LayoutParams)navigationImage.getLayoutParams();
        // The static-banner callback in onCreate also sets this margin, so whichever of the two
        // runs last decides it.
        navigationImageParams.topMargin = (int)((frameLayoutParams.height * bannerTopOffset) / designHeight);
        navigationImage.setLayoutParams(navigationImageParams);

        // At most min(cart size, photoCount) previews are requested, and with an empty cart no
        // opening is filled; each load is asynchronous, so the index is captured in a final copy.
        for (int i = 0; i < cartItems.size() && i < photoCount; i++) {
            final int index = i;
            ImageCacheManager.getInstance().loadImageEnsureComplete(cartItems.get(i).getPreview(),
                    new ImageSize(512, 512), displayOptions, null,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            MDCart.MDCartItem item = cartItems.get(index);
                            fillPhotoFrame(loadedImage, frameLayoutParams, index, item);

                            // Fill the remaining frames with the last photo
                            if (index == cartItems.size() - 1 && cartItems.size() < photoCount) {
                                for (int j = index + 1; j < photoCount; j++) {
                                    fillPhotoFrame(loadedImage, frameLayoutParams, j, cartItems.get(index));
                                }
                            }
                        }
                    });
        }
    }

    private void fillPhotoFrame(Bitmap loadedImage, FrameLayout.LayoutParams photoFrameParams, int position,
                                MDCart.MDCartItem cartItem) {
        // The same width/designWidth factor that sized the frame in loadCartPhotos, so the rects
        // land on the resized artwork: a rect left of 100 becomes 144 on a 1080 px display.
        float scale = photoFrameParams.width / designWidth;
        FrameLayout.LayoutParams photoViewLayoutParams = (FrameLayout.LayoutParams) photoViews[position].getLayoutParams();
        photoViewLayoutParams.leftMargin = (int) (drawableRects[position].left * scale);
        photoViewLayoutParams.topMargin = (int) (drawableRects[position].top * scale);
        photoViewLayoutParams.width = (int) (drawableRects[position].width() * scale);
        photoViewLayoutParams.height = (int) (drawableRects[position].height() * scale);
        photoViews[position].setLayoutParams(photoViewLayoutParams);

        // The margins are scaled by the same factor as the rect.
        float[] dstMarginsScaled = new float[originalMargins[position].length];
        for (int m = 0; m < originalMargins[position].length; m++) {
            dstMarginsScaled[m] = (float) originalMargins[position][m] * scale;
        }

        // Adjust the photo to fit
        MDPhotoEditHelper photoEditHelper = cartItem.initEditInfo_PCU("1x1", new SizeF(photoViewLayoutParams.width, photoViewLayoutParams.height),
                new SizeF(photoViewLayoutParams.width, photoViewLayoutParams.height),
                new MDPhotoEditHelper.BitmapSize(loadedImage.getWidth(), loadedImage.getHeight()), false);
        // If the cart item has sizes, the filter saved in its edit info for the first size is
        // applied to the new helper; otherwise the helper's own filter is kept.
        if (cartItem.getSizeList() != null && cartItem.getSizeList().size() > 0) {
            String refSize = cartItem.getSizeList().get(0);
            MDPhotoEditHelper.MDImageMeta imageMeta = cartItem.getEditInfo(refSize);
            if (imageMeta != null) {
                photoEditHelper.filterEffect(imageMeta.filterEffect);
            }
        }
        MDPhotoEditHelper.MDImageMeta imageMeta = photoEditHelper.getCurrentMeta();
        Matrix m = new Matrix(photoEditHelper.getMatrix(imageMeta));
        // The crop size is in bitmap pixels, the view size divided by zoom: a 300 px view at zoom
        // 1.5 gives a 200 px crop.
        int cropWidth = (int) (photoViewLayoutParams.width / imageMeta.zoom);
        int cropHeight= (int) (photoViewLayoutParams.height/ imageMeta.zoom);

        // Make the top-left corner of page as the center : 0
        int left = (int) Math.abs(imageMeta.offsetX / imageMeta.zoom);
        // The offsets are also divided by zoom, and only their magnitude is used as the crop's
        // start.
        int top = (int) Math.abs(imageMeta.offsetY / imageMeta.zoom);

        // A start at or beyond the edge of the bitmap is reset to 0 before the crop is clamped.
        if (left >= loadedImage.getWidth()) {
            left = 0;
        }
        if (top >= loadedImage.getHeight()) {
            top = 0;
        }
        // These clamps keep the crop inside the bitmap, so a 500 px bitmap with left 400 and a 200
        // px crop is cut to 100 px.
        if (left + cropWidth > loadedImage.getWidth()) {
            cropWidth = loadedImage.getWidth() - left;
        }
        if (top + cropHeight > loadedImage.getHeight()) {
            cropHeight = loadedImage.getHeight() - top;
        }
        // The helper's matrix is applied to the cropped region, with filtering.
        loadedImage = Bitmap.createBitmap(loadedImage, left, top, cropWidth, cropHeight, m, true);
        try {
            // A mutable ARGB copy is filled white and the crop drawn over it, so transparent
            // pixels show white; if this fails, the plain crop is used.
            Bitmap backgroundBitmap = loadedImage.copy(Bitmap.Config.ARGB_8888, true);
            Canvas newCanvas = new Canvas(backgroundBitmap);
            newCanvas.drawColor(Color.WHITE);// fill bg.
            newCanvas.drawBitmap(loadedImage, 0f, 0f, null);// draw bitmap
            loadedImage = backgroundBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        photoViews[position].setImageBitmap(loadedImage);

        // Grayscale and sepia replace the drawable with a filtered one; any other effect is shown
        // as it is.
        if (imageMeta.filterEffect == MDPhotoEditHelper.MDImageMeta.FILTER_GRAYSCALE) {
            BitmapDrawable bd = (BitmapDrawable) photoViews[position].getDrawable();
            bd = MDPhotoEditHelper.grayBitmap(getResources(), bd);
            photoViews[position].setImageDrawable(bd);
        } else if (imageMeta.filterEffect == MDPhotoEditHelper.MDImageMeta.FILTER_SEPIA) {
            BitmapDrawable bd = (BitmapDrawable) photoViews[position].getDrawable();
            bd = MDPhotoEditHelper.sepiaBitmap(photoViews[position].getResources(), bd);
            photoViews[position].setImageDrawable(bd);
        }

        photoViews[position].setCustomPhotoViewMode(CustomPhotoView.Mode.FRAME_MODE);
        // In frame mode the source is the whole view, and the scaled margins set where the photo
        // is drawn.
        photoViews[position].setSrcRect(new RectF(0, 0, photoViewLayoutParams.width, photoViewLayoutParams.height));
        photoViews[position].setDstMargins(dstMarginsScaled);
    }
}
