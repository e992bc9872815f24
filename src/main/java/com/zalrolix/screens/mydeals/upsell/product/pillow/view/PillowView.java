/*
 * Renders a customizable pillow preview inside a FrameLayout by stacking child views: the user's
 * photo, an "add photo" placeholder, a warning badge, the template's mask image, the caption text
 * and its wrapper, and an overlay. init stores the item, template, target size, flags and loading
 * callback, then internalRefresh loads either the real mask layer or a sample thumbnail through
 * Universal Image Loader. The load callbacks then create or re-lay-out the children from the
 * template's normalized slot fractions, load the photo and fit the caption. A low-resolution check
 * compares the cart item's pixel size with the product's print size whenever a photo loads or its
 * edit changes. Callers are told of progress through ImageLoadingCallback or PhotoLoadingCallback.
 */
package com.zalrolix.screens.mydeals.upsell.product.pillow.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.common.FontCache;
import com.zalrolix.common.MDCart.MDCartItem;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper.MDImageMeta;
import com.zalrolix.screens.mydeals.UpsellPhotoHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.McDreamyManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyItemCache;
import com.zalrolix.screens.mydeals.upsell.product.pillow.PillowCaptionFitter;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowCaption;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItem;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItemCache;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowPhoto;
import com.zalrolix.screens.mydeals.upsell.product.pillow.template.CaptionSlot;
import com.zalrolix.screens.mydeals.upsell.product.pillow.template.PhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.pillow.template.PillowLayoutTemplate;
import com.zalrolix.views.CustomPhotoView;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.MyTextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

import androidx.appcompat.app.AlertDialog;

public class PillowView extends FrameLayout {
	/**
	 * Padding in pixels added around the caption slot on every side, computed once from the
	 * application context when the class is first loaded and shared by all instances.
	 */
	public static float captionPadding = CommonUtils.dipToPixels(AppConfig.getApplication(), 20);

	/**
	 * Reports the lifecycle of internalRefresh. Started fires when the mask load starts, and
	 * complete fires after the mask when there is no photo, or after the photo has loaded.
	 */
	public interface ImageLoadingCallback {
		public void onImageLoadingStarted(PillowView plv);
		public void onImageLoadingComplete(PillowView plv);
		public void onImageLoadingFailed(PillowView plv);
	}
	
	/**
	 * Options passed to init. showAddPhoto shows a placeholder in the empty photo slot,
	 * forceRefresh takes the real-mask path even without a photo, showWarning lets the
	 * low-resolution badge appear, and wrapCaption adds a bordered wrapper around the caption
	 * slot.
	 */
	public static class ViewFlags {
		boolean showAddPhoto;
		boolean forceRefresh;
		boolean showWarning;
		boolean wrapCaption;
		
		public ViewFlags() {
			this(false, false, false, false);			
		}
		
		public ViewFlags(boolean showAddPhoto, boolean forceRefresh, boolean showWarning, boolean wrapCaption) {
			this.showAddPhoto = showAddPhoto;
			this.forceRefresh = forceRefresh;
			this.showWarning = showWarning;
			this.wrapCaption = wrapCaption;
		}
	}

	private static final String TAG = PillowView.class.getSimpleName();

	/**
	 * Set only by init, so the views built in load callbacks use the context given there rather
	 * than getContext().
	 */
	protected Context context;
	protected PillowItem pillowItem;
	protected PillowLayoutTemplate template;

	/**
	 * Target on-screen size in pixels. Every slot position, the photo decode size and the progress
	 * overlay are derived from it.
	 */
	protected int viewWidth, viewHeight;

	protected ImageView maskView;
	protected ImageView overlayView;
	protected ImageTouchView photoView;
	protected TextView captionView;
	protected LinearLayout addImageView;
	protected LinearLayout warningView;
	protected LinearLayout captionWrapper;
	protected FrameLayout progressView;
	protected PillowView.ImageLoadingCallback imageLoadingListener;
	protected PhotoChangedListener photoChangedListener;

	/**
	 * Index of the cart item that refreshPhoto reads.
	 */
	protected final String sizeKey = "size_pillow";
	protected final int baseIndex = 0;

	/**
	 * Starts true but init overwrites it with flags.wrapCaption. It decides whether a
	 * captionWrapper is created and brought to front.
	 */
	protected boolean captionWrapped = true;
	/**
	 * When false, dispatchTouchEvent swallows all touches, and internalRefresh does not add
	 * gesture support to the photo view.
	 */
	protected boolean touchEnabled = false;
	protected boolean editable = false;
	protected ViewFlags flags = new ViewFlags();

	/**
	 * defaultOptions is used for mask and sample images, remoteOptions for remote photo previews
	 * and localOptions for local photos. The first two are built identically, while the local set
	 * skips the disk cache because the file is already on the device.
	 */
	protected final DisplayImageOptions defaultOptions;
	protected final DisplayImageOptions remoteOptions;
	protected final DisplayImageOptions localOptions;
	protected PillowCaptionFitter captionFitter = new PillowCaptionFitter();

	/**
	 * Each of the three constructors builds the same three option sets, so a change to one set
	 * must be repeated in all three.
	 */
	public PillowView(Context context) {
		super(context);

		defaultOptions = new DisplayImageOptions.Builder().
				resetViewBeforeLoading(true).
				cacheInMemory(true).
				cacheOnDisk(true).
				considerExifParams(true).
				imageScaleType(ImageScaleType.EXACTLY).
				bitmapConfig(Bitmap.Config.ARGB_8888).
				displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).
				build();

		remoteOptions = new DisplayImageOptions.Builder().
				resetViewBeforeLoading(true).
				cacheInMemory(true).
				cacheOnDisk(true).
				considerExifParams(true).
				imageScaleType(ImageScaleType.EXACTLY).
				bitmapConfig(Bitmap.Config.ARGB_8888).
				displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).
				build();

		localOptions = new DisplayImageOptions.Builder().
				resetViewBeforeLoading(true).
				cacheInMemory(true).
				cacheOnDisk(false).
				considerExifParams(true).
				imageScaleType(ImageScaleType.EXACTLY).
				bitmapConfig(Bitmap.Config.ARGB_8888).
				displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).
				build();
	}

	public void setPhotoChangedListener(PhotoChangedListener l){
		photoChangedListener = l;
	}

	public PillowView(Context context, AttributeSet attrs) {
		super(context, attrs);

		defaultOptions = new DisplayImageOptions.Builder().
				resetViewBeforeLoading(true).
				cacheInMemory(true).
				cacheOnDisk(true).
				considerExifParams(true).
				imageScaleType(ImageScaleType.EXACTLY).
				bitmapConfig(Bitmap.Config.ARGB_8888).
				displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).
				build();

		remoteOptions = new DisplayImageOptions.Builder().
				resetViewBeforeLoading(true).
				cacheInMemory(true).
				cacheOnDisk(true).
				considerExifParams(true).
				imageScaleType(ImageScaleType.EXACTLY).
				bitmapConfig(Bitmap.Config.ARGB_8888).
				displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).
				build();

		localOptions = new DisplayImageOptions.Builder().
				resetViewBeforeLoading(true).
				cacheInMemory(true).
				cacheOnDisk(false).
				considerExifParams(true).
				imageScaleType(ImageScaleType.EXACTLY).
				bitmapConfig(Bitmap.Config.ARGB_8888).
				displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).
				build();
	}

	public PillowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		defaultOptions = new DisplayImageOptions.Builder().
				resetViewBeforeLoading(true).
				cacheInMemory(true).
				cacheOnDisk(true).
				considerExifParams(true).
				imageScaleType(ImageScaleType.EXACTLY).
				bitmapConfig(Bitmap.Config.ARGB_8888).
				displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).
				build();

		remoteOptions = new DisplayImageOptions.Builder().
				resetViewBeforeLoading(true).
				cacheInMemory(true).
				cacheOnDisk(true).
				considerExifParams(true).
				imageScaleType(ImageScaleType.EXACTLY).
				bitmapConfig(Bitmap.Config.ARGB_8888).
				displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).
				build();

		localOptions = new DisplayImageOptions.Builder().
				resetViewBeforeLoading(true).
				cacheInMemory(true).
				cacheOnDisk(false).
				considerExifParams(true).
				imageScaleType(ImageScaleType.EXACTLY).
				bitmapConfig(Bitmap.Config.ARGB_8888).
				displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).
				build();
	}

	/**
	 * Must run before refresh, refreshPhoto or refreshCaption, because those read template and
	 * pillowItem without null checks. The flags object is kept by reference and read again on
	 * later refreshes.
	 */
	public void init(Context context, PillowItem pillowItem, PillowLayoutTemplate template, int viewWidth, int viewHeight, ViewFlags flags, PillowView.ImageLoadingCallback imgLoadingCallback) {
		this.context = context;
		this.pillowItem = pillowItem;
		this.template = template;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.imageLoadingListener = imgLoadingCallback;
		this.flags = flags;
		this.captionWrapped = flags.wrapCaption;

		internalRefresh();
	}

	public PillowItem getPillowItem() {
		return pillowItem;
	}

	public ImageTouchView getImageTouchView() {
		return photoView;
	}

	public TextView getCaptionView() {
		return captionView;
	}

	/**
	 * Rebuilds the whole view. The real mask path builds the photo, caption, warning and overlay
	 * children. The sample path shows only the product thumbnail, mask and overlay. The maskView
	 * tag holds the URL of the latest request, so callbacks from an older request are dropped.
	 */
	protected void internalRefresh() {
		setBackgroundResource(android.R.color.darker_gray);
		final PillowItem currentItem = pillowItem;
		if (maskView == null) maskView = new ImageView(getContext());
		// The real mask path runs when an item exists and has a photo, or when the template has no
		// photo slots (isPhotoAdded returns true then). It also runs whenever forceRefresh is set.
		// isCaptionEdited returns false in this class, so it adds nothing here.
		if (currentItem != null && (currentItem == null || isPhotoAdded() == true || isCaptionEdited() == true) || flags.forceRefresh == true) {
			String maskUrl = template.getMaskLayer();
			// With a selected color on a template that offers colors, that color's own mask layer
			// replaces the default one.
			if (!TextUtils.isEmpty(pillowItem.getColor()) && template.hasColorOptions()) {
				maskUrl = pillowItem.getColorOption_MaskLayer(pillowItem.getColor());
			}

			// clear the image and hide the children if uri changed
			if (!maskUrl.equals(maskView.getTag())) {
				maskView.setImageBitmap(null);
				hideView();
			}

			maskView.setTag(maskUrl);

			// Decodes at the template's native size, truncated to int, not at the on-screen size.
			ImageSize ims = new ImageSize((int)template.getWidth(), (int)template.getHeight());
			// doLoadImage uses a NonViewAware target, so the library only delivers a bitmap. Every
			// child view is created or updated by hand in these callbacks.
			doLoadImage(maskUrl, ims, defaultOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String url, View view) {
					super.onLoadingStarted(url, view);

					showProgress(true);
					if (imageLoadingListener != null) imageLoadingListener.onImageLoadingStarted(PillowView.this);
				}

				@Override
				public void onLoadingComplete(String url, View view, Bitmap bmp) {
					super.onLoadingComplete(url, view, bmp);
					Logger.d(TAG, "internalRefresh--->real mask, " + bmp.getWidth() + ", " + bmp.getHeight());

					// ignore a mask layer whose uri has changed meanwhile
					if (!url.equals(maskView.getTag())) return;

					// Sets this view's own layout params to viewWidth x viewHeight. The overlay
					// view later copies these params to cover the whole pillow.
					refreshPillowViewSize(bmp);

					// Templates without photo slots skip the photo view entirely.
					if (isPureCaptionTemplate() == false) {
						if (photoView == null) {
							// The photo view is created once and then only re-laid-out. MATRIX
							// scale type lets ImageTouchView pan, zoom and rotate through its
							// matrix.
							photoView = new ImageTouchView(context);
							photoView.setScaleType(ImageView.ScaleType.MATRIX);
							initPhotoViewListener();
							addView(photoView, getPhotoLayoutParams());
						} else {
							updateViewLayoutParams(photoView, getPhotoLayoutParams());
						}

						if (touchEnabled == true) {
							photoView.addTouchSupport();
							photoView.enableGesture(true);
						}

						// A photo exists, so the placeholder is detached if it is still attached.
						if (currentItem != null && currentItem.getPhotos() != null && currentItem.getPhotos().size() > 0) {	// photo added
							if (flags.showAddPhoto == true && addImageView != null && addImageView.getParent() != null) {
								removeView(addImageView);
							}

							MDCartItem mdci = pillowItem.getCartItem(0);
							if (mdci != null) {
								String photoUrl = mdci.getPreview();
								DisplayImageOptions dio = remoteOptions;
								// Local photos load from the cart item's URI and remote ones from
								// its preview URL.
								if (mdci.getSource() == Source.Local) {
									photoUrl = mdci.getUri();
									dio = localOptions;
								}

								// clear the image if uri changed
								if (photoUrl == null || !photoUrl.equals(photoView.getTag())) {
									photoView.setImageBitmap(null);
								}
								photoView.setTag(photoUrl);
								// An empty URL reports failure here because doLoadImage returns
								// without calling any listener for it.
								if (TextUtils.isEmpty(photoUrl)) {
									showProgress(false);
									if (imageLoadingListener != null) imageLoadingListener.onImageLoadingFailed(PillowView.this);
								}

								// The photo is decoded at the full view size, not at the slot
								// size.
								ImageSize ims = new ImageSize(viewWidth, viewHeight);
								doLoadImage(photoUrl, ims, dio, new SimpleImageLoadingListener() {
									@Override
									public void onLoadingStarted(String url, View view) {
										super.onLoadingStarted(url, view);
									}

									@Override
									public void onLoadingFailed(String url, View view, FailReason arg2) {
										super.onLoadingFailed(url, view, arg2);

										showProgress(false);
										if (imageLoadingListener != null) imageLoadingListener.onImageLoadingFailed(PillowView.this);
									}

									@Override
									public void onLoadingComplete(String url, View view, Bitmap bmp) {
										super.onLoadingComplete(url, view, bmp);

										// ignore a photo whose uri has changed meanwhile
										if (!url.equals(photoView.getTag())) return;

										photoView.setVisibility(VISIBLE);
										// The gray background set at the start of refresh turns
										// white once a photo is actually shown.
										setBackgroundResource(android.R.color.white);
										// PNG files use NORMAL_MODE and every other format uses
										// FRAME_MODE.
										photoView.setCustomPhotoViewMode(CommonUtils.isPNG(url) ? CustomPhotoView.Mode.NORMAL_MODE : CustomPhotoView.Mode.FRAME_MODE);
										resetImageTouchView(photoView, bmp);
										showProgress(false);

										if (imageLoadingListener != null) imageLoadingListener.onImageLoadingComplete(PillowView.this);
										// The physical slot size is half the first SKU's size
										// times the slot fraction. For example, a SKU of 16 by 16
										// with a slot of 0.5 by 0.5 gives 8 times 0.5 for each
										// side, so the key is "4.0x4.0". A SKU size that does not
										// parse hides the badge.
										if (currentItem != null && currentItem.getPhotos() != null && currentItem.getPhotos().size() > 0) {
											try {
												MDImageMeta mim = currentItem.getPhotos().get(0).getEditInfo();
												float width = Float.parseFloat(MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0).getSizeWidth())/2;
												float height = Float.parseFloat(MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0).getSizeHeight())/2;
												String keyPhoto = width*template.getPhotoSlots().get(0).width + "x" + height*template.getPhotoSlots().get(0).height;

												final boolean isWarningInfo = getWarningMessagePhoto(keyPhoto, PillowView.this.getPillowItem().getCartItem(0), mim);
												showWarnning(isWarningInfo);
											} catch (NumberFormatException nfe) {
												showWarnning(false);
												nfe.printStackTrace();
											}

										} else {
											showWarnning(false);
										}

										// Runs again here because this callback may come after the
										// refresh's final bringViewsToFront, and it restores the
										// stacking order.
										bringViewsToFront();
									}
								});
							} else {
								showProgress(false);
								if (imageLoadingListener != null) imageLoadingListener.onImageLoadingFailed(PillowView.this);
							}
						} else {	// photo removed
							// With no photo, the view keeps its place but loses its bitmap, its
							// face info and any warning.
							if (photoView != null) {
								photoView.setImageBitmap(null);
								photoView.resetFaceInfo();
								showWarnning(false);
							}
						}
					}

					// Second pass for the empty-slot case: it shows or builds the tap-to-add
					// placeholder over the photo slot.
					if (isPureCaptionTemplate() == false) {
						if (currentItem != null && currentItem.getPhotos() != null && currentItem.getPhotos().size() > 0) {
						} else {
							if (flags.showAddPhoto) {
								// An attached placeholder is reused and only made visible and
								// re-laid-out. Otherwise a new wrapper is built, the layout is
								// inflated into it and it is added at the photo slot's bounds.
								if (addImageView != null && addImageView.getParent() != null) {
									addImageView.setVisibility(VISIBLE);
									updateViewLayoutParams(addImageView, getPhotoLayoutParams());
								} else {
									addImageView = new LinearLayout(context);
									addImageView.setVisibility(VISIBLE);
									View addImageLayout = LayoutInflater.from(context).inflate(AppResources.Layout2.view_holidaycard_addimage, null);
									LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.MATCH_PARENT);
									lp.gravity = Gravity.CENTER;
									addImageView.addView(addImageLayout, lp);

									addView(addImageView, getPhotoLayoutParams());
								}

								// The placeholder is scaled by the default photo slot's scale
								// factor around its centre.
								PhotoSlot ps = template.getDefaultPhotoSlot();
								addImageView.setScaleX(ps.scale);
								addImageView.setScaleY(ps.scale);
							}


							if (photoView != null) {
								photoView.setImageBitmap(null);
								photoView.resetFaceInfo();
								showWarnning(false);
							}
						}
					}

					// The mask view has no layout params only until it is first added, so this
					// adds it once and re-sizes it on later refreshes.
					ViewGroup.LayoutParams lp = maskView.getLayoutParams();
					if (lp == null) {
						lp = new ViewGroup.LayoutParams(viewWidth, viewHeight);
						addView(maskView, lp);
					} else {
						lp.width = viewWidth;
						lp.height = viewHeight;
						updateViewLayoutParams(maskView, lp);
					}
					maskView.setBackgroundResource(android.R.color.transparent);
					maskView.setImageBitmap(bmp);

					// Captions are built only when the template has caption slots. The caption
					// view always gets the padded slot bounds.
					if (template.getCaptionSlots().size() > 0) {
						// In wrapped mode a second LinearLayout, at the exact unpadded slot
						// bounds, draws the slot border. It is clickable through
						// addCaptionClickListener.
						if (captionWrapped == true) {
							if (captionView == null) {
								captionView = new MyTextView(context);
								captionView.setVisibility(VISIBLE);
								captionView.setTag("editText");
								addView(captionView, getCaptionLayoutParams());
							} else {
								captionView.setVisibility(VISIBLE); // caption may be hidden when refresh
								updateViewLayoutParams(captionView, getCaptionLayoutParams());
							}

							if (captionWrapper == null) {
								captionWrapper = new LinearLayout(context);
								captionWrapper.setContentDescription("m_captionWraperView");
								captionWrapper.setVisibility(VISIBLE);
								addView(captionWrapper, getCaptionWrapperLayoutParams());
							} else {
								captionWrapper.setVisibility(VISIBLE);
								updateViewLayoutParams(captionWrapper, getCaptionWrapperLayoutParams());
							}

							captionWrapper.setGravity(Gravity.LEFT | Gravity.TOP);
							captionWrapper.setBackgroundResource(AppResources.DiecutResources.border_text_slot);
						} else {
							if (captionView == null) {
								captionView = new MyTextView(context);
								captionView.setVisibility(VISIBLE);
								captionView.setTag("editText");
								addView(captionView, getCaptionLayoutParams());
							} else {
								captionView.setVisibility(VISIBLE); // caption may be hidden when refresh
								updateViewLayoutParams(captionView, getCaptionLayoutParams());
							}
						}

						// The caption is fitted only when the item has caption data.
						// refreshCaption also needs the captionView created just above.
						if (currentItem != null && currentItem.getTexts() != null && currentItem.getTexts().size() > 0) {
							refreshCaption();
						}
					}

					// add warning sign
					if (warningView == null) {
						warningView = (LinearLayout) LayoutInflater.from(context).inflate(AppResources.Layout2.view_upsell_warning, null);
						final FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						flp.gravity = Gravity.CENTER;
						addView(warningView, flp);

						warningView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Tapping the badge opens a dialog about low resolution that has a
								// single OK button. The button color is set after show() because
								// getButton returns the button only once the dialog has been
								// created.
								AlertDialog.Builder builder = new AlertDialog.Builder(context);

								builder.setTitle(AppResources.DialogTextId.DLG_TITLE_WARNING_SMALL_PHOTO);
								builder.setMessage(AppResources.DialogTextId.low_resolution_message).setPositiveButton(
										AppResources.DialogTextId.TXT_OK, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												try {
													dialog.dismiss();
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
								AlertDialog alert = builder.create();
								alert.show();
								Button bPositive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
								bPositive.setTextColor(getResources().getColor(AppResources.ColorRes.colorPrimary));
							}
						});

						warningView.setVisibility(GONE);
					}

					// The overlay copies this view's full-size layout params and is hidden after
					// each refresh.
					if (overlayView == null) {
						overlayView = new ImageView(context);
						overlayView.setScaleType(ImageView.ScaleType.FIT_XY);
						addView(overlayView, getLayoutParams());
					} else {
						updateViewLayoutParams(overlayView, getLayoutParams());
					}
					overlayView.setVisibility(GONE);

					// When a photo exists, completion is reported by the photo load callback
					// instead, so the listener gets onImageLoadingComplete only once per refresh.
					if (currentItem != null && currentItem.getPhotos() != null && currentItem.getPhotos().size() > 0) {
					} else {	// when a photo is set, its own loading reports completion
						showProgress(false);
						if (imageLoadingListener != null) imageLoadingListener.onImageLoadingComplete(PillowView.this);
					}
				}

				@Override
				public void onLoadingFailed(String url, View view, FailReason arg2) {
					super.onLoadingFailed(url, view, arg2);

					showProgress(false);
					if (imageLoadingListener != null) imageLoadingListener.onImageLoadingFailed(PillowView.this);
				}
			});
		} else {
			// Sample path: a template thumbnail, or the color option's thumbnail, is shown as the
			// whole preview, with no photo or caption children.
			String maskUrl = template.getSampleUrl();
			if (!TextUtils.isEmpty(pillowItem.getColor()) && template.hasColorOptions())
				maskUrl = pillowItem.getColorOption_Thumbnail(pillowItem.getColor());

			// clear the image and hide the children if uri changed
			if (!maskUrl.equals(maskView.getTag())) {
				maskView.setImageBitmap(null);
				hideView();
			}

			maskView.setTag(maskUrl);

			ImageSize ims = new ImageSize((int)template.getWidth(), (int)template.getHeight());
			doLoadImage(maskUrl, ims, defaultOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String url, View view) {
					super.onLoadingStarted(url, view);

					showProgress(true);
					if (imageLoadingListener != null) imageLoadingListener.onImageLoadingStarted(PillowView.this);
				}

				@Override
				public void onLoadingFailed(String url, View view, FailReason arg2) {
					super.onLoadingFailed(url, view, arg2);

					showProgress(false);
					if (imageLoadingListener != null) imageLoadingListener.onImageLoadingFailed(PillowView.this);
				}

				@Override
				public void onLoadingComplete(String url, View view, Bitmap bmp) {
					super.onLoadingComplete(url, view, bmp);
					Logger.d(TAG, "internalRefresh--->sample mask, " + bmp.getWidth() + ", " + bmp.getHeight());

					// ignore a mask layer whose uri has changed meanwhile
					if (!url.equals(maskView.getTag())) return;

					refreshPillowViewSize(bmp);

					ViewGroup.LayoutParams lp = maskView.getLayoutParams();
					// Also re-adds the mask if it has params but was detached from this view.
					if (lp == null || maskView.getParent() == null) {
						lp = new ViewGroup.LayoutParams(viewWidth, viewHeight);
						addView(maskView, lp);
					} else {
						lp.width = viewWidth;
						lp.height = viewHeight;
						updateViewLayoutParams(maskView, lp);
					}
					maskView.setBackgroundResource(android.R.color.transparent);
					maskView.setImageBitmap(bmp);

					if (overlayView == null) {
						overlayView = new ImageView(context);
						overlayView.setScaleType(ImageView.ScaleType.FIT_XY);
						addView(overlayView, getLayoutParams());
					} else {
						updateViewLayoutParams(overlayView, getLayoutParams());
					}
					overlayView.setVisibility(GONE);

					showProgress(false);
					if (imageLoadingListener != null) imageLoadingListener.onImageLoadingComplete(PillowView.this);
				}
			});
		}

		// Sets the stacking order right away for the children that already exist. The load
		// callbacks build or update the rest.
		bringViewsToFront();
	}

	/**
	 * Order matters: each call moves a view to the top, so the last one ends up frontmost. The
	 * photo sits at the bottom, the mask above it to frame it, the caption above the mask and the
	 * overlay on top.
	 */
	protected void bringViewsToFront() {
		if (photoView != null) photoView.bringToFront();
		if (addImageView != null) addImageView.bringToFront();
		if (warningView != null) warningView.bringToFront();
		if (maskView != null) maskView.bringToFront();
		if (captionView != null) captionView.bringToFront();
		if (captionWrapper != null && captionWrapped == true) captionWrapper.bringToFront();
		if (overlayView != null) overlayView.bringToFront();
	}

	/**
	 * FrameLayout.updateViewLayout throws IllegalArgumentException when the view is not a child of
	 * this layout. The fallback then detaches the view from any other parent and adds it here.
	 * Errors in the fallback are ignored.
	 */
	protected void updateViewLayoutParams(View view, ViewGroup.LayoutParams lp) {
		try {
			updateViewLayout(view, lp);
		} catch (Exception e) {
			try {
				ViewParent parent = view.getParent();
				if (parent != null) ((ViewGroup)parent).removeView(view);
				addView(view, lp);
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Slot values are fractions of the view size. For example, on a 1000x800 view a slot of x=0.1,
	 * y=0.05, width=0.8, height=0.9 gives 800x720 at margins 100 and 40. Offsets below 0.01 in
	 * magnitude become 0.
	 */
	protected FrameLayout.LayoutParams getPhotoLayoutParams() {
		PhotoSlot ps = template.getDefaultPhotoSlot();
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
				(int)(viewWidth*ps.width),
				(int)(viewHeight*ps.height));
		flp.leftMargin = (Math.abs(ps.x) < 0.01) ? 0 : ((int)(ps.x*viewWidth));
		flp.topMargin = (Math.abs(ps.y) < 0.01) ? 0 : ((int)(ps.y*viewHeight));

		return flp;
	}

	/**
	 * The caption slot is grown by captionPadding on every side and shifted up and left by the
	 * same amount. For example, with 60px padding, a 0.5-wide slot at left 0.25 on a 1000px view
	 * becomes 620px wide at margin 190.
	 */
	protected FrameLayout.LayoutParams getCaptionLayoutParams() {
		CaptionSlot cs = template.getDefaultCaptionSlot();
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
				(int)(viewWidth*cs.width + captionPadding*2),
				(int)(viewHeight*cs.height + captionPadding*2));
		flp.leftMargin = (int)(cs.left*viewWidth - captionPadding);
		flp.topMargin = (int)(cs.top*viewHeight - captionPadding);

		return flp;
	}

	/**
	 * Exact slot bounds with no padding, so the wrapper border matches the template's caption
	 * slot.
	 */
	protected FrameLayout.LayoutParams getCaptionWrapperLayoutParams() {
		CaptionSlot cs = template.getDefaultCaptionSlot();
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
				(int)(viewWidth*cs.width + 0),
				(int)(viewHeight*cs.height + 0));
		flp.leftMargin = (int)(cs.left*viewWidth - 0);
		flp.topMargin = (int)(cs.top*viewHeight - 0);

		return flp;
	}

	/**
	 * Sets up the edit helper for the photo slot size with zero bleed. When the default photo
	 * already has edit info, that relative meta is restored. Otherwise the meta is reset, face
	 * detection runs, the no-blank limit is applied and the result is saved into the default
	 * photo, so later refreshes take the restore branch.
	 */
	protected void resetImageTouchView(ImageTouchView itv, Bitmap bmp) {
		itv.setImageBitmap(bmp);

		FrameLayout.LayoutParams flp = getPhotoLayoutParams();
		MDPhotoEditHelper helper = new UpsellPhotoHelper();
		helper.setViewSize(new SizeF(flp.width, flp.height));
		helper.setBleeding(new RectF(0, 0, 0, 0));
		helper.setFrameSize(new SizeF(flp.width, flp.height));
		helper.setSizeType(String.format(Locale.getDefault(), "%dx%d", flp.width, flp.height));
		MDCartItem cartItem = pillowItem.getCartItem(0);
		// Records the decoded bitmap size and, when a cart item exists, the original image size.
		// The helper needs both because the decode is downsampled from the original.
		helper.setBitmap(new MDPhotoEditHelper.BitmapSize(bmp.getWidth(), bmp.getHeight()));
		if (cartItem != null) {
			helper.setBitmapOrgSize(new SizeF(cartItem.getImageWidth(), cartItem.getImageHeight()));
		}
		helper.initFaceInfo(cartItem);

		if (cartItem != null && pillowItem.getDefaultPhoto().getEditInfo() != null) {	// Edit/Import
			helper.setRelativeMeta(pillowItem.getDefaultPhoto().getEditInfo());
		} else {	// Add
			helper.ResetMeta();
			helper.doFaceDetect();
			helper.applyNoBlankLimit();

			pillowItem.getDefaultPhoto().setEditInfo(helper.getRelativeMeta());
		}

		itv.setInitialMaskHelper_AlwaysApplyFilter(helper);
	}

	/**
	 * Reapplies the stored edit meta and face info to the helper the view already holds, without
	 * reloading the bitmap. refreshPhoto uses it when realRefresh is false. Exceptions are only
	 * logged.
	 */
	protected void resetImageTouchViewEditHelper(ImageTouchView itv) {
		if (itv == null) return;
		try {
			MDPhotoEditHelper helper = itv.getMaskHelper();
			if (helper == null)
				Logger.e(TAG, "resetImageTouchViewEditHelper--->photoEditHelper==null!");

			MDCartItem cartItem = pillowItem.getCartItem(0);
			if (cartItem != null && pillowItem.getDefaultPhoto().getEditInfo() != null) {	// Edit/Import
				helper.setRelativeMeta(pillowItem.getDefaultPhoto().getEditInfo());
			}
			if (helper != null) {
				helper.initFaceInfo(cartItem);
			}

			itv.setInitialMaskHelper_AlwaysApplyFilter(helper);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Returning false stops every child from getting touches, so gestures and click listeners
		// do nothing until enableTouch(true).
		if (touchEnabled == false) return false;

		return super.dispatchTouchEvent(event);
	}

	/**
	 * Does nothing before the badge exists, and keeps the badge hidden whenever flags.showWarning
	 * is false.
	 */
	public void showWarnning(boolean show) {
		if (warningView == null) return;

		if (flags.showWarning) {
			warningView.setVisibility(show ? VISIBLE : GONE);
		} else {
			warningView.setVisibility(GONE);
		}
	}

	/**
	 * Takes effect on touch dispatch at once. Gesture support on the photo view is added only
	 * during a later refresh.
	 */
	public void enableTouch(boolean enabled) {
		touchEnabled = enabled;
	}

	public void setEditable(boolean enabled) {
		editable = enabled;
	}

	public void refresh() {
		internalRefresh();
	}

	/**
	 * Reloads the item from the pillow cache, or from the dreamy cache in McDreamy mode, and the
	 * template from preferences. It then rebuilds the view with the current flags.
	 */
	public void refreshTemplate(String pillowId) {
		PillowItem pillowItem = PillowItemCache.getInstance().getPillowItem(pillowId);
		if (McDreamyManager.getInstance().isMcDreamy()) {
			pillowItem = DreamyItemCache.getInstance().getDreamyItem(pillowId);
		}

		PillowLayoutTemplate template = PreferenceManager.getInstance().getPillowTemplate(pillowId);

		this.pillowItem = pillowItem;
		this.template = template;
		refresh();
	}

	/**
	 * realRefresh reloads the photo bitmap and re-runs the warning check, reporting through the
	 * given callback instead of imageLoadingListener. False only reapplies the stored edit meta.
	 * It does nothing without a cart item or for caption-only templates. It expects photoView to
	 * exist already from a completed internalRefresh.
	 */
	public void refreshPhoto(boolean realRefresh, PhotoLoadingCallback callback) {
		MDCartItem cartItem = pillowItem.getCartItem(baseIndex);
		if (cartItem == null) {
			Logger.e(TAG, "refreshPhoto--->cartItem==null!");
			return;
		}

		if (isPureCaptionTemplate() == true) {
			return;
		}

		if (cartItem != null && pillowItem.getPhotos() != null && pillowItem.getPhotos().size() > 0) {
			if (flags.showAddPhoto == true && addImageView != null && addImageView.getParent() != null) {
				removeView(addImageView);
			}

			if (realRefresh) {
				String photoUrl = cartItem.getPreview();
				DisplayImageOptions dio = remoteOptions;
				if (cartItem.getSource() == Source.Local) {
					photoUrl = cartItem.getUri();
					dio = localOptions;
				}

				ImageSize ims = new ImageSize(viewWidth, viewHeight);
				doLoadImage(photoUrl, ims, dio, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String url, View view) {
						super.onLoadingStarted(url, view);

						showProgress(true);
						if (callback != null) callback.onPhotoLoadingStarted(PillowView.this);
					}

					@Override
					public void onLoadingFailed(String url, View view, FailReason arg2) {
						super.onLoadingFailed(url, view, arg2);

						showProgress(false);
						if (callback != null) callback.onPhotoLoadingFailed(PillowView.this);
					}

					@Override
					public void onLoadingComplete(String url, View view, Bitmap bmp) {
						super.onLoadingComplete(url, view, bmp);

						setBackgroundResource(android.R.color.white);
						photoView.setCustomPhotoViewMode(CommonUtils.isPNG(url) ? CustomPhotoView.Mode.NORMAL_MODE : CustomPhotoView.Mode.FRAME_MODE);

						resetImageTouchView(photoView, bmp);
						showProgress(false);

						if (callback != null) callback.onPhotoLoadingComplete(PillowView.this);
						if (pillowItem.getPhotos() != null && pillowItem.getPhotos().size() > 0) {
							try {

								MDImageMeta mim = pillowItem.getPhotos().get(0).getEditInfo();
								float width = Float.parseFloat(MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0).getSizeWidth())/2;
								float height = Float.parseFloat(MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0).getSizeHeight())/2;
								String keyPhoto = width*template.getPhotoSlots().get(0).width + "x" + height*template.getPhotoSlots().get(0).height;
								final boolean isWarningInfo = getWarningMessagePhoto(keyPhoto, PillowView.this.getPillowItem().getCartItem(0), mim);
								showWarnning(isWarningInfo);
							} catch (NumberFormatException nfe) {
								showWarnning(false);
								nfe.printStackTrace();
							}
						} else {
							showWarnning(false);
						}
					}
				});
			} else {
				resetImageTouchViewEditHelper(photoView);
			}
		} else {
			// With no photo, the placeholder is shown or rebuilt at the slot bounds and scale, and
			// the photo view's drawable is cleared.
			if (flags.showAddPhoto) {
				if (addImageView != null && addImageView.getParent() != null) {
					updateViewLayoutParams(addImageView, getPhotoLayoutParams());
				} else {
					addImageView = new LinearLayout(context);
					View view = LayoutInflater.from(context).inflate(AppResources.Layout2.view_holidaycard_addimage, null);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					lp.gravity = Gravity.CENTER;
					addImageView.addView(view, lp);
					addView(addImageView, getPhotoLayoutParams());
				}

				PhotoSlot ps = template.getDefaultPhotoSlot();
				addImageView.setScaleX(ps.scale);
				addImageView.setScaleY(ps.scale);

				if (photoView != null) {
					photoView.setImageDrawable(null);
				}
			}
		}
	}

	/**
	 * Fits the first caption into the default caption slot. With no caption slots or no caption
	 * data it returns early. The unwrapped layout re-applies the padded bounds first. A
	 * user-edited caption whose text the fitter changed, compared ignoring case, gets the fitted
	 * text written back into the model.
	 */
	public void refreshCaption() {
		if (template.getCaptionSlots().size() <= 0) return;

		if (captionWrapped != true) {
			LayoutParams lp = getCaptionLayoutParams();
			updateViewLayoutParams(captionView, lp);
		}

		if (captionView != null) {
			captionView.setBackgroundDrawable(null);
		}

		ArrayList<PillowCaption> captions = pillowItem.getTexts();
		if (captions == null || captions.isEmpty()) {
			Logger.e(TAG, "refreshCaption--->captions==null!");
			return;
		}
		PillowCaption caption = captions.get(0);
		if (captionView instanceof MyTextView) {
			if (caption.isLocalEdited() || !TextUtils.isEmpty(caption.getContent())) {
				((MyTextView)captionView).setText(caption.getContent());
			} else {	// user has not entered any content yet
				// The caption has no content and was never edited locally, so the slot's imageUrl
				// string is shown as placeholder text.
				String text = template.getDefaultCaptionSlot().imageUrl;
				((MyTextView)captionView).setText(text);
			}

			((MyTextView)captionView).setSlot(template.getDefaultCaptionSlot());
			((MyTextView)captionView).setFont(caption.getFont());
			Typeface tf = FontCache.getInstance().loadTypeface(template.getDefaultCaptionSlot().fontUrl);
			captionView.setTypeface(tf);
			// A selected color option provides the font color. Otherwise the caption's own hex
			// color string is used.
			if (!TextUtils.isEmpty(pillowItem.getColor()) && template.hasColorOptions()) {
				captionView.setTextColor(pillowItem.getColorOption_FontColor(pillowItem.getColor()));
			} else {
				captionView.setTextColor(CommonUtils.colorWithHexString(caption.getColor()));
			}

			((MyTextView)captionView).setTextAlign(69632);
			captionView.setSingleLine(true);
			PillowCaptionFitter.FitResult fr = refreshCaptionContentAndFontSize(template.getDefaultCaptionSlot(), caption, captionView);
			// The fitter's size is in pixels and already scaled to this view's width.
			captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fr.fontSize);

			if (caption.isLocalEdited() && !fr.text.equalsIgnoreCase(caption.getContent())) {
				try {
					caption.setContent(fr.text);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			((MyTextView)captionView).setText(fr.text);
			((MyTextView)captionView).contentSizeToFit(fr.scale, caption.getFont(), false);
		}
	}

	/**
	 * Fits text against the slot at a stored base size rather than the on-screen size, then scales
	 * the font by viewWidth divided by base width. For example, a base of 500 with a view of 1000
	 * gives a factor of 2, so a fitted 24px font becomes 48px. With no stored base, the view size
	 * is used and the factor is 1. It returns null when any argument is null.
	 */
	protected PillowCaptionFitter.FitResult refreshCaptionContentAndFontSize(CaptionSlot slot, PillowCaption caption, TextView tv) {
		if (slot == null || caption == null || tv == null) {
			Logger.e(TAG, "refreshCaptionFontSize--->slot==null || caption==null || editText==null!");
			return null;
		}

		if (captionFitter == null) {
			captionFitter = new PillowCaptionFitter();
		}

		int baseWidth = SecurePrefs.instance().getInt("pillow_base_width", 0);
		int baseHeight = SecurePrefs.instance().getInt("pillow_base_height", 0);

		float factor;
		if (baseWidth == 0) {
			factor = 1.0f;
			baseWidth = viewWidth;
		} else {
			factor = (float)(viewWidth) / (float)baseWidth;
		}

		if (baseHeight == 0) {
			baseHeight = viewHeight;
		}

		captionFitter.slotKey = slot.content;
		// Takes the text currently in the view, which refreshCaption has just set, as the fitter's
		// input.
		captionFitter.textContent = (tv.getText() == null ? "" : tv.getText().toString());
		captionFitter.bounds = new RectF(0, 0, baseWidth*slot.width, baseHeight*slot.height);
		captionFitter.captionInfo = slot;
		captionFitter.caption = caption;
		// fitEnabled is set to false before run().
		captionFitter.fitEnabled = false;

		PillowCaptionFitter.FitResult fr = captionFitter.run();
		if (Float.compare(factor, 1.0f) != 0) {
			fr.fontSize = fr.fontSize*factor;
		}

		return fr;
	}

	/**
	 * Caption-only templates count as having a photo, which sends them down the real mask path of
	 * internalRefresh.
	 */
	public boolean isPhotoAdded() {
		if (pillowItem == null) return false;

		if (isPureCaptionTemplate() == true) return true;

		if (pillowItem.getPhotos() != null && pillowItem.getPhotos().size() > 0) return true;
		return false;
	}

	/**
	 * A null or empty photo-slot list marks a template as caption-only.
	 */
	public boolean isPureCaptionTemplate() {
		ArrayList<PhotoSlot> slots = template.getPhotoSlots();
		return (slots == null || slots.size() <= 0);
	}

	/**
	 *
	 * @param viewWidth		the width of this pillow view on the screen
	 * @param viewHeight	the height of this pillow view on the screen
	 * @param pillowId		pillow identifier
	 */
	public void refreshAfterScreenRotate(int viewWidth, int viewHeight, String pillowId) {
		// Applies the new size to this view's own layout params before the template reload, so
		// every slot calculation in the refresh uses the rotated dimensions.
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;

		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(this.viewWidth, this.viewHeight);
		} else {
			lp.width = this.viewWidth;
			lp.height = this.viewHeight;
		}

		setLayoutParams(lp);

		refreshTemplate(pillowId);
	}

	/**
	 * NonViewAware decodes to the requested size with CROP scaling and touches no view. An empty
	 * URL is logged and no listener method is called.
	 */
	protected void doLoadImage(String urlString, ImageSize ims, DisplayImageOptions dio, ImageLoadingListener lis) {
		if (TextUtils.isEmpty(urlString)) {
			Logger.e(TAG, "doLoadImage--->uri==null!");
			return;
		}

		NonViewAware ia = new NonViewAware(ims, ViewScaleType.CROP);
		ImageLoader.getInstance().displayImage(urlString, ia, dio, lis);
	}

	/**
	 * Only affects views that exist, so call it after a refresh has built the caption views. In
	 * wrapped mode both the wrapper and the text view get the listener.
	 */
	public void addCaptionClickListener(OnClickListener l) {
		if (captionWrapped == true && captionWrapper != null) captionWrapper.setOnClickListener(l);
		if (captionView != null) captionView.setOnClickListener(l);
	}

	/**
	 * Has no effect until the photo view has been created by a completed mask load.
	 */
	public void addPhotoClickListener(OnClickListener l) {
		if (photoView != null) photoView.setOnClickListener(l);
	}

	public void addPhotoClickListener(ImageTouchView.OnImageClickListener l) {
		if (photoView != null) photoView.setImageOnClickListener(l);
	}

	/**
	 * The loading overlay is inflated once at full view size and re-laid-out on later calls. It is
	 * brought to front only when shown.
	 */
	public void showProgress(boolean show) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				viewWidth,
				viewHeight);
		lp.gravity = Gravity.CENTER;
		if (progressView == null) {
			progressView = (FrameLayout) LayoutInflater.from(context).inflate(AppResources.Layout2.view_holidaycard_loading, null);
			addView(progressView, lp);
		} else {
			updateViewLayoutParams(progressView, lp);
		}

		if (progressView != null) {
			progressView.setVisibility(show ? VISIBLE : GONE);
			if (show) progressView.bringToFront();
		}
	}

	/**
	 * For example, an 800x600 view gives a scale of 400/800 = 0.5 and a 400x300 bitmap. A view
	 * with no measured height is measured and laid out first. RGB_565 keeps no alpha, so
	 * transparent areas come out black.
	 */
	public Bitmap getCachedBmpOfView() {
		// Take a scaled-down snapshot, at most 400px on the longer side
		int w = viewWidth;
		int h = viewHeight;
		if (getMeasuredHeight() <= 0) {
			measure(viewWidth, viewHeight);
			layout(0, 0, viewWidth, viewHeight);
		} else {
			w = getLayoutParams().width;
			h = getLayoutParams().height;
		}
		float scale = 1.0f;
		if (w > 400 || h > 400) {
			float bigW = (float)(w > h ? w : h);
			scale = 400.0f / bigW;
		}
		int realW = (int)(w * scale);
		int realH = (int)(h * scale);

		Bitmap bmp = Bitmap.createBitmap(realW, realH, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(bmp);
		c.scale(scale, scale);
		draw(c);

		return bmp;
	}

	/**
	 * Returns true when the image has too few pixels for the print size. Dropbox photos, local
	 * HEIC or HEIF files, an empty key, unknown image sizes and any exception all return false.
	 */
	protected boolean getWarningMessagePhoto(String keyPhoto, MDCartItem cartItem, MDImageMeta editInfo) {
		try {
			if (cartItem.getSelectedPhoto().source == Source.Dropbox) {
				return false;
			} else if (cartItem.getSelectedPhoto().source == Source.Local && !TextUtils.isEmpty(cartItem.getUri())) {
				String uri = cartItem.getUri().toLowerCase();
				if (uri.endsWith("heic") || uri.endsWith("heif")) {
					return false;
				}
			}
			if (keyPhoto.isEmpty()) {
				return false;
			}
			// The given edit meta wins. Otherwise the cart item's preferred edit for this size key
			// is used. Rotation above 0.01 degrees and the zoom factor affect the threshold.
			MDImageMeta editInfo_ = (editInfo != null) ? editInfo : cartItem.getPreferedEditInfo(keyPhoto);
			boolean isRotate = false;
			float defaultZoom = 1.f;
			if (editInfo_ != null) {
				if (Math.abs(editInfo_.rotate - 0.f) < 0.01f)
					isRotate = false;
				else
					isRotate = true;
				defaultZoom = editInfo_.zoom;
			}

			int imageWidth = cartItem.getImageWidth();
			int imageHeight = cartItem.getImageHeight();

			if (imageWidth == 0 || imageHeight == 0) return false;
			if (imageWidth < 1 || imageHeight < 1) return false;

			int minImageHW = Math.min(imageWidth, imageHeight);
			int maxImageHW = Math.max(imageWidth, imageHeight);

			String sizeString = keyPhoto;
			// A key such as "name_4.0x4.0" keeps only the text after the first underscore. The
			// part before "x" is the width in print units and the part after it is the height.
			if (keyPhoto.contains("_")) sizeString = keyPhoto.substring(keyPhoto.indexOf("_") + 1);

			double width = Double.valueOf(sizeString.substring(0, sizeString.indexOf("x")));
			double height = Double.valueOf(sizeString.substring(sizeString.indexOf("x")+1, sizeString.length()));
			// The required pixels are 120 per print unit times the zoom. For example, 4.0 units at
			// zoom 1 needs 480px, so a 400x300 photo that is neither square nor rotated warns
			// because 300 < 480.
			int minPrintW = (int)(120 * width * defaultZoom);
			int minPrintH = (int)(120 * height * defaultZoom);

			boolean isWarning = false;
			// A square image at zoom 1 is checked against the width only. A rotated image compares
			// its short side with the height. Otherwise the short side must cover the width and
			// the long side the height.
			if (cartItem.getImageWidth() == cartItem.getImageHeight() && Math.abs(defaultZoom - 1) < 0.01){
				isWarning = minImageHW < minPrintW;
			} else if (isRotate) {
				isWarning = (minImageHW < minPrintH);
			} else {
				isWarning = (minImageHW < minPrintW) || (maxImageHW < minPrintH);
			}

			return isWarning;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	protected boolean isCaptionEdited() {
		return false;
	}

	public interface PhotoChangedListener {
		void imageChanged(View view);
	}

	/**
	 * Must run after photoView is created. After each gesture change it saves the helper's
	 * relative meta into the default photo, re-runs the low-resolution check with that meta, then
	 * notifies photoChangedListener.
	 */
	public void initPhotoViewListener() {
		photoView.setImageChangeListener(new ImageTouchView.OnImageChangeListener() {
			@Override
			public void imageChanged(View view) {
				MDPhotoEditHelper maskHelper = photoView.getMaskHelper();

				if (maskHelper != null) {
					MDImageMeta mdImageMeta = maskHelper.getRelativeMeta();
					ArrayList<PillowPhoto> photos = pillowItem.getPhotos();
					if (photos != null && photos.size() > 0) {
						MDCartItem mdci = pillowItem.getCartItem(0);
						maskHelper.initFaceInfo(mdci);
						if (mdci != null) {
							pillowItem.getDefaultPhoto().setEditInfo(mdImageMeta);
						}
					}


					try {
						float width = Float.parseFloat(MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0).getSizeWidth())/2;
						float height = Float.parseFloat(MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0).getSizeHeight())/2;
						String keyPhoto = width*template.getPhotoSlots().get(0).width + "x" + height*template.getPhotoSlots().get(0).height;
						final boolean isWarningInfo = getWarningMessagePhoto(keyPhoto, PillowView.this.getPillowItem().getCartItem(0), maskHelper.getRelativeMeta());
						showWarnning(isWarningInfo);
					} catch (NumberFormatException nfe) {
						showWarnning(false);
						nfe.printStackTrace();
					}
					if (photoChangedListener!=null){
						photoChangedListener.imageChanged(view);
					}

				}

			}
		});
	}

	public interface PhotoLoadingCallback {
		void onPhotoLoadingStarted(PillowView plv);
		void onPhotoLoadingComplete(PillowView plv);
		void onPhotoLoadingFailed(PillowView plv);
	}

	/**
	 * Pins this view at viewWidth x viewHeight whatever the mask bitmap's size, creating params
	 * when none are set yet.
	 */
	protected void refreshPillowViewSize(Bitmap bmp) {
		// keep this view at viewWidth x viewHeight after the mask has loaded
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(viewWidth, viewHeight);
		} else {
			lp.width = viewWidth;
			lp.height = viewHeight;
		}

		setLayoutParams(lp);
	}

	public PillowLayoutTemplate getTemplate() {
		return template;
	}

	/**
	 * Uses INVISIBLE rather than GONE so the children keep their layout space while a new mask URL
	 * loads. The next load callbacks make them visible again.
	 */
	protected void hideView() {
		// hide all children if uri changed
		if (photoView != null) {
			photoView.setImageBitmap(null);
			photoView.setVisibility(INVISIBLE);
		}

		if (addImageView != null) addImageView.setVisibility(INVISIBLE);
		if (captionWrapper != null) captionWrapper.setVisibility(INVISIBLE);
		if (captionView != null) captionView.setVisibility(INVISIBLE);
		if (warningView != null) warningView.setVisibility(INVISIBLE);
	}
}
