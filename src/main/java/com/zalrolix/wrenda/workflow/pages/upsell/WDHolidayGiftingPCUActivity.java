/*
 * Shows a full-screen holiday gifting upsell page for the first SKU of the current upsell product,
 * with a banner, a background frame image and a photo view placed over the frame. onCreate fixes
 * the design canvas from locale and device type, then posts updateLayout and the banner and
 * background loads. updateLayout sizes the views, then loads the first photo book's cover image
 * into the photo view through setFrameImage. The accept button reports the choice, leaves upsell
 * mode and opens the add-more-size page. The no-thanks text either finishes, hands back to
 * UpsellManager or calls exitUpsell, which chooses between My Deals, order confirmation or simply
 * finishing.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.app.ProgressDialog;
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
import com.alnoro.freeprints.OrderManager;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeValueHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.tools.AnalyticsTracker;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellSkuManager.UpsellProduct;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellSkuManager.UpsellSku;
import com.zalrolix.wrenda.workflow.pages.upsell.mydeals.MyDealsNavigator;
import com.zalrolix.wrendait.R;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * Reads and forwards fields inherited from BaseUpsellPaymentActivity (originalId, _paymentMethod,
 * fromMyDeals, product, checkout, isUpsellProceededAsNewOrder); the order id and payment method
 * are filled from the launching intent in onCreate.
 */
public class WDHolidayGiftingPCUActivity extends BaseUpsellPaymentActivity
{
    private ImageView fullScreenImageView;
    private ImageView navigationImageView;
    
    private View ctrlsLayout;
    
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions cachedDisplayOptions;
    private DisplayImageOptions uncachedDisplayOptions;
    private ProgressDialog progressDialog;
    
    /**
     * Design canvas in which the frame rectangles and banner offsets are expressed; because these
     * are static, the values onCreate assigns for PHONE_1x2 or PAD_3x4 stay in place for any later
     * instance in the same process.
     */
    private static int designWidth = 750;
    private static int designHeight = 1334;
    /**
     * Banner top offsets in design pixels, converted to screen pixels in updateLayout; onCreate
     * lowers them for some locales.
     */
    private static int phoneTopMargin = 175;
    private static int padTopMargin  = 270;
    /**
     * Photo slot in design pixels as Rect(left, top, right, bottom), so this one is 444 wide and
     * 204 high starting at (200, 710).
     */
    public static Rect[] phoneFrameRects = new Rect[] { new Rect(200, 710, 200 + 444, 710 + 204) };
    /**
     * Eight values per slot, each multiplied by the same scale ratio as the rectangle and passed
     * to CustomPhotoView.setDstMargins; the row index matches the rectangle index.
     */
    public static int[][] phoneFrameMargins = new int[][] { {27, 0, -40, 0, -1, 0, 0, 0} };
    
    public static Rect[] padFrameRects = new Rect[] { new Rect(466, 1073, 466 + 753, 1073 + 337) };
    public static int[][] padFrameMargins = new int[][] { {32, 0, -62, 0, -9, 0, 0, 0} };
    
    /**
     * Replaces the phone arrays in onCreate on PHONE_1x2 devices, whose design canvas becomes 1440
     * by 2960.
     */
    public static Rect[] highResPhoneFrameRects = new Rect[] { new Rect(389, 1617, 389 + 859, 1617 + 378) };
    public static int[][] highResPhoneFrameMargins = new int[][] { {49, 0, -70, 0, -2, 0, 1, 0} };
    
    /**
     * A single slot; setFrameImage is only called with index 0.
     */
    private CustomPhotoView[] photoViews = new CustomPhotoView[1];
    
    /**
     * Set in onCreate before any early exit; updateLayout reads it to decide whether to override
     * the banner offset.
     */
    UpsellProduct productInfo;
    
    @Override
    public void onCreate(Bundle savedInstaceState)
    {
        super.onCreate(savedInstaceState);
        // Full-screen flag together with hideStatusBar in onResume keeps the status bar hidden.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_holiday_gifting_pcu);
        
        // Both values are only forwarded later to WDAddMoreSizeUpsellAcitivity.
        if(getIntent() != null) {
            originalId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
            _paymentMethod = (ProductCheckoutManager.PAYMENTMETHOD) getIntent().getSerializableExtra("PayMethod");
        }
        
        // Locale overrides run before the device-type block, so a PHONE_1x2 device in France still
        // gets the 150 offset against its 2960 canvas.
        if (CountryLocale.isFR() || (CountryLocale.isBE() && CountryLocale.isLaunguageFR())) {
            phoneTopMargin = 150;
        }
        else if(CountryLocale.isES()){
            padTopMargin = 240;
        }
        
        // checkDeviceType is re-evaluated at every use in this class rather than stored once.
        if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PHONE_1x2)
        {
            designWidth = 1440;
            designHeight = 2960;
            phoneFrameRects = highResPhoneFrameRects;
            phoneFrameMargins = highResPhoneFrameMargins;
        }
        else if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4)
        {
            designWidth = 1536;
            designHeight = 2048;
        }

        fullScreenImageView = (ImageView) findViewById(R.id.image_full_screen);
        navigationImageView = (ImageView) findViewById(R.id.image_navigation);
        photoViews[0] = (CustomPhotoView) findViewById(R.id.image_view_1);
        ctrlsLayout = findViewById(R.id.layout_ctrls);

        // Differs from uncachedDisplayOptions only by disk caching; updateLayout chooses between
        // the two by URI scheme.
        cachedDisplayOptions = new DisplayImageOptions.Builder()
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

        uncachedDisplayOptions = new DisplayImageOptions.Builder()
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
        
        // Low-end devices request half-size background decoding, for example 750 by 1334 becomes
        // 375 by 667.
        int designWidthInUpsell = designWidth;
        int designHeightInUpsell = designHeight;
        if (PurpleRainApp.isPoorDevice)
        {
            designWidthInUpsell = designWidth / 2;
            designHeightInUpsell = designHeight / 2;
        }
        
        // Without product data the page cannot be built, so exitUpsell decides where to go
        // instead.
        productInfo = UpsellManager.getInstance().getProductInfo();
        if (productInfo == null)
        {
            exitUpsell(true);
            return;
        }

        // An empty SKU list or a null first entry leads to exitUpsell.
        final UpsellSku sku = productInfo.getSkus().isEmpty() ? null : productInfo.getSkus().get(0);
        if (sku == null)
        {
            exitUpsell(true);
            return;
        }
        
        final int frameViewWidth = designWidthInUpsell;
        final int frameViewHeight = designHeightInUpsell;

        // The runnable is queued on the main looper and runs only after onCreate returns, so the
        // early-exit paths above never reach it.
        Handler postHandler = new Handler();
        postHandler.post(new Runnable() {

            @Override
            public void run()
            {
                // Sizes the views first; the banner then reloads its height from the image ratio,
                // and the background is decoded at the design size chosen above.
                updateLayout();

                //load title image and adjust nagivationImage's layout as well
                ImageCacheManager.getInstance().loadImage(UpsellManager.getInstance().getProductInfo().getBannerUrl(), null, navigationImageView, -1, new ImageCacheManager.ImageLoadListener()
                {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap image)
                    {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) navigationImageView.getLayoutParams();
                        
                        if (image != null)
                        {
                            DisplayMetrics outMetrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                            // Banner height keeps the image aspect at full screen width, for
                            // example a 750 by 200 banner on a 1080-pixel-wide screen becomes 1080
                            // * 200 / 750 = 288.
                            layoutParams.height = outMetrics.widthPixels * image.getHeight() / image.getWidth();
                            navigationImageView.setLayoutParams(layoutParams);
                            navigationImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                    }
                });
                
                // load background image here
                ImageCacheManager.getInstance().loadImage(sku.getFramePUrl(), new ImageSize(frameViewWidth, frameViewHeight), fullScreenImageView, -1, null);

            }
        });


        // show bottom buttons
        ctrlsLayout.setVisibility(View.VISIBLE);
        // Caption and tint colours come from the SKU as hex strings and are applied only when
        // non-empty, otherwise the layout's own colours stay.
        AppCompatButton okButton = (AppCompatButton) ctrlsLayout.findViewById(R.id.button_personalize);
        if(!TextUtils.isEmpty(sku.getButtonCaptionColor())){
            okButton.setTextColor(CommonUtils.colorWithHexString(sku.getButtonCaptionColor()));
        }
        if(!TextUtils.isEmpty(sku.getButtonColor())){
            ColorStateList colorStateList = ColorStateList.valueOf(CommonUtils.colorWithHexString(sku.getButtonColor()));
            ViewCompat.setBackgroundTintList(okButton, colorStateList);
        
        }
        // Order on tap: analytics, server choice "VIEWINSTORE", leaving upsell mode without a
        // callback activity, then preparing the next page.
        okButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                AmplitudeValueHelper.PCAGetOurNewFreeAppButtonTapped();

                performThreeDSecure("VIEWINSTORE");

                UpsellManager.getInstance().leaveUpsellModeAndNotifyServer(null);
                
                // Navigates only when the cart holds at least one book id; otherwise the tap ends
                // here with upsell mode already left.
                startAddMoreSizeUpsell();
            }
        });
        
        okButton.setText(R.string.TXT_SEND_AS_GIFT);
        TextView sayNoText = (TextView) ctrlsLayout.findViewById(R.id.txt_nothanks);
        // Sets the underline flag only, replacing any other paint flags; anti-aliasing is turned
        // back on in the next call.
        sayNoText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        sayNoText.getPaint().setAntiAlias(true);
        sayNoText.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                AmplitudeValueHelper.PCANoThanksButtonTapped();
                // Pages opened from My Deals just close without reporting a choice to the server.
                if (fromMyDeals)
                {
                    finish();
                }
                else
                {
                    performThreeDSecure("NOTHANKS");
                    // With more PCUs queued, UpsellManager receives this activity to continue;
                    // otherwise exitUpsell picks the next screen.
                    if (UpsellManager.getInstance().hasRemainPCUs())
                    {
                        UpsellManager.getInstance().leaveUpsellModeAndNotifyServer(WDHolidayGiftingPCUActivity.this);
                    }
                    else
                    {
                        exitUpsell(true);
                    }
                }
            }
        });
    }
    
    @Override
    public void onBackPressed()
    {
        // back navigation is disabled on this page
    }
    
    @Override
    protected void release()
    {
    }
    
    /**
     * The mixed && and || in the condition reads as (isBuy and My Deals enabled and shown after
     * no-thanks) or (not isBuy and My Deals enabled). If neither holds, the order confirmation
     * page opens. With no order info the method only finishes this page.
     */
    private void exitUpsell(boolean isBuy)
    {
        // Any exception is sent to PhotoBookLogger and not rethrown.
        try
        {
            if (!fromMyDeals)
            {
                // When either case of the condition holds, nothing is started here and only finish
                // runs.
                if (!(isBuy && UpsellManager.getInstance().isMyDealsEnable() && UpsellManager.getInstance().isMydealsShowAfterPcuNoThanks() ||
                        !isBuy && UpsellManager.getInstance().isMyDealsEnable()))
                {
                    String shippingMethod = OrderManager.getInstance().getShippingMethod();
                    List<OrderManager.OrderInfo> lists = OrderManager.getInstance().getOrderInfoList();
                    
                    // Without stored order info there is nothing to confirm, so the page only
                    // closes.
                    if (lists == null || lists.size() <= 0)
                    {
                        finish();
                        return;
                    }
                    // Saved My Deals data takes precedence over confirmation, and this branch
                    // returns before finish, leaving this page open beneath My Deals.
                    if(MyDealsHelper.getInstance().hasMyDealsData())
                    {
                        UpsellManager.getInstance().leaveUpsellModeAndNotifyServer(null);
                        MyDealsNavigator.getInstance().gotoMyDeals(this);
                        return;
                    }
                    // Only the first stored order is passed to the confirmation page.
                    OrderManager.OrderInfo orderInfo = lists.get(0);
            
                    Intent intent = new Intent(this, OrderConfirmActivity.class);
                    intent.putExtra("orderInfo", orderInfo.getResult());
                    intent.putExtra("OrderSummary", orderInfo.getOrderinfo());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("PayMethod", orderInfo.getPaymethod());
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                    // Slides the confirmation page in from the right while this page stays still
                    // until finish removes it.
                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }
                finish();
            }
            else
            {
                finish();
            }
        }
        catch (Exception e)
        {
            PhotoBookLogger.sendExceptionToGA(e);
        }
    }
    
    /**
     * Only shows an indeterminate progress dialog; the dialog is built once and reused until
     * dismissProgressDialog drops it.
     */
    private void fetchBtToken() {
        if(progressDialog == null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
            progressDialog.setIndeterminate(true);
        }
        progressDialog.show();
    }
    
    private void dismissProgressDialog(){
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
            // Clearing the reference makes the next fetchBtToken build a fresh dialog.
            progressDialog = null;
        }
    }
    
    private void startAddMoreSizeUpsell()
    {
        final List<String> bookIds = PBCart.getInstance().getBookIds();
        if (bookIds != null && bookIds.size() > 0) {
            fetchBtToken();
            // initMoreSizeBooks runs in the runnable posted through postInUrgentQuery; the dialog
            // dismissal, cart change and navigation are posted separately through postInMainQuery
            // after it returns.
            PurpleRainApp.getLastInstance().postInUrgentQuery(new Runnable() {
                public void run() {
                    // Only the first book id in the cart is used.
                    UpsellManager.getInstance().initMoreSizeBooks(bookIds.get(0), true);
                    PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                        public void run() {
                            dismissProgressDialog();
                            // The cart change is recorded with the current cart guid before
                            // newUpsellOrder starts the upsell order.
                            AnalyticsTracker.getInstance().saveCartChangedParams(PBCart.getInstance().getGuid(), AnalyticsTracker.CartChangeReason.REASON_UPSELL_HOLIDAYGIFTING);
                            PBCart.getInstance().newUpsellOrder();
                            
                            Intent intent2 = new Intent(WDHolidayGiftingPCUActivity.this, WDAddMoreSizeUpsellAcitivity.class);
                            // Forwards the inherited checkout state and the order id and payment
                            // method read in onCreate.
                            intent2.putExtra("INTENT_PARAM_PRODUCT", product);
                            intent2.putExtra("INTENT_PARAM_ORDER_ID", originalId);
                            intent2.putExtra("INTENT_PARAM_CHECKOUT_WAY", checkout);
                            intent2.putExtra("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", isUpsellProceededAsNewOrder);
                            intent2.putExtra("PayMethod", _paymentMethod);
                            startActivity(intent2);
                        }
                    });
                }
            });
        }
    }
    
    private void updateLayout()
    {
        // Prefers the first book in the cart and falls back to the current book; with neither, no
        // view is resized.
        PBCart pbCart = PBCart.getInstance();
        PhotoBook pb = pbCart.getFirstPhotoBook(false);
        if (pb == null)
        {
            pb = PhotoBookManager.getInstance().getCurrentPhotoBook();
        }
        if (pb == null)
        {
            return;
        }
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Uses the shorter side as width and the longer as height, so the result does not depend
        // on orientation.
        int screenWidth = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
        int screenHeight = metrics.widthPixels < metrics.heightPixels ? metrics.heightPixels : metrics.widthPixels;

        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImageView
                .getLayoutParams();
        params.width = screenWidth;
        if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4)
        {
            // Pad height follows the 1536 by 2048 canvas, for example a 1200-pixel-wide screen
            // gives 1200 * 2048 / 1536 = 1600.
            params.height = params.width * 2048 / 1536;
        }
        else
        {
            // Phone example with the 750 by 1334 canvas: 1080 * 1334 / 750 = 1920 after integer
            // division.
            params.height = params.width * designHeight / designWidth;
        }
        fullScreenImageView.setLayoutParams(params);
        RelativeLayout.LayoutParams bnParams = (RelativeLayout.LayoutParams) navigationImageView.getLayoutParams();
        // Scales the design offset by the same factor as the image height, for example 1920 * 175
        // / 1334 = 251 on the standard phone canvas.
        bnParams.topMargin = params.height * (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4 ? padTopMargin : phoneTopMargin) / (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4 ? 2048 : designHeight) ;
        if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PHONE_1x2)
        {
            // On PHONE_1x2, with width 1440 the height is 2960 and the offset 2960 * 175 / 2960 =
            // 175, doubled here to 350.
            bnParams.topMargin *= 2;
        }
        if (productInfo != null)
        {
            if (productInfo.useSmartTopmargin())
            {
                // This override uses getBannerTopMargin exactly as given, without scaling or
                // doubling.
                bnParams.topMargin = productInfo.getBannerTopMargin();
            }
        }
        navigationImageView.setLayoutParams(bnParams);
        
        // With no used photos, the banner and background are still laid out but the photo view
        // gets no image.
        List<PhotoItem> photos = pb.getAllUsedPhotoItems();
        if (photos == null || photos.size() == 0)
        {
            return;
        }
        
        File coverThumbnailFile = pb.getCoverThumbnailFile(pb.getUUID());
        List<PhotoItem> thumb = pb.getPageCoverFront().getAllPhotoItems();
        // Picks the cover thumbnail file when present, wrapped as a file URI; otherwise the first
        // front-cover photo's preview, otherwise the first used photo's preview.
        final String imgUri = coverThumbnailFile == null ? (thumb != null && thumb.size() > 0 ? thumb.get(0).getPreview() : photos.get(0).getPreview())
                : ImageDownloader.Scheme.FILE.wrap(coverThumbnailFile.getPath());
        // Local file URIs skip the disk cache; remote previews are kept on disk.
        final boolean isLocalImage = ImageDownloader.Scheme.ofUri(imgUri) == ImageDownloader.Scheme.FILE;
        // Load images
        imageLoader.loadImage(imgUri, isLocalImage ? uncachedDisplayOptions : cachedDisplayOptions,
                new SimpleImageLoadingListener()
                {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                    {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        // Passes the full-screen view's layout params, already sized above, so the
                        // photo slot scales with the displayed background.
                        setFrameImage(loadedImage, params, 0);
                    }
                });
    }
    
    private void setFrameImage(Bitmap loadedImage, FrameLayout.LayoutParams params, int index)
    {
        if (loadedImage == null)
            return;
        
        // Scale from design pixels to screen pixels, for example 1080 / 750 = 1.44 on the standard
        // phone canvas.
        float ratio = ((float) params.width)
                / (float) (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4 ? 1536
                        : designWidth);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) photoViews[index]
                .getLayoutParams();
        if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4)
        {
            layoutParams.leftMargin = (int) (padFrameRects[index].left * ratio);
            layoutParams.topMargin = (int) (padFrameRects[index].top * ratio);
            layoutParams.width = (int) (padFrameRects[index].width() * ratio);
            layoutParams.height = (int) (padFrameRects[index].height() * ratio);
        }
        else
        {
            // With ratio 1.44 the phone slot becomes left 288, top 1022, width 639 and height 293,
            // each truncated by the int cast.
            layoutParams.leftMargin = (int) (phoneFrameRects[index].left * ratio);
            layoutParams.topMargin = (int) (phoneFrameRects[index].top * ratio);
            layoutParams.width = (int) (phoneFrameRects[index].width() * ratio);
            layoutParams.height = (int) (phoneFrameRects[index].height() * ratio);
        }
        
        photoViews[index].setLayoutParams(layoutParams);
        photoViews[index].setScaleType(ImageView.ScaleType.MATRIX);
        // Maps the whole bitmap as the source rectangle.
        photoViews[index].setSrcRect(new RectF(0, 0, loadedImage.getWidth(), loadedImage.getHeight()));
        float[] marginArray = null;
        // Margins use the same ratio, for example 27 becomes 38.88 and -40 becomes -57.6 at 1.44.
        if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4)
        {
            marginArray = new float[padFrameMargins[index].length];
            for (int i = 0; i < padFrameMargins[index].length; ++i)
            {
                marginArray[i] = padFrameMargins[index][i] * ratio;
            }
        }
        else
        {
            marginArray = new float[phoneFrameMargins[index].length];
            for (int i = 0; i < phoneFrameMargins[index].length; ++i)
            {
                marginArray[i] = phoneFrameMargins[index][i] * ratio;
            }
        }
        
        photoViews[index].setDstMargins(marginArray);
        // Frame mode, margins and source rectangle are all set before the bitmap is assigned.
        photoViews[index].setPhotoFrameMode(true);
        photoViews[index].setImageBitmap(loadedImage);
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        trackEnterScreen("pcu");
        // Hides the status bar again on every resume.
        CommonUtils.hideStatusBar(this);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        UpsellProduct productInfo = UpsellManager.getInstance().getProductInfo();
        if(productInfo != null){
            // Same first-SKU lookup as onCreate, here used for display tracking on every start.
            UpsellSku sku = productInfo.getSkus().isEmpty() ? null : productInfo.getSkus().get(0);
            if(sku != null){
                // Reports the first SKU's key; onStop reports the matching hide.
                AmplitudeValueHelper.PCADisplayed("Holiday Gifting", sku.getKey());
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AmplitudeValueHelper.PCAHidden();
    }

    private void performThreeDSecure(String choiceStr) {
        // Sends the choice to the tracker with value 1 before posting it to the server.
        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "PHOTOBOOK-PCU_ACTION", "CHOICE", choiceStr, 1L, false);
        PhotoBookAPI.getsInstance().updatePBPCUChoice(choiceStr, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject jsonResult) {
                // optBoolean gives false when "result" is missing, so that also counts as failed;
                // either outcome is only logged.
                if(jsonResult != null && jsonResult.optBoolean("result")){
                    Logger.debug("UPDATE_CUSTOM_TYPE", "SUCCESS");
                }else {
                    Logger.debug("UPDATE_CUSTOM_TYPE", "FAILED");
                }
            }
            
            @Override
            public void onFailed(JSONObject jsonResult) {
                Logger.debug("UPDATE_CUSTOM_TYPE", "FAILED");
            }
        });
    }
}
