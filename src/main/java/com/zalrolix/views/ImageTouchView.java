/*
 * An image view that shows a bitmap placed by an MDPhotoEditHelper and lets the user drag,
 * pinch-zoom and twist it by touch. TouchHandler turns touch events into offset and zoom calls on
 * the helper, reads the helper's matrix back and applies it through setImageMatrix. On release it
 * applies the helper's no-blank limit and the zoom cap, then animates from the displayed matrix to
 * the helper's new one. onDraw can clip the image through a mask bitmap, warp it into a
 * four-corner perspective in skew mode, and overlay face rectangles that getFaceRect rebuilds on
 * each matrix change. Gesture, rotate, flip and filter calls do nothing until a helper is
 * installed, and setImageBitmap must run first so the unfiltered drawable exists for filters.
 */
package com.zalrolix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

import androidx.appcompat.widget.AppCompatImageView;

import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.helper.ViewHelper;
import com.zalrolix.gesture.RotationGestureDetector;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;

import java.util.ArrayList;
import java.util.List;

public class ImageTouchView extends AppCompatImageView {

    private static final String TAG = ImageTouchView.class.getSimpleName();

    /**
     * Holds the image placement. Gestures write offsets, zooms and quarter turns into it, and the
     * displayed matrix is always read back with getMatrix(getCurrentMeta()) rather than kept here.
     */
    protected MDPhotoEditHelper                 maskHelper;

    /**
     * Set while a posted matrix animation runs. onTouch consumes events without acting on them
     * while it is true, so a gesture cannot fight the animation.
     */
    protected boolean                           animating = false;
    /**
     * Captured in setImageBitmap. The filter methods set this drawable back before building a
     * grayscale or sepia copy, so filters start from the unfiltered pixels instead of stacking.
     */
    protected BitmapDrawable                    originalDrawable = null; //this is for applying filter.

    private boolean                             gestureEnabled = false;
    private RotationGestureDetector             rotationDetector;
    /**
     * Accumulated from the rotation detector during a two-finger twist. It is read to decide on
     * rotate mode and to preview the turn, and is reset to 0 after the pointer-up commit.
     */
    private float                               rotationDegrees = 0;
    /**
     * Eight values, x then y, added to the view corners in the order top-left, top-right,
     * bottom-right, bottom-left to form the skew target. onDraw iterates it whenever skew mode is
     * on, so it must be set before enableSkewMode(true).
     */
    private float[]                             dstMargins;
    /**
     * Source quad for the skew warp. Its corners are taken in the same order as dstMargins.
     */
    private RectF                               srcRect;
    private boolean                             skewMode = false;
    /**
     * Stays -1 until onSizeChanged reports the laid-out size.
     */
    private int                                 viewWidth = -1;
    private int                                 viewHeight = -1;
    protected OnImageClickListener              imageClickListener = null;
    protected OnImageChangeListener             imageChangeListener = null;
    private Bitmap                              maskBitmap = null;
    private CustomPhotoView.Mode                customPhotoViewMode;
    protected OnGestureListener gestureListener = null;

    /**
     * Raw screen coordinates of the latest event and of the down event. hasMovedBeyondSlop
     * compares them, so moving the view itself does not count as finger motion.
     */
    private int                                 lastRawX;
    private int                                 lastRawY;
    private int                                 downRawX;
    private int                                 downRawY;
    /**
     * Scaled touch slop in pixels. It is the threshold for starting a drag, starting a zoom and
     * (times 1.5) for confirming a pinch.
     */
    private int                                 touchSlop = 0;
    /**
     * Shared by getFaceRect, which sets its color and style for the markers, and by the overlay at
     * the end of onDraw. The color set there persists into the next frame.
     */
    private Paint                               paint;
    /**
     * Face overlay rectangles, already mapped to view coordinates.
     */
    private List<RectF>                         faceRects = null;
    private WDFace                              totalFace = null;
    private RectF                               totalFaceRect = null;
    /**
     * The filter the displayed drawable currently carries. setInitialMaskHelper compares it with
     * the meta's filter to decide whether to rebuild the drawable.
     */
    int                                         currentFilter = MDPhotoEditHelper.MDImageMeta.FILTER_NONE;
    /**
     * Created on the first flip and reused afterwards; each flip gives it a new target matrix.
     */
    protected FlipAnimation             flipAnimation;
    /**
     * Time of the last ACTION_DOWN, used by isTap.
     */
    long lastDownTime = 0;

    public ImageTouchView(Context context) {
        super(context);
        initView(context);
    }

    public ImageTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ImageTouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public void setGestureListener(OnGestureListener listener){
        this.gestureListener = listener;
    }

    public void removeMaskHelper(){
        this.maskHelper = null;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // super.setImageBitmap wraps the bitmap in a BitmapDrawable, so this cast holds. Setting a
        // drawable directly does not refresh originalDrawable.
        originalDrawable = (BitmapDrawable) getDrawable();
    }

    private void initView(Context context) {
        rotationDetector = new RotationGestureDetector(context, new RotateGestureListener());
        // The slop is in pixels already scaled for screen density, so the thresholds below compare
        // directly with event coordinates.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Default overlay paint is a 1dp stroke. getFaceRect switches it to fill for the single
        // marker square.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFF00);
        paint.setStrokeWidth(CommonUtils.dipToPixels(getContext(), 1));
    }

    @Override
    public void setImageMatrix(Matrix matrix){
        // Recomputing here keeps the face overlay in step with every drag, zoom and animation
        // frame. The rectangles are mapped with the helper's current matrix, not with the matrix
        // passed in, so during an animation they already sit at the target placement.
        this.getFaceRect(); //this is for detection part. it can help test easily.
        super.setImageMatrix(matrix);
    }

    /**
     * Maps face boxes from bitmap coordinates into view coordinates using the helper's matrix for
     * its current meta. It returns early when there is no helper or no bitmap, which leaves the
     * previous overlay in place.
     */
    private void getFaceRect(){
        if(this.maskHelper == null || this.maskHelper.getBitmap() == null)
            return;

        MDPhotoEditHelper.MDImageMeta imageMeta = this.maskHelper.getCurrentMeta();
        Matrix matrix = this.maskHelper.getMatrix(imageMeta);
        // Both fields are cleared before rebuilding, so a helper with no faces draws no stale
        // boxes.
        faceRects = null;
        totalFaceRect = null;

        // Marker branch: with no eye position, at most one square is added. It is 10% of the
        // bitmap in each dimension, at the bitmap's top-left, in one paint color when an
        // eye-center coordinate is -1 and another when it is -2; any other value adds nothing. For
        // a 1000×800 bitmap the square is (0,0,100,80) before mapping.
        if(this.maskHelper.getEyeCenter() == null || !this.maskHelper.hasEyePosition()){
            faceRects = new ArrayList<RectF>();
            PointF eyeCenter = this.maskHelper.getEyeCenter();
            int bmpWidth = (int) this.maskHelper.getBitmap().getWidth();
            int bmpHeight = (int) this.maskHelper.getBitmap().getHeight();

            if(eyeCenter == null){
                return;
            }else if(eyeCenter.x == -1.f || eyeCenter.y == -1.f){
                paint.setColor(0xFFFFFF00);
                paint.setStyle(Paint.Style.FILL);
                RectF rtf = new RectF(0, 0, bmpWidth*0.1f, bmpHeight*0.1f);
                matrix.mapRect(rtf);
                faceRects.add(rtf);
            }else if(eyeCenter.x == -2.f || eyeCenter.y == -2.f){
                paint.setColor(0xFFFF0000);
                paint.setStyle(Paint.Style.FILL);
                RectF rtf = new RectF(0, 0, bmpWidth*0.1f, bmpHeight*0.1f);
                matrix.mapRect(rtf);
                faceRects.add(rtf);
            }
            return;
        }

        // The normal branch draws outlines, which undoes the fill style the marker branch may have
        // set.
        paint.setStyle(Paint.Style.STROKE);

        if(this.maskHelper.getFaces() != null && this.maskHelper.getFaces().size() > 0){
            faceRects = new ArrayList<RectF>();

            for(WDFace face: this.maskHelper.getFaces()){
                int bmpWidth = (int) this.maskHelper.getBitmap().getWidth();
                int bmpHeight = (int) this.maskHelper.getBitmap().getHeight();
                // Relative values are scaled by the bitmap size. For example, relativeX 0.25 and
                // relativeWidth 0.5 on a 1000-pixel-wide bitmap give left 250 and right 750, and
                // the box is then mapped to the view.
                RectF rtf = new RectF((float) face.relativeX*bmpWidth, (float) face.relativeY*bmpHeight, (float)(face.relativeX*bmpWidth+face.relativeWidth*bmpWidth), (float)(face.relativeY*bmpHeight+face.relativeHeight*bmpHeight));
                matrix.mapRect(rtf);
                faceRects.add(rtf);
            }

            paint.setColor(0xFFFFFF00);
        }

        // totalFace is stored here and cleared only by resetFaceInfo.
        if(this.maskHelper.getTotalFace() != null){
            WDFace face = this.maskHelper.getTotalFace();
            totalFace = face;
            int bmpWidth = (int) this.maskHelper.getBitmap().getWidth();
            int bmpHeight = (int) this.maskHelper.getBitmap().getHeight();
            // The overall box grows outward by one dp-converted unit plus one pixel on every side
            // and is clamped to the bitmap bounds before mapping. For example, a face at relativeX
            // 0 keeps its left edge at 0 instead of going negative.
            totalFaceRect = new RectF(Math.max((float) face.relativeX*bmpWidth - CommonUtils.dipToPixels(getContext(), 1) - 1, 0.0f), Math.max((float) face.relativeY*bmpHeight - CommonUtils.dipToPixels(getContext(), 1) - 1, 0.0f), Math.min((float)(face.relativeX*bmpWidth + face.relativeWidth*bmpWidth + CommonUtils.dipToPixels(getContext(), 1) + 1), bmpWidth), Math.min((float)(face.relativeY*bmpHeight + face.relativeHeight*bmpHeight + CommonUtils.dipToPixels(getContext(), 1) + 1), bmpHeight));
            matrix.mapRect(totalFaceRect);
        }
    }

    public Bitmap getMaskBitmap() {
        return this.maskBitmap;
    }

    public void setMaskBitmap(Bitmap bmp) {
        this.maskBitmap = bmp;
    }

    public void setSrcRect(RectF rect) {
        srcRect = rect;
    }

    public void setDstMargins(float[] arr) {
        dstMargins = arr;
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;
    }

    public void enableSkewMode(boolean enable) {
        skewMode = enable;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Mask path: an offscreen bitmap the size of the view receives the mask first, then the
        // image in SRC_IN mode. Image pixels therefore survive only where the mask has alpha, and
        // the result is drawn to the screen.
        if (maskBitmap != null) {
            Drawable drawable = getDrawable();
            if(drawable != null){
                // A new offscreen bitmap is allocated on every frame in which a mask is set.
                Bitmap bmBbottom = Bitmap.createBitmap(getWidth(), getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvasForMask = new Canvas(bmBbottom);

                Bitmap bmptmp = ((BitmapDrawable) drawable).getBitmap();

                //
                // First scale masking bitmap to fit view
                //
                Matrix maskMatrix = new Matrix();
                float maskScale = ViewHelper.getScaleForFitCenter(getWidth(), getHeight(), maskBitmap.getWidth(), maskBitmap.getHeight());
                maskMatrix.postScale(maskScale, maskScale);
                // The field is overwritten with the scaled copy. Later frames scale from that copy
                // rather than from the bitmap given to setMaskBitmap. The mask is drawn at (0,0),
                // not centered.
                maskBitmap =  Bitmap.createBitmap(maskBitmap, 0, 0, maskBitmap.getWidth(), maskBitmap.getHeight(), maskMatrix, true);

                //
                // Then draw scaled bitmap onto canvas
                //
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                // Draw Mask
                paint.setFilterBitmap(false);
                canvasForMask.drawBitmap(maskBitmap, 0, 0, paint);

                // Draw current content
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                // The image goes through getImageMatrix, so the masked image lines up with where
                // super.onDraw would have placed it.
                canvasForMask.drawBitmap(bmptmp, getImageMatrix(), paint);

                // The xfermode is cleared so the composite is drawn over the screen canvas
                // normally.
                paint.setXfermode(null);
                canvas.drawBitmap(bmBbottom, 0, 0, paint);
            }
        }
        if (skewMode) {

            // Skew applies only if some margin is non-zero. All zeros draw the image unwarped.
            boolean isValid = false;
            for (float v: dstMargins) {
                if (v != 0) {
                    isValid = true;
                    break;
                }
            }

            if (!isValid) { // no skew margins set, so the image is drawn as usual
                // Whenever a mask is set, super.onDraw is skipped in every branch, so the mask
                // composite is the only image drawn. That composite was drawn before the skew
                // transform, so it is not warped.
                if(maskBitmap == null)
                super.onDraw(canvas);
            } else if (viewWidth != 1 && viewHeight != -1 && getDrawable() != null) {

                // Source corners run clockwise from the top-left, matching the order of the
                // margins.
                float src[] = new float[8];

                src[0] = srcRect.left;
                src[1] = srcRect.top;
                src[2] = srcRect.right;
                src[3] = srcRect.top;
                src[4] = srcRect.right;
                src[5] = srcRect.bottom;
                src[6] = srcRect.left;
                src[7] = srcRect.bottom;

                // The target corners are the view corners plus the margins. For a 1080×1080 view
                // with dstMargins[2] = -100, the top-right x becomes 980.
                float dst[] = new float[8];
                float temp[] = new float[8];

                temp[0] = 0;
                temp[1] = 0;
                temp[2] = viewWidth;
                temp[3] = 0;
                temp[4] = viewWidth;
                temp[5] = viewHeight;
                temp[6] = 0;
                temp[7] = viewHeight;

                for (int i = 0; i < 8; i++) {
                    dst[i] = temp[i] + dstMargins[i];
                }

                Matrix homography = new Matrix();
                // With four point pairs, setPolyToPoly builds the perspective matrix that sends
                // each srcRect corner to its dst corner.
                homography.setPolyToPoly(src, 0, dst, 0, 4);

                if (canvas.getMatrix() == null) {
                    canvas.setMatrix(homography);
                } else {
                    // concat composes the warp with the canvas's existing transform instead of
                    // replacing it.
                    canvas.concat(homography);
                }

                if(maskBitmap == null)
                super.onDraw(canvas);
            }

        } else {
            if(maskBitmap == null)
            super.onDraw(canvas);
        }

        // The face overlay is drawn only when this preference flag is on.
        if (SecurePrefs.instance().getBoolean("ShowFaceRectOption", false)) {
            if (faceRects != null && faceRects.size() > 0) {
                // A filled marker keeps the color getFaceRect chose. Otherwise the color is reset,
                // because the total-face box below leaves the shared paint in its own color for
                // the next frame.
                if (paint.getStyle() != Paint.Style.FILL) {
                    paint.setColor(0xFFFFFF00);
                }
                for (RectF faceRect: faceRects) {
                    canvas.drawRect(faceRect, paint);
                }
            }

            // The overall face box is drawn on top in a separate color, and only when it has
            // positive area.
            if (totalFaceRect != null && totalFaceRect.width() > 0 && totalFaceRect.height() > 0) {
                paint.setColor(0xFFFF0000);
                canvas.drawRect(totalFaceRect, paint);
            }
        }
    }

    public void setImageChangeListener(OnImageChangeListener listener){
        this.imageChangeListener = listener;
    }

    public void setImageOnClickListener(OnImageClickListener listener) {
        this.imageClickListener = listener;
    }

    /**
     * Installs a helper and applies its matrix, which also rebuilds the face overlay. The drawable
     * is rebuilt only when the meta's filter differs from currentFilter; a filter value other than
     * grayscale or sepia leaves the unfiltered drawable. The helper must be non-null because it is
     * dereferenced at once.
     */
    public void setInitialMaskHelper(MDPhotoEditHelper helper){

        resetFaceInfo();
        maskHelper = helper;
        MDPhotoEditHelper.MDImageMeta imageMeta = maskHelper.getCurrentMeta();
        Matrix matrix = maskHelper.getMatrix(imageMeta);
        setImageMatrix(matrix);

        if (imageMeta.filterEffect != currentFilter) {
            // The unfiltered drawable is restored first, so the grayscale or sepia conversion
            // reads original pixels.
            setImageDrawable(originalDrawable);

            if (imageMeta.filterEffect == MDPhotoEditHelper.MDImageMeta.FILTER_GRAYSCALE) {

                BitmapDrawable grayscaleDrawable = (BitmapDrawable) getDrawable();
                setImageDrawable(MDPhotoEditHelper.grayBitmap(getResources(), grayscaleDrawable));
            } else if  (imageMeta.filterEffect == MDPhotoEditHelper.MDImageMeta.FILTER_SEPIA) {
                BitmapDrawable bitmap = (BitmapDrawable) getDrawable();
                setImageDrawable(MDPhotoEditHelper.sepiaBitmap(getResources(), bitmap));
            }

            currentFilter = imageMeta.filterEffect;
        }
    }

    public void resetFaceInfo(){
        totalFace = null;
        totalFaceRect = null;
        faceRects = null;
    }

    /**
     * Like setInitialMaskHelper, but it always resets the drawable and reapplies the meta's
     * filter. A null helper only clears the face info and returns.
     */
    public void setInitialMaskHelper_AlwaysApplyFilter(MDPhotoEditHelper helper){

        resetFaceInfo();
        maskHelper = helper;

        if(maskHelper == null) {
            return;
        }
        MDPhotoEditHelper.MDImageMeta imageMeta = maskHelper.getCurrentMeta();
        setImageDrawable(originalDrawable);
        Matrix matrix = maskHelper.getMatrix(imageMeta);
        setImageMatrix(matrix);

        // always apply
        if (imageMeta.filterEffect == MDPhotoEditHelper.MDImageMeta.FILTER_GRAYSCALE) {

            BitmapDrawable grayscaleDrawable = (BitmapDrawable) getDrawable();
            setImageDrawable(MDPhotoEditHelper.grayBitmap(getResources(), grayscaleDrawable));
        } else if  (imageMeta.filterEffect == MDPhotoEditHelper.MDImageMeta.FILTER_SEPIA) {
            BitmapDrawable bitmap = (BitmapDrawable) getDrawable();
            setImageDrawable(MDPhotoEditHelper.sepiaBitmap(getResources(), bitmap));
        }
        currentFilter = imageMeta.filterEffect;
    }

    public MDPhotoEditHelper getMaskHelper(){
        return this.maskHelper;
    }


    /**
     * The helper rotates and re-limits its placement, then the view animates from its displayed
     * matrix to the helper's. Passing false makes animateMatrix negate the measured angle.
     */
    public void rotateCCW90(){

        if(maskHelper == null)
            return;

        maskHelper.rotateCCW90();
        maskHelper.applyNoBlankLimit();
        MDPhotoEditHelper.MDImageMeta imageMeta = maskHelper.getCurrentMeta();
        Matrix matrix = maskHelper.getMatrix(imageMeta);
        this.animateMatrix(matrix, false);
    }

    /**
     * Toggles the filter: from none it goes to grayscale, and from any other filter (grayscale or
     * sepia) it goes back to none through colorBitmap. The helper records the new filter. The
     * drawable is always rebuilt from originalDrawable.
     */
    public void filterEffectBitmap() {

        if(maskHelper == null)
            return;

        MDPhotoEditHelper.MDImageMeta imageMeta = maskHelper.getCurrentMeta();

        setImageDrawable(originalDrawable);
        Matrix matrix = maskHelper.getMatrix(imageMeta);

        setImageMatrix(matrix);

        BitmapDrawable effectDrawable = (BitmapDrawable) getDrawable();
        int newFilterEffect;

        Drawable drawable;

        if(currentFilter == MDPhotoEditHelper.MDImageMeta.FILTER_NONE) {
            newFilterEffect = MDPhotoEditHelper.MDImageMeta.FILTER_GRAYSCALE;
            drawable = MDPhotoEditHelper.grayBitmap(getResources(), effectDrawable);
        }
        else {
            newFilterEffect = MDPhotoEditHelper.MDImageMeta.FILTER_NONE;
            drawable = MDPhotoEditHelper.colorBitmap(getResources(), effectDrawable);
        }
        currentFilter = newFilterEffect;

        maskHelper.filterEffect(newFilterEffect);
        setImageDrawable(drawable);
     }

    /**
     * Does nothing when no filter is set. Otherwise the toggle in filterEffectBitmap always lands
     * on none.
     */
    public void filterEffectOriginalBitmap () {
        if(currentFilter == MDPhotoEditHelper.MDImageMeta.FILTER_NONE) {
            return;
        }

        filterEffectBitmap();
    }

    /**
     * From none, one toggle reaches grayscale. From sepia, the first toggle goes to none and the
     * second to grayscale.
     */
    public void filterEffectGrayBitmap() {

        // skip if the gray filter is already applied
        if(currentFilter == MDPhotoEditHelper.MDImageMeta.FILTER_GRAYSCALE) {
            return;
        }
        if(currentFilter != MDPhotoEditHelper.MDImageMeta.FILTER_NONE) {
            filterEffectBitmap();
        }
        filterEffectBitmap();
    }

    /**
     * Flips the bitmap in the helper, then plays a half-second 3D flip. The on-screen matrix
     * switches to the helper's new one at the halfway point.
     */
    public void flipBitmapH() {
        if(maskHelper == null)
            return;

        // The meta is captured before flipping, because its rotation decides the flip axis.
        MDPhotoEditHelper.MDImageMeta originMeta = maskHelper.getRelativeMeta();
        maskHelper.flipBitmapH();
        maskHelper.applyNoBlankLimit();
        if(flipAnimation == null) {
            flipAnimation = new FlipAnimation();
            flipAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Reads the helper when the animation ends, so it applies the latest placement
                    // even though the listener is created only once.
                    setImageMatrix(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            flipAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            flipAnimation.setDuration(500);
        }
        // A new target is set on each flip because the animation object is reused; setMatrix also
        // re-arms the halfway swap.
        flipAnimation.setMatrix(maskHelper.getMatrix(maskHelper.getCurrentMeta()));

        // When the image is turned about a quarter turn (within 0.5 of π/2 or of the second
        // constant), the flip spins around the screen X axis instead of Y. At a quarter turn the
        // bitmap's horizontal runs vertically on screen.
        if(Math.abs(originMeta.rotate - Math.PI/2) < 0.5 || Math.abs(originMeta.rotate - 4.71238898038469) < 0.5) {
            flipAnimation.setRotateXYZ(true, false, false);
        } else {
            flipAnimation.setRotateXYZ(false, true, false);
        }
        startAnimation(flipAnimation);
    }

    public void enableGesture(boolean enabled) {
        gestureEnabled = enabled;
    }

    // this allows this view to process the touch events.
    public void addTouchSupport() {
        setOnTouchListener(touchListener);
    }

    public void setParentForceInterceptTouchEvent(boolean force) {

        // When false, every dispatched event asks the parent not to intercept, so scrolling
        // containers cannot take over a drag or pinch.
        parentInterceptForced = force;
    }

    private boolean parentInterceptForced = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (getParent() != null && ! parentInterceptForced) {
            this.getParent().requestDisallowInterceptTouchEvent(true);
        }

        // Multi-pointer events skip normal dispatch and go straight to the touch handler, even if
        // addTouchSupport was never called.
        if (ev.getPointerCount() > 1) {
            return touchListener.onTouch(this, ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    protected TouchHandler touchListener = new TouchHandler();

    protected void animateTo(Matrix target) { animateMatrix(target, true); }

    /**
     * Animates over 300 ms from the displayed matrix to the target. It derives a translation of
     * the view center and a uniform scale from the difference matrix, and takes the rotation from
     * the caller's angle instead of measuring it. It runs as a self-reposting Runnable on the UI
     * thread.
     */
    private void animateMatrixWithRotation(final Matrix target, final boolean animate,
                                           final Animation.AnimationListener listener, int rotateAngle) {
        final Matrix srcImageMatrix = new Matrix(getImageMatrix());
        final int width = getWidth();
        final int height = getHeight();
        final PointF center = new PointF(width / 2.0f, height / 2.0f);

        Matrix inv = new Matrix();
        // diff = target × inverse(source) maps current view positions to target positions. If the
        // source cannot be inverted, invert leaves inv as identity and diff equals the target.
        final Matrix diff = new Matrix(target);
        srcImageMatrix.invert(inv);
        diff.preConcat(inv);

        //
        // Calculate the scale for animation 
        //
        float origPoint[] = new float[6];

        // Original points
        origPoint[0] = 0;
        origPoint[1] = 0;
        origPoint[2] = 1;
        origPoint[3] = 0;
        origPoint[4] = 0;
        origPoint[5] = 1;

        float transformedPoint[] = new float[6];
        System.arraycopy(origPoint, 0, transformedPoint, 0, 6);
        diff.mapPoints(transformedPoint);

        double distPre = Math.sqrt(( origPoint[2] - origPoint[0] ) * ( origPoint[2] - origPoint[0] ) +
                (origPoint[3] - origPoint[1]) * (origPoint[3] - origPoint[1]));
        double distAfter = Math.sqrt(( transformedPoint[2] - transformedPoint[0] ) * ( transformedPoint[2] - transformedPoint[0] ) +
                (transformedPoint[3] - transformedPoint[1]) * (transformedPoint[3] - transformedPoint[1]));
        // The scale is the length of the unit x vector after diff; translation cancels because
        // both endpoints shift equally. For example, if diff doubles size and turns 30°,
        // (0,0)→(1,0) becomes a segment of length 2, so scaleAdjust is 2.
        final float scaleAdjust = (float)(distAfter / distPre);

        // An angle of -1 means no rotation.
        final float rotation = (rotateAngle == -1) ? 0 : rotateAngle;

        float adjust[] = new float[2];
        adjust[0] = center.x;
        adjust[1] = center.y;
        diff.mapPoints(adjust);
        // The translation is where diff sends the view center. For a 1000×600 view the center is
        // (500,300); if diff moves it to (540,280), transX is 40 and transY is -20.
        final float transX = adjust[0] - center.x;
        final float transY = adjust[1] - center.y;

        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        final long startTime = System.currentTimeMillis();

        animating = true;
        post(new Runnable() {
            @Override
            public void run() {
                // Linear progress over 300 ms, clamped to 1, then eased by the interpolator.
                float alpha = (System.currentTimeMillis() - startTime) / 300.f; //300ms

                boolean animFinished = false;
                if (alpha >= 1.f) {
                    alpha = 1.f;
                    animFinished = true;
                }
                alpha = interpolator.getInterpolation(alpha);

                float curTransX = transX * alpha;
                float curTransY = transY * alpha;

                Matrix animationMatrix = new Matrix();
                // Each frame translates by the eased share of the shift, then scales and rotates
                // around the moved center, applied after the source matrix. At alpha 0 this is the
                // source matrix.
                animationMatrix.postTranslate(curTransX, curTransY);
                animationMatrix.postScale((scaleAdjust-1.f)*alpha + 1.f, (scaleAdjust-1.f)*alpha + 1.f, center.x + curTransX, center.y + curTransY);
                if (rotation != 0) {
                    animationMatrix.postRotate(rotation*alpha, center.x + curTransX, center.y + curTransY);
                }
                animationMatrix.preConcat(srcImageMatrix);
                if (!animFinished) {
                    setImageMatrix(animationMatrix);
                    post(this);
                } else {

                    // The last frame sets the exact target, because the per-frame matrix only
                    // models translation, uniform scale and the given angle.
                    setImageMatrix(target);
                    invalidate();
                    animating = false;
                }
                float[] originPt = {0.f, 0.f};
                animationMatrix.mapPoints(originPt);
                Logger.d("adjust-top", ""+originPt[0]+","+originPt[1]);
                // The listener fires once, on the final frame, with a null animation argument.
                if (! animating && listener != null) {
                    listener.onAnimationEnd(null);
                }
            }
        });
    }

    /**
     * Same approach as animateMatrixWithRotation but over 500 ms, and it measures the rotation
     * from diff itself. The source matrix is copied at call time, so later image-matrix changes do
     * not affect the animation.
     */
    private void animateMatrix(final Matrix target, final boolean animate) {
        final Matrix srcImageMatrix = new Matrix(getImageMatrix());
        final int width = getWidth();
        final int height = getHeight();
        final PointF center = new PointF(width / 2.0f, height / 2.0f);

        Matrix inv = new Matrix();
        final Matrix diff = new Matrix(target);
        srcImageMatrix.invert(inv);
        diff.preConcat(inv);

        //
        // Calculate the scale and rotation for animation 
        //
        float origPoint[] = new float[6];

        // Original points
        origPoint[0] = 0;
        origPoint[1] = 0;
        origPoint[2] = 1;
        origPoint[3] = 0;
        origPoint[4] = 0;
        origPoint[5] = 1;

        float transformedPoint[] = new float[6];
        System.arraycopy(origPoint, 0, transformedPoint, 0, 6);
        diff.mapPoints(transformedPoint);

        double distPre = Math.sqrt( (origPoint[2] - origPoint[0])*(origPoint[2] - origPoint[0]) +
                (origPoint[3] - origPoint[1])*(origPoint[3] - origPoint[1]));
        double distAfter = Math.sqrt( ( transformedPoint[2] - transformedPoint[0] ) * ( transformedPoint[2] - transformedPoint[0]) +
                (transformedPoint[3] - transformedPoint[1] )*(transformedPoint[3] - transformedPoint[1]));
        final float scaleAdjust = (float)(distAfter / distPre);

        // acos of the x vector's direction gives an angle from 0 to 180 with no sign. For example,
        // if diff turns (1,0) to point along y, cos is 0 and the angle is 90.
        double cosAngle = (transformedPoint[2] - transformedPoint[0])/ distAfter;
        // clamp so rounding errors can't push acos out of its domain
        double angle_after = Math.acos(cosAngle < 1.0 ? cosAngle : 1.0);
        // The missing sign comes from the flag: true animates +angle and false animates -angle.
        // rotateCCW90 passes false.
        final float rotation = animate ? (float) (angle_after/Math.PI*180) :
                -(float) (angle_after/Math.PI*180);

        float adjust[] = new float[2];
        adjust[0] = center.x;
        adjust[1] = center.y;
        diff.mapPoints(adjust);
        final float transX = adjust[0] - center.x;
        final float transY = adjust[1] - center.y;

        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        final long startTime = System.currentTimeMillis();

        animating = true;
        post(new Runnable() {
            @Override
            public void run() {
                float alpha = (System.currentTimeMillis() - startTime) / 500.f; //500ms

                boolean animFinished = false;
                if (alpha >= 1.f) {
                    alpha = 1.f;
                    animFinished = true;
                }
                alpha = interpolator.getInterpolation(alpha);

                float curTransX = transX * alpha;
                float curTransY = transY * alpha;

                Matrix animationMatrix = new Matrix();
                animationMatrix.postTranslate(curTransX, curTransY);
                animationMatrix.postScale((scaleAdjust-1.f)*alpha + 1.f, (scaleAdjust-1.f)*alpha + 1.f, center.x + curTransX, center.y + curTransY);
                animationMatrix.postRotate(rotation*alpha, center.x + curTransX, center.y + curTransY);
                animationMatrix.preConcat(srcImageMatrix);
                if (!animFinished) {
                    setImageMatrix(animationMatrix);
                    post(this);
                } else {

                    setImageMatrix(target);
                    animating = false;
                }

                float[] originPt = {0.f, 0.f};
                animationMatrix.mapPoints(originPt);
                Logger.d("adjust-top", ""+originPt[0]+","+originPt[1]);
                Logger.d("adjust", ""+(transX * alpha)+","+(transY * alpha));
            }
        });
    }

    /**
     * Receives true when the touch mode becomes drag, zoom or rotate and false when it returns to
     * idle. It is notified on every setMode call, even if the mode is unchanged.
     */
    public interface OnGestureListener {
        void onImageGestureChanged(boolean started);
    }

    public interface OnImageChangeListener {
        void imageChanged(View v);
    }

    public interface OnImageClickListener{
        void onClick(View view);
    }

    /**
     * Touch state machine, with mode 0 idle, 1 drag, 2 zoom and 3 rotate. Moves choose the mode,
     * drag and zoom write into the helper as they happen, and rotation is only previewed until the
     * second-to-last finger lifts.
     */
    public class TouchHandler implements OnTouchListener {

        /**
         * Refreshed from the helper on most events and applied to the view at the end of each
         * event that is not returned early.
         */
        protected Matrix   currentMatrix = new Matrix();

        protected int      mode = 0;

        // The following members are to accumulate the transformation related objects
        protected PointF   startPoint = new PointF();
        protected PointF   midPoint = new PointF();
        /**
         * Last pointer spacing used as the divisor for the next incremental zoom ratio. It starts
         * at 1, which matches spacing's single-pointer value.
         */
        protected float    baseSpacing = 1;

        boolean rotationPending = false;
        /**
         * Spacing recorded when the second finger lands. If the pinch distance then moves more
         * than 1.5× slop away from it while zooming, zoomPending is set, which keeps the gesture
         * from switching to rotation.
         */
        private float       pointerSpacing = 0;
        private boolean     zoomPending = false;

        /**
         * Assigned the same PointF object as startPoint on down. copyPoint mutates that shared
         * object, while drag, rotate and idle moves replace startPoint with a new object, after
         * which downPoint keeps its last value.
         */
        private PointF downPoint = null;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Without a helper the event is not consumed, so other listeners can handle it.
            if (maskHelper == null) {
                copyPoint(startPoint, event);
                return false;
            }
            // During an animation events are consumed but ignored, and only the last point is
            // tracked.
            if(animating){
                copyPoint(startPoint, event);
                return true;
            }

            // The detector is fed only when gestures are enabled; otherwise rotationDegrees does
            // not change and rotate mode cannot start.
            if(gestureEnabled) {
                rotationDetector.onTouchEvent(event);
            }

            lastRawX = (int) event.getRawX();
            lastRawY = (int) event.getRawY();


            ImageTouchView view = (ImageTouchView) v;

            switch(event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_DOWN count = " + event.getPointerCount());
                    // Reset the cache variable first
                    downRawX = (int) event.getRawX();
                    downRawY = (int) event.getRawY();
                    // The helper's matrix is snapshotted on down so a plain tap reapplies the same
                    // placement.
                    currentMatrix.set(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
                    startPoint.set(event.getX(), event.getY());
                    if (event.getPointerCount() > 1) {
                        setMode(1);
                    }

                    lastDownTime = System.currentTimeMillis();
                    downPoint = startPoint;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Mode choice: a single finger past the slop drags. Several fingers whose
                    // spacing changed by more than slop start a zoom unless already rotating. A
                    // twist over 5 degrees starts rotation unless a confirmed pinch is zooming.
                    float spaceNow = spacing(event);
                    if(hasMovedBeyondSlop() && event.getPointerCount() == 1){
                        setMode(1);
                    }else if (mode != 3 && event.getPointerCount() > 1 && Math.abs(baseSpacing - spaceNow) > touchSlop){
                        startZoom(event);
                    }
                    if (mode == 2 && Math.abs(pointerSpacing - spaceNow) > touchSlop * 1.5f) {
                        zoomPending = true;
                    }
                    // For example, with slop 24 and pointerSpacing 300, a zoom is confirmed once
                    // spacing leaves 264–336, and from then on a twist cannot take over.
                    if (event.getPointerCount() > 1 && Math.abs(rotationDegrees) > 5 && (! zoomPending || mode != 2)){
                        zoomPending = false;
                        startRotation();
                    }

                    //Step 1: if mode-translate, and then apply the matrix to the view.
                    if (mode == 1) {
                        // The first drag move after a finger lifts only resets startPoint, so the
                        // remaining finger does not jump the image by the gap between fingers.
                        if (lastAction == MotionEvent.ACTION_POINTER_UP) {
                            lastAction = MotionEvent.ACTION_UP;
                            copyPoint(startPoint, event);
                            Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_POINTER_UP count = " + event.getPointerCount());
                            return true;
                        }

                        Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_MOVE --- DRAG , count = " + event.getPointerCount());
                        // Drag moves the helper by the delta since the previous event, then
                        // re-reads its matrix.
                        maskHelper.offset(event.getX() - startPoint.x, event.getY() - startPoint.y);
                        this.currentMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                        startPoint = new PointF(event.getX(), event.getY());
                    }else if (mode == 2) {// if mode-zoom, transform the bitmap in a separate way.
                        Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_MOVE --- ZOOM , count = " + event.getPointerCount());
                        float afterSpacing = spacing(event);
                        // Spacings of 10 pixels or less are ignored to avoid extreme ratios. Going
                        // from 200 to 220 zooms by 1.1 about the midpoint, and the midpoint then
                        // follows the fingers.
                        if(afterSpacing > 10){
                            float scale = (afterSpacing / baseSpacing);

                            maskHelper.zoom(new PointF(midPoint.x, midPoint.y), scale);
                            setMidPoint(midPoint, event);
                            this.currentMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                            baseSpacing = afterSpacing;
                        }
                    } else if (mode == 3) {
                        // Rotate mode does not write to the helper. It previews the helper's
                        // matrix turned by rotationDegrees about the view center, and the
                        // pointer-up code commits quarter turns.
                        setMidPoint(midPoint, event);
                        this.currentMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                        startPoint = new PointF(event.getX(), event.getY());
                        final float centerX = ImageTouchView.this.getWidth() / 2;
                        final float centerY = ImageTouchView.this.getHeight() / 2;
                        this.currentMatrix.postRotate(rotationDegrees, centerX, centerY);
                        view.setImageMatrix(this.currentMatrix);
                    }else if(mode == 0){
                        this.currentMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                        startPoint = new PointF(event.getX(), event.getY());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Pinch bookkeeping is cleared on every final lift. A final lift right after a
                    // pointer-up is swallowed.
                    resetPointerState();
                    if (lastAction == MotionEvent.ACTION_POINTER_UP) {
                        lastAction = MotionEvent.ACTION_UP;
                        copyPoint(startPoint, event);
                        Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_POINTER_UP count = " + event.getPointerCount());
                        return true;
                    }

                    Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_UP count = " + event.getPointerCount());
                    // The helper's no-blank limit is applied, and the view animates only if the
                    // result differs from what is shown.
                    Matrix curMatrix = view.getImageMatrix();
                    if(maskHelper.getCurrentMeta() != null){
                        maskHelper.applyNoBlankLimit();
                    }
                    Matrix matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                    if (! matrix.equals(curMatrix)){
                        animateMatrix(matrix, true);
                    }

                    setMode(0);

                    // A click fires when the last action was a down, or a move that still counts
                    // as a tap.
                    if (imageClickListener != null) {
                        switch(lastAction) {
                            case MotionEvent.ACTION_DOWN:
                                imageClickListener.onClick(v);
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if (isTap()) {
                                    imageClickListener.onClick(v);
                                }
                                break;
                        }
                    }
                    // the finished gesture continues like a pointer up
                case MotionEvent.ACTION_POINTER_UP:
                    // ACTION_UP falls through to here with one pointer, so it returns after
                    // notifying the change listener for non-taps. With three or more fingers, a
                    // lift only resets startPoint. The commit below runs only when exactly two
                    // pointers remain before the lift.
                    if (event.getPointerCount() != 2) {
                        copyPoint(startPoint, event);

                        if (! isTap()) {
                            if (imageChangeListener != null) {
                                imageChangeListener.imageChanged(v);
                            }
                        }

                        return true;
                    }

                    if (event.getPointerCount() == 2) { // the second to last pointer is up, so reset the pinch state.
                        resetPointerState();
                    }

                    Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_POINTER_UP count = " + event.getPointerCount());
                    int oldMode = mode;
                    setMode(0);
                    Matrix curMatrixNew = view.getImageMatrix();

                    int rotateAngle = 0;
                    boolean rotateAnimation = true;
                    Logger.d(TAG, "ACTION_POINTER_UP - rotate before--->>> "+String.valueOf(rotateAngle));

                    if (oldMode == 3) { //if need local rotate, apply the rotation here.
                        // Normalizes the twist into (-360, 0]. Java's % keeps the dividend's sign,
                        // so 100 becomes (100-360)%360 = -260, -30 becomes -390%360 = -30, and 0
                        // stays 0.
                        rotateAngle = ((((int)(rotationDegrees)%360) - 360) %360);

                        // Each bucket turns the helper by whole quarter turns and leaves a
                        // residual angle for the animation. For example: -30 gives 30 with no
                        // turn, -340 gives -20, -70 gives one turn and -20, -200 gives two turns
                        // and 20, -240 gives three turns and -30, and -300 gives three turns and
                        // 30.
                        if (rotateAngle > -50 &&
                                rotateAngle <= 0){
                            Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> -45");
                            rotateAngle = 0 - rotateAngle;
                            rotateAnimation = true;

                        }else if (rotateAngle > -360 &&
                                rotateAngle <= -315){
                            Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> --360 -315");
                            rotateAngle = 360 + rotateAngle;
                            rotateAngle = 0 - rotateAngle;
                            rotateAnimation = false;
                        }else if (rotateAngle > -90 &&
                                rotateAngle <= -50){
                            Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> --90 -50");


                            // rotate 90 in advance.
                            maskHelper.rotateCCW90();

                            rotateAngle = rotateAngle + 90;
                            rotateAngle = 0 - rotateAngle;
                            rotateAnimation = false;
                        }else if (rotateAngle > -135 &&
                                rotateAngle <= -90){
                            Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---135 -50");
                            // rotate 90 in advance.
                            maskHelper.rotateCCW90();

                            rotateAngle = rotateAngle + 135;
                            rotateAnimation = true;
                        }
                        else if (rotateAngle > -180 &&
                                rotateAngle <= -135){
                            Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---180 -135");

                            // rotate 180 in advance.
                            maskHelper.rotateCCW90();
                            maskHelper.rotateCCW90();

                            rotateAngle = rotateAngle + 270;
                            rotateAngle = 0 - rotateAngle;
                            rotateAnimation = false;
                        }
                        else if (rotateAngle > -225 &&
                                rotateAngle <= -180){
                            Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---225 -180");

                            // rotate 180 in advance.
                            maskHelper.rotateCCW90();
                            maskHelper.rotateCCW90();

                            rotateAngle = rotateAngle + 180;
                            rotateAngle = 0 - rotateAngle;
                            rotateAnimation = true;
                        }
                        else if (rotateAngle > -270 &&
                                rotateAngle <= -225){
                            Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---270 -225");

                            // rotate 270 in advance.
                            maskHelper.rotateCCW90();
                            maskHelper.rotateCCW90();
                            maskHelper.rotateCCW90();

                            rotateAngle = rotateAngle + 270;
                            rotateAngle = 0 - rotateAngle;
                            rotateAnimation = true;
                        }
                        else if (rotateAngle > -315 &&
                                rotateAngle <= -270){
                            Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---315 -270");

                            // rotate 270 in advance.
                            maskHelper.rotateCCW90();
                            maskHelper.rotateCCW90();
                            maskHelper.rotateCCW90();

                            rotateAngle = rotateAngle + 270;
                            rotateAngle = 0 - rotateAngle;
                            rotateAnimation = true;
                        }
                    }

                    Logger.d(TAG, "ACTION_POINTER_UP - rotate after--->>> "+String.valueOf(rotateAngle));

                    // After snapping, the placement is re-limited and the zoom capped, and the
                    // view animates from the previewed matrix to the helper's with the residual
                    // angle.
                    maskHelper.applyNoBlankLimit();
                    clampZoom();

                    Matrix targetMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                    // Reset so the next twist starts from zero.
                    rotationDegrees = 0;

                    if (! targetMatrix.equals(curMatrixNew)) {
                        animateMatrixWithRotation(targetMatrix, rotateAnimation, null, rotateAngle);
                    }
                    rotationPending = false;

                    // Recording the pointer-up makes the next drag move or final lift get
                    // swallowed.
                    lastAction = event.getAction() & MotionEvent.ACTION_MASK;
                    copyPoint(startPoint, event);

                    if(imageChangeListener != null){
                        imageChangeListener.imageChanged(v);
                    }

                    return true;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // pointerSpacing is recorded only for the second finger and only once until
                    // resetPointerState clears it.
                    if (event.getPointerCount() == 2 && pointerSpacing == 0) {
                        pointerSpacing = spacing(event);
                    }
                    updateBaseSpacing(event);
                    // Back to idle on each new finger, so the moves that follow decide between
                    // zoom and rotate afresh.
                    setMode(0);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    resetPointerState();
                    Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_CANCEL count = " + event.getPointerCount());
                    break;
            }

            // Every path that does not return early applies currentMatrix, records the action and
            // resets startPoint to the current position.
            view.setImageMatrix(this.currentMatrix);
            lastAction = event.getAction() & MotionEvent.ACTION_MASK;
            copyPoint(startPoint, event);

            return true; 
        }

        private void copyPoint(PointF aim, MotionEvent event)
        {
            aim.set(event.getX(), event.getY());
        }

        /**
        * Calculate the distance of two pointers
        * @param event The touch event
        * @return Distance of touched points
        */
        
        protected float spacing(MotionEvent event) 
        {
          // A single pointer returns 1 instead of 0, which keeps the zoom ratio from dividing by
          // zero.
          if (event.getPointerCount() < 2)
          {
              return 1f;
          }
          float x = event.getX(0) - event.getX(1);
          float y = event.getY(0) - event.getY(1);
          return (float) Math.sqrt(x * x + y * y);
        }

        /**
        * Caculate the midpoint of two pointers
        * @param point The midpoint
        * @param event The touch event
        */
        
        protected void setMidPoint(PointF point, MotionEvent event) 
        {
          if (event.getPointerCount() < 2)
          {
              // With one pointer, both midpoint helpers return half of that pointer's coordinates.
              point.set(event.getX(0) / 2, event.getY(0) / 2);
              return;
          }
          // The view's own position in its parent is subtracted before halving. For example,
          // fingers at x 100 and 300 with getX() 40 give (400-40)/2 = 180.
          float x = event.getX(0) + event.getX(1) - getX();
          float y = event.getY(0) + event.getY(1) - getY();
          point.set(x / 2, y / 2);
        }
        
        protected void midPoint(PointF point, MotionEvent event)
        {
          if (event.getPointerCount() < 2)
          {
              point.set(event.getX(0) / 2, event.getY(0) / 2);
              return;
          }
          float x = event.getX(0) + event.getX(1);
          float y = event.getY(0) + event.getY(1);
          point.set(x / 2, y / 2);
        }

        /**
         * The midpoint is refreshed only when the fingers are more than 10 pixels apart, so a
         * collapsed pinch keeps the previous pivot.
         */
        private void updateBaseSpacing(MotionEvent event) {
            baseSpacing = spacing(event);
            if (baseSpacing > 10) {
                setMidPoint(midPoint, event);
            }
        }

        private void startZoom(MotionEvent event) {
            setMode(2);
        }

        private void startRotation() {
            setMode(3);
        }

        protected void setMode(int newMode) {
            mode = newMode;
            if (gestureListener != null) {
                gestureListener.onImageGestureChanged(newMode != 0);
            }
        }

        private void resetPointerState() {
            zoomPending = false;
            pointerSpacing = 0;
        }

        /**
         * Previous masked action. It decides click handling and whether the next move or lift is
         * swallowed after a pointer-up.
         */
        int lastAction;

        // a quick touch that stayed close to where it went down
        private boolean isTap() {
            boolean measuredFastTap = (System.currentTimeMillis() - lastDownTime) <= 200L;
            if (measuredFastTap) {
                float dx = downPoint.x - startPoint.x;
                float dy = downPoint.y - startPoint.y;
                float distSquare = dx * dx + dy * dy;
                boolean measuredDistanceCloseEnough = (float) Math.sqrt(distSquare) <= 80f;

                if (measuredDistanceCloseEnough) {
                    return true;
                }
            }
            return false;
        }
    };

    private class RotateGestureListener extends RotationGestureDetector.OnRotationListener {
        @Override
        public boolean onRotate(RotationGestureDetector detector) {
            // The delta is subtracted, so rotationDegrees has the opposite sign of the detector's
            // reported delta.
            rotationDegrees = rotationDegrees - detector.getRotationDegreesDelta();
            return true;
        }
    }

    /**
     * Caps zoom at three times the origin zoom, about the view center, then re-limits the
     * placement. It is skipped while the helper reports mouth detecting. For example, origin 1.0
     * and current 4.5 give 4.5 ≥ 3, so zoom is called with 3/4.5 ≈ 0.667.
     */
    private void clampZoom() {

        if (maskHelper.isMouthDetecting()) {

            return;
        }

        MDPhotoEditHelper.MDImageMeta originMeta = maskHelper.getOriginMeta();
        MDPhotoEditHelper.MDImageMeta curMeta = maskHelper.getCurrentMeta();
        float scaleChk = curMeta.zoom / originMeta.zoom;

        // getWidth()/2 is integer division, so an odd width of 1081 gives 540.
        float centerX = getWidth() / 2;
        float centerY = getHeight() / 2;

        if (scaleChk >= 3) {
            float scale = originMeta.zoom * 3 / curMeta.zoom;
            maskHelper.zoom(new PointF(centerX, centerY), scale);
            maskHelper.applyNoBlankLimit();
        }
    }

    /**
     * Determines if the user has moved on the screen, beyond the slop
     */
    private boolean hasMovedBeyondSlop() {
        // Movement along either axis beyond the slop counts, measured in raw screen coordinates
        // from the down position.
        return (Math.abs(downRawX - lastRawX) > touchSlop)
                || (Math.abs(downRawY - lastRawY) > touchSlop);
    }

    public void setCustomPhotoViewMode(CustomPhotoView.Mode mode) {
        this.customPhotoViewMode = mode;
        // Normal mode keeps the current background; every other mode clears it to transparent.
        switch (mode) {
            case NORMAL_MODE:
                break;
            case EASEL_MODE:
            case FRAME_MODE:
                setBackgroundColor(Color.TRANSPARENT);
                break;
            default:
                setBackgroundColor(Color.TRANSPARENT);
                break;
        }
    }

    /**
     * Exceptions from the superclass's touch handling are caught and the event is reported as
     * unhandled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A 180-degree Camera flip about the view center. At the halfway point it swaps in the target
     * image matrix, and fill-after keeps its final transform.
     */
    public class FlipAnimation extends Animation {
        private Camera  camera;
        private float   pivotX;
        private float   pivotY;
        private boolean rotateX = false;
        private boolean rotateY = true;
        private boolean rotateZ = false;
        private boolean mirrored = false;
        private Matrix  targetMatrix;
        private boolean matrixApplied;

        public FlipAnimation() {
            setFillAfter(true);
        }

        public void setMatrix(Matrix m) {
            targetMatrix = m;
            matrixApplied = false;
        }

        public void setRotateXYZ(boolean x, boolean y, boolean z) {
            rotateX = x;
            rotateY = y;
            rotateZ = z;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            camera = new Camera();
            // Pivots use integer division of the view size, set when the animation is initialized.
            pivotX = width / 2;
            pivotY = height / 2;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // degree runs 0 to π in radians. radian is the same angle in degrees (0 to 180), which
            // is what Camera's rotate methods take; at t = 0.25 it is 45.
            double degree = interpolatedTime * Math.PI;
            float radian = (float) (180 * degree / Math.PI);
            float adjradian = mirrored ? -radian : radian;

            // flip 180 degrees; the target matrix is applied at the halfway point

            if (interpolatedTime >= 0.5f)  {
                // Past halfway the angle drops by 180, so the second half runs from -90 to 0 and
                // the image ends face-on. At t = 0.75, 135 becomes -45.
                adjradian = mirrored ? adjradian + 180 : adjradian - 180;
                if (! matrixApplied) {
                    setImageMatrix(targetMatrix);

                    matrixApplied = true;
                }
            }

            final Matrix matrix = t.getMatrix();
            camera.save();
            // The depth offset follows sin(degree), so the image recedes up to 150 units at the
            // midpoint and returns by the end.
            camera.translate(0.f, 0.f, (float) (Math.sin(degree) * 150));
            camera.rotateX(rotateX ? adjradian : 0);
            camera.rotateY(rotateY ? adjradian : 0);
            camera.rotateZ(rotateZ ? adjradian : 0);
            camera.getMatrix(matrix);
            camera.restore();
            // Shifting by the pivot before and after the camera matrix makes the turn happen
            // around the view center instead of its top-left corner.
            matrix.preTranslate(-pivotX, -pivotY);
            matrix.postTranslate(pivotX, pivotY);
        }
    }
}
