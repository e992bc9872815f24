/*
 * Contract for the controls DynamicControlLayoutHelper places in the row. createView runs once per
 * row build, while refresh and clearView do nothing unless overridden. The default layout params
 * fill the row's width with wrap-content height.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory

import android.view.View
import android.widget.LinearLayout
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.DynamicUiConfig
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicUpsellFragment

/**
 * One control of the designer's control row: built once by createView, brought up to date with
 * the current item by refresh.
 */
interface DynamicControlFactory {
    fun createView(context: DynamicUpsellFragment, uiCell: DynamicUiConfig, extra: Any?): View

    fun refresh(context: DynamicUpsellFragment) {
    }

    fun clearView() {
    }

    fun createLayoutParams(context: DynamicUpsellFragment): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }
}
