/*
 * Fills grid cells of a two-way list with Photo thumbnails and sets each cell's selection frame
 * once its bitmap arrives. getView sizes the cell from the width/height given to setupImageSize
 * and tags the thumbnail with its Photo. It then calls loadImageByPath, which answers from the
 * image loader's memory cache or starts an asynchronous load. The load listener skips stale
 * results, corrects the Photo's stored dimensions, and asks the fragment, if any, for the
 * selection status. Subclasses supply the display options and the URI for each photo.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.R;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView.BORDER_IMAGE_STATUS;
import com.zalrolix.fplib.workflow.selectphoto.common.GridView.TwoWayAbsListView;

import java.util.List;

public abstract class BasePhotoAdapter extends ArrayAdapter<Photo> {
    /**
     * When false, every loaded cell is made unselectable and drawn as NONE_SELECTED, whatever the
     * fragment reports.
     */
    protected boolean enableSelect = true;
    /**
     * Stays null when built from a plain Context; the listener then treats every photo as
     * NONE_SELECTED.
     */
    SelectPhotoMainFragment parentActivity = null;
    /**
     * Cell size in pixels; both start at 0, so setupImageSize must run before cells are bound. The
     * pair is also the fallback decode size and the width passed to setSelection.
     */
    protected int width, height;
    DisplayImageOptions options;

    /**
     * Called from the constructors, so an implementation runs before subclass field initializers
     * and must not depend on them.
     */
    protected abstract DisplayImageOptions createDiaplayImageOptions();

    protected abstract String getDisplayImage(Photo photo);

    public BasePhotoAdapter(Context context) {
        super(context, R.layout.fplib_layout_photo_cell, -1);
        parentActivity = null;
        options = createDiaplayImageOptions();
    }

    public BasePhotoAdapter(SelectPhotoMainFragment parentActivity) {
        super(parentActivity.getActivity(), R.layout.fplib_layout_photo_cell, -1);
        this.parentActivity = parentActivity;
        options = createDiaplayImageOptions();
    }

    public void setupImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void enableSelect( boolean enable){
        this.enableSelect = enable;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Outer layout params are set only when inflating, so a recycled cell keeps the size it
        // had when it was created.
        if (view == null) {
            view = inflater.inflate(R.layout.fplib_layout_photo_cell, parent, false);
            view.setLayoutParams( new TwoWayAbsListView.LayoutParams(width, height));
        }

        ImageView photoThumb = view.findViewById(R.id.photoThumb);

        photoThumb.setLayoutParams(new RelativeLayout.LayoutParams(width, height));

        // The Photo tag lets the asynchronous listener find which photo the view shows when the
        // bitmap lands.
        photoThumb.setTag(getItem(position));

        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.loading);

        BorderImageView borderImageView = (BorderImageView) photoThumb;
        // Clears the border state left by the photo that previously used this recycled view.
        borderImageView.reset();

        SimpleImageLoadingListener l = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                ((ImageView) view).setImageBitmap(null);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                // check the view is not this, skip
                Photo photo = (Photo) view.getTag();
                if (photo == null || imageUri == null || loadedImage == null) {
                    return;
                }


                // A URI mismatch means the view was rebound to another photo before this load
                // finished, so the result is ignored.
                if (!imageUri.equalsIgnoreCase(getDisplayImage(photo))) {
                    Logger.d("PhotoAdapter", "need not show!");
                    return;
                }
                photo.isSquare = (loadedImage.getWidth() == loadedImage.getHeight()? true:false);
                // A side below 1.5 (0 or 1) counts as unknown, and the decoded bitmap's size is
                // taken instead.
                if (photo.width < 1.5 || photo.height < 1.5) {
                    photo.width = loadedImage.getWidth();
                    photo.height = loadedImage.getHeight();
                } else {
                    // Example: photo 4000x3000 gives targetRatio 1.333; a 300x400 bitmap gives
                    // fileRatio 0.75 and 1/0.75 = 1.333, a difference of 0, so the photo becomes
                    // 3000x4000. A 400x300 bitmap gives 1.333 - 0.75 = 0.583, so nothing is
                    // swapped.
                    float targetRatio = ((float) photo.width) / ((float) photo.height);
                    float fileRatio = ((float) loadedImage.getWidth()) / ((float) loadedImage.getHeight());
                    float diffRatio = targetRatio - 1.0f / fileRatio;
                    if (Math.abs(diffRatio) < 0.05) { // width and height changed
                        int tmp = photo.width;
                        photo.width = photo.height;
                        photo.height = tmp;
                    }
                }

                BORDER_IMAGE_STATUS parentStatus = BORDER_IMAGE_STATUS.NONE_SELECTED;
                if (parentActivity != null)
                    parentStatus = parentActivity.isSelectedPhoto(photo);

                BorderImageView borderImageView = (BorderImageView) view;
                if (enableSelect == true) {
                    borderImageView.setCanSelected(true);

                    // OTHER_PAGE_SELECTED has no look of its own here and is drawn like
                    // NONE_SELECTED.
                    if (parentStatus == BORDER_IMAGE_STATUS.PAGE_SELECTED) {
                        borderImageView.setSelection(BORDER_IMAGE_STATUS.PAGE_SELECTED, false, width);
                    } else {
                        borderImageView.setSelection(BORDER_IMAGE_STATUS.NONE_SELECTED, false, width);
                    }
                } else {
                    borderImageView.setCanSelected(false);
                    borderImageView.setSelection(BORDER_IMAGE_STATUS.NONE_SELECTED, false, width);
                }
            }
        };

        loadImageByPath(options, getDisplayImage(getItem(position)), photoThumb, l);

        return view;
    }

    /**
     * Cancels any pending task on the view so an older load cannot land on a recycled cell, then
     * clears it. On a cache hit the listener runs synchronously before the bitmap is set, and
     * onLoadingStarted never fires.
     */
    protected void loadImageByPath(DisplayImageOptions options, String uri, ImageView imageView, ImageLoadingListener listener) {
        ImageLoader.getInstance().cancelDisplayTask(imageView);
        imageView.clearAnimation();
        imageView.setImageDrawable(null);
        ImageViewAware imageAwareView = new ImageViewAware(imageView);

        // Derives the decode size from the view, with the width/height pair as the fallback.
        ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(imageAwareView, new ImageSize(width, height));

        {
            // Looks up bitmaps cached under the key built from the URI and target size; only the
            // first match is used.
            String memoryCacheKey = MemoryCacheUtils.generateKey(uri, targetSize);

            List<Bitmap> list = MemoryCacheUtils.findCachedBitmapsForImageUri(memoryCacheKey,
                    ImageLoader.getInstance().getMemoryCache());

            if (list.size() > 0) {
                Bitmap bmp = list.get(0);

                if (bmp != null) {
                    if (listener != null) {
                        listener.onLoadingComplete(uri, imageView, bmp);
                    }
                    imageView.setImageBitmap(bmp);
                    return;
                }
            }
        }

        // Cache miss: the loader decodes asynchronously and reports through the listener.
        ImageLoader.getInstance().displayImage(uri, imageAwareView, options, targetSize, listener, null);

    }

}
