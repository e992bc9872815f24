/*
 * Draws a rule-of-thirds guide with two vertical and two horizontal lines over the full view size,
 * using a semi-transparent white stroke.
 */
package com.zalrolix.fplib.workflow.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Rule-of-thirds grid drawn over a photo while it is cropped: two vertical and two horizontal
 * lines dividing the view into nine equal parts.
 */
public class OverlayGridView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public OverlayGridView(Context context) {
        this(context, null);
    }

    public OverlayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is one density unit wide, but at least 1 pixel on low-density screens.
        mPaint.setColor(Color.argb(0xAA, 0xFF, 0xFF, 0xFF));
        mPaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // i = 1 and i = 2 place lines at one and two thirds. Example: width 900 puts the vertical
        // lines at x = 300 and x = 600.
        for (int i = 1; i < 3; i++) {
            canvas.drawLine(w * i / 3, 0, w * i / 3, h, mPaint);
            canvas.drawLine(0, h * i / 3, w, h * i / 3, mPaint);
        }
    }
}
