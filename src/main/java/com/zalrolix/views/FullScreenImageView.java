/*
 * Full-screen image viewer whose gestures move and zoom the image through the mask helper
 * inherited from ImageTouchView. addTouchSupport installs FullScreenTouchListener. That listener
 * turns a one-finger drag into offsets, a two-finger pinch into zooms about the midpoint, and a
 * quick second tap near the first into a zoom toggle. After each change the helper's matrix is
 * copied into currentMatrix and pushed to the view. When the last finger lifts, the helper is
 * limited with applyNoBlankLimit and the view animates to the result.
 */
package com.zalrolix.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alnoro.wrenda.commonlibrary.tools.Logger;

public class FullScreenImageView extends ImageTouchView {

    private Context context;
    /**
     * The scale a double tap returns to; a double tap at this scale zooms to twice it.
     */
    float initialScale = 1.0F;
    /**
     * Zero means no first tap is pending; with downPoint2 it holds the pending tap between down
     * events.
     */
    long lastTapTime = 0L;
    FullScreenTouchListener touchListener2 = new FullScreenTouchListener();

    public FullScreenImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FullScreenImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Add methods to allow for customized touch event handling
     */
    @Override
    public void addTouchSupport() {
        // The same listener is stored in the inherited touchListener field and set as the view's
        // touch listener.
        this.touchListener = touchListener2;

        this.setOnTouchListener(touchListener2);
        this.setParentForceInterceptTouchEvent(true);
    }


    public class FullScreenTouchListener extends ImageTouchView.TouchHandler {
        private PointF downPoint2;

        public FullScreenTouchListener() {
            downPoint2 = null;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Events are consumed but ignored until a helper is attached, and while an animation
            // runs.
            if (maskHelper == null) {
                return true;
            }
            if (animating) {
                return true;
            }
            FullScreenImageView view = (FullScreenImageView) v;
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_DOWN:

                    Logger.debug("FullScreenImageView", "ImageTouchView - onTouch--->>>ACTION_DOWN count = " + event.getPointerCount());
                    // Each gesture starts from the helper's current matrix.
                    currentMatrix.set(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
                    startPoint.set(event.getX(), event.getY());
                    // The first tap records its time and point; downPoint2 then holds a copy of
                    // startPoint, so later set calls do not change it.
                    if (lastTapTime == 0) {
                        lastTapTime = System.currentTimeMillis();
                        if (downPoint2 == null) {
                            downPoint2 = new PointF(startPoint.x, startPoint.y);
                        }
                    } else if ((System.currentTimeMillis() - lastTapTime) < 1000) {
                        // double tap near the first tap toggles between the initial and double zoom
                        float offset_x = (downPoint2.x - startPoint.x);
                        float offset_y = (downPoint2.y - startPoint.y);
                        float value = (float) Math.sqrt((offset_x * offset_x) + (offset_y * offset_y));
                        // Two taps count as a pair only if they come under 1000 ms apart and
                        // within 30 pixels of each other.
                        if (value < 30.0f) {
                            float[] mvalue = new float[9];
                            maskHelper.getMatrix(maskHelper.getCurrentMeta()).getValues(mvalue);
                            // Index 0 is the matrix's x scale. Example with initialScale 1: at
                            // scale 1 the factor is 2, which doubles the image; at scale 2 the
                            // factor is 1/2, which returns it to 1.
                            float currentScale = mvalue[0];
                            if (Math.abs(currentScale - initialScale) > 0.0001) {
                                maskHelper.zoom(new PointF(event.getX(), event.getY()), initialScale / currentScale);

                                currentMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                            } else {
                                maskHelper.zoom(new PointF(event.getX(), event.getY()), (initialScale * 2) / currentScale);

                                currentMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                            }
                            Logger.debug("test", "zoom factor:" + String.valueOf(currentScale - initialScale));

                        }
                        // The pair is used up either way, and the break skips setting drag mode,
                        // so this down starts no drag.
                        lastTapTime = 0;
                        downPoint2 = null;
                        Logger.debug("test", "ACTION_DOWN less then second");
                        break;
                    } else {
                        // A second tap that comes too late clears the pending tap without
                        // recording itself, so the next down starts a new pair.
                        lastTapTime = 0;
                        downPoint2 = null;
                        setMode(0);
                    }
                    startPoint.set(event.getX(), event.getY());
                    if (event.getPointerCount() == 1) {
                        // Mode 1 marks a one-finger drag and mode 2 a pinch, as the move handling
                        // below reads them; 0 stops both.
                        setMode(1);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    setMode(0);
                    if (imageChangeListener != null) {
                        imageChangeListener.imageChanged(v);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    setMode(0);

                    Matrix fromMatrix = view.getImageMatrix();
                    // The helper is limited first. The view animates from its current matrix only
                    // when the limited matrix differs.
                    maskHelper.applyNoBlankLimit();
                    Matrix toMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                    if (!toMatrix.equals(fromMatrix)) {
                        animateTo(toMatrix);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    baseSpacing = spacing(event);
                    // A pinch starts only when the fingers are more than 10 pixels apart, which
                    // also keeps baseSpacing, the later divisor, above 10.
                    if (baseSpacing > 10f) {
                        midPoint(midPoint, event);
                        setMode(2);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == 1) {
                        // Moves are ignored when no down point is pending, or while the finger
                        // stays within 2 pixels of it on both axes.
                        if (downPoint2 == null
                                || ((Math.abs(event.getX() - downPoint2.x) <= 2)
                                && (Math.abs(event.getY() - downPoint2.y) <= 2))) {
                            break;
                        }
                        // Offsets by the change since the last move, then moves startPoint
                        // forward: a move from (100,100) to (110,95) shifts the image by (10,-5).
                        maskHelper.offset(event.getX() - startPoint.x, event.getY() - startPoint.y);
                        currentMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                        startPoint = new PointF(event.getX(), event.getY());
                    } else if (mode == 2) {
                        float spacing = spacing(event);
                        if (spacing > 10) {
                            // Scale is relative to the last spacing, which is updated after each
                            // step: going from 100 to 120 pixels zooms by 1.2.
                            float scale = (spacing / baseSpacing);
                            maskHelper.zoom(new PointF(midPoint.x, midPoint.y), scale);
                            currentMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                            baseSpacing = spacing;
                        }
                        // A pinch clears any pending tap, so its fingers are not read as a double
                        // tap.
                        lastTapTime = 0;
                        downPoint2 = null;
                    }
                    break;
            }
            if (downPoint2 != startPoint) {
                // Pushes the matrix gathered above to the view.
                view.setImageMatrix(currentMatrix);
            }
            return true;
        }
    }
}
