/*
 * Shows a full-screen upsell page for a photo-tiles product: a frame image from the upsell SKU is
 * laid over four photo slots filled with photos from the user's first photo book, with a banner
 * above, a store button and a "no thanks" link below. onCreate reads the SKU, sizes the background
 * to the screen's short edge and scales the fixed slot rectangles and margin tables by that same
 * ratio. Each slot's photo is loaded asynchronously, run through a page editor and drawn into its
 * own view. Every exit path goes through leaveUpsell, which ends upsell mode and then moves on to
 * My Deals or order confirmation, or just finishes. Choices are reported both to the event tracker
 * and to the server.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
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
import android.view.WindowManager;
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
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.freeprints.OrderManager;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeValueHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.upsell.mydeals.MyDealsNavigator;
import com.zalrolix.wrendait.R;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Slot geometry lives in background-image pixels, and every placement is multiplied by displayed
 * width over bgWidth, so bgWidth must match the coordinate space of photoRects.
 */
public class TilesPCUActivity extends BaseUpsellPaymentActivity {
	private ImageView bgImageView;
	private ImageView navigationImageView;
	private View controlsLayout;
	private CustomPhotoView photoViews[];
	private DisplayImageOptions cachedDisplayOptions;
	private DisplayImageOptions uncachedDisplayOptions;
	/**
	 * Default background size in image pixels, replaced in onCreate by the SKU's size or a
	 * per-device fallback.
	 */
	private float bgWidth = 750;
	private float bgHeight = 1334;
	/**
	 * Banner offset in background-image pixels, set only when the product uses a smart top margin
	 * and otherwise left at 0.
	 */
	private int bannerTopMargin = 0;
	private int slotCount = 4;
	/**
	 * One rectangle per slot, as left, top, right and bottom in background-image pixels; its
	 * length decides how many slot views onCreate builds.
	 */
	public static Rect photoRects[] = new Rect[] {
		new Rect(124, 433, 389, 720),			//0
		new Rect(402, 460, 637, 728),			//1
		new Rect(129, 741, 392, 1022),			//2
		new Rect(406, 750, 644, 1015)			//3
	};
	/**
	 * Eight values per slot, indexed like photoRects, multiplied by the display ratio and handed
	 * to the slot view through setDstMargins.
	 */
	public static int dstMarginTable[][] = new int[][] {
			{5, -1, -1, -9, -2, -3, -2, -4},
			{0, 0, 3, -12, -1, -1, 0, 19},
			{0, 0, 3, -3, -3, -13, -6, 6},
			{3, 2, 5, -4, -4, -11, -6, 5}
	};

	private ImageLoader imageLoader;
	
	public TilesPCUActivity() {
		super();
		
		imageLoader = ImageLoader.getInstance();
	}
	
	static {
		if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PHONE_1x2) {
			photoRects = new Rect[] {
				new Rect(252, 1025, 758, 1572),
				new Rect(779, 1074, 1226, 1578),
				new Rect(258, 1603, 764, 2142),
				new Rect(783, 1623, 1232, 2123)
			};
			dstMarginTable = new int[][] {
				{7, -2, 4, -24, -9, -11, -9, 42},
				{0, 0, 6, -8, -5, -2, 0, 38},
				{2, 5, 4, -5, -6, -26, -11, 15},
				{4, 4, 13, -3, -4, -17, -4, 14}
			};
		} else if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4) {
			photoRects = new Rect[] {
				new Rect(258, 549, 765, 1101),
				new Rect(794, 597, 1245, 1111),
				new Rect(262, 1137, 776, 1680),
				new Rect(800, 1159, 1255, 1664)
			};
			dstMarginTable = new int[][] {
				{6, 0, 0, -20, -4, -4, -4, 42},
				{4, 4, 4, 10, -4, 2, 0, 36},
				{4, 2, 7, 0, -6, -20, -11, 12},
				{2, 0, 8, -4, -6, -16, -6, 8}
			};
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		product = ProductCheckoutManager.PRODUCT.UPSELL_TILES;
		checkout = ProductCheckoutManager.CHECKOUT.UPSELL;
		
		// Extras decide the back-key behaviour and the "no thanks" path (fromMyDeals) and which
		// order upsell mode is entered for.
		if (getIntent() != null) {
			fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
			originalId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
			this._paymentMethod = (ProductCheckoutManager.PAYMENTMETHOD)getIntent().getSerializableExtra("PayMethod");
		}

		UpsellManager.getInstance().enterUpsellMode(originalId);
		setContentView(R.layout.activity_tiles_pcu);
		
		bgImageView = (ImageView) this.findViewById(R.id.image_full_screen);
		navigationImageView = (ImageView)findViewById(R.id.image_navigation);
		this.controlsLayout = this.findViewById(R.id.layout_ctrls);
		
		final UpsellSkuManager.UpsellProduct productInfo = UpsellManager.getInstance().getProductInfo();
		// Without product info or a first SKU the page has nothing to show, so it leaves upsell at
		// once and skips all view setup.
		if (productInfo == null) {
			leaveUpsell(true);
			return ;
		}
		
		final UpsellSkuManager.UpsellSku sku = productInfo.getSkus().get(0);
		if (sku == null) {
			leaveUpsell(true);
			return ;
		}
		
		bgWidth = (int)sku.getBgImageSize().width;
		bgHeight = (int)sku.getBgImageSize().height;
		
		// A zero width or height from the SKU would later divide by zero in the ratio and height
		// maths, so a per-device default size is used instead.
		if ((bgWidth == 0) || (bgHeight == 0)) {
			if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4) {
				bgWidth = 1536;
				bgHeight = 2048;
			} else if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PHONE_1x2) {
				bgWidth = 1440;
				bgHeight = 2960;
			} else {
				bgWidth = 750;
				bgHeight = 1334;
			}
		}
		
		if (productInfo.useSmartTopmargin()) {
			bannerTopMargin = productInfo.getBannerTopMargin();
		}

		//Create photo slot....
		slotCount = photoRects.length;
		// Slot views are added to the frame layout before the background, and bringToFront then
		// puts the frame image above them so it draws over the photo edges.
		photoViews = new CustomPhotoView[slotCount];
		FrameLayout photoLayout = (FrameLayout)findViewById(R.id.frame_layout);
		for (int i = 0;i < slotCount;++i) {
			photoViews[i] = new CustomPhotoView(this);
			CustomPhotoView photoView = photoViews[i];

			photoLayout.addView(photoView);
		}
		bgImageView.bringToFront();

		trackPcuChoice("SEEN");
		
		// Used for remote photos: memory and disk caching with power-of-two downsampling.
		this.cachedDisplayOptions = new DisplayImageOptions.Builder()
							.showImageForEmptyUri(R.drawable.ic_empty)
							.showImageOnFail(R.drawable.ic_error)
							.resetViewBeforeLoading(true)
							.cacheInMemory(true)
							.cacheOnDisk(true)
							.considerExifParams(true)
							.bitmapConfig(Bitmap.Config.RGB_565)
							.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
							.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
							.build();

		// Used for local file photos, which are not cached and are scaled with NONE_SAFE.
		this.uncachedDisplayOptions = new DisplayImageOptions.Builder()
							.showImageForEmptyUri(R.drawable.ic_empty)
							.showImageOnFail(R.drawable.ic_error)
							.resetViewBeforeLoading(true)
							.cacheInMemory(false)
							.cacheOnDisk(false)
							.considerExifParams(true)
							.bitmapConfig(Bitmap.Config.RGB_565)
							.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
							.imageScaleType(ImageScaleType.NONE_SAFE)
							.build();
		
		// Must run after the two option sets exist, because the slot loads it starts choose
		// between them.
		this.fillPhotoSlots();
		
		// On tablets the banner starts 80 dp down, but the load listener below replaces this top
		// margin once the banner arrives.
		if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) navigationImageView.getLayoutParams();
			params.topMargin = AppUtils.dipToPixels(80);
		}
		ImageCacheManager.getInstance().loadImage(UpsellManager.getInstance().getProductInfo().getBannerUrl(), navigationImageView, new ImageCacheManager.ImageLoadListener() {
			@Override
			public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)bgImageView.getLayoutParams();
				RelativeLayout.LayoutParams ltparam = (RelativeLayout.LayoutParams) navigationImageView.getLayoutParams();
				// With a smart margin the product's value is used as pixels directly; otherwise
				// the image-pixel offset is scaled to the displayed height, e.g. height 1920,
				// offset 100 and bgHeight 1334 give 143.
				if (productInfo.useSmartTopmargin()) {
					ltparam.topMargin = productInfo.getBannerTopMargin();
				} else {
					ltparam.topMargin = (int) (params.height * bannerTopMargin / bgHeight);
				}
				if (loadedImage != null) {
					int navLeftPadding = 0;
					DisplayMetrics displayMetrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
					// The banner fills the screen width and keeps its aspect ratio: a 750×200
					// banner on a 1080-pixel-wide screen gets height 1080×200/750 = 288.
					ltparam.width = displayMetrics.widthPixels - navLeftPadding * 0;
					ltparam.height = ltparam.width * loadedImage.getHeight() / loadedImage.getWidth();
					
					ltparam.leftMargin = 0;
					ltparam.rightMargin = 0;
				}
				navigationImageView.setLayoutParams(ltparam);
				navigationImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			}
		});
		// The frame is requested at its full image-pixel size; bgImageView's width and height were
		// already set by fillPhotoSlots.
		ImageCacheManager.getInstance().loadImage(sku.getFramePUrl(), new ImageSize((int)bgWidth, (int)bgHeight), bgImageView, -1, null);
		

		controlsLayout.setVisibility(View.VISIBLE);
		// Only default-type screens with a 16/10 scale get an 8 dp bottom margin on the controls.
		if ((CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.DEFAULT) && "16/10".equals(CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()).getScreenScale())) {
			((ViewGroup.MarginLayoutParams) this.controlsLayout.getLayoutParams()).bottomMargin = AppUtils.dipToPixels(8);
		}
		Button btn_openStore = (Button) this.controlsLayout.findViewById(R.id.button_personalize);
		// SKU text and tint override the layout's button label and colour only when present.
		if (!TextUtils.isEmpty(sku.getButtonName())) {
			btn_openStore.setText(sku.getButtonName());
		}
		if (!TextUtils.isEmpty(sku.getWelcomeCTAButtonColor())) {
			ViewCompat.setBackgroundTintList(btn_openStore, ColorStateList.valueOf(CommonUtils.colorWithHexString(sku.getWelcomeCTAButtonColor())));
		}
		btn_openStore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AmplitudeValueHelper.PCAGetOurNewFreeAppButtonTapped();
				trackPcuChoice("VIEWINSTORE");
				// Upsell mode is left before the store link opens, so the next page or finish
				// happens underneath the store.
				leaveUpsell(false);
				// The SKU's external URL wins over the localized store link when it is not empty.
				String working_url = CountryLocale.getString(R.string.LINK_PHOTOTILES_APP_STORE);
				if (!TextUtils.isEmpty(sku.getExternalUrl())) {
					working_url = sku.getExternalUrl();
				}
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(working_url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// With no app able to handle the link, the failure is only logged and the user
				// stays on whatever leaveUpsell opened.
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					Logger.e(StartActivity.class.getSimpleName(), "openStore--->no market app found!");// no market app installed
				}
			}
		});
		
		TextView txtNoThanks = (TextView)controlsLayout.findViewById(R.id.txt_nothanks);
		if (!TextUtils.isEmpty(sku.getNoThanksColor())) {
			// A malformed colour string is caught here, leaving the layout's default text colour.
			try {
				txtNoThanks.setTextColor(CommonUtils.colorWithHexString(sku.getNoThanksColor()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		txtNoThanks.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG) ; 
		txtNoThanks.getPaint().setAntiAlias(true);
		txtNoThanks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AmplitudeValueHelper.PCANoThanksButtonTapped();
				// Coming from My Deals only hides the banner and closes this page; the normal path
				// records the choice and leaves upsell.
				if (fromMyDeals) {
					UpsellManager.getInstance().setShowMyDealsBanner(false);
					TilesPCUActivity.this.finish();
				} else {
					trackPcuChoice("NOTHANKS");
					leaveUpsell(true);
				}				
			}
		});
	}
	
	/**
	 * Reports the page as displayed with the first SKU's key each time it becomes visible, paired
	 * with PCAHidden in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		final UpsellSkuManager.UpsellProduct productInfo = UpsellManager.getInstance().getProductInfo();
		if (productInfo != null) {
			final UpsellSkuManager.UpsellSku sku = productInfo.getSkus().get(0);
			if (sku != null) {
				AmplitudeValueHelper.PCADisplayed("Photo Tiles", sku.getKey());
			}
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		AmplitudeValueHelper.PCAHidden();
	}

	/**
	 * Checks again on every resume that product, SKU and frame URL still exist, leaving upsell if
	 * any is missing; an exception here is only printed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		trackEnterScreen("pcu");

		try {
			final UpsellSkuManager.UpsellProduct productInfo = UpsellManager.getInstance().getProductInfo();
			if (productInfo == null) {
				leaveUpsell(true);
				return ;
			}
			
			final UpsellSkuManager.UpsellSku sku = productInfo.getSkus().get(0);
			if (sku == null) {
				leaveUpsell(true);
				return ;
			}
			if (TextUtils.isEmpty(sku.getFramePUrl())) {
				leaveUpsell(true);
				return ;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void release() {
		
	}
	
	/**
	 * Leaves upsell mode first, in every case. With no orders it only finishes this page.
	 * Otherwise it opens My Deals if data exists, or else the confirmation for the first order.
	 */
	private void leaveUpsell(boolean refundReminder) {
		try {
			UpsellManager.getInstance().leaveUpsellModeAndNotifyServer(null);
			
			String shippingMethod = OrderManager.getInstance().getShippingMethod();
			LinkedList<OrderManager.OrderInfo> orderList = OrderManager.getInstance().getOrderInfoList();
			
			if ((orderList == null) || (orderList.size() <= 0)) {
				finish();
				return ;
			}
			
			if (MyDealsHelper.getInstance().hasMyDealsData()) {
				MyDealsNavigator.getInstance().gotoMyDeals(this);
			} else {
				OrderManager.OrderInfo orderInfo = orderList.get(0);
				Intent i = new Intent(TilesPCUActivity.this, OrderConfirmActivity.class);
				i.putExtra("orderInfo", orderInfo.getResult());
				i.putExtra("OrderSummary", orderInfo.getOrderinfo());
				i.putExtra("ShippingMethod", shippingMethod);
				i.putExtra("PayMethod", orderInfo.getPaymethod());
				i.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
			}
		} catch (Exception e) {
			e.printStackTrace();
			PhotoBookLogger.sendExceptionToGA(e);
		}
	}
	
	/**
	 * Prefers the first photo book in the order cart and falls back to the current one; null when
	 * neither exists.
	 */
	private PhotoBook getFirstPhotoBook(){
		PhotoBook photobook = OrderManager.getInstance().getPBCart().getFirstPhotoBook(false);
		if (photobook == null) {
			photobook = PhotoBookManager.getInstance().getCurrentPhotoBook();
		}
		if (photobook == null) {
			return null;
		}
		
		return photobook;
	}
	
	@SuppressWarnings("deprecation")
	private void fillPhotoSlots() {
		PhotoBook book = getFirstPhotoBook();
		if (book == null) {
			return;
		}
		
		// full screen
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int fullScreenLength = displayMetrics.heightPixels;
		
		// use the short edge as length
		fullScreenLength = fullScreenLength > displayMetrics.widthPixels ? displayMetrics.widthPixels : fullScreenLength;
		
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bgImageView.getLayoutParams();
		params.width = fullScreenLength;
		params.height = (int) (params.width * bgHeight / bgWidth);
		bgImageView.setLayoutParams(params);

		RelativeLayout.LayoutParams ltparam = (RelativeLayout.LayoutParams) navigationImageView.getLayoutParams();
		// Same scaling as the banner listener, so the banner is placed correctly before its image
		// arrives.
		ltparam.topMargin = (int) (params.height * bannerTopMargin / bgHeight);
		navigationImageView.setLayoutParams(ltparam);
		
		List<PhotoItem> photoItems = book.getAllUsedPhotoItems();
		if (photoItems == null || photoItems.size() == 0){
			return;
		}
		
		for (int i = 0; i < slotCount; i++){
			PhotoItem item;
			
			// ignore bad situation, if not found more photo, use the last one
			if (i >= photoItems.size()){
				item = photoItems.get(photoItems.size() - 1);
			}
			else{
				item = photoItems.get(i);
			}
			WDPhoto wdphoto = null;
			WDPage wdpage = null;
			// Scans every page for the photo whose item ID matches the chosen item, stopping at
			// the first match so its page and edit data are used.
			List<WDPage> pages = book.getAllPages();
			for (int index = 0; pages != null && index < pages.size(); index++){
				if (pages.get(index) == null){
					continue;
				}
				
				// if found very good one, quit or try other
				List<WDPhoto> photos= pages.get(index).getAllPhotos();
				for (int j = 0; photos != null && j < photos.size(); j++){
					wdphoto = photos.get(j);
					if (item == null || wdphoto == null){
						continue;
					}
					if (TextUtils.equals(item.getItemID(), wdphoto.getItemID())){
						wdpage = pages.get(index);
						break;
					}
				}
				if (wdpage != null && wdphoto != null){
					break;
				}
			}
			
			// A slot whose item is not placed on any page gets no load and stays blank.
			if (wdpage == null || wdphoto == null){
				continue;
			}
			loadPhotoIntoSlot(wdpage, wdphoto, i, params);
		}
	}
	
	/**
	 * The slot's on-screen size is its rectangle times the display ratio: with ratio 1080/750 =
	 * 1.44, slot 0 (265×287) becomes 381×413, and the image is requested at that size.
	 */
	private void loadPhotoIntoSlot(final WDPage wdpage, final WDPhoto wdphoto, final int slotNo, final FrameLayout.LayoutParams params) {
		final String url = wdphoto.getSelectedPhoto().getPreview();
		ImageDownloader.Scheme uriType = ImageDownloader.Scheme.ofUri(url);
		// File URIs use the uncached options and anything else the cached ones.
		boolean local = uriType == ImageDownloader.Scheme.FILE;

		float originalWidth = bgWidth;
		final float ratio = params.width / originalWidth;
		final int slotWidth = (int) (photoRects[slotNo].width() * ratio);
		final int slotHeight = (int) (photoRects[slotNo].height() * ratio);

		ImageCacheManager.getInstance().loadImageEnsureComplete(url, new ImageSize(slotWidth, slotHeight),
				local ? uncachedDisplayOptions : cachedDisplayOptions, null, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

				// The view gets its slot size before the editor is built, so the editor and the
				// later snapshot share the same dimensions.
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)photoViews[slotNo].getLayoutParams();
				layoutParams.width = slotWidth;
				layoutParams.height = slotHeight;
				PageEditHelper helper = createPhotoEditor(loadedImage, wdpage, wdphoto, layoutParams.width, layoutParams.height);
				applyPhotoToSlot(loadedImage, params, slotNo, helper);
			}
		});
	}
	
	/**
	 * Builds an editor over the page returned by copy(), with fill forced, so the photo's saved
	 * edit info is replayed at slot size; applyNoBlankLimit runs last, after bitmap size and meta
	 * are set.
	 */
	private PageEditHelper createPhotoEditor(Bitmap loadedImage, WDPage wdpage, WDPhoto wdphoto, int viewWidth, int viewHeight) {
		WDPage page = wdpage.copy();
		page.setForceOptionFill(true);
		PageEditHelper beingEditingHelper = new PageEditHelper();
		beingEditingHelper.setWDPage(page);
		beingEditingHelper.setViewSize(new SizeF((float)viewWidth, (float)viewHeight));
		beingEditingHelper.setBleeding(page.generateBleeding(wdphoto.getSlotName(), new SizeF((float)viewWidth, (float)viewHeight), false));
		beingEditingHelper.setFrameSize(new SizeF((float)viewWidth, (float)viewHeight));
		beingEditingHelper.setBitmap(new PhotoEditHelperBase.BitmapObject(wdphoto.getSelectedPhoto().getItemID(), loadedImage.getWidth(), loadedImage.getHeight()));
		beingEditingHelper.setUrl(wdphoto.getSelectedPhoto().getPreview());
		beingEditingHelper.setBitmapOrgSize(new SizeF((float)loadedImage.getWidth(), (float)loadedImage.getHeight()));
		beingEditingHelper.setRelativeMeta(wdphoto.getEditInfo());
		beingEditingHelper.applyNoBlankLimit();
		
		return beingEditingHelper;
	}
	
	/**
	 * Positions the slot view at its scaled rectangle and then draws the photo, either baked
	 * through the editor's matrix or shown raw in photo-frame mode.
	 */
	private void applyPhotoToSlot(Bitmap loadedImage, FrameLayout.LayoutParams params, int slotNo, PageEditHelper helper) {
		if (loadedImage == null){
			return;
		}
		
		float originalWidth = bgWidth;
		float ratio = params.width / originalWidth;
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) photoViews[slotNo].getLayoutParams();

		layoutParams.leftMargin = (int) (photoRects[slotNo].left * ratio);
		layoutParams.topMargin = (int) (photoRects[slotNo].top * ratio);

		layoutParams.width = (int) (photoRects[slotNo].width() * ratio);
		layoutParams.height = (int) (photoRects[slotNo].height() * ratio);

		photoViews[slotNo].setLayoutParams(layoutParams);

		// Margins use the same ratio as the rectangles; at ratio 1.44 a value of -9 becomes
		// -12.96.
		float[] dstMargins = new float[dstMarginTable[slotNo].length];
		for (int i = 0; i < dstMarginTable[slotNo].length; i++) {
			dstMargins[i] = ((float) dstMarginTable[slotNo][i]) * ratio;
		}
		// ImageView only applies setImageMatrix under the MATRIX scale type, so this must come
		// before the matrix is set.
		photoViews[slotNo].setScaleType(ImageView.ScaleType.MATRIX);
		if (helper != null) {
			photoViews[slotNo].setImageBitmap(loadedImage);

			PhotoEditHelperBase.ImageMeta meta = helper.getCurrentMeta();
			Matrix matrix = new Matrix(helper.getMatrix(meta));

			photoViews[slotNo].setImageMatrix(matrix);
			// The view is rendered with the editor's transform into a slot-sized bitmap on white;
			// the matrix is then cleared so the snapshot, covering the whole slot, is drawn
			// without being transformed again.
			Bitmap cachedBmp = CommonUtils.getCachedBmpOfView(photoViews[slotNo], layoutParams.width, layoutParams.height, Color.WHITE);
			photoViews[slotNo].setImageMatrix(null);
			photoViews[slotNo].setImageBitmap(cachedBmp);
			photoViews[slotNo].setSrcRect(new RectF(0, 0, layoutParams.width, layoutParams.height));
			photoViews[slotNo].setDstMargins(dstMargins);
			
			// Gray or sepia from the saved edit is applied to the snapshot drawable, after it has
			// replaced the original bitmap.
			if(meta.filterEffect == PhotoEditHelperBase.ImageMeta.filterEffect_Gray){
				BitmapDrawable drawable = PageEditHelper.grayBitmap(this.getResources(), (BitmapDrawable) photoViews[slotNo].getDrawable());
				photoViews[slotNo].setImageDrawable(drawable);
			}else if(meta.filterEffect == PhotoEditHelperBase.ImageMeta.filterEffect_Sepia){
				BitmapDrawable drawable = PageEditHelper.sepiaBitmap(photoViews[slotNo].getResources(), (BitmapDrawable) photoViews[slotNo].getDrawable());
				photoViews[slotNo].setImageDrawable(drawable);
			}
			
			photoViews[slotNo].invalidate();
		} else {
			photoViews[slotNo].setSrcRect(new RectF(0, 0, loadedImage.getWidth(), loadedImage.getHeight()));
			photoViews[slotNo].setDstMargins(dstMargins);
			photoViews[slotNo].setPhotoFrameMode(true);
			photoViews[slotNo].setImageBitmap(loadedImage);
		}
	}

	@Override
	public void onBackPressed() {
		// Block the back key for phone tiles upsell
		if (fromMyDeals) {
			super.onBackPressed();
		}
	}
	
	/**
	 * Records the choice in the event tracker and posts it to the server; success is logged only
	 * when the response has result set to true, and anything else, including a null body, logs a
	 * failure.
	 */
	private void trackPcuChoice(final String choice) {
		TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "PHOTOTILE-PCU_ACTION", "CHOICE",
				choice, 1L, false);

		PhotoBookAPI.getsInstance().updatePTCUChoice(choice, new PhotoBookAPI.APICallBack() {

			@Override
			public void onSuccess(JSONObject json) {
				if (null != json && json.optBoolean("result")) {
					Logger.d("UPDATE_CUSTOM_TYPE", "SUCCESS");
				} else {
					Logger.d("UPDATE_CUSTOM_TYPE", "FAILED");
				}

			}

			@Override
			public void onFailed(JSONObject json) {
				Logger.d("UPDATE_CUSTOM_TYPE", "FAILED");

			}
		});
	}

}
