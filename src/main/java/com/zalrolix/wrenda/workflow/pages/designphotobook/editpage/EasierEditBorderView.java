/*
 * Draws a border and a dimming mask around a content rectangle on top of its child views. The
 * caller sets contentRect and, if it wants, bleed. On each draw, preProcessAfterInit derives a
 * stroke rectangle and four half-transparent mask rectangles from them, and onDraw paints those
 * rectangles.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.PurpleRainApp;

public class EasierEditBorderView extends FrameLayout {

    /**
     * Both sizes are converted from dp to pixels once, when the class loads, using the application
     * instance.
     */
    public static final float borderWidth = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4.0F);
    public static final float dragHandleSize = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 50.0F);
    private Paint paint;

    private RectF frameRect;

    private RectF topMaskRect;
    private RectF bottomMaskRect;
    private RectF leftMaskRect;
    private RectF rightMaskRect;
    private RectF contentRect;

    // extra margin around the content rect, added outside the frame.
    private RectF bleed = new RectF(0, 0, 0, 0);

    public EasierEditBorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.paint = new Paint();
        // Without this a FrameLayout skips onDraw, and neither the border nor the mask would be
        // painted.
        this.setWillNotDraw(false);
        invalidate();
    }

    public EasierEditBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint();
        this.setWillNotDraw(false);
        invalidate();
    }

    public void setContentRect(RectF rf) {
        contentRect = rf;
    }

    public void setBleed(RectF bleed) {
        this.bleed = bleed;
    }

    /**
     * needs to be called after contentRect and bleed have been set.
     */
    public void preProcessAfterInit() {
        // A stroke is centred on its path, so the stroke rectangle sits half a border width
        // outside the content and bleed. For example, with content left 100, bleed left 10 and a
        // border width of 8 px, the path is at 86 and the stroke covers 82 to 90.
        this.frameRect = new RectF(contentRect.left - borderWidth / 2 - bleed.left, contentRect.top - borderWidth / 2 - bleed.top,
                contentRect.right + borderWidth / 2 + bleed.right, contentRect.bottom + borderWidth / 2 + bleed.bottom);
        RectF wb = new RectF(getLeft(), getTop(), getRight(), getBottom());
        // This local rectangle sits a full border width out, so the masks meet the outer edge of
        // the stroke. In the example above its left edge is 100 - 8 - 10 = 82, which is where the
        // stroke ends.
        RectF frameRect = new RectF(contentRect.left - borderWidth - bleed.left, contentRect.top - borderWidth - bleed.top,
                contentRect.right + borderWidth + bleed.right, contentRect.bottom + borderWidth + bleed.bottom);

        // The top and bottom masks span the full width of the view. The left and right masks fill
        // only the band between them, so the four masks do not overlap.
        this.topMaskRect = new RectF(wb.left, wb.top, wb.right, frameRect.top);
        this.bottomMaskRect = new RectF(wb.left, frameRect.bottom, wb.right, wb.bottom);
        this.leftMaskRect = new RectF(wb.left, frameRect.top, frameRect.left, frameRect.bottom);
        this.rightMaskRect = new RectF(frameRect.right, frameRect.top, wb.right, frameRect.bottom);
    }

    public RectF getFrameRect() {
        return frameRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Until setContentRect has been called there is nothing to frame, so only the children are
        // drawn.
        if (contentRect == null) {
            return;
        }
        // Geometry is rebuilt on every draw, so new content or bleed values show up on the next
        // invalidate.
        preProcessAfterInit();
        paint.setAntiAlias(true);

        paint.setColor(Color.argb(255, 72, 194, 197));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        canvas.drawRect(frameRect, paint);

        paint.setColor(Color.argb(128, 0, 0, 0));
        paint.setStyle(Paint.Style.FILL);

        canvas.drawRect(topMaskRect, paint);
        canvas.drawRect(bottomMaskRect, paint);
        canvas.drawRect(leftMaskRect, paint);
        canvas.drawRect(rightMaskRect, paint);
    }
}
