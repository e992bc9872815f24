/*
 * A GridLayoutManager that passes every constructor straight to the superclass and differs only in
 * how it handles focus.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CusGridLayoutManager extends GridLayoutManager{

    public CusGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CusGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public CusGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    /**
     * Returning true tells RecyclerView the focus request was handled, so it skips its default
     * scroll that brings the newly focused child into view.
     */
    @Override
    public boolean onRequestChildFocus(RecyclerView parent, RecyclerView.State state, View child, View focused) {
        return true;
    }
}
