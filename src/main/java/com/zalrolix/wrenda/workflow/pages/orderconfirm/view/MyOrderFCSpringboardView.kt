/*
 * Variant of the FC row for My Order. It uses the My Order preference and also requires
 * Account.isNewToFC. It always hides the subtitle and badge, and it fixes the height of a visible
 * row at dp_54.
 */
package com.zalrolix.wrenda.workflow.pages.orderconfirm.view

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.alnoro.freeprints.workflow.pages.home.SweepstakesDrawerHelper
import com.zalrolix.wrenda.CountryLocale
import com.zalrolix.wrenda.PurpleRainApp
import com.zalrolix.wrenda.info.Account
import com.zalrolix.wrenda.info.DeveloperPreferences
import com.zalrolix.wrenda.info.FPABTestNormal
import com.zalrolix.wrendait.R

/**
 * group!! throws NullPointerException for a null group before the parent constructor runs.
 */
class MyOrderFCSpringboardView(group: ViewGroup?) : FCSpringboardView(group!!) {

    override fun handleSpringBoardVisibility() {
        if (sbView == null) {
            return
        }
        if (!isSpringboardVisible) {
            sbView.visibility = View.GONE
        } else {
            sbView.visibility = View.VISIBLE
        }
    }

    override fun handleSubTitle() {
        if (sbView != null && isSpringboardVisible) {
            val tvSubTitle = sbView.findViewById<AppCompatTextView>(R.id.TextView_sub_title)
            if (tvSubTitle != null) {
                // The subtitle is always hidden here, yet its count text is still set; for
                // example, freeCount 3 gives "3 " plus the plural string.
                tvSubTitle.setVisibility(View.GONE)
                var countStr: String
                countStr = if (freeCount > 1) {
                    CountryLocale.getString(R.string.TXT_SPRINGBOARD_FP_FREE_COUNT_PLURAL)
                } else {
                    CountryLocale.getString(R.string.TXT_SPRINGBOARD_FP_FREE_COUNT_SINGULAR)
                }
                tvSubTitle.setText(TextUtils.concat(freeCount.toString(), " ", countStr).toString())
            }
        }
    }

    override val isSpringboardVisible: Boolean
        get() {
            if (SweepstakesDrawerHelper.showSweepstakes) {
                return false
            }
            val abTestModel = FPABTestNormal.getABTestModel("springboard_2002")
            return if (abTestModel == null) {
                // Needs everything the drawer row needs plus isNewToFC, with the My Order
                // preference in place of the drawer one.
                DeveloperPreferences.showFCLinkInMyOrder() && CountryLocale.isUK() && Account.hasLogin() && Account.isNewToFC()
            } else "B" != abTestModel.ab_result && DeveloperPreferences.showFCLinkInMyOrder()
                    && CountryLocale.isUK() && Account.hasLogin() && Account.isNewToFC()
        }

    override fun handleNewIconVisibility() {
        // Unlike the other methods, this one does not check visibility, so the badge is hidden
        // even on a hidden row.
        if (sbView != null) {
            val tvSpringboardNew = sbView.findViewById<View>(R.id.TextView_springboard_new)
            tvSpringboardNew.visibility = View.GONE
        }
    }

    override fun handleSpringBoardHeight() {
        // Height ignores install state and free count; a visible row always gets dp_54.
        if (!isSpringboardVisible) {
            return
        }
        val context = PurpleRainApp.getLastInstance()
        val res = context.resources
        if (sbView != null) {
            sbView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, res.getDimension(R.dimen.dp_54).toInt())
        }
    }
}
