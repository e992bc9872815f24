/*
 * Circle page indicator whose dot count is a set real size instead of the adapter count. Positions
 * from a larger pager map onto the dots by modulo.
 */
package com.zalrolix.wrenda.workflow.pages.welcome;

import android.content.Context;
import android.util.AttributeSet;

import com.viewpagerindicator.CirclePageIndicator;

public class WelcomePageIndicator extends CirclePageIndicator {

    /**
     * Must be set before paging, since every position is taken modulo it; a value of zero makes
     * the modulo throw.
     */
    private int realSize;

    public WelcomePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRealSize(int size) {
        realSize = size;
    }

    public WelcomePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Evaluated once at construction, so later snap changes are not picked up.
     */
    private boolean snap = isSnap();

    @Override
    public int getViewPagerAdapterCount() {
        return realSize;
    }

    @Override
    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mViewPager.setCurrentItem(item);
        mCurrentPage = item % realSize;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        // For example, with a real size of 3, pager position 7 lights dot 1.
        mCurrentPage = position % realSize;
        mSnapPage = position % realSize;
        this.mPageOffset = positionOffset;
        g = snap || mCurrentPage == realSize - 1;
        invalidate();

        // The listener receives the raw pager position, not the wrapped index.
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // 0 is the idle scroll state
        if (snap || mScrollState == 0) {
            mCurrentPage = position % realSize;
            mSnapPage = position % realSize;

            invalidate();
        }
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }
}
