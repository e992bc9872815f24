/*
 * Applies the same springboard row logic as the FC row, for FP: visibility, "new" badge, subtitle
 * and height of sbView. Visibility drops the UK check and uses the FP drawer preference. The
 * subtitle also gets a count text, and a row whose app is not installed always gets the taller
 * height. Each handle method leaves a hidden row untouched.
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
import com.zalrolix.wrenda.tools.AppUtils
import com.zalrolix.wrendait.R

open class FPSpringboardView(val sbView: ViewGroup) : SpringboardItem {

    override fun handleSubTitle() {
        if (sbView != null && isSpringboardVisible) {
            val tvSubTitle = sbView.findViewById<AppCompatTextView>(R.id.TextView_sub_title)
            var countStr: String
            if (tvSubTitle != null) {
                if (freeCount > 0) {
                    tvSubTitle.visibility = View.VISIBLE
                } else {
                    tvSubTitle.visibility = View.GONE
                }
                // Text is built even when the subtitle is hidden: freeCount 1 gives "1 " plus the
                // singular string, 2 gives the plural, and 0 uses the singular while the view is
                // GONE.
                countStr =
                    if (freeCount > 1) {
                        CountryLocale.getString(R.string.TXT_SPRINGBOARD_FP_FREE_COUNT_PLURAL)
                    } else {
                        CountryLocale.getString(R.string.TXT_SPRINGBOARD_FP_FREE_COUNT_SINGULAR)
                    }
                tvSubTitle.text = TextUtils.concat(freeCount.toString(), " ", countStr).toString()
            }
        }
    }

    override fun handleNewIconVisibility() {
        if (sbView != null && isSpringboardVisible) {
            val tvSpringboardNew =
                sbView.findViewById<AppCompatTextView>(R.id.TextView_springboard_new)

            // An FP purchase, install or a recorded click each hides the badge; it shows only when
            // none of them holds.
            if (Account.isUserBuyOnFP()) {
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

            // Not installed always gets dp_70 whatever the free count, so the count only matters
            // once the app is installed.
            if (!isAppInstalled) {
                val context = PurpleRainApp.getLastInstance()
                val res = context.resources
                val layoutParams =
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                res.getDimension(R.dimen.dp_70).toInt()
                            )
                sbView.layoutParams = layoutParams
                return
             }

            // Example: installed with freeCount 2 gets dp_70, and installed with 0 gets dp_54.
            if (freeCount > 0) {
                val context = PurpleRainApp.getLastInstance()
                val res = context.resources

                    val layoutParams =
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                res.getDimension(R.dimen.dp_70).toInt()
                            )
                    sbView.layoutParams = layoutParams

            } else {
                val context = PurpleRainApp.getLastInstance()
                val res = context.resources

                val layoutParams =
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                res.getDimension(R.dimen.dp_54).toInt()
                            )
                    sbView.layoutParams = layoutParams

            }
        }
    }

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

    open val isSpringboardVisible: Boolean
        get() {
            // The sweepstakes flag overrides every other rule.
            if (SweepstakesDrawerHelper.showSweepstakes) {
                return false
            }
            val abTestModel = FPABTestNormal.getABTestModel("springboard_2002")
            // Works like the FC row without the UK check: with no test model, only the preference
            // and login count; otherwise a result of "B" also hides the row.
            return if (abTestModel == null) {
                DeveloperPreferences.showFPLinkInDrawer() && Account.hasLogin()
            } else "B" != abTestModel.ab_result && DeveloperPreferences.showFPLinkInDrawer() &&
                    Account.hasLogin()
        }

    override val appClickKeyName: String
        get() =  "key_clicked_fp"


    override val appName: String
        get() = "fp"

    /**
     * Install state is read through the row view's context.
     */
    open val isAppInstalled: Boolean
        get() = AppUtils.isFPInstalled(sbView.context)

    open val isItemClicked: Boolean
        get() = SpringboardItem.SpringboardItemHelper.isItemClicked(this)

    open val freeCount: Int
        get() = SpringboardItem.SpringboardItemHelper.getFreeCount(this)
}
