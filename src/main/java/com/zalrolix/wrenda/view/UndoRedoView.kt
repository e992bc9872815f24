/*
 * Shows a pair of undo and redo buttons that hide themselves after a period of inactivity. Both
 * buttons are built in code and pinned to the bottom corners. A tap reports 1 or 2 to
 * redoUnoCallBack and restarts the hide timer, just as show() does. redoUnoCallBack is lateinit,
 * so it must be assigned before the first tap.
 */
package com.zalrolix.wrenda.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils
import com.zalrolix.wrendait.R

class UndoRedoView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private lateinit var undoView: AppCompatButton
    private lateinit var redoView: AppCompatButton
    lateinit var redoUnoCallBack: UndoRedoCallBack

    /**
     * Delay in milliseconds before the view hides itself. Each show() or tap restarts the count.
     */
    private var hideDelay = 6000L

    private val hideTask = object : Runnable {
        override fun run() {
            hide()
        }
    }

    init {
        initView()
    }

    fun initView() {
        undoView = AppCompatButton(context).apply {
            addView(this)
            setBackgroundResource(R.drawable.design_book_undo)
            // addView already ran, so layoutParams holds the default FrameLayout.LayoutParams from
            // the parent. Before addView it would be null and the cast would fail.
            val lp = layoutParams as LayoutParams
            lp.width = CommonUtils.dipToPixels(context, 45f)
            lp.height = lp.width
            lp.gravity = Gravity.BOTTOM or Gravity.START
            setOnClickListener {
                // 1 = undo
                redoUnoCallBack.onClick(1)
                // Removing the task first keeps only one hide pending, so the 6000 ms countdown
                // starts over from the last tap.
                this@UndoRedoView.removeCallbacks(hideTask)
                this@UndoRedoView.postDelayed(hideTask, hideDelay)
            }
        }

        redoView = AppCompatButton(context).apply {
            addView(this)
            setBackgroundResource(R.drawable.design_book_redo)
            val lp = layoutParams as LayoutParams
            lp.width = CommonUtils.dipToPixels(context, 45f)
            lp.height = lp.width
            lp.gravity = Gravity.BOTTOM or Gravity.END
            setOnClickListener {
                // 2 = redo
                redoUnoCallBack.onClick(2)
                this@UndoRedoView.removeCallbacks(hideTask)
                this@UndoRedoView.postDelayed(hideTask, hideDelay)
            }
        }
    }


    fun updateViewStatus(undoEnable: Boolean, redoEnable: Boolean) {
        undoView.visibility = if (undoEnable) VISIBLE else GONE
        redoView.visibility = if (redoEnable) VISIBLE else GONE
    }

    fun show() {
        visibility = VISIBLE
        removeCallbacks(hideTask)
        postDelayed(hideTask, hideDelay)
    }

    private fun hide() {
        visibility = GONE
    }

    fun resetView() {
        // Unlike hide(), this also drops the pending hide task, so nothing is left queued on this
        // view.
        removeCallbacks(hideTask)
        visibility = GONE
    }

    companion object {

    }


    interface UndoRedoCallBack {
        fun onClick(rquestCode: Int)
    }

}
