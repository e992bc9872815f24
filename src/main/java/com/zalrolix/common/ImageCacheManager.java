/*
 * Loads images through Universal Image Loader (UIL) and adds its own caching layer on top. The
 * loadImage and displayImage paths try a private 16 MB LRU memory cache keyed by a URL hash or a
 * caller key, then a PNG file on disk, then the URL itself, and they store each decoded bitmap
 * back in memory. downloadAndCacheImage prefetches URLs into an upsell_resource directory on
 * AsyncTaskExecutor2 with retried pulls, then decodes them through the main thread so that
 * loadImage finds them later. The WithUIL and loadImageEnsureComplete methods use UIL's own memory
 * and disk caches instead. One shared instance holds the cache and the pending-download list.
 */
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

public class ImageCacheManager
{
    /**
     * Downloads sourceUrl into the upsell file named by getCachedFilePath unless that file already
     * exists. Then, from the main thread, it has UIL decode the file at a 1500x500 target and
     * stores the bitmap in memoryCache under cacheKey.
     */
    private class DiskDownloadTask implements Runnable
    {
        /**
         * downloadAndCacheImage passes HashUtils.getStringHash(sourceUrl), the same key that
         * loadImage computes, so loadImage finds the decoded bitmap.
         */
        private String cacheKey;
        private String sourceUrl;

        DiskDownloadTask(String key, String url)
        {
            this.cacheKey = key;
            this.sourceUrl = url;
        }

        @Override
        public void run()
        {
            if (this.sourceUrl != null)
            {
                String cacheDir = getUpsellCacheDir();
                String localPath = null;
                // The file is checked again here because the task runs some time after
                // startDiskDownload's check, and the file may exist by then.
                String cachedPath = getCachedFilePath(this.sourceUrl);
                if (!new File(cachedPath).exists())
                {
                    File file = new File(cacheDir);
                    if (!file.exists())
                    {
                        // The mkdirs result is ignored. If the directory still does not exist,
                        // createTempFile throws IOException, which counts as one failed attempt.
                        file.mkdirs();
                    }
                    // Up to three download attempts
                    for (int i = 0; i < 3; i++)
                    {
                        try
                        {
                            // Each attempt downloads into a new, uniquely named temp file in the
                            // same directory as the final file.
                            File tempFile = File.createTempFile("source", ".png", new File(cacheDir));
                            if (UploadHttpHelper.pull(this.sourceUrl, tempFile.getAbsolutePath()))
                            {
                                // The rename gives the file the hashed name that loadImage and
                                // startDiskDownload look for. The fallback path serves this decode
                                // only, since later lookups check the hashed name.
                                if (tempFile.renameTo(new File(cachedPath)))
                                {
                                    localPath = cachedPath;
                                }
                                else
                                {
                                    // Keep using the temporary file when it cannot be renamed
                                    localPath = tempFile.getAbsolutePath();
                                }
                                // Stops after the first successful pull. When all three attempts
                                // fail, localPath stays null and the URL is removed from the pending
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
                    // A file that is already cached skips the download and goes straight to
                    // decoding.
                    localPath = cachedPath;
                }
                if (localPath != null)
                {
                    // This final copy lets the anonymous Runnable capture the path.
                    final String downloadedPath = localPath;
                    ThreadDispatcher.getInstance().postInMainQuery(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (downloadedPath != null)
                            {
                                ImageLoader.getInstance().loadImage(ImageDownloader.Scheme.FILE.wrap(downloadedPath), new ImageSize(1500, 500), new SimpleImageLoadingListener()
                                {
                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                                    {
                                        // A file that fails to decode releases the URL, so a later
                                        // downloadAndCacheImage call queues it again. The file
                                        // stays on disk, so that next task skips the download and
                                        // only decodes.
                                        ImageCacheManager.this.pendingDownloadUrls.remove(DiskDownloadTask.this.sourceUrl);
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap)
                                    {
                                        // On success the URL stays in pendingDownloadUrls, so
                                        // downloadAndCacheImage ignores it from then on.
                                        ImageCacheManager.this.memoryCache.put(DiskDownloadTask.this.cacheKey, bitmap);
                                    }

                                    @Override
                                    public void onLoadingStarted(String imageUri, View view)
                                    {
                                    }
                                });
                            }
                        }
                    });
                }
                else
                {
                    ThreadDispatcher.getInstance().postInMainQuery(new Runnable() {
                        @Override
                        public void run()
                        {
                            // All three attempts failed, so the URL is released on the main thread
                            // and can be queued again.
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
     * displayImage uses these options. UIL disk caching is on and UIL memory caching is off, since
     * memoryCache covers memory. IN_SAMPLE_INT lets UIL shrink the decode by an integer factor
     * toward the target, and the view keeps its old image while loading.
     */
    private final DisplayImageOptions defaultDisplayOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(false).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.ARGB_8888).considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
    /**
     * These match the default options but clear the view before loading. Prefetching and the
     * three-argument loadImageEnsureComplete use them.
     */
    private final DisplayImageOptions diskCacheOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.ARGB_8888).considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
    /**
     * cacheImageWithUIL uses these options: a full-size decode (ImageScaleType.NONE) kept only in
     * UIL's memory cache, because that method writes the bitmap to UIL's disk cache itself.
     */
    private final DisplayImageOptions memoryOnlyOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(false).imageScaleType(ImageScaleType.NONE).bitmapConfig(Bitmap.Config.ARGB_8888).considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
    /**
     * RGB_565 takes 2 bytes per pixel, against 4 for ARGB_8888. A 1500x1500 image then needs
     * 4,500,000 bytes instead of 9,000,000, so three fit in the 16,777,216-byte memoryCache
     * instead of one. The loadImage overloads pick these options for high-density or PAD_3x4
     * screens.
     */
    private final DisplayImageOptions rgb565Options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(false).considerExifParams(true).imageScaleType(ImageScaleType.NONE).bitmapConfig(Bitmap.Config.RGB_565).build();
    /**
     * The limit is in bytes: 16 MB, the most UIL takes for a limited memory cache without a warning.
     * The other members of LRULimitedMemoryCache are used only through get and put.
     */
    private com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache memoryCache = new com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache(16 * 1024 * 1024);
    /**
     * Holds URLs queued by downloadAndCacheImage so duplicates are skipped. An entry is removed
     * only when the executor refuses the task, all downloads fail or the file fails to decode.
     */
    private ArrayList<String> pendingDownloadUrls = new ArrayList();
    private static ImageCacheManager instance = null;

    private ImageCacheManager()
    {
    }

    /**
     * The instance is created on the first call and reused after that, and nothing resets it.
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
     * A null or empty url or key is logged and ignored. When the hashed file already exists, no
     * task starts. In both cases the URL stays in pendingDownloadUrls.
     */
    private void startDiskDownload(String url, String key)
    {
        if (url != null && url.length() > 0)
        {
            if (key != null && key.length() > 0)
            {
                File file = new File(getCachedFilePath(url));
                if (!file.exists())
                {
                    try
                    {
                        AsyncTaskExecutor2.execute(new DiskDownloadTask(key, url));
                        return;
                    }
                    catch (RejectedExecutionException e)
                    {
                        // The executor refused the task, so the URL is released right away and can
                        // be retried later.
                        this.pendingDownloadUrls.remove(url);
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
     * Loads url into UIL's memory cache, then writes the decoded bitmap to UIL's disk cache on the
     * FP-background thread, off the UIL callback thread.
     */
    public void cacheImageWithUIL(final String url)
    {
        ImageLoader.getInstance().loadImage(url, this.memoryOnlyOptions, new SimpleImageLoadingListener()
        {
            @Override
            public void onLoadingComplete(String imageUri, View view, final Bitmap bitmap)
            {
                super.onLoadingComplete(imageUri, view, bitmap);
                ThreadDispatcher.getInstance().postInBackground(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Write failures (IOException) and IllegalStateException are printed and
                        // dropped. UIL's getDiskCache throws IllegalStateException when
                        // ImageLoader has no configuration.
                        try
                        {
                            // The bitmap is checked on the background thread, because it may have
                            // been recycled between the UIL callback and this job.
                            if (bitmap != null && !bitmap.isRecycled())
                            {
                                // UIL's disk cache stores the bitmap under the original url, so
                                // later UIL loads of that url can read it from disk.
                                ImageLoader.getInstance().getDiskCache().save(url, bitmap);
                            }
                        }
                        catch (IOException iOException)
                        {
                            iOException.printStackTrace();
                        }
                        catch (IllegalStateException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    public void displayImage(String url, ImageSize imageSize, ImageView imageView, int fallbackResId, ImageLoadListener imageLoadListener)
    {
        // Passing a null key makes the URL hash the memory key and the upsell file from
        // getCachedFilePath the disk lookup.
        displayImage(url, null, imageSize, imageView, fallbackResId, imageLoadListener);
    }

    /**
     * key is an optional cache key. When non-empty, it replaces the URL hash for both the memory
     * cache and the disk file name. The fallback resource fallbackResId is applied only when it is not -1.
     */
    public void displayImage(String url, String key, ImageSize imageSize, ImageView imageView, int fallbackResId, ImageLoadListener imageLoadListener)
    {
        // Without a view nothing is shown and the listener is not called.
        if (imageView == null)
        {
            Logger.e(TAG, "loadBanner--->imageview==null!");
            return;
        }
        if (url == null || url.length() <= 0)
        {
            // An empty url shows the fallback when one is set, and the listener is not called.
            if (fallbackResId != -1)
            {
                imageView.setImageResource(fallbackResId);
            }
            Logger.e(TAG, "loadBanner--->m_cur_banner_url==null!");
            return;
        }
        // Example: key "avatar" gives memory key "avatar" and disk lookup
        // <dir>/mydeals_userphoto/avatar.png. An empty key falls back to the URL hash and the
        // upsell file path.
        String memoryKey = !TextUtils.isEmpty(key) ? key : HashUtils.getStringHash(url);
        Bitmap bitmap = null;
        try
        {
            // Any exception from the cache lookup is printed and treated as a miss.
            bitmap = this.memoryCache.get(memoryKey);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (bitmap != null)
        {
            // On a memory hit the view is set and the listener is called synchronously with the
            // original url, with no UIL request.
            imageView.setImageBitmap(bitmap);
            if (imageLoadListener != null)
            {
                imageLoadListener.onLoadingCompleted(url, imageView, bitmap);
                return;
            }
            return;
        }
        String cachedFilePath = !TextUtils.isEmpty(key) ? generateDiskCachePath(key) + ".png" : getCachedFilePath(url);
        String loadUri = new File(cachedFilePath).exists() ? ImageDownloader.Scheme.FILE.wrap(cachedFilePath) : url;
        ImageViewAware imageViewAware = new ImageViewAware(imageView);
        ImageLoader imageLoader = ImageLoader.getInstance();
        // For file: URIs, a copy of the default options turns UIL disk caching off, so UIL does
        // not store a second copy of a file that is already local.
        DisplayImageOptions displayImageOptions = (TextUtils.isEmpty(loadUri) || !loadUri.startsWith("file:")) ? this.defaultDisplayOptions : new DisplayImageOptions.Builder().cloneFrom(this.defaultDisplayOptions).cacheOnDisk(false).build();
        // The final null is UIL's progress listener, and imageSize is the target decode size.
        imageLoader.displayImage(loadUri, imageViewAware, displayImageOptions, imageSize, new SimpleImageLoadingListener()
        {
            @Override
            public void onLoadingCancelled(String imageUri, View view)
            {
                // A cancel is handled like a failure: the fallback is shown when set, then the
                // listener is called with a null bitmap.
                if (fallbackResId != -1)
                {
                    imageView.setImageResource(fallbackResId);
                }
                if (imageLoadListener != null)
                {
                    imageLoadListener.onLoadingCompleted(imageUri, imageView, null);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
            {
                // The bitmap is saved to generateDiskCachePath(key), which has no ".png" suffix,
                // while the lookup above checks the path with ".png". A null key yields
                // ".../mydeals_userphoto/null".
                ImageCacheManager.this.memoryCache.put(memoryKey, loadedImage);
                CommonUtils.saveBitmapToStorage(loadedImage, ImageCacheManager.this.generateDiskCachePath(key));
                imageView.setImageBitmap(loadedImage);
                if (imageLoadListener != null)
                {
                    imageLoadListener.onLoadingCompleted(imageUri, imageView, loadedImage);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason)
            {
                // This is the same handling as onLoadingCancelled.
                if (fallbackResId != -1)
                {
                    imageView.setImageResource(fallbackResId);
                }
                if (imageLoadListener != null)
                {
                    imageLoadListener.onLoadingCompleted(imageUri, imageView, null);
                }
            }

            @Override
            public void onLoadingStarted(String imageUri, View view)
            {
            }
        }, null);
    }

    public void downloadAndCacheImage(String url)
    {
        // The key is the URL hash, which matches loadImage's memory key. After the task finishes,
        // loadImage(url) therefore gets the bitmap from memoryCache or the upsell file instead of
        // the network.
        if (!this.pendingDownloadUrls.contains(url))
        {
            this.pendingDownloadUrls.add(url);
            startDiskDownload(url, HashUtils.getStringHash(url));
        }
    }

    public void downloadAndCacheImageWithUIL(String url)
    {
        // The load goes through UIL with diskCacheOptions, so the image lands in UIL's own disk
        // cache, not the upsell directory. Only success is logged, and a failure is ignored.
        ImageLoader.getInstance().loadImage(url, this.diskCacheOptions, new SimpleImageLoadingListener()
        {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap)
            {
                Logger.d(ImageCacheManager.TAG, "downloadAndCacheImageWithUIL--->Success, url = " + imageUri);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason)
            {
            }

            @Override
            public void onLoadingStarted(String imageUri, View view)
            {
            }
        });
    }

    /**
     * Returns <dir>/mydeals_userphoto/<fileName>. It creates that path as a directory if it is missing,
     * and returns null when there is no application context.
     */
    public String generateDiskCachePath(String fileName)
    {
        Context applicationContext = AppConfig.getApplication().getApplicationContext();
        if (applicationContext == null)
        {
            return null;
        }
        // The external or internal cache directory is used only when this Images path is null or
        // empty.
        String path = applicationContext.getFileStreamPath("Images").getPath();
        // The external cache is chosen when storage is mounted or not removable; otherwise the
        // app's internal cache directory is used.
        String baseDir = (path == null || path.isEmpty()) ? "mounted".equals(Environment.getExternalStorageState()) || !CommonUtils.isExternalStorageRemovable() ? com.alnoro.wrenda.commonlibrary.tools.system.StorageUtils.getExternalCacheDir(applicationContext).getPath() : applicationContext.getCacheDir().getPath() : path;
        String dirPath = baseDir + "/" + "mydeals_userphoto" + "/";
        String filePath = dirPath + fileName;
        File file = new File(filePath);
        if (!file.exists())
        {
            file.mkdirs();
        }
        return filePath;
    }

    private String getCachedFilePath(String url)
    {
        // Example: for a URL hashing to H this returns <item cache>/upsell_resource/H.png.
        // startDiskDownload, DiskDownloadTask and loadImage all build the path here, so a file
        // written by the prefetch is found by the loads.
        return getUpsellCacheDir() + File.separator + HashUtils.getStringHash(url) + ".png";
    }

    private String getUpsellCacheDir()
    {
        // Builds the upsell_resource subdirectory under the path returned by
        // MDCart.getItemCachePath().
        return String.format("%s/%s", MDCart.getItemCachePath(), "upsell_resource");
    }

    public void initPicMap(JSONArray urlArray)
    {
        // Each string in urlArray is queued for prefetch, and a null or empty array is logged and
        // ignored.
        if (urlArray == null || urlArray.length() <= 0)
        {
            Logger.e(TAG, "initPicMap--->bannerUrls == null!");
            return;
        }
        for (int i = 0; i < urlArray.length(); i++)
        {
            try
            {
                downloadAndCacheImage(urlArray.getString(i));
            }
            catch (JSONException e)
            {
                // A JSONException skips only that element, and the loop goes on with the next
                // index.
                e.printStackTrace();
            }
        }
    }

    public void loadImage(String url, ImageView imageView, ImageLoadListener imageLoadListener)
    {
        // Uses a fixed 1500x1500 target and no fallback, and picks options by the same device rule
        // as the overloads below.
        loadImage(url, new ImageSize(1500, 1500), imageView, -1, imageLoadListener);
    }

    public void loadImage(String url, ImageSize imageSize, ImageLoadListener imageLoadListener)
    {
        // With no view, the result reaches the caller only through the listener.
        loadImage(url, imageSize, null, -1, (AppConfig.getApplication().getResources().getDisplayMetrics().density >= 3.0f || CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) ? this.rgb565Options : null, imageLoadListener);
    }

    public void loadImage(String url, ImageSize imageSize, ImageView imageView, int fallbackResId, ImageLoadListener imageLoadListener)
    {
        // Screens with density 3.0 or more, or of type PAD_3x4, get rgb565Options. Others pass
        // null, which makes UIL use its configured default options.
        loadImage(url, imageSize, imageView, fallbackResId, (AppConfig.getApplication().getResources().getDisplayMetrics().density >= 3.0f || CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) ? this.rgb565Options : null, imageLoadListener);
    }

    /**
     * memoryCache is always keyed by the URL hash here, never by a caller key. UIL gets a
     * NonViewAware rather than the ImageView, so the view is set only in the callbacks below.
     */
    public void loadImage(String url, ImageSize imageSize, ImageView imageView, int fallbackResId, DisplayImageOptions displayImageOptions, ImageLoadListener imageLoadListener)
    {
        if (url != null && url.length() > 0)
        {
            String memoryKey = HashUtils.getStringHash(url);
            Bitmap bitmap = null;
            try
            {
                bitmap = this.memoryCache.get(memoryKey);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if (bitmap == null)
            {
                String cachedPath = getCachedFilePath(url);
                String loadUri = new File(cachedPath).exists() ? ImageDownloader.Scheme.FILE.wrap(cachedPath) : url;
                // Without a size, the screen's width and height become the target; for example, a
                // 1080x1920 screen gives a 1080x1920 target.
                ImageSize targetSize = imageSize == null ? new ImageSize(CommonUtils.getScreenSize(AppConfig.getApplication()).getWidth(), CommonUtils.getScreenSize(AppConfig.getApplication()).getHeight()) : imageSize;
                NonViewAware nonViewAware = new NonViewAware(targetSize, ViewScaleType.CROP);
                ImageLoader.getInstance().displayImage(loadUri, nonViewAware, displayImageOptions, new SimpleImageLoadingListener()
                {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                    {
                        // The bitmap is stored under the URL hash whatever loadUri was, so the
                        // next call for this url is a memory hit even when this load came from the
                        // file.
                        ImageCacheManager.this.memoryCache.put(memoryKey, loadedImage);
                        if (imageView != null)
                        {
                            imageView.setImageBitmap(loadedImage);
                        }
                        if (imageLoadListener != null)
                        {
                            imageLoadListener.onLoadingCompleted(imageUri, imageView, loadedImage);
                        }
                        Logger.e(ImageCacheManager.TAG, "image load complete: " + imageUri);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                    {
                        // The fallback needs both a resource id and a view, and the listener still
                        // gets a null bitmap.
                        if (fallbackResId != -1)
                        {
                            if (imageView != null)
                            {
                                imageView.setImageResource(fallbackResId);
                            }
                        }
                        Logger.e(ImageCacheManager.TAG, "image load failed: " + imageUri);
                        if (imageLoadListener != null)
                        {
                            imageLoadListener.onLoadingCompleted(imageUri, imageView, null);
                        }
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view)
                    {
                        Logger.e(ImageCacheManager.TAG, "image load start: " + imageUri);
                    }
                });
                return;
            }
            else
            {
                // A memory hit is answered synchronously, and the listener gets the original url.
                if (imageView != null)
                {
                    imageView.setImageBitmap(bitmap);
                }
                if (imageLoadListener != null)
                {
                    imageLoadListener.onLoadingCompleted(url, imageView, bitmap);
                    return;
                }
                return;
            }
        }
        // A null or empty url shows the fallback when possible and is logged; the listener is
        // never called.
        if (fallbackResId != -1 && imageView != null)
        {
            imageView.setImageResource(fallbackResId);
        }
        Logger.e(TAG, "loadBanner--->m_cur_banner_url==null!");
    }

    /**
     * Clears the view, cancels any UIL task bound to it, then looks in UIL's memory cache for this
     * url at a 512x512 target. A hit goes straight to listener.onLoadingComplete, and a miss
     * starts a UIL load into a NonViewAware. In neither case does this code or UIL set the image
     * on the view, so the listener has to.
     */
    public void loadImageEnsureComplete(String url, ImageView imageView, ImageLoadingListener listener)
    {
        if (imageView != null)
        {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.clearAnimation();
            imageView.setImageDrawable(null);
        }
        // The view only supplies its scale type, and FIT_INSIDE is used when there is no view.
        NonViewAware nonViewAware = new NonViewAware(new ImageSize(512, 512), imageView == null ? ViewScaleType.FIT_INSIDE : ViewScaleType.fromImageView(imageView));
        // generateKey appends the target size to the URL, so only bitmaps that UIL cached for a
        // 512x512 target are found. The first match is used.
        List<Bitmap> cachedBitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(MemoryCacheUtils.generateKey(url, ImageSizeUtils.defineTargetSizeForView(nonViewAware, new ImageSize(512, 512))), ImageLoader.getInstance().getMemoryCache());
        if (cachedBitmaps.size() <= 0 || cachedBitmaps.get(0) == null)
        {
            ImageLoader.getInstance().displayImage(url, nonViewAware, this.diskCacheOptions, listener);
        }
        else if (listener != null)
        {
            listener.onLoadingComplete(url, imageView, cachedBitmaps.get(0));
        }
    }

    public void loadImageEnsureComplete(String url, ImageSize imageSize, DisplayImageOptions displayImageOptions, ImageView imageView, ImageLoadingListener listener)
    {
        if (imageView != null)
        {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.clearAnimation();
            imageView.setImageDrawable(null);
        }
        // This follows the same flow as above, with the caller's size and options in place of
        // 512x512 and diskCacheOptions.
        NonViewAware nonViewAware = new NonViewAware(imageSize, imageView == null ? ViewScaleType.FIT_INSIDE : ViewScaleType.fromImageView(imageView));
        List<Bitmap> cachedBitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(MemoryCacheUtils.generateKey(url, ImageSizeUtils.defineTargetSizeForView(nonViewAware, imageSize)), ImageLoader.getInstance().getMemoryCache());
        if (cachedBitmaps.size() <= 0 || cachedBitmaps.get(0) == null)
        {
            // For file: URIs with disk caching on, a copy of the options turns disk caching off.
            // Null options pass through, and UIL then uses its defaults.
            DisplayImageOptions loadOptions = (displayImageOptions == null || !displayImageOptions.isCacheOnDisk() || TextUtils.isEmpty(url) || !url.startsWith("file:")) ? displayImageOptions : new DisplayImageOptions.Builder().cloneFrom(displayImageOptions).cacheOnDisk(false).build();
            ImageLoader.getInstance().displayImage(url, nonViewAware, loadOptions, listener);
        }
        else if (listener != null)
        {
            listener.onLoadingComplete(url, imageView, cachedBitmaps.get(0));
        }
    }
}
