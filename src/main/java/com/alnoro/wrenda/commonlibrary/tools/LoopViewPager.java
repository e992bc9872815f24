/*
 * Turns a ViewPager into an endless pager by wrapping the caller's adapter in LoopPagerAdapter.
 * Callers see real page positions, while the ViewPager base class works with inner positions that
 * include extra pages at each end. setAdapter, getAdapter, getCurrentItem and setCurrentItem
 * translate between the two. The listener installed in the constructor jumps without animation off
 * the edge pages and passes translated events to the single user listener. swipeEnabled decides
 * whether touch input reaches ViewPager at all.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class LoopViewPager extends ViewPager {

    /**
     * Null until setAdapter is called. setCurrentItem(int, boolean) dereferences it, so it must
     * not be called before an adapter is set.
     */
    private LoopPagerAdapter loopAdapter;

    /**
     * Kept here so that a value set before setAdapter is applied to the wrapper created later.
     */
    private boolean boundaryCaching = true;

    private boolean swipeEnabled = true;

    public LoopViewPager(Context context, AttributeSet attrs){

        super(context, attrs);
        // Registers through super because the overridden setOnPageChangeListener only stores the
        // user's listener.
        initPageListener();
    }

    public void setBoundaryCaching(boolean val){

        boundaryCaching = val;

        if(loopAdapter != null){

            loopAdapter.setBoundaryCaching(boundaryCaching);
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {

        // Each call creates a new wrapper; the caller's adapter stays reachable through
        // getAdapter.
        loopAdapter = new LoopPagerAdapter(adapter);
        loopAdapter.setBoundaryCaching(boundaryCaching);
        super.setAdapter(loopAdapter);

        // Goes to real page 0, which the override of setCurrentItem converts to its inner
        // position.
        setCurrentItem(0, false);
    }

    @Override
    public PagerAdapter getAdapter() {

        // Returns the caller's unwrapped adapter, or null if none has been set.
        PagerAdapter adapter = loopAdapter;

        if(loopAdapter != null){

            adapter = loopAdapter.getRealAdapter();
        }

        return adapter;
    }

    @Override
    public int getCurrentItem() {

        // Reports 0 before any adapter exists.
        return loopAdapter != null?loopAdapter.toRealPosition(super.getCurrentItem()):0;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {

        super.setCurrentItem(loopAdapter.toInnerPosition(item), smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {

        // Does nothing when the pager is already on that real page; otherwise it scrolls smoothly.
        if(getCurrentItem() != item){

            setCurrentItem(item, true);
        }
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {

        // Replaces any earlier user listener, so only one is held. It gets events only through the
        // translations in internalPageListener.
        userPageListener = listener;
    }

    private void initPageListener(){

        super.setOnPageChangeListener(internalPageListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // With swiping off, touches are not consumed and drags don't move the pager, but
        // setCurrentItem still does.
        if(!swipeEnabled){
            return false;
        }

        // An IndexOutOfBoundsException from ViewPager is swallowed and the event is reported as
        // not handled.
        try {
            return super.onTouchEvent(event);

        } catch (IndexOutOfBoundsException e) {

            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if(!swipeEnabled){
            return false;
        }

        try {

            // An IllegalArgumentException is printed and the event is reported as not intercepted.
            return super.onInterceptTouchEvent(ev);

        } catch (IllegalArgumentException e) {

            e.printStackTrace();

            return false;
        }
    }

    public void setSwipeEnabled(boolean swipeEnabled) {

        this.swipeEnabled = swipeEnabled;
    }

    /**
     * Maps an inner position to a real one on the basis of two leading extra pages. With count 5:
     * position 0 gives -2+5=3, position 1 gives 4, position 2 gives 0, position 7 gives 0 and
     * position 8 gives 1. A count of 0 throws ArithmeticException for positions of 2 or more.
     */
    public static int toRealPosition(int position, int count) {

        position -= 2;

        if (position < 0) {

            position += count;

        } else {

            position = position % count;
        }

        return position;
    }

    OnPageChangeListener userPageListener;

    /**
     * Runs in place of any user listener and forwards to userPageListener after translating
     * positions.
     */
    private OnPageChangeListener internalPageListener = new OnPageChangeListener() {

        // Starts at -1 so the first callback with offset 0 can't trigger the mid-scroll jump,
        // which needs two zero offsets in a row.
        private float lastOffset = -1;

        // A float that holds an int page index. It starts at -1 so the first selection is always
        // forwarded.
        private float lastSelectedPage = -1;

        @Override
        public void onPageScrollStateChanged(int state) {

            if(loopAdapter != null) {

                int position = LoopViewPager.super.getCurrentItem();
                int realPosition = loopAdapter.toRealPosition(position);

                // When scrolling stops on one of the four edge inner positions (0, 1, count-2,
                // count-1), jumps without animation to wherever setCurrentItem places the same
                // real page. This keeps later swipes away from the ends.
                if (state == ViewPager.SCROLL_STATE_IDLE && (position == 1 || position == loopAdapter.getCount() - 2 || position == 0 || position == loopAdapter.getCount() - 1)) {

                    setCurrentItem(realPosition, false);
                }
            }

            if (userPageListener != null) {

                userPageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(int position, float offset, int offsetPx) {

            if(loopAdapter != null) {

                int realPosition = loopAdapter.toRealPosition(position);

                // Jumps mid-scroll only after two consecutive callbacks at offset exactly 0 on
                // position 1 or count-2.
                if (offset == 0 && lastOffset == 0 && (position == 1 || position == loopAdapter.getCount() - 2)) {

                    setCurrentItem(realPosition, false);
                }

                // From here on, the user listener gets the real position.
                position = realPosition;
            }

            lastOffset = offset;

            if (userPageListener != null) {

                // On the last real page, scrolling onward wraps to page 0. Past the halfway point
                // the listener is told page 0 with offset 0, otherwise the last page with offset
                // 0. With 4 real pages, position 3 at offset 0.7 reports (0,0,0), and at offset
                // 0.3 it reports (3,0,0).
                if (position != loopAdapter.getRealCount() - 1) {

                    userPageListener.onPageScrolled(position, offset, offsetPx);

                } else {

                    // on the last page
                    if (offset > .5) {
                        userPageListener.onPageScrolled(0, 0, 0);
                    } else {
                        userPageListener.onPageScrolled(position, 0, 0);
                    }
                }
            }
        }

        @Override
        public void onPageSelected(int position) {

            int realPosition = loopAdapter.toRealPosition(position);

            // A selection that maps to the real page already reported, such as one caused by a
            // boundary jump, is not forwarded again.
            if (lastSelectedPage != realPosition) {

                lastSelectedPage = (float) realPosition;

                if (userPageListener != null) {

                    userPageListener.onPageSelected(realPosition);
                }
            }
        }
    };

}
