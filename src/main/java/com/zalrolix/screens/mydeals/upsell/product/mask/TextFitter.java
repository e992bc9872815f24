/*
 * Finds a font size at which a caption fits its slot area, either on one line or wrapped over
 * several. The caller fills the public fields and calls run, which chooses the single-line or
 * multi-line path from the mask. Both paths start from getMaxFontSize, which scales a reference
 * string to a target pixel height, and both measure with a Paint set up by initPaint. The answer
 * is a FitResult holding the chosen size, the text that fits (possibly shortened) and its measured
 * size.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.fonts.FontStyle;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.CaptionSlot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class TextFitter {
    public static class PaintParams {
        public float          spacing      = 0.0f;
        public float          textSize     = 0.0f;
        public float          maxWidth     = 0.0f;
        public float          maxHeight    = 0.0f;
        public float          lineHeight   = 0.0f;     // Desired line height for each line.
        public TextPaint      paint        = null;
    }

    private final int             maxIterations = 1000;
    /**
     * Fraction of the area height used as the single-line height when the mask's lineHeight2 is
     * zero.
     */
    public final float defaultLineRatio = 0.73394495f;

    public CaptionSlot                mask;
    public float 				  lineSpacing;					// Desired line spacing (pixeles)
    public float 				  letterSpacing;				// Desired letter spacing (em)
    public float					  maxHeight;					// Max height of text area (pixels)
    public RectF					  area;						// Bounding area of text slot (pixels)
    public boolean	 				  trimToFit;					// Force the text to be trimmed to fit in area
    public FontStyle                  style;
    public String                     text;

    public static class LineLayout {
        public int lineCount = 0;
        public ArrayList<Integer> lineEnds = new ArrayList<Integer>();
        public float width = 0.0f;
        public RectF bounds = null;
        public String text = "";
        public boolean    truncated = false;

        public LineLayout() {
            this.lineEnds.clear();
            this.lineCount = 0;
            this.width     = 0.0f;
            this.bounds    = null;
            this.text      = "";
        }
    }

    /**
     * Returns null when no mask is set. A null style leaves the paint with its default typeface.
     */
    public FitResult run() {
        if (this.mask == null)
            return null;

        Typeface typeface = null;
        if (this.style != null)
            typeface = this.style.getTypeface();

        if (this.mask.isMultiLine()) {
            return fitMultiLine(typeface);
        }
        else {
            return fitSingleLine(typeface);
        }
    }

    /**
     * The target height is lineHeight2 times the area height, with defaultLineRatio used when
     * lineHeight2 is within 0.01 of zero, so a 100 px tall area with the default gives about 73.4
     * px. The loop then trims trailing characters (trimToFit) or shrinks the size by 1% per pass.
     * It stops when the width is at most the area width plus 0.01, or after 1000 passes.
     */
    private FitResult fitSingleLine(Typeface typeface) {
        float height = this.mask.lineHeight2;
        if (Math.abs(height - 0.0f) < 0.01f) {
            height = defaultLineRatio;
        }

        height = height * area.height();    // Max height in pixels
        FitResult ret = new FitResult();
        ret.text = text;

        String refText = getRefText(this.style);
        float fontSize = getMaxFontSize(typeface, refText, height);

        final Paint paint = initPaint(new Paint(), typeface, fontSize);

        // Height is measured on the reference text, not the caption, so it is the same whichever
        // letters the caption contains.
        RectF bounds = new RectF(0, 0, getFontWidth(paint,text), getFontHeight(paint,refText));
        float area_width = area.width() - 0;
        int counter = 0;
        boolean first = true;

        do {
            if (!first) {
                // Not the first time around so reduce size slightly and try again.
                if (text.length() <= 0) {
                    // Empty text can't be trimmed any further, so the loop stops.
                    break;
                }
                if (trimToFit) {
                    String trailingText = null;
                    // For a one-character string, charAt(length - 2) throws. The catch leaves
                    // trailingText null, so a single character is removed.
                    try {
                        char[] trailingChars = new char[2];
                        trailingChars[0] = text.charAt(text.length() - 2);
                        trailingChars[1] = text.charAt(text.length() - 1);
                        trailingText = String.valueOf(trailingChars);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // take care of a trailing emoji made of two chars
                    if ((!TextUtils.isEmpty(trailingText)) && (CommonUtils.isEmojiString(trailingText))) {
                        // Drops both chars when the last two form an emoji, so a two-char emoji is
                        // never split in half.
                        text = text.substring(0, text.length() - 2);
                    } else {
                        text = text.substring(0, text.length() - 1);
                    }

                    ret.wrapped = true;
                }
                else {
                    fontSize *= 0.99f;
                }
            }
            first = false;

            paint.setTextSize(fontSize);
            bounds = new RectF(0, 0, getFontWidth(paint, text), getFontHeight(paint, refText));
        } while (++counter <= this.maxIterations && bounds.width() > (area_width + 0.01f));

        ret.text = text;
        ret.fontSize = fontSize;
        // Width and height are rounded up to whole pixels.
        ret.textWidth = (float)Math.ceil(bounds.width());
        ret.textHeight = (float)Math.ceil(bounds.height());
        return ret;
    }

    /**
     * Measures the text at 10 px and scales linearly. If the bounds are 8 px tall at 10 px and the
     * target is 40 px, the first guess is 10 / 8 × 40 = 50. Because measured heights are rounded
     * up, the size is then nudged in 1% steps toward the target, at most 16 steps in either
     * direction.
     */
    public float getMaxFontSize(Typeface typeface, String text, float height) {
        float defaultSize = 10;
        //
        Paint p = initPaint(new Paint(), typeface, defaultSize);

        float fontSize = (defaultSize / getFontHeight(p, text)) * height;
        p.setTextSize(fontSize);

        int lh = (int)Math.ceil(getFontHeight(p, text));
        int retry = 0;
        if (lh < height) {
            // Font is too small, increase in 1% incraments
            while (lh < height) {
                if (retry++ > 15) {
                    break;
                }
                fontSize = fontSize * 1.01f;
                p.setTextSize(fontSize);
                lh = (int)Math.ceil(getFontHeight(p, text));
            }
        } else if (lh > height) {
            // Font is too big, reduce in 1% incraments
            while (lh > height) {
                if (retry++ > 15) {
                    break;
                }
                fontSize = fontSize * 0.99f;
                p.setTextSize(fontSize);
                lh = (int)Math.ceil(getFontHeight(p,text));
            }
        }
        return fontSize;
    }

    /**
     * Uses the height of the drawn glyph bounds, so the result depends on which characters are
     * passed.
     */
    public float getFontHeight(Paint p, String textForBounds) {
        Rect r = new Rect();
        p.getTextBounds(textForBounds, 0, textForBounds.length(), r);
        return r.height();
    }

    /**
     * Text bounds cover only drawn pixels, so leading and trailing spaces add no width. To count
     * them, an "i" is added beside each edge space and the width of one "i" is subtracted per
     * added letter. For " ab " it measures "i ab i" and subtracts twice the width of "i".
     */
    public float getFontWidth(Paint p, String textForBounds) {
        Rect r = new Rect();

        if(!TextUtils.isEmpty(textForBounds) && (textForBounds.endsWith(" ") || textForBounds.startsWith(" "))){
            int append = 0;
            String temp = textForBounds;
            if(textForBounds.startsWith(" ")){
                append++;
                temp = "i" + temp;
            }
            if(textForBounds.endsWith(" ")){
                append++;
                temp = temp + "i";
            }
            p.getTextBounds(temp, 0, temp.length(), r);
            int result = r.width();
            p.getTextBounds("i", 0, "i".length(), r);
            append = result - r.width() * append;
            return append;

        }else {
            p.getTextBounds(textForBounds, 0, textForBounds.length(), r);
            return r.width();
        }
    }

    /**
     * Sets the size, the typeface if one is given, anti-aliasing, stroke style and letter spacing.
     * getMaxFontSize, fitSingleLine and fitMultiLine all build their paints here, so their
     * measurements agree.
     */
    public <T extends Paint> T initPaint(T paint, Typeface typeface,float fontSize) {
        paint.setTextSize(fontSize);
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        initCaptionLetterSpacing(paint);
        return paint;
    }

    /**
     * Starts at the size whose reference height equals maxHeight, lays the text out at that size,
     * and copies the line count, kept text, line ends, width and height into the result. A retry
     * shrinks the size by 1% and scales the line height by the same ratio to defaultSize.
     */
    private FitResult fitMultiLine(Typeface typeface) {
        float height = this.maxHeight;

        float defaultSize = getMaxFontSize(typeface, getRefText(this.style) , height);
        FitResult ret = new FitResult();

        float fontSize = defaultSize;
        int retry = 0;
        float lineHeight = height ;
        do {
            if (retry > 0) {
                fontSize = fontSize * 0.99f;
                if (fontSize < defaultSize) {
                    break;
                }

                lineHeight = height * (fontSize/defaultSize);
            }
            retry++;

            ret.fontSize = fontSize;
            ret.lineHeight = lineHeight;
            ret.lineSpace = this.lineSpacing;

            // Initialize the paint params for this attempt
            PaintParams p = new PaintParams();
            p.paint = initPaint(new TextPaint(), typeface, fontSize*1.0f);
            p.textSize = fontSize * 1.0f;
            p.spacing = ret.lineSpace * 1.0f;
            p.maxWidth = this.area.width() * 1.0f;
            p.maxHeight = this.area.height() * 1.0f;
            p.lineHeight = lineHeight * 1.0f;

            // Layout the text using the current font and see if it will fit . . .
            LineLayout l = layoutText(this.text, p);
            // A null layout (empty text) leaves the result's text null and its counts at zero.
            if (l!= null) {
                ret.lineCount = l.lineCount;
                ret.text = l.text;
                ret.lineEnds = l.lineEnds;
                // wrapped is set whenever more than one line was kept.
                ret.wrapped = (ret.lineCount > 1);
                ret.overflow = l.truncated;
                ret.textWidth = l.width;
                ret.textWidth = ret.textWidth / 1.0f;
                ret.textHeight = l.bounds.height() / 1.0f;

                // If all the text fits, or if we are below the minimum size
                // there is a chance we succeeded, otherwise we failed
            }
        } while ((!TextUtils.equals(ret.text, this.text) || ret.overflow) && fontSize > defaultSize);

        // Logs 0 for the lengths when either text is null, so the debug line can't throw.
        if((null==this.text) || (null==ret.text) ) {
            Logger.debug("test font","font size = " + ret.fontSize+" original content size = " + 0 + " valid content size = " + 0+" param = " +ret);
        }else {
            Logger.debug("test font","font size = " + ret.fontSize + " original content size = " + this.text.length()+" valid content size = " + ret.text.length()+" text total Width = " +ret.textWidth +" param = " +ret);
        }
        return ret;
    }

	/**
	 * Wraps the text to maxWidth with DynamicLayout, then keeps lines while the stacked height (i
	 * + 1) × lineHeight + i × spacing stays within maxHeight. With lineHeight 20, spacing 5 and
	 * maxHeight 70, the heights are 20, 45, 70 and 95, so three lines are kept and truncated is
	 * set at the fourth. Returns null for empty text or null params.
	 */
	private LineLayout layoutText(String text, PaintParams p) {
		if (TextUtils.isEmpty(text) || p == null)
			return null;

		float len_minus_n = p.paint.measureText("\n");
		
		LineLayout ret = new LineLayout();
		
		int lineCount = 0;
		float width = 0;
		DynamicLayout lines = new DynamicLayout(text, p.paint, (int)p.maxWidth, Layout.Alignment.ALIGN_NORMAL, 1, p.spacing, false);
		int line_count = lines.getLineCount();
		float cumulativeH = 0;
		boolean bSplitByLines = false;
		for (int i = 0; i < line_count; i++) {
			float height = (i + 1) * p.lineHeight + i * p.spacing;
			if (height > p.maxHeight) {
				// The remaining lines do not fit in the area
				ret.truncated = true;
				break;
			}
			lineCount = i + 1;
			float w = lines.getLineWidth(i);
			int start = lines.getLineStart(i);
			int end = lines.getLineEnd(i);

			// The layout's width for a line ending in a newline includes the newline, so its width
			// is subtracted to get the visible width.
			if (text.substring(start, end).endsWith("\n")) {
				w -= len_minus_n;
			}
			if (w > width) width = w;
			
			// Kept lines are appended in order, so the result is a prefix of the input;
			// fitMultiLine compares it with the input to detect cut text.
			ret.text +=  text.substring(start, end);
			// End offsets are recorded for every kept line except the layout's last line; each
			// marks where the next line starts.
			if (i < (line_count - 1)) {
				// Supporting wysiwyg, \n should not be ignored, so if the
				// text displayed on screen, the user can see the \n characters
				// and count them as a new line, otherwise, it is a little confusing
				// when count \n as a new line
				bSplitByLines = true;
				
				if (bSplitByLines) {
					ret.lineEnds.add(end);
				}
			}
			// Ends as the height of the last kept line, which becomes the bounds height.
			cumulativeH = height;
		}
		
		width = width / 1;
		ret.lineCount = lineCount;
		ret.width = width;
		ret.bounds = new RectF(0, 0, width, cumulativeH);
		return ret;
	}

    /**
     * A positive field value wins. Otherwise the style's spacing is used, or zero when there is no
     * style. Values are in em.
     */
    public void initCaptionLetterSpacing(Paint p) {
        if (this.letterSpacing > 0) {
            p.setLetterSpacing(this.letterSpacing);
        } else {
            if (this.style != null) {
                p.setLetterSpacing(this.style.getLetterSpacing());
            } else {
                p.setLetterSpacing(0.0f);
            }
        }
    }


    /**
     * Outcome of a fit: the chosen size and line metrics, the text that fits, its pixel size, and
     * the line-break offsets for multi-line text.
     */
    public static class FitResult {
        public float fontSize;
        public float lineHeight;
        public float lineSpace;
        public boolean overflow;
        public String text;
        public float textWidth;
        public float textHeight;
        public ArrayList<Integer> lineEnds;

        public boolean wrapped = false;         // Set to true if text had to be wrapped
        public int lineCount = 0;              // Number of lines in text if wrapped.

        public FitResult() {
            this.overflow = false;
        }

        @Override
        public String toString() {
            String ret = String.format(Locale.US, "fontSize = %.2f lineHeight = %.2f lineSpace = %.2f", fontSize, lineHeight, lineSpace);
            return ret;
        }
    }


    /**
     * Reference string for sizing fonts: upper- and lower-case letters, digits and one further
     * character. When a style is given, it is filtered through the style's code-point ranges.
     */
    public static String getRefText(FontStyle style) {
        if (style != null) {
            return TextFitter.filterBaseOnCodePoint("",
                    "", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789" +
                            (char) 0x4f60, style.getCodePointRange());
        } else
            return "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789" +
                    (char) 0x4f60;
    }

    /**
     * Keeps each code point of originString that is an emoji or falls inside any inclusive
     * start/end range, and wraps what is kept in start and end. A lone emoji (ignoring the
     * characters the regex strips) or an empty range list returns the string unfiltered. With one
     * range 48 to 57, "a1b2" keeps "12". On an exception, the characters kept so far are returned.
     */
    public static String filterBaseOnCodePoint(String start, String end, String originString, ArrayList<HashMap<String, Integer>> codePointRangeList) {
        String toChinese = "";
        try {
            if (TextUtils.isEmpty(originString)) {
                return start + end;
            }

            String bareString = originString.replaceAll("[\\ufe00-\\ufe0f\\u200d]", "");
            if (CommonUtils.isEmojiString(originString) && bareString.codePointCount(0, bareString.length()) == 1) {
                return start + originString + end;
            }

            if (codePointRangeList == null || codePointRangeList.size() == 0) {
                return start + originString + end;
            }

            int length = originString.codePointCount(0, originString.length());
            for (int i = 0; i < length; i++) {
                int originIndex = originString.offsetByCodePoints(0, i);
                int codePoint = originString.codePointAt(originIndex);
                String codePointString = new String(Character.toChars(codePoint));

                if (!CommonUtils.isEmojiString(codePointString)) {
                    boolean find = false;
                    Iterator<HashMap<String, Integer>> iterator = codePointRangeList.iterator();
                    while (iterator.hasNext()) {
                        HashMap<String, Integer> range = iterator.next();
                        int startCode = range.get("start");
                        int endCode = range.get("end");

                        if (codePoint <= endCode && codePoint >= startCode) {
                            find = true;
                            break;
                        }
                    }
                    if (find) {
                        toChinese = toChinese + codePointString;
                    }
                } else {
                    toChinese = toChinese + codePointString;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return start + toChinese + end;
    }
}
