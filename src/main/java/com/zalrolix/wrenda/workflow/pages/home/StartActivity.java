package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Intent;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrendait.R;

/**
 * The launcher outside India: the start screen with the drawer (PBDrawerMenuScrollView), whose home
 * page is HomeFragment. Launch, deep links and auto-login come from BaseStartActivity. On the first
 * launch BaseStartActivity opens the welcome (WelcomeViewController, request 101); once it is gone
 * the terms are asked for until the user accepts them (saveLicenseAcceptMark).
 */
public class StartActivity extends BaseStartActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.welcome_home_activity);
    }

    @Override
    protected boolean needWelcome() {
        return !SecurePreferenceManager.instance().getBoolean("welcome_done", false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            // 111: the welcome was left with back; home is shown again.
            if (111 == resultCode) {
                drawerMenu.backToHomeFragment();
            }
            welcomeShown = false;
            if (!getSharedPreferences("StartLicenseAcceptMark", MODE_PRIVATE).getBoolean("accept", false)) {
                AcceptTermsDialogFragment termsDialog = new AcceptTermsDialogFragment();
                termsDialog.hostActivity = this;
                termsDialog.show(getSupportFragmentManager(), "accept_terms");
            }
        }
    }
}
