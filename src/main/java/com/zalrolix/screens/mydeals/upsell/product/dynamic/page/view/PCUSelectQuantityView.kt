/*
 * Shows a quantity row that opens a ValuePickerDialog seeded with the current count when tapped,
 * then passes the picked count and value to selectCallback. The view's tag holds the current
 * quantity: setPCUTagAndText writes it and the click reads it back, so that method should run
 * first to seed the dialog. lifecycleOwner must be set before the first tap, because the click
 * handler gets the fragment manager from it.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.alnoro.wrenda.commonlibrary.data.AppConfig
import com.zalrolix.resources.R
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig
import com.zalrolix.views.ValuePickerDialog

class PCUSelectQuantityView(context: Context) : LinearLayout(context) {

    companion object QuantityViewCompanion {
        val initialLayoutParam = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Only Fragment and AppCompatActivity owners open the dialog; with any other owner, a tap does
     * nothing.
     */
    lateinit var lifecycleOwner: LifecycleOwner
    private val quantityDialog = ValuePickerDialog()
    var selectCallback: ((count: Int, value: String) -> Unit)? = null


    init {
        inflate(context, R.layout.view_select_quantity, this)
        initView()
    }

    private fun initView() {
        bindQuantityClick()
    }

    fun setEnable(enable: Boolean) {
        findViewById<LinearLayout>(R.id.choose_quantity_layout).isEnabled = enable
        findViewById<TextView>(R.id.choose_quantity_text).isEnabled = enable
        findViewById<TextView>(R.id.choose_quantity).isEnabled = enable
    }

    private fun bindQuantityClick() {
        findViewById<LinearLayout>(R.id.choose_quantity_layout).setOnClickListener {
            quantityDialog.resultListener = ValuePickerDialog.ResultListener { count, value ->
                selectCallback?.invoke(count, value)
            }
            val bundle = Bundle()
            // A null tag, as before any setPCUTagAndText call, starts the picker at 1.
            val count = (tag?.toString()?.toInt() ?: 1)
            bundle.putInt("count", count)
            bundle.putString("type", "count")
            quantityDialog.arguments = bundle
            quantityDialog.dialogTitle = AppConfig.getApplication().getString(R.string.TXT_UPSELL_QUANTITY)
            if (lifecycleOwner is Fragment) {
                quantityDialog.show((lifecycleOwner as Fragment).parentFragmentManager, "SizeAndCountPickerDialog")
            } else if (lifecycleOwner is AppCompatActivity) {
                quantityDialog.show((lifecycleOwner as AppCompatActivity).supportFragmentManager, "SizeAndCountPickerDialog")
            }
        }
    }

    fun setPCUTagAndText(quantity: Int?, pcu: DynamicProductConfig.PcuConfig) {
        // Null or 0 displays as 1 with the singular name, yet the raw quantity goes into the tag,
        // so a 0 seeds the dialog with 0.
        val count =  if (quantity == null || quantity == 0) 1 else quantity
        val text = "$count ${if (count > 1) pcu.productNamePlural else pcu.productNameSingular}"
        findViewById<TextView>(R.id.choose_quantity).text = text
        tag = quantity
    }

}
