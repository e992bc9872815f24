/*
 * Each ViewPager call that carries an inner position is mapped through
 * LoopViewPager.toRealPosition before reaching the wrapped adapter, while position-free calls pass
 * straight through. The observer registered in the constructor forwards the real adapter's
 * changes. Each notifyDataSetChanged empties the boundary cache, so no cached page outlives a data
 * change.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.database.DataSetObserver;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Wraps a real adapter for LoopViewPager with two extra pages on each side: inner positions 0
 * and 1 show the last two real pages and the two after the real ones show the first two. With
 * boundary caching on, pages of the outer positions are kept instead of destroyed, so the silent
 * jump back to the matching real page does not rebuild them.
 */
public class LoopPagerAdapter extends PagerAdapter {

    /**
     * With 3 real pages getCount is 3 + 2 * 2 = 7, and inner positions 0, 1, 5 and 6 are the
     * boundary ones.
     */
    private static final int EXTRA_PAGES = 2;

    private final PagerAdapter realAdapter;

    private boolean boundaryCaching;

    private final SparseArray<Object> boundaryCache = new SparseArray<>();

    public LoopPagerAdapter(PagerAdapter realAdapter) {

        this.realAdapter = realAdapter;
        // Keeps this adapter's count in step with the real one, whose changes the pager would
        // otherwise not hear of.
        realAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetChanged();
            }
        });
    }

    public void setBoundaryCaching(boolean boundaryCaching) {

        this.boundaryCaching = boundaryCaching;
    }

    @Override
    public void notifyDataSetChanged() {

        boundaryCache.clear();
        super.notifyDataSetChanged();
    }

    public PagerAdapter getRealAdapter() {

        return realAdapter;
    }

    public int getRealCount() {

        return realAdapter.getCount();
    }

    public int toRealPosition(int position) {

        return LoopViewPager.toRealPosition(position, getRealCount());
    }

    public int toInnerPosition(int realPosition) {

        // Real position 0 maps to inner 2, the first page past the leading extra pages.
        return realPosition + EXTRA_PAGES;
    }

    private boolean isBoundary(int position) {

        return position < EXTRA_PAGES || position >= getRealCount() + EXTRA_PAGES;
    }

    @Override
    public int getCount() {

        return getRealCount() + 2 * EXTRA_PAGES;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        int realPosition = toRealPosition(position);
        if (boundaryCaching) {
            // The cache is keyed by inner position, so a page is reused only at the position it
            // was parked under; removing it returns ownership to the pager.
            Object cached = boundaryCache.get(position);
            if (cached != null) {
                boundaryCache.remove(position);
                return cached;
            }
        }
        return realAdapter.instantiateItem(container, realPosition);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // Boundary pages are parked rather than destroyed, and only while caching is on; every
        // other page goes back to the real adapter at its real position.
        if (boundaryCaching && isBoundary(position)) {
            boundaryCache.put(position, object);
        } else {
            realAdapter.destroyItem(container, toRealPosition(position), object);
        }
    }

    @Override
    public void startUpdate(ViewGroup container) {

        realAdapter.startUpdate(container);
    }

    @Override
    public void finishUpdate(ViewGroup container) {

        realAdapter.finishUpdate(container);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        return realAdapter.isViewFromObject(view, object);
    }

    @Override
    public Parcelable saveState() {

        return realAdapter.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

        realAdapter.restoreState(state, loader);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {

        realAdapter.setPrimaryItem(container, toRealPosition(position), object);
    }
}
