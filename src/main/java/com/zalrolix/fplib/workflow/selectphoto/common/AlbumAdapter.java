/*
 * Binds Album items to adapter cells, each with a cover image sized by setupImageSize, a loading
 * spinner and a title and count overlay. getView stores the album as the image view's tag and
 * passes a listener to loadImageByPath. loadImageByPath shows a bitmap straight from the Universal
 * Image Loader memory cache when one exists and otherwise starts an asynchronous load. The
 * listener hides the overlay while loading and restores it on success or failure, writing the
 * texts only if the tag still holds the album whose path was loaded.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class AlbumAdapter extends ArrayAdapter<Album>
{
    protected DisplayImageOptions options;
    protected int width = 0;
    protected int height = 0;
    
    public AlbumAdapter(Context context, boolean isLocal)
    {
        super(context, ResourceIds.Layout.fplib_layout_album_cell, -1);
        // Disk caching is on only for non-local albums; RGB_565 uses two bytes per pixel instead
        // of four.
        this.options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .showImageForEmptyUri(ResourceIds.Drawable.ic_empty)
                .showImageOnFail(ResourceIds.Drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(!isLocal)
                .considerExifParams(true)
                .postProcessor(null)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(100))
                .build();
    }

    /**
     * Call before cells are bound, since width and height start at 0; each side is shrunk by 20,
     * so 200 by 150 gives a 180 by 130 cover.
     */
    public void setupImageSize(int w, int h)
    {
        this.width = w-20;
        this.height = h-20;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Album album = this.getItem(position);

        View view = convertView; 
        if (view == null)
        { 
            view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(ResourceIds.Layout.fplib_layout_album_cell, parent, false);
        }

        ImageView imageView = (ImageView)view.findViewById(ResourceIds.IdRes.albumCover);
        // Layout params are replaced on every bind so recycled cells follow the current size.
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        // The tag is the album this cell currently shows; the listener compares it with the loaded
        // uri.
        imageView.setTag(album);

        final ProgressBar spinner = (ProgressBar)view.findViewById(ResourceIds.IdRes.loading);
        
        final DisplayImageOptions optionsInner = options;
        ImageLoadingListener listener = new SimpleImageLoadingListener()
        {
            @Override
            public void onLoadingStarted(String imageUri, View viewt)
            {
                // Hides the overlay of the view two levels above the image while the cover loads;
                // the cell layout must keep that nesting.
                spinner.setVisibility(View.VISIBLE);
                ((ImageView)viewt).setImageBitmap(null);
                ((View)viewt.getParent().getParent()).findViewById(ResourceIds.IdRes.text_layout).setVisibility(View.INVISIBLE);
            }
            
            @Override
            public void onLoadingFailed(String imageUri, View viewt, FailReason failReason)
            {
                spinner.setVisibility(View.GONE);
                // Routing failure to onLoadingComplete with a null bitmap brings the overlay back,
                // so an album whose cover fails still shows its title and count.
                onLoadingComplete(imageUri, viewt, null);
            }
            
            @Override
            public void onLoadingComplete(String imageUri, View viewt, Bitmap loadedImage)
            {
                spinner.setVisibility(View.GONE);

                // texts are only set if the view still shows the album that was loaded
                View anchorView = (View)viewt.getParent().getParent();
                View textLayout = anchorView.findViewById(ResourceIds.IdRes.text_layout);
                textLayout.setVisibility(View.VISIBLE);
                TextView titlView = (TextView)textLayout.findViewById(ResourceIds.IdRes.albumTitle);
                TextView countView = (TextView)anchorView.findViewById(ResourceIds.IdRes.albumCount);
                Album al = (Album)viewt.getTag();
                // A mismatch means the cell was rebound to another album after this load began, so
                // its texts are left alone.
                if ((al != null) && TextUtils.equals(al.path, imageUri))
                {
                    titlView.setText(al.name);
                    countView.setText(String.valueOf(al.count));
                }
            }
        };
        
        loadImageByPath(optionsInner, album.path, imageView, listener);
        
        return view;
    }
    
    protected void loadImageByPath(DisplayImageOptions options, String uri, ImageView imageView, ImageLoadingListener listener)
    {
        ImageLoader imgLoader = ImageLoader.getInstance(); 
        // Cancelling first keeps an earlier request for this recycled view from landing on the new
        // album.
        imgLoader.cancelDisplayTask(imageView);

        imageView.clearAnimation();
        imageView.setImageDrawable(null);
        
        ImageViewAware imageAware = new ImageViewAware(imageView);
        // Width and height act as the fallback target size when the view has none; the result also
        // forms part of the memory cache key.
        ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(imageAware, new ImageSize(width, height));

        if (uri != null && !uri.isEmpty())
        {
            String memCacheKey = MemoryCacheUtils.generateKey(uri, targetSize);
            List<Bitmap> list = MemoryCacheUtils.findCachedBitmapsForImageUri(memCacheKey, ImageLoader.getInstance().getMemoryCache());
            int size = list.size();
            // On a cache hit the listener runs synchronously without onLoadingStarted, so the
            // overlay is shown and the bitmap set without a fade-in.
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

        // Cache misses and null or empty uris go here; the options supply the ic_empty image for
        // the latter.
        imgLoader.displayImage(uri, imageAware, options, targetSize, listener, null);
    }
}
