/*
 * Slides a menu view up from below the bottom edge of an activity's content, and back down, using
 * translate animations on a bottom-gravity frame layout whose bottom margin holds the off-screen
 * offset. showMenuView and dissMiss build the start and end margin rectangles and hand them to
 * presentMenuView and dismissMenuView. Those two attach or reposition the view, run the animation
 * and set the final margins when it ends. A weak reference to the shown menu is the only state
 * linking a show to a later dismiss, so dissMiss does nothing until a show has run. Listeners get
 * a will-animate call on every show and dismiss, and a did-animate call only after an animated one
 * finishes.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrendait.R;

import java.lang.ref.WeakReference;

public class MenuViewAnimator {
    /**
     * Set by a show and cleared when a dismiss completes; being weak, it does not keep the menu
     * view alive, and its non-null state is what isMenuViewPresented reports.
     */
    private WeakReference<WDMenuViewBase> menuViewRef = null;
    /**
     * Duration in milliseconds for both the show and the dismiss slide; it is also the value
     * passed to every did-animate callback.
     */
    private int animationDuration = 300;

	private View menuBackgroundView = null;
	
	/**
	 * Static, so every animator instance shares it; each callback goes to it before the per-call
	 * listener.
	 */
	private static MenuAnimationListener sharedAnimationListener = null;
	private static MenuBackgroundListener backgroundListener = null;
	
	/**
	 * destMarginY is minus the total height when showing and plus the total height when
	 * dismissing; duration is 0 for a change made without animation.
	 */
	public interface MenuAnimationListener {
		public void menuViewWillAnimate(WDMenuViewBase menuView, int destMarginY, int duration);
		
		public void menuViewDidAnimate(WDMenuViewBase menuView, int destMarginY, int duration);
	}

	public interface MenuBackgroundListener {
    }
	
	public static void setMenuViewBackgroundListenerLintener(MenuBackgroundListener listener){
		backgroundListener = listener;
	}

	// present - show the menu
	private void presentMenuView(Activity activity, final WDMenuViewBase menuView,
			boolean bAnimated, final Rect endRect,
			final Rect presentedRect,
			final MenuAnimationListener listener) {
		// Total height sets both the layout height and the slide distance, e.g. 200 px means the
		// menu starts with a bottom margin of -200 and travels 200 px.
		final int totalHeight = menuView.getMenuTotalHeightInPixels();
		
		final FrameLayout.LayoutParams menuLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, totalHeight);
		
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getMetrics(displayMetrics);

		final int screenWidth = displayMetrics.widthPixels;

		// When animated, the view starts at the off-screen rectangle and the animation carries it;
		// otherwise it is placed straight at its shown rectangle.
		if(bAnimated){
			menuLayout.setMargins(endRect.left, endRect.top, endRect.right, endRect.bottom);
		} else {
			menuLayout.setMargins(presentedRect.left, presentedRect.top, presentedRect.right, presentedRect.bottom);
		}		
		// Bottom gravity is what makes a negative bottom margin push the menu below the visible
		// area.
		menuLayout.gravity = Gravity.LEFT | Gravity.BOTTOM;
		// A view that already has a parent only gets new layout params, since a view can be added
		// to only one parent.
		if(menuView.getParent() == null){
			// Add the menu
			if(activity instanceof WDDesignPhotoBookActivity
					&& activity.findViewById(R.id.container_edit_page_menu) != null
					&& (activity.findViewById(R.id.container_edit_page_menu)).getVisibility() == View.VISIBLE){
				// The photo book activity's edit-page menu container is used only while it exists
				// and is visible; the next branch falls back to its general container, and any
				// other activity gets the menu added to its content view.
				ViewGroup container =  (ViewGroup)activity.findViewById(R.id.container_edit_page_menu);
				container.addView(menuView, menuLayout);
			}else if(activity instanceof WDDesignPhotoBookActivity
					&& activity.findViewById(R.id.container) != null){
				ViewGroup container =  (ViewGroup)activity.findViewById(R.id.container);
				container.addView(menuView, menuLayout);
			} else {
				activity.addContentView(menuView, menuLayout);
            }
		}else{
			menuView.setLayoutParams(menuLayout);
		}

		menuView.setVisibility(View.VISIBLE);

		// This local stays 0 when not animated, so will-animate listeners can tell an immediate
		// change; it shadows the field of the same name.
		int animationDuration = 0;

		if (bAnimated == false) {
			// Keep a weak reference to the presented menu
			this.menuViewRef = new WeakReference<WDMenuViewBase>(menuView);
		} else {
			animationDuration = this.animationDuration;

			// Only the Y delta is non-zero for a show: endRect.bottom - presentedRect.bottom, e.g.
			// -200 - 0 = -200, so the view slides up 200 px from its off-screen margin to its
			// shown place.
			TranslateAnimation showMenuAnim = new TranslateAnimation(
					0f, presentedRect.left - endRect.left, 0f, endRect.bottom - presentedRect.bottom);

			showMenuAnim.setInterpolator(new AccelerateDecelerateInterpolator());
			showMenuAnim.setDuration(this.animationDuration);
			// Fill-after keeps the view at the translated spot until onAnimationEnd moves the real
			// margins there and clears the animation.
			showMenuAnim.setFillAfter(true);		// save state
			showMenuAnim.setAnimationListener(new Animation.AnimationListener() {
				// Animation Listener method
				@Override
				public void onAnimationStart(Animation animation) {
					final FrameLayout.LayoutParams menuLayout = (FrameLayout.LayoutParams)menuView.getLayoutParams();
					menuLayout.setMargins(endRect.left, endRect.top, endRect.right, endRect.bottom);
					// Re-applies the start margins and moves left and bottom one pixel toward the
					// shown rectangle; in the show case the bottom margin goes from -200 to -199.
					if(presentedRect.left < endRect.left){
				        menuLayout.leftMargin --;
				    } else if(presentedRect.left > endRect.left){
				    	menuLayout.leftMargin ++;
				    }
					if(presentedRect.bottom < endRect.bottom){
				        menuLayout.bottomMargin --;
				    } else if(presentedRect.bottom > endRect.bottom){
				    	menuLayout.bottomMargin ++;
				    }
					menuLayout.gravity = Gravity.LEFT | Gravity.BOTTOM;
					// A fixed pixel width is used while animating, and MATCH_PARENT replaces it at
					// the end.
					menuLayout.width = screenWidth;
					menuView.setLayoutParams(menuLayout);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					// Do nothing for now
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					menuView.clearAnimation();
					// Set to final rect size -- this cleans up the jump/cut
					FrameLayout.LayoutParams menuLayout = (FrameLayout.LayoutParams)menuView.getLayoutParams();
					// Moves the real margins to the shown rectangle, so clearing the animation
					// does not snap the view back off screen.
					menuLayout.setMargins(presentedRect.left, presentedRect.top, presentedRect.right, presentedRect.bottom);
					menuLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
					menuLayout.gravity = Gravity.LEFT | Gravity.BOTTOM;
					menuView.setLayoutParams(menuLayout);

					// Call back listeners
					if(sharedAnimationListener != null){
						// Did-animate reports the field's duration, not the local value.
						sharedAnimationListener.menuViewDidAnimate(menuView, -1 * totalHeight, MenuViewAnimator.this.animationDuration);
					}
					if(listener != null){
						listener.menuViewDidAnimate(menuView, -1 * totalHeight, MenuViewAnimator.this.animationDuration);
					}
				}
			});
			menuView.startAnimation(showMenuAnim);
			this.menuViewRef = new WeakReference<WDMenuViewBase>(menuView);
		}

		// Call back listeners
		if(sharedAnimationListener != null){
			// Fires right after the animation starts, not after it ends, and also for shows
			// without animation, with duration 0.
			sharedAnimationListener.menuViewWillAnimate(menuView, -1 * totalHeight, animationDuration);
		}
		if(listener != null){
			listener.menuViewWillAnimate(menuView, -1 * totalHeight, animationDuration);
		}
	}

	// dissMissMenuView - dismiss the menu
	private void dismissMenuView(boolean bAnimated, final Rect endRect, final MenuAnimationListener listener){
		// No menu was shown, or a dismiss has already completed.
		if(this.menuViewRef == null){
			return;
		}
		
		if(this.menuBackgroundView != null){
			this.menuBackgroundView.setVisibility(View.GONE);
		}
		
		final WDMenuViewBase menuView = menuViewRef.get();
		final int totalHeight = menuView.getMenuTotalHeightInPixels();
		
		Display display = ((WindowManager)menuView.getContext().getSystemService("window")).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		final int screenWidth = metrics.widthPixels;

		int animationDuration = 0;
		
		// A dismiss without animation moves the view straight to the off-screen rectangle, hides
		// it and drops the reference, with no did-animate callback.
		if (bAnimated == false) {
			FrameLayout.LayoutParams menuLayout = (FrameLayout.LayoutParams)menuView.getLayoutParams();
			menuLayout.setMargins(endRect.left, endRect.top, endRect.right, endRect.bottom);
			menuLayout.width = screenWidth;
			menuLayout.gravity = Gravity.LEFT | Gravity.BOTTOM;
			menuView.setLayoutParams(menuLayout);

			// TODO: Confirm we need to support setVisibility
			menuView.setVisibility(View.GONE);
			this.menuViewRef = null;
		} else {
			animationDuration = this.animationDuration;
			
			FrameLayout.LayoutParams menuLayout = (FrameLayout.LayoutParams)menuView.getLayoutParams();
			// The deltas come from the current margins, read before onAnimationStart zeroes them:
			// shown margins of 0 and an endRect.bottom of -200 give a Y delta of 0 - (-200) = 200,
			// sliding the menu down 200 px.
			TranslateAnimation translateAnimation = new TranslateAnimation(0f, endRect.left - menuLayout.leftMargin, 0f, menuLayout.bottomMargin  - endRect.bottom);
			translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			translateAnimation.setDuration(this.animationDuration);
			translateAnimation.setFillAfter(true);
			
			translateAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					menuView.clearAnimation();
					// Set to final rect size -- this cleans up the jump/cut
					FrameLayout.LayoutParams menuLayout = (FrameLayout.LayoutParams)menuView.getLayoutParams();
					// After the slide, the real margins take the off-screen rectangle so the
					// hidden view stays below the edge.
					menuLayout.setMargins(endRect.left, endRect.top, endRect.right, endRect.bottom);
					menuLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
					menuLayout.gravity = Gravity.LEFT | Gravity.BOTTOM;
					menuView.setLayoutParams(menuLayout);

					menuView.setVisibility(View.GONE);
					// Cleared only here, so isMenuViewPresented stays true while the dismiss
					// animation runs.
					menuViewRef = null;

					// Call back listeners
					if(sharedAnimationListener != null){
						sharedAnimationListener.menuViewDidAnimate(menuView, totalHeight, MenuViewAnimator.this.animationDuration);
					}
					if(listener != null){
						listener.menuViewDidAnimate(menuView, totalHeight, MenuViewAnimator.this.animationDuration);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					// Do nothing for now
				}

				@Override
				public void onAnimationStart(Animation animation) {
					FrameLayout.LayoutParams menuLayout = (FrameLayout.LayoutParams)menuView.getLayoutParams();
					// Margins are zeroed as the slide begins, matching the shown position the
					// translation was computed from.
					menuLayout.setMargins(0, 0, 0, 0);
					// Use the full screen width while animating
					menuLayout.width = screenWidth;
					menuLayout.gravity = Gravity.LEFT | Gravity.BOTTOM;
					menuView.setLayoutParams(menuLayout);
				}
			});
			menuView.startAnimation(translateAnimation);
		}

		// Call back listeners
		if(sharedAnimationListener != null){
			// Dismiss callbacks carry a positive total height, the opposite sign to the show
			// callbacks.
			sharedAnimationListener.menuViewWillAnimate(menuView, totalHeight, animationDuration);
		}
		if(listener != null){
			listener.menuViewWillAnimate(menuView, totalHeight, animationDuration);
		}
	}
	
	// Convenience API - Show menu view with animation
	public void showMenuView(Activity activity,  WDMenuViewBase menuView,  boolean bAnimated,  MenuAnimationListener listener) {
		int totalHeight = menuView.getMenuTotalHeightInPixels();
		
		// The start rectangle has a bottom margin of minus the total height, which places the menu
		// just below the bottom edge; the end rectangle has all margins at zero.
		Rect startRect = new Rect(0, 0, 0, -1 * totalHeight);
		Rect endRect = new Rect(0, 0, 0, 0);

		// The start rectangle goes in as presentMenuView's endRect and the zero rectangle as its
		// presentedRect.
		this.presentMenuView(activity, menuView, bAnimated, startRect, endRect, listener);
	}
	
	/**
	 * Builds the off-screen target, a bottom margin of minus the total height, and passes it on;
	 * the height is read from the weakly held view.
	 */
	public void dissMiss(boolean bAnimated, MenuAnimationListener listener){
		if(menuViewRef == null){
			return;
		}
		WDMenuViewBase menuView = menuViewRef.get();
		
		int totalHeight = menuView.getMenuTotalHeightInPixels();
		
		//TODO: Fix the height
		totalHeight = -1 * totalHeight;
		Rect endRect = new Rect(0, 0, 0, totalHeight);
		this.dismissMenuView(bAnimated, endRect, listener);
	}
	
	/**
	 * Reports only whether a reference is held, not whether the view is visible.
	 */
	public boolean isMenuViewPresented() {
		return (null != this.menuViewRef);
	}

}
