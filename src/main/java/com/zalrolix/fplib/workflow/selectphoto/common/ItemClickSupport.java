/*
 * Routes taps and long taps on a RecyclerView's item views to two listeners, reporting the adapter
 * position of the tapped holder. One instance is kept as a tag on the RecyclerView. addTo reuses
 * that instance or creates it, and removeFrom unhooks it and clears the tag. Handlers are put on
 * each child view when it attaches to the window, and only for the listeners already set at that
 * moment.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.fplib.R;

/**
 * Attaches item click and long-click listeners to the children of a RecyclerView. The instance is
 * kept as a tag on the RecyclerView, so addTo returns the same object on later calls.
 */
public class ItemClickSupport {
    private final RecyclerView mRecyclerView;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener is checked again on every tap, so clearing it later stops taps even on
            // children that still hold this handler.
            if (mOnItemClickListener != null) {
                RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(v);
                // The position is read at tap time. It can be NO_POSITION (-1) when the holder is
                // being removed or the data changed before a layout, and it is passed on as is, so
                // listeners must handle -1.
                mOnItemClickListener.onItemClicked(mRecyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    private final View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (mOnItemLongClickListener != null) {
                RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(v);
                // The listener's return value becomes the long-click result. False tells the view
                // that the long press was not consumed.
                return mOnItemLongClickListener.onItemLongClicked(mRecyclerView, holder.getAdapterPosition(), v);
            }
            return false;
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener mAttachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Checked when the child attaches. A listener set after a child is already attached
            // reaches that child only once it is detached and attached again, so set listeners
            // right after addTo.
            if (mOnItemClickListener != null) {
                // setOnClickListener replaces any click listener the adapter put on the item's
                // root view.
                view.setOnClickListener(mOnClickListener);
            }
            if (mOnItemLongClickListener != null) {
                view.setOnLongClickListener(mOnLongClickListener);
            }
        }

        // Nothing is undone on detach. The handlers stay on the view and check the listeners on
        // each event.
        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    };

    /**
     * Private, so instances come only from addTo, which keeps one per RecyclerView.
     */
    private ItemClickSupport(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        // The tag lets addTo find this instance again, and it stays referenced from the view for
        // as long as the tag is set.
        mRecyclerView.setTag(R.id.item_click_support_fplib, this);
        mRecyclerView.addOnChildAttachStateChangeListener(mAttachListener);
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        // Example: a second addTo on the same view finds the tag and returns the first instance.
        // Its listeners are kept and no second attach listener is added.
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support_fplib);
        if (support == null) {
            support = new ItemClickSupport(view);
        }
        return support;
    }

    /**
     * Returns the instance that was unhooked, or null when none was attached.
     */
    public static ItemClickSupport removeFrom(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support_fplib);
        if (support != null) {
            // After detaching, new children no longer get handlers. Children that are already
            // attached keep theirs and, while the listeners stay set, still report taps.
            support.detach(view);
        }
        return support;
    }

    /**
     * Returns this so both setters can be chained after addTo.
     */
    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
        return this;
    }

    private void detach(RecyclerView view) {
        view.removeOnChildAttachStateChangeListener(mAttachListener);
        view.setTag(R.id.item_click_support_fplib, null);
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }
}
