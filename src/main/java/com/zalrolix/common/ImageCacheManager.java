package com.zalrolix.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.AsyncTaskExecutor2;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.screens.upload.network.UploadHttpHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps decoded bitmaps in an in-memory cache keyed by a hash string, and keeps downloaded source
 * files under the upsell cache directory. Lookups go memory cache first, then local file, then the
 * network.
 */
public class ImageCacheManager
{
    /**
     * Fetches one URL into the upsell cache directory on a background executor, then decodes it on
     * the main thread into the memory cache under cacheKey.
     */
    private class DiskDownloadTask implements Runnable
    {
        private String cacheKey;
        private String sourceUrl;

        /**
         * Argument order is (cacheKey, sourceUrl), the reverse of startDiskDownload(url, key),
         * which swaps them when it builds the task.
         */
        DiskDownloadTask(String str, String str2)
        {
            this.cacheKey = str;
            this.sourceUrl = str2;
        }

        @Override
        public void run()
        {
            if (this.sourceUrl != null)
            {
                String str2 = getUpsellCacheDir();
                String str = null;
                String str3 = getCachedFilePath(this.sourceUrl);
                // A file already at the hashed path is reused without downloading it again.
                if (!new File(str3).exists())
                {
                    File file = new File(str2);
                    if (!file.exists())
                    {
                        file.mkdirs();
                    }
                    // Up to three download attempts
                    for (int i = 0; i < 3; i++)
                    {
                        try
                        {
                            // Each attempt writes to a fresh temp file in the cache directory, so
                            // a partial pull never lands on the final hashed name.
                            File createTempFile = File.createTempFile("source", ".png", new File(str2));
                            if (UploadHttpHelper.pull(this.sourceUrl, createTempFile.getAbsolutePath()))
                            {
                                // The rename publishes the file under its hashed name, which later
                                // lookups test with File.exists().
                                if (createTempFile.renameTo(new File(str3)))
                                {
                                    str = str3;
                                }
                                else
                                {
                                    // Keep using the temporary file when it cannot be renamed
                                    str = createTempFile.getAbsolutePath();
                                }
                                // Stops after the first successful pull. When all three attempts
                                // fail, str stays null and the URL is removed from the pending
                                // list.
                                break;
                            }
                        }
                        catch (IOException iOException)
                        {
                            iOException.printStackTrace();
                        }
                    }
                }
                else
                {
                    str = str3;
                }
                if (str != null)
                {
                    final String downloadedPath = str;
                    // UIL decoding and the listener callbacks below start from the main thread.
                    ThreadDispatcher.getInstance().postInMainQuery(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (downloadedPath != null)
                            {
                                // Decodes to fit at most 1500x500. On success the URL stays in
                                // pendingDownloadUrls, so downloadAndCacheImage ignores that URL
                                // from then on.
                                ImageLoader.getInstance().loadImage(ImageDownloader.Scheme.FILE.wrap(downloadedPath), new ImageSize(1500, 500), new SimpleImageLoadingListener()
                                {
                                    @Override
                                    public void onLoadingFailed(String str, View view, FailReason failReason)
                                    {
                                        // Removing the URL only on failure lets a later
                                        // downloadAndCacheImage call retry it.
                                        ImageCacheManager.this.pendingDownloadUrls.remove(DiskDownloadTask.this.sourceUrl);
                                    }

                                    @Override
                                    public void onLoadingComplete(String str, View view, Bitmap bitmap)
                                    {
                                        ImageCacheManager.this.memoryCache.put(DiskDownloadTask.this.cacheKey, bitmap);
                                    }

                                    @Override
                                    public void onLoadingStarted(String str, View view)
                                    {
                                    }
                                });
                            }
                        }
                    });
                }
                else
                {
                    // pendingDownloadUrls is only changed on the main thread here, because
                    // ArrayList is not thread-safe.
                    ThreadDispatcher.getInstance().postInMainQuery(new Runnable() {
                        @Override
                        public void run()
                        {
                            ImageCacheManager.this.pendingDownloadUrls.remove(DiskDownloadTask.this.sourceUrl);
                        }
                    });
                }
            }
        }
    }

    public interface ImageLoadListener
    {
        public void onLoadingCompleted(String str, View view, Bitmap bitmap);
    }


    private static String TAG = ImageCacheManager.class.getSimpleName();
    /**
     * Used by displayImage. Keeps the ImageView's current drawable while loading and caches on
     * disk, not in UIL's memory cache.
     */
    private final DisplayImageOptions defaultDisplayOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(false).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.ARGB_8888).considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
    /**
     * Used for prefetching and loadImageEnsureComplete. Clears the view before loading and caches
     * on disk.
     */
    private final DisplayImageOptions diskCacheOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.ARGB_8888).considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
    /**
     * Caches in UIL memory only, at full size (scale type NONE). cacheImageWithUIL writes the disk
     * copy itself after decoding.
     */
    private final DisplayImageOptions memoryOnlyOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(false).imageScaleType(ImageScaleType.NONE).bitmapConfig(Bitmap.Config.ARGB_8888).considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
    /**
     * RGB_565 uses 2 bytes per pixel instead of 4. Chosen for density of 3.0 or more, or for
     * PAD_3x4 screens.
     */
    private final DisplayImageOptions rgb565Options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(false).considerExifParams(true).imageScaleType(ImageScaleType.NONE).bitmapConfig(Bitmap.Config.RGB_565).build();
    /**
     * The argument 100 is passed to the LRULimitedMemoryCache constructor; the other members of LRULimitedMemoryCache are used only
     * through get and put.
     */
    private com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache memoryCache = new com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache(100);
    /**
     * URLs queued or in flight through downloadAndCacheImage, so duplicate requests are dropped.
     */
    private ArrayList<String> pendingDownloadUrls = new ArrayList();
    private static ImageCacheManager instance = null;

    private ImageCacheManager()
    {
    }

    /**
     * Lazy init without synchronization, so it must be called from a single thread (normally the
     * main thread) or two instances can be created.
     */
    public static ImageCacheManager getInstance()
    {
        if (instance == null)
        {
            instance = new ImageCacheManager();
        }
        return instance;
    }

    /**
     * Parameters are (url, cacheKey). Returns without queuing anything if the hashed file already
     * exists, and in that case the URL stays in pendingDownloadUrls.
     */
    private void startDiskDownload(String str, String str2)
    {
        if (str != null && str.length() > 0)
        {
            if (str2 != null && str2.length() > 0)
            {
                File file = new File(getCachedFilePath(str));
                if (!file.exists())
                {
                    try
                    {
                        AsyncTaskExecutor2.execute(new DiskDownloadTask(str2, str));
                        return;
                    }
                    catch (RejectedExecutionException e)
                    {
                        // When the executor is saturated, the URL is removed so a later call can
                        // queue it again.
                        this.pendingDownloadUrls.remove(str);
                        return;
                    }
                }
                return;
            }
            Logger.e(TAG, "doLoadImage--->key==null!");
            return;
        }
        Logger.e(TAG, "doLoadImage--->imageurl==null!");
    }

    /**
     * Loads str into UIL's memory cache, then writes the decoded bitmap to UIL's disk cache on the
     * FP-background thread, off the UIL callback thread.
     */
    public void cacheImageWithUIL(final String str)
    {
        ImageLoader.getInstance().loadImage(str, this.memoryOnlyOptions, new SimpleImageLoadingListener()
        {
            @Override
            public void onLoadingComplete(String str2, View view, final Bitmap bitmap)
            {
                super.onLoadingComplete(str2, view, bitmap);
                ThreadDispatcher.getInstance().postInBackground(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // The bitmap may have been recycled by the time the background
                            // runnable runs.
                            if (bitmap != null && !bitmap.isRecycled())
                            {
                                ImageLoader.getInstance().getDiskCache().save(str, bitmap);
                            }
                        }
                        catch (IOException iOException)
                        {
                            iOException.printStackTrace();
                        }
                        catch (IllegalStateException e)
                        {
                            // The disk cache save can throw IllegalStateException; it is caught
                            // here so it does not kill the shared background thread.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    public void displayImage(String str, ImageSize imageSize, ImageView imageView, int i, ImageLoadListener imageLoadListener)
    {
        displayImage(str, null, imageSize, imageView, i, imageLoadListener);
    }

    /**
     * str2 is an optional cache key. When non-empty, it replaces the URL hash for both the memory
     * cache and the disk file name. The fallback resource i is applied only when it is not -1.
     */
    public void displayImage(String str, String str2, ImageSize imageSize, ImageView imageView, int i, ImageLoadListener imageLoadListener)
    {
        if (imageView == null)
        {
            Logger.e(TAG, "loadBanner--->imageview==null!");
            return;
        }
        if (str == null || str.length() <= 0)
        {
            if (i != -1)
            {
                imageView.setImageResource(i);
            }
            Logger.e(TAG, "loadBanner--->m_cur_banner_url==null!");
            return;
        }
        String stringHash = !TextUtils.isEmpty(str2) ? str2 : HashUtils.getStringHash(str);
        Bitmap bitmap = null;
        try
        {
            bitmap = this.memoryCache.get(stringHash);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (bitmap != null)
        {
            imageView.setImageBitmap(bitmap);
            if (imageLoadListener != null)
            {
                imageLoadListener.onLoadingCompleted(str, imageView, bitmap);
                return;
            }
            return;
        }
        // With a key, the path is <images dir>/mydeals_userphoto/<key>.png. Without one, it is the
        // upsell cache path built from the URL hash.
        String cachedFilePath = !TextUtils.isEmpty(str2) ? generateDiskCachePath(str2) + ".png" : getCachedFilePath(str);
        String str3 = new File(cachedFilePath).exists() ? ImageDownloader.Scheme.FILE.wrap(cachedFilePath) : str;
        ImageViewAware imageViewAware = new ImageViewAware(imageView);
        ImageLoader imageLoader = ImageLoader.getInstance();
        // A local file: URI is not copied into UIL's disk cache a second time.
        DisplayImageOptions displayImageOptions = (TextUtils.isEmpty(str3) || !str3.startsWith("file:")) ? this.defaultDisplayOptions : new DisplayImageOptions.Builder().cloneFrom(this.defaultDisplayOptions).cacheOnDisk(false).build();
        final String str4 = stringHash;
        imageLoader.displayImage(str3, imageViewAware, displayImageOptions, imageSize, new SimpleImageLoadingListener()
        {
            @Override
            public void onLoadingCancelled(String str, View view)
            {
                if (i != -1)
                {
                    imageView.setImageResource(i);
                }
                if (imageLoadListener != null)
                {
                    imageLoadListener.onLoadingCompleted(str, imageView, null);
                }
            }

            @Override
            public void onLoadingComplete(String str, View view, Bitmap bitmap2)
            {
                // The bitmap is saved to generateDiskCachePath(str2), which has no ".png" suffix,
                // while the lookup above checks the path with ".png". A null str2 yields
                // ".../mydeals_userphoto/null".
                ImageCacheManager.this.memoryCache.put(str4, bitmap2);
                CommonUtils.saveBitmapToStorage(bitmap2, ImageCacheManager.this.generateDiskCachePath(str2));
                imageView.setImageBitmap(bitmap2);
                if (imageLoadListener != null)
                {
                    imageLoadListener.onLoadingCompleted(str, imageView, bitmap2);
                }
            }

            @Override
            public void onLoadingFailed(String str, View view, FailReason failReason)
            {
                if (i != -1)
                {
                    imageView.setImageResource(i);
                }
                if (imageLoadListener != null)
                {
                    imageLoadListener.onLoadingCompleted(str, imageView, null);
                }
            }

            @Override
            public void onLoadingStarted(String str, View view)
            {
            }
        }, null);
    }

    /**
     * No-op if the URL is already pending. The memory-cache key is the URL's hash.
     */
    public void downloadAndCacheImage(String str)
    {
        if (!this.pendingDownloadUrls.contains(str))
        {
            this.pendingDownloadUrls.add(str);
            startDiskDownload(str, HashUtils.getStringHash(str));
        }
    }

    public void downloadAndCacheImageWithUIL(String str)
    {
        ImageLoader.getInstance().loadImage(str, this.diskCacheOptions, new SimpleImageLoadingListener()
        {
            @Override
            public void onLoadingComplete(String str2, View view, Bitmap bitmap)
            {
                Logger.d(ImageCacheManager.TAG, "downloadAndCacheImageWithUIL--->Success, url = " + str2);
            }

            @Override
            public void onLoadingFailed(String str2, View view, FailReason failReason)
            {
            }

            @Override
            public void onLoadingStarted(String str2, View view)
            {
            }
        });
    }

    /**
     * Returns <dir>/mydeals_userphoto/<str>. It creates that path as a directory if it is missing,
     * and returns null when there is no application context.
     */
    public String generateDiskCachePath(String str)
    {
        Context applicationContext = AppConfig.getApplication().getApplicationContext();
        if (applicationContext == null)
        {
            return null;
        }
        String path = applicationContext.getFileStreamPath("Images").getPath();
        // Falls back to external cache storage when the internal "Images" path is empty and
        // external storage is mounted or not removable, and to the internal cache directory
        // otherwise.
        String path2 = (path == null || path.isEmpty()) ? "mounted".equals(Environment.getExternalStorageState()) || !CommonUtils.isExternalStorageRemovable() ? com.alnoro.wrenda.commonlibrary.tools.system.StorageUtils.getExternalCacheDir(applicationContext).getPath() : applicationContext.getCacheDir().getPath() : path;
        String str2 = path2 + "/" + "mydeals_userphoto" + "/";
        String str3 = str2 + str;
        File file = new File(str3);
        if (!file.exists())
        {
            file.mkdirs();
        }
        return str3;
    }

    private String getCachedFilePath(String str)
    {
        // Example: a URL whose hash is H maps to <item cache path>/upsell_resource/H.png.
        return getUpsellCacheDir() + File.separator + HashUtils.getStringHash(str) + ".png";
    }

    private String getUpsellCacheDir()
    {
        return String.format("%s/%s", MDCart.getItemCachePath(), "upsell_resource");
    }

    /**
     * Queues a disk download for every string in the array. Entries that are not strings are
     * logged and skipped.
     */
    public void initPicMap(JSONArray jSONArray)
    {
        if (jSONArray == null || jSONArray.length() <= 0)
        {
            Logger.e(TAG, "initPicMap--->bannerUrls == null!");
            return;
        }
        for (int i = 0; i < jSONArray.length(); i++)
        {
            try
            {
                downloadAndCacheImage(jSONArray.getString(i));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void loadImage(String str, ImageView imageView, ImageLoadListener imageLoadListener)
    {
        loadImage(str, new ImageSize(1500, 1500), imageView, -1, imageLoadListener);
    }

    public void loadImage(String str, ImageSize imageSize, ImageLoadListener imageLoadListener)
    {
        // Loads with no view and fallback -1. On other devices null options are passed, so UIL's
        // configured defaults apply.
        loadImage(str, imageSize, null, -1, (AppConfig.getApplication().getResources().getDisplayMetrics().density >= 3.0f || CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) ? this.rgb565Options : null, imageLoadListener);
    }

    public void loadImage(String str, ImageSize imageSize, ImageView imageView, int i, ImageLoadListener imageLoadListener)
    {
        loadImage(str, imageSize, imageView, i, (AppConfig.getApplication().getResources().getDisplayMetrics().density >= 3.0f || CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) ? this.rgb565Options : null, imageLoadListener);
    }

    /**
     * The memory key is always the URL hash. A null imageSize falls back to the full screen size
     * with CROP scaling.
     */
    public void loadImage(String str, ImageSize imageSize, ImageView imageView, int i, DisplayImageOptions displayImageOptions, ImageLoadListener imageLoadListener)
    {
        if (str != null && str.length() > 0)
        {
            String stringHash = HashUtils.getStringHash(str);
            Bitmap bitmap = null;
            try
            {
                bitmap = this.memoryCache.get(stringHash);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if (bitmap == null)
            {
                String str2 = getCachedFilePath(str);
                // Prefers the local upsell copy written by DiskDownloadTask over the network URL.
                String str3 = new File(str2).exists() ? ImageDownloader.Scheme.FILE.wrap(str2) : str;
                ImageSize imageSize2 = imageSize == null ? new ImageSize(CommonUtils.getScreenSize(AppConfig.getApplication()).getWidth(), CommonUtils.getScreenSize(AppConfig.getApplication()).getHeight()) : imageSize;
                NonViewAware nonViewAware = new NonViewAware(imageSize2, ViewScaleType.CROP);
                ImageLoader.getInstance().displayImage(str3, nonViewAware, displayImageOptions, new SimpleImageLoadingListener()
                {
                    @Override
                    public void onLoadingComplete(String str4, View view, Bitmap bitmap2)
                    {
                        // A failed load stores nothing here. It falls through to the fallback
                        // resource and a null bitmap for the listener.
                        ImageCacheManager.this.memoryCache.put(stringHash, bitmap2);
                        if (imageView != null)
                        {
                            imageView.setImageBitmap(bitmap2);
                        }
                        if (imageLoadListener != null)
                        {
                            imageLoadListener.onLoadingCompleted(str4, imageView, bitmap2);
                        }
                        Logger.e(ImageCacheManager.TAG, "image load complete: " + str4);
                    }

                    @Override
                    public void onLoadingFailed(String str4, View view, FailReason failReason)
                    {
                        if (i != -1)
                        {
                            if (imageView != null)
                            {
                                imageView.setImageResource(i);
                            }
                        }
                        Logger.e(ImageCacheManager.TAG, "image load failed: " + str4);
                        if (imageLoadListener != null)
                        {
                            imageLoadListener.onLoadingCompleted(str4, imageView, null);
                        }
                    }

                    @Override
                    public void onLoadingStarted(String str4, View view)
                    {
                        Logger.e(ImageCacheManager.TAG, "image load start: " + str4);
                    }
                });
                return;
            }
            else
            {
                if (imageView != null)
                {
                    imageView.setImageBitmap(bitmap);
                }
                if (imageLoadListener != null)
                {
                    imageLoadListener.onLoadingCompleted(str, imageView, bitmap);
                    return;
                }
                return;
            }
        }
        if (i != -1 && imageView != null)
        {
            imageView.setImageResource(i);
        }
        Logger.e(TAG, "loadBanner--->m_cur_banner_url==null!");
    }

    /**
     * Cancels any pending UIL task for the view and blanks it, then serves from UIL's memory cache
     * at a 512x512 target, or loads through a NonViewAware. The view is never set here; the
     * listener must set it.
     */
    public void loadImageEnsureComplete(String str, ImageView imageView, ImageLoadingListener listener)
    {
        if (imageView != null)
        {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.clearAnimation();
            imageView.setImageDrawable(null);
        }
        NonViewAware nonViewAware = new NonViewAware(new ImageSize(512, 512), imageView == null ? ViewScaleType.FIT_INSIDE : ViewScaleType.fromImageView(imageView));
        // Only a bitmap cached under the same URI and target-size key counts as a hit.
        List<Bitmap> findCachedBitmapsForImageUri = MemoryCacheUtils.findCachedBitmapsForImageUri(MemoryCacheUtils.generateKey(str, ImageSizeUtils.defineTargetSizeForView(nonViewAware, new ImageSize(512, 512))), ImageLoader.getInstance().getMemoryCache());
        if (findCachedBitmapsForImageUri.size() <= 0 || findCachedBitmapsForImageUri.get(0) == null)
        {
            ImageLoader.getInstance().displayImage(str, nonViewAware, this.diskCacheOptions, listener);
        }
        else if (listener != null)
        {
            listener.onLoadingComplete(str, imageView, findCachedBitmapsForImageUri.get(0));
        }
    }

    public void loadImageEnsureComplete(String str, ImageSize imageSize, DisplayImageOptions displayImageOptions, ImageView imageView, ImageLoadingListener listener)
    {
        if (imageView != null)
        {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.clearAnimation();
            imageView.setImageDrawable(null);
        }
        NonViewAware nonViewAware = new NonViewAware(imageSize, imageView == null ? ViewScaleType.FIT_INSIDE : ViewScaleType.fromImageView(imageView));
        List<Bitmap> findCachedBitmapsForImageUri = MemoryCacheUtils.findCachedBitmapsForImageUri(MemoryCacheUtils.generateKey(str, ImageSizeUtils.defineTargetSizeForView(nonViewAware, imageSize)), ImageLoader.getInstance().getMemoryCache());
        if (findCachedBitmapsForImageUri.size() <= 0 || findCachedBitmapsForImageUri.get(0) == null)
        {
            // When the given options cache on disk, a file: URI gets a clone of them with disk
            // caching turned off. Null options pass through unchanged.
            DisplayImageOptions displayImageOptions2 = (displayImageOptions == null || !displayImageOptions.isCacheOnDisk() || TextUtils.isEmpty(str) || !str.startsWith("file:")) ? displayImageOptions : new DisplayImageOptions.Builder().cloneFrom(displayImageOptions).cacheOnDisk(false).build();
            ImageLoader.getInstance().displayImage(str, nonViewAware, displayImageOptions2, listener);
        }
        else if (listener != null)
        {
            listener.onLoadingComplete(str, imageView, findCachedBitmapsForImageUri.get(0));
        }
    }
}
