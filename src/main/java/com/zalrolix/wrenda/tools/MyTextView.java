/*
 * Text view that draws a single line itself with its own TextPaint rather than through TextView
 * layout. The setters keep size, colour, typeface, ellipsis and a bitflag alignment in fields.
 * onLayout derives a content box inset by captionOffset on each side, and computeTextPosition
 * turns the alignment into a centre x and a baseline y inside that box. onDraw shifts that point
 * by captionOffset, textOffsetLeft and the vertical contentOffset. contentSizeToFit computes
 * contentOffset from contentHeight, so it only gives sensible results after a layout pass.
 */
package com.zalrolix.wrenda.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.mode.FontInfo;
import com.zalrolix.wrenda.mode.PhotoSlotBase;

public class MyTextView extends AppCompatTextView {
	private Context context;
	private TextPaint paint;
	private String text;
	private String drawText;
	private float textSize;
	// alignment flags: left 0x1, right 0x10, center vertical 0x100,
	// center horizontal 0x1000, top 0x10000, bottom 0x100000
	private int textAlign;
	private int textColor;
	private TextUtils.TruncateAt ellipsize;
	private Typeface typeface;
	/**
	 * Vertical shift subtracted from the baseline in onDraw; a positive value moves the text up.
	 * Only contentSizeToFit sets it.
	 */
	private float contentOffset;
	private Paint highlightPaint;
	/**
	 * Inset on every side of the view; the text box is the view size minus twice this value.
	 */
	private float captionOffset;
	/**
	 * Letter spacing handed to Paint.setLetterSpacing on every draw.
	 */
	private float tracking = 0;
	private PhotoSlotBase captionSlot;

	private Paint.FontMetrics fontMetrics;

	/**
	 * Results of computeTextPosition. textX is the horizontal centre of the text, because the
	 * paint aligns CENTER.
	 */
	private float textX, textBaselineY;

	private float textOffsetLeft;

	/**
	 * Size of the content box; it is refreshed only in onLayout.
	 */
	private int contentWidth, contentHeight;

	public MyTextView(Context context) {
		super(context);
		this.context = context;

		initPaints();
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		initPaints();
	}

	private void initPaints() {
		// Font padding is off and the paint centres text on x, which every alignment case in
		// computeTextPosition relies on.
		setIncludeFontPadding(false);
		paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		// The default is centre horizontal plus centre vertical, in black.
		textAlign = 0x1100;
		textColor = Color.BLACK;

		highlightPaint = new Paint();
		highlightPaint.setAntiAlias(true);
		highlightPaint.setColor(Color.RED);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Example: a 300 px wide view with captionOffset 10 gives contentWidth 280.
		// setCaptionOffset doesn't request layout, so the box changes only on the next layout.
		contentWidth = (int) (getWidth() - captionOffset * 2);
		contentHeight = (int) (getHeight() - captionOffset * 2);
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Paint state is reapplied on every draw, so setter changes made since the last frame are
		// picked up.
		applyLetterSpacing();

		computeTextPosition();
		Logger.debug("test font", "textBaselineY = " + textBaselineY + " CAPTION_OFFSET = " + captionOffset + " contentOffset = " + contentOffset);
		// The custom text is drawn first and super.onDraw paints afterwards, so whatever the
		// TextView itself draws lands on top.
		canvas.drawText(drawText, textX + captionOffset + textOffsetLeft, textBaselineY - contentOffset + captionOffset, paint);
		super.onDraw(canvas);
	}

	public void setTopOffset(float offset) {
	}

	public void setCaptionOffset(float captionOffset) {
		this.captionOffset = captionOffset;
	}

	private void applyLetterSpacing() {
		if (paint != null) {
			paint.setLetterSpacing(tracking);
		}
	}

	private void computeTextPosition() {
		paint.setTypeface(typeface);
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		fontMetrics = paint.getFontMetrics();
		drawText = text;
		if (ellipsize != null) {
			// The ellipsis width is the content width less textOffsetLeft, because the text is
			// shifted right by that amount when drawn.
			int ellipsizewidth = (int) (contentWidth - textOffsetLeft);
			drawText = TextUtils.ellipsize(text, paint, ellipsizewidth, ellipsize).toString();
		}
		float textWidth = paint.measureText(drawText);
		float textHeight = fontMetrics.bottom - fontMetrics.top;
		// Vertical centring: with top -40, bottom 10 and contentHeight 100, textHeight is 50 and
		// the baseline lands at 40 + 25 = 65, so the glyph box spans 25 to 75.
		float Y = -fontMetrics.top + (contentHeight - textHeight) / 2;

		// Example with contentWidth 200 and textWidth 80. Centre gives x 100. Left gives 40, so
		// the text spans 0 to 80. Right gives 160, so it spans 120 to 200. Top puts the ascent at
		// 0, and bottom puts the font's bottom on contentHeight. A flag combination not listed
		// leaves the previous position unchanged.
		switch (textAlign) {
			case 0x1100: // center horizontal | center vertical
				// like setTextAlign(Paint.Align.CENTER)
				textX = contentWidth / 2.0F;
				textBaselineY = Y;
				break;
			case 0x101: // left | center vertical
				// like setTextAlign(Paint.Align.LEFT)
				textX = textWidth / 2;
				textBaselineY = Y;
				break;
			case 0x110: // right | center vertical
				// like setTextAlign(Paint.Align.RIGHT)
				textX = contentWidth - textWidth / 2;
				textBaselineY = Y;
				break;
			case 0x10001: // left | top
				textX = textWidth / 2;
				textBaselineY = -fontMetrics.ascent;
				break;
			case 0x11000: // center horizontal | top
				textX = contentWidth / 2;
				textBaselineY = -fontMetrics.ascent;
				break;
			case 0x10010: // right | top
				textX = contentWidth - textWidth / 2;
				textBaselineY = -fontMetrics.ascent;
				// like setTextAlign(Paint.Align.RIGHT)
				break;
			case 0x100001: // left | bottom
				textX = textWidth / 2;
				textBaselineY = contentHeight - fontMetrics.bottom;
				break;
			case 0x101000: // center horizontal | bottom
				textX = contentWidth / 2;
				textBaselineY = contentHeight - fontMetrics.bottom;
				break;
			case 0x100010: // right | bottom
				textX = contentWidth - textWidth / 2;
				textBaselineY = contentHeight - fontMetrics.bottom;
				break;
		}
	}

	/**
	 * This is an overload, not an override of TextView.setText, so the superclass text is left as
	 * it is and only this field goes through the custom drawing.
	 */
	public void setText(String newText) {
		text = newText;
		invalidate();
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public void setTextSize(int unit, float px) {
		// The value is kept as given and used as the paint size in pixels, whatever the unit; the
		// superclass also receives it.
		textSize = px;
		super.setTextSize(unit, px);
		invalidate();
	}

	@Override
	public void setTextSize(float px) {
		// Unlike the two-argument form, this one doesn't update the superclass size.
		textSize = px;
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

	@Override
	public void setTypeface(Typeface tf) {
		typeface = tf;
		invalidate();
	}

	@Override
	public void setEllipsize(TextUtils.TruncateAt where) {
		ellipsize = where;
		invalidate();
	}

	public void setTextOffset_Left(int offset) {
		// Neither this nor setTracking invalidates, so the new value shows on the next draw.
		textOffsetLeft = offset;
	}

	public void setTracking(float value) {
		tracking = value;
	}

	/*
	 * Compute the offset for the vertical alignment
	 */
	public void contentSizeToFit(float widthscaletocontent, FontInfo fontInfo, boolean isPlacePlaceholder) {
		// Loads the same paint state as computeTextPosition, so the metrics match what onDraw will
		// use.
		paint.setTypeface(typeface);
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		applyLetterSpacing();
		fontMetrics = paint.getFontMetrics();
		// The height here is descent minus ascent, tighter than the top-to-bottom height used for
		// centring.
		float textHeight = fontMetrics.descent - fontMetrics.ascent;
		float contentHeight = this.contentHeight - textHeight;
		if (contentHeight < 0)
			contentOffset = 0;
		contentHeight = (contentHeight < 0) ? 0 : contentHeight;
		// For top alignment the offset is (1 - scale) * textHeight; for example, scale 0.9 and
		// textHeight 50 give 5 px upward. fontInfo must be non-null on this path.
		if ((textAlign & 0x10000) > 0) {
			if (fontInfo.getFont_export_name().equalsIgnoreCase("Playfair") ||
					fontInfo.getFont_export_name().equalsIgnoreCase("Playfair Bold")) {
				// The Playfair fonts scale up by 1.08 first.
				widthscaletocontent = widthscaletocontent * (float) 1.08;
			}

            float offset = (1 - widthscaletocontent) * textHeight;
			float heightScale = widthscaletocontent;
			// All-lowercase text in Alegreya Sans uses three quarters of the scale. For Alegreya
			// Sans and Hind the offset is then half the unused height: lowercase at scale 0.9
			// gives 50 * (1 - 0.675) / 2 = 8.125.
			if (!TextUtils.isEmpty(text)) {
				if (text.toLowerCase().equals(text)) {
					if(fontInfo.getFont_export_name().equalsIgnoreCase("Alegreya Sans")){
						heightScale = (float) (widthscaletocontent * 0.75);
					}
				}
			}
			if (fontInfo.getFont_export_name().equalsIgnoreCase("Alegreya Sans") || fontInfo.getFont_export_name().equalsIgnoreCase("Hind")) {
				contentOffset = textHeight * (1 - heightScale) / 2;
			} else {
				contentOffset = offset;
			}
		} else {
			// Otherwise the text moves down by half the spare height: this.contentHeight 100 and
			// textHeight 50 give -25.
			contentOffset = -contentHeight / 2;
		}

		if (isPlacePlaceholder) {
			// Placeholders go up by one more pixel.
			contentOffset += 1;
		}

		if ((textAlign & 0x10000) > 0) {
			// For top alignment a non-zero slot rotation takes priority over the font's top
			// offset, and either one adds textSize times its factor. Centre-vertical alignment
			// discards everything above and uses 0.
			if (captionSlot != null && Float.compare(captionSlot.rotation, 0.0f) != 0) {
				contentOffset = contentOffset + (textSize * captionSlot.rotation);
			}
			else if (Float.compare(fontInfo.getTexttopoffset(), 0.0f) != 0) {
				contentOffset = contentOffset + (textSize * fontInfo.getTexttopoffset());
			}
		} else if ((textAlign & 0x100) > 0) {
			contentOffset = 0;
		}
		invalidate();
	}

	public TextPaint getMyPaint() {
		return this.paint;
	}

	public PhotoSlotBase getCaptionSlot() {
		return captionSlot;
	}

	public void setCaptionSlot(PhotoSlotBase captionSlot) {
		this.captionSlot = captionSlot;
	}
}
