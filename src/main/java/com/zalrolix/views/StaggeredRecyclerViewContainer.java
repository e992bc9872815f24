/*
 * Vertical, horizontally centered LinearLayout holding one RecyclerView that it creates itself.
 * setColumns and setAdapter reach that list through getChildAt(0), so it must stay the first
 * child. setColumns must run before items can lay out, since it installs the grid layout manager.
 */
package com.zalrolix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;

public class StaggeredRecyclerViewContainer extends LinearLayout {

    public StaggeredRecyclerViewContainer(Context context) {
        super(context);
        initLayout();
    }

    public StaggeredRecyclerViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public StaggeredRecyclerViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    private void initLayout() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        RecyclerView recyclerView = new RecyclerView(getContext());
        addView(recyclerView);
    }

    public void setColumns(int columns) {
        // Zero or negative counts are ignored and leave the current width and layout manager in
        // place.
        if (columns < 1) {
            return;
        }

        RecyclerView recyclerView = (RecyclerView) getChildAt(0);

        LayoutParams recyclerViewParams;
        // Two columns get 80% of the screen width, for example 864 px on a 1080 px screen,
        // centered by the parent's gravity. This path requires the context to be a
        // FragmentActivity, or the cast throws.
        if (columns == 2) {
            recyclerViewParams = new LayoutParams((int) (CommonUtils.getScreenWidth((FragmentActivity) getContext()) * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            recyclerViewParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        recyclerView.setLayoutParams(recyclerViewParams);

        // A new manager is made on each call. With vertical scrolling disabled and wrap_content
        // height, the list lays out its items without scrolling itself.
        StaggeredGridLayoutManager mStaggeredManager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        recyclerView.setLayoutManager(mStaggeredManager);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        RecyclerView recyclerView = (RecyclerView) getChildAt(0);
        recyclerView.setAdapter(adapter);
    }
}
