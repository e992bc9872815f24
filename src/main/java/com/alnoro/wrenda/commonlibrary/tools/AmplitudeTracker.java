/*
 * Wraps the Amplitude SDK as a static, app-wide tracker. init configures the shared Amplitude
 * instance and registers activity lifecycle callbacks. After that, each named method builds an
 * optional JSONObject of properties and hands a fixed event name to sendAmplitudeEvent. One static
 * switch, isAmplitudeTrackOpen, gates init, user properties and every event send, while
 * isInitialized holds back user-property and device-id calls until init has run. The callbacks
 * count started activities to emit foreground and background events and record the previous and
 * current activity names, and order data flows through OrderInfo and setOrderToJsonObject, with a
 * successful payment also logging revenue.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.amplitude.api.Revenue;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the flags, activity names and callback registration below are shared
 * by the whole process rather than by any instance.
 */
public class AmplitudeTracker {

    /**
     * Plain holder for an order's figures that setOrderToJsonObject copies into event properties.
     * The three prices are always written, the four strings only when non-empty, and each map only
     * when non-null.
     */
    public static class OrderInfo {

        /**
         * Prices are floats that JSONObject.put widens to double, and put throws JSONException
         * when the value is NaN or infinite.
         */
        public float subtotal;
        public float shippingPrice;
        public float totalPrice;

        /**
         * Any of these may be null or empty, in which case setOrderToJsonObject leaves the
         * matching CurrentOrder key out.
         */
        public String shippingSpeed;
        public String promoCode;
        public String paymentMethod;
        public String currency;

        /**
         * Caller-defined extra keys, merged after the standard ones. A key equal to a standard
         * name such as CurrentOrder.TotalPrice therefore replaces that value.
         */
        public HashMap<String, Boolean> booleanProperties;
        public HashMap<String, Integer> integerProperties;
    }

    /**
     * Master switch, on by default. init, setUserProperty, sendUserProperty, appLaunched and both
     * sendAmplitudeEvent overloads return at once while it is false.
     */
    private static boolean isAmplitudeTrackOpen = true;
    /**
     * Cleared only by appLaunched. init does its setup only while this is still true, so init has
     * to run before appLaunched.
     */
    private static boolean isFirstLaunch = true;
    /**
     * Set once by init; setUserProperty and setDeviceId do nothing until it is true.
     */
    private static boolean isInitialized = false;

    /**
     * Switching off does not undo an earlier init or unregister the lifecycle callbacks. They keep
     * running and keep updating the activity names, but their events are dropped inside
     * sendAmplitudeEvent.
     */
    public static void setAmplitudeTrackOpen(boolean open) {
        isAmplitudeTrackOpen = open;
    }

    /**
     * Sets one user property through an Identify call. It returns quietly when tracking is off,
     * when the key or value is null, or before init, so early calls are lost rather than queued.
     */
    public static void setUserProperty(String key, String value){
        if(!isAmplitudeTrackOpen) return;
        if (key == null || value == null) {
            return;
        }
        if (!isInitialized) {
            return;
        }
        // The single pair goes into a JSONObject so Amplitude's truncate can be applied before the
        // property is set. put only throws for a null key or a non-finite number, and neither can
        // occur after the null checks above.
        JSONObject properties = new JSONObject();
        try {
            properties.put(key, value);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        JSONObject truncatedProperties = Amplitude.getInstance().truncate(properties);
        // An empty result means truncate left nothing to send, so no identify call is made.
        if (truncatedProperties.length() != 0) {
            Identify identify = new Identify();
            Iterator<String> userPropertyKeys = truncatedProperties.keys();
            while (userPropertyKeys.hasNext()) {
                String userPropertyKey = userPropertyKeys.next();
                try {
                    // The cast to String holds because the only value put above was a String; a
                    // read failure skips just that key.
                    identify.set(userPropertyKey, (String) truncatedProperties.get(userPropertyKey));
                } catch (JSONException exception) {
                    // skip over this value if it cannot be read
                }
            }
            // All surviving keys go to the SDK in a single identify call.
            Amplitude.getInstance().identify(identify, true);
        }
    }

    /**
     * Initializes the shared instance with the token, passing userId only when it is non-empty,
     * and enables foreground tracking on the Application. Once appLaunched has cleared
     * isFirstLaunch, further calls do nothing.
     */
    public static void init(String token, Context applicationContext, Application application, String userId){
        if(!isAmplitudeTrackOpen) return;
        if (isFirstLaunch) {
            if (TextUtils.isEmpty(userId)) {
                Amplitude.getInstance()
                        .initialize(applicationContext, token)
                        .enableForegroundTracking(application);
            } else {
                Amplitude.getInstance()
                        .initialize(applicationContext, token, userId)
                        .enableForegroundTracking(application);
            }
            // Set right after the SDK setup so setUserProperty and setDeviceId start passing their
            // guards from here on.
            isInitialized = true;

            // 30 * 60 * 1000 = 1,800,000 ms, giving the SDK a 30-minute minimum time between
            // sessions.
            Amplitude.getInstance().setMinTimeBetweenSessionsMillis(30 * 60 * 1000);
            // This registration is what produces App.Foregrounded and App.Backgrounded and fills
            // the activity names. Without init, neither happens.
            application.registerActivityLifecycleCallbacks(getLifecycleCallbacks());
        }
    }

    /**
     * Forwards the id to the shared instance as given; resetUser uses the same call with null.
     */
    public static void setUserId(String userId) {
        Amplitude.getInstance().setUserId(userId);
    }

    /**
     * Ignored until init has run.
     */
    public static void setDeviceId(String deviceId) {
        if (!isInitialized) {
            return;
        }
        Amplitude.getInstance().setDeviceId(deviceId);
    }

    /**
     * Clears only the user id; this method does not touch the device id or any user property.
     */
    public static void resetUser() {
        Amplitude.getInstance().setUserId(null);
    }

    /**
     * Builds a new callback object holding its own started counter and paused name, so each
     * registration counts independently. Only the started, paused and stopped callbacks carry
     * logic.
     */
    private static Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        final Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

            // Number of activities between onActivityStarted and onActivityStopped, where only the
            // 0→1 and 1→0 steps send events. Example: A starts (1, App.Foregrounded), B starts
            // (2), A stops (1, nothing), B stops (0, App.Backgrounded).
            private int startedActivityCount = 0;
            // Simple class name of the last paused activity. Android pauses the outgoing activity
            // before starting the incoming one, so this holds the screen being left when the next
            // onActivityStarted runs.
            private String pausedActivityName;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // The increment comes before the check, so the very first start makes the count 1
                // and sends the foreground event.
                startedActivityCount++;
                if (startedActivityCount == 1) {
                    // first started activity: the app came to the foreground
                    appForegrounded();
                }

                // Names update only when the started activity differs from the one just paused. On
                // the first start the paused name is null, so last becomes null and this becomes
                // A. Going from A to B then sets last to A and this to B. When A comes back from
                // background (paused, stopped, started again), both names stay as they were.
                String activityName = activity.getClass().getSimpleName();
                if (!activityName.equals(pausedActivityName)) {
                    lastActivityName = pausedActivityName;
                    thisActivityName = activityName;
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Only recorded here; the next onActivityStarted reads it to decide whether the
                // screen changed.
                pausedActivityName = activity.getClass().getSimpleName();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Pairs with the increment in onActivityStarted. Reaching exactly 0 means no
                // started activity remains, which is when the background event is sent.
                startedActivityCount--;
                if (startedActivityCount == 0) {
                    appBackgrounded();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };

        return activityLifecycleCallbacks;
    }

    /**
     * Written only by the registered callbacks, so both stay null until the first activity starts
     * after init. lastActivityName is also null while the first screen is showing.
     */
    private static String lastActivityName;
    private static String thisActivityName;
    public static String getLastActivityName(){return lastActivityName;}
    public static String getThisActivityName(){return thisActivityName;}

    /**
     * Every named event method ends in this overload or the one below, so the switch check in
     * these two is what gates them all.
     */
    protected static void sendAmplitudeEvent(String eventType){
        if(!isAmplitudeTrackOpen) return;
        Amplitude.getInstance().logEvent(eventType);
    }

    /**
     * The properties object is passed to the SDK as built; each caller in this class creates a new
     * JSONObject per call.
     */
    public static void sendAmplitudeEvent(String eventType, JSONObject eventProperties){
        if(!isAmplitudeTrackOpen) return;
        Amplitude.getInstance().logEvent(eventType, eventProperties);
    }

    /**
     * Logs one unit at the given price, so the revenue equals amount; for example, a total of 12.5
     * becomes a single 12.5 revenue entry carrying the event properties. Only
     * checkOutPaymentReceivedSuccess calls it.
     */
    private static void sendAmplitudeRevenue(float amount, JSONObject properties) {
        if(!isAmplitudeTrackOpen) return;
        Revenue revenue = new Revenue().setPrice(amount).setQuantity(1).setEventProperties(properties);
        Amplitude.getInstance().logRevenueV2(revenue);
    }

    /**
     * Each of the three values goes through setUserProperty on its own. A null value is skipped
     * alone while the others still go out, and all three are dropped before init.
     */
    public static void sendUserProperty(String countryCode, String userType, String languageCode) {
        if(!isAmplitudeTrackOpen) return;
        setUserProperty("CountryCode", countryCode);
        setUserProperty("UserType", userType);
        setUserProperty("LanguageCode", languageCode);
    }

    //lifeCycle
    public static void appLaunched(boolean firstLaunchOnDevice, String currentOrderCartId /*nullable*/) {
        // Sends App.Launched at most once per process: the first call with tracking on clears
        // isFirstLaunch, and later calls do nothing. While the switch is off it returns before
        // clearing the flag, so a call after re-enabling can still send the event.
        if(!isAmplitudeTrackOpen) return;
        if (isFirstLaunch) {
            isFirstLaunch = false;
            JSONObject properties = new JSONObject();
            try {
                properties.put("FirstLaunchOnDevice", firstLaunchOnDevice);
                // Under org.json put rules, a null cart id removes the key, so the event then
                // carries only FirstLaunchOnDevice.
                properties.put("CurrentOrder.CartID", currentOrderCartId);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
            sendAmplitudeEvent("App.Launched", properties);
        }
    }

    /**
     * Called only from the lifecycle callbacks, when the started count goes from 0 to 1.
     */
    private static void appForegrounded() {
        sendAmplitudeEvent("App.Foregrounded");
    }

    /**
     * Called only when the started count drops back to 0.
     */
    private static void appBackgrounded() {
        sendAmplitudeEvent("App.Backgrounded");
    }

    //Overlay
    public static void firstLaunchOverlayDisplayed() {
        // These overlay events carry no properties. Each sends its fixed name string exactly as
        // written, so editing a string changes the event name recorded.
        sendAmplitudeEvent("FirstLaunchOverlay.Displayed");
    }

    public static void firstLaunchOverlayXButtonTapped() {
        sendAmplitudeEvent("FirstLaunchOverlay.XButton.Tapped");
    }

    public static void firstLaunchOverlayHidden() {
        sendAmplitudeEvent("FirstLaunchOverlay.Hidden");
    }

    public static void newUserOverlayDisplayed() {
        sendAmplitudeEvent("NewUserOverlay.Displayed");
    }

    public static void newUserOverlayXButtonTapped() {
        sendAmplitudeEvent("NewUserOverlay.XButton.Tapped");
    }

    public static void newUserOverlayHidden() {
        sendAmplitudeEvent("NewUserOverlay.Hidden");
    }

    public static void returningUserOverlayDisplayed() {
        sendAmplitudeEvent("ReturningUserOverlay.Displayed");
    }

    public static void returningUserOverlayXButtonTapped() {
        sendAmplitudeEvent("ReturningUserOverlay.XButton.Tapped");
    }

    public static void returningUserOverlayHidden() {
        sendAmplitudeEvent("ReturningUserOverlay.Hidden");
    }

    public static void onboardingVideoDisplayed() {
        sendAmplitudeEvent("OnboardingVideo.Displayed");
    }

    public static void subsidizedShippingOverlayDisplayed() {
        sendAmplitudeEvent("SubsidizedShippingOverlay.Displayed");
    }

    public static void subsidizedShippingOverlayXButtonTapped() {
        sendAmplitudeEvent("SubsidizedShippingOverlay.XButton.Tapped");
    }

    public static void subsidizedShippingOverlayHidden() {
        sendAmplitudeEvent("SubsidizedShippingOverlay.Hidden");
    }

    //Home screen
    public static void homeScreenDisplayed() {
        sendAmplitudeEvent("Home.Screen.Displayed");
    }

    public static void mcCanvasHomeDisplayed(){
        sendAmplitudeEvent("McCanvas.Home.Displayed");
    }
    /**
     * From is put as given; a null value removes the key and the event goes out with an empty
     * property object.
     */
    public static void mcCanvasHomeClick(String from){
        JSONObject object = new JSONObject();
        try {
            object.put("From", from);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("McCanvas.Home.Click", object);
    }
    public static void mcCanvasDrawerClick(){
        sendAmplitudeEvent("McCanvas.Drawer.Click");
    }
    public static void mcCanvasDesignerView(){
        sendAmplitudeEvent("McCanvas.Designer.View");
    }
    public static void mcCanvasSizeView(){
        sendAmplitudeEvent("McCanvas.Size.View");
    }
    public static void mcCanvasConfirmView(){
        sendAmplitudeEvent("McCanvas.Confirm.View");
    }
    public static void mcCanvasOrderPlaced(){
        sendAmplitudeEvent("McCanvas.Order.Placed");
    }

    public static void pbPCADisplayed(){
        sendAmplitudeEvent("PBPCA.Displayed");
    }
    public static void pbPCACTATapped(){
        sendAmplitudeEvent("PBPCA.CTA.Tapped");
    }
    public static void pbPCANoThanksTapped(){
        sendAmplitudeEvent("PBPCA.NoThanks.Tapped");
    }
    /**
     * ButtonName follows the same rule: a null name leaves the event without properties.
     */
    public static void homeScreenButtonTapped(String buttonName) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("ButtonName", buttonName);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("Home.Screen.Button.Tapped", properties);
    }

    public static void homeScreenHidden() {
        sendAmplitudeEvent("Home.Screen.Hidden");
    }

    /**
     * Logs its own fixed event name directly rather than going through homeScreenButtonTapped, so
     * it carries no ButtonName property.
     */
    public static void homeBeginDlg(){sendAmplitudeEvent("Home.Screen.Button.Begin.Dlg");}

    //Photo selection
    public static void photoSelectionScreenDisplayed(String source) {
        // Each of the many Displayed methods in this class that takes a source sends it under the
        // single key Source, which is omitted when the source is null.
        JSONObject properties = new JSONObject();
        try {
            properties.put("Source", source);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("PhotoSelection.Screen.Displayed", properties);
    }

    public static void photoSelectionScreenHomeButtonTapped() {
        sendAmplitudeEvent("PhotoSelection.Screen.HomeButton.Tapped");
    }

    public static void photoSelectionScreenNextButtonTapped() {
        sendAmplitudeEvent("PhotoSelection.Screen.NextButton.Tapped");
    }

    /**
     * Per-source photo counts filled in by the caller. total is private, so only this outer class
     * writes it, and it is recomputed on every use, overwriting any earlier value.
     */
    public static class PhotoSourceCounts {
        public int localPhotos;
        public int facebookPhotos;
        public int googlePhotos;
        public int instagramPhotos;
        public int dropboxPhotos;
        public int freePrintsPhotos;
        public int googleDrivePhotos;
        public int verizonPhotos;
        public int oneDrivePhotos;
        private int total;
    }

    /**
     * Sends the summed total every time and each source count only when it is non-zero. Example:
     * localPhotos 3, googlePhotos 2 and every other count 0 give Total 5 plus the LocalPhotos and
     * GooglePhotos keys. The sum is plain int addition, and negative counts are sent because they
     * are non-zero.
     */
    public static void photoSelectionPhotosConfirmed(PhotoSourceCounts photoSourceCounts) {
        JSONObject properties = new JSONObject();
        try {
            // Stores the sum back into the caller's object as a side effect; a null
            // photoSourceCounts throws NullPointerException, which the JSONException catch does
            // not stop.
            photoSourceCounts.total = photoSourceCounts.localPhotos + photoSourceCounts.googlePhotos + photoSourceCounts.facebookPhotos
                    + photoSourceCounts.instagramPhotos + photoSourceCounts.dropboxPhotos + photoSourceCounts.freePrintsPhotos
                    + photoSourceCounts.googleDrivePhotos + photoSourceCounts.verizonPhotos + photoSourceCounts.oneDrivePhotos;
            properties.put("NumOfPhotosSelected.Total", photoSourceCounts.total);
            if (photoSourceCounts.localPhotos != 0) {
                properties.put("NumOfPhotosSelected.LocalPhotos", photoSourceCounts.localPhotos);
            }
            if (photoSourceCounts.googlePhotos != 0) {
                properties.put("NumOfPhotosSelected.GooglePhotos", photoSourceCounts.googlePhotos);
            }
            if (photoSourceCounts.facebookPhotos != 0) {
                properties.put("NumOfPhotosSelected.Facebook", photoSourceCounts.facebookPhotos);
            }
            if (photoSourceCounts.instagramPhotos != 0) {
                properties.put("NumOfPhotosSelected.Instagram", photoSourceCounts.instagramPhotos);
            }
            if (photoSourceCounts.dropboxPhotos != 0) {
                properties.put("NumOfPhotosSelected.Dropbox", photoSourceCounts.dropboxPhotos);
            }
            if (photoSourceCounts.freePrintsPhotos != 0) {
                properties.put("NumOfPhotosSelected.FreePrints", photoSourceCounts.freePrintsPhotos);
            }
            if (photoSourceCounts.googleDrivePhotos != 0) {
                properties.put("NumOfPhotosSelected.GoogleDrive", photoSourceCounts.googleDrivePhotos);
            }
            if (photoSourceCounts.verizonPhotos != 0) {
                properties.put("NumOfPhotosSelected.Verizon", photoSourceCounts.verizonPhotos);
            }
            if (photoSourceCounts.oneDrivePhotos != 0) {
                properties.put("NumOfPhotosSelected.OneDrive", photoSourceCounts.oneDrivePhotos);
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        // Sent even if a put failed, carrying whatever keys were written before the failure.
        sendAmplitudeEvent("PhotoSelection.PhotosConfirmed", properties);
    }

    public static void photoSelectionScreenHidden() {
        sendAmplitudeEvent("PhotoSelection.Screen.Hidden");
    }

    //Print customization
    public static void printCustomizationScreenDisplayed(String source){
        JSONObject properties = new JSONObject();
        try {
            properties.put("Source", source);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("PrintCustomization.Screen.Displayed", properties);
    }
    public static void printCustomizationScreenBackButtonTapped(){
        sendAmplitudeEvent("PrintCustomization.Screen.BackButton.Tapped");
    }
    public static void printCustomizationScreenContinueButtonTapped(){
        sendAmplitudeEvent("PrintCustomization.Screen.ContinueButton.Tapped");
    }
    /**
     * Copies every map entry as a top-level property, then adds the cart id. A null map throws
     * NullPointerException, which is not caught here. A null key throws JSONException, which ends
     * the loop early and skips the cart id, yet the partial object is still sent. A null value
     * leaves just that key out.
     */
    public static void printCustomizationCustomizationConfirmed(HashMap<String, Integer> customizations, String currentOrderCartId /*nullable*/){
        JSONObject properties = new JSONObject();
        try {
            for (Map.Entry<String, Integer> i : customizations.entrySet()) {
                properties.put(i.getKey(), i.getValue());
            }
            // Put last, so a map entry whose key matches is overwritten by the cart id, or removed
            // when the cart id is null.
            properties.put("CurrentOrder.CartID", currentOrderCartId);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("PrintCustomization.CustomizationConfirmed", properties);
    }
    public static void printCustomizationScreenHidden(){
        sendAmplitudeEvent("PrintCustomization.Screen.Hidden");
    }

    //Layout Selection
    public static void layoutSelectionScreenDisplayed(String source){
        JSONObject properties = new JSONObject();
        try {
            properties.put("Source", source);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("LayoutSelection.Screen.Displayed", properties);
    }
    /**
     * With no layout id the event goes out without properties; otherwise CurrentOrder.Layout
     * carries the id.
     */
    public static void layoutSelectionLayoutConfirmed(String currentOrderLayoutId){
        if (currentOrderLayoutId == null) {
            sendAmplitudeEvent("LayoutSelection.LayoutConfirmed");
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put("CurrentOrder.Layout", currentOrderLayoutId);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("LayoutSelection.LayoutConfirmed", properties);
    }
    public static void layoutSelectionScreenBackButtonTapped(){
        sendAmplitudeEvent("LayoutSelection.Screen.BackButton.Tapped");
    }
    public static void layoutSelectionScreenHidden(){
        sendAmplitudeEvent("LayoutSelection.Screen.Hidden");

    }
    //Preview
    public static void previewScreenDisplayed(String source){
        JSONObject properties = new JSONObject();
        try {
            properties.put("Source", source);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("Preview.Screen.Displayed", properties);

    }
    public static void previewScreenBackButtonTapped() {
        sendAmplitudeEvent("Preview.Screen.BackButton.Tapped");
    }
    /**
     * Same null rule as layoutSelectionLayoutConfirmed: no id means no properties.
     */
    public static void previewScreenLayoutsButtonTapped(String curOrderLayoutId){
        if (curOrderLayoutId == null) {
            sendAmplitudeEvent("Preview.Screen.LayoutsButton.Tapped");
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put("CurrentOrder.Layout", curOrderLayoutId);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("Preview.Screen.LayoutsButton.Tapped", properties);
    }
    /**
     * Same counting as photoSelectionPhotosConfirmed, including writing total back to the caller,
     * but under its own key strings without dots. The keys are sent exactly as spelled, so editing
     * one changes the property name in the recorded data.
     */
    public static void previewScreenAddTileButtonTapped(PhotoSourceCounts photoSourceCounts){
        JSONObject properties = new JSONObject();
        try {
            photoSourceCounts.total = photoSourceCounts.localPhotos + photoSourceCounts.googlePhotos + photoSourceCounts.facebookPhotos
                    + photoSourceCounts.instagramPhotos + photoSourceCounts.dropboxPhotos + photoSourceCounts.freePrintsPhotos
                    + photoSourceCounts.googleDrivePhotos + photoSourceCounts.verizonPhotos + photoSourceCounts.oneDrivePhotos;
            // The total key is always present, even when every count is 0.
            properties.put("NumOfPhotosSelectedTotal", photoSourceCounts.total);
            if (photoSourceCounts.localPhotos != 0) {
                properties.put("NumOfPhotosSelectedLoacl", photoSourceCounts.localPhotos);
            }
            if (photoSourceCounts.googlePhotos != 0) {
                properties.put("NumOfPhotosSelectedGoogle", photoSourceCounts.googlePhotos);
            }
            if (photoSourceCounts.facebookPhotos != 0) {
                properties.put("NumOfPhotosSelectedFacebook", photoSourceCounts.facebookPhotos);
            }
            if (photoSourceCounts.instagramPhotos != 0) {
                properties.put("NumOfPhotosSelectedInstafram", photoSourceCounts.instagramPhotos);
            }
            if (photoSourceCounts.dropboxPhotos != 0) {
                properties.put("NumOfPhotosSelectedDropbox", photoSourceCounts.dropboxPhotos);
            }
            if (photoSourceCounts.freePrintsPhotos != 0) {
                properties.put("NumOfPhotosSelectedFreePrints", photoSourceCounts.freePrintsPhotos);
            }
            if (photoSourceCounts.googleDrivePhotos != 0) {
                properties.put("NumOfPhotosSelectedDrive", photoSourceCounts.googleDrivePhotos);
            }
            if (photoSourceCounts.verizonPhotos != 0) {
                properties.put("NumOfPhotosSelectedVerizon", photoSourceCounts.verizonPhotos);
            }
            if (photoSourceCounts.oneDrivePhotos != 0) {
                properties.put("NumOfPhotosSelectedOneDrive", photoSourceCounts.oneDrivePhotos);
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("Preview.Screen.AddTileButton.Tapped", properties);
    }
    public static void previewScreenDeleteButtonTapped(){
        sendAmplitudeEvent("Preview.Screen.DeleteButton.Tapped");
    }
    public static void previewScreenCheckoutButtonTapped(){
        sendAmplitudeEvent("Preview.Screen.CheckoutButton.Tapped");
    }
    public static void previewScreenHidden(){
        sendAmplitudeEvent("Preview.Screen.Hidden");
    }

    //Style Selection
    public static void styleSelectionScreenDisplayed(String source){
        JSONObject properties = new JSONObject();
        try {
            properties.put("Source", source);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("StyleSelection.Screen.Displayed", properties);
    }
    public static void styleSelectionScreenBackButtonTapped(){
        sendAmplitudeEvent("StyleSelection.Screen.BackButton.Tapped");
    }
    /**
     * A null style id sends the event bare; otherwise the id goes under CurrentOrder.Style.
     */
    public static void styleSelectionScreenTileTypeSelected(String curOrderStyleId){
        if (curOrderStyleId == null) {
            sendAmplitudeEvent("StyleSelection.Screen.TileType.Selected");
            return;
        }

        JSONObject properties = new JSONObject();
        try {
            properties.put("CurrentOrder.Style", curOrderStyleId);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("StyleSelection.Screen.TileType.Selected", properties);
    }
    public static void styleSelectionScreenNextButtonTapped(){
        sendAmplitudeEvent("StyleSelection.Screen.NextButton.Tapped");
    }
    public static void styleSelectionScreenHidden(){
        sendAmplitudeEvent("StyleSelection.Screen.Hidden");
    }

    //Account Sign up
    public static void accountSignUpScreenDisplayed(String source){
        JSONObject properties = new JSONObject();
        try {
            properties.put("Source", source);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("AccountSignUp.Screen.Displayed", properties);
    }
    public static void accountSignUpScreenCancelButtonTapped(){
        sendAmplitudeEvent("AccountSignUp.Screen.CancelButton.Tapped");

    }
    public static void accountSignUpScreenSignUpButtonTapped(){
        sendAmplitudeEvent("AccountSignUp.Screen.SignUpButton.Tapped");
    }
    public static void accountSignUpScreenLogInButtonTapped() {
        sendAmplitudeEvent("AccountSignUp.Screen.LogInButton.Tapped");
    }
    public static void accountSignUpScreenHidden(){
        sendAmplitudeEvent("AccountSignUp.Screen.Hidden");
    }
    public static void accountSignUpSignUpRequested(){
        sendAmplitudeEvent("AccountSignUp.SignUp.Requested");
    }
    /**
     * Sets the LoginType user property to Manual before logging the success event. Only the
     * property step checks isInitialized, so before init the property is skipped while the event
     * is still handed to the SDK.
     */
    public static void accountSignUpSignUpReceivedSuccessful(){
        setUserProperty("LoginType", "Manual");
        sendAmplitudeEvent("AccountSignUp.SignUp.Received.Successful");

    }
    public static void accountSignUpSignUpReceivedFailure(){
        sendAmplitudeEvent("AccountSignUp.SignUp.Received.Failure");
    }

    //Account Log in
    public static void accountLogInScreenDisplayed(String source){
        JSONObject properties = new JSONObject();
        try {
            properties.put("Source", source);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("AccountLogIn.Screen.Displayed", properties);
    }
    public static void accountLogInScreenCancelButtonTapped(){
        sendAmplitudeEvent("AccountLogIn.Screen.CancelButton.Tapped");
    }
    public static void accountLogInScreenCreateAnAccountButtonTapped(){
        sendAmplitudeEvent("AccountLogIn.Screen.CreateAnAccountButton.Tapped");
    }
    public static void accountLogInScreenLogInButtonTapped(){
        sendAmplitudeEvent("AccountLogIn.Screen.LogInButton.Tapped");
    }
    public static void accountLogInScreenHidden(){
        sendAmplitudeEvent("AccountLogIn.Screen.Hidden");
    }
    public static void accountLogInLogInRequested(){
        sendAmplitudeEvent("AccountLogIn.LogIn.Requested");
    }
    /**
     * type is stored as LoginType. A null type skips the property but not the event.
     */
    public static void accountLogInLogInReceivedSuccess(String type){
        setUserProperty("LoginType", type);
        sendAmplitudeEvent("AccountLogIn.LogIn.Received.Success");
    }
    public static void accountLogInLogInReceivedFailure(){
        sendAmplitudeEvent("AccountLogIn.LogIn.Received.Failure");
    }

    //Address selection
    public static void addressScreenDisplayed(String source){
        JSONObject properties = new JSONObject();
        try {
            properties.put("Source", source);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("AddressSelection.Screen.Displayed", properties);
    }
    public static void addressSelectionScreenBackButtonTapped() {
        sendAmplitudeEvent("AddressSelection.Screen.BackButton.Tapped");
    }
    public static void addressScreenShipToThisAddressButtonTapped() {
        sendAmplitudeEvent("AddressSelection.Screen.ShipToThisAddressButton.Tapped");
    }
    public static void addressScreenNextButtonTapped() {
        sendAmplitudeEvent("AddressSelection.Screen.NextButton.Tapped");
    }
    public static void addressScreenHidden() {
        sendAmplitudeEvent("AddressSelection.Screen.Hidden");
    }
    /**
     * AddressOrigin is always the literal UserEntered; nothing about the address itself is sent.
     */
    public static void addressScreenSubmissionRequested(){
        JSONObject properties = new JSONObject();
        try {
            properties.put("AddressOrigin", "UserEntered");
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("AddressSelection.Submission.Requested", properties);
    }
    public static void addressScreenSubmissionReceivedSuccess(){
        sendAmplitudeEvent("AddressSelection.Submission.Received.Success");
    }
    public static void addressScreenSubmissionReceivedFailure(){
        sendAmplitudeEvent("AddressSelection.Submission.Received.Failure");
    }

    //Shopping cart
    public static void shoppingCartScreenDisplayed(String source) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("Source", source);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("ShoppingCart.Screen.Displayed", properties);
    }

    public static void shoppingCartScreenContinueButtonTapped() {
        sendAmplitudeEvent("ShoppingCart.Screen.ContinueButton.Tapped");
    }

    public static void shoppingCartScreenBackButtonTapped() {
        sendAmplitudeEvent("ShoppingCart.Screen.BackButton.Tapped");
    }

    public static void shoppingCartScreenNextButtonTapped() {
        sendAmplitudeEvent("ShoppingCart.Screen.NextButton.Tapped");
    }

    public static void shoppingCartScreenHidden() {
        sendAmplitudeEvent("ShoppingCart.Screen.Hidden");
    }

    /**
     * orderInfo must be non-null: setOrderToJsonObject dereferences it, and the resulting
     * NullPointerException is not caught here. A NaN or infinite price throws JSONException, and
     * the event then carries only the keys written before it.
     */
    public static void shoppingCartScreenCartConfirmed(OrderInfo orderInfo) {
        JSONObject properties = new JSONObject();
        try {
            setOrderToJsonObject(orderInfo, properties);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("ShoppingCart.CartConfirmed", properties);
    }

    //Check Out
    public static void checkOutScreenDisplayed(String source){
        JSONObject properties = new JSONObject();
        try {
            properties.put("Source", source);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("CheckOut.Screen.Displayed", properties);
    }
    public static void checkOutScreenConfirmOrderButtonTapped(String btnName){
        JSONObject properties = new JSONObject();
        try {
            properties.put("ButtonName", btnName);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("CheckOut.Screen.ConfirmOrderButton.Tapped", properties);
    }
    public static void checkOutScreenAlternatePaymentButtonTapped(String type){
        JSONObject properties = new JSONObject();
        try {
            properties.put("AlternatePaymentType", type);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("CheckOut.Screen.AlternatePaymentButton.Tapped", properties);
    }
    /**
     * Status Requested is added only when every order field was written without an exception.
     */
    public static void checkOutPaymentRequested(OrderInfo orderInfo){
        JSONObject properties = new JSONObject();
        try {
            setOrderToJsonObject(orderInfo, properties);
            properties.put("CurrentOrder.Status", "Requested");
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("CheckOut.Payment.Requested", properties);
    }
    /**
     * Delegates with premadeBookNum 0 and showPremadeBookInfo false, so premadebook_num never
     * appears in this path.
     */
    public static void checkOutPaymentReceivedSuccess(OrderInfo orderInfo, String orderId, boolean firstOrder) {
        checkOutPaymentReceivedSuccess(orderInfo, orderId, firstOrder, 0, false);
    }
    /**
     * Writes the order fields, id and first-order flag, logs revenue for totalPrice, then marks
     * Status Success. The catch takes any Exception, including a NullPointerException from a null
     * orderInfo, and reports its message through a trackEvents request. It then falls through, so
     * the success event is still sent, possibly without revenue or Status.
     */
    public static void checkOutPaymentReceivedSuccess(OrderInfo orderInfo, String orderId, boolean firstOrder,  int premadeBookNum, boolean showPremadeBookInfo){
        JSONObject properties = new JSONObject();
        try {
            setOrderToJsonObject(orderInfo, properties);
            properties.put("CurrentOrder.ID", orderId);
            properties.put("CurrentOrder.FirstOrder", firstOrder);
            if (showPremadeBookInfo) {
                // premadebook_num is written only when showPremadeBookInfo is true; premadeBookNum
                // itself is sent even when it is 0.
                properties.put("premadebook_num", premadeBookNum);
            }
            // Revenue is logged before Status is put, so an exception from the revenue call leaves
            // Status out of the event's properties.
            sendAmplitudeRevenue(orderInfo.totalPrice, properties);
            properties.put("CurrentOrder.Status", "Success");
        }
        catch (Exception ex) {
            // Error report payload: the event name AmpRevenueExceptionLog plus the exception
            // message, replaced by an empty string when getMessage returns null.
            HashMap<String, Object> param = new HashMap<>();
            param.put("event", "AmpRevenueExceptionLog");
            param.put("Exception", ex.getMessage() == null ? "" : ex.getMessage());
            // Fire-and-forget: all three callbacks are empty, so the result of the report is not
            // used and cannot affect the event sent below.
            ApiClient.request(ApiClient.getService(FPApiStores.class).trackEvents(param), new ApiObserver() {
                @Override
                public void onSuccess(Object object) {
                }

                @Override
                public void onFailure(String errorMsg) {
                }

                @Override
                public void onFinish() {
                }
            });
        }
        // Runs in every case, after the revenue entry when that call succeeded.
        sendAmplitudeEvent("CheckOut.Payment.Received.Success", properties);
    }
    /**
     * Status Fail is added only after all order fields were written; a failure part-way sends the
     * event without it.
     */
    public static void checkOutPaymentFailure(OrderInfo orderInfo){
        JSONObject properties = new JSONObject();
        try {
            setOrderToJsonObject(orderInfo, properties);
            properties.put("CurrentOrder.Status", "Fail");
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("CheckOut.Payment.Received.Failure", properties);

    }
    public static void checkOutScreenHidden(){
        sendAmplitudeEvent("CheckOut.Screen.Hidden");
    }

    //OrderSummary
    public static void orderSummaryScreenDisplayed(){
        sendAmplitudeEvent("OrderSummary.Screen.Displayed");
    }
    public static void orderSummaryScreenAppButtonTapped(String appname){
        JSONObject properties = new JSONObject();
        try {
            properties.put("AppName", appname);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("OrderSummary.Screen.AppButton.Tapped", properties);
    }
    public static void orderSummaryScreenDoneButtonTapped(){
        sendAmplitudeEvent("OrderSummary.Screen.DoneButton.Tapped");
    }
    public static void orderSummaryScreenHidden(){
        sendAmplitudeEvent("OrderSummary.Screen.Hidden");
    }
    public static void orderSummaryScreenCopyButtonTapped(){
        sendAmplitudeEvent("OrderSummary.Screen.CopyButton.Tapped");
    }

    //PCA
    public static void PCADisplayed(String type, String variation) {
        // Both values are put as given, and a null one removes just its own key.
        JSONObject properties = new JSONObject();
        try {
            properties.put("PCA.Type", type);
            properties.put("PCA.Type.Variation", variation);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("PCA.Displayed", properties);
    }

    public static void PCAGetOurNewFreeAppButtonTapped(){
        sendAmplitudeEvent("PCA.GetOurNewFreeAppButton.Tapped");
    }
    public static void PCANoThanksButtonTapped(){
        sendAmplitudeEvent("PCA.NoThanksButton.Tapped");
    }
    public static void PCAHidden(){
        sendAmplitudeEvent("PCA.Hidden");
    }

    /**
     * Logs a caller-chosen event name exactly as given. Null or empty names are dropped before the
     * switch check is even reached.
     */
    public static void McABTracking(String eventType) {
        if(!TextUtils.isEmpty(eventType)) {
            sendAmplitudeEvent(eventType);
        }
    }

    /**
     * Writes the order into properties in a fixed order: the four strings only when non-null and
     * non-empty, the three prices always, then the boolean and integer maps, whose entries
     * overwrite any key of the same name. Example: subtotal 10.5, shipping 2.0, total 12.5,
     * currency set and promoCode empty give Currency plus the three prices and no PromoCode key. A
     * failure part-way leaves the earlier keys in place.
     */
    private static void setOrderToJsonObject(OrderInfo orderInfo, JSONObject properties) throws JSONException {
        if (orderInfo.shippingSpeed != null && !orderInfo.shippingSpeed.isEmpty()) {
            properties.put("CurrentOrder.ShippingSpeed", orderInfo.shippingSpeed);
        }
        if (orderInfo.promoCode != null && !orderInfo.promoCode.isEmpty()) {
            properties.put("CurrentOrder.PromoCode", orderInfo.promoCode);
        }
        if (orderInfo.paymentMethod != null && !orderInfo.paymentMethod.isEmpty()) {
            properties.put("CurrentOrder.PaymentMethod", orderInfo.paymentMethod);
        }

        if (orderInfo.currency != null && !orderInfo.currency.isEmpty()) {
            properties.put("CurrentOrder.Currency", orderInfo.currency);
        }
        // Floats widen to double here, so 10.5f arrives exactly, while a value such as 0.1f
        // arrives as 0.10000000149011612.
        properties.put("CurrentOrder.Subtotal", orderInfo.subtotal);
        properties.put("CurrentOrder.ShippingPrice", orderInfo.shippingPrice);
        properties.put("CurrentOrder.TotalPrice", orderInfo.totalPrice);
        // Caller maps come last on purpose of order: an entry named like a standard key replaces
        // it, and a null value removes that key instead of storing it.
        if (orderInfo.booleanProperties != null) {
            for (Map.Entry<String, Boolean> i : orderInfo.booleanProperties.entrySet()) {
                properties.put(i.getKey(), i.getValue());
            }
        }

        if (orderInfo.integerProperties != null) {
            // A null key in either map throws JSONException from put, ending the merge at that
            // entry.
            for (Map.Entry<String, Integer> i : orderInfo.integerProperties.entrySet()) {
                properties.put(i.getKey(), i.getValue());
            }
        }
    }
}
