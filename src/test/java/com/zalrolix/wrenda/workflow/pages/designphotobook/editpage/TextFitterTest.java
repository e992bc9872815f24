/*
 * Calls TextFitter.validateComments with a 20 px TextPaint inside a box of given width and height,
 * and reads the result: the part of the text kept, the line breaks, and whether lines were
 * dropped. It returns null when there is no content or no box.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Comment captions are cut where they leave their box: the kept text and the line breaks come
 * back, with a flag when lines were dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class TextFitterTest {

    /**
     * textSize and the paint's own size are kept equal, so the size used to measure matches the
     * size asked for.
     */
    private static TextFitter.TextLayoutParams box(float width, float height) {
        TextFitter.TextLayoutParams params = new TextFitter.TextLayoutParams();
        params.paint = new TextPaint();
        params.paint.setTextSize(20);
        params.textSize = 20;
        params.width = width;
        params.height = height;
        return params;
    }

    @Test
    public void textThatFitsIsKeptWhole() {
        TextFitter.MultiLineFontParam result = TextFitter.validateComments("Hello", box(400, 200));
        assertEquals("Hello", result.validString);
        assertFalse(result.exceedsMaxLineCount);
        assertTrue(result.lineBreaks.isEmpty());
    }

    @Test
    public void textPastTheBoxIsCut() {
        // Eight lines of 20 px need far more than the 50 px box, so some are dropped; the kept
        // text must be a prefix of the original.
        String content = "one\ntwo\nthree\nfour\nfive\nsix\nseven\neight";
        TextFitter.MultiLineFontParam result = TextFitter.validateComments(content, box(400, 50));
        assertTrue(result.exceedsMaxLineCount);
        assertTrue(content.startsWith(result.validString));
        assertTrue(result.validString.length() < content.length());
        assertFalse(result.lineBreaks.isEmpty());
    }

    @Test
    public void nothingToFit() {
        // An empty string and null params both return null instead of a result.
        assertNull(TextFitter.validateComments("", box(400, 50)));
        assertNull(TextFitter.validateComments("text", null));
    }
}
