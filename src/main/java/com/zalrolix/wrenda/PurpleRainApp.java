/*
 * Runs its setup in onCreate in a fixed order: the first-launch mark and device class, leak
 * watching, Firebase, then the common library config, the values copied into Preference, the
 * country and language, MyDeals and AppsFlyer. AppConfig.init comes before the calls that read
 * version values from it, and the country manager is set up before MyDeals takes its country.
 * isAppReady is set only after all of this. Static fields hold flags shared across the app, and
 * getFPLibConfig reads resources through getLastInstance, so it needs onCreate to have run.
 */
package com.zalrolix.wrenda;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.model.ProductType;
import com.alnoro.wrenda.commonlibrary.tools.AppsFlyerTracker;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.system.DeviceUtils;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.secure.EncryptedPreferences;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrendait.R;

/**
 * The application: sets up the common library, the photo library (with the image loader) and
 * MyDeals at start, and holds the app-wide state flags.
 */
public class PurpleRainApp extends BaseApplication {

    private static final String LAUNCH_PREFERENCES = "app_launch";
    private static final String KEY_LAUNCHED_BEFORE = "launched_before";

    /**
     * Set at the start of onCreate; null before then.
     */
    private static PurpleRainApp lastInstance;
    private static RefWatcher refWatcher;
    /**
     * 0 until setHeightStatusBar stores a measured height.
     */
    private static int heightStatusBar;

    /**
     * Wall-clock time in milliseconds when onCreate began.
     */
    public static long appStartTime;
    /**
     * Becomes true only at the end of onCreate, after every setup call has returned.
     */
    public static boolean isAppReady = false;
    /**
     * Set by the first activityResumed and never reset in this class.
     */
    public static boolean isStartupComplete = false;
    /**
     * Nothing here sets it; while it is false, a return from the background does not repeat the
     * start-up requests.
     */
    public static boolean shouldInvokeApisOnResume = false;
    public static boolean isPoorDevice = false;
    /**
     * Set by onLowMemory and never cleared in this class.
     */
    public static boolean isLowMemory = false;
    public static boolean isRestrictedMode = false;

    /**
     * True only in the process that found no launch mark; later processes read false.
     */
    public boolean isFirstLaunch;
    /**
     * Starts true in each process and is cleared by autoLoginDone.
     */
    private boolean autoLoginNeeded = true;

    public static PurpleRainApp getLastInstance() {
        return lastInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lastInstance = this;
        appStartTime = System.currentTimeMillis();

        // The first launch on this device is the one that finds no mark; the mark is set at once.
        SharedPreferences launchPrefs = getSharedPreferences(LAUNCH_PREFERENCES, Context.MODE_PRIVATE);
        isFirstLaunch = !launchPrefs.getBoolean(KEY_LAUNCHED_BEFORE, false);
        if (isFirstLaunch) {
            // apply writes in the background; the in-memory flag for this process is already set.
            launchPrefs.edit().putBoolean(KEY_LAUNCHED_BEFORE, true).apply();
        }
        isPoorDevice = DeviceUtils.isPoorDevice(this);

        // The watcher is kept so getRefWatcher can return it.
        refWatcher = LeakCanary.install(this);
        // Firebase (push token, messaging) with this app's options from its resources, once per
        // process.
        if (FirebaseApp.getApps(this).isEmpty()) {
            // Skipped when an app already exists, since initialising the default app twice throws.
            FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                    .setApplicationId(getString(R.string.google_app_id))
                    .setApiKey(getString(R.string.google_api_key))
                    .setProjectId(getString(R.string.project_id))
                    .setGcmSenderId(getString(R.string.gcm_defaultSenderId))
                    .build());
        }

        // Comes before the lines below that read version values from AppConfig.
        AppConfig.init(this, ProductType.PhotoBooks);
        // The legacy API classes send the version in "_app" and "_full_version" and the developer
        // server kind saved by the developer tools (a CUSTOM server survives a restart).
        Preference.setVersionName(AppConfig.getVersionName());
        Preference.setVersionCode(AppConfig.getAppFullVersion());
        Preference.restoreServerKind();
        // The country manager becomes the common library's locale manager before the language is
        // set.
        CountryManager countryManager = CountryManager.sharedManager();
        AppConfig.setLocaleManager(countryManager);
        countryManager.initLanguage(this);
        // MyDeals takes the app's country; the photo library (Facebook SDK, image loader) is set
        // up with this app's config.
        MyDealsHelper.getInstance().init(this, ProductType.PhotoBooks, countryManager.getCOUNTRY_byCountry(countryManager.getCurrentCountry())).setFPLibConfig(getFPLibConfig());

        // The start screen waits for AppsFlyer's conversion answer before its start-up requests.
        AppsFlyerTracker.initialize(getString(R.string.appsflyer_dev_key), null, this);

        // Set last, so it is true only after every step above has run without throwing.
        isAppReady = true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The flag then stays true for the rest of the process.
        isLowMemory = true;
    }

    @Override
    public void activityResumed() {
        // The first activity on screen ends the start-up. Back from the background, the server
        // data is refreshed once the start-up calls have been let through.
        isStartupComplete = true;
        // Both conditions must hold: a return from the background alone does not refresh while
        // shouldInvokeApisOnResume is false.
        if (wasInBackground && shouldInvokeApisOnResume) {
            invokeAPIsOnAppResume();
        }
    }

    @Override
    public void activityPaused() {
    }

    /**
     * Registers the device with the server, which answers with the current promo overlay.
     */
    public static void deviceRegisterAndGetPromo() {
        PromoOverlayManager.getInstance().requestPromoOverlayAsync();
    }

    /**
     * Requests the start-up data again (register, preferences, A/B tests, customer).
     */
    public static void invokeAPIsOnAppResume() {
        // Called from activityResumed after a return from the background.
        BaseStartActivity.requestMultiData(true);
    }

    /**
     * The photo library's settings for this app: a photobook app, with the cloud sources' keys.
     */
    public static com.zalrolix.fplib.AppConfig getFPLibConfig() {
        // Builds a new config on each call and reads every key from string resources through
        // getLastInstance, so it must not run before onCreate has set that instance.
        return new com.zalrolix.fplib.AppConfig.AppConfigBuilder()
                .setAppType(com.zalrolix.fplib.AppConfig.AppType.PHOTOBOOKS)
                .setFacebookID(getLastInstance().getString(R.string.facebook_app_id))
                .setDropboxID(getLastInstance().getString(R.string.dropbox_app_key))
                .setGoogleID(getLastInstance().getString(R.string.google_client_id))
                .setGoogleSecret(getLastInstance().getString(R.string.google_client_secret))
                .setGoogleRedirectUrl(getLastInstance().getString(R.string.google_redirect_url))
                .setInstagramID(getLastInstance().getString(R.string.instagram_app_id))
                .setInstagramSecret(getLastInstance().getString(R.string.instagram_app_secret))
                .setInstagramUrl(getLastInstance().getString(R.string.instagram_redirect_url))
                .setOnedriveID(getLastInstance().getString(R.string.onedrive_client_id))
                .setSnapfishID(getLastInstance().getString(R.string.snapfish_client_id))
                .setSnapfishIDStage(getLastInstance().getString(R.string.snapfish_client_id_stage))
                .setSnapfishUrl(getLastInstance().getString(R.string.snapfish_redirect_url))
                .build();
    }

    /**
     * Thumbnails (local files) are cached in memory only; other images also on disk.
     */
    public static DisplayImageOptions getThumbnailDisplayOptions(boolean isThumbnail) {
        // Delegates to the photo library; this class adds nothing.
        return LibManager.getThumbnailDisplayOptions(isThumbnail);
    }

    public static RefWatcher getRefWatcher() {
        return refWatcher;
    }

    public static int getHeightStatusBar() {
        return heightStatusBar;
    }

    public static void setHeightStatusBar(int height) {
        heightStatusBar = height;
    }

    public boolean needAutoLogin() {
        return autoLoginNeeded;
    }

    /**
     * Auto-login runs once per process.
     */
    public void autoLoginDone() {
        // Nothing here sets it back to true, so the flag holds until the process ends.
        autoLoginNeeded = false;
    }

    public EncryptedPreferences getSecureSharedPreferences(String name) {
        // Each call creates a new wrapper over the named preferences, keyed by the common
        // library's key for this app.
        return new EncryptedPreferences(this, name, CommonUtils.getSecKey(this), true);
    }

    public boolean isPossibleTabletDevice() {
        return DeviceUtils.isPossibleTabletDevice(this);
    }

    /**
     * Diagonal of the app's display area in inches.
     */
    public double getTabletScreenSize() {
        return DeviceUtils.getTabletScreenSize(this);
    }

    /**
     * Diagonal of the whole screen (status and navigation bars included) in inches.
     */
    public double getRealScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
        // Physical inches per axis are pixels over dots per inch: 1080 px at 420 dpi gives about
        // 2.57, 2340 px gives about 5.57, and the diagonal is about 6.14.
        double width = dm.widthPixels / dm.xdpi;
        double height = dm.heightPixels / dm.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    public String getItemCachePath() {
        return LibManager.getInstance().getItemCachePath();
    }

    /**
     * The folder of the saved cart items (one sub-folder per cart).
     */
    public String getItemFilePath() {
        // getFileStreamPath resolves the name inside the app's private files folder; the folder is
        // not created here.
        return getFileStreamPath("CartItems").getPath();
    }
}
