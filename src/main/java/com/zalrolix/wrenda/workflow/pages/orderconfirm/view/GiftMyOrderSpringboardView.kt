/*
 * Narrows the gift springboard row for the order screen by overriding the base visibility rule.
 * Only logged-in US users who are new to gift and have the order-screen link preference on see it.
 * The inherited isItemClicked, freeCount and isAppInstalled remain, but the handlers here do not
 * use them: when visible, the row always gets a 54dp height with its subtitle and NEW tag hidden.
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

class GiftMyOrderSpringboardView(groupView: ViewGroup?) : GiftSpringboardView(groupView!!) {

    override fun handleSpringBoardVisibility() {
        if (!isSpringboardVisible())
            sbView?.visibility = View.GONE
        else
            sbView?.visibility = View.VISIBLE
    }

    /**
     * Subtitle.
     */
    override fun handleSubTitle() {
        // Unlike the other handlers, this one has no visibility check, so the subtitle is hidden
        // even while the row itself is hidden.
        val subtitleView = sbView?.findViewById<TextView>(R.id.TextView_sub_title)
        if (subtitleView != null) {
            subtitleView.visibility = View.GONE
        }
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

        // When a test model is present, an ab_result of "B" forces false; without one, only the
        // preference, country, login and newness checks decide.
        val abModel = FPABTestNormal.getABTestModel("springboard_2002")
        if (abModel == null) {
            return (DeveloperPreferences.showGiftLinkInMyOrder()
                    && CountryLocale.isUS()
                    && Account.hasLogin()
                    && Account.isNewToGift())

        } else {
            return ("B" != abModel.ab_result && DeveloperPreferences.showGiftLinkInMyOrder()
                    && CountryLocale.isUS()
                    && Account.hasLogin()
                    && Account.isNewToGift())
        }
    }

    /**
     * adjust spring board view higth
     */
    override fun handleSpringBoardHeight() {
        if (!isSpringboardVisible())
            return

        val context = PurpleRainApp.getLastInstance()
        val resources = context.resources
        sbView?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimension(R.dimen.dp_54).toInt())
    }

    /**
     * "NEW" tag visibility.
     */
    override fun handleNewIconVisibility() {
        if (!isSpringboardVisible())
            return

        // sbView is a non-null ViewGroup in the base class, so no safe call is needed here.
        val newIconView = sbView.findViewById<AppCompatTextView>(R.id.TextView_springboard_new)
        newIconView.visibility = View.GONE
    }
}
