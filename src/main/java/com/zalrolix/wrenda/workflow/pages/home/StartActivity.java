package com.zalrolix.wrenda.workflow.pages.home;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.zalrolix.wrendait.R;

/**
 * The launcher outside India: the start screen with the drawer (PBDrawerMenuScrollView), whose home
 * page is HomeFragment. Launch, deep links and auto-login come from BaseStartActivity.
 */
public class StartActivity extends BaseStartActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.welcome_home_activity);
    }
}
