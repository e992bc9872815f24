/*
 * Draws one line of caption text straight onto the canvas, plus an optional border rectangle
 * centered in the view. Setters store values in fields and call invalidate. onDraw then applies
 * the slot's spacing and runs layoutText to pick the ellipsized string and its anchor point. It
 * shifts that point by captionPadding, leftOffset and verticalOffset before drawing. onLayout must
 * run before drawing or contentSizeToFit, because both read contentWidth and contentHeight from
 * it. setText(String) keeps the string only in a field, so it does not change the TextView's own
 * text drawn by super.onDraw.
 */
package com.zalrolix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.CaptionSlot;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugCaption;
import com.zalrolix.screens.mydeals.upsell.product.mug.view.MugView;

/**
 *
 * <p>Draws a single line of text directly on the canvas, with its own alignment, ellipsizing and an optional border.</p>
 */
public class MyTextView extends AppCompatTextView {

	// Alignment flags for setTextAlign: one horizontal flag combined with one vertical flag.
	private static final int LEFT = 0x1;
	private static final int RIGHT = 0x10;
	private static final int VERTICAL_CENTER = 0x100;
	private static final int CENTER = 0x1000;
	private static final int TOP = 0x10000;
	private static final int BOTTOM = 0x100000;

	/**
	 * The full string from callers; displayText is the possibly ellipsized copy, rebuilt on every
	 * draw.
	 */
	private String text;
	private String displayText;
	private float textSize;
	private int textAlign;
	private int textColor;
	private Paint fillPaint;
	private Paint borderPaint;
	private TextUtils.TruncateAt ellipsize;
	/**
	 * Anchor from layoutText: textX is the text's horizontal center, because textPaint aligns to
	 * CENTER, and textY is its baseline.
	 */
	private float textX, textY;
	/**
	 * View size minus captionPadding on each side, updated in onLayout.
	 */
	private int contentWidth, contentHeight;
	private TextPaint textPaint;
	private Paint.FontMetrics fontMetrics;
	Rect localRect = new Rect();
	private Typeface typeface;
	/**
	 * Set by contentSizeToFit and subtracted from the baseline in onDraw, so a positive value
	 * lifts the text and a negative one lowers it.
	 */
	private float verticalOffset;
	private float leftOffset;
	private boolean borderValidate;
	private MugCaption.Font font;
	private CaptionSlot slot;
	private Context context;
	
	public MyTextView(Context context1) {
		super(context1);
		context = context1;
		initPaints();
	}

	public MyTextView(Context context1, AttributeSet attrs) {
		super(context1, attrs);
		context = context1;
		initPaints();
	}

	private void initPaints() {
		setIncludeFontPadding(false);
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textAlign = CENTER|VERTICAL_CENTER;
		textColor = Color.BLACK;
		
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(Color.RED);
		
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(0xffeb2223);
		borderPaint.setStrokeWidth(2);
		borderPaint.setStyle(Paint.Style.STROKE);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Example: a 200 px wide view with captionPadding 10 gives contentWidth 180.
		contentWidth = (int) (getWidth() - MugView.captionPadding*2);
		contentHeight = (int) (getHeight() - MugView.captionPadding*2);
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (!TextUtils.isEmpty(text)) {
			// Slot style is applied before layoutText so that measuring and ellipsizing use the
			// same spacing as drawing.
			applyTextStyle();
			layoutText();
			float x = textX + MugView.captionPadding + leftOffset;
			float y = textY - verticalOffset + MugView.captionPadding;
			canvas.drawText(displayText, x, y, textPaint);
		}

		if(borderValidate) {
			// The border is centered in the whole view, so these locals shadow the padded content
			// size fields.
			int contentHeight = this.getHeight();
			int contentWidth = this.getWidth();
			int borderRectWidth =0;
			int borderRectHeight =0;
			// With no text a placeholder box is drawn: an 80 px tall, 200 px wide view gives a
			// 50x40 box at left 75, top 20.
			if (TextUtils.isEmpty(text)) {
				borderRectWidth = contentWidth/4;
				borderRectHeight = contentHeight/2;
			} else {
				// displayText was set by layoutText earlier in this call, because this branch runs
				// only when text is non-empty.
				textPaint.getTextBounds(displayText, 0, displayText.length(), localRect);
				borderRectWidth = (int) (localRect.width() + MugView.captionPadding);
				borderRectHeight = (int) (localRect.height() + MugView.captionPadding);
			}
			int border_left = (contentWidth - borderRectWidth) / 2;
			int border_top = (contentHeight - borderRectHeight) / 2;
			localRect.left = border_left;
			localRect.top = border_top;
			localRect.right = localRect.left + borderRectWidth;
			localRect.bottom = localRect.top + borderRectHeight;
			canvas.drawRect(localRect, borderPaint);
		}
		super.onDraw(canvas);
	}

	public void setBorderColor(String colorString) {
		if (TextUtils.isEmpty(colorString)) {
			return;
		}
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse; null or
		// empty strings return early above.
		int color = Color.parseColor(colorString);
		borderPaint.setColor(color);
		invalidate();
	}

	private void layoutText() {
		textPaint.setTypeface(typeface);
		textPaint.setTextSize(textSize);
		textPaint.setColor(textColor);
		fontMetrics = textPaint.getFontMetrics();
		displayText = text;
		if(ellipsize != null) {
			// The usable width is reduced by leftOffset because onDraw shifts the text right by
			// that amount.
			int ellipsizeWidth = (int)(contentWidth-leftOffset);
			// The ellipsized form is kept apart from the stored text, so getText returns the full
			// string while drawing and border bounds use the shortened one.
			displayText = TextUtils.ellipsize(text, textPaint, ellipsizeWidth, ellipsize).toString();
		}

		float textWidth = textPaint.measureText(displayText);
		// Baseline that centers the ascent-to-descent box: contentHeight 100, ascent -30 and
		// descent 10 give 50 - 10 + 20 = 60.
		float startLineY = contentHeight / 2 - fontMetrics.descent + (fontMetrics.descent -fontMetrics.ascent) / 2;
		// Only the nine exact horizontal|vertical pairs are handled; any other value leaves textX
		// and textY as the last draw set them. With CENTER paint alignment, LEFT uses textWidth/2
		// so the left edge sits at 0.
		switch (textAlign) {
			case LEFT|TOP:
				textX = textWidth/2;
				textY = -fontMetrics.ascent;
				break;
			case CENTER|TOP:
				textX = contentWidth/2;
				textY = -fontMetrics.ascent;
				break;
			case RIGHT|TOP:
				textX = contentWidth - textWidth/2;
				textY = -fontMetrics.ascent;
				break;
			case LEFT|VERTICAL_CENTER:
				textX = textWidth/2;
				textY = startLineY;
				break;
			case CENTER|VERTICAL_CENTER:
				textX = contentWidth/2.0f;
				textY = startLineY;
				break;
			case RIGHT|VERTICAL_CENTER:
				textX = contentWidth - textWidth/2;
				textY = startLineY;
				break;
			case LEFT|BOTTOM:
				textX = textWidth/2;
				textY = contentHeight - fontMetrics.bottom;
				break;
			case CENTER|BOTTOM:
				textX = contentWidth/2;
				textY = contentHeight - fontMetrics.bottom;
				break;
			case RIGHT|BOTTOM:
				textX = contentWidth - textWidth/2;
				textY = contentHeight - fontMetrics.bottom;
				break;
		}
	}

	@Override
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
		invalidate();
	}
	
	@Override
	public void setTextSize(int unit, float size) {
		// textSize keeps the raw value whatever the unit, and layoutText passes it to the paint,
		// which reads it as pixels.
		textSize = size;
		super.setTextSize(unit, size);
		invalidate();
	}
	
	@Override
	public float getTextSize() {
		return textSize;
	}
	
	@Override
	public void setTextSize(float size) {
		textSize = size;
		invalidate();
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
	
	@Override
	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
		invalidate();
	}
	
	@Override
	public void setEllipsize(TextUtils.TruncateAt where) {
		ellipsize = where;
		invalidate();
	}

	public void setBorderValidate(boolean flag) {
		borderValidate = flag;
		invalidate();
	}

	public boolean isBorderValidate() {
		return borderValidate;
	}

	public MugCaption.Font getFont() {
		return font;
	}

	public void setFont(MugCaption.Font font) {
		this.font = font;
	}

	public CaptionSlot getSlot() {
		return slot;
	}

	public void setSlot(CaptionSlot slot) {
		this.slot = slot;
	}

	public void setTextOffset_Left(int left) {
		leftOffset = left;
	}

	/**
	 * Sets verticalOffset for onDraw. scale scales the text height for top-aligned captions, and
	 * hasItem lifts the text by one more pixel.
	 */
	public void contentSizeToFit(float scale, MugCaption.Font font, boolean hasItem) {
		// Configures the paint as layoutText does, so textHeight matches what onDraw draws.
		textPaint.setTypeface(typeface);
		textPaint.setTextSize(textSize);
		textPaint.setColor(textColor);
		applyTextStyle();
		fontMetrics = textPaint.getFontMetrics();
		float textHeight = fontMetrics.descent - fontMetrics.ascent;
		// Spare vertical space in the content box, clamped to zero when the text is taller.
		float resultHeight = contentHeight - textHeight;
		if(resultHeight < 0) {
			verticalOffset = 0;
		}
		if (resultHeight < 0) {
			resultHeight = 0;
		}
		if ((textAlign & TOP) > 0) {
			if(font == MugCaption.Font.Playfair || font == MugCaption.Font.PlayfairBold) {
				scale = scale * 1.08f;
			}
			// Example: scale 0.8 and textHeight 40 give 8. AlegreyaSans or Hind halve it to 4;
			// all-lowercase AlegreyaSans text gets scale 0.6 and (0.4*40)/2 = 8.
			verticalOffset = (1 - scale)*textHeight;
			// The reduced scale only affects the AlegreyaSans offset on the next line, which halves
			// the top offset for these fonts.
			if (!TextUtils.isEmpty(text) && text.toLowerCase().equals(text) && font == MugCaption.Font.AlegreyaSans) {
				scale = (float) (scale*0.75);
			}
			if (font == MugCaption.Font.AlegreyaSans || font == MugCaption.Font.Hind) {
				verticalOffset = ((1 - scale)*textHeight)/2;
			}
		} else {
			// A negative offset lowers the baseline by half the spare space: contentHeight 100 and
			// textHeight 40 give -30, so the text is drawn 30 px lower.
			verticalOffset = (-resultHeight)/2;
		}
		
		if (hasItem) {
			verticalOffset += 1;
		}
		// A nonzero slotRotate shifts the text by that fraction of its height, upward for positive
		// values.
		if (slot != null && Float.compare(slot.slotRotate, 0) != 0) {
			verticalOffset = verticalOffset - textHeight*slot.slotRotate;
		}
		invalidate();
	}

	private void applyTextStyle() {
		if(textPaint != null && slot != null) {
			// setLetterSpacing exists only from API 21, so older versions stretch glyphs with
			// slotScale instead.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				textPaint.setTextScaleX(slot.slotScale);
			}else {
				textPaint.setLetterSpacing(slot.topSpacing);
			}
		}
	}

	public void setTopOffset(float offset) {

	}


}
