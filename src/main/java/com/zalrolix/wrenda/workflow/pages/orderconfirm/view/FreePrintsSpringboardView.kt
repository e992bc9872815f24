/*
 * Controls a free-prints springboard row on the order screen, on top of FPSpringboardView, with
 * its own visibility rule and a fixed layout. Each handler reads sbView and returns if it is null.
 * Each then recomputes isSpringboardVisible, so the handlers can run in any order and each sees
 * the current account and sweepstakes state. When the row is visible it is 54dp tall, with its
 * subtitle and NEW tag hidden. When it is not, only handleSpringBoardVisibility acts, hiding the
 * row.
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
 * The groupView!! assertion makes a null group throw NullPointerException at construction,
 * although the parameter type allows null.
 */
class FreePrintsSpringboardView(groupView: ViewGroup?) : FPSpringboardView(groupView!!) {

    override fun handleSpringBoardVisibility() {
        val fpView = sbView ?: return
        if (!isSpringboardVisible) {
            fpView.visibility = View.GONE
            return
        }

        fpView.visibility = View.VISIBLE
    }

    /**
     * Subtitle.
     */
    override fun handleSubTitle() {
        val fpView = sbView ?: return
        if (!isSpringboardVisible) {
            return
        }

        val subtitleView: AppCompatTextView? = fpView.findViewById(R.id.TextView_sub_title)
        if (subtitleView != null) {
            // The subtitle is hidden first, and the text below is still written into it.
            subtitleView.visibility = View.GONE
            // set the subtitle text
            var tmp: CharSequence
            // Only freeCount above 1 picks the plural word, so 0 and 1 both take the singular
            // form; for example, freeCount 3 yields "3 " followed by the plural string.
            if (freeCount > 1) {
                tmp = CountryLocale.getString(R.string.TXT_SPRINGBOARD_FP_FREE_COUNT_PLURAL)
            } else {
                tmp = CountryLocale.getString(R.string.TXT_SPRINGBOARD_FP_FREE_COUNT_SINGULAR)
            }
            tmp = freeCount.toString() + " " + tmp;
            tmp = TextUtils.concat(tmp)
            subtitleView.text = tmp.toString()
        }
    }

    /**
     * Visibility of springboard.
     *
     * @return TRUE if springboard is visible, else FALSE
     */
    override val isSpringboardVisible: Boolean get() {
        // while sweepstakes are shown, never show the springboard
        if (SweepstakesDrawerHelper.showSweepstakes) {
            return false
        }

        // A test model for "springboard_2002" adds one more condition: an ab_result of exactly "B"
        // hides the row even when every other check passes, and a null model skips that check.
        val abModel = FPABTestNormal.getABTestModel("springboard_2002")
        if (abModel == null) {
            return (DeveloperPreferences.showFPLinkInMyOrder()
                    && Account.hasLogin()
                    && Account.isNewToFP())
        } else {
            return ("B" != abModel.ab_result && DeveloperPreferences.showFPLinkInMyOrder()
                    && Account.hasLogin()
                    && Account.isNewToFP())
        }
    }

    /**
     * adjust spring board view high
     */
    override fun handleSpringBoardHeight() {
        val fpView = sbView ?: return
        if (!isSpringboardVisible) {
            return
        }

        val context = PurpleRainApp.getLastInstance()
        // getDimension returns pixels as a float for the current density, and toInt truncates it;
        // the new full-width LinearLayout params replace any existing ones.
        val height = context.resources.getDimension(R.dimen.dp_54).toInt()
        fpView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
    }

    /**
     * "NEW" tag visibility.
     */
    override fun handleNewIconVisibility() {
        val fpView = sbView ?: return
        if (!isSpringboardVisible) {
            return
        }

        val newIconView = fpView.findViewById<AppCompatTextView>(R.id.TextView_springboard_new)
        newIconView.visibility = View.GONE
    }
}
