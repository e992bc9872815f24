package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.content.Intent;
import android.os.Bundle;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.FBYDrawerBaseActivity;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrendait.R;

/**
 * My books: a drawer screen holding MyProjectsFragment (in progress, premade and purchased tabs),
 * set up from the intent's extras (subjump, show_premadebook_tab). Home is the start screen.
 */
public class WDMyProjectsActivity extends FBYDrawerBaseActivity {

    private MyProjectsFragment myProjectsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myProjectsFragment = MyProjectsFragment.newInstacne(this, getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(R.id.root_layout, myProjectsFragment).commit();
        drawerMenu.setCurFragment(myProjectsFragment);
        setTitle(CountryLocale.getString(R.string.TXT_MY_BOOKS_DRAWER));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.wd_myprojects_activity);
    }

    @Override
    public void backToHome() {
        HomeFragment.cartEnabled = true;
        BaseStartActivity.pendingHomeReturn = true;
        Intent intent = new Intent(this, BaseStartActivity.getWorkingStartActivity());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
        finish();
    }

    @Override
    public void backToHomeFromSettings() {
        BaseStartActivity.pendingSettingsReturn = true;
        backToHome();
    }

    @Override
    public void onBackPressed() {
        // The fragment first closes its sign-in view, if showing.
        if (myProjectsFragment != null && myProjectsFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
