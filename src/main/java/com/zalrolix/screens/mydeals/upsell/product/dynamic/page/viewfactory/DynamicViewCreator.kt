/*
 * Common contract for the page's views. Callers such as initBannerLayout treat a null return as
 * nothing to add and hide the container.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory

import android.view.View
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.DynamicUiConfig
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicUpsellFragment2

/**
 * Makes one view of the designer page; null when there is nothing to show.
 */
interface DynamicViewCreator {
    fun createView(fragment: DynamicUpsellFragment2, uiCell: DynamicUiConfig, product: MyDealsProductFactory.Product?): View?
}
