/*
 * Inflates the Facebook and Google sign-in buttons into itself and sends taps to the hosting
 * SigninActivity after logging a tracking event. updateVew hides the whole view when both switches
 * are off. Otherwise it shows each button by its own switch and orders them by the first entry of
 * listSort.
 */
package com.zalrolix.wrenda.workflow.pages.account

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.alnoro.freeprints.utilities.networking.FreePrintsApi
import com.zalrolix.wrendait.R

class ThirdPartSignView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), View.OnClickListener {

    private var activity: SigninActivity? = null
    /**
     * These lookups run on first use, which must come after initView has inflated the layout.
     */
    private val loginFacebook: View by lazy { findViewById<View>(R.id.loginFacebook) }
    private val loginGoogle: View by lazy { findViewById<View>(R.id.loginGoogle) }
    private val llThirdPartLogin: ViewGroup by lazy { findViewById<ViewGroup>(R.id.llThirdPartLogin) }

    init {
        // The cast throws if this view is created with any context other than a SigninActivity.
        activity = context as SigninActivity
        initView()
    }

    fun initView() {
        LayoutInflater.from(context).inflate(R.layout.third_part_login_layout, this, true)
        loginFacebook.setOnClickListener(this)
        loginGoogle.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        activity?.let {
            // Taps that arrive while the activity is finishing or destroyed are ignored.
            if (it.isFinishing || it.isDestroyed) return

            // Only the two inflated buttons match; a tap on any other view does nothing.
            when (v) {
                loginFacebook -> {
                    FreePrintsApi.getsInstance().trackEvent("enter_screen", "facebook_click", null)
                    activity!!.loginUsingFacebook()
                }

                loginGoogle -> {
                    FreePrintsApi.getsInstance().trackEvent("enter_screen", "google_click", null)
                    activity!!.loginUsingGoogleSignIn()
                }
            }
        }


    }


    fun updateVew(thirdPartInfo: ThirdPartConfig.ThirdPartInfo) {
        if (!thirdPartInfo.faceBookShow && !thirdPartInfo.googleShow) {
            this.visibility = View.GONE
            return
        }
        this.visibility = View.VISIBLE
        // The "btn" event is logged on every call that leaves at least one button visible.
        FreePrintsApi.getsInstance().trackEvent("enter_screen", "btn", null)
        loginFacebook.visibility =
            if (thirdPartInfo.faceBookShow) View.VISIBLE else View.GONE
        loginGoogle.visibility =
            if (thirdPartInfo.googleShow) View.VISIBLE else View.GONE
        // An empty listSort leaves the current order unchanged. Any first entry other than
        // "google" puts Facebook first; for example ["google", "facebook"] gives Google, then
        // Facebook.
        if (thirdPartInfo.listSort.isNotEmpty()) {
            // This clears every child of the container, and only the two buttons are added back.
            llThirdPartLogin.removeAllViews()
            if (thirdPartInfo.listSort[0] == "google") {
                llThirdPartLogin.addView(loginGoogle)
                llThirdPartLogin.addView(loginFacebook)
            } else {
                llThirdPartLogin.addView(loginFacebook)
                llThirdPartLogin.addView(loginGoogle)
            }
        }

    }


}
