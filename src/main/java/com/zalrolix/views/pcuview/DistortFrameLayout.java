/*
 * Draws its content through a four-corner perspective warp. Callers pass eight offsets and a
 * source rectangle to enableDistortFeature, and onSizeChanged records the view size. onDraw then
 * maps the rectangle's corners onto the view's corners moved by those offsets. When every offset
 * is zero the layout draws normally. Touch interception is a flag set from outside.
 */
package com.zalrolix.views.pcuview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class DistortFrameLayout extends FrameLayout {

    /**
     * Offsets are x,y pairs for top-left, top-right, bottom-right and bottom-left, in the same
     * order as the corner array in onDraw. All start at zero, so nothing is warped until
     * enableDistortFeature is called.
     */
    private float[] distortOffsets = new float[8];
    private RectF sourceRect = new RectF();
    private boolean needInterceptTouchEvent = false;
    /*
     * Container FrameLayout width, height
     */
    private int viewWidth = -1, viewHeight = -1;


    public DistortFrameLayout(Context context) {
        super(context);
        // FrameLayout skips onDraw by default; clearing this flag makes the warp code run.
        setWillNotDraw(false);
    }

    public DistortFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public DistortFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    /**
     * Both references are stored as given, so later edits to these arrays by the caller change the
     * next draw.
     */
    public void enableDistortFeature(float[] distortOffsets, RectF sourceRect) {
        this.distortOffsets = distortOffsets;
        this.sourceRect = sourceRect;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewWidth = w;
        this.viewHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean needDistort = false;
        for (float value : distortOffsets) {
            if (value != 0) {
                needDistort = true;
                break;
            }
        }
        if (!needDistort) {
            super.onDraw(canvas);
            return;
        }
        if (!sourceRect.isEmpty() && distortOffsets != null) {
            // Map the source rect corners onto the view corners shifted by the offsets
            float[] srcPoints = new float[]{sourceRect.left, sourceRect.top, sourceRect.right, sourceRect.top, sourceRect.right, sourceRect.bottom, sourceRect.left, sourceRect.bottom};
            float[] destPoints = new float[8];
            // For a 200x100 view with offsets[2] = -20, the top-right corner is drawn at x = 180
            // instead of 200.
            float[] point = new float[]{0, 0, viewWidth, 0, viewWidth, viewHeight, 0, viewHeight};
            for (int j = 0; j < destPoints.length; j++) {
                float value = point[j] + distortOffsets[j];
                destPoints[j] = value;
            }
            Matrix matrix = new Matrix();
            // Four point pairs let the matrix express a full perspective mapping rather than only
            // an affine one.
            matrix.setPolyToPoly(srcPoints, 0, destPoints, 0, 4);
            canvas.getMatrix();
            canvas.concat(matrix);
            PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, 3);
            canvas.setDrawFilter(pfd);
        }
        // The concatenated matrix and draw filter are still applied while the superclass draws
        // here.
        super.onDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends the rest of the gesture to this layout instead of its children.
        return needInterceptTouchEvent;
    }

    public void setNeedInterceptTouchEvent(boolean needInterceptTouchEvent) {
        this.needInterceptTouchEvent = needInterceptTouchEvent;
    }
}
