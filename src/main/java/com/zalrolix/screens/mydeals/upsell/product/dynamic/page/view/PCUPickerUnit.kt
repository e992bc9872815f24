package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.graphics.Bitmap
import android.widget.ImageView

/**
 * Passes a null context to ImageView.
 */
class PCUPickerUnit protected constructor() : ImageView(null) {
    /**
     * thumbnail image for this picker unit
     */
    var thumbNails: Bitmap? = null
    /**
     * Only holds a flag; nothing here redraws the view when it changes.
     */
    var checked: Boolean = false
}
