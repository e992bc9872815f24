/*
 * FrameLayout base for menu views: it holds the context and inflater fields that subclasses fill
 * in, and forwards show and dismiss to its own MenuViewPresenter. Both show overloads record the
 * activity that getParentActivity returns.
 */
package com.zalrolix.fplib.workflow.MenuBar;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WDMenuViewBase extends FrameLayout {
    protected LayoutInflater inflater;
    protected MenuViewPresenter menuManager = new MenuViewPresenter();
    /**
     * None of the constructors here set this; subclasses such as WDMenuView assign it.
     */
    protected Context context = null;

    protected Activity hostActivity = null;

    public WDMenuViewBase(Context context) {
        super(context);
    }

    public WDMenuViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WDMenuViewBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Activity getParentActivity() {
        return hostActivity;
    }

    /**
     * Returns 0 at this level.
     */
    public int getMenuTotalHeightInPixels() {
        return 0;
    }

    public void show(Activity activity, boolean animated) {
        hostActivity = activity;
        show(activity, animated, null);
    }

    public void show(Activity activity, boolean animated, MenuViewPresenter.MenuViewAnimationListener animationListener) {
        hostActivity = activity;
        menuManager.showMenuView(activity, this, animated, animationListener);
    }

    public void dissMiss(boolean animated) {
        dissMiss(animated, null);
    }

    public void dissMiss(boolean animated, MenuViewPresenter.MenuViewAnimationListener animationListener) {
        menuManager.dissMiss(animated, animationListener);
    }
}
