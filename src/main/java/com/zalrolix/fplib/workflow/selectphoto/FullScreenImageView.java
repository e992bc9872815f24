/*
 * Shows an image full screen and turns touch gestures into changes on the inherited mask helper,
 * whose current matrix is then copied onto the view. One finger drags, two fingers pinch-zoom
 * around their midpoint, and a quick double tap toggles the zoom. On release the helper limits the
 * image so no blank area shows, and the view animates to the corrected matrix. The outer fields
 * `_firstDownTime` and `_initscale` are shared with the inner listener, which keeps the
 * pending-tap point itself.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.edit.ImageTouchView;

public class FullScreenImageView extends ImageTouchView
{
    /**
     * Reference scale for double tap: a double tap zooms back to this scale, or to twice it when
     * the image is already at it.
     */
    private float _initscale = 1.0f;
    /**
     * Time in ms of the pending first tap; 0 means no tap is pending, so the next down starts a
     * new one.
     */
    private long _firstDownTime = 0;
    public FullScreenImageView(Context context)
    {
        super(context);
    }

    public FullScreenImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        load(context);
    }

    public FullScreenImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        load(context);
    }

    private void load(Context context)
    {
        // Let the background of the Color be Transparent
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void addTouchSupport()
    {
        // Replaces the inherited touch handling with the full-screen listener below, which adds
        // double-tap detection.
        MultiPointTouchListener touchListener = new FullScreenMulitPointTouchListener();
        setOnTouchListener(touchListener);
        setParentForceInterceptTouchEvent(true);
    }

    /**
     * Drives drag, pinch and double tap from raw events, keeping the pending-tap point alongside
     * the outer `_firstDownTime`.
     */
    public class FullScreenMulitPointTouchListener extends ImageTouchView.MultiPointTouchListener
    {
        /**
         * Down point of the pending tap; it is set and cleared together with `_firstDownTime`.
         */
        private PointF _previousDown = null;

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Without a mask helper there is nothing to move, so the event is consumed and
            // ignored.
            if (null == maskHelper)
            {
                return true;
            }

            // Touches are swallowed while an animation is running, so a gesture cannot fight the
            // animated matrix.
            if (inMovingAnimation)
            {
                return true;
            }

            FullScreenImageView view = (FullScreenImageView) v;
            // Masking drops the pointer index, so the pointer cases below match whichever finger
            // went down or up.
            int action = event.getAction() & MotionEvent.ACTION_MASK;

            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                    // Each gesture starts from the helper's current matrix, not from whatever the
                    // listener last held.
                    matrix.set(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
                    lastPoint.set(event.getX(), event.getY());

                    if (_firstDownTime == 0)
                    {
                        _firstDownTime = System.currentTimeMillis();
                        if (null == _previousDown)
                        {
                            // This stores a copy of the down point, so later lastPoint changes
                            // do not move _previousDown.
                            _previousDown = new PointF(event.getX(), event.getY());
                        }
                        lastPoint.set(event.getX(), event.getY());
                        setMode(1); // drag
                    }
                    else
                    {
                        long current = System.currentTimeMillis();
                        // A second down within 1000 ms, less than 30 px from the first, counts as
                        // a double tap, which clears the pending tap. Otherwise this down becomes
                        // the new pending tap and starts a drag.
                        if ((current - _firstDownTime) < 1000)
                        {
                            // `lastPoint` now holds this down, so `dis` is the distance from the
                            // pending tap; taps at (100,100) and (110,120) give about 22.4 px,
                            // which counts as a double tap.
                            float dx = _previousDown.x - lastPoint.x;
                            float dy = _previousDown.y - lastPoint.y;
                            float dis = (float) Math.sqrt(dx * dx + dy * dy);
                            if (dis < 30.f)
                            {
                                //double tap detected
                                float[] values = new float[9];
                                Matrix matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                                //Get the Current Scaling Factor
                                matrix.getValues(values);
                                float scale = values[Matrix.MSCALE_X];
                                //double-tap toggles between the scale _initscale and twice _initscale
                                if (Math.abs(scale - _initscale) > 0.0001)
                                {
                                    // Factor `_initscale / scale` returns to the reference scale,
                                    // e.g. scale 2.5 gives factor 0.4, and 2.5 × 0.4 = 1.0.
                                    maskHelper.zoom(new PointF(event.getX(), event.getY()), _initscale / scale);
                                    this.matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                                }
                                else
                                {
                                    // At the reference scale 1.0 the factor is 2.0, doubling the
                                    // image around the tap point.
                                    maskHelper.zoom(new PointF(event.getX(), event.getY()), (_initscale * 2.0f / scale));//the scale factor is counted as the percentage of the current scale
                                    this.matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                                }
                                Logger.d("test", "zoom factor:" + (scale - _initscale));
                                // Clearing the pending tap means a third quick tap starts a new
                                // pair instead of toggling again.
                                _firstDownTime = 0;
                                _previousDown = null;
                            }
                            else
                            {
                                _firstDownTime = current;
                                _previousDown = new PointF(event.getX(), event.getY());
                                setMode(1); // drag
                            }
                            Logger.d("test", "ACTION_DOWN less then second");
                        }
                        else
                        {
                            // The pending tap is older than 1000 ms, so this down replaces it and
                            // starts a fresh drag.
                            _firstDownTime = current;
                            _previousDown = new PointF(event.getX(), event.getY());
                            setMode(0); // none
                            lastPoint.set(event.getX(), event.getY());
                            setMode(1); // drag
                        }
                    }

                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Fingers 10 px or less apart do not enter zoom mode, which keeps `lastDist`
                    // from being a tiny divisor in the move step.
                    lastDist = spacing(event);
                    if (lastDist > 10f)
                    {
                        setMidPoint(midPoint, event);
                        setMode(2); // zoom
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    setMode(0); // none
                    Matrix current = view.getImageMatrix();
                    // The helper may clip the matrix here, so it can now differ from the one the
                    // view is showing.
                    maskHelper.applyNoBlankLimit();
                    //since the picture will be clip by the helper, we have to notify the image view the change also
                    Matrix changed = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                    // The animation runs only when the limit actually moved the image.
                    if (!changed.equals(current))
                    {
                        FullScreenImageView.this.animateTo(changed, true, -1);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting one finger of a pinch ends zoom mode; the remaining finger does not
                    // drag until a new down.
                    setMode(0); // none
                    if (FullScreenImageView.this.listener != null)
                    {
                        FullScreenImageView.this.listener.imageChanged(v);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == 1)
                    {
                        //Make sure the previous and current point is not too close, to eliminate the trembling of user's fingertips
                        if (null != _previousDown && !((Math.abs(event.getX() - _previousDown.x) <= 2) && (Math.abs(event.getY() - _previousDown.y) <= 2)))
                        {
                            float dx = event.getX() - lastPoint.x;
                            float dy = event.getY() - lastPoint.y;
                            // The offset is measured from the previous applied point, so each move
                            // adds only its own delta.
                            maskHelper.offset(dx, dy);
                            this.matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                            // This assigns a new PointF as the base for the next offset.
                            lastPoint = new PointF(event.getX(), event.getY());
                        }

                    }
                    else if (mode == 2)
                    {
                        {
                            float newDist = spacing(event);
                            if (newDist > 10f)
                            {
                                // The factor is relative to the previous spacing; 100 px growing
                                // to 120 px zooms by 1.2, and `lastDist` then becomes 120 for the
                                // next step.
                                float factor = newDist / lastDist;
                                maskHelper.zoom(new PointF(midPoint.x, midPoint.y), factor);
                                this.matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                                lastDist = newDist;
                            }

                            // Any pinch move clears the pending tap, so a two-finger gesture is
                            // never taken as the first half of a double tap.
                            _firstDownTime = 0;
                            _previousDown = null;
                        }

                    }
                    break;
            }

            // The view gets the listener's matrix after every event, including those that changed
            // nothing.
            view.setImageMatrix(this.matrix);
            // Returning true keeps the rest of the gesture coming to this listener.
            return true; // indicate event was handled

        }

    }
}
