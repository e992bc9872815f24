/*
 * A TextView that shrinks its text size until the text fits the view's width minus its horizontal
 * padding. It starts from a maximum size taken from the initial text size, and when the text is
 * too wide it bisects between 0 and that maximum, then clamps the result to the minimum. Text
 * changes, width changes and measure passes all trigger a refit, and measuring uses a separate
 * Paint so the view's own paint is left unchanged.
 */
package com.alnoro.wrenda.commonlibrary.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class AutofitTextView extends TextView {
    // Minimum text size for this text view
    private static final float MIN_TEXT_SIZE = 8;

    // Off screen paint used to measure text.
    private Paint paint;

    // Default constructor override
    public AutofitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This runs after super has applied the XML attributes, so the text size set there becomes
        // the ceiling.
        initDefaults();
    }

    private void initDefaults() {
        // Sizes are treated as pixels, because fitTextToWidth applies them with COMPLEX_UNIT_PX.
        minTextSize = MIN_TEXT_SIZE;
        maxTextSize = getTextSize();
        precision = 0.5f;
        paint = new Paint();
    }

    private float minTextSize;
    private float maxTextSize;

    public float getMinTextSize() {
        return minTextSize;
    }

    public void setMinTextSize(int minTextSize) {
        this.minTextSize = minTextSize;
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    public void setMaxTextSize(int maxTextSize) {
        this.maxTextSize = maxTextSize;
    }

    private float precision;

    public float getPrecision() {
        return precision;
    }

    public void setPrecision(float precision) {
        this.precision = precision;
    }

    /**
     * Resize the text so that it fits into the given width
     */
    private void fitTextToWidth(String text, int width) {
        if (width > 0) {
            // availWidth can be negative if the padding exceeds the width; in that case the text
            // is always too wide.
            int availWidth = width - this.getPaddingLeft() - this.getPaddingRight();

            // start with the max text size
            float trySize = maxTextSize;

            // Copying the view's paint carries over its typeface and other settings, so
            // measurements match what is drawn.
            paint.set(this.getPaint());
            paint.setTextSize(trySize);
            float textWidth = paint.measureText(text);
            if (textWidth > availWidth) {
                //Auto fit new text size.
                Context context = getContext();
                Resources resources = context != null ? context.getResources() : Resources.getSystem();
                // The search runs from 0 rather than from minTextSize, and the clamp below raises
                // any result that is too small.
                trySize = findTextSize(resources, text, availWidth, 0, trySize);

                if (trySize < minTextSize) {
                    trySize = minTextSize;
                }
            }

            // Set the text size in pixels.
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);

        }
    }

    /**
     * Bisection on text size in pixels; applyDimension with PX returns midSize unchanged. Example:
     * for aimWidth 100 and a range of 0 to 40, a size of 20 measuring 120 narrows the range to
     * 0–20, and a size of 10 measuring 60 narrows it to 10–20. The search continues until the
     * range is narrower than precision and then returns its lower bound, which is about seven
     * levels deep for 40 and 0.5.
     */
    private float findTextSize(Resources res, String text, float aimWidth, float minSize, float maxSize) {
        final float midSize = (minSize + maxSize) / 2;
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, midSize, res.getDisplayMetrics()));
        float textWidth = paint.measureText(text);

        if (maxSize - minSize < precision) {
            return minSize;
        } else if (textWidth > aimWidth) {
            return findTextSize(res, text, aimWidth, minSize, midSize);
        } else if (textWidth < aimWidth) {
            return findTextSize(res, text, aimWidth, midSize, maxSize);
        } else {
            return midSize;
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
            final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        // getWidth() is 0 before layout, so calls made while the super constructor runs skip the
        // fit, before paint has been created.
        fitTextToWidth(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends only on width, so a change in height alone does nothing.
        if (w != oldw) {
            fitTextToWidth(getText().toString(), w);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The size from the spec is the parent's limit; an UNSPECIFIED spec usually gives 0, which
        // skips the fit.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        fitTextToWidth(getText().toString(), width);
    }

}
