/*
 * Hosts a photo book preview by giving a PhotoBookPreviewFragment in fl_content one of two
 * argument sets. A purchased book arrives as a JSON string whose "book" array is passed on with
 * the WEB page source. A book that is not purchased is known only by its uuid and uses the LOCAL
 * source. If input is missing, the activity shows the empty view, logs an error and finishes
 * before any fragment is added. After the commit, the window goes fullscreen in landscape, the
 * action bar gets an up arrow, and both the next and home menu items simply close the activity.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.preview;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrendait.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WDPhotoBookPreviewActivity extends FBYActivity {

    private static final String TAG = WDPhotoBookPreviewActivity.class.getSimpleName();
    private boolean isLandscape = false;
    private ActionBar actionBar = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window format is set before the base onCreate runs and before any content view is
        // attached.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_book_preview);

        Intent intent = getIntent();
        if (intent == null) {
            ((FrameLayout)findViewById(R.id.fl_content)).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.tv_empty_view)).setVisibility(View.VISIBLE);
            Logger.e(TAG, " the WDPhotoBook uuid should not be null");
            finish();
            return;
        }

        // The flag defaults to false, so an intent without is_purchased always takes the uuid
        // branch below.
        if (intent.getBooleanExtra("is_purchased", false)) {
            JSONObject book = null;
            // A JSONException leaves book null, and the check below turns that into an early
            // finish.
            try {
                book = new JSONObject(intent.getStringExtra("preview_book"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (book == null) {
                Logger.e(TAG, "onCreate: preview_book == null");
                finish();
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("preview_source", PhotoBookPreviewFragment.PageSource.WEB.getValue());
            bundle.putString("preview_book", book.optJSONArray("book").toString());
            // The page count is forwarded only when positive, so the fragment gets no page_count
            // key when the extra is absent, zero or negative.
            int pageCount = intent.getIntExtra("page_count", 0);
            if (pageCount > 0) {
                bundle.putInt("page_count", pageCount);
            }
            bundle.putBoolean("is_purchased_book_square", intent.getBooleanExtra("is_purchased_book_square", false));
            PhotoBookPreviewFragment fragment = new PhotoBookPreviewFragment();
            fragment.setArguments(bundle);

            FragmentManager fragmentManager = getSupportFragmentManager();
            // Using replace rather than add keeps a single preview fragment in fl_content.
            fragmentManager.beginTransaction().replace(R.id.fl_content, fragment).commit();
        } else {

            // A null or empty uuid gets the same empty-view, log and finish handling as a missing
            // intent.
            if (intent.getStringExtra("uuid") == null || intent.getStringExtra("uuid").isEmpty()) {
                ((FrameLayout)findViewById(R.id.fl_content)).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.tv_empty_view)).setVisibility(View.VISIBLE);
                Logger.e(TAG, " the WDPhotoBook uuid should not be null");
                finish();
                return;
            }

            PhotoBookPreviewFragment fragment = new PhotoBookPreviewFragment();
            Bundle bundle = new Bundle();
            bundle.putString("uuid", intent.getStringExtra("uuid"));
            // is_soft_cover is forwarded only on this local path, just as is_purchased_book_square
            // is forwarded only on the web path.
            bundle.putBoolean("is_soft_cover", intent.getBooleanExtra("is_soft_cover", false));
            bundle.putString("preview_source", PhotoBookPreviewFragment.PageSource.LOCAL.getValue());
            fragment.setArguments(bundle);

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.fl_content, fragment).commit();
        }
        // The assignment stores the orientation and picks the window flag in one step. Portrait
        // clears FULLSCREEN explicitly, so the flag is not left set on the window.
        if ((isLandscape = CommonUtils.isScreenLandScape(this))) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.TXT_TITLE_PREVIEWBOOK);
    }

    @Override
    protected void release() {

    }

    @Override
    protected void onResume() {
        super.onResume();

        TrackerHelper.sendTaplyticsView(this, "DesignPhotoBook-PhotoBookPreview");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items close the preview. True is returned for every item, including
        // unmatched ones, so no item reaches the base handling.
        if (item.getItemId() == R.id.navigate_next) {
            Logger.d(TAG, "on next clicked");
            finish();
        } else if (item.getItemId() == android.R.id.home) {
            Logger.d(TAG, "on home clicked");
            finish();
        }
        return true;
    }
}
