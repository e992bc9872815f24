/*
 * Part of a photo-book page view that drags a slot's image in a floating window overlay, animates
 * a dragged copy between two rectangles, recolours cover graphics, builds pattern backgrounds and
 * fits caption text. A drag runs createDragImage, then onDragItem for each move, then
 * removeDragImage; createSecondDragViewAnimation also needs the dragContainer that createDragImage
 * builds. These steps share the touch offsets, drag start values, statusBarHeight and the layout
 * params objects. The crop and replace modes pick gestureImageView, and createDragImage then sizes
 * the overlay from the selected slot. Both caption methods reuse one TextFitter, so each call
 * overwrites the inputs it sets and leaves the rest as the last call left them.
 */
package com.zalrolix.wrenda.view;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zalrolix.wrenda.view.ImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoElement;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.PhotoSlotBase;
import com.zalrolix.wrenda.mode.PhotoSlotScaled;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.TextFitter;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Page view that gets touch, swipe and zoom callbacks from ImageTouchView and keeps per-slot child
 * views in maps keyed by slot name.
 */
public class WDPageView extends FrameLayout implements
        ImageTouchView.OnTouchListener,
        ImageTouchView.OnSwipeListener,
        ImageTouchView.OnZoomListener{

    protected static final String TAG = WDPageView.class.getSimpleName();
    /**
     * Computed once when the class loads, from the app's last instance. Drag overlays are made
     * this much larger than the slot and shifted left and up by half of it, which leaves a border
     * of half the padding on each side.
     */
    protected static final int captionPaddingPx = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15.0f);
    protected DisplayOptions displayOptions;
    protected int pageWidth;
    protected int pageHeight;
    protected PhotoBook photoBook;
    protected String currentTag;
    protected ImageTouchView activeTouchView;
    protected FrameLayout dragContainer; // 在手指松开之前，来承载拖动的dragImage
    protected WindowManager.LayoutParams dragWindowParams; 		// drag item params
    protected FrameLayout.LayoutParams dragFrameParams;// 存放被拖拽图像的当前位置,这个实例是一次性创建好，后面就只修改容器左上角坐标就行了。
    /**
     * Offset of the touch point inside the touched view. It is subtracted from the finger position
     * so the overlay keeps the same grip point while it moves.
     */
    protected int touchOffsetY;
    protected int touchOffsetX;
    /**
     * dragStartY is added to horizontal margins and dragStartX to vertical margins in every
     * placement below.
     */
    protected int dragStartX;
    protected int dragStartY;
    protected WDPage page;

    /**
     * Builds an unstarted AnimatorSet that moves and resizes dstView, a copy of srcView's bitmap,
     * from the drag rectangle to the hover rectangle inside dragContainer. The caller must start
     * the set. dragContainer must already exist, so createDragImage has to run first.
     */
    protected AnimatorSet createSecondDragViewAnimation(final ImageTouchView srcView,
                                                        final ImageTouchView dstView,
                                                        final FrameLayout.LayoutParams hoverLayoutParams,
                                                        final FrameLayout.LayoutParams dragLayoutParams,
                                                        PageEditHelper b1,
                                                        PageEditHelper b2) {

        // srcView's drawable must be a BitmapDrawable, or this cast throws ClassCastException.
        dstView.setImageBitmap(((BitmapDrawable) srcView.getDrawable()).getBitmap());
        if (b1 != null) {
            dstView.setInitialMaskHelper(b1);
        } else {
            dstView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        // Example: with dragStartY 40 and a drag leftMargin of 100, endParam.leftMargin is 140.
        // The status bar height is subtracted only when CommonUtils reports the bar as shown.
        final FrameLayout.LayoutParams endParam = new FrameLayout.LayoutParams(dragLayoutParams.width, dragLayoutParams.height);
        endParam.leftMargin = dragStartY + dragLayoutParams.leftMargin;
        endParam.topMargin = dragStartX + dragLayoutParams.topMargin - (CommonUtils.isStatusBarShown(getContext()) ? statusBarHeight : 0);

        // startParam is also the params object that the update listeners change while the
        // animation runs, so it ends up holding the hover rectangle's final values.
        final FrameLayout.LayoutParams startParam = new FrameLayout.LayoutParams(hoverLayoutParams.width, hoverLayoutParams.height);
        startParam.leftMargin = dragStartY + hoverLayoutParams.leftMargin ;
        startParam.topMargin = dragStartX - (CommonUtils.isStatusBarShown(getContext()) ? statusBarHeight : 0) +
                hoverLayoutParams.topMargin;
        startParam.gravity = Gravity.TOP | Gravity.LEFT;
        // dstView is added without startParam. It only gets those params on the first left-margin
        // update.
        dragContainer.addView(dstView);

        // Each animator runs from the end values to the start values. For example, the left margin
        // goes from 140 to 340 when the hover leftMargin is 300 and dragStartY is 40.
        ValueAnimator leftMarginAnim = ValueAnimator.ofInt(endParam.leftMargin, startParam.leftMargin);
        ValueAnimator topMarginAnim = ValueAnimator.ofInt(endParam.topMargin, startParam.topMargin);
        ValueAnimator widthAnim = ValueAnimator.ofInt(endParam.width, startParam.width);
        ValueAnimator heightAnim = ValueAnimator.ofInt(endParam.height, startParam.height);

        // only the left margin listener relayouts; the other listeners share the same params object
        leftMarginAnim.addUpdateListener(new AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                startParam.leftMargin = (Integer) animation.getAnimatedValue();
                dragContainer.updateViewLayout(dstView, startParam);
            }
        });
        topMarginAnim.addUpdateListener(new AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                startParam.topMargin = (Integer) animation.getAnimatedValue();
            }
        });
        widthAnim.addUpdateListener(new AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                startParam.width = (Integer) animation.getAnimatedValue();
            }
        });
        heightAnim.addUpdateListener(new AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                startParam.height = (Integer) animation.getAnimatedValue();
            }
        });

        // Optional mask transition toward b2. It is added to the set only when the view returns
        // one.
        Animator maskHelper = dstView.getAnimatorToMaskHelper(b2, true);

        List<Animator> animators = new ArrayList<Animator>();
        animators.add(leftMarginAnim);
        animators.add(topMarginAnim);
        animators.add(widthAnim);
        animators.add(heightAnim);
        if (maskHelper != null) {
            animators.add(maskHelper);
        }

        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.playTogether(animators);
        animatorSet.addListener(new AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

                dragContainer.removeView(dstView);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        // The four layout animators and the optional mask animator all play together over the same
        // time span.
        return animatorSet;
    }

    /**
     * Both fields must be set before any drag method runs. createDragImage adds the overlay
     * through windowManager and offsets it by statusBarHeight.
     */
    protected WindowManager windowManager;
    protected int statusBarHeight;

    interface LoadFailedCallback {
        void onLoadFailed();
    }

    public interface PageLoadingListener {
        void onImageLoadingComplete(Bitmap bitmap, WDPageView pageView, PhotoSlot slot);

        void onImageLoadingFailed(WDPageView pageView, PhotoSlot slot);

        void onImageLoadingStarted(WDPageView pageView, PhotoSlot slot);

        void onPageLoadingComplete(WDPageView pageView);
    }

    /**
     * View flags the page is drawn with. The spine flag picks the spine path in
     * refreshCaptionContentAndFontSize, which reads the field directly.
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

    protected boolean longTapEnabled = true;
    protected boolean allTouchForbidden = false;
    /**
     * Cover graphic views keyed by slot name. setCoverPngColor looks up each key with
     * getGraphicSlotBySlotName.
     */
    protected HashMap<String, ImageView> coverViews = new HashMap<String, ImageView>();
    protected TextView titleView =  null;
    protected HashMap<String, ImageView> textWrapViews = new HashMap<String, ImageView>();
    protected HashMap<String, TextView> captionViews2 = new HashMap<String, TextView>();
    protected HashMap<String, RelativeLayout> relativeLayoutViews=  new HashMap<String, RelativeLayout>();
    protected HashMap<String, LinearLayout> captionLayouts = new HashMap<>();
    protected HashMap<String, Boolean> slotFlags = new HashMap<String, Boolean>();
    /**
     * One shared TextFitter for both caption methods. A field that a call does not assign keeps
     * the value from the previous call, for example pageView or the spine fields.
     */
    protected TextFitter captionRenderer = new TextFitter();

    /**
     * Value key made of a slot name, its size, a tag and an index.
     */
    private static class SlotKey {
        String name = null;
        SizeF size = new SizeF(0.0f, 0.0f);

        private String tag;

        private int index;

        public SlotKey(String name, SizeF bounds, String tag, int index) {
            this.name = name;
            this.size = bounds;
            this.tag = tag;
            this.index = index;
        }

        /**
         * Two keys are equal only when both sizes are non-null and the name, exact float width and
         * height, tag and index all match. Example: "a", 0.5×0.3, tag null, index 2 equals the
         * same values. It does not equal them with index 3. Two null tags count as equal through
         * TextUtils.equals. op.name must be non-null or equals throws.
         */
        @Override
        public boolean equals(Object other) {
            if (other == null) {
                return false;
            } else {
                if (!(other instanceof SlotKey)) {
                    return false;
                } else {
                    SlotKey op = (SlotKey) other;
                    if (op.size == null) {
                        return false;
                    } else if (this.size == null) {
                        return false;
                    } else {
                        return op.name.equals(name) &&
                                op.size.width == this.size.width &&
                                op.size.height == this.size.height &&
                                TextUtils.equals(op.tag, tag) &&
                                op.index == index;
                    }
                }
            }
        }
    }

    /**
     * Image view of the selected slot. The crop and replace modes set it, and when it is non-null
     * createDragImage sizes the overlay from the selected photo slot.
     */
    ImageTouchView gestureImageView = null;

    /**
     * Tag of the slot view currently under the dragged image. It is set in onDragItem.
     */
    protected String hoverTag = null;

    /**
     * While this is true, removeDragImage leaves the overlay in place.
     */
    protected boolean isSwapping = false;


    /**
     * Opens the floating drag overlay. It creates a full-screen, translucent window that ignores
     * touches, with a FrameLayout inside it that holds an ImageTouchView of the bitmap placed at
     * the finger position.
     */
    protected void createDragImage(Bitmap bitmap, int x, int y) {
        dragWindowParams = new WindowManager.LayoutParams();
        dragWindowParams.format = PixelFormat.TRANSLUCENT;
        dragWindowParams.gravity = Gravity.TOP | Gravity.LEFT;
        // 读取配置Transparency
        int alpha = SecurePreferenceManager.instance().getInt("page_dragging_transparency", 75);
        if (alpha <= 60) {
            alpha += 20;
        } else if (alpha <= 75) {
            alpha += 10;
        }
        if (alpha > 100) {
            alpha = 100;
        }
        dragWindowParams.alpha = ((float) alpha) / 100.0f;
        // The window is neither focusable nor touchable, so touch events keep going to the window
        // beneath it while the overlay follows the finger.
        dragWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                |WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        dragWindowParams.width  = WindowManager.LayoutParams.MATCH_PARENT;
        dragWindowParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        // Horizontal offset of the root's first child, as returned by AppUtils. If that lookup
        // throws, the offset stays 0 and placement goes on.
        int inset = 0;
        try {
            inset = AppUtils.getViewLocation(((ViewGroup)getRootView()).getChildAt(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        dragWindowParams.x = 0;
        dragWindowParams.y = statusBarHeight;

        dragFrameParams = new FrameLayout.LayoutParams(dragWindowParams.width, dragWindowParams.height);
        // Example: x 200, touchOffsetX 50, dragStartY 30, padding 30 and inset 0 give 200 − 50 +
        // 30 − 15 = 165. onDragItem repeats the same formula for each move.
        dragFrameParams.leftMargin = x - touchOffsetX + dragStartY - captionPaddingPx/2 + inset;
        dragFrameParams.topMargin = y - touchOffsetY + dragStartX - captionPaddingPx/2 - (CommonUtils.isStatusBarShown(getContext()) ? statusBarHeight : 0);
        dragFrameParams.gravity = Gravity.TOP | Gravity.LEFT;
        // With a selected slot, the overlay gets the slot's size plus the padding: widthRatio ×
        // pageWidth + captionPaddingPx, rounded. Example: 0.5 × 800 + 30 = 430. Without a selected
        // slot it wraps the bitmap.
        if (gestureImageView != null) {
            PhotoSlot slot = getSelectedPhotoSlot();
            dragFrameParams.width  = CommonUtils.mathRound2Int(slot.widthRatio*pageWidth+captionPaddingPx);
            dragFrameParams.height = CommonUtils.mathRound2Int(slot.heightRatio*pageHeight+captionPaddingPx);
        } else {
            dragFrameParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            dragFrameParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        }

        // These references are kept so onDragItem can move the image and removeDragImage can take
        // the window down.
        activeTouchView = new ImageTouchView(getContext());
        activeTouchView.setImageBitmap(bitmap);
        activeTouchView.setAlpha(dragWindowParams.alpha);

        dragContainer = new FrameLayout(getContext());
        dragContainer.setAlpha(dragWindowParams.alpha);
        dragContainer.addView(activeTouchView, dragFrameParams);
        windowManager.addView(dragContainer, dragWindowParams);
    }

    /**
     * Takes down the drag overlay after the current UI message, unless a swap is running. Nothing
     * happens when no drag image exists.
     */
    protected void removeDragImage() {
        if (isSwapping) {
            Logger.error(TAG, "removeDragImage: isSwapping = true");
            return;
        }
        if (activeTouchView != null ) {
            // The runnable reads windowManager and dragContainer when it runs, not when it is
            // posted, and checks them again there.
            this.post(new Runnable() {
                @Override
                public void run() {
                    if (windowManager != null && dragContainer != null) {
                        windowManager.removeView(dragContainer);
                    }
                    activeTouchView = null;
                    dragContainer = null;
                }
            });
        }
    }

    /**
     * Moves the overlay to the new finger position and records which other slot view is under it.
     */
    protected void onDragItem(int x, int y) {
        Logger.error(TAG, "onDragItem--->" + x + ", " + y);
        if (activeTouchView == null || dragContainer == null) {
            Logger.error(TAG, "onDragItem--->mDragImageView==null || mFrameLayout == null");
            return;
        }
        int inset = 0;
        // A slot counts as a new hover target only if its tag is not currentTag. The tag is cast
        // to String, so slot tags must be strings. When the finger moves over no view, hoverTag
        // keeps its last value.
        ImageTouchView targetImageView = getImageViewByXY(x, y);
        if (targetImageView != null && targetImageView.getTag() != null && !targetImageView.getTag().equals(currentTag)) {
            hoverTag = (String)targetImageView.getTag();
            invalidate();
        }

        try {
            inset = AppUtils.getViewLocation(((ViewGroup)getRootView()).getChildAt(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the margins change here. The size that createDragImage set stays as it was.
        dragFrameParams.leftMargin = x - touchOffsetX + dragStartY  - captionPaddingPx/2 + inset;
        dragFrameParams.topMargin = y - touchOffsetY + dragStartX   - captionPaddingPx/2 - (CommonUtils.isStatusBarShown(getContext()) ? statusBarHeight : 0);
        dragContainer.updateViewLayout(activeTouchView, dragFrameParams);
    }

    /**
     * Turns on layout-edit mode and the focus border. It keeps any gestureImageView already chosen
     * and otherwise asks getM_gesture_imageView for one. The slot is saved to the cache and the
     * view redrawn only when a view was found.
     */
    public void enterCropOrientationMode() {
        setIsChangeLayoutEditMode(true);
        setIsDrawFocusBorder(true);
        if (gestureImageView == null) {
            gestureImageView = getM_gesture_imageView();
        }

        if (gestureImageView != null) {
            savePhotoSlotReal2Cache();
            invalidate();
        }
    }

    /**
     * Turns the modes off and always redraws. gestureImageView is kept, so the next crop mode
     * reuses it.
     */
    public void exitCropOrientationMode() {
        setIsChangeLayoutEditMode(false);
        setIsDrawFocusBorder(false);
        invalidate();
    }

    /**
     * Unlike crop mode, this always replaces gestureImageView with the view for slotName. That
     * view may be null, and the cast requires it to be an ImageTouchView.
     */
    public void enterReplacePhotoMode(String slotName){
        setIsChangeLayoutEditMode(false);
        setIsDrawFocusBorder(true);
        gestureImageView = (ImageTouchView)getImageViewByPhotoSlotName(slotName);
        if(gestureImageView != null){
            savePhotoSlotReal2Cache();
            invalidate();
        }
    }

    /**
     * Recolours every cover graphic view. Raster elements get a DrawableCompat tint, show-original
     * elements lose their colour filter, and all other elements get color multiplied in through a
     * colour filter. It returns early when there are no cover views or no page.
     */
    public void setCoverPngColor(final int color) {

        if (coverViews == null || coverViews.size() <= 0) {
            Logger.error(TAG, "setCoverPngColor--->graphicSlotViews==null!");
            return;
        }
        WDPage p = getWDPage();
        if (p == null) {
            Logger.error(TAG, "setCoverPngColor: page is null");
            return;
        }
        // Entries whose slot or view cannot be found are skipped, and their views keep their
        // current colouring.
        for (Map.Entry<String, ImageView> entry: coverViews.entrySet()) {
            PhotoElement slot = getGraphicSlotBySlotName(entry.getKey());
            if (slot == null) {
                continue;
            }
            if (entry.getValue() == null) {
                continue;
            }
            ImageView imageView = entry.getValue();
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            if (slot.isRasterElement()) {
                String colorKey = slot.label;
                int useColor = color;
                // Overlapping or colour-detected rasters use only the page's overlapped colour. If
                // that string is empty, the view is skipped and keeps its old tint.
                if (getWDPage().shouldDetectColorForRaster() || slot.isOverlapOnPhoto()) {
                    String c = getWDPage().getOverlappedRasterColor(colorKey);
                    if (TextUtils.isEmpty(c)) {
                        continue;
                    }
                    useColor = CommonUtils.colorWithHexString(c);
                } else {
                    // Otherwise a non-empty colour from the page (caption colour taken into
                    // account) wins, and the color argument is the fallback. Example: no stored
                    // colour and red passed in means the raster is tinted red.
                    String c = getWDPage().getRasterElementColorByRasterKeyConsiderCaptionColor(colorKey);
                    if (!TextUtils.isEmpty(c)) {
                        useColor = CommonUtils.colorWithHexString(c);
                    }
                }
                Drawable d = imageView.getDrawable();
                if (d != null) {
                    // The wrapped drawable carries the tint, and it is set back on the view so the
                    // view shows it.
                    Drawable dd = DrawableCompat.wrap(d);
                    DrawableCompat.setTint(dd, useColor);
                    dd.invalidateSelf();
                    imageView.setImageDrawable(dd);
                }
            } else if (slot.isShowOriginal()) {
                imageView.clearColorFilter();
            } else {
                // The drawable is unwrapped before the MULTIPLY filter is applied, which replaces
                // any wrapper that an earlier raster tint put on it.
                Drawable d = imageView.getDrawable();
                if (d != null) {
                    Drawable dd = DrawableCompat.unwrap(d);
                    dd.invalidateSelf();
                    imageView.setImageDrawable(dd);
                }
                imageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }

        }
    }

    /**
     * Loads patternFile asynchronously, crops the part under the raster slot, multiplies scaledPng
     * over it at the slot's page size and shows the result in imageView. The last argument passes
     * the slot's high-resolution choice on to loadImage.
     */
    private void loadPngBackground(final WDPage page, final String patternFile, final Bitmap scaledPng,
                                   final PhotoElement rasterSlot, final ImageView imageView) {
        loadImage(patternFile, imageView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason b) {
                // A failed load still reports completion for the slot label.
                onPhotoLoadComplete(rasterSlot.label);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                if (bitmap == null) {
                    onPhotoLoadComplete(rasterSlot.label);
                    return;
                }
                // If the page's pattern changed while this load was in flight, the result is
                // dropped, and completion is not reported here.
                if (!TextUtils.equals(patternFile, page.getPatternFile())) {
                    Logger.error(TAG, "onLoadingComplete: pageview png loaded too late");
                    return;
                }


                // Clamps the slot to the unit square. Example: leftRatio −0.1 becomes 0. With
                // leftRatio 0.8 and widthRatio 0.3, the width becomes 0.2, because 0.8 + 0.3 > 1.
                float left = rasterSlot.leftRatio < 0.0f ? 0.0f : rasterSlot.leftRatio;
                float top = rasterSlot.topRatio < 0.0f ? 0.0f : rasterSlot.topRatio;
                float width = left + rasterSlot.widthRatio > 1.0f ? 1.0f - left : rasterSlot.widthRatio;
                float height = top + rasterSlot.heightRatio > 1.0f ? 1.0f - top : rasterSlot.heightRatio;
                int p1 = CommonUtils.mathRound2Int(bitmap.getWidth() * left);
                int p2 = CommonUtils.mathRound2Int(bitmap.getHeight() * top);
                int p3 = CommonUtils.mathRound2Int(bitmap.getWidth() * width);
                int p4 = CommonUtils.mathRound2Int(bitmap.getHeight() * height);
                // Rounding can push the pixel rectangle past the bitmap edge, so it is trimmed
                // again. Example: a bitmap 1000 wide with left 0.8 gives p1 800 and p3 200. An
                // empty or negative rectangle returns without reporting completion.
                if (p1 + p3 > bitmap.getWidth()) {
                    p3 = bitmap.getWidth() - p1;
                }
                if (p2 + p4 > bitmap.getHeight()) {
                    p4 = bitmap.getHeight() - p2;
                }
                if (p1 < 0 || p2 < 0 || p3 <= 0 || p4 <= 0) {
                    return;
                }
                Bitmap newBmp = Bitmap.createBitmap(bitmap, p1,  p2, p3,  p4);
                // The output is the slot's share of the page. Example: pageWidth 800 × width 0.2
                // gives w 160.
                int w = CommonUtils.mathRound2Int(pageWidth * width);
                int h = CommonUtils.mathRound2Int(pageHeight * height);
                if (w <= 0 || h <= 0) {
                    return;
                }
                Bitmap bBack = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

                // multiply the cropped pattern with the scaled png
                Canvas canvas = new Canvas(bBack);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
                canvas.drawColor(Color.TRANSPARENT);
                // The offscreen layer makes MULTIPLY blend scaledPng with the pattern drawn just
                // before it, both stretched to w×h.
                int sc = canvas.saveLayer(new RectF(0, 0, w, h), paint, Canvas.ALL_SAVE_FLAG);
                canvas.drawBitmap(newBmp, null, new RectF(0, 0, w, h), paint);
                paint.setXfermode(xfermode);
                canvas.drawBitmap(scaledPng, null , new RectF(0, 0, w, h), paint);
                paint.setXfermode(null);
                canvas.restoreToCount(sc);
                imageView.setImageBitmap(bBack);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // The filter is cleared so that no earlier MULTIPLY filter from setCoverPngColor
                // darkens the composed bitmap again.
                imageView.clearColorFilter();
                onPhotoLoadComplete(rasterSlot.label);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                Logger.debug(TAG, "  setPngBgDrawable   onLoadingCancelled: ");
            }
        }, rasterSlot.useHighResImage());
    }

    /**
     * Searches the page layout's caption slots and returns the first one whose slotKey equals
     * slotName. Only if none matches does "dedication" map to the page's dedication slot. An empty
     * name returns null, and the page field must be set.
     */
    public PhotoSlotBase getCaptionSlotBySlotName(String slotName) {
        if (TextUtils.isEmpty(slotName)) {
            Logger.error(TAG, "getCaptionSlotBySlotName--->slotName = null!");
            return null;
        }
        LayoutTemplate layoutTemplate = page.getLayoutTemplate();
        if (layoutTemplate != null) {
            ArrayList<PhotoSlotBase> captionSlots = layoutTemplate.getLayoutTemplateCaptionSlots(page.getLayout());
            if (captionSlots != null) {
                for (PhotoSlotBase slot: captionSlots) {
                    if (slot.slotKey.equals(slotName)) {
                        return slot;
                    }
                }
            }
        }
        if (TextUtils.equals(slotName, "dedication")) {
            return page.getDedicationSlot();
        }
        return null;
    }

    /**
     * Feeds the caption text, slot bounds and display size into the shared TextFitter and returns
     * its fit. A null slot or view returns null.
     */
    protected TextFitter.FitResult refreshCaptionContentAndFontSize(PhotoSlotBase slot, TextView editText) {
        if (slot == null || editText == null) {
            Logger.error(TAG, "refreshCaptionFontSize--->slot==null || editText==null!");
            return null;
        }

        if (captionRenderer == null) {
            captionRenderer = new TextFitter();
        }
        // The screen size from windowManager becomes the fitter's pageBounds.
        int w = windowManager.getDefaultDisplay().getWidth();
        int h = windowManager.getDefaultDisplay().getHeight();

        captionRenderer.slotKey =  slot.slotKey;
        captionRenderer.pageSize = new SizeF(pageWidth, pageHeight);
        captionRenderer.page = getWDPage();
        captionRenderer.textContent = editText.getText() == null ? "" : editText.getText().toString();
        // fontChanged is true only for the front cover.
        captionRenderer.fontChanged = page.getPageType() == WDPage.PageType.CoverFront;
        captionRenderer.textBounds = new RectF(0, 0, pageWidth * slot.widthRatio, pageHeight * slot.heightRatio);
        captionRenderer.pageBounds = new RectF(0, 0, w, h);
        captionRenderer.useScreenSize = false;
        // The spine path applies only when the display options mark a spine view and the slot is a
        // PhotoSlotScaled. The spine slot's ratios then replace the slot's bounds.
        if (displayOptions != null && displayOptions.spineView && slot instanceof PhotoSlotScaled) {
            PhotoSlotScaled spine = DimensionHelper.getInstance().getSpineSlot();
            captionRenderer.enabled = true;
            captionRenderer.spineWidth = pageHeight;
            // The spine width is the page height. Example: pageHeight 600 and extraScale 0.1 give
            // a spine height of 60. With spine.x 0.1 and widthRatio 0.8, the text runs from 60 to
            // 540.
            captionRenderer.spineHeight = pageHeight * spine.extraScale;
            captionRenderer.textBounds = new RectF( captionRenderer.spineWidth  * spine.x,
                    captionRenderer.spineHeight * spine.y,
                    captionRenderer.spineWidth  * spine.x + captionRenderer.spineWidth  * spine.widthRatio,
                    captionRenderer.spineHeight * spine.y + captionRenderer.spineHeight * spine.heightRatio);
            return captionRenderer.runForSpine();
        } else {
            return captionRenderer.run();
        }
    }

    /**
     * Variant for multi-line social captions. It uses the screen baseline size as pageBounds and
     * leaves pageSize and the spine fields as the last call set them.
     */
    protected TextFitter.MultiLineFontParam refreshSocialCaptionContentAndFontSize(PhotoSlotBase slot, TextView editText) {
        if (slot == null || editText == null) {
            Logger.error(TAG, "refreshSocialCaptionContentAndFontSize--->slot==null || editText==null!");
            return null;
        }

        if (captionRenderer == null) {
            captionRenderer = new TextFitter();
        }
        SizeF sizeF = TextFitter.getScreenBaseLineSize(getContext());

        captionRenderer.slotKey =  slot.slotKey;
        // Gives the fitter this view, which refreshCaptionContentAndFontSize never resets.
        captionRenderer.pageView = this;
        captionRenderer.page = getWDPage();
        captionRenderer.textContent = editText.getText() == null ? "" : editText.getText().toString();
        captionRenderer.fontChanged = page.getPageType() == WDPage.PageType.CoverFront;
        captionRenderer.textBounds = new RectF(0, 0, pageWidth * slot.widthRatio, pageHeight * slot.heightRatio);
        captionRenderer.pageBounds = new RectF(0, 0, sizeF.getWidth(), sizeF.getHeight());
        captionRenderer.useScreenSize = false;
        // The flag is true only for comment slots.
        return captionRenderer.getMultiLineParam(slot.slotTag == PhotoSlotBase.SlotTag.Comments);
    }
}
