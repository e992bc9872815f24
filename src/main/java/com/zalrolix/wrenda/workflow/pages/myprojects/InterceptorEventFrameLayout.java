package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Frame that keeps touches from its children (the live cover page), so a tap reaches the list
 * item.
 */
public class InterceptorEventFrameLayout extends FrameLayout {

    public InterceptorEventFrameLayout(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}
