/*
 * Maps a type code to a click listener bound to a DynamicUpsellFragment2. Type 1 and every other
 * value both yield a CancelButtonListener.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory

import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicUpsellFragment2

object ClickListenerFactory {
    fun select(type: Int,
               dynamicFragment: DynamicUpsellFragment2
    ) : DynamicFragmentClickListener {
        return when (type) {
            1 -> CancelButtonListener(dynamicFragment)
            else -> CancelButtonListener(dynamicFragment)
        }
    }
}
