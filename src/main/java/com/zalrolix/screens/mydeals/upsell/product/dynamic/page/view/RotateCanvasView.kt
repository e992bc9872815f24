/*
 * Inflates view_rotate_canvas into itself during construction and adds no behavior of its own
 * beyond that layout.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.zalrolix.resources.R

/**
 * Specific UI component for rotating an canvas
 *
 */
class RotateCanvasView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        inflate(context, R.layout.view_rotate_canvas, this)
    }

}
