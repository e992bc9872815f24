/*
 * A FrameLayout that draws one WDPage and keeps its child views in maps keyed by slot id:
 * captionViews for captions, lineViews for lines and textWrapViews for text-wrap boxes.
 * refreshLine and refreshTextWrap turn fractional slot coordinates into pixels by multiplying them
 * by pageWidth and pageHeight. On the first call for an id they create and add a view, and on
 * later calls they only lay it out again. The two static color helpers sample the loaded bitmap
 * under each caption or raster element, write a contrasting color into the page model and then
 * call refresh on the view. The sampling works only after the photo views hold bitmaps; without a
 * bitmap it returns null, and the default or existing color is kept.
 */
package com.zalrolix.wrenda.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.image.ColorUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LineSlot;
import com.zalrolix.wrenda.mode.PhotoElement;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.PhotoSlotBase;
import com.zalrolix.wrenda.mode.RasterArea;
import com.zalrolix.wrenda.mode.TextWrapSlot;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Registered as the touch, gesture and selection callback type of ImageTouchView.
 */
public class WDPageView extends FrameLayout implements
		ImageTouchView.TouchCallback,
		ImageTouchView.GestureCallback,
		ImageTouchView.SelectionCallback {

	protected static final String TAG = WDPageView.class.getSimpleName();

	protected DisplayOptions displayOptions;
	/**
	 * Page size in pixels; every fractional slot coordinate in this class is multiplied by one of
	 * these two values.
	 */
	protected int pageWidth;
	protected int pageHeight;
	protected WDPage page;
	protected WindowManager windowManager;
	protected ImageView badgeView;

	protected WDSlotBorderView slotBorderView;

	protected boolean touchEnabled = true;
	protected boolean editing = false;

	/**
	 * Caption id to its TextView; checkCoverCaptionPosition finds the bottom caption view here.
	 */
	protected HashMap<String, TextView> captionViews = new HashMap<String, TextView>();
	protected TextView titleView = null;

	/**
	 * LineSlot id to its view, so refreshLine relays out an existing line instead of adding a
	 * second one.
	 */
	protected HashMap<String, ImageView> lineViews = new HashMap<String, ImageView>();

	/**
	 * TextWrapSlot id to its view, used by refreshTextWrap in the same create-once-then-relayout
	 * way.
	 */
	protected HashMap<String, ImageView> textWrapViews = new HashMap<String, ImageView>();

	protected HashMap<String, TextView> captionViews2 = new HashMap<String, TextView>();
	protected HashMap<String, LinearLayout> captionLayouts = new HashMap<String, LinearLayout>();
	/**
	 * Only when this is true does clearAllCaptionViews also empty captionLayouts.
	 */
	protected boolean captionLayoutsEnabled = false;

	/**
	 * Five dp in pixels, taken from the last app instance when the view is constructed;
	 * checkCoverCaptionPosition widens the bottom caption box by this on each side.
	 */
	public float captionPadding = CommonUtils.dipToPixels(
			PurpleRainApp.getLastInstance(), 5);

	/**
	 * Set by setSyncPageView; a later call replaces it and passing null clears it.
	 */
	private WDPageView otherPageView = null;

	/**
	 * Recolors every caption that sits on a photo. In an overlap layout every caption gets the
	 * color sampled from the first photo under the first caption slot, or the default. Otherwise
	 * only captions flagged as overlapping a photo change. A JSONException on one caption is
	 * printed and the loop goes on; any other exception is printed and also skips the refresh.
	 */
	public static void getProperCaptionColorForCover(
			final WDPageView pageView, WDPage wrendaPage) {
		if (wrendaPage == null) {
			return;
		}

		final LayoutTemplate templel = wrendaPage.getLayoutTemplate();
		try {

			// 找到所有caption在的位置
			ArrayList<PhotoSlotBase> captionList = templel
					.getLayoutTemplateCaptionSlots(wrendaPage.getLayout());
			// With no caption slots the page keeps its colors and no refresh happens.
			if (captionList == null || captionList.size() <= 0) {
				return;
			}

			// 查看是否是单个photo封面，文字可以通过照片的颜色，推算出来文字颜色
			String singleCoverOverlapColor = null;

			// An overlap layout samples only once: first photo slot against first caption slot.
			if (templel.isLayoutOverlap()) {
				List<PhotoSlot> wdPhotoParamsList = wrendaPage
						.getPhotoSlotList();
				if (wdPhotoParamsList != null && wdPhotoParamsList.size() > 0) {
					ImageView coverPhotoImageView = pageView
							.getImageViewByPhotoSlot(wdPhotoParamsList.get(0));
					if (coverPhotoImageView != null) {
						Bitmap coverImageViewBitmap = AppUtils
								.getImageViewBitmap(coverPhotoImageView);
						if (coverImageViewBitmap != null) {
							singleCoverOverlapColor = findTextColorOnPhoto(
									wrendaPage, wdPhotoParamsList.get(0),
									captionList.get(0), coverImageViewBitmap);
						}
					}
				}
			}

			// 如果没有找到最佳颜色，那就用背景色取相应位置设计好的颜色
			String defaultCaptionColorStr = CommonUtils
					.hexStringForColor(Color.WHITE);
			// Designed caption colors are looked up by the hex string of the page background; the
			// first one replaces white as the fallback.
			int[] catptionColors = DeveloperPreferences
					.getCatptionColors(CommonUtils
							.hexStringForColor(wrendaPage.getBgColor()));
			if (catptionColors != null && catptionColors.length > 0) {
				defaultCaptionColorStr = CommonUtils
						.hexStringForColor(catptionColors[0]);
			}

			// photoSlotId to sampled hex color, so captions over the same photo reuse one sample;
			// only successful samples are stored, so a photo that gave none is sampled again for
			// its next caption.
			HashMap<String, String> pcPairsMap = new HashMap<String, String>();

			// 每个文字都找色
			for (PhotoSlotBase captionSlot : captionList) {
				WDCaption wrendaCaption = wrendaPage
						.getCaption(captionSlot.captionId);
				if (wrendaCaption != null) {

					try {
						if (templel.isLayoutOverlap()) {
							if (!TextUtils
									.isEmpty(singleCoverOverlapColor)) {
								wrendaCaption
										.setColor(singleCoverOverlapColor);
							} else {
								wrendaCaption
										.setColor(defaultCaptionColorStr);
							}
						} else {
							// 只找有重叠于照片的文字
							if (captionSlot.isOverlapOnPhoto()) {

								// 先看有没有给前面给photo找过色
								String photoSlotColor = pcPairsMap
										.get(captionSlot.photoSlotId);
								if (!TextUtils.isEmpty(photoSlotColor)) {
									wrendaCaption
											.setColor(pcPairsMap
													.get(captionSlot.photoSlotId));
								} else {
									// 没找过才开始新找
									ImageView coverPhotoImageView = pageView
											.getImageViewByPhotoSlot(
													wrendaPage.getPhotoSlot(captionSlot.photoSlotId));
									Bitmap coverImageViewBitmap = null;
									if (coverPhotoImageView != null) {
										coverImageViewBitmap = AppUtils
												.getImageViewBitmap(coverPhotoImageView);
									}

									// A null bitmap, meaning the photo view is not loaded, makes
									// this return null and the caption falls back to the default
									// color.
									String newPhotoSlotColorStr = findTextColorOnPhoto(
											wrendaPage,
											wrendaPage.getPhotoSlot(captionSlot.photoSlotId),
											captionSlot, coverImageViewBitmap);
									if (!TextUtils.isEmpty(newPhotoSlotColorStr)) {
										pcPairsMap.put(captionSlot.photoSlotId,
												newPhotoSlotColorStr);
										wrendaCaption
												.setColor(newPhotoSlotColorStr);
									} else {
										wrendaCaption
												.setColor(defaultCaptionColorStr);
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
			// Refresh once, after every caption color has been written.
			pageView.refresh();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a hex text color for the part of the bitmap under textSlot, or null when the slot,
	 * text area or bitmap is null or the area does not fit.
	 */
	private static String findTextColorOnPhoto(WDPage wrendaPage,
			PhotoSlot wDPhotoSlot, RasterArea textSlot, Bitmap coverImageViewBitmap) {

		if (wDPhotoSlot == null) {
			return null;
		}
		if (textSlot == null) {
			return null;
		}
		// the photo may not have been loaded yet
		if (coverImageViewBitmap == null) {
			return null;
		}

		// get text area on photo
		RectF textRectF = wrendaPage.findTextAreaOnPhoto(
				coverImageViewBitmap.getWidth(),
				coverImageViewBitmap.getHeight(), textSlot, wDPhotoSlot);
		// The area is in fractions of the bitmap: on a 1000x800 bitmap, (0.1, 0.5, 0.6, 0.75)
		// becomes Rect(100, 400, 600, 600).
		if (textRectF != null) {
			Rect textRect = new Rect(CommonUtils.mathRound2Int(coverImageViewBitmap
					.getWidth() * textRectF.left), CommonUtils.mathRound2Int(coverImageViewBitmap
					.getHeight() * textRectF.top), CommonUtils.mathRound2Int(coverImageViewBitmap
					.getWidth() * textRectF.right), CommonUtils.mathRound2Int(coverImageViewBitmap
					.getHeight() * textRectF.bottom));

			// textSlot可能超出photoSlot的范围，用如下语句来保证不出bitmap的X，Y错误
			if (textRect.bottom <= coverImageViewBitmap.getHeight()
					&& textRect.right <= coverImageViewBitmap.getWidth()) {
				// The int color from ColorUtils is turned into a hex string so it can be stored on
				// captions and compared with TextUtils.isEmpty.
				return CommonUtils.hexStringForColor(ColorUtils
						.getTextColorOnImage(coverImageViewBitmap, textRect));
			}
		}
		return null;
	}

	/**
	 * Sets raster element colors to match the photo under them. In an overlapping layout nothing
	 * changes unless a color could be sampled from the first photo. A non-overlap layout samples
	 * each element that overlaps a photo on its own.
	 */
	public static void getProperRasterColorForCoverPage(final WDPageView pageView,
			WDPage wrendaPage) {
		if (wrendaPage == null) {
			return;
		}

		LayoutTemplate templel = wrendaPage.getLayoutTemplate();
		List<PhotoElement> elementList = templel
				.getRasterElementWithLayoutMode(wrendaPage.getLayout());
		if (elementList == null || elementList.size() <= 0) {
			return;
		}

		String coverPhotoOverlapColor = null;
		List<PhotoSlot> wdPhotoParamsList = wrendaPage.getPhotoSlotList();
		if (templel.isLayoutOverlap() && wdPhotoParamsList != null
				&& wdPhotoParamsList.size() > 0) {
			// 重叠，只找第一照片
			ImageView coverPhotoImageView = pageView
					.getImageViewByPhotoSlot(wdPhotoParamsList.get(0));
			if (coverPhotoImageView != null) {
				Bitmap coverImageViewBitmap = AppUtils
						.getImageViewBitmap(coverPhotoImageView);
				if (coverImageViewBitmap != null) {
					coverPhotoOverlapColor = findTextColorOnPhoto(wrendaPage,
							(PhotoSlot) (wdPhotoParamsList.get(0)),
							(RasterArea) (elementList.get(0)), coverImageViewBitmap);
				}
			}
		}

		// An overlap layout with no sample returns here, so neither raster elements nor captions
		// change and no refresh happens.
		if (templel.isLayoutOverlap() && TextUtils.isEmpty(coverPhotoOverlapColor)) {
			return;
		}

		// 每个element都找色
		for (int i = 0; i < elementList.size(); i++) {
			final PhotoElement element = elementList.get(i);

			// In an overlap layout every element gets the same color, sampled once above.
			if (templel.isLayoutOverlap()) {
				wrendaPage.setOverlappedRasterColor(
						element.id,
						CommonUtils.colorWithHexString(coverPhotoOverlapColor));
			} else {
				if (element.isOverlapOnPhoto()) {
					// 查它的显示颜色
					PhotoSlot elementPhotoSlot = wrendaPage.getPhotoSlot(element.photoSlotId);
					ImageView coverPhotoImageView = pageView
							.getImageViewByPhotoSlot(elementPhotoSlot);
					if (coverPhotoImageView != null) {
						Bitmap coverImageViewBitmap = AppUtils
								.getImageViewBitmap(coverPhotoImageView);

						// The bitmap may still be null here; findTextColorOnPhoto then returns
						// null and this element keeps its color.
						String photoElementColor = findTextColorOnPhoto(wrendaPage,
								elementPhotoSlot, element,
								coverImageViewBitmap);
						if (!TextUtils.isEmpty(photoElementColor)) {
							wrendaPage.setOverlappedRasterColor(
									element.id,
									CommonUtils.colorWithHexString(photoElementColor));
						}
					}
				}
			}
		}

		// 处理限制textSlot设置
		try {
			// After the elements, an overlap layout also sets every caption to the same sampled
			// color, overwriting any color set earlier by getProperCaptionColorForCover.
			if (templel.isLayoutOverlap() && !TextUtils.isEmpty(coverPhotoOverlapColor)) {
				List<WDCaption> layoutCaptions = wrendaPage.getAllCaptions();
				if (layoutCaptions != null) {
					for (int i = 0; i < layoutCaptions.size(); i++) {
						layoutCaptions.get(i).setColor(coverPhotoOverlapColor);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Refresh only when the page reports that a raster color was stored.
		if (wrendaPage.hasOverlappedRasterColor()) {
			pageView.refresh();
		}
	}

	/**
	 * Positions the text-wrap box by fractions of the page: with pageWidth 1000, x 0.05 and width
	 * 0.3 give leftMargin 50 and width 300, rounded rather than truncated. The background color is
	 * applied only when the view is first created.
	 */
	protected void refreshTextWrap(TextWrapSlot textWrap) {
		if (textWrap == null) {
			Logger.e(TAG, "refreshTextWrap: textWrapSlot == null");
			return;
		}

		ImageView textWrapView = textWrapViews.get(textWrap.id);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				CommonUtils.mathRound2Int(pageWidth * textWrap.width),
				CommonUtils.mathRound2Int(pageHeight * textWrap.height));
		params.leftMargin = CommonUtils.mathRound2Int(pageWidth * textWrap.x);
		params.topMargin = CommonUtils.mathRound2Int(pageHeight * textWrap.y);
		if (textWrapView != null) {
			updateViewLayout(textWrapView, params);
		} else {
			textWrapView = new ImageView(getContext());
			textWrapView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			textWrapView
					.setBackgroundResource(com.zalrolix.wrendait.R.drawable.social_border_rectangle);
			// set bg color
			GradientDrawable bg = (GradientDrawable) textWrapView
					.getBackground();
			if (bg != null) {
				// -1 as an ARGB int is opaque white, used when the slot has no bgColor; a bgColor
				// that Color.parseColor cannot read throws.
				bg.setColor(textWrap.bgColor == null ? -1 : Color
						.parseColor(textWrap.bgColor));
			}
			addView(textWrapView, params);
			textWrapViews.put(textWrap.id, textWrapView);
		}
	}

	/**
	 * The line is one dp high and as wide as the horizontal span: with pageWidth 1080, startX 0.25
	 * and endX 0.75 give width 540, truncated by the int cast. Its color is set only on creation.
	 */
	protected void refreshLine(LineSlot lineSlot) {
		if (lineSlot == null) {
			Logger.e(TAG, "refreshLine--->lineSlot==null!");
			return;
		}

		ImageView lineView = lineViews.get(lineSlot.id);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				(int) (pageWidth * Math.abs(lineSlot.endX - lineSlot.startX)),
				CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),
						1));
		params.leftMargin = (int) (pageWidth * lineSlot.startX);
		params.topMargin = (int) (pageHeight * lineSlot.startY);
		if (lineView != null) {
			updateViewLayout(lineView, params);
			// Raises an existing line above views added after it.
			lineView.bringToFront();
		} else {
			lineView = new ImageView(getContext());
			lineView.setScaleType(ImageView.ScaleType.FIT_XY);
			lineView.setBackgroundColor(Color.parseColor(lineSlot.color));
			addView(lineView, params);
			lineViews.put(lineSlot.id, lineView);
		}
		// Lines are hidden when the page has no photos; page must already be set when this runs.
		if (page.getAllPhotos() == null || page.getAllPhotos().isEmpty()) {
			lineView.setVisibility(View.GONE);
		} else {
			lineView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only empties the lookup maps; no view is removed from the layout here.
	 */
	public void clearAllCaptionViews() {
		if (captionViews != null) {

			captionViews.clear();

			if (captionLayoutsEnabled) {
				captionLayouts.clear();
			}
		}
	}

	protected boolean isLandScape() {
		if (windowManager != null) {
			// A square display counts as portrait; with no WindowManager the answer is also false.
			return windowManager.getDefaultDisplay().getWidth() > windowManager
					.getDefaultDisplay().getHeight();
		} else {
			return false;
		}
	}

	/**
	 * 解决表情 撑开textview 上移的问题
	 * */
	protected void checkCoverCaptionPosition() {
		LayoutTemplate layout = page.getLayoutTemplate();
		ArrayList<PhotoSlotBase> captionSlotList = layout
				.getLayoutTemplateCaptionSlots(page.getLayout());
		if (captionSlotList == null || captionSlotList.size() <= 0) {
			return;
		}

		// 找到所有caption在的位置
		boolean needFixCaption = false;
		// Both slots are dereferenced below; a missing slot or caption throws inside the try,
		// which leaves needFixCaption false.
		PhotoSlotBase topCaptionParams = layout.getTopCaption(page
				.getLayout());
		PhotoSlotBase bottomCaptionParams = layout
				.getBottomCaption(page.getLayout());

		try {
			WDCaption topCaption = page.getCaption(topCaptionParams.captionId);
			WDCaption bottomCaption = page
					.getCaption(bottomCaptionParams.captionId);

			String topContent = topCaption.getContent();
			String bottomContent = bottomCaption.getContent();
			// The fix applies only when the top caption is non-empty and an emoji string and the
			// bottom caption also has text.
			if (!TextUtils.isEmpty(topContent) && CommonUtils.isEmojiString(topContent)
					&& !TextUtils.isEmpty(bottomContent)) {
				needFixCaption = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (needFixCaption) {
			// 把caption稍微向上提一下
			TextView bottomCaptionView = captionViews
					.get(bottomCaptionParams.captionId);
			// With leftMargin 100, topMargin 900, captionPadding 15 and pageHeight 1600, the box
			// becomes left 85, top 905 (900 - 15 + 20) and 30 pixels wider and taller.
			FrameLayout.LayoutParams params = getLayoutParamsBySlot(bottomCaptionParams);
			params.leftMargin = (int) (params.leftMargin - captionPadding);
			params.topMargin = (int) (params.topMargin - captionPadding + pageHeight * 0.0125f);
			params.width = (int) (params.width + captionPadding * 2);
			params.height = (int) (params.height + captionPadding * 2);
			if (bottomCaptionView != null) {
				this.updateViewLayout(bottomCaptionView, params);
			}
		}

	}

	/**
	 * True for a front or rear cover; false when no page is set.
	 */
	private boolean isCoverPage() {
		if (page != null) {
			if (page.isCoverFront()) {
				return true;
			}

			if (page.isCoverRear()) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Decode size for photos: 400x400, or 250x250 in multi-preview mode when the page has three or
	 * more photo slots.
	 */
	private ImageSize getProperImageSize() {
		ImageSize imageSize = new ImageSize(400, 400);

		if (displayOptions != null) {
			// This check reads page, so page must be set once multi-preview options are in place.
			if (displayOptions.isMultiPreviewMode() && page.getPhotoSlotList() != null
					&& page.getPhotoSlotList().size() >= 3) {
				imageSize = new ImageSize(250, 250);
			}
		}

		return imageSize;
	}

	/**
	 * Has an empty body; calling it has no effect.
	 */
	@SuppressWarnings("unused")
	@Deprecated
	protected void setPhotoScaleOption(PageEditHelper photoEditHelper) {
	}

	private boolean isSquarePage() {
		if (page != null) {
			return page.isSquare();
		}
		return false;
	}

	/**
	 * Copies fit_init from the photo's edit info into the helper. A null slot or helper is logged
	 * and ignored, and a null photo or edit info leaves the helper as it was.
	 */
	public void updatePhotoEditHelperFitInit(PhotoSlot wDPhotoSlot,
			WDPhoto wDPhoto, PageEditHelper photoEdit) {
		if (wDPhotoSlot == null) {
			Logger.e(TAG,
					"setWDPhotoFitInit--->photoSlot==null!");
			return;
		}

		if (photoEdit == null) {
			Logger.e(TAG,
					"setWDPhotoFitInit--->photoEditHelper==null!");
			return;
		}

		if (wDPhoto != null && wDPhoto.getEditInfo() != null) {
			photoEdit.setFitInit(wDPhoto.getEditInfo().fit_init);
		}
	}

	public void setSyncPageView(WDPageView next) {
		this.otherPageView = next;
	}

	/**
	 * True when a caption, or a photo or caption, has been added; false when no page is set.
	 */
	public boolean hasEdit() {
		if (page == null) {
			return false;
		}
		return page.hasCaptionAdded()
				|| page.hasPhotoOrCaptionAdded();
	}

	/**
	 * Display flags for a page view; by default foil and foreground are shown and every other flag
	 * is off.
	 */
	public static class DisplayOptions {
		private boolean needShowFoil = true;
		private boolean multiPreviewMode = false;
		private boolean needShowWarnBtn = false;
		private boolean needShowAdd = false;
		private boolean needGrayPhotoSlotBg = false;
		private boolean spineView = false;
		private boolean needShowForeground = true;
		private boolean needShowBorder = false;

		public boolean isNeedShowFoil() {
			return needShowFoil;
		}

		public boolean isMultiPreviewMode() {
			return multiPreviewMode;
		}

		public void setMultiPreviewMode(boolean multiPreviewMode) {
			this.multiPreviewMode = multiPreviewMode;
		}

		public boolean isNeedShowWarnBtn() {
			return needShowWarnBtn;
		}

		public boolean isNeedShowAdd() {
			return needShowAdd;
		}

		public void setNeedShowAdd(boolean needShowAdd) {
			this.needShowAdd = needShowAdd;
		}

		public boolean isNeedGrayPhotoSlotBg() {
			return needGrayPhotoSlotBg;
		}

		public boolean isSpineView() {
			return spineView;
		}

		public void setSpineView(boolean spineView) {
			this.spineView = spineView;
		}

		public void setNeedShowForeground(boolean needShowForeground) {
			this.needShowForeground = needShowForeground;
		}

	}

	/**
	 * Single callback for a failed load.
	 */
	interface LoadFailedListener {
		void onLoadFailed();
	}

	/**
	 * Per-slot callbacks for start, failure and completion of an image load, plus one callback for
	 * the page as a whole.
	 */
	public interface ImageLoadingListener {
		void onImageLoadingStarted(WDPageView pageView, PhotoSlot photoSlot);

		void onImageLoadingFailed(WDPageView pageView, PhotoSlot photoSlot);

		void onImageLoadingComplete(final Bitmap loadedImage, WDPageView pageView,
				PhotoSlot photoSlot);

		void onPageLoadingComplete(WDPageView pageView);
	}

	/**
	 * Identifies a slot by name, size, tag and index.
	 */
	private static class SlotKey {
		String name = null;
		SizeF size = new SizeF(0, 0);
		private String tag;
		private int index;

		public SlotKey(String name, SizeF size, String tag, int index) {
			this.name = name;
			this.size = size;
			this.tag = tag;
			this.index = index;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}

			if (!(obj instanceof SlotKey)) {
				return false;
			}

			SlotKey oldSlotKey = (SlotKey) obj;

			if (oldSlotKey.size == null) {
				return false;
			}

			if (this.size == null) {
				return false;
			}

			// Two keys match only when name, width, height, tag and index are all equal; a null
			// tag matches only a null tag, and a null size on either side never matches.
			return oldSlotKey.name.equals(this.name)
					&& oldSlotKey.size.width == this.size.width
					&& oldSlotKey.size.height == this.size.height
					&& TextUtils.equals(oldSlotKey.tag, tag)
					&& oldSlotKey.index == index;
		}
	}
}
