/*
 * Draws a round colour-scheme option from a list of colours given at construction, and setSelected
 * switches the outer ring on or off and redraws. Sizes are static pixel values converted from dp,
 * so all options share them.
 */
package com.zalrolix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.alnoro.wrenda.commonlibrary.tools.LegacyUtils;

import java.util.List;

public class ColorSchemeOptionView extends View {
    public static final int ringWidth = LegacyUtils.dipToPixels(12.0f);
    public static final int optionSize = LegacyUtils.dipToPixels(56.0f) - ringWidth / 3;

    private boolean selected;
    private Paint arcPaint;
    private RectF arcBounds;

    private List<Integer> colors;
    private int sweepAngle;
    private Paint selectedPaint;

    /**
     * One option of optionSize: the colours as equal slices of a disc, ringed when selected.
     */
    public ColorSchemeOptionView(Context context, List<Integer> colors) {
        super(context);
        this.colors = colors;
        // This is integer division: 3 colours give 120 degrees each, while 7 give 51, filling 357
        // degrees. An empty list makes it throw ArithmeticException.
        sweepAngle = 360 / colors.size();
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The disc is inset by ringWidth on every side, which leaves room for the selection ring.
        arcBounds = new RectF(ringWidth, ringWidth, optionSize - ringWidth, optionSize - ringWidth);
        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setStrokeWidth(ringWidth / 3f);
    }

    public List<Integer> getColors() {
        return colors;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Canvas angles run clockwise from three o'clock, so 315 is up and to the right. The wrap
        // keeps the start within 0 to 360; with 2 colours the starts are 315, then 135.
        int startPosition = 45 + 270;
        for(int i = 0; i < colors.size(); i++){
            int color = colors.get(i);
            arcPaint.setColor(color);
            canvas.drawArc(arcBounds, startPosition, sweepAngle, true, arcPaint);
            startPosition += sweepAngle;
            if(startPosition > 360){
                startPosition -= 360;
            }
        }
        if(selected){
            canvas.drawCircle(getWidth()/2, getHeight()/2, (getWidth()- ringWidth *1.5f)/2, selectedPaint);
        }
    }
}
