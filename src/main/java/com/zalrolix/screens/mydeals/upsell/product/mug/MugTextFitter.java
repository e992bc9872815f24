/*
 * Picks a font size for caption text in a mug slot and shortens the text until it fits the slot
 * width. run derives the size from the bounds height times the slot's line-height ratio, adjusts
 * it by the caption font's and the template font's scale table entries and by the slot scale, then
 * normalizes it against the height at size 10. The size then stays fixed while trailing
 * characters, or a two-char emoji, are removed until the measured width fits. The loop also stops
 * when the text empties or after 1000 passes. The caller must set style, bounds and text before
 * calling run; empty text or slotKey is only logged.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug;

import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.FontCache;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugCaption;
import com.zalrolix.screens.mydeals.upsell.product.mug.slot.MugCaptionSlot;

// Fits caption text into a mug slot by sizing the font and trimming trailing characters.
public class MugTextFitter {
    private final static String TAG = MugTextFitter.class.getSimpleName();
    /**
     * This caps the trimming loop, which stops after this many passes even if the text still
     * overflows.
     */
    private final int MAX_ITERATIONS = 1000;
    private final float BASE_FONT_SIZE = 1;
    private final float MIN_SCALE_FACTOR = 0.05f;
    /**
     * Used as the line-height ratio when the slot's lineHeight is within 0.01 of zero.
     */
    private final float DEFAULT_SIZE_RATIO = 0.73394495f;

    /**
     * run trims this field in place, and getFontWidth always measures its current value.
     */
    public String text;

    public MugCaptionSlot style;
    public MugCaption caption;
    public RectF bounds;
    public boolean fitEnabled;

    public String slotKey;

    public static class FitResult {
        public float fontSize;
        public String text;
        public float scale; // inverse of the font's scale factor
    }

    public FitResult run() {
        // These checks only log, and execution continues.
        if (TextUtils.isEmpty(text)){
            Logger.e(TAG, "run--->textContent = null!");
        }

        if (TextUtils.isEmpty(slotKey)){
            Logger.e(TAG, "run--->slotKey = null!");
        }

        FitResult fResult = new FitResult();
        fResult.text = text;

        float textSize = 0.0f;

        MugCaption caption = this.caption;
        MugCaptionSlot style = this.style;
        RectF boundsFull = this.bounds;
        // This widens the caller's RectF itself by 2px, so calling run again on the same bounds
        // widens it further.
        boundsFull.right += 2;


        float scaleRatio = style.lineHeight;
        if (Math.abs(scaleRatio - 0.0f) < 0.01f) {
            scaleRatio = DEFAULT_SIZE_RATIO;
        }

        // Example: a 50px tall slot with the default ratio gives a target height of about 36.7.
        textSize = boundsFull.height() * scaleRatio;
        float scale = 1.0f;

        // each font's size is adjusted by its base size relative to the template's font
        if (caption != null){

            MugCaption.Font fontName = caption.getFont();
            if (fontName != null){

                MugCaption.Font fontNameOfTemplate = MugCaption.StringToFont(style.fontName);

                // The font enum ordinal indexes the scale tables, so they need an entry for every
                // font.
                textSize *= MugCaption.fontScaleX[fontName.ordinal()];

                // The returned scale is the reciprocal of the caption font's horizontal factor.
                scale = 1.0f / MugCaption.fontScaleX[fontName.ordinal()];

                // The vertical factor is relative, so a caption using the template's own font gets
                // a ratio of 1.
                textSize *= MugCaption.fontScaleY[fontName.ordinal()] / MugCaption.fontScaleY[fontNameOfTemplate.ordinal()];

                textSize *= this.style.slotScale;

            }
        }else{
            Logger.e(TAG, "run--->captionInfo==null!");
        }

        // convert the target height into a font size using a size-10 reference
        textSize = textSize * 10 / getFontHeight(10, this.style);

        // The font size is never changed in the loop; only the text is shortened.
        float newFontSize = textSize;

        RectF textSize2 = new RectF(0.0f, 0.0f, getFontWidth(textSize, style), getFontHeight(textSize, style));

        float maxWidth = boundsFull.width() - 0;

        int iter = 0;
        boolean firstLoop = true;
        // The first pass measures the untrimmed text; later passes trim before measuring.
        do {
            if (!firstLoop){
                String lastTwo = null;
                if (text.length() > 0) {
                    try{
                        // With a single character, charAt(-1) throws; the exception is caught,
                        // lastTwo stays null, and one character is dropped.
                        lastTwo = String.valueOf(new char[]{text.charAt(text.length() - 2), text.charAt(text.length() - 1)});
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // drop a whole emoji (two chars) or a single char
                    if (!TextUtils.isEmpty(lastTwo) && CommonUtils.isEmojiString(lastTwo)){
                        text = text.substring(0, text.length() - 2);
                    }else{
                        text = text.substring(0, text.length() - 1);
                    }
                } else {
                    // Empty text ends the loop with whatever was last measured.
                    break;
                }
            }
            firstLoop = false;

            textSize2 = new RectF(0.0f, 0.0f, getFontWidth(newFontSize, style), getFontHeight(newFontSize, style));

            iter++;
            if (iter > MAX_ITERATIONS) {
                Logger.d(TAG, "break 2!");
                break;
            }
        } while (textSize2.width() > (maxWidth + 0.01f));

        // The result holds the trimmed text and the unchanged size computed before the loop.
        fResult.text = text;
        fResult.fontSize = newFontSize;
        fResult.scale = scale;

        Logger.d(TAG, "fontSize = " + fResult.fontSize + ", text = " + text);
        Logger.d(TAG, "textSize = " + textSize2);

        return fResult;
    }

    public float getFontHeight(float textSize, MugCaptionSlot style) {
        Paint paint = new Paint();

        paint.setTextSize(textSize);

        applyPaintDefaults(paint);

        if (style != null) {
            paint.setTypeface(FontCache.getInstance().loadTypeface(style.fontName));
        }else{
            Logger.e(TAG, "getFontHeight--->captionInfo==null!");
        }

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // The height is descent minus ascent at the given size, using the slot's typeface when a
        // style is set.
        return (fontMetrics.descent - fontMetrics.ascent);
    }

    public float getFontWidth(float textSize, MugCaptionSlot style) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(textSize);

        applyPaintDefaults(paint);

        if (style != null) {
            paint.setTypeface(FontCache.getInstance().loadTypeface(style.fontName));
        } else {
            Logger.e(TAG, "getFontWidth--->captionInfo==null!");
        }

        // This measures the current text field, trimmed, rather than a parameter, which is why
        // each trimming pass changes the width.
        String txt = text.trim();
        // The layout wraps at the bounds width, and summing line widths gives the total length
        // even when the text spans several lines.
        float totalWidth = measureTextWidth(txt, paint, (int) this.bounds.width());
        return totalWidth;
    }

    private void applyPaintDefaults(Paint p) {
        p.setAntiAlias(true);
        // Both width and height measurements share these settings, so they stay consistent with
        // each other.
        p.setStyle(Paint.Style.STROKE);
        if (p != null&& (null!= style)) {
            // Before Lollipop, the slot scale stretches the glyphs horizontally; from Lollipop on,
            // topSpacing sets the letter spacing instead, because setLetterSpacing requires API
            // 21.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                p.setTextScaleX(style.slotScale);
            }
            else {
                p.setLetterSpacing(style.topSpacing);
            }
        }
    }

    private float measureTextWidth(String str, TextPaint paint, int lineWidth){

        // Empty text or a negative width measures as 0, so the fitting loop exits.
        if (TextUtils.isEmpty(str) || lineWidth < 0){
            Logger.e(TAG, "doGetFontWidth--->str==null!");
            return 0;
        }

        float totalWidth = 0.0f;

        // The layout uses a spacing multiplier of 1, no extra spacing and no font padding, so line
        // widths reflect the glyphs alone.
        DynamicLayout layout = new DynamicLayout(str, paint, lineWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
        int linesCount = layout.getLineCount();

        for (int i = 0; i < linesCount; i ++){
            totalWidth += layout.getLineWidth(i);
        }

        return totalWidth;
    }
}
