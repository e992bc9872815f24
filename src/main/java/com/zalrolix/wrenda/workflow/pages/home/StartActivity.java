package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Intent;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.zalrolix.wrenda.gcm.GCMIntentService;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrendait.R;

/**
 * The launcher outside India: the start screen with the drawer (PBDrawerMenuScrollView), whose home
 * page is HomeFragment. Launch, deep links and auto-login come from BaseStartActivity. On the first
 * launch BaseStartActivity opens the welcome (WelcomeViewController, request 101); once it is gone
 * the terms are asked for each time this screen comes to the front until the user accepts them
 * (saveLicenseAcceptMark), also after reading them from the terms dialog (PrivacyTermsActivity,
 * request 1). The promo overlay shows when the server's answer arrives while home is in front; a
 * notification that opened the app with a link (push_uri) is handed to the app's push handling.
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
    protected void onResume() {
        super.onResume();
        registerPromoOverlayReceiver();
        // Not over the welcome, nor over a terms dialog already shown.
        if (!welcomeShown && !needWelcome() && getSupportFragmentManager().findFragmentByTag("accept_terms") == null
                && !getSharedPreferences("StartLicenseAcceptMark", MODE_PRIVATE).getBoolean("accept", false)) {
            AcceptTermsDialogFragment termsDialog = new AcceptTermsDialogFragment();
            termsDialog.hostActivity = this;
            termsDialog.show(getSupportFragmentManager(), "accept_terms");
        }
    }

    @Override
    protected void onPause() {
        unRegisterPromoOverlayReceiver();
        super.onPause();
    }

    @Override
    protected void onPromoOverlayReceive() {
        PromoOverlayManager.getInstance().onPromoOverlayReceive(this);
    }

    @Override
    protected void processNotification(Intent intent) {
        super.processNotification(intent);
        if (intent != null && intent.hasExtra("push_uri")) {
            GCMIntentService.processNotification(this, intent);
        }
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
        }
    }
}
