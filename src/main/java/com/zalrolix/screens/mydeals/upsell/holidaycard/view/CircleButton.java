/*
 * Everything is drawn in onDraw from the stored color and the selected state. Both setColor and
 * setSelected invalidate, so a change shows on the next frame. The fill and the ring share one
 * Paint, which is switched between fill and stroke style.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Round color swatch of the text editor: a filled circle in the button's color, ringed dark when
 * selected and light grey otherwise.
 */
public class CircleButton extends AppCompatImageButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.WHITE;

    public CircleButton(Context context) {
        super(context);
    }

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        // The ring is a sixth of the radius but at least 2px. For a 48x48 view the radius is 24
        // and the ring 4, so the fill has radius 20, and the stroke is centred at 22 with width 4,
        // covering 20 to 24 right up to the edge.
        float ring = Math.max(2f, radius / 6f);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(cx, cy, radius - ring, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ring);
        paint.setColor(isSelected() ? Color.DKGRAY : Color.LTGRAY);
        canvas.drawCircle(cx, cy, radius - ring / 2f, paint);
    }
}
