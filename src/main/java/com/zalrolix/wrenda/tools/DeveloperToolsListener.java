/*
 * Backs a hidden developer popup. Access needs two things: a granted photo permission, and a typed
 * password whose SHA-256 hash matches a stored value. Once the popup is shown, this class answers
 * its callbacks. These reset account, push, deep-link and preference state, switch the backend
 * server, copy the install ID, and write debug toggles into the secure preference store.
 * onComplete ends the process.
 */
package com.zalrolix.wrenda.tools;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alnoro.wrenda.commonlibrary.data.DeviceId;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.system.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.SecretLabPopup;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.gcm.PushRegistrar;
import com.zalrolix.wrenda.helper.PushNotificationHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.utilities.networking.AppUserIDStore;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;

import java.io.File;

public class DeveloperToolsListener implements SecretLabPopup.SecretLabListener {

    /**
     * Requested with code 1 whenever the photo permission check in requestPermission fails.
     */
    private static final String[] storagePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Host activity used for the dialogs, permission calls, keyboard hiding and the clipboard
     * service.
     */
    private FragmentActivity activity;
    private final boolean debugEnabled;

    public DeveloperToolsListener(FragmentActivity activity) {
        debugEnabled = false;
        this.activity = activity;
    }

    /**
     * Opens the password dialog only when SelectPhotoFragment.PHOTO_PERMISSION is already granted.
     * Otherwise it asks for the storage permissions and opens nothing in this call.
     */
    public void requestPermission() {
        if (PermissionHelper.getInstance().checkSelfPermission(activity, SelectPhotoFragment.PHOTO_PERMISSION)) {
            gotoSecretLab();
        } else {
            PermissionHelper.getInstance().requestPermissions(activity, storagePermissions, 1, true);
        }
    }

    /**
     * Restores an install ID found from an earlier install. If the value is non-empty, it becomes
     * the crash-report user ID, the analytics device ID and the auto-login ID, the push token is
     * uploaded with it, and the promo overlay is fetched again. Returns this for chaining.
     */
    public DeveloperToolsListener requestResultHavePermission() {
        final String installID = DeviceId.checkOldIdExisted();
        if (!TextUtils.isEmpty(installID)) {
            FirebaseCrashlytics.getInstance().setUserId(installID);
            AmplitudeTracker.setDeviceId(installID);
            Account.setAutoLoginInstallId(installID);
            PushNotificationHelper.uploadPushTokenAndRemoveTempInstallId(PurpleRainApp.getLastInstance(), installID);

            PromoOverlayManager.getInstance().requestPromoOverlayAsync();
        }
        return this;
    }

    public void gotoSecretLab() {
        // Created up front but shown only after verifyPassword accepts the input.
        final SecretLabPopup secretLabPopup = new SecretLabPopup(activity);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        LinearLayout linearLayout = new LinearLayout(activity);
        final EditText password = new EditText(activity);
        LinearLayout.LayoutParams hcenterParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hcenterParams.leftMargin = AppUtils.dipToPixels(10);
        hcenterParams.rightMargin = AppUtils.dipToPixels(10);
        password.setLayoutParams(hcenterParams);
        linearLayout.addView(password);
        password.setSingleLine();
        password.setInputType(InputType.TYPE_CLASS_TEXT);
        // The dialog cannot be cancelled and has only an Ok button. It therefore closes only
        // through verifyPassword, which always dismisses it before checking the text.
        alertDialogBuilder.setTitle("Please input your password")
                .setCancelable(false)
                .setView(linearLayout)
                .setPositiveButton("Ok", (dialog, which) -> verifyPassword(password, secretLabPopup, dialog, which)).create().show();
    }

    private void verifyPassword(EditText password, SecretLabPopup secretLabPopup, DialogInterface dialog, int which) {
        DeviceUtils.hideSoftKeyboard(activity);
        dialog.dismiss();
        // Needs non-empty input and a non-empty stored hash. The trimmed text is hashed with
        // SHA-256 and compared to DeveloperPreferences.passwordDebug. A wrong password just closes
        // the dialog with no message.
        if (password.getText().length() > 0 && !TextUtils.isEmpty(DeveloperPreferences.passwordDebug)
                && HashUtils.getSHA256(password.getText().toString().trim()).equals(DeveloperPreferences.passwordDebug)) {

            // Registers this listener before showing, so the popup's actions reach the callbacks
            // below.
            secretLabPopup.setOnSecretLabActionListener(this);
            secretLabPopup.show();
        }
    }

    /**
     * Clears per-user state. It logs out, drops the cached promo overlay info, and blanks the
     * install ID, push registration ID and app user ID. It empties the referral both in memory and
     * in secure prefs, forgets the stored app version code, resets the analytics user and clears
     * photo upload status.
     */
    private void resetAppData() {
        Account.logoutByUser();
        SecurePreferenceManager.instance().remove("promo_overlay_info");

        DeviceId.writeInstalledId("");
        PushRegistrar.setRegisterID(null);
        AppUserIDStore.shareInstance().setAppUserID(null);

        DeepLinkController.sharedController().setDeepLinkReferral("");
        SecurePreferenceManager.instance().putString(DeepLinkController.KEY_REFERRAL, "");

        SecurePreferenceManager.instance().remove("app_version_code");

        AmplitudeTracker.resetUser();
        PhotoBookManager.clearPhotoItemUploadStatus();
    }

    @Override
    public void onServerChange(ServerKind newKind, String url) {
        //clear user info before switch server
        Account.logoutByUser();
        PushRegistrar.setRegisterID(null);
        AppUserIDStore.shareInstance().setAppUserID(null);

        // Only CUSTOM is stored together with the supplied URL; for every other kind the url
        // argument is ignored.
        if (newKind != ServerKind.CUSTOM)
            Preference.setServerKind(newKind);
        else
            Preference.setServerKind(ServerKind.CUSTOM, url);

        PhotoBookManager.clearPhotoItemUploadStatus();
    }

    @Override
    public void onCopyUUID() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the install ID under the clip label "UUID".
        ClipData clip = ClipData.newPlainText("UUID", Preference.getInstallID());
        clipboard.setPrimaryClip(clip);
    }

    @Override
    public void resetAll() {
        // resetFirstLaunch runs last and clears the whole secure preference store, so it also
        // covers the keys that the earlier steps reset one by one.
        resetAppData();
        clearDeeplink();
        resetFirstLaunch();
    }

    @Override
    public void resetFirstLaunch() {
        DeviceId.writeInstalledId("");
        try {

            // Scans both the shared_prefs folder and the app data directory, which is the parent
            // of getFilesDir. Any exception is logged and the secure store is still cleared. For
            // example, listFiles returns null for a missing folder and the loop then throws.
            String baseUrl = PurpleRainApp.getLastInstance().getBaseContext().getFilesDir().getParent();
            File sharedFolder = new File(baseUrl + "/shared_prefs/");
            File parentFile = new File(PurpleRainApp.getLastInstance().getBaseContext().getFilesDir().getParent());
            for (File file : sharedFolder.listFiles()) {
                deletePrefFile(file);
            }
            for (File file : parentFile.listFiles()) {
                deletePrefFile(file);
            }
        } catch (Exception e) {
            PhotoBookLogger.error(e.toString());
        }
        SecurePreferenceManager.instance().clear();
    }

    private void deletePrefFile(File file) {
        final String fileName = file.getName();
        // Matching is by substring, so a name containing any of these fragments anywhere is a
        // match. Directories are skipped by the isFile check.
        if (fileName.contains("purlerain_perferences")
                || fileName.contains("secure_")
                || fileName.contains("pref_autologin")
                || fileName.contains("onedrive--pref")
                || fileName.contains("clouddrive_pref")) {

            if (file.exists() && file.isFile()) {
                file.delete();
            }
        }
    }

    @Override
    public void clearDeeplink() {
        DeepLinkController.sharedController().remove();
    }

    @Override
    public void onShowHideAction(boolean showFaceRect, boolean showTextBorder, boolean showRasterAreaBorder, boolean showTemplateId, boolean showServiceErrorEnable, boolean showAddressDebugDialog) {
        // Each toggle overwrites its own key, so a switched-off option is stored as false rather
        // than removed.
        SecurePreferenceManager.instance().putBoolean("ShowFaceRectOption", showFaceRect);
        SecurePreferenceManager.instance().putBoolean("ShowTextBorder", showTextBorder);
        SecurePreferenceManager.instance().putBoolean("ShowRasterAreaBorder", showRasterAreaBorder);
        SecurePreferenceManager.instance().putBoolean("showTemplateId", showTemplateId);
        SecurePreferenceManager.instance().putBoolean("SelfServiceErrorCodeOption", showServiceErrorEnable);
        SecurePreferenceManager.instance().putBoolean("ShowAddressDebugDialog", showAddressDebugDialog);
    }

    @Override
    public void onOtherAction(boolean disableCCLuhn, boolean fpPurchaseEventShowEnable, boolean disableSmartyStreets, boolean forceUpdateTemplates, boolean disableBraintree) {
        // The SmartyStreets flag is saved through DeveloperPreferences rather than under a raw
        // key. forceUpdateTemplates is not stored at all; when true it only triggers clearing the
        // templates.
        SecurePreferenceManager.instance().putBoolean("DisableCCLuhnTest", disableCCLuhn);
        SecurePreferenceManager.instance().putBoolean("FPPurchaseEventShowEnable", fpPurchaseEventShowEnable);
        DeveloperPreferences.setDisableSmartyStreetsFeature(disableSmartyStreets);
        SecurePreferenceManager.instance().putBoolean("DisableBraintree", disableBraintree);
        if (forceUpdateTemplates) {
            PhotoBookManager.clearTemplates(true);
        }
    }

    @Override
    public void onComplete() {
        // A new Handler posts to the current thread's looper, so the popup callback returns before
        // the process exits with status 0.
        new Handler().post(DeveloperToolsListener::exitApp);
    }

    private static void exitApp() {
        System.exit(0);
    }

    @Override
    public void onCancel() {
        // Only hides the keyboard; cancelling changes no stored state.
        DeviceUtils.hideSoftKeyboard(activity);
    }
}
