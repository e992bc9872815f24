/*
 * Sets every passed view to GONE or VISIBLE in one call; passing no views does nothing.
 */
package com.zalrolix.devicedata

import android.view.View

fun makeViewsGone(vararg view: View) {
    view.forEach {
        it.visibility = View.GONE
    }
}

fun makeViewsVisible(vararg view: View) {
    view.forEach {
        it.visibility = View.VISIBLE
    }
}
