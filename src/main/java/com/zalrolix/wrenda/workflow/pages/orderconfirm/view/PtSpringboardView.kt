package com.zalrolix.wrenda.workflow.pages.orderconfirm.view

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.alnoro.freeprints.workflow.pages.home.SweepstakesDrawerHelper
import com.zalrolix.wrenda.PurpleRainApp
import com.zalrolix.wrenda.info.Account
import com.zalrolix.wrenda.info.DeveloperPreferences
import com.zalrolix.wrenda.info.FPABTestNormal
import com.zalrolix.wrenda.tools.AppUtils
import com.zalrolix.wrendait.R

/**
 * Item for the PT app; unlike gift and ink it has no country check.
 */
open class PtSpringboardView(private val springboardView: ViewGroup) : SpringboardItem {

    /**
     * User defaults key name.
     *
     * @return String
     */
    override val appClickKeyName: String
        get() = "key_clicked_pt"

    /**
     * Application name.
     *
     * @return String
     */
    override val appName: String
        get() = "pt"

    /**
     * Return spring board view
     *
     * @return View
     */
    protected val sbView: ViewGroup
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
        if (SweepstakesDrawerHelper.showSweepstakes)
            return false

        // No test model: the preference and login decide. Result "B" hides the item.
        val abModel = FPABTestNormal.getABTestModel("springboard_2002")
        if (abModel == null) {
            return (DeveloperPreferences.showPTLinkInDrawer() && Account.hasLogin())

        } else {
            return ("B" != abModel.ab_result && DeveloperPreferences.showPTLinkInDrawer() && Account.hasLogin())
        }
    }

    /**
     * Subtitle.
     */
    override fun handleSubTitle() {
        // The subtitle is left exactly as the layout defines it.
        if (!isSpringboardVisible())
            return
    }

    /**
     * "NEW" tag visibility.
     */
    override fun handleNewIconVisibility() {
        if (!isSpringboardVisible())
            return

        val newIconView = springboardView.findViewById<AppCompatTextView>(R.id.TextView_springboard_new)
        // Hide the tag once the user has bought on PT, has the app, or has clicked the item;
        // otherwise show it.
        if (Account.isUserBuyOnPT())
            newIconView.visibility = View.GONE
        else {
            // if APP is installed, hide it
            if (isAppInstalled){
                newIconView.visibility = View.GONE
                return
            }

            if (isItemClicked) {
                newIconView.visibility = View.GONE
            } else {
                newIconView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * adjust spring board view higth
     */
    override fun handleSpringBoardHeight() {
        if (!isSpringboardVisible())
            return

        // Not installed, or installed with free items: 70dp. Installed with none left: 54dp.
        if (!isAppInstalled) {
            val context = PurpleRainApp.getLastInstance()
            // 70dp
            val height = context.resources.getDimension(R.dimen.dp_70).toInt()
            springboardView?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        }
        else{
            if (freeCount > 0) {
                val context = PurpleRainApp.getLastInstance()
                // 70dp
                val height = context.resources.getDimension(R.dimen.dp_70).toInt()
                springboardView?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            }
            else {
                val context = PurpleRainApp.getLastInstance()
                // 54dp
                val height = context.resources.getDimension(R.dimen.dp_54).toInt()
                springboardView?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            }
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
     * Return the free count of the PT app
     *
     * @return int
     */
    open val freeCount: Int
        get() {
            return SpringboardItem.SpringboardItemHelper.getFreeCount(this)
        }

    /**
     * Whether the PT app is installed
     *
     * @return TRUE if installed, else FALSE
     */
    open val isAppInstalled: Boolean
        get() {
            // Checks the device for the PT app on every read.
            return AppUtils.isPTInstalled(springboardView.context)
        }
}
