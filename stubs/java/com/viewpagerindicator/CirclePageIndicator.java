// Stand-in for ViewPagerIndicator's CirclePageIndicator (the served ViewPagerIndicator is built on
// the old support library, not androidx); only the members the app calls. One dot per page of the
// bound androidx ViewPager, the current one filled, drawn between the pages while scrolling.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    protected ViewPager mViewPager;
    protected ViewPager.OnPageChangeListener mListener;
    protected int mCurrentPage;
    protected int mSnapPage;
    protected float mPageOffset;
    protected int mScrollState;
    /** When set, the filled dot stays on the snapped page instead of following the scroll. */
    protected boolean g;

    private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The colours and the radius (about 3 dp, see onDraw) are fixed here, unlike the library,
        // which reads them from styled attributes along with stroke, orientation and centering.
        mPaintPage.setColor(Color.LTGRAY);
        mPaintFill.setColor(Color.DKGRAY);
    }

    /** The dot follows the scroll; no caller turns snapping on. */
    public boolean isSnap() {
        // Always false here, where the library returns the snap setting taken from its attributes
        // or from setSnap.
        return false;
    }

    /** Number of dots; the bound pager's page count. */
    public int getViewPagerAdapterCount() {
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    /** Binds the pager and follows its page changes. */
    public void setViewPager(ViewPager view) {
        setViewPagerWithoutListener(view);
        view.addOnPageChangeListener(this);
    }

    /** Binds the pager for the dot count and current page only; page changes are not followed. */
    public void setViewPagerWithoutListener(ViewPager view) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mViewPager = view;
        mCurrentPage = view.getCurrentItem();
        mSnapPage = mCurrentPage;
        invalidate();
    }

    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    /**
     * Unlike the library, this stub has no onMeasure and no onTouchEvent, so the view takes
     * whatever size its layout gives and tapping it never changes the page.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getViewPagerAdapterCount();
        if (count == 0) {
            return;
        }
        float radius = Math.max(1f, Math.min(getHeight() / 2f, getResources().getDisplayMetrics().density * 3));
        float step = radius * 3;
        float left = (getWidth() - step * (count - 1)) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, cy, radius, mPaintPage);
        }
        float page = g ? mSnapPage : mCurrentPage + mPageOffset;
        canvas.drawCircle(left + page * step, cy, radius, mPaintFill);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
            mCurrentPage = position;
            mSnapPage = position;
            invalidate();
        }
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        mScrollState = state;
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
