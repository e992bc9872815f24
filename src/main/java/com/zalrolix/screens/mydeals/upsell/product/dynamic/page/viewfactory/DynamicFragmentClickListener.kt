/*
 * Base for click handlers that need the DynamicUpsellFragment2 they act on, given at construction.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory

import android.view.View
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicUpsellFragment2

abstract class DynamicFragmentClickListener (
        val dynamicFragment: DynamicUpsellFragment2
) : View.OnClickListener
