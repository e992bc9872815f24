/*
 * RecyclerView counterpart of AlbumAdapter's cell binding. BinderCustomViewHolder writes an
 * album's title and count into the item view at once, then loads the cover through
 * loadImageByPath, which serves a memory-cached bitmap directly or starts an asynchronous
 * Universal Image Loader request. Unlike the adapter, the cover is not shrunk, Picasa albums hide
 * the count, and a failed load leaves the texts as bound. The loading listener rewrites the texts
 * only while the image view's tag still holds the album whose path matches the loaded uri.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.zalrolix.fplib.ResourceIds;

import java.util.List;

public class AlbumViewHolder extends RecyclerView.ViewHolder  implements IBinderCustomViewHolder
{
    DisplayImageOptions options;
    int width;
    int height;
    /**
     * Only decides whether the options cache covers on disk.
     */
    boolean mLocal = false;

    public AlbumViewHolder(View view,boolean islocal)
    {
        super(view);
        mLocal = islocal;
        this.options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .showImageForEmptyUri(ResourceIds.Drawable.ic_empty)
                .showImageOnFail(ResourceIds.Drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(!mLocal)
                .postProcessor(null)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(100))
                .build();
    }

    /**
     * Call before binding; width and height start at 0 and are used unchanged as the cover's
     * layout size and the image target size.
     */
    public void setupImageSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    @Override
    public void BinderCustomViewHolder(Object obj)
    {
        // A null item leaves the holder showing whatever it was last bound to.
        if(obj==null)
            return;
        Album album = (Album)obj;
        ImageView imageView = (ImageView)this.itemView.findViewById(ResourceIds.IdRes.albumCover);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        // The tag ties the image view to this album so late callbacks from an earlier binding can
        // be recognised.
        imageView.setTag(album);

        final ProgressBar spinner = (ProgressBar)this.itemView.findViewById(ResourceIds.IdRes.loading);
        TextView titlView = (TextView)this.itemView.findViewById(ResourceIds.IdRes.albumTitle);
        TextView countView = (TextView)this.itemView.findViewById(ResourceIds.IdRes.albumCount);

        if (album != null)
        {
            // Picasa albums hide the count; onLoadingComplete may still write a number into it,
            // but it stays GONE until a non-Picasa album is bound.
            if(album.from == Source.Picasa)
            {
                countView.setVisibility(View.GONE);
            }else
            {
                countView.setText(String.valueOf(album.count));
                countView.setVisibility(View.VISIBLE);
            }
            titlView.setText(album.name);
        }

        final DisplayImageOptions optionsInner = options;
        ImageLoadingListener listener = new SimpleImageLoadingListener()
        {
            @Override
            public void onLoadingStarted(String imageUri, View viewt)
            {
                // Unlike the adapter, the overlay stays visible while loading; only the image is
                // cleared and the spinner shown.
                spinner.setVisibility(View.VISIBLE);
                ((ImageView)viewt).setImageBitmap(null);
            }

            @Override
            public void onLoadingFailed(String imageUri, View viewt, FailReason failReason)
            {
                // Only the spinner is hidden; the texts set at bind time remain.
                spinner.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View viewt, Bitmap loadedImage)
            {
                spinner.setVisibility(View.GONE);

                // texts are only set if the view still shows the album that was loaded
                View anchorView = (View)viewt.getParent().getParent();
                View textLayout = anchorView.findViewById(ResourceIds.IdRes.text_layout);
                textLayout.setVisibility(View.VISIBLE);
                TextView titlView = (TextView)anchorView.findViewById(ResourceIds.IdRes.albumTitle);
                TextView countView = (TextView)anchorView.findViewById(ResourceIds.IdRes.albumCount);
                Album al = (Album)viewt.getTag();
                // The null check on path is needed because equals is called on it; a rebound view
                // carries another tag and is left alone.
                if ((al != null) && (al.path != null) && (al.path.equals(imageUri)))
                {
                    titlView.setText(al.name);
                    countView.setText(String.valueOf(al.count));
                }
            }
        };

        loadImageByPath(optionsInner, album.path, imageView, listener);
    }

    protected void loadImageByPath(DisplayImageOptions options, String uri, ImageView imageView, ImageLoadingListener listener)
    {
        ImageLoader imgLoader = ImageLoader.getInstance();
        // Cancel the pending request for this view first, so an old cover cannot overwrite the new
        // one.
        imgLoader.cancelDisplayTask(imageView);

        imageView.clearAnimation();
        imageView.setImageDrawable(null);

        ImageViewAware imageAware = new ImageViewAware(imageView);
        ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(imageAware, new ImageSize(width, height));

        if (uri != null && !uri.isEmpty())
        {
            String memCacheKey = MemoryCacheUtils.generateKey(uri, targetSize);
            List<Bitmap> list = MemoryCacheUtils.findCachedBitmapsForImageUri(memCacheKey, ImageLoader.getInstance().getMemoryCache());
            int size = list.size();
            // A cached bitmap is shown without onLoadingStarted or a fade-in, and
            // onLoadingComplete runs before the bitmap is set.
            if (size > 0)
            {
                Bitmap b= list.get(0);
                if (b != null)
                {
                    if(listener != null)
                        listener.onLoadingComplete(uri, imageView, b);

                    imageView.setImageBitmap(b);
                    return;
                }
            }
        }

        // Cache misses and null or empty uris end here; the options map the latter to the ic_empty
        // image.
        imgLoader.displayImage(uri, imageAware, options, targetSize, listener, null);
    }
}
