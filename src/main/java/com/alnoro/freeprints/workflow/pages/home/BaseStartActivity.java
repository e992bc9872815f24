/*
 * Abstract base for the app's start (home) activity. onCreate runs auto-login, hooks the
 * photo-picker library to this app's photo book, tracking and promos, handles any deep link, and
 * sets up the launch view. Static flags are shared by every instance: deeplinkOwner,
 * multiDataReady, welcomeShown and the pending-return flags. Auto-login always ends in
 * doneAutoLogin, which opens one gate on requestMultiData and, on success, sends a local broadcast
 * that AutoLoginReceiver turns into drawer updates. requestMultiData only sends its request once
 * auto-login is done and the deep-link or attribution step has set multiDataReady.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.appsflyer.AppsFlyerConversionListener;
import com.facebook.applinks.AppLinkData;
import com.facebook.bolts.AppLinks;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnoro.freeprints.OrderManager;
import com.alnoro.wrenda.commonlibrary.autologin.AutologinFetcher;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.autologin.AutologinInfo;
import com.alnoro.wrenda.commonlibrary.autologin.MatchedPackage;
import com.alnoro.wrenda.commonlibrary.autologin.ProviderAutologinStrategy;
import com.alnoro.wrenda.commonlibrary.data.DeviceId;
import com.alnoro.wrenda.commonlibrary.tools.AdvertisingIdHolder;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.AppsFlyerTracker;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.system.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.app.UriUtils;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.LibInterfaces.PhotoBookInterface;
import com.zalrolix.fplib.LibInterfaces.PhotoSelectionListener;
import com.zalrolix.fplib.LibInterfaces.PromoListener;
import com.zalrolix.fplib.LibInterfaces.SelectPhotoCommonInterface;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.FBYDrawerBaseActivity;
import com.zalrolix.wrenda.LocalImageScanner;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.facedetect.FacePhotoSaver;
import com.zalrolix.wrenda.gcm.NotificationController;
import com.zalrolix.wrenda.helper.AmplitudeValueHelper;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.helper.FPABTestFromPO;
import com.zalrolix.wrenda.helper.FontHelper;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.helper.PushNotificationHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.ClientVersionManager;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.DeveloperToolsListener;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.MultiDataLoader;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrenda.workflow.pages.account.AccountSettingsFragment;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import com.zalrolix.wrenda.workflow.pages.help.HelpBottomSheetFragment;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.home.LaunchFragment;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.replacephoto.WDReplacePhotoActivity;
import com.zalrolix.wrendait.R;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Subclasses provide needWelcome and the concrete screen; getWorkingStartActivity picks which
 * subclass is used for the current country.
 */
public abstract class BaseStartActivity extends FBYDrawerBaseActivity {
    /**
     * Main-thread handler that runs the delayed home display (showHomeRunnable) and the follow-up
     * that shows the toolbar.
     */
    protected Handler handler = new Handler();
    /**
     * True between onStart and onStop; the home display uses it to choose between switching
     * fragments now and deferring through pendingHomeReturn.
     */
    protected boolean started = false;
    /**
     * Static, so it reflects the last start activity to pause or resume, not one instance.
     */
    public static boolean paused = false;

    /**
     * Handle the appstart time.
     */
    public static long launchTime = 0L;

    /**
     * Set when this instance starts a deep link jump; onResume reads it with deeplinkOwner to
     * decide whether to finish this instance.
     */
    protected boolean deeplinkPending = false;
    /**
     * Set to false in onPause; no line in this class sets it back to true after the initializer.
     */
    public static boolean foreground = true;

    /**
     * Registered in onResume and unregistered in onPause, so it only receives auto-login
     * broadcasts while the activity is resumed.
     */
    protected AutoLoginReceiver autoLoginReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finish if a launcher intent started a second instance on top of an existing task.
        if (!isTaskRoot()) {
            // A launcher intent (MAIN action plus LAUNCHER category) on an activity that is not
            // the task root means the app was already running, so this copy finishes before any
            // setup runs.
            Intent intent = getIntent();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intent.getAction())) {
                finish();
                return;
            }
        }
        // Runs before any screen setup; the result comes back later through doneAutoLogin, which
        // may be called synchronously or from a network callback.
        checkAutoLogin();
        ////////////// initialize free prints integration
        MyDealsHelper.getInstance().getPreference();
        // Registers the photo-picker library's callbacks before any picker screen can ask for the
        // photo book or tracking hooks.
        initFPLibInterfaces();
        //////////////
        if (launchTime == 0) {
            // Static and set only while still 0, so recreating the activity keeps the first launch
            // timestamp.
            launchTime = System.currentTimeMillis();
        }
        autoLoginReceiver = new AutoLoginReceiver();

        HashMap<String, Object> props = new HashMap<>();
        props.put("first_launch", PurpleRainApp.getLastInstance().isFirstLaunch);
        // Elapsed time since app start in seconds as a float; for example 2500 ms gives 2.5.
        props.put("time_from_launch", (System.currentTimeMillis() - PurpleRainApp.appStartTime) / 1000.0f);
        PhotoBookAPI.getsInstance().trackEventWithCustomTypes("home_create", props, null);
        // Deep links are handled before the launch view is built, so a jump can start while the
        // home screen is still setting up.
        handleDeepLink(getIntent());
        fetchCountryFromServer();
        initLaunchView();
        Account.checkDuplicatedCartID();

        // Restores the saved shipping method and promo code into the in-memory order and cart for
        // this session.
        OrderManager.getInstance().setShippingMethod(OrderManager.getInstance().getSaveShippingMethod());

        PBCart.getInstance().getPromoCode().setCode(PBCart.getInstance().getSavePromoCode());

        PremadeBooksHelper.getInstance().loadCachedPremadeBooks();

        NotificationController.sharedController().Load();

        // scan the local photos.
        LocalImageScanner.getInstance().scanUpdateLocalPhotoItems();

        // A/B user attributes are set after the cart and notification state are loaded.
        AorBTestHelper.sharedInstance().setUserAttributes();
        // Despite its name, this counts launches and clears the image disk cache on the very first
        // one; see the method.
        configureStatusBar();

        startFcmRegistry();
        // Reads the push message id from the launching intent, if there is one, so it is saved for
        // later use.
        processNotification(getIntent());
        // The low-storage warning is informational only; its single button just dismisses it, and
        // onCreate carries on either way.
        if (DeviceUtils.isStorageLow(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(R.string.TXT_STORAGE_NOT_ENOUGH)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read by the delayed home display to know whether fragment changes can be made now.
        started = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // paused is static, so the next activity's onResume clears it again.
        paused = true;
        foreground = false;
        // Matches the registration in onResume so the receiver is never left registered while the
        // activity is in the background.
        unregisterAutoLoginReceiver(this, autoLoginReceiver);
        Logger.d("===========", "======================StartActivity Paused: "
                + (System.currentTimeMillis() - PurpleRainApp.appStartTime));
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        registerAutoLoginReceiver(this, autoLoginReceiver);
        // A home return deferred while the activity was stopped is applied here; both pending
        // flags are cleared afterwards so it runs once.
        if (pendingHomeReturn) {
            if (pendingSettingsReturn) {
                backToHomeFromSettings();
            } else {
                backToHome();
            }
            pendingHomeReturn = false;
            pendingSettingsReturn = false;
        }
        // Rebuilds the menu and drawer so they reflect any login or cart changes made while the
        // activity was away.
        this.invalidateOptionsMenu();
        if (drawerMenu != null) {
            drawerMenu.refreshDrawer();
        }

        // check if we have deeplink that are pending
        if (deeplinkPending) {
            Logger.d("deeplink", this.toString());
        } else {
            Logger.d("deeplink", this.toString());
        }
        // If another start activity became the deep link owner, this instance finishes and clears
        // the owner, so a second finish is not triggered by the same link.
        if (deeplinkPending && deeplinkOwner != null && !deeplinkOwner.equals(this)) {
            Logger.d("deeplink", "finish--->" + this);
            deeplinkOwner = null;
            finish();
        }
        // The advertising id fetch and the my-deals exit run on every resume, not only the first.
        AdvertisingIdHolder.startGetGAIDTask();
        MyDealsHelper.getInstance().exit();
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in initLaunchView.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(homeRefreshReceiver);
    }

    protected void initLaunchView() {
        // The 4000 ms wait for the welcome screen only happens when the experiment asks for it and
        // the subclass returns true from needWelcome; the base needWelcome returns false.
        if (FPABTestFromPO.needWaitingLaunch() && needWelcome()) {
            PhotoBookLogger.log("WORKFLOW_WELCOME:needWaitingLaunch");
            getmToolbar().setVisibility(View.GONE);
            // The toolbar stays hidden until showHomeRunnable runs, either after this delay or
            // earlier when the experiments-loaded broadcast arrives.
            handler.postDelayed(showHomeRunnable, 4000L);
        } else {
            getmToolbar().setVisibility(View.VISIBLE);
        }
        // Registered whether or not the delayed display was scheduled, so an experiments-loaded
        // broadcast always reruns the home display.
        LocalBroadcastManager.getInstance(this).registerReceiver(homeRefreshReceiver, new IntentFilter(FPABTestFromPO.kExperimentLoaded));
    }

    /**
     * Set once the welcome screen is started; jumpToAccountSettings waits while it is true.
     */
    public static boolean welcomeShown = false;
    /**
     * Records that a home switch was wanted while the activity was stopped; onResume applies it
     * and clears it.
     */
    public static boolean pendingHomeReturn = false;
    /**
     * When set along with pendingHomeReturn, onResume uses backToHomeFromSettings instead of
     * backToHome.
     */
    public static boolean pendingSettingsReturn = false;
    /**
     * Shows the welcome screen or the home fragment once. It can be posted by initLaunchView after
     * a delay or right away by homeRefreshReceiver.
     */
    private final Runnable showHomeRunnable = new Runnable() {
        // Becomes true once a run has finished its work; later runs only reset the window
        // background. In the welcome path it is set 500 ms later, so a second run inside that
        // window repeats the work.
        private boolean handled = false;

        @Override
        public void run() {
            // The white background is set on every run, even when handled is already true.
            getWindow().setBackgroundDrawableResource(R.color.clrWhite);
            if (!handled) {
                // In the welcome path the home switch is delayed 500 ms so it happens after the
                // welcome activity has started.
                if (needWelcome()) {
                    welcomeShown = true;
                    Intent intent = new Intent(BaseStartActivity.this,
                            WelcomeViewController.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("displaywelcome", false);
                    intent.putExtras(bundle);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Request code 101 is the same code loginFreePrints uses when it starts the
                    // sign-in screen.
                    startActivityForResult(intent, 101);

                    // show the toolbar after a short delay
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getmToolbar().setVisibility(View.VISIBLE);
                            if (started) {
                                // Switches to home only when the drawer has no current fragment or
                                // still shows the launch fragment, so a page the user already
                                // opened is not replaced.
                                if (drawerMenu == null || drawerMenu.getCurFragment() == null ||
                                        drawerMenu.getCurFragment() instanceof LaunchFragment) {
                                    backToHome();
                                }
                            } else {
                                // The activity is stopped, so the home switch is left for
                                // onResume.
                                pendingHomeReturn = true;
                            }
                            handled = true;
                        }
                    }, 500L);
                } else {
                    // The non-welcome path sends the home screen view event and switches at once,
                    // with no extra delay.
                    TrackerHelper.sendView(BaseStartActivity.this, "sc_home");
                    getmToolbar().setVisibility(View.VISIBLE);
                    if (started) {
                        if (drawerMenu == null || drawerMenu.getCurFragment() == null ||
                                drawerMenu.getCurFragment() instanceof LaunchFragment) {
                            backToHome();
                        }
                    } else {
                        pendingHomeReturn = true;
                    }
                    handled = true;
                }
            }
        }
    };

    // Re-runs the home display once the experiments have loaded.
    private final BroadcastReceiver homeRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removing the pending delayed post first means the runnable runs now, once, instead
            // of again when the 4000 ms delay ends.
            handler.removeCallbacks(showHomeRunnable);
            handler.post(showHomeRunnable);
        }
    };

    /**
     * Hook for subclasses; the base returns false, so the welcome screen and the launch wait never
     * happen here.
     */
    protected boolean needWelcome() {
        return false;
    }

    public void showFeedBackFragment() {
        if (drawerMenu != null) {
            drawerMenu.showFeedBackFragment();
        }
    }

    @Override
    public void backToHome() {
        // The cart is re-enabled on the home fragment even when the drawer is already on home.
        HomeFragment.cartEnabled = true;
        // drawerMenu is checked for null here, as in the other callers in this class.
        if (drawerMenu != null && !drawerMenu.isCurrentHome()) {
            drawerMenu.backToHomeFragment();
        }
    }

    @Override
    public void backToHomeFromSettings() {
        HomeFragment.cartEnabled = true;
        // The try block covers a null drawerMenu and a failing fragment transaction; any exception
        // is only logged.
        try {
            // switch to the home page
            if (pendingSettingsReturn) {
                // Puts a new home fragment in place, then clears the flag so a second call does
                // nothing.
                drawerMenu.replaceFragment(new HomeFragment());
                pendingSettingsReturn = false;
            }
        } catch (Exception ex) {
            PhotoBookLogger.error(ex.toString());
        }
    }

    ////////////// for loading dlg/////////
    private ProgressDialog loadingDialog;

    public void showProgressDialog() {
        try {
            // One dialog per activity is created lazily and reused for every later call.
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(this);
            }
            // Calling again while the dialog is showing does nothing, so repeated calls do not
            // restart it.
            if (loadingDialog.isShowing()) {
                return;
            }
            loadingDialog.setTitle(R.string.TXT_LOADING);
            loadingDialog.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
            // Cannot be cancelled by the user; only dismissProgressDlg closes it.
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void dismissProgressDlg() {
        try {
            // Safe to call before showProgressDialog; a dialog that was never created is skipped,
            // and exceptions from dismiss are only printed.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    ///////////

    private void configureStatusBar() {
        // This local shadows the static launchTime field; it holds the stored launch count, not a
        // timestamp.
        int launchTime = SecurePreferenceManager.instance().getInt(
                "App_Launch_Time", 0);
        // A stored count of 0 means first launch: the image disk cache is cleared, the current
        // version code is stored and the tracker is told this is a first launch.
        if (launchTime == 0) {
            ImageLoader.getInstance().clearDiskCache();
            int curVersion = ClientVersionManager.getVersionCode(this);
            SecurePreferenceManager.instance().putInt("version_code", curVersion);
            TrackerHelper.doGADimensionByAppLaunch(true);
        } else {
            TrackerHelper.doGADimensionByAppLaunch(false);
        }
        // The count always grows by one; for example a stored 3 becomes 4, and that launch reports
        // false to the tracker.
        SecurePreferenceManager.instance().putInt(
                "App_Launch_Time", launchTime + 1);
    }

    protected void handleDeepLink(final Intent intent) {
        // With the attribution library enabled, multiDataReady stays false until its listener
        // calls requestMultiDataOnce. With it disabled, the gate opens and a request is made now,
        // though requestMultiData still returns early if auto-login has not finished.
        if (!DeveloperPreferences.isClientAppsFlyerDisable()) {
            multiDataReady = false;
            registerAppsFlyerListener();
        } else {
            multiDataReady = true;
            requestMultiData(false);
        }
        // The deferred app link is fetched asynchronously, and its callback may run after the
        // direct intent link below has already been handled.
        AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                if (appLinkData != null) {
                    String appLinkToFire = appLinkData.getTargetUri().toString();
                    if (!TextUtils.isEmpty(appLinkToFire)) {
                        DeepLinkController.sharedController().handleOpenIntentString(appLinkToFire, DeepLinkController.DeepLinkSource.FACEBOOK);
                        // Clearing the pending flag and the owner stops onResume from finishing
                        // this instance because of this link.
                        deeplinkPending = false;
                        deeplinkOwner = null;
                        DeepLinkController deepLinkController = DeepLinkController.sharedController();
                        // The jump only happens if the controller accepted this link as its active
                        // deep link.
                        if (deepLinkController.isActiveDeepLinkEqualTo(appLinkToFire)) {
                            jumpToDeepLink(deepLinkController, appLinkToFire);
                            try {
                                PromoOverlayManager.getInstance().sendShowPOBroadcast();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });

        // Standard Facebook deep link
        final Bundle appLinkData = AppLinks.getAppLinkData(intent);
        // Reads the target URL from the app link bundle of the incoming intent; with none, the
        // intent's own data string is used instead.
        final Uri targetUri = UriUtils.getTargetUrlFromInboundIntent(appLinkData);
        if (targetUri != null) {
            String appLinkToFire = targetUri.toString();
            if (!TextUtils.isEmpty(appLinkToFire)) {
                DeepLinkController.sharedController().handleOpenIntentString(appLinkToFire, DeepLinkController.DeepLinkSource.FACEBOOK);
                processDeeplink(appLinkToFire);
            }
        } else {
            // deep link from the intent data
            String deeplinkStr = intent.getDataString();
            // An empty data string means there is no deep link, and processDeeplink is not called.
            if (!TextUtils.isEmpty(deeplinkStr)) {
                // Links whose data contains the marker af_deeplink=true are passed on with the
                // attribution source and also reported as a tracking event; other links pass the
                // whole intent to the controller.
                if (deeplinkStr.contains("af_deeplink=true")) {
                    // from apps flyer
                    DeepLinkController.sharedController().handleOpenIntentString(deeplinkStr, DeepLinkController.DeepLinkSource.APPSFLYER);
                    HashMap<String, Object> props = new HashMap<>();
                    props.put("apps_flyer_intent_data", deeplinkStr);
                    PhotoBookAPI.getsInstance().trackEventWithCustomTypes("AppsFlyer", props, null);
                } else {
                    // other deep links
                    DeepLinkController.sharedController().handleOpenIntent(intent);
                }
                // Both branches end here, so the instance becomes the deep link owner whichever
                // source the link came from.
                processDeeplink(deeplinkStr);
            }
        }
    }

    public void processDeeplink(String deeplinkStr) {
        // Marks this instance as the owner before jumping; onResume in any other start activity
        // that has its own pending flag set then finishes.
        deeplinkPending = true;
        deeplinkOwner = this;
        DeepLinkController deepLinkController = DeepLinkController.sharedController();
        // The jump only happens if the controller's active link equals this string, so a link it
        // rejected does not navigate.
        if (deepLinkController.isActiveDeepLinkEqualTo(deeplinkStr)) {
            jumpToDeepLink(deepLinkController, deeplinkStr);
        }
    }

    void jumpToDeepLink(DeepLinkController deepLinkController, String deeplinkStr) {
        // Only wrapper around the controller's jump; the deferred app link callback and
        // processDeeplink both go through it.
        deepLinkController.processDeepLinkJump(this, deeplinkStr);
    }

    @Override
    protected void release() {

    }

    /**
     * Static reference to the start activity that last claimed a deep link; it is compared by
     * equals in onResume and cleared when another jump takes over.
     */
    public static Object deeplinkOwner;
    /**
     * Second gate on requestMultiData, opened by handleDeepLink or requestMultiDataOnce.
     */
    public static boolean multiDataReady = false;

    public static void requestMultiData(boolean force) {
        // First gate: the app flag stays false until doneAutoLogin sets it, so no request goes out
        // while auto-login is running.
        if (!PurpleRainApp.shouldInvokeApisOnResume) {
            return;
        }
        // Second gate: stays closed while the attribution listener has not reported yet.
        if (!multiDataReady) {
            return;
        }
        Logger.d("===========", "======================home requestMultiData:"
                + (System.currentTimeMillis() - PurpleRainApp.appStartTime));
        // Four API names are merged into one asynchronous request; the results are only logged
        // here.
        List<String> apis = new ArrayList<String>();
        apis.add("register");
        apis.add("preferences");
        apis.add("ab");
        apis.add("customer");
        // The boolean force argument is passed straight through as the second argument of the
        // loader call.
        MultiDataLoader.getInstance().getMultiDataAsync(true, force, apis,
                new PhotoBookAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        Logger.d("merge api", "onSuccess = " + json);
                    }

                    @Override
                    public void onFailed(JSONObject json) {
                        Logger.d("merge api", "onFailed = " + json);
                    }
                });
    }

    public static void checkAutoLogin() {
        // Runs only when the app says auto-login is needed, and autoLoginDone is called at once so
        // later calls take the else branch.
        if (PurpleRainApp.getLastInstance().needAutoLogin()) {
            Logger.d("StartActivity", "checkAutoLogin");
            // Marking auto-login done before the work means a second onCreate does not run it
            // again.
            PurpleRainApp.getLastInstance().autoLoginDone();
            String sessionkey = null;
            String devInstalledId = null;
            String country = null;
            String lang = null;
            // Default login type; it becomes "pt" when the first package gives no usable session.
            String loginType = "fp";

            //Get the packages in installed packages
            MatchedPackage matchedFPPackage = MatchedPackage.getMatchedFPPackage(CountryManager.sharedManager(), PurpleRainApp.getLastInstance());
            MatchedPackage matchedPTPackage = MatchedPackage.getMatchedPTPackage(PurpleRainApp.getLastInstance());
            MatchedPackage matchedFCPackage = MatchedPackage.getMatchedFCPackage(PurpleRainApp.getLastInstance());
            MatchedPackage matchedGiftPackage = MatchedPackage.getMatchedGiftPackage(PurpleRainApp.getLastInstance());
            MatchedPackage matchedInkPackage = MatchedPackage.getMatchedInkPackage(PurpleRainApp.getLastInstance());

            // Here we get the device id and user info by autologin provider
            // abstract. The abstract is the plugin to read the autologin data.
            if (matchedFPPackage.context != null) {
                // The first matched package is asked first; its installed id, session key, country
                // and language overwrite the null defaults.
                AutologinInfo info = new AutologinInfo(matchedFPPackage).invoke(PurpleRainApp.getLastInstance());

                devInstalledId = info.getInstalledId();
                sessionkey = info.getSessionkey();
                country = info.getCountry();
                lang = info.getLanguage();
            }
            // Falls back when either the session key or the installed id is missing. loginType
            // becomes "pt" even if no pt package matched, in which case all four values keep what
            // the first package gave.
            if (TextUtils.isEmpty(sessionkey) || TextUtils.isEmpty(devInstalledId)) {
                // If the fp package gave no session, use the pt package's content provider.
                if (matchedPTPackage.context != null) {
                    AutologinInfo info = new AutologinInfo(matchedPTPackage).invoke(PurpleRainApp.getLastInstance());

                    devInstalledId = info.getInstalledId();
                    sessionkey = info.getSessionkey();
                    country = info.getCountry();
                    lang = info.getLanguage();
                }
                // This login type is used by Account.tryAutoLogin and chooses the AutoLogin.PT
                // property on success.
                loginType = "pt";
            }

            // Any installed id found is written to device storage, the crash reporter's user id
            // and the account before the country is chosen.
            if (!TextUtils.isEmpty(devInstalledId)) {
                DeviceId.writeInstalledId(devInstalledId, true);
                FirebaseCrashlytics.getInstance().setUserId(devInstalledId);
                Account.setAutoLoginInstallId(devInstalledId);
            }

            //Save the country to preference
            if (matchedFCPackage.context != null) {
                // A matched fc package fixes the locale to GB and en, whatever country was read.
                CountryManager.sharedManager().forceUpdateCountryLocaleByName("GB", "en");
            } else if (matchedGiftPackage.context != null) {
                // For the gift and ink packages a missing country falls back to US and en;
                // otherwise the read country and language are used.
                if (TextUtils.isEmpty(country)) {
                    CountryManager.sharedManager().forceUpdateCountryLocaleByName("US", "en");
                } else {
                    CountryManager.sharedManager().forceUpdateCountryLocaleByName(country, lang);
                }
            } else if (matchedInkPackage.context != null) {
                if (TextUtils.isEmpty(country)) {
                    // default is US.
                    CountryManager.sharedManager().forceUpdateCountryLocaleByName("US", "en");
                } else {
                    CountryManager.sharedManager().forceUpdateCountryLocaleByName(country, lang);
                }
            } else {
                // With none of the fc, gift or ink packages matched, a country read from the
                // provider is required; without it auto-login ends unsuccessfully and no session
                // login is tried.
                if (!TextUtils.isEmpty(country)) {
                    // Map UK to GB
                    if ("UK".equalsIgnoreCase(country)) {
                        country = "GB";
                    }
                    CountryManager.sharedManager().forceUpdateCountryLocaleByName(country, lang);
                } else {
                    // doneAutoLogin still opens the API gate and loads templates and premade
                    // books, even though login failed.
                    doneAutoLogin(false);
                    return;
                }
            }

            //Use session key to get token from FE server
            if (!TextUtils.isEmpty(sessionkey)) {
                // A session key found means a login request is sent with it below.
                Logger.d("StartActivity", "checkAutoLogin--->sessionkey = " + sessionkey);
            } else {
                // No session key: try the other packages.
                Logger.e("StartActivity", "checkAutoLogin--->sessionkey == null!");
                // For fc autologin check.
                if (tryAutoLoginWithPackage(matchedFCPackage, "82", "fc", "AutoLogin.FC")) {
                    return;
                }
                // For fg autologin check.
                if (tryAutoLoginWithPackage(matchedGiftPackage, "70", "fg", "AutoLogin.GIFT")) {
                    return;
                }
                // For ink autologin check.
                if (tryAutoLoginWithPackage(matchedInkPackage, "", "ink", "AutoLogin.INK")) {
                    return;
                }
                // None of the fc, gift or ink packages started a login (they are tried in that
                // order and the first to start one returns), so auto-login ends unsuccessfully.
                doneAutoLogin(false);
                return;
            }
            // Copied into a final local so the anonymous callback can read it.
            final String loginTypeFinal = loginType;
            Logger.d(
           "===========",
          "======================autologin request:"
          + (System.currentTimeMillis() - PurpleRainApp.appStartTime)
            );
            // Asynchronous; both callbacks end in doneAutoLogin, so the API gate opens whether the
            // login succeeds or fails.
            Account.tryAutoLogin(loginType, sessionkey, new Account.AccountAPICallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    // Only two values can be recorded: AutoLogin.FP for type fp and AutoLogin.PT
                    // for any other type.
                    AmplitudeValueHelper.setUserProperty(
                            "LoginType",
                            loginTypeFinal.equals("fp")?"AutoLogin.FP":"AutoLogin.PT"
                    );
                    doneAutoLogin(true);
                }
                @Override
                public void onFailed(JSONObject json) {
                    Logger.d(
                  "===========",
                 "======================autologin fail:"
                 + (System.currentTimeMillis() - PurpleRainApp
                        .appStartTime)
                   );
                    doneAutoLogin(false);
                }
            });

        } else {
            doneAutoLogin(false);
        }

    }

    /**
     * Returns true only when a login request was actually sent; its callbacks then call
     * doneAutoLogin, so the caller must return without calling it again. The parameter is named
     * fcPackage but gift and ink packages are passed through it too.
     */
    private static boolean tryAutoLoginWithPackage(MatchedPackage fcPackage, String id, String loginType, String loginTypeValue) {
        // An unmatched package (null context) gives false right away.
        if (fcPackage.context != null) {
            // Reads the package's data through the provider strategy; the result is cast back to
            // that strategy type to read the hash and user id.
            AutologinFetcher fetcher = new AutologinFetcher();
            fetcher.setStrategy(new ProviderAutologinStrategy());
            ProviderAutologinStrategy info = (ProviderAutologinStrategy)fetcher.executeFetchAutologinInfo(fcPackage, PurpleRainApp.getLastInstance());
            if (info != null) {
                // Here we get the fc info. Start to login
                String fcAutologinHash = info.getAutoLoginHash();
                String fcOption = info.getUseId();
                // Needs at least one of the hash and the user id; with both empty it returns
                // false.
                if (!TextUtils.isEmpty(fcOption) || !TextUtils.isEmpty(fcAutologinHash)) {
                    // A provided hash is used as it is; otherwise one is built from the id, the
                    // user id and the current time in seconds.
                    if (TextUtils.isEmpty(fcAutologinHash)) {
                        // No hash: build one from the id and the user id.
                        StringBuilder backupHashSb = new StringBuilder(id);
                        // For example id "82", user id "abc" and time T seconds give "82:abc:T";
                        // the ink call passes an empty id, which gives ":abc:T".
                        backupHashSb.append(":").append(fcOption).append(":").append(System.currentTimeMillis() / 1000);
                        fcAutologinHash = backupHashSb.toString();
                    }
                    // The loginType argument goes to the server call, while loginTypeValue is only
                    // used as the user property on success.
                    Account.tryAutoLoginWithFcInfo(loginType, fcAutologinHash, new Account.AccountAPICallback() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            AmplitudeTracker.setUserProperty(
                                    "LoginType",
                                    loginTypeValue
                            );
                            doneAutoLogin(true);
                        }

                        @Override
                        public void onFailed(JSONObject json) {
                            doneAutoLogin(false);
                        }
                    });
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        // Reached only after the request was sent.
        return true;
    }

    /////////////// auto login
    public static void doneAutoLogin(boolean ok) {
        // Opens the first API gate whatever the result; requestMultiData still waits for
        // multiDataReady.
        PurpleRainApp.shouldInvokeApisOnResume = true;
        requestMultiData(false);
        LayoutTemplateManager.getInstance().updateFromServer();
        PremadeBooksHelper.getInstance().queryPremadeBooksList(null, true);
        // Only a successful login uploads the push token and sends the broadcast; failures just do
        // the shared refresh above.
        if (ok) {
            PushNotificationHelper.uploadPushTokenDirectly(PurpleRainApp.getLastInstance());
            Intent intent = new Intent();
            intent.setAction(ACTION_AUTOLOGIN_SUCCESS);
            // Sent through the local broadcast manager, so only receivers registered in this
            // process, such as AutoLoginReceiver while a start activity is resumed, get it.
            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
        }
    }

    /////////////// auto login receiver
    public static final String ACTION_AUTOLOGIN_SUCCESS = "action.autologin.success";

    /**
     * Inner, non-static class, so it works on the drawerMenu of the start activity that created
     * it.
     */
    public class AutoLoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the success action is handled; it is the only action registered by
            // registerAutoLoginReceiver.
            if ((intent.getAction()).equals(ACTION_AUTOLOGIN_SUCCESS)) {
                if (drawerMenu != null) {
                    Logger.d(
                    "===========",
                     "======================autologin broadcast received:"
                    + (System.currentTimeMillis() - PurpleRainApp.appStartTime));
                    // Account info is shown or hidden from the current login state, then remaining
                    // counts and the home fragment's books badge are refreshed.
                    drawerMenu.setAccountInfoVisibility(Account.hasLogin());

                    drawerMenu.updateRemainCountsCtrls();
                   // The home fragment may not exist yet, in which case only the drawer is
                   // updated.
                   if (drawerMenu.getHomeFragment() != null)
                       drawerMenu.getHomeFragment().refreshBadgeOfMybooks();
                }
            }
        }
    }

    /**
     * Static so any context can register a receiver for the success action with the local
     * broadcast manager.
     */
    public static void registerAutoLoginReceiver(Context context, AutoLoginReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION_AUTOLOGIN_SUCCESS));
    }

    /**
     * Must get the same receiver object that was registered.
     */
    public static void unregisterAutoLoginReceiver(Context context, AutoLoginReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
    ///////////////

    public void saveLicenseAcceptMark(boolean yes) {
        // Stored in its own private preferences file under one boolean key.
        SharedPreferences sharedPreferences = getSharedPreferences(
                "StartLicenseAcceptMark", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("accept", yes);
        // commit writes synchronously on the calling thread, unlike apply.
        editor.commit();
    }

    /**
     * Exceptions from push registration are printed and onCreate carries on.
     */
    private void startFcmRegistry() {
        try {
            // Uses the application context so the registration is not tied to this activity.
            PushNotificationHelper
                    .startRegistryFCM(PurpleRainApp.getLastInstance()
                            .getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void processNotification(Intent intent) {
        // A null intent is ignored; an empty or missing extra stores nothing, so an older saved id
        // is kept.
        if (intent == null) {
            return;
        }
        String pushNotficationMsgID = intent.getStringExtra("msgid_from_notification");
        if (!TextUtils.isEmpty(pushNotficationMsgID)) {
            // Saved in the secure preferences under the same key name as the intent extra.
            SecurePreferenceManager.instance().putString("msgid_from_notification", pushNotficationMsgID);
        }
    }

    /**
     * True only while the drawer's current fragment is the account settings fragment.
     */
    public boolean isAtAccountSetting() {
        return drawerMenu != null && drawerMenu.getCurFragment() != null && drawerMenu.getCurFragment() instanceof AccountSettingsFragment;
    }

    public void jumpToAccountSettings(){
        // Already on account settings means there is nothing to do.
        if (isAtAccountSetting()) return;

        // Looks at the most recent activity to see whether this start activity is back on top.
        BaseActivity lastActivity = FBYActivity.getLastPossibleActivity();
        // The jump waits until the last activity is a start activity and the welcomeShown flag,
        // read through PAStartActivity, is false.
        boolean readyToJump = lastActivity instanceof BaseStartActivity && !PAStartActivity.welcomeShown;
        if (readyToJump) {
            if (null != drawerMenu) {
                drawerMenu.showChangePasswordFragment();
            }
            setTitle(CountryLocale.getString(R.string.account_settings));
        } else {
            // wait lastActivity's finish
            Handler handler = new Handler();
            // Retries every 500 ms, with a new handler each time, for as long as the condition
            // fails; the account page shown is the one drawerMenu.showChangePasswordFragment
            // opens.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    jumpToAccountSettings();
                }
            }, 500);
        }
    }

    /**
     * Returns the PAStartActivity class when the country locale check for IN is true, and
     * StartActivity otherwise.
     */
    public static Class<? extends BaseStartActivity> getWorkingStartActivity() {
        if (CountryLocale.isIN()) {
            return PAStartActivity.class;
        }

        return StartActivity.class;
    }

    /**
     * Fire and forget; the server country is fetched asynchronously and not awaited here.
     */
    private void fetchCountryFromServer() {
        CountryManager.sharedManager().asyncGetCountryFromServer();
    }

    /**
     * The listener decides when the multi-data request may go out. Every path of
     * onConversionDataSuccess and onConversionDataFail ends in requestMultiDataOnce, either
     * directly or through handleAppsFlyerDeepLink.
     */
    private void registerAppsFlyerListener() {
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> map) {
                // A null map still opens the gate, so the API request is never blocked by missing
                // attribution.
                if (map == null) {
                    requestMultiDataOnce();
                    return;
                }
                // A click_id equal to the stored one means this conversion was already handled, so
                // only the gate is opened; a new id is stored and handling goes on.
                if (map.containsKey("click_id")) {
                    String oldId = SecurePreferenceManager.instance().getString("last_click_id", "");
                    String clickId = String.valueOf(map.get("click_id"));
                    if (oldId != null && oldId.equals(clickId)) {
                        requestMultiDataOnce();
                        return;
                    } else {
                        SecurePreferenceManager.instance().putString("last_click_id", clickId);
                    }
                }
                // An equal click_time also stops here. A different one is parsed with the same
                // pattern as the stored one and only stored if it is newer.
                if (map.containsKey("click_time")) {
                    String oldClickTime = SecurePreferenceManager.instance().getString("last_click_time", "");
                    String curClickTime = String.valueOf(map.get("click_time"));
                    if (oldClickTime != null && oldClickTime.equals(curClickTime)) {
                        requestMultiDataOnce();
                        return;
                    } else {
                        // Example: stored "" cannot be parsed, so the catch is taken and the new
                        // time is stored; a stored time at or after the new one opens the gate and
                        // returns.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                        try {
                            Date oldClickTimeDate = df.parse(oldClickTime);
                            Date curClickTimeDate = df.parse(curClickTime);
                            // A click time not newer than the stored one opens the API gate and
                            // returns without storing the new time.
                            if (oldClickTimeDate.getTime() >= curClickTimeDate.getTime()) {
                                requestMultiDataOnce();
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached on a newer time or when parsing failed.
                        SecurePreferenceManager.instance().putString("last_click_time", curClickTime);
                    }
                }

                // Two JSON objects are built from the map: json feeds deep link extraction, which
                // may remove a key, and attribution is kept by the order manager and tracked.
                JSONObject json = null;
                try {
                    json = new JSONObject(map);
                } catch (Exception ex) {

                }

                try {
                    JSONObject attribution = new JSONObject(map);
                    OrderManager.getInstance().setAppsFlyerData(attribution);

                    // notify our backend
                    HashMap<String, Object> props = new HashMap<>();
                    props.put("app_open_attribution", attribution);
                    PhotoBookAPI.getsInstance().trackEventWithCustomTypes("AppsFlyer", props, null);
                } catch (Exception e) {
                }

                // With no usable deep link value the conversion only opens the API gate.
                String webTargetUrl = null;
                if (json != null) {
                    webTargetUrl = extractDeepLinkValue(json);
                }
                if (!TextUtils.isEmpty(webTargetUrl)) {
                    handleAppsFlyerDeepLink(webTargetUrl, json);
                } else {
                    requestMultiDataOnce();
                }
            }

            @Override
            public void onConversionDataFail(String s) {
                // A failed conversion lookup still opens the gate so start-up API calls are not
                // held back.
                requestMultiDataOnce();
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {

                // Same attribution handling as onConversionDataSuccess, but with no click
                // deduplication and no gate opening when no target is found.
                JSONObject json = null;
                try {
                    json = new JSONObject(map);
                } catch (Exception ex) {

                }

                try {
                    JSONObject attribution = new JSONObject(map);
                    OrderManager.getInstance().setAppsFlyerData(attribution);

                    // notify our backend
                    HashMap<String, Object> props = new HashMap<>();
                    props.put("app_open_attribution", attribution);
                    PhotoBookAPI.getsInstance().trackEventWithCustomTypes("AppsFlyer", props, null);
                } catch (Exception e) {
                }

                String webTargetUrl = null;
                if (json != null) {
                    webTargetUrl = extractDeepLinkValue(json);
                }
                if (!TextUtils.isEmpty(webTargetUrl)) {
                    // copy the link's query parameters that the data lacks
                    String url = json.optString("link");
                    // Query parameters of the attribution link are added only for keys the data
                    // does not already have; for example a query a=1&b=2 with a already present
                    // adds only b.
                    if (!TextUtils.isEmpty(url)) {
                        // A null parameter map skips the merge and the target is still handled.
                        Map<String, String> params = DeepLinkController.urlGetParameters(url);
                        if (params != null) {
                            Set<String> keySet = params.keySet();
                            for (String key : keySet) {
                                if (!json.has(key)) {
                                    try {
                                        json.put(key, params.get(key));
                                    } catch (Exception ex) {

                                    }
                                }
                            }
                        }
                    }
                    handleAppsFlyerDeepLink(webTargetUrl, json);
                }
            }

            // Attribution failures are ignored; this callback does not open the API gate.
            @Override
            public void onAttributionFailure(String s) {

            }
        };
        // Registered against the application context; every callback above works on this activity
        // instance.
        AppsFlyerTracker.registerConversionListener(PurpleRainApp.getLastInstance().getApplicationContext(), conversionListener);
    }

    /**
     * The link is handed to the controller with the full attribution JSON, then the jump runs
     * right away.
     */
    private void handleAppsFlyerDeepLink(String deepLink, JSONObject json) {
        if (!TextUtils.isEmpty(deepLink)) {
            DeepLinkController.sharedController().handleOpenIntentString(deepLink, json, DeepLinkController.DeepLinkSource.APPSFLYER);
            // Clearing the owner keeps onResume in other start activities from finishing because
            // of an earlier link.
            deeplinkOwner = null;
            DeepLinkController.sharedController().processDeepLinkJump(this, deepLink);
            // Opens the gate after the jump has been started.
            requestMultiDataOnce();
        }
    }

    /**
     * Returns the first value under the listed keys that looks like a URL, and removes that key
     * from the JSON.
     */
    private String extractDeepLinkValue(JSONObject json) {
        if (json == null) return null;
        // Key order sets priority: deep_link_value first, then af_dp, then the five sub keys in
        // order.
        String[] valueKeys = new String[]{"deep_link_value", "af_dp", "af_sub1", "af_sub2", "af_sub3", "af_sub4", "af_sub5"};
        for (int i = 0; i < valueKeys.length; i++) {
            String key = valueKeys[i];
            // Missing or JSON-null keys are skipped without reading them.
            if (!json.isNull(key)) {
                String value = json.optString(key);
                if (!TextUtils.isEmpty(value)) {
                    try {
                        // Values are URL-decoded first; if decoding fails the raw value is still
                        // checked.
                        value = URLDecoder.decode(value, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (value != null && value.contains("://") && !value.endsWith("://")) {
                        // The chosen key is removed from the JSON passed to the deep link
                        // controller.
                        json.remove(key);
                        return value;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Opens the second gate and requests once; later calls do nothing while multiDataReady stays
     * true.
     */
    private void requestMultiDataOnce() {
        if (!multiDataReady) {
            multiDataReady = true;
            requestMultiData(false);
        }
    }

    /**
     * Registers five callback sets with MyDealsHelper so the photo-picker library can reach this
     * app's photo book, face data, promos, tracking, login and fonts.
     */
    private void initFPLibInterfaces() {
        // The first supplier builds the picker's photo list from the current photo book; the
        // second stores face detection results on a photo.
        MyDealsHelper.getInstance().initFPLibInterface(
                () -> buildFPLibPhotoList(),
                (result, photo) -> saveFaceData(result, photo)
        );

        MyDealsHelper.getInstance().initFPLibCommonInterface(new PromoListener() {
            @Override
            public void requestResultHavePermission() {
                // A new DeveloperToolsListener is made for this activity on each call.
                new DeveloperToolsListener(BaseStartActivity.this).requestResultHavePermission();
            }

            @Override
            public void showPromoOverlay(Activity activity) {
                if (activity != null) {
                    PromoOverlayManager.getInstance().showPromoOverlayDialog(activity);
                }
            }

            @Override
            public void onPromoOverlayReceive(Activity activity) {
                PromoOverlayManager.getInstance().onPromoOverlayReceive(activity);
            }

            @Override
            public void onLiveChatClicked(androidx.fragment.app.FragmentManager activity, boolean changeLayout, boolean replacePhoto) {
                // changeLayout false with replacePhoto true stores the WDChangeLayoutActivity
                // name; both true stores the WDReplacePhotoActivity name; any other pair stores
                // nothing and the last stored value is kept.
                if (!changeLayout && replacePhoto) {
                    SecurePreferenceManager.instance().putString("livechat_track_param", WDChangeLayoutActivity.class.getSimpleName());
                } else if (changeLayout && replacePhoto) {
                    SecurePreferenceManager.instance().putString("livechat_track_param", WDReplacePhotoActivity.class.getSimpleName());
                }
                // The help sheet is shown in the fragment manager the library passed in.
                startLiveChatActivity(activity);
            }
        });

        // Forwards picker screen events to the analytics tracker; only the confirmation event
        // reads the photo book.
        MyDealsHelper.getInstance().initFPLibAmplitudeInterface(new PhotoSelectionListener() {
            @Override
            public void photoSelectionScreenDisplayed() {
                AmplitudeTracker.photoSelectionScreenDisplayed(AmplitudeValueHelper.getSource());
            }

            @Override
            public void photoSelectionScreenHomeButtonTapped() {
                AmplitudeTracker.photoSelectionScreenHomeButtonTapped();
            }

            @Override
            public void photoSelectionScreenNextButtonTapped() {
                AmplitudeTracker.photoSelectionScreenNextButtonTapped();
            }

            @Override
            public void photoSelectionPhotosConfirmed() {
                // With no book, or a book with no items, no confirmation event is sent.
                PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
                if (photoBook == null) return;
                ArrayList<PhotoItem> allItems = (ArrayList<PhotoItem>) photoBook.getAllPhotoItems();
                if (allItems == null || allItems.size() <= 0) return;
                // Counts the items by source; a source with no case in the switch adds to no
                // counter.
                AmplitudeTracker.PhotoSourceCounts photoSourceCounts = new AmplitudeTracker.PhotoSourceCounts();
                for (PhotoItem item : allItems) {
                    switch (item.getSource()) {
                        case Local:
                            photoSourceCounts.localPhotos++;
                            break;
                        case Picasa:
                            photoSourceCounts.googlePhotos++;
                            break;
                        case Facebook:
                            photoSourceCounts.facebookPhotos++;
                            break;
                        case Instagram:
                            photoSourceCounts.instagramPhotos++;
                            break;
                        case Dropbox:
                            photoSourceCounts.dropboxPhotos++;
                            break;
                        case FreePrints:
                            photoSourceCounts.freePrintsPhotos++;
                            break;
                        case GoogleDrive:
                            photoSourceCounts.googleDrivePhotos++;
                            break;
                        case OneDrive:
                            photoSourceCounts.oneDrivePhotos++;
                            break;
                    }
                }
                // The counts go to the helper, which sends the confirmation event.
                AmplitudeValueHelper.photoSelectionPhotosConfirmed(photoSourceCounts);
            }

            @Override
            public void photoSelectionScreenHidden() {
                AmplitudeTracker.photoSelectionScreenHidden();
            }
        });

        // Lets the library ask about the current book, premade books, fonts and sign-in.
        MyDealsHelper.getInstance().initFPLibSelectPhotoCommonInterface(new SelectPhotoCommonInterface() {
            @Override
            public long getTimeStampSelected(String photoID) {
                // Returns the item's initial timestamp, or 0 when there is no current book or no
                // item with that photo id.
                PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
                PhotoItem item = photoBook == null ? null : photoBook.getItemByPhotoId(photoID);
                if (item != null) {
                    return item.initTimestamp;
                }
                return 0;
            }

            @Override
            public boolean isMyDealsWorkflow() {
                return MyDealsHelper.getInstance().isEnterMyDealsWorkflow();
            }

            @Override
            public boolean hasNewPremadeBooks() {
                return PremadeBooksHelper.getInstance().hasNewPremadeBooks();
            }

            @Override
            public boolean hasPremadeBooks() {
                return PremadeBooksHelper.getInstance().hasPremadeBooks();
            }

            @Override
            public int getFreePrintsPremadeCount() {
                return PremadeBooksHelper.getInstance().getFreePrintsPremadeCount();
            }

            @Override
            public int getInstrgamPremadeCount() {
                return PremadeBooksHelper.getInstance().getInstrgamPremadeCount();
            }

            @Override
            public Typeface getTypeFace(Activity activity, int index) {
                // The int index is turned into a FontHelper value with FontHelper.valueOf.
                return FontHelper.getInstance().getTypeface(activity, FontHelper.valueOf(index));
            }

            @Override
            public void loginFreePrints(Activity activity) {
                // Only opens the sign-in screen when no one is logged in; otherwise nothing
                // happens.
                if (!Account.hasLogin()) {
                    try {
                        Bundle bundle = new Bundle();
                        // Extras tell the sign-in screen to open page 1 without going straight to
                        // the login form.
                        bundle.putInt("SelectPage", 1);
                        bundle.putBoolean("DirectToLogin", false);
                        Intent intent = new Intent(activity, SigninActivity.class);
                        intent.putExtras(bundle);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        activity.startActivityForResult(intent, 101);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    } catch (Exception ex) {
                        // A failure to start the sign-in screen is reported as an exception event
                        // and not rethrown.
                        PhotoBookLogger.sendExceptionToGA(ex);
                    }
                }
            }

            @Override
            public boolean checkIntent(Activity activity, Intent intent) {
                return false;
            }

            @Override
            public void prepareIntent(Intent intent) {

            }
        });

        // Gives the picker the ids of photos already used in the current book, the page photo
        // limit and sorting.
        MyDealsHelper.getInstance().initFPLibSelectPhotoPhotoBookInterface(new PhotoBookInterface() {
            @Override
            public ArrayList<String> getBookPhotoDataSource() {
                // In the my-deals workflow both id lists are returned empty, so the picker marks
                // no photos as used.
                ArrayList<String> photoIds = new ArrayList<>();
                if (MyDealsHelper.getInstance().isEnterMyDealsWorkflow()) {
                    return photoIds;
                }
                PhotoBook photobook = PhotoBookManager.getInstance().getCurrentPhotoBook();
                if (null != photobook) {
                    List<PhotoItem> items = photobook.getAllUsedPhotoItems();
                    for (PhotoItem item : items) {
                        item.getSource();
                        String photoId = item.getPhotoId();
                        if (TextUtils.isEmpty(photoId)) {
                            continue;
                        }
                        // Empty ids are skipped and duplicates are dropped in order; for example
                        // a, b, a and an empty id give a and b.
                        if (!photoIds.contains(photoId)) {
                            photoIds.add(photoId);
                        }
                    }
                }
                return photoIds;
            }

            @Override
            public int getPageMaxPhotoNum() {
                // With no book the square flag is false, so the non-square limit is returned.
                PhotoBook photobook = PhotoBookManager.getInstance().getCurrentPhotoBook();
                boolean square = photobook != null && photobook.isSquare();
                return DeveloperPreferences.pageMaxNum(square);
            }

            @Override
            public void sortPhotoByWhat(int sortType) {
                PhotoBook photobook = PhotoBookManager.getInstance().getCurrentPhotoBook();
                if (photobook != null) {
                    // Only sort type 1 reorders the photos, by date; any value is still stored on
                    // the book and saved.
                    if (sortType == 1) {
                        photobook.sortPhotoByDate();
                    }
                    photobook.sortType = sortType;
                    photobook.save();
                }
            }

            @Override
            public int getAllPhotoItemSize() {
                // The prints picker opens with no photo book: none counts as empty, as above.
                PhotoBook photobook = PhotoBookManager.getInstance().getCurrentPhotoBook();
                return photobook == null ? 0 : photobook.getAllPhotoItems().size();
            }

            @Override
            public ArrayList<String> getOnlineBookPhotoDataSource() {
                // Unlike the local list, these ids are not deduplicated; items whose online id
                // cannot be extracted (null) are skipped.
                ArrayList<String> photoIds = new ArrayList<>();
                if (MyDealsHelper.getInstance().isEnterMyDealsWorkflow()) {
                    return photoIds;
                }
                PhotoBook photobook = PhotoBookManager.getInstance().getCurrentPhotoBook();
                if (null != photobook && photobook.getAllUsedPhotoItems() != null) {
                    List<PhotoItem> items = PhotoBookManager.getInstance().getCurrentPhotoBook().getAllUsedPhotoItems();
                    for (PhotoItem item : items) {
                        String itemId = AppUtils.extactItemIdFromOnline(item.getItemID());
                        if (itemId != null) {
                            photoIds.add(itemId);
                        }
                    }
                }
                return photoIds;
            }
        });
    }

    /**
     * Live chat from the photo picker: the help sheet with live chat, shown in the picker's
     * fragment manager.
     */
    private void startLiveChatActivity(androidx.fragment.app.FragmentManager fragmentManager) {
        HelpBottomSheetFragment helpSheet = new HelpBottomSheetFragment();
        Bundle args = new Bundle();
        args.putBoolean("showLiveChat", true);
        helpSheet.setArguments(args);
        // Shown with the fixed tag "tag" in the manager passed in.
        helpSheet.show(fragmentManager, "tag");
    }

    /**
     * Raw list of library Photo objects, empty when there is no current book; the library gets it
     * through the first supplier in initFPLibInterfaces.
     */
    private static ArrayList buildFPLibPhotoList() {
        ArrayList fpPhotoList = new ArrayList();
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (photoBook == null) {
            return fpPhotoList;
        }
        List<PhotoItem> pbPhotoList = photoBook.getAllPhotoItems();
        for (PhotoItem pbPhotoItem : pbPhotoList) {
            Photo fpPhoto = new Photo();
            fpPhoto.id = pbPhotoItem.getPhotoId();
            // The item's source title is mapped to the library's Source value.
            fpPhoto.from = Source.getSource(pbPhotoItem.getSource().getTitle());
            fpPhoto.path = pbPhotoItem.getUri();
            // The thumbnail and the low-resolution path both use the same preview path.
            fpPhoto.thumbPath = pbPhotoItem.getPreview();
            fpPhoto.lowResPath = pbPhotoItem.getPreview();
            fpPhoto.width = pbPhotoItem.getImageWidth();
            fpPhoto.height = pbPhotoItem.getImageHeight();
            // Carries the item's last-modified stamp so the library can tell changed photos apart.
            fpPhoto.latestmodifieditemstamp = pbPhotoItem.photoLatestModified;
            fpPhotoList.add(fpPhoto);
        }
        return fpPhotoList;
    }

    /**
     * Delegates to FacePhotoSaver, which writes the face result to the photo book item matching
     * the photo.
     */
    private static void saveFaceData(WDFaceResult faceResult, Photo photo) {
        FacePhotoSaver.getInstance().saveFacesDataToPhotoItem(faceResult, photo);
    }
}
