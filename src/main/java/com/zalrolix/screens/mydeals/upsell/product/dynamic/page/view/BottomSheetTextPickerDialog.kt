/*
 * Hosts BottomSheetTextPickerContent in a white dialog pinned to the bottom of the screen, at full
 * screen width and 1/3.2 of screen height. setData passes straight through. setSelectListener
 * wraps the caller's callbacks so that confirming or cancelling dismisses the dialog before
 * passing the result on, while row taps only forward.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import androidx.fragment.app.FragmentActivity
import com.zalrolix.fplib.tools.CommonUtils

class BottomSheetTextPickerDialog(private val activity: Activity) : Dialog(activity) {

    private val pickerContent = BottomSheetTextPickerContent(activity)

    /**
     * For example, a 1920 px tall screen gives 600 px.
     */
    private val contentHeight = (CommonUtils.getScreenHeight(activity) / 3.2f).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.setGravity(Gravity.BOTTOM)
        setContentView(pickerContent)
        window?.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        window?.setLayout(com.alnoro.wrenda.commonlibrary.tools.CommonUtils.getScreenWidth(activity as FragmentActivity), contentHeight)
    }

    override fun show() {
        super.show()
        // There is no dimming behind the sheet, and outside touches don't close it.
        window?.setDimAmount(0f)
        setCanceledOnTouchOutside(false)
    }

    fun setData(datas: MutableList<TextItem>) {
        pickerContent.setData(datas)
    }

    fun setSelectListener(callbacks: BottomSheetTextPickerContent.SelectCallbacks?) {
        pickerContent.selectListener = BottomSheetTextPickerContent.SelectCallbacks(onSelect = { position, data ->
            callbacks?.onSelect?.invoke(position, data)
        }, doSelected = { position, data ->
            dismiss()
            callbacks?.doSelected?.invoke(position, data)
        }, doCancel = {
            dismiss()
            callbacks?.doCancel?.invoke()
        })
    }
}
