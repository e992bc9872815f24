package com.zalrolix.wrenda.tools;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrendait.R;

/**
 * Handles runtime permissions, tracking in a private "permission" preferences file which
 * permissions have been requested before.
 */
public class PermissionHelper {

    private static final String logTag = PermissionHelper.class.getSimpleName();
    private static PermissionHelper instance = new PermissionHelper();

    private PermissionHelper() {}

    public interface PermissionCallback {
        void onOKClicked();
        void onCancelClicked();
    }

    public static PermissionHelper getInstance() {
        if ( instance == null ) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    /**
     * All listed permissions must be granted; an empty array gives true.
     */
    public boolean checkSelfPermission(Context context, String[] permissions) {

        for (final String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context,
                    permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false for an empty result array, which can come from a cancelled request.
     */
    public boolean verifyPermission(int[] grantResults) {

        // At least one result must be checked.
        if (grantResults.length < 1) {
            return false;
        }
        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     *
     * @param activity
     * @param permissions
     * @param requestCode
     * @param showSettingDialog, set it to true if it is all right to jump into app setting when permission rejected & unrecoverable
     */
    public void requestPermissions(final Activity activity, final String[] permissions, final int requestCode, final boolean showSettingDialog) {
        if ( activity == null || permissions == null ) {
            Logger.error(logTag, "requestPermissions: permission == null");
        } else {
            // A permission never requested yet has no rationale flag, so it is asked for directly.
            if ( this.isFirstRequest(activity, permissions)) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode); // request permission directly
                markPermissionsRequested(activity, permissions);
            } else {
                boolean canRequestAgain = false;
                for (final String permission: permissions) {
                    // Any single permission that can still be asked for is enough to ask for the
                    // whole set again.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        canRequestAgain = true;
                    }
                }
                if (canRequestAgain) {
                    // the system dialog can still be shown, so request permission directly
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    markPermissionsRequested(activity, permissions);
                } else if ( showSettingDialog ) {
                    // User denied permissions previously and checked "Never ask again"
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:"+activity.getPackageName()));
                    activity.startActivity(intent);
                }
            }
        }
    }

    /**
     *
     * @param fragment
     * @param permissions
     * @param requestCode
     * @param notification, string to display permission required, for example, "access photo from your device"
     * @param enableOK, set it to true if it is all right to jump into app setting when permission rejected & unrecoverable
     * @param callback
     */
    public void requestPermissions(final Fragment fragment, final String[] permissions, final int requestCode, final String notification,
                                   final boolean enableOK, final PermissionCallback callback) {
        if ( fragment == null || fragment.getActivity() == null || permissions == null ) {
            Logger.error(logTag, "requestPermissions: permission == null");
        } else {
            // Reads with the context but marks with the activity; both point at the same app-wide
            // preferences file.
            if ( this.isFirstRequest(fragment.getContext(), permissions)) {
                fragment.requestPermissions(permissions, requestCode); // request permission directly
                markPermissionsRequested(fragment.getActivity(), permissions);
            } else {
                boolean canRequestAgain = false;
                for (final String permission: permissions) {
                    if (fragment.shouldShowRequestPermissionRationale(permission)) {
                        canRequestAgain = true;
                    }
                }
                if (canRequestAgain) {
                    // the system dialog can still be shown, so request permission directly
                    fragment.requestPermissions(permissions, requestCode);
                    markPermissionsRequested(fragment.getActivity(), permissions);
                } else if ( enableOK ) {
                    // User denied permissions previously and checked "Never ask again"
                    String title = fragment.getContext().getResources().getString(R.string.TXT_PROMPT);
                    // The notification text fills the format slot in the explanation string.
                    String message = String.format(fragment.getContext().getResources().getString(R.string.TXT_PERMISSION_EXPLANATION), notification);
                    androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(fragment.getContext())
                            .setTitle(title)
                            .setMessage(message)
                            .setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if ( callback != null ) {
                                        callback.onCancelClicked();
                                    }
                                }
                            }).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if ( callback != null ) {
                                        // The callback runs before the settings screen opens.
                                        callback.onOKClicked();
                                    }
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                            .setData(Uri.parse("package:" + fragment.getContext().getPackageName()));
                                    fragment.startActivity(intent);
                                }
                            }).create();
                    dialog.show();
                }
            }
        }
    }

    /**
     Keep track of sent requests to distinguish first time permission request
     */
    private void markPermissionsRequested(Activity activity, final String[] permissions) {
        if ( activity == null ) {
            Logger.error(logTag, "setPreference: activity == null");
        } else {
            SharedPreferences pref = activity.getSharedPreferences("permission", Context.MODE_PRIVATE);
            for (String s : permissions) {
                boolean hasMarked = pref.getBoolean(s, false);
                if (!hasMarked) {
                    // commit writes synchronously, so the next isFirstRequest call sees the mark.
                    pref.edit().putBoolean(s, true).commit();
                }
            }
        }
    }

    /**
     * detect if it is the first time to request
     * @param context
     * @param permissions, permission list to be reviewed
     * @return true if it is first request, false if otherwise
     */
    public boolean isFirstRequest(Context context, final String[] permissions) {
        if(permissions == null || permissions == null || permissions.length == 0) {
            Logger.error(logTag, "isFirstRequest: permissions == null");
            return false;
        } else {
            SharedPreferences pref = context.getSharedPreferences("permission", Context.MODE_PRIVATE);
            for (String s : permissions) {
                boolean isFirstRequested = !pref.getBoolean(s, false);
                if (isFirstRequested){
                    return true;
                }
            }
            return false;
        }
    }

}
