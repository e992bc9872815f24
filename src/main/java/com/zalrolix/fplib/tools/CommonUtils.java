package com.zalrolix.fplib.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.LibManager;

import java.io.File;
import java.util.regex.Pattern;

public class CommonUtils {

    private static final Pattern emojiPattern = Pattern.compile("[\\u20A0-\\u32FF\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee]");

    private static final Pattern nonAsciiPattern = Pattern.compile("[^\\u0000-\\u00FF]");

    public static Resources getResources() {
        return LibManager.getInstance().getContext().getResources();
    }

    public static File getExternalCacheDir(Context context) {
        if (com.alnoro.wrenda.commonlibrary.tools.CommonUtils.hasExternalCacheDir()) {
            return context.getExternalCacheDir();
        }

        // Otherwise build the external cache dir path ourselves
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }

    public static String getExceptionLocationInfo(Exception exception) {
        if (exception == null) {
            Logger.e("getExceptionLocationInfo","Exception = null");
            return null;
        }
        StackTraceElement[] elements = exception.getStackTrace();
        if ( elements != null && elements.length > 0 ) {
            StackTraceElement element = elements[0];
            return "lineNumber = " + element.getLineNumber()
                    + " method = " + element.getMethodName()
                    + " class = " + element.getClassName()
                    ;
        }
        return null;
    }


    public static int getScreenWidth(Activity context) {
        try {
            DisplayMetrics metric = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(metric);
            int width = metric.widthPixels;
            return width;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    public static int getScreenHeight(Activity context) {
        try {
            DisplayMetrics metric = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(metric);
            return metric.heightPixels;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * @param colorRId color id
     * @return color value
     * @see Resources#getColor(int)
     */
    public static int getColor(int colorRId) {
        return getResources().getColor(colorRId);
    }

    /**
     * Detects if the device is a poor device, by total memory or, if unknown, by screen density.
     * @param aContext context to query; an invalid context gives false
     * @return true if the device is considered poor
     */
    public static boolean isPoorDevice(Context aContext) {
        if (!isContextValid(aContext)) {
            return false;
        }
        boolean rc = false;
        ActivityManager mgr = (ActivityManager)aContext.getSystemService(Activity.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        mgr.getMemoryInfo(memInfo);
        if (memInfo.totalMem > 0) {
            long realTotalM = memInfo.totalMem >>20;
            rc = realTotalM <= 3821;
        }
        else {
            DisplayMetrics dm = aContext.getResources().getDisplayMetrics();
            rc = (dm.densityDpi < DisplayMetrics.DENSITY_XHIGH);
        }
        return rc;
    }

    private static boolean isContextValid(Context aContext) {
        if (aContext == null) {
            return false;
        }
        if ((aContext instanceof  Activity)) {
            return !((Activity) aContext).isFinishing();
        }
        return true;
    }

    public static Bitmap.Config getBitmapConfig() {
        return isPoorDevice(LibManager.getInstance().getContext()) ? Bitmap.Config.RGB_565 :
                Bitmap.Config.ARGB_8888;
    }

    public static int getPhotoBaseSize() {
        return isPoorDevice(LibManager.getInstance().getContext()) ? 1024 : 2048;
    }

}
