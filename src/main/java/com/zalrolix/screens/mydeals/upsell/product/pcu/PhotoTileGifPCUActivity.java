/*
 * Runs an upsell screen that animates the preview images of the cart's order items as tiles on a
 * 3x3 grid over a full-screen background, with a banner at the top, a button that opens an
 * external store link and a "no thanks" link. onCreate reads the first SKU of the current upsell
 * product, builds the nine grid photo views with their frame overlays plus two hand images, scales
 * the background to cover the screen and starts loading the banner. The grid is sized only when
 * the banner finishes loading, from the space left between the banner and the bottom buttons; that
 * callback then runs fillFrameItems, which assigns items to grid slots, and loadFrameImages, whose
 * completed loads each place and render one view through setupImageItem. Separately, onResume
 * starts a fixed-rate timer whose ticks reach advanceFrame on the main thread through a handler,
 * and each tick shows the next of eleven slides from frameIndexes; onPause stops the timer.
 */
package com.zalrolix.screens.mydeals.upsell.product.pcu;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.resources.AppResources;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.base.MDBasePCUActivity;
import com.zalrolix.views.CustomPhotoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * fromMyDeals, goNext and postChoice come from MDBasePCUActivity; this screen calls goNext(true)
 * when product data is missing or the user declines, and goNext(false) when the user takes the
 * offer.
 */
public class PhotoTileGifPCUActivity extends MDBasePCUActivity {

    /**
     * Turns each timer tick into one advanceFrame call on the thread whose looper it was built on,
     * which is the main thread because onCreate builds it. The activity is reachable only through
     * a WeakReference, so a message handled after the activity has been collected does nothing.
     * The message's what code is ignored: any message advances exactly one slide.
     */
    private static class FrameHandler extends Handler {
        public WeakReference<PhotoTileGifPCUActivity> activity = null;
        public FrameHandler(PhotoTileGifPCUActivity activity){
            super();
            if (activity != null) {
                this.activity = new WeakReference<PhotoTileGifPCUActivity>(activity);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (activity != null && activity.get() != null){
                activity.get().advanceFrame();
            }
        }
    }


    /**
     * Extra photo views that stand in for grid views on two slides: slide 0 position 0 with the
     * left hand, and slide 3 position 2 (slot 2), tilted by one degree, with the right hand. They
     * are added to frameLayout only when advanceFrame first shows them, so they draw above every
     * grid view and overlay, and the matching hand is then brought above them.
     */
    private CustomPhotoView firstFramePhoto;
    private CustomPhotoView specialFramePhoto;

    private ImageView fullScreenImage;
    private ImageView bannerImage;

    /**
     * Created in onCreate after the product checks; frameTicker calls it from the timer thread.
     */
    private FrameHandler frameHandler;

    /**
     * Null while paused. animGif creates it when null and onPause shuts it down and clears it, so
     * each resume schedules ticks on a fresh executor instead of adding a second schedule to an
     * old one.
     */
    private ScheduledExecutorService gifScheduler;

    private View controlsLayout;

    MyDealsProductFactory.Sku productSku;

    private Button personalizeButton;
    private FrameLayout frameLayout;
    /**
     * Arrays indexed by grid slot 0 to 8 in row-major order: slot / 3 is the row and slot % 3 the
     * column, so slots 0 1 2 form the top row, 3 4 5 the middle and 6 7 8 the bottom.
     */
    private CustomPhotoView framePhotoViews[];
    private ImageView frameOverlays[];          // overlay frame images on top of the photos
    private ViewGroup frameContainers[];
    private ImageView leftHandView;
    private ImageView rightHandView;

    /**
     * frameLoaded[slide][position] becomes true when the image for that slide entry finishes
     * loading; the rows are allocated in fillFrameItems.
     */
    private boolean frameLoaded[][];

    /**
     * Indexed by grid slot. Slot 6 never receives an item because no slide in frameIndexes uses
     * it; the array stays null when there are no items at all.
     */
    private MDCart.MDCartItem frameItems[];

    // original background image size
    private int bgImageWidth = 750;           // actual size for the original image background
    /**
     * Replaced in onCreate by the SKU's background size, or by a per-device fallback when that
     * size is zero; only the height is read, to scale the banner's top margin to the screen.
     */
    private int bgImageHeight = 1334;           // actual size for the original image background

    /**
     * onCreate resets this to 0 and sets it again only when the product uses a smart top margin,
     * so the device-based value here is not what the banner layout ends up using.
     */
    private int bannerTopMargin = (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) ? 240 : 164;		            // the top margin of the banner in the original layout
    private int screenWidth;
    private int screenHeight;
    /**
     * Must equal the number of rows in frameIndexes, because advanceFrame, fillFrameItems and
     * loadFrameImages read rows 0 to frameCount - 1. Slides 0 to 7 build up the top two grid rows
     * (slide 4 shows slide 3's slots again, but with slot 2 back in its normal view); slide 8
     * shows a plus of slots 1, 3, 4, 5 and 7, slide 9 the diagonal 0, 4, 8 and slide 10 the middle
     * column 1, 4, 7.
     */
    private int frameCount = 11;		          // number of frames (GIF animation).  Custom view definitions are hardcoded for each frame count value.


    /**
     * Used for remote previews. RGB_565 and power-of-two subsampling keep the tile bitmaps small,
     * and both memory and disk caching make repeated loads of the same preview cheap.
     */
    private DisplayImageOptions cachedOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(AppResources.DiecutResources.ic_empty)
            .showImageOnFail(AppResources.DiecutResources.ic_error)
            .resetViewBeforeLoading(true)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new SimpleBitmapDisplayer())
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .build();

    /**
     * Used for "file:" previews. Only the disk cache is off; the memory cache still serves
     * repeated loads of the same file.
     */
    private DisplayImageOptions uncachedOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(AppResources.DiecutResources.ic_empty)
            .showImageOnFail(AppResources.DiecutResources.ic_error)
            .resetViewBeforeLoading(true)
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new SimpleBitmapDisplayer())
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .build();


    /**
     * Grows by one on every tick; advanceFrame takes it modulo frameCount to pick the slide.
     */
    private int frameCounter = 0;
    /**
     * Serves as the timer period, so it is how long each slide stays on screen, in milliseconds.
     * onCreate replaces it with the SKU's value.
     */
    private long gifDuration = 3000;


    /**
     * Layout values in the pixels of a reference design screen. The ratios derived from them are
     * applied to the real screen size in the banner callback.
     */
    private float designWidth = 834;
    private float designHeight = 1484;
    private float centerXRatio = 0.5f;
    /**
     * With the default values the grid's center sits at 873 / 1484, about 0.588 of the screen
     * height.
     */
    private float centerYRatio = 873.0f / 1484.0f;
    private PointF centerRatio = new PointF(centerXRatio, centerYRatio);
    private PointF centerPoint = new PointF(designWidth * centerRatio.x, designHeight * centerRatio.y);
    private float outerMargin  = 72.0f;
    /**
     * With the defaults the grid is 834 - 2 * 72 = 690 design pixels wide, so outerRatio is 690 /
     * 834, about 0.827. The banner callback uses outerRatio to cap the grid's width relative to
     * the screen.
     */
    private float outerSize    = designWidth - outerMargin * 2.0f;
    private float outerRatio   = outerSize / designWidth;
    private float ptViewWidth  = 195.0f;		// recalculated at runtime from the center point and outer size
    /**
     * Tile width as a share of the grid width: 195 / 690 is about 0.283. Three tiles take 585 of
     * 690, which leaves two gaps of 52.5. At runtime ptMargin is computed this way, so the design
     * value 48 here is overwritten.
     */
    private float ptWidthRatio = 195.0f / outerSize;
    private float ptMargin     = 48.0f;
    /**
     * Only left and top are read. They shift each overlay up and left by that fraction of the
     * overlay's own width and height, so the frame artwork surrounds the photo.
     */
    private RectF framePadding = new RectF(0.027906977f, 0.03708134f, 0.09767442f, 0.06315789f);		// offsets the overlay frame against the photo
    /**
     * Overlay size as a multiple of the tile width: a 195-pixel tile gets an overlay of about
     * 222.4 x 216.2.
     */
    private SizeF photoScale   = new SizeF(1.1405835f, 1.1087533f);

    /**
     * Hand sizes and offsets as multiples of the tile width. The offsets are subtracted from the
     * tile's margins and the scales give the hand's size. For example, the default right hand on a
     * 195-pixel tile is 306 x 616 and sits 28 pixels left of and 48 pixels above the tile.
     */
    private SizeF leftHandScale = new SizeF(1.8238342f, 3.2227979f);
    private SizeF leftHandOffset = new SizeF(0.3626943f, 0.14507772f);
    private SizeF rightHandScale  = new SizeF(306.0f/195.0f, 616.0f/195.0f);
    private SizeF rightHandOffset = new SizeF(28.0f/195.0f, 48.0f/195.0f);

    /**
     * Drawable ids that the constructor swaps for pad or s8 variants on those device types.
     */
    private int pcaBgRes = AppResources.DiecutResources.tiles_animation_pca_bg_normal;
    private int handsLeftRes = AppResources.DiecutResources.tiles_animation_hands_left_normal;
    private int handsRightRes = AppResources.DiecutResources.tiles_animation_hands_right_normal;
    private int framesBgRes = AppResources.DiecutResources.tiles_bg;

    // mapping for all frame animation instances.
    // For each slide/frame define the array index of the corresponding frameView/customView object to control position/size/rotation and visibility
    private int [][] frameIndexes = new int[][] /*[UPDATE_COUNT] [VIEW_COUNT]*/
            {
                    { 0 },						// slide 0
                    { 0 },						// slide 1
                    { 0, 1 },				    // slide 2
                    { 0, 1, 2 },				// slide 3
                    { 0, 1, 2 },  			    // slide 4
                    { 0, 1, 2, 3 },				// slide 5
                    { 0, 1, 2, 3, 4 },			// slide 6
                    { 0, 1, 2, 3, 4, 5 },		// slide 7
                    { 1, 3, 4, 5, 7 },			// slide 8
                    { 0, 4, 8},           		// slide 9
                    { 1, 4, 7},          		// slide 10
            };

    /**
     * Total height of the button area at the bottom of the screen. The banner callback keeps the
     * grid out of this area.
     */
    private float buttonContainerHeight            // height of the button area at the bottom of the screen
            = CommonUtils.getDimensionPixelSize(AppConfig.getApplication(), AppResources.DimenRes.app_button_height)
            + CommonUtils.getDimensionPixelSize(AppConfig.getApplication(), AppResources.DimenRes.pcu_no_thanks_height)
            + CommonUtils.getDimensionPixelSize(AppConfig.getApplication(), AppResources.DimenRes.pcu_no_thanks_bottom_margin);
    private String layoutVariant = "normal";
    private String imageVariant = "normal";

    /**
     * Field initializers have already run with the default phone values. Each branch overrides the
     * design values and also recomputes the derived fields (centerRatio, centerPoint, outerSize,
     * outerRatio, ptWidthRatio), because initializers do not run again after the design values
     * change.
     */
    public PhotoTileGifPCUActivity() {
        // device specific design values
        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
            layoutVariant = "pad";
            imageVariant = "pad";
            designWidth = 1536.0f;
            designHeight = 2048.0f;
            centerXRatio = 0.5f;
            // On PAD_3x4 the grid's center sits at 1157 / 2048, about 0.565 of the height, and the
            // grid is 1536 - 334 = 1202 design pixels wide.
            centerYRatio = 1157.0f / 2048.0f;
            centerRatio = new PointF(centerXRatio, centerYRatio);
            centerPoint = new PointF(designWidth * centerRatio.x, designHeight * centerRatio.y);
            outerMargin = 167.0f;
            outerSize = designWidth - 167.0f * 2.0f;
            outerRatio = outerSize / designWidth;
            ptViewWidth = 337.0f;
            ptWidthRatio = 337.0f / outerSize;
            ptMargin = 78.0f;
            leftHandScale = new SizeF(1.9260355f, 3.168639f);
            leftHandOffset = new SizeF(0.49112427f, 0.06804734f);
            rightHandScale = new SizeF(1.7215569f, 3.1497006f);
            rightHandOffset = new SizeF(0.1497006f, 0.24550898f);
            pcaBgRes = AppResources.DiecutResources.tiles_animation_pca_bg_pad;
            handsLeftRes = AppResources.DiecutResources.tiles_animation_hands_left_pad;
            handsRightRes = AppResources.DiecutResources.tiles_animation_hands_right_pad;
        } else if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PHONE_1x2) {
            // On PHONE_1x2 the grid is 700 - 102 = 598 design pixels wide and its center sits at
            // 792.5 / 1439, about 0.551 of the height.
            layoutVariant = "s8";
            imageVariant = "s8";
            designWidth = 700.0f;
            designHeight = 1439.0f;
            centerXRatio = 0.5f;
            centerYRatio = 792.5f / 1439.0f;
            centerRatio = new PointF(centerXRatio, centerYRatio);
            centerPoint = new PointF(designWidth * centerRatio.x, designHeight * centerRatio.y);
            outerMargin = 51.0f;
            outerSize = designWidth - 51.0f * 2.0f;
            outerRatio = outerSize / designWidth;
            ptViewWidth = 169.0f;
            ptWidthRatio = 169.0f / outerSize;
            ptMargin = 40.0f;
            leftHandScale = new SizeF(1.7559524f, 3.2202382f);
            leftHandOffset = new SizeF(0.29761904f, 0.13690476f);
            rightHandScale = new SizeF(1.5149701f, 3.1437125f);
            rightHandOffset = new SizeF(0.13333334f, 0.24848485f);
            pcaBgRes = AppResources.DiecutResources.tiles_animation_pca_bg_s8;
            handsLeftRes = AppResources.DiecutResources.tiles_animation_hands_left_s8;
            handsRightRes = AppResources.DiecutResources.tiles_animation_hands_right_s8;
        } else if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.DEFAULT
                && "16/10".equals(CommonUtils.checkDeviceType(AppConfig.getApplication()).getScreenScale())) {
            // Default-type screens with a 16/10 scale reuse every pad value and resource. The only
            // difference is the center at 1057 / 2048, about 0.516, which places the grid higher
            // than on PAD_3x4.
            layoutVariant = "pad";
            imageVariant = "pad";
            designWidth = 1536.0f;
            designHeight = 2048.0f;
            centerXRatio = 0.5f;
            centerYRatio = 1057.0f / 2048.0f;
            centerRatio = new PointF(centerXRatio, centerYRatio);
            centerPoint = new PointF(designWidth * centerRatio.x, designHeight * centerRatio.y);
            outerMargin = 167.0f;
            outerSize = designWidth - 167.0f * 2.0f;
            outerRatio = outerSize / designWidth;
            ptViewWidth = 337.0f;
            ptWidthRatio = 337.0f / outerSize;
            ptMargin = 78.0f;
            leftHandScale = new SizeF(1.9260355f, 3.168639f);
            leftHandOffset = new SizeF(0.49112427f, 0.06804734f);
            rightHandScale = new SizeF(1.7215569f, 3.1497006f);
            rightHandOffset = new SizeF(0.1497006f, 0.24550898f);
            pcaBgRes = AppResources.DiecutResources.tiles_animation_pca_bg_pad;
            handsLeftRes = AppResources.DiecutResources.tiles_animation_hands_left_pad;
            handsRightRes = AppResources.DiecutResources.tiles_animation_hands_right_pad;
        }
    }

    /**
     * Builds the views and starts every load. Grid sizing, item assignment and tile loading are
     * all deferred to the banner's completion callback, so none of them happen if the banner never
     * loads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout2.activity_phototiles_gif_pcu);

        this.bannerImage = (ImageView)this.findViewById(AppResources.Id.image_navigation);
        this.fullScreenImage = (ImageView)this.findViewById(AppResources.Id.image_full_screen);
        this.controlsLayout = this.findViewById(AppResources.Id.layout_ctrls);

        // get product information from upsell manager
        final MyDealsUpsellManager upsellManager = MyDealsUpsellManager.getInstance();
        // With no product, or no first SKU below, the screen moves on at once and returns before
        // the handler and the grid views are created.
        final MyDealsProductFactory.Product product = upsellManager.getProductInfo();
        if (product == null) {
            goNext(true);
            return;
        }

        // use the first SKU in the list
        productSku = product.getSkus().get(0);

        if (productSku == null) {
            goNext(true);
            return;
        }

        // Created on the main thread, so advanceFrame runs there even though the ticks come from
        // the scheduler thread.
        this.frameHandler = new FrameHandler(this);

        // setup the layout characteristics for full screen images for portrait
        this.bgImageWidth = (int) productSku.getBgImageSize().width;
        this.bgImageHeight = (int) productSku.getBgImageSize().height;
        this.screenWidth = (int) CommonUtils.getRealScreenSize(AppConfig.getApplication()).width;
        this.screenHeight = (int) CommonUtils.getRealScreenSize(AppConfig.getApplication()).height;

        // A zero width or height means the SKU gave no background size. The fallback depends on
        // the device: 1536 x 2048 on PAD_3x4, 1440 x 2960 on PHONE_1x2 and 750 x 1334 on all
        // others.
        if (this.bgImageWidth == 0 || this.bgImageHeight == 0) {
            if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
                this.bgImageWidth = 1536;
                this.bgImageHeight = 2048;
            } else if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PHONE_1x2) {
                this.bgImageWidth = 1440;
                this.bgImageHeight = 2960;
            } else {
                this.bgImageWidth = 750;
                this.bgImageHeight = 1334;
            }
        }

        // The banner callback then computes a top margin of 0, unless the product uses a smart top
        // margin; in that case the callback uses the product's value directly.
        this.bannerTopMargin = 0;
        // Set again here so that it keeps matching the eleven rows of frameIndexes.
        this.frameCount = 11;
        if (product.useSmartTopmargin()) {
            this.bannerTopMargin = product.getBannerTopMargin();
        }


        this.frameLayout = (FrameLayout) this.findViewById(AppResources.Id.frame_layout);
        this.personalizeButton = (Button)this.findViewById(AppResources.Id.button_personalize);

        // pre-instantiate a CustomPhotoView for each slot of the 3x3 grid
        this.framePhotoViews = new CustomPhotoView[9];
        // The nine photo views and overlays match the grid slots. frameLoaded gets one row per
        // slide, and fillFrameItems fills in those rows.
        this.frameOverlays = new ImageView[9];
        this.frameContainers = new ViewGroup[PhotoTileGifPCUActivity.this.frameCount];
        frameLoaded = new boolean[PhotoTileGifPCUActivity.this.frameCount][];

        this.gifDuration = productSku.getGifDuration();
        // fall back when the configured duration is too short

        if (this.gifDuration < 100)
        {
            // A SKU value below 100 ms, such as 0 or 50, becomes 900 ms; a value of exactly 100 is
            // kept.
            this.gifDuration = 900;
        }

        // Each photo is added just before its overlay, so an overlay always draws above its own
        // photo. All of them stay GONE until advanceFrame shows them.
        for (int i = 0; i < this.framePhotoViews.length; i++) {
            this.framePhotoViews[i] = new CustomPhotoView(this);
            this.frameOverlays[i] = new ImageView(this);
            this.framePhotoViews[i].setVisibility(View.GONE);
            this.frameOverlays[i].setVisibility(View.GONE);
            this.frameLayout.addView(this.framePhotoViews[i]);
            this.frameLayout.addView(this.frameOverlays[i]);
        }

        // add wrist/arm images to layout but hide until needed
        this.leftHandView = new ImageView(this);
        // The hands start hidden and are added after all grid views, so they draw above the tiles
        // and overlays.
        this.rightHandView = new ImageView(this);
        this.leftHandView.setVisibility(View.GONE);
        this.rightHandView.setVisibility(View.GONE);

        // separate photo views for the first frame and the special frame
        this.firstFramePhoto = new CustomPhotoView(this);
        // These two are not added to the layout here; advanceFrame adds each one the first time it
        // is shown.
        this.specialFramePhoto = new CustomPhotoView(this);

        this.firstFramePhoto.setVisibility(View.GONE);
        this.specialFramePhoto.setVisibility(View.GONE);

        this.frameLayout.addView(this.leftHandView);
        this.frameLayout.addView(this.rightHandView);

        // Records a "SEEN" choice for the product type once per onCreate, before any image has
        // loaded.
        MDBasePCUActivity.postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "SEEN");

        // load the banner image without downscaling
        final DisplayImageOptions mExternalImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(AppResources.DiecutResources.ic_empty)
                .showImageOnFail(AppResources.DiecutResources.ic_error)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer())
                .imageScaleType(ImageScaleType.NONE_SAFE)
                .build();
        // The banner is decoded at most at screen size, and NONE_SAFE in the options above avoids
        // further downscaling.
        final ImageSize mBannerImageSize = new ImageSize(screenWidth, screenHeight);

        // The banner's completion callback does the rest of the setup: it places the banner, sizes
        // the grid, assigns and loads the tiles and makes the personalize button visible. A banner
        // that fails to load leaves all of that undone.
        ImageCacheManager.getInstance().loadImageEnsureComplete(MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl(), mBannerImageSize, mExternalImageOptions,
                this.bannerImage, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {

                        bannerImage.setImageBitmap(loadedImage);

                        DisplayMetrics metrics = new DisplayMetrics();

                        // calculate screen margin relative to screen size from margin relative to portrait and original image size in portrait
                        // If product definition says to use product banner size values (top margin) then simply use those values straightaway
                        int topMargin = CommonUtils.mathRound2Int((float) (screenHeight * bannerTopMargin) / bgImageHeight);
                        if (product.useSmartTopmargin()) {
                            topMargin =  product.getBannerTopMargin();
                        }
                        int bannerWidth = screenWidth;
                        // The banner spans the full screen width and keeps its aspect ratio: a 750
                        // x 200 image on a 1080-wide screen becomes 1080 x 288.
                        int bannerHeight = CommonUtils.mathRound2Int((float) screenWidth * loadedImage.getHeight() / loadedImage.getWidth());

                        RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) bannerImage
                                .getLayoutParams();
                        mLayoutParams.topMargin = topMargin;
                        mLayoutParams.width = bannerWidth;
                        mLayoutParams.height = bannerHeight;
                        bannerImage.setLayoutParams(mLayoutParams);

                        // FIT_XY makes the bitmap fill exactly the box computed above.
                        bannerImage.setScaleType(ImageView.ScaleType.FIT_XY);

                        // recalculate custom graphic sizes.

                        centerPoint.x = screenWidth * centerXRatio;
                        // Moves the grid center from design pixels to screen pixels, for example
                        // 1920 * 0.588 gives about 1129.5 on a 1920-high screen.
                        centerPoint.y = screenHeight * centerYRatio;

                        Logger.d("size info", "onLoadingComplete: banner layout param  height = " + mLayoutParams.height);
                        Logger.d("size info", "onLoadingComplete: banner layout param  width = " + mLayoutParams.width);
                        Logger.d("size info", "onLoadingComplete: banner layout param  topMargin = " + mLayoutParams.topMargin);
                        Logger.d("size info", "onLoadingComplete: btn Container height = " + buttonContainerHeight);
                        Logger.d("size info", "onLoadingComplete: center pointer" + centerPoint);

                        // calculate outer size as smallest space between the banner or the buttons and the center point
                        outerSize = Math.min(centerPoint.y - (mLayoutParams.topMargin + mLayoutParams.height), (screenHeight - buttonContainerHeight - centerPoint.y)) * 2.0f;

                        // The grid is twice the smaller of two gaps: from the banner's bottom edge
                        // down to the center, and from the center down to the button area. It is
                        // then capped by the screen width times outerRatio. For example, with the
                        // center at 1129.5, a banner bottom at 432, screen height 1920 and a
                        // 300-pixel button area, the gaps are 697.5 and 490.5, which gives 981. A
                        // 1080-wide screen caps this at about 893.5.
                        outerSize = Math.min(outerSize, screenWidth * outerRatio);

                        // Continuing the example, the grid is centered horizontally with margins
                        // of (1080 - 893.5) / 2 = 93.25. Each tile is 893.5 * 0.283, about 252.5
                        // wide, and the two gaps share the rest: (893.5 - 757.5) / 2 = 68.
                        outerMargin = (screenWidth - outerSize) / 2.0f;
                        ptViewWidth = outerSize * ptWidthRatio;
                        ptMargin = (outerSize - ptViewWidth * 3) / 2.0f;

                        Logger.d("size info", "onLoadingComplete: outer size = " + outerSize);
                        Logger.d("size info", "onLoadingComplete: outerMargin = " + outerMargin);
                        Logger.d("size info", "onLoadingComplete: ptViewWidth = " + ptViewWidth );
                        Logger.d("size info", "onLoadingComplete: ptMargin = " + ptMargin);
                        // This has to come before loadFrameImages, which reads frameItems. The
                        // geometry above must also already be set, because setupImageItem reads it
                        // in each load callback.
                        fillFrameItems();

                        // load the images of all frame views
                        loadFrameImages();

                        personalizeButton.setVisibility(View.VISIBLE);
                    }
                });

        // load the PCA background image and overlays
        Bitmap bg = CommonUtils.decodeSafeImage(
                getResources(),
                this.pcaBgRes,
                new BitmapFactory.Options(), false);

        // If the background cannot be decoded, the full-screen image stays empty and no matrix is
        // applied.
        if (bg != null) {

            fullScreenImage.setImageBitmap(bg);

            // Scales the background to cover the screen and centers the overflow. For example, a
            // 750 x 1334 background on a 1080 x 2340 screen uses max(1.44, 1.754) = 1.754. That
            // gives a scaled width of about 1315.6, so tx is about 117.8 and ty is 0.
            float scale = Math.max((float) screenWidth / (float) bg.getWidth(), (float) screenHeight / (float) bg.getHeight());
            float tx = (bg.getWidth() * scale - screenWidth) / 2.0f;
            float ty = (bg.getHeight() * scale - screenHeight) / 2.0f;

            // Starts from a copy of the view's own transform matrix, then scales and shifts that
            // copy, so the view's own matrix is left unchanged.
            Matrix gWallpaperScaleMatrix = fullScreenImage.getMatrix();
            Matrix mat = new Matrix();
            mat.set(gWallpaperScaleMatrix);
            mat.postScale(scale, scale);
            mat.postTranslate(-tx, -ty);

            fullScreenImage.setImageMatrix(mat);
        }

        this.controlsLayout.setVisibility(View.VISIBLE);

        // The layout's button text is kept unless the SKU supplies a non-empty name.
        if (!TextUtils.isEmpty(this.productSku.getButtonName())) {
            this.personalizeButton.setText(this.productSku.getButtonName());
        }

        //Check if we need to use server specified color for button
        if(!TextUtils.isEmpty(this.productSku.getWelcomeCTAButtonColor())){
            // Applied as a background tint, so the button keeps its drawable and only its color
            // changes.
            int colorFromServer = CommonUtils.colorWithHexString(this.productSku.getWelcomeCTAButtonColor());
            ViewCompat.setBackgroundTintList(this.personalizeButton, ColorStateList
                    .valueOf(colorFromServer));
        }

        // Records the tap and the "VIEWINSTORE" choice and calls goNext(false) before it starts
        // the store intent.
        this.personalizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmplitudeTracker.PCAGetOurNewFreeAppButtonTapped();
                MDBasePCUActivity.postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "VIEWINSTORE");
                goNext(false);

                String defaultAppStoreLink = PhotoTileGifPCUActivity.this.getString(AppResources.DialogTextId.LINK_PHOTOTILES_APP_STORE);
                String appStoreLink = PhotoTileGifPCUActivity.this.productSku.getExternalUrl();

                // The SKU's external URL takes precedence; a null or empty URL falls back to the
                // link in the string resources.
                if (TextUtils.isEmpty(appStoreLink)) {
                    appStoreLink = defaultAppStoreLink;
                }

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreLink));
                // NEW_TASK opens the target activity in its own task, separate from this screen's.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException anfe) {
                    Logger.e("PhotoBookGifPCUActivity",
                            "openStore--->no market app found!");
                }
            }
        });

        TextView noThankView = (TextView) controlsLayout.findViewById(AppResources.Id.txt_nothanks);

        // The parse is wrapped in a try block, so a malformed color from the SKU keeps the
        // layout's text color.
        if (!TextUtils.isEmpty(this.productSku.getNoThanksColor())) {

            try {
                int colorFromServer = CommonUtils.colorWithHexString(this.productSku.getNoThanksColor());
                noThankView.setTextColor(colorFromServer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // add the "underline" style
        noThankView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // setFlags replaces every paint flag with the underline flag alone, so anti-aliasing has
        // to be turned back on here.
        noThankView.getPaint().setAntiAlias(true);

        noThankView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmplitudeTracker.PCANoThanksButtonTapped();

                // Opened from my deals: the screen closes and hides the my deals banner without
                // calling goNext. Otherwise it records "NOTHANKS" and moves on.
                if(fromMyDeals){
                    MyDealsUpsellManager.getInstance().setShowMyDealsBanner(false);
                    finish();
                } else {
                    postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "NOTHANKS");
                    goNext(true);
                }
            }
        });
    }

    /**
     * Starts the slide timer on every resume; onPause stops it, so the animation runs only while
     * the screen is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        CommonUtils.hideStatusBar(this);
        this.animGif();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the display with the first SKU's key; nothing is reported when there is no
        // product or that SKU is null.
        final MyDealsProductFactory.Product productInfo = MyDealsUpsellManager
                .getInstance().getProductInfo();
        if (productInfo != null) {
            final MyDealsProductFactory.Sku sku = productInfo
                    .getSkus().get(0);
            if (sku != null) {
                AmplitudeTracker.PCADisplayed("Photo Tiles",
                        sku.getKey());
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AmplitudeTracker.PCAHidden();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Shutdown stops further ticks, but messages already sent to frameHandler stay queued and
        // can still advance a slide.
        if (this.gifScheduler != null) {
            this.gifScheduler.shutdown();
            this.gifScheduler = null;
        }
    }

    // advance one frame in the current animation

    private void advanceFrame() {
        // Post-increment, so the first tick shows slide 0. A counter of 25 picks 25 % 11 = 3,
        // which is slide 3.
        int index = (this.frameCounter++) % this.frameCount;
        Logger.d("PhotoBookGIf", "" + index);

        // blank out all the slots not in this frame by setting visibility GONE
        for (int i = 0; i < this.framePhotoViews.length; i++) {
            // Every slot is hidden first, so each slide shows exactly its own set of views and
            // nothing left from the slide before.
            this.framePhotoViews[i].setVisibility(View.GONE);
            this.frameOverlays[i].setVisibility(View.GONE);
        }

        // hide wrist views and the extra photo views
        this.leftHandView.setVisibility(View.GONE);
        this.rightHandView.setVisibility(View.GONE);
        this.firstFramePhoto.setVisibility(View.GONE);
        this.specialFramePhoto.setVisibility(View.GONE);

        // display the frame matching the index
        for (int i = 0; i < this.frameIndexes[index].length; i++) {
            // If we need to show a special view which is not in the pre-created
            // array
            if (index == 3 && i == 2) {
                // On slide 3, position 2 (slot 2) shows the tilted special view and the right hand
                // instead of grid view 2 and its overlay. The first time, the view is added on top
                // of the layout, and bringToFront then puts the hand back above it.
                this.specialFramePhoto.setVisibility(View.VISIBLE);
                this.rightHandView.setVisibility(View.VISIBLE);
                if (this.specialFramePhoto.getParent() == null) {
                    this.frameLayout.addView(this.specialFramePhoto);
                    this.rightHandView.bringToFront();
                }
            } else if (index == 0 && i == 0) {
                // Slide 0 shows the separate first-frame view and the left hand in place of grid
                // slot 0; no overlay is shown on this slide.
                this.firstFramePhoto.setVisibility(View.VISIBLE);
                this.leftHandView.setVisibility(View.VISIBLE);
                if (this.firstFramePhoto.getParent() == null) {
                    this.frameLayout.addView(this.firstFramePhoto);
                    this.leftHandView.bringToFront();
                }
            } else {
                // Any other entry shows the grid view for its slot together with its overlay.
                this.framePhotoViews[this.frameIndexes[index][i]].setVisibility(View.VISIBLE);
                this.frameOverlays[this.frameIndexes[index][i]].setVisibility(View.VISIBLE);

                // relayout and redraw the shown photo view
                this.framePhotoViews[this.frameIndexes[index][i]].requestLayout();
                this.framePhotoViews[this.frameIndexes[index][i]].invalidate();
            }
        }
    }

    /**
     * Runs on the scheduler thread and only posts a message, so every view change happens on the
     * main thread.
     */
    private Runnable frameTicker = new Runnable() {


        @Override
        public void run() {
            frameHandler.sendEmptyMessage(0);
        }
    };

    /**
     * The first tick comes after 300 ms, then one every gifDuration ms at a fixed rate; with 900
     * ms the ticks fall at 300, 1200, 2100 and so on. A scheduling exception is printed and leaves
     * the screen without animation.
     */
    public void animGif() {
        try {
            if (this.gifScheduler == null) {
                this.gifScheduler = Executors
                        .newSingleThreadScheduledExecutor();
            }
            this.gifScheduler.scheduleAtFixedRate(frameTicker, 300, this.gifDuration,
                    TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // populate the cart items for the frameItems array.  These items are used consistently for each frame and photoview instance therein
    private void fillFrameItems() {

        MDCart cart = MDCart.getInstance();
        List<MDCart.MDCartItem> items = cart.getNormalOrderItems();

        // when opened from my deals without cart items, use the my deals photo
        if (this.fromMyDeals && (items == null || items.isEmpty())) {
            // Opened from my deals with an empty or null cart list, a single item made from the my
            // deals photo stands in, so the grid still has one image to repeat.
            items = new ArrayList<MDCart.MDCartItem>();
            MDCart.MDCartItem item = new MDCart.MDCartItem();
            item.setPreview(MyDealsUpsellManager.getInstance().getMyDealsPhotoUrl());
            items.add(item);
        }

        // With zero items, frameItems is left as it was (null the first time), so loadFrameImages
        // loads nothing.
        int count = items.size();

        SparseArray<MDCart.MDCartItem> sparseItems;

        sparseItems = new SparseArray<MDCart.MDCartItem>();
        if (count > 0) {
            // With six or more items only the first six are placed; for example, with ten items,
            // items 6 to 9 never appear.
            if (items.size() >= 6) {
                // slots 0-5 get the first six items, slots 7 and 8 reuse items 2 and 3
                for (int i = 0; i <= 5; i++) {
                    sparseItems.put(i, items.get(i));
                }
                sparseItems.put(7, items.get(2));
                sparseItems.put(8, items.get(3));
            } else {
                // fewer than 6 items: repeat them until there are 6
                int index = 0;
                // The list grows in place. index % maxCount reads only the original entries, so
                // [A, B] becomes [A, B, A, B, A, B], and a single item becomes six copies. The
                // index < 9 bound is never reached, because one item needs only five additions.
                int maxCount = items.size();
                while (items.size() < 6 && index < 9) {
                    items.add(items.get(index % maxCount));
                    index++;
                }
                // now do the same as the >6 items case.
                for (int i = 0; i <= 5; i++) {
                    sparseItems.put(i, items.get(i));
                }
                sparseItems.put(7, items.get(2));
                sparseItems.put(8, items.get(3));
            }

            // Rebuilt on every call, with one entry per grid slot; entries for slots that no slide
            // assigns stay null.
            this.frameItems = new MDCart.MDCartItem[this.framePhotoViews.length];
            for (int frame = 0; frame < this.frameCount; frame++) {
                // Each slide gets a fresh loaded-flag row sized to its entries. Slide 0 and slide
                // 3 position 2 are left out of the copy because they use the special views, but
                // the slots they name still get items from other slides.
                this.frameLoaded[frame] = new boolean[this.frameIndexes[frame].length];
                if (frame != 0) {
                    for (int i = 0; i < frameIndexes[frame].length; i++) {
                        if (frame != 3 || i != 2) {
                            this.frameItems[this.frameIndexes[frame][i]] = sparseItems
                                    .get(this.frameIndexes[frame][i]);
                        }
                    }
                }

            }
            // the first frame and the special frame reuse the items of frames 1 and 4
            this.frameItems[this.frameIndexes[0][0]] = this.frameItems[this.frameIndexes[1][0]];
            // With the current table both assignments copy a slot onto itself: slides 0 and 1 both
            // use slot 0, and slides 3 and 4 both have slot 2 at position 2. The values set by the
            // loop therefore remain, and these lines only matter if the table changes.
            this.frameItems[this.frameIndexes[3][2]] = this.frameItems[this.frameIndexes[4][2]];
        }
    }

    // load all the images in the frame views

    private void loadFrameImages() {
        // Starts one load per slide entry, so a slot that appears in many slides is loaded many
        // times. Slot 0 appears in slides 0 to 7 and 9, so it is loaded nine times. Each
        // completion redoes that slot's layout, and the memory cache keeps the repeats cheap.
        for (int frame = 0; frame < this.frameCount; frame++) {
            for (int i = 0; i < this.frameIndexes[frame].length; i++) {
                // Entries without an item, such as every entry when frameItems is null, are
                // skipped, and their views stay empty.
                if (this.frameItems != null
                        && this.frameItems[this.frameIndexes[frame][i]] != null) {
                    loadFrameImage(frame, i,
                            this.framePhotoViews[this.frameIndexes[frame][i]],
                            this.frameItems[this.frameIndexes[frame][i]]);
                }
            }
        }
    }

    // load the image for the specified frame view.
    private void loadFrameImage(final int frame, final int i,
                                final CustomPhotoView frameView, final MDCart.MDCartItem cartItem) {

        // Only a completed load marks the entry as loaded and sets up its view; a failed or
        // cancelled load is only logged, and its view keeps whatever it showed before.
        SimpleImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                Logger.d("setupImageViews", "onLoadingComplete: frame index = "
                        + frame + " view index " + i + " image uri "
                        + imageUri);


                frameLoaded[frame][i] = true;
                MDCart.MDCartItem item = cartItem;

                setupImageItem(frame, i, loadedImage, frameView, null, item);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                super.onLoadingCancelled(imageUri, view);
                Logger.d("setupImageViews", "onLoadingCancelled: "
                        + imageUri);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                Logger.d("setupImageViews", "onLoadingFailed: "
                        + failReason);
            }

        };

        // Previews are decoded for a 512 x 512 target, and the options subsample them by powers of
        // two.
        ImageSize imageSize = new ImageSize(512, 512);
        String imagePath = cartItem.getPreview();

        // local files are not cached on disk
        DisplayImageOptions options = imagePath.startsWith("file:") ? uncachedOptions : cachedOptions;

        // No image view is passed, so the library displays nothing itself; the listener receives
        // the bitmap and setupImageItem draws it into the slot's view.
        ImageCacheManager.getInstance().loadImageEnsureComplete(
                cartItem.getPreview(),
                imageSize,
                options,
                null, // without custom imageview
                imageLoadingListener);
    }

    // determine configuration slot and initialize a frame view with its corresponding image item/bitmap for current frame

    private void setupImageItem(int frame, int i, Bitmap bmp,
                                CustomPhotoView frameView, int[] extra, MDCart.MDCartItem item) {
        // Get the row and col related to this image position
        // row is frameIndexes[frame][i] / 3
        int row = this.frameIndexes[frame][i] / 3;
        // column is  frameIndexes[frame][i] % 3;
        int column = this.frameIndexes[frame][i] % 3;


        // Places a square tile at its grid slot: the left margin is outerMargin + column * (tile +
        // gap), and the top margin is the grid's top edge (center minus half the grid) + row *
        // (tile + gap). In the example above, slot 4 lands at about 414 x 1003, so its center is
        // 1003.25 + 126.25 = 1129.5, exactly the grid center.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frameView
                .getLayoutParams();

        // setup the width, height, margin for frameview of all image positions
        params.leftMargin = CommonUtils.mathRound2Int(this.outerMargin + column
                * (this.ptViewWidth + this.ptMargin));

        params.topMargin = CommonUtils.mathRound2Int(this.centerPoint.y - this.outerSize / 2.0f
                + row * (this.ptViewWidth + this.ptMargin));

        params.width = CommonUtils.mathRound2Int(this.ptViewWidth);
        params.height = CommonUtils.mathRound2Int(this.ptViewWidth);

        frameView.setLayoutParams(params);

        Logger.d("PhotoBookGifPCUActivity", "setupImageItem: frame index = " + frame);

        // Individual handling of frames
        if (frame == 0) {
            // The first-frame view gets its own copy of the tile's size and margins. The left hand
            // is then placed relative to that tile; for example, a tile at left 93 and 252.5 wide,
            // with offset 0.3627, puts the hand about 91.6 pixels further left, at about 1.
            FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(params.width, params.height);
            fparams.width = params.width;
            fparams.height = params.height;
            fparams.leftMargin = params.leftMargin;
            fparams.topMargin = params.topMargin;
            this.firstFramePhoto.setLayoutParams(fparams);

            Logger.d("PhotoBookGifPCUActivity", "setupImageItem: frame index = 0");

            // Set up the left hand views
            FrameLayout.LayoutParams hparams = (FrameLayout.LayoutParams) this.leftHandView
                    .getLayoutParams();

            hparams.leftMargin = CommonUtils.mathRound2Int(params.leftMargin - this.ptViewWidth * this.leftHandOffset.width);
            hparams.topMargin = CommonUtils.mathRound2Int(params.topMargin - this.ptViewWidth * this.leftHandOffset.height);
            hparams.width = CommonUtils.mathRound2Int(this.ptViewWidth * this.leftHandScale.width);
            hparams.height = CommonUtils.mathRound2Int(this.ptViewWidth * this.leftHandScale.height);

            this.leftHandView.setLayoutParams(hparams);

            this.leftHandView.setImageResource(handsLeftRes);
        } else if (frame == 3 && column == 2) {
            // Only slot 2 on slide 3 reaches this branch. The special view takes the very same
            // params object as grid view 2, so it covers that tile, and it is turned one degree
            // counter-clockwise.
            this.specialFramePhoto.setLayoutParams(params);
            this.specialFramePhoto.setRotation(-1.0f);

            // Set up the right hand views
            FrameLayout.LayoutParams hparams = (FrameLayout.LayoutParams) this.rightHandView
                    .getLayoutParams();

            hparams.leftMargin = CommonUtils.mathRound2Int(params.leftMargin - this.ptViewWidth * this.rightHandOffset.width);
            hparams.topMargin = CommonUtils.mathRound2Int(params.topMargin - this.ptViewWidth * this.rightHandOffset.height);
            hparams.width = CommonUtils.mathRound2Int(this.ptViewWidth * this.rightHandScale.width);
            hparams.height = CommonUtils.mathRound2Int(this.ptViewWidth * this.rightHandScale.height);
            // An explicit top-left gravity makes the margins measure from the container's top-left
            // corner.
            hparams.gravity = Gravity.LEFT | Gravity.TOP;

            this.rightHandView.setLayoutParams(hparams);

            this.rightHandView.setImageResource(handsRightRes);
        }

        // make the border frames oversize around the photo
        FrameLayout.LayoutParams bparams = (FrameLayout.LayoutParams) this.frameOverlays[this.frameIndexes[frame][i]]
                .getLayoutParams();
        // The overlay is larger than the tile and shifted up and left by framePadding. For
        // example, a 252.5-pixel tile gets an overlay about 288 x 280, starting about 8 pixels
        // left of and 10 pixels above the tile.
        bparams.width = CommonUtils.mathRound2Int(this.ptViewWidth * this.photoScale.width);
        bparams.height = CommonUtils.mathRound2Int(this.ptViewWidth * this.photoScale.height);
        bparams.leftMargin = CommonUtils.mathRound2Int(params.leftMargin - this.framePadding.left * bparams.width);
        bparams.topMargin = CommonUtils.mathRound2Int(params.topMargin - this.framePadding.top * bparams.height);
        this.frameOverlays[this.frameIndexes[frame][i]].setLayoutParams(bparams);
        this.frameOverlays[this.frameIndexes[frame][i]].setScaleType(ImageView.ScaleType.FIT_XY);
        this.frameOverlays[this.frameIndexes[frame][i]].setImageResource(this.framesBgRes);

        // Passed as an array of eight zeros; nothing here fills it in.
        float[] colorMatrixArray = new float[8];
        // Builds edit info for a "1x1" tile, using the tile size for both target sizes and the
        // decoded bitmap's own size.
        MDPhotoEditHelper helper = item.initEditInfo_PCU("1x1", new SizeF(params.width, params.height),
                new SizeF(params.width, params.height),
                new MDPhotoEditHelper.BitmapSize(bmp.getWidth(), bmp.getHeight()),
                false);

        // Get the filter effect info from ImageMeta data
        if (item.getSizeList() != null && item.getSizeList().size() > 0) {
            // Applies the filter stored for the item's first size entry, if there is one, so the
            // tile matches the user's edit.
            MDPhotoEditHelper.MDImageMeta imageMeta = item.getEditInfo(item.getSizeList().get(0));
            if (imageMeta != null) {
                helper.filterEffect(imageMeta.filterEffect);
            }
        }

        // Renders the bitmap into this slot's grid view at the tile size.
        frameView.processPhoto(helper, bmp, new RectF(
                        0, 0, params.width, params.height),
                colorMatrixArray, CustomPhotoView.Mode.FRAME_MODE);

        // The same bitmap and edit info are also drawn into the matching special view, so it shows
        // the same photo as the tile it replaces.
        if (frame == 0 && i == 0) {
            this.firstFramePhoto.processPhoto(helper, bmp,
                    new RectF(0, 0, params.width,
                            params.height), colorMatrixArray, CustomPhotoView.Mode.FRAME_MODE);

        } else if (frame == 3 && column == 2) {
            this.specialFramePhoto.processPhoto(helper,
                    bmp, new RectF(0,
                            0, params.width, params.height), colorMatrixArray,
                    CustomPhotoView.Mode.FRAME_MODE);
        }
    }

    @Override
    public void onBackPressed(){
        // Back does nothing unless the screen was opened from my deals.
        if (fromMyDeals) {
            super.onBackPressed();
        }
    }
}
