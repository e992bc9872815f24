/*
 * Refuses every touch. Returning false from both touch hooks leaves events to the page contents
 * and never starts a drag between pages.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that the user cannot swipe; pages change only through setCurrentItem (the tabs).
 */
public class NonScrollViewPager extends ViewPager {

    public NonScrollViewPager(Context context) {
        super(context);
    }

    public NonScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepting leaves every gesture to the children of the current page, so taps
        // inside a page still work.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false for the down event means the pager receives no further events of that
        // gesture.
        return false;
    }
}
