/*
 * Shows a list of TextItem labels as a single-choice list in a RecyclerView. Each row is inflated
 * from adapter_sheet_text and painted by TextViewHolder.bindData, with a tinted background when
 * selected and white otherwise. A row click moves the selection flag in the shared datas list,
 * redraws every row, and then reports the new choice to the optional OnItemSelectChangeListener.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrolix.resources.R

class TextSheetAdapter(private val context: Context, var datas: List<TextItem>?) : RecyclerView.Adapter<TextSheetAdapter.TextViewHolder>() {

    var onItemSelectChangeListener: OnItemSelectChangeListener? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextViewHolder {
        val root = LayoutInflater.from(context).inflate(R.layout.adapter_sheet_text

                , parent, false)
        return TextViewHolder(root)
    }


    override fun getItemCount(): Int {
        // A null list counts as zero rows, so no row is bound.
        return datas?.size ?: 0
    }

    override fun onBindViewHolder(holder: TextViewHolder, position: Int) {
        holder.bindData(datas!![position])
        holder.itemView.setOnClickListener { v ->
            val data = datas!![position]
            if (data.selected) {
                // Clicking the row that is already selected changes nothing and sends no callback.
                return@setOnClickListener
            } else {
                // Only the first selected item found is cleared, so the list is expected to hold
                // at most one selected item.
                val item = datas!!.stream().filter { data -> data.selected }.findFirst()
                item.ifPresent {data ->
                    data.selected = false
                }
                data.selected = true
                // Every row is rebound, so the old row returns to white and the new row gets the
                // tint before the listener runs.
                notifyDataSetChanged()
                if (onItemSelectChangeListener != null) {
                    onItemSelectChangeListener!!.oItemSelected(position, data)
                }
            }
        }
    }

    interface OnItemSelectChangeListener {
        fun oItemSelected(position: Int, textData: TextItem)
    }

    class TextViewHolder : RecyclerView.ViewHolder {
        constructor(itemView: View) : super(itemView)

        fun bindData(textData: TextItem) {
            val tv = itemView.findViewById<TextView>(R.id.tv)
            tv.text = textData.text
            if (textData.selected) {
                // The selected background is the light tint; any other item gets plain white.
                itemView.findViewById<TextView>(R.id.tv).setBackgroundColor(Color.parseColor("#d0f6f5"))
            } else {
                itemView.findViewById<TextView>(R.id.tv).setBackgroundColor(Color.WHITE)
            }
        }
    }
}
