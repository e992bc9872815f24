/*
 * Builds the row of round color buttons that switch the dynamic item between the layouts of its
 * template. createParamData collects one color per template layout and marks the current layout's
 * color as selected. It also supplies a click handler. The handler moves the selection, points the
 * item at the layout for the tapped color, and asks the fragment to redraw its product view.
 * refresh rebuilds this configuration for the existing view, so it must run after createView.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Layout2
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicUpsellFragment
import com.zalrolix.screens.mydeals.upsell.product.mask.view.WDCircleColorButton

class ColorRoundButtonsViewFactory : DynamicControlFactory {

    lateinit var colorRoundButtonsView: ColorRoundButtonsView

    override fun clearView() {
        super.clearView()
    }

    override fun createLayoutParams(context: DynamicUpsellFragment): LinearLayout.LayoutParams {
        return super.createLayoutParams(context)
    }

    override fun createView(context: DynamicUpsellFragment, uiCell: com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.DynamicUiConfig, data: Any?): View {
        // A null activity throws here, so createView needs the fragment to be attached.
        val activity: MDUpsellTemplateActivity = context.activity!!
        colorRoundButtonsView = ColorRoundButtonsView(activity)
        colorRoundButtonsView.init(activity, createParamData(context))
        return colorRoundButtonsView
    }

    override fun refresh(context: DynamicUpsellFragment) {
        super.refresh(context)
        colorRoundButtonsView.refresh(createParamData(context))
    }

    private fun createParamData(fragment: DynamicUpsellFragment): ColorRoundButtonsView.ColorButtonsConfig {
        val item = DynamicItemManager.getInstance().getDynamicItemByTemplateId(fragment.templateId)
        val template = DynamicProductConfig.getInstance().getTemplate(fragment.templateId)
        val layout = DynamicProductConfig.getInstance().getLayout(item.templateId, item.layoutId)
        val config = ColorRoundButtonsView.ColorButtonsConfig()
        // The layout and color maps are keyed by color. A repeated color keeps its first position
        // in the order but maps to the last layout that uses it. The LinkedHashMap keeps the
        // template's layout order for the buttons.
        val layoutIds: MutableMap<String, String> = HashMap()
        val colors: LinkedHashMap<String, String> = LinkedHashMap()
        for (tl: Layout2 in template.layouts) {
            colors[tl.color] = ""
            layoutIds[tl.color] = tl.layoutId
        }
        config.colors = colors
        config.selectedColor = layout.color
        // The handler marks the tapped button as selected. Every other button is unselected, and
        // the second child of that button's parent, if any, is hidden.
        config.clickListener= View.OnClickListener { v ->
            val wcb = v as WDCircleColorButton
            wcb.isSelected = true
            for (colorButton: WDCircleColorButton in colorRoundButtonsView.colorButtons) {
                if (v !== colorButton) {
                    colorButton.isSelected = false
                    if (colorButton.parent != null) {
                        val parent = colorButton.parent as ViewGroup
                        if (parent.getChildAt(1) != null) {
                            val child0 = parent.getChildAt(1)
                            child0.visibility = View.INVISIBLE
                        }
                    }
                }
            }
            // The button tag is used as the color key; a tag missing from the map sets layoutId to
            // null.
            item.layoutId = layoutIds[wcb.tag]
            // layout is the one captured when this config was built. backgroundId is set to the
            // tag only when that layout has no backgrounds list or an empty one.
            if (layout.backgrounds != null) {
                if (layout.backgrounds.isEmpty()) {
                    item.backgroundId = wcb.tag as String
                }
            } else {
                item.backgroundId = wcb.tag as String
            }
            // Redraws the product with the new layout and background.
            fragment.refreshPCUView()
        }
        return config
    }
}
