/*
 * Checks whether particular apps are installed by asking the PackageManager for a package's info:
 * a successful lookup means installed, and a NameNotFoundException means not installed. Four of
 * the checks use fixed package names, either written inline or returned by a getter. The fifth
 * uses a name that getFPPackageName chooses from the current region reported by RegionUtils.
 */
package com.alnoro.wrenda.commonlibrary.tools.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alnoro.wrenda.commonlibrary.c.RegionUtils;

public class PackageUtils {
    public static boolean isPTInstalled (Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // This name is written inline here, unlike the other checks, which each read theirs
            // from a getter below.
            String ptPackage = "com.zalrolix.fptiles.ww";
            // Flags of 0 request no extra details; only whether the lookup throws decides the
            // result.
            PackageInfo packageInfo = pm.getPackageInfo(ptPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isFPInstalled(Context context){
        PackageManager pm = context.getPackageManager();
        try {
            // The name is resolved on every call, so the answer follows whichever region
            // RegionUtils reports at that moment.
            PackageInfo packageInfo = pm.getPackageInfo(getFPPackageName(),0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isFCUKInstalled(Context context){
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getFCPackageName(),0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isGiftInstalled(Context context){
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getGiftPackageName(),0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isInkUSInstalled(Context context){
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getInkPackageName(),0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The region checks run in order and the first match wins; for example, a region that is AT
     * but not DE still gets the same name as DE. Any region with no match falls through to the
     * default name.
     */
    public static String getFPPackageName (){
        if (RegionUtils.isUK()) {
            return "com.zalrolix.fpuk";
        } else if (RegionUtils.isDE() || RegionUtils.isAT()) {
            return "com.zalrolix.fpde";
        } else if (RegionUtils.isFR()) {
            return "com.zalrolix.fpfr";
        } else if (RegionUtils.isIT()) {
            return "com.zalrolix.fpit";
        } else if (RegionUtils.isCA()) {
            return "com.zalrolix.fpca";
        } else if (RegionUtils.isES()) {
            return "com.zalrolix.fpes";
        } else if (RegionUtils.isIE()) {
            return "com.zalrolix.fpie";
        } else if (RegionUtils.isNL() || RegionUtils.isBE() || RegionUtils.isPL()) {
            return "com.zalrolix.fpnl";
        } else if (RegionUtils.isIN()) {
            return "com.zalrolix.fpin";
        }
        return "com.alnoro.freeprints";
    }

    public static String getFCPackageName(){
        return "com.zalrolix.fpcards.ww";
    }

    public static String getGiftPackageName(){
        return "com.zalrolix.fpgifts.ww";
    }

    public static String getInkPackageName(){
        return "com.sincerely.android.ink";
    }

}
