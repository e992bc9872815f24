/*
 * A Scroller that ignores any requested duration and runs every scroll for the stored length: 1500
 * ms unless setmDuration changes it.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class DurationScroller extends Scroller {
    private int duration = 1500;

    public DurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration argument is discarded in favour of the stored field, so callers cannot
        // override it per scroll.
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }

    public void setmDuration(int time) {
        duration = time;
    }
}
