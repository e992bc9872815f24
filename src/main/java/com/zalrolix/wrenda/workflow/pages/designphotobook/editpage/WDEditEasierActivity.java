/*
 * Reads a slot's photo, page and view size from the intent, puts an ImageTouchView of that size in
 * the container, then loads the photo's preview image asynchronously. When the image arrives, a
 * PageEditHelper is built from the page, the bleeding, the view size and the photo's saved edit
 * info, handed to the view, and gestures are switched on. Done reads the edited meta back from
 * that helper, so a useful result depends on the load having finished first.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import com.zalrolix.wrendait.R;

/**
 * Adjusts the photo of one page slot (move, zoom, rotate with the fingers) for the photobook page
 * editors, which start it with request code 1009 and the slot's WDPhoto as "photo". Done returns
 * the slot's edit info as "photoeditinfo" with "slot_name"; Back returns RESULT_CANCELED.
 */
public class WDEditEasierActivity extends FBYActivity {

    /**
     * Created in onCreate and read by saveAndFinish; its mask helper stays null until the preview
     * has loaded.
     */
    private ImageTouchView imageTouchView;
    private String slotName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        slotName = intent.getStringExtra("slot_name");
        final WDPhoto photo = intent.getParcelableExtra("photo");
        final RectF bleeding = intent.getParcelableExtra("bleeding");
        // Missing sizes default to 0, which makes onCreate finish right after building the view.
        final int width = intent.getIntExtra("imageview_width", 0);
        final int height = intent.getIntExtra("imageview_height", 0);
        WDPage page = intent.getParcelableExtra("page");
        // A page passed in the intent wins; otherwise it is looked up in the current book by
        // "page_index", which defaults to -1 when absent.
        if (page == null) {
            page = PhotoBookManager.getInstance().getCurrentPhotoBook().getPage(intent.getIntExtra("page_index", -1));
        }
        final WDPage slotPage = page;

        setContentView(R.layout.fplib_activity_photo_edit);
        setHomeAsUp(R.drawable.ic_action_tick, true);
        imageTouchView = new ImageTouchView(this);
        imageTouchView.setSlotName(slotName);
        imageTouchView.setTag(slotName);
        imageTouchView.setWDPage(slotPage);
        imageTouchView.setPhoto(photo);
        ((FrameLayout) findViewById(R.id.container)).addView(imageTouchView, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));

        final PhotoItem item = photo == null ? null : PhotoBookManager.getInstance().getCurrentPhotoBook().getItemByItemID(photo.getItemID());
        // With no matching book item or no positive size there is nothing to show, so the activity
        // closes without setting a result, which the caller receives as RESULT_CANCELED.
        if (item == null || width <= 0 || height <= 0) {
            finish();
            return;
        }
        ImageLoader.getInstance().loadImage(item.getPreview(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Set up like a slot of the page view, starting from the photo's current edit info.
                imageTouchView.setImageBitmap(loadedImage);
                PageEditHelper helper = new PageEditHelper();
                helper.setWDPage(slotPage);
                helper.setViewSize(new SizeF(width, height));
                helper.setBleeding(bleeding);
                helper.setFrameSize(new SizeF(width, height));
                helper.setBitmap(new PhotoEditHelperBase.BitmapObject(item.getItemID(), loadedImage.getWidth(), loadedImage.getHeight()));
                helper.setUrl(item.getPreview());
                helper.setBitmapOrgSize(new SizeF(item.getImageWidth(), item.getImageHeight()));
                // fit_init is read only when edit info exists; setRelativeMeta below still
                // receives that edit info even when it is null.
                if (photo.getEditInfo() != null) {
                    helper.setFitInit(photo.getEditInfo().fit_init);
                }
                helper.setRelativeMeta(photo.getEditInfo());
                helper.applyNoBlankLimit();
                // The helper is attached before gestures are enabled, so touches only start once
                // there is a helper for them to change.
                imageTouchView.setInitialMaskHelper(helper);
                imageTouchView.enableGesture(true);
                imageTouchView.addTouchSupport();
            }
        });
    }

    @Override
    protected void release() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button shows a tick (set in onCreate), so it acts as Done rather than as back.
        if (item.getItemId() == android.R.id.home) {
            saveAndFinish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * RESULT_OK only once the photo is shown with its helper; the photo is never replaced here.
     */
    private void saveAndFinish() {
        // With no helper yet, finish runs with no result set, so the caller gets RESULT_CANCELED.
        if (imageTouchView.getMaskHelper() != null) {
            Intent intent = new Intent();
            // This is the same helper that setRelativeMeta seeded in the load callback, now read
            // back after the user's gestures.
            intent.putExtra("photoeditinfo", imageTouchView.getMaskHelper().getRelativeMeta());
            intent.putExtra("slot_name", slotName);
            intent.putExtra("has_replacephoto", false);
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }
}
