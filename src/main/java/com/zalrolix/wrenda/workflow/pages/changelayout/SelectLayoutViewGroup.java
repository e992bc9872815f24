package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Frame around a page preview in the layout pickers. The preview inside only shows the page: the
 * frame takes every touch, so a tap anywhere on it goes to the frame's own click listener.
 */
public class SelectLayoutViewGroup extends FrameLayout {

    public SelectLayoutViewGroup(Context context) {
        super(context);
    }

    public SelectLayoutViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}
