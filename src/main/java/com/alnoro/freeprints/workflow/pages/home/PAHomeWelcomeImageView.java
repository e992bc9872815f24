/*
 * An image view that splits single taps by height. A tap in the top half calls onFPTapped on the
 * registered listener, and a tap in the bottom half calls onPBTapped. Touch events go to a
 * GestureDetector first. The default ImageView touch handling runs only when the detector reports
 * the event unhandled, which is what happens whenever no listener is set.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class PAHomeWelcomeImageView extends AppCompatImageView {

    private GestureDetector gestureDetector;
    private TapListener tapListener;
    /**
     * Callbacks for a tap on the upper or lower half of the view; the view holds at most one
     * listener at a time.
     */
    public interface TapListener{
        void onFPTapped();
        void onPBTapped();
    }

    public PAHomeWelcomeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupGestureDetector(context);
    }

    public PAHomeWelcomeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupGestureDetector(context);
    }

    private void setupGestureDetector(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // The down event is claimed when a listener is set so the rest of the gesture
                // arrives. With none, it is left to the default ImageView handling in onTouchEvent.
                return tapListener != null;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (tapListener != null){
                    // The split is at half the current height, and the midpoint counts as the
                    // upper half: on a 400-pixel-tall view a tap at y=200 calls onFPTapped.
                    if (e.getY() <= (getHeight() / 2.0f)){
                        tapListener.onFPTapped();
                    }else{
                        tapListener.onPBTapped();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
    }

    /**
     * Once the detector consumes an event, returning true keeps the base class from also handling
     * it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Passing null turns tap handling off: onDown then declines the gesture, and touches fall
     * through to the default handling.
     */
    public void setSingleTappedListener(TapListener l){
        tapListener = l;
    }
}
