/*
 * Shows a ViewPager of photo urls taken either from an "ImageUrlList" extra or from the static
 * ISelectStatusUpdate set by the grid. A bottom bar toggles selection of the current photo through
 * that interface and keeps a local count of selections. Page changes update the static _offsetpos,
 * and finish sets isFullScreenBack; the grid reads both to scroll back. setSelectStatusManager
 * must be called before launch, and the manager stays static across browser instances.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.LocaleUtils;
import com.zalrolix.fplib.ResourceIds;

import java.util.ArrayList;

/**
 * Pages through photos one at a time, full screen. Opened from a photo grid it shows the grid's
 * photos and lets the user select or deselect each one and finish there, through the grid's
 * ISelectStatusUpdate. Opened with an "ImageUrlList" extra it only shows those photos. On leaving
 * it records how many photos the user paged forward, so the grid can scroll to the photo last
 * shown.
 */
public class FullScreenPhotoBrowserActivity extends FBYActivity {

    /**
     * True once the browser has closed, until the grid has scrolled back.
     */
    public static boolean isFullScreenBack = false;

    /**
     * Photos paged forward (negative: backward) from the one the browser opened at.
     */
    public static int _offsetpos = 0;

    /**
     * A static field lets the grid hand itself over without passing it in the intent; it stays set
     * until replaced.
     */
    private static ISelectStatusUpdate selectStatusManager;

    private ArrayList<String> mUrls = new ArrayList<>();
    private int mStartPosition;
    private int mCurrentSelects;
    private ViewPager mPager;
    private ImageView mSelectStatus;
    private TextView mCountText;

    public static void setSelectStatusManager(ISelectStatusUpdate manager) {
        selectStatusManager = manager;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        // In browse-only mode the selection bar is hidden, so toggleSelection and Done are
        // unreachable.
        boolean browseOnly = extras.containsKey("ImageUrlList") || selectStatusManager == null;
        if (extras.containsKey("ImageUrlList")) {
            mUrls = extras.getStringArrayList("ImageUrlList");
        } else if (selectStatusManager != null && selectStatusManager.getImageUrls() != null) {
            mUrls = selectStatusManager.getImageUrls();
        }
        // The start index is clamped to the list. Example: 10 urls with CurrentPosition 15 give 9.
        // An empty list gives min(x, -1) = -1, which max raises to 0.
        mStartPosition = Math.max(0, Math.min(extras.getInt("CurrentPosition", 0), mUrls.size() - 1));
        mCurrentSelects = extras.getInt("SelectedItems", 0);
        // The offset is reset on every open, so a stale value from the last browse is not used.
        _offsetpos = 0;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        mPager = new ViewPager(this);
        mPager.setAdapter(new PhotoPagerAdapter());
        root.addView(mPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.argb(0x99, 0, 0, 0));
        mSelectStatus = new ImageView(this);
        mSelectStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelection();
            }
        });
        mCountText = new TextView(this);
        mCountText.setTextColor(Color.WHITE);
        TextView done = new TextView(this);
        done.setTextColor(Color.WHITE);
        done.setText(LocaleUtils.getString(ResourceIds.StringIds.TXT_DONE));
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity finishes before the grid is told, and finish has already set
                // isFullScreenBack by then.
                finish();
                if (selectStatusManager != null) {
                    selectStatusManager.onFinished();
                }
            }
        });
        bar.addView(mSelectStatus);
        bar.addView(mCountText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(done);
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        root.addView(bar, barParams);
        bar.setVisibility(browseOnly ? View.GONE : View.VISIBLE);
        setContentView(root);

        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Example: opened at 4 and now on 7 gives 3; paging back to 2 gives -2.
                _offsetpos = position - mStartPosition;
                updateSelectionViews();
            }
        });
        // The listener is already attached, but any page-selected call here is for mStartPosition,
        // so the offset stays 0.
        mPager.setCurrentItem(mStartPosition, false);
        // Refreshed directly, because opening at page 0 fires no selection event.
        updateSelectionViews();
    }

    /**
     * A selection made for the browser elsewhere (a confirm dialog) counts here too.
     */
    public void increaseCurrentSelects() {
        mCurrentSelects++;
        updateSelectionViews();
    }

    private String currentUrl() {
        int position = mPager.getCurrentItem();
        return position >= 0 && position < mUrls.size() ? mUrls.get(position) : null;
    }

    private void toggleSelection() {
        String url = currentUrl();
        if (url == null || selectStatusManager == null) {
            return;
        }
        // A photo is deselected only when it is selected on the current page. One selected only on
        // another page takes the select path instead.
        if (selectStatusManager.isCurrentPageSelected(url) && selectStatusManager.isItemSelected(url)) {
            // deSelectItem answers false even when it deselected: the state after it tells.
            selectStatusManager.deSelectItem(url);
            if (!selectStatusManager.isCurrentPageSelected(url)) {
                mCurrentSelects = Math.max(0, mCurrentSelects - 1);
            }
        } else if (selectStatusManager.selectItem(url, this).isSelectable()) {
            // The count rises only when the picker says the photo could be selected.
            mCurrentSelects++;
        }
        updateSelectionViews();
    }

    private void updateSelectionViews() {
        String url = currentUrl();
        // The checkbox reflects selection on any page, not just the current one.
        boolean selected = url != null && selectStatusManager != null && selectStatusManager.isItemSelected(url);
        mSelectStatus.setImageResource(selected ? ResourceIds.Drawable.ic_checkbox_marked_blue : ResourceIds.Drawable.ic_checkbox_circle_white);
        mCountText.setText(String.valueOf(mCurrentSelects));
    }

    @Override
    public void finish() {
        // Every way out, including Back, passes through finish, so the grid always sees the flag.
        isFullScreenBack = true;
        super.finish();
    }

    @Override
    protected void release() {
    }

    private class PhotoPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page gets a new ImageView, and destroyItem removes it again; isViewFromObject
            // relies on the view being the page object.
            ImageView image = new ImageView(container.getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageLoader.getInstance().displayImage(mUrls.get(position), image, LibManager.getThumbnailDisplayOptions(false));
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
