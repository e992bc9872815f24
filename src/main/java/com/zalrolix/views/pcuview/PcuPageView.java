/*
 * Runs a page of photo slots in which a long press lifts a translucent copy of a slot's photo into
 * its own window, a move drags it, and lifting the finger over another slot swaps the two photos
 * with an animation. A long press captures the photo and calls createDragImage, ACTION_MOVE calls
 * onDragItem, and ACTION_UP or onLongPressUp calls onFingerUp, which calls swapPhoto; the
 * animation then calls onSwapPhotoFinished. These steps share selectedImageView, dragImageView,
 * dragLayout, dragParams, the raw offsets and the swapping flag. init must run after the slot
 * views are registered and before any long press, since it sets windowManager and statusBarHeight.
 */
package com.zalrolix.views.pcuview;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.fplib.tools.AppPreferences;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.PhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicPhoto;
import com.zalrolix.views.ImageTouchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PcuPageView implements GestureTouchListener.GestureListener {
    protected static final String   LOG_TAG             = PcuPageView.class.getSimpleName();
    /**
     * Computed once from the application context. The drag view is grown by this amount and
     * shifted back by half of it on each side, so it stays centred on the slot.
     */
    protected static final int dragPadding = CommonUtils.dipToPixels(AppConfig.getApplication(), 0.0f);
    /**
     * Searched by slot name in getPhoto; swapPhoto rewrites the slotName of entries, so a photo's
     * slot is whatever its model currently says.
     */
    protected ArrayList<? extends DynamicPhoto> photos = new ArrayList<DynamicPhoto>();
    /**
     * Slot geometry fields (x2, y2, width2, height2) are multiplied by pageSize, so they are
     * fractions of the page.
     */
    private List<PhotoSlot> photoSlots = new ArrayList<PhotoSlot>();
    private boolean photoEditEnable = false; // When on, touches enable the photo's gestures

    protected boolean singleTapEnabled = true;
    /**
     * True from the start to the end of the swap animation. While it is set, swapPhoto,
     * onSwapPhotoFinished and removeDragImage return at once, so the overlay is not torn down
     * mid-animation.
     */
    protected boolean swapping = false; // swapping a photo.
    /**
     * Raw screen coordinate minus view-local coordinate at the last down or long press. Adding it
     * turns page positions into screen positions for the overlay window.
     */
    protected int rawOffsetY;
    protected int rawOffsetX;
    protected int downX;
    protected int downY;
    /**
     * Finger position relative to the grabbed photo view's top-left corner, so the dragged copy
     * keeps the same grab point under the finger.
     */
    protected int touchOffsetY;
    protected int touchOffsetX;

    /**
     * A long press is ignored while this is true; ACTION_CANCEL resets it.
     */
    protected boolean touchBlocked = false;
    protected boolean dragEnabled = false;
    protected Bitmap dragBitmap;
    /**
     * -1 means no drag start has been recorded yet; both are reset to -1 when a swap gesture ends
     * or is cancelled.
     */
    protected int dragStartX = -1;
    protected int dragStartY = -1;
    protected WindowManager windowManager;
    protected WindowManager.LayoutParams windowParams;
    protected FrameLayout.LayoutParams dragParams;
    /**
     * Set by a long press that starts a drag; cleared by finger up and by cancel.
     */
    protected boolean swapPhotoMode = false;

    WDImageTouchView selectedImageView = null; // image Long Tap Chosen
    protected WDImageTouchView dragImageView; // dragging image
    protected FrameLayout dragLayout;
    /**
     * Filled by setPhotoSlotView, keyed by slot name; init tags each registered view with its
     * slot.
     */
    protected HashMap<String, ImageView> photoSlotViews = new HashMap<>();

    protected int statusBarHeight;

    /**
     * Only stores the parent, page size and slots; init must still be called before gestures are
     * used.
     */
    public PcuPageView(ViewGroup photosParentFrameLayout, List<PhotoSlot> photoSlots, Size pageSize) {
        this.photosParent = photosParentFrameLayout;
        this.pageSize = pageSize;
        setPhotoSlots(photoSlots);
    }

    public void setSingleTapEnable(boolean enabled) {
        singleTapEnabled = enabled;
    }

    public ViewGroup getPhotosParentFrameLayout() {
        return photosParent;
    }
    private ViewGroup photosParent;
    private Size pageSize;

    private Context getContext() {
        return photosParent.getContext();
    }

    private View getRootView() {
        return photosParent.getRootView();
    }

    public void setPcuPhotos(ArrayList<? extends DynamicPhoto> photos2) {
        this.photos = photos2;
    }
    public void setPhotoSlots(List<PhotoSlot> photoSlots) {
        this.photoSlots = photoSlots;
    }

    public List<PhotoSlot> getPhotoSlots() {
        return photoSlots;
    }
    /**
     * Linear search returning the first photo whose slotName matches exactly, with case
     * sensitivity, unlike getPhotoSlotBySlotName which ignores case. Returns null on a null or
     * empty list or no match.
     */
    public DynamicPhoto getPhoto(String slotName) {
        if (this.photos != null && !this.photos.isEmpty()) {
            for (DynamicPhoto p : this.photos) {
                if (TextUtils.equals(slotName, p.slotName))
                    return p;
            }
        }
        return null;
    }

    /**
     * If the slot list is null, it returns after fetching the window manager and status bar
     * height. Slots with no registered view are skipped, and each registered view is cast to
     * WDImageTouchView.
     */
    public void init() {
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        statusBarHeight   = CommonUtils.getStatusHeight(getContext());
        List<PhotoSlot> slots = getPhotoSlots();
        if (null == slots)
            return;

        //set each image tag for later using image-slot's image comparison.
        for (PhotoSlot ps : getPhotoSlots()) {
            ImageView iv = photoSlotViews.get(ps.slotName);
            if (iv != null) {
                iv.setTag(ps.slotName);
                ((WDImageTouchView) iv).setPhotoSlot(ps);
            }
        }
    }

    public boolean isMultiPhotoSlot() {
        // True whenever at least one slot exists; this gates dragging and swapping. Throws if the
        // slot list is null.
        return getPhotoSlots().size() > 0;
    }

    // Swaps the photos of two slots with an animation
    protected void swapPhoto(final WDImageTouchView from, final WDImageTouchView to) {
        // A second drop during the running animation is ignored, leaving the overlay to the
        // running swap.
        if (swapping){
            Log.e(LOG_TAG, "swapPhoto: isSwapping = true");
            return;
        }
        // A drop outside any photo view arrives as a null view here; the overlay is removed and
        // the original view is shown again.
        if (from == null) {
            onSwapPhotoFinished();
            removeDragImage();
            Log.e(LOG_TAG, "swapPhoto--->from==null!");
            return;
        }
        if (to == null) {
            removeDragImage();
            onSwapPhotoFinished();
            Log.e(LOG_TAG, "swapPhoto--->to==null!");
            return;
        }
        final PCUPhotoView fromView = (PCUPhotoView) from.getParent();
        final PCUPhotoView toView = (PCUPhotoView) to.getParent();

        final String fromSlotName = fromView.getSlotName();
        final String toSlotName = toView.getSlotName();
        Log.d(LOG_TAG, "swapPhoto--->" + fromSlotName + " to " + toSlotName);
        // Dropping on the same slot, compared case-insensitively, only restores the original view
        // and removes the overlay.
        if (fromSlotName.equalsIgnoreCase(toSlotName)) {
            Log.d(LOG_TAG, "swapPhoto--->same slot!");
            onSwapPhotoFinished();
            return;
        }
        MDPhotoEditHelper fromMaskHelper = from.getMaskHelper();
        MDPhotoEditHelper toMaskHelper = to.getMaskHelper();
        DynamicPhoto fromPhoto = getPhoto(fromSlotName);
        DynamicPhoto toPhoto = getPhoto(toSlotName);
        // When one side has no photo, the other side's view loses its mask helper, because it is
        // about to receive that empty slot.
        if (fromPhoto == null) {
            to.removeMaskHelper();
        }
        if (toPhoto == null) {
            from.removeMaskHelper();
        }
        // The models swap slot names first, so getPhoto answers with the new owners from here on.
        if (fromPhoto == null) {
            Log.e(LOG_TAG, "swapPhoto--->photo_from==null!");
        } else {
            fromPhoto.setSlotName(toSlotName);
        }
        if (toPhoto == null) {
            Log.e(LOG_TAG, "swapPhoto--->photo_to==null!");
        } else {
            toPhoto.setSlotName(fromSlotName);
        }
        // Build edit helpers for both photos in their target slots
        Bitmap fromBmp = from.getDrawable() != null ? ((BitmapDrawable) from.getDrawable()).getBitmap() : null;
        // getSlotEditHelper also puts each bitmap on its view: the from bitmap goes on
        // dragImageView, sized for the to slot and cropped like the to view's current edit. The to
        // bitmap goes on a fresh view, fitted to the from slot.
        MDPhotoEditHelper fromNewMaskHelper = getSlotEditHelper(getPhotoSlotBySlotName(toSlotName), to, dragImageView, fromBmp);
        final WDImageTouchView newDragView = new WDImageTouchView(getContext());
        Bitmap toBmp = to.getDrawable() != null ? ((BitmapDrawable) to.getDrawable()).getBitmap() : null;
        MDPhotoEditHelper toNewMaskHelper = getSlotEditHelper(getPhotoSlotBySlotName(fromSlotName), from, newDragView, toBmp);

        List<Animator> animations = new ArrayList<Animator>();

        FrameLayout.LayoutParams fromParams = getLayoutParamsBySlot(getPhotoSlotBySlotName(fromSlotName));
        FrameLayout.LayoutParams toParams = getLayoutParamsBySlot(getPhotoSlotBySlotName(toSlotName));
        // The reverse flight from the drop slot back to the source slot exists only while the
        // overlay layout does. The dragged copy is brought to the front so it stays above that
        // second view.
        if (dragLayout != null) {
            // Animate from destination mask to source mask.
            Animator animator2 = createSecondDragViewAnimation(to, newDragView, fromParams, toParams, toMaskHelper, toNewMaskHelper);
            animations.add(animator2);
            dragLayout.bringChildToFront(dragImageView);
        }

        // These window params are never added to a window; they only carry the target rectangle
        // for createDragimageAnimations, in overlay coordinates.
        final WindowManager.LayoutParams rootLp = new WindowManager.LayoutParams();

        rootLp.format = PixelFormat.TRANSLUCENT;
        rootLp.gravity = Gravity.TOP | Gravity.LEFT;
        rootLp.x = rawOffsetX + toParams.leftMargin;
        // Subtracts the status bar height when it is shown because the overlay window starts at y
        // = statusBarHeight, matching the offset used in onDragItem.
        rootLp.y = rawOffsetY - (CommonUtils.isStatusBarShown(getContext()) ? statusBarHeight : 0) + toParams.topMargin;
        rootLp.width = toParams.width;
        rootLp.height = toParams.height;

        Animator animator = createDragimageAnimations(rootLp);
        animations.add(animator);

        // The copy switches to matrix scaling and starts from the source view's crop, then
        // animates to the crop computed for the target slot.
        if (fromMaskHelper != null) {
            dragImageView.setScaleType(ImageView.ScaleType.MATRIX);
            dragImageView.setInitialMaskHelper(fromMaskHelper);

            Animator maskAnimation = dragImageView.getAnimatorToMaskHelper(fromNewMaskHelper, true);
            if (maskAnimation != null) {
                animations.add(maskAnimation);
            }
        }
        // The views get their new photos before the animation. The drop view is hidden so only the
        // two flying copies are seen until the end callback shows it again.
        from.setPhoto(toPhoto);
        to.setPhoto(fromPhoto);
        to.setVisibility(View.GONE);

        AnimatorSet aniSet = new AnimatorSet();
        aniSet.playTogether(animations);
        // The 200 ms duration and the interpolator set here override those of every child
        // animator, including the ones returned without a duration.
        aniSet.setDuration(200);
        aniSet.setInterpolator(new AccelerateDecelerateInterpolator());

        aniSet.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                swapping = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // swapping is cleared before onSwapPhotoFinished, otherwise its guard would skip
                // the overlay removal.
                swapping = false;

                from.setVisibility(View.VISIBLE);
                to.setVisibility(View.VISIBLE);
                onSwapPhotoFinished();

                // photoPath is exchanged between the two views' params so each view refreshes with
                // the photo it now holds.
                final String fromPhotoId = fromView.getViewParams().photoPath;
                final String toPhotoId = toView.getViewParams().photoPath;

                fromView.getViewParams().photoPath = toPhotoId;
                toView.getViewParams().photoPath = fromPhotoId;
                // Refresh both views to update the photo positions
                fromView.refresh();
                toView.refresh();

            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // If swapping is still true here, this returns at once; the end callback, which
                // Android also calls after a cancel, does the cleanup.
                onSwapPhotoFinished();
            }
        });
        aniSet.start();
    }

    /**
     * Shows the selected view again, since the drag hid it, and removes the overlay; it does
     * nothing while the swap animation runs.
     */
    protected void onSwapPhotoFinished(){
        if (swapping){
            Log.e(LOG_TAG, "onSwapPhotoFinished: isSwapping = true");
            return;
        }
        if (selectedImageView != null) {
            selectedImageView.setVisibility(View.VISIBLE);
        }
        removeDragImage();
    }

   /**
    * Four int animators write into the shared dragParams. Only the X listener calls
    * updateViewLayout, and since all four run together it pushes the Y, width and height values as
    * well. Example: leftMargin 120 toward target.x 300 is 210 at the halfway point. The returned
    * set has no duration of its own.
    */
   protected AnimatorSet createDragimageAnimations(WindowManager.LayoutParams target) {
        int w = dragParams.width;
        int h = dragParams.height;
        int l = dragParams.leftMargin;
        int t = dragParams.topMargin;

        // Animate from where we let go to the destination
        ValueAnimator animatorX = ValueAnimator.ofInt(l, target.x);
        animatorX.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                dragParams.leftMargin = (Integer) animation.getAnimatedValue();
                dragLayout.updateViewLayout(dragImageView, dragParams);
            }
        });
        ValueAnimator animatorY = ValueAnimator.ofInt(t, target.y);
        animatorY.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                dragParams.topMargin = (Integer) animation.getAnimatedValue();
            }
        });
        ValueAnimator animatorW = ValueAnimator.ofInt(w, target.width);
        animatorW.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                dragParams.width = (Integer) animation.getAnimatedValue();
            }
        });
        ValueAnimator animatorH = ValueAnimator.ofInt(h, target.height);
        animatorH.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                dragParams.height = (Integer) animation.getAnimatedValue();
            }
        });
        AnimatorSet animations = new AnimatorSet();
        animations.playTogether(animatorX, animatorY, animatorW, animatorH);

        return  animations;
    }

    /**
     * Returns null when either helper is missing. Otherwise it shows sourceView's bitmap on
     * targetView, adds it to the overlay and animates its rectangle and crop. In swapPhoto,
     * sourceView is the drop view and targetView is the fresh view.
     */
    protected AnimatorSet createSecondDragViewAnimation(final WDImageTouchView sourceView, final WDImageTouchView targetView, FrameLayout.LayoutParams sourceLayoutParams,
                                                     FrameLayout.LayoutParams targetLayoutParams, MDPhotoEditHelper sourceMaskHelper, MDPhotoEditHelper targetMaskHelper) {
        if (sourceMaskHelper == null || targetMaskHelper == null)
            return null;

        Bitmap sourceBitmap = ((BitmapDrawable) sourceView.getDrawable()).getBitmap();
        targetView.setImageBitmap(sourceBitmap);
        if (sourceMaskHelper != null) {
            targetView.setInitialMaskHelper(sourceMaskHelper);
        }
        else {
            targetView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        // Start at the target slot and move to the source slot
        final FrameLayout.LayoutParams startParams = new FrameLayout.LayoutParams(targetLayoutParams.width, targetLayoutParams.height);
        startParams.leftMargin = rawOffsetX + targetLayoutParams.leftMargin;
        startParams.topMargin = rawOffsetY + targetLayoutParams.topMargin - (CommonUtils.isStatusBarShown(getContext()) ? statusBarHeight : 0);
        final FrameLayout.LayoutParams endParams = new FrameLayout.LayoutParams(sourceLayoutParams.width, sourceLayoutParams.height);
        endParams.leftMargin = rawOffsetX + sourceLayoutParams.leftMargin;
        endParams.topMargin = rawOffsetY - (CommonUtils.isStatusBarShown(getContext()) ? statusBarHeight : 0) + sourceLayoutParams.topMargin;
        endParams.gravity = Gravity.LEFT | Gravity.TOP;
        // Added with default params; the first X update applies endParams.
        dragLayout.addView(targetView);

        /*Animate target's set */
        ValueAnimator animatorX = ValueAnimator.ofInt(startParams.leftMargin, endParams.leftMargin);
        ValueAnimator animatorY = ValueAnimator.ofInt(startParams.topMargin, endParams.topMargin);
        ValueAnimator animatorW = ValueAnimator.ofInt(startParams.width, endParams.width);
        ValueAnimator animatorH = ValueAnimator.ofInt(startParams.height, endParams.height);

        animatorX.addUpdateListener(new AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                endParams.leftMargin = (Integer) animation.getAnimatedValue();
                dragLayout.updateViewLayout(targetView, endParams);
            }
        });
        animatorY.addUpdateListener(new AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                endParams.topMargin = (Integer) animation.getAnimatedValue();
            }
        });
        animatorW.addUpdateListener(new AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                endParams.width = (Integer) animation.getAnimatedValue();
            }
        });
        animatorH.addUpdateListener(new AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                endParams.height = (Integer) animation.getAnimatedValue();
            }
        });

        /*Animate mask*/
        Animator animatorMask = targetView.getAnimatorToMaskHelper(targetMaskHelper, true);

        List<Animator> animations = new ArrayList<Animator>();
        animations.add(animatorX);
        animations.add(animatorY);
        animations.add(animatorW);
        animations.add(animatorH);
        if (animatorMask != null) {
            animations.add(animatorMask);
        }
        final AnimatorSet aniSet = new AnimatorSet();
        aniSet.playTogether(animations);
        aniSet.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                dragLayout.removeView(targetView);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        return aniSet;
    }

    /**
     * Builds a full-screen, non-focusable, non-touchable overlay window, so touches still reach
     * the page and the gesture stream continues. It holds a FrameLayout with the snapshot
     * positioned by margins; later moves only change those margins.
     */
    protected void createDragImage(Bitmap bitmap, int touchX, int touchY) {
        windowParams = new WindowManager.LayoutParams();
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        // The preference is made more opaque: values up to 60 gain 20, values from 61 to 75 gain
        // 10, and higher values are kept, then the result is capped at 100. Example: the default
        // 75 becomes 85, giving alpha 0.85; 50 becomes 70; 95 stays 95.
        int transparency = AppPreferences.instance().getInt("page_dragging_transparency", 75);
        if (transparency <= 60) {
            transparency += 20;
        } else if (transparency <= 75) {
            transparency += 10;
        }
        // Cap the alpha at 100 percent
        if (transparency > 100) {
            transparency = 100;
        }
        windowParams.alpha = (float) transparency / 100.0f;
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        windowParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // vx cancels a horizontal screen offset of the content, see getViewLocation. Any failure,
        // such as a root that is not a ViewGroup, leaves it at 0.
        int vx = 0;
        try {
            vx = getViewLocation(((ViewGroup) getRootView()).getChildAt(0));
        } catch (Exception e) {
            e.printStackTrace();
        }

        windowParams.x = 0;
        windowParams.y = statusBarHeight;

        dragParams = new FrameLayout.LayoutParams(windowParams.width, windowParams.height);
        // Touch minus grab offset gives the photo's top-left on the page, and the raw offset
        // converts that to the screen. Example: touchX 250, touchOffsetX 50, rawOffsetX 40, vx 0
        // and zero padding give leftMargin 240.
        dragParams.leftMargin = touchX - touchOffsetX + rawOffsetX - dragPadding/2 + vx;
        dragParams.topMargin = touchY - this.touchOffsetY + rawOffsetY - dragPadding/2 - ((CommonUtils.isStatusBarShown(getContext()) ? statusBarHeight : 0));
        dragParams.gravity = Gravity.TOP | Gravity.LEFT;
        // The copy takes the selected slot's pixel size plus padding; without a selection it wraps
        // its bitmap.
        if (selectedImageView != null) {
            PhotoSlot ps = getSelectedPhotoSlot();
            dragParams.width = CommonUtils.mathRound2Int(ps.width2 * pageSize.getWidth()+dragPadding);
            dragParams.height = CommonUtils.mathRound2Int(ps.height2 * pageSize.getHeight()+dragPadding);

        } else{
            dragParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            dragParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        dragImageView = new WDImageTouchView(getContext());
        dragImageView.setImageBitmap(bitmap);
        dragImageView.setAlpha(windowParams.alpha);

        dragLayout = new FrameLayout(getContext());
        dragLayout.setAlpha(windowParams.alpha);
        dragLayout.addView(dragImageView, dragParams);

        windowManager.addView(dragLayout, windowParams);
    }

    // Removes the floating drag image.
    protected void removeDragImage() {
        if (swapping){
            Log.e(LOG_TAG, "removeDragImage: isSwapping = true");
            return;
        }
        if (dragImageView != null) {
            getPhotosParentFrameLayout().post(new Runnable() {
                @Override
                public void run() {
                    if (windowManager != null && dragLayout != null) {
                        windowManager.removeView(dragLayout);
                    }
                    dragImageView = null;
                    dragLayout = null;
                }
            });
        }
    }

    /**
     * Uses the same margin formula as createDragImage, with vx recomputed on each move, so the
     * copy follows the finger and keeps its grab point.
     */
    protected void onDragItem(int x, int y) {
        Log.e(LOG_TAG, "onDragItem--->" + x + ", " + y);
        if (dragImageView != null && dragLayout != null) {
            this.getImageViewByXY(x, y);
            int vx = 0;
            try {
                vx = getViewLocation(((ViewGroup) getRootView()).getChildAt(0));
            } catch (Exception e) {
                e.printStackTrace();
            }

            dragParams.leftMargin = x - touchOffsetX + rawOffsetX - dragPadding/2 + vx;
            dragParams.topMargin = y - this.touchOffsetY + rawOffsetY
                    - dragPadding/2 - (CommonUtils.isStatusBarShown(getContext()) ? statusBarHeight : 0);
            dragLayout.updateViewLayout(dragImageView, dragParams);
        } else {
            Log.e(LOG_TAG, "onDragItem--->mDragImageView==null || mFrameLayout == null");
        }

    }

    public boolean isSwapPhoto() {
        return swapPhotoMode;
    }

    /**
     * With no selection, it falls back to the first slot's view. Otherwise, if the view registered
     * under the selected photo's current slot name holds a different photo object, as can happen
     * after a swap renamed slots, the selection moves to that view. Any exception, such as a
     * missing photo or view, is printed and leaves the selection unchanged.
     */
    public WDImageTouchView getM_gesture_imageView() {
        if (selectedImageView == null) {

            List<PhotoSlot> slots = getPhotoSlots();
            if (slots != null && slots.size() > 0) {
                selectedImageView = (WDImageTouchView) getImageViewByPhotoSlot(slots.get(0));
            }
        } else {
            try {
                DynamicPhoto itemPhoto = selectedImageView.getPhoto();
                WDImageTouchView imgv = (WDImageTouchView) getImageViewByPhotoSlotName(itemPhoto.getSlotName());
                if (!itemPhoto.equals(imgv.getPhoto())) {
                    selectedImageView = imgv;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return selectedImageView;
    }

    @Override
    public boolean onEasyTouch(View v, MotionEvent event) {
        Log.d(LOG_TAG, "onEasyTouch event = " + event);

        // A null event is reported as consumed.
        if (event == null) {
            Log.e(LOG_TAG,  "onEasyTouch: event == null" );
            return true;
        }

        System.out.println("PageView - onEasyTouch--->>> count = " + event.getPointerCount());

        //Process multi-touch events.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            downX = (int) event.getX();
            downY = (int) event.getY();
            // Raw minus local gives the page's screen offset, used later to place the overlay.
            rawOffsetY = (int) (event.getRawY() - downY);
            rawOffsetX = (int) (event.getRawX() - downX);

            selectedImageView = this.getImageViewByXY((int) event.getX(), (int) event
                .getY());

            break;

        case MotionEvent.ACTION_MOVE: {
            int x = (int) event.getX();
            int y = (int) event.getY();
            if (selectedImageView != null) {
                // Dragging needs swap mode, at least one slot and exactly one pointer; a second
                // finger stops the copy from moving.
                if (this.isSwapPhoto() && isMultiPhotoSlot() && event.getPointerCount() == 1) {
                    if (dragStartX == -1) {
                        dragStartX = x;
                    }
                    if (dragStartY == -1) {
                        dragStartY = y;
                    }
                    // The original view is hidden only after a move of at least 5 px on either
                    // axis. Example: start (100,100) and now (103,106) give dy 6, so it is hidden.
                    // INVISIBLE keeps its layout space.
                    if (Math.abs(x - dragStartX) >= 5 || Math.abs(y - dragStartY) >= 5) {
                        selectedImageView.setVisibility(View.INVISIBLE);
                    }
                    // Returning true consumes the move, so no other gesture sees it during a drag.
                    onDragItem(x, y);
                    return true;
                }
            } else {
                System.out.println("onTouchEvent--->>>3 m_gesture_imageView = null, photoEditEnable = "
                    + photoEditEnable);
            }
            break;
        }
        case MotionEvent.ACTION_UP:
            onFingerUp(event);
            break;

        case MotionEvent.ACTION_CANCEL:
            System.out.println("WDPageView - onEasyTouch--->>>ACTION_CANCEL count = "
                    + event.getPointerCount());

            // Cancel shows the selected view again, resets the drag state and ends swap mode, then
            // removes the overlay.
            touchBlocked = false;

            if (selectedImageView != null) {
                selectedImageView.setVisibility(View.VISIBLE);

                // swap photo mode
                if (swapPhotoMode && isMultiPhotoSlot()) {
                    dragStartX = -1;
                    dragStartY = -1;
                    swapPhotoMode = false;
                    getPhotosParentFrameLayout().invalidate();
                } else {
                    removeDragImage();
                }
                removeDragImage();

            } else {
                System.out.println("onTouchEvent--->>>m_gesture_imageView = null, photoEditEnable = "
                    + photoEditEnable);
                removeDragImage();
            }

            break;

        // Pointer and other events select the view under the pointer if none is selected yet. The
        // image view's own gestures are enabled only when photoEditEnable is true.
        default: {
            if (selectedImageView == null) {
                selectedImageView = this.getImageViewByXY((int) event.getX(), (int) event.getY());
            }

            if (selectedImageView != null && photoEditEnable) {
                selectedImageView.enableGesture(photoEditEnable);
                return false;
            }
            System.out.println("onTouchEvent--->>>m_gesture_imageView = null, photoEditEnable = " + photoEditEnable);
            break;
        }

        }
        return false;
    }

    /**
     * In swap mode, the view under the finger (null outside any photo) is passed to swapPhoto. Its
     * exceptions are caught so the drag state is still reset. The selection then moves to the drop
     * view. Outside swap mode only the overlay is removed.
     */
    protected void onFingerUp(MotionEvent event) {
        if (selectedImageView != null) {
            if (swapPhotoMode && isMultiPhotoSlot()) {
                WDImageTouchView m_up_imageView = this.getImageViewByXY((int) event.getX(), (int) event.getY());
                try {
                    swapPhoto(selectedImageView, m_up_imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dragStartX = -1;
                dragStartY = -1;
                swapPhotoMode = false;

                // set selected image view as mUp_imageView
                selectedImageView = m_up_imageView;
                getPhotosParentFrameLayout().invalidate();
            } else {
                removeDragImage();
            }
        } else {
            System.out.println("onTouchEvent--->>>2 m_gesture_imageView = null, photoEditEnable = ");
            removeDragImage();
        }
    }

    // Click.
    @Override
    public void onSingleTap(MotionEvent e) {
        // A tap only changes the selection; a disabled tap leaves it as it was.
        int x = (int) e.getX();
        int y = (int) e.getY();
        if (!singleTapEnabled) {
            Log.e(LOG_TAG, "onSingleTap--->return, singleTapEnable = " + singleTapEnabled);
            return;
        }
        selectedImageView = this.getImageViewByXY(x, y);
    }

    @Override
    public void onDoubleTap(int x, int y) {
    }

    @Override
    public void onPageLeftSwipe() {
    }

    @Override
    public void onPageRightSwipe() {
    }

	/**
	 * Starts dragging the photo under the finger.
	 */
    @Override
    public void onLongPress_S(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();

        // Down position and raw offsets are recomputed from the long-press event, since
        // createDragImage and the move handler depend on them.
        downX = x;
        downY = y;
        rawOffsetY = (int) (e.getRawY() - y);
        rawOffsetX = (int) (e.getRawX() - x);

        selectedImageView = this.getImageViewByXY((int) e.getX(),
            (int) e.getY());
        if (selectedImageView == null) {
            return;
        }
        // Pinch support is removed before the checks below, so it stays off even when no drag
        // starts.
        selectedImageView.removeTouchSupport(); // disable pinch first.
        // Only if the selected image has a photo set
        if (!getPhotoViewOf(selectedImageView).isPhotoAdded()) {
            return;
        }

        if (!isMultiPhotoSlot()) {
            return;
        }

        // No drag starts while touches are blocked or while the view is still animating.
        if (touchBlocked || selectedImageView.isInMovingAnimation()) {
            return;
        }

        if (selectedImageView == null) {
            Log.e(LOG_TAG, "WDPageView.onLongPress_S--->m_gesture_imageView==null");
            return;
        }
        swapPhotoMode = true;

        // The drawing cache is enabled only long enough to copy the view's current pixels into
        // dragBitmap.
        selectedImageView.setDrawingCacheEnabled(true);

        dragBitmap = Bitmap.createBitmap(selectedImageView.getDrawingCache());
        selectedImageView.destroyDrawingCache();
        // The offsets are relative to the PCUPhotoView parent's position in the page, which is the
        // rectangle getImageViewByXY hit-tests.
        touchOffsetY = downY - ((PCUPhotoView) selectedImageView.getParent()).getTop();
        touchOffsetX = downX - ((PCUPhotoView) selectedImageView.getParent()).getLeft();

        createDragImage(dragBitmap, downX, downY);
    }

    @Override
    public void onLongPress_L(MotionEvent e) {
        onLongPress_S(e);
    }

    @Override
    public void onLongPressUp(MotionEvent e) {
        onFingerUp(e);
    }

    public void setPhotoSlotView(String slotName, ImageView imageView) {
        photoSlotViews.put(slotName, imageView);
    }

    /**
     * Hit-tests children in index order against their translated bounds with strict inequalities,
     * so edges miss. Example: a view at x 100 with width 200 is hit at 101 to 299 but not at 100
     * or 300. The lowest index wins on overlap; null means no photo view is under the point.
     */
    public WDImageTouchView getImageViewByXY(int x, int y) {
        WDImageTouchView image = null;
        for (int i = 0, count = getPhotosParentFrameLayout().getChildCount(); i < count; i++) {
            final View view = getPhotosParentFrameLayout().getChildAt(i);

            float l = view.getX();
            float t = view.getY();
            float w = view.getWidth();
            float h = view.getHeight();
            if (x > l && x < l + w && y > t && y < t + h && view instanceof PCUPhotoView) {
                image = (WDImageTouchView) ((PCUPhotoView) view).getImageTouchView();
                break;
            }
        }

        return image;
    }

    public ImageView getImageViewByPhotoSlot(PhotoSlot photoSlot) {
        return getImageViewByPhotoSlotName(photoSlot.slotName);
    }

    /**
     * Case-sensitive match on the PCUPhotoView's slot name; a null or empty name returns null
     * without searching.
     */
    public ImageView getImageViewByPhotoSlotName(String slotName) {
        if (TextUtils.isEmpty(slotName)) {
            Log.e(LOG_TAG, "getImageViewByPhotoSlotName--->slotName==null!");
            return null;
        }
        for (int i = 0; i < getPhotosParentFrameLayout().getChildCount(); i++) {
            if (getPhotosParentFrameLayout().getChildAt(i) instanceof PCUPhotoView) {
                PCUPhotoView photoEditView = (PCUPhotoView) getPhotosParentFrameLayout().getChildAt(i);
                if (TextUtils.equals(photoEditView.getSlotName(), slotName)) {
                    return photoEditView.getImageTouchView();
                }
            }
        }

        return null;
    }

    /**
     * Falls back to getM_gesture_imageView when nothing is selected. If the view's parent is not a
     * PCUPhotoView, sName stays null and no slot matches, so null is returned.
     */
    public PhotoSlot getSelectedPhotoSlot() {
        if (selectedImageView == null) {
            selectedImageView = getM_gesture_imageView();
            Log.e(LOG_TAG, "getSelectedPhotoSlot--->slot==null!");
            if (selectedImageView == null) {
                return null;
            }
        }
        String sName = null;
        if (selectedImageView.getParent() instanceof PCUPhotoView) {
            PCUPhotoView photoEditView = (PCUPhotoView) selectedImageView.getParent();
            sName = photoEditView.getSlotName();
        }
        List<PhotoSlot> photoslots = getPhotoSlots();
        if (photoslots == null || photoslots.isEmpty()) {
            return null;
        }
        for (PhotoSlot photoSlot : photoslots) {
            if (photoSlot.slotName.equalsIgnoreCase(sName)) {
                return photoSlot;
            }
        }
        return null;
    }

    /**
     * Returns null when the content view, slot or bitmap is missing. Otherwise it puts the bitmap
     * on contentView and builds a helper sized to the slot's pixel rectangle with no bleed. It
     * copies imageView's relative edit when one exists and resets it otherwise, then stops the
     * bitmap from leaving blank areas.
     */
    protected MDPhotoEditHelper getSlotEditHelper(PhotoSlot slot, WDImageTouchView imageView,
                                                  WDImageTouchView contentView, Bitmap bmp) {
        WDImageTouchView imgV = imageView; // view the edit meta is taken from
        PhotoSlot slotA = slot; // slot the bitmap moves into
        ImageView dragImgV = contentView; // view that shows the bitmap
        Bitmap dragViewBmp = bmp;

        if (dragImgV == null || slotA == null || dragViewBmp == null)
            return null;

        String sName = slotA.slotName;
        getPhoto(sName);

        FrameLayout.LayoutParams params = getLayoutParamsBySlot(slotA);
        if (dragImgV != null) {

            dragImgV.setImageBitmap(dragViewBmp);
        }
        MDPhotoEditHelper anEditHelper = new MDPhotoEditHelper();
        anEditHelper.setBleeding(new RectF(0, 0, 0, 0));
        anEditHelper.setViewSize(new SizeF(params.width, params.height));
        anEditHelper.setFrameSize(new SizeF(params.width, params.height));
        anEditHelper.setBitmap(new MDPhotoEditHelper.BitmapSize(dragViewBmp.getWidth(), dragViewBmp.getHeight()));
        anEditHelper.setBitmapOrgSize(new SizeF(dragViewBmp.getWidth(), dragViewBmp.getHeight()));
        if (imgV == null || imgV.getMaskHelper() == null) {
            anEditHelper.ResetMeta();
        } else {
            anEditHelper.setRelativeMeta(imgV.getMaskHelper().getRelativeMeta());
        }
        if (imgV != null) {
            imgV.getMaskHelper();
        }
        anEditHelper.applyNoBlankLimit();
        return anEditHelper;

    }

    /**
     * Case-insensitive match; returns the first slot found, or null for an empty name or no match.
     */
    public PhotoSlot getPhotoSlotBySlotName(String slotName) {
        if (TextUtils.isEmpty(slotName)) {
            Log.e(LOG_TAG, "getPhotoSlotBySlotName--->slotName==null!");
            return null;
        }
        PhotoSlot photoSlot = null;
        List<PhotoSlot> photoSlots = getPhotoSlots();
        if (photoSlots != null) {
            for (PhotoSlot tmp : photoSlots) {
                if (tmp.slotName.equalsIgnoreCase(slotName)) {
                    photoSlot = tmp;
                    break;
                }
            }
        }
        return photoSlot;
    }

    /**
     * Converts the fractional slot to pixels. Width, or height, gains 1 when its own rounding
     * remainder plus that of left, or top, reaches 0.5, so the far edge is not lost to rounding
     * twice. Example: wF 200.4 and lF 123.3, rounded to 200 and 123, leave 0.4 + 0.3 = 0.7, giving
     * width 201 and right edge 324 for an exact 323.7.
     */
    protected FrameLayout.LayoutParams getLayoutParamsBySlot(PhotoSlot slot) {
        float wF = slot.width2 * pageSize.getWidth();
        int wI = CommonUtils.mathRound2Int(wF);
        float lF = slot.x2 * pageSize.getWidth();
        int lI = CommonUtils.mathRound2Int(lF);
        wI = wF-wI+(lF-lI)>=0.5f? wI+1:wI;
        float hF = slot.height2 * pageSize.getHeight();
        int hI = CommonUtils.mathRound2Int(hF);
        float tF = slot.y2 * pageSize.getHeight();
        int tI = CommonUtils.mathRound2Int(tF);
        hI = hF-hI+(tF-tI)>=0.5f? hI+1:hI;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(wI,
                hI);
        params.leftMargin = lI;
        params.topMargin = tI;

        return params;
    }

    /**
     * Below API 24 it returns 0. Otherwise it returns the negated screen x of the view when that x
     * is positive, and 0 if not. Example: content at screen x 540 gives -540, shifting overlay
     * margins back to the content's origin.
     */
    public static int getViewLocation(View view) {
        int vx = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return 0;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        if (location[0] > 0) {
            vx = location[0] * -1;
        }
        return vx;
    }
    /**
     * Assumes the image view sits directly inside a PCUPhotoView; any other parent throws
     * ClassCastException.
     */
    private PCUPhotoView getPhotoViewOf(ImageTouchView imageTouchView) {
        return (PCUPhotoView) imageTouchView.getParent();
    }


}
