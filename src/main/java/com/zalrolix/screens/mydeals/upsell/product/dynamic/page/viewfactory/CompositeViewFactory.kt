/*
 * Combines the rotate, change-design and add-text controls in one horizontal row, each built by
 * its own child factory. createView builds all three child views once, and addChildViews then
 * decides which of them the row shows, based on the template and the item's current layout.
 * refresh repeats that choice and then lets each child update itself, so createView must run
 * before refresh, which reads the lateinit fields.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Template
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.DynamicUiConfig
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicUpsellFragment

class CompositeViewFactory : DynamicControlFactory {
    override fun clearView() = super.clearView()
    override fun createLayoutParams(context: DynamicUpsellFragment): LinearLayout.LayoutParams = super.createLayoutParams(context)

    /**
     * These are assigned in createView, so calling refresh first throws
     * UninitializedPropertyAccessException.
     */
    lateinit var linearLayout: LinearLayout
    lateinit var rotate: View
    lateinit var addText: View
    lateinit var sentiment: View
    /**
     * Each child factory keeps its own state, such as the picker dialog, for the lifetime of this
     * composite.
     */
    private var addTextFactory = AddTextViewFactory()
    private var rotateFactory = RotateTextViewFactory()
    private var sentimentFactory = ChangeDesignViewFactory()

    /**
     * A width of 0 lets the weights split the row. Rotate and design are never shown together, so
     * with add-text the split is 3:2, e.g. 240 and 160 pixels of a 400-pixel row.
     */
    private val rotateParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT).apply { weight = 3f }
    private val sentimentParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT).apply { weight = 3f }
    private val addTextParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT).apply { weight = 2f }

    override fun createView(context: DynamicUpsellFragment, uiCell: DynamicUiConfig, extra: Any?): View {
        // All three views are built even if hidden, so later refreshes can add them to the row
        // without recreating them.
        addText = addTextFactory.createView(context, uiCell, extra)
        rotate = rotateFactory.createView(context, uiCell, extra)
        sentiment = sentimentFactory.createView(context, uiCell, extra)

        linearLayout = LinearLayout(context.requireActivity()).apply {
            gravity = Gravity.CENTER
            orientation = LinearLayout.HORIZONTAL
        }

        // This must follow the assignment of linearLayout, which addChildViews clears and fills.
        addChildViews(context)

        return linearLayout
    }

    // Shows the rotate control when the template has several layouts, otherwise the sentiment
    // control when the layout has several backgrounds, plus the add-text control for caption slots.
    private fun addChildViews(context: DynamicUpsellFragment) {
        val dynamicItem = DynamicItemManager.getInstance().getDynamicItemByTemplateId(context.templateId)
        val template: Template = DynamicProductConfig.getInstance().getTemplate(context.templateId)
        val layout = DynamicProductConfig.getInstance().getLayout(dynamicItem.templateId, dynamicItem.layoutId)

        // Clearing first keeps repeated refreshes from adding a child twice, because adding a view
        // that already has a parent throws IllegalStateException.
        linearLayout.removeAllViews()

        // Rotation takes priority: a template with 2 or more layouts shows rotate and never the
        // design control, however many backgrounds the layout has.
        if (template.layouts != null && template.layouts.size > 1) {
            linearLayout.addView(rotate, rotateParams)
        }
        else if (layout.backgrounds?.let { it.size > 1 } ?: false) {
            linearLayout.addView(sentiment, sentimentParams)
        }

        // Null or empty caption slots leave the add-text control out.
        layout.captionSlots?.let { slots ->
            if (!slots.isEmpty()) {
                linearLayout.addView(addText, addTextParams)
            }
        }
    }

    /**
     * The children are chosen again before each child refreshes, because a layout switch can
     * change which controls apply.
     */
    override fun refresh(context: DynamicUpsellFragment) {
        addChildViews(context)

        rotateFactory.refresh(context)
        sentimentFactory.refresh(context)
        addTextFactory.refresh(context)
    }
}
