/*
 * Binds a Photo to a RecyclerView row, which holds a thumbnail BorderImageView and a separate
 * selection-status icon. The row's views and the owning fragment are held only through weak
 * references. BinderCustomViewHolder resizes and resets the thumbnail and places the icon
 * according to the LibManager mode. It also cancels any pending Dropbox thumbnail task for the URI
 * before calling loadImageByPath, which serves from the memory cache or starts a load, with
 * separate options for local files. When the load completes, the listener corrects the Photo's
 * dimensions and applies the fragment's selection status to both views. For selected Dropbox
 * photos it also prefetches the low-resolution path.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.R;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView.BORDER_IMAGE_STATUS;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxThumbnailCacher;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class BasePhotoViewHolder extends RecyclerView.ViewHolder implements IBinderCustomViewHolder {
    private static final String TAG = BasePhotoViewHolder.class.getSimpleName();
    /**
     * Weak references: the bind's dereferences run inside its try block, but setSelection's do
     * not.
     */
    WeakReference<ImageView> mBorderImageView;
    WeakReference<ImageView> mStatusImageView;
    WeakReference<SelectPhotoMainFragment> parentActivity;
    protected int width, height;
    /**
     * Built in the constructor through createDiaplayImageOptions, before subclass field
     * initializers have run.
     */
    DisplayImageOptions options;

    protected abstract DisplayImageOptions createDiaplayImageOptions();

    protected abstract String getDisplayImage(Photo photo);

    public BasePhotoViewHolder(final View itemView, SelectPhotoMainFragment parentActivity) {
        super(itemView);
        this.parentActivity = new WeakReference<>(parentActivity);
        mBorderImageView = new WeakReference<>((ImageView) itemView.findViewById(R.id.photoThumb));
        mStatusImageView = new WeakReference<>((ImageView) itemView.findViewById(R.id.select_status));

        options = createDiaplayImageOptions();
    }

    /**
     * Maps a status to a checkbox icon. NO_CHANGES leaves the icon exactly as it is, and any value
     * not listed hides it.
     */
    public void setSelection(BORDER_IMAGE_STATUS status) {
        if (status == BORDER_IMAGE_STATUS.PAGE_SELECTED) {
            mStatusImageView.get().setImageResource(R.drawable.ic_checkbox_marked_blue);
            mStatusImageView.get().setVisibility(View.VISIBLE);
        } else if (status == BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
            mStatusImageView.get().setImageResource(R.drawable.ic_checkbox_marked_grey);
            mStatusImageView.get().setVisibility(View.VISIBLE);
        } else if (status == BORDER_IMAGE_STATUS.NONE_SELECTED) {
            mStatusImageView.get().setImageResource(R.drawable.ic_checkbox_circle_white);
            mStatusImageView.get().setVisibility(View.VISIBLE);
        } else if (status == BORDER_IMAGE_STATUS.NO_CHANGES) {
            // do nothing
        } else {
            mStatusImageView.get().setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void BinderCustomViewHolder(Object item) {
        if (item == null) {
            return;
        }

        try {
            // Params are replaced only when the current size differs. Before the first layout
            // getWidth returns 0, so with width 200 the first bind always sets them.
            if (mBorderImageView.get().getWidth() != width
                    || mBorderImageView.get().getHeight() != height) {
                Logger.d(TAG, "BinderCustomViewHolder setLayoutParams: width:" + width + " hieght"
                        + height + " previousWidth:" + mBorderImageView.get().getWidth()
                        + " previousHeight:" + mBorderImageView.get().getHeight());
                mBorderImageView.get().setLayoutParams(new RelativeLayout.LayoutParams(width,
                        height));
            }

            // The listener reads this tag to tell which Photo the view shows when the bitmap
            // lands.
            mBorderImageView.get().setTag(item);

            BorderImageView borderImageView = (BorderImageView) mBorderImageView.get();
            borderImageView.reset();
            // The smoke-coloured background shows as the placeholder while the thumbnail is empty.
            borderImageView.setBackgroundResource(R.color.clr_white_smoke_select_photo);

            // Hidden until the load completes and setSelection shows the right icon.
            mStatusImageView.get().setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mStatusImageView.get().getLayoutParams();
            // -1 is RelativeLayout.TRUE. V2 mode pins the icon bottom-right, otherwise top-left,
            // on the layout params the view already holds.
            if (LibManager.getInstance().isSelectPhotoV2Mode()) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,-1);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,-1);
            }else{
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,-1);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,-1);
            }
            mStatusImageView.get().setLayoutParams(layoutParams);

            // Drops any queued Dropbox thumbnail fetch for this URI before a new load is started
            // for it.
            if (getDisplayImage((Photo) item) != null && getDisplayImage((Photo) item).startsWith("dropboxthumbnail:")) {
                DropboxThumbnailCacher.sharedController().RemoveTask(getDisplayImage((Photo) item));
            }

            SimpleImageLoadingListener l = new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    ((ImageView) view).setImageBitmap(null);
                    // Hides the icon of the previous photo while the new one loads.
                    mStatusImageView.get().setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // if load failed, clear the cache and cancel the display task.
                    if (!TextUtils.isEmpty(imageUri)) {
                        // Removes this URI's entries from the memory cache so a retry does not
                        // find a faulty bitmap. A null URI reaches here from loadImageByPath with
                        // a null FailReason and skips this step.
                        MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance()
                                .getMemoryCache());
                    }
                    Logger.d(TAG, imageUri + ":onLoadingFailed so"
                            + " shutdown DropboxThumbnailCacher");
                    ImageView imageView = (ImageView) view;
                    if (imageView != null) {
                        imageView.setImageBitmap(null);
                    }
                    // Also stops any display task still bound to the view.
                    ImageLoader.getInstance().cancelDisplayTask(new ImageViewAware(imageView));
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (view == null) {
                        return;
                    }

                    Photo photo = (Photo) view.getTag();
                    if (photo == null || imageUri == null || loadedImage == null) {
                        return;
                    }

                    // A URI mismatch means the row was rebound to another photo, so this result is
                    // ignored.
                    if (!imageUri.equalsIgnoreCase(getDisplayImage(photo))) {
                        Logger.d("PhotoAdapter", "need not show!");
                        return;
                    }
                    photo.isSquare = (loadedImage.getWidth() == loadedImage.getHeight()? true:false);
                    // Example: a 0x0 photo with a 300x200 bitmap becomes 300x200. A 4000x3000
                    // photo with a 300x400 bitmap has targetRatio 1.333 equal to 1/0.75, so it is
                    // swapped to 3000x4000.
                    if (photo.width < 1.5 || photo.height < 1.5) {
                        photo.width = loadedImage.getWidth();
                        photo.height = loadedImage.getHeight();
                    } else {
                        float targetRatio = ((float) photo.width) / ((float) photo.height);
                        float fileRatio = ((float) loadedImage.getWidth())
                                / ((float) loadedImage.getHeight());
                        float diffRatio = targetRatio - 1.0f / fileRatio;
                        if (Math.abs(diffRatio) < 0.05) { // width and height
                            // changed
                            int tmp = photo.width;
                            photo.width = photo.height;
                            photo.height = tmp;
                        }
                    }

                    BorderImageView borderImageView = (BorderImageView) view;

                    // Unlike the grid adapter, rows are always made selectable.
                    borderImageView.setCanSelected(true);

                    // Stops here once the fragment has been collected; the bind's try/catch does not
                    // cover this later callback.
                    SelectPhotoMainFragment fragment = parentActivity.get();
                    if (fragment == null) {
                        return;
                    }
                    // The same status drives both the border and the status icon.
                    BORDER_IMAGE_STATUS parentStatus = fragment.isSelectedPhoto(photo);

                    borderImageView.setSelection(parentStatus, false, width);
                    setSelection(parentStatus);

                    // For a selected Dropbox photo, the low-resolution path is loaded into the
                    // cache with no listener.
                    if ((photo.from == Source.Dropbox || photo.from == Source.DropboxListAll)
                            && BORDER_IMAGE_STATUS.PAGE_SELECTED == parentStatus) {
                        cacheLowResImage(options, photo.lowResPath, null);
                    }
                }

            };

            loadImageByPath(options, getDisplayImage((Photo) item), mBorderImageView.get(),
                    l);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Affects only binds made after the call; rows already bound keep their size until they are
     * rebound.
     */
    public void setupImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    protected void loadImageByPath(DisplayImageOptions displayOptions, String imageUri,
                                   ImageView imageView, ImageLoadingListener listener) {
        try {
            // A null URI is reported as a failure straight away through the listener, with a null
            // FailReason.
            if (imageUri == null) {
                Logger.e(TAG, "loadImageByPath: path == null");
                if (listener != null) {
                    listener.onLoadingFailed(imageUri, imageView, null);
                }
                return;
            }
            // Cancelling first keeps an older load for a recycled row from landing later.
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.clearAnimation();
            imageView.setImageDrawable(null);
            ImageViewAware imageAwareView = new ImageViewAware(imageView);

            ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(
                    imageAwareView, new ImageSize(width, height));

            {
                // Looks up bitmaps cached under the URI-and-size key. A hit sets the bitmap, then
                // calls the listener synchronously without onLoadingStarted.
                String memoryCacheKey = MemoryCacheUtils.generateKey(imageUri, targetSize);

                List<Bitmap> list = MemoryCacheUtils.findCachedBitmapsForImageUri(memoryCacheKey,
                        ImageLoader.getInstance().getMemoryCache());

                Logger.d(TAG, "loadImageByPath with width:" + width + " height:" + height + "bitmaps:" + list.size());
                if (list.size() > 0) {
                    Bitmap bmp = list.get(0);

                    if (bmp != null) {
                        imageView.setImageBitmap(bmp);
                        if (listener != null) {
                            listener.onLoadingComplete(imageUri, imageView, bmp);
                        }
                        return;
                    } else {
                        // remove the fault cache.
                        MemoryCacheUtils.removeFromCache(memoryCacheKey, ImageLoader.getInstance()
                                .getMemoryCache());

                    }
                }

                // local files get their own options without disk caching
                boolean fromFile = ImageDownloader.Scheme.ofUri(imageUri) == ImageDownloader.Scheme.FILE;
                // For file URIs, options are rebuilt with disk caching off, EXIF orientation
                // honoured, RGB_565 bitmaps and a 100 ms fade-in. Reset, memory caching and scale
                // type are copied from the given options.
                DisplayImageOptions options = null;
                if (fromFile) {
                    options = new DisplayImageOptions.Builder()
                            .resetViewBeforeLoading(displayOptions.isResetViewBeforeLoading())
                            .showImageForEmptyUri(R.drawable.ic_empty)
                            .showImageOnFail(R.drawable.ic_error)
                            .cacheInMemory(displayOptions.isCacheInMemory())
                            .cacheOnDisk(false).postProcessor(null)
                            .considerExifParams(true)
                            .imageScaleType(displayOptions.getImageScaleType())
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .displayer(new FadeInBitmapDisplayer(100)).build();

                }
                ImageLoader.getInstance().displayImage(imageUri, imageAwareView, fromFile ? options : displayOptions, targetSize, listener, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes without a target view, caching according to displayOptions; the listener may be
     * null.
     */
    protected void cacheLowResImage(DisplayImageOptions displayOptions, String imageUri, ImageLoadingListener listener) {
        ImageLoader.getInstance().loadImage(imageUri, displayOptions, listener);
    }
}
