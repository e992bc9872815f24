/*
 * Slides a menu view up from below the bottom edge of an activity's content and back down, using
 * FrameLayout margins plus a TranslateAnimation. showMenuView and dissMiss build margin rectangles
 * from the view's total height and pass them to presentMenuView and dismissMenuView, which set the
 * start margins, animate the offset, then settle the final margins when the animation ends. The
 * shown view is kept in a weak reference; dissMiss does nothing until a show has stored it, and a
 * dismiss clears it. Listeners get menuViewWillAnimate right away and, only on animated paths,
 * menuViewDidAnimate on completion, with the static global listener called before the per-call
 * one.
 */
package com.zalrolix.fplib.workflow.MenuBar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout.LayoutParams;

import java.lang.ref.WeakReference;

public class MenuViewPresenter {
    /**
     * deltaY is the vertical shift: minus the menu height when showing, plus the height when
     * dismissing; duration is 0 for instant changes.
     */
    public interface MenuViewAnimationListener {
        void menuViewWillAnimate(WDMenuViewBase menuView, int deltaY, int duration);
        void menuViewDidAnimate(WDMenuViewBase menuView, int deltaY, int duration);
    }

    public interface MenuViewCallback {
    } ;

    // member vars
    private WeakReference<WDMenuViewBase> shownMenuView = null;
    /**
     * Used for both show and dismiss animations and reported as the duration to listeners on
     * animated paths.
     */
    private int animationDuration = 300; // milliseconds
    private static MenuViewCallback defaultCallback = null;
    /**
     * Static, so it is shared by all presenters and notified before each call's own listener.
     */
    private static MenuViewAnimationListener globalListener = null;
    /**
     * When set, it is hidden at the start of each dismiss.
     */
    private View overlayView = null;

    /**
     * The Rect arguments carry layout margins, not coordinates: left, top, right and bottom map to
     * the matching FrameLayout margins, and the bottom margin is what moves the view vertically.
     */
    private void presentMenuView(final Activity activity,
                                 final WDMenuViewBase menuView,
                                 boolean withAnimation,
                                 final Rect src,
                                 final Rect dst,
                                 final MenuViewAnimationListener listener) {
        // Negative menu height, e.g. -120 for a 120 px menu, passed to listeners as the upward
        // shift.
        final int deltaY = menuView.getMenuTotalHeightInPixels() * -1;

        // Calculate the layout
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, deltaY * -1);

        // Screen width is read here so the animation start can pin the width while margins change.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int screenWidth = metrics.widthPixels;

        // Animated shows start at src so the translation can carry the view to dst; instant shows
        // go straight to dst.
        if (withAnimation) {
            lp.topMargin = src.top;
            lp.leftMargin = src.left;
            lp.rightMargin = src.right;
            lp.bottomMargin = src.bottom;
        } else {
            lp.topMargin = dst.top;
            lp.leftMargin = dst.left;
            lp.rightMargin = dst.right;
            lp.bottomMargin = dst.bottom;
        }
        // Anchoring bottom-left makes a negative bottom margin push the view below the visible
        // area; with src.bottom = -120 the whole 120 px menu starts hidden.
        lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
        // A view already attached is only re-laid out, so repeated shows do not add it to the
        // content twice.
        if (menuView.getParent() == null) {
            activity.addContentView(menuView, lp); // Adds everything to FrameLayout
        } else {
            menuView.setLayoutParams(lp);
        }

        menuView.setVisibility(View.VISIBLE);

        // callbacks
        int durationPassingToCallback = 0;

        // Make animation
        if (! withAnimation) {
            // The instant path records the view and fires only menuViewWillAnimate with duration
            // 0; no menuViewDidAnimate follows.
            shownMenuView = new WeakReference<WDMenuViewBase>(menuView);
            // callback right away
            if (globalListener != null) globalListener.menuViewWillAnimate(menuView, deltaY, durationPassingToCallback);
            if (listener != null) listener.menuViewWillAnimate(menuView, deltaY, durationPassingToCallback);
            return; // done
        }

        durationPassingToCallback = animationDuration;
        // Offsets are margin differences; Y is src.bottom - dst.bottom, so from -120 to 0 gives
        // -120 and the view moves up 120 px. Fill-after holds it there until onAnimationEnd
        // applies real margins.
        TranslateAnimation animation = new TranslateAnimation(0, dst.left - src.left, 0, src.bottom - dst.bottom);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(animationDuration);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Re-applies the start margins, then moves each changed margin one pixel toward
                // the destination: bottom -120 heading to 0 becomes -119.
                LayoutParams lp = (LayoutParams)menuView.getLayoutParams();
                lp.topMargin = src.top;
                lp.leftMargin = src.left;
                lp.rightMargin = src.right;
                lp.bottomMargin = src.bottom;

                // Nudge the start position one pixel towards the destination
                if (dst.left < src.left) {

                    lp.leftMargin -= 1;
                } else if (dst.left > src.left) {
                    lp.leftMargin += 1;
                }

                if (dst.bottom < src.bottom) {

                    lp.bottomMargin -= 1;
                } else if (dst.bottom > src.bottom) {
                    lp.bottomMargin += 1;
                }

                lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                // Width is fixed to the screen width during the motion.
                lp.width = screenWidth;
                menuView.setLayoutParams(lp);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The transform is cleared before dst margins are applied so the view is not
                // offset twice.
                menuView.clearAnimation();
                //
                LayoutParams lp = (LayoutParams)menuView.getLayoutParams();
                lp.topMargin = dst.top;
                lp.leftMargin = dst.left;
                lp.rightMargin = dst.right;
                lp.bottomMargin = dst.bottom;
                // -1 is the MATCH_PARENT value, restoring full width once the view is at rest.
                lp.width = -1;
                lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                menuView.setLayoutParams(lp);
                //
                if (globalListener != null) globalListener.menuViewDidAnimate(menuView, deltaY, animationDuration);
                if (listener != null) listener.menuViewDidAnimate(menuView, deltaY, animationDuration);
            }
        }); // , animation callback
        menuView.startAnimation(animation);
        // The view is recorded only after the animation starts, and listeners hear
        // menuViewWillAnimate with the full duration at once.
        shownMenuView = new WeakReference<WDMenuViewBase>(menuView);
        // callback right away
        if (globalListener != null) globalListener.menuViewWillAnimate(menuView, deltaY, durationPassingToCallback);
        if (listener != null) listener.menuViewWillAnimate(menuView, deltaY, durationPassingToCallback);
    }

    /**
     * dst again holds margins; dissMiss passes a bottom margin of minus the height so the view
     * ends below the bottom edge.
     */
    private void dismissMenuView(boolean withAnimation, final Rect dst, final MenuViewAnimationListener listener) {
        if (shownMenuView == null) {
            return; // Hidden already
        }

        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }

        final WDMenuViewBase menuView = shownMenuView.get();
        // Positive height, the downward shift reported to listeners.
        final int deltaY = menuView.getMenuTotalHeightInPixels();

        // Correct width for dismissing
        Display display = ((WindowManager)menuView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        final int screenWidth = metrics.widthPixels;

        int durationPassingToCallback = 0;
        // Instant dismiss applies dst, hides the view with GONE and clears the stored reference at
        // once.
        if (! withAnimation) {
            LayoutParams lp = (LayoutParams)menuView.getLayoutParams();
            lp.leftMargin = dst.left;
            lp.topMargin = dst.top;
            lp.rightMargin = dst.right;
            lp.bottomMargin = dst.bottom;
            lp.width = screenWidth;
            lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
            menuView.setLayoutParams(lp);
            menuView.setVisibility(View.GONE);
            shownMenuView = null;
        } else {
            durationPassingToCallback = animationDuration;

            final LayoutParams lp = (LayoutParams)menuView.getLayoutParams();
            // Offsets are measured from the view's current margins: bottom 0 toward dst.bottom
            // -120 gives Y = 0 - (-120) = 120, a 120 px slide down.
            TranslateAnimation animation = new TranslateAnimation(0, dst.left - lp.leftMargin, 0, lp.bottomMargin - dst.bottom);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setDuration(animationDuration);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    LayoutParams lp = (LayoutParams)menuView.getLayoutParams();
                    // Zeroed margins match where a completed show leaves the view, so the
                    // translation begins from that resting spot.
                    lp.topMargin = 0;
                    lp.leftMargin = 0;
                    lp.rightMargin = 0;
                    lp.bottomMargin = 0;
                    lp.width = screenWidth;
                    lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                    menuView.setLayoutParams(lp);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    menuView.clearAnimation();

                    LayoutParams lp = (LayoutParams) menuView.getLayoutParams();
                    lp.leftMargin = dst.left;
                    lp.topMargin = dst.top;
                    lp.rightMargin = dst.right;
                    lp.bottomMargin = dst.bottom;
                    lp.width = -1;
                    lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                    menuView.setLayoutParams(lp);
                    menuView.setVisibility(View.GONE);
                    // Only here, after the slide finishes, is the reference cleared; until then
                    // the view still counts as shown.
                    shownMenuView = null;
                    //
                    if (globalListener != null) globalListener.menuViewDidAnimate(menuView, deltaY, animationDuration);
                    if (listener != null) listener.menuViewDidAnimate(menuView, deltaY, animationDuration);
                }
            }); // , animation callback
            menuView.startAnimation(animation);
        }
        // callback right away
        if (globalListener != null) globalListener.menuViewWillAnimate(menuView, deltaY, durationPassingToCallback);
        // Runs for both paths; on the instant path the view is already gone when
        // menuViewWillAnimate arrives.
        if (listener != null) listener.menuViewWillAnimate(menuView, deltaY, durationPassingToCallback);
    }

    public void showMenuView(Activity activity, WDMenuViewBase menuView, final boolean withAnimation, MenuViewAnimationListener listener) {
        // Start margins put the bottom edge one menu height below the screen; destination margins
        // are all zero.
        presentMenuView(activity, menuView, withAnimation,
                new Rect(0, 0, 0, menuView.getMenuTotalHeightInPixels() * -1),
                new Rect(0, 0, 0, 0),
                listener);
    }

    public void dissMiss(final boolean withAnimation, final MenuViewAnimationListener listener) {
        if (shownMenuView == null) {
            return; // Hidden already
        }
        // Same height as showing, so the dismiss slides the view back to where a show started.
        int offset = shownMenuView.get().getMenuTotalHeightInPixels() * -1;
        dismissMenuView(withAnimation,
                new Rect(0, 0, 0, offset),
                listener);
    }
}
