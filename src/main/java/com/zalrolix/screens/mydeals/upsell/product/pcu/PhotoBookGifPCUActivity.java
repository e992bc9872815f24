/*
 * Runs an upsell screen that animates a photo book as a cycle of frame layouts, each holding photo
 * slots filled from the customer's cart plus a hand overlay image. onCreate reads sizes, slot
 * rectangles and URLs from the first SKU of the current product, builds one hidden FrameLayout per
 * frame and starts the banner, background and overlay loads. A global layout listener then loads
 * each slot's cart photo and places it by scaling the SKU rectangles to the screen. A scheduled
 * executor ticks every frame duration, and FrameHandler switches frames on the thread that created
 * it only once every slot and every overlay has reported loaded. The "PAINTED" choice is posted
 * from whichever of the banner load, background load or resume happens last.
 */
package com.zalrolix.screens.mydeals.upsell.product.pcu;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.mydeals.R;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.common.MDCart.MDCartItem;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.base.MDBasePCUActivity;
import com.zalrolix.views.CustomPhotoView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import me.grantland.widget.AutofitLayout;

/**
 * Photo book upsell screen that cycles through animated frames filled with the customer's photos.
 */
public class PhotoBookGifPCUActivity extends MDBasePCUActivity {

    /**
     * Default background and design sizes in background-image pixels; onCreate replaces them with
     * the SKU's or device-specific values before any layout math uses them.
     */
    private int bgImageWidth = 750;
    private int bgImageHeight = 1334;
    private int designHeight = 644;
    /**
     * Computed here from the defaults and recomputed in onCreate after designHeight is chosen per
     * device.
     */
    private int bottomHeight = bgImageHeight - designHeight;
    /**
     * Initial banner offset in background-image pixels, picked by device type; onCreate may
     * overwrite it from the old-banner table or the product's own margin.
     */
    private int bannerTopMargin = CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.DeviceType.PAD_3x4 ? 240 : 164;

    /**
     * Filled from the real display size in onCreate, then replaced by the root view's measured
     * size once layout runs; processSlotPhoto scales with these values.
     */
    private int screenWidth;
    private int screenHeight;
    private ImageView navigationImage;
    private ImageView fullScreenImage;
    private View ctrlsLayout;
    private Button personalizeButton;
    private AutofitLayout btnContainer;
    /**
     * Created in onCreate on the UI thread, so its messages are handled there even though the
     * ticker runs on the executor thread.
     */
    private FrameHandler frameHandler;
    /**
     * Null while paused; onPause shuts it down and onResume builds a new one through animGif.
     */
    private ScheduledExecutorService animExecutor;

    /**
     * Used for remote previews; the two option sets differ only in cacheOnDisk, which is off for
     * file: URIs.
     */
    private DisplayImageOptions cachedImageOptions = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.ic_empty)
        .showImageOnFail(R.drawable.ic_error)
        .resetViewBeforeLoading(true)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .displayer(new SimpleBitmapDisplayer()) // default
        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
        .build();
    /**
     * Chosen by loadFrameSlots when a preview path starts with "file:", so local photos are not
     * copied into the disk cache.
     */
    private DisplayImageOptions uncachedImageOptions = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.ic_empty)
        .showImageOnFail(R.drawable.ic_error)
        .resetViewBeforeLoading(true)
        .cacheInMemory(true)
        .cacheOnDisk(false)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .displayer(new SimpleBitmapDisplayer()) // default
        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
        .build();


    /**
     * Indexing convention for the arrays below: the first index is the frame, the second the slot
     * within that frame; every per-frame array is sized to frameCount in onCreate.
     */
    private int frameCount = 1;
    private int[] slotCounts;
    /**
     * Per frame, per slot margin values in background-image pixels, scaled to screen pixels in
     * processSlotPhoto.
     */
    private int[][][] gifMargins;
    /**
     * Slot rectangles in background-image coordinates, with top measured from the top of the
     * design area.
     */
    private Rect[][] drawableRects;
    private long frameDuration = 3000;
    /**
     * Per frame, per slot orientation strings ("landscape", "portrait" or "square") that
     * assignCartItems matches against cart photos.
     */
    private String[][] photoOrientations;

    private CustomPhotoView[][] slotViews;
    private CustomPhotoView[] handOverlayViews;
    private ViewGroup[] frameLayouts;

    private MDCartItem[][] cartItems;
    /**
     * Load gates for the animation: slotLoaded entries flip when a slot photo arrives, frameLoaded
     * entries when a hand overlay arrives.
     */
    private boolean[][] slotLoaded;
    private boolean[] frameLoaded;

    /**
     * Starts at 1 because frame 0 is already visible after onCreate, so the first tick shows frame
     * 1.
     */
    private int currentFrame = 1;
    /**
     * Executed on the scheduled executor thread at each tick; it advances the animation only when
     * everything is loaded, otherwise the tick is skipped and the next one checks again.
     */
    private Runnable frameTicker = new Runnable() {
        @Override
        public void run() {
            boolean finished = true;
            // Slot photos are only waited for when assignCartItems found cart items; otherwise
            // slotLoaded rows are never created and this check is skipped.
            if(cartItems != null) {
                for (int i = 0; i < frameCount; i++) {
                    // The break leaves only the inner loop, so the outer loop tests finished and
                    // returns on the first frame with an unloaded slot.
                    for (int j = 0; j < slotLoaded[i].length; j++) {
                        if (!slotLoaded[i][j]) {
                            finished = false;
                            break;
                        }
                    }
                    if (!finished) {
                        return;
                    }
                }
            }
            // Every hand overlay must also have loaded, since frameLoaded is set only in the
            // overlay listeners.
            for(int i = 0; i < frameLoaded.length; i++) {
                if(!frameLoaded[i]) {
                    return;
                }
            }
            // The view change itself is posted to FrameHandler so it runs on the thread that
            // created the handler rather than on the executor thread.
            frameHandler.sendEmptyMessage(0);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When the product or its first SKU is missing, the screen skips itself via goNext(true)
        // before any view or handler is built.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photobook_gif_pcu);
        navigationImage = (ImageView) findViewById(R.id.image_navigation);
        fullScreenImage = (ImageView)findViewById(R.id.image_full_screen);
        ctrlsLayout = findViewById(R.id.layout_ctrls);

        final MyDealsProductFactory.Product product = MyDealsUpsellManager.getInstance().getProductInfo();
        if (product == null) {
            goNext(true);
            return;
        }

        // Only the first SKU is used for every size, URL and colour on this screen.
        final MyDealsProductFactory.Sku sku = product.getSkus().get(0);
        if (sku == null) {
            goNext(true);
            return;
        }

        // Created before any image load starts, so the ticker always has a handler once animGif
        // runs.
        frameHandler = new FrameHandler(PhotoBookGifPCUActivity.this);

        bgImageWidth = (int) sku.getBgImageSize().width;
        bgImageHeight = (int) sku.getBgImageSize().height;

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // On API 17+ getRealMetrics includes system bars; older devices try the hidden
        // getRawWidth/getRawHeight methods by reflection, then fall back to the app display size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            screenWidth = realMetrics.widthPixels;
            screenHeight = realMetrics.heightPixels;
        } else {
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                screenWidth = (Integer) mGetRawW.invoke(display);
                screenHeight = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();
                Logger.e("Display Info", "Couldn't use reflection to get the real display metrics.");
            }
        }

        // A SKU reporting a zero background size falls back to a fixed size per device type,
        // keeping the later divisions by bgImageWidth and bgImageHeight away from zero.
        if(bgImageWidth == 0 || bgImageHeight == 0) {
            if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.DeviceType.PAD_3x4) {
                bgImageWidth = 1536;
                bgImageHeight = 2048;
            } else if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.DeviceType.PHONE_1x2) {
                bgImageWidth = 1440;
                bgImageHeight = 2960;
            } else {
                bgImageWidth = 750;
                bgImageHeight = 1334;
            }
        }

        // The design area is the lower part of the background that holds the animated frames; its
        // height and the default banner offset depend on the device type.
        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.DeviceType.PAD_3x4) {
            bannerTopMargin = 240;
            designHeight = 1136;
        } else if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.DeviceType.PHONE_1x2) {
            bannerTopMargin = 338;
            designHeight = 1363;
        } else {
            bannerTopMargin = 164;
            designHeight = 644;
        }
        // The remaining height of the background above the design area.
        bottomHeight = bgImageHeight - designHeight;
        // Old-banner products use a smaller top offset table than the defaults chosen above.
        if(MyDealsUpsellManager.getInstance().getProductInfo().isOldPhotoBookPCUBanner()) {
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
        }
        // A product-supplied top margin wins over every table value; the banner listener applies
        // it again as a pixel value.
        if(product.useSmartTopmargin()) {
            bannerTopMargin = product.getBannerTopMargin();
        }

        FrameLayout frameContainer = (FrameLayout) findViewById(R.id.frame_layout);
        btnContainer = (AutofitLayout) findViewById(R.id.btn_container);
        personalizeButton = (Button) findViewById(R.id.button_personalize);

        drawableRects = sku.getGifOriginalDrawableRects();
        gifMargins = sku.getGifOrinainalMargins();
        photoOrientations = sku.getGifPhotoOrientation();

        slotCounts = sku.getGifSlotCounts();

        frameCount = sku.getGifFrameCount();
        // One layout, slot array, overlay view and load-flag slot per frame, so every
        // frame-indexed array has length frameCount.
        slotViews = new CustomPhotoView[frameCount][];
        frameLayouts = new ViewGroup[frameCount];
        handOverlayViews = new CustomPhotoView[frameCount];
        slotLoaded = new boolean[frameCount][];
        frameLoaded = new boolean[frameCount];
        frameDuration = sku.getGifDuration();
        // Each frame layout stacks its slot views first and the hand overlay last, so the overlay
        // draws above the photos.
        for(int i = 0; i < frameCount; i++) {
            frameLayouts[i] = new FrameLayout(this);
            // slotCounts must hold at least frameCount entries; each entry sizes that frame's slot
            // views and, in assignCartItems, its flags and items.
            slotViews[i] = new CustomPhotoView[slotCounts[i]];
            for (int j = 0; j < slotCounts[i]; j++) {
                slotViews[i][j] = new CustomPhotoView(this);
                frameLayouts[i].addView(slotViews[i][j]);
            }

            handOverlayViews[i] = new CustomPhotoView(this);
            frameLayouts[i].addView(handOverlayViews[i]);

            frameContainer.addView(frameLayouts[i]);
            frameLayouts[i].setVisibility(View.GONE);
        }
        // All frames start hidden except frame 0, matching currentFrame starting at 1.
        frameLayouts[0].setVisibility(View.VISIBLE);

        postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "SEEN");
        // Must follow the array allocation above because it writes into frameLoaded and
        // slotLoaded.
        assignCartItems();
        // Slot loading waits for the first global layout so the root's measured size is known
        // before photos are placed.
        registerLayoutListener();

        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.DeviceType.PAD_3x4) {
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
            layoutParams.topMargin = CommonUtils.dipToPixels(this, 80.0F);
        }

        // Once the banner arrives it is sized to the space left above the animated design area,
        // and the personalize button is placed just below it.
        ImageCacheManager.getInstance().loadImage(MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl(), navigationImage, new ImageCacheManager.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                final DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                // The offset is scaled from background pixels to screen height: for example a 2668
                // px screen, bannerTopMargin 164 and bgImageHeight 1334 give 164 * 2668 / 1334 =
                // 328 px.
                int topMargin = (int) ((float) displayMetrics.heightPixels * bannerTopMargin / bgImageHeight);
                if(product.useSmartTopmargin()) {
                    topMargin = product.getBannerTopMargin();
                }
                // The design area is scaled by screen width: a 1500 px wide screen over a 750 px
                // background gives factor 2.0, so a 644 px design height takes 1288 px.
                float bgGifScaleFactor = (float) (displayMetrics.widthPixels) / (float) bgImageWidth;
                int bgGifH = (int) (designHeight * bgGifScaleFactor);
                // Available banner height is the screen height minus the design area, a 20 dp gap,
                // the button's measured height and the top offset.
                int imageViewHeight = displayMetrics.heightPixels - bgGifH - CommonUtils.dipToPixels(AppConfig.getApplication(), 20.0F) - personalizeButton.getMeasuredHeight() - topMargin;
                int imageViewWidth = displayMetrics.widthPixels;
                if (loadedImage != null) {
                    // keep the banner's aspect ratio within the available height
                    int scaledHeight = (int) ((float) imageViewWidth * loadedImage.getHeight() / loadedImage.getWidth());
                    // Fits the banner inside width by height while keeping its ratio: too tall
                    // means width shrinks to match the height limit, otherwise height shrinks to
                    // the scaled height.
                    if (scaledHeight > imageViewHeight) {
                        imageViewWidth = (int) ((float) imageViewHeight * loadedImage.getWidth() / loadedImage.getHeight());
                    } else {
                        imageViewHeight = scaledHeight;
                    }
                }

                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
                layoutParams.topMargin = topMargin;
                layoutParams.width = imageViewWidth;
                layoutParams.height = imageViewHeight;
                navigationImage.setLayoutParams(layoutParams);
                navigationImage.setScaleType(ImageView.ScaleType.FIT_XY);

                final FrameLayout.LayoutParams personalizeLayoutParams = (FrameLayout.LayoutParams)personalizeButton.getLayoutParams();
                // The button sits 10 dp below the banner's bottom edge.
                personalizeLayoutParams.topMargin = layoutParams.topMargin + layoutParams.height + CommonUtils.dipToPixels(AppConfig.getApplication(), 10.0F);
                personalizeLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                personalizeButton.setLayoutParams(personalizeLayoutParams);
                personalizeButton.setVisibility(View.VISIBLE);

                // pcaShown marks the banner as done; "PAINTED" is posted here only if the
                // background (busy) is also done and the screen is resumed.
                pcaShown = true;
                if(resumed && busy) {
                    postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "PAINTED");
                }
            }
        });

        // The full-screen background is decoded at the background image size; its completion feeds
        // onFrameLoaded.
        ImageCacheManager.getInstance().loadImage(sku.getFramePUrl(), new ImageSize(bgImageWidth, bgImageHeight), fullScreenImage, -1, (s, view, bitmap) -> {
            onFrameLoaded(s, view, bitmap);
        });

        String[] handOverlayUrls = sku.getGifHandOverlayUrls();
        if(handOverlayUrls != null) {
            // Overlays beyond frameCount are ignored; a frame whose overlay never completes keeps
            // its frameLoaded entry false, and frameTicker then never advances.
            for (int i = 0; i < handOverlayUrls.length && i < frameCount; i++) {
                final int overlayIdx = i;
                ImageCacheManager.getInstance().loadImage(handOverlayUrls[i], new ImageSize(bgImageWidth, bgImageHeight), handOverlayViews[overlayIdx], -1, new ImageCacheManager.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String s, View view, Bitmap bitmap) {
                        // Marks the frame ready for the animation gate checked in frameTicker.
                        frameLoaded[overlayIdx] = true;
                    }
                });
            }
        }

        ctrlsLayout.setVisibility(View.VISIBLE);

        if(!TextUtils.isEmpty(sku.getButtonName())) {
            personalizeButton.setText(sku.getButtonName());
        }
        // The SKU colour tints the button background rather than replacing its drawable.
        if (!TextUtils.isEmpty(sku.getWelcomeCTAButtonColor())) {
            int color = CommonUtils.colorWithHexString(sku.getWelcomeCTAButtonColor());
            ViewCompat.setBackgroundTintList(personalizeButton, ColorStateList.valueOf(color));
        }

        personalizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AmplitudeTracker.PCAGetOurNewFreeAppButtonTapped();
                postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "VIEWINSTORE");
                // goNext runs before the store link opens; the link defaults to a string resource
                // and is replaced by the SKU's external URL when present.
                goNext(false);
                String link = getString(R.string.LINK_PHOTOBOOK_APP_STORE);
                if (!TextUtils.isEmpty(sku.getExternalUrl())) {
                    link = sku.getExternalUrl();
                }
                Intent launchApp = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(link));
                // NEW_TASK keeps the store or browser out of this app's task; a device with no
                // handler for the link only logs the failure.
                launchApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(launchApp);
                } catch (ActivityNotFoundException e) {
                    Logger.e("PhotoBookGifPCUActivity", "openStore--->no market app found!");
                }
                AmplitudeTracker.pbPCACTATapped();
            }
        });

        final TextView noThanks = (TextView)ctrlsLayout.findViewById(R.id.txt_nothanks);
        // A colour string the parser rejects leaves the default colour in place and only prints
        // the stack trace.
        if(!TextUtils.isEmpty(sku.getNoThanksColor())) {
            try {
                noThanks.setTextColor(CommonUtils.colorWithHexString(sku.getNoThanksColor()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        noThanks.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanks.getPaint().setAntiAlias(true);
        noThanks.setOnClickListener(new View.OnClickListener() {   // Go next
            @Override
            public void onClick(View view) {
                AmplitudeTracker.PCANoThanksButtonTapped();
                // When opened from My Deals, declining hides the banner and closes this screen;
                // otherwise the choice is posted and the upsell flow moves on.
                if (fromMyDeals) {
                    MyDealsUpsellManager.getInstance().setShowMyDealsBanner(false);
                    finish();
                }else {
                    postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "NOTHANKS");
                    goNext(true);
                }
                AmplitudeTracker.pbPCANoThanksTapped();
            }
        });
        AmplitudeTracker.pbPCADisplayed();
    }

    /**
     * busy marks the background as done; "PAINTED" is posted here only if the banner has already
     * finished and the screen is resumed.
     */
    private void onFrameLoaded(String s, View view, Bitmap bitmap) {
        busy = true;
        if(resumed && pcaShown) {
            postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "PAINTED");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommonUtils.hideStatusBar(this);

        // Each resume starts ticking again with a fresh executor, since onPause shuts the previous
        // one down and clears the field.
        animGif();
        if(pcaShown && busy) {
            postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "PAINTED");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyDealsProductFactory.Product product = MyDealsUpsellManager.getInstance().getProductInfo();
        // Repeats onCreate's product and first-SKU checks, so a screen that skipped itself does
        // not log a display event.
        if (product != null) {
            MyDealsProductFactory.Sku sku = product.getSkus().get(0);
            if (sku != null) {
                AmplitudeTracker.PCADisplayed("Photobooks", sku.getKey());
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
        // shutdown stops further ticks; nulling the field makes animGif build a new executor on
        // the next resume.
        if(animExecutor != null) {
            animExecutor.shutdown();
            animExecutor = null;
        }
    }

    /**
     * Shows frames in a cycle: with 3 frames the ticks display 1, 2, 0, 1 and so on because the
     * counter is taken modulo frameCount.
     */
    private void showNextFrame() {
        int showIdx = (currentFrame++) % frameCount;
        Logger.d("PhotoBookGIf", showIdx + "");
        for(int i = 0; i < frameLayouts.length; i++) {
            if(i == showIdx) {
                frameLayouts[i].setVisibility(View.VISIBLE);
                // The shown frame is raised above the others, then the button container is raised
                // again so the controls stay on top of the animation.
                frameLayouts[i].bringToFront();
                btnContainer.bringToFront();
            } else {
                frameLayouts[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * The first tick waits one full frameDuration, then ticks repeat every frameDuration
     * milliseconds while the executor lives.
     */
    public void animGif() {
        if(animExecutor == null) {
            animExecutor = Executors.newSingleThreadScheduledExecutor();
        }
        animExecutor.scheduleAtFixedRate(frameTicker, frameDuration, frameDuration, TimeUnit.MILLISECONDS);
    }

    /**
     * Assigns a cart photo to every slot, preferring a photo whose orientation matches the slot;
     * with an empty cart cartItems stays null and slot loading is skipped.
     */
    private void assignCartItems() {
        List<MDCartItem> cartItemList = MDCart.getInstance().getNormalOrderItems();
        if (cartItemList.size() > 0) {
            cartItems = new MDCartItem[frameCount][];
            for (int i = 0; i < frameCount; i ++) {
                // Also allocates slotLoaded here, so slot flags exist only when cart items do.
                frameLoaded[i] = false;
                slotLoaded[i] = new boolean[slotCounts[i]];
                cartItems[i] = new MDCartItem[slotCounts[i]];
                for(int j = 0; j < slotCounts[i]; j ++) {
                    MDCartItem mdCartItem = null;
                    for (int index = 0; index < cartItemList.size(); index++) {
                        MDCartItem item = cartItemList.get(index);
                        // A matching photo is removed from the working list so the next slot picks
                        // a different one.
                        if ("landscape".equalsIgnoreCase(photoOrientations[i][j]) && item.isLandscape()) {
                            mdCartItem = cartItemList.remove(index);
                            break;
                        } else if ("portrait".equalsIgnoreCase(photoOrientations[i][j]) && item.isPortrait()) {
                            mdCartItem = cartItemList.remove(index);
                            break;
                        }else if ("square".equalsIgnoreCase(photoOrientations[i][j]) && item.isSquare()) {
                            mdCartItem = cartItemList.remove(index);
                            break;
                        }
                    }
                    // No orientation match takes the first remaining photo instead.
                    if (mdCartItem == null) {
                        mdCartItem = cartItemList.remove(0);
                    }
                    cartItems[i][j] = mdCartItem;
                    // When the list runs dry it is fetched again from the cart, so with 2 photos
                    // and 5 slots photos repeat in cart order.
                    if (cartItemList.size() == 0) {
                        cartItemList = MDCart.getInstance().getNormalOrderItems();
                    }
                }
            }
        }
    }

    private void registerLayoutListener() {

        // Runs once: the listener removes itself on the first layout pass, then records the root's
        // size and loads each frame.
        final View root = findViewById(R.id.root);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                screenWidth = root.getMeasuredWidth();
                screenHeight = root.getMeasuredHeight();

                for(int i = 0; i < frameCount; i++) {
                    // The phone image argument is always null here; frames get a null item array
                    // when the cart was empty.
                    loadFrameSlots(i, handOverlayViews[i], slotCounts[i], null, slotViews[i], drawableRects[i], gifMargins[i], cartItems == null ? null : cartItems[i]);
                }
            }
        });
    }

    /**
     * Sizes the hand overlay to the full screen width and the scaled design height at the bottom,
     * then starts one photo load per slot that has a cart item.
     */
    private void loadFrameSlots(final int frameIndex, ImageView frameHandImageView, int slotCount, ImageView phoneImageView, CustomPhotoView[] slotPhotoViews, Rect[] drawableRects, int[][] gifMargins, MDCartItem[] cartItems) {
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        //set frame
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frameHandImageView.getLayoutParams();
        params.width = metrics.widthPixels;
        // Height keeps the design ratio: a 1080 px wide screen with designHeight 644 and
        // bgImageWidth 750 gives 1080 * 644 / 750 = 927 px in integer math.
        params.height = params.width * designHeight / bgImageWidth;
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        frameHandImageView.setLayoutParams(params);

        // Without cart items only the overlay is sized; no slot loads start.
        if(cartItems == null) {
            return;
        }

        for (int i = 0; i < cartItems.length && i < slotCount; i++) {
            final int slotIndex = i;
            SimpleImageLoadingListener loadingListener = new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    Logger.d("PhotoBookGifPCUActivity", "onLoadingComplete: ");
                    // The flag is set before the photo is placed, and only on success; a failed or
                    // cancelled load leaves it false, which holds the animation on its current
                    // frame.
                    slotLoaded[frameIndex][slotIndex] = true;
                    MDCartItem item = cartItems[slotIndex];
                    processSlotPhoto(loadedImage, drawableRects[slotIndex], slotPhotoViews[slotIndex], gifMargins[slotIndex], item);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    super.onLoadingCancelled(imageUri, view);
                    Logger.d("PhotoBookGifPCUActivity", "onLoadingCancelled: ");
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    Logger.d("PhotoBookGifPCUActivity", "onLoadingFailed: ");
                }
            };
            // File URIs skip the disk cache; other previews use both caches.
            loadImageByPath(cartItems[i].getPreview().startsWith("file:") ? uncachedImageOptions : cachedImageOptions, cartItems[i].getPreview(), slotPhotoViews[i], loadingListener);
        }
    }

    /**
     * Places a slot view by scaling its background-space rectangle to the screen, then has
     * CustomPhotoView render the photo into it with the item's edit settings.
     */
    private void processSlotPhoto(Bitmap origin, Rect drawRect, CustomPhotoView customPhotoView, int [] margins, MDCartItem mdCartItem) {
        float scaleFactor = (float)screenWidth / (float)bgImageWidth;
        //set the slot and apply photo with margin
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)customPhotoView.getLayoutParams();
        params.leftMargin = (int)(drawRect.left * scaleFactor);
        // The design area is anchored to the bottom of the screen: with scale 2.0, designHeight
        // 644 and screenHeight 2668 the offset is 2668 - 1288 = 1380, so a rect top of 100 lands
        // at 1580.
        params.topMargin = (int)(drawRect.top * scaleFactor + (screenHeight - (designHeight * scaleFactor)));
        params.width = (int)(drawRect.width() * scaleFactor);
        params.height = (int)(drawRect.height() * scaleFactor);
        customPhotoView.setLayoutParams(params);
        // Margins are scaled with the same width-based factor as the slot rectangle.
        float[] scaledMargins = new float[margins.length];
        for (int k = 0; k < margins.length; k++) {
            scaledMargins[k] = margins[k] * scaleFactor;
        }
        // The edit helper is set up for a 1x1 slot using the slot's pixel size for both target
        // sizes and the decoded bitmap size.
        MDPhotoEditHelper photoEditHelper = mdCartItem.initEditInfo_PCU("1x1", new SizeF(params.width, params.height), new SizeF(params.width, params.height), new MDPhotoEditHelper.BitmapSize(origin.getWidth(), origin.getHeight()), false);

        // The filter saved for the item's first size is carried over to the preview when one
        // exists.
        if (mdCartItem.getSizeList() != null && mdCartItem.getSizeList().size() > 0) {
            MDPhotoEditHelper.MDImageMeta imageMeta = mdCartItem.getEditInfo(mdCartItem.getSizeList().get(0));
            if (imageMeta != null) {
                photoEditHelper.filterEffect(imageMeta.filterEffect);
            }
        }
        customPhotoView.processPhoto(photoEditHelper, origin, new RectF(0,0,params.width, params.height), scaledMargins, CustomPhotoView.Mode.FRAME_MODE);
    }


    /**
     * Any pending load into the view is cancelled and the view cleared first, so a late result
     * cannot overwrite this request.
     */
    protected void loadImageByPath(DisplayImageOptions options, String imageUri, ImageView imageView, ImageLoadingListener listener) {

        ImageLoader.getInstance().cancelDisplayTask(imageView);
        imageView.clearAnimation();
        imageView.setImageDrawable(null);
        ImageViewAware imageAware = new ImageViewAware(imageView);
        FrameLayout.LayoutParams mLayoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        ImageSize preferredSize = new ImageSize(512, 512);
        // The decode size comes from the view's size, with 512x512 as the preferred size handed to
        // the size helper.
        ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(imageAware, preferredSize);
        String memoryCacheKey = MemoryCacheUtils.generateKey(imageUri, targetSize);
        List<Bitmap> cachedBitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(memoryCacheKey, ImageLoader.getInstance().getMemoryCache());
        // A memory-cache hit calls the listener directly and returns without going through the
        // loader.
        if (cachedBitmaps.size() > 0) {
            Bitmap bitmap = cachedBitmaps.get(0);
            if (bitmap != null) {
                if (listener != null) {
                    listener.onLoadingComplete(imageUri, imageView, bitmap);
                }
                return;
            }
        }
        // A cache miss starts a normal display task that reports through the same listener.
        ImageLoader.getInstance().displayImage(imageUri, imageAware, options, targetSize, listener, null);
    }

    @Override
    public void onBackPressed() {
        // Back does nothing unless the screen was opened from My Deals.
        if (fromMyDeals) {
            super.onBackPressed();
        }
    }

    /**
     * Holds the activity weakly so queued frame messages do not keep a finished screen alive;
     * messages arriving after the activity is gone are dropped.
     */
    private static class FrameHandler extends Handler {
        public WeakReference<PhotoBookGifPCUActivity> activityRef = null;

        public FrameHandler(PhotoBookGifPCUActivity activity) {
            if (activity != null) {
                activityRef = new WeakReference<PhotoBookGifPCUActivity>(activity);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef == null || activityRef.get() == null) {
                return;
            }

            // Every message, whatever its contents, advances one frame.
            activityRef.get().showNextFrame();
        }
    }
}
