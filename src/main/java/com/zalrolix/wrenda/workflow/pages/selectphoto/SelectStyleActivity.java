package com.zalrolix.wrenda.workflow.pages.selectphoto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;

import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrendait.R;

/**
 * After a new book was built in both shapes, shows the front cover of the square and of the
 * rectangle book. The tapped shape becomes the current book (the other is deleted) and the
 * designer opens on it.
 */
public class SelectStyleActivity extends FBYActivity {

    public static void showSelectStyleActivity(Activity activity) {
        Intent intent = new Intent(activity, SelectStyleActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wd_activity_select_style);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(CountryLocale.getString(R.string.TXT_SELECT_STYLE));
        setupChoice(R.id.style_square, PhotoBookManager.getInstance().getTempSquarePhotoBook(), true);
        setupChoice(R.id.style_rectangle, PhotoBookManager.getInstance().getTempRectanglePhotoBook(), false);
    }

    private void setupChoice(int containerId, PhotoBook book, final boolean square) {
        FrameLayout container = (FrameLayout) findViewById(containerId);
        if (book == null || container == null) {
            return;
        }
        WDPage cover = book.getPageCoverFront();
        if (cover != null) {
            int width = getResources().getDisplayMetrics().widthPixels / 3;
            int height = (int) (width * DimensionHelper.getInstance().getPageRatio(book));
            WDPageView.DisplayOptions options = new WDPageView.DisplayOptions();
            options.setMultiPreviewMode(false);
            WDPageView pageView = cover.getPageView(this, width, height, null, options);
            if (pageView != null) {
                if (pageView.getParent() != null) {
                    ((ViewGroup) pageView.getParent()).removeView(pageView);
                }
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
                lp.gravity = android.view.Gravity.CENTER;
                container.addView(pageView, 0, lp);
            }
        }
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(square);
            }
        });
    }

    void choose(boolean square) {
        PhotoBookManager.getInstance().updateCurrentPhotoBook(square);
        Intent intent = new Intent(this, WDDesignPhotoBookActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void release() {
    }
}
