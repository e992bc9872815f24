/*
 * Shows a single-photo upsell page offering to upgrade every photo book in the cart to the print
 * type of the first upsell SKU. onCreate picks design-space frame and margin tables by mode and
 * device type, builds the buttons, and posts work that sizes the background to the screen width
 * and loads the first book's cover image. When the cover arrives, placePhoto scales the frame
 * table by screen width over design width, crops the bitmap to the frame's aspect ratio and hands
 * it to the photo view. The cart's print types and quantities are saved before the user acts, so
 * "no thanks" and cancelOrder can restore any book that was changed.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.freeprints.OrderManager;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.common.ImageCacheManager;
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

public class WDLargeHardUpsellActivity extends BaseUpsellPaymentActivity {
	
	/**
	 * True only when the launching intent names the large-hard upgrade product; it selects the
	 * upgrade frame and margin tables instead of the plain ones.
	 */
	private boolean upgradeMode = false;
	
	private ImageView fullScreenImage;
	private ImageView navigationImage;
	private android.view.View controlsLayout;
	
	//ImageLoader
	private DisplayImageOptions cacheOnDiskOptions;
	private DisplayImageOptions noDiskCacheOptions;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Static design-space size that every frame and margin table is expressed in; 750x1334 unless
	 * onCreate switches it to 1440x2960 for PHONE_1x2 or 1536x2048 for PAD_3x4.
	 */
	private static int designWidth = 750, designHeight = 1334;
	
	/**
	 * One slot per photo placed on the page; the cover-loading loop and the frame and margin
	 * tables all use index 0 only.
	 */
	private CustomPhotoView[] photoViews = new CustomPhotoView[1];
	/**
	 * Static and public, so shared by every instance; onCreate points it at one of the frame
	 * tables below, and placePhoto scales the chosen Rect by drawScale to position the photo view.
	 */
	public static Rect[] currentFrames = new Rect[]{ new Rect(92, 640, 672, 1075) };
	public static Rect[] upgradeDefaultFrames = new Rect[]{ new Rect(84, 488, 667, 1059) };
	/**
	 * Eight values per photo, each multiplied by drawScale in placePhoto and passed to the photo
	 * view's setDstMargins in this order.
	 */
	public static int[][] currentMargins = new int[][]{{
		//l,    t,     r,   b,    rr,    rb,    ir,    ib
		0,    0,    -6,    0,    12,    -15,    0,    -15
	}};
	public static int[][] upgradeDefaultMargins = new int[][]{{
		//l,    t,     r,   b,    rr,    rb,    ir,    ib
		3,    7,    -6,    4,    -6,    -4,    20,    -3
	}};
	
	public static Rect[] padFrames = new Rect[]{ new Rect(318, 1001, 1224, 1670) };
	public static int[][] padMargins = new int[][]{{
		0, 10, 0, 0, 18, -12, -12, -13
	}};
	
	public static Rect[] upgradePadFrames = new Rect[]{ new Rect(314, 760, 1222, 1654) };
	public static int[][] upgradePadMargins = new int[][]{{
		5, 12, -4, 7, -5, -6, 32, -4
	}};
	
	public static Rect[] phoneFrames = new Rect[]{ new Rect(140, 1337, 1292, 2201) };
	public static int[][] phoneMargins = new int[][]{{
		0, 12, 0, 0, 12, -30, 0, -35
	}};
	
	public static Rect[] upgradePhoneFrames = new Rect[]{ new Rect(138, 1052, 1303, 2198) };
	public static int[][] upgradePhoneMargins = new int[][]{{
		3, 19, -6, 13, -9, -19, 42, -10
	}};
	
	/**
	 * Kept so fetchBtToken can read the banner top-margin settings after onCreate.
	 */
	UpsellSkuManager.UpsellProduct productInfo;
	
	
	
	@Override
	protected void release() {
		
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the status bar from the start; onWindowFocusChanged and onResume apply further
		// full-screen settings later.
		this.getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_photobook_pcu);
		
		if (getIntent() != null) {
			// The order id and payment method land in fields of the base class; a missing product
			// extra makes the comparison below false, so plain mode is used.
			originalId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
			_paymentMethod = (ProductCheckoutManager.PAYMENTMETHOD)getIntent().getSerializableExtra("PayMethod");
			upgradeMode = ((ProductCheckoutManager.PRODUCT)getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT") == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_LARGEHARD_UPGRADE);
		}
		
		// Both branches choose the same design size per device type and differ only in frame and
		// margin tables; only the upgrade branch also has a catch-all case for other screens.
		if(upgradeMode){
			if(CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PHONE_1x2){
				designWidth = 1440;
				designHeight = 2960;
				currentFrames = upgradePhoneFrames;
				currentMargins = upgradePhoneMargins;
			}
			else if(CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4){
				designWidth = 1536;
				designHeight = 2048;
				currentFrames = upgradePadFrames;
				currentMargins = upgradePadMargins;
			}
			else{
				currentFrames = upgradeDefaultFrames;
				currentMargins = upgradeDefaultMargins;
			}
		}
		else{
			if(CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PHONE_1x2){
				designWidth = 1440;
				designHeight = 2960;
				currentFrames = phoneFrames;
				currentMargins = phoneMargins;
			}
			else if(CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4){
				designWidth = 1536;
				designHeight = 2048;
				currentFrames = padFrames;
				currentMargins = padMargins;
			}
		}

		fullScreenImage = (android.widget.ImageView) findViewById(R.id.image_full_screen);
		navigationImage = (android.widget.ImageView) findViewById(R.id.image_navigation);
		// Only the first photo view is used; the other three are hidden so this layout shows a
		// single cover.
		photoViews[0] = (CustomPhotoView)findViewById(R.id.image_view_1);
		((CustomPhotoView)findViewById(R.id.image_view_2)).setVisibility(android.view.View.GONE);
		((CustomPhotoView)findViewById(R.id.image_view_3)).setVisibility(android.view.View.GONE);
		((CustomPhotoView)findViewById(R.id.image_view_4)).setVisibility(android.view.View.GONE);
		controlsLayout = findViewById(R.id.layout_ctrls);
		
		// Both option sets decode in RGB_565 with power-of-two downsampling and skip the memory
		// cache; this one also caches downloads on disk.
		cacheOnDiskOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.resetViewBeforeLoading(true)
				.cacheInMemory(false)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
		
		noDiskCacheOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty) // resource or drawable
				.showImageOnFail(R.drawable.ic_error) // resource or drawable
				.resetViewBeforeLoading(true)
				.cacheInMemory(false)
				.cacheOnDisk(false)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.build();
		
		// Target decode size for the background image; on a device flagged as poor it is halved,
		// e.g. 1440x2960 becomes 720x1480.
		int screenContentWidth = designWidth, screenContentHeight = designHeight;					
		
		if (PurpleRainApp.isPoorDevice) {
			screenContentWidth /= 2;
			screenContentHeight /= 2;
		}
		
		UpsellSkuManager.UpsellSku currentSKU = null;
		productInfo = UpsellManager.getInstance().getProductInfo();
		// Only the first SKU is used; with no product info or an empty SKU list the page exits at
		// once and the rest of setup is skipped.
		if(productInfo != null && productInfo.getSkus()!= null && productInfo.getSkus().size() > 0){
			currentSKU = productInfo.getSkus().get(0);
		}
		if(currentSKU == null){
			//exception, go to your deal, or exit upsell mode.
			exitUpsellFlow(true);
			return;
		}
		
		// Final copies so the posted Runnable can capture them.
		final UpsellSkuManager.UpsellSku sku = currentSKU;
		final int screenContentWidthFinal = screenContentWidth;
		final int screenContentHeightFinal = screenContentHeight;

		// The Handler runs on the main looper, so this work happens after onCreate returns but
		// still on the UI thread.
		Handler h = new Handler();
		h.post(new Runnable() { 
			public void run() { 
				fetchBtToken();
				ImageCacheManager.getInstance().loadImage(UpsellManager.getInstance().getProductInfo().getBannerUrl(), null, navigationImage, -1, new ImageCacheManager.ImageLoadListener(){
					@Override
					public void onLoadingCompleted(String uri, View view,
							Bitmap bitmap) {
						// Stretches the banner to the full screen width and keeps its aspect
						// ratio, e.g. a 750x200 banner on a 1080-pixel-wide screen gets height
						// 1080*200/750 = 288.
						RelativeLayout.LayoutParams navigationParams = ((RelativeLayout.LayoutParams) navigationImage.getLayoutParams());
						if(bitmap != null){
							DisplayMetrics displaymetrics = new DisplayMetrics();
							getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
							navigationParams.height =  displaymetrics.widthPixels * bitmap.getHeight() / bitmap.getWidth();
							navigationImage.setLayoutParams(navigationParams);
							navigationImage.setScaleType(ImageView.ScaleType.FIT_XY);
						}
					}
				});
				
				// The background is decoded no larger than the design-space size computed above.
				ImageCacheManager.getInstance().loadImage(sku.getFramePUrl(),
				 	new ImageSize(screenContentWidthFinal, screenContentHeightFinal),
			 		fullScreenImage, -1, null);
			} 
		});
    	
    	
    	controlsLayout.setVisibility(View.VISIBLE);
    	AppCompatButton button = (AppCompatButton)controlsLayout.findViewById(R.id.button_personalize);
		// Caption and button colors come from the SKU as hex strings and are applied only when
		// present, else the layout's defaults stay.
		if (!TextUtils.isEmpty(currentSKU.getButtonCaptionColor())) {
			button.setTextColor(CommonUtils.colorWithHexString(currentSKU.getButtonCaptionColor()));
		}
		if (!TextUtils.isEmpty(currentSKU.getButtonColor())) {
			ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(CommonUtils.colorWithHexString(currentSKU.getButtonColor())));
		}
		button.setText(R.string.TXT_HC_SMALLHARDUPGRADE);
		button.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every book in the cart is switched to the SKU's upgrade print type with its
				// quantity unchanged; with an empty cart the tap does nothing.
				ArrayList<PBCart.BookItem> items = (ArrayList<PBCart.BookItem>)PBCart.getInstance().getBookItemList();
				
				if (items != null && items.size() > 0) {
					for(PBCart.BookItem part: items){
						String key = part.getBookId();
						PBCart.getInstance().setPhotoBookSizeAndCount(key, PhotoBook.PrintType.fromString(sku.getUpgrade()), part.getQuantity());
					}
					// Records the choice before leaving for the cart page.
					UpsellManager.getInstance().postChoice("VIEWINSTORE");
					gotoUpsellShoppingCartPage();
				}
	        }
		});
		
  		TextView noThanksTextView = (TextView)controlsLayout.findViewById(R.id.txt_nothanks);
  		// setFlags replaces all paint flags, so anti-aliasing has to be switched back on after
  		// adding the underline.
  		noThanksTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
  		noThanksTextView.getPaint().setAntiAlias(true);
  		noThanksTextView.setOnClickListener(new android.view.View.OnClickListener() {
    		 
    		public void onClick(android.view.View v) {
    			// Restores books to their saved sizes before refusing, so no upgrade outlives the
    			// refusal.
    			revertUpgradedBooks();
    			refuseUpsell();
    	   	}
    	});
  		
  		// Records each book's current print type and quantity before any upgrade can happen;
  		// revertUpgradedBooks compares against these saved values.
  		applyPreUpgradeSizes();
  		
		//start to record the elapse time of upsell page
		UpsellTimer.getInstance().startTimer();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void cancelOrder() {
		// The base cancellation runs first, then the cart is restored and the upsell refused as
		// with "no thanks".
		super.cancelOrder();
		
		revertUpgradedBooks();
		refuseUpsell();
	}
	
	/**
	 * Leaves upsell mode. With fromMyDeals it only finishes. When the branches for My Deals being
	 * enabled apply, it just finishes. Otherwise it goes to My Deals if there is data, or to order
	 * confirmation for the first order. With no orders it just finishes. Any exception
	 * is logged and swallowed.
	 */
	private void exitUpsellFlow(boolean fromnothanks){
		// Stopped before the try block so the page timer ends even if navigation throws.
		UpsellTimer.getInstance().cancelTimer();
		try {
			if (fromMyDeals) {   
				finish();
				return;
			}
			else if(fromnothanks && UpsellManager.getInstance().isMyDealsEnable() && UpsellManager.getInstance().isMydealsShowAfterPcuNoThanks()){
				// do nothing
			}
			else if (!fromnothanks && UpsellManager.getInstance().isMyDealsEnable()) {
				
			} else {

				String strMethod = OrderManager.getInstance().getShippingMethod();
				List<OrderManager.OrderInfo> info = OrderManager.getInstance().getOrderInfoList();
				if (info == null || info.size()<=0 ) 
				{
					finish();
					return;
				} 
				else if(MyDealsHelper.getInstance().hasMyDealsData()){
					MyDealsNavigator.getInstance().gotoMyDeals(WDLargeHardUpsellActivity.this);
					return;
				}
				// Only the first order's result, summary and pay method are passed to the
				// confirmation page.
				OrderManager.OrderInfo order = info.get(0);
				
				Intent intent = new Intent(WDLargeHardUpsellActivity.this, OrderConfirmActivity.class);
				intent.putExtra("orderInfo", order.getResult());
				intent.putExtra("OrderSummary", order.getOrderinfo());
				intent.putExtra("ShippingMethod", strMethod);
				intent.putExtra("PayMethod",order.getPaymethod());
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(intent);
				overridePendingTransition(
						R.anim.slide_in_right,
						R.anim.no_animation);
			}
			
			// Reached by both empty branches and after starting the confirmation page, so the
			// activity closes in all of them.
			finish();
		} catch (Exception e) {
			PhotoBookLogger.sendExceptionToGA(e);
		}
	}
	
	public void refuseUpsell(){
		UpsellTimer.getInstance().cancelTimer();
		
		// From My Deals the activity only closes, with no choice posted and no server
		// notification.
		if(fromMyDeals){
			finish();
		}
		else{
			UpsellManager.getInstance().postChoice("NOTHANKS");
			// With My Deals data the server is notified without this activity and My Deals is
			// opened; otherwise the activity itself is passed along.
			if(MyDealsHelper.getInstance().hasMyDealsData()){
				UpsellManager.getInstance().leaveUpsellModeAndNotifyServer(null);
				MyDealsNavigator.getInstance().gotoMyDeals(WDLargeHardUpsellActivity.this);
				return;
			}
			UpsellManager.getInstance().leaveUpsellModeAndNotifyServer(WDLargeHardUpsellActivity.this);
		}
	}
	
	private void fetchBtToken(){
		// Prefers the first book in the cart and falls back to the current book; with neither,
		// nothing is sized or loaded.
		PhotoBook book = PBCart.getInstance().getFirstPhotoBook(false);
		if(book == null){
			book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		}
		if(book == null){
			return;
		}
		
		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    // The shorter screen side is always treated as width, e.g. 2220x1080 in landscape still
	    // gives width 1080 and height 2220.
	    int phoneWidth = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
	    int phoneHeight = dm.widthPixels < dm.heightPixels ? dm.heightPixels : dm.widthPixels;
	    
	    FrameLayout.LayoutParams frameLP1 = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
		frameLP1.width = phoneWidth;
		// Background height keeps the design aspect ratio, e.g. width 1080 with 1440x2960 gives
		// 1080*2960/1440 = 2220.
		frameLP1.height = frameLP1.width * designHeight / designWidth;
		fullScreenImage.setLayoutParams(frameLP1);
		
		// The banner top margin is overridden only when the product info asks for it.
		if(productInfo != null && productInfo.useSmartTopmargin()){
			RelativeLayout.LayoutParams navigationParams = ((RelativeLayout.LayoutParams) navigationImage.getLayoutParams());
			navigationParams.topMargin = productInfo.getBannerTopMargin();
			navigationImage.setLayoutParams(navigationParams);
		}
		
		Multimap<String, Integer> previewMap = HashMultimap.create();
		File coverThumbnail = book.getCoverThumbnailFile(book.getUUID());
		
		List<PhotoItem> photoItems = book.getPageCoverFront().getAllPhotoItems();
		String thumbnail;
		// Uses the saved cover thumbnail file when there is one, else the first front-cover
		// photo's preview, else an empty string.
		if (coverThumbnail == null) {
			if (photoItems != null && photoItems.size() > 0) {
				thumbnail = photoItems.get(0).getPreview();
			} else {
				thumbnail = "";
			}
		} else {
			thumbnail = coverThumbnail.getPath();
		}
        
        for (int j = 0; j < 1; j++) {
        	String file = thumbnail;
        	if (coverThumbnail != null) {
        		file = "file://" + file;
        	}
	        previewMap.put(file, j);
	        
	        // Local files are loaded without disk caching.
	        boolean noDiskCache = ImageDownloader.Scheme.ofUri(file) == ImageDownloader.Scheme.FILE;
	        
	        final int photoIndex = j;
	        imageLoader.loadImage(file, noDiskCache ? noDiskCacheOptions : cacheOnDiskOptions,
        			new SimpleImageLoadingListener(){
	        	
	        	@Override
	        	public void onLoadingComplete(String imageUri, View view,
	        			Bitmap loadedImage) {
	        		super.onLoadingComplete(imageUri, view, loadedImage);
	        		// The bitmap is placed for photoIndex and again for each index recorded under
	        		// the loaded URI in previewMap, which yields an empty collection for an
	        		// unknown URI.
	        		placePhoto(loadedImage, frameLP1, photoIndex);
	        		for (Integer idx : previewMap.get(imageUri)) {
	        			placePhoto(loadedImage, frameLP1, idx);
	        		}
	        		
	        	}
        	});
        }
	    
		return;
	}
	
	private void placePhoto (Bitmap bitmap, FrameLayout.LayoutParams frameLP1, int index) {
		if (bitmap == null) {
			return;
		}
		
		// Converts design-space coordinates to screen pixels, e.g. a 1080-pixel background with
		// design width 1440 gives 0.75, so phone frame (140, 1337, 1292, 2201) becomes left 105,
		// top 1002, 864x648.
		float drawScale = (float) frameLP1.width / designWidth;
		FrameLayout.LayoutParams frameLP = (FrameLayout.LayoutParams) photoViews[index].getLayoutParams();
		
		frameLP.leftMargin = (int) (currentFrames[index].left * drawScale);
		frameLP.topMargin = (int) (currentFrames[index].top * drawScale);
		frameLP.width = (int) (currentFrames[index].width() * drawScale);
		frameLP.height = (int) (currentFrames[index].height() * drawScale);
		photoViews[index].setLayoutParams(frameLP);
		
		//crop
		if (index != 2 && index != 3) {
			// When the frame is wider than the bitmap, the full width is kept and the height is
			// cut from the top, e.g. an 864x648 frame and a 1000x1000 bitmap give height
			// 648*1000/864 = 750.
			float imageViewRatio = (float) frameLP.width / frameLP.height;
			float bitmapRatio = (float) bitmap.getWidth() / bitmap.getHeight();
			if (imageViewRatio > bitmapRatio) {
				float scale = (float) bitmap.getWidth() / frameLP.width;
				int height = (int) ((float) frameLP.height * scale);
				// The clamp keeps the crop inside the bitmap when float rounding overshoots.
				if (height > bitmap.getHeight()) {
					height = bitmap.getHeight();
				}
				try {
					bitmap = android.graphics.Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), height);
				}
				//when large images, still could get OutOfMemoryError
				catch (OutOfMemoryError oom){
					
				}
				catch (Exception ex){
					PhotoBookLogger.sendExceptionToGA(ex);
				}
			} else {
				// Otherwise the full height is kept and a centered strip is cut, e.g. an 864x648
				// frame and a 2000x1000 bitmap give width 1333 at x = (2000-1333)/2 = 333.
				float scale = (float) bitmap.getHeight() / frameLP.height;
				int width = (int) ((float) frameLP.width * scale);
				if (width > bitmap.getWidth()) {
					width = bitmap.getWidth();
				}
				int x = (bitmap.getWidth() - width) / 2;
				if (x < 0) {
					x = 0;
				}
				try {
					// If createBitmap throws, bitmap still refers to the uncropped image and that
					// is what gets displayed.
					bitmap = android.graphics.Bitmap.createBitmap(bitmap, x, 0, width, bitmap.getHeight());
				}
				catch (OutOfMemoryError oom){
				}
				catch (Exception ex){
					PhotoBookLogger.sendExceptionToGA(ex);
				}
			}
		}
		
		this.photoViews[index].setScaleType(ImageView.ScaleType.MATRIX);
		// The source rect covers the whole (possibly cropped) bitmap, and the margins are scaled
		// by the same drawScale as the frame.
		this.photoViews[index].setSrcRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
		float[] dstMargin = new float[currentMargins[index].length];
		for(int i = 0; i < dstMargin.length; i++){
			dstMargin[i] = currentMargins[index][i] * drawScale;
		}
		photoViews[index].setDstMargins(dstMargin);
		this.photoViews[index].setPhotoFrameMode(true);
		this.photoViews[index].setImageBitmap(bitmap);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Re-applied on every focus gain because the system can show the bars again after
			// focus changes, e.g. after a dialog.
			this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	                | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	                | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
	                | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reported on every resume, including returns from other screens, not just the first
		// display.
		trackEnterScreen("pcu");
		CommonUtils.hideStatusBar(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
	}
	
	/**
	 * Overwrites the saved values each time onCreate runs, so they always reflect the cart as it
	 * was when this page opened.
	 */
	private void applyPreUpgradeSizes(){
		ArrayList<PBCart.BookItem> items = (ArrayList<PBCart.BookItem>)PBCart.getInstance().getBookItemList();
		if (items != null && items.size() > 0) {
			for(PBCart.BookItem part: items){
				String key = part.getBookId();
				PBCart.getInstance().setPhotoBookSizeAndCount_BeforeUpgrade(key, part.getPrintType(), part.getQuantity());
			}
		}
	}
	
	private void revertUpgradedBooks(){
		ArrayList<PBCart.BookItem> items = (ArrayList<PBCart.BookItem>)PBCart.getInstance().getBookItemList();
		if (items != null && items.size() > 0) {
			for(PBCart.BookItem part: items){
				String key = part.getBookId();
				// Only books whose print type or quantity differs from the saved values are reset;
				// unchanged books are left alone.
				if(!(part.getPrintType() == part.getPrintType_beforeUpgrade() && part.getQuantity_beforeUpgrade() == part.getQuantity())){
					PBCart.getInstance().setPhotoBookSizeAndCount(key, part.getPrintType_beforeUpgrade(), part.getQuantity_beforeUpgrade());
				}
			}
		}
	}
	
}
