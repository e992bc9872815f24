/*
 * Gives the invite screen its own activity, with an up arrow and a title, by placing
 * InviteAndEarnFragment in a single-fragment layout. The up arrow acts like the back button.
 */
package com.zalrolix.wrenda.workflow.pages.tellafriend;

import android.os.Bundle;
import android.view.MenuItem;

import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrendait.R;

/**
 * Invite and earn on its own screen (from the share menu item), hosting InviteAndEarnFragment.
 */
public class FBYInviteAndEarnActivity extends FBYActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationHelper.CommonSetActionbarIcon(this);
        setContentView(R.layout.activity_single_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(CountryLocale.getString(R.string.INVITE_FRIENDS));
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and replacing it again would reset it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, InviteAndEarnFragment.newInstacne()).commit();
        }
    }

    @Override
    protected void release() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes back the same way as the back button instead of to a fixed parent screen.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
