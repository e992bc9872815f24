/*
 * Tracks the angle of the line from the first pointer to the second. A second finger going down
 * records the starting angle, each move updates the current angle and calls the listener, and
 * dropping below two fingers or ending the gesture stops tracking. The listener reads
 * getRotationDegreesDelta. Returning true moves the reference angle to the current one, so the
 * next delta measures only the new turning.
 */
package com.zalrolix.gesture;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Follows the line between the first two pointers and reports how far it turned since the last
 * report; a listener that returns false keeps the delta adding up.
 */
public class RotationGestureDetector {

    /**
     * A class with a default method rather than an interface. A subclass that does not override
     * onRotate returns false, so the reference angle stays at the two-finger start.
     */
    public static class OnRotationListener {
        public boolean onRotate(RotationGestureDetector detector) {
            return false;
        }
    }

    private final OnRotationListener listener;
    private boolean inProgress = false;
    private float previousAngle;
    private float currentAngle;

    /**
     * The context is neither kept nor used.
     */
    public RotationGestureDetector(Context context, OnRotationListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts tracking. A third finger going down resets
                // nothing.
                if (event.getPointerCount() == 2) {
                    previousAngle = angleOf(event);
                    currentAngle = previousAngle;
                    inProgress = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves before a second finger is down, or after tracking stopped, are ignored.
                if (inProgress && event.getPointerCount() >= 2) {
                    currentAngle = angleOf(event);
                    if (listener.onRotate(this)) {
                        previousAngle = currentAngle;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // getPointerCount still includes the finger that is lifting, so a count of 2 means
                // only one finger will remain.
                if (event.getPointerCount() <= 2) {
                    inProgress = false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                inProgress = false;
                break;
            default:
                break;
        }
        // Reports every event as consumed, whatever the action.
        return true;
    }

    /**
     * Degrees from the reported angle to the current one, in -180..180; positive when the line
     * turned counter-clockwise on screen.
     */
    public float getRotationDegreesDelta() {
        // Example: previous 170 and current -170 give 340, which the loop reduces to -20. Because
        // screen y grows downward, atan2 angles increase clockwise, which is why the difference is
        // taken as previous minus current.
        float delta = previousAngle - currentAngle;
        // The loops keep the result within -180..180, so crossing the ±180 seam of atan2 does not
        // look like a nearly full turn.
        while (delta > 180f) {
            delta -= 360f;
        }
        while (delta < -180f) {
            delta += 360f;
        }
        return delta;
    }

    private static float angleOf(MotionEvent event) {
        // Uses pointer indices 0 and 1, meaning the first two pointers in the event as it stands
        // at that moment.
        double dx = event.getX(1) - event.getX(0);
        double dy = event.getY(1) - event.getY(0);
        // atan2 gives -180..180 degrees: 0 when the second pointer is straight right of the first,
        // and 90 when it is straight below, since y grows downward.
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }
}
