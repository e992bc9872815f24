/*
 * Tracks the angle of the line between the first two pointers and reports per-move changes to a
 * listener. The delta keeps growing from the last consumed angle until the listener accepts it.
 */
package com.zalrolix.fplib.workflow.edit.gesture;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detects a two-finger rotation: while two fingers are down, each move reports how many degrees
 * the line between them turned since the last move (counter-clockwise positive on screen).
 */
public class RotateGestureDetector {

    /**
     * Subclasses override onRotate; the default consumes nothing.
     */
    public static abstract class RotateGestureListener {
        /**
         * Returning true consumes the delta; false lets it add up until consumed.
         */
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }
    }

    private final RotateGestureListener mListener;
    private boolean mInProgress;
    private float mPrevAngle;
    private float mCurrAngle;

    public RotateGestureDetector(Context context, RotateGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    // Both angles start at the current angle when the second finger lands, so the
                    // first delta is zero rather than a jump.
                    mPrevAngle = mCurrAngle = angle(event);
                    mInProgress = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // With three or more fingers only pointers 0 and 1 are measured.
                if (mInProgress && event.getPointerCount() >= 2) {
                    mCurrAngle = angle(event);
                    if (mListener.onRotate(this)) {
                        // mPrevAngle advances only when the listener consumes the delta, so small
                        // turns build up until accepted.
                        mPrevAngle = mCurrAngle;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting any finger ends the gesture; a later second finger starts a fresh one.
                mInProgress = false;
                break;
            default:
                break;
        }
        // Every event is claimed so the caller keeps receiving the rest of the gesture.
        return true;
    }

    public boolean isInProgress() {
        return mInProgress;
    }

    /**
     * Degrees turned since the last consumed move, in (-180, 180].
     */
    public float getRotationDegreesDelta() {
        float delta = mCurrAngle - mPrevAngle;
        while (delta > 180) delta -= 360;
        while (delta <= -180) delta += 360;
        return delta;
    }

    /**
     * Angle of the line from the first to the second finger; screen y grows downwards, so it is
     * negated to make counter-clockwise positive.
     */
    private static float angle(MotionEvent event) {
        double dx = event.getX(1) - event.getX(0);
        double dy = event.getY(1) - event.getY(0);
        return (float) Math.toDegrees(Math.atan2(-dy, dx));
    }
}
