/*
 * Reads the app's own PackageInfo for its version strings, tells whether the caller is on the main
 * thread, and restarts the launcher activity in a fresh task. A failed package lookup is logged
 * and turns into empty strings.
 */
package com.alnoro.wrenda.commonlibrary.tools.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

public class AppInfo {

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Version name and code joined by a dot, for example "5.2.120"; "" when unknown.
     */
    public static String getAppFullVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName + "." + info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static boolean isMainThread() {
        // A thread without a Looper gets null from myLooper, so it counts as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Restarts the app from its launcher activity, clearing the current task.
     */
    public static void launchMainLauncherActivity(Activity context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // No launcher activity means nothing is started.
        if (intent == null) {
            return;
        }
        // CLEAR_TASK needs NEW_TASK with it; together they finish the activities of the existing
        // task before the launcher activity starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
