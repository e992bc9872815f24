/*
 * Drives the gift springboard row: it decides whether the row shows, then sets its visibility,
 * height, subtitle and NEW tag from install state, free count, click history and account flags.
 * Every handler recomputes isSpringboardVisible. All handlers except handleSpringBoardVisibility
 * return early when it is false, leaving the view as it was. Subclasses override
 * isSpringboardVisible and the open getters, and virtual dispatch makes the base handlers use
 * those overrides. Click state and free count come through SpringboardItemHelper, keyed by
 * appClickKeyName and appName.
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

open class GiftSpringboardView(private val springboardView: ViewGroup) : SpringboardItem {

    /**
     * SpringboardItemHelper reads a boolean preference under this key, defaulting to false, to
     * tell whether the row was clicked.
     */
    public override val appClickKeyName: String
        get() = "key_clicked_gift"

    /**
     * SpringboardItemHelper passes this to Account.getAppFreeCount to fetch this app's free count.
     */
    public override val appName: String
        get() = "fg"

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

        // The drawer rule admits logged-in users in the US or UK. An ab_result of "B" for
        // "springboard_2002" hides the row, and a missing model skips that check.
        val abModel = FPABTestNormal.getABTestModel("springboard_2002")
        if (abModel == null) {
            return (DeveloperPreferences.showGiftLinkInDrawer()
                    && (CountryLocale.isUS() || CountryLocale.isUK())
                    && Account.hasLogin())

        } else {
            return ("B" != abModel.ab_result && DeveloperPreferences.showGiftLinkInDrawer()
                    && (CountryLocale.isUS() || CountryLocale.isUK())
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
            // If the app is installed, the subtitle shows only when there are free items, so
            // freeCount 0 hides it. If not, it shows to users new to gift. The text is set in both
            // cases.
            if (isAppInstalled) {
                if (freeCount > 0)
                    subtitleView.visibility = View.VISIBLE
                else
                    subtitleView.visibility = View.GONE
            }
            else {
                if (Account.isNewToGift())
                    subtitleView.visibility = View.VISIBLE
                else
                    subtitleView.visibility = View.GONE
            }

            val str = CountryLocale.getString(R.string.TXT_SPRINGBOARD_GIFT_SUBTEXT)
            subtitleView.text = str
        }
    }

    /**
     * "NEW" tag visibility.
     */
    override fun handleNewIconVisibility() {
        if (!isSpringboardVisible())
            return

        val newIconView = springboardView.findViewById<View>(R.id.TextView_springboard_new)
        // The tag is hidden for users who already bought, when the app is installed, and after a
        // click; it shows only when all three are false.
        if (Account.isUserBuyOnGift())
            newIconView.visibility = View.GONE
        else {
            // if app is installed, hide it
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
     * adjust spring board view hign
     */
    override fun handleSpringBoardHeight() {
        if (!isSpringboardVisible())
            return

        val context = PurpleRainApp.getLastInstance()
        val resources = context.resources
        // Only an installed app with no free count gets 54dp; installed with freeCount 2, or not
        // installed at all, gives 70dp. getDimension returns pixels, truncated by toInt.
        if (isAppInstalled) {
            // has free count, use 70dp, otherwise, use 54dp
            if (freeCount > 0) {
                springboardView?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimension(R.dimen.dp_70).toInt())
            } else {
                springboardView?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimension(R.dimen.dp_54).toInt())
            }
        }
        else {
            // use 70dp
            springboardView?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimension(R.dimen.dp_70).toInt())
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
     * Return the free count of the gift app
     *
     * @return int
     */
    open val freeCount: Int
        get() {
            return SpringboardItem.SpringboardItemHelper.getFreeCount(this)
        }

    /**
     * Whether the gift app is installed
     *
     * @return TRUE if installed, else FALSE
     */
    open val isAppInstalled: Boolean
        get() {
            // AppUtils is queried on every read, so install state can differ between handler
            // calls.
            return AppUtils.isGiftInstalled(springboardView.context)
        }
}
