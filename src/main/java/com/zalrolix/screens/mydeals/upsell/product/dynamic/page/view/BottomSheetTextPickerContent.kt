/*
 * Shows a list of TextItem rows in a bottom-sheet layout with cancel and select buttons, and
 * reports choices through SelectCallbacks. The adapter is built in init before the click
 * listeners, because initClickListeners attaches to it; setData then swaps its list. Tapping a row
 * records selectPosition and fires onSelect at once; the select button later fires doSelected with
 * that row, or doCancel if none was picked.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrolix.resources.R

class BottomSheetTextPickerContent(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    var selectPosition: Int? = null
    var selectListener: SelectCallbacks? = null
    lateinit var adapter: TextSheetAdapter

    constructor(context: Context) : this(context, null)

    init {
        inflate(context, R.layout.view_bottom_sheet_text_picker, this)

        // Must run before initClickListeners, which sets a listener on the adapter created here.
        initRecyclerView()
        initClickListeners()
    }

    /**
     * Replaces the whole list and redraws every row; selectPosition is cleared.
     */
    fun setData(datas: MutableList<TextItem>) {
        selectPosition = null
        adapter.datas = datas
        adapter.notifyDataSetChanged()
    }

    private fun initRecyclerView() {
        adapter = TextSheetAdapter(context, null)

        val layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.rv).apply {
            this.adapter = this@BottomSheetTextPickerContent.adapter
            this.layoutManager = layoutManager
        }
    }

    private fun initClickListeners() {
        adapter.onItemSelectChangeListener = (object : TextSheetAdapter.OnItemSelectChangeListener {
            override fun oItemSelected(position: Int, item: TextItem) {
                selectPosition = position
                selectListener?.let {
                    // Reads the row back from adapter.datas by index, so the list must still hold
                    // that position.
                    it.onSelect?.invoke(selectPosition!!, adapter.datas!![selectPosition!!]!!)
                }
            }
        })

        findViewById<TextView>(R.id.bt_cancel).setOnClickListener {
            selectListener?.doCancel?.invoke()
        }

        findViewById<TextView>(R.id.bt_select).setOnClickListener {
            // Nothing picked since the last setData counts as a cancel, not a selection.
            if (selectPosition == null) {
                selectListener?.doCancel?.invoke()
            } else {
                selectListener?.doSelected?.invoke(selectPosition!!, adapter.datas!![selectPosition!!]!!)
            }
        }
    }

    class SelectCallbacks(
        val onSelect: ((Int, TextItem) -> Unit)? = null,
        val doSelected: ((Int, TextItem) -> Unit)? = null,
        val doCancel: (() -> Unit)? = null
    )
}
