/*
 * Color helpers for Android views and bitmaps: blending two colors, parsing and formatting hex
 * strings, a lightness test, setting a NumberPicker divider through reflection, and choosing a
 * text color from image content. Every method is static and keeps no state; only
 * getTextColorOnImage reads the two class tables, whose three entries are paired by index.
 */
package com.alnoro.wrenda.commonlibrary.tools.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.widget.NumberPicker;

import com.alnoro.wrenda.commonlibrary.CommonResources;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;

import java.lang.reflect.Field;

public class ColorUtils {

    /**
     * Candidate text colors by index: white, black and a red, matched with possible_grays at the
     * same index.
     */
    private static final int[] possible_colors = new int[] {-1, -16777216, Color.rgb(161, 9, 54)};
    private static final float[] possible_grays = new float[] {0.99F, 0.01F, 0.33F};

    /**
     * Set the divider color of number picker using reflection
     */
    public static void setDividerColor(NumberPicker picker, Context context) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            // Only NumberPicker's own declared fields are searched; if no field has this name, the
            // method changes nothing.
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                int resColor = androidx.core.content.ContextCompat.getColor(context, CommonResources.Color2.clr_text_discount);
                ColorDrawable colorDrawable = new ColorDrawable(resColor);
                try {
                    pf.set(picker, colorDrawable);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Stops after the first matching field, so the divider is set at most once.
                break;
            }
        }
    }

    public static int blendColors(int color1, int color2, float ratio)
    {
        // The ratio weights color2, so 0 gives color1 and 1 gives color2. For example, reds of 200
        // and 100 at ratio 0.25 give 100*0.25 + 200*0.75 = 175.
        final float inverseRatio = 1f - ratio;
        final float r = (Color.red(color2) * ratio) + (Color.red(color1) * inverseRatio);
        final float g = (Color.green(color2) * ratio) + (Color.green(color1) * inverseRatio);
        final float b = (Color.blue(color2) * ratio) + (Color.blue(color1) * inverseRatio);
        // Casting truncates each channel, and Color.rgb makes the result fully opaque, so both
        // input alphas are dropped.
        return Color.rgb((int)r, (int)g, (int)b);
    }

    public static int colorWithHexString(final String colorString) {
        // Null or empty input gives opaque black; an unparseable string makes Color.parseColor
        // throw IllegalArgumentException.
        if (android.text.TextUtils.isEmpty(colorString)) return 0xFF000000;
        return Color.parseColor(colorString.charAt(0) == '#' ? colorString : "#"+colorString);
    }

    public static String hexStringForColor(final int color) {
        // Masking drops the alpha byte, so 0x80FF8800 becomes "#FF8800".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    public static String formatColorString(String colorString) {
        if (TextUtils.isEmpty(colorString)) return "";
        // Adds a missing '#' and uppercases, without checking that the rest is hex.
        return (colorString.charAt(0) == '#' ? colorString : "#"+colorString).toUpperCase();
    }

    public static boolean isLightColor(final int color) {
        // Weights the red, green and blue shares 30/59/11 and adds 50. White gives 150, so 1.5 >
        // 1.3 is light; mid grey 128 gives about 100.2, so it is not light.
        float grey = (Color.red(color) / 255.0f) * 30 + (Color.green(color) / 255.0f) * 59 + (Color.blue(color) / 255.0f) * 11 + 50;
        return (grey/100.0f) > 1.3;
    }

    /**
     * Picks white, black or red for text drawn over the given area of the image:
     * the candidate whose grey level matches the fewest sampled cells.
     */
    public static int getTextColorOnImage(Bitmap srcBitmap, Rect textBound) {
        Bitmap bitmap = null;
        // Rect.intersect clips textBound to the bitmap in place, so the caller's rect is changed.
        if (srcBitmap != null && textBound.intersect(new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight())) ) {
            bitmap = Bitmap.createBitmap(srcBitmap, textBound.left, textBound.top, textBound.width(), textBound.height(), null, false);
        }
        // No source bitmap or no overlap with it returns white.
        if (bitmap == null || bitmap.isRecycled()) return Color.WHITE;

        // Set up average size
        int sampWidth;
        int sampHeight;

        sampWidth = bitmap.getWidth();
        sampHeight = bitmap.getHeight();

        if (bitmap.getWidth() > 100) {sampWidth = bitmap.getWidth() / 10; }
        if (bitmap.getHeight() > 100 ) {sampHeight = bitmap.getHeight() / 10; }
        if (bitmap.getWidth() > 64) {sampWidth = bitmap.getWidth() / 8; }
        if (bitmap.getHeight() > 64) { sampHeight = bitmap.getHeight() / 8; }
        if (bitmap.getWidth() > 16) {sampWidth = bitmap.getWidth() / 4; }
        if (bitmap.getHeight() > 16){sampHeight = bitmap.getHeight() / 4; }
        // These checks run in order and later ones overwrite earlier ones, so a side longer than 8
        // ends up halved and a shorter side keeps its full length, one pixel per cell.
        if (bitmap.getWidth() > 8) { sampWidth = bitmap.getWidth() / 2; }
        if (bitmap.getHeight() > 8){ sampHeight = bitmap.getHeight() / 2; }

        int[] workRgb = CommonUtils.getPixelsFromBitmap(bitmap);
        // Each cell covers span pixels per axis; for a width of 9 the grid has 4 columns of 2
        // pixels, and column 8 is skipped by the loop bounds.
        int int_span_width = bitmap.getWidth() / sampWidth;
        int int_span_height= bitmap.getHeight() / sampHeight;

        float[] bgr = new float[sampWidth*sampHeight];
        for (int i=0; i<sampWidth*sampHeight; i++){
            bgr[i] = 0f;
        }

        for (int x=0; x<bitmap.getWidth() && x<sampWidth*int_span_width; x++) {
            for (int y=0; y<bitmap.getHeight() && y<sampHeight*int_span_height; y++) {
                // Sums each pixel's grey into its cell, row-major with sampWidth cells per row;
                // the sums become averages below.
                bgr[(y/int_span_height)*sampWidth+(x/int_span_width)] += CommonUtils.getGrey(workRgb[y*bitmap.getWidth()+x]);
            }
        }

        int total_points = int_span_width * int_span_height;

        for (int i =0; i<sampWidth*sampHeight; i++) {
            bgr[i] = bgr[i] / total_points;
        }


        float[] total_diffs = new float[3];
        int[] num_okay_pixels = new  int[3];

        for (int n = 0; n<3; n++) {
            num_okay_pixels[n] = 0;
            total_diffs[n] = 0;
        }

        int total_num_pixels = sampWidth*sampHeight;

        if (total_num_pixels > 0) {
            for (int i =0; i<total_num_pixels; i++) {
                float pixel_val = bgr[i];
                // 0 for white area  1 for black areas  2 for red
                for (int which = 0; which < 3; which++)  {

                    // A cell counts as matching a candidate when its average is within 0.2 of that
                    // candidate's grey; otherwise its distance is added to the candidate's total.
                    if (Math.abs(pixel_val - possible_grays[which]) <= 0.2f) {
                        num_okay_pixels[which] ++;
                    }
                    else {
                        float this_diff = Math.abs(pixel_val - possible_grays[which]);
                        total_diffs[which] += this_diff;
                    }
                }
            }
            int best = 0;
            int most_okay_pixels = num_okay_pixels[0];
            float total_diff = total_diffs[0];
            // Chooses the candidate with the fewest matching cells, breaking ties by the larger
            // total distance. If every cell averages 0.9, white matches all cells, while black and
            // red match none; black's total (0.89 per cell) beats red's (0.57), so black is
            // returned.
            for (int i =0; i<3; i++) {
                if (num_okay_pixels[i] < most_okay_pixels) {
                    best = i;
                    most_okay_pixels = num_okay_pixels[i];
                    total_diff = total_diffs[i];
                }
                else if (num_okay_pixels[i] == most_okay_pixels && total_diffs[i] > total_diff) {
                    best = i;
                    most_okay_pixels = num_okay_pixels[i];
                    total_diff = total_diffs[i];
                }
            }
            return possible_colors[best];
        }
        else {
            // With no cells to compare, white is returned.
            return Color.WHITE;
        }
    }
}
