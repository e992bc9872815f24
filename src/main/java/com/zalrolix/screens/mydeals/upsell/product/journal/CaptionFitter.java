/*
 * Shortens a caption's text from the end until it fits a slot's width, at a font size derived from
 * the slot's height. run first enlarges the shared bounds, then picks the size whose
 * ascent-to-descent height matches the target caption height. It then repeatedly measures and
 * trims the text through getFontWidth, which reads the text and bounds fields directly. The text
 * field is shortened in place and returned in the result with the size, while scale stays at
 * baseScale.
 */
package com.zalrolix.screens.mydeals.upsell.product.journal;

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
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.CaptionSlot;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalCaption;

public class CaptionFitter {
	private static final String TAG = CaptionFitter.class.getSimpleName();

	private final float baseScale = 1.0f;

	private final float scaleStep = 0.05f;

	private final int maxIterations = 1000;

	/**
	 * Fraction of the bounds height used for the caption when the slot's lineHeight is zero.
	 */
	private final float defaultScale = 0.73394495f;

    public String slotKey;
    public CaptionSlot captionInfo;
    public String text;
    public RectF bounds;
    public boolean fitEnabled;
    public JournalCaption caption;
    
    public static class CaptionFitResult {
    	public float fontSize;
    	public float scale;
    	/** The text that fits in the bounds. */
    	public String text;
    }
    
    /**
     * text, captionInfo and bounds must be set before calling. An empty text or slotKey only logs
     * an error and continues, while a null bounds or captionInfo throws.
     */
    public CaptionFitResult run() {
    	if (TextUtils.isEmpty(text)) {
    		Logger.e(TAG, "run--->textContent = null!");
		}
    	if (TextUtils.isEmpty(slotKey)) {
			Logger.e(TAG, "run--->slotKey = null!");
		}

    	CaptionFitResult result = new CaptionFitResult();
		result.text = text;
		// prepare to run
		CaptionSlot tmpBCInfo = captionInfo;
		// Modifies the caller's RectF in place, adding 2 to its width and 8 to its height.
		bounds.right = bounds.right + 2;
		bounds.bottom = bounds.bottom + 8;
		float h = tmpBCInfo.lineHeight;
		// A lineHeight within 0.01 of zero counts as unset.
		float captionHeight = bounds.height() * (Math.abs(h - 0) < 0.01f ? defaultScale : h);
		// Font height grows linearly with size, so scaling from size 10 gives the size whose
		// height equals captionHeight. For example, a captionHeight of 44 and a height of 11 at
		// size 10 give a size of 40.
		float ps = 10.0f * captionHeight / getFontHeight(10.0f, tmpBCInfo);
		float fontSize = ps;
		float scale = baseScale;
		RectF boundingRectX = new RectF(0, 0, 10.0f, captionHeight);
		boundingRectX.right = getFontWidth(fontSize, tmpBCInfo);
		boundingRectX.bottom = getFontHeight(fontSize, tmpBCInfo);
		float maxWidth = bounds.width() - 0;
		
		// run: drop characters from the end until the text fits the width
		boolean isFirst = true;
		int i = 0;
		// The first pass only measures the full text. Later passes remove one char, or two when
		// the last two form an emoji, until the width is within maxWidth + 0.01, the text is
		// empty, or more than maxIterations passes have run.
		while(isFirst || boundingRectX.right > maxWidth + 1.0f*0.01f){
			if (isFirst) {
				isFirst = false;
			}else {
				if (text.length()>0) {
					String emojiString = null;
					try {
						char[] tempCharArray = new char[2];
						// With one char left, charAt(-1) throws, so emojiString stays null and a
						// single char is dropped.
						tempCharArray[0] = text.charAt(text.length()-2);
						tempCharArray[1] = text.charAt(text.length()-1);
						emojiString = String.valueOf(tempCharArray);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// a trailing emoji takes two chars and is removed as a whole
			    	if(!TextUtils.isEmpty(emojiString)&&CommonUtils.isEmojiString(emojiString)){
			    		text = text.substring(0, text.length() - 2);
			    	}
			    	else{
			    		text = text.substring(0, text.length() - 1);
			    	}
				} else{
					break;
				}
			}
			
			boundingRectX = new RectF(0, 0, 10.0f, captionHeight);
			// Only right feeds the loop test, and fontSize stays fixed, so each pass changes the
			// width only through the shorter text.
			boundingRectX.right = getFontWidth(fontSize, tmpBCInfo);
			boundingRectX.bottom = getFontHeight(fontSize, tmpBCInfo);

			if(++i > maxIterations) {
				Logger.d(TAG, "break 2!");
				break;
			}
		}

		
		result.text = text;
		result.fontSize = fontSize;
		result.scale = scale;
		Logger.d(TAG, "fontSize = " + result.fontSize + ", text = " + text);
		Logger.d(TAG, "textSize = " + boundingRectX);
		return result;
    }
    
    // -- utils

    public float getFontHeight(float size, CaptionSlot tmpBCInfo) {
		// font
		Paint paint = new Paint();
		paint.setTextSize(size);
		applyPaintStyle(paint);
		if(null != tmpBCInfo){
			paint.setTypeface(FontCache.getInstance().loadTypeface(tmpBCInfo.fontUrl));
		}else{
			Logger.e(TAG, "getFontHeight--->captionInfo==null!");
		}
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Ascent is negative, so this is the full height from the top of the ascent to the bottom
		// of the descent.
		return fm.descent - fm.ascent;
	}
    
    public float getFontWidth(float size, CaptionSlot tmpBCInfo) {
		// font
		TextPaint paint = new TextPaint();
		paint.setTextSize(size);
		applyPaintStyle(paint);
		if(null != tmpBCInfo){
			paint.setTypeface(FontCache.getInstance().loadTypeface(tmpBCInfo.fontUrl));
		}else{
			Logger.e(TAG, "getFontWidth--->captionInfo==null!");
		}
		// Measures the trimmed text field, not a parameter, wrapped at the bounds width.
		return measureTextWidth(text.trim(), paint, (int)bounds.width());
	}
    
    /**
     * Before Lollipop the slot's slotScale sets the horizontal text scale. From Lollipop on, the
     * slot's topSpacing sets letter spacing, which needs API 21.
     */
    private void applyPaintStyle(Paint paint){
    	paint.setAntiAlias(true);
    	paint.setStyle(Paint.Style.STROKE);
    	if (null != paint && null != captionInfo) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				paint.setTextScaleX(captionInfo.slotScale);
			} else {
				paint.setLetterSpacing(captionInfo.topSpacing);
			}
		}
    }
    
	/**
	 * Lays the text out wrapped at availableWidth and sums every line's width, so the result
	 * approximates the single-line width even when the text wraps. Empty input returns 0, which
	 * ends run's loop.
	 */
	private  float measureTextWidth(String str, TextPaint paint, int availableWidth) {
		if(TextUtils.isEmpty(str)){
			Logger.e(TAG, "doGetFontWidth--->str==null!");
			return 0;
		}
		DynamicLayout dynamicLayout = new DynamicLayout(str, paint, availableWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		int lineCount = dynamicLayout.getLineCount();
		float width = 0.0f;
		for (int i = 0; i < lineCount; i++) {
			float lineWidth = dynamicLayout.getLineWidth(i);
			width += lineWidth;
		}
		return width;
	}

}
