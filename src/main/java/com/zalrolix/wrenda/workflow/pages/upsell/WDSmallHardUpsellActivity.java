/*
 * Shows a full-screen upsell offer that lets the buyer upgrade every book in the cart to another
 * print type, or decline. onCreate picks design dimensions and a photo frame layout by upgrade
 * mode and device class, then posts fetchBtToken to size the backdrop and banner. fetchBtToken
 * loads the first book's cover image, and displayFramePhoto crops it and places it inside the
 * frame drawn on the backdrop. The original print types and quantities are recorded by
 * applyBookSizesBeforeUpgrade at the end of onCreate. The decline paths restore them through
 * revertBookSizesToOriginal before leaving upsell mode.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.google.common.collect.HashMultimap;
import com.alnoro.freeprints.OrderManager;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils.ScreenType;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.workflow.pages.upsell.mydeals.MyDealsNavigator;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrendait.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WDSmallHardUpsellActivity extends BaseUpsellPaymentActivity {
    // design screen size
    private static int designWidth = 750;
    /**
     * Width and height of the design artwork; every frame rectangle and margin is in these units
     * and is scaled by screen width divided by designWidth. onCreate switches them to 1440x2960
     * (phone) or 1536x2048 (pad); otherwise they stay 750x1334.
     */
    private static int designHeight = 1334;

    // photo place holders' frames on design screen
    public Rect[] frameRects = new Rect[]{ new Rect(113, 493, 628, 874)};
    /**
     * Phone and pad rectangles are measured on their own larger design canvases, so each set is
     * used only together with the matching designWidth and designHeight set in onCreate.
     */
    public static Rect[] phoneFrameRects  = new Rect[]{ new Rect(146, 1073, 1275, 1904)};
    public static Rect[] phoneUpgradeFrameRects = new Rect[] { new Rect (232, 1023, 1228, 2010)};

    /**
     * Used only in upgrade mode on devices that are neither PHONE_1x2 nor PAD_3x4.
     */
    public Rect[] defaultFrameRects = new Rect[]{ new Rect(132, 531, 594, 990)};
    public Rect[] padFrameRects = new Rect[]{new Rect(334, 766, 1195, 1395)};
    public Rect[] padUpgradeFrameRects = { new Rect (349, 741, 1172, 1558)};

    // frame offsets
    public static int[][] phoneFrameMargins = new int[][]{
            {0, 0, 0, 11, 0, 0, 0, -3}
    };

    /**
     * Each frame has eight margin values; displayFramePhoto multiplies each by the same scale
     * factor as the rectangle before passing them to setDstMargins.
     */
    public static int[][] phoneUpgradeFrameMargins = new int[][] {
            {12, 13, -6, 11, -7, -9, 11, 1}
    };

    // frame offsets
    public int[][] frameMargins = new int[][]{
            {0, 0, 0, 4, 0, -5, 0, -6}
    };

    /**
     * Each inner array lines up by index with the rectangle at the same index in the frameRects
     * set chosen alongside it.
     */
    public int[][] defaultFrameMargins = new int[][]{
            {2, 3, -4, 3, -3, -5, 2, -4}
    };

    public int[][] padFrameMargins = new int[][]{
            {0, 0, 0, 7, 0, -8, 0, -8}
    };

    public int[][] padUpgradeFrameMargins = new int[][] {
            {2, 8, -6, 7, -6, -11, 7, -8}
    };
    // UI
    private ImageView fullScreenImage;
    /**
     * Only one photo slot is used; the layout also holds image_view_2 to image_view_4, which
     * onCreate hides.
     */
    private CustomPhotoView[] photoViews = new CustomPhotoView[1];
    private ImageView navigationImage;
    private View controlsLayout;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions imageOptions;
    private DisplayImageOptions noDiskCacheImageOptions;    // for no disk cache images

    /**
     * True only when the launching intent's product is UPSELL_SQUARE_SMALLHARD_UPGRADE; it selects
     * the upgrade frame sets in onCreate.
     */
    private boolean isUpsellUpgrade = false;
    UpsellSkuManager.UpsellProduct productInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen before setContentView, so the layout is measured without a status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_photobook_pcu);

        if (getIntent() != null) {
            originalId =  getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
            _paymentMethod = (ProductCheckoutManager.PAYMENTMETHOD) getIntent().getSerializableExtra("PayMethod");

            ProductCheckoutManager.PRODUCT product = (ProductCheckoutManager.PRODUCT) getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT");
            // A missing or different product extra leaves this false, and the non-upgrade frame
            // layout is used.
            isUpsellUpgrade = ( ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_SMALLHARD_UPGRADE == product);
        }

        // Device class decides both the design canvas and the frame set; the two must change
        // together or the scaled frame will not line up with the backdrop.
        if (isUpsellUpgrade ) {
            if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PHONE_1x2) {
                designWidth = 1440;
                designHeight = 2960;

                frameRects = phoneUpgradeFrameRects;
                frameMargins = phoneUpgradeFrameMargins;

            }
            else if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4) {
                designWidth = 1536;
                designHeight = 2048;

                frameRects = padUpgradeFrameRects;
                frameMargins = padUpgradeFrameMargins;
            }
            else {
                frameRects = defaultFrameRects;
                frameMargins = defaultFrameMargins;

            }
        }
        else{
            // Outside upgrade mode, devices that are neither phone nor pad keep the field
            // initialisers: 750x1334 with frameRects and frameMargins.
            if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PHONE_1x2) {
                designWidth = 1440;
                designHeight = 2960;

                frameRects = phoneFrameRects;
                frameMargins = phoneFrameMargins;

            }
            else if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4) {
                designWidth = 1536;
                designHeight = 2048;

                frameRects = padFrameRects;
                frameMargins = padFrameMargins;
            }
        }

        fullScreenImage = (ImageView) findViewById(R.id.image_full_screen);
        navigationImage = (ImageView) findViewById(R.id.image_navigation);
        photoViews[0] = (CustomPhotoView) findViewById(R.id.image_view_1);

        ((CustomPhotoView) findViewById(R.id.image_view_2)).setVisibility( View.GONE);
        ((CustomPhotoView) findViewById(R.id.image_view_3)).setVisibility( View.GONE);
        ((CustomPhotoView) findViewById(R.id.image_view_4)).setVisibility( View.GONE);

        controlsLayout = findViewById(R.id.layout_ctrls);

        imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        // for no disk cache images
        noDiskCacheImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        int imageViewWidth = designWidth;
        int imageViewHeight = designHeight;
        // Low-end devices request the backdrop at half size, e.g. 1440x2960 becomes 720x1480.
        if (PurpleRainApp.isPoorDevice) {
            imageViewWidth /= 2;
            imageViewHeight /= 2;
        }

        // Only the first SKU of the product info drives this page.
        UpsellSkuManager.UpsellSku candidate = null;
        productInfo = UpsellManager.getInstance().getProductInfo();
        if( productInfo != null && productInfo.getSkus() != null && productInfo.getSkus().size() > 0) {
            candidate = productInfo.getSkus().get( 0);
        }
        // With no SKU the page is not built: the order proceeds as if declined, and the return
        // skips the buttons, the timer and the recording of book sizes.
        if( candidate == null) {
            proceedWithOrder( true);
            return;
        }

        final UpsellSkuManager.UpsellSku skuCopy = candidate;
        final int viewWidth  = imageViewWidth;
        final int viewHeight = imageViewHeight;
        Handler handler = new Handler();
        // Posting defers the work to a later message on the main looper, after onCreate has
        // returned and the views and the frame selection above are in place.
        handler.post(new Runnable() {
            public void run() {
                fetchBtToken();

                ImageCacheManager.getInstance().loadImage( UpsellManager.getInstance().getProductInfo().getBannerUrl(), null, navigationImage, -1, new ImageCacheManager.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String imageUriToLoad, View viewToLoad, Bitmap bitmap) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
                        if( bitmap != null) {
                            DisplayMetrics metrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            // Banner height follows the screen width at the bitmap's aspect ratio,
                            // e.g. 1080 px width and a 750x200 banner give 1080*200/750 = 288 px.
                            // On a failed load the height is left unchanged.
                            params.height = metrics.widthPixels * bitmap.getHeight() / bitmap.getWidth();

                            navigationImage.setLayoutParams( params);
                            navigationImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                    }
                });

                // Backdrop artwork with the empty frame, requested at the design size or half of
                // it.
                ImageCacheManager.getInstance().loadImage( skuCopy.getFramePUrl(), new ImageSize( viewWidth, viewHeight), fullScreenImage, -1, null);

            }
        });

        // The controls are set up outside the posted task, so they are ready as soon as the layout
        // is shown; the SKU's colours apply only when non-empty.
        controlsLayout.setVisibility(View.VISIBLE);
        AppCompatButton buttonPurchase = (AppCompatButton) controlsLayout.findViewById(R.id.button_personalize);
        if( !TextUtils.isEmpty( skuCopy.getButtonCaptionColor()))
            buttonPurchase.setTextColor( CommonUtils.colorWithHexString( skuCopy.getButtonCaptionColor()));
        if( !TextUtils.isEmpty( skuCopy.getButtonColor()))
            ViewCompat.setBackgroundTintList( buttonPurchase,
                    ColorStateList.valueOf(CommonUtils.colorWithHexString(skuCopy.getButtonColor())));

        buttonPurchase.setText(R.string.TXT_HC_SMALLHARDUPGRADE);
        buttonPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // An empty or null cart makes the button do nothing: no choice is posted and no
                // navigation happens.
                ArrayList<PBCart.BookItem> bookList = (ArrayList<PBCart.BookItem>)PBCart.getInstance().getBookItemList();
                if( bookList != null && bookList.size() > 0)
                {
                for( PBCart.BookItem book : bookList)
                {
                    String parentUuid = book.getBookId();
                    // Every cart book is set to the SKU's upgrade print type with its current
                    // quantity unchanged; revertBookSizesToOriginal can later undo this using the
                    // values recorded at startup.
                    PBCart.getInstance().setPhotoBookSizeAndCount( parentUuid, PhotoBook.PrintType.fromString( skuCopy.getUpgrade()), book.getQuantity());
                }

                // The upgrade choice is reported before moving to the cart page.
                UpsellManager.getInstance().postChoice( "VIEWINSTORE");
                gotoUpsellShoppingCartPage();
                }
            }
        });

        TextView noThanksButton = (TextView) controlsLayout.findViewById(R.id.txt_nothanks);
        noThanksButton.getPaint().setFlags( Paint.UNDERLINE_TEXT_FLAG);
        noThanksButton.getPaint().setAntiAlias(true);
        noThanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sizes are restored first so the cart is back in its original state before upsell
                // mode ends.
                revertBookSizesToOriginal();
                refuseUpsell();
            }
        });

        // Records each book's current print type and quantity as the baseline that
        // revertBookSizesToOriginal compares against; it runs after the listeners are attached but
        // before any click can be handled.
        applyBookSizesBeforeUpgrade();
        UpsellTimer.getInstance().startTimer();
    }

    /**
     * Back is ignored, so the page can only be left through the purchase or decline buttons, or
     * cancelOrder.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void release() {
    }

    /**
     * Cancelling also counts as a decline: it restores the books and then takes the same exit as
     * the no-thanks button.
     */
    @Override
    protected void cancelOrder() {
        super.cancelOrder();
        revertBookSizesToOriginal();
        refuseUpsell();
    }

    /**
     * Stops the timer first in every branch. When opened from My Deals it just closes; otherwise
     * it reports NOTHANKS and leaves upsell mode.
     */
    public void refuseUpsell() {
        // Cancel the upsell timer
        UpsellTimer.getInstance().cancelTimer();

        if( fromMyDeals) {
            finish();
        } else {
            UpsellManager.getInstance().postChoice( "NOTHANKS");

            // With My Deals data the server is notified without this activity, and navigation goes
            // to My Deals instead.
            if( MyDealsHelper.getInstance().hasMyDealsData()) {
                UpsellManager.getInstance().leaveUpsellModeAndNotifyServer( null);
                MyDealsNavigator.getInstance().gotoMyDeals( this);
            } else {
                UpsellManager.getInstance().leaveUpsellModeAndNotifyServer( this);
            }
        }

    }

    // noThanks: whether the upsell was declined
    private void proceedWithOrder( boolean noThanks) {
        // cancel the upsell timer
        UpsellTimer.getInstance().cancelTimer();

        // The confirmation screen is skipped when the decline is followed by My Deals (noThanks,
        // My Deals enabled and shown after no-thanks) and when it is not a decline while My Deals
        // is enabled. Example: noThanks true, enabled true, show-after false shows confirmation;
        // all three true only finishes.
        try {
            if( fromMyDeals) {
                finish();
            } else {
                // show the order confirmation unless My Deals is enabled for this case
                if( !(noThanks && UpsellManager.getInstance().isMyDealsEnable() && UpsellManager.getInstance().isMydealsShowAfterPcuNoThanks())
                        && (noThanks || !UpsellManager.getInstance().isMyDealsEnable())) {
                    String shippingMethod = OrderManager.getInstance().getShippingMethod();
                    List<OrderManager.OrderInfo> list = OrderManager.getInstance().getOrderInfoList();
                    if ((list == null) || (list.size() <= 0)) {
                        // With no order info the method only finishes this page.
                        finish();
                        return;
                    }
                    // My Deals data takes priority over the confirmation screen, and this page is
                    // not finished on this path.
                    if( MyDealsHelper.getInstance().hasMyDealsData()) {
                        MyDealsNavigator.getInstance().gotoMyDeals( this);
                        return;
                    }
                    // Only the first order's result, summary and payment method are passed on,
                    // together with the shared shipping method.
                    OrderManager.OrderInfo info = list.get(0);
                    Intent intent = new Intent(this, OrderConfirmActivity.class);
                    intent.putExtra("orderInfo",    info.getResult());
                    intent.putExtra("OrderSummary", info.getOrderinfo());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("PayMethod",    info.getPaymethod());
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }
                // Reached after the confirmation starts, or directly when the condition skipped
                // it. Any exception is only logged, leaving the page open.
                finish();
            }
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA( e);
        }
    }

    /**
     * Uses the first cart book, or the current editing book if the cart has none; with neither,
     * the backdrop and banner are not resized and no photo loads.
     */
    private void fetchBtToken() {
        PhotoBook book = PBCart.getInstance().getFirstPhotoBook( false);
        if( book == null)
            book = PhotoBookManager.getInstance().getCurrentPhotoBook();

        if( book == null)
            return;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Shorter and longer screen sides, so the sizing is the same in either orientation;
        // viewHeight is not used further.
        int viewWidth  = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
        int viewHeight = metrics.widthPixels < metrics.heightPixels ? metrics.heightPixels: metrics.widthPixels;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = viewWidth;
        // Backdrop keeps the design aspect ratio, e.g. width 1080 on a 1440x2960 canvas gives
        // 1080*2960/1440 = 2220.
        params.height = params.width * designHeight / designWidth;
        fullScreenImage.setLayoutParams( params);

        RelativeLayout.LayoutParams bannerParams = (RelativeLayout.LayoutParams)navigationImage.getLayoutParams();
        // Top margins are design-unit offsets per locale and device class, scaled by backdrop
        // height. Example: default locale, phone, height 2220 gives 2220*200/2960 = 150.
        if (CountryLocale.isFR() || (CountryLocale.isBE() && CountryLocale.isLaunguageFR()) ) {
            bannerParams.topMargin = (params.height * (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) != ScreenType.PAD_3x4 ? 170 : 270))/designHeight;
        }else if(CountryLocale.isES()){
            bannerParams.topMargin = (params.height * (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) != ScreenType.PAD_3x4 ? 150 : 270))/designHeight;
        }else if(CountryLocale.isIT()){
            bannerParams.topMargin = (params.height * (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == ScreenType.PAD_3x4 ? 300 : 150))/designHeight;
        }else if(CountryLocale.isDE() || CountryLocale.isAT()){
            bannerParams.topMargin = (params.height * (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) != ScreenType.PAD_3x4 ? 130 : 300))/designHeight;
        }else
        {
            bannerParams.topMargin = (params.height * (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) != ScreenType.PAD_3x4 ? 200 : 300))/designHeight;
        }
       
        // Phones then enlarge the margin, so the 150 above becomes (int)(150*2.3) = 345.
        if( CommonUtils.checkDeviceType( PurpleRainApp.getLastInstance()) == ScreenType.PHONE_1x2) {
            bannerParams.topMargin = (int) (((float) bannerParams.topMargin) * 2.3f);
        }

        // A server-supplied margin replaces every computed value when the product enables it.
        if( null != productInfo && productInfo.useSmartTopmargin()) {
            bannerParams.topMargin = productInfo.getBannerTopMargin();
        }
        navigationImage.setLayoutParams( bannerParams);

        // Maps each image path to the slot indexes that show it, so one load can fill several
        // slots.
        HashMultimap<String, Integer> uri2Index = HashMultimap.create();

        // cover thumbnail file, or the preview of the first cover photo
        File videoSdCardPath  = book.getCoverThumbnailFile( book.getUUID());

        List<PhotoItem> list = book.getPageCoverFront().getAllPhotoItems();
        String uri = "";

        // A cover thumbnail file wins over the first front-cover photo's preview; with neither,
        // the path stays empty and the loader's empty-URI image option applies.
        if( videoSdCardPath == null) {
            if( list != null && list.size() > 0) {
                PhotoItem photo1 = list.get( 0);
                uri = photo1.getPreview();
            }
        }
        else {
            uri = videoSdCardPath.getPath();
        }

        // Runs once, for the single slot 0.
        for( int currentIndex = 0; currentIndex < 1; currentIndex++) {
            String path = uri;
            if( videoSdCardPath != null)
                path = "file://" + path;
            uri2Index.put( path, currentIndex);

            // Local files are loaded without disk caching, since they are already on the device;
            // remote previews use the disk cache.
            boolean localUri = ImageDownloader.Scheme.ofUri(path) == ImageDownloader.Scheme.FILE;
            final int index = currentIndex;
            // params is the backdrop layout computed above; the frame photo is scaled against its
            // width.
            imageLoader.loadImage(path, localUri ? noDiskCacheImageOptions : imageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
                    super.onLoadingComplete(imageUri, view, loadedBitmap);
                    displayFramePhoto(loadedBitmap, params, index);

                    // Also fills every slot registered for this URI in uri2Index; with one slot
                    // this is again index 0.
                    for (int photoIndex : uri2Index.get(imageUri)) {
                        displayFramePhoto(loadedBitmap, params, photoIndex);
                    }
                }
            });
        }
    }

    /**
     * Does nothing for a null bitmap, which can come from a failed load.
     */
    private void displayFramePhoto(Bitmap bitmap, FrameLayout.LayoutParams layout, int index) {
        if (bitmap == null) {
            return;
        }
        // Design-to-screen factor, e.g. backdrop width 1080 on a 1440 canvas gives 0.75. The phone
        // rect (146,1073)-(1275,1904) then maps to left 109, top 804, width 846, height 623.
        float scale = (float) layout.width / (float) designWidth;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) photoViews[index].getLayoutParams();
        params.leftMargin = (int) ((float) frameRects[index].left * scale);
        params.topMargin = (int) ((float) frameRects[index].top * scale);
        params.width = (int) ((float) frameRects[index].width() * scale);
        params.height = (int) ((float) frameRects[index].height() * scale);
        photoViews[index].setLayoutParams(params);

        Bitmap newBitmap = bitmap;
        // Only indexes 2 and 3 skip cropping; with one slot, index 0 is always cropped.
        boolean fastScrollMode = index == 2 || index == 3;
        if (!fastScrollMode) {
            float ratio1 = (float) params.width / (float) params.height;
            float ratio2 = (float) bitmap.getWidth() / (float) bitmap.getHeight();
            // View wider than the image: keep full width and cut from the top. Example: 800x800
            // bitmap into 846x623 gives fatRate 0.946, cutHeight 589, so an 800x589 crop from the
            // top edge.
            if (ratio1 > ratio2) {
                float fatRate = (float) bitmap.getWidth() / (float) params.width;
                int cutHeight = (int) ((float) params.height * fatRate);
                int originalWidth = bitmap.getWidth();
                // Clamped so the crop never exceeds the bitmap height.
                if (cutHeight > bitmap.getHeight()) {
                    cutHeight = bitmap.getHeight();
                }
                // Image vs ImageView in fat rate scale
                try {
                    newBitmap = Bitmap.createBitmap(bitmap, 0, 0, originalWidth, cutHeight);
                }
                catch (OutOfMemoryError error) {
                    newBitmap = bitmap;
                }
                catch(Exception e){
                    PhotoBookLogger.sendExceptionToGA(e);
                    newBitmap=bitmap;
                }
            } else {
                // Image wider than or as wide as the view: keep full height and centre a strip.
                // Example: 1600x800 into 846x623 gives fatRate 1.284, cutWidth 1086, leftOffset
                // (1600-1086)/2 = 257.
                float fatRate = (float) bitmap.getHeight() / (float) params.height;
                int cutWidth = (int) ((float) params.width * fatRate);

                if (cutWidth > bitmap.getWidth()) {
                    cutWidth = bitmap.getWidth();
                }

                // After clamping cutWidth the offset cannot be negative; the check keeps the crop
                // inside the bitmap anyway.
                int leftOffset = (bitmap.getWidth() - cutWidth) / 2;
                if (leftOffset < 0) {
                    leftOffset = 0;
                }
                // Image vs ImageView in fat rate scale
                try {
                    newBitmap = Bitmap.createBitmap(bitmap, leftOffset, 0, cutWidth, bitmap.getHeight());
                }
                catch (OutOfMemoryError error) {
                    newBitmap = bitmap;
                }
                catch(Exception e){
                    PhotoBookLogger.sendExceptionToGA(e);
                    newBitmap=bitmap;
                }
            }
        }
        // On any crop failure the uncropped bitmap is shown instead.
        if (newBitmap == null) {
            newBitmap = bitmap;
        }

        // The whole bitmap (cropped or not) is the source rect, and the frame's eight margins are
        // scaled by the same factor as the rectangle.
        photoViews[index].setScaleType(ImageView.ScaleType.MATRIX);
        photoViews[index].setSrcRect(new RectF(0, 0, newBitmap.getWidth(), newBitmap.getHeight()));
        float[] margins = new float[frameMargins[index].length];
        for (int i = 0; i < frameMargins[index].length; ++i) {
            margins[i] = frameMargins[index][i] * scale;
        }
        photoViews[index].setDstMargins(margins);
        photoViews[index].setPhotoFrameMode(true);
        photoViews[index].setImageBitmap(newBitmap);
    }

    /**
     * life cycle of an activity
     */
    @Override
    public void onWindowFocusChanged( boolean hasFocus) {
        super.onWindowFocusChanged( hasFocus);

        // Immersive flags are set again each time focus comes back.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Entry is tracked on each resume, and the status bar is hidden again.
        trackEnterScreen( "pcu");
        CommonUtils.hideStatusBar( this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    ///////////////////////////////////////////////////////////
    // for photobook upgrade-mode
    private void applyBookSizesBeforeUpgrade() {
        // Copies each book's current type and quantity into its before-upgrade fields; an empty or
        // null cart records nothing.
        ArrayList<PBCart.BookItem> bookList = (ArrayList<PBCart.BookItem>)PBCart.getInstance().getBookItemList();
        if( bookList != null && bookList.size() > 0)
        {
            for( PBCart.BookItem book : bookList)
            {
                String parentUuid = book.getBookId();
                PBCart.getInstance().setPhotoBookSizeAndCount_BeforeUpgrade( parentUuid, book.getPrintType(), book.getQuantity());
            }
        }
    }

    private void revertBookSizesToOriginal() {
        ArrayList<PBCart.BookItem> bookList = (ArrayList<PBCart.BookItem>)PBCart.getInstance().getBookItemList();
        if( bookList != null && bookList.size() > 0)
        {
            for( PBCart.BookItem book : bookList)
            {
                String parentUuid = book.getBookId();

                // Only books whose type or quantity differs from the recorded baseline are reset,
                // which leaves books the upgrade did not change as they are.
                if( book.getPrintType() != book.getPrintType_beforeUpgrade() ||
                        book.getQuantity_beforeUpgrade() != book.getQuantity()) {
                    PBCart.getInstance().setPhotoBookSizeAndCount(parentUuid, book.getPrintType_beforeUpgrade(), book.getQuantity_beforeUpgrade());
                }
            }
        }
    }
    ///////////////////////////////////////////////////////////
}
