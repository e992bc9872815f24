/*
 * Base for the scrollable navigation drawer menu. It holds the state that subclasses share (the
 * host activity, the home and current fragments, and a container layout id) and declares the
 * navigation operations each subclass must provide. It turns a string resource id into text and
 * passes it to a single registered TitleChangeListener. The public methods at the end are empty
 * hooks that subclasses override only when they have something to refresh.
 */
package com.zalrolix.wrenda.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.zalrolix.wrenda.FBYDrawerBaseActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.workflow.pages.home.HomeActions;
import com.zalrolix.wrendait.R;

/**
 * Abstract the drawer menu scroll view
 */
public abstract class BaseDrawerMenuScrollView extends NestedScrollView {
    /**
     * Stays null until a subclass assigns it; changeTitle with a non-zero id reads resources
     * through it, so it must be set before titles change.
     */
    protected FBYDrawerBaseActivity activity = null;
    protected LayoutInflater inflater;

    protected HomeActions homeFragment;
    protected Fragment curFragment;

    protected boolean titleEnabled = true;

    /**
     * The default container id, which a subclass may replace.
     */
    protected int rootLayoutId = R.id.root_layout;

    private TitleChangeListener titleChangeListener = null;

    public abstract void setDrawerLayout(DrawerLayout drawerLayout);

    public abstract void replaceFragment(Fragment fg);

    public abstract void showChangePasswordFragment();

    public abstract void backToHomeFragment();

    public abstract void refreshDrawer();

    public abstract void setAccountInfoVisibility(boolean visible);

    public abstract void setCurFragment(Fragment fragment);

    public abstract Fragment getCurFragment();

    public abstract HomeActions getHomeFragment();

    public abstract void showFeedBackFragment();

    public abstract boolean isCurrentHome();

    protected abstract void initView(Context context, AttributeSet attrs, int defStyle);

    protected abstract void findViewById();

    public abstract void destory();

    public BaseDrawerMenuScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseDrawerMenuScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Check if current device is tablet or not.
     */
    protected boolean isTablet() {
        // Both conditions must hold, so a device that is a possible tablet but reports a screen
        // size of 6.7 is not treated as a tablet.
        return PurpleRainApp.getLastInstance().isPossibleTabletDevice()
                && PurpleRainApp.getLastInstance().getRealScreenSize() >= 6.8f;
    }

    protected void changeTitle(int resId) {
        if (titleChangeListener != null) {
            // An id of 0 clears the title by sending null instead of looking up a string.
            if (resId == 0) {
                titleChangeListener.onChangeTitle(null);
            } else {
                titleChangeListener.onChangeTitle(activity.getResources().getString(resId));
            }
        }
    }

    public TitleChangeListener getTitleChangeListener() {
        return titleChangeListener;
    }

    /**
     * Only one listener is kept: setting a new one replaces the old one, and null stops title
     * updates.
     */
    public void setTitleChangeListener(TitleChangeListener titleChangeListener) {
        this.titleChangeListener = titleChangeListener;
    }

    public interface TitleChangeListener {
        void onChangeTitle(String title);
    }

    // ----------- callback and directly invokes -------------
    /**
     * Change the item background state
     */
    public void changeItemBgState(String fragmentClz) {

    }

    /**
     * Like changeItemBgState above, this and the following hooks do nothing by default, so callers
     * can invoke them on any subclass.
     */
    public void updateUpgradeCover() {

    }


    public void onDrawerOpen() {

    }


    public void onDrawerClose() {

    }

    public void updateRemainCountsCtrls() {

    }

    public void updateAccountInfoAsync() {

    }
}
