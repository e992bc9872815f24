/*
 * Nested scroll view that ignores touch input until setShouldScroll(true) is called. While
 * scrolling is off, both touch hooks return false, so the gestures go to the children and the view
 * does not scroll itself.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

public class EditPageScrollView extends NestedScrollView {

    /**
     * Starts false, so the view cannot be scrolled by touch until a caller enables it.
     */
    private boolean shouldScroll = false;


    public EditPageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShouldScroll(boolean shouldScroll) {
        this.shouldScroll = shouldScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!shouldScroll) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!shouldScroll) {
            return false;
        }
        return super.onTouchEvent(event);
    }

}
