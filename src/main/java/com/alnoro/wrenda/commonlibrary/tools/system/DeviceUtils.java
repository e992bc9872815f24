/*
 * Collects static helpers for screen metrics, unit conversion, system bars, soft keyboard, memory
 * and storage checks, device identifiers and screen-type classification. Most helpers either read
 * the application from AppConfig or take a Context or Activity. They query WindowManager,
 * Resources, ActivityManager or Settings afresh on each call. checkDeviceType combines
 * getTabletScreenSize, isPossibleTabletDevice and getScreenRatio to choose a ScreenType. Several
 * methods cast their Context to Activity, so callers must pass one.
 */
package com.alnoro.wrenda.commonlibrary.tools.system;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils.ScreenType;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.io.File;
import java.lang.reflect.Field;

public class DeviceUtils {
    private static int cachedValue;

    public static int getDimensionPixelSize(Application app, int identify) {
        return app.getResources().getDimensionPixelSize(identify);
    }

    /**
     * applyDimension multiplies by density and the cast truncates: 10.5 dp at density 2.75 gives
     * 28.875, returned as 28.
     */
    public static int dp2px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp
                , AppConfig.getApplication().getResources().getDisplayMetrics());
    }
    public static int sp2px(float sp) {
        final float scale = AppConfig.getApplication().getResources().getDisplayMetrics().scaledDensity;
        // Adding 0.5 before the cast rounds to nearest: 13 sp at scaledDensity 1.5 gives 19.5,
        // then 20.0, returned as 20.
        return (int) (sp * scale + 0.5f);
    }

    public static void setWindowStatusBarColor(Activity activity, int colorResId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                // The window must draw system bar backgrounds for setStatusBarColor to take
                // effect. Below API 21 nothing happens, and a missing color resource is caught and
                // logged rather than thrown.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(activity, colorResId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getStatusHeight(Context context) {
        // The visible frame's top edge is the status bar height. It is read from an Activity or
        // from an Activity wrapped as a ContextWrapper's base; any other context leaves the frame
        // empty.
        Rect frame = new Rect();
        //测量状态栏高度
        if (context instanceof Activity) {
            ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        } else if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext instanceof Activity) {
                ((Activity) baseContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            }
        }

        int statusHeight = frame.top;
        // A zero top (no Activity found, or the bar hidden) falls back to the framework's internal
        // status_bar_height dimension, looked up by reflection. If that also fails, 0 is returned.
        if (statusHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = Integer.parseInt(field.get(obj).toString());
                statusHeight = context.getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusHeight;
    }

    public static boolean isStatusBarShown(Context context) {
        Rect frame = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The context must be an Activity or the cast throws. A zero frame top is read as a hidden
        // status bar.
        int statusBarHeight = frame.top;
        return statusBarHeight != 0;
    }

    public static void hideStatusBar(Context context) {
        // The context must be an Activity.
        Activity activity = (Activity) context;
        View decor = activity.getWindow().getDecorView();
        if (decor != null) {
            // These flags lay content out behind both bars and hide them. IMMERSIVE_STICKY lets a
            // swipe reveal the bars briefly before they hide again.
            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            option |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            option |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            option |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            option |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            option |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decor.setSystemUiVisibility(option);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Make sure status bar is always transparent
            activity.getWindow().setStatusBarColor(
                    ContextCompat.getColor(context, android.R.color.transparent));
        }
    }

    public static int getScreenWidth() {
        try {
            // getMetrics reports the size available to the app, unlike the real display size from
            // getRealScreenSize. Any failure is logged and gives 0.
            DisplayMetrics outMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) AppConfig.getApplication().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(outMetrics);
            return outMetrics.widthPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int getScreenWidth(FragmentActivity activity) {
        // A null activity gives 0 instead of throwing.
        if (activity == null)
            return 0;

        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    public static int getScreenHeight(FragmentActivity activity) {
        // Same as getScreenWidth(FragmentActivity), but returns the height.
        if (activity == null)
            return 0;

        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    public static Size getScreenSize(Context appContext) {
        // Reads the context's resource display metrics; no WindowManager lookup is done.
        DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
        return new Size(dm.widthPixels, dm.heightPixels);
    }

    public static SizeF getRealScreenSize() {
        Application app = AppConfig.getApplication();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();

        // includes window decorations (statusbar bar/menu bar)
        display.getRealMetrics(displayMetrics);
        float width  = displayMetrics.widthPixels;
        float height = displayMetrics.heightPixels;

        SizeF size = new SizeF(width, height);

        return size;
    }

    public static boolean isPoorDevice(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // totalMem of 0 or less means total memory is unknown, so screen density below 320 dpi is
        // used instead.
        if (info.totalMem > 0) {
            // Shifting by 20 turns bytes into MiB. 1073741824 bytes gives 1024 (0x400) and counts
            // as poor; 2 GB gives 2048 and does not.
            if ((info.totalMem >> 20) <= 0x400)
                return true;
        } else {
            if (context.getResources().getDisplayMetrics().densityDpi < 320)
                return true;
        }

        return false;
    }

    public static boolean isLowMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        //内存剩余大小
        Logger.info("memtest", "memory available:" + (info.availMem >> 20) + "M");
        //内存不足时为true
        Logger.info("memtest", "memory low:" + info.lowMemory);
        //调用系统杀后台进程时的基准，当可用空间小于此值时，系统开始杀死后台进程
        Logger.info("memtest", "memory low limit:" + (info.threshold >> 20) + "M");

        return info.lowMemory;
    }

    /**
     * 可用存储空间是否低于 200MB
     */
    public static boolean isStorageLow(Context context) {
        try {
            File path = context.getFilesDir();
            StatFs stat = new StatFs(path.getAbsolutePath());
            // 单位 byte
            long availableSize = stat.getAvailableBytes();
            // 200 * 1024 * 1024 is 209715200 bytes, well inside int range. Any StatFs error is
            // swallowed and reported as not low.
            if (availableSize < 200 * 1024 * 1024)
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    public static String getAndroidID(Context context) {
        // Settings.Secure.getString returns null when the setting is absent.
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return androidId;
    }

    /**
     * Return pseudo unique ID
     *
     * @return ID
     */
    public static String getUniquePsuedoID(ContentResolver resolver) {
        // The prefix plus board, brand, ABI, device, manufacturer, model and product is the same
        // for every unit of one model. Only the serial appended below tells such units apart.
        String m_szDevIDShort = "35" +
                Build.BOARD + Build.BRAND +
                Build.CPU_ABI + Build.DEVICE +
                Build.MANUFACTURER + Build.MODEL +
                Build.PRODUCT;

        String serial = Build.SERIAL;
        // The serial falls back to ANDROID_ID, then to the literal "serial", so the hashed string
        // always has a suffix.
        if (TextUtils.isEmpty(serial) || Build.UNKNOWN.equals(serial))
            serial = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);

        if (TextUtils.isEmpty(serial))
            serial = "serial";

        String androidProfile = m_szDevIDShort + serial;
        // The returned id is the hash of the combined string, not the string itself.
        androidProfile = HashUtils.getStringHash(androidProfile);
        return androidProfile;
    }

    /**
     * 获取设备的序列号. 少部分设备拿不到serial，则取android_id 作为替代。
     * @return 可能会为null
     */
    public static String getDeviceSerialNumber(Context context) {
        try {
            String serial = Build.SERIAL;

            // An empty or UNKNOWN serial is replaced by ANDROID_ID, which may itself be null. Any
            // exception also gives null.
            if (TextUtils.isEmpty(serial) || Build.UNKNOWN.equals(serial))
                serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            return serial;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Get OS information.
     */
    public static String getOSInfo() {
        return "Android:" + Build.VERSION.SDK_INT + "," + Build.MANUFACTURER
                + ":" + Build.MODEL + ":" + Build.DEVICE;
    }

    public static String getReadableOsInfo() {
        // Differs from getOSInfo only in using the release string instead of the numeric API
        // level.
        return "Android:" + Build.VERSION.RELEASE + "," + Build.MANUFACTURER
                + ":" + Build.MODEL + ":" + Build.DEVICE;
    }

    /**
     * 控制View ， 最大宽度 600 dp.
     */
    public static void setContentWidth(View view, FragmentActivity activity) {
        if (view == null)
            return;

        // The view must already have layout params. Width becomes heightPixels in landscape or
        // widthPixels in portrait, capped at 600 dp. A 2560x1600 landscape screen at density 2
        // takes 1600, which is capped to 1200.
        ViewGroup.LayoutParams vlp = view.getLayoutParams();
        DisplayMetrics dm = DeviceUtils.getDisplayMetrics(activity);

        if (DeviceUtils.isScreenLandScape(activity))
            vlp.width = dm.heightPixels;
        else
            vlp.width = dm.widthPixels;

        if (vlp.width > DeviceUtils.dp2px(600))
            vlp.width = DeviceUtils.dp2px(600);
        view.setLayoutParams(vlp);
    }

    public static DisplayMetrics getDisplayMetrics(FragmentActivity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        // A null activity returns null; otherwise the default display's app metrics are returned.
        if (activity == null)
            return null;
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    /**
     * 横竖屏判断
     * @return
     *      true if screen is landscape.
     */
    @Deprecated
    public static boolean isScreenLandScape(FragmentActivity activity) {
        if (activity == null)
            return false;

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Landscape means width strictly greater than height, so a square display reports
        // portrait.
        if (dm.widthPixels > dm.heightPixels) // 宽>高
            return true;
        else
            return false;   // 默认竖屏
    }

    /**
     * 横竖屏判断
     * @return
     *      true if screen is landscape.
     */
    public static boolean isScreenLandscape(Context context) {
        if (context == null)
            return false;

        // Same test as isScreenLandScape, but gets the WindowManager from any Context.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        if (dm.widthPixels > dm.heightPixels) // 宽>高
            return true;
        else
            return false;   // 默认竖屏
    }

    /**
     * Toggle Soft keyboard.
     */
    public static void toggleSoftKeyboard(Context context) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flips keyboard visibility through the input method manager; failures are logged, not
            // thrown.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 弹出软键盘
     */
    public static void showSoftKeyboard(Context context, View view) {
        // The keyboard is shown only when the view takes focus, since input attaches to the
        // focused view. Errors are ignored.
        if (view != null && view.requestFocus()) {
            try {
                InputMethodManager imm =
                        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
            } catch (Exception e) {

            }
        }
    }

    /**
     * 隐藏软键盘
     */
    public static void hideSoftKeyboard(Activity activity) {

        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // With no focused view, getCurrentFocus returns null. The exception that follows is
            // swallowed, so the call does nothing.
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {

        }

    }

    /**
     * 隐藏软键盘
     */
    public static void hideSoftKeyboard(Context context, View view) {
        // A view not yet attached has no window token, so hiding is skipped.
        if (view != null && view.getWindowToken() != null) {
            try {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public static com.alnoro.wrenda.commonlibrary.model.SizeF getRealScreenSize(Application app) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        app.getResources().getDisplayMetrics();
        // Same real-size query as getRealScreenSize(), but uses the given application and returns
        // the library's own SizeF model.
        DisplayMetrics displayMetrics = new DisplayMetrics();

        // includes window decorations (statusbar bar/menu bar)
        display.getRealMetrics(displayMetrics);
        float width  = displayMetrics.widthPixels;
        float height = displayMetrics.heightPixels;

        com.alnoro.wrenda.commonlibrary.model.SizeF size = new com.alnoro.wrenda.commonlibrary.model.SizeF(width, height);

        return size;
    }

    /**
     * judge screen type
     */
    public static ScreenType checkDeviceType(Application context) {
        if (context == null) {
            // A null application falls back to PHONE_3_5.
            return ScreenType.PHONE_3_5;
        }

        double size = getTabletScreenSize(context);
        // The pad check needs a tablet-like device or a diagonal of at least 6 inches, and an
        // exact 4:3 ratio, as from 2048x1536. A 6-inch phone that isn't 4:3 falls through to the
        // ratio tests.
        if (isPossibleTabletDevice(context) || !(Double.compare(size, 6) < 0)) {
            if (Float.compare(getScreenRatio(context), 4.0f / 3.0f) == 0) {
                return ScreenType.PAD_3x4;
            }
        }

        // Ratios compare the long side to the short side. Above 16:9, such as 2340x1080 at about
        // 2.17, gives PHONE_1x2. 1920x1080 equals 16/9 exactly and gives DEFAULT "16/9". Exactly
        // 1.6 gives DEFAULT "16/10". Anything lower gives PHONE_3_5.
        float ratio = getScreenRatio(context);
        if (Float.compare(ratio, 16.0f/9) > 0) {
            ScreenType screenType = ScreenType.PHONE_1x2;
            return screenType;
        }
        else if (Float.compare(ratio, 16.0f/9) <= 0 && Float.compare(ratio, 16.0f/10) > 0) {
            ScreenType screenType = ScreenType.DEFAULT;
            screenType.setScreenScale("16/9");
            return screenType;
        }
        else if (Float.compare(ratio, 16.0f/10) == 0) {
            ScreenType screenType = ScreenType.DEFAULT;
            screenType.setScreenScale("16/10");
            return screenType;
        }
        else
            return ScreenType.PHONE_3_5;
    }

    /**
     * 设备尺寸
     */
    public static double getTabletScreenSize(Application context) {
        double ret = 0.0;
        try {
            DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
            // Pixels over dots per inch on each axis gives inches. 1080x1920 at 480 dpi gives 2.25
            // by 4 inches, a diagonal of about 4.59. Any error returns 0.0.
            float width = (float)dm.widthPixels / dm.xdpi;
            float height = (float)dm.heightPixels / dm.ydpi;
            ret = Math.sqrt(Math.pow((double)width, 2.0D) + Math.pow((double)height, 2.0D));
        } catch (Throwable throwable) {
        }
        return ret;
    }

    /**
     * 是否有可能是平板（不一定准）
     */
    public static boolean isPossibleTabletDevice(Application context) {
        boolean ret = false;
        try {
            TelephonyManager tm = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Phone type 0 is PHONE_TYPE_NONE, meaning no phone radio, which counts as
            // tablet-like.
            if(tm.getPhoneType() == 0) {
                return true;
            }

            // 15 is the screen-layout size mask. Size 3 (large) or 4 (xlarge) sets the result to
            // true; a Throwable leaves it false.
            if((context.getApplicationContext().getResources().getConfiguration().screenLayout & 15) != 4
                    && (context.getApplicationContext().getResources().getConfiguration().screenLayout & 15) != 3) {
            }
            else {
                ret = true;
            }
        } catch (Throwable throwable) {
        }

        return ret;
    }

    /**
     * 尺寸比例
     */
    public static float getScreenRatio(Application context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics point = new DisplayMetrics();
        display.getRealMetrics(point);
        float x = (float) point.widthPixels;
        float y = (float) point.heightPixels;
        float ratio;
        // Dividing the longer side by the shorter keeps the ratio at 1 or more in either
        // orientation, using real metrics that include system bars.
        if (x > y) {
            ratio = x / y;
        } else {
            ratio = y / x;
        }
        return ratio;
    }

    /**
     * 自适应屏幕大小。
     */
    public static int getAdaptiveSize(FragmentActivity activity, float dpSize) {
        boolean isLand = isScreenLandScape(activity);
        DisplayMetrics metric = activity.getResources().getDisplayMetrics();
        int width = metric.widthPixels;     // 屏幕宽度（像素）
        float density = metric.density;  // 屏幕密度（像素比例：0.75/1.0/1.5/2.0）

        // Scales by the screen's dp width over a 360 dp portrait or 640 dp landscape baseline. A
        // 411 dp-wide portrait screen gives about 1.14, so 100 dp becomes about 114 dp before
        // dp2px converts it with the application's metrics.
        float systemDefaultSize =  isLand ? 640 : 360;
        float scaleWidth = width / density / systemDefaultSize;
        int dp = DeviceUtils.dp2px(scaleWidth * dpSize);
        return dp;
    }
}
