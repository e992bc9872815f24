/*
 * Builds the bold, centred "add text" button shown on the dynamic upsell page. createView styles
 * the button, wires its click handler and then calls refresh. refresh reads the fragment's
 * DynamicItem from DynamicItemManager. It uses the item to set the label to edit or add, and to
 * hide the button when the item's layout has no caption slots. A click opens the activity's text
 * editor for the item's default caption slot.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory

import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrolix.resources.R
import com.alnoro.wrenda.commonlibrary.tools.image.ColorUtils
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicUpsellFragment
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Layout2
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.DynamicUiConfig

class AddTextViewFactory : DynamicControlFactory {

    /**
     * Set only by createView. refresh reads it, so refresh must not run before createView or the
     * lateinit access throws.
     */
    private lateinit var addText: TextView

    override fun clearView() {
        super.clearView()
    }

    override fun createLayoutParams(context: DynamicUpsellFragment): LinearLayout.LayoutParams {
        return super.createLayoutParams(context)
    }

    override fun createView(context: DynamicUpsellFragment, uiCell: com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.DynamicUiConfig, data: Any?): View {

        addText = TextView(context.requireActivity()).apply {
            typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            gravity = Gravity.CENTER
            textSize = 18f
            val style: DynamicUiConfig.UiStyle?  = uiCell.styles["add_text_button"]

            // The color comes from the "add_text_button" style when that style exists and its
            // color is non-empty. Otherwise colorPrimary is used.
            val color: Int  = if (null != style && !style.color.isNullOrEmpty()) {
                ColorUtils.colorWithHexString(style.color)
            } else {
                context.requireActivity().resources.getColor(R.color.colorPrimary)
            }

            // The text colors combine the chosen color with the gray button resource through
            // createColorStateList.
            setTextColor(com.zalrolix.devicedata.createColorStateList(color, context.requireActivity().resources.getColor(R.color.btn_default_holo_gray_color)))
            setOnClickListener(AddTextClickListener(context))
        }
        // Called here so that a new button starts with the correct label and visibility.
        refresh(context)
        return addText
    }

    override fun refresh(context: DynamicUpsellFragment) {
        super.refresh(context)
        val dynamicItem = DynamicItemManager.getInstance().getDynamicItemByTemplateId(context.templateId)
        // Clickable and enabled are set again on every refresh, not only at creation.
        addText.isClickable = true
        addText.isEnabled = true
        // The edit label is chosen when any caption would show text; otherwise the add label is
        // chosen.
        if (hasText(dynamicItem)) {
            addText.text = addText.context.getString(R.string.TXT_MASK_EDIT_TEXT)
        } else {
            addText.text = addText.context.getString(R.string.TXT_HC_ADD_TEXT)
        }
        // GONE removes the button from layout entirely when the current layout has no caption
        // slots, whether the slot list is null or empty.
        if (hasCaptionSlots(dynamicItem)) {
            addText.visibility = View.VISIBLE
        } else {
            addText.visibility = View.GONE
        }
    }


    private fun hasCaptionSlots(dynamicItem: DynamicItem): Boolean {
        val layout: Layout2 = DynamicProductConfig.
                getInstance ().
                getLayout (dynamicItem.templateId, dynamicItem.layoutId)
        return !(layout.captionSlots == null || layout.captionSlots.isEmpty ())
    }

    /**
     * Returns true at the first caption that would show text. A locally edited caption counts only
     * if its own content is non-empty; an edited caption with empty content does not fall back to
     * the slot default. A caption that is not edited counts when its layout slot exists and has
     * non-empty default text. For example, captions [edited with "", unedited slot with default
     * "Hi"] give true from the second caption, while [edited with ""] alone gives false.
     */
    fun hasText(item: DynamicItem): Boolean {
        val config = DynamicProductConfig.getInstance()
        val layout = config.getLayout(item.templateId, item.layoutId)
        val iterator = item.dynamicCaptions.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            if (next.isLocalEdited) {
                if (!TextUtils.isEmpty(next.content)) {
                    return true
                }
            } else {
                val captionSlot = layout.getCaptionSlot(next.slotName)
                if (null != captionSlot && !TextUtils.isEmpty(captionSlot.defaultText)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Reads the DynamicItem at click time, so it always uses the fragment's current item.
     */
    private class AddTextClickListener(private val fragment: DynamicUpsellFragment) : View.OnClickListener {

        override fun onClick(v: View) {
            val item: DynamicItem = DynamicItemManager.getInstance().getDynamicItemByTemplateId(fragment.templateId)
            (fragment.activity as MDUpsellTemplateActivity).jumpToTextEdit(fragment.templateId , 0, item.defaultCaption.slotName)
        }
    }
}
