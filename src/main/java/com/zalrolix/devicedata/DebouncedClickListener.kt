/*
 * Filters clicks so that only those spaced more than interval milliseconds apart reach
 * onNoDoubleClick.
 */
package com.zalrolix.devicedata

import android.view.View
import java.util.Calendar

abstract class DebouncedClickListener(private val interval: Int = 2000) : View.OnClickListener {
    private var lastClickTime: Long = 0

    override fun onClick(v: View) {
        val currentTime = Calendar.getInstance().timeInMillis
        // With the default 2000, a click at t followed by one at t+1500 ms drops the second;
        // rejected clicks don't move the timer.
        if (currentTime - lastClickTime > interval) {
            lastClickTime = currentTime
            onNoDoubleClick(v)
        }
    }

    protected abstract fun onNoDoubleClick(v: View)
}
