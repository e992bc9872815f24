/*
 * Small view helpers: mapping an adapter position to its visible child, picking a scale factor
 * from two sizes, and moving a touch event into a child's coordinates.
 */
package com.alnoro.wrenda.commonlibrary.tools.helper;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import java.math.BigDecimal;

public class ViewHelper {
    public static View getChildAtPosition(AdapterView adapterView, int position) {
        // Adapter positions are absolute, but children exist only for visible rows. Position 12
        // with first visible position 10 maps to child index 2, and off-screen positions return
        // null.
        final int index = position - adapterView.getFirstVisiblePosition();
        if (index < 0 || index >= adapterView.getChildCount())
            return null;
        return adapterView.getChildAt(index);
    }

    public static float getScaleForFitCenter(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        // Any zero dimension returns 1, so the ratios below never divide by zero.
        if (srcWidth == 0 || srcHeight == 0 || dstWidth == 0 || dstHeight == 0)
            return 1.0f;

        final BigDecimal srcBlockh = new BigDecimal(1.0f * srcHeight / srcWidth);
        final BigDecimal dstBlockh = new BigDecimal(1.0f * dstHeight / dstWidth);
        // 源小，那结果方块需要放大，放大倍数为 srcWidth * 1.0f / dstWidth。
        if (srcBlockh.compareTo(dstBlockh) > 0) {
            // Source is taller than destination relative to width, so width decides. For example,
            // a 200x400 source and a 100x100 destination give height ratios 2 > 1, and the method
            // returns 200/100 = 2.
            return srcWidth * 1.0f / dstWidth;
        }
        return srcHeight * 1.0f / dstHeight;
    }

    public static MotionEvent transformEventForChildren(MotionEvent ev, View parent, View child) {
        // The event is copied so the caller's event stays untouched. The caller owns the copy and
        // should recycle it.
        final MotionEvent event = MotionEvent.obtain(ev);
        // Adding the parent's scroll and subtracting the child's left/top turns parent coordinates
        // into the child's own coordinate space.
        event.offsetLocation(parent.getScrollX() - child.getLeft(), parent.getScrollY() - child.getTop());
        return event;
    }
}
