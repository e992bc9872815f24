/*
 * Shows one photo-book page as an Android FrameLayout and lets the user resize photo slots by
 * dragging their handles or swap photos between slots with an animation. Resizing works on
 * cachedPhotoSlots, a working copy of the page's slots. savePhotoSlotReal2Cache fills it,
 * doDynamicChangelayout reshapes it on each move, validSlotData removes overlaps, and
 * savePhotoSlotCache2Real writes it back to the page. A swap runs as one AnimatorSet, and its
 * listener ends in onSwapPhotoFinished, which restores visibility and removes the drag image. The
 * cache must be filled before dragging starts, because the resize code reads it by the same index
 * as the page's slot list.
 */
package com.zalrolix.wrenda.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageEventListener;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The page view is also the listener for its ImageTouchView children. The drag fields and the
 * neighbor-slot fields below are state shared between the touch handling and the resize and swap
 * code, so they must be set before those methods run.
 */
public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener, ImageTouchView.ImageTapListener, ImageTouchView.PhotoEditListener {
	protected static final String TAG = WDPageView.class.getSimpleName();

	protected WDPage page;
	protected PhotoBook photoBook;
	protected PageEventListener photoBookListener;

	protected int pageWidth;	// The width of the page, in pixels
	protected int pageHeight;	// The height of the page, in pixels
	protected DisplayOptions displayOptions;

	/**
	 * Bleed inset as fractions of the page size. Only left and top are read, and each is applied
	 * to both opposite edges when the drag is clamped.
	 */
	protected RectF bleedRect;

	/**
	 * Static, so every page view shares one value. It serves both as the smallest slot width or
	 * height in pixels and as part of the clamp inset. At the default of 0, a slot may shrink to
	 * nothing.
	 */
	protected static int dragMarginX = 0;
	protected static int dragMarginY = 0;
	/**
	 * Slot geometry here is stored as fractions of pageWidth and pageHeight, like the page's own
	 * slots. It is edited freely during a drag and reaches the page only through
	 * savePhotoSlotCache2Real.
	 */
	protected ArrayList<PhotoSlot> cachedPhotoSlots = new ArrayList<>();

	/**
	 * The view moved inside dragContainer during a drag and swap. Its layout is driven through
	 * dragFrameParams.
	 */
	protected ImageTouchView activeTouchView;
	protected FrameLayout dragContainer;
	protected FrameLayout.LayoutParams dragFrameParams;
	/**
	 * Touch-down position. Resize deltas are always measured from here, never from the previous
	 * move event.
	 */
	protected int downX;
	protected int downY;
	/**
	 * Offset that swapPhoto adds to the target slot's margins to place the drag image.
	 */
	protected int dragStartY;
	protected int dragStartX;
	/**
	 * This map and the maps below are keyed by slot name.
	 */
	protected HashMap<String, ImageView> slotImageViews = new HashMap<>();
	protected HashMap<String, ImageView> photoThumbs = new HashMap<>();
	protected HashMap<String, TextView> slotTextViews = new HashMap<>();
	protected TextView pageTextView = null;
	protected HashMap<String, ImageView> slotOverlayViews = new HashMap<>();
	protected HashMap<String, ImageView> slotBackgroundViews = new HashMap<>();
	protected HashMap<String, TextView> slotLabelViews = new HashMap<>();
	protected HashMap<String, RelativeLayout> slotContainers = new HashMap<>();
	protected HashMap<String, LinearLayout> slotButtonBars = new HashMap<>();
	protected HashMap<String, Boolean> slotLoadedFlags = new HashMap<>();
	ImageTouchView gestureImageView = null;
	/**
	 * The slots read as limits while resizing. A handle may not move so far that currentSlot,
	 * draggedItem, leftNeighborSlot, maxTopSlot or bottomNeighborSlot ends up smaller than the
	 * drag margin.
	 */
	PhotoSlot currentSlot = null;
	PhotoSlot leftNeighborSlot = null;
	PhotoSlot maxTopSlot = null;
	PhotoSlot draggedItem = null;
	PhotoSlot bottomNeighborSlot = null;
	/**
	 * Set by any resize. savePhotoSlotCache2Real reports it as the dirty state and then clears it.
	 */
	protected boolean editingMode = false;
	/**
	 * True only while the swap AnimatorSet is running. It blocks new swaps and delays
	 * onSwapPhotoFinished.
	 */
	protected boolean isSwapping = false;
	private WDPageView otherPageView = null;
	/**
	 * Subtracted from window y coordinates when the status bar is shown.
	 */
	protected int statusBarHeight;

	/**
	 * Rendering flags for a page view, each with the default shown.
	 */
	public static class DisplayOptions {
		private boolean needShowFoil = true;
		private boolean multiPreviewMode = false;
		private boolean needShowWarnBtn = false;
		private boolean needShowAdd = false;

		private boolean needGrayPhotoSlotBg = false;
		private boolean spineView = false;
		// Whether to show the foreground image.
		private boolean needShowForeground = true;

		private boolean needShowBorder=false;


		public boolean isNeedShowFoil() {
			return this.needShowFoil;
		}
		public boolean isMultiPreviewMode() {
			return this.multiPreviewMode;
		}
		public void setMultiPreviewMode(boolean bFlag) {
			this.multiPreviewMode = bFlag;
		}
		public boolean isNeedShowWarnBtn() {
			return  this.needShowWarnBtn;
		}

		public boolean isNeedShowAdd() {
			return needShowAdd;
		}
		public void setNeedShowAdd(boolean bNeedShowAdd) {
			this.needShowAdd = bNeedShowAdd;
		}

		public boolean isNeedGrayPhotoSlotBg() {
			return this.needGrayPhotoSlotBg;
		}

		public boolean isSpineView() {
			return spineView;
		}
		public void setSpineView(boolean spineView) {
			this.spineView = spineView;
		}
		public void setNeedShowForeground(boolean bFlag) {
			this.needShowForeground = bFlag;
		}
	}

	/**
	 * Resizes slots live from the pointer position (p_x, p_y). Each call rebuilds every affected
	 * slot's layout from the page's stored geometry plus the total delta since touch-down, then
	 * writes the result into the cache at the same index. Repeated calls therefore do not
	 * accumulate rounding. Slots without handles keep their cached values.
	 */
	protected synchronized void doDynamicChangelayout(int p_x, int p_y) {
		if (currentSlot==null) {
			Logger.e(TAG,"doDynamicChangelayout--->m_currentSlot==null!");
			return;
		}

		if (cachedPhotoSlots == null || cachedPhotoSlots.size() <= 0) {
			Logger.e(TAG,"doDynamicChangelayout--->m_photoSlotsCache==null!");
			return;
		}

		// These deltas may be reduced below when a limit is hit. Because they are not reset per
		// slot, a reduced value carries into every later slot in the loop.
		int delta_x = p_x - downX;
		int delta_y = p_y - downY;
		Logger.d(TAG,"doDynamicChangelayout--->new_x = " + delta_x + ", new_y = " + delta_y);

		ArrayList<PhotoSlot> m_photoSlots = page.getPhotoSlotList();
		int hasHandleOnRight = 0;
		int hasHandleOnBottom = 0;

		for (int i = 0; m_photoSlots != null && i < m_photoSlots.size(); i++) {
			PhotoSlot a_slot = m_photoSlots.get(i);
			if (a_slot.isHandleOnLeft || a_slot.isHandleOnRight) {
				hasHandleOnRight = 1;
			}
			if (a_slot.isHandleOnTop || a_slot.isHandleOnBottom) {
				hasHandleOnBottom = 1;
			}
		}

		Logger.d(TAG,"doDynamicChangelayout--->p_x = " + p_x + ", p_y = " + p_y);
		// In the enlarge layouts the pointer is kept at least dragMarginX + bleedRect.left *
		// pageWidth from either side. For example, with pageWidth 1000, left 0.02 and a margin of
		// 30, p_x is held within 50 to 950. The same rule applies vertically.
		if (page.getLayout() == WDPage.LayoutMode.ModeEnlarge || page.getLayout() == WDPage.LayoutMode.ModeEnlargeCP)
		{
			if (hasHandleOnRight != 0) {
				if (p_x < (int) (dragMarginX + bleedRect.left * pageWidth)) {
					Logger.e(TAG,"doDynamicChangelayout--->full bleed, move out of range < . p_x = " + p_x);
					p_x = (int) (dragMarginX + bleedRect.left * pageWidth);
				}
				if (p_x > (pageWidth - (int) (dragMarginX + bleedRect.left * pageWidth))) {
					Logger.e(TAG,"doDynamicChangelayout--->full bleed, move out of range > . p_x = " + p_x);
					p_x = pageWidth - (int) (dragMarginX + bleedRect.left * pageWidth);
				}
				// The delta is recomputed from the clamped pointer, so the clamp also limits the
				// resize.
				delta_x = p_x - downX;
			}
			if (hasHandleOnBottom != 0) {
				if (p_y < (int) (dragMarginY + bleedRect.top * pageHeight)) {
					Logger.e(TAG,"doDynamicChangelayout--->full bleed, move out of range < . p_y = " + p_y);
					p_y = (int) (dragMarginY + bleedRect.top * pageHeight);
				}
				if (p_y > (pageHeight - (int) (dragMarginY + bleedRect.top * pageHeight))) {
					Logger.e(TAG,"doDynamicChangelayout--->full bleed, move out of range > . p_y = " + p_y);
					p_y = pageHeight - (int) (dragMarginY + bleedRect.top * pageHeight);
				}
				delta_y = p_y - downY;
			}
		}

		for (int i = 0; i < m_photoSlots.size(); i++) {
			PhotoSlot a_slot = m_photoSlots.get(i);
			PhotoSlot c_slot = cachedPhotoSlots.get(i);

			ImageView imageView = getImageViewByPhotoSlot(a_slot);
			if (imageView == null) {
				Logger.e(TAG,"doDynamicChangelayout--->imageView = null! slot = " + a_slot.name);
				continue;
			}

			if (!a_slot.isHandleOnLeft && !a_slot.isHandleOnTop && !a_slot.isHandleOnRight && !a_slot.isHandleOnBottom) {
				Logger.d(TAG,"doDynamicChangelayout--->no need to move! slot = " + a_slot.name);
				continue;
			}

			// The start geometry comes from the page slot, not the cached one, converted from
			// fractions to rounded pixels.
			FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(CommonUtils.mathRound2Int(a_slot.width * pageWidth),CommonUtils.mathRound2Int(a_slot.height * pageHeight));
			pp.gravity = Gravity.LEFT | Gravity.TOP;
			pp.leftMargin = CommonUtils.mathRound2Int(a_slot.x * pageWidth);
			pp.topMargin = CommonUtils.mathRound2Int(a_slot.y * pageHeight);

			int miniW = dragMarginX;
			int miniH = dragMarginY;

			// Move the dragged handles, keeping each affected slot at least the drag margin in size
			if (a_slot.isHandleOnLeft) {	// Drag the left end of the image slot
				Logger.d(TAG,"doDynamicChangelayout--->isHandleOnLeft: name = " + a_slot.name);
				// A positive delta shrinks this slot, so it is capped to keep the width at least
				// miniW. For example, a width of 300 px with miniW 50 and delta 280 becomes delta
				// 250, giving a width of 50. When this slot is wider than draggedItem, the cap
				// also protects draggedItem. A negative delta grows this slot, so leftNeighborSlot
				// is protected instead.
				if (delta_x >= 0) {
					if (a_slot.width * pageWidth - Math.abs(delta_x) < miniW) {
						delta_x = (int) (a_slot.width * pageWidth - miniW);
					}

					if ((draggedItem!=null) && (a_slot.width > draggedItem.width) && (draggedItem.width * pageWidth - Math.abs(delta_x) < miniW)) {
						delta_x = (int) (draggedItem.width * pageWidth - miniW);
					}
				} else {
					if (leftNeighborSlot != null) {
						if (leftNeighborSlot.width * pageWidth - Math.abs(delta_x) < miniW) {
							delta_x = (int) (leftNeighborSlot.width * pageWidth - miniW) * -1;
						}
					}
				}
				pp.leftMargin += delta_x;		// Modify the image's left position
				pp.width -= delta_x;			// Modify the image's width
			}

			// Drag the right end of the image slot
			if (a_slot.isHandleOnRight) {
				Logger.d(TAG,"doDynamicChangelayout--->isHandleOnRight: name = " + a_slot.name);
				// A right handle grows this slot on a positive delta, limited by draggedItem's
				// width. A negative delta shrinks it, limited by its own width and, when it is
				// wider, by leftNeighborSlot. Only the width changes, because the left edge stays
				// put.
				if (delta_x >= 0) {
					if (draggedItem!=null) {
						if (draggedItem.width * pageWidth - Math.abs(delta_x) < miniW) {
							delta_x = (int) (draggedItem.width * pageWidth - miniW);
						}
					}
				} else {
					if (a_slot.width * pageWidth - Math.abs(delta_x) < miniW) {
						delta_x = (int) (a_slot.width * pageWidth - miniW) * -1;
					}
					if (leftNeighborSlot != null) {
						if ((a_slot.width > leftNeighborSlot.width) && (leftNeighborSlot.width * pageWidth - Math.abs(delta_x) < miniW)) {
							delta_x = (int) (leftNeighborSlot.width * pageWidth - miniW) * -1;
						}
					}
				}

				pp.width += delta_x;
			}
			// Drag the topside of the image slot
			if (a_slot.isHandleOnTop) {
				Logger.d(TAG,"doDynamicChangelayout--->isHandleOnTop: name = " + a_slot.name);
				// Same scheme as the left handle, vertically. Moving down shrinks this slot and,
				// when this slot is taller, bottomNeighborSlot is protected as well. Moving up is
				// limited by maxTopSlot.
				if (delta_y >= 0) {
					if (a_slot.height * pageHeight - Math.abs(delta_y) < miniH) {
						delta_y = (int) (a_slot.height * pageHeight - miniH);
					}
					if (bottomNeighborSlot != null) {
						if ((a_slot.height > bottomNeighborSlot.height) && (bottomNeighborSlot.height * pageHeight - Math.abs(delta_y) < miniH)) {
							delta_y = (int) (bottomNeighborSlot.height * pageHeight - miniH);
						}
					}
				} else {
					if (maxTopSlot != null) {
						if (maxTopSlot.height * pageHeight - Math.abs(delta_y) < miniH) {
							delta_y = (int) (maxTopSlot.height * pageHeight - miniH) * -1;
						}
					}
				}
				pp.topMargin += delta_y;	// Modify the top position
				pp.height -= delta_y;		// Modify the height
			}
			// Drag the bottom of the image slot
			if (a_slot.isHandleOnBottom) {
				Logger.d(TAG,"doDynamicChangelayout--->isHandleOnBottom: name = " + a_slot.name);
				// Moving down grows this slot and is limited by bottomNeighborSlot. Moving up
				// shrinks it and is limited by its own height and by maxTopSlot when this slot is
				// taller.
				if (delta_y >= 0) {
					if (bottomNeighborSlot != null) {
						if (bottomNeighborSlot.height * pageHeight - Math.abs(delta_y) < miniH) {
							delta_y = (int) (bottomNeighborSlot.height * pageHeight - miniH);
						}
					}
				} else {
					if (a_slot.height * pageHeight - Math.abs(delta_y) < miniH) {
						delta_y = (int) (a_slot.height * pageHeight - miniH) * -1;
					}

					if (maxTopSlot != null) {
						if ((a_slot.height > maxTopSlot.height) && (maxTopSlot.height * pageHeight - Math.abs(delta_y) < miniH)) {
							delta_y = (int) (maxTopSlot.height * pageHeight - miniH) * -1;
						}
					}
				}

				pp.height += delta_y;	// Modify the height
			}

			// Pixel results go back to fractions in the cache. For example, a leftMargin of 550 on
			// a 1000 px page becomes x 0.55.
			c_slot.x = (float) pp.leftMargin / (float) pageWidth;
			c_slot.y = (float) pp.topMargin / (float) pageHeight;
			c_slot.width = (float) pp.width / (float) pageWidth;
			c_slot.height = (float) pp.height / (float) pageHeight;

			invalidate();

			imageView.setLayoutParams(pp);
			editingMode = true;

			// The cast assumes every slot image view is an ImageTouchView.
			this.refreshImageTouchViewByCache((ImageTouchView) imageView, false);
		}
	}

	/**
	 * Removes overlaps between cached slots. Each pair is compared once, and only the earlier slot
	 * in the list is shrunk. If its bottom edge falls inside the later slot's vertical span, its
	 * height loses the overlap plus a gap of 0.01 * pageWidth. For example, with pageWidth 1000
	 * and pageHeight 800, a bottom at 420 against a top at 400 removes 30/800 = 0.0375. Width is
	 * treated the same way against left edges.
	 */
	protected synchronized void validSlotData() {
		for (int i = 0; i < cachedPhotoSlots.size(); i++) {
			PhotoSlot first = cachedPhotoSlots.get(i);
			RectF r1 = new RectF(first.x * pageWidth, first.y * pageHeight, first.x * pageWidth + first.width * pageWidth, first.y * pageHeight + first.height * pageHeight);
			for (int j = i + 1; j < cachedPhotoSlots.size(); j++) {
				PhotoSlot second = cachedPhotoSlots.get(j);
				RectF r2 = new RectF(second.x * pageWidth, second.y * pageHeight, second.x * pageWidth + second.width * pageWidth, second.y * pageHeight + second.height * pageHeight);

				if (RectF.intersects(r1, r2)) {
					if (r1.bottom > r2.top && r1.bottom < r2.bottom) {
						Logger.e(TAG,"validSlotData - vertical");
						first.height -= (r1.bottom - r2.top + 0.01f * pageWidth) / pageHeight;
					}
					if (r1.right > r2.left && r1.right < r2.right) {
						Logger.e(TAG,"validSlotData - horizontal");
						first.width -= (r1.right - r2.left + 0.01f * pageWidth) / pageWidth;
					}
				}
			}

			// width
			if (first.width < 0) {
				for (int j = 0; j < cachedPhotoSlots.size(); j++) {
					PhotoSlot second = cachedPhotoSlots.get(j);
					if (!first.name.equalsIgnoreCase(second.name) && Math.abs(first.y - second.y) <= 0.01f) {
						if (first.x < second.x) {
							float tempZ = second.x - 0.01f - first.x;
							if ((tempZ < first.width && first.width > 0) || first.width < 0) {
								first.width = tempZ;
							}
						}
					}
				}
			}

			// height
			if (first.height < 0) {
				for (int j = 0; j < cachedPhotoSlots.size(); j++) {
					PhotoSlot second = cachedPhotoSlots.get(j);
					if (!first.name.equalsIgnoreCase(second.name) && Math.abs(first.x - second.x) <= 0.01f) {
						if (first.y < second.y) {
							float tempA = second.y - 0.01f - first.y;
							if ((tempA < first.height && first.height > 0) || first.height < 0) {
								first.height = tempA;
							}
						}
					}
				}
			}
		}
	}

	// Copies the cached slot data back into the page
	public synchronized void savePhotoSlotCache2Real()
	{
		// The page receives a fresh PhotoSlot filled by copy, so later cache edits do not reach
		// it. The opposite layout mode is updated from the cached slot.
		for (int i = 0; i < cachedPhotoSlots.size(); i++) {
			PhotoSlot cachedSlot = cachedPhotoSlots.get(i);

			PhotoSlot realSlot = new PhotoSlot();
			realSlot.copy(cachedSlot);

			page.setPhotoSlot(cachedSlot.name,realSlot);

			page.updateOppositeLayoutModeSlotData(cachedSlot);
		}

		// Without a listener, editingMode stays set and is reported by a later save.
		if (photoBookListener!=null) {
			photoBookListener.setDirty(editingMode);
			editingMode = false;
		}
	}

	/**
	 * Replaces the cache with copies of the page's slots in page order. If the page has no slot
	 * list, the cache stays empty and doDynamicChangelayout returns early.
	 */
	protected void savePhotoSlotReal2Cache() {
		if (cachedPhotoSlots.size() > 0) {
			cachedPhotoSlots.clear();
		}

		ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();
		if (photoSlots == null) {
			Logger.e(TAG,"savePhotoSlotReal2Cache--->photoSlots == null");
		} else {
			for (PhotoSlot temp : photoSlots) {
				PhotoSlot slot = new PhotoSlot(temp);
				cachedPhotoSlots.add(slot);
			}
		}
	}

	// Shows or hides the low-resolution warning of each slot
	protected void showWarningBtn(boolean isShow) {
		// Goes through the cache, so only slots already cached get their thumb toggled. In a
		// social book, isShow is ignored and needShowLowResInSocialBook decides visibility.
		for (int i = 0; i < cachedPhotoSlots.size(); i++) {
			PhotoSlot slot = cachedPhotoSlots.get(i);
			ImageView mImageThumbView = photoThumbs.get(slot.name);
			if (mImageThumbView != null) {
				if (photoBook != null && photoBook.isSocialBook()) {
					mImageThumbView.setVisibility(needShowLowResInSocialBook() ? View.VISIBLE : View.GONE);
				} else {
					mImageThumbView.setVisibility(isShow ? View.VISIBLE : View.GONE);
				}
			}
		}
	}

	/**
	 * Exchanges the photos of two slot views with a 200 ms animation. A call with a null view or
	 * the same slot finishes at once without animating. The photos swap slot indices, and edit
	 * helpers are built for their new slots. The dragged image then flies to the target slot while
	 * a new view animates the other photo. Afterwards the photos are reassigned, the target view
	 * is hidden, and this page and its partner page are refreshed.
	 */
	protected void swapPhoto(final ImageTouchView from, final ImageTouchView to) {
		if (isSwapping) {
			Logger.e(TAG,"swapPhoto: isSwapping = true");
			return;
		}

		if (from == null) {
			onSwapPhotoFinished();
			Logger.e(TAG,"swapPhoto--->from==null!");
			return;
		}

		if (to == null) {
			onSwapPhotoFinished();
			Logger.e(TAG,"swapPhoto--->to==null!");
			return;
		}
		// The view tags must be slot names as Strings. The from view's slot is slotNameB and the
		// to view's slot is slotNameA.
		final String slotNameB = (String) from.getTag();
		final String slotNameA = (String) to.getTag();

		Logger.d(TAG, "swapPhoto--->" + slotNameB + " to " + slotNameA);

		if (slotNameB.equalsIgnoreCase(slotNameA)) {
			Logger.d(TAG, "swapPhoto--->same slot!");
			onSwapPhotoFinished();
			return;
		}

		final PageEditHelper aMaskHelper = from.getMaskHelper();
		final PageEditHelper bMaskHelper = to.getMaskHelper();

		final WDPhoto photoB = page.getPhoto(slotNameB);
		final WDPhoto photoA = page.getPhoto(slotNameA);

		if (photoB == null) // If the photo does not exist, remove the edit helper
		{
			to.removeMaskHelper();
		}
		if (photoA == null) {
			from.removeMaskHelper();
		}

		if (photoB == null) {
			Logger.e(TAG,"swapPhoto--->photo_from==null!");
		} else {
			// Each photo is re-indexed to the other slot before the views are updated.
			photoB.setSlotIndex(slotNameA);
		}

		if (photoA == null) {
			Logger.e(TAG,"swapPhoto--->photo_to==null!");
		} else {
			photoA.setSlotIndex(slotNameB);
		}

		Bitmap aFullRes = null;
		if (from.getDrawable() != null) {
			aFullRes = ((BitmapDrawable) from.getDrawable()).getBitmap();
		}
		// Despite its name, from_slot is the to view's slot. The dragged bitmap's edit helper is
		// built for its destination.
		PhotoSlot from_slot = getPhotoSlotBySlotName(slotNameA);
		final PageEditHelper aEditHelper = getSlotEditHelper(from_slot, activeTouchView, aFullRes);

		final ImageTouchView mImageTouchViewC = new ImageTouchView(getContext());
		mImageTouchViewC.setSlotName(slotNameA);
		mImageTouchViewC.setPhotoEditListener(this);

		Bitmap toBitmap = null;
		if (to.getDrawable() != null) {
			toBitmap = ((BitmapDrawable) to.getDrawable()).getBitmap();
		}
		final PhotoSlot to_slot = getPhotoSlotBySlotName(slotNameB);
		final PageEditHelper bEditHelper = getSlotEditHelper(to_slot,mImageTouchViewC,toBitmap);

		final List<Animator> animatorList = new ArrayList<Animator>();
		// aParams holds the from slot's layout and bParams holds the to slot's layout.
		FrameLayout.LayoutParams aParams = getLayoutParamsBySlot(getPhotoSlotBySlotName(slotNameB));
		FrameLayout.LayoutParams bParams = getLayoutParamsBySlot(getPhotoSlotBySlotName(slotNameA));

		if (dragContainer != null) {
			animatorList.add(createSecondDragViewAnimation(to, mImageTouchViewC, aParams, bParams, bMaskHelper, bEditHelper));
			dragContainer.bringChildToFront(activeTouchView);
		}

		// The drag image target in window coordinates is the to slot's margins plus the drag start
		// offset, minus the status bar when it is shown. For example, with dragStartY 200, a
		// status bar of 60 and topMargin 100, y is 240.
		WindowManager.LayoutParams dragImageParams = new WindowManager.LayoutParams();
		dragImageParams.format = PixelFormat.TRANSLUCENT;
		dragImageParams.gravity = Gravity.LEFT| Gravity.TOP;
		dragImageParams.x = dragStartX + bParams.leftMargin;
		dragImageParams.y = dragStartY - (CommonUtils.isStatusBarShown(getContext())?statusBarHeight:0) + bParams.topMargin;
		dragImageParams.width = bParams.width;
		dragImageParams.height = bParams.height;

		AnimatorSet dragImageSet = createDragimageAnimations(dragImageParams);
		animatorList.add(dragImageSet);

		// With a mask helper, the dragged view switches to matrix scaling and animates from its
		// old crop to the crop of the new slot. Without one, it falls back to CENTER_INSIDE.
		if (aMaskHelper != null) {
			activeTouchView.setScaleType(ImageView.ScaleType.MATRIX);
			activeTouchView.setInitialMaskHelper(aMaskHelper);
			Animator animatorA2B = activeTouchView.getAnimatorToMaskHelper(aEditHelper, true);
			if (animatorA2B != null) {
				animatorList.add(animatorA2B);
			}
		} else {
			activeTouchView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}

		from.setPhoto(photoA);
		to.setPhoto(photoB);

		// The target view stays hidden until the animation ends. The dragged image and the
		// animated view stand in for it during the animation.
		to.setVisibility(View.GONE);
		refresh();

		// The partner page is refreshed on a later message of this thread's looper, after the
		// current refresh has finished.
		if (displayOptions==null || !displayOptions.spineView) {
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (otherPageView!=null) {
						otherPageView.refresh();
					}
				}
			});
		}

		// The 200 ms duration and the interpolator apply to every child animator.
		AnimatorSet theAnimatorSet = new AnimatorSet();
		theAnimatorSet.playTogether(animatorList);
		theAnimatorSet.setDuration(200);
		theAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
		theAnimatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				isSwapping = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The flag is cleared before the call so that onSwapPhotoFinished passes its
				// guard.
				isSwapping = false;
				from.setVisibility(View.VISIBLE);
				to.setVisibility(View.VISIBLE);
				onSwapPhotoFinished();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				// Here isSwapping is still true, so onSwapPhotoFinished returns early. Android
				// then calls onAnimationEnd after a cancel, and that call does the cleanup.
				onSwapPhotoFinished();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		theAnimatorSet.start();
	}

	/**
	 * Does nothing while a swap animation is running. Otherwise it shows gestureImageView again
	 * and removes the drag image.
	 */
	protected void onSwapPhotoFinished() {
		if (isSwapping) {
			Logger.e(TAG,"onSwapPhotoFinished: isSwapping = true");
			return;
		}

		if (this.gestureImageView!=null) {
			this.gestureImageView.setVisibility(View.VISIBLE);
		}

		removeDragImage();
	}

	/**
	 * Animates dragFrameParams from its current values to the position and size in params, which
	 * is only used here as a holder for those targets. Only the x animator pushes the params to
	 * dragContainer. The y, width and height animators just write fields, which take effect on the
	 * next x update.
	 */
	protected AnimatorSet createDragimageAnimations(WindowManager.LayoutParams params) {
		int width = dragFrameParams.width;
		int height = dragFrameParams.height;

		int leftMargin = dragFrameParams.leftMargin;
		int topMargin = dragFrameParams.topMargin;

		ValueAnimator animatorX = ValueAnimator.ofInt(leftMargin, params.x);
		animatorX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				dragFrameParams.leftMargin = (Integer) animation.getAnimatedValue();
				if (dragContainer != null) {
					dragContainer.updateViewLayout(activeTouchView, dragFrameParams);
				}
			}
		});
		ValueAnimator animatorY = ValueAnimator.ofInt(topMargin, params.y);
		animatorY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				dragFrameParams.topMargin = (Integer) animation.getAnimatedValue();
			}
		});

		ValueAnimator animatorWidth = ValueAnimator.ofInt(width, params.width);
		animatorWidth.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				dragFrameParams.width = (Integer) animation.getAnimatedValue();
			}
		});

		ValueAnimator animatorHeight = ValueAnimator.ofInt(height, params.height);
		animatorHeight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				dragFrameParams.height = (Integer) animation.getAnimatedValue();
			}
		});

		AnimatorSet resultSet = new AnimatorSet();
		resultSet.playTogether(animatorX, animatorY, animatorWidth, animatorHeight);
		return resultSet;
	}

	interface LoadFailedListener {
		public void onLoadFailed();
	}
	/**
	 * Callbacks for image loading per slot, plus one when the whole page has loaded.
	 */
	public interface ImageLoadingListener {
		void onImageLoadingStarted(WDPageView pageView, PhotoSlot slot);

		void onImageLoadingComplete(Bitmap drawableRef, WDPageView pageView, PhotoSlot slot);

		void onImageLoadingFailed(WDPageView pageView, PhotoSlot slot);

		void onPageLoadingComplete(WDPageView pageView);
	}
}
