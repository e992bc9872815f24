package com.zalrolix.wrenda.workflow.pages.home;

import android.os.Bundle;
import android.view.MenuItem;

import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrendait.R;

/**
 * Hosts PrivacyTermsFragment on its first page, for the accept-terms dialog.
 */
public class PrivacyTermsActivity extends FBYActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationHelper.CommonSetActionbarIcon(this);
        setContentView(R.layout.activity_single_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_content, PrivacyTermsFragment.newInstacne(this, 0)).commit();
        }
    }

    @Override
    protected void release() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
