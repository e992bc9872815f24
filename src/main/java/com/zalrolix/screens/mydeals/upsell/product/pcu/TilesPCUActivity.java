/*
 * Shows an upsell screen that previews the user's cart photos inside four tile slots laid over a
 * full-screen background image, with a banner above them and buttons that open a store link or
 * decline the offer. onCreate reads the current product and its first SKU from the upsell manager,
 * sizes the background, creates one photo view per tile, then calls loadTileImages, which fetches
 * each preview asynchronously and hands it to placeTileImage to crop, fit and filter into its
 * slot. Tile positions come from static tables picked per screen type at class load; they are in
 * background-image pixels and are scaled by displayed width over bgImageWidth. The user's choice
 * is posted as SEEN, VIEWINSTORE or NOTHANKS, and onStart/onStop send display and hide tracking
 * events.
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
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.facedetection.FaceDetectionManager;
import com.zalrolix.resources.AppResources;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.base.MDBasePCUActivity;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.views.CustomPhotoView;

import java.util.ArrayList;
import java.util.List;

public class TilesPCUActivity extends MDBasePCUActivity {

    /*
    * tile bounds (left, top, right, bottom) in background image coordinates
    * */
    public static Rect[] tileRects = {
            new Rect(124, 433, 389, 720),
            new Rect(402, 460, 637, 728),
            new Rect(129, 741, 392, 1022),
            new Rect(406, 750, 644, 1015)
    };

    /**
     * Row i holds eight offsets for the tile at index i of tileRects; placeTileImage multiplies
     * them by the display ratio and passes them to the photo view as destination margins, so both
     * tables must keep the same row count.
     */
    public static int[][] tileAdjustments = {
            {5, -1, -1, -9, -2, -3, -2, -4},
            {0, 0, 3, -12, -1, -1, 0, 19},
            {0, 0, 3, -3, -3, -13, -6, 6},
            {3, 2, 5, -4, -4, -11, -6, 5}
    };

    static {
        // Runs once at class load and replaces both tables for PHONE_1x2 and PAD_3x4 screens;
        // other screen types keep the defaults. The tables must stay in the same pixel space as
        // the background size picked in onCreate, because every value is scaled by displayed width
        // divided by bgImageWidth.
        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PHONE_1x2) {
            tileRects = new Rect[]{
                    new Rect(252, 1025, 758, 1572),
                    new Rect(779, 1074, 1226, 1578),
                    new Rect(258, 1603, 764, 2142),
                    new Rect(783, 1623, 1232, 2123)
            };
            tileAdjustments = new int[][]{
                    {7, -2, 4, -24, -9, -11, -9, 42},
                    {0, 0, 6, -8, -5, -2, 0, 38},
                    {2, 5, 4, -5, -6, -26, -11, 15},
                    {4, 4, 13, -3, -4, -17, -4, 14}
            };
        } else if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
            tileRects = new Rect[]{
                    new Rect(258, 549, 765, 1101),
                    new Rect(794, 597, 1245, 1111),
                    new Rect(262, 1137, 776, 1680),
                    new Rect(800, 1159, 1255, 1664)
            };
            tileAdjustments = new int[][]{
                    {6, 0, 0, -20, -4, -4, -4, 42},
                    {4, 4, 4, 10, -4, 2, 0, 36},
                    {4, 2, 7, 0, -6, -20, -11, 12},
                    {2, 0, 8, -4, -6, -16, -6, 8}
            };
        }
    }

    private ImageView fullScreenImage;
    private ImageView navigationImage;
    private View controlsLayout;

    private CustomPhotoView[] tilePhotoViews;
    /**
     * Defaults only; onCreate overwrites both from the SKU or from a per-screen fallback before
     * any layout math uses them.
     */
    private int bgImageWidth = 750;
    private int bgImageHeight = 1334;
    /**
     * Stays 0 unless the product uses a smart top margin; the scaled formula in loadTileImages
     * then turns it into screen pixels.
     */
    private int bannerTopMargin = 0;

    /**
     * Replaced by tileRects.length in onCreate so the view array and the rectangle table line up.
     */
    private int tileCount = 4;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions imageOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.Layout2.activity_tiles_pcu);

        fullScreenImage = (ImageView) findViewById(AppResources.Id.image_full_screen);
        navigationImage = (ImageView) findViewById(AppResources.Id.image_navigation);
        controlsLayout = findViewById(AppResources.Id.layout_ctrls);

        final MyDealsProductFactory.Product product = MyDealsUpsellManager.getInstance().getProductInfo();
        // Without a product there is nothing to show, so the screen moves on before any views are
        // created.
        if (product == null) {
            goNext(true);
            return;
        }

        final MyDealsProductFactory.Sku sku = product.getSkus().get(0);

        if (sku == null) {
            goNext(true);
            return;
        }
        // A zero width or height from the SKU falls back to a size for the screen type, for
        // example 1440x2960 on PHONE_1x2; a non-zero value is needed because both are later used
        // as divisors.
        bgImageWidth = (int) sku.getBgImageSize().width;
        bgImageHeight = (int) sku.getBgImageSize().height;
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

        if (product.useSmartTopmargin()) {
            bannerTopMargin = product.getBannerTopMargin();
        }

        tileCount = tileRects.length;
        tilePhotoViews = new CustomPhotoView[tileCount];

        FrameLayout frameLayout = (FrameLayout) findViewById(AppResources.Id.frame_layout);
        for (int i = 0; i < tileCount; i++) {
            tilePhotoViews[i] = new CustomPhotoView(this);
            frameLayout.addView(tilePhotoViews[i]);
        }
        // Moves the background image to the top of its parent's drawing order after the tile views
        // were added.
        fullScreenImage.bringToFront();

        /*   post SEEN status   */
        postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "SEEN");

        // RGB_565 uses two bytes per pixel instead of four, and IN_SAMPLE_POWER_OF_2 lets the
        // decoder subsample by powers of two, keeping tile bitmaps small.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(AppResources.DiecutResources.ic_empty)
                .showImageOnFail(AppResources.DiecutResources.ic_error)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();


        // Must run after the background size and tile views are set, since it sizes the background
        // from bgImageWidth/bgImageHeight and fills tilePhotoViews.
        loadTileImages();

        // Runs after loadTileImages, so on tablets the 80dp value replaces the scaled margin set
        // there; the banner load callback may replace it again.
        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
            layoutParams.topMargin = CommonUtils.dipToPixels(this, 80);
        }

        ImageCacheManager.getInstance().loadImage(MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl(),
                navigationImage, new ImageCacheManager.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        // Its height was set in loadTileImages, so it already holds the displayed
                        // background height.
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();

                        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
                        if (product.useSmartTopmargin()) {
                            relativeLayoutParams.topMargin = product.getBannerTopMargin();
                        } else {
                            // bannerTopMargin is only set when the smart margin is used, so in
                            // this branch it is still 0 and the banner sits at the top.
                            relativeLayoutParams.topMargin = layoutParams.height * bannerTopMargin / bgImageHeight;
                        }

                        if (loadedImage != null) {
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                            int sideMargin = 0;
                            if (MyDealsUpsellManager.getInstance().getProductInfo().isOldPhotoBookPCUBanner() && CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
                                sideMargin = (int) (displayMetrics.widthPixels * 0.1f);
                            }
                            // The banner spans the screen width minus any side margins and keeps
                            // the bitmap's aspect; e.g. 1080 px wide on a tablet with the old
                            // banner gives 108 px margins and width 864, and a 1200x300 bitmap
                            // then gets height 216.
                            relativeLayoutParams.width = displayMetrics.widthPixels - sideMargin * 2;
                            relativeLayoutParams.height = relativeLayoutParams.width *
                                    loadedImage.getHeight() / loadedImage.getWidth();
                            relativeLayoutParams.leftMargin = sideMargin;
                            relativeLayoutParams.rightMargin = sideMargin;
                        }
                        navigationImage.setLayoutParams(relativeLayoutParams);
                        navigationImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                });

        // The background is requested at the background image's own size so the tile coordinates
        // match it.
        ImageCacheManager.getInstance().loadImage(sku.getFramePUrl(),
                new ImageSize(bgImageWidth, bgImageHeight), fullScreenImage, -1, null);
        controlsLayout.setVisibility(View.VISIBLE);

        // Only default-type screens whose scale is 16/10 get the extra 8dp bottom margin.
        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.DEFAULT &&
                "16/10".equals(CommonUtils.checkDeviceType(AppConfig.getApplication()).getScreenScale())) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) controlsLayout.getLayoutParams();
            layoutParams.bottomMargin = CommonUtils.dipToPixels(this, 8);
        }

        Button button = (Button) controlsLayout.findViewById(AppResources.Id.button_personalize);
        if (!TextUtils.isEmpty(sku.getButtonName())) {
            button.setText(sku.getButtonName());
        }

        if (!TextUtils.isEmpty(sku.getWelcomeCTAButtonColor())) {
            // A non-empty hex colour from the SKU tints the button background.
            ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(CommonUtils.colorWithHexString(sku.getWelcomeCTAButtonColor())));
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The VIEWINSTORE choice is posted and the flow advanced before the store is
                // opened, so both happen even if no app can handle the link.
                AmplitudeTracker.PCAGetOurNewFreeAppButtonTapped();

                postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "VIEWINSTORE");
                goNext(false);

                String storeUrl = getString(AppResources.DialogTextId.LINK_PHOTOTILES_APP_STORE);

                // The SKU's external URL, when non-empty, replaces the default store link from
                // resources.
                if (!TextUtils.isEmpty(sku.getExternalUrl())) {
                    storeUrl = sku.getExternalUrl();
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        storeUrl));
                // If no activity handles the view intent, the failure is only logged and the user
                // stays on this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.e(MDActivity.TAG, "openStore--->no market app found!");
                }
            }
        });

        TextView txtNoThanks = (TextView) controlsLayout.findViewById(AppResources.Id.txt_nothanks);
        if (!TextUtils.isEmpty(sku.getNoThanksColor())) {
            // A colour string that fails to parse is printed and the text keeps its layout colour.
            try {
                txtNoThanks.setTextColor(CommonUtils.colorWithHexString(sku.getNoThanksColor()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        txtNoThanks.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        txtNoThanks.getPaint().setAntiAlias(true);//抗锯齿
        txtNoThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmplitudeTracker.PCANoThanksButtonTapped();
                // Opened from My Deals, declining hides the My Deals banner and closes the screen
                // without posting a choice; otherwise NOTHANKS is posted and the flow moves on.
                if (fromMyDeals) {
                    MyDealsUpsellManager.getInstance().setShowMyDealsBanner(false);
                    finish();
                } else {
                    postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "NOTHANKS");
                    goNext(true);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Repeats the product and SKU checks on each resume and also leaves when the SKU has no
        // frame URL; any exception is printed and the screen stays.
        try {
            final MyDealsProductFactory.Product product = MyDealsUpsellManager.getInstance().getProductInfo();
            if (product == null) {
                goNext(true);
                return;
            }

            final MyDealsProductFactory.Sku sku = product.getSkus().get(0);

            if (sku == null) {
                goNext(true);
                return;
            }

            if (TextUtils.isEmpty(sku.getFramePUrl())) {
                goNext(true);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the display with the first SKU's key only when both product and SKU exist;
        // onStop sends the matching hide event.
        MyDealsProductFactory.Product productInfo = MyDealsUpsellManager.getInstance().getProductInfo();
        if (productInfo != null) {
            MyDealsProductFactory.Sku skuInfo = productInfo.getSkus().get(0);
            if (skuInfo != null) {
                AmplitudeTracker.PCADisplayed("Photo Tiles",
                        skuInfo.getKey());
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        AmplitudeTracker.PCAHidden();
    }

    private void loadTileImages() {
        List<MDCart.MDCartItem> items = MDCart.getInstance().getNormalOrderItems();
        if (fromMyDeals && (items == null || items.isEmpty())) {
            items = new ArrayList<>();
            MDCart.MDCartItem item = new MDCart.MDCartItem();
            item.setPreview(MyDealsUpsellManager.getInstance().getMyDealsPhotoUrl());
            items.add(item);
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        // The background fills the screen width and keeps its aspect; 1080 px wide with a 750x1334
        // background gives height 1080*1334/750 = 1920.
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = layoutParams.width * bgImageHeight / bgImageWidth;

        fullScreenImage.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
        // Integer math scales the margin from background pixels to screen pixels, e.g. a margin of
        // 100 with height 1920 and 1334 gives 143.
        relativeLayoutParams.topMargin = layoutParams.height * bannerTopMargin / bgImageHeight;
        navigationImage.setLayoutParams(relativeLayoutParams);

        // Starts at most tileCount loads; each callback captures its own index, and callbacks can
        // arrive in any order.
        for (int i = 0; i < items.size() && i < tileCount; i++) {
            final List<MDCart.MDCartItem> finalItems = items;
            final FrameLayout.LayoutParams finalLayoutParams = layoutParams;
            final int finalI = i;
            ImageCacheManager.getInstance().loadImageEnsureComplete(
                    items.get(i).getPreview(),
                    new ImageSize(512, 512), imageOptions, null,
                    new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            MDCart.MDCartItem item = finalItems.get(finalI);
                            placeTileImage(loadedImage, finalLayoutParams, finalI, item);

                            // fill the remaining tiles with the last photo
                            if (finalI == finalItems.size() - 1 && finalItems.size() < tileCount) {
                                for (int i = finalI + 1; i < tileCount; i++) {
                                    placeTileImage(loadedImage, finalLayoutParams, i, finalItems.get(finalI));
                                }
                            }
                        }
                    });
        }
    }

    private void placeTileImage(Bitmap loadedImage, FrameLayout.LayoutParams layoutParams, int index, MDCart.MDCartItem item) {
        // A failed load clears the tile and skips all layout and cropping.
        if (loadedImage == null) {
            tilePhotoViews[index].setImageBitmap(null);
            return;
        }

        try {
            // Face detection runs only for My Deals items without an eye position; the first
            // result is stored in the manager and reused by every later call, and any exception is
            // printed without stopping placement.
            if (!item.hasEyePosition() && fromMyDeals) {
                if (MyDealsUpsellManager.getInstance().getFaceResult() == null) {
                    MyDealsUpsellManager.getInstance().setFaceResult(
                            FaceDetectionManager.getInstance().getEyeCenterSync(loadedImage));
                }
                item.setFaceInfo(MyDealsUpsellManager.getInstance().getFaceResult());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Scales background-image pixels to screen pixels; with width 1080 and 750 the ratio is
        // 1.44, so default tile 0 gets left 178, top 623, width 381 and height 413 after
        // truncation.
        float ratio = (float) layoutParams.width / bgImageWidth;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tilePhotoViews[index].getLayoutParams();
        params.leftMargin = (int) (tileRects[index].left * ratio);
        params.topMargin = (int) (tileRects[index].top * ratio);
        params.width = (int) (tileRects[index].width() * ratio);
        params.height = (int) (tileRects[index].height() * ratio);
        tilePhotoViews[index].setLayoutParams(params);

        // The adjustments are scaled by the same ratio so they stay proportional to the tile.
        float[] adjustment = new float[tileAdjustments[index].length];
        for (int i = 0; i < tileAdjustments[index].length; i++) {
            adjustment[i] = tileAdjustments[index][i] * ratio;
        }

        // The edit helper is set up with the tile's on-screen size for both target sizes and with
        // the bitmap's real size, so its matrix maps the photo into this tile.
        final MDPhotoEditHelper helper = item.initEditInfo_PCU("1x1",
                new SizeF(params.width, params.height),
                new SizeF(params.width, params.height),
                new MDPhotoEditHelper.BitmapSize(loadedImage.getWidth(), loadedImage.getHeight()), false);

        // A filter chosen for the item's first size is copied to the helper, so the tile shows the
        // same effect.
        if (item.getSizeList() != null && item.getSizeList().size() > 0) {
            MDPhotoEditHelper.MDImageMeta firstMeta = item.getEditInfo(item.getSizeList().get(0));
            if (firstMeta != null) {
                helper.filterEffect(firstMeta.filterEffect);
            }
        }
        MDPhotoEditHelper.MDImageMeta meta = helper.getCurrentMeta();

        // A copy of the helper's matrix, so cropping does not change the helper's own state.
        Matrix matrix = new Matrix(helper.getMatrix(meta));

        // The visible region in bitmap pixels is the tile size divided by zoom, starting at the
        // absolute offsets divided by zoom; a 381x413 tile at zoom 2 with offsetX -100 gives a
        // 190x206 region starting at x 50.
        int matrixWidth = (int) (params.width / meta.zoom);
        int matrixHeight = (int) (params.height / meta.zoom);
        int x = (int) Math.abs(meta.offsetX / meta.zoom);
        int y = (int) Math.abs(meta.offsetY / meta.zoom);
        // An origin at or past the bitmap edge falls back to 0 before the width and height are
        // computed.
        if (x >= loadedImage.getWidth()) x = 0;
        if (y >= loadedImage.getHeight()) y = 0;
        // Width and height are cut so the region ends at the bitmap edge; a 512 px wide bitmap
        // with x 400 and width 190 yields 112. The matrix is applied while cropping, with
        // filtering on.
        loadedImage = Bitmap.createBitmap(
                loadedImage,
                (x > loadedImage.getWidth()) ? 0 : x,
                (y > loadedImage.getHeight()) ? 0 : y,
                (matrixWidth + x > loadedImage.getWidth()) ? (loadedImage.getWidth() - x) : matrixWidth,
                (matrixHeight + y > loadedImage.getHeight()) ? (loadedImage.getHeight() - y) : matrixHeight,
                matrix, true);

        try {
            // The cropped bitmap is drawn over a white-filled mutable ARGB_8888 copy, so any
            // transparent pixels show as white; if this fails the cropped bitmap is used as is.
            final Bitmap w = loadedImage.copy(Bitmap.Config.ARGB_8888, true);
            final Canvas c = new Canvas(w);
            c.drawColor(Color.WHITE);
            c.drawBitmap(loadedImage, 0, 0, null);

            loadedImage = w;
        } catch (Exception e) {
            e.printStackTrace();
        }

        tilePhotoViews[index].setImageBitmap(loadedImage);

        // Grayscale and sepia replace the drawable just set, which relies on it being the
        // BitmapDrawable that setImageBitmap creates.
        if (meta.filterEffect == MDPhotoEditHelper.MDImageMeta.FILTER_GRAYSCALE) {
            BitmapDrawable grayDraw =
                    com.zalrolix.screens.mydeals.MDPhotoEditHelper.grayBitmap(getResources(),
                            (BitmapDrawable) tilePhotoViews[index].getDrawable());
            tilePhotoViews[index].setImageDrawable(grayDraw);
        } else if (meta.filterEffect == MDPhotoEditHelper.MDImageMeta.FILTER_SEPIA) {
            BitmapDrawable sepiaDraw =
                    com.zalrolix.screens.mydeals.MDPhotoEditHelper.sepiaBitmap(tilePhotoViews[index].getResources(),
                            (BitmapDrawable) tilePhotoViews[index].getDrawable());
            tilePhotoViews[index].setImageDrawable(sepiaDraw);
        }

        // The source rectangle is the full tile size, and the scaled adjustments become the
        // destination margins.
        tilePhotoViews[index].setCustomPhotoViewMode(CustomPhotoView.Mode.FRAME_MODE);
        tilePhotoViews[index].setSrcRect(new RectF(0, 0, params.width, params.height));
        tilePhotoViews[index].setDstMargins(adjustment);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored unless the screen was opened from My Deals, so the upsell flow can only
        // be left through its buttons.
        if (fromMyDeals) {
            super.onBackPressed();
        }
    }
}
