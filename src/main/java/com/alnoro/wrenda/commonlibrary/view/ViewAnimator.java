/*
 * The two static helpers each build one TranslateAnimation or ScaleAnimation from the platform's
 * own constructor arguments. They pass it to start, which sets duration, fill-after and listener
 * before starting it on the view. threadAnimation, called on the shared instance, combines a scale
 * and a move in one AnimationSet with a fixed 300 ms and no fill-after.
 */
package com.alnoro.wrenda.commonlibrary.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Starts view animations built from the given values.
 */
public class ViewAnimator {

    /**
     * Milliseconds, used only by threadAnimation.
     */
    private static final long THREAD_ANIMATION_DURATION = 300;

    private static ViewAnimator instance = new ViewAnimator();

    public static ViewAnimator getInstance() {
        return instance;
    }

    public static void doTranslateAnimation(View view, long duration, boolean fillAfter,
                                            int fromXType, float fromXValue, int toXType, float toXValue,
                                            int fromYType, float fromYValue, int toYType, float toYValue,
                                            Animation.AnimationListener listener) {
        TranslateAnimation animation = new TranslateAnimation(fromXType, fromXValue, toXType, toXValue,
                fromYType, fromYValue, toYType, toYValue);
        start(view, animation, duration, fillAfter, listener);
    }

    public static void doScaleAnimation(View view, long duration, boolean fillAfter,
                                        float fromX, float toX, float fromY, float toY,
                                        int pivotXType, float pivotXValue, int pivotYType, float pivotYValue,
                                        Animation.AnimationListener listener) {
        ScaleAnimation animation = new ScaleAnimation(fromX, toX, fromY, toY,
                pivotXType, pivotXValue, pivotYType, pivotYValue);
        start(view, animation, duration, fillAfter, listener);
    }

    /**
     * Moves the view by deltaX/deltaY while scaling it from its top-left corner by scaleX/scaleY,
     * from its current layout towards a new one.
     */
    public void threadAnimation(View view, float deltaX, float deltaY, float scaleX, float scaleY,
                                Animation.AnimationListener listener) {
        // true makes the children share the set's interpolator.
        AnimationSet set = new AnimationSet(true);
        // Children apply in the order added: scale first, then the move.
        set.addAnimation(new ScaleAnimation(1f, scaleX, 1f, scaleY,
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f));
        // This constructor takes pixel offsets relative to the view's position.
        set.addAnimation(new TranslateAnimation(0f, deltaX, 0f, deltaY));
        // Without fill-after the view is drawn back at its layout when the set ends, so keeping
        // the end state is left to the listener.
        start(view, set, THREAD_ANIMATION_DURATION, false, listener);
    }

    private static void start(View view, Animation animation, long duration, boolean fillAfter,
                              Animation.AnimationListener listener) {
        animation.setDuration(duration);
        // fillAfter keeps the end frame drawn, but the view's layout and touch area stay where
        // they were.
        animation.setFillAfter(fillAfter);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }
}
