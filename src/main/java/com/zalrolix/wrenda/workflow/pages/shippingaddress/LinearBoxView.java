/*
 * Lays views out as a vertical stack of horizontal rows, with each addRow call building one row.
 */
package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.List;

/**
 * Vertical box of rows: each addRow call appends one horizontal row whose views share its width
 * equally.
 */
public class LinearBoxView extends LinearLayout {

    public LinearBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Vertical orientation puts each added row below the previous one.
        setOrientation(VERTICAL);
    }

    public void addRow(View[] views) {
        addRow(Arrays.asList(views));
    }

    public void addRow(List<View> views) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        for (View view : views) {
            // Width 0 with weight 1 splits the row's width equally, so three views get a third
            // each.
            row.addView(view, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
