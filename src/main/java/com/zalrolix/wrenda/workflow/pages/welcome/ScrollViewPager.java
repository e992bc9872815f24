/*
 * Turns the pager one page forward every four seconds on the main looper while auto scroll runs:
 * startAutoScroll schedules a runnable that advances, wraps and reposts itself until
 * stopAutoScroll removes it.
 */
package com.zalrolix.wrenda.workflow.pages.welcome;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Welcome pager that turns to the next page by itself while auto scroll is on.
 */
public class ScrollViewPager extends ViewPager {

    private static final long SCROLL_INTERVAL_MS = 4000L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (getAdapter() != null && getAdapter().getCount() > 1) {
                // The modulo wraps to the first page: with 3 pages, page 2 goes to page 0. With
                // fewer than 2 pages nothing moves, but the runnable still reposts.
                setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount(), true);
            }
            handler.postDelayed(this, SCROLL_INTERVAL_MS);
        }
    };

    public ScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAutoScroll() {
        // Removing first keeps repeated starts from queuing more than one runnable.
        handler.removeCallbacks(scrollRunnable);
        handler.postDelayed(scrollRunnable, SCROLL_INTERVAL_MS);
    }

    public void stopAutoScroll() {
        // The runnable reposts itself, so this is the only way it stops.
        handler.removeCallbacks(scrollRunnable);
    }
}
