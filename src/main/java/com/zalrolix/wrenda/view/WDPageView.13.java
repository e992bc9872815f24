/*
 * Shows one page of a photo book as a FrameLayout: it maps slot, graphic and caption names to
 * child views, finds which view a touch falls in, and, while the layout is being edited, outlines
 * the selected photo slot with resize handles. Each onDraw pass calls updateSlotBorder, which
 * picks the slot named by the gesture view's tag (or the hover tag during a swap), falls back to
 * the first slot with a photo, works out which of its edges line up with other slots, and passes
 * the result to slotBorderView. isClickDownOnHandle flags the edges of the selected slot near a
 * touch, copies matching flags to aligned slots in both the page's slot list and cachedPhotoSlots,
 * then prepareMiniumSlots picks reference slots from those flags. Both methods read the two lists
 * by the same index, so they rely on equal length and order.
 */
package com.zalrolix.wrenda.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.mode.PhotoElement;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.RasterArea;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.changelayout.background.SlotHandleDrawer.HandleFlags;
import com.zalrolix.wrendait.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WDPageView extends FrameLayout implements ImageTouchView.OnTouchListener,
		ImageTouchView.OnSwipeListener, ImageTouchView.OnZoomListener {

	protected static final String TAG = WDPageView.class.getSimpleName();

	/**
	 * Shown only while dynamicLayoutEnabled is true; updateSlotBorder passes it the page, the
	 * chosen slot, the page size in pixels, the edge flags and, for covers or mask pages, the
	 * cover slots.
	 */
	protected WDSlotBorderView slotBorderView;

	protected PhotoBook photoBook;

	protected WDPage page;

	/**
	 * Page size in pixels; slot and raster coordinates are fractions of the page, so a slot x of
	 * 0.25 on an 800 px page sits at 200 px.
	 */
	protected int pageWidth;
	protected int pageHeight;

	protected ImageView borderView;

	protected boolean longTapEnabled = true;

	/**
	 * Keyed by photo slot name. The getImageView lookups are exact, case-sensitive map gets,
	 * unlike the slot list searches, which ignore case.
	 */
	protected HashMap<String, ImageView>	photoViews = new HashMap<String, ImageView>();
	/**
	 * Keyed by graphic label; isClickGraphic returns these keys.
	 */
	protected HashMap<String, ImageView>	coverViews = new HashMap<String, ImageView>();
	protected HashMap<String, TextView>		captionViews = new HashMap<String ,TextView>();
	protected ImageView bottomImageView;
	/**
	 * isClickCaption counts it as the caption "dedication" only while this view is its parent.
	 */
	protected TextView	titleView = null;// dedication text view

	protected HashMap<String, RelativeLayout>	relativeLayoutViews = new HashMap<String, RelativeLayout>();

	/**
	 * isClickDownOnHandle does nothing unless this is true.
	 */
	protected boolean changeLayoutEditMode = false;

	/**
	 * Exposed as isDrawFocusBorder; one of the three conditions updateSlotBorder needs before it
	 * shows the slot border.
	 */
	protected boolean cacheEnabled = false;
	/**
	 * A second slot list read at the same indexes as page.getPhotoSlotList(); isClickDownOnHandle
	 * writes handle flags into both, and getSelectedPhotoSlotCache searches this one.
	 */
	protected ArrayList<PhotoSlot> cachedPhotoSlots = new ArrayList<PhotoSlot>();
	protected boolean dynamicLayoutEnabled = false;
	/**
	 * Created on first use and cleared whenever currentTag changes; checkHandle only turns its
	 * flags on.
	 */
	protected HandleFlags handleFlags;
	/**
	 * Name of the slot whose edges handleFlags currently describes.
	 */
	protected String currentTag;

	/**
	 * The selected photo view; its tag holds the slot name. updateSlotBorder may point it at
	 * another slot's view or set it to null.
	 */
	ImageTouchView gestureImageView = null;

	/**
	 * During a photo swap, names the slot whose border is drawn instead of the selected one.
	 */
	protected String hoverTag = null;

	interface LoadFailedListener {
		void onLoadFailed();
	}

	/**
	 * @param x
	 *	x coordinate, relative to the WDPageView, of the click
	 * @param y
	 *	y coordinate, relative to the WDPageView, of the click
	 * @return
	 *	Return a string represent which caption the user clicked in the page
	 *	return A: if the user clicks caption A
	 *	return null: if the user clicks no caption
	 */
	protected String isClickCaption(int x, int y) {
		// Works on a copy so the dedication entry is never added to captionViews itself.
		HashMap<String, TextView> captions = new HashMap<String, TextView>(captionViews);
		if (titleView != null && titleView.getParent().equals(this)) {
			captions.put("dedication", titleView);
		}
		if (captions.size() > 0) {
			for (Map.Entry<String ,TextView> entry : captions.entrySet()) {
				TextView caption = entry.getValue();
				int left = caption.getLeft();
				int right = caption.getRight();
				int top = caption.getTop();
				int bottom = caption.getBottom();
				// The test uses strict bounds in this view's coordinates, so a touch exactly on an
				// edge misses: a caption spanning 10 to 110 does not match x = 10. HashMap order
				// is unspecified, so if views overlap, which one matches first is arbitrary.
				if (x > left && x < right && y > top && y < bottom) {
					Logger.debug(TAG, "onClick caption");
					return entry.getKey().toString();
				}
			}
		}
		return null;
	}

	/**
	 * @param x
	 *	x coordinate, relative to the WDPageView, of the click
	 * @param y
	 *	y coordinate, relative to the WDPageView, of the click
	 * @return
	 *	Return a string represent which graphic the user clicked in the page
	 *	return A: if the user clicks graphic A
	 *	return null: if the user clicks no graphic
	 */
	protected String isClickGraphic(int x, int y) {
		if (coverViews != null && coverViews.size() > 0) {
			for (Map.Entry<String, ImageView> entry : coverViews.entrySet()) {
				ImageView caption = entry.getValue();
				int left = caption.getLeft();
				int right = caption.getRight();
				int top = caption.getTop();
				int bottom = caption.getBottom();
				// Same strict-bounds test as for captions, using each graphic view's position
				// inside this view.
				if (x > left && x < right && y > top && y < bottom) {
					Logger.debug(TAG, "onClick isClickGraphic");
					return entry.getKey();
				}
			}
		}
		return null;
	}

	/**
	 * @param x
	 *	x coordinate, relative to the WDPageView, of the click
	 * @param y
	 *	y coordinate, relative to the WDPageView, of the click
	 * @return
	 *	Return a string represent which photo the user clicked in the page
	 *	return A: if the user clicks photo A
	 *	return null: if the user clicks no photo
	 */
	protected String isClickPhoto(int x, int y) {
		if (photoViews != null && photoViews.size() > 0) {
			for (Map.Entry<String, ImageView> entry : photoViews.entrySet()) {
				ImageView photo = entry.getValue();
				int left = photo.getLeft();
				int right = photo.getRight();
				int top = photo.getTop();
				int bottom = photo.getBottom();
				// Same test over the photo views; the key returned is the slot name the view was
				// stored under.
				if (x > left && x < right && y > top && y < bottom) {
					Logger.debug(TAG, "onClick isClickPhoto");
					return entry.getKey();
				}
			}
		}
		return null;
	}

	protected void showBorderView(boolean val) {
		if (borderView != null) {
			// GONE also drops the view from layout, unlike INVISIBLE.
			borderView.setVisibility(val ? VISIBLE :GONE);
		}
	}

	public void showCoverBorder() {
		if (borderView != null) {
			// A null page or a non-square page gets the standard cover border.
			borderView.setBackgroundResource(page != null && page.isSquare() ? R.drawable.page_border_cover_square : R.drawable.page_border_cover);
			borderView.setVisibility(VISIBLE);
		}
	}

	protected void showPageBgView(boolean val) {
		if (bottomImageView != null) {
			bottomImageView.setVisibility(val ? VISIBLE :GONE);
		}
	}

	public void updateViewInEditPageMode() {
		showBorderView(false);
	}

	/**
	 * Compares only counts, not which slots hold photos: 3 slots and 3 photos gives true. page
	 * must be set.
	 */
	public boolean isAllPhotoSlotAdded() {
        Boolean allSlotsAreAdd = false;
        ArrayList<PhotoSlot> slotList = page.getPhotoSlotList();
        List<WDPhoto> photList = page.getAllPhotos();
        if (photList != null && slotList != null && photList.size() == slotList.size()) {
            allSlotsAreAdd = true;
        }
        return allSlotsAreAdd;
    }

    /**
     * True when any photo on the page names this slot, ignoring case; a null name gives false.
     */
    public boolean isSelectedPhotoSlotAdded(String slotName ) {
    	if(slotName == null) {
    		return  false;
    	}
    	Boolean result = false;
    	for (WDPhoto photo : page.getAllPhotos()) {
    		if (photo.getSlotName() != null && photo.getSlotName().compareToIgnoreCase(slotName) == 0) {
    			result = true;
    			break;
    		}
    	}
        return result;
    }

	public boolean isAddIconShown() {
		// True while the page has neither a photo nor a caption.
		return !page.hasPhotoOrCaptionAdded();
	}

	public boolean isMultiPhotoSlot() {
		return page != null && page.isMultiSlot();
	}

    public boolean isChangeLayoutEditMode() {
		return changeLayoutEditMode;
	}

	protected void setIsChangeLayoutEditMode(boolean enable) {
		changeLayoutEditMode = enable;
	}

	public boolean isDrawFocusBorder() {
		return cacheEnabled;
	}

	public void setIsDrawFocusBorder(boolean flag) {
		cacheEnabled = flag;
	}

    @SuppressWarnings("WeakerAccess")
    public PhotoSlot getPhotoSlotBySlotName(String slotName) {
        if (TextUtils.isEmpty(slotName)) {
            Logger.error(TAG, "getPhotoSlotBySlotName--->slotName==null!");
            return null;
        }

        PhotoSlot photoSlot = null;

        ArrayList<PhotoSlot> slotList = page.getPhotoSlotList();
        if (slotList != null) {
            for (PhotoSlot slot : slotList) {
                if (slot.name.equalsIgnoreCase(slotName)) {
                    photoSlot = slot;
                    break;
                }
            }
        }
        return photoSlot;
    }

    @SuppressWarnings("WeakerAccess")
	public PhotoElement getGraphicSlotBySlotName(String slotName) {
		if (TextUtils.isEmpty(slotName)) {
			Logger.error(TAG, "getGraphicSlotBySlotName--->slotName==null!");
			return null;
		}

		PhotoElement photoElement = null;

		if(page != null && page.getLayoutTemplate() != null){
			ArrayList<PhotoElement> coverSlotsList = page.getLayoutTemplate().getLayoutTemplateCoverSlots(page.getLayout());
			if(coverSlotsList != null){
				for (PhotoElement slot : coverSlotsList) {
					if (slot.label.equalsIgnoreCase(slotName)) {
						photoElement = slot;
						break;
					}
				}
			}
		}

		return photoElement;
	}

	/**
	 * Resolves the selected slot from the gesture view's tag, fetching the view first if none is
	 * held; returns null if no view can be had.
	 */
	public PhotoSlot getSelectedPhotoSlot() {
		if(gestureImageView == null){
			gestureImageView = getM_gesture_imageView();
			Logger.error(TAG, "getSelectedPhotoSlot--->slot==null!");
			if(gestureImageView == null){
				return null;
			}
		}

        String slotName = (String)gestureImageView.getTag();

		PhotoSlot photoSlot = null;

        ArrayList<PhotoSlot> slotList = page.getPhotoSlotList();
        if (slotList != null && !slotList.isEmpty()) {
            for (PhotoSlot slot : slotList) {
                if (slot.name.equalsIgnoreCase(slotName)) {
                    photoSlot = slot;
                    break;
                }
            }
        }
        return photoSlot;
    }


    /**
     * Same search over cachedPhotoSlots, so the slot returned carries the handle flags written to
     * the cache.
     */
    public PhotoSlot getSelectedPhotoSlotCache() {
        if(gestureImageView == null){
            gestureImageView = getM_gesture_imageView();
            Logger.error(TAG, "getSelectedPhotoSlot--->slot==null!");
        }

        String slotName = (String)gestureImageView.getTag();

        PhotoSlot photoSlot = null;

        ArrayList<PhotoSlot> slotList = cachedPhotoSlots;
        for (PhotoSlot slot : slotList) {
            if (slot.name.equalsIgnoreCase(slotName)) {
                photoSlot = slot;
                break;
            }
        }
        return photoSlot;
    }

	/**
	 * Looks up the view stored under the slot's name in photoViews.
	 */
	public ImageView getImageViewByPhotoSlot(PhotoSlot photoSlot) {
		if(photoSlot == null) {
			Logger.error(TAG, "getImageViewByPhotoSlot--->slot==null!");
			return null;
		}

		ImageView imageView = null;

		if(photoViews == null){
			Logger.error(TAG, "getImageViewByPhotoSlot--->photoSlotViews==null!");
			return null;
		}

		imageView = photoViews.get(photoSlot.name);

		return imageView;
	}

	public ImageView getImageViewByPhotoSlotName(String photoSlotName) {
		if(TextUtils.isEmpty(photoSlotName)) {
			Logger.error(TAG, "getImageViewByPhotoSlotName--->slotName==null!");
			return null;
		}

		ImageView imageView = null;

		if(photoViews == null){
			Logger.error(TAG, "getImageViewByPhotoSlot--->photoSlotViews==null!");
			return null;
		}

		imageView = photoViews.get(photoSlotName);

		return imageView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The slot border is worked out again on every draw pass, so changes to the selection or
		// flags show on the next invalidate.
		super.onDraw(canvas);
		updateSlotBorder();
	}

	/**
	 * Created on first use and kept for later draws.
	 */
	private Paint rasterBorderPaint = null;

	private void drawRasterAreaBorder(Canvas canvas) {
		// Debug outlines appear only when the "ShowRasterAreaBorder" preference is true; it
		// defaults to false.
		if (SecurePreferenceManager.instance().getBoolean("ShowRasterAreaBorder", false)) {
			ArrayList<RasterArea> rasterAreaList = page.getLayoutTemplate().getRasterAreasWithLayoutMode(page.getLayout());
			if (rasterAreaList == null) {
				return;
			}
			if (rasterBorderPaint == null) {
				rasterBorderPaint = new Paint();
				rasterBorderPaint.setAntiAlias(true);
		    	rasterBorderPaint.setColor(Color.argb(0xFF, 0x43, 0x6E, 0xEE));
		    	rasterBorderPaint.setStyle(Paint.Style.STROKE);
		    	rasterBorderPaint.setStrokeWidth(2);
			}
			for (int i = 0; i < rasterAreaList.size(); i++) {
				RasterArea rasterArea = rasterAreaList.get(i);
                // Converts fractions to pixels: x 0.1 and width 0.5 on a 1000 px page give a
                // rectangle from 100 to 600 px.
                canvas.drawRect(new RectF(pageWidth * rasterArea.x, pageHeight * rasterArea.y, pageWidth * (rasterArea.x + rasterArea.width), pageHeight * (rasterArea.y + rasterArea.height)), rasterBorderPaint);
			}
		}
	}

    private void updateSlotBorder() {
    	// some templates hide the photo slot border
    	if(page != null && page.getLayoutTemplate() != null && page.getLayoutTemplate().isHidePhotoSlotBorder()){
    		if(slotBorderView != null){
    			slotBorderView.setVisibility(View.GONE);
    		}
    		return;
    	}

		// The border needs a selected view, more than one slot and the focus-border flag.
		dynamicLayoutEnabled = gestureImageView != null && isMultiPhotoSlot() && cacheEnabled;
		if(slotBorderView != null) {
			slotBorderView.setVisibility(dynamicLayoutEnabled ? View.VISIBLE :View.GONE);
		}
        if(!dynamicLayoutEnabled) return;

        PhotoSlot slot = getSelectedPhotoSlotCache();

		// While swapping, the hovered slot is outlined instead, if its name matches a slot.
		if(isSwapPhoto() && hoverTag != null && getPhotoSlotBySlotName(hoverTag) != null) {
			slot = getPhotoSlotBySlotName(hoverTag);
		}

        if (slot == null) {
            Logger.error(TAG, "draw--->slot==null!");
            return;
        }

        ArrayList<PhotoElement> layoutTemplateCoverSlots = null;

		// If the chosen slot has no photo and no swap is under way, the selection moves to the
		// first slot in list order that has a photo. If none has one, the selection is cleared and
		// the border is drawn with no slot.
		if(!isSelectedPhotoSlotAdded(slot.name) && !isSwapPhoto()) {
			Logger.error(TAG, "draw-->photo is not added! slot = " + slot.name);
			ArrayList<PhotoSlot> slotList = page.getPhotoSlotList();
			PhotoSlot tempSlot = null;
			if (slotList != null && !slotList.isEmpty()) {
				for (PhotoSlot s : slotList) {
					if (isSelectedPhotoSlotAdded(s.name)) {
						tempSlot = s;
						break;
					}
				}
				slot = tempSlot;
			} else {
				slot = null;
			}
			if (slot == null) {
				gestureImageView = null;
				if(slotBorderView != null) slotBorderView.invalidate(page, null, pageWidth, pageHeight, null, null);
				return;
			} else {
				// The photo views are cast to ImageTouchView here, so views stored in photoViews
				// must be of that type.
				gestureImageView = (ImageTouchView) getImageViewByPhotoSlot(slot);
			}
		}
		if (handleFlags == null) {
			handleFlags = new HandleFlags();
		}
		// Reset when the slot changes, because checkHandle never clears a flag and would otherwise
		// carry over flags from the previous slot.
		if (TextUtils.isEmpty(currentTag) || !currentTag.equalsIgnoreCase(slot.name)) {
			handleFlags.reset();
			currentTag = slot.name;
		}
		// Plain pages outside mask mode get edge flags; covers and mask-mode pages instead pass
		// the template's cover slots, which stay null if fetching them throws.
		if ((page.getPageType() == WDPage.PageType.Page) && (!page.isMaskMode()))
			checkHandle(slot, handleFlags);
		else if ((page.getPageType() == WDPage.PageType.CoverFront) || (page.getPageType() == WDPage.PageType.CoverRear) || 
				 ((page.getPageType() == WDPage.PageType.Page) && page.isMaskMode())) {
			try {
				layoutTemplateCoverSlots = page.getLayoutTemplate().getLayoutTemplateCoverSlots(page.getLayout());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        if(slotBorderView != null) slotBorderView.invalidate(page, slot, pageWidth, pageHeight, handleFlags, layoutTemplateCoverSlots);
    }

	@Override
	public void draw(Canvas canvas) {
		// Runs after the children are drawn, so the raster outlines sit on top of them.
		super.draw(canvas);
		drawRasterAreaBorder(canvas);
	}

    // marks the edges of the slot that line up with an edge of another slot
    protected void checkHandle(PhotoSlot slot, HandleFlags param) {
        if (slot == null) {
            Logger.error(TAG, "checkHandle--->slot==null!");
            return;
        }
        if (param == null) {
            Logger.error(TAG, "checkHandle--->param==null!");
            return;
        }
        // Page sizes under 100 px are scaled up by 100, so a width of 50 becomes 5000 before the
        // 30-unit tolerance is applied.
        int w = pageWidth < 100 ? pageWidth * 100 : pageWidth;
        int h = pageHeight < 100 ? pageHeight * 100 : pageHeight;

        for (PhotoSlot s : page.getPhotoSlotList()) {
            if (slot.name.equalsIgnoreCase(s.name))
                continue;
            if (!param.left) {
                // Left is set when this slot's left edge lies within 30 units of another slot's
                // right edge: with w = 1000, x = 0.5 against an edge at 0.2 + 0.29 gives 500 - 490
                // = 10, so left becomes true. The other three flags follow the same pattern, and
                // each flag once true stays true.
                param.left = Math.abs(slot.x * w - (s.x * w + s.width * w)) <= 30;
            }
            if (!param.top) {
                param.top = Math.abs(slot.y * h - (s.y * h + s.height * h)) <= 30;
            }
            if (!param.right) {
                param.right = Math.abs(slot.x * w + slot.width * w - s.x * w) <= 30;
            }
            if (!param.bottom) {
                param.bottom = Math.abs(slot.y * h + slot.height * h - s.y * h) <= 30;
            }
        }
    }

    /**
     * Compares the view stored under currentTag with the gesture view by tag; it returns false
     * only when both exist and their tags differ.
     */
    protected boolean isClickSelectedSlot() {
        ImageView view = getImageViewByPhotoSlotName(currentTag);
        if(gestureImageView != null && view != null && !((String)gestureImageView.getTag()).equalsIgnoreCase((String)view.getTag())) {
            Logger.error(TAG, "isClickDownOnHandle--->different slot!");
            return false;
        }else {
        	return true;
        }
    }

	/**
	 * Set by isClickDownOnHandle and prepareMiniumSlots and read later by other code.
	 */
	PhotoSlot currentSlot = null;
	PhotoSlot leftNeighborSlot = null;
	PhotoSlot maxTopSlot = null;
	PhotoSlot draggedItem = null;
	PhotoSlot bottomNeighborSlot = null;

	/**
	 * Half-width in pixels of the band around a touch within which a slot edge counts as grabbed.
	 */
	protected final int movePhotoDelta = 40;

    /**
     * Shares this view's lock with prepareMiniumSlots, so flag updates and neighbor selection do
     * not interleave.
     */
    protected synchronized boolean isClickDownOnHandle(int x, int y) {
        if (!changeLayoutEditMode)
            return false;

		if(cachedPhotoSlots == null || cachedPhotoSlots.size() <= 0){
			Logger.error(TAG, "isClickDownOnHandle--->m_photoSlotsCache==null!");
			return false;
		}

		isClickSelectedSlot();

		//get current slot.
		currentSlot = getSelectedPhotoSlot();
		if (currentSlot == null) {
			Logger.error(TAG, "isClickDownOnHandle--->slot==null!");
			return false;
		}

		//handle left/right edges
		Rect rect; //define move line area

		// The margins are fractions of the page, scaled by pageWidth and pageHeight below.
		RectF cm = page.getLayoutTemplate().getDefaultLayoutMargins();
		// A vertical band of x ± 40 across the full height; slot edges are tested at y = 1, so
		// only their x matters. A touch at x = 300 gives 260 to 339 (Rect excludes its right
		// edge). A slot at 0.3 on a 1000 px page has its left edge at 300, so its left handle is
		// set.
		rect = new Rect(x - movePhotoDelta, 0, x + movePhotoDelta, pageHeight);

		// Touches within 40 px of the page edge in enlarge modes, or of the default margin lines
		// in default modes, clear both handles, so outer edges are never dragged.
		if ((page.getLayout() == WDPage.LayoutMode.ModeEnlarge || page.getLayout() == WDPage.LayoutMode.ModeEnlargeCP)
				&& ((Math.abs(x) <= movePhotoDelta) ||
				(Math.abs(x - pageWidth) <= movePhotoDelta))) {
			currentSlot.leftHandle = false;
			currentSlot.rightHandle = false;
		}
		else if (((page.getLayout() == WDPage.LayoutMode.ModeDefault) || (page.getLayout() == WDPage.LayoutMode.ModeDefaultCP))
				&& ((Math.abs(x - cm.left * pageWidth) <= movePhotoDelta) || (Math.abs(x - (pageWidth - cm.right * pageWidth)) <= movePhotoDelta))){
			currentSlot.leftHandle = false;
			currentSlot.rightHandle = false;
		} else {
			currentSlot.leftHandle = rect.contains((int) (currentSlot.x * pageWidth), 1);
			currentSlot.rightHandle = rect.contains((int) (currentSlot.x * pageWidth + currentSlot.width * pageWidth), 1);
		}

		//handle top/bottom edges
		rect = new Rect(0, y - movePhotoDelta, pageWidth, y + movePhotoDelta);
		if ((page.getLayout() == WDPage.LayoutMode.ModeEnlarge || page.getLayout() == WDPage.LayoutMode.ModeEnlargeCP)
				&& ((Math.abs(y) <= movePhotoDelta) || (Math.abs(y - pageHeight) <= movePhotoDelta))) {
			currentSlot.topHandle = false;
			currentSlot.bottomHandle = false;
		}
		else if (((page.getLayout() == WDPage.LayoutMode.ModeDefault)|| (page.getLayout() == WDPage.LayoutMode.ModeDefaultCP))
				&& ((Math.abs(y - cm.top * pageHeight) <= movePhotoDelta) || (Math.abs(y - (pageHeight - cm.bottom * pageHeight)) <= movePhotoDelta))){
			currentSlot.topHandle = false;
			currentSlot.bottomHandle = false;
		} else {
			// Mirrors the horizontal case with a horizontal band of y ± 40 and edges tested at x =
			// 1.
			currentSlot.topHandle = rect.contains(1, (int) (currentSlot.y * pageHeight));
			currentSlot.bottomHandle = rect.contains(1, (int) (currentSlot.y * pageHeight + currentSlot.height * pageHeight));
		}

		//handle other slots.
		ArrayList<PhotoSlot> slots = page.getPhotoSlotList();
		PhotoSlot tm2;
		PhotoSlot tm = null;
		// Each slot other than the selected one is reset, then flagged when its edge lines up with
		// a grabbed edge of the selected slot within 30 px. A neighbor's right edge matches the
		// selected left or right edge, and its left edge likewise, so both adjacent slots and
		// slots sharing the same line move together.
		for (int i = 0; (slots != null) && (i < slots.size()); i++) {
			tm = slots.get(i);
			tm2 = cachedPhotoSlots.get(i);
			if (currentSlot.name.equalsIgnoreCase(tm.name)) {  // selected slot: copy its handle flags
				// The selected slot's own handle flags are copied into both lists so both agree.
				tm.copy(currentSlot);
				tm2.copy(currentSlot);
				continue;
			}

			tm.reset();

			// detect right and left handles.
			if (currentSlot.leftHandle == true || currentSlot.rightHandle == true) {
				if (currentSlot.leftHandle == true) {
					tm.rightHandle = (Math.abs(currentSlot.x * pageWidth - (tm.x * pageWidth + tm.width * pageWidth)) <= 30);
				}

				if (currentSlot.rightHandle == true && tm.rightHandle == false) {
					tm.rightHandle = (Math.abs(currentSlot.x * pageWidth + currentSlot.width * pageWidth - (tm.x * pageWidth + tm.width * pageWidth)) <= 30);
				}

				tm2.rightHandle = tm.rightHandle;

				if (currentSlot.rightHandle == true) {
					tm.leftHandle = (Math.abs(currentSlot.x * pageWidth + currentSlot.width * pageWidth - (tm.x * pageWidth)) <= 30);
				}
				if (currentSlot.leftHandle == true && tm.leftHandle == false) {
					tm.leftHandle = (Math.abs(currentSlot.x * pageWidth - (tm.x * pageWidth)) <= 30);
				}

				tm2.leftHandle = tm.leftHandle;
			}

			// detect bottom and top handles.
			if (currentSlot.topHandle == true || currentSlot.bottomHandle == true) {
				if (currentSlot.topHandle == true) {
					tm.bottomHandle = (Math.abs(currentSlot.y * pageHeight - (tm.y * pageHeight + tm.height * pageHeight)) <= 30);
				}

				if (currentSlot.bottomHandle == true && tm.bottomHandle == false) {
					tm.bottomHandle = (Math.abs(currentSlot.y * pageHeight + currentSlot.height * pageHeight - (tm.y * pageHeight + tm.height * pageHeight)) <= 30);
				}

				tm2.bottomHandle = tm.bottomHandle;

				if (currentSlot.bottomHandle == true) {
					tm.topHandle = (Math.abs(currentSlot.y * pageHeight + currentSlot.height * pageHeight - (tm.y * pageHeight)) <= 30);
				}
				if (currentSlot.topHandle == true && tm.topHandle == false) {
					tm.topHandle = (Math.abs(currentSlot.y * pageHeight - (tm.y * pageHeight)) <= 30);
				}

				tm2.topHandle = tm.topHandle;
			}
		}

		// find the neighbour slots used for resizing.
		prepareMiniumSlots();

		// True when at least one edge of the selected slot was grabbed.
		if (currentSlot.topHandle == true || currentSlot.bottomHandle == true || currentSlot.leftHandle == true || currentSlot.rightHandle == true)
			return true;

		return false;
	}

	/**
	 * From the cached flags, picks from the page list: among slots with a right handle, the one
	 * with the largest x; with a bottom handle, the largest y; with a left handle, the smallest
	 * width; with a top handle, the smallest height. Each stays null when no slot has that flag.
	 */
	protected synchronized void prepareMiniumSlots() {
		leftNeighborSlot = maxTopSlot = draggedItem = bottomNeighborSlot = null;
		ArrayList<PhotoSlot> slots = page.getPhotoSlotList();
		for (int i = 0; i < cachedPhotoSlots.size(); i++) {
			PhotoSlot s = slots.get(i);
			PhotoSlot t = cachedPhotoSlots.get(i);
			if (t.rightHandle == true) {
				if (leftNeighborSlot != null) {
					if (leftNeighborSlot.x < s.x) {
						leftNeighborSlot = s;
					}
				} else
					leftNeighborSlot = s;
			}
			if (t.bottomHandle == true) {
				if (maxTopSlot != null) {
					if (maxTopSlot.y < s.y) {
						maxTopSlot = s;
					}
				} else
					maxTopSlot = s;
			}
			if (t.leftHandle == true) {
				if (draggedItem != null) {
					if (draggedItem.width > s.width) {
						draggedItem = s;
					}
				} else
					draggedItem = s;
			}
			if (t.topHandle == true) {
				if (bottomNeighborSlot != null) {
					if (bottomNeighborSlot.height > s.height) {
						bottomNeighborSlot = s;
					}
				} else
					bottomNeighborSlot = s;
			}
		}
	}

}
