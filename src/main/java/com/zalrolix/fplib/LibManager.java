/*
 * Process-wide singleton that holds the application, context and AppConfig and sets up shared
 * libraries once at startup. init must run first: it stores the config, starts the Facebook SDK,
 * passes Google credentials to GoogleAPIProvider and builds the image loader, whose decoder and
 * downloader depend on the config. The same instance then acts as a registry where the host app
 * stores callback interfaces and a photo-source list for later readers, and it forwards runnables
 * to the application's queues. Static fields hold display options and secure-preference settings
 * shared by all callers.
 */
package com.zalrolix.fplib;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.ImageDecoder;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.fplib.imagedecode.OrientedImageDecoder;
import com.zalrolix.fplib.secure.Rc4SecurePreferences;
import com.zalrolix.fplib.workflow.selectphoto.PurpleRainImageDownloader;
import com.zalrolix.fplib.workflow.selectphoto.SAImageDownloader;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;

import java.io.File;

import org.json.JSONArray;

public class LibManager {

    private Context context;
    private AppConfig libConfig;
    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a partly constructed instance.
     */
    private static volatile LibManager instance = null;
    /**
     * Default name, replaceable through setSecurePreferenceName; getSecureSharedPreferences takes
     * its own name argument instead.
     */
    private static String securePreferenceName = "purlerain_perferences";
    private static boolean securePreferenceUseRc4;

    private static DisplayImageOptions displayOptions;
    private static DisplayImageOptions thumbnailDisplayOptions;
    private static ImageDecoder imageDecoder;
    private BaseApplication application;

    /**
     * Starts true; initSdks turns it off for every type outside isSAApp, so only those four keep
     * V2 mode unless setSelectPhotoV2Mode changes it.
     */
    private boolean selectPhotoV2Mode = true;

    private LibInterfaces.RecentSourceProvider recentSourceInterface;
    private LibInterfaces.FaceDetectListener faceDetectInterface;
    private LibInterfaces.SelectPhotoCommonInterface selectPhotoCommonInterface;
    private LibInterfaces.PromoListener commonInterface;
    private LibInterfaces.PhotoSelectionListener amplitudeInterface;
    private LibInterfaces.PhotoBookInterface selectPhotoPhotoBookInterface;

    private JSONArray photoSources = null;

    /**
     * The first null check skips the lock once the instance exists; the second, inside the lock,
     * stops two threads that both saw null from each creating one.
     */
    public static LibManager getInstance() {
        if (instance == null) {
            synchronized (LibManager.class) {
                if (instance == null) {
                    instance = new LibManager();
                }
            }
        }
        return instance;
    }

    private LibManager() {
    }

    /**
     * Must run before getContext, getLibConfig or getItemCachePath are used; until then context
     * and libConfig are null, and the cache-path code dereferences the context.
     */
    public void init(BaseApplication app, AppConfig config) {
        application = app;
        initSdks(application.getApplicationContext(), config);
    }

    /**
     * Order matters: context and libConfig are stored before initImageLoader, which reads both
     * through getInstance(). The cast to Application relies on init passing the application
     * context.
     */
    private void initSdks(Context base, AppConfig conf) {
        context = base;
        libConfig = conf;
        FacebookSdk.sdkInitialize(base);
        AppEventsLogger.activateApp((Application) base);

        GoogleAPIProvider.init(conf.getGoogleID(), conf.getGoogleSecret(), conf.getGoogleRedirectUrl());
        initImageLoader(base);
        // Reads the config stored a few lines above; for a type outside isSAApp, V2 mode is
        // switched off.
        if (!getInstance().getLibConfig().isSAApp()){
            setSelectPhotoV2Mode(false);
        }
    }

    public AppConfig getLibConfig() {
        return libConfig;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Each post helper drops the runnable without error when init has not yet set the application.
     */
    public void postInMainQuery(Runnable runnable) {
        if (application != null) {
            application.postInMainQuery(runnable);
        }
    }

    public void postInMainQueryDelay(Runnable runnable, long duration) {
        if (application != null) {
            application.postInMainQueryDelay(runnable, duration);
        }
    }

    public void postInUrgentQuery(Runnable runnable) {
        if (application != null) {
            application.postInUrgentQuery(runnable);
        }
    }

    /**
     * Builds a new Rc4SecurePreferences on every call for the given name, keyed from
     * CommonUtils.getSecKey, so callers should keep the instance if they need it repeatedly.
     */
    public Rc4SecurePreferences getSecureSharedPreferences(String name) {
        return new Rc4SecurePreferences(context, name, CommonUtils.getSecKey(context), true);
    }

    /**
     * true returns the thumbnail options, which skip the disk cache; false returns the full
     * options. Both stay null until initImageLoader has run.
     */
    public static DisplayImageOptions getThumbnailDisplayOptions(boolean isThumbnail) {
        return isThumbnail ? LibManager.thumbnailDisplayOptions : LibManager.displayOptions;
    }

    /**
     * Prefers the internal cache directory and only falls back when its path is missing or empty.
     */
    public String getItemCachePath() {
        String cachePath = null;
        final File cache = getContext().getCacheDir();
        if (cache != null) {
            cachePath = cache.getPath();
        }

        // no internal cache dir: choose by external storage state
        if (cachePath == null || cachePath.isEmpty()) {
            // Example: external storage mounted makes the first test false, so the external cache
            // directory from CommonUtils is used; only unmounted and removable storage asks
            // getCacheDir again.
            if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED) && CommonUtils.isExternalStorageRemovable()) {
                cachePath = getContext().getCacheDir().getPath();
            } else {
                cachePath = CommonUtils.getExternalCacheDir(getContext()).getPath();
            }
        }
        return cachePath;
    }

    public void initImageLoader(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = activityManager.getMemoryClass();

        int cacheSize = memoryClass / (getInstance().getLibConfig().isSAApp() ? 16 : 8);

        // The thumbnail disk cache lives under the cache path in this subfolder, and
        // UnlimitedDiskCache never evicts by size.
        String cachePathforThumb = getItemCachePath() + "/UniversalImageLoader/thumbnail";

        File thumbCacheDir = new File(cachePathforThumb);

        // OrientedImageDecoder for the four isSAApp types, BaseImageDecoder for the rest; the
        // false argument turns the decoder's logging off.
        imageDecoder = getInstance().getLibConfig().isSAApp() ? new OrientedImageDecoder(false) : new BaseImageDecoder(false);
        // Disk-cached images are resized to at most 480x480, eight threads load them, and LIFO
        // order serves the most recent request first; file names are MD5 hashes of the image URI.
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(context)
                .diskCacheExtraOptions(480, 480, null)
                .threadPoolSize(8)
                .threadPriority(Thread.NORM_PRIORITY)
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache())
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(thumbCacheDir))
                .imageDownloader(getInstance().getLibConfig().isSAApp() ? new SAImageDownloader(context) : new PurpleRainImageDownloader(context))
                .imageDecoder(imageDecoder);

        // Only GIFTS caps bitmaps held in the memory cache at 240x240.
        if (getInstance().getLibConfig().getAppType() == AppConfig.AppType.GIFTS) {
            configBuilder.memoryCacheExtraOptions(240, 240);
        }
        ImageLoaderConfiguration imageLoaderConfig = configBuilder.build();
        ImageLoader.getInstance().init(imageLoaderConfig);

        // Full options: placeholders for empty URIs and failures, memory and disk caching, EXIF
        // rotation, power-of-two downsampling, and RGB_565 at 2 bytes per pixel instead of
        // ARGB_8888's 4.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Same as the full options except cacheOnDisk is false, so thumbnails stay in memory only.
        thumbnailDisplayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public boolean isSelectPhotoV2Mode() {
        return selectPhotoV2Mode;
    }

    public void setSelectPhotoV2Mode(boolean selectPhotoV2Mode) {
        this.selectPhotoV2Mode = selectPhotoV2Mode;
    }

    public static boolean isSecurePreferenceUseRc4() {
        return securePreferenceUseRc4;
    }

    /**
     * Static, so the value is process-wide and can be set before or without calling init.
     */
    public static void setIsSecurePreferenceUseRc4(boolean useRc4) {
        securePreferenceUseRc4 = useRc4;
    }

    public static String getSecurePreferenceName() {
        return securePreferenceName;
    }

    public static void setSecurePreferenceName(String name) {
        securePreferenceName = name;
    }


    /**
     * Each callback setter below replaces the earlier value, and each getter returns null until
     * its setter has run, so readers must check for null.
     */
    public void setRecentSourceInterface(LibInterfaces.RecentSourceProvider recentSourceInterface) {
        this.recentSourceInterface = recentSourceInterface;
    }

    public LibInterfaces.RecentSourceProvider getRecentSourceInterface(){
        return recentSourceInterface;
    }

    public LibInterfaces.FaceDetectListener getFaceDetectInterface() {
        return faceDetectInterface;
    }

    public void setFaceDetectInterface(LibInterfaces.FaceDetectListener faceDetectInterface) {
        this.faceDetectInterface = faceDetectInterface;
    }

    /**
     * Keeps the caller's array by reference; null until the first call.
     */
    public void updatePhotoSources(JSONArray sourceList) {
        photoSources = sourceList;
    }

    public JSONArray getPhotoSources() {
        return photoSources;
    }

    public LibInterfaces.SelectPhotoCommonInterface getSelectPhotoCommonInterface() {
        return selectPhotoCommonInterface;
    }

    public void setSelectPhotoCommonInterface(LibInterfaces.SelectPhotoCommonInterface selectPhotoCommonInterface) {
        this.selectPhotoCommonInterface = selectPhotoCommonInterface;
    }

    public LibInterfaces.PromoListener getCommonInterface() {
        return commonInterface;
    }

    public void setCommonInterface(LibInterfaces.PromoListener commonInterface) {
        this.commonInterface = commonInterface;
    }

    public LibInterfaces.PhotoSelectionListener getAmplitudeInterface(){
        return amplitudeInterface;
    }

    public void setAmplitudeInterface(LibInterfaces.PhotoSelectionListener amplitudeInterface){
        this.amplitudeInterface = amplitudeInterface;
    }

    public LibInterfaces.PhotoBookInterface getSelectPhotoPhotoBookInterface() {
        return selectPhotoPhotoBookInterface;
    }

    public void setSelectPhotoPhotoBookInterface(LibInterfaces.PhotoBookInterface selectPhotoPhotoBookInterface) {
        this.selectPhotoPhotoBookInterface = selectPhotoPhotoBookInterface;
    }
}
