/*
 * Slides a WDMenuViewBase up from the bottom of an activity's content area and back down by
 * animating FrameLayout margins with TranslateAnimation. showMenuView builds a start rect whose
 * bottom margin is minus the menu height and an all-zero end rect, then showWithAnimation attaches
 * or re-lays-out the view and animates it. dissMiss builds the reverse target and hands it to
 * dismissWithAnimation. A weak reference to the shown view doubles as the presented flag. Each
 * move notifies the static global listener and then the per-call listener, "will" right after the
 * animation starts and "did" when it ends, with a negative offset on show and a positive one on
 * dismiss.
 */
package com.zalrolix.screens.mydeals.upsell.menu;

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
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class MenuViewAnimator {

    public interface MenuAnimationListener {
        void menuViewWillAnimate(WDMenuViewBase view, int offset, int duration);
        void menuViewDidAnimate(WDMenuViewBase view, int offset, int duration);
    }
    /**
     * Static, so it is shared by every animator; in each callback it is notified before the
     * per-call listener.
     */
    private static MenuAnimationListener globalListener;

    /**
     * Slide length in milliseconds; callbacks for non-animated moves report 0 instead.
     */
    private int animationDuration = 300;
    /**
     * Weak so this animator does not keep a removed view alive; non-null means a menu counts as
     * presented.
     */
    private WeakReference<WDMenuViewBase> presentedMenuView = null;
    private View overlayView = null;

    public interface EmptyMarker {}
    private static EmptyMarker globalMarker;

    /**
     * Rect fields are used as FrameLayout margins, not as coordinates: left, top, right and bottom
     * become leftMargin, topMargin, rightMargin and bottomMargin.
     */
    private void showWithAnimation(final Activity activity, final WDMenuViewBase menuView, final boolean animated, final Rect startRect,
                                   final Rect finalRect, final MenuAnimationListener listener) {

    	// Comes from the menu subclass; the WDMenuViewBase default of 0 makes every offset and the
    	// layout height zero.
    	final int totalHeight = menuView.getMenuTotalHeightInPixels();

        // The view's height is fixed to the menu height, and its width fills the parent.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, totalHeight);

        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        // Captured here so the in-flight layout can use an explicit pixel width.
        final int screenWidth = metric.widthPixels;

        // Animated shows begin at the start rect: with a 400px menu the bottom margin is -400,
        // which places the view just below the bottom edge.
        if (animated) {
            layoutParams.topMargin = startRect.top;
            layoutParams.leftMargin = startRect.left;
            layoutParams.rightMargin = startRect.right;
            layoutParams.bottomMargin = startRect.bottom;
        } else {
            layoutParams.topMargin = finalRect.top;
            layoutParams.leftMargin = finalRect.left;
            layoutParams.rightMargin = finalRect.right;
            layoutParams.bottomMargin = finalRect.bottom;
        }
        // Bottom gravity makes bottomMargin measure from the parent's bottom edge, which is why a
        // negative value hides the view below it.
        layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        // The first show adds the view to the activity's content; later shows reuse the existing
        // parent and only replace its layout.
        if (menuView.getParent() == null) {
            activity.addContentView(menuView, layoutParams);
        } else {
            menuView.setLayoutParams(layoutParams);
        }

        menuView.setVisibility(View.VISIBLE);

        // The local copy is reported to the "will" callbacks, so a non-animated show reports 0
        // while the field keeps its value.
        int animationDuration = this.animationDuration;
        if (!animated) {
            presentedMenuView = new WeakReference<WDMenuViewBase>(menuView);
            animationDuration = 0;

        } else {

            // The Y delta is start bottom minus final bottom: -400 - 0 = -400, so the view moves
            // 400px up, since negative Y is upward; the X delta is 0 for the rects that
            // showMenuView builds.
            TranslateAnimation translateAnimation = new TranslateAnimation(0, finalRect.left-startRect.left, 0, startRect.bottom-finalRect.bottom);
            translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            translateAnimation.setDuration(this.animationDuration);
            // fillAfter holds the translated position until onAnimationEnd rewrites the margins.
            translateAnimation.setFillAfter(true);

            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Re-applies the start margins as the slide begins, in case the layout changed
                    // between the call and the first frame.
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) menuView.getLayoutParams();
                    layoutParams.topMargin = startRect.top;
                    layoutParams.leftMargin = startRect.left;
                    layoutParams.rightMargin = startRect.right;
                    layoutParams.bottomMargin = startRect.bottom;

                    // nudge the margins one pixel towards the target position
                    if (finalRect.left < startRect.left) {
                        layoutParams.leftMargin--;
                    }
                    else if (finalRect.left > startRect.left) {
                        layoutParams.leftMargin++;
                    }


                    if (finalRect.bottom < startRect.bottom) {
                        layoutParams.bottomMargin--;
                    }
                    else if (finalRect.bottom > startRect.bottom) {
                        layoutParams.bottomMargin++;
                    }

                    layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;

                    // Uses a fixed pixel width while moving; onAnimationEnd restores MATCH_PARENT.
                    layoutParams.width=screenWidth;

                    menuView.setLayoutParams(layoutParams);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing first removes the filled-after translation, so it is not added on
                    // top of the final margins, which would double the offset.
                    menuView.clearAnimation();
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) menuView.getLayoutParams();
                    layoutParams.topMargin = finalRect.top;
                    layoutParams.leftMargin = finalRect.left;
                    layoutParams.rightMargin = finalRect.right;
                    layoutParams.bottomMargin = finalRect.bottom;
                    layoutParams.width=FrameLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    menuView.setLayoutParams(layoutParams);

                    if (globalListener != null) {
                        // "Did" callbacks always receive the configured duration and the negative
                        // height, meaning upward movement.
                        globalListener.menuViewDidAnimate(menuView, -1*totalHeight, MenuViewAnimator.this.animationDuration);
                    }
                    if (listener != null) {
                        listener.menuViewDidAnimate(menuView, -1*totalHeight, MenuViewAnimator.this.animationDuration);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            menuView.startAnimation(translateAnimation);

            // Marked as presented when the slide starts, not when it ends, so isMenuViewPresented
            // is already true during the animation.
            presentedMenuView = new WeakReference<WDMenuViewBase>(menuView);
        }

        if (globalListener != null) {
            globalListener.menuViewWillAnimate(menuView, -1*totalHeight, animationDuration);
        }
        if (listener != null) {
            listener.menuViewWillAnimate(menuView, -1*totalHeight, animationDuration);
        }
    }

    /**
     * Hides the overlay, if any, before the menu moves.
     */
    private void dismissWithAnimation(final boolean animated, final Rect finalRect, final MenuAnimationListener listener) {
        if (this.presentedMenuView == null) return;

        if (this.overlayView != null) {
            this.overlayView.setVisibility(View.GONE);
        }

        // The weak reference may have been cleared, in which case nothing is presented any more.
        final WDMenuViewBase menuView = presentedMenuView.get();
        if (menuView == null) {
            presentedMenuView = null;
            return;
        }

        // With the rect from dissMiss, the final bottom margin is minus this height, which puts
        // the view back below the edge.
        final int totalHeight = menuView.getMenuTotalHeightInPixels();

        WindowManager wm = (WindowManager) menuView.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metric = new DisplayMetrics();
        display.getMetrics(metric);

        final int screenWidth = metric.widthPixels;
        int animationDuration = this.animationDuration;

        // Non-animated: the view jumps to the final margins, is hidden, and stops counting as
        // presented immediately.
        if (!animated) {
        	FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) menuView.getLayoutParams();
        	layoutParams.leftMargin = finalRect.left;
        	layoutParams.topMargin = finalRect.top;
        	layoutParams.rightMargin = finalRect.right;
        	layoutParams.bottomMargin = finalRect.bottom;
        	layoutParams.width = screenWidth;
        	layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        	menuView.setLayoutParams(layoutParams);
        	
            menuView.setVisibility(View.GONE);
            presentedMenuView = null;
            animationDuration = 0;
        } else {
            final FrameLayout.LayoutParams currentLayoutParams = (FrameLayout.LayoutParams) menuView.getLayoutParams();
            // The deltas are measured from the current margins: after a show the bottom margin is
            // 0, so with a final value of -400 the Y delta is 0 - (-400) = +400, a slide downward.
            TranslateAnimation translateAnimation = new TranslateAnimation(0, finalRect.left-currentLayoutParams.leftMargin, 0, (currentLayoutParams.bottomMargin-finalRect.bottom));
            translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            translateAnimation.setDuration(this.animationDuration);
            translateAnimation.setFillAfter(true);

            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) menuView.getLayoutParams();
                    // Resets the margins to zero, the shown position that showMenuView produces,
                    // so the translation starts from there.
                    layoutParams.leftMargin = 0;
                    layoutParams.topMargin = 0;
                    layoutParams.rightMargin = 0;
                    layoutParams.bottomMargin = 0;
                    layoutParams.width = screenWidth;
                    layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    menuView.setLayoutParams(layoutParams);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    menuView.clearAnimation();
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) menuView.getLayoutParams();
                    layoutParams.leftMargin = finalRect.left;
                    layoutParams.topMargin = finalRect.top;
                    layoutParams.rightMargin = finalRect.right;
                    layoutParams.bottomMargin = finalRect.bottom;
                    layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    menuView.setLayoutParams(layoutParams);

                    // The view is hidden and the reference cleared only after the slide ends, so
                    // it still counts as presented while moving down.
                    menuView.setVisibility(View.GONE);
                    presentedMenuView = null;

                    if (globalListener != null) {
                        // Dismissal reports a positive height, meaning downward movement.
                        globalListener.menuViewDidAnimate(menuView, totalHeight, MenuViewAnimator.this.animationDuration);
                    }
                    if (listener != null) {
                        listener.menuViewDidAnimate(menuView, totalHeight, MenuViewAnimator.this.animationDuration);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            menuView.startAnimation(translateAnimation);
        }

        // The "will" callbacks run after the animation has started, with 0 as the duration if the
        // dismissal was not animated.
        if (globalListener != null) {
            globalListener.menuViewWillAnimate(menuView, totalHeight, animationDuration);
        }
        if (listener != null) {
            listener.menuViewWillAnimate(menuView, totalHeight, animationDuration);
        }
    }

    /**
     * Builds the start rect as bottom = -height and the end rect as all zeros, then animates
     * between them.
     */
    public void showMenuView(final Activity activity, final WDMenuViewBase menuView, final boolean animated, final MenuAnimationListener listener) {

    	final int totalHeight = menuView.getMenuTotalHeightInPixels();

        Rect startRect = new Rect(0, 0, 0, -1*totalHeight);
        Rect endRect = new Rect(0, 0, 0, 0);

        showWithAnimation(activity, menuView, animated, startRect, endRect, listener);
    }

    /**
     * Reads the weak reference once before dismissWithAnimation does the same; a reference that
     * was cleared resets the presented state without firing any callbacks.
     */
    public void dissMiss(final boolean animated, final MenuAnimationListener listener) {
        if (this.presentedMenuView == null) return;

        final WDMenuViewBase menuView = presentedMenuView.get();
        if (menuView == null) {
            presentedMenuView = null;
            return;
        }

        final int totalHeight = menuView.getMenuTotalHeightInPixels();
        
        Rect endRect = new Rect(0, 0, 0, -1*totalHeight);

        dismissWithAnimation(animated, endRect, listener);
    }

    /**
     * True from the start of a show until a dismissal finishes, or until a cleared reference is
     * found during dissMiss.
     */
    public boolean isMenuViewPresented() {
        return presentedMenuView != null;
    }
}
