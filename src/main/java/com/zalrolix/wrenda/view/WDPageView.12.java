/*
 * Drives touch input for one page of a photo-book layout held in a FrameLayout of ImageTouchView
 * children. addGestureListener installs an EasyTouchListener whose callback gets both raw
 * MotionEvents and recognised gestures such as taps, long presses and swipes. All handlers share
 * state held in fields: the targeted image view m_gesture_imageView, the down coordinates and a
 * set of mode flags. A DOWN picks the target view; MOVE then drags a photo for swapping, drags a
 * layout handle, or forwards to the image; UP finishes the swap, commits the layout or ends
 * editing. A long press in change-layout mode starts the swap drag that later MOVE and UP events
 * continue.
 */
package com.zalrolix.wrenda.view;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.mode.PhotoElement;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.PhotoSlotBase;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.EasyTouchListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageEventListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.PageCoverModeListener;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import java.util.List;

/**
 * Implements the ImageTouchView touch, swipe and zoom callbacks, so the view passes itself to
 * image views through setImageChangeListener.
 */
public class WDPageView extends FrameLayout implements ImageTouchView.OnTouchListener, ImageTouchView.OnSwipeListener, ImageTouchView.OnZoomListener {
    protected static final String TAG = WDPageView.class.getSimpleName();

    /**
     * Holds rendering flags for a page. Each flag starts at its field default: foil and foreground
     * shown, and every other option off.
     */
    public static class DisplayOptions {
        private boolean needShowFoil = true;
        private boolean multiPreviewMode = false;
        private boolean needShowWarnBtn = false;
        private boolean needShowAdd = false;
        //默认不显示灰色框
        private boolean needGrayPhotoSlotBg = false;
        private boolean spineView = false;
        private boolean needShowForeground = true;
        private boolean extraOption = false;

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
     * Single-method callback for reporting that loading failed.
     */
    interface LoadFailedListener {
        void onLoadFailed();
    }

    /**
     * Value key built from an image path, a target size, a tag and an index.
     */
    private static class ImageKey {
        String path = null;
        SizeF size = new SizeF(0.0F, 0.0F);
        private String tag;
        private int index;

        public ImageKey(String path, SizeF size, String tag, int index) {
            this.path = path;
            this.size = size;
            this.tag = tag;
            this.index = index;
        }

        /**
         * Equal only when path, width, height, tag and index all match. Tags are compared with
         * TextUtils.equals, so two null tags count as equal. A null size on either side always
         * gives false. Example: ("a.jpg", 100x80, "t", 2) equals ("a.jpg", 100x80, "t", 2) but not
         * ("a.jpg", 100x81, "t", 2).
         */
        @Override
        public boolean equals(Object other) {
            boolean result = false;
            if (other == null) {
                return false;
            }
            if (!(other instanceof ImageKey)) {
                return false;
            }
            ImageKey key = (ImageKey) other;
            if (key.size == null) {
                return false;
            }
            if (size == null) {
                return false;
            }
            // The ternary returns true on a full match and otherwise falls back to result, which
            // is still false.
            return key.path.equals(path) && key.size.width == size.width && key.size.height == size.height
                    && TextUtils.equals(key.tag, tag) && key.index == index ? true : result;
        }
    }

    /**
     * Lifecycle callbacks for image loading. Per slot there are started, complete (with the
     * bitmap) and failed; onPageLoadingComplete covers the whole page.
     */
    public interface OnImageLoadingListener {
        void onImageLoadingComplete(Bitmap bitmap, WDPageView pageView, PhotoSlot slot);

        void onImageLoadingFailed(WDPageView pageView, PhotoSlot slot);

        void onImageLoadingStarted(WDPageView pageView, PhotoSlot slot);

        void onPageLoadingComplete(WDPageView pageView);
    }

    /**
     * Static, so every WDPageView instance shares one pair of margins. They are filled on the
     * first DOWN that needs them and reused afterwards.
     */
    protected static int dragMarginX = 0, dragMarginY = 0;
    /**
     * X of the last ACTION_DOWN in view coordinates. A later long press uses it to place the drag
     * image and work out the touch offset.
     */
    protected int downX;
    protected int touchOffsetX;//点击点相对于图片的偏移量
    protected int touchOffsetY;
    protected int dragStartX;
    protected int dragStartY;
    /**
     * Holds the Y of the last ACTION_DOWN in view coordinates, paired with downX. Both the handle
     * hit test and the long-press drag image use it.
     */
    protected int captionSlotCount;
    /**
     * Feeds the margin calculation: 19 percent of this value is added to the template margins.
     */
    protected int pageHeight;


    protected WDPage page;
    /**
     * Master switch: when false, raw events are swallowed and every gesture callback returns
     * early.
     */
    protected boolean touchEnabled = true;
    /**
     * Off by default, so left and right swipes are ignored until it is set.
     */
    protected boolean swipeEnabled = false;
    /**
     * Gates only single taps, in addition to touchEnabled.
     */
    protected boolean enableTouch = true;
    protected boolean doubleTapEnabled = true;
    protected boolean longTapEnabled = true;
    protected boolean photoEditEnabled = true;
    /**
     * Checked by addGestureListener, which installs nothing while this is true.
     */
    protected boolean allTouchForbidden = false; // if true,don't add any touch listener.
    protected PageEventListener photoBookListener;
    protected boolean showWarnButton = false;
    /**
     * When true, a long press caches the slots and may start a photo swap drag instead of
     * reporting a long press.
     */
    protected boolean changeLayoutEditMode = false;
    /**
     * When true, taps on photos save the real slot data into the cache and redraw.
     */
    protected boolean cacheEnabled = false;
    /**
     * Set on a single-pointer DOWN that hits a layout handle. While set, MOVE drives
     * doDynamicChangelayout and UP commits the cached slots. CANCEL clears it.
     */
    protected boolean dragHandleActive = false;
    protected boolean dynamicLayoutEnabled = false;

    /**
     * Snapshot of the long-pressed image view, handed to createDragImage as the floating copy
     * during a swap drag.
     */
    protected Bitmap dragBitmap;
    /**
     * -1 means unset. During a swap drag this holds the X of the first MOVE and serves as the
     * origin for the 5-pixel hide threshold. It is reset to -1 on UP and CANCEL.
     */
    protected int selectedSlotIndex = -1;
    /**
     * Paired with selectedSlotIndex: -1 when unset, otherwise the Y of the first MOVE in a swap
     * drag.
     */
    protected int hoverSlotIndex = -1;
    /**
     * True while a long-press swap drag is in progress. UP and CANCEL test it to decide between
     * finishing or abandoning a swap.
     */
    protected boolean animating = false;
    /**
     * The image view the current gesture targets. DOWN, taps and long presses reassign it, and
     * MOVE, UP and CANCEL act on whatever it holds.
     */
    ImageTouchView m_gesture_imageView = null;

    /**
     * Installs the page's touch handling, unless all touch is forbidden, and records whether photo
     * editing is allowed. The EasyTouchListener gets this view, the edit flag and a callback. Its
     * onEasyTouch routes DOWN, MOVE, UP, CANCEL and other actions between the targeted image view,
     * the swap drag and handle dragging. The tap, long-press and swipe callbacks resolve what was
     * hit and report it to photoBookListener. Calling it again replaces the earlier touch
     * listener.
     */
    public void addGestureListener(boolean photoEditEnable) {
        if (allTouchForbidden) {
            Logger.error(TAG, "addGestureListener failed, because forbidAllTouch is true ");
            return;
        }
        // Stored in the field because the callbacks read photoEditEnabled later, not the
        // parameter.
        photoEditEnabled = photoEditEnable;
        this.setOnTouchListener(new EasyTouchListener(this,
                photoEditEnable,
                new EasyTouchListener.EasyTouchCallback() {
                    @Override
                    public boolean onEasyTouch(View v, MotionEvent event) {
                        Logger.debug("test touch", " onEasyTouch " + event);
                        // Returning true still consumes the event, so the view keeps receiving the
                        // rest of the gesture while doing nothing with it.
                        if (!touchEnabled) {
                            return true;
                        }

                        if (event == null) {
                            Logger.error(TAG, "onEasyTouch: event == null");
                            return true;
                        }
                        final int count = event.getPointerCount();
                        System.out.println("PageView - onEasyTouch--->>> count = " + count);

                        // Transit typical touch events.
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            // Picks the gesture target and decides whether this gesture is a
                            // handle drag or an image edit.
                            case MotionEvent.ACTION_DOWN:
                                // Store the down point. Long press and the handle hit test read
                                // these fields later, after the event object is gone.
                                downX = (int) event.getX();
                                captionSlotCount = (int) event.getY();

                                // Raw minus local coordinates gives the view's position on screen.
                                // dragStartX receives the vertical one (raw Y minus local Y) and
                                // dragStartY the horizontal one.
                                dragStartX = (int) (event.getRawY() - captionSlotCount);
                                dragStartY = (int) (event.getRawX() - downX);

                                m_gesture_imageView = getImageViewByXY((int) event.getX(), (int) event.getY());
                                // With no image under the finger nothing is forwarded. The MOVE,
                                // UP and CANCEL branches then see null and skip their image work.
                                if (m_gesture_imageView == null) {
                                    System.out.println("onTouchEvent--->>>1 m_gesture_imageView = "
                                            + "null, photoEditEnable = " + photoEditEnabled);
                                    break;
                                }
                                // Handle dragging applies only with dynamic layout enabled and
                                // only on ordinary pages (PageType.Page), not on covers.
                                if (dynamicLayoutEnabled && page.getPageType() == WDPage.PageType.Page) {
                                    // Compute the shared margins once. Example: template left
                                    // margin 20 and pageHeight 1000 give dragMarginX = 20 + 190 =
                                    // 210.
                                    if (dragMarginX <= 0 || dragMarginY <= 0) {
                                        RectF margins = page.getLayoutTemplate().getDefaultLayoutMargins();
                                        dragMarginX = (int) (margins.left + (float) pageHeight * 0.19f);
                                        dragMarginY = (int) (margins.top + (float) pageHeight * 0.19f);
                                    }
                                    // Only a single-pointer touch can start a handle drag; a
                                    // multi-touch DOWN never sets the flag.
                                    dragHandleActive = (event.getPointerCount() == 1) ?
                                            isClickDownOnHandle(downX, captionSlotCount) : false;
                                    m_gesture_imageView = getImageViewByXY((int) event.getX(), (int) event.getY());

                                    if (dragHandleActive) {
                                        Logger.debug(TAG, "onEasyTouch--->ACTION_DOWN: isDragHandle!");
                                        if (showWarnButton) {
                                            showWarningBtn(false);
                                        }
                                        // Returns before the image view receives the DOWN, so the
                                        // image does not start its own pan or zoom during a handle
                                        // drag.
                                        return true;
                                    }
                                }
                                // A touch outside the selected slot in change-layout mode only
                                // triggers a redraw.
                                if (!isClickSelectedSlot()) {
                                    if (isChangeLayoutEditMode()) {
                                        invalidate();
                                    }
                                }

                                // Touch support added here is removed again on UP. The DOWN is
                                // forwarded so the image view starts its own gesture tracking with
                                // this event.
                                if (photoEditEnabled) {
                                    // The cover-mode listener is built from the page and the first
                                    // image view on the page, not from the touched one.
                                    PageCoverModeListener listener = new PageCoverModeListener(page, getFirstImageTouchView());
                                    m_gesture_imageView.setChangeCoverModeListener(listener);
                                    m_gesture_imageView.enableGesture(photoEditEnabled);
                                    m_gesture_imageView.addTouchSupport();
                                    m_gesture_imageView.dispatchTouchEvent(event);
                                }
                                break;
                            // Ends a gesture in one of three ways: it finishes a long-press photo
                            // swap, commits a handle drag, or passes the release to the image
                            // view.
                            case MotionEvent.ACTION_UP:
                                // Still clears any drag image, since a drag may have been started
                                // without a target.
                                if (m_gesture_imageView == null) {
                                    System.out.println("onTouchEvent--->>>2 m_gesture_imageView = "
                                            + "null, photoEditEnable = " + photoEditEnabled);
                                    removeDragImage();
                                    break;
                                }

                                // A swap completes only when a long press started the drag and the
                                // page has several photo slots.
                                if (animating && isMultiPhotoSlot()) {
                                    ImageTouchView hoverItemView = getImageViewByXY(
                                            (int) event.getX(), (int) event.getY());

                                    // Any exception from the swap is printed and swallowed, so the
                                    // reset below still runs and the touch state does not stay
                                    // stuck mid-drag.
                                    try {
                                        swapPhoto(m_gesture_imageView, hoverItemView);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Resetting to -1 lets the next swap drag record a fresh
                                    // origin on its first MOVE.
                                    selectedSlotIndex = -1;
                                    hoverSlotIndex = -1;

                                    // Refresh the warning button to make sure it's state.
                                    if (showWarnButton) {
                                        refreshWarningBtn();
                                    }

                                    // Mirrors the DOWN setup: forward the release, remove touch
                                    // support and leave edit status.
                                    if (photoEditEnabled) {
                                        m_gesture_imageView.dispatchTouchEvent(event);
                                        m_gesture_imageView.removeTouchSupport();
                                        leaveEditStatus();
                                    } else {
                                        System.out.println("onTouchEvent--->>>2 m_gesture_imageView = "
                                                + "null, photoEditEnable = " + photoEditEnabled);
                                    }
                                    Logger.debug(TAG, "onEasyTouch--->ACTION_UP: isSwapPhoto!");
                                    // The swap counts as a change, so the page is marked dirty for
                                    // the listener.
                                    animating = false;

                                    if (photoBookListener != null) {
                                        photoBookListener.setDirty(true);
                                    }
                                    // After a swap, the target becomes the view under the release
                                    // point.
                                    m_gesture_imageView = hoverItemView;
                                    invalidate();
                                } else {
                                    // Not a swap: the floating drag image is removed first,
                                    // whichever branch follows.
                                    removeDragImage();

                                    // A handle drag validates the slot data and then copies the
                                    // cached slot layout back into the real slots. The order
                                    // matters, since the cache is what MOVE edited.
                                    if (dragHandleActive && dynamicLayoutEnabled) {
                                        Logger.debug(TAG, "onEasyTouch--->ACTION_UP: isDragHandle!");
                                        dragHandleActive = false;
                                        validSlotData();
                                        savePhotoSlotCache2Real();

                                        if (showWarnButton) {
                                            refreshWarningBtn();
                                        }
                                    } else {
                                        // For a plain edit, the release goes to the image view
                                        // with this page as its change listener, so the image view
                                        // can report edits back through this class's callbacks.
                                        if (photoEditEnabled) {
                                            m_gesture_imageView.setImageChangeListener(WDPageView.this);
                                            m_gesture_imageView.dispatchTouchEvent(event);
                                            m_gesture_imageView.removeTouchSupport();
                                            leaveEditStatus();
                                        }
                                    }
                                }
                                break;
                            // Routes movement to a photo swap drag, a handle drag, or the image
                            // view's own gesture handling.
                            case MotionEvent.ACTION_MOVE:
                                final int x = (int) event.getX();
                                final int y = (int) event.getY();
                                if (m_gesture_imageView == null) {
                                    System.out.println("onTouchEvent--->>>3 m_gesture_imageView = "
                                            + "null, photoEditEnable = " + photoEditEnabled);
                                    break;
                                }

                                // Only a single-pointer move takes part in a swap drag; a second
                                // finger falls through to the other branches.
                                if (isSwapPhoto() && isMultiPhotoSlot()
                                        && event.getPointerCount() == 1) {
                                    // The first MOVE of the drag records its point as the origin
                                    // for the threshold test below.
                                    if (selectedSlotIndex == -1) {
                                        selectedSlotIndex = x;
                                    }
                                    if (hoverSlotIndex == -1) {
                                        hoverSlotIndex = y;
                                    }
                                    // The source view hides once the finger has moved 5 pixels or
                                    // more on either axis. Example: origin (100, 200), now (103,
                                    // 206): X differs by 3 and Y by 6, so it hides.
                                    if (Math.abs(x - selectedSlotIndex) >= 5
                                            || Math.abs(y - hoverSlotIndex) >= 5) {
                                        m_gesture_imageView.setVisibility(View.INVISIBLE);
                                    }
                                    // Called on every move, whether or not the threshold has been
                                    // crossed.
                                    onDragItem(x, y);
                                } else {
                                    // Layout dragging needs the handle flag, dynamic layout, one
                                    // pointer, an ordinary page, and a target that is not in a
                                    // moving animation.
                                    if (dragHandleActive && dynamicLayoutEnabled
                                            && event.getPointerCount() == 1
                                            && !m_gesture_imageView.isInMovingAnimation()
                                            && page.getPageType() == WDPage.PageType.Page) {
                                        doDynamicChangelayout(x, y);
                                    } else {
                                        // Otherwise the move reaches the image view only when
                                        // photo editing is on, so with editing off the move is
                                        // ignored.
                                        if (photoEditEnabled) {
                                            m_gesture_imageView.dispatchTouchEvent(event);
                                        }
                                    }
                                }
                                break;
                            // Abandons the gesture and leaves no swap performed.
                            case MotionEvent.ACTION_CANCEL:
                                System.out.println("WDPageView - onEasyTouch--->>>ACTION_CANCEL count = " + count);

                                // Cleared before the null check, so a cancelled handle drag never
                                // carries over into the next gesture.
                                dragHandleActive = false;
                                if (m_gesture_imageView == null) {
                                    System.out.println("onTouchEvent--->>>m_gesture_imageView = "
                                            + "null, photoEditEnable = " + photoEditEnabled);
                                    removeDragImage();
                                    break;
                                }

                                // A cancelled swap drag restores the hidden source view and clears
                                // the swap state instead of swapping.
                                if (animating && isMultiPhotoSlot()) {
                                    selectedSlotIndex = -1;
                                    hoverSlotIndex = -1;
                                    animating = false;
                                    removeDragImage();
                                    m_gesture_imageView.setVisibility(View.VISIBLE);
                                    invalidate();
                                } else {
                                    removeDragImage();
                                }
                                // The image view also receives the cancel, so it can end its own
                                // gesture.
                                if (photoEditEnabled) {
                                    m_gesture_imageView.dispatchTouchEvent(event);
                                }
                                break;
                            default:
                                // Other actions, e.g. extra pointers, go straight to the touched image.
                                if (m_gesture_imageView == null) {
                                    // Pointer-down and pointer-up events can arrive without an
                                    // earlier target, so one is looked up at the event's point.
                                    m_gesture_imageView = getImageViewByXY((int) event.getX(), (int) event.getY());
                                }
                                // Returns true to keep consuming the stream even though nothing
                                // handles this event.
                                if (m_gesture_imageView == null || !photoEditEnabled) {
                                    System.out.println("onTouchEvent--->>>m_gesture_imageView = "
                                            + "null, photoEditEnable = " + photoEditEnabled);
                                    return true;
                                }
                                m_gesture_imageView.enableGesture(photoEditEnabled);
                                m_gesture_imageView.setImageChangeListener(WDPageView.this);
                                m_gesture_imageView.dispatchTouchEvent(event);
                                break;
                        }
                        return true;
                    }


                    // Resolves a tap against the layout's z-order. A caption or sentiment on top
                    // can consume it; otherwise the tap goes to the photo under it or to the page.
                    @Override
                    public void onSingleTap(int x, int y) {
                        if (!enableTouch) {
                            Logger.error(TAG, "onSingleTap--->return, singleTapEnable = " + enableTouch);
                            return;
                        }
                        if (!touchEnabled) {
                            Logger.error(TAG, "onSingleTap--->return, touchEnable = " + touchEnabled);
                            return;
                        }
                        // Layer resolution needs a layout template. Without one, the tap skips
                        // straight to the image lookup.
                        if (page != null && page.getLayoutTemplate() != null) {
                            String captions = isClickCaption(x, y);
                            String sentiments = isClickGraphic(x, y);
                            // Z-order of layer names for the current layout. The walk below
                            // compares each name with the hit results from the three click tests.
                            List<String> zlist = getWDPage().getLayoutTemplate().getZOrderWithLayoutMode(page.getLayout());
                            String photos = isClickPhoto(x, y);
                            // Set to 1 when the topmost hit layer is a photo.
                            int getEnableFlag = 0;
                            // Whether a caption or sentiment already consumed the tap.
                            boolean handled = false;
                            // On the rear cover, a hit on the dedication caption is offered to the
                            // listener first. If the listener returns true, the tap ends there.
                            if (page.isCoverRear()) {
                                if (TextUtils.equals(captions, "dedication") && photoBookListener != null) {
                                    handled = photoBookListener.onCaptionClicked(WDPageView.this,
                                            null, page.getDedicationSlot());
                                }
                                if (handled) {
                                    return;
                                }
                            }

                            // Example: zlist is [bg, photo1, caption1] and the tap hits both
                            // caption1 and photo1. Index 2 matches the caption; if the listener
                            // returns false, index 1 matches the photo, so getEnableFlag becomes 1
                            // and the tap goes on to the image.
                            if (zlist != null) {
                                // Walk the layers from top to bottom.
                                for (int i = zlist.size() - 1; i >= 0; i--) {
                                    String z = zlist.get(i);
                                    // The photo check comes first at each layer, and a photo match
                                    // ends the walk at once.
                                    if (TextUtils.equals(photos, z)) {
                                        handled = true;
                                        getEnableFlag = 1;
                                        break;
                                    }
                                    // Sentiment and caption are exclusive at each layer: the
                                    // caption is tested only when the sentiment name differs from
                                    // this layer.
                                    if (TextUtils.equals(sentiments, z)) {
                                        PhotoElement sentiment = getWDPage().getSentimentSlot(sentiments);
                                        if (sentiment != null) {
                                            if (photoBookListener != null) {
                                                handled = photoBookListener.onSentimentClicked(WDPageView.this, null, sentiment);
                                            }
                                            if (handled) {
                                                break;
                                            }
                                        }
                                    } else if (TextUtils.equals(captions, z)) {
                                        PhotoSlotBase caption = page.getCaptionSlot(captions);
                                        // Non-Normal, non-Comments captions are marked handled.
                                        // When a listener is set, its return value replaces that
                                        // flag.
                                        if (caption != null
                                                && caption.slotTag != PhotoSlotBase.SlotTag.Normal
                                                && caption.slotTag != PhotoSlotBase.SlotTag.Comments) {
                                            handled = true;
                                        }
                                        // The caption may be null here if the page has no slot
                                        // with that name, and the listener still receives it.
                                        if (photoBookListener != null) {
                                            handled = photoBookListener.onCaptionClicked(WDPageView.this, null, caption);
                                        }
                                        if (handled) {
                                            break;
                                        }
                                    }
                                }
                            }

                            // The tap ends only when a caption or sentiment consumed it and no
                            // photo was the topmost hit.
                            if (getEnableFlag == 0 && handled) {
                                return;
                            }
                        }
                        // Re-targets the gesture view to whatever image lies at the tap point.
                        m_gesture_imageView = getImageViewByXY(x, y);

                        // A missing image on cover pages is logged at no level. On other pages it
                        // is logged as an error, and the code goes on either way.
                        if (m_gesture_imageView == null) {
                            if (page.getPageType() == WDPage.PageType.CoverFront
                                    || page.getPageType() == WDPage.PageType.CoverRear
                                    || page.getPageType() == WDPage.PageType.CoverRearBack
                                    || page.getPageType() == WDPage.PageType.CoverFrontBack) {
                                // If it is a cover layout, there may be no picture frame.
                            } else {
                                Logger.error(TAG, "onSingleTap--->return, m_gesture_imageView == null");
                            }
                        }

                        // Registers this page for change callbacks from the tapped image.
                        if (m_gesture_imageView != null) {
                            m_gesture_imageView.setImageChangeListener(WDPageView.this);
                        }
                        //If it is a front cover page or a backcover page, the user can change the layout.
                        if ((page.getPageType() == WDPage.PageType.CoverFront && !page.isMultiSlot())
                                || (page.getPageType() == WDPage.PageType.CoverRear && !page.isMultiSlot())
                                || page.getPageType() == WDPage.PageType.CoverFrontBack
                                || page.getPageType() == WDPage.PageType.CoverRearBack) {
                            // If the user clicks on the text.
                            boolean caption = isClickOnCaption(x, y);
                            // If the user clicks on the picture.
                            boolean photo = isClickOnPhotos(x, y);
                            // Covers report through onPageClicked with caption and photo hit
                            // flags, even when no image view was found.
                            onPageClicked(m_gesture_imageView, caption, photo);
                        } else {
                            // On inner pages an image hit makes this page and that photo current
                            // before the tap is dispatched.
                            if (m_gesture_imageView != null) {
                                page.getParent().setCurrentPage(page);
                                page.setCurrentPhoto(m_gesture_imageView.getPhoto());
                                // The key is the view's tag, used to ask whether the selected slot
                                // has been added.
                                String key = null;
                                if (m_gesture_imageView != null) {
                                    key = (String) m_gesture_imageView.getTag();
                                }
                                // In cache mode, a tap on an added slot only saves the real slot
                                // data into the cache and redraws; it is not reported as an image
                                // tap.
                                if (cacheEnabled && isSelectedPhotoSlotAdded(key)) {
                                    savePhotoSlotReal2Cache();
                                    invalidate();
                                } else {
                                    boolean caption = isClickOnCaption(x, y);
                                    boolean photo = isClickOnPhotos(x, y);
                                    onImageSingleTapped(m_gesture_imageView, caption, photo);
                                }
                            } else {
                                System.out.println("Error!!! WDPageView.onSingleTap--->>>m_gesture_imageView==null");
                                // With no image view, the listener gets onPageClicked with a null
                                // view and the two hit flags.
                                if (photoBookListener != null) {
                                    boolean caption = isClickOnCaption(x, y);
                                    boolean photo = isClickOnPhotos(x, y);
                                    photoBookListener.onPageClicked(WDPageView.this, m_gesture_imageView, caption, photo);
                                }
                            }
                        }
                    }

                    // Handles a double tap on a photo, or on any point in social mode.
                    @Override
                    public void onDoubleTap(int x, int y) {
                        if (!doubleTapEnabled) {
                            Logger.error(TAG, "onDoubleTap--->return, doubleTapEnable = " + doubleTapEnabled);
                            return;
                        }

                        if (!touchEnabled) {
                            Logger.error(TAG, "onDoubleTap--->return, touchEnable = " + touchEnabled);
                            return;
                        }

                        m_gesture_imageView = getImageViewByXY(x, y);
                        // Proceeds when the tapped view holds a photo, or when the page is in
                        // social mode, whatever was hit.
                        if ((m_gesture_imageView != null && m_gesture_imageView.getPhoto() != null) || page.isSocialMode()) {
                            // Social mode ignores the hit test and uses the view from
                            // getM_gesture_imageView. If that view is null, the tap is dropped.
                            if (page != null && page.isSocialMode()) {
                                m_gesture_imageView = getM_gesture_imageView();
                                if (m_gesture_imageView == null) {
                                    Logger.error(TAG, "onDoubleTap: gesture image view is NULL");
                                    return;
                                }
                            }

                            // The page and photo are made current before the double tap is
                            // dispatched.
                            page.getParent().setCurrentPage(page);
                            page.setCurrentPhoto(m_gesture_imageView.getPhoto());
                            // With an image-tapped listener attached, the double tap goes through
                            // onImageDoubleTapped; otherwise the view handles it itself.
                            if (m_gesture_imageView.getOnImageTappedListener() != null) {
                                onImageDoubleTapped(m_gesture_imageView);
                            } else {
                                m_gesture_imageView.on2Tpas();
                            }

                            // Cache mode copies the real slot data into the cache and redraws
                            // after the double tap.
                            if (cacheEnabled) {
                                savePhotoSlotReal2Cache();
                                invalidate();
                            }

                            // Provide haptic feedback to the user when they click the on a picture.
                            m_gesture_imageView.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                        } else {
                            System.out.println("Error!!! WDPageView.onDoubleTap--->>>m_gesture_imageView==null");
                        }
                    }

                    // Starts a photo swap drag in change-layout mode; otherwise it reports a long
                    // press to the listener.
                    @Override
                    public void onLongPress_S(int x, int y) {
                        if (!longTapEnabled) {
                            Logger.error(TAG, "onLongPress_S--->return, longTapEnable = " + longTapEnabled);
                            return;
                        }

                        if (!touchEnabled) {
                            Logger.error(TAG, "onLongPress_S--->return, touchEnable = " + touchEnabled);
                            return;
                        }

                        // Re-targets using the pressed point; the drag math below uses the stored
                        // DOWN point.
                        m_gesture_imageView = getImageViewByXY(x, y);
                        if (m_gesture_imageView != null) {
                            page.getParent().setCurrentPage(page);
                            page.setCurrentPhoto(m_gesture_imageView.getPhoto());
                            // Saving the real slots into the cache first lets later handle or swap
                            // edits work on the cached copy.
                            if (changeLayoutEditMode) {
                                savePhotoSlotReal2Cache();
                                invalidate();

                                // A swap drag needs several photo slots, no handle drag in
                                // progress, and a target that is not already animating.
                                if (isMultiPhotoSlot() && !dragHandleActive
                                        && !m_gesture_imageView.isInMovingAnimation()) {

                                    if (m_gesture_imageView != null && m_gesture_imageView.getPhoto() != null) {
                                        // Setting animating routes the following MOVE and UP
                                        // events through the swap branches.
                                        animating = true;
                                        m_gesture_imageView.setDrawingCacheEnabled(true);
                                        // Copies the drawing cache into a new bitmap before
                                        // destroying the cache, so dragBitmap stays valid
                                        // afterwards.
                                        dragBitmap = Bitmap.createBitmap(m_gesture_imageView.getDrawingCache());
                                        m_gesture_imageView.destroyDrawingCache();
                                        // Offset of the finger inside the pressed view. Example:
                                        // DOWN at (150, 300) on a view whose left is 100 and top
                                        // is 250 gives touchOffsetX 50 and touchOffsetY 50.
                                        touchOffsetY = captionSlotCount - m_gesture_imageView.getTop();
                                        touchOffsetX = downX - m_gesture_imageView.getLeft();
                                        // The floating copy starts at the original DOWN point, not
                                        // at the long-press coordinates.
                                        createDragImage(dragBitmap, downX, captionSlotCount);

                                        // Reads the dragging transparency percentage, defaulting
                                        // to 75 when unset.
                                        int transparencyPercent = SecurePreferenceManager.instance().getInt("page_dragging_transparency", 75);
                                        if (transparencyPercent < 100) {
                                            m_gesture_imageView.setVisibility(View.INVISIBLE);
                                        }
                                        m_gesture_imageView.setVisibility(View.GONE);
                                    } else {
                                        Logger.error(TAG, "WDPageView.onLongPress_S--->m_gesture_imageView==null");
                                    }
                                }
                            } else if (photoBookListener != null) {
                                // Outside change-layout mode, the long press is only reported to
                                // the listener.
                                photoBookListener.onPageLongPressed(WDPageView.this, m_gesture_imageView);
                            }
                        } else {
                            System.out.println("Error!!! WDPageView.onLongPress_S--->>>m_gesture_imageView==null");
                            // With no image hit, only the rear cover still reports the long press,
                            // passing a null view.
                            if (page.getPageType() == WDPage.PageType.CoverRear && photoBookListener != null) {
                                photoBookListener.onPageLongPressed(WDPageView.this, m_gesture_imageView);
                            }
                        }
                    }

                    // Logs, then applies exactly the same handling as the short long press.
                    @Override
                    public void onLongPress_L(int x, int y) {
                        Logger.debug(TAG, "onLongPress_L--->longTapEnable = " + longTapEnabled);
                        onLongPress_S(x, y);
                    }

                    // Forwards a left swipe to the listener only when both swiping and touch are
                    // enabled.
                    @Override
                    public void onPageLeftSwipe() {
                        if (!swipeEnabled) {
                            Logger.error(TAG, "onPageLeftSwipe--->return, swipeEnable = " + swipeEnabled);
                            return;
                        }

                        if (!touchEnabled) {
                            Logger.error(TAG, "onPageLeftSwipe--->return, touchEnable = " + touchEnabled);
                            return;
                        }

                        if (photoBookListener != null) {
                            photoBookListener.onPageLeftSwipe(WDPageView.this);
                        }
                    }

                    // Same checks as the left swipe, then forwards a right swipe.
                    @Override
                    public void onPageRightSwipe() {
                        if (!swipeEnabled) {
                            Logger.error(TAG, "onPageRightSwipe--->return, swipeEnable = " + swipeEnabled);
                            return;
                        }

                        if (!touchEnabled) {
                            Logger.error(TAG, "onPageRightSwipe--->return, touchEnable = " + touchEnabled);
                            return;
                        }

                        if (photoBookListener != null) {
                            photoBookListener.onPageRightSwipe(WDPageView.this);
                        }
                    }
                }));
    }

}
