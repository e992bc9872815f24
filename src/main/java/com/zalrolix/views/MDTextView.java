/*
 * Paints its own text with a private TextPaint from fields set through its setters, instead of
 * using the superclass text layout. Each onDraw copies font, size, colour and letter spacing to
 * the paint. prepareText then ellipsizes single-line text and computes the baseline and x from the
 * alignment flags. The view draws either the whole string or one line per entry in lineBreaks,
 * stacked by lineHeight and the spacing factors. The font, size, alignment, colour and text
 * setters invalidate; line height, slot height, font line space, line breaks and padding take
 * effect on the next draw.
 */
package com.zalrolix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDMultiBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.fonts.FontStyle;
import com.zalrolix.screens.mydeals.upsell.product.mask.TextFitter;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.CaptionSlot;

import java.util.ArrayList;

public class MDTextView extends AppCompatTextView {
    private CaptionSlot slot;
    private FontStyle wdFont;
    private TextPaint textPaint;
    private float drawX, drawY;
    protected String referenceText;
    private float textSize;
    private String text;
    /**
     * Bit flags: 0x1 left, 0x1000 horizontal center, 0x10 right, 0x10000 top, 0x100 vertical
     * center, 0x100000 bottom.
     */
    private int textAlign;
    private int textColor;
    private TextUtils.TruncateAt ellipsize;
    private int availableHeight, availableWidth;
    private boolean multiLine;
    private float fontLineSpace;
    private float lineHeight, slotHeight;
    private float letterSpacing;
    /** width of the representation for newline character */
    private float newlineWidth = 0;
    private float textSlotPadding;

    public MDTextView(Context context) {
        super(context);
        letterSpacing = 0;
        multiLine = false;
        textSlotPadding = MDMultiBaseCaption.defaultPadding;
        initPaint();
    }

    public MDTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        letterSpacing = 0;
        multiLine = false;
        textSlotPadding = MDMultiBaseCaption.defaultPadding;
        initPaint();
    }

    public MDTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        letterSpacing = 0;
        multiLine = false;
        initPaint();
        textSlotPadding = MDMultiBaseCaption.defaultPadding;
    }

    // Initialises the TextPaint object
    private void initPaint() {
        setIncludeFontPadding(false);
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        // With centre alignment every x from measureTextX is the middle of the string, not its
        // left edge.
        textPaint.setTextAlign(Paint.Align.CENTER);
        // centered horizontally (0x1000) and vertically (0x100)
        textAlign = 0x1100;
        textColor = Color.BLACK;

    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Content size without padding; availableWidth is the width limit for ellipsizing.
        availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        invalidate();
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        applyPaint();
        // Measured on each frame so measureTextX can shift lines that end in a newline.
        newlineWidth = textPaint.measureText("\n");
        // prepareText may swap in an ellipsized copy, so the original is kept and restored after
        // drawing, and the next draw starts from the full string.
        String fullText = text;
        prepareText();
        if (text != null) {
            if (lineBreaks != null && !lineBreaks.isEmpty()) {
                int lineStart = 0, lineEnd;
                for (int i = 0; i < lineBreaks.size(); i++) {
                    lineEnd = lineBreaks.get(i);
                    if (lineEnd > text.length()) lineEnd = text.length();
                    String l = text.substring(lineStart, lineEnd);

                    // Each line is aligned on its own using its own width.
                    drawX = measureTextX(l);
                    drawLine(canvas, l, i);

                    // this is for the rest handling
                    if (i == lineBreaks.size() - 1 && lineEnd < text.length()) {
                        l = text.substring(lineEnd);
                        drawX = measureTextX(l);
                        drawLine(canvas, l, i + 1);
                    }

                    lineStart = lineEnd;
                }
            } else canvas.drawText(text, drawX, drawY, textPaint);
        }
        text = fullText;
        super.onDraw(canvas);
    }

    /**
     * y = drawY + pos * lineHeight * (1 + fontLineSpace + slot line spacing); e.g. drawY 36,
     * lineHeight 40, spacings 0.2 and 0.1, pos 2 give 36 + 104 = 140.
     */
    private void drawLine(Canvas canvas, String line, int pos) {
        float y = drawY + (lineHeight * (float)pos) +
                ((fontLineSpace + (slot != null ? slot.lineSpacing : 0)) * lineHeight * (float)pos);

        canvas.drawText(line, drawX, y, textPaint);
    }

    private void applyPaint() {
        // Must run before any measuring, so widths use the current font, size and letter spacing.
        if (textPaint == null) return;

        if (wdFont != null) textPaint.setTypeface(wdFont.getTypeface());
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setLetterSpacing(letterSpacing);
    }

    private void prepareText() {
        // Ellipsize if required
        if (ellipsize != null && text != null && (lineBreaks == null || lineBreaks.isEmpty())) {
            // Ellipsizing replaces the text for this draw only; onDraw restores the full text
            // afterwards.
            text = TextUtils.ellipsize(
                    text, textPaint, availableWidth, ellipsize).toString();
        }
        if (text == null) return;

        float cellHeight = lineHeight;
        // With a slot, the cell grows by twice slotHeight times the slot's topSpacing2.
        if (slot != null) cellHeight += 2 * slotHeight * slot.topSpacing2;

        Rect r = new Rect();
        if (referenceText == null) referenceText = TextFitter.getRefText(wdFont);
        // The reference text, cached per font, gives a glyph box that does not depend on the
        // actual text, so the baseline does not shift with its letters.
        textPaint.getTextBounds(referenceText, 0, referenceText.length(), r);
        float top = Math.abs(r.top);
        float bottom = Math.abs(r.bottom);
        // Baseline that centres the reference box in the cell; e.g. cell 50, r.top -30 and
        // r.bottom 8 give box height 38 and baseline 30 + 6 = 36.
        float yAlignCenter = top + (cellHeight- (float)r.height())/ 2f;
        drawY = yAlignCenter;

        int align = textAlign;
        // Top is checked before centre and bottom; with no vertical flag the centred baseline
        // stays.
        if ((align & 0x10000) > 0) {
            // top
            drawY = top + getPaddingTop();
        } else if ((align & 0x100) > 0) {
            // vertical center
            drawY = yAlignCenter;
        } else if ((align & 0x100000) > 0) {
            // bottom
            drawY = cellHeight - bottom - getPaddingBottom();
        }

        drawX = measureTextX(text);
    }

    /**
     * Calculates the initial X position of the given string depending
     * on the {@link #textAlign}
     *
     * @param text text to be aligned
     * @return X position to draw
     */
    private float measureTextX(String text) {
        float w = textPaint.measureText(text);
        float posX = getMeasuredWidth()/2f;
        int align = textAlign;
        // Left is checked first, then centre, then right; with none set the middle of the measured
        // width is used. E.g. width 200, text 80, no padding and slot padding 10 give 50 for left,
        // 100 for centre and 150 for right.
        if ((align & 0x1) > 0) {
            // left
            posX = w/ 2f + getPaddingLeft() + textSlotPadding;
        } else if ((align & 0x1000) > 0) {
            // horizontal center
            if (text.endsWith("\n")) posX += newlineWidth / 2f;
        } else if ((align & 0x10) > 0) {
            // right
            posX = getMeasuredWidth() - w/ 2f - getPaddingRight() - textSlotPadding;
            if (text.endsWith("\n")) posX += newlineWidth;
        }

        return posX;
    }

    /**
     *
     * @param spacing letter spacing to be assigned for the text
     */
    public void setMyLetterSpacing(float spacing) {
        letterSpacing = spacing;
        invalidate();
    }

    public float getMyLetterSpacing() {
        return letterSpacing;
    }

    public CaptionSlot getSlot() {
        return slot;
    }

    public void setSlot(CaptionSlot slot) {
        this.slot = slot;
        multiLine = slot.isMultiLine();
    }

    /*
     * --------------------------------------------------------------
     * Setters and getters for text paint property
     * --------------------------------------------------------------
     */

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getText() {
        // Returns this view's own field, not the superclass text.
        return text;
    }

    @Override
    public void setTextSize(int unit, float size) {
        // The unit is ignored; the size is stored and used by the paint as pixels.
        this.textSize = size;
        invalidate();
    }

    @Override
    public void setTextSize(float size) {
        this.textSize = size;
        invalidate();
    }

    @Override
    public float getTextSize() {
        return textSize;
    }

    public void setTextAlign(int align) {
        textAlign = align;
        invalidate();
    }

    @Override
    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public int getTextColor() {
        return textColor;
    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt ellipsize) {
        this.ellipsize = ellipsize;
        invalidate();
    }

    public void setMultiLine(boolean multiLine) {
        this.multiLine = multiLine;
    }

    public boolean isMultiLine() {
        return multiLine;
    }

    public void setLineHeight(float height) {
        this.lineHeight = height;
    }

    public void setSlotHeight(float slotHeight) {
        this.slotHeight = slotHeight;
    }

    public void setFontLineSpace(float space) {
        this.fontLineSpace = space;
    }

    public float getFontLineSpace() {
        return fontLineSpace;
    }

    /**
     * A null or empty list draws the text as a single line at drawY.
     */
    protected ArrayList<Integer> lineBreaks = new ArrayList<>();
    public void setLineBreaks(ArrayList<Integer> lineBreaks) {
        this.lineBreaks = lineBreaks;
    }

    public FontStyle getWdFont() {
        return wdFont;
    }

    public void setWdFont(FontStyle wdFont) {
        this.wdFont = wdFont;
        // Cleared so that prepareText fetches the reference text for the new font.
        referenceText = null;
        invalidate();
    }

    public void setTextSlotPadding(float textSlotPadding) {
        this.textSlotPadding = textSlotPadding;
    }
}
