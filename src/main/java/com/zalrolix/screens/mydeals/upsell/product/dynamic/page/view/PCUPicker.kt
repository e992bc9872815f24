/*
 * Declares a LinearLayout picker that keeps a last picked index and selects a child by simulating
 * a click on it.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.widget.LinearLayout

class PCUPicker protected constructor() : LinearLayout(null) {

    /**
     * Index of last picked position
     */
    var lastPickedPosition: Int = 0

    var pickChangedListener: OnPickChangedListener? = null

    fun setChecked(index: Int) {
        getChildAt(index).performClick()
    }
}
