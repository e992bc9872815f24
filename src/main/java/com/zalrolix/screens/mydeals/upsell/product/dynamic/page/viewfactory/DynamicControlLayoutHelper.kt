/*
 * A singleton that keeps the one control factory currently shown, so refreshView can update it and
 * clear can tear it down. initDynamicControlLayout always clears the previous factory and empties
 * the container before building a new one, so calling it again replaces the row instead of adding
 * to it. The banner and bottom text helpers don't touch that state; they only fill or style the
 * views they are given.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory

import android.graphics.Paint
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.DynamicUiConfig
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicUpsellFragment
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicUpsellFragment2

/**
 * Builds the designer's control row, its "no thanks" text and its banner. The row holds color
 * buttons when the template's layouts come in more than one color, else the rotate, change-design
 * and add-text controls.
 */
object DynamicControlLayoutHelper {
    private var controlFactory: DynamicControlFactory? = null

    fun initDynamicControlLayout(fragment: DynamicUpsellFragment, uiCell: DynamicUiConfig, container: LinearLayout, extra: Any?) {
        clear()
        container.removeAllViews()
        val template = DynamicProductConfig.getInstance().getTemplate(fragment.templateId)
        // Colors are compared as a set. A template whose three layouts share one color counts as a
        // single color and gets the composite controls, and a missing template gives an empty set.
        val colors = template?.layouts?.map { it.color }?.toSet() ?: emptySet()
        val factory: DynamicControlFactory = if (colors.size > 1) ColorRoundButtonsViewFactory() else CompositeViewFactory()
        controlFactory = factory
        container.addView(factory.createView(fragment, uiCell, extra), factory.createLayoutParams(fragment))
    }

    fun refreshView(fragment: DynamicUpsellFragment) {
        controlFactory?.refresh(fragment)
    }

    fun clear() {
        // clearView runs on the old factory before it is forgotten, and after clear, refreshView
        // does nothing.
        controlFactory?.clearView()
        controlFactory = null
    }

    fun initBottomTextView(fragment: DynamicUpsellFragment2, uiCell: DynamicUiConfig, textView: TextView) {
        val style = uiCell.noThanksStyle
        // A missing or disabled style hides the text with INVISIBLE, so it keeps its space in the
        // layout.
        if (style == null || !style.enabled) {
            textView.visibility = View.INVISIBLE
            return
        }
        textView.visibility = View.VISIBLE
        textView.setTextColor(CommonUtils.colorWithHexString(style.color))
        textView.text = style.text
        // Setting flags replaces all paint flags, which is why anti-aliasing is switched back on
        // in the next line.
        textView.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        textView.paint.isAntiAlias = true
        textView.setOnClickListener(ClickListenerFactory.select(1, fragment))
    }

    fun initBannerLayout(fragment: DynamicUpsellFragment2, uiCell: DynamicUiConfig, product: MyDealsProductFactory.Product?, container: LinearLayout) {
        container.removeAllViews()
        // The banner is built only when the style exists and is enabled. A null result from either
        // path collapses the container with GONE.
        val banner = if (uiCell.bannerStyle != null && uiCell.bannerStyle.enabled) ViewSelector().select(fragment).createView(fragment, uiCell, product) else null
        if (banner == null) {
            container.visibility = View.GONE
            return
        }
        container.visibility = View.VISIBLE
        container.addView(banner, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }
}
