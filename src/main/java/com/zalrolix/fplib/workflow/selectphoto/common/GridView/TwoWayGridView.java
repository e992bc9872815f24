/*
 * Sets up a GridLayoutManager from the values kept by the setters. updateGrid picks the
 * orientation and span count from the scroll direction chosen for the current screen orientation,
 * then rebinds every cell. An item decoration adds the spacing to the right and bottom of each
 * cell. A positive column width or row height replaces the item-derived cell size that
 * TwoWayAbsListView would use.
 */
package com.zalrolix.fplib.workflow.selectphoto.common.GridView;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid that scrolls vertically or horizontally, chosen per orientation. Scrolling vertically it
 * lays items in numColumns columns; scrolling horizontally in numRows rows. A fixed column width
 * or row height, when set, sizes every cell.
 */
public class TwoWayGridView extends TwoWayAbsListView {

    public static final int SCROLL_VERTICAL = 0;
    public static final int SCROLL_HORIZONTAL = 1;

    /**
     * Lets the grid pick the count itself: one line of cells.
     */
    public static final int AUTO_FIT = -1;

    /**
     * Both counts start at AUTO_FIT. updateGrid turns any count of 0 or less into a span of 1.
     */
    private int mNumColumns = AUTO_FIT;
    private int mNumRows = AUTO_FIT;
    /**
     * 0 means no fixed size. Only positive values override the item's own size in cellWidth and
     * cellHeight.
     */
    private int mColumnWidth = 0;
    private int mRowHeight = 0;
    /**
     * Read by the item decoration on each layout. The setters call invalidateItemDecorations so a
     * new value takes effect on the next layout.
     */
    private int mHorizontalSpacing = 0;
    private int mVerticalSpacing = 0;
    /**
     * Both directions default to vertical, so a grid with no direction set scrolls vertically in
     * either orientation.
     */
    private int mScrollDirectionPortrait = SCROLL_VERTICAL;
    private int mScrollDirectionLandscape = SCROLL_VERTICAL;

    private final GridLayoutManager mLayoutManager;

    public TwoWayGridView(Context context) {
        this(context, null);
    }

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts with one span in the manager's default vertical orientation. The constructor
        // never calls updateGrid, so counts and directions apply only once some setter runs.
        mLayoutManager = new GridLayoutManager(context, 1);
        setLayoutManager(mLayoutManager);
        addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every cell gets the same right and bottom offset, including the last cell in a
                // row or column. Example: a spacing of 10 puts 10 pixels after each cell, and so
                // also 10 pixels of trailing space at the right and bottom edges.
                outRect.set(0, 0, mHorizontalSpacing, mVerticalSpacing);
            }
        });
    }

    public void setNumColumns(int numColumns) {
        mNumColumns = numColumns;
        // Unlike setColumnWidth, this does not compare with the old value, so it rebinds every
        // cell even when the count is unchanged.
        updateGrid();
    }

    public void setNumRows(int numRows) {
        mNumRows = numRows;
        updateGrid();
    }

    public void setColumnWidth(int columnWidth) {
        // Returns early when the width is unchanged, which skips a rebind of every cell.
        if (columnWidth == mColumnWidth) {
            return;
        }
        mColumnWidth = columnWidth;
        updateGrid();
    }

    public void setRowHeight(int rowHeight) {
        if (rowHeight == mRowHeight) {
            return;
        }
        mRowHeight = rowHeight;
        updateGrid();
    }

    public void setHorizontalSpacing(int horizontalSpacing) {
        mHorizontalSpacing = horizontalSpacing;
        invalidateItemDecorations();
    }

    public void setVerticalSpacing(int verticalSpacing) {
        mVerticalSpacing = verticalSpacing;
        invalidateItemDecorations();
    }

    public void setScrollDirectionPortrait(int direction) {
        // Expects SCROLL_VERTICAL or SCROLL_HORIZONTAL. Any other value acts as vertical, because
        // isHorizontal tests only for SCROLL_HORIZONTAL.
        mScrollDirectionPortrait = direction;
        updateGrid();
    }

    public void setScrollDirectionLandscape(int direction) {
        mScrollDirectionLandscape = direction;
        updateGrid();
    }

    /**
     * Whether the grid scrolls horizontally in the current orientation.
     */
    public boolean isHorizontal() {
        // Read from the current configuration on each call, and any orientation other than
        // landscape counts as portrait. The layout manager itself changes only when a setter calls
        // updateGrid.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return (landscape ? mScrollDirectionLandscape : mScrollDirectionPortrait) == SCROLL_HORIZONTAL;
    }

    private void updateGrid() {
        boolean horizontal = isHorizontal();
        // When scrolling horizontally the span counts rows; when scrolling vertically it counts
        // columns. Example: horizontal with mNumRows 3 gives three rows that scroll sideways.
        // Vertical with mNumColumns still AUTO_FIT gives span 1, a single column.
        int span = horizontal ? mNumRows : mNumColumns;
        mLayoutManager.setOrientation(horizontal ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL);
        mLayoutManager.setSpanCount(span > 0 ? span : 1);
        if (getAdapter() != null) {
            // Rebinding makes cellWidth and cellHeight run again for every cell, so a new fixed
            // size reaches cells that are already on screen.
            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected int cellWidth(View item) {
        // Example: with mColumnWidth 120, every cell is 120 wide whatever getView returned. With
        // 0, the cell falls back to the item's own width.
        return mColumnWidth > 0 ? mColumnWidth : super.cellWidth(item);
    }

    @Override
    protected int cellHeight(View item) {
        return mRowHeight > 0 ? mRowHeight : super.cellHeight(item);
    }
}
