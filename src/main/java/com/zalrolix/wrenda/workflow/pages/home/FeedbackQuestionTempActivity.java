/*
 * Shows FeedbackQuestionFragment in a single-fragment layout and sets the title from an extra that
 * may be either a string or a resource id.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.os.Bundle;
import android.view.MenuItem;

import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrendait.R;

/**
 * The list of feedback topics (FeedbackQuestionFragment), titled by the "title" extra, which
 * callers send as a string or as a string resource id.
 */
public class FeedbackQuestionTempActivity extends FBYActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationHelper.CommonSetActionbarIcon(this);
        setContentView(R.layout.activity_single_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Read as a plain Object because getStringExtra would give null for an int extra; an
        // Integer is resolved as a string resource, anything else by toString, and no title leaves
        // the default.
        Object title = getIntent().getExtras() != null ? getIntent().getExtras().get("title") : null;
        if (title instanceof Integer) {
            setTitle(getString((Integer) title));
        } else if (title != null) {
            setTitle(title.toString());
        }
        // The fragment is added only on first creation; after recreation the restored one is kept.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, new FeedbackQuestionFragment()).commit();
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
