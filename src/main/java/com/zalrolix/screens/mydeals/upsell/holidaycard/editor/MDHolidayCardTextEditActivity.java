/*
 * Hosts MDTextEditActivityFragment in a frame built in code. It hands the fragment the templateId
 * extra at most once, in onStart, and only when the fragment already has a view. Back and Up both
 * go to the fragment, which decides when the screen closes.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.editor;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;

import com.zalrolix.screens.MDActivity;

/**
 * Caption editor of the "templateId" card. The fragment sets result 2 when the caption was saved
 * and closes the screen itself.
 */
public class MDHolidayCardTextEditActivity extends MDActivity {

    private MDTextEditActivityFragment textEditFragment;
    private String templateId;
    private boolean templateSet = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The fragment transaction needs a container with an id, and a view built in code has none
        // until one is assigned.
        container.setId(View.generateViewId());
        setContentView(container);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        templateId = getIntent().getStringExtra("templateId");
        textEditFragment = new MDTextEditActivityFragment();
        getSupportFragmentManager().beginTransaction().replace(container.getId(), textEditFragment).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragment reads the card only once its view exists, which is after onStart.
        if (!templateSet && textEditFragment.getView() != null) {
            templateSet = true;
            textEditFragment.setTemplateId(templateId);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back closes nothing unless the fragment does so.
        textEditFragment.onBackPressed();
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
