/*
 * Chooses the view creator for a DynamicUpsellFragment2 and returns a new BannerViewFactory
 * whatever the fragment.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory

import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicUpsellFragment2

class ViewSelector {
    fun select (
            context: DynamicUpsellFragment2
    ) : DynamicViewCreator {
        return BannerViewFactory()
    }

}
