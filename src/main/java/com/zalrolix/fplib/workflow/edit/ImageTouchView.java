/*
 * Shows a bitmap whose position, scale and rotation come from an ImageMaskHelper matrix, and lets
 * the user change that transform by touch, buttons and animations. Single-finger drags, two-finger
 * pinches and two-finger twists go through MultiPointTouchListener, which writes offsets and zooms
 * into the helper, snaps rotations to quarter turns on release, and then animates the view from
 * its current image matrix to the helper's clamped matrix. Each setImageMatrix call also maps the
 * helper's face or eye-marker rectangles into view coordinates. Gray and sepia filters are always
 * rebuilt from the drawable captured by setImageBitmap. An optional skew mode warps the drawn
 * image onto a four-corner polygon, and flips run a Camera-based 3D animation that swaps in the
 * new matrix halfway through.
 */
package com.zalrolix.fplib.workflow.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.MotionEventCompat;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.workflow.edit.gesture.RotateGestureDetector;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the touch, filter, skew and face-marker state for one displayed image. Most edit
 * operations do nothing until setInitialMaskHelper has supplied a helper, and filters need
 * setImageBitmap to have run first so originalDrawable exists.
 */
public class ImageTouchView extends AppCompatImageView {

    private static final String TAG = ImageTouchView.class.getSimpleName();

    public final static boolean SEPIA = false;

    /**
     * True from the start of an animateTo run until its last frame. While it is set, onTouch
     * consumes events without acting on them, so a gesture cannot fight the running animation.
     */
    protected boolean inMovingAnimation = false;

    /**
     * Source of the current and original ImageMeta and of the matrix for each meta. Public
     * operations return early when it is null, and onTouch then returns false so events are not
     * consumed.
     */
    protected ImageMaskHelper maskHelper;

    /**
     * Captured only in setImageBitmap; setImageDrawable is not overridden, so filtered drawables
     * never replace it. Every filter change starts again from this drawable, which keeps gray or
     * sepia from being applied on top of an already filtered image.
     */
    protected BitmapDrawable originalDrawable = null;

    /**
     * When true, onTouch feeds each event to the rotate detector, which builds up
     * mRotationDegrees. When false that value stays at 0, so the ROTATE mode, which needs more
     * than 5 degrees, is never entered.
     */
    private boolean isGestureDetectorEnabled = false;
    /**
     * Source rectangle mapped onto the skewed destination
     */
    private RectF mSrc;
    /**
     * How much on each side the image's dimensions should be modified to
     * achieve 3D effect
     */
    private float[] mDstMargins;
    /**
     * Current rotation angle
     */
    private float mRotationDegrees = 0.f;
    /**
     * The view's dimensions
     */
    private int mWidth = -1, mHeight = -1;
    /**
     * Whether the skew should be applied.
     */
    private boolean isSkew = false;
    /**
     * Enable Pinch
     */
    private boolean pinchEnable = true;
    /**
     * Enable edit
     */
    private boolean editEnable = true;
    /**
     * Enable drag with one finger
     */
    private boolean dragEnable = true;
    /**
     * Filter effect: Color filter or Gray filter
     */
    int _filterEffect = PhotoEditHelperBase.ImageMeta.FILTER_NONE;

    /**
     * Time of the last ACTION_DOWN; a move followed by UP counts as a click only within 200 ms of
     * it.
     */
    long _firstDownTime = 0;
    /**
     * Kept for the dp-to-pixel conversions in getFaceRect.
     */
    private Context context = null;

    /**
     * One shared instance: addTouchSupport installs it for single-pointer events, and
     * dispatchTouchEvent calls it directly for every multi-pointer event.
     */
    protected MultiPointTouchListener m_MulitPointTouchListener = new MultiPointTouchListener();

    /**
     * Every constructor runs initGestureDetectors, so the rotate detector, touch slop and face
     * paint exist whichever one the layout uses.
     */
    public ImageTouchView(Context context) {
        super(context);
        this.context = context;
        initGestureDetectors(context);
    }

    public ImageTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initGestureDetectors(context);
    }

    public ImageTouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initGestureDetectors(context);
    }

    /**
     * Told through setMode whether a gesture is running (true for any mode other than NONE). It is
     * called on every setMode, including repeats of the same mode.
     */
    protected OnImageGestureListener mGestureListener = null;
    public void setGestureListener(OnImageGestureListener l) {
        mGestureListener = l;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // The cast assumes the superclass wrapped the bitmap in a BitmapDrawable. This is the only
        // place originalDrawable is set.
        originalDrawable = (BitmapDrawable)getDrawable();
    }
    public interface OnImageGestureListener {
        public void onImageGestureChanged(boolean bProcessing);
    }

    /**************************************************************************
     * Initialization
     *************************************************************************/

    private void initGestureDetectors(Context context) {
        // The detector reports angle deltas to RotateListener, which accumulates them into
        // mRotationDegrees.
        mRotateDetector = new RotateGestureDetector(context, new RotateListener());
        // Slop in pixels for this device; isMoved, isSwiped and the zoom thresholds in onTouch all
        // compare against it.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Starts as a 1dp yellow stroke; getFaceRect changes its color and style to match which
        // marker it builds.
        mFacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFacePaint.setStyle(Paint.Style.STROKE);
        mFacePaint.setColor(Color.YELLOW);
        mFacePaint.setStrokeWidth(CommonUtils.dipToPixels(context, 1));
    }


    @Override
    public void setImageMatrix(Matrix matrix) {

        // Face rectangles are recomputed before the matrix is applied. They are mapped with the
        // helper's matrix for its current meta, not with the matrix passed in, so during animation
        // frames they follow the helper's target state.
        getFaceRect();
        super.setImageMatrix(matrix);
    }

    /**
     * Rebuilds mFaceRects and mTotalFaceRect in view coordinates. With no helper or no helper
     * bitmap the old values are left as they are. Otherwise both are cleared and one of two paths
     * runs: a filled corner marker when there is no eye position, or stroked face boxes plus a
     * padded total-face box when there is.
     */
    private void getFaceRect() {

        if(maskHelper!=null&&maskHelper.getBitmap()!=null){
            Matrix m = maskHelper.getMatrix(maskHelper.getCurrentMeta());
            mFaceRects = null;
            mTotalFaceRect = null;

            // An eye center that is null, or a helper without an eye position, takes the marker
            // path. A null center leaves an empty list and returns without a marker.
            if(maskHelper.getEyeCenter()==null || !maskHelper.hasEyePosition()){
                // No usable eye position: mark the top-left corner of the image
                mFaceRects = new ArrayList<RectF>();
                PointF eyeCenter = maskHelper.getEyeCenter();
                if (eyeCenter == null) {
                    return;
                }
                // Marker size is 10% of the bitmap in each axis, taken from the top-left corner in
                // bitmap pixels before mapping; for a 1000x800 bitmap that is (0,0)-(100,80).
                int bw = maskHelper.getBitmap().getWidth();
                int bh = maskHelper.getBitmap().getHeight();
                // A -1 in either coordinate gives the yellow marker. Otherwise a -2 in either
                // coordinate gives the red marker, and any other center adds no marker, leaving
                // the list empty.
                if (eyeCenter.x != -1 && eyeCenter.y != -1) {
                    if (eyeCenter.x == -2 || eyeCenter.y == -2) {
                        mFacePaint.setColor(Color.RED);
                        mFacePaint.setStyle(Paint.Style.FILL);
                        RectF markerRect = new RectF(0, 0, bw * 0.1f, bh * 0.1f);
                        m.mapRect(markerRect);
                        mFaceRects.add(markerRect);
                    }
                } else {
                    mFacePaint.setColor(Color.YELLOW);
                    mFacePaint.setStyle(Paint.Style.FILL);
                    RectF markerRect = new RectF(0, 0, bw * 0.1f, bh * 0.1f);
                    m.mapRect(markerRect);
                    mFaceRects.add(markerRect);
                }
            }
            else{
                mFacePaint.setStyle(Paint.Style.STROKE);
                // Each face's relative box is scaled by the bitmap size and then mapped. For
                // example, relativeX 0.25 and relativeWidth 0.5 on an 800-pixel-wide bitmap give
                // left 200 and right 600.
                if(maskHelper.getFaces()!=null&&maskHelper.getFaces().size()>0){
                    mFaceRects = new ArrayList<RectF>();
                    for(WDFace f: maskHelper.getFaces()){
                        int bw = maskHelper.getBitmap().getWidth();
                        int bh = maskHelper.getBitmap().getHeight();
                        RectF faceRect1 = new RectF((float) f.relativeX * bw, (float) f.relativeY * bh, (float) (f.relativeX * bw + f.relativeWidth * bw), (float) (f.relativeY * bh + f.relativeHeight * bh));
                        m.mapRect(faceRect1);
                        mFaceRects.add(faceRect1);
                    }
                    mFacePaint.setColor(Color.YELLOW);
                }

                // The total-face box is padded by 1dp plus 1 pixel on every side and clamped to
                // the bitmap bounds before mapping. A face touching the left edge therefore keeps
                // left = 0 instead of going negative.
                if(maskHelper.getTotalFace()!=null){
                    mTotalFace = maskHelper.getTotalFace();
                    int bw = maskHelper.getBitmap().getWidth();
                    int bh = maskHelper.getBitmap().getHeight();
                    mTotalFaceRect = new RectF(
                                    Math.max((float) mTotalFace.relativeX * bw - CommonUtils.dipToPixels(context, 1) - 1, 0)
                                ,   Math.max((float) mTotalFace.relativeY * bh - CommonUtils.dipToPixels(context, 1) - 1, 0)
                                ,   Math.min((float) (mTotalFace.relativeX * bw + mTotalFace.relativeWidth * bw + CommonUtils.dipToPixels(context, 1) + 1), bw)
                                ,   Math.min((float) (mTotalFace.relativeY * bh + mTotalFace.relativeHeight * bh + CommonUtils.dipToPixels(context, 1) + 1), bh));
                    m.mapRect(mTotalFaceRect);
                }
            }
        }

    }

    private WDFace mTotalFace = null;
    private RectF mTotalFaceRect = null;
    private Paint mFacePaint;
    private List<RectF> mFaceRects = null;

    /**
     * Read by onDraw in skew mode as the bitmap-space quadrilateral to warp, so it must be set
     * before skew drawing starts.
     */
    public void setSrcRect(RectF rect) {
        mSrc = rect;
    }
    /**
     * Needs at least 8 values: x,y offsets added to the view's corners in the order top-left,
     * top-right, bottom-right, bottom-left.
     */
    public void setDstMargins(float[] margins) {
        mDstMargins = margins;
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Stored for the skew path of onDraw, which builds its destination corners from these
        // dimensions.
        mWidth = w;
        mHeight = h;
    }
    public void enableSkewMode(boolean enable) {
        isSkew = enable;
    }
    // Anti-aliasing and bitmap filtering for drawing the skewed image
    private final PaintFlagsDrawFilter paintFlagsDrawFilter = new PaintFlagsDrawFilter(0,
            Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // Any exception in either path is caught and printed. If the skew setup throws, the
            // frame is drawn without the image.
            if (isSkew) {
                // If the view's size hasn't been measured or there is no
                // drawable, then don't draw anything.
                if (mWidth == 1 || mHeight == -1 || getDrawable() == null)
                    return;
                // The bitmap's points
                float bMap[] = new float[] { mSrc.left, mSrc.top, mSrc.right, mSrc.top, mSrc.right, mSrc.bottom,
                        mSrc.left, mSrc.bottom };
                float w = mWidth;
                float h = mHeight;
                // The canvas's points
                float cMap[] = new float[] { 0f, 0f, w, 0f, w, h, 0f, h, };

                // The destination corners are the view corners shifted by the margins. In a
                // 100x200 view, margins {10,0,-10,0,0,0,0,0} move the top edge in to run from
                // (10,0) to (90,0), so the image narrows toward the top.
                float cMap2[] = new float[8];
                for (int i = 0; i < 8; i++) {
                    cMap2[i] = cMap[i] + mDstMargins[i];
                }

                // This matrix will essentially modify the bitmap
                Matrix tileMatrix = new Matrix();
                // A four-point poly-to-poly mapping gives a perspective transform from the mSrc
                // corners to the shifted view corners. Concatenating it onto the canvas keeps any
                // transform the canvas already has.
                tileMatrix.setPolyToPoly(bMap, 0, cMap2, 0, 4);
                if (canvas.getMatrix() == null)
                    canvas.setMatrix(tileMatrix);
                else
                    canvas.concat(tileMatrix);

                // Draw with anti-aliasing and bitmap filtering
                canvas.setDrawFilter(paintFlagsDrawFilter);
                // The superclass still applies the image matrix, so the skew is layered on top of
                // the normal image transform.
                super.onDraw(canvas);
            } else {
                super.onDraw(canvas);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Called after a touch gesture ends, from the ACTION_UP and ACTION_POINTER_UP paths of the
     * touch listener.
     */
    public interface OnImageChangeListener {
        public void imageChanged(View view);
    }

    protected OnImageChangeListener listener = null;

    /**
     * Add listener to call when image is changed
     */
    public void setImageChangeListener(OnImageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Called on ACTION_UP when the previous event was the down itself, or a move that finished
     * within 200 ms and 80 pixels of the down point.
     */
    public interface OnImageClickListener {
        public void onClick(View view);
    }

    protected OnImageClickListener onClickListener = null;

    /**
     * Add listener to call when image is clicked
     */
    public void setImageOnClickListener(OnImageClickListener listener) {
        this.onClickListener = listener;
    }

    /**
     * Adopts a new helper and redraws from scratch: face data cleared, drawable reset to
     * originalDrawable, helper matrix applied, then the meta's filter applied again. The helper is
     * assigned before setImageMatrix so the face rectangles are computed from the new helper.
     */
    public void setInitialMaskHelper(ImageMaskHelper maskHelper) {

        resetFaceInfo();

        this.maskHelper = maskHelper;

        PhotoEditHelperBase.ImageMeta meta = maskHelper.getCurrentMeta();

        this.setImageDrawable(originalDrawable);
        this.setImageMatrix(maskHelper.getMatrix(meta)); // -- Transform
        // The drawable was just reset to originalDrawable, so any filter other than none is
        // applied again. A change back to none keeps the drawable just set from originalDrawable.
        if (meta.filterEffect != _filterEffect || meta.filterEffect != PhotoEditHelperBase.ImageMeta.FILTER_NONE) {
            if (meta.filterEffect == PhotoEditHelperBase.ImageMeta.FILTER_GRAY) {
                BitmapDrawable drawable = (BitmapDrawable)this.getDrawable();
                drawable = ImageMaskHelper.grayBitmap(getResources(),drawable);
                this.setImageDrawable(drawable);
            }
            else if (meta.filterEffect == PhotoEditHelperBase.ImageMeta.FILTER_SEPIA) {
                BitmapDrawable drawable = (BitmapDrawable)this.getDrawable();
                drawable = ImageMaskHelper.sepiaBitmap(getResources(),drawable);
                this.setImageDrawable(drawable);
            }

            // Only updated inside the branch. When both old and new effect are none there is
            // nothing to apply, and the stored value is none already.
            _filterEffect = meta.filterEffect;
        }

    }

    /**
     * Clears face data so nothing from a previous helper survives until the next setImageMatrix
     * recomputes it.
     */
    public void resetFaceInfo() {
        mTotalFace = null;
        mTotalFaceRect = null;
        mFaceRects = null;
    }

    /**
     * Same steps as setInitialMaskHelper without the guard: the meta's filter is applied and
     * recorded whatever the previous effect was.
     */
    public void setInitialMaskHelper_AlwaysApplyFilter(ImageMaskHelper maskHelper) {

        resetFaceInfo();

        this.maskHelper = maskHelper;

        PhotoEditHelperBase.ImageMeta meta = maskHelper.getCurrentMeta();

        this.setImageDrawable(originalDrawable);
        this.setImageMatrix(maskHelper.getMatrix(meta)); // -- Transform
        if (meta.filterEffect == PhotoEditHelperBase.ImageMeta.FILTER_GRAY) {
            BitmapDrawable drawable = (BitmapDrawable)this.getDrawable();
            drawable = ImageMaskHelper.grayBitmap(getResources(),drawable);
            this.setImageDrawable(drawable);
        }
        else if (meta.filterEffect == PhotoEditHelperBase.ImageMeta.FILTER_SEPIA) {
            BitmapDrawable drawable = (BitmapDrawable)this.getDrawable();
            drawable = ImageMaskHelper.sepiaBitmap(getResources(),drawable);
            this.setImageDrawable(drawable);
        }
        _filterEffect = meta.filterEffect;
    }

    public ImageMaskHelper getMaskHelper() {
        return maskHelper;
    }

    /**
     * The helper rotates and clamps first, so the animation target is already the final limited
     * matrix. The overload used plays a -90 degree spin about the view center while position and
     * scale are interpolated, then lands exactly on that target.
     */
    public void rotateCCW90() {
        if (maskHelper == null) {
            return;
        }
        maskHelper.rotateCCW90();
        maskHelper.applyNoBlankLimit();
        animateTo(maskHelper.getMatrix(maskHelper.getCurrentMeta()), false, -90);
    }

    public void rotateRCCW90() {
        if (maskHelper == null) {
            return;
        }
        maskHelper.rotateRCCW90();
        maskHelper.applyNoBlankLimit();
        // The spin angle is the helper's rotation plus 90, truncated to int and reduced modulo
        // 360. With a rotation of 0 the animation spins by 90 degrees before landing on the
        // helper's matrix.
        animateTo(maskHelper.getMatrix(maskHelper.getCurrentMeta()), true, ((int)(maskHelper.getCurrentMeta().rotation + 90f) % 360));
    }

    /**
     * Change to gray of color filter
     */
    public void filterEffectBitmap() {

        if (maskHelper == null) {
            return;
        }

        PhotoEditHelperBase.ImageMeta meta = maskHelper.getCurrentMeta();

        setImageDrawable(originalDrawable);
        setImageMatrix(maskHelper.getMatrix(meta)); // -- Transform

        BitmapDrawable drawable = (BitmapDrawable)this.getDrawable();
        int nextFilterEffect;
        BitmapDrawable nextBitmap;
        if (_filterEffect == PhotoEditHelperBase.ImageMeta.FILTER_NONE) {
            nextFilterEffect = PhotoEditHelperBase.ImageMeta.FILTER_GRAY;
            nextBitmap = ImageMaskHelper.grayBitmap(getResources(),drawable);
        }
        else {
            nextFilterEffect = PhotoEditHelperBase.ImageMeta.FILTER_NONE;
            nextBitmap = ImageMaskHelper.colorBitmap(getResources(),drawable);
        }
        _filterEffect = nextFilterEffect;

        this.maskHelper.filterEffect(nextFilterEffect);

        this.setImageDrawable(nextBitmap);
    }

    /**
     * Does nothing when already unfiltered; otherwise the toggle switches back to none.
     */
    public void filterEffectOriginalBitmap() {

        if (_filterEffect == PhotoEditHelperBase.ImageMeta.FILTER_NONE) {
            return;
        }
        filterEffectBitmap();
    }

    /**
     * Does nothing when already gray. From sepia the toggle goes to none, not to gray.
     */
    public void filterEffectGrayBitmap() {

        if (_filterEffect == PhotoEditHelperBase.ImageMeta.FILTER_GRAY) {
            return;
        }
        filterEffectBitmap();
    }

    /**
     * Returns 0 without a helper; otherwise returns the helper's result unchanged.
     */
    public float setPhotoFrame(boolean bAutofitPerCurrentScale) {
        if (maskHelper == null) {
            return 0;
        }
        return maskHelper.setPhotoFrame(bAutofitPerCurrentScale);
    }

    public float toggleFrame() {
        if (maskHelper == null) {
            return 0;
        }
        return maskHelper.toggleFrame();
    }


    /**
     * Created on first use and shared by both flip directions. Its end listener sets the helper's
     * current matrix again, so the view ends on the exact post-flip transform.
     */
    protected FlipAnimation flipAnimation;

    /**
     * Flip the bitmap V
     *
     */
    public void flipBitmapV() {
        if (maskHelper ==null) {
            return;
        }

        // Rotation is compared in radians with a tolerance of 0.5. A relative rotation of 1.6,
        // which is about 0.03 from π/2, takes the swapped-axis branch.
        PhotoEditHelperBase.ImageMeta meta = maskHelper.getRelativeMeta();
        if (Math.abs(meta.rotation - Math.PI/2) < 0.5 || Math.abs(meta.rotation - Math.PI/2 * 3) < 0.5) { // 翻转:竖向要用横向翻转.和我们看到正反面的感觉刚好相反
            _flipBitmapH();
        } else {
            _flipBitmapV();
        }

        if (flipAnimation == null) {
            flipAnimation = new FlipAnimation();
            flipAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    //在动画完结实，再设置新的matrix
                    setImageMatrix(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
                }
            });
            flipAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            flipAnimation.setDuration(500);
        }
        // The new matrix is handed to the animation, which applies it at the halfway point. Until
        // then the old image stays on screen while it turns edge-on.
        flipAnimation.setMatrix(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
        flipAnimation.setRotateXYZ(true, false, false);
        this.startAnimation(flipAnimation);
    }
    /**
     * Flips and then clamps, so the helper matrix read just after is already limited.
     */
    private void _flipBitmapV() {

        maskHelper.flipBitmapV();

        maskHelper.applyNoBlankLimit();
    }

    /**
     * Flip the bitmap H
     *
     */

    public void flipBitmapH() {
        if (maskHelper ==null) {
            return;
        }


        // Same swap rule as flipBitmapV, applied to the other axis.
        PhotoEditHelperBase.ImageMeta meta = maskHelper.getRelativeMeta();
        if (Math.abs(meta.rotation - Math.PI/2) < 0.5 || Math.abs(meta.rotation - Math.PI/2 * 3) < 0.5) { // 翻转:竖向要用横向翻转.和我们看到正反面的感觉刚好相反
            _flipBitmapV();
        } else {
            _flipBitmapH();
        }
        if (flipAnimation == null) {
            flipAnimation = new FlipAnimation();
            flipAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    //在动画完结实，再设置新的matrix
                    setImageMatrix(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
                }
            });
            flipAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            flipAnimation.setDuration(500);
        }
        flipAnimation.setMatrix(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
        // Turns around the Y axis, against the X axis for the vertical flip.
        flipAnimation.setRotateXYZ(false, true, false);
        this.startAnimation(flipAnimation);

    }

    /**
     * Flips and then clamps, like _flipBitmapV.
     */
    private void _flipBitmapH() {
        maskHelper.flipBitmapH();
        maskHelper.applyNoBlankLimit();
    }


    /**************************************************************************
     * Gesture Handling
     *************************************************************************/

    private RotateGestureDetector mRotateDetector;

    /**
     * Subtracts each delta, so the accumulated angle has the opposite sign to the detector's
     * report. It is only applied to the view while the listener is in ROTATE mode, and is reset to
     * 0 on pointer up.
     */
    private class RotateListener extends RotateGestureDetector.RotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            mRotationDegrees -= detector.getRotationDegreesDelta();
            return true;
        }
    }
    /**
     * 设置手势控制
     */
    public void enableGesture(boolean enable) {
        // Controls only whether events reach the rotate detector; drag and pinch work either way.
        isGestureDetectorEnabled = enable;
    }
    /**
     * Needed for single-pointer drags and clicks, which reach the listener through the normal
     * dispatch. Multi-pointer events reach it through dispatchTouchEvent even without this.
     */
    public void addTouchSupport() {
        this.setOnTouchListener(m_MulitPointTouchListener);
    }

    private boolean bParentForceInterceptTouchEvent = false;
    public void setParentForceInterceptTouchEvent(boolean bForceIntercept) {
        bParentForceInterceptTouchEvent = bForceIntercept;
    }

    /**
     * Multi-pointer events skip the superclass entirely, and with it any OnTouchListener and
     * onTouchEvent. When editing is disabled, single-pointer swipes are consumed by isSwiped,
     * while taps that never pass the slop still go to the superclass.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Keep the parent from intercepting touches unless forced
        if (getParent() != null && !bParentForceInterceptTouchEvent) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (ev.getPointerCount() > 1) {
            return m_MulitPointTouchListener.onTouch(this, ev);
        } else if (!editEnable && isSwiped(ev)) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Uses the 500 ms overload, which works out the spin angle from the matrices themselves.
     */
    protected void animateTo(Matrix toMatrix) {
        animateTo(toMatrix, true);
    }

    protected void animateTo(Matrix toMatrix, boolean bAutoRotateNearest, int rotation) {
        animateTo(toMatrix, bAutoRotateNearest, null, rotation);
    }

    /**
     * Animates over 300 ms from the current image matrix to toMatrix. The flag is not read;
     * rotation is the given angle, with -1 treated as no rotation. The listener, if any, is called
     * once after the last frame.
     */
    private void animateTo(Matrix toMatrix, boolean bAutoRotateNearest, final Animation.AnimationListener l, int rotation) {
        final Matrix targetMatrix = toMatrix;
        final Matrix startMatrix = new Matrix(getImageMatrix());
        int dw = getWidth();
        int dh = getHeight();
        final PointF center = new PointF(dw / 2f, dh / 2f);
        // The relative matrix is the difference between the current image matrix
        // and the new matrix
        Matrix inverse = new Matrix();
        // relative = target × inverse(start), so relative maps the current on-screen geometry onto
        // the target geometry.
        Matrix relative = new Matrix(targetMatrix);
        startMatrix.invert(inverse);
        relative.preConcat(inverse);
        // To find out the scale difference, a line of length 1 would suffice
        float x1 = 0, y1 = 0, x2 = 1, y2 = 0, x3 = 0, y3 = 1;
        float[] px = { x1, y1, x2, y2, x3, y3 };
        float[] dp = new float[6];
        // Only the first two mapped points are used: the length of the mapped unit x-vector is the
        // uniform scale. If relative doubles the size and turns 90 degrees, (0,0) and (1,0) land 2
        // apart, so scale = 2.
        relative.mapPoints(dp, px);
        float dx1 = dp[0], dy1 = dp[1], dx2 = dp[2], dy2 = dp[3];
        float scale = (float)(Math.sqrt((dx2 - dx1) * (dx2 - dx1) + (dy2 - dy1) * (dy2 - dy1))
                / Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1)));
        final float scaleValue = scale;

        final float rotationValue = rotation==-1?0:rotation;

        // How far the view center moves
        float[] centerPts = { center.x, center.y };
        relative.mapPoints(centerPts);

        Interpolator interpolator = new AccelerateDecelerateInterpolator();
        final long startTime = System.currentTimeMillis();
        // The displacement of the view center under relative; each frame moves the center by this
        // amount times the eased progress.
        final float dx = centerPts[0] - center.x, dy = centerPts[1] - center.y;
        inMovingAnimation = true;
        post(new Runnable() {

            @Override
            public void run() {
                // Duration
                float a = (float)(System.currentTimeMillis() - startTime) / 300;
                if( a > 1f ) a = 1f;
                // Interpolator
                float t = interpolator.getInterpolation(a);
                float dTx = t * dx;
                float dTy = t * dy;
                Matrix m = new Matrix();
                // The frame matrix translates, scales from 1 toward the target scale, and turns by
                // the eased fraction of the angle about the moved center. It is then applied after
                // the start matrix through preConcat.
                m.postTranslate(dTx, dTy);
                m.postScale((scaleValue-1f)*t+1f, (scaleValue-1f)*t+1f, center.x+dTx, center.y+dTy);
                if (rotationValue != 0) {
                    m.postRotate(t*rotationValue, center.x+dTx, center.y+dTy);
                }
                m.preConcat(startMatrix);
                // Frames re-post themselves until progress reaches 1. The last frame sets
                // targetMatrix exactly, so rounding in the built frames never stays on screen.
                if( a < 1f ) {
                    setImageMatrix(m);
                    post(this);
                }
                else{
                    setImageMatrix(targetMatrix);
                    invalidate();
                    inMovingAnimation = false;
                }

                float[] pts = new float[]{0, 0};
                float[] dpts = new float[2];
                m.mapPoints(dpts, pts);
                Logger.d("adjust-top", dpts[0]+","+dpts[1]);

                if (!inMovingAnimation && l != null) {
                    l.onAnimationEnd(null);

                }

            }

        });
    }

    /**
     * Animates over 500 ms from the current image matrix to toMatrix. The spin angle comes from
     * the direction of the mapped unit x-vector, and the flag only picks its sign.
     */
    private void animateTo(Matrix toMatrix, boolean bAutoRotateNearest) {
        final Matrix targetMatrix = toMatrix;
        final Matrix startMatrix = new Matrix(getImageMatrix());
        int dw = getWidth();
        int dh = getHeight();
        final PointF center = new PointF(dw / 2f, dh / 2f);
        // The relative matrix is the difference between the current image matrix
        // and the new matrix
        Matrix inverse = new Matrix();
        Matrix relative = new Matrix(targetMatrix);
        startMatrix.invert(inverse);
        relative.preConcat(inverse);
        // To find out the scale difference, a line of length 1 would suffice
        float x1 = 0, y1 = 0, x2 = 1, y2 = 0, x3 = 0, y3 = 1;
        float[] px = { x1, y1, x2, y2, x3, y3 };
        float[] dp = new float[6];
        relative.mapPoints(dp, px);
        float dx1 = dp[0], dy1 = dp[1], dx2 = dp[2], dy2 = dp[3];
        float scale = (float)(Math.sqrt((dx2 - dx1) * (dx2 - dx1) + (dy2 - dy1) * (dy2 - dy1))
                / Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1)));
        final float scaleValue = scale;
        // Does rotation actually occur?
        double rotationLength = Math.sqrt((dx2 - dx1) * (dx2 - dx1) + (dy2 - dy1) * (dy2 - dy1));
        // This is the cosine between the mapped x-vector and the x-axis. Values that are not below
        // 1, NaN from a zero-length vector included, are forced to 1, which gives an angle of 0.
        double dotProduct = (dx2 - dx1) / (rotationLength);

        if (!(dotProduct < 1)) {
            dotProduct = 1;
        }

        float mAngle = 0;
        // acos gives a magnitude from 0 to 180 degrees with no sign. A relative turn of 90 maps
        // (1,0) onto a vertical vector, giving cosine 0 and 90 degrees, positive when the flag is
        // true and negative otherwise.
        if (bAutoRotateNearest) {
            mAngle = (float)(Math.acos(dotProduct) / Math.PI * 180.0);
        } else {
            mAngle = -(float)(Math.acos(dotProduct) / Math.PI * 180.0);
        }

        final float rotationValue = mAngle;

        // How far the view center moves
        float[] centerPts = { center.x, center.y };
        relative.mapPoints(centerPts);

        Interpolator interpolator = new AccelerateDecelerateInterpolator();
        final long startTime = System.currentTimeMillis();
        final float dx = centerPts[0] - center.x, dy = centerPts[1] - center.y;
        inMovingAnimation = true;
        post(new Runnable() {
            @Override
            public void run() {
                // Duration
                float a = (float)(System.currentTimeMillis() - startTime) / 500;
                if( a > 1f ) a = 1f;
                // Interpolator
                float t = interpolator.getInterpolation(a);
                float dTx = t * dx;
                float dTy = t * dy;
                Matrix m = new Matrix();
                m.postTranslate(dTx, dTy);
                m.postScale((scaleValue-1f)*t+1f, (scaleValue-1f)*t+1f, center.x+dTx, center.y+dTy);
                m.postRotate(rotationValue*t, center.x+dTx, center.y+dTy);
                m.preConcat(startMatrix);

                if( a < 1f ) {
                    setImageMatrix(m);
                    post(this);
                }
                else{
                    // Snaps to the exact target and clears the animation flag. This overload takes
                    // no completion listener.
                    setImageMatrix(targetMatrix);
                    inMovingAnimation = false;
                }

                float[] pts = new float[]{0, 0};
                float[] dpts = new float[2];
                m.mapPoints(dpts, pts);
                Logger.d("adjust-top", dpts[0]+","+dpts[1]);
                Logger.d("adjust", dTx+","+dTy);
            }

        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = true;
        try {
            // Any exception from the superclass is swallowed and the event is reported as not
            // handled.
            ret = super.onTouchEvent(event);
        } catch (Exception ex) {
            ret = false;
        }
        return ret;
    }

    /**
     * A state machine over NONE, DRAG, ZOOM and ROTATE. Drag and zoom write straight into the
     * helper; rotation is only shown through the view matrix until the pointer-up path snaps it
     * into helper quarter-turns.
     */
    public class MultiPointTouchListener implements OnTouchListener {

        protected static final int ZOOM = 2;

        // We can be in one of these 4 states
        protected static final int NONE = 0;
        protected static final int DRAG = 1;
        protected static final int ROTATE = 3;

        /**
         * Working matrix, applied to the view at the end of each handled event. Most branches
         * reload it from the helper first, so it mirrors helper state.
         */
        protected Matrix matrix = new Matrix();
        protected int mode = NONE;
        protected PointF lastPoint = new PointF();
        protected PointF midPoint = new PointF();
        /**
         * Finger spacing at the last zoom step. Each move scales by newDist / lastDist, so zooms
         * are applied step by step.
         */
        protected float lastDist = 1f;
        boolean bRotate = false;
        /**
         * Two-finger spacing taken at the first second-finger down and kept until the gesture
         * resets; it confirms a zoom once the spacing has changed by 1.5 slop.
         */
        private float initDistance = 0;

        private void setLastPoint(PointF pf, MotionEvent event) {
            pf.set(event.getX(), event.getY());
        }

        /**
         * Determine the space between the 2 pointer points on the screen
         */
        protected float spacing(MotionEvent event) {
            if (event.getPointerCount() < 2) {
                return 1.0f;
            }

            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float)Math.sqrt(x * x + y * y);
        }

        /**
         * Calculate the mid point of the first two fingers
         */
        protected void setMidPoint(PointF point, MotionEvent event) {
            if (event.getPointerCount() < 2) {
                point.set(event.getX(0) / 2, event.getY(0) / 2);
                return;
            }

            float x = (event.getX(0) + event.getX(1) - getX()) / 2;
            float y = (event.getY(0) + event.getY(1) - getY()) / 2;
            point.set(x, y);
        }

        /**
         * Calculate the mid point of the first two fingers
         */
        protected void midPoint(PointF point, MotionEvent event) {
            if (event.getPointerCount() < 2) {
                point.set(event.getX(0) / 2, event.getY(0) / 2);
                return;
            }

            float x = (event.getX(0) + event.getX(1)) / 2;
            float y = (event.getY(0) + event.getY(1)) / 2;

            point.set(x, y);
        }

        /**
         * The zoom midpoint is updated only when the fingers are more than 10 pixels apart, so a
         * near-zero spacing keeps the previous center.
         */
        private void setLastDist(MotionEvent event) {
            lastDist = spacing(event);
            if (lastDist > 10f) {
                setMidPoint(midPoint, event);
            }
        }

        private void enterZoomMode(MotionEvent event) {
            setMode(ZOOM);
        }

        private boolean isEnsuredZoom = false;

        private void enterRotateMode() {
            setMode(ROTATE);
        }

        /**
         * Every mode change, repeats included, is passed to the gesture listener.
         */
        protected void setMode(int mode) {
            this.mode = mode;

            //对外通知手势处理中
            if (mGestureListener != null) {
                mGestureListener.onImageGestureChanged(mode!=NONE);
            }
        }

        /**
         * Set to the same PointF object as lastPoint at down. It keeps the down position only once
         * a move replaces lastPoint with a new object; before that, later setLastPoint calls
         * change it too.
         */
        private PointF _previousDown = null;

        private void resetZoomInitState() {
            isEnsuredZoom = false;
            initDistance = 0;
        }

        /**
         * Returns false only without a helper. During an animation, or with pinch disabled and
         * exactly two pointers, events are consumed with no effect.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (maskHelper == null) {
                setLastPoint(lastPoint, event);
                return false;
            }

            if (inMovingAnimation) {
                setLastPoint(lastPoint, event);
                return true;
            }

            if (!pinchEnable && event.getPointerCount()==2) {
                return true;
            }

            if (isGestureDetectorEnabled) {
                mRotateDetector.onTouchEvent(event);
            }
            // Raw screen coordinates, so isMoved measures finger travel independently of the
            // view's own movement.
            mCurrentInScreenX = (int) event.getRawX();
            mCurrentInScreenY = (int) event.getRawY();

            ImageTouchView view = (ImageTouchView)v;

            // Handle touch events here...
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_DOWN count = "+event.getPointerCount());
                    mDownInScreenX = (int) event.getRawX();
                    mDownInScreenY = (int) event.getRawY();

                    // Syncs the working matrix with the helper so a new gesture starts from the
                    // committed transform.
                    matrix.set(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
                    lastPoint.set(event.getX(), event.getY());
                    if (event.getPointerCount() > 1) {
                        setMode(DRAG);
                    }
                    _firstDownTime = System.currentTimeMillis();
                    _previousDown = lastPoint;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Adding a finger resets the mode to NONE, so the next moves decide again
                    // between zoom and rotate from the new spacing.
                    if (event.getPointerCount() == 2 && initDistance == 0) {
                        initDistance = spacing(event);
                    }
                    setLastDist(event);
                    setMode(NONE);
                    break;
                case MotionEvent.ACTION_UP:
                    resetZoomInitState();
                    // An UP right after a POINTER_UP ends a gesture that pointer-up already
                    // committed. Setting lastEvent to DRAG's value makes sure this early return
                    // happens only once.
                    if (lastEvent == MotionEvent.ACTION_POINTER_UP) {
                        lastEvent = DRAG;
                        setLastPoint(lastPoint, event);
                        Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_POINTER_UP count = "+event.getPointerCount());
                        return true;
                    }

                    Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_UP count = "+event.getPointerCount());

                    // The image matrix before clamping is kept so the animation only runs if
                    // clamping changed anything.
                    Matrix downMatrixForAction_UP = view.getImageMatrix();

                    if (maskHelper.getCurrentMeta() != null) {
                        maskHelper.applyNoBlankLimit();
                    }

                    Matrix toMatrixForAction_UP = maskHelper.getMatrix(maskHelper.getCurrentMeta());

                    if (!toMatrixForAction_UP.equals(downMatrixForAction_UP)) {
                        animateTo(toMatrixForAction_UP);
                    }

                    setMode(NONE);
                    if (onClickListener != null) {
                        switch (lastEvent) {
                            case MotionEvent.ACTION_DOWN: {
                                onClickListener.onClick(v);
                                break;
                            }
                            // Click rule for a move: within 200 ms and at most 80 pixels between
                            // the down and last points. Down at (100,100) and last at (150,160) is
                            // about 78.1 pixels apart and counts as a click.
                            case MotionEvent.ACTION_MOVE: {
                                // Only handle a short move as a click
                                if (System.currentTimeMillis() - _firstDownTime > 200) {
                                    break;
                                }
                                float deltaX = _previousDown.x - lastPoint.x;
                                float deltaY = _previousDown.y - lastPoint.y;
                                float dist = (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                                if (dist > 80) {
                                    break;
                                }
                                onClickListener.onClick(v);
                                break;

                            }
                            default:
                                break;
                        }
                    }
                    // Falls through to finish like a pointer up
                case MotionEvent.ACTION_POINTER_UP:
                    // ACTION_UP always has one pointer and returns here after notifying.
                    // Pointer-up with three or more fingers also just notifies; only lifting to
                    // one remaining finger (count 2) commits the gesture below.
                    if (event.getPointerCount() != 2) {
                        setLastPoint(lastPoint, event);
                        if (listener != null) {
                            listener.imageChanged(v);
                        }
                        return true;
                    }
                    if (event.getPointerCount() == 2) {
                        resetZoomInitState();
                    }
                    Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_POINTER_UP count = "+event.getPointerCount());
                    final int lastMode = mode;
                    setMode(NONE);
                    Matrix downMatrixForAction_POINTER_UP = view.getImageMatrix();
                    int iRotateDegree = 0;
                    boolean bRotateCW = true;
                    Logger.d(TAG, "ACTION_POINTER_UP - rotate before--->>> "+String.valueOf(iRotateDegree));
                    if (lastMode == ROTATE) {
                        // Folds the accumulated angle into (-360, 0] and picks a quarter-turn
                        // bucket. Bucket rotations are committed to the helper, and the leftover
                        // becomes the animated spin. For example, -70 folds to -70, lands in
                        // (-90,-50], rotates the helper 90 CCW once, and spins by -(−70 + 90) =
                        // -20.
                        iRotateDegree = (int) mRotationDegrees % 360;
                        iRotateDegree -= 360;
                        iRotateDegree = iRotateDegree % 360;
                        if (iRotateDegree > -50 && iRotateDegree <= 0) {
                            Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> -45");
                            iRotateDegree = -iRotateDegree;
                        } else if (iRotateDegree > -360 && iRotateDegree <= -315) {
                            Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> --360 -315");
                            iRotateDegree += 360;
                            iRotateDegree = -iRotateDegree;
                            bRotateCW = false;
                        }  else if (iRotateDegree > -90 && iRotateDegree <= -50) {
                            Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> --90 -50");
                            maskHelper.rotateCCW90();
                            iRotateDegree += 90;
                            iRotateDegree = -iRotateDegree;
                            bRotateCW = false;
                        } else if (iRotateDegree > -135 && iRotateDegree <= -90) {
                            Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---135 -50");
                            maskHelper.rotateCCW90();
                            iRotateDegree += 135;
                            bRotateCW = true;
                        } else if (iRotateDegree > -180 && iRotateDegree <= -135) {
                            Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---180 -135");
                            maskHelper.rotateCCW90();
                            maskHelper.rotateCCW90();
                            iRotateDegree += 270;
                            iRotateDegree = -iRotateDegree;
                            bRotateCW = false;
                        } else if (iRotateDegree > -225 && iRotateDegree <= -180) {
                            Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---225 -180");
                            maskHelper.rotateCCW90();
                            maskHelper.rotateCCW90();
                            iRotateDegree += 180;
                            iRotateDegree = -iRotateDegree;
                            bRotateCW = true;
                        } else if (iRotateDegree > -270 && iRotateDegree <= -225) {
                            Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---270 -225");
                            maskHelper.rotateCCW90();
                            maskHelper.rotateCCW90();
                            maskHelper.rotateCCW90();
                            iRotateDegree += 270;
                            iRotateDegree = -iRotateDegree;
                        } else if (iRotateDegree > -315 && iRotateDegree <= -270) {
                            Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---315 -270");
                            maskHelper.rotateCCW90();
                            maskHelper.rotateCCW90();
                            maskHelper.rotateCCW90();
                            iRotateDegree += 270;
                            iRotateDegree = -iRotateDegree;
                        }
                    }
                    Logger.d(TAG, "ACTION_POINTER_UP - rotate after--->>> "+String.valueOf(iRotateDegree));

                    // -- Limitation correction
                    maskHelper.applyNoBlankLimit();
                    applyZoomLimit();
                    Matrix toMatrixForAction_POINTER_UP = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                    // Cleared so the next two-finger gesture measures rotation from zero.
                    mRotationDegrees = 0.f;
                    if (!toMatrixForAction_POINTER_UP.equals(downMatrixForAction_POINTER_UP)) {
                        animateTo(toMatrixForAction_POINTER_UP, bRotateCW, null, iRotateDegree);
                    }
                    // Recorded so that the following single-finger move or UP recognises that a
                    // pointer-up was just handled.
                    lastEvent = (event.getAction() & MotionEvent.ACTION_MASK);

                    bRotate = false;
                    setLastPoint(lastPoint, event);
                    if (listener != null) {
                        listener.imageChanged(v);
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    resetZoomInitState();
                    Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_CANCEL count = "+event.getPointerCount());
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Mode choice: a single finger past the slop from its down point drags;
                    // several fingers whose spacing changed by more than the slop zoom, unless
                    // already rotating; a rotation past 5 degrees switches to ROTATE unless a
                    // confirmed zoom is in progress.
                    float d = spacing(event);
                    if (isMoved() && event.getPointerCount() == 1) {
                        setMode(DRAG);
                    } else if (mode != ROTATE && event.getPointerCount() > 1 && Math.abs(lastDist - d) > mTouchSlop)
                        enterZoomMode(event);
                    // Zoom is confirmed at 1.5 slop from the initial spacing; with a slop of 24
                    // that is 36 pixels. Once confirmed, rotation can no longer take over during
                    // this zoom.
                    if (mode == ZOOM && Math.abs(initDistance - d) > mTouchSlop * 1.5F) {
                        isEnsuredZoom = true;
                    }
                    if (event.getPointerCount() > 1 && Math.abs(mRotationDegrees) > 5 && (!isEnsuredZoom||mode!=ZOOM)) {
                        isEnsuredZoom = false;
                        enterRotateMode();
                    }

                    if (mode == DRAG && dragEnable) {
                        // The first drag move after a finger lift only resets the reference point,
                        // so the jump from the lifted finger's position to the remaining finger's
                        // position is not applied as an offset.
                        if (lastEvent == MotionEvent.ACTION_POINTER_UP) {
                            lastEvent = DRAG;
                            setLastPoint(lastPoint, event);
                            Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_POINTER_UP count = "+event.getPointerCount());
                            return true;
                        }
                        Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_MOVE --- DRAG , count = "+event.getPointerCount());
                        maskHelper.offset(event.getX() - lastPoint.x, event.getY() - lastPoint.y);
                        matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                        lastPoint = new PointF(event.getX(), event.getY());
                    } else if (mode == ZOOM) {
                        Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_MOVE --- ZOOM , count = "+event.getPointerCount());
                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            // Incremental scale about the stored midpoint: spacing going from 200
                            // to 220 zooms by 1.1, and 220 becomes the new reference.
                            float scale = (newDist / lastDist);
                            maskHelper.zoom(new PointF(midPoint.x, midPoint.y), scale);
                            setMidPoint(midPoint, event);
                            matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                            lastDist = newDist;

                        }
                    } else if (mode == ROTATE) {
                        // The helper is not rotated during the twist; only the displayed matrix
                        // turns about the view center by the accumulated angle. Pointer-up commits
                        // it as quarter-turns.
                        setMidPoint(midPoint, event);
                        matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                        lastPoint = new PointF(event.getX(), event.getY());
                        float px2 = (float) (getWidth() / 2);
                        float py2 = (float) (getHeight() / 2);
                        matrix.postRotate(mRotationDegrees, px2, py2);
                        view.setImageMatrix(matrix);

                    } else if (mode == NONE) {
                        matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                        lastPoint = new PointF(event.getX(), event.getY());
                    }
                    break;
            }

            // Every event that reaches this point applies the working matrix, which also
            // recomputes face rectangles.
            view.setImageMatrix(matrix);

            lastEvent = event.getAction() & MotionEvent.ACTION_MASK;
            setLastPoint(lastPoint, event);

            return true;
        }

        /**
         * Holds the masked action of the previous event, or DRAG's value after the early
         * pointer-up return.
         */
        int lastEvent;
    }

    /**
     * A 3D turn of half a revolution drawn through a Camera. The first half shows the old image
     * turning edge-on; at the midpoint the new image matrix is applied and the second half turns
     * it back to face front. Fill-after keeps the final transformation.
     */
    public class FlipAnimation extends Animation {

        private Camera camera;

        private float centerX;
        private float centerY;

        private boolean matrixApplied;

        private Matrix matrix;

        /**
         * Axes to rotate around during the flip.
         */
        private boolean rotateXEnabled = false;
        private boolean rotateYEnabled = true;
        private boolean rotateZEnabled = false;
        private boolean flipped = false;

        public FlipAnimation() {

            setFillAfter(true);
        }

        /**
         * Clears the applied flag so each run applies its matrix exactly once.
         */
        public void setMatrix(Matrix matrix) {

            this.matrix = matrix;
            this.matrixApplied = false;
        }

        public void setRotateXYZ(boolean rotateX, boolean rotateY, boolean rotateZ) {

            rotateXEnabled = rotateX;
            rotateYEnabled = rotateY;
            rotateZEnabled = rotateZ;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {

            super.initialize(width, height, parentWidth, parentHeight);

            camera = new Camera();
            // Integer halves of the view size become the pivot used in applyTransformation.
            centerX = (width / 2);
            centerY = (height / 2);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            double dPI = Math.PI * interpolatedTime;
            // Simplifies to 180 × interpolatedTime degrees.
            float degrees = (float)(180.0 * dPI / (Math.PI));

            if (flipped) {
                degrees = -degrees;
            }

            // From halfway on, 180 is subtracted so the angle runs from -90 back toward 0 and the
            // new image ends face-on: at time 0.75 the angle is 135 - 180 = -45.
            if (interpolatedTime >= 0.5f) {
                if (flipped) {
                    degrees += 180.f;
                } else {
                    degrees -= 180.f;
                }

                if (!matrixApplied) {
                    ImageTouchView.this.setImageMatrix(matrix);
                    matrixApplied = true;
                }
            }

            {
                Matrix matrix = t.getMatrix();
                camera.save();
                // Pushes the image away by up to 150 units along z, with the most depth at the
                // midpoint (sin of π/2), so it looks smaller while edge-on.
                camera.translate(0, 0, (float)(150.0 * Math.sin(dPI)));
                camera.rotateX(rotateXEnabled ? degrees : 0);
                camera.rotateY(rotateYEnabled ? degrees : 0);
                camera.rotateZ(rotateZEnabled ? degrees : 0);
                camera.getMatrix(matrix);
                camera.restore();

                // Moves the Camera's origin-based rotation to the view center.
                matrix.preTranslate(-centerX, -centerY);
                matrix.postTranslate(centerX, centerY);
            }
        }
    }

    // Caps the zoom at cFirstZXoomBasedMaxZoom times the original zoom.
    private final static float cFirstZXoomBasedMaxZoom = 3f;

    /**
     * Caps zoom at three times the original meta's zoom. At or above the cap it zooms about the
     * view center by origin × 3 / current, then clamps again. Origin 0.5 and current 2.0 give a
     * ratio of 4, a factor of 0.75, and a resulting zoom of 1.5. It expects a non-null helper.
     */
    private void applyZoomLimit() {

        PhotoEditHelperBase.ImageMeta metaOringin = maskHelper.getOriginMeta();
        PhotoEditHelperBase.ImageMeta metaCur = maskHelper.getCurrentMeta();
        float newZoomLevel = metaCur.zoom / metaOringin.zoom;
        float wView = this.getWidth() / 2;
        float hView = this.getHeight() / 2;

        if (newZoomLevel >= cFirstZXoomBasedMaxZoom) {
            maskHelper.zoom(new PointF(wView, hView), metaOringin.zoom*cFirstZXoomBasedMaxZoom/metaCur.zoom);
            maskHelper.applyNoBlankLimit();
        }

    }

    /**************************************************************************
     * Life Cycle & Properties
     *************************************************************************/

    private int mTouchSlop = 0;
    /**
     * Raw screen coordinates of the last down and the latest event, compared by isMoved.
     */
    private int mDownInScreenX = 0;
    private int mDownInScreenY = 0;
    private int mCurrentInScreenX = 0;
    private int mCurrentInScreenY = 0;
    /**
     * Set once a single-finger swipe passes the slop while editing is disabled, and cleared on the
     * next down, up or cancel.
     */
    private boolean mIsSwaping = false;
    private Point mDown = new Point();

    /**
     * True once the finger has moved more than the slop along either axis; with a slop of 24,
     * moving 30 pixels sideways counts.
     */
    private boolean isMoved() {
        return (Math.abs(mDownInScreenX - mCurrentInScreenX) > mTouchSlop || Math
                .abs(mDownInScreenY - mCurrentInScreenY) > mTouchSlop);
    }

    /**
     * After this, onTouch returns false, the edit operations do nothing, and setImageMatrix no
     * longer recomputes face data.
     */
    public void removeMaskHelper() {
        maskHelper = null;
    }

    /**
     * 设置是否需要双指手势
     */
    public void enablePinch(boolean enable) {
        // When false, events with exactly two pointers are consumed without effect; three or more
        // pointers are still processed.
        pinchEnable = enable;
    }

    public void enableEdit(boolean enable) {
        // When false, dispatchTouchEvent runs single-pointer events through isSwiped, so swipes
        // are consumed before reaching the superclass.
        editEnable = enable;
    }


    public void dragEnable(boolean enable){
        // Only the DRAG branch reads this; when false, one-finger moves leave the helper offset
        // unchanged.
        dragEnable = enable;
    }

    /**
     * 是否滑动
     */
    private boolean isSwiped(MotionEvent event) {
        // 判断滑动
        int action = MotionEventCompat.getActionMasked(event);
        // The up or cancel that ends a detected swipe is also consumed, so a swipe never turns
        // into a click.
        if (((action == MotionEvent.ACTION_CANCEL) || (action == MotionEvent.ACTION_UP)) && mIsSwaping) {
            mIsSwaping = false;
            return true;
        } else {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mIsSwaping = false;
                    mDown.x = (int) event.getRawX();
                    mDown.y = (int) event.getRawY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mIsSwaping) {
                        return true;
                    }
                    int dx = (int) Math.abs(event.getRawX() - mDown.x);
                    int dy = (int) Math.abs(event.getRawY() - mDown.y);
                    // Uses raw coordinates against the slop. After the first move past it, every
                    // later move is consumed through the early return while the flag stays set.
                    if ((dx > mTouchSlop) || (dy > mTouchSlop)) {
                        mIsSwaping = true;
                        return true;
                    }
                    break;
            }
        }
        return false;
    }
}
