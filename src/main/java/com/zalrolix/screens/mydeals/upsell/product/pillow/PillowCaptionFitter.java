/*
 * Picks a font size for a caption slot from the slot's bounds and fonts, then trims the caption
 * from its end until its measured width fits the slot width. Callers set the public fields before
 * calling run, which returns the trimmed text, the font size and a horizontal scale. Width is
 * measured by laying the text out with a DynamicLayout at the bounds width and summing every
 * line's width, so wrapped text counts at its full length. run rewrites textContent and widens
 * bounds by 2 on every call.
 */
package com.zalrolix.screens.mydeals.upsell.product.pillow;

import android.graphics.Paint;
import android.graphics.RectF;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.FontCache;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugCaption;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowCaption;
import com.zalrolix.screens.mydeals.upsell.product.pillow.template.CaptionSlot;

public class PillowCaptionFitter
{
    private static final String TAG = PillowCaptionFitter.class.getSimpleName();
    public String textContent;
    public RectF bounds;
    public String slotKey;
    public CaptionSlot captionInfo;
    public PillowCaption caption;
    public boolean fitEnabled;
    private final float baseScale = 1.0F;
    private final float padRatio = 0.05F;
    private final int maxIterations = 1000;
    private final float defaultFontScale = 0.73394495F;

    /**
     * text is whatever remains after trimming; scale is the reciprocal of the caption font's width
     * scale, or 1 when there is no caption or font.
     */
    public static class FitResult {
        public String text;
        public float fontSize;
        public float scale;
    }

    public PillowCaptionFitter() {}

    /**
     * An empty textContent or slotKey is only logged and does not stop the run; captionInfo and
     * bounds must be non-null, since both are dereferenced unconditionally.
     */
    public FitResult run() {
        if (TextUtils.isEmpty(this.textContent)) {
            Logger.error(TAG, "run--->textContent = null!");
        }

        if (TextUtils.isEmpty(this.slotKey)) {
            Logger.error(TAG, "run--->slotKey = null!");
        }

        FitResult result = new FitResult();
        result.text = this.textContent;

        PillowCaption inputCaption = this.caption;
        CaptionSlot slotCaption = this.captionInfo;
        this.bounds.right += 2.0F;

        float fontRatio = slotCaption.lineHeight;
        // A lineHeight within 0.01 of zero counts as unset and falls back to the default ratio;
        // with bounds 100 high that gives a target text height of about 73.4.
        if (Math.abs(fontRatio - 0.0F) < 0.01F) {
            fontRatio = 0.73394495F;
        }

        float textHeight = this.bounds.height() * fontRatio;
        float scale = 1.0F;

        // With a caption font, the target height is multiplied by the font's width ratio, by its
        // height scale relative to the slot font's, and by slotScale. Example: ratio 0.8, height
        // scales 1.2 against 1.0, slotScale 1 turn 73.4 into about 70.5, and scale becomes 1.25.
        if (inputCaption != null) {
            MugCaption.Font slotFont = inputCaption.getFont();
            if (slotFont != null) {
                float ratio = PillowCaption.fontWidthScales[slotFont.ordinal()];

                scale = 1.0F / ratio;

                MugCaption.Font inputFont = PillowCaption.StringToFont(slotCaption.fontName);

                float fontScale = PillowCaption.fontHeightScales[slotFont.ordinal()] / PillowCaption.fontHeightScales[inputFont.ordinal()];

                textHeight = textHeight * ratio * fontScale * this.captionInfo.slotScale;
            }
        } else {
            Logger.error(TAG, "run--->captionInfo==null!");
        }

        // Metric height grows in proportion to text size, so measuring at size 10 and scaling
        // gives the size whose ascent-to-descent height equals the target; if size 10 measures 12
        // high, a 70.5 target gives about 58.75.
        float fontSize = textHeight * 10.0F / getFontHeight(10.0F, slotCaption);

        RectF textBoxSize = new RectF(0.0F, 0.0F,
                getFontWidth(fontSize, slotCaption),
                getFontHeight(fontSize, slotCaption));

        // No padding is taken off, so the whole widened bounds width is available to the text.
        float maxTextWidth = this.bounds.width() -
                2.0F * 0.0F;

        // The first pass only measures; later passes drop the last character (or emoji pair) until the text fits.
        boolean firstPass = true;
        int loopCount = 0;
        // fontSize stays fixed inside the loop; only the text shrinks. The loop ends when the
        // width fits within a 0.01 tolerance, when the text is empty, or after 1000 passes.
        do {
            if (!firstPass) {
                if (this.textContent.length() <= 0)
                    break;
                String checkEmoji = null;
                try {
                    // With a single character left, charAt(length - 2) throws; the exception is
                    // caught and checkEmoji stays null, so that one character is removed.
                    checkEmoji = String.valueOf(new char[] { this.textContent.charAt(this.textContent.length() - 1 - 1), this.textContent.charAt(this.textContent.length() - 1) });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // If the last two chars form an emoji according to CommonUtils.isEmojiString, both
                // are dropped together, so no half of the pair is left behind.
                if ((!TextUtils.isEmpty(checkEmoji)) && (CommonUtils.isEmojiString(checkEmoji))) {
                    this.textContent = this.textContent.substring(0, this.textContent.length() - 1 - 1);
                } else {
                    this.textContent = this.textContent.substring(0, this.textContent.length() - 1);
                }
            } else {
                firstPass = false;
            }

            textBoxSize = new RectF(0.0F, 0.0F,
                    getFontWidth(fontSize, slotCaption),
                    getFontHeight(fontSize, slotCaption));

            if (++loopCount > 1000) {
                Logger.debug(TAG, "break 2!");
                break;
            }
        } while (textBoxSize.width() > maxTextWidth + 0.01F);

        result.text = this.textContent;
        result.fontSize = fontSize;
        result.scale = scale;

        Logger.debug(TAG, "fontSize = " + result.fontSize + ", text = " + this.textContent);
        Logger.debug(TAG, "textSize = " + textBoxSize);
        return result;
    }

    /**
     * Height is descent minus ascent, using the slot's typeface from FontCache when a slot is
     * given and the default typeface otherwise.
     */
    public float getFontHeight(float fontSize, CaptionSlot slot)
    {
        Paint mTextPaint = new Paint();
        mTextPaint.setTextSize(fontSize);
        applyPaintDefaults(mTextPaint);
        if (slot != null)
            mTextPaint.setTypeface(FontCache.getInstance().loadTypeface(
                    slot.fontUrl));
        else {
            Logger.error(TAG, "getFontHeight--->captionInfo==null!");
        }

        Paint.FontMetrics fm = mTextPaint.getFontMetrics();

        return fm.descent - fm.ascent;
    }

    /**
     * Measures the current textContent trimmed of outer whitespace, not a passed-in string,
     * wrapping at the bounds width truncated to an int.
     */
    public float getFontWidth(float fontSize, CaptionSlot slot)
    {
        TextPaint mTextPaint = new TextPaint();
        mTextPaint.setTextSize(fontSize);
        applyPaintDefaults(mTextPaint);
        if (slot != null)
            mTextPaint.setTypeface(FontCache.getInstance().loadTypeface(
                    slot.fontUrl));
        else {
            Logger.error(TAG, "getFontWidth--->captionInfo==null!");
        }

        float fontWidth = 0.0F;

        fontWidth = doGetFontWidth(this.textContent.trim(), mTextPaint, (int)this.bounds.width());

        return fontWidth;
    }

    /**
     * Both measuring methods share these settings, so height and width use the same stroke style
     * and captionInfo.topSpacing letter spacing.
     */
    private void applyPaintDefaults(Paint paint) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        if ((paint != null) && (this.captionInfo != null))
            paint.setLetterSpacing(this.captionInfo.topSpacing);
    }

    /**
     * Summing every wrapped line means text wider than width reports its total length rather than
     * being capped; empty input gives 0, which always fits.
     */
    private float doGetFontWidth(String str, TextPaint textPaint, int width)
    {
        if (TextUtils.isEmpty(str)) {
            Logger.error(TAG, "doGetFontWidth--->str==null!");
            return 0.0F;
        }

        float fontWidth = 0.0F;
        DynamicLayout textLayout = new DynamicLayout(str, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

        int lineCount = textLayout.getLineCount();

        for (int i = 0; i < lineCount; i++) {
            float lineWidth = textLayout.getLineWidth(i);
            fontWidth += lineWidth;
        }
        return fontWidth;
    }
}
