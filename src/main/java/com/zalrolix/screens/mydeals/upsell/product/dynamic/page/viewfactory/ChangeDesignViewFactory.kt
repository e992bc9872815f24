/*
 * Builds the tappable "change design" label and, on each tap, fills a bottom-sheet picker with the
 * backgrounds of the item's current layout. Choosing an entry previews its foreground on the
 * fragment's pcuView, and applying it also stores its backgroundId on the dynamic item. Cancelling
 * restores the foreground of the stored background and rebuilds the list so the marked entry
 * matches it again. One picker dialog is created per factory instance and reused by every view it
 * creates.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory

import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrolix.devicedata.DebouncedClickListener
import com.zalrolix.resources.AppResources
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.DynamicUiConfig
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicUpsellFragment
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.BottomSheetTextPickerContent
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.BottomSheetTextPickerDialog
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.TextItem

class ChangeDesignViewFactory : DynamicControlFactory {
    /**
     * These three members pass straight through to the default implementations in
     * DynamicControlFactory, so this factory adds only view creation.
     */
    override fun clearView() = super.clearView()
    override fun createLayoutParams(context: DynamicUpsellFragment): LinearLayout.LayoutParams = super.createLayoutParams(context)
    override fun refresh(context: DynamicUpsellFragment) = super.refresh(context)

    /**
     * Shared by every label this instance creates, so at most one picker exists per factory.
     */
    lateinit var dialog: BottomSheetTextPickerDialog

    override fun createView(context: DynamicUpsellFragment, uiCell: DynamicUiConfig, extra: Any?): View {
        // The guard keeps repeated createView calls from building a new dialog each time.
        if (!::dialog.isInitialized) {
            dialog = BottomSheetTextPickerDialog(context.requireActivity())
        }

        val textView = TextView(context.requireActivity()).apply {
            typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            textSize = 18f
            gravity = Gravity.CENTER

            text = context.requireActivity().resources.getString(AppResources.DialogTextId.TXT_CHANGE_DESIGN)
            setTextColor(context.requireActivity().resources.getColor(AppResources.ColorRes.colorPrimary))
        }
        textView.setOnClickListener(object : DebouncedClickListener() {
            override fun onNoDoubleClick(v: View) {
                // A tap while the sheet is open is ignored, so its list and callbacks are not
                // replaced during a selection.
                if (dialog.isShowing) {
                    return
                }

                val data: MutableList<TextItem> = ArrayList()

                // The item and layout are looked up on every tap, so the list reflects the layout
                // and background stored at that moment.
                val dynamicItem = DynamicItemManager.getInstance().getDynamicItemByTemplateId(context.templateId)
                val layout = DynamicProductConfig.getInstance().getLayout(dynamicItem.templateId, dynamicItem.layoutId)
                for (item in layout.backgrounds) {
                    // Only the background whose id equals the stored backgroundId is marked, and
                    // TextUtils.equals also counts two nulls as equal. The foreground string goes
                    // into extraData for the callbacks below.
                    data.add(TextItem(item.title, item.backgroundId, TextUtils.equals(item.backgroundId, dynamicItem.backgroundId), item.foreground))
                }

                dialog.setData(data)

                // Preview only: this redraws the foreground but leaves the stored backgroundId
                // unchanged.
                val onSelected: (index: Int, item: TextItem) -> Unit = {i, item -> context.pcuView.refreshForeground(item.extraData as String)}
                // Applying writes the chosen id into the stored item before redrawing, so a later
                // tap or cancel marks this background.
                val onSelectedAndApply: (index: Int, item: TextItem) -> Unit = {i, item ->
                    DynamicItemManager.getInstance().getDynamicItemByTemplateId(context.templateId).apply { backgroundId = item.id }
                    context.pcuView.refreshForeground(item.extraData as String)
                } //select & apply
                // Restores the foreground of the saved background and rebuilds the picker data.
                val onCanceled = {
                    layout.getBackground(dynamicItem.backgroundId)?.let { context.pcuView.refreshForeground(it.foreground) }

                    data.clear()
                    for (item in layout.backgrounds) {
                        data.add(TextItem(item.title, item.backgroundId, TextUtils.equals(item.backgroundId, dynamicItem.backgroundId), item.foreground))
                    }

                    dialog.setData(data)
                }

                // Callbacks are set again on every open because they close over this tap's list
                // and layout.
                dialog.setSelectListener(BottomSheetTextPickerContent.SelectCallbacks(onSelected, onSelectedAndApply, onCanceled))
                dialog.show()
            }
        })

        return textView
    }
}
