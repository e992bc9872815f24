package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Template strip of the change-layout screen. A tap on a cell goes to the item click listener with
 * the cell's adapter position; in single page mode a fling moves exactly one cell.
 */
public class CustomRecyclerView extends RecyclerView {

    public interface ItemClickListener {
        void onItemClick(int position, View v);
    }

    private ItemClickListener itemClickListener;
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private boolean singlePageMode = false;
    private final GestureDetector tapDetector;

    public CustomRecyclerView(Context context) {
        this(context, null);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = findChildViewUnder(e.getX(), e.getY());
                if (child == null || itemClickListener == null) {
                    return false;
                }
                int position = getChildAdapterPosition(child);
                if (position == NO_POSITION) {
                    return false;
                }
                itemClickListener.onItemClick(position, child);
                return true;
            }
        });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                tapDetector.onTouchEvent(e);
                return false;
            }
        });
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setIsSinglePageMode(boolean singlePageMode) {
        if (this.singlePageMode == singlePageMode) {
            return;
        }
        this.singlePageMode = singlePageMode;
        snapHelper.attachToRecyclerView(singlePageMode ? this : null);
    }

    public boolean isSinglePageMode() {
        return singlePageMode;
    }
}
