package com.alnoro.wrenda.commonlibrary.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

/**
 * Helper class for permission requests
 *
 */
public class PermissionHelper {

    private static final String TAG = PermissionHelper.class.getSimpleName();

    private static PermissionHelper instance = new PermissionHelper();

    private PermissionHelper() {
    }

    public static PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    public boolean checkSelfPermission(Context context, String permission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkSelfPermission(Context context, String[] permissions) {
        for (String permission: permissions) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * verify permission of int[] type, can replace verifyPermission() in activity
     * @param grantResults grantResult
     * @return true if permission is granted
     */
    public boolean verifyPermission(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * request permissions
     * @param fragment current fragment
     * @param permissions request permission list
     * @param request request code
     * @param goSettings whether force to system setting when forbidden
     * @param forceRequest priority to trigger permission request
     */
    public void requestPermissions(Fragment fragment,  String[] permissions, int request, boolean goSettings,
                                   boolean forceRequest) {
        // Requires an attached fragment; otherwise nothing is requested.
        if (fragment == null || fragment.getActivity() == null || permissions == null) {
            Logger.e(TAG, "requestPermissions: permissions == null");
            return;
        }

        // the request is first time (in any order)
        if (isFirstRequest(fragment.getContext(), permissions)) {
            fragment.requestPermissions(permissions, request);
            persistRequestedPermissions(fragment.getActivity(),permissions);
        }
        // permission has been requested
        else {
            if (forceRequest) {
                fragment.requestPermissions(permissions, request);
                // store permission state
                persistRequestedPermissions(fragment.getActivity(),permissions);
            } else {
                // Rationale is false both when never asked and after "Never ask again"; only the
                // first case is excluded by the first-request check above.
                boolean isAllNeverAskAgain = true;
                // do not request when permission has been denied with "Never ask again"
                for (String permission : permissions) {
                    if (fragment.shouldShowRequestPermissionRationale(permission)) {
                        isAllNeverAskAgain = false;
                    }
                }

                // When every permission is blocked, the system dialog would not appear, so the app
                // details settings screen is opened instead when goSettings is set.
                if (isAllNeverAskAgain) {
                    // go to settings manually
                    if (goSettings) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse("package:" + fragment.getContext().getPackageName());
                        intent.setData(uri);
                        fragment.startActivity(intent);
                    }

                } else {
                    fragment.requestPermissions(permissions, request);
                    persistRequestedPermissions(fragment.getActivity(),permissions);
                }
            }
        }
    }


    /**
     * store permission request state
     * @param permissions permission list
     */
    private void persistRequestedPermissions(Activity activity, String[] permissions) {
       if (activity == null) {
           Logger.e(TAG, "setPreference: activity == null");
           return;
       }

        String preferenceKey = "permission";
        SharedPreferences sharedPreferences = activity.getSharedPreferences(preferenceKey,
                Context.MODE_PRIVATE);
        for (String permission : permissions) {
            // Writes only keys that are not yet set, committing synchronously once per permission.
            if (!sharedPreferences.getBoolean(permission, false)) {
                sharedPreferences.edit().putBoolean(permission, true).commit();
            }
        }
    }

    /**
     * check whether permission is requested first time
     * @param permissions permission list
     * @return true if permission is first be requested
     */
    public boolean isFirstRequest(Context context, String[] permissions) {

        // A null or empty array counts as not a first request.
        if (permissions == null || permissions == null || permissions.length == 0) {
            Logger.e(TAG, "isFirstRequest: permissions == null");
            return false;
        }

        String preferenceKey = "permission";
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceKey,
                Context.MODE_PRIVATE);
        for (String permission : permissions) {
            if (!sharedPreferences.getBoolean(permission, false)) {
                return true;
            }
        }

        return false;
    }
}
