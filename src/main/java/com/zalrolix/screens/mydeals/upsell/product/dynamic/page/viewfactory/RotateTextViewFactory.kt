/*
 * Builds the bold "rotate canvas" label that, when tapped, moves the dynamic item to another
 * layout of its template and asks the fragment to redraw. refresh sets the label's colour and
 * clickability from whether the item has a photo, and it reads the view assigned in createView, so
 * createView must run first.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory

import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrolix.resources.AppResources
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.DynamicUiConfig
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicUpsellFragment

class RotateTextViewFactory : DynamicControlFactory {
    override fun clearView() = super.clearView()
    override fun createLayoutParams(context: DynamicUpsellFragment): LinearLayout.LayoutParams = super.createLayoutParams(context)

    /**
     * This is assigned in createView, and refresh before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var rotateTextView: TextView

    override fun createView(context: DynamicUpsellFragment, uiCell: DynamicUiConfig, extra: Any?): View {
        rotateTextView = TextView(context.requireActivity()).apply {
            text = context.requireActivity().resources.getString(AppResources.DialogTextId.TXT_ROTATE_CANVAS)

            gravity = Gravity.CENTER
            typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            textSize = 18f

            // Setting a listener also makes the view clickable, so the label accepts taps until
            // the first refresh turns that off.
            setOnClickListener(RotateClickListener(context))
        }

        return rotateTextView
    }

    override fun refresh(context: DynamicUpsellFragment) {
        val dynamicItem = DynamicItemManager.getInstance().getDynamicItemByTemplateId(context.templateId)
        // With no photo added, the label turns gray and stops accepting taps.
        if (dynamicItem.hasPhotoAdded()) {
            rotateTextView.setTextColor(context.requireActivity().resources.getColor(AppResources.ColorRes.colorPrimary))
            rotateTextView.isClickable = true
        }
        else {
            rotateTextView.setTextColor(context.requireActivity().resources.getColor(AppResources.ColorRes.clrGray))
            rotateTextView.isClickable = false
        }
    }

    // Switches the item to the first layout of the template that differs from the current one.
    private class RotateClickListener constructor(private val context: DynamicUpsellFragment) : View.OnClickListener {
        override fun onClick(view: View) {
            val dynamicItem = DynamicItemManager.getInstance().getDynamicItemByTemplateId(context.templateId)

            val template = DynamicProductConfig.getInstance().getTemplate(context.templateId)
            val layout = DynamicProductConfig.getInstance().getLayout(dynamicItem.templateId, dynamicItem.layoutId)

            // The first layout in template order that differs from the current one is chosen. With
            // layouts A, B and C, tapping switches A to B and B to A.
            for (item in template.layouts) {
                if (TextUtils.equals(item.layoutId, layout.layoutId)) {
                    continue
                }
                
                dynamicItem.layoutId = item.layoutId
                // If the new layout has no default background, the previous backgroundId is kept.
                item.defaultBackground?.let { dynamicItem.backgroundId = it.backgroundId }
                break
            }

            // This runs even when the loop finds no other layout, so a single-layout template just
            // redraws.
            context.refreshPCUView()
        }
    }
}
