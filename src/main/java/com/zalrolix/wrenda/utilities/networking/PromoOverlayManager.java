/*
 * Keeps the promo overlay definition sent by the server, stores it in secure preferences, and
 * decides when the overlay may appear as a web dialog and when its promo may still be applied.
 * updateData checks a response's result flag, passes the overlay object to applyPromoResponse,
 * handles any last push and A/B delay, then sends a local broadcast. onPromoOverlayReceive then
 * runs the rate-me check and showPromoOverlayDialog. Shown and applied flags and timestamps
 * persist in SecurePreferenceManager, while the dialog, its listener, the per-launch applied flag
 * and timing values are static. Deep link overlays and promo codes from other sources block the
 * overlay.
 */
package com.zalrolix.wrenda.utilities.networking;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.freeprints.config.AppConfig;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.json.JsonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.FBYDrawerBaseActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.gcm.GCMIntentService;
import com.zalrolix.wrenda.gcm.NotificationController;
import com.zalrolix.wrenda.gcm.PushMessage;
import com.zalrolix.wrenda.helper.AmplitudeValueHelper;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.helper.FPABTestFromPO;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.EditAddressActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.ReviewAddressActivity;
import com.zalrolix.wrenda.workflow.pages.home.HomeActions;
import com.zalrolix.wrenda.workflow.pages.home.PromoOverlayDialog;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.home.WDInstagramLoginActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrendait.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lazily created process-wide singleton. Per-request state such as promoInfo and requestCounter
 * lives on the one instance, while dialog and launch state is static, so the static helpers below
 * see the same values as the instance methods.
 */
public class PromoOverlayManager {
    /**
     * Taken from the application instance when the singleton is built, so it outlives any
     * Activity; it is used for the local broadcast, the notification service and language setup.
     */
    private Context context;
    /**
     * In-memory copy of the stored overlay JSON. It is null when nothing is stored, when parsing
     * failed, or after the overlay is cleared or withdrawn, and every getter below then returns
     * its default.
     */
    private JSONObject promoInfo;

    /**
     * Start of the overlay request, assigned outside this class; reportPromoDisplayed subtracts it
     * from the display time to report time_from_request in seconds.
     */
    public static long requestStartTime;
    /**
     * Wall-clock milliseconds at which the normal overlay dialog was last shown; the close handler
     * subtracts it from the close time to report how long the overlay was read.
     */
    private static long dialogShownTime;
    private boolean firstLaunchFlag = false;
    /**
     * Incremented on every updateData call and used as the key under which PromoOverlayLogger
     * records the outcome of that request.
     */
    private int requestCounter = 0;
    /**
     * Applied flag for the running process only: it is not persisted, so it is false again on
     * every cold launch, unlike the applied and shown flags in secure preferences.
     */
    private static boolean appliedOnCurrentLaunch;

    /**
     * The single dialog slot shared by the normal overlay and the deep link overlay. Showing
     * either one first dismisses whatever the slot holds, and the close and dismiss handlers set
     * it back to null.
     */
    private static PromoOverlayDialog promoDialog;
    /**
     * Callbacks for the dialog in the slot. The dialogs read this static field when an action
     * happens, so actions go to whichever listener was stored last.
     */
    private static PromoOverlayListener listener;

    /**
     * Both values are set once per process, each only while still zero, when the A/B delay
     * postpones the overlay; reportPromoDisplayed adds them to tracking only when the duration is
     * positive.
     */
    private static long delayStartTime;
    private static long delayedDisplayDuration;

    private static PromoOverlayManager instance = null;

    /**
     * Loads the stored overlay JSON. If reading or parsing throws, for example because nothing is
     * stored yet, the exception is caught and promoInfo stays null, so every getter falls back to
     * its default.
     */
    private PromoOverlayManager() {
        this.context = PurpleRainApp.getLastInstance();

        try {
            SecurePreferenceManager securePreferenceManager = SecurePreferenceManager.instance();
            promoInfo = new JSONObject(securePreferenceManager.getString("promo_overlay_info", null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that concurrent first calls still build only one instance and share one
     * promoInfo and one requestCounter.
     */
    public static synchronized PromoOverlayManager getInstance() {
        if (PromoOverlayManager.instance == null) {
            PromoOverlayManager.instance = new PromoOverlayManager();
        }

        return PromoOverlayManager.instance;
    }

    public JSONObject getPromoRawInfo() {
        return this.promoInfo;
    }

    /**
     * Flags are stored as integers: only an exact 1 counts as set, and a missing key or missing
     * promoInfo reads as 0.
     */
    public boolean isFirstLaunch() {
        return this.promoInfo != null && this.promoInfo.optInt("first_launch", 0) == 1;
    }

    /**
     * Zero, also the value when nothing is stored, means no extra window: isActiveForApply then
     * falls back to the display check and the popup time is not used.
     */
    public int getValidWindowInHours() {
        return this.promoInfo != null ? this.promoInfo.optInt("valid_window", 0) : 0;
    }

    public boolean isNewCustomer() {
        return this.promoInfo != null && this.promoInfo.optInt("new_customer", 0) == 1;
    }

    public String getPromoCode() {
        return this.promoInfo != null ? this.promoInfo.optString("promo", null) : null;
    }

    /**
     * A JSON null for reset_code is turned into a Java null here instead of going through
     * optString, so applyPromoResponse can compare old and new reset codes on equal terms.
     */
    public String getResetCode() {
        return this.promoInfo != null && !this.promoInfo.isNull("reset_code") ? this.promoInfo.optString("reset_code", null) : null;
    }

    /**
     * The square book switch is stored apart from promoInfo, so clearPromoOverlay does not touch
     * it; applyPromoResponse rewrites it on every response that carries an overlay object.
     */
    public boolean isSquareBookOn() {
        SecurePreferenceManager securePreferenceManager = SecurePreferenceManager.instance();
        return securePreferenceManager.getBoolean("switch_square_book", false);
    }

    public void saveSwitchSquareBook(boolean isSquareBookOn) {
        SecurePreferenceManager securePreferenceManager = SecurePreferenceManager.instance();
        securePreferenceManager.putBoolean("switch_square_book", isSquareBookOn);
    }

    /**
     * Returns null when there is no overlay or no support_sizes key. If getJSONArray fails the
     * result is an empty list, and a failing element leaves the list holding the entries read
     * before it.
     */
    public List<String> getSupportSizes() {
        List<String> supportSizes = null;
        if (this.promoInfo != null && this.promoInfo.has("support_sizes")) {
            try {
                supportSizes = new ArrayList<String>();
                JSONArray sizeArray = this.promoInfo.getJSONArray("support_sizes");
                for (int i = 0; i < sizeArray.length(); i++) {
                    supportSizes.add(sizeArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return supportSizes;
    }

    public String getPromoUrl() {
        return this.promoInfo != null ? this.promoInfo.optString("url", null) : null;
    }

    public String getUpgate() {
        return this.promoInfo != null ? this.promoInfo.optString("upgrade_to", null) : null;
    }

    public String getPriceTableKey() {
        return this.promoInfo != null ? this.promoInfo.optString("price_table_key", null) : null;
    }

    public String getExtraPriceTableKey() {
        return this.promoInfo != null ? this.promoInfo.optString("price_table_extra_key", null) : null;
    }

    /**
     * Both dates go through parseDate, so a start or end in any other layout yields null, and
     * isWithinValidWindow then reports the overlay as inactive.
     */
    public Date getStarDate() {
        String startTime = this.promoInfo != null ? this.promoInfo.optString("start", null) : null;
        return startTime != null ? this.parseDate(startTime) : null;
    }

    public Date getEndDate() {
        String endTime = this.promoInfo != null ? this.promoInfo.optString("end", null) : null;
        return endTime != null ? this.parseDate(endTime) : null;
    }

    /**
     * Server time taken from the response's ts field, written only when a new overlay is taken in;
     * -1 when it was never stored.
     */
    public long getRequestTimeStamp() {
        SecurePreferenceManager securePreferenceManager = SecurePreferenceManager.instance();
        return securePreferenceManager.getLong("request_time_stamp", -1L);
    }

    private String getToDeeplink() {
        return this.promoInfo != null ? this.promoInfo.optString("to_deeplink", null) : null;
    }

    /**
     * Moves the popup time onto the server clock using the offset seen when the overlay arrived.
     * Example: server ts 1000, local receipt 990, popup at 1500 gives 1000 - 990 + 1500 = 1510.
     * Without request times it returns the raw popup time, and -1 if the overlay was never shown.
     */
    private long getAdjustedRequestTime() {
        long requestTime = this.getRequestTimeStamp();
        SecurePreferenceManager securePreferenceManager = SecurePreferenceManager.instance();
        long requestTimeMine = securePreferenceManager.getLong("request_time_stamp_local", -1L);
        long timePopDisplayed = this.getTimestampOfPromoOverlayPopup();
        long adjustedRequestTime = -1;
        if (requestTime > 0 && requestTimeMine > 0 && timePopDisplayed > 0) {
            adjustedRequestTime = requestTime - requestTimeMine + timePopDisplayed;
        } else if (timePopDisplayed > 0) {
            adjustedRequestTime = timePopDisplayed;
        }

        return adjustedRequestTime;
    }

    /**
     * A new formatter is built on every call, using the device's default locale and time zone;
     * unparseable text is logged and yields null.
     */
    private Date parseDate(String theDate) {
        Date dateResult = null;
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            dateResult = dateFormatter.parse(theDate);
        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        return dateResult;
    }

    /**
     * After the account check, passing 0 extra hours makes this the plain start/end check, so
     * valid_window never widens what may be displayed.
     */
    public boolean isActiveForDisplay() {
        // if the account already has a last order, a first launch or new customer PO is not active.
        if (Account.getLastOrderNo() != null && !Account.getLastOrderNo().isEmpty()) {
            if (this.isFirstLaunch() || this.isNewCustomer()) {
                return false;
            }
        }
        return this.isWithinValidWindow(0);
    }

    /**
     * Requires a non-empty promo code and both dates. The range is open at both ends: now must be
     * strictly after start and strictly before end plus the given hours.
     */
    private boolean isWithinValidWindow(long hours) {
        String promoCode = this.getPromoCode();
        if (promoCode == null || promoCode.isEmpty()) {
            return false;
        }

        Date currentTime = new Date();
        Date startTime = this.getStarDate();
        Date endTime = this.getEndDate();
        if (startTime == null || endTime == null) {
            return false;
        }

        // hours is a long, so the product cannot overflow int. Example: 48 hours adds 48 *
        // 3,600,000 = 172,800,000 ms to the end time.
        Date adjustedEndTime = new Date(endTime.getTime() + hours * 60 * 60 * 1000);
        return currentTime.after(startTime) && currentTime.before(adjustedEndTime);
    }

    /**
     * With a nonzero valid_window the promo may still be applied after the display end, for up to
     * valid_window hours, but only if it was shown and no more than valid_window hours have passed
     * since that display.
     */
    public boolean isActiveForApply() {
        // if the account already has a last order, a first launch or new customer PO is not active.
        if (Account.getLastOrderNo() != null && !Account.getLastOrderNo().isEmpty()) {
            if (this.isFirstLaunch() || this.isNewCustomer()) {
                return false;
            }
        }

        long windonwHours = this.getValidWindowInHours();
        if (windonwHours == 0) {
            return this.isActiveForDisplay();
        } else {
            if (!this.isWithinValidWindow(windonwHours)) {
                return false;
            }

            // -1 means the overlay was never shown, or the shown flag was cleared, which also
            // removes the timestamp; such an overlay cannot be applied under a nonzero window.
            long timestamp = this.getTimestampOfPromoOverlayPopup();
            if (timestamp == -1) {
                return false;
            }

            // Elapsed hours since the popup, compared inclusively. Example: shown 36,000 s ago
            // gives 36,000 / 3600 = 10.0 hours, which passes a 24-hour window; 90,000 s gives 25.0
            // and fails.
            return (((double) ((System.currentTimeMillis() / 1000 - timestamp) / 3600.0F)) <= windonwHours);
        }
    }

    /**
     * True when there is no code, a date is missing or unparseable, or now lies outside start to
     * end plus valid_window hours.
     */
    public boolean isValidWindowExpired() {
        return !this.isWithinValidWindow(this.getValidWindowInHours());
    }

    /**
     * A never-shown overlay counts as not expired. Otherwise it expires once more than
     * valid_window hours have passed since display; with a zero window, even one second after
     * display gives 1 / 3600 hours, which is above 0 and counts as expired.
     */
    public boolean isDisplayedExpired() {
        long timestamp = this.getTimestampOfPromoOverlayPopup();
        if (timestamp == -1) {
            return false;
        }

        return !(((double) ((System.currentTimeMillis() / 1000 - timestamp) / 3600.0F)) <= this.getValidWindowInHours());
    }

    /**
     * Takes the overlay object from a successful response: stores the square book switch,
     * prefetches images, and either drops the stored overlay, keeps a pending first-launch
     * overlay, or stores the new one. Flags, request times and the deep link are reset only when
     * the code or reset code changed.
     */
    private void applyPromoResponse(JSONObject rspJsonObject) {

        try {
            // getJSONObject throws when the key is absent or not an object; the catch at the end
            // then leaves promoInfo, the stored overlay and the square book switch as they were.
            JSONObject promoObj = rspJsonObject.getJSONObject("promo_overlay_info");
            boolean isSquareBookOn =  JsonUtils.optBoolean(rspJsonObject, "switch_square_book", false);
            PromoOverlayManager.getInstance().saveSwitchSquareBook(isSquareBookOn);
            
            // Parsing here starts background downloads of the book background images so they are
            // cached before anything asks for them through getSelectBookBK.
            PromoBookBackgrounds promoBookBackgrounds = parseSelectBookBk(promoObj);

            String promoCode = promoObj != null ? promoObj.optString("promo") : null;
            // Evaluated against the overlay held before this response, since promoInfo is only
            // replaced further down.
            boolean isCurrentFirstLaunchAndValid = this.isFirstLaunch() && this.isActiveForApply() && !this.hasAppliedCurrentPromoOverlay();

            // while the current first launch PO is still valid and not applied,
            // a new customer PO does not replace it.
            if (promoObj != null && isCurrentFirstLaunchAndValid) {
                if (promoObj.optInt("new_customer", 0) == 1) {
                    return;
                }
            }

            // If PO is no longer available.
            if (promoCode == null || promoCode.isEmpty()) {
                // Only the stored overlay is removed here; shown and applied flags and the
                // timestamps keep their values until a later overlay with a new code resets them.
                SecurePreferenceManager securePreferenceManager = SecurePreferenceManager.instance();
                securePreferenceManager.remove("promo_overlay_info");
                this.promoInfo = null;
                return;
            }

            // Old code and reset code are read before promoInfo is overwritten, so the comparison
            // below can tell a new overlay from a resend of the same one.
            String oldPoCode = this.getPromoCode();
            String oldResetCode = this.getResetCode();
            String newResetCode = promoObj != null && !promoObj.isNull("reset_code") ? promoObj.optString("reset_code", null) : null;
            this.promoInfo = promoObj;

            // save the new PO.
            SecurePreferenceManager securePreferenceManager = SecurePreferenceManager.instance();
            securePreferenceManager.putString("promo_overlay_info", promoObj.toString());

            // if the new PO is different, we should restore the PO related flags.
            if (oldPoCode == null || !oldPoCode.equals(promoCode)
                    || (!TextUtils.isEmpty(newResetCode) && !newResetCode.equals(oldResetCode))) {
                // Save the deeplink if any.
                if (!TextUtils.isEmpty(this.getToDeeplink())) {
                    // Example: stored code A with reset code r1 and a response with code A and
                    // reset code r2 counts as new and resets flags; code A with an empty reset
                    // code counts as the same overlay. The to_deeplink value is queued with a
                    // to_deeplink_ prefix only in this new-overlay branch, so a resent overlay
                    // does not queue it again.
                    DeepLinkController.sharedController().addPluginDeeplinkPromo("to_deeplink_" + this.getToDeeplink());
                }

                // save the request time.
                securePreferenceManager.putLong("request_time_stamp", rspJsonObject.optLong("ts", -1));
                // Local receipt time in seconds, stored next to the server ts so
                // getAdjustedRequestTime can move the popup time onto the server clock.
                securePreferenceManager.putLong("request_time_stamp_local", System.currentTimeMillis() / 1000);

                // clear the flag.
                this.setHasShownCurrentPromoOverlay(false);
                // Together with the shown flag above, whose reset also removes the popup
                // timestamp, this makes the new overlay eligible for display again and keeps it
                // unapplicable under a nonzero window until it has been shown.
                this.setHasAppliedCurrentPromoOverlay(false);

                PromoOverlayLogger.OverlayType overlayType = PromoOverlayManager.this.getPromoOverlyType();
                // A/B user attributes are refreshed whenever a new overlay is taken in, after the
                // flags were reset.
                AorBTestHelper.sharedInstance().setUserAttributes();
                // The logger receives a snapshot of the flags right after the reset, with no shown
                // place because nothing has been displayed yet.
                PromoOverlayLogger.getInstance().
                        setLoggingInfo(false, this.getRequestTimeStamp(), this.getAdjustedRequestTime(),
                                this.getValidWindowInHours(), this.getPromoCode(), overlayType,
                                null, this.promoInfo, this.isActiveForDisplay(),
                                this.hasShownCurrentPromoOverlay(), this.hasAppliedCurrentPromoOverlay(),
                                this.hasAppliedPromoOverlayOnCurrentLaunch());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills a PromoBookBackgrounds from the select_book_bk object and queues a download for every
     * non-empty image URL; colors are not downloaded. Missing keys become empty strings through
     * optString, so the TextUtils checks skip them. Returns null when the object is absent, and
     * every call, including each getSelectBookBK, queues the downloads again.
     */
    private PromoBookBackgrounds parseSelectBookBk(JSONObject promoObj) {
        JSONObject selectBookBkObj = promoObj.optJSONObject("select_book_bk");
        PromoBookBackgrounds promoBookBackgrounds = new PromoBookBackgrounds();
        if (selectBookBkObj != null) {
            promoBookBackgrounds.bk57V = selectBookBkObj.optString("bk_57_v");
            promoBookBackgrounds.bk57H = selectBookBkObj.optString("bk_57_h");

            promoBookBackgrounds.bk68V = selectBookBkObj.optString("bk_68_v");
            promoBookBackgrounds.bk68H = selectBookBkObj.optString("bk_68_h");

            promoBookBackgrounds.bk811V = selectBookBkObj.optString("bk_811_v");
            promoBookBackgrounds.bk811H = selectBookBkObj.optString("bk_811_h");

            promoBookBackgrounds.bk57Color = selectBookBkObj.optString("bk_57_color");
            promoBookBackgrounds.bk68Color = selectBookBkObj.optString("bk_68_color");
            promoBookBackgrounds.bk811Color = selectBookBkObj.optString("bk_811_color");

            promoBookBackgrounds.bk57Burst = selectBookBkObj.optString("bk_57_burst");
            promoBookBackgrounds.bk68Burst = selectBookBkObj.optString("bk_68_burst");
            promoBookBackgrounds.bk811Burst = selectBookBkObj.optString("bk_811_burst");

            if (!TextUtils.isEmpty(promoBookBackgrounds.bk57V)) {
                ImageCacheManager.getInstance().downloadAndCacheImage(promoBookBackgrounds.bk57V);
            }
            if (!TextUtils.isEmpty(promoBookBackgrounds.bk57H)) {
                ImageCacheManager.getInstance().downloadAndCacheImage(promoBookBackgrounds.bk57H);
            }
            if (!TextUtils.isEmpty(promoBookBackgrounds.bk68V)) {
                ImageCacheManager.getInstance().downloadAndCacheImage(promoBookBackgrounds.bk68V);
            }
            if (!TextUtils.isEmpty(promoBookBackgrounds.bk68H)) {
                ImageCacheManager.getInstance().downloadAndCacheImage(promoBookBackgrounds.bk68H);
            }
            if (!TextUtils.isEmpty(promoBookBackgrounds.bk811V)) {
                ImageCacheManager.getInstance().downloadAndCacheImage(promoBookBackgrounds.bk811V);
            }
            if (!TextUtils.isEmpty(promoBookBackgrounds.bk811H)) {
                ImageCacheManager.getInstance().downloadAndCacheImage(promoBookBackgrounds.bk811H);
            }
            if (!TextUtils.isEmpty(promoBookBackgrounds.bk57Burst)) {
                ImageCacheManager.getInstance().downloadAndCacheImage(promoBookBackgrounds.bk57Burst);
            }
            if (!TextUtils.isEmpty(promoBookBackgrounds.bk68Burst)) {
                ImageCacheManager.getInstance().downloadAndCacheImage(promoBookBackgrounds.bk68Burst);
            }
            if (!TextUtils.isEmpty(promoBookBackgrounds.bk811Burst)) {
                ImageCacheManager.getInstance().downloadAndCacheImage(promoBookBackgrounds.bk811Burst);
            }
        } else {
            promoBookBackgrounds = null;
        }
        return promoBookBackgrounds;
    }

    /**
     * Parses on each call instead of caching, so callers always get an object built from the
     * current promoInfo.
     */
    public PromoBookBackgrounds getSelectBookBK() {
        return this.promoInfo != null ? parseSelectBookBk(this.promoInfo) : null;
    }

    /**
     * First launch wins over new customer, which wins over returning customer; an overlay with
     * both first_launch and new_customer set is reported as FIRST_LAUNCH.
     */
    public PromoOverlayLogger.OverlayType getPromoOverlyType() {
        PromoOverlayLogger.OverlayType overlayType = PromoOverlayLogger.OverlayType.FIRST_LAUNCH;
        overlayType = this.isFirstLaunch() ? PromoOverlayLogger.OverlayType.FIRST_LAUNCH :
                this.isNewCustomer() ? PromoOverlayLogger.OverlayType.NEW_CUSTOMER : PromoOverlayLogger.OverlayType.RETURN_CUSTOMER;

        return overlayType;
    }

    /**
     * Marks the overlay as used both persistently and for this launch, which keeps it from showing
     * again and makes willbeApplied return false.
     */
    public void revokePromoOverlay() {
        this.setHasAppliedCurrentPromoOverlay(true);
        this.setHasAppliedPromoOverlayOnCurrentLaunch(true);
    }

    /**
     * Drops the stored overlay and resets both applied flags, but leaves the shown flag and popup
     * timestamp as they are.
     */
    public void clearPromoOverlay() {
        SecurePreferenceManager securePreferenceManager = SecurePreferenceManager.instance();
        securePreferenceManager.remove("promo_overlay_info");
        this.promoInfo = null;
        this.setHasAppliedCurrentPromoOverlay(false);
        this.setHasAppliedPromoOverlayOnCurrentLaunch(false);
    }

    /**
     * Persisted across launches; reset only when a new overlay code or reset code arrives or when
     * clearPromoOverlay runs.
     */
    public boolean hasAppliedCurrentPromoOverlay() {
        SecurePreferenceManager securePreferenceManager = SecurePreferenceManager.instance();
        boolean hasAppliedCurrent = securePreferenceManager.getBoolean("hasApplicaedPromoOverlay", false);

        return hasAppliedCurrent;
    }

    public void setHasAppliedCurrentPromoOverlay(boolean hasApplied) {
        SecurePreferenceManager securePreferenceManager = SecurePreferenceManager.instance();
        securePreferenceManager.putBoolean("hasApplicaedPromoOverlay", hasApplied);
    }

    public boolean hasShownCurrentPromoOverlay() {
        SecurePreferenceManager securePreferenceManager = SecurePreferenceManager.instance();

        return securePreferenceManager.getBoolean("hasShowPromoOverlay", false);
    }

    /**
     * The shown flag and the popup timestamp move together: true stamps the current time, false
     * removes the timestamp, which isActiveForApply and isDisplayedExpired read as never shown.
     */
    public void setHasShownCurrentPromoOverlay(boolean hasShown) {
        SecurePreferenceManager securePreferenceManager = SecurePreferenceManager.instance();
        securePreferenceManager.putBoolean("hasShowPromoOverlay", hasShown);
        this.setTimestampOfPromoOverlayPopup(hasShown ? new Date() : null);
    }

    public boolean hasAppliedPromoOverlayOnCurrentLaunch() {
        return PromoOverlayManager.appliedOnCurrentLaunch;
    }

    public void setHasAppliedPromoOverlayOnCurrentLaunch(boolean applied) {
        PromoOverlayManager.appliedOnCurrentLaunch = applied;
    }

    /**
     * Stored in milliseconds but returned in whole seconds. Example: a stored 5,500 ms returns 5.
     * A missing value returns -1.
     */
    public long getTimestampOfPromoOverlayPopup() {
        SecurePreferenceManager securePreferenceManager = SecurePreferenceManager.instance();
        long timestamp = securePreferenceManager.getLong("timestampOfPromoOverlayPopup", -1);
        long posixTime = -1;
        if (timestamp != -1) {
            posixTime = timestamp / 1000;
        }

        return posixTime;
    }

    /**
     * Null removes the key, so the getter reports -1 again.
     */
    public void setTimestampOfPromoOverlayPopup(Date timestamp) {
        if (timestamp != null) {
            SecurePreferenceManager securePreferenceManager = SecurePreferenceManager.instance();
            securePreferenceManager.putLong("timestampOfPromoOverlayPopup", timestamp.getTime());
        } else {
            SecurePreferenceManager securePreferenceManager = SecurePreferenceManager.instance();
            securePreferenceManager.remove("timestampOfPromoOverlayPopup");
        }
    }

    public void setIsFirstLaunch(boolean isFirst) {
        this.firstLaunchFlag = isFirst;
    }

    /**
     * Only first-launch or new-customer overlays count. The check relies on promoDialog being set
     * back to null by the close and dismiss handlers rather than on isShowing.
     */
    public boolean isPODialogShowingOnHome() {

        // returns true, if the WebView dialog is displayed AND the owner activity is StartActivity
        return promoDialog != null &&
                (this.isFirstLaunch() || this.isNewCustomer()) &&
                promoDialog.getOwnerActivity() != null &&
                (promoDialog.getOwnerActivity() instanceof StartActivity);
    }

    /**
     * Builds and shows the normal overlay dialog for the given Activity and wires its callbacks to
     * the static listener and to analytics. Returns the dialog, or null when there is no URL.
     */
    private PromoOverlayDialog showPromoDialog(final Activity activity) {
        // Without a URL nothing is shown, but the display is still reported with an empty URL and
        // the caller still sets the shown flag.
        if (TextUtils.isEmpty(this.getInstance().getPromoUrl())) {
            this.reportPromoDisplayed(this.getInstance().getPromoCode(), "");
            return null;
        }

        // Only one dialog may occupy the shared slot; a failing dismiss, for example after its
        // Activity has gone, is ignored and the old reference is replaced below.
        if (promoDialog != null) {
            try {
                promoDialog.dismiss();
                promoDialog = null;
            } catch (Exception ignored) {
            }
        }

        // getUrl adds the device parameters at load time, so a session key obtained after the
        // overlay was stored is still included.
        promoDialog = new PromoOverlayDialog(activity, R.style.WebViewDialog) {
            @Override
            protected String getUrl() {
                String url = getInstance().getPromoUrl();

                return PromoOverlayManager.appendDeviceParams(url);
            }

            @Override
            protected void onDeepLink(String uri) {
                if (listener != null) {
                    listener.onDeepLink(uri);
                }
            }

            @Override
            protected void onShowInstagramLogin() {
                if (listener != null) {
                    listener.onShowInstagramLogin();
                }
            }

            @Override
            protected void onCloseClicked() {
                if (listener != null) {
                    listener.onCloseClicked();
                }

                // First launch together with new customer is checked first; a first-launch overlay
                // without the new customer flag is tracked as a returning user.
                if (PromoOverlayManager.this.isFirstLaunch() && PromoOverlayManager.this.isNewCustomer()) {
                    AmplitudeValueHelper.firstLaunchOverlayXButtonTapped();
                } else if (PromoOverlayManager.this.isNewCustomer()) {
                    AmplitudeValueHelper.newUserOverlayXButtonTapped();
                } else {
                    AmplitudeValueHelper.returningUserOverlayXButtonTapped();
                }
                PromoOverlayDialog.trackOverLayInfo("close", null);

                // Times are reported in seconds. Example: closed 12,500 ms after the dialog was
                // shown gives reading_po_time 12.5.
                HashMap<String, Object> custom = new HashMap<>();
                custom.put("first_launch", PurpleRainApp.getLastInstance().isFirstLaunch);
                long currentTime = System.currentTimeMillis();
                custom.put("time_from_launch", (float)(currentTime - PurpleRainApp.appStartTime) / 1000f);
                custom.put("reading_po_time", (currentTime - dialogShownTime) / 1000f);
                PhotoBookAPI.getsInstance().trackEventWithCustomTypes("close_po", custom, null);

                promoDialog = null;
            }
        };

        // add on dismiss to resume the Activity
        promoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (PromoOverlayManager.this.isFirstLaunch() && PromoOverlayManager.this.isNewCustomer()) {
                    FreePrintsApi.getsInstance().trackCustomEvent("po_dialog_dismiss", "", null);
                }

                // Only on StartActivity with a home fragment do the slides restart and the rate
                // dialog get its chance, since it is held back while an overlay is pending.
                // Exceptions are swallowed so the analytics and slot reset below still run.
                try {
                    StartActivity startActivity = null;
                    if (activity instanceof StartActivity) {
                        startActivity = (StartActivity) activity;
                        // restore the slide images when the PromoOverlay dialog is dismissed on Home page.
                        if (startActivity.getHomeViewFragment() != null) {
                            startActivity.getHomeViewFragment().startSlideImages();

                            PromoOverlayManager.showRateDialogOnStart((StartActivity) activity);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (PromoOverlayManager.this.isFirstLaunch() && PromoOverlayManager.this.isNewCustomer()) {
                    AmplitudeValueHelper.firstLaunchOverlayHidden();
                } else if (PromoOverlayManager.this.isNewCustomer()) {
                    AmplitudeValueHelper.newUserOverlayHidden();
                } else {
                    AmplitudeValueHelper.returningUserOverlayHidden();
                }

                // Clears the slot on any dismiss, so isPODialogShowingOnHome and the next show
                // find no dialog.
                promoDialog = null;
            }
        });

        // add on dialog show body
        promoDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // The show event is tracked only for overlays that are both first launch and new
                // customer, matching the dismiss event above.
                if (PromoOverlayManager.this.isFirstLaunch() && PromoOverlayManager.this.isNewCustomer()) {
                    FreePrintsApi.getsInstance().trackCustomEvent("po_dialog_show", "", null);
                }
            }
        });

        // prevent the users from tapping back button on Android device
        promoDialog.setCancelable(false);
        // The owner Activity is what isPODialogShowingOnHome inspects to tell whether the overlay
        // sits on the home page.
        promoDialog.setOwnerActivity(activity);
        promoDialog.show();

        // Taken right after show, so reading_po_time in the close handler counts from the moment
        // the dialog appeared.
        dialogShownTime = System.currentTimeMillis();
        Logger.d("===========", "======================po display:" + (dialogShownTime - PurpleRainApp.appStartTime));
        // suspend the slide images while the PromoOverlay dialog is displayed on Home page.
        if (activity instanceof FBYDrawerBaseActivity) {
            // Slides stop only when the home fragment is visible; the dismiss listener restarts
            // them only when the Activity is a StartActivity.
            HomeActions homeViewFragment = ((FBYDrawerBaseActivity) activity).getHomeViewFragment();
            if (homeViewFragment != null) {
                if (homeViewFragment.getUserVisibleHint()) {
                    homeViewFragment.stopSlideImages();
                }
            }
        }

        // The display is reported with the raw stored URL, without the device parameters getUrl
        // adds.
        PromoOverlayManager.this.reportPromoDisplayed(this.getInstance().getPromoCode(), this.getInstance().getPromoUrl());

        PromoOverlayDialog.trackOverLayInfo("display", null);

        if (PromoOverlayManager.this.isFirstLaunch() && PromoOverlayManager.this.isNewCustomer()) {
            AmplitudeValueHelper.firstLaunchOverlayDisplayed();
        } else if (PromoOverlayManager.this.isNewCustomer()) {
            AmplitudeValueHelper.newUserOverlayDisplayed();
        }  else {
            AmplitudeValueHelper.returningUserOverlayDisplayed();
        }

        return promoDialog;
    }

    /**
     * Picks & or ? depending on whether the URL already has a query. Example: /promo?a=1 becomes
     * /promo?a=1& followed by the user agent and &po_device= with the install ID; /promo gets ?
     * instead. The session key is added only when non-empty; null returns null.
     */
    private static String appendDeviceParams(String url) {
        if (url == null) {
            return url;
        }

        // Add device params.
        if (url.contains("?")) {
            url += "&" + Preference.userAgent() + "&po_device=" + Preference.getInstallID();
            if (!TextUtils.isEmpty(Account.getSessionKey())) {
                url += "&po_session_key=" + Account.getSessionKey();
            }
        } else {
            url += "?" + Preference.userAgent() + "&po_device=" + Preference.getInstallID();
            if (!TextUtils.isEmpty(Account.getSessionKey())) {
                url += "&po_session_key=" + Account.getSessionKey();
            }
        }
        return url;
    }

    /**
     * Shows the overlay URL that came with a deep link in the shared dialog slot and reports it as
     * displayed. Unlike the normal overlay it has no show listener, no owner Activity and no close
     * analytics.
     */
    private static PromoOverlayDialog showDeeplinkDialog(final Context context) {
        if (promoDialog != null) {
            try {
                promoDialog.dismiss();
                promoDialog = null;
            } catch (Exception ignored) {
            }
        }

        promoDialog = new PromoOverlayDialog(context, R.style.WebViewDialog) {
            @Override
            protected String getUrl() {
                String url = DeepLinkController.sharedController().getPromoOverlayUrl();

                return PromoOverlayManager.appendDeviceParams(url);
            }

            @Override
            protected void onDeepLink(String uri) {
                if (listener != null) {
                    listener.onDeepLink(uri);
                }
            }

            @Override
            protected void onShowInstagramLogin() {
                if (listener != null) {
                    listener.onShowInstagramLogin();
                }
            }

            @Override
            protected void onCloseClicked() {
                if (listener != null) {
                    listener.onCloseClicked();
                }

                promoDialog = null;
            }
        };

        promoDialog.setCancelable(false);
        promoDialog.show();
        // A dismiss listener is attached only when a visible home fragment exists; otherwise the
        // slot is cleared only by the close button callback.
        if (context instanceof FBYDrawerBaseActivity) {
            final HomeActions homeViewFragment = ((FBYDrawerBaseActivity) context).getHomeViewFragment();
            if (homeViewFragment != null) {
                if (homeViewFragment.getUserVisibleHint()) {
                    homeViewFragment.stopSlideImages();
                    promoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (context instanceof StartActivity) {
                                if (((StartActivity) context).getHomeViewFragment() != null)
                                    showRateDialogOnStart((StartActivity) context);
                            }

                            homeViewFragment.startSlideImages();
                        }
                    });
                }
            }
        }

        // Reports the full deep link and its overlay URL; both callbacks only log the response.
        PhotoBookAPI.getsInstance().trackDeeplinkUrlDisplayed(DeepLinkController.sharedController().getFullUrlForTracking(), DeepLinkController.sharedController().getPromoOverlayUrl(), new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject responseJsonObject) {
                Logger.d("trackDeeplinkUrlDisplayed", responseJsonObject == null ? "" : responseJsonObject.toString());
            }

            @Override
            public void onFailed(JSONObject responseJsonObject) {
                Logger.d("trackDeeplinkUrlDisplayed", responseJsonObject == null ? "" : responseJsonObject.toString());
            }
        });

        return promoDialog;
    }

    /**
     * Posts the display to the server and sends a normal_po_displayed event. Code and URL are
     * added only when non-empty; the time_from values are seconds since app start, home launch and
     * request start.
     */
    private static void reportPromoDisplayed(String poCode, String poUrl) {
        PhotoBookAPI.getsInstance().promoOverlayDisplayed(poCode, poUrl, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject responseJsonObject) {
                Logger.d("postDisplayed", "SUCCESS");
            }

            @Override
            public void onFailed(JSONObject responseJsonObject) {
                Logger.d("postDisplayed", "FAILED");
            }
        });

        HashMap<String, Object> custom = new HashMap<String, Object>();
        if (!TextUtils.isEmpty(poCode)) {
            custom.put("po_code", poCode);
        }

        if (!TextUtils.isEmpty(poUrl)) {
            custom.put("po_url", poUrl);
        }

        long curTime = System.currentTimeMillis();

        custom.put("first_launch", PurpleRainApp.getLastInstance().isFirstLaunch);
        // Example: displayed 3,250 ms after app start gives time_from_launch 3.25.
        custom.put("time_from_launch", (float)(curTime - PurpleRainApp.appStartTime) / 1000f);
        custom.put("time_from_home", (float)(curTime - BaseStartActivity.launchTime) / 1000f);
        custom.put("time_from_request", (float)(curTime - requestStartTime) / 1000f);

        // These two stay in milliseconds, unlike the seconds above, and are present only when the
        // A/B delay postponed the overlay.
        if (delayedDisplayDuration > 0) {
            custom.put("time_from_delay", curTime - delayStartTime);
            custom.put("dst_delay_time", delayedDisplayDuration);
        }

        PhotoBookAPI.getsInstance().trackEventWithCustomTypes("normal_po_displayed", custom, null);
    }

    /**
     * Gate order: startup state, then deep link overlay override, then active promo codes from
     * deep links or notifications, then the overlay's own flags. Each block returns before the
     * listener is stored, so a blocked call leaves the previous listener in place.
     */
    private void showPromoOverlay(Activity activity, PromoOverlayListener thisListener) {
        PromoOverlayLogger.getInstance().addLog("sIsWelcomeScreenDisplaying",
                String.valueOf(PAStartActivity.welcomeShown));
        // Returns without recording anything when multi data is not ready, the start page is
        // paused, or the welcome screen is shown, so a later call starts from scratch.
        if (!StartActivity.multiDataReady || ((activity instanceof BaseStartActivity)
                && BaseStartActivity.paused) || PAStartActivity.welcomeShown) {
            if (activity instanceof BaseStartActivity && BaseStartActivity.paused) {
                Logger.d("===========", "======================showPromoOverlayDialog returned: " + (System.currentTimeMillis() - PurpleRainApp.appStartTime));
            }

            return;
        }

        boolean shouldOverrideNewUser = DeepLinkController.sharedController().isOverrideNewUser();
        PromoOverlayLogger.getInstance().addLog("shouldOverride",
                String.valueOf(shouldOverrideNewUser));
        if (shouldOverrideNewUser) {
            boolean hasDeeplinkUrl = DeepLinkController.sharedController().hasLaunchedOverlay();
            boolean isDeeplinkExisted = DeepLinkController.sharedController().isLaunchedOverlayExisted(DeepLinkController.sharedController().getPromoOverlayUrl());
            // if there is a new deep link overlay, show it.
            if (hasDeeplinkUrl && !isDeeplinkExisted) {
                // The URL is saved right after the dialog is shown, so isLaunchedOverlayExisted
                // holds for it on later calls and the same deep link overlay is not shown twice.
                try {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Lunchmeat", "Android-Deeplink display!", "url=" + DeepLinkController.sharedController().getPromoOverlayUrl() + ", " + Preference.getInstallID(), 1L);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
                // launch the deep link in a dialog
                showDeeplinkDialog(activity);
                DeepLinkController.sharedController().saveLaunchedOverlayUrl(DeepLinkController.sharedController().getPromoOverlayUrl());
            }
            PromoOverlayLogger.getInstance().addLog("isOverlayUrlExpired",
                    String.valueOf(DeepLinkController.sharedController().isOverlayUrlExpired()));
            PromoOverlayLogger.getInstance().addLog("hasOverlayUrlFromDeeplink",
                    String.valueOf(hasDeeplinkUrl));
            // If the deep link overlay is expired, execution falls through, so the normal overlay
            // may still be shown after a deep link dialog.
            if (!DeepLinkController.sharedController().isOverlayUrlExpired() && hasDeeplinkUrl) {
                // an unexpired deep link overlay blocks the original PO.
                this.reportPromoBlocked();

                return;
            }
        }

        PromoOverlayLogger.getInstance().addLog("hasActiveDeepLinkPromoCode",
                String.valueOf(DeepLinkController.sharedController().hasActivePromoCode()));
        PromoOverlayLogger.getInstance().addLog("hasActiveNotificationPromoCode",
                String.valueOf(PromoCodeController.sharedController().hasActivePromoCode()));
        PromoOverlayLogger.getInstance().addLog("isPromoCodeFromPushPO",
                String.valueOf(DeepLinkController.sharedController().isPromoCodeFromPushPO()));
        // A promo code that came from a push overlay does not block; any other active code from a
        // deep link or notification does.
        if ((DeepLinkController.sharedController().hasActivePromoCode() ||
                PromoCodeController.sharedController().hasActivePromoCode()) &&
                !DeepLinkController.sharedController().isPromoCodeFromPushPO()) {
            // an active deep link or notification promo code blocks the original PO.
            this.reportPromoBlocked();

            return;
        }

        // Stored only after every block has passed, so dialog callbacks reach the Activity of this
        // call.
        listener = thisListener;

        Logger.d("PromoOverlay",
                "isActiveForDisplay: " + (this.isActiveForDisplay() ? "true" : "false") +
                " hasShownCurrentPromoOverlay: " + (this.hasShownCurrentPromoOverlay() ? "true" : "false") +
                " hasAppliedCurrentPromoOverlay: " + (this.hasAppliedCurrentPromoOverlay() ? "true" : "false") +
                " hasAppliedPromoOverlayOnCurrentLaunch: " + (this.hasAppliedPromoOverlayOnCurrentLaunch() ? "true" : "false"));
        // All four conditions must hold: active for display, not yet shown, not applied
        // persistently, and not applied on this launch.
        if (this.isActiveForDisplay() && !this.hasShownCurrentPromoOverlay() && !this.hasAppliedCurrentPromoOverlay() && !this.hasAppliedPromoOverlayOnCurrentLaunch()) {
            try {
                // The shown flag is set even when showPromoDialog returned null for an empty URL,
                // so an overlay without a URL counts as displayed and is not tried again.
                promoDialog = PromoOverlayManager.this.showPromoDialog(activity);
                PromoOverlayManager.this.setHasShownCurrentPromoOverlay(true);

                PromoOverlayLogger.OverlayType overlayType = PromoOverlayLogger.OverlayType.FIRST_LAUNCH;
                overlayType = this.getInstance().isFirstLaunch() ? PromoOverlayLogger.OverlayType.FIRST_LAUNCH :
                        this.getInstance().isNewCustomer() ? PromoOverlayLogger.OverlayType.NEW_CUSTOMER : PromoOverlayLogger.OverlayType.RETURN_CUSTOMER;

                // HOME is also the value for any Activity not listed below.
                PromoOverlayLogger.ShownPlace shownPlace = PromoOverlayLogger.ShownPlace.HOME;
                if (activity instanceof BaseStartActivity) {
                    shownPlace = PromoOverlayLogger.ShownPlace.HOME;
                } else if (activity instanceof SelectPhotoActivity) {
                    shownPlace = PromoOverlayLogger.ShownPlace.SELECT_PHOTO;
                } else if (activity instanceof SelectSizeActivity) {
                    shownPlace = PromoOverlayLogger.ShownPlace.SELECT_SIZE;
                } else if (activity instanceof EditAddressActivity) {
                    shownPlace = PromoOverlayLogger.ShownPlace.EDIT_ADDRESS;
                } else if (activity instanceof ReviewAddressActivity) {
                    shownPlace = PromoOverlayLogger.ShownPlace.REVIEW_ADDRESS;
                } else if (activity instanceof ShoppingCartActivity) {
                    shownPlace = PromoOverlayLogger.ShownPlace.SHOPPING_CART;
                } else if (activity instanceof WDShoppingBasketActivity) {
                    shownPlace = PromoOverlayLogger.ShownPlace.SHOPPING_BASKET;
                }

                PromoOverlayLogger.getInstance().
                        setLoggingInfo(true, this.getRequestTimeStamp(), this.getAdjustedRequestTime(),
                                this.getValidWindowInHours(), this.getPromoCode(), overlayType,
                                shownPlace, this.promoInfo, null, null, null, null);
            } catch (Exception e) {
                // An exception thrown by showPromoDialog occurs before the shown flag is set, so
                // the overlay stays eligible for a later call.
                PromoOverlayLogger.getInstance().addLog("exception_show_po", e.getMessage());
            }
        }
    }

    /**
     * Reports a block only when the overlay would otherwise have been shown, using the same four
     * conditions as showPromoOverlay.
     */
    private void reportPromoBlocked() {
        if (this.isActiveForDisplay() && !this.hasShownCurrentPromoOverlay() && !this.hasAppliedCurrentPromoOverlay() && !this.hasAppliedPromoOverlayOnCurrentLaunch()) {
            PhotoBookAPI.getsInstance().trackPoBlockedByDeeplink(DeepLinkController.sharedController().getFullUrlForTracking(), this.getPromoUrl(), new PhotoBookAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject responseJsonObject) {
                    Logger.d("POBlockedByDeeplink", responseJsonObject == null ? "" : responseJsonObject.toString());
                }

                @Override
                public void onFailed(JSONObject responseJsonObject) {
                    Logger.d("POBlockedByDeeplink", responseJsonObject == null ? "" : responseJsonObject.toString());
                }
            });
        }
    }

    /**
     * Drops the listener bound to the previous Activity first, so a blocked call leaves no stale
     * Activity behind, then builds a listener for this Activity.
     */
    public void showPromoOverlayDialog(final Activity activity) {
        // Cleanup the listener from the previous Activity.
        if (listener != null) {
            listener = null;
        }

        PromoOverlayListener thisListener = createListener(activity);
        showPromoOverlayOnMainThread(activity, thisListener);
    }

    /**
     * Calls showPromoOverlay directly on the caller's thread without posting anywhere, so the
     * caller must already be on the UI thread because a dialog may be shown.
     */
    private void showPromoOverlayOnMainThread(final Activity activity, final PromoOverlayListener overlayListener) {
        Logger.d("===========", "======================showPromoOverlayDialogOnMainThread: " + (System.currentTimeMillis() - PurpleRainApp.appStartTime));
        PromoOverlayManager.this.showPromoOverlay(activity, overlayListener);
    }

    /**
     * The listener closes over the given Activity, so deep links, Instagram login and price
     * refresh act on the page that showed the overlay.
     */
    private PromoOverlayListener createListener(final Activity activity) {
        return new PromoOverlayListener() {
            @Override
            public void onDeepLink(String uri) {
                // Overwrite the active deep link info.
                DeepLinkController deepLinkController = DeepLinkController.sharedController();
                // The uri first replaces the active deep link; navigation happens only if the
                // controller then reports that same uri as active, so a uri it rejects does
                // nothing here.
                deepLinkController.handleOpenIntentString(uri, DeepLinkController.DeepLinkSource.OTHERS);

                // Make sure the deep link is valid, before apply it on current page.
                if (deepLinkController.isActiveDeepLinkEqualTo(uri)) {
                    PromoOverlayManager.this.openDeeplinkTarget(activity, deepLinkController);
                }
            }

            @Override
            public void onShowInstagramLogin() {
                try {
                    Intent intent = new Intent(activity, WDInstagramLoginActivity.class);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCloseClicked() {
                // PO might be applied. Now update the price here.
                try {
                    // Only cart and basket pages refresh prices on close; other pages ignore it.
                    if (activity instanceof ShoppingCartActivity) {
                        ((ShoppingCartActivity) activity).forceUpdatePrice();
                    } else if (activity instanceof WDShoppingBasketActivity) {
                        ((WDShoppingBasketActivity) activity).forceUpdatePrice();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Requests the "register" multi data in the background.
     */
    public void requestPromoOverlayAsync() {
        // Requests only the register data set. Both callbacks are empty, so any use of the
        // response happens outside this method.
        List<String> reuqestList = new ArrayList<String>();
        reuqestList.add("register");

        MultiDataLoader.getInstance().getMultiDataAsync(false, false, reuqestList, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject responseJsonObject) {

            }

            @Override
            public void onFailed(JSONObject responseJsonObject) {

            }
        });
    }

    /**
     * Returns false for a null response, a false or missing result, and true once result is true,
     * even if later steps fail. The order is logging, result check, applyPromoResponse, last push,
     * then the broadcast, which the A/B delay may postpone.
     */
    public boolean updateData(JSONObject responseJsonObject) {
        // The counter is bumped before anything else, so even a null response is logged under its
        // own request number.
        PromoOverlayLogger.getInstance().setRequestedFlag(++this.requestCounter);
        PromoOverlayLogger promoOverlayLogger = PromoOverlayLogger.getInstance();
        boolean isSuccess = false;
        try {
            // Language is set up before any response handling, also on the null path.
            CountryManager.sharedManager().initLanguage(this.context);
            // A null response is classified by network state; the _2 reasons come from the normal
            // path and the _1 reasons only if that check itself threw.
            if (responseJsonObject == null) {
                try {
                    if (CommonUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                        promoOverlayLogger.setRequestedFailedReason(this.requestCounter, "unknown_error_2");
                    } else {
                        promoOverlayLogger.setRequestedFailedReason(this.requestCounter, "no_connection_2");
                    }
                } catch (Exception e) {
                    try {
                        if (CommonUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                            promoOverlayLogger.setRequestedFailedReason(this.requestCounter, "unknown_error_1");
                            TrackerHelper.sendEvent(this.context, "Promo Overlay Logging", "request promo overlay failed!", e.toString(), 1L);
                        } else {
                            promoOverlayLogger.setRequestedFailedReason(this.requestCounter, "no_connection_1");
                        }
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }
                return isSuccess;
            }

            try {
                Logger.d("===========", "======================po response:" + (System.currentTimeMillis() - PurpleRainApp.appStartTime));

                // getBoolean throws when result is missing or not a boolean; the inner catch then
                // returns false without logging a reason.
                isSuccess = responseJsonObject.getBoolean("result");
                if (!isSuccess) {
                    // Error 3 sends the session-expired broadcast, carrying the email when the
                    // response has a non-null one, before the failure is logged and false
                    // returned.
                    if (responseJsonObject.optInt("error") == 3) {
                        Intent sessionExpiredIntent = new Intent(HttpHelper.kActionSessionKeyExpired);
                        if (!responseJsonObject.isNull("email")) {
                            sessionExpiredIntent.putExtra("email", responseJsonObject.optString("email"));
                        }
                        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(sessionExpiredIntent);
                    }
                    promoOverlayLogger.setRequestedFailedReason(this.requestCounter, "server_return_false");
                    TrackerHelper.sendEvent(this.context, "Promo Overlay Logging", "request promo overlay failed!", responseJsonObject.toString(), 1L);
                    return isSuccess;
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
                return false;
            }

            // The overlay is stored before the broadcast, so receivers that show it read the new
            // data.
            this.applyPromoResponse(responseJsonObject);
            promoOverlayLogger.setRequestedFailedReason(this.requestCounter, "success");
            promoOverlayLogger.setServerResponse(responseJsonObject);

            //parse last_push
            if (responseJsonObject.opt("last_push") != null) {
                JSONObject lastPushObj = responseJsonObject.optJSONObject("last_push");
                if (lastPushObj != null) {
                    // Any notification with id 999 is cancelled before the last push is processed.
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (mNotificationManager != null) {
                        mNotificationManager.cancel(999);
                    }
                    PushMessage pushMessage = PushMessage.fromJsonString(lastPushObj.toString());

                    boolean isAtHome = false;
                    if (FBYActivity.getLastPossibleActivity() != null && FBYActivity.getLastPossibleActivity() instanceof BaseStartActivity) {
                        isAtHome = true;
                    }

                    // A non-empty at_home value means the push may be processed only while the
                    // last known Activity is a start page.
                    boolean needAt_home = false;
                    if (!TextUtils.isEmpty(lastPushObj.optString("at_home")))
                        needAt_home = true;

                    // Processed only when the message parsed, the at_home rule holds and the
                    // notification controller does not already have it; the last Activity is used
                    // as context when there is one, otherwise the application.
                    if (pushMessage != null && ((needAt_home && isAtHome) || !needAt_home) && !NotificationController.sharedController().isItemExist(pushMessage))
                        GCMIntentService.processLastPushinPO(FBYActivity.getLastPossibleActivity() != null ? FBYActivity.getLastPossibleActivity() : PurpleRainApp.getLastInstance(), lastPushObj, pushMessage.message);
                }
            }

            //parse ab_test
            if (responseJsonObject.opt("ab_test") != null) {
                try {
                    // The ab_test object is stored first. A baseline variation or a missing
                    // ab_test key sends the broadcast at once; a non-baseline variation without a
                    // model sends none from this path.
                    FPABTestFromPO.setABTestJsonObject(responseJsonObject.getJSONObject("ab_test"));
                    if (!FPABTestFromPO.isVariationBaseline("first_launch_po_time_exp_and")) {
                        FPABTestFromPO.ABTestModel model = FPABTestFromPO.getABTestModel("first_launch_po_time_exp_and");
                        if (model != null) {
                            // Default delay 5000 ms; a positive delay_time is given in seconds.
                            // Example: delay_time 3 gives 3000 ms; 1200 ms after home launch the
                            // remaining wait is 1800 ms.
                            long delaytime = 5000;
                            if (model.getDelay_time() > 0) {
                                delaytime = model.getDelay_time() * 1000;
                            }

                            boolean showPO = false;
                            long currentTime = System.currentTimeMillis();
                            if ((currentTime - BaseStartActivity.launchTime) < delaytime)
                                showPO = false;
                            else
                                showPO = true;

                            if (!showPO) {
                                // The first postponement in a process fixes both values; later
                                // responses keep them because each is set only while zero.
                                if (delayStartTime == 0) {
                                    delayStartTime = System.currentTimeMillis();
                                }
                                if (delayedDisplayDuration == 0) {
                                    delayedDisplayDuration = delaytime - (currentTime - BaseStartActivity.launchTime);
                                }
                                // Recomputed from the current time, so a wait that ends up zero or
                                // negative sends the broadcast at once instead of posting it.
                                long asleepTime = delaytime - (currentTime - BaseStartActivity.launchTime);
                                try {
                                    if (asleepTime > 0) {
                                        PurpleRainApp.getLastInstance().postInMainQueryDelay(new Runnable() {
                                            @Override
                                            public void run() {
                                                sendShowPOBroadcast();
                                            }
                                        }, asleepTime);
                                    } else {
                                        sendShowPOBroadcast();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            else
                                sendShowPOBroadcast();
                        }
                    } else
                        sendShowPOBroadcast();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
                sendShowPOBroadcast();
        } catch (Exception e3) {
            // a failure after a true "result" still returns true
            try {
                promoOverlayLogger.setRequestedFailedReason(this.requestCounter, "unknown_error_3");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return isSuccess;
    }

    /**
     * A local broadcast with action action.get.promooverlay.success tells listeners in this app
     * that overlay data is ready to show.
     */
    public void sendShowPOBroadcast() {
        Intent intent = new Intent();
        intent.setAction("action.get.promooverlay.success");
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * The rate-me check runs before the overlay, while the overlay's shown flag is still false, so
     * it sees a pending overlay and stays hidden. Cart prices refresh afterwards, and the price
     * table is updated only for the IN locale.
     */
    public void onPromoOverlayReceive(Activity currentActivity) {
        showRateMeDialog(currentActivity);

        PromoOverlayManager.getInstance().showPromoOverlayDialog(currentActivity);

        if (currentActivity instanceof ShoppingCartActivity) {
            ((ShoppingCartActivity) currentActivity).forceUpdatePrice();
        }

        if (CountryLocale.isIN()) {
            AppConfig.updatePriceTable(null);
        }
    }

    /**
     * Shows the rate dialog only on a start page after startup and multi data, and only when
     * nothing else claims the screen: a new or unexpired deep link overlay, an active non-push
     * promo code, or an overlay that is about to be shown.
     */
    public static void showRateMeDialog(Activity currentActivity) {
        if (!(currentActivity instanceof BaseStartActivity))
            return;
        if (!PurpleRainApp.isStartupComplete)
            return;
        if (!StartActivity.multiDataReady || PAStartActivity.welcomeShown)
            return;

        if (DeepLinkController.sharedController().isOverrideNewUser()) {
            boolean hasDeeplinkUrl = DeepLinkController.sharedController().hasLaunchedOverlay();
            boolean isDeeplinkExisted = DeepLinkController.sharedController().isLaunchedOverlayExisted(DeepLinkController.sharedController().getPromoOverlayUrl());
            // A launched deep link overlay that is new and not yet shown blocks the rate dialog,
            // since showPromoOverlay will display it.
            if (hasDeeplinkUrl && !DeepLinkController.sharedController().isLaunchedOverlayShown() && !isDeeplinkExisted)
                return;

            // if there's a deep link within the valid time window, the rate dialog is not shown.
            if (!DeepLinkController.sharedController().isOverlayUrlExpired() && hasDeeplinkUrl)
                return;
        }

        boolean hasCode = (DeepLinkController.sharedController().hasActivePromoCode() ||  PromoCodeController.sharedController().hasActivePromoCode()) && !DeepLinkController.sharedController().isPromoCodeFromPushPO();
        // Uses the same four conditions as showPromoOverlay, so the rate dialog waits while the
        // overlay is still due.
        boolean isActivePo = PromoOverlayManager.getInstance().isActiveForDisplay() && !PromoOverlayManager.getInstance().hasShownCurrentPromoOverlay() && !PromoOverlayManager.getInstance().hasAppliedCurrentPromoOverlay() && !PromoOverlayManager.getInstance().hasAppliedPromoOverlayOnCurrentLaunch();
        boolean shouldBlock = hasCode || isActivePo;

        if (shouldBlock)
            return;

        if (PurpleRainApp.isStartupComplete && !shouldBlock) {
            com.rateme.dialog.RateMeTask rateMeTask = new com.rateme.dialog.RateMeTask((BaseStartActivity) currentActivity, false);
            rateMeTask.run();
        }
    }

    /**
     * Called after an overlay dialog is dismissed on StartActivity; it only checks startup, multi
     * data and the welcome screen, since the overlay has already had its turn.
     */
    private static void showRateDialogOnStart(Activity startActivity) {
        if (!(startActivity instanceof StartActivity))
            return;
        if (!PurpleRainApp.isStartupComplete)
            return;

        PromoOverlayLogger.getInstance().addLog("isAppsflyerReady",
                String.valueOf(StartActivity.multiDataReady));

        if (!StartActivity.multiDataReady || StartActivity.welcomeShown)
            return;

        com.rateme.dialog.RateMeTask rateMeTask = new com.rateme.dialog.RateMeTask((StartActivity) startActivity, false);
        rateMeTask.run();
    }

    /**
     * Does nothing unless the singleton exists and a dialog is showing; layout errors are logged
     * and reported instead of propagated.
     */
    public static void adjustResizeDialog(final Activity activity) {
        if (PromoOverlayManager.instance == null || promoDialog == null || !promoDialog.isShowing())
            return;

        try {
            promoDialog.adjustLayoutSize();
        } catch (Exception exception) {
            Logger.e("PromoOverlay", "adjustResizeDialog: " + exception.getMessage());
            exception.printStackTrace();
            PhotoBookLogger.sendExceptionToGA(exception);
        }
    }

    /**
     * Only the my books deep link type is handled here; other types do nothing on this path.
     */
    private void openDeeplinkTarget(final Activity activity, DeepLinkController deepLinkController) {
        int deeplinkType = deepLinkController.getActiveDeepLinkType();
        if (deeplinkType == DeepLinkController.DEEPLINK_TYPE_MY_BOOKS) {
            // new Handler() binds to the calling thread's looper, so this must run on a thread
            // with a looper; the 500 ms delay lets the dialog finish before the next page opens.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent;
                    // Logged-in users go to the projects page with any subjump of the first
                    // unapplied deep link and the premade book tab flag; others go to sign-in with
                    // ProjectsActivity as the ForwardPage.
                    if (Account.hasLogin()) {
                        intent = new Intent(activity, WDMyProjectsActivity.class);

                        DeepLinkController.DeepLinkItem deepLinkItem = DeepLinkController.sharedController().getFirstUnAppliedDeepLink();
                        if (deepLinkItem != null && deepLinkItem.subJump != null && !deepLinkItem.subJump.isEmpty()) {
                            intent.putExtra("subjump", deepLinkItem.subJump);
                        }
                        intent.putExtra("show_premadebook_tab", PremadeBooksHelper.getInstance().hasPremadeBooks());
                    } else {
                        intent = new Intent(activity, SigninActivity.class);
                        intent.putExtra("ForwardPage", "WDMyProjectsActivity");
                    }
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }
            }, 500);
        }
    }

    /**
     * check whether po will be applied
     * @return boolean
     */
    public boolean willbeApplied() {
        // check deeplink overlay info to determine if need to show overlay
        boolean shouldOverrideNewUser = DeepLinkController.sharedController().isOverrideNewUser();
        // Only an unexpired launched deep link overlay blocks here; unlike showPromoOverlay this
        // does not check whether that overlay was already shown.
        if (shouldOverrideNewUser) {
            boolean hasDeeplinkUrl = DeepLinkController.sharedController().hasLaunchedOverlay();

            // if there's a deep link within the valid time window, PO should NOT be displayed.
            if (!DeepLinkController.sharedController().isOverlayUrlExpired() && hasDeeplinkUrl)
                return false;
        }

        if ((DeepLinkController.sharedController().hasActivePromoCode() ||
                PromoCodeController.sharedController().hasActivePromoCode()) &&
                !DeepLinkController.sharedController().isPromoCodeFromPushPO())
            return false;

        // The shown flag is not checked: a displayed overlay can still be applied while
        // isActiveForApply holds.
        return (this.isActiveForApply() && !this.hasAppliedCurrentPromoOverlay() && !this.hasAppliedPromoOverlayOnCurrentLaunch());
    }

    /**
     * check whether deeplink will block po
     * @return boolean
     */
    public boolean isDeeplinkBlockPO() {
        // Same two blocking rules as willbeApplied, returning true wherever that method returns
        // false because of a block; the overlay's own state is not consulted.
        boolean shouldOverrideNewUser = DeepLinkController.sharedController().isOverrideNewUser();
        if (shouldOverrideNewUser) {
            boolean hasDeeplinkUrl = DeepLinkController.sharedController().hasLaunchedOverlay();
            // if there's a deep link within the valid time window, PO should NOT be displayed.
            if (!DeepLinkController.sharedController().isOverlayUrlExpired() && hasDeeplinkUrl)
                return true;
        }

        if ((DeepLinkController.sharedController().hasActivePromoCode() ||
                PromoCodeController.sharedController().hasActivePromoCode()) &&
                !DeepLinkController.sharedController().isPromoCodeFromPushPO())
            return true;

        return false;
    }


    /**
     * Non-static inner class, so instances belong to the manager; built only by parseSelectBookBk,
     * with empty strings for keys missing from select_book_bk.
     */
    public class PromoBookBackgrounds {
        public String bk57V, bk57H, bk57Color, bk57Burst;
        public String bk68V, bk68H, bk68Color, bk68Burst;
        public String bk811V, bk811H, bk811Color, bk811Burst;
    }

    /**
     * Receives the actions from either overlay dialog; the dialogs skip the call when no listener
     * is stored.
     */
    public static interface PromoOverlayListener {
        void onDeepLink(String uri);

        void onShowInstagramLogin();

        void onCloseClicked();
    }
}
