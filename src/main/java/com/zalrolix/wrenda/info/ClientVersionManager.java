/*
 * Stores a minimum supported client version, either as a version name or as a version code, in
 * SecurePreferenceManager and checks the installed package against it. meetMinimumVersion prefers
 * the stored name and uses the code only when no name is stored; with neither stored, or when the
 * check cannot run, the client is treated as supported. showUpdateDialog only informs the user and
 * does not stop the app.
 */
package com.zalrolix.wrenda.info;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrendait.R;

public class ClientVersionManager {
    /**
     * The OK button just dismisses the dialog; exceptions while building or showing it are
     * printed, not thrown.
     */
    public static void showUpdateDialog(Context ctx) {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

            builder.setTitle(R.string.DLG_FORCEUPDATE_TITLE);

            builder.setMessage(R.string.DLG_FORCEUPDATE_DETAIL)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a separate key from the name setter; once a name is stored, this code is never
     * consulted by meetMinimumVersion.
     */
    public static void setSupportedMininumVersion(int code) {
        SecurePreferenceManager.instance().putInt("min_supported_version_code", code);
    }

    public static void setSupportedMininumVersion(String versionName) {
        SecurePreferenceManager.instance().putString("min_supported_version_name", versionName);
    }

    /**
     * Returns false only when a stored minimum is provably higher than the installed version;
     * lookup or parsing failures fall through to true.
     */
    public static boolean meetMinimumVersion(Context context) {
        String minVersion =
                SecurePreferenceManager.instance()
                        .getString("min_supported_version_name", null);
        if (minVersion == null) {
            int minCode =
                    SecurePreferenceManager.instance().getInt("min_supported_version_code", -1);
            // A stored value of -1 is indistinguishable from no stored value.
            if (minCode == -1) {
                // no record locally
                return true;
            }
            try {
                PackageManager manager = context.getPackageManager();
                PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 16384);
                int clientVersion = packageInfo.versionCode;
                if (clientVersion < minCode) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 16384);
            String clientVersion = packageInfo.versionName;
            // Splits on literal dots and compares numerically, component by component, up to the
            // shorter length. Example: minimum 2.10 against client 2.9 gives 2 equals 2, then 9
            // below 10, so false; minimum 2.1.1 against client 2.1 gives true because the extra
            // component is never compared.
            String[] minV = minVersion.split("\\.");
            String[] clientV = clientVersion.split("\\.");
            Logger.i("Min version", minV.toString() + " " + clientV.toString());
            int count = minV.length;
            if (count > clientV.length) {
                count = clientV.length;
            }
            for (int i = 0; i < count; i++) {
                int minI = Integer.parseInt(minV[i]);
                int clientI = Integer.parseInt(clientV[i]);
                if (clientI > minI) {
                    // a higher component decides, the rest need not be compared
                    return true;
                }
                if (clientI < minI) {
                    return false;
                }
            }
        } catch (Exception e) {
            // A non-numeric component throws NumberFormatException, which lands here and makes the
            // result true.
            Logger.i("Min version", e.toString());
        }
        return true;
    }

    /**
     * Returns 0 when the package info cannot be read.
     */
    public static int getVersionCode(Context context) {
        int clientVersion = 0;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 16384);
            clientVersion = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clientVersion;
    }
}
