/*
 * RecyclerView base that holds one OnItemClickListener. Subclasses bind the cells and route taps
 * through performItemClick, which passes this view, the item view, the position and the id to the
 * listener.
 */
package com.zalrolix.fplib.workflow.selectphoto.common.GridView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the two-way list views: a scrolling view fed by an Adapter whose item taps go to an
 * OnItemClickListener.
 */
public abstract class TwoWayAdapterView<T extends Adapter> extends RecyclerView {

    public interface OnItemClickListener {
        void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
    }

    /**
     * Null until set. While it is null, performItemClick does nothing and returns false.
     */
    private OnItemClickListener mOnItemClickListener;

    public TwoWayAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public final OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    /**
     * Tells the listener, if any, that the item view at position was tapped.
     */
    public boolean performItemClick(View view, int position, long id) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(this, view, position, id);
            // True tells the caller that a listener received the tap, and false that nobody did.
            return true;
        }
        return false;
    }
}
