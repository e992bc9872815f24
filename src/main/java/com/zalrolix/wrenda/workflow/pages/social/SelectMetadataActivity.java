/*
 * Lets the user turn four post details on or off for a social book. KEYS and IDS are parallel
 * arrays, so index i links an intent extra to its checkbox. onCreate copies the incoming extras
 * into the boxes, and Done returns all four values under the same keys. Going back sets no result,
 * so the caller gets RESULT_CANCELED and keeps its old choices.
 */
package com.zalrolix.wrenda.workflow.pages.social;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;

import androidx.appcompat.app.ActionBar;

import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrendait.R;

/**
 * Chooses which post details a social book prints (likes, caption, location, date). It opens with
 * the book's current choices and returns them under the same extras on Done.
 */
public class SelectMetadataActivity extends FBYActivity {

    /**
     * The order must match IDS; package-visible so callers use the same keys for the request and
     * the result.
     */
    static final String[] KEYS = {"metadata_likes", "metadata_caption", "metadata_location", "metadata_date"};
    private static final int[] IDS = {R.id.cb_metadata_likes, R.id.cb_metadata_caption, R.id.cb_metadata_location, R.id.cb_metadata_date};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wd_activity_select_metadata);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(CountryLocale.getString(R.string.TXT_MENU_METADATA));
        Intent intent = getIntent();
        // An extra that is missing reads as true, so a caller that passes nothing gets every box
        // checked.
        for (int i = 0; i < KEYS.length; i++) {
            ((CheckBox) findViewById(IDS[i])).setChecked(intent.getBooleanExtra(KEYS[i], true));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id also serves as the menu item id, which onOptionsItemSelected
        // compares against.
        menu.add(0, R.string.TXT_DONE, 0, CountryLocale.getString(R.string.TXT_DONE))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.TXT_DONE) {
            Intent result = new Intent();
            for (int i = 0; i < KEYS.length; i++) {
                // All four values are always returned, not only the ones that changed.
                result.putExtra(KEYS[i], ((CheckBox) findViewById(IDS[i])).isChecked());
            }
            setResult(RESULT_OK, result);
            finish();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void release() {
    }
}
