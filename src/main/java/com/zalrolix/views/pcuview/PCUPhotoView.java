/*
 * Renders one editable photo slot: a touch view for the picture, an "add image" prompt, a
 * low-resolution warning overlay and a lazily created loading spinner, all stacked in this
 * FrameLayout. init must run first; it builds the children, sizes the overlays to the part of the
 * slot inside the container, then calls refreshPhoto. refreshPhoto either shows the prompt or
 * loads the bitmap (and an optional mask) through Universal Image Loader, and onImageLoaded sets
 * up the edit helper from cart data before reporting to the listeners. Later edits in the touch
 * view go through onMaskChanged, which reports the change and re-checks the resolution warning
 * against the print size.
 */
package com.zalrolix.views.pcuview;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.UpsellPhotoHelper;
import com.zalrolix.views.CustomPhotoView;
import com.zalrolix.views.ImageTouchView;

import java.util.Locale;

public class PCUPhotoView extends FrameLayout {
 
	private static final String TAG = PCUPhotoView.class.getSimpleName();
	
	protected Context context;
	protected PCUView.ViewParams viewParams;
	protected PCUView.ViewParams containerParams;
	protected PCUView.TemplateFlags viewConfig;
	protected PhotoLoadingListener loadingListener;
	protected PhotoChangedListener photoChangedListener;
	protected ImageTouchView imageTouchView;
	protected FrameLayout loadingView;
	protected LinearLayout warningView;
	protected LinearLayout addImageLayout;
	private ImageView addImageView;
	private TextView addImageTextView;
	private ImageView warningImageView;
	/**
	 * Container bounds anchored at the origin; kept after init so refreshTipsView can clip a new
	 * size against it.
	 */
	private Rect containerRect;
	/**
	 * Slot size clipped to the container. Since both rects start at 0,0 the intersection is the
	 * smaller width by the smaller height, e.g. a 800x600 slot in a 700x900 container gives
	 * 700x600. All overlay sizes are derived from it.
	 */
	private Rect visibleRect;
	
	/**
	 * Decode settings shared by the three option sets: cache in memory, apply EXIF orientation,
	 * scale EXACTLY to the target size and decode to ARGB_8888. They differ only in disk caching.
	 */
	protected final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.displayer(new SimpleBitmapDisplayer())
			.build();
	/**
	 * The option set refreshPhoto passes to doLoadImage for the real photo load.
	 */
	protected final DisplayImageOptions loadingDisplayOptions = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.displayer(new SimpleBitmapDisplayer())
			.build();
	/**
	 * Same as the others except the decoded image is not written to the disk cache.
	 */
	protected final DisplayImageOptions noDiskCacheDisplayOptions = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true)
			.cacheInMemory(true)
			.cacheOnDisk(false)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.displayer(new SimpleBitmapDisplayer())
			.build();
	
	/**
	 * When false, dispatchTouchEvent drops every event before it reaches the touch view or
	 * overlays.
	 */
	protected boolean touchEnabled = true;
	protected boolean editable = true;
	
	public interface PhotoChangedListener{
		
		void imageChanged(PCUPhotoView photoView,MDPhotoEditHelper maskHelper);
		
	}
	
	public interface PhotoLoadingListener{
		
		void onPhotoLoadingStarted(PCUPhotoView photoView);
		void onPhotoLoadingFailed(PCUPhotoView photoView);
		void onPhotoLoadingComplete(PCUPhotoView photoView);
		
	}

	public PCUPhotoView(Context context) {
		super(context);
	}
	public PCUPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public PCUPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public LinearLayout getWarningView() {
		return warningView;
	}
	
	public void setPhotoChangedListener(PhotoChangedListener photoChangedListener) {
		this.photoChangedListener = photoChangedListener;
	}
	
	/**
	 * Must be called once before any other method, since every child view and both rects stay null
	 * until here. The three children are added in the order touch view, add-image layout, warning
	 * view, so later ones draw above earlier ones; the loading view is added later by
	 * showProgress. The closing refreshView performs a real image load.
	 */
	public void init(Context context, PCUView.ViewParams viewParams, PCUView.ViewParams containerParams, PCUView.TemplateFlags viewConfig, PhotoLoadingListener loadingListener){
		this.context = context;
		this.viewParams = viewParams;
		this.containerParams = containerParams;
		this.viewConfig = viewConfig;
		this.loadingListener = loadingListener;
		
		containerRect = new Rect(0,0,this.containerParams.width,this.containerParams.height);

		visibleRect = new Rect(0,0,this.viewParams.width,this.viewParams.height);
		visibleRect.intersect(containerRect);
		
		LayoutParams lpForThisLayout = new LayoutParams(this.viewParams.width,this.viewParams.height);
		setLayoutParams(lpForThisLayout);
		
		imageTouchView = new WDImageTouchView(this.context);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);

		imageTouchView.enableSkewMode(true);
		
		// An empty distortRect falls back to the whole container as the source rectangle.
		if(!this.viewParams.distortRect.isEmpty()) {
			imageTouchView.setSrcRect(this.viewParams.distortRect);
		} else {
			imageTouchView.setSrcRect(new RectF(0,0,this.containerParams.width,this.containerParams.height));// 将观察框设置为容器坐标系
		}
		imageTouchView.setDstMargins(this.viewParams.distortPoints);
		initPhotoViewListener();
		
		addImageLayout = (LinearLayout)LayoutInflater.from(this.context).inflate(AppResources.Layout2.view_holidaycard_addimage, null);
		LayoutParams lpForALayout = getLPForAddImageLayout();
		addImageView = addImageLayout.findViewById(AppResources.Id.add_image);
		addImageView.setScaleType(ImageView.ScaleType.FIT_XY);

		LinearLayout.LayoutParams lpForTheImage = getLPForAddImageView();
		
		addImageView.setLayoutParams(lpForTheImage);
		addImageTextView = addImageLayout.findViewById(AppResources.Id.add_image_txt);
		// Integer.MIN_VALUE marks "not set" for the icon, text colour and background colour,
		// leaving the inflated layout's defaults in place.
		if(viewParams.addImageResId != Integer.MIN_VALUE){
			addImageView.setImageResource(viewParams.addImageResId);
		}
		
		if(!TextUtils.isEmpty(viewParams.addImageText)){
			addImageTextView.setText(viewParams.addImageText);
		}
		
		if(viewParams.addImageTextColor != Integer.MIN_VALUE){
			addImageTextView.setTextColor(viewParams.addImageTextColor);	
		}
		
		LinearLayout.LayoutParams lpForTheText = getLPForAddImageText();
		addImageTextView.setLayoutParams(lpForTheText);
		
		warningView = (LinearLayout)LayoutInflater.from(this.context).inflate(AppResources.Layout2.view_upsell_warning, null);
		warningView.setVisibility(View.GONE);
		LayoutParams lpForWarningLayout = getLpForWarningLayout();
		// Tapping the warning icon opens the explanation dialog; the icon is looked up again below
		// to size it.
		warningView.findViewById(AppResources.Id.warning_view_image).setOnClickListener(v -> {
			showLowResolutionDialog(v);
		});
		warningImageView = warningView.findViewById(AppResources.Id.warning_view_image);
		warningImageView.setScaleType(ImageView.ScaleType.FIT_XY);

		LinearLayout.LayoutParams lpForWarningImageView = getLPForWarningImageView();
		warningImageView.setLayoutParams(lpForWarningImageView);
		
		addView(imageTouchView, lp);
		addView(addImageLayout,lpForALayout);
		addView(warningView,lpForWarningLayout);

		refreshView();
	}

	/**
	 * The button colour is set after show() because AlertDialog creates its buttons only when
	 * shown, so getButton would return null earlier.
	 */
	private void showLowResolutionDialog(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(AppResources.DialogTextId.DLG_TITLE_WARNING_SMALL_PHOTO);
		builder.setMessage(AppResources.DialogTextId.low_resolution_message)
				.setPositiveButton(AppResources.DialogTextId.TXT_OK, (dialog, which) -> {
					dismissDialog(dialog, which);
				});

		AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE)
				.setTextColor(getResources().getColor(AppResources.ColorRes.colorPrimary));
	}

	/**
	 * Any exception thrown while dismissing is printed instead of propagated, so the click handler
	 * never crashes the UI.
	 */
	private static void dismissDialog(DialogInterface dialog, int which) {
		try {
			dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * An explicit warningImageSize wins; otherwise the icon is a square of the visible short edge
	 * divided by 3.5, e.g. 700x500 gives (int)(500/3.5)=142 px.
	 */
	protected LinearLayout.LayoutParams getLPForWarningImageView(){
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if(viewParams.warningImageSize > 0) {
			lp.width = viewParams.warningImageSize;
			lp.height = viewParams.warningImageSize;
		} else {
			float minEdge = Math.min(visibleRect.width(), visibleRect.height());
			lp.height = lp.width = (int)(minEdge / 3.5);
		}
		
		return  lp;
	}
	
	/**
	 * Covers the visible part of the slot; if that rect is empty the layout keeps WRAP_CONTENT.
	 */
	protected LayoutParams getLpForWarningLayout(){
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		if(!visibleRect.isEmpty()) {
			lp.width = visibleRect.width();
			lp.height = visibleRect.height();
		}
		return lp;
	}
	
	/**
	 * addImageSize is used only when positive and below short edge / 3.5; e.g. with a 500 px short
	 * edge the limit is 142.86, so 100 is kept while 200 falls back to 142.
	 */
	protected LinearLayout.LayoutParams getLPForAddImageView(){
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		
		float minEdge = Math.min(visibleRect.width(), visibleRect.height());
		if(viewParams.addImageSize > 0 && viewParams.addImageSize < minEdge / 3.5) {
			lp.width = viewParams.addImageSize;
			lp.height = viewParams.addImageSize;
		} else {
			lp.height = lp.width = (int)(minEdge / 3.5);
		}

		return lp;
	}
	
	/**
	 * The text gets the same fallback square as the icon when addImageSize is unusable; otherwise
	 * it keeps WRAP_CONTENT.
	 */
	protected LinearLayout.LayoutParams getLPForAddImageText(){
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		
		float minEdge = Math.min(visibleRect.width(), visibleRect.height());
		if(viewParams.addImageSize > 0 && viewParams.addImageSize < minEdge / 3.5) {
			
		} else {
			lp.height = lp.width = (int)(minEdge / 3.5);
		}
		return lp;
	}
	
	protected LayoutParams getLPForAddImageLayout(){
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		if(!visibleRect.isEmpty()) {
			lp.width = visibleRect.width();
			lp.height = visibleRect.height();
		}
		return lp;
	}
	
	public ImageTouchView getImageTouchView() {
		return imageTouchView;
	}

	/**
	 * Resets the background to the default resource, then the template colour if one is set, and
	 * reloads the photo from scratch.
	 */
	private void refreshView(){
		setBackgroundResource(AppResources.ColorRes.puc_view_background_color);
		if(viewParams.backgroundColor != Integer.MIN_VALUE){
			setBackgroundColor(viewParams.backgroundColor);
		}
		
		refreshPhoto(viewParams,true,loadingListener);
	}
	
	/**
	 * updateViewLayout throws when the view is not a child of this layout; the fallback detaches
	 * it from whatever parent holds it and adds it here with the new params. A second failure is
	 * swallowed, leaving the view as it was.
	 */
	protected void updateViewLayoutParams(View v, ViewGroup.LayoutParams lp){
		try {
			updateViewLayout(v, lp);
		} catch (Exception localException) {
			try{
				ViewParent p = v.getParent();
				if(p != null){
					((ViewGroup)p).removeView(v);
				}
				
				addView(v,lp);
			}catch(Exception e){
				// ignored
			}
			
		}
	}
	
	protected FrameLayout.LayoutParams getPhotoLayoutParams() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(viewParams.width,viewParams.height);
		lp.leftMargin = viewParams.left;
		lp.topMargin = viewParams.top;	
		return lp;
	} 
	
	/**
	 * Builds a fresh edit helper sized to the slot (e.g. "400x300" for a 400x300 slot, zero
	 * bleeding) and bound to the bitmap's pixel size. Saved crop metadata is reused only when the
	 * cart item exists and viewParams.meta is set; otherwise the meta is reset and face detection
	 * runs. Both paths then call applyNoBlankLimit before the helper is handed to the touch view.
	 */
	protected void resetImageTouchView(Bitmap imageBitmap) {
		imageTouchView.setImageBitmap(imageBitmap);
		FrameLayout.LayoutParams newPhotoLayoutParams = new FrameLayout.LayoutParams(viewParams.width,viewParams.height);
		MDPhotoEditHelper maskHelper = new UpsellPhotoHelper();
		maskHelper.setViewSize(new SizeF(newPhotoLayoutParams.width, newPhotoLayoutParams.height));
		maskHelper.setBleeding(new RectF(0, 0, 0, 0));
		maskHelper.setFrameSize(new SizeF(newPhotoLayoutParams.width, newPhotoLayoutParams.height));
		maskHelper.setSizeType(String.format(Locale.getDefault(), "%dx%d", newPhotoLayoutParams.width, newPhotoLayoutParams.height));

		maskHelper.setBitmap(new MDPhotoEditHelper.BitmapSize(imageBitmap.getWidth(), imageBitmap.getHeight()));

		MDCart.MDCartItem cartItem = MDCart.getInstance().getItemByItemID(viewParams.photoPath);
		maskHelper.initFaceInfo(cartItem);

		//如果已经有裁减框信息结构体，使用结构体对imageTouchView进行初始化
		if(cartItem != null && viewParams.meta != null){
			maskHelper.setRelativeMeta(viewParams.meta);
			maskHelper.applyNoBlankLimit();
		} else {
			maskHelper.ResetMeta();
			maskHelper.doFaceDetect();
			maskHelper.applyNoBlankLimit();
		}
		imageTouchView.setInitialMaskHelper_AlwaysApplyFilter(maskHelper);
	}
	
	/**
	 * Non-reloading path: reuses the helper already held by the touch view, so it does nothing but
	 * log when no image has been loaded yet. Unlike resetImageTouchView it runs neither face
	 * detection nor applyNoBlankLimit.
	 */
	protected void resetImageTouchViewEditHelper(){
		
		MDPhotoEditHelper maskHelper = imageTouchView.getMaskHelper();
		if(maskHelper == null){
			Logger.e(TAG, "resetImageTouchViewEditHelper--->photoEditHelper==null!");
			return;
		}

		MDCart.MDCartItem cartItem = MDCart.getInstance().getItemByItemID(viewParams.photoPath);
		maskHelper.initFaceInfo(cartItem);
		
		//如果已经有裁减框信息结构体，使用结构体对imageTouchView进行初始化
		if(cartItem != null && viewParams.meta != null){
			maskHelper.setRelativeMeta(viewParams.meta);
		}
		imageTouchView.setInitialMaskHelper_AlwaysApplyFilter(maskHelper);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Returning false means neither this view nor its children consume the gesture, so it goes
		// to the parents.
		if( !touchEnabled ) {
			return false;
		}
		return super.dispatchTouchEvent(event);
	}
	
	/**
	 * Safe to call before init, when warningView is still null.
	 */
	public void showWarning(boolean b) {
		if(warningView == null){
			return;
		}

		if(viewConfig.warningEnabled){//根据布局模版中的配置决定是否显示警告框
			warningView.setVisibility(b? View.VISIBLE : View.GONE);
		}else{
			warningView.setVisibility(View.GONE);
		}
	}
	
	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	
	public void refresh(){
		refreshView();
	}
	
	/**
	 * Optionally applies new layout params, then recomputes visibleRect from the current params
	 * clipped to the container and re-sizes every overlay with the same rules init used. The touch
	 * view is not re-sized here.
	 */
	public void refreshTipsView(LayoutParams lpForThisLayout) {

		if( lpForThisLayout != null ) {
			setLayoutParams(lpForThisLayout);
		}

		lpForThisLayout = (LayoutParams)getLayoutParams();
		if( lpForThisLayout == null ) {
			return;
		}
		
		visibleRect = new Rect(0,0,lpForThisLayout.width,lpForThisLayout.height);
		visibleRect.intersect(containerRect);
		
		if(addImageLayout != null){
			addImageLayout.setLayoutParams(getLPForAddImageLayout());
		}
		if(addImageView != null){
			addImageView.setLayoutParams(getLPForAddImageView());
		}
		if(addImageTextView != null){
			addImageTextView.setLayoutParams(getLPForAddImageText());	
		}
		
		if(warningView != null){
			warningView.setLayoutParams(getLpForWarningLayout());
		}
		
		if(warningImageView != null){
			warningImageView.setLayoutParams(getLPForWarningImageView());
		}
	}
	
	private void setViewParams(PCUView.ViewParams viewParams){
		this.viewParams = viewParams;
	}
	
	/**
	 * Stores paramsObj as viewParams first, so the load callbacks below read viewParams; if
	 * another refresh replaces it before a load finishes, the callbacks see the newer params. With
	 * no imageUrl the listener gets only onPhotoLoadingComplete and no started event. When
	 * bRealReload is false the current bitmap stays and only the edit helper is re-initialised.
	 */
	public void refreshPhoto(PCUView.ViewParams paramsObj, boolean bRealReload, PhotoLoadingListener listener){
		setViewParams(paramsObj);
		
		imageTouchView.setScaleType(ImageView.ScaleType.MATRIX);
		
		
		if(TextUtils.isEmpty(paramsObj.imageUrl)){
			// The prompt is shown only if the template allows it, the slot asks for it, and there
			// is no placeholder or the placeholder may be replaced.
			if(TextUtils.isEmpty(paramsObj.placeholder) || paramsObj.placeholderReplaceable){
				addImageLayout.setVisibility(viewConfig.addImageEnabled && paramsObj.showAddImage ? View.VISIBLE : View.GONE);
			}else{
				addImageLayout.setVisibility(View.GONE);
			}
			
			imageTouchView.setImageDrawable(null);
			if(listener != null){
				listener.onPhotoLoadingComplete(this);
			}
		}else{
			addImageLayout.setVisibility(View.GONE);
			imageTouchView.setVisibility(View.VISIBLE);

			if(bRealReload){
				// The decode size uses loadWidth and loadHeight when positive and otherwise the
				// slot size, so e.g. loadWidth 0 with width 400 decodes at 400.
				doLoadImage(paramsObj.imageUrl, new ImageSize(paramsObj.loadWidth > 0 ? paramsObj.loadWidth : paramsObj.width, paramsObj.loadHeight > 0 ? paramsObj.loadHeight : paramsObj.height), loadingDisplayOptions, new SimpleImageLoadingListener(){
		            public void onLoadingComplete(String uri, View v, Bitmap bmp) {
						super.onLoadingComplete(uri, v, bmp);

						// With a mask URI the photo is held until the mask bitmap arrives, so the
						// touch view gets the mask before the helper is built.
						if(TextUtils.isEmpty(viewParams.maskUri)){
							onImageLoaded(uri, bmp, listener);
						}else{
							ImageCacheManager.getInstance().loadImage(viewParams.maskUri, new ImageSize(viewParams.width, viewParams.height), (maskUri, maskView, maskBmp) -> {
								onMaskLoaded(uri, bmp, listener, maskUri, maskView, maskBmp);
							});
						}
					}
		            
		            public void onLoadingFailed(String uri, View v, FailReason failReason) {

						super.onLoadingFailed(uri, v, failReason);
						
						showProgress(false);

						if(listener != null){
							listener.onPhotoLoadingFailed(PCUPhotoView.this);
						}
					}
					
					public void onLoadingStarted(String uri, View v) {
						super.onLoadingStarted(uri, v);

						showProgress(true);


						if(listener != null){
							listener.onPhotoLoadingStarted(PCUPhotoView.this);
						}
					}
					
					private void onMaskLoaded(String uri, Bitmap bmp, PhotoLoadingListener listener, String maskUri, View maskView, Bitmap maskBmp) {
						imageTouchView.setMaskBitmap(maskBmp);
						onImageLoaded(uri, bmp, listener);
						imageTouchView.postInvalidate();
					}

				});
			}else{
				resetImageTouchViewEditHelper();
			}
		}
	}

	/**
	 * No mask: background is transparent or white per the slot flag, and PNG URIs use NORMAL_MODE
	 * while other formats use FRAME_MODE. With a mask the background is always transparent. The
	 * helper is rebuilt before the listeners are told, so imageChanged receives the new helper; a
	 * failure in the resolution check hides the warning.
	 */
	private void onImageLoaded(String uri, Bitmap bmp, PhotoLoadingListener listener) {

		if(TextUtils.isEmpty(viewParams.maskUri)){
			setBackgroundResource(viewParams.transparentBackground ? android.R.color.transparent : android.R.color.white);
			imageTouchView.setCustomPhotoViewMode(CommonUtils.isPNG(uri) ? CustomPhotoView.Mode.NORMAL_MODE : CustomPhotoView.Mode.FRAME_MODE);
		}else{
			setBackgroundColor(Color.TRANSPARENT);
		}

		resetImageTouchView(bmp);

		showProgress(false);

		if(listener != null){
			listener.onPhotoLoadingComplete(this);
		}
		
		if(photoChangedListener != null){
			photoChangedListener.imageChanged(this, imageTouchView.getMaskHelper());
		}

		try {
			MDPhotoEditHelper.MDImageMeta maskHelper = viewParams.meta;
			boolean b = getWarningMessagePhoto(viewParams.size.x + "x" + viewParams.size.y, MDCart.getInstance().getItemByItemID(viewParams.photoPath), maskHelper);
			showWarning(b);
		} catch (Exception e) {
			showWarning(false);
			e.printStackTrace();
		}
	}

	/**
	 * Reflects only whether a URL is set, not whether its load succeeded.
	 */
	public boolean isPhotoAdded(){
		return !TextUtils.isEmpty(viewParams.imageUrl);
	}
	
	/**
	 * NonViewAware makes the loader decode to imageSize with CROP scaling without binding to any
	 * view; the bitmap reaches this class only through the listener. An empty URI logs and returns
	 * without calling the listener at all.
	 */
	protected void doLoadImage(String uri, ImageSize imageSize, DisplayImageOptions options, ImageLoadingListener listener){
		if(TextUtils.isEmpty(uri)){
			Logger.e(TAG, "doLoadImage--->uri==null!" );
			return;
		}
		NonViewAware imageAware = new NonViewAware(imageSize, ViewScaleType.CROP);
		ImageLoader.getInstance().displayImage(uri,imageAware,options,listener);
	}
	
	/**
	 * The loading view is inflated on the first call and re-sized to the current slot size on
	 * later ones. It is brought to front when shown so it covers the photo and both overlays.
	 */
	public void showProgress(boolean b){
		
		LayoutParams lp = new LayoutParams(viewParams.width,viewParams.height);
		lp.gravity = Gravity.CENTER;
		
		
		
		if(loadingView == null){
			loadingView = (FrameLayout)LayoutInflater.from(context).inflate(AppResources.Layout2.view_holidaycard_loading, null);
			
			addView(loadingView, lp);
			
		}else{
			updateViewLayoutParams(loadingView, lp);
		}
		
		if(loadingView != null){
			loadingView.setVisibility(b ? View.VISIBLE : View.GONE);
			if(b){
				loadingView.bringToFront();
			}
		}
	}
	
	/**
	 * Returns true when the photo has too few pixels for the print size. sizeType is "WxH",
	 * optionally with a prefix before "_" that is stripped. Example: "card_5x7" with dpi 200 and
	 * zoom 1 needs 1000x1400; a 1200x1600 photo passes (1200≥1000, 1600≥1400). A null item, a
	 * sizeType without "x", or any other exception is printed and gives false.
	 */
	protected boolean getWarningMessagePhoto(String sizeType, MDCart.MDCartItem item, MDPhotoEditHelper.MDImageMeta maskHelper){

		boolean showWarning = false;

		try{

			// 如果图片来自Dropbox，全部不出警告
			if(item.getSelectedPhoto().source == Source.Dropbox){
				return false;
			}

			// heic/heif图片不出警告
			if(item.getSelectedPhoto().source == Source.Local && !TextUtils.isEmpty(item.getUri()) && (item.getUri().toLowerCase().endsWith("heic") || item.getUri().toLowerCase().endsWith("heif"))){
				return false;
			}
			if(sizeType.isEmpty()){
				return false;
			}
			float itemImgScale = 1;
			boolean hasRotation = false;
			// Falls back to the cart item's preferred edit info for this size when no meta was
			// passed.
			if(maskHelper == null){
				maskHelper = item.getPreferedEditInfo(sizeType);
			}
			if(maskHelper != null){
				itemImgScale = maskHelper.zoom;
				// A rotation within 0.01 degrees of zero counts as none.
				hasRotation = !(Math.abs(maskHelper.rotate - 0) < 0.01f);
			}

			int itemPixelWidth = item.getImageWidth();
			int itemPixelHeight = item.getImageHeight();
			if(itemPixelWidth != 0 && itemPixelHeight != 0 && itemPixelWidth >= 1 && itemPixelHeight >= 1){

				int minf = Math.min(itemPixelWidth, itemPixelHeight);
				int maxf = Math.max(itemPixelWidth, itemPixelHeight);

				if(sizeType.contains("_")){
					sizeType = sizeType.substring(sizeType.indexOf("_") + 1);
				}
				double requiredWidth = Double.parseDouble(sizeType.substring(0, sizeType.indexOf("x")));
				double requiredHeight = Double.parseDouble(sizeType.substring(sizeType.indexOf("x") + 1, sizeType.length()));

				int requiredPrintSizeWidth;/*印刷尺寸*/
				int requiredPrintSizeHeight;/*印刷尺寸*/

				// Required pixels are print inches times viewParams.dpi times the zoom. For
				// example, 5x7 at 300 with zoom 1.2 gives 1800x2520. The int cast truncates toward
				// zero.
				requiredPrintSizeWidth = (int) (requiredWidth * viewParams.dpi * itemImgScale);
				requiredPrintSizeHeight = (int) (requiredHeight * viewParams.dpi * itemImgScale);

				// A square photo at a zoom within 0.01 of 1 only needs its short edge compared
				// against the required width.
				if(item.getImageWidth() == item.getImageHeight() && Math.abs(itemImgScale - 1) < 0.01){
					if(minf < requiredPrintSizeWidth){
						showWarning = true;
					}
				}else{
					// With a rotation only the short edge is tested, against the required height.
					if(hasRotation){
						if(minf < requiredPrintSizeHeight){
							showWarning = true;
						}
					}else{
						if(minf < requiredPrintSizeWidth || maxf < requiredPrintSizeHeight){// 宽短边中任意一条边小于印刷尺寸的边均会报警
							showWarning = true;
						}
					}
				}

			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return showWarning;
	}
	
	/**
	 * Edits made in the touch view are routed to onMaskChanged.
	 */
	public void initPhotoViewListener() {
		imageTouchView.setImageChangeListener(view -> onMaskChanged(view));
	}

	/**
	 * imageChanged fires only when the cart item is found, but the warning is re-checked either
	 * way, using the helper's current relative meta rather than the saved viewParams.meta.
	 */
	private void onMaskChanged(View v) {
		MDPhotoEditHelper maskHelper = imageTouchView.getMaskHelper();
		if(maskHelper != null){
			MDPhotoEditHelper.MDImageMeta meta = viewParams.meta;
			MDCart.MDCartItem item = MDCart.getInstance().getItemByItemID(viewParams.photoPath);
			maskHelper.initFaceInfo(item);

			if(item != null){
				if( photoChangedListener != null ) {
					photoChangedListener.imageChanged(this, maskHelper);
				}
			}
			try {
				boolean b = getWarningMessagePhoto(viewParams.size.x + "x" + viewParams.size.y, item, maskHelper.getRelativeMeta());
				showWarning(b);
			} catch (NumberFormatException e) {
				showWarning(false);
				e.printStackTrace();
			}
		}
	}

	public PCUView.ViewParams getViewParams() {
		return viewParams;
	}

	public String getSlotName(){
		return viewParams.label;
	}
}
