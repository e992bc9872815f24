/*
 * Declares a custom view group that carries a settable integer space and overrides the layout pass
 * with an empty body.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

class AutoSpaceLayout(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {
    var space: Int = 0

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

    }
}
