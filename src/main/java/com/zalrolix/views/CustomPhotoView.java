/*
 * Shows a photo whose placement comes from an MDPhotoEditHelper matrix and draws it in one of
 * three modes. processPhoto stores the helper, installs the bitmap and the helper matrix, applies
 * any grayscale or sepia filter, and then records the mode, a source rectangle and destination
 * margins. onSizeChanged turns the view corners plus those margins into destination points. In
 * frame and easel modes onDraw maps the four source corners onto those points with a perspective
 * matrix; in normal mode it can add a border scaled to a print size. Each time the image matrix is
 * set, face rectangles from the helper are mapped into view coordinates, and onDraw draws them
 * when a stored preference enables them.
 */
package com.zalrolix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper.MDImageMeta;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;

import java.util.ArrayList;
import java.util.List;

public class CustomPhotoView extends AppCompatImageView {
    public enum Mode {
        FRAME_MODE,
        EASEL_MODE,
        NORMAL_MODE
    }

    public float scaleX = 1f;

    public float scaleY = 1.0f;

    public float pivotScale = 1.0f;

    public float zoomScale = 1.0f;

    public boolean showFrame = false;

    public SizeChangeListener sizeChangeListener = null;

    public BitmapDrawable bitmapDrawable = null;

    private MDPhotoEditHelper photoEditHelper;

    /**
     * Shared by every instance because it is static. onDraw sets its color, style and stroke width
     * before drawing each frame border.
     */
    private static Paint bitmapPaint = null;

    /**
     * Paint for the face overlay. getFaceRect switches it between outline and fill and picks its
     * color, and onDraw reads that state.
     */
    private Paint strokePaint;

    private List<RectF> faceRects = null;

    private WDFace totalFace = null;
    private RectF totalFaceRect = null;

    /**
     * Corners of srcRect as x,y pairs, clockwise from the top-left. With dstPoints it supplies the
     * four point pairs for setPolyToPoly.
     */
    private float[] srcPoints = new float[]{};

    private float[] cornerPoints = new float[]{};

    /**
     * Offsets, one per coordinate of dstPoints, added in onSizeChanged, which reads eight entries.
     */
    private float[] dstMargins;

    // corner points of the view shifted by the destination margins
    private float[] dstPoints = new float[]{};

    private RectF srcRect;

    /**
     * Reset and refilled on each frame or easel draw.
     */
    private Matrix polyMatrix = new Matrix();

    private Mode mode;

    /**
     * Stays -1 until the first onSizeChanged. calculatePointsPerSizeInch returns -1 while either
     * size is not positive.
     */
    private int viewWidth = -1;

    private int viewHeight = -1;

    private SizeTypeController.SizeDescription sizeDescription;


    public CustomPhotoView(Context context) {
        super(context);

        initPaints();
    }

    public CustomPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    public CustomPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaints();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Caches the drawable created for bm. setImageDrawable calls do not pass through here, so
        // after a filter is applied this field still holds the drawable from this call.
        bitmapDrawable = (BitmapDrawable) getDrawable();
    }

    private void initPaints() {
        if (bitmapPaint == null) {
            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bitmapPaint.setFilterBitmap(true);
        }

        if (strokePaint == null) {
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.YELLOW);
        strokePaint.setStrokeWidth(CommonUtils.dipToPixels(getContext(), 1f));

        mode = Mode.NORMAL_MODE;
    }

    public void setCustomPhotoViewMode(Mode mode) {
        this.mode = mode;

        switch (mode) {
            case FRAME_MODE:
            case EASEL_MODE:
                // Frame and easel modes clear any background color; normal mode keeps whatever
                // background was set.
                setBackgroundColor(Color.TRANSPARENT);
                break;
            case NORMAL_MODE:
                break;
            default:
                break;
        }
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        // Face rectangles are rebuilt from the helper's current matrix, not from the matrix passed
        // in, before the new matrix takes effect.
        getFaceRect();
        super.setImageMatrix(matrix);
    }

    private void getFaceRect() {
        // Without a helper or a bitmap, the previous faceRects and totalFaceRect stay as they
        // were.
        if (photoEditHelper == null || photoEditHelper.getBitmap() == null) {
            return;
        }
        // Every rectangle below is built in bitmap pixels and mapped through this matrix into view
        // coordinates.
        Matrix currentMatrix = photoEditHelper.getMatrix(photoEditHelper.getCurrentMeta());

        faceRects = null;
        totalFaceRect = null;

        if (photoEditHelper.getEyeCenter() == null || !photoEditHelper.hasEyePosition()) {
            // no usable eye position: mark a corner of the image instead
            faceRects = new ArrayList<>();
            PointF eyeCenter = photoEditHelper.getEyeCenter();
            int imageWidth = (int) photoEditHelper.getBitmap().getWidth();
            int imageHeight = (int) photoEditHelper.getBitmap().getHeight();

            // Only -1 and -2 are handled; any other eye center in this branch leaves faceRects
            // empty. A null eye center also leaves it empty.
            if (eyeCenter == null || (eyeCenter.x != -1 && eyeCenter.y != -1)) {
                // an eye center of -2 is drawn as a red corner marker
                if (eyeCenter != null && (eyeCenter.x == -2 || eyeCenter.y == -2)) {
                    strokePaint.setColor(Color.RED);
                    strokePaint.setStyle(Paint.Style.FILL);
                    // The marker covers the top-left tenth of the image on each axis: a 1000 by
                    // 800 bitmap gives (0,0)-(100,80) before mapping.
                    RectF faceRect = new RectF(0, 0, imageWidth * 0.1f, imageHeight * 0.1f);
                    currentMatrix.mapRect(faceRect);
                    faceRects.add(faceRect);
                }
            } else {
                // an eye center of -1 is drawn as a yellow corner marker
                strokePaint.setColor(Color.YELLOW);
                strokePaint.setStyle(Paint.Style.FILL);
                RectF faceRect = new RectF(0, 0, imageWidth * 0.1f, imageHeight * 0.1f);
                currentMatrix.mapRect(faceRect);
                faceRects.add(faceRect);
            }
        } else {
            // Detected faces are outlined, not filled.
            strokePaint.setStyle(Paint.Style.STROKE);

            if (photoEditHelper.getFaces() != null && photoEditHelper.getFaces().size() > 0) {

                faceRects = new ArrayList<>();

                for (WDFace face : photoEditHelper.getFaces()) {
                    int imageWidth = (int) photoEditHelper.getBitmap().getWidth();
                    int imageHeight = (int) photoEditHelper.getBitmap().getHeight();
                    // Relative face bounds are scaled by the bitmap size: relativeX 0.25 and
                    // relativeWidth 0.5 on an 800-pixel-wide image give left 200 and right 600.
                    RectF faceRect = new RectF((float) face.relativeX * imageWidth,
                            (float) face.relativeY * imageHeight,
                            (float) ((face.relativeX * imageWidth) + (face.relativeWidth * imageWidth)),
                            (float) ((face.relativeY * imageHeight) + (face.relativeHeight * imageHeight)));
                    currentMatrix.mapRect(faceRect);
                    faceRects.add(faceRect);
                }

                strokePaint.setColor(Color.YELLOW);
            }

            if (photoEditHelper.getTotalFace() != null) {
                totalFace = photoEditHelper.getTotalFace();
                int imageWidth = (int) photoEditHelper.getBitmap().getWidth();
                int imageHeight = (int) photoEditHelper.getBitmap().getHeight();

                // Grows the total face box by 1 dp plus one pixel on every side and clamps it to
                // the bitmap. For example, a left edge at 0.5 pixels clamps to 0.
                totalFaceRect = new RectF(Math.max((float) totalFace.relativeX * imageWidth - CommonUtils.dipToPixels(getContext(), 1.0f) - 1.0f, 0),
                        Math.max((float) totalFace.relativeY * imageHeight - CommonUtils.dipToPixels(getContext(), 1.0f) - 1.0f, 0),
                        Math.min((float) ((totalFace.relativeX * imageWidth) + (totalFace.relativeWidth * imageWidth) + CommonUtils.dipToPixels(getContext(), 1.0f) + 1.0f), imageWidth),
                        Math.min((float) ((totalFace.relativeY * imageHeight) + (totalFace.relativeHeight * imageHeight) + CommonUtils.dipToPixels(getContext(), 1.0f) + 1.0f), imageHeight));
                currentMatrix.mapRect(totalFaceRect);
            }
        }


    }

    public void setSizeDescription(SizeTypeController.SizeDescription sizeDescription) {
        this.sizeDescription = sizeDescription;
    }

    public SizeTypeController.SizeDescription getSizeDescription() {
        return this.sizeDescription;
    }

    public void setSrcRect(RectF srcRect) {
        this.srcRect = srcRect;
        // For the rectangle (0,0,100,50) this gives 0,0, 100,0, 100,50, 0,50.
        srcPoints = new float[]{
                srcRect.left, srcRect.top,
                srcRect.right, srcRect.top,
                srcRect.right, srcRect.bottom,
                srcRect.left, srcRect.bottom,
        };
    }

    public void setDstMargins(float[] marginPoints) {
        this.dstMargins = marginPoints;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            switch (mode) {
                case EASEL_MODE:
                case FRAME_MODE:
                    if (viewWidth == 1 || viewHeight == -1 || getDrawable() == null) {
                        break;
                    }

                    polyMatrix.reset();
                    // Maps the four source corners onto the four destination points, so the
                    // rectangle can be drawn as any quadrilateral.
                    polyMatrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, 4);

                    if (canvas.getMatrix() == null) {
                        canvas.setMatrix(polyMatrix);
                    } else {
                        // The canvas is not saved or restored here, so the face overlay drawn
                        // after the switch also goes through this mapping.
                        canvas.concat(polyMatrix);
                    }
                    super.onDraw(canvas);
                    break;
                case NORMAL_MODE:
                    super.onDraw(canvas);

                    // Example: a 600 by 400 view with a 6 by 4 inch size divides the longer view
                    // side by the longer size side, 600 / 6, giving 100 pixels per inch.
                    float pointsPerSizeInch = calculatePointsPerSizeInch(sizeDescription);
                    if (pointsPerSizeInch > 0 && showFrame) {
                        bitmapPaint.setColor(MDPhotoEditHelper.defaultIndex);
                        bitmapPaint.setStyle(Paint.Style.STROKE);
                        // The thickness comes from the helper for this size key; it is converted
                        // to pixels, and 0.3 pixel is added.
                        float strokeWidth = (float) (pointsPerSizeInch * MDPhotoEditHelper.getPhotoFrameThickness(sizeDescription.sizeKey) + 0.3);
                        if (strokeWidth <= 0) {
                            // Leaves the switch, so no border is drawn.
                            break;
                        }
                        bitmapPaint.setStrokeWidth(strokeWidth);

                        // Insetting by half the stroke keeps the whole border inside the view: a
                        // 10-pixel stroke on a 600 by 400 view draws (5,5)-(595,395).
                        float half = strokeWidth / 2f;
                        RectF rect = new RectF(half, half, viewWidth - half, viewHeight - half);
                        canvas.drawRect(rect, bitmapPaint);
                    }
                    break;
                default:
                    super.onDraw(canvas);
                    break;
            }

        } catch (Exception e) {
            // A drawing failure is printed and swallowed, so the overlay below still runs.
            e.printStackTrace();
        }

        // The face overlay appears only when this stored flag is set, in every mode.
        if (SecurePrefs.instance().getBoolean("ShowFaceRectOption", false)) {
            if (faceRects != null && faceRects.size() > 0) {
                // Filled corner markers keep the red or yellow chosen in getFaceRect. Outlined
                // faces are reset to yellow, because the total face box below leaves the paint
                // red.
                if (strokePaint.getStyle() != Paint.Style.FILL) {
                    strokePaint.setColor(Color.YELLOW);
                }
                for (RectF rect : faceRects) {
                    canvas.drawRect(rect, strokePaint);
                }
            }

            if (totalFaceRect != null && totalFaceRect.width() > 0 && totalFaceRect.height() > 0) {
                strokePaint.setColor(Color.RED);
                canvas.drawRect(totalFaceRect, strokePaint);
            }
        }
    }

    /**
     * Returns the view's pixels per inch of the given size, or -1 when it can't be computed.
     */
    public float calculatePointsPerSizeInch(SizeTypeController.SizeDescription sizeDescription) {
        // A null size, or a view not yet measured, returns -1, which onDraw treats as no border.
        if (sizeDescription == null || viewWidth <= 0 || viewHeight <= 0) {
            return -1;
        }
        float bookSize = Math.max(sizeDescription.widthInches, sizeDescription.heightInches);
        float min = Math.max(viewWidth, viewHeight);

        if (min > 0) {
            return min / bookSize;
        }
        return -1;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;

        // View corners clockwise from the top-left, each coordinate shifted by its matching
        // margin. dstPoints is rebuilt only here, so margins set after layout apply at the next
        // size change; without margins every destination point is zero.
        cornerPoints = new float[]{0, 0, w, 0, w, h, 0, h};
        dstPoints = new float[cornerPoints.length];
        for (int i = 0; i < cornerPoints.length; i++) {
            if (dstMargins != null) {
                dstPoints[i] = cornerPoints[i] + dstMargins[i];
            }
        }
        try {
            // The listener hears only positive sizes, and any exception it throws is printed and
            // dropped.
            if (viewWidth > 0 && viewHeight > 0) {
                if (sizeChangeListener != null) {
                    sizeChangeListener.onSizeChanged(w, h, oldw, oldh);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void setInitialMaskHelper(MDPhotoEditHelper photoEditHelper, Bitmap initialBitmap) {
        // The helper is stored first so that setImageMatrix below, through getFaceRect, already
        // sees it.
        this.photoEditHelper = photoEditHelper;
        final MDImageMeta currentMeta = photoEditHelper.getCurrentMeta();
        setImageBitmap(initialBitmap);
        setImageMatrix(photoEditHelper.getMatrix(currentMeta));

        // Grayscale and sepia replace the drawable with a filtered copy built from the current
        // one; other filter values keep the original.
        if (currentMeta.filterEffect == MDImageMeta.FILTER_GRAYSCALE) {
            setImageDrawable(MDPhotoEditHelper.grayBitmap(getResources(), (BitmapDrawable) getDrawable()));
        } else if (currentMeta.filterEffect == MDImageMeta.FILTER_SEPIA) {
            setImageDrawable(MDPhotoEditHelper.sepiaBitmap(getResources(), (BitmapDrawable) getDrawable()));
        }
    }

    public void processPhoto(MDPhotoEditHelper photoEditHelper, Bitmap bitmap, RectF srcRect, float[] dstMargins, Mode mode) {
        // The matrix scale type makes the view draw with the helper matrix set in
        // setInitialMaskHelper.
        setScaleType(ScaleType.MATRIX);
        setInitialMaskHelper(photoEditHelper, bitmap);
        setCustomPhotoViewMode(mode);

        // srcRect must not be null, because setSrcRect reads its edges at once.
        setSrcRect(srcRect);
        setDstMargins(dstMargins);
    }

    public void processPhoto(MDPhotoEditHelper photoEditHelper, Bitmap bitmap, RectF srcRect, float rotation, float[] dstMargins, Mode mode) {
        processPhoto(photoEditHelper, bitmap, srcRect, dstMargins, mode);

        // The pivot is the center of the source rectangle's size, measured from the view origin,
        // and the rotation turns the whole view.
        setPivotX(srcRect.width() / 2);
        setPivotY(srcRect.height() / 2);
        setRotation(rotation);
    }

    public interface SizeChangeListener {
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }

}
