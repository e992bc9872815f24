/*
 * Deprecated static facade that holds no state beyond constants and the ScreenType enum's string
 * field. Almost every method passes its arguments unchanged to a helper such as DeviceUtils,
 * StorageUtils, ImageUtils, ColorUtils, EmojiUtils, NetworkUtils or AppInfo and returns that
 * helper's result. dipToPixels and sp2px are the exceptions: they drop their Context before
 * calling the helper. All behaviour therefore lives in the helpers, and an edit here changes only
 * names and signatures seen by older callers.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.Size;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.NumberPicker;

import androidx.fragment.app.FragmentActivity;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.helper.AppInfo;
import com.alnoro.wrenda.commonlibrary.tools.helper.SecKeyStore;
import com.alnoro.wrenda.commonlibrary.tools.helper.ViewHelper;
import com.alnoro.wrenda.commonlibrary.tools.system.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.system.StorageUtils;
import com.alnoro.wrenda.commonlibrary.tools.image.ImageUtils;
import com.alnoro.wrenda.commonlibrary.tools.image.ColorUtils;
import com.alnoro.wrenda.commonlibrary.tools.image.EmojiUtils;
import com.alnoro.wrenda.commonlibrary.tools.card.EmailPatterns;
import com.alnoro.wrenda.commonlibrary.tools.card.CreditCardValidator;
import com.alnoro.wrenda.commonlibrary.tools.support.DateUtils;
import com.alnoro.wrenda.commonlibrary.tools.support.ArrayUtils;
import com.alnoro.wrenda.commonlibrary.tools.math.MathUtils;
import com.alnoro.wrenda.commonlibrary.tools.json.JsonUtils;
import com.alnoro.wrenda.commonlibrary.tools.json.NetworkUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * @deprecated Use functions in {@link DeviceUtils}, {@link StorageUtils}, {@link DateUtils}, etc instead.
 */
@Deprecated
public class CommonUtils {

    private static final String logTag = CommonUtils.class.getSimpleName();
    /**
     * The same Pattern instance as EmailPatterns.EMAIL_PATTERN, meant to be passed to
     * isValidEmailPattern for the default check.
     */
    public static final Pattern emailPattern = EmailPatterns.EMAIL_PATTERN;

    /**
     * Protected, so the class can't be instantiated with new from outside its package except by a
     * subclass.
     */
    protected CommonUtils() {}

    public static int[] getImageSize(Context context, int drawableres) {
        return ImageUtils.getImageSize(context, drawableres);
    }

    public static boolean isExternalStorageRemovable() {
        return StorageUtils.isExternalStorageRemovable();
    }
    public static boolean isLowMemory(Context context) {
        return DeviceUtils.isLowMemory(context);
    }
    public static boolean hasExternalCacheDir() {
        return StorageUtils.hasExternalCacheDir();
    }
    public static File getExternalCacheDir(Context context) {
        return StorageUtils.getExternalCacheDir(context);
    }
    public static String getOSInfo() {
        return DeviceUtils.getOSInfo();
    }

    public static String getReadableOsInfo() {
        return DeviceUtils.getReadableOsInfo();
    }

    public static String getAppFullVersion(Context context) {
        return AppInfo.getAppFullVersion(context);
    }

    public static String connectionType(Context context) {
        return NetworkUtils.connectionType(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }

    public static String getVersionName(Context context) {
        return AppInfo.getVersionName(context);
    }

    public static boolean optBoolean(JSONObject obj, String key, boolean defaultValue) {
        return JsonUtils.optBoolean(obj, key, defaultValue);
    }


    public static int getDimensionPixelSize(Application app, int resId) {
        return DeviceUtils.getDimensionPixelSize(app, resId);
    }

    public static void setDividerColor(NumberPicker picker, Context context) {
        ColorUtils.setDividerColor(picker, context);
    }

    public static int blendColors(int color1, int color2, float ratio) {
        return ColorUtils.blendColors(color1, color2, ratio);
    }

    public static String removeEmoji(String str){
        return EmojiUtils.removeEmoji(str);
    }

    public static String removeIllegalCharactor(String str)
    {
        return EmojiUtils.removeIllegalCharactor(str);
    }

    public static String removeIllegalCharactorEmoji(String str, boolean remove)
    {
        return EmojiUtils.removeIllegalCharactorEmoji(str, remove);
    }

    public static boolean isEmojiString(String str){
        return EmojiUtils.isEmojiString(str);
    }

    public static String removeIllegalCharactorEmojiFromSamsung(String source){
        return EmojiUtils.removeIllegalCharactorEmojiFromSamsung(source);
    }

    public static void deleteAllCookies() {
        NetworkUtils.deleteAllCookies();
    }

    public static void setContentWidth(View contentView, FragmentActivity paramActivity){
        DeviceUtils.setContentWidth(contentView, paramActivity);
    }

    public static DisplayMetrics getDisplayMetrics(FragmentActivity paramActivity){
        return DeviceUtils.getDisplayMetrics(paramActivity);
    }

    public static boolean isScreenLandScape(FragmentActivity paramActivity){
        return DeviceUtils.isScreenLandScape(paramActivity);
    }

    public static int colorWithHexString(String stringToConvert) {
        return ColorUtils.colorWithHexString(stringToConvert);
    }

    /**
     * The context argument is ignored, because DeviceUtils.dp2px takes only the dip value, so the
     * result is the same whichever Context is passed.
     */
    public static int dipToPixels(Context context, float dip) {
        return DeviceUtils.dp2px(dip);
    }

    public static String hexStringForColor(int mColor) {
        return ColorUtils.hexStringForColor(mColor);
    }

    public static String formatColorString(String str) {
        return ColorUtils.formatColorString(str);
    }

    /**
     * As with dipToPixels, the Context is dropped and only spValue reaches DeviceUtils.sp2px.
     */
    public static int sp2px( Context context, float spValue) {
        return DeviceUtils.sp2px(spValue);
    }

    /**
     * Returned by checkDeviceType, so DeviceUtils must produce this nested type; moving or
     * renaming it affects that helper.
     */
    public enum ScreenType {

        PAD_3x4, PHONE_3_5, PHONE_1x2, DEFAULT;

        /**
         * Each enum constant is a single shared instance, so this string is shared by every holder
         * of that constant across the process. It is null until setScreenScale is called.
         */
        private String screenScale;

        public String getScreenScale() {
            return screenScale;
        }

        public void setScreenScale(String screenScale) {
            // Plain unsynchronized write; the new value replaces the earlier one for every user of
            // the constant.
            this.screenScale = screenScale;
        }

    }

    /**
     * The ScreenType constants under the name some screens use.
     */
    public static final class DeviceType {
        /**
         * These are the same instances as the ScreenType constants, so == between
         * DeviceType.PAD_3x4 and ScreenType.PAD_3x4 is true. Only two of the four constants are
         * aliased.
         */
        public static final ScreenType PAD_3x4 = ScreenType.PAD_3x4;
        public static final ScreenType PHONE_1x2 = ScreenType.PHONE_1x2;
    }

    public static int mathRound2Int(float x) {
        return MathUtils.mathRound2Int(x);
    }

    public static int getStatusHeight(Context context) {
        return DeviceUtils.getStatusHeight(context);
    }

    public static boolean isStatusBarShown(Context context) {
        return DeviceUtils.isStatusBarShown(context);
    }

    public static boolean isLightColor(int color) {
        return ColorUtils.isLightColor(color);
    }

    /**
     * The creator must match T, so the returned copy has the same type as obj.
     */
    public static <T extends Parcelable> T copy(final T obj, final Parcelable.Creator<T> creator) {
        return StorageUtils.copy(obj, creator);
    }

    public static <T extends Serializable> T copySerializable(final T obj) {
        return StorageUtils.copySerializable(obj);
    }

    public static Bitmap getCachedBmpOfView(View viewForGettingBmp, int inWidth,
                                            int inHeight, int bgColor) {
        return ImageUtils.getCachedBmpOfView(viewForGettingBmp, inWidth, inHeight, bgColor);
    }

    public static void delFile(String filePath) {
        // Forwards to StorageUtils.deleteFile, which has a different name, and returns nothing, so
        // callers can't tell whether the delete succeeded.
        StorageUtils.deleteFile(filePath);
    }

    public static Bitmap getBitmapFlipper(Bitmap bmp) {
        return ImageUtils.getBitmapFlipper(bmp);
    }

    public static String convertBitmapToJpgFile(Bitmap bitmap, String path) {
        return ImageUtils.convertBitmapToJpgFile(bitmap, path);
    }

    public static View getChildAtPosition(AdapterView parent, int position) {
        return ViewHelper.getChildAtPosition(parent, position);
    }

    public static int[] getPixelsFromBitmap(Bitmap bitmap) {
        return ImageUtils.getPixelsFromBitmap(bitmap);
    }

    public static float getGrey(int rgbValues) {
        return ImageUtils.getGrey(rgbValues);
    }

    public static boolean isPoorDevice(Context ctx) {
        return DeviceUtils.isPoorDevice(ctx);
    }

    /**
     * Returns the library's own SizeF model, not an Android size class.
     */
    public static SizeF decodeBitmapSize(String filepath) {
        return ImageUtils.decodeBitmapSize(filepath);
    }

    public static Bitmap decodeSafeImage(Resources res, int resId, BitmapFactory.Options options, boolean usingCache) {
        return ImageUtils.decodeSafeImage(res, resId, options, usingCache);
    }

    public static void setImageResource(Context ctx, ImageView imageView, int resourceId) {
        ImageUtils.setImageResource(ctx, imageView, resourceId);
    }

    public static void setBackgroundResource(Context ctx, View view, int resourceId) {
        ImageUtils.setBackgroundResource(ctx, view, resourceId);
    }

    public static void toggleSoftKeyboard(Context ctx) {
        DeviceUtils.toggleSoftKeyboard(ctx);
    }

    public static void showSoftKeyboard(Context ctx, View field) {
        DeviceUtils.showSoftKeyboard(ctx, field);
    }

    public static void hideSoftKeyboard(Context ctx, View field) {
        DeviceUtils.hideSoftKeyboard(ctx, field);
    }

    public static void hideStatusBar(Context ctx) {
        DeviceUtils.hideStatusBar(ctx);
    }

    public static Pair<Integer, Integer> getMonthAndYear(long date) {
        return DateUtils.getMonthAndYear(date);
    }

    public static Date calculateDateByYearAndMonth(int year, int month) {
        return DateUtils.calculateDateByYearAndMonth(year, month);
    }

    public static boolean isValidEmailPattern(CharSequence email, Pattern pattern) {
        return EmailPatterns.isValidEmailPattern(email, pattern);
    }

    public static Bitmap decodeBase64Bitmap(String encodedImage) {
        return ImageUtils.decodeBase64Bitmap(encodedImage);
    }

    public static int getScreenWidth(FragmentActivity context) {
        return DeviceUtils.getScreenWidth(context);
    }

    public static int getScreenHeight(FragmentActivity context) {
        return DeviceUtils.getScreenHeight(context);
    }

    /**
     * Returns android.util.Size, while getRealScreenSize returns the library SizeF, so the two
     * results are different types.
     */
    public static Size getScreenSize(Context context) {
        return DeviceUtils.getScreenSize(context);
    }

    /**
     * Takes a ContentResolver, while getAndroidID takes a Context.
     */
    public static String getUniquePsuedoID(ContentResolver cr) {
        return DeviceUtils.getUniquePsuedoID(cr);
    }

    public static boolean isValidLuhnCreditCard(String value) {
        return CreditCardValidator.isValidLuhnCreditCard(value);
    }

    /**
     * Needs the Application and not an activity, as do checkDeviceType and isPossibleTabletDevice.
     */
    public static SizeF getRealScreenSize(Application mainApp) {
        return DeviceUtils.getRealScreenSize(mainApp);
    }

    public static ScreenType checkDeviceType(Application mainApp) {
        return DeviceUtils.checkDeviceType(mainApp);
    }

    public static boolean isPossibleTabletDevice(Application mainApp) {
        return DeviceUtils.isPossibleTabletDevice(mainApp);
    }

    public static String getAndroidID(Context context) {
        return DeviceUtils.getAndroidID(context);
    }

    public static boolean isPNG(String pathName) {
        return ImageUtils.isPNG(pathName);
    }

    public static float getScaleForFitCenter(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        return ViewHelper.getScaleForFitCenter(srcWidth, srcHeight, dstWidth, dstHeight);
    }

    public static int getAdaptiveSize(FragmentActivity fragment, float ratio) {
        return DeviceUtils.getAdaptiveSize(fragment, ratio);
    }

    public static String getSecKey(Context context) {
        return SecKeyStore.getSecKey(context);
    }

    public static int getTextColorOnImage(Bitmap bmp, Rect txtBoundary) {
        return ColorUtils.getTextColorOnImage(bmp, txtBoundary);
    }

    public static boolean arrayContains(int[] array, int value) {
        return ArrayUtils.arrayContains(array, value);
    }

    public static HashMap<String, String> urlGetParameters(String url) {
        return NetworkUtils.urlGetParameters(url);
    }

    public static String saveBitmapToStorage(Bitmap removedEyeBmp, String dir) {
        return ImageUtils.saveBitmapToStorage(removedEyeBmp, dir);
    }

    public static void launchMainLauncherActivity(Activity context) {
        AppInfo.launchMainLauncherActivity(context);
    }

    public static boolean isMainThread() {
        return AppInfo.isMainThread();
    }
}
