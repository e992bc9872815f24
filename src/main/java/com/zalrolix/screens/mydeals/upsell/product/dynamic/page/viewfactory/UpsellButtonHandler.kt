/*
 * GotoNext runs only when doAddOrder returns true, and is skipped when the fragment has no
 * activity.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory

import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicUpsellFragment

/**
 * The designer's purchase button when the product has no CTA url: the item goes to the order and
 * the flow moves on; nothing happens when the item cannot be added.
 */
object UpsellButtonHandler {
    fun onClick(fragment: DynamicUpsellFragment) {
        if (fragment.doAddOrder()) {
            fragment.activity?.GotoNext()
        }
    }
}
