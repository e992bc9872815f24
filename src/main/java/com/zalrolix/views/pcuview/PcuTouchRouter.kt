/*
 * Routes touches from a parent view group to the caption and photo child views of a PCUView.
 * setPcuView builds the list of candidate views in the order of pcuView.zorders. On ACTION_DOWN,
 * onTouch hit-tests that list to pick a target, which is kept for the rest of the gesture. Each
 * event is then converted by ViewHelper for the parent and the target, and dispatched to the
 * target unless the target is a PCUPhotoView. setPcuView should run before onTouch, and onTouch
 * stores the parent before any hit test reads it.
 */
package com.zalrolix.views.pcuview

import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.alnoro.wrenda.commonlibrary.tools.helper.ViewHelper
import java.util.ArrayList

class PcuTouchRouter {

    /**
     * Last index is the topmost view, so the hit test walks from the end.
     */
    private val touchableViews = ArrayList<View>()
    /**
     * Set at the start of every onTouch call; findTouchedView reads it, so it is only valid once
     * onTouch has run.
     */
    private lateinit var parent: ViewGroup
    private var pcuView: PCUView? = null
    /**
     * Chosen on ACTION_DOWN and reused for the moves and the up of the same gesture.
     */
    private var touchedView: View? = null

    fun setPcuView(pcuView: PCUView) {
        this.pcuView = pcuView
        touchableViews.clear()
        // A caption entry wins over a photo entry for the same id, and ids found in neither map
        // are skipped.
        for (i in 0 until pcuView.zorders.size) {
            val id = pcuView.zorders[i] as String
            var view: View?
            view = pcuView.captionMap[id] as View?
            if (view != null) {
                touchableViews.add(view)
            } else {
                view = pcuView.photoViewMap[id] as View?
                if (view != null) {
                    touchableViews.add(view)
                }
            }
        }
    }

    // Hit-tests from the topmost view down, with a margin around each view.
    private fun findTouchedView(event: MotionEvent): View? {
        var touchedView: View? = null
        var i = touchableViews.size - 1
        while (i >= 0) {
            val view = touchableViews[i]
            val x = view.x
            val y = view.y
            // Example: a 100x50 view at (10,10) accepts touches from (-10,-10) to (130,80).
            val boundaryThreshold = 20f
            val viewRect = RectF(
                x - boundaryThreshold, y - boundaryThreshold,
                x + view.width + boundaryThreshold, y + view.height + boundaryThreshold
            )
            if (viewRect.contains(event.x, event.y)) {
                // A text view only counts if the event, converted by ViewHelper for the parent and
                // this view, falls inside its caption child's rect with the same margin. Otherwise
                // the search goes on to lower views.
                if (view is PCUTextView) {
                    val captionView = view.captionView
                    if (captionView != null) {
                        val captionViewRect = RectF(
                            captionView.x - boundaryThreshold, captionView.y - boundaryThreshold,
                            captionView.x + captionView.width + boundaryThreshold,
                            captionView.y + captionView.height + boundaryThreshold
                        )
                        val ev = ViewHelper.transformEventForChildren(event, parent, view)
                        if (captionViewRect.contains(ev.x, ev.y)) {
                            touchedView = view
                            break
                        }
                    }
                } else {
                    touchedView = view
                    break
                }
            }
            --i
        }
        return touchedView
    }

    fun onTouch(view: ViewGroup, event: MotionEvent): Boolean {
        this.parent = view
        // True when the target is not a PCUPhotoView, including when nothing was hit. Events for a
        // photo-view target are not dispatched here.
        var shouldToMainPage: Boolean
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only ACTION_DOWN runs the hit test again; all later events go to the view picked
                // here.
                touchedView = findTouchedView(event)
                shouldToMainPage = !isTouchingPhotoView()
                if (shouldToMainPage) {
                    touchedView?.run {
                        dispatchTouchEvent(
                            ViewHelper.transformEventForChildren(event, this@PcuTouchRouter.parent, this)
                        )
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                shouldToMainPage = !isTouchingPhotoView()
                if (shouldToMainPage) {
                    touchedView?.run {
                        dispatchTouchEvent(
                            ViewHelper.transformEventForChildren(event, this@PcuTouchRouter.parent, this)
                        )
                    }
                    // Cleared after the up or cancel is dispatched, so the next gesture starts
                    // with no target.
                    touchedView = null
                }
            }
            else -> {
                shouldToMainPage = !isTouchingPhotoView()
                if (shouldToMainPage) {
                    touchedView?.run {
                        dispatchTouchEvent(
                            ViewHelper.transformEventForChildren(event, this@PcuTouchRouter.parent, this)
                        )
                    }
                }
            }
        }
        return shouldToMainPage
    }

    private fun isTouchingPhotoView(): Boolean = touchedView is PCUPhotoView
}
