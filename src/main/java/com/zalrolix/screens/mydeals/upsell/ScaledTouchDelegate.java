/*
 * Forwards touches from a delegate area to a target view, rescaling coordinates so the bounds
 * rectangle maps onto the target's full width and height. A down event for any pointer sets the
 * touching flag and is always forwarded. Later moves, ups and cancels are forwarded only while
 * that flag is set. A multi-pointer event outside the slop-expanded bounds is relocated outside
 * the target; every other forwarded event is copied with scaled pointer coordinates.
 */
package com.zalrolix.screens.mydeals.upsell;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;

public class ScaledTouchDelegate extends TouchDelegate {

    private boolean touching;
    private Rect touchBounds;
    private Rect expandedBounds;
    private int touchSlop;
    private View targetView;

    public ScaledTouchDelegate(Rect bounds, View target) {
        super(bounds, target);
        touchBounds = bounds;
        // expandedBounds is bounds grown by the system touch slop on every side, e.g. a slop of 24
        // turns 0,0,100,100 into -24,-24,124,124.
        touchSlop = ViewConfiguration.get(target.getContext()).getScaledTouchSlop();
        expandedBounds = new Rect(bounds);
        expandedBounds.inset(-touchSlop, -touchSlop);
        targetView = target;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // These truncated coordinates are used only for the expandedBounds test; the forwarded
        // copies are built from the exact float coordinates of each pointer.
        int x = (int) event.getX();
        int y = (int) event.getY();
        boolean result = false;

        boolean dispatchToTarget = false;
        boolean scaledEvent = true;

        // Masking strips the pointer index, so a down or up for any pointer reaches these cases;
        // other actions, such as hover, leave dispatchToTarget false, and the method returns
        // false.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:

                touching = true;
                dispatchToTarget = true;

                break;
            case MotionEvent.ACTION_CANCEL:

                // A cancel is forwarded only if a touch sequence was in progress, and it then ends
                // that sequence.
                dispatchToTarget = touching;
                touching = false;

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_UP:

                if (touching) {
                    dispatchToTarget = true;
                    // Outside the slop area with several pointers: move the event out of the target instead of scaling it
                    if (!expandedBounds.contains(x, y) &&
                            (event.getPointerCount() > 1)) {
                        scaledEvent = false;
                    }
                }

                break;
        }

        if (dispatchToTarget) {

            View target = targetView;

            if (scaledEvent) {

                // The scale maps bounds space to target space: bounds 50 wide on a 200-wide target
                // give 4, so x 10 becomes 40. Coordinates are multiplied without subtracting the
                // bounds' left or top.
                float scaleX = (target.getWidth() * 1.0f) / (touchBounds.width());
                float scaleY = (target.getHeight() * 1.0f) / (touchBounds.height());

                MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[event.getPointerCount()];
                MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[event.getPointerCount()];

                for (int i = 0; i < event.getPointerCount(); i++) {

                    MotionEvent.PointerProperties rp = new MotionEvent.PointerProperties();
                    event.getPointerProperties(i, rp);
                    MotionEvent.PointerCoords cd = new MotionEvent.PointerCoords();
                    event.getPointerCoords(i, cd);
                    cd.x = (cd.x * scaleX);
                    cd.y = (cd.y * scaleY);

                    p[i] = rp;
                    coords[i] = cd;

                }


                // The scaled copy leaves the caller's event unchanged; it carries the current
                // uptime as both its down and event times, and it is recycled right after
                // dispatch.
                MotionEvent targetEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        event.getAction(), event.getPointerCount(), p, coords, event.getMetaState(), event.getButtonState(),
                        event.getXPrecision(), event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags(),event.getSource(), event.getFlags());

                result = target.dispatchTouchEvent(targetEvent);

                targetEvent.recycle();

            } else {
                // Places the pointer at minus twice the slop on both axes, beyond the expanded
                // area, so the target sees it outside itself; unlike the scaled path, this changes
                // the caller's own event.
                float targetW = -touchSlop * 2;
                float targetH = -touchSlop * 2;
                event.setLocation(targetW, targetH);
                result = target.dispatchTouchEvent(event);
            }

        }

        // The result is the target's dispatch result, or false when nothing was forwarded.
        return result;


    }
}
