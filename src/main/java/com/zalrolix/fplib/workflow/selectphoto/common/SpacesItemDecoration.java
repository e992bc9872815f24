/*
 * Spaces RecyclerView cells by giving each cell a left and top inset of the same pixel amount, so
 * neighbouring cells end up one space apart. The right and bottom offsets are left as passed in.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        outRect.left = space;
        outRect.top = space;

    }

}
