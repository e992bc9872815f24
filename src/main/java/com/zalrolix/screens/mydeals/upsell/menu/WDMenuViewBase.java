/*
 * FrameLayout base for menus that slide from the bottom. Each instance owns a MenuViewAnimator,
 * and show and dissMiss delegate to it after recording the activity. Subclasses supply the height
 * used for layout and offsets by overriding getMenuTotalHeightInPixels.
 */
package com.zalrolix.screens.mydeals.upsell.menu;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WDMenuViewBase extends FrameLayout {
    /**
     * One animator per view, so the presented state is tracked separately for each menu.
     */
    protected MenuViewAnimator menuController = new MenuViewAnimator();
    protected Context context = null;
    protected Activity parentActivity = null;

    public WDMenuViewBase(Context context) {
        super(context);
    }

    public WDMenuViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WDMenuViewBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Activity getParentActivity() {
        return parentActivity;
    }

    protected LayoutInflater layoutInflater;

    /**
     * Stores the activity, then forwards with no listener; the other overload stores it again.
     */
    public void show(Activity activity, boolean animated) {
        parentActivity = activity;
        show(activity, animated, null);
    }

    public void show(Activity activity, boolean animated, MenuViewAnimator.MenuAnimationListener listener) {
        parentActivity = activity;
        menuController.showMenuView(activity, this, animated, listener);
    }

    public void dissMiss(boolean animated) {
        dissMiss(animated, null);
    }

    public void dissMiss(boolean animated, MenuViewAnimator.MenuAnimationListener listener) {
        menuController.dissMiss(animated, listener);
    }

    /**
     * Default of 0 gives a zero-height menu that moves by 0px, so subclasses need to override it.
     */
    public int getMenuTotalHeightInPixels() {
        return 0;
    }

    public boolean isMenuViewPresented() {
        return menuController.isMenuViewPresented();
    }
}
