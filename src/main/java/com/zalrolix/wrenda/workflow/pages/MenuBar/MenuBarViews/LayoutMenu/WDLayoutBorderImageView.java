/*
 * Draws a thumbnail image with a translucent tint and, when selected, a red outline on top of it.
 * Callers drive the look through setFocusEffect, setSelection and reset. These only change the
 * shared color, stroke width and flags and then request a redraw, and onDraw reads those fields on
 * each pass. setSelection has no effect until setCanSelected(true) has been called, and reset
 * takes that permission away again.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.LayoutMenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalrolix.wrenda.PurpleRainApp;

public class WDLayoutBorderImageView extends AppCompatImageView {

    /**
     * Tint used for both the fill and the edge stroke in onDraw; each setter puts it either to the
     * highlight color or to opaque white.
     */
    private int color = 0x0;
    /**
     * Width of the edge stroke; each setter in this class sets it to 0, which Android draws as a
     * one-pixel hairline.
     */
    private int strokeWidth = 0;
    private final Rect clipBounds = new Rect();
    private final Paint paint = new Paint();
    private Paint borderPaint = new Paint();
    /**
     * selected decides whether the red border is drawn over the tint, and only setSelection
     * changes it.
     */
    private boolean selected = false;
    private boolean focused = false;
    /**
     * Gate for setSelection; reset turns it off and setCanSelected turns it on.
     */
    private boolean selectable = false;
    static {
        PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();
    }
    /**
     * Opaque color shared by the focus and selection highlights; onDraw fills with it at partial
     * alpha.
     */
    private final static int highlightColor = Color.rgb(0, 180, 213);

    public WDLayoutBorderImageView(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public WDLayoutBorderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        borderPaint.setColor(Color.RED); // setting the color of your border here
        borderPaint.setStrokeWidth(2f); // you can alter the width as well
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setCanSelected(boolean canSelect) {
        selectable = canSelect;
    }

    /**
     * Returns the view to its unselected, white-tinted state and also revokes selectability, so a
     * recycled view needs setCanSelected(true) again before setSelection does anything.
     */
    public void reset() {
        color = 0x0;
        color = 0xffffffff;
        strokeWidth = 0;
        selectable = false;
        selected = false;
    }

    /**
     * Picks the highlight tint when true and white otherwise, without checking selectable, then
     * redraws; it leaves the selected flag alone, so the red border stays as setSelection left it.
     */
    public void setFocusEffect(boolean canHighlight) {
        focused = canHighlight;
        if (focused) {
            color = highlightColor;
            strokeWidth = 0;
        } else {
            color = 0x0;
            color = 0xffffffff;
            strokeWidth = 0;
        }
        invalidate();
    }

    /**
     * While selectable is false the call is ignored, and the flag and tint stay as they were.
     * Otherwise it stores the flag, picks the highlight or white tint, and requests a redraw.
     */
    public void setSelection(boolean canSelect) {
        if (!selectable)
            return;

        selected = canSelect;

        if (selected) {
            color = highlightColor;
            strokeWidth = 0;

        } else {
            color = 0x0;
            color = 0xffffffff;
            strokeWidth = 0;
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The clip bounds give the area to paint in canvas coordinates; the reused Rect avoids an
        // allocation on every frame.
        canvas.getClipBounds(clipBounds);

        // Insets the rectangle by half the stroke width so that a stroke centred on the edge stays
        // inside the clip. A width of 4 on a clip of 0..100 gives 2..98, and the current width of
        // 0 gives no inset.
        RectF rect = new RectF();
        rect.bottom = clipBounds.bottom - strokeWidth / 2f;
        rect.right = clipBounds.right - strokeWidth / 2f;
        rect.top = clipBounds.top + strokeWidth / 2f;
        rect.left = clipBounds.left + strokeWidth / 2f;

        // setColor also sets alpha from the color, so the alpha of 76 out of 255 (about 30
        // percent) must come after it to make the fill translucent.
        paint.setColor(color);
        paint.setAlpha(76);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect, paint);

        // The edge pass restores full opacity before outlining the same rectangle in the same
        // tint.
        paint.setAlpha(255);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth); // set the origin stroke width

        canvas.drawRect(rect, paint);

        // A selected view also gets the separate two-pixel red borderPaint drawn over the tinted
        // rectangle.
        if (selected) {
            // The next onDraw sets color, alpha, style and width again before paint is used, so
            // this reset does not carry into those draws.
            paint.reset();
            if ( ! focused)
                paint.setAntiAlias(true);
            canvas.drawRect(rect, borderPaint);
        }
        else if (focused) {
            paint.reset();
            paint.setAntiAlias(true);
        }
    }
}
