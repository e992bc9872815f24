/*
 * Adapts the ink springboard row for the order screen by overriding InkSpringboardView's
 * visibility rule and simplifying its layout. The row shows only to logged-in US users who are new
 * to ink and have the order-screen ink link preference on. When shown, it is 54dp tall with its
 * subtitle and NEW tag hidden. Each handler recomputes visibility, and all but
 * handleSpringBoardVisibility return early when it is false.
 */
package com.zalrolix.wrenda.workflow.pages.orderconfirm.view

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.alnoro.freeprints.workflow.pages.home.SweepstakesDrawerHelper
import com.zalrolix.wrenda.CountryLocale
import com.zalrolix.wrenda.PurpleRainApp
import com.zalrolix.wrenda.info.Account
import com.zalrolix.wrenda.info.DeveloperPreferences
import com.zalrolix.wrenda.info.FPABTestNormal
import com.zalrolix.wrendait.R

/**
 * A null groupView fails the !! assertion with NullPointerException before the base class receives
 * it.
 */
class InkMyOrderSpringboardView(groupView: ViewGroup?) : InkSpringboardView(groupView!!) {
    /**
     * Subtitle.
     */
    override fun handleSubTitle() {
        if (!isSpringboardVisible())
            return

        val subtitleView = sbView?.findViewById<TextView>(R.id.TextView_sub_title)
        if (subtitleView != null) {
            subtitleView.visibility = View.GONE
        }
    }

    /**
     * "NEW" tag visibility.
     */
    override fun handleNewIconVisibility() {
        if (!isSpringboardVisible())
            return

        // When the row is hidden, this handler and the subtitle handler leave their views
        // untouched, so any earlier state stays.
        val newIconView = sbView.findViewById<AppCompatTextView>(R.id.TextView_springboard_new)
        newIconView.visibility = View.GONE
    }

    /**
     * Adjust spring board view high.
     */
    override fun handleSpringBoardHeight() {
        if (!isSpringboardVisible())
            return

        val context = PurpleRainApp.getLastInstance()
        val resources = context.resources
        // The height is fixed regardless of install state or free count; getDimension gives pixels
        // and toInt truncates them.
        sbView?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimension(R.dimen.dp_54).toInt())
    }

    /**
     * Visibility of spring board view.
     */
    override fun handleSpringBoardVisibility() {
        if (!isSpringboardVisible()) sbView?.visibility = View.GONE else sbView?.visibility = View.VISIBLE
    }

    /**
     * Visibility of springboard.
     *
     * @return TRUE if springboard is visible, else FALSE
     */
    override fun isSpringboardVisible(): Boolean {
        // while sweepstakes are shown, never show the springboard
        if (SweepstakesDrawerHelper.showSweepstakes) {
            return false
        }

        // An ab_result of "B" for "springboard_2002" forces false; with no model, the remaining
        // four conditions decide.
        val abModel = FPABTestNormal.getABTestModel("springboard_2002")
        if (abModel == null) {
            return (DeveloperPreferences.showInkLinkInMyOrder()
                    && CountryLocale.isUS()
                    && Account.hasLogin()
                    && Account.isNewToInk())

        } else {
            return ("B" != abModel.ab_result && DeveloperPreferences.showInkLinkInMyOrder()
                    && CountryLocale.isUS()
                    && Account.hasLogin()
                    && Account.isNewToInk())
        }
    }
}
