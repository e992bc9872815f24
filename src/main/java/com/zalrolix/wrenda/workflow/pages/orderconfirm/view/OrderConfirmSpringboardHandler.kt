/*
 * Controls a springboard entry on the order-confirm page: it hides the "new" badge and subtitle,
 * sets a fixed height, and shows or hides the whole view. Each handler first checks for a non-null
 * sbView and then asks isSpringboardVisible, so a hidden entry's children are left untouched. That
 * gate reads the sweepstakes flag, an A/B model, a developer preference and account state on every
 * call.
 */
package com.zalrolix.wrenda.workflow.pages.orderconfirm.view

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.alnoro.freeprints.workflow.pages.home.SweepstakesDrawerHelper
import com.zalrolix.wrenda.PurpleRainApp
import com.zalrolix.wrenda.info.Account
import com.zalrolix.wrenda.info.DeveloperPreferences
import com.zalrolix.wrenda.info.FPABTestNormal
import com.zalrolix.wrendait.R

class OrderConfirmSpringboardHandler(viewGroup: ViewGroup) : PtSpringboardView(viewGroup) {
    override fun handleNewIconVisibility() {
        if (sbView != null && isSpringboardVisible()) {
            val mOrdersTicketNewText = sbView.findViewById<AppCompatTextView>(R.id.TextView_springboard_new)
            // Whenever the entry is shown, the badge is hidden, whatever its layout default.
            mOrdersTicketNewText.visibility = View.GONE
        }
    }

    override fun handleSubTitle() {
        if (sbView != null && isSpringboardVisible()) {
            val title = sbView.findViewById<TextView>(R.id.TextView_sub_title)
            title?.visibility = View.GONE
        }
    }

    override fun handleSpringBoardHeight() {
        if (sbView != null && isSpringboardVisible()) {
            val application = PurpleRainApp.getLastInstance()
            // getDimension returns pixels as a float, and toInt drops the fraction, so 54.6
            // becomes 54.
            val pixel = application.resources.getDimension(R.dimen.dp_54).toInt()
            // This swaps in new LinearLayout params: full width, with the fixed pixel height.
            sbView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixel)
        }
    }

    override fun handleSpringBoardVisibility() {
        if (sbView == null) return
        if (!isSpringboardVisible()) {
            sbView.visibility = View.GONE
        } else {
            sbView.visibility = View.VISIBLE
        }
    }

    override fun isSpringboardVisible(): Boolean {

        // A showing sweepstakes drawer overrides every other condition.
        if (SweepstakesDrawerHelper.showSweepstakes) {
            return false
        }

        // With no model for this key, only the preference, login and new-to-PT checks decide; with
        // a model, group "B" hides the entry even when all three pass.
        val model = FPABTestNormal.getABTestModel("springboard_2002")
            ?: return DeveloperPreferences.showPTLinkInMyOrder() && Account.hasLogin() && Account.isNewToPT()

        //为B组时，隐藏入口
        return "B" != model.ab_result && DeveloperPreferences.showPTLinkInMyOrder() && Account.hasLogin() && Account.isNewToPT()
    }

}
