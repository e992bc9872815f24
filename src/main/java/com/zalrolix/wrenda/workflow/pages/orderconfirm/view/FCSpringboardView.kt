/*
 * Drives one springboard row held in sbView: it decides whether the row shows, whether its "new"
 * badge and subtitle show, and how tall it is. Visibility depends on the sweepstakes flag, an A/B
 * test, a developer preference, UK locale and login. The badge, subtitle and height further depend
 * on install state, the click record and the free count from SpringboardItemHelper. Each handle
 * method rereads isSpringboardVisible and leaves the view untouched when the row is hidden.
 */
package com.zalrolix.wrenda.workflow.pages.orderconfirm.view

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.alnoro.freeprints.workflow.pages.home.SweepstakesDrawerHelper
import com.zalrolix.wrenda.CountryLocale
import com.zalrolix.wrenda.PurpleRainApp
import com.zalrolix.wrenda.info.Account
import com.zalrolix.wrenda.info.DeveloperPreferences
import com.zalrolix.wrenda.info.FPABTestNormal
import com.zalrolix.wrenda.tools.AppUtils
import com.zalrolix.wrendait.R

/**
 * The getters are open, so subclasses can change the rules while reusing these handle methods.
 */
open class FCSpringboardView(val sbView: ViewGroup) : SpringboardItem{

    override fun handleSubTitle() {
        if (sbView != null && isSpringboardVisible) {
            val tvSubTitle = sbView.findViewById<TextView>(R.id.TextView_sub_title)
            if (tvSubTitle != null) {
                // Only visibility is set here; no subtitle text is written.
                if (freeCount > 0) {
                    tvSubTitle.visibility = View.VISIBLE
                } else {
                    tvSubTitle.visibility = View.GONE
                }
            }
        }
    }

    override fun handleNewIconVisibility() {
        if (sbView != null && isSpringboardVisible) {
            val tvSpringboardNew = sbView.findViewById<View>(R.id.TextView_springboard_new)

            // Purchase, install or a recorded click each hides the badge; it shows only when none
            // of them holds.
            if (Account.isUserBuyOnFcuk()) {
                tvSpringboardNew.visibility = View.GONE
                return
            }

            if (isAppInstalled) {
                tvSpringboardNew.visibility = View.GONE
                return
            }

            if (isItemClicked) {
                tvSpringboardNew.visibility = View.GONE
                return
            }
            tvSpringboardNew.visibility = View.VISIBLE
        }
    }

    override fun handleSpringBoardHeight() {
        if (sbView != null && isSpringboardVisible) {
            val context = PurpleRainApp.getLastInstance()
            val res = context.resources
            var layoutParams: LinearLayout.LayoutParams
            // The taller dp_70 applies only when the app is installed with free items left; for
            // example, installed with freeCount 0 and not installed with freeCount 3 both get
            // dp_54.
            if (isAppInstalled && freeCount > 0) {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, res.getDimension(R.dimen.dp_70).toInt())
                sbView.layoutParams = layoutParams
            } else {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, res.getDimension(R.dimen.dp_54).toInt())
                sbView.layoutParams = layoutParams
            }
        }
    }

    override fun handleSpringBoardVisibility() {
        if (sbView == null) {
            return
        }
        if (isSpringboardVisible) {
            sbView.visibility = View.VISIBLE
        } else {
            sbView.visibility = View.GONE
        }
    }

    open val isSpringboardVisible: Boolean
        get() {
            // An active sweepstakes hides the row before the A/B test is read.
            if (SweepstakesDrawerHelper.showSweepstakes) {
                return false
            }
            val abTestModel = FPABTestNormal.getABTestModel("springboard_2002")
            // Without a test model, the preference, UK locale and login alone decide; with one, a
            // result of "B" additionally hides the row.
            return if (abTestModel == null) {
                DeveloperPreferences.showFCLinkInDrawer() && CountryLocale.isUK() && Account.hasLogin()
            } else "B" != abTestModel.ab_result && DeveloperPreferences.showFCLinkInDrawer()
                    && CountryLocale.isUK() && Account.hasLogin()
        }

    override val appClickKeyName: String
        get() =  "key_clicked_fc"


    override val appName: String
        get() = "fc"

    /**
     * Install state is checked through the row view's own context, while the height code uses the
     * app instance.
     */
    open val isAppInstalled: Boolean
        get() = AppUtils.isFCUKInstalled(sbView.context)

    open val isItemClicked: Boolean
        get() = SpringboardItem.SpringboardItemHelper.isItemClicked(this)

    open val freeCount: Int
        get() = SpringboardItem.SpringboardItemHelper.getFreeCount(this)
}
