/*
 * Runs TextFitter directly on a plain CaptionSlot, with native graphics so widths come from real
 * font metrics. The helper sets the public fields run reads: slot, text, area, a maxHeight of 20
 * and trimToFit. A maxLine of 1 takes the one-line path and 0 the multi-line path. The assertions
 * check widths measured with the same paint setup, not fixed pixel counts, so they hold for
 * whatever font is loaded.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.RectF;

import com.zalrolix.screens.mydeals.upsell.product.mask.template.CaptionSlot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The caption fitter of the mask and dynamic designers: a one-line slot sizes the font to the
 * slot height and then cuts the text (or, when not cutting, shrinks the font) to the slot width;
 * a multi-line slot keeps the lines that fit the slot height and reports the rest as overflow,
 * which the text screens show as "caption too long".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextFitterTest {

    private static final String LONG = "Happy birthday to the best mum in the world";

    /**
     * maxHeight 20 is the line height the multi-line test reasons with: 20 px lines.
     */
    private static TextFitter fitter(int maxLine, String text, float width, float height) {
        CaptionSlot slot = new CaptionSlot();
        slot.maxLine = maxLine;
        TextFitter fitter = new TextFitter();
        fitter.mask = slot;
        fitter.text = text;
        fitter.area = new RectF(0, 0, width, height);
        fitter.maxHeight = 20;
        fitter.trimToFit = true;
        return fitter;
    }

    /**
     * Measures with the fitter's own initPaint at the given size and no typeface argument, the
     * same way the fitter sizes its text.
     */
    private static float width(TextFitter fitter, String text, float fontSize) {
        return fitter.getFontWidth(fitter.initPaint(new Paint(), null, fontSize), text);
    }

    @Test
    public void oneLineCutsTheTextOrShrinksTheFontToTheWidth() {
        TextFitter fitter = fitter(1, LONG, 200, 40);
        TextFitter.FitResult cut = fitter.run();
        // wrapped reports that the text was cut.
        assertTrue(cut.wrapped);
        assertTrue(LONG.startsWith(cut.text));
        // The 0.01 slack absorbs float rounding. Checking the prefix one character longer proves
        // the kept text is the longest prefix that fits.
        assertTrue(width(fitter, cut.text, cut.fontSize) <= 200.01f);
        assertTrue(width(fitter, LONG.substring(0, cut.text.length() + 1), cut.fontSize) > 200.01f);
        // the font comes from the slot height only
        assertEquals(fitter(1, "Hi", 200, 40).run().fontSize, cut.fontSize, 0f);

        // a trailing emoji goes as a whole
        String emoji = "Hi \ud83d\ude00\ud83d\ude00\ud83d\ude00\ud83d\ude00\ud83d\ude00\ud83d\ude00\ud83d\ude00\ud83d\ude00";
        // Stepping the width from 60 to 160 in 5 px steps moves the cut point through the emoji
        // run. The kept text must never end on a lone high surrogate, which would be half an
        // emoji.
        for (int w = 60; w <= 160; w += 5) {
            String kept = fitter(1, emoji, w, 40).run().text;
            assertFalse(Character.isHighSurrogate(kept.charAt(kept.length() - 1)));
        }

        TextFitter shrink = fitter(1, LONG, 200, 40);
        // With cutting off, run keeps the whole text and lowers the font below the cut size until
        // the full width is at most 200.
        shrink.trimToFit = false;
        TextFitter.FitResult smaller = shrink.run();
        assertEquals(LONG, smaller.text);
        assertTrue(smaller.fontSize < cut.fontSize);
        assertTrue(width(shrink, LONG, smaller.fontSize) <= 200.01f);
    }

    @Test
    public void multiLineKeepsTheLinesThatFitAndFlagsTheRest() {
        // 20 px lines in a 45 px box: two lines fit
        TextFitter.FitResult result = fitter(0, LONG, 120, 45).run();
        assertEquals(2, result.lineCount);
        assertTrue(result.overflow);
        assertTrue(LONG.startsWith(result.text));
        assertTrue(result.text.length() < LONG.length());
        // lineEnds holds each line's end offset, and the second line ends exactly at the kept
        // text's length.
        assertEquals(result.text.length(), (int) result.lineEnds.get(1));

        // Two words fit in two 120 px lines, so nothing overflows and the text is unchanged.
        TextFitter.FitResult fits = fitter(0, "Happy birthday", 120, 45).run();
        assertFalse(fits.overflow);
        assertEquals("Happy birthday", fits.text);
    }
}
