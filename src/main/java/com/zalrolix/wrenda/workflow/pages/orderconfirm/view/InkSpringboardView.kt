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
import com.zalrolix.wrenda.tools.AppUtils
import com.zalrolix.wrendait.R

/**
 * Item for the ink app; the drawer variant shown only in the US.
 */
open class InkSpringboardView(private val springboardView: ViewGroup) : SpringboardItem {

    /**
     * User defaults key name.
     *
     * @return String
     */
    override val appClickKeyName: String
        get() = "key_clicked_ink"

    /**
     * Application name.
     *
     * @return String
     */
    override val appName: String
        get() = "ink"

    /**
     * Return spring board view
     *
     * @return View
     */
    val sbView: ViewGroup
        get() {
            return springboardView
        }

    /**
     * Visibility of drawer link.
     *
     * @return TRUE if drawer link is visible, else FALSE
     */
    open fun isSpringboardVisible(): Boolean {
        // while sweepstakes are shown, never show the springboard
        if (SweepstakesDrawerHelper.showSweepstakes) {
            return false
        }

        // No test model: preference, US and login decide. Result "B" hides the item whatever the
        // rest says.
        val abModel = FPABTestNormal.getABTestModel("springboard_2002")
        if (abModel == null) {
            return (DeveloperPreferences.showInkLinkInDrawer()
                    && CountryLocale.isUS()
                    && Account.hasLogin())

        } else {
            return ("B" != abModel.ab_result
                    && DeveloperPreferences.showInkLinkInDrawer()
                    && CountryLocale.isUS()
                    && Account.hasLogin())
        }
    }

    /**
     * Subtitle.
     */
    override fun handleSubTitle() {
        if (!isSpringboardVisible())
            return

        val subtitleView = springboardView?.findViewById<TextView>(R.id.TextView_sub_title)
        if (subtitleView != null) {
            // The subtitle is shown only to users new to ink; its text is left as set in the
            // layout.
            subtitleView.visibility = if (Account.isNewToInk()) View.VISIBLE else View.GONE
        }
    }

    /**
     * "NEW" tag visibility.
     */
    override fun handleNewIconVisibility() {
        if (!isSpringboardVisible())
            return

        val newIconView = springboardView.findViewById<AppCompatTextView>(R.id.TextView_springboard_new)
        // Hide the tag once the user has bought on ink, has the app, or has clicked the item;
        // otherwise show it.
        if (Account.isUserBuyOnInk())
            newIconView.visibility = View.GONE
        else {
            // if app is installed, hide it
            if (isAppInstalled){
                newIconView.visibility = View.GONE
                return
            }

            // if user already click it, hide it
            if (isItemClicked) {
                newIconView.visibility = View.GONE
            } else {
                newIconView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Adjust spring board view hign.
     */
    override fun handleSpringBoardHeight() {
        if (!isSpringboardVisible())
            return

        val context = PurpleRainApp.getLastInstance()
        val resources = context.resources
        // 70dp only when installed with free items remaining; not installed also gives 54dp,
        // unlike the gift item.
        if (isAppInstalled && freeCount > 0) {
            // has free count, use 70dp, otherwise, use 54dp
            springboardView?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimension(R.dimen.dp_70).toInt())
        } else {
            springboardView?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimension(R.dimen.dp_54).toInt())
        }
    }

    /**
     * Visibility of spring board view.
     */
    override fun handleSpringBoardVisibility() {
        if (!isSpringboardVisible()) springboardView?.visibility = View.GONE else springboardView?.visibility = View.VISIBLE
    }

    /**
     * Whether is clicked.
     *
     * @return TRUE if clicked, else FALSE
     */
    open val isItemClicked: Boolean
        get() {
            return SpringboardItem.SpringboardItemHelper.isItemClicked(this)
        }

    /**
     * Return the free count of the ink app
     *
     * @return int
     */
    open val freeCount: Int
        get() {
            return SpringboardItem.SpringboardItemHelper.getFreeCount(this)
        }

    /**
     * Whether the ink app is installed
     *
     * @return TRUE if installed, else FALSE
     */
    open val isAppInstalled: Boolean
        get() {
            // Checks the device for the ink app on every read.
            return AppUtils.isInkUSInstalled(springboardView.context)
        }
}
