/*
 * Adds a horizontal drag-select gesture to a RecyclerView photo grid. Both onInterceptTouchEvent
 * and onTouchEvent pass events through handleDragSelect: a down records the cell, a mostly
 * sideways move past the touch slop starts the drag, and each new cell under the finger is
 * reported to the listener with the range extremes reached so far. Up, cancel or disabling the
 * gesture ends it with cancelSelectRange. The gesture is inactive until a listener is set.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Photo grid that selects a run of cells when the finger is dragged sideways across them.
 * A drag that starts mostly horizontal on a cell becomes a drag-select; while it lasts the grid
 * does not scroll and the listener is told the range from the first cell to the cell under the
 * finger, with the lowest and highest cells reached so far so that cells left behind can be
 * restored.
 */
public class GridLayoutCustomRecyclerView extends RecyclerView {

    /**
     * getLatestPosition and getRowCount are not called by the code shown here.
     */
    public interface OnSwipeMoveListener {
        /**
         * @param begin        adapter position where the drag started
         * @param end          adapter position under the finger now
         * @param begin_offset lowest position reached before, below begin, or -1
         * @param end_offset   highest position reached before, above begin, or -1
         */
        void onSelectRange(int begin, int end, int begin_offset, int end_offset);

        void cancelSelectRange();

        int getLatestPosition();

        int getRowCount();
    }

    private OnSwipeMoveListener mSwipeMoveListener;
    private boolean mEnableSwipeMove = true;
    private boolean mDragSelectActive = false;
    private final int mTouchSlop;

    private float mDownX;
    private float mDownY;
    private int mBeginPosition = NO_POSITION;
    private int mLastPosition = NO_POSITION;
    /**
     * -1 means no cell has been reached on that side of the start yet.
     */
    private int mMinReached = -1;
    private int mMaxReached = -1;

    public GridLayoutCustomRecyclerView(Context context) {
        this(context, null);
    }

    public GridLayoutCustomRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridLayoutCustomRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeMoveListener(OnSwipeMoveListener listener) {
        mSwipeMoveListener = listener;
    }

    public void setEnableSwipeMove(boolean enable) {
        mEnableSwipeMove = enable;
        if (!enable) {
            endDragSelect();
        }
    }

    public boolean ismDragSelectActive() {
        return mDragSelectActive;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Both paths route through handleDragSelect. Once interception returns true, the remaining
        // events arrive in onTouchEvent and are handled there.
        if (handleDragSelect(e)) {
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (handleDragSelect(e)) {
            return true;
        }
        return super.onTouchEvent(e);
    }

    /**
     * Returns true while the event belongs to a drag-select.
     */
    private boolean handleDragSelect(MotionEvent e) {
        if (!mEnableSwipeMove || mSwipeMoveListener == null) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = e.getX();
                mDownY = e.getY();
                // A down between cells gives NO_POSITION, and no drag can start from it.
                mBeginPosition = positionAt(e.getX(), e.getY());
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!mDragSelectActive) {
                    float dx = Math.abs(e.getX() - mDownX);
                    float dy = Math.abs(e.getY() - mDownY);
                    // Example with slop 8: dx 12 and dy 5 start a drag-select, while dx 12 and dy
                    // 15 count as vertical and the grid scrolls.
                    if (mBeginPosition == NO_POSITION || dx <= mTouchSlop || dx <= dy) {
                        return false;
                    }
                    mDragSelectActive = true;
                    mLastPosition = NO_POSITION;
                    mMinReached = -1;
                    mMaxReached = -1;
                    // This stops parents such as a pager from taking the gesture once drag-select
                    // has begun.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                int position = positionAt(e.getX(), e.getY());
                // The listener hears only about cell changes, not every move.
                if (position != NO_POSITION && position != mLastPosition) {
                    // The extremes passed are those from before this cell and are updated
                    // afterwards. Example: begin 5 then 7 gives (5,7,-1,-1) and max 7; then 6
                    // gives (5,6,-1,7) so cell 7 can be restored; then 3 gives (5,3,-1,7) and min
                    // 3.
                    mSwipeMoveListener.onSelectRange(mBeginPosition, position, mMinReached, mMaxReached);
                    mLastPosition = position;
                    if (position < mBeginPosition && (mMinReached == -1 || position < mMinReached)) {
                        mMinReached = position;
                    }
                    if (position > mBeginPosition && position > mMaxReached) {
                        mMaxReached = position;
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragSelectActive) {
                    endDragSelect();
                    return true;
                }
                return false;
            default:
                // Other actions, such as extra pointers, are consumed while a drag is active.
                return mDragSelectActive;
        }
    }

    private void endDragSelect() {
        if (mDragSelectActive) {
            mDragSelectActive = false;
            if (mSwipeMoveListener != null) {
                mSwipeMoveListener.cancelSelectRange();
            }
        }
        // The start cell is cleared even when no drag was active, so a new down is needed to start
        // another.
        mBeginPosition = NO_POSITION;
    }

    private int positionAt(float x, float y) {
        View child = findChildViewUnder(x, y);
        // NO_POSITION is returned when no child is under the point or the child has no adapter
        // position yet.
        return child == null ? NO_POSITION : getChildAdapterPosition(child);
    }
}
