// Stand-in for a ViewPagerIndicator tab strip with an icon and a title on each tab (the served
// ViewPagerIndicator is built on the old support library, not androidx); only the members the
// app calls. Tabs come from the pager's adapter: getPageTitle, and getIconResId when the adapter
// is an IconPagerAdapter.
package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class IconTitlePageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    public interface OnTabReselectedListener {
        void onTabReselected(int position);
    }

    private final IcsLinearLayout mTabLayout;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private OnTabReselectedListener mTabReselectedListener;
    private int mSelectedTabIndex;
    private int mSubTabWidth = ViewGroup.LayoutParams.WRAP_CONTENT;

    private final OnClickListener mTabClickListener = new OnClickListener() {
        public void onClick(View view) {
            int newSelected = mTabLayout.indexOfChild(view);
            int oldSelected = mViewPager == null ? -1 : mViewPager.getCurrentItem();
            if (mViewPager != null) {
                mViewPager.setCurrentItem(newSelected);
            }
            if (oldSelected == newSelected && mTabReselectedListener != null) {
                mTabReselectedListener.onTabReselected(newSelected);
            }
        }
    };

    public IconTitlePageIndicator(Context context) {
        this(context, null);
    }

    public IconTitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mTabLayout = new IcsLinearLayout(context);
        addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnTabReselectedListener(OnTabReselectedListener listener) {
        mTabReselectedListener = listener;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setViewPager(ViewPager view) {
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mViewPager = view;
        view.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    /** Rebuilds the tabs from the pager's adapter. */
    public void notifyDataSetChanged() {
        mTabLayout.removeAllViews();
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return;
        }
        PagerAdapter adapter = mViewPager.getAdapter();
        IconPagerAdapter iconAdapter = adapter instanceof IconPagerAdapter ? (IconPagerAdapter) adapter : null;
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title == null ? "" : title);
            int icon = iconAdapter == null ? 0 : iconAdapter.getIconResId(i);
            if (icon != 0) {
                tab.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
            }
            tab.setFocusable(true);
            tab.setOnClickListener(mTabClickListener);
            mTabLayout.addView(tab, new LinearLayout.LayoutParams(mSubTabWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (adapter.getCount() > 0) {
            setCurrentItem(Math.min(mSelectedTabIndex, adapter.getCount() - 1));
        }
        requestLayout();
    }

    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mSelectedTabIndex = item;
        mViewPager.setCurrentItem(item);
        for (int i = 0; i < mTabLayout.getChildCount(); i++) {
            mTabLayout.getChildAt(i).setSelected(i == item);
        }
    }

    /** Width of every tab made from now on (takes effect on notifyDataSetChanged). */
    public void SetSubTabWidth(int width) {
        mSubTabWidth = width;
    }

    /** Measured width of the tab at index, 0 when there is no such tab. */
    public int getImageViewWidth(int index) {
        View tab = mTabLayout.getChildAt(index);
        return tab == null ? 0 : tab.getWidth();
    }

    /** Title view of the tab at index, or null. */
    public TextView getTextViewByIndex(int index) {
        View tab = mTabLayout.getChildAt(index);
        return tab instanceof TextView ? (TextView) tab : null;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentItem(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
