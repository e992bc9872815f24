/*
 * Serves as a FrameLayout base for menu bars that hands showing and hiding to a MenuViewAnimator
 * and remembers the activity the menu was last shown in.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WDMenuViewBase extends FrameLayout {

    protected LayoutInflater layoutInflater;

    /**
     * One animator per view: show and dissMiss both go through it, and isMenuViewPresented reads
     * its state.
     */
    protected MenuViewAnimator presenter = new MenuViewAnimator();
    /**
     * None of these constructors sets it, so a subclass must assign it before use, as WDMenuView
     * does.
     */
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

    public void show(Activity hostRoorActivity, boolean bAnimated) {
        parentActivity = hostRoorActivity;

        show(hostRoorActivity, bAnimated, null);
    }

    /**
     * Records the activity before delegating, so getParentActivity returns it once show has been
     * called.
     */
    public void show(Activity parentActivity, boolean animated, MenuViewAnimator.MenuAnimationListener listener) {
        this.parentActivity = parentActivity;
        presenter.showMenuView(parentActivity, this, animated, listener);
    }

    public void dissMiss(boolean animated) {
        this.dissMiss(animated, null);
    }

    public void dissMiss(boolean animated, MenuViewAnimator.MenuAnimationListener listener) {
        presenter.dissMiss(animated, listener);
    }

    public boolean isMenuViewPresented() {
        return presenter.isMenuViewPresented();
    }

    public int getMenuTotalHeightInPixels() {
        // Returns 0 in this class.
        return 0;
    }
}
