/*
 * Displays one photo inside a page slot and lets the user pan, pinch-zoom, twist-rotate, flip,
 * turn by quarter steps and switch between gray and color, keeping the view's image matrix in step
 * with a PageEditHelper that holds the edit state as ImageMeta values. Touch events reach the
 * inner TouchHandler, either through the listener installed by addTouchSupport or straight from
 * dispatchTouchEvent for multi-finger events. The handler changes the helper and pushes the
 * helper's matrix to the view, and on release snaps to the limited helper state through animateTo.
 * Every matrix change goes through setImageMatrix, which refreshes the cached face rectangles and
 * reports the relative change to a PhotoEditListener. onDraw can warp the image from srcRect onto
 * the view rectangle shifted by dstMargins, and can overlay face rectangles when a preference is
 * on; a helper must be installed first, since without one touches edit nothing.
 */
package com.zalrolix.wrenda.workflow.pages.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

import androidx.appcompat.widget.AppCompatImageView;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase.ImageMeta;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.OffscreenCanvas;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.fplib.workflow.edit.gesture.RotateGestureDetector;

import java.util.List;

/**
 * Holds its own touch, animation and drawing state, and stays in sync with the slot's photo only
 * through the helper passed to setInitialMaskHelper or animationToMaskHelper.
 */
public class ImageTouchView extends AppCompatImageView {
    /**
     * Static, so it is created once by the first constructor that runs and is then shared by every
     * instance.
     */
    private static Paint filterPaint;
    private static final String TAG = ImageTouchView.class.getSimpleName();


    /**
     * Values for TouchHandler.mode; setMode reports any value other than NONE to the gesture
     * listener as an active gesture.
     */
    private static final int NONE = 0;
    /** 移动模式 */
    private static final int MOVE = 1;
    /** 缩放模式 */
    private static final int ZOOM = 2;
    /** 旋转模式 */
    private static final int ROTATE = 3;

    /**
     * Source of truth for zoom, offset, rotation, flip and filter; while it is null, onTouch
     * returns false and touch edits nothing.
     */
    protected PageEditHelper maskHelper;

    /**
     * True while animateTo or the animator from getAnimatorToMaskHelper is running; onTouch
     * swallows events during that time so a new gesture cannot start against a moving matrix.
     */
    protected boolean movingAnimation = false;
    /**
     * Captured in setImageBitmap and not in setImageDrawable, so the gray and color conversions
     * always start from the unfiltered bitmap rather than from an already converted one.
     */
    private BitmapDrawable originalDrawable = null;

    /**
     * Gates both the double-tap detector and the rotate detector in onTouch; panning and pinching
     * work whether or not it is set.
     */
    private boolean gestureEnabled = false;

    // the big degree which the rotate gesture detector from 0 to 360
    private float rotationDelta = 0;

    /**
     * One instance serves both addTouchSupport and the multi-pointer path in dispatchTouchEvent,
     * so its mode and spacing state carry over between the two paths.
     */
    private final TouchHandler touchListener = new TouchHandler();

    private WDPage wdPage = null;
    private PhotoSlot photoSlot;
    private WDPhoto photo;
    private PhotoEditListener photoEditListener;
    private CoverModeListener coverModeListener;
    protected ImageChangeListener imageChangeListener = null;
    protected ImageGestureListener imageGestureListener = null;

    private ImageTapListener tapListener = null;


    private FlipAnimation flipAnimation;
    private GestureDetector gestureDetector;
    private RotateGestureDetector rotateDetector;
    private int touchSlop = 0;
    /**
     * Raw screen coordinates of the last down and of the current event, compared by isTouchMoved
     * against touchSlop to tell a drag from a stationary finger.
     */
    private int downScreenX, downScreenY, currentScreenX, currentScreenY;
    /**
     * Passed as the first argument of every PhotoEditListener callback so the receiver can tell
     * which slot changed.
     */
    private String slotName = null;

    // paint to draw outline
    private Paint outlinePaint;

    // the face position result
    private List<RectF> faceRects = null;
    // face info of the photo
    private WDFace faceInfo = null;

    // total face rect after face position result calculated
    private RectF totalFaceRect = null;

    /**
     * Mirrors the helper's filter setting; filterEffectBitmap flips it between color and gray, and
     * setInitialMaskHelper copies it from the meta.
     */
    private int currentFilterEffect = ImageMeta.filterEffect_Color;

    // if true, the parent is not asked to leave the touch events to this view
    private boolean forceInterceptTouch = false;

    // frame poly
    private RectF srcRect;
    /**
     * Eight offsets added in onDraw to the destination corners, in the order top-left, top-right,
     * bottom-right, bottom-left, x before y; the array needs at least eight entries.
     */
    private float[] dstMargins;
    /**
     * Used only while useOffscreen is set: onSizeChanged sizes it, and onDraw renders into it and
     * then copies the result to the real canvas.
     */
    private OffscreenCanvas offscreenCanvas = new OffscreenCanvas();
    private boolean useOffscreen = false;
    /**
     * When true, onDraw draws through the four-corner mapping, and draws nothing unless the view
     * size, a drawable, srcRect and dstMargins are all present.
     */
    private boolean polyEnabled = false;

    /**
     * Stay -1 until onSizeChanged runs; after that they give the destination rectangle of the
     * four-corner warp.
     */
    private int viewWidth = -1, viewHeight = -1;

    /**
     * Each constructor prepares the shared filter paint and then the detectors and outline paint,
     * so all three create an instance in the same state.
     */
    public ImageTouchView(Context context) {
        super(context);
        initFilterPaint(context);
        init(context);

    }

    public ImageTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFilterPaint(context);
        init(context);

    }

    public ImageTouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFilterPaint(context);
        init(context);

    }

    /**
     * Set the cover slot name of the view
     * @param slotName
     */
    public void setSlotName(String slotName){
        this.slotName = slotName;
    }

    public void setChangeCoverModeListener(CoverModeListener listener) {
        this.coverModeListener = listener;
    }

    public void setPhotoEditListener(PhotoEditListener listener) {
        this.photoEditListener = listener;
    }

    /**
     * The tap detector drives double-tap zoom and the rotate detector accumulates rotationDelta,
     * and both are fed only while gestureEnabled is set. The outline paint's stroke width is one
     * dip converted to pixels through the application instance.
     */
    private void init(Context context){
        gestureDetector = new GestureDetector(context, new TapHandler());
        rotateDetector = new RotateGestureDetector(context, new RotateHandler());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // new Paint to draw outline
        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.YELLOW);
        outlinePaint.setStrokeWidth(CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1f));

    }

    /**
     * The cast works because the superclass wraps the bitmap in a BitmapDrawable; only this entry
     * point updates originalDrawable.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        originalDrawable = (BitmapDrawable) getDrawable();
    }

    /**
     * set the photo
     * @param photo photo which send in to display
     */
    public void setPhoto(WDPhoto photo) {
        this.photo = photo;
    }

    /**
     * set the photo slot
     * @param photoSlot photoSlot which send in to display
     */
    public void setPhotoSlot(PhotoSlot photoSlot) {
        this.photoSlot = photoSlot;
    }

    /**
     * get the photo
     * @return photo which displayed
     */
    public WDPhoto getPhoto() {
        return photo;
    }

    /**
     * get the photoSlot
     * @return photoSlot which displayed
     */
    public PhotoSlot getPhotoSlot() {
        return photoSlot;
    }



    /**
     * Sets a listener that will be notified when an Image is changed.
     * @param changelistener
     */
    public void setImageChangeListener(ImageChangeListener changelistener) {
        this.imageChangeListener = changelistener;
    }

    public ImageChangeListener getImageChangeListener(){
        return imageChangeListener;
    }

    /**
     * Sets the tap listener. While one is set, a double tap does not zoom the image.
     * @param changeListener
     */
    public void setOnImageTappedListener(ImageTapListener changeListener) {
        this.tapListener = changeListener;
    }

    public ImageTapListener getOnImageTappedListener() {
        return tapListener;
    }

    /**
     * Sets a listener that will be notified when an Image touch event was changed.
     * @param touchChangelistener
     */
    public void setTouchListener(ImageGestureListener touchChangelistener) {
        this.imageGestureListener = touchChangelistener;
    }

    /**
     * Remove mask helper
     */
    public void removeMaskHelper() {
        this.maskHelper = null;
    }

    /**
     * reset photo info
     */
    public void resetPhotoInfo() {
        // Clears the photo, its face data and the original drawable, but keeps the helper and the
        // current drawable, so the face overlay disappears on the next draw.
        this.photo = null;
        faceInfo = null;
        faceRects = null;
        totalFaceRect = null;
        originalDrawable = null;
    }



    /**
     * A null helper only clears the reference. Otherwise the original drawable is restored and the
     * helper's matrix is applied before any gray conversion, because the conversion reads the
     * drawable that is current at that moment. Copying the meta's filter into currentFilterEffect
     * makes the next toggle in filterEffectBitmap go the other way.
     */
    public void setInitialMaskHelper(PageEditHelper helper) {
        maskHelper = helper;
        if (helper == null) {
            return;
        }

        ImageMeta meta = helper.getCurrentMeta();
        setImageDrawable(originalDrawable);
        // Goes through the three-argument setImageMatrix as a final change, so the edit listener
        // receives the relative matrix from the previous display to the helper state.
        setImageMatrix(maskHelper.getMatrix(meta));
        if (meta.filterEffect == ImageMeta.filterEffect_Gray) {
            setImageDrawable(PageEditHelper.grayBitmap(getResources(), (BitmapDrawable) getDrawable()));
        }
        currentFilterEffect = meta.filterEffect;

    }



    /**
     * Sets the base Matrix that is used to transform the current Drawable.
     * @param matrix
     */
    public void setImageMatrix(Matrix matrix, boolean drawingOnly, boolean anim) {
        // get the face info and draw it in onDraw
        getFaceRect();
        // Only final, non-animated changes are reported. The relative matrix equals the new matrix
        // times the inverse of the current one, so applying it after the current display gives the
        // new one; for example, a current translate of (10,0) and a new translate of (30,0) give a
        // relative translate of (20,0). The current matrix must be read before
        // super.setImageMatrix replaces it.
        if (!drawingOnly && !anim && photoEditListener != null) {
            Matrix curMatrix = new Matrix(getImageMatrix());
            Matrix inverse = new Matrix();
            Matrix relativeMatrix = new Matrix(matrix);
            curMatrix.invert(inverse);
            relativeMatrix.preConcat(inverse);
            photoEditListener.onPhotoEdited(slotName, relativeMatrix, maskHelper.getRelativeMeta());
        }

        super.setImageMatrix(matrix);
    }



    @Override
    public void setImageMatrix(Matrix matrix) {
        setImageMatrix(matrix, false, false);
    }

    /**
     * Runs on every matrix change but acts only when a photo, a helper and the helper's bitmap are
     * all present. It asks the helper to compute face rectangles for the photo, caches them for
     * onDraw, and picks the outline style.
     */
    private void getFaceRect() {
        // get face rect
        if (this.photo != null && getMaskHelper() != null && getMaskHelper().getBitmap() != null) {
            getMaskHelper().initFaceRect(photo);

            faceRects = getMaskHelper().getFaceRects();
            totalFaceRect = getMaskHelper().getTotalFaceRect();

            // With a known eye position the outline reverts to a stroke, and it turns yellow only
            // if the photo lists at least one face; otherwise the eye-center markers choose a
            // filled yellow or a filled red paint, and the chosen style stays on the paint until
            // this method changes it again.
            if (this.photo.getmEyeCenter() != null && this.photo.hasEyePosition()) {
                // get eye rect
                outlinePaint.setStyle(Paint.Style.STROKE);
                if (this.photo.getFaces() != null && this.photo.getFaces().size() > 0)
                    outlinePaint.setColor(Color.YELLOW);
            } else {
                PointF eyeCenter = this.photo.getmEyeCenter();
                if(eyeCenter.x == -1 || eyeCenter.y == -1){
                    //No face detect
                    outlinePaint.setColor(Color.YELLOW);
                    outlinePaint.setStyle(Paint.Style.FILL);

                } else if(eyeCenter.x == -2 || eyeCenter.y == -2){
                    //face detect failed
                    outlinePaint.setColor(Color.RED);
                    outlinePaint.setStyle(Paint.Style.FILL);
                }
            }
        }
    }

    public List<RectF> getFaceRects() {
        return faceRects;
    }

    public RectF getTotalFaceRect() {
        return totalFaceRect;
    }

    /**
     * The warp takes the corners of srcRect to the view corners plus dstMargins. For example, with
     * srcRect (0,0,100,100), a 200 by 200 view and zero margins, the mapping is a uniform scale of
     * 2, and a first margin of 10 moves the top-left destination to (10,0), skewing the result.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        if (polyEnabled) {
            if (viewWidth != 1 && viewHeight != -1 && getDrawable() != null && srcRect != null && dstMargins != null) {

                float[] srcPs = new float[] {
                        srcRect.left, srcRect.top,
                        srcRect.right, srcRect.top,
                        srcRect.right, srcRect.bottom,
                        srcRect.left, srcRect.bottom};
                float[] dstPs = new float[] {
                        0, 0,
                        viewWidth, 0f,
                        viewWidth, viewHeight,
                        0, viewHeight};
                for(int i = 0; i < dstPs.length; i++) {
                    dstPs[i] += dstMargins[i];
                }

                // Save and restore around the concat keep the warp from building up on the
                // offscreen canvas from one frame to the next. The draw filter turns on both
                // anti-aliasing and bitmap filtering for smoother warped edges, and the finished
                // bitmap is then copied onto the real canvas.
                if (useOffscreen && offscreenCanvas.isValid()) {
                    Matrix concat = new Matrix();
                    concat.setPolyToPoly(srcPs, 0, dstPs, 0, 4);
                    offscreenCanvas.save();
                    if (offscreenCanvas.getMatrix() == null) {
                        offscreenCanvas.setMatrix(concat);
                    } else {
                        offscreenCanvas.concat(concat);
                    }
                    offscreenCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                    super.onDraw(offscreenCanvas.getCanvas());
                    offscreenCanvas.restore();

                    offscreenCanvas.draw(canvas);
                } else {
                    // There is no save or restore here, so the face overlay drawn later in this
                    // method is also drawn under the warp.
                    Matrix concat = new Matrix();
                    concat.setPolyToPoly(srcPs, 0, dstPs, 0, 4);
                    if (canvas.getMatrix() == null) {
                        canvas.setMatrix(concat);
                    } else {
                        canvas.concat(concat);
                    }
                    canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                    super.onDraw(canvas);
                }
            }
        } else {
            super.onDraw(canvas);
        }

        // The overlay appears only when the ShowFaceRectOption preference is true and the photo
        // uses face info. A stroked outline is recolored yellow for each face, while a filled
        // outline keeps whatever color the paint already has. The total face rectangle is drawn in
        // red only when it has a positive width and height, and that red stays on the paint
        // afterwards.
        if (SecurePreferenceManager.instance().getBoolean("ShowFaceRectOption", false)) {
            // draw eye center and outline face rects
            if (photo != null && photo.isUseFaceInfo()) {
                if (faceRects != null && faceRects.size() > 0) {
                    for (RectF rf : faceRects) {
                        if (outlinePaint.getStyle() != Paint.Style.FILL)
                            outlinePaint.setColor(Color.YELLOW);
                        canvas.drawRect(rf, outlinePaint);
                    }
                }

                if (totalFaceRect != null && totalFaceRect.width() > 0 && totalFaceRect.height() > 0) {
                    outlinePaint.setColor(Color.RED);
                    canvas.drawRect(totalFaceRect, outlinePaint);
                }
            }
        }
    }

    /**
     * Installs the helper first, so that getMatrix and the listener callbacks during the animation
     * use it, then animates from the displayed matrix to the helper's matrix with no extra
     * rotation (-1); the listener's onAnimationEnd receives null when the animation finishes.
     */
    public void animationToMaskHelper(PageEditHelper helper, Animation.AnimationListener animEndListen) {
        maskHelper = helper;
        animateTo(helper.getMatrix(helper.getCurrentMeta()), false, animEndListen, -1, false);
    }

    /**
     * Returns an animator that is not started, or null when either helper is missing; the caller
     * sets its duration and starts it. With isFromInitAnim the start is the old helper's matrix
     * and its frame size gives the pivot center; otherwise the start is the displayed matrix and
     * the view size. The interpolation uses only a uniform scale and a translation taken from the
     * relative matrix, so the last frame equals the target only when the relative matrix contains
     * nothing else; any rotation in it is not animated.
     */
    public Animator getAnimatorToMaskHelper(PageEditHelper helper, boolean isFromInitAnim) {
        // anim from the entry framerect to the target frame rect
        if (helper == null || maskHelper == null) {
            return null;
        }

        final Matrix targetMatrix = helper.getMatrix(helper.getCurrentMeta());
        Matrix originMatrix = null;

        if (isFromInitAnim) {
            ImageMeta startMeta = maskHelper.getCurrentMeta();
            originMatrix = maskHelper.getMatrix(startMeta);
        } else
            originMatrix = getImageMatrix();
        final Matrix originMatrixClone = new Matrix(originMatrix);
        final int currWidth = isFromInitAnim ? (int) maskHelper.getFrameSize().getWidth() : getWidth();
        final int currHeight = isFromInitAnim ? (int) maskHelper.getFrameSize().getHeight() : getHeight();
        final PointF center = new PointF(currWidth / 2f, currHeight / 2f);

        Matrix invertedMatrix = new Matrix();
        final Matrix relativeMatrix = new Matrix(targetMatrix);
        originMatrixClone.invert(invertedMatrix);
        relativeMatrix.preConcat(invertedMatrix);

        // The scale is the length that the relative matrix gives the unit vector from (0,0) to
        // (1,0); initDistance is always 1. A relative scale of 2 maps the points to (0,0) and
        // (2,0), which gives a scale of 2.
        float imagePoints1[] = {0, 0, 1, 0, 0, 1};
        float imagePoints2[] = new float[6];
        relativeMatrix.mapPoints(imagePoints2, imagePoints1);
        float initDistance = (float) Math.sqrt((imagePoints1[2] - imagePoints1[0]) * (imagePoints1[2] - imagePoints1[0]) + (imagePoints1[3] - imagePoints1[1]) * (imagePoints1[3] - imagePoints1[1]));
        float destDistance = (float) Math.sqrt((imagePoints2[2] - imagePoints2[0]) * (imagePoints2[2] - imagePoints2[0]) + (imagePoints2[3] - imagePoints2[1]) * (imagePoints2[3] - imagePoints2[1]));
        final float scale = destDistance / initDistance;
        // dx and dy are how far the relative matrix moves the pivot center; with a center of
        // (100,100) and a relative pure translate of (20,-10), they are 20 and -10.
        float p1[] = {center.x, center.y};
        relativeMatrix.mapPoints(p1);
        final float dx = p1[0] - center.x;
        final float dy = p1[1] - center.y;

        // make a value animator
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Scale and offset grow linearly with the animated fraction, so a target scale of
                // 2 at fraction 0.5 gives 1.5. Each frame goes through the one-argument
                // setImageMatrix, which counts as a final change, so an edit listener is told
                // about every frame.
                float factor = animation.getAnimatedFraction();

                float ddx = dx * factor;
                float ddy = dy * factor;
                float dScale = (scale - 1) * factor + 1;

                Matrix matrix = new Matrix();
                matrix.postTranslate(ddx, ddy);
                matrix.postScale(dScale, dScale, center.x + ddx, center.y + ddy);
                matrix.preConcat(originMatrixClone);
                setScaleType(ScaleType.MATRIX);
                setImageMatrix(matrix);

                float topPoints[] = {0, 0};
                matrix.mapPoints(topPoints);
                Logger.d("adjust-top", topPoints[0] + "," + topPoints[1]);
                setScaleType(ScaleType.MATRIX);
            }
        });
        // The flag makes onTouch ignore input while the animator runs and is cleared when it ends.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                movingAnimation = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                movingAnimation = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                movingAnimation = false;
            }
        });
        return animator;
    }

    public PageEditHelper getMaskHelper() {
        return maskHelper;
    }

    /**
     * Only gates the tap and rotate detectors; removeTouchSupport is what stops the touch handler
     * itself.
     */
    public void enableGesture(boolean enable) {
        gestureEnabled = enable;
    }

    /**
     * Rotate 90 degrees CCW.
     */
    public void rotateRCCW90() {
        // The helper turns and re-limits first, and the view then animates to the helper's new
        // matrix. The extra rotation passed is the meta's rotate value plus 90, cast to int and
        // reduced modulo 360, so a rotate value of 0 gives 90 degrees; animateTo lands on the
        // exact helper matrix at the end anyway.
        if (maskHelper == null) {
            return;
        }

        maskHelper.rotateRCCW90();
        maskHelper.applyNoBlankLimit();
        animateTo(maskHelper.getMatrix(maskHelper.getCurrentMeta()), true, (int) (maskHelper.getCurrentMeta().rotate + 90f) % 360);
    }

    /**
     * Expects a helper to be installed. It always starts from originalDrawable and reapplies the
     * helper matrix, which reports the change as an edit. It then converts the bitmap to the
     * opposite effect, records that effect in both the field and the helper, and shows the
     * converted drawable.
     */
    public void filterEffectBitmap() {
        ImageMeta curMeta = maskHelper.getCurrentMeta();

        setImageDrawable(originalDrawable);
        setImageMatrix(maskHelper.getMatrix(curMeta));
        BitmapDrawable bitmapDrawable = null;
        int effectType = currentFilterEffect;
        if(currentFilterEffect == ImageMeta.filterEffect_Color) {
            effectType = ImageMeta.filterEffect_Gray;
            bitmapDrawable = PageEditHelper.grayBitmap(getResources(), (BitmapDrawable) getDrawable());
        }
        else {
            effectType = ImageMeta.filterEffect_Color;
            bitmapDrawable = PageEditHelper.colorBitmap(getResources(), (BitmapDrawable) getDrawable());
        }
        currentFilterEffect = effectType;
        maskHelper.filterEffect(effectType);

        setImageDrawable(bitmapDrawable);
    }
    /**
     * When the relative rotation is within 0.5 of PI/2 or 3PI/2, the image is shown sideways, so a
     * vertical flip on screen is a horizontal flip in image space and the two helper flips are
     * swapped. The single FlipAnimation is built lazily and reused: 500 ms, accelerate-decelerate,
     * with the helper's matrix applied again when it ends. Here it turns around the X axis.
     */
    public void flipBitmapV() {
        if (maskHelper == null) {
            return;
        }

        ImageMeta relativeMeta = maskHelper.getRelativeMeta();
        if (Math.abs(relativeMeta.rotate - Math.PI / 2f) < 0.5f || Math.abs(relativeMeta.rotate - 1.5 * Math.PI) < 0.5f) {
            flipHorizontalMask();
        } else {
            flipVerticalMask();
        }
        if(flipAnimation == null)
        {
            flipAnimation = new FlipAnimation();
            flipAnimation.setAnimationListener( new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    setImageMatrix(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
                }

                public void onAnimationRepeat(Animation animation) {}

                public void onAnimationStart(Animation animation)	{}
            });

            flipAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            flipAnimation.setDuration(500);
        }
        flipAnimation.setMatrix(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
        flipAnimation.setRotateXYZ(true, false, false);
        this.startAnimation(flipAnimation);
    }

    /**
     * Re-applying the no-blank limit after the flip keeps the flipped image covering the frame
     * before the animation swaps in its matrix.
     */
    private void flipVerticalMask() {
        maskHelper.flipBitmapV();
        maskHelper.applyNoBlankLimit();
    }
    /**
     * Mirror of flipBitmapV: the same sideways test swaps the helper flips, and the shared
     * FlipAnimation turns around the Y axis instead.
     */
    public void flipBitmapH() {
        if (maskHelper == null) {
            return;
        }
        ImageMeta relativeMeta = maskHelper.getRelativeMeta();
        if (Math.abs(relativeMeta.rotate - Math.PI / 2f) < 0.5f || Math.abs(relativeMeta.rotate - 1.5 * Math.PI) < 0.5f) {
            flipVerticalMask();
        } else {
            flipHorizontalMask();
        }

        if(flipAnimation == null)
        {
            flipAnimation = new FlipAnimation();
            flipAnimation.setAnimationListener( new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation)
                {
                    setImageMatrix(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
                }

                public void onAnimationRepeat(Animation animation)
                {
                }

                public void onAnimationStart(Animation animation)
                {
                }
            });

            flipAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            flipAnimation.setDuration(500);
        }
        flipAnimation.setMatrix(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
        flipAnimation.setRotateXYZ(false, true, false);
        this.startAnimation(flipAnimation);
    }

    private void flipHorizontalMask() {
        maskHelper.flipBitmapH();
        maskHelper.applyNoBlankLimit();
    }

    /**
     * Add the touch support for image touch view.
     */
    public void addTouchSupport() {
        this.setOnTouchListener(touchListener);
    }

    /**
     * Remove the touch support for image touch view
     */
    public void removeTouchSupport() {
        this.setOnTouchListener(null);
    }

    /**
     * Animate this ImageTouchView to the given position and scale.
     * @param m the new position to animate to
     */
    protected void animateTo(final Matrix m, boolean bSlow, int rotate) {
        Logger.d(TAG, "ImageTouchView - animateTo--->>>bclockwise = " + bSlow);
        animateTo(m, bSlow, null, rotate, false);
    }

    /**
     * Animate this ImageTouchView to the given position and scale.
     * @param m the new position to animate to
     * @param notify the listener to call once the animation completes.
     */
    public void animateTo(final Matrix m, boolean bSlow, final Animation.AnimationListener notify, final int rotate, final boolean drawingOnly) {
        final Matrix currentMatrix = new Matrix(getImageMatrix());
        final int currWidth = getWidth();
        final int currHeight = getHeight();
        final PointF center = new PointF(currWidth / 2f, currHeight / 2f);

        Matrix invertedMatrix = new Matrix();
        final Matrix relativeMatrix = new Matrix(m);
        currentMatrix.invert(invertedMatrix);
        relativeMatrix.preConcat(invertedMatrix);

        float imagePoints1[] = {0, 0, 1, 0, 0, 1};
        float imagePoints2[] = new float[6];
        relativeMatrix.mapPoints(imagePoints2, imagePoints1);
        float initDistance = (float) Math.sqrt((imagePoints1[2] - imagePoints1[0]) * (imagePoints1[2] - imagePoints1[0]) + (imagePoints1[3] - imagePoints1[1]) * (imagePoints1[3] - imagePoints1[1]));
        float destDistance = (float) Math.sqrt((imagePoints2[2] - imagePoints2[0]) * (imagePoints2[2] - imagePoints2[0]) + (imagePoints2[3] - imagePoints2[1]) * (imagePoints2[3] - imagePoints2[1]));
        final float scale = destDistance / initDistance;

        final float rotation = rotate == -1 ? 0 : rotate;

        float p1[] = {center.x, center.y};
        relativeMatrix.mapPoints(p1);
        final float dx = p1[0] - center.x;
        final float dy = p1[1] - center.y;

        // Create an animation that scrolls to the final location
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        final long startTime = System.currentTimeMillis();

        // Set before the first frame is posted so that onTouch starts ignoring input at once.
        movingAnimation = true;

        // Reported once, before any frame runs, with the whole relative matrix; intermediate
        // frames pass drawingOnly true to setImageMatrix and so report nothing.
        if (photoEditListener != null && maskHelper != null && !drawingOnly) {
            photoEditListener.onPhotoAnim(slotName, relativeMatrix, maskHelper.getRelativeMeta());
        }

        post(new Runnable() {

            @Override
            public void run() {
                float t = (System.currentTimeMillis() - startTime) / (float) 300;
                if (t > 1.0f) {
                    t = 1.0f;
                }
                float interpolatedRatio = interpolator.getInterpolation(t);
                float monitorOffsetX = dx * interpolatedRatio;
                float monitorOffsetY = dy * interpolatedRatio;
                float dScale = (scale - 1) * interpolatedRatio + 1;
                Matrix matrix = new Matrix();
                matrix.postTranslate(monitorOffsetX, monitorOffsetY);
                matrix.postScale(dScale, dScale, center.x + monitorOffsetX, center.y + monitorOffsetY);
                if (rotation != 0)
                    matrix.postRotate(rotation * interpolatedRatio, center.x + monitorOffsetX, center.y + monitorOffsetY);
                matrix.preConcat(currentMatrix);
                if (t < 1f) {
                    setImageMatrix(matrix, true, drawingOnly);
                    ImageTouchView.this.post(this);
                } else {
                    setImageMatrix(m, false, drawingOnly);
                    ImageTouchView.this.invalidate();

                    movingAnimation = false;
                }

                float topPoints[] = {0, 0};
                matrix.mapPoints(topPoints);
                Logger.d("adjust-top", topPoints[0] + "," + topPoints[1]);

                // The flag turns false only on the final frame, so the end listener runs exactly
                // once, with a null Animation.
                if (!movingAnimation) {
                    if (notify != null) {
                        notify.onAnimationEnd(null);
                    }
                }
            }
        });
    }

    /**
     * Double-tap zoom toggle about the view center. If the current zoom is at least three times
     * the origin zoom, the factor origin/current brings it back to the origin; otherwise the
     * factor 3/scale takes it to three times the origin. For example, origin 1 and current 1.5
     * give a scale of 1.5 and a factor of 2. The change is applied at once, with no animation and
     * no no-blank limit.
     */
    public void on2Tpas() {
        ImageMeta originMeta = maskHelper.getOriginMeta();
        ImageMeta curMeta = maskHelper.getCurrentMeta();

        float scale = curMeta.zoom / originMeta.zoom;
        int currWidth = getWidth();
        int currHeight = getHeight();
        float py = currHeight / 2;
        float px = currWidth / 2;
        Matrix targetMatrix = null;
        if (scale >= 3) {
            maskHelper.zoom(new PointF(px, py), originMeta.zoom / curMeta.zoom);
            targetMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
        } else {
            maskHelper.zoom(new PointF(px, py), 3 / scale);
            targetMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
        }
        setImageMatrix(targetMatrix);
    }

    // Clamps the zoom to at most three times the original zoom.
    private void clampZoom() {
        ImageMeta originMeta = maskHelper.getOriginMeta();
        ImageMeta curMeta = maskHelper.getCurrentMeta();

        float scale = curMeta.zoom / originMeta.zoom;
        int currWidth = getWidth();
        int currHeight = getHeight();
        float py = currHeight / 2;
        float px = currWidth / 2;

        if (scale >= 3) {
            maskHelper.zoom(new PointF(px, py), originMeta.zoom * 3 / curMeta.zoom);
            maskHelper.applyNoBlankLimit();
        }
    }

    /**
     * When true, the parent keeps the right to intercept, and every event takes the normal
     * dispatch path, including multi-finger ones.
     */
    public void setParentForceInterceptTouchEvent(boolean force) {
        forceInterceptTouch = force;
    }

    /**
     * Unless forced, every event asks the parent not to intercept, so a scrolling container does
     * not take over a gesture that started on the image. Multi-finger events skip normal dispatch
     * and go straight to the touch handler, so pinch and rotate work even without addTouchSupport.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Logger.d("test touch ImageTouchView", " dispatchTouchEvent " + ev);

        if (getParent() != null && !forceInterceptTouch)
            getParent().requestDisallowInterceptTouchEvent(true);

        if (forceInterceptTouch)
            return super.dispatchTouchEvent(ev);

        if(ev.getPointerCount() > 1) {
            return touchListener.onTouch(this, ev);
        }
        else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Logger.d("test touch ImageTouchView", " onTouchEvent " + ev);
        return super.onTouchEvent(ev);
    }

    /**
     * Returns false when no down position has been recorded, meaning either coordinate is 0 or
     * less, which covers the initial zeros. Otherwise it reports movement when either axis exceeds
     * touchSlop; with a slop of 8, a down at (100,100) and a current position of (109,100) count
     * as moved.
     */
    private boolean isTouchMoved()
    {
        boolean isMoved = false;
        if(downScreenX <= 0 || downScreenY <= 0)
            return isMoved;

        if(Math.abs(downScreenX - currentScreenX) > touchSlop || Math.abs(downScreenY - currentScreenY) > touchSlop) {
            isMoved = true;
        }
        Logger.d("test touch","mDownInScreenX = " + downScreenX + " mCurrentInScreenX " + currentScreenX
        			+ " mDownInScreenY = " + downScreenY + " isMoved = " + isMoved);
        return isMoved;
    }
    public boolean isInMovingAnimation() {
        return movingAnimation;
    }

    public WDPage getWDPage() {
        return wdPage;
    }

    public void setWDPage(WDPage page) {
        wdPage = page;
    }

    /**
     * Every callback returns false. Only a double tap does anything, and only when no tap listener
     * is set.
     */
    private class TapHandler extends GestureDetector.SimpleOnGestureListener  {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Logger.d(TAG,     "MyGestureListener - double click");
            if (tapListener == null)
            {
                on2Tpas();
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }
    }

    /**
     * Accumulates the rotation of two-finger gestures.
     */
    private class RotateHandler extends RotateGestureDetector.RotateGestureListener {
        /**
         * Subtracts each step's delta, so rotationDelta holds the total twist since the last
         * two-finger release; onTouch switches to ROTATE once its magnitude passes 5 degrees and
         * resets it to 0 on that release.
         */
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            // set view direction anticlockwise
            rotationDelta -= detector.getRotationDegreesDelta();
            return true;
        }
    }

    public class FlipAnimation extends Animation {
        private Camera camera;

        private float pivotX;
        private float pivotY;
        private boolean rotateX = false;
        private boolean rotateY = true;
        private boolean rotateZ = false;

        private Matrix targetMatrix;
        private boolean matrixApplied;
        private boolean reverse = false;

        public FlipAnimation()
        {
            setFillAfter(true);
        }

        /**
         * Clearing matrixApplied lets each run swap the matrix in exactly once, even though the
         * animation object is reused.
         */
        public void setMatrix(Matrix matrix) {
            targetMatrix = matrix;
            matrixApplied = false;
        }

        public void setRotateXYZ(boolean rx, boolean ry, boolean rz){
            rotateX = rx;
            rotateY = ry;
            rotateZ = rz;
        }

        /**
         * A new Camera is created on each initialize, and the pivot is the view center, using
         * integer halves.
         */
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            camera = new Camera();
            pivotX = width / 2;
            pivotY = height / 2;
        }

        /**
         * The PI terms cancel, so the angle is 180 × interpolatedTime, 45 degrees at 0.25. From
         * halfway on, 180 is subtracted, so the angle jumps from 90 to -90 and then returns to 0
         * at the end, at which point the image faces front again in its flipped state. The camera
         * moves back by 150 × sin(π·t), farthest at the midpoint, and the pivot translations turn
         * the image about its center.
         */
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float a = (float) (180f * (interpolatedTime * Math.PI) / Math.PI);
            if (reverse) {
                a = -a;
            }
            if (interpolatedTime >= 0.5f) {
                if (reverse) {
                    a += 180f;
                } else {
                    a -= 180f;
                }

                if (!matrixApplied) {
                    setImageMatrix(targetMatrix);
                    matrixApplied = true;
                }
            }

            Matrix matrix = t.getMatrix();
            camera.save();
            camera.translate(0, 0, (float) (150 * Math.sin(interpolatedTime * Math.PI)));
            camera.rotateX(rotateX ? a : 0);
            camera.rotateY(rotateY ? a : 0);
            camera.rotateZ(rotateZ ? a : 0);
            camera.getMatrix(matrix);
            camera.restore();
            matrix.preTranslate(-pivotX, -pivotY);
            matrix.postTranslate(pivotX, pivotY);
        }
    }

    /**
     * Handles the drag, zoom and rotation touch gestures on the ImageTouchView.
     *
     */
    public class TouchHandler implements View.OnTouchListener {
        protected Matrix savedMatrix = new Matrix();
        protected int mode = 0;
        protected PointF lastPoint = new PointF();
        protected final PointF midPoint = new PointF();
        protected float lastSpacing = 1.0f;
        int lastAction;

        /** true if the user is in a drag/pan. False otherwise. */
        boolean dragging = false;


        private boolean zoomTriggered = false;

        /**
         * Early exits run in this order: a tap detected by the gesture detector returns false, a
         * missing helper returns false, and a running animation swallows the event with true. Each
         * exit still records lastPoint, so the next pan delta does not jump.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (gestureEnabled) {
                // First check for gestures like a double tap
                boolean result = gestureDetector.onTouchEvent(event);
                if (result) {
                    Logger.d(TAG, "ImageTouchView - onTouch--->>> return 1");
                    setPointFromEvent(lastPoint, event);
                    return false;
                }
            }

            if (maskHelper == null) {
                Logger.d(TAG, "ImageTouchView - onTouch--->>> return 2");
                setPointFromEvent(lastPoint, event);
                return false;
            }
            if (movingAnimation) {
                Logger.d(TAG, "ImageTouchView - onTouch--->>> return 3");
                setPointFromEvent(lastPoint, event);
                return true;
            }
            // Fed before the switch so that rotationDelta already includes this event when the
            // MOVE branch reads it.
            if (gestureEnabled) {
                rotateDetector.onTouchEvent(event);
            }

            currentScreenX = (int) event.getRawX();
            currentScreenY = (int) event.getRawY();

            ImageTouchView view = (ImageTouchView) v;

            int screenAction = event.getAction();
            int action = screenAction & MotionEvent.ACTION_MASK;

            Matrix origin = null;
            Matrix target = null;

            // for rotate to notify
            boolean rotateApply = false;

            // true once the up event started an animation
            boolean animating = false;

            switch (action) {
                // Reloading savedMatrix from the helper makes the push at the end of the event
                // show the helper state exactly.
                case MotionEvent.ACTION_DOWN:
                    Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_DOWN count = " + event.getPointerCount());
                    downScreenX = (int) event.getRawX();
                    downScreenY = (int) event.getRawY();
                    savedMatrix.set(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
                    lastPoint.set(event.getX(), event.getY());
                    if (event.getPointerCount() > 1)
                        setMode(MOVE);
                    break;
                // A single finger past the slop moves the image. Otherwise, unless rotating, two
                // fingers whose spacing differs from the last applied spacing by more than the
                // slop start zooming; with a slop of 8, going from 200 to 212 px starts a zoom.
                case MotionEvent.ACTION_MOVE:

                    float spacing = spacing(event);

                    if(isTouchMoved() && event.getPointerCount() == 1) {
                        this.setMode(MOVE);
                    }
                    else {
                        if(mode != ROTATE) {
                            if (event.getPointerCount() > 1 && Math.abs(lastSpacing - spacing) > touchSlop) {
                                this.beginZoom(event);
                            }
                        }
                    }

                    // zoomTriggered marks a pinch that has moved more than 1.5 slops from the
                    // spacing at the second finger's touchdown, 12 px for a slop of 8; such a
                    // pinch is not taken over by rotation.
                    if(mode == ZOOM && Math.abs(initialSpacing - spacing) > touchSlop * 1.5f) {
                        zoomTriggered = true;
                    }

                    // A twist of more than 5 degrees turns a two-finger gesture into a rotation
                    // unless a pinch that has triggered is still zooming; a rotation, once
                    // started, is not turned back into a zoom by the check above.
                    if(event.getPointerCount() > 1 && Math.abs(rotationDelta) > 5f && !(zoomTriggered && mode == ZOOM)) {
                        zoomTriggered = false;
                        this.beginRotate();
                    }

                    if (mode == MOVE) {
                        Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_MOVE --- DRAG , count = " + event.getPointerCount());

                        // The helper moves by the pointer delta since the previous event, and
                        // savedMatrix and lastPoint are refreshed from the result for the next
                        // event.
                        maskHelper.offset(event.getX() - lastPoint.x, event.getY() - lastPoint.y);
                        Logger.d("test touch", "origin offsetX = " + (event.getX() - lastPoint.x) + "  offsetY = " + (event.getY() - lastPoint.y) + "  scale = " + 0 + "  rotate = " + 0);
                        savedMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                        lastPoint = new PointF(event.getX(), event.getY());
                    } else if (mode == ZOOM) {
                        Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_MOVE --- ZOOM , count = " + event.getPointerCount());
                        // The step factor is the new spacing over the last one, so going from 200
                        // to 220 zooms by 1.1 about midPoint. Spacings of 10 px or less are
                        // ignored, and spacing returns 1 for a single pointer.
                        if (spacing > 10f) {

                            float scale = spacing / lastSpacing;
                            maskHelper.zoom(new PointF(midPoint.x, midPoint.y), scale);
                            setMidPoint(midPoint, event);

                            savedMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                            lastSpacing = spacing;
                        }
                    } else if(mode == ROTATE) {
                        // The helper is not changed while rotating. The view shows the helper's
                        // matrix turned by rotationDelta about the view center, and rotateApply
                        // both stops the final push from undoing that and triggers onPhotoRotate.
                        setMidPoint(midPoint, event);
                        savedMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                        lastPoint = new PointF(event.getX(), event.getY());
                        float px = getWidth() / 2;
                        float py = getHeight() / 2;

                        savedMatrix.postRotate(rotationDelta, px, py);
                        view.setImageMatrix(savedMatrix);
                        rotateApply = true;
                    } else if (mode == NONE) {
                        savedMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                        lastPoint = new PointF(event.getX(), event.getY());
                    }

                    break;
                case MotionEvent.ACTION_UP:
                {
                    // The zoom trigger and initial spacing are cleared on every final release,
                    // including when the early return below is taken.
                    resetGesture();

                    // A two-finger gesture is already settled at POINTER_UP, so the last finger's
                    // UP just clears lastAction and returns.
                    if(lastAction == MotionEvent.ACTION_POINTER_UP) {
                        lastAction = MotionEvent.ACTION_UP;
                        setPointFromEvent(lastPoint, event);
                        Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_POINTER_UP count = " + event.getPointerCount());
                        return true;
                    }
                    Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_UP count = " + event.getPointerCount());

                    // The limited helper matrix is compared with what is shown; only a difference
                    // starts an animation, and animating then stops the end-of-event push from
                    // interrupting it.
                    origin = view.getImageMatrix();

                    if(maskHelper.getCurrentMeta() != null)
                        maskHelper.applyNoBlankLimit();

                    target = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                    if (!target.equals(origin)) {
                        animateTo(target, true, -1);
                        animating = true;
                    }

                    // Finally, notify the user that this page was changed!
                    if (imageChangeListener != null) {
                        if (photo != null) {
                            photo.setImageEdited(true);
                        }
                        imageChangeListener.imageChanged();
                    }
                    setMode(NONE);
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP:
                {
                    // Only the change from two fingers to one settles a gesture; lifting one of
                    // three or more fingers just records the point.
                    if (event.getPointerCount() != 2)
                    {
                        setPointFromEvent(lastPoint, event);
                        return true;
                    }

                    if (event.getPointerCount() == 2)
                    {
                        resetGesture();
                    }

                    Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_POINTER_UP count = " + event.getPointerCount());
                    // The mode is saved before being reset, because the rotation snapping below
                    // depends on it.
                    int finalMode = mode;

                    setMode(NONE);
                    if (coverModeListener != null) {
                        coverModeListener.onChangeCoverMode();
                    }

                    origin = view.getImageMatrix();

                    boolean anticlockwiseFlg = true;
                    int rotateAngle = 0;
                    Logger.d(TAG, "ACTION_POINTER_UP - rotate before--->>> " + String.valueOf(rotateAngle));
                    // map the accumulated rotation to quarter turns and a remaining angle
                    if (finalMode == ROTATE)
                    {
                        // Folds the twist into the range (-360, 0]: 30 gives -330, -70 gives -70
                        // and 0 gives 0. Each band then gives between zero and three
                        // counter-clockwise quarter turns of the helper and a leftover angle for
                        // animateTo. For -70, one quarter turn and a leftover of -20 result; for
                        // -330, no turn and -30 result.
                        int finalDivation = ((int) rotationDelta % 360 - 360) % 360;
                        rotateAngle = finalDivation;
                        if (rotateAngle > -50 && rotateAngle <= 0) {
                            rotateAngle = -rotateAngle;
                            anticlockwiseFlg = true;
                            Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> -45");
                        } else if (rotateAngle > -360 && rotateAngle <= -315) {
                            Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> --360 -315");
                            anticlockwiseFlg = false;
                            rotateAngle += 360;
                            rotateAngle = -rotateAngle;
                        } else if (rotateAngle > -90 && rotateAngle <= -50) {
                            Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> --90 -50");
                            anticlockwiseFlg = false;
                            maskHelper.rotateCCW90();
                            rotateAngle += 90;
                            rotateAngle = -rotateAngle;
                        } else if (rotateAngle > -135 && rotateAngle <= -90) {
                                Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---135 -50");
                                anticlockwiseFlg = true;
                                maskHelper.rotateCCW90();
                                rotateAngle += 135;
                        } else if (rotateAngle > -180 && rotateAngle <= -135) {
                            anticlockwiseFlg = false;
                            Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---180 -135");
                            maskHelper.rotateCCW90();
                            maskHelper.rotateCCW90();
                            rotateAngle += 270;
                            rotateAngle = -rotateAngle;
                        } else if (rotateAngle > -225 && rotateAngle <= -180) {
                            anticlockwiseFlg = true;
                            Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---225 -180");
                        } else if (rotateAngle > -270 && rotateAngle <= -225) {
                            Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---270 -225");
                            maskHelper.rotateCCW90();
                            maskHelper.rotateCCW90();
                            maskHelper.rotateCCW90();
                            anticlockwiseFlg = true;
                            rotateAngle += 270;
                            rotateAngle = -rotateAngle;
                        } else if (rotateAngle > -315 && rotateAngle <= -270) {
                            Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---315 -270");
                            maskHelper.rotateCCW90();
                            maskHelper.rotateCCW90();
                            maskHelper.rotateCCW90();
                            anticlockwiseFlg = true;
                            rotateAngle += 270;
                            rotateAngle = -rotateAngle;
                        }
                    }
                    Logger.d(TAG, "ACTION_POINTER_UP - rotate after--->>> " + String.valueOf(rotateAngle));
                    // Order matters: limit after any quarter turns, let the cover listener check
                    // the result, then cap the zoom, and only then read the target matrix.
                    maskHelper.applyNoBlankLimit();
                    if (coverModeListener != null) {
                        coverModeListener.onCheckCoverMode();
                    }

                    clampZoom();

                    target = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                    // Reset before animating so that the next rotation starts from zero.
                    rotationDelta = 0;
                    if (!target.equals(origin)) {
                        animateTo(target, anticlockwiseFlg, rotateAngle);
                    }

                    dragging = false;
                    // Finally, notify the user that this page was changed!
                    if (imageChangeListener != null) {
                        if (photo != null) {
                            photo.setImageEdited(true);
                        }
                        imageChangeListener.imageChanged();
                    }

                    // Recording POINTER_UP makes the final UP of the remaining finger return
                    // early; returning here skips the end-of-event push so the snap animation runs
                    // undisturbed.
                    lastAction = event.getAction() & MotionEvent.ACTION_MASK;
                    setPointFromEvent(lastPoint, event);
                    return true;
                }
                case (MotionEvent.ACTION_CANCEL):
                    // Only the zoom trigger state is cleared here; mode stays as it was, and
                    // savedMatrix is still pushed at the end of the event.
                    resetGesture();
                    Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_CANCEL count = " + event.getPointerCount());
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // The spacing at the second finger's touchdown is stored once per gesture;
                    // updateZoomSpacing then seeds lastSpacing so that the first zoom ratio is
                    // measured from this touchdown.
                    if (event.getPointerCount() == 2 && initialSpacing == 0) {
                        initialSpacing = spacing(event);
                    }
                    updateZoomSpacing(event);
                    break;
            }

            // The push keeps the view equal to the helper state after each handled event, except
            // while rotating, when the view shows the rotated matrix, or while an animation runs.
            if(!rotateApply && !animating) {
                view.setImageMatrix(savedMatrix);
            }

            if(rotateApply) {
                if(photoEditListener != null) {
                    photoEditListener.onPhotoRotate(slotName, rotationDelta);
                }
            }

            Logger.d(TAG, "ImageTouchView - onTouch--->>> return 4 , count = " + event.getPointerCount());

            lastAction = event.getAction() & MotionEvent.ACTION_MASK;

            setPointFromEvent(lastPoint, event);

            return true;
        }

        private void setPointFromEvent(PointF point, MotionEvent event) {
            point.set(event.getX(), event.getY());
        }



        /**
         * Determine the space between the first two fingers
         * @param event
         * @return float space
         */
        protected float spacing(MotionEvent event) {
            // Returns 1 for fewer than two pointers so that callers' greater-than-10 checks reject
            // it. Fingers at (0,0) and (30,40) give 50.
            if(event.getPointerCount() < 2)
                return 1f;

            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }

        /**
         * Calculates the midpoint between the first two fingers
         * @param point to set midpoint
         * @param event
         */
        protected void setMidPoint(PointF point, MotionEvent event) {
            // With two pointers, the result is half of the summed coordinates minus the view's own
            // position; for x values of 100 and 200 with the view at x 0, that is 150. With one
            // pointer, it is half that pointer's coordinates.
            if(event.getPointerCount() < 2) {
                point.set(event.getX(0)/2f, event.getY(0) / 2f);
                return;
            }

            float x = event.getX(0) + event.getX(1) - getX();
            float y = event.getY(0) + event.getY(1) - getY();
            point.set(x / 2, y / 2);
        }

        /**
         * The midpoint is updated only when the fingers are more than 10 px apart, the same
         * threshold the zoom step uses.
         */
        private void updateZoomSpacing(MotionEvent e) {
            lastSpacing = spacing(e);
            if (lastSpacing > 10f) {
                setMidPoint(midPoint, e);
            }
        }


        private void beginZoom(MotionEvent event) {

            setMode(ZOOM);
        }

        private void beginRotate() {
            setMode(ROTATE);
        }

        /**
         * The gesture listener is told on every call, even when the mode does not change.
         */
        protected void setMode(int m) {
            mode = m;
            if (imageGestureListener!=null)
                imageGestureListener.onImageGestureChanged(mode != NONE);
        }

        /**
         * Called on UP, on CANCEL and on the two-to-one POINTER_UP so that each new pinch measures
         * its trigger distance from its own touchdown.
         */
        private void resetGesture() {
            zoomTriggered = false;
            initialSpacing = 0;
        }

        private float initialSpacing = 0;
    }

    /**
     * Called after each settled gesture: a single-finger UP that was not preceded by POINTER_UP,
     * or a two-to-one POINTER_UP.
     */
    public interface ImageChangeListener {
        /**
         * Responds to the change in an image
         */
        void imageChanged();
    }

    /**
     * Receives true whenever the touch handler enters a mode other than NONE, and false when it
     * returns to NONE.
     */
    public interface ImageGestureListener {
        /**
         * Responds to gesture active event.
         * @param active
         */
        void onImageGestureChanged(boolean active);
    }

    /**
     * Has no methods; setting one only stops a double tap from zooming the image.
     */
    public interface ImageTapListener {
    }

    /**
     * onChangeCoverMode runs before a two-finger release is settled, and onCheckCoverMode runs
     * after the no-blank limit and before the zoom is capped.
     */
    public interface CoverModeListener {
        void onChangeCoverMode();
        void onCheckCoverMode();
    }

    /**
     * onPhotoRotate fires on each rotating move with the running twist; onPhotoAnim fires once per
     * animateTo that is not drawing-only; onPhotoEdited fires for each final matrix change,
     * carrying the relative matrix.
     */
    public interface PhotoEditListener {
        void onPhotoRotate(String coverName, float degrees);
        void onPhotoAnim(String coverName, Matrix matrix, ImageMeta meta);
        void onPhotoEdited(String coverName, Matrix matrix, ImageMeta meta);
    }

    /**
     * Created lazily on the first construction and shared by every later instance.
     */
    private void initFilterPaint(Context context){
        if(filterPaint == null){
            filterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            filterPaint.setFilterBitmap(true);
        }
    }

    /**
     * Stored by reference; its corners are the source points that onDraw maps onto the view
     * rectangle.
     */
    public void setSrcRect(RectF srcRect) {
        this.srcRect = srcRect;
    }

    /**
     * Stored by reference; it must hold eight values for onDraw's corner loop.
     */
    public void setDstMargins(float[] dstMargins) {
        this.dstMargins = dstMargins;
    }

    /**
     * Records the size used as the warp destination. The offscreen canvas is resized only for a
     * positive size and only while useOffscreen is set, and a failure there is printed rather than
     * thrown, so layout carries on.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        if (w > 0 && h > 0) {
            try {
                if (useOffscreen){
                    offscreenCanvas.setSize(w, h);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
