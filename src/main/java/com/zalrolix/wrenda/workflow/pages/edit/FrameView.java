/*
 * Draws an overlay around a content rectangle: an optional stroked frame, optional easel-bleed
 * bands, four mask strips outside the frame and an optional warning icon at the frame's
 * bottom-right. Callers set contentRect plus the sizes and colors, then either call
 * preProcessAfterInit or let the first onDraw call it to derive every rectangle. The rectangles
 * are not recomputed when setters run later, so a caller that changes geometry must call
 * preProcessAfterInit again. Bleed mode first insets the content by the easel bleeding,
 * photo-frame mode strokes inside the content with empty masks, and otherwise the stroke sits just
 * outside the content.
 */
package com.zalrolix.wrenda.workflow.pages.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.braintreepayments.api.R;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.PurpleRainApp;

public class FrameView extends View {

    /**
     * Stroke width of the frame; mask strips and bleed bands start one full width out from the
     * edge the frame is built on.
     */
    private float borderWidth;
    /**
     * Must be set before drawing, because onDraw draws nothing while it is null.
     */
    private RectF contentRect;
    private RectF frameRect;

    private RectF topMaskRect;
    private RectF bottomMaskRect;
    private RectF leftMaskRect;
    private RectF rightMaskRect;

    private int maskColor;
    private int borderColor;

    /**
     * Takes priority over hasPhotoFrame in preProcessAfterInit.
     */
    private boolean needEaselBleeding = false;

    private boolean hasPhotoFrame = false;

    private RectF innerRect;
    private RectF topBleedRect;
    private RectF bottomBleedRect;
    private RectF leftBleedRect;
    private RectF rightBleedRect;
    /**
     * One value is used for every side: the top, right and bottom fields copy it, and the left
     * inset reads it directly.
     */
    private float easelBleeding;
    private int easelBleedingColor;
    /**
     * Shared by the stroke and every fill; its color and style are set again before each use.
     */
    private Paint maskPaint = new Paint();
    private Paint warningPaint = new Paint();
    
    private boolean warnVisible = false;
    
    private float bleedingTop;
    private float bleedingRight;
    private float bleedingBottom;

    private Bitmap warningBitmap;
    private Rect warningSrcRect;
    private Rect warningDstRect;

    public FrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RectF getContentRect() {
        return contentRect;
    }

    public void setContentRect(RectF contentRect) {
        this.contentRect = contentRect;
    }

    public void setHasPhotoFrameFlag(boolean hasPhotoFrame) {
        this.hasPhotoFrame = hasPhotoFrame;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    public int getMaskColor() {
        return maskColor;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setNeedEaselBleeding(boolean need) {
        this.needEaselBleeding = need;
    }

    public void setEaselBleeding(float easelBleeding) {
        this.easelBleeding = easelBleeding;
        
        this.bleedingTop = easelBleeding;
        this.bleedingRight = easelBleeding;
        this.bleedingBottom = easelBleeding;
    }
    
    public void setWarnVisible(boolean visible) {
        warnVisible = visible;
    }

    public void setEaselBleedingColor(int easelBleedingColor) {
        this.easelBleedingColor = easelBleedingColor;
    }

    public void preProcessAfterInit() {
        if (needEaselBleeding) {
            // Example: contentRect (0,0,200,300), bleeding 10 and borderWidth 4 give innerRect
            // (10,10,190,290), frameRect (8,8,192,292) and top bleed band (0,0,200,6). The band
            // therefore ends where the stroke's outer edge begins.
            innerRect = new RectF(contentRect.left + easelBleeding,
                    contentRect.top + bleedingTop,
                    contentRect.right - bleedingRight,
                    contentRect.bottom - bleedingBottom);
            frameRect = new RectF(innerRect.left - borderWidth/2, innerRect.top - borderWidth/2, innerRect.right + borderWidth/2, innerRect.bottom + borderWidth/2);
            // Masks run from the view's own left, top, right and bottom to just outside the
            // stroke. The left and right strips cover only the rows between the top and bottom
            // strips, so the corners are not filled twice.
            topMaskRect = new RectF(getLeft(), getTop(), getRight(), innerRect.top - borderWidth);
            bottomMaskRect = new RectF(getLeft(), innerRect.bottom + borderWidth, getRight(), getBottom());
            leftMaskRect = new RectF(getLeft(), innerRect.top - borderWidth, innerRect.left - borderWidth, innerRect.bottom + borderWidth);
            rightMaskRect = new RectF(innerRect.right + borderWidth, innerRect.top - borderWidth, getRight(), innerRect.bottom + borderWidth);
            topBleedRect = new RectF(contentRect.left, contentRect.top, contentRect.right, innerRect.top - borderWidth);
            bottomBleedRect = new RectF(contentRect.left, innerRect.bottom + borderWidth, contentRect.right, contentRect.bottom);
            leftBleedRect = new RectF(contentRect.left, innerRect.top - borderWidth, innerRect.left - borderWidth, innerRect.bottom + borderWidth);
            rightBleedRect = new RectF(innerRect.right + borderWidth, innerRect.top - borderWidth, contentRect.right, innerRect.bottom + borderWidth);
        } else {
            if (hasPhotoFrame) {
                // Inset by half the stroke, so the whole stroke lies inside the content.
                frameRect = new RectF(contentRect.left + borderWidth/2, contentRect.top + borderWidth/2, contentRect.right - borderWidth/2, contentRect.bottom - borderWidth/2);
                // With a photo frame the mask rects collapse onto the content edges
                topMaskRect = new RectF(contentRect.left, contentRect.top, contentRect.right, contentRect.top);
                bottomMaskRect = new RectF(contentRect.left, contentRect.bottom, contentRect.right, contentRect.bottom);
                leftMaskRect = new RectF(contentRect.left, contentRect.top, contentRect.left, contentRect.bottom);
                rightMaskRect = new RectF(contentRect.right, contentRect.top, contentRect.right, contentRect.bottom);
            } else {
                // With borderWidth 4 and content left 100, the stroke is centered on 98 and covers
                // 96 to 100, so it lies just outside the content and the left mask ends at 96.
                frameRect = new RectF(contentRect.left - borderWidth/2, contentRect.top - borderWidth/2, contentRect.right + borderWidth/2, contentRect.bottom + borderWidth/2);
                topMaskRect = new RectF(getLeft(), getTop(), getRight(), contentRect.top - borderWidth);
                bottomMaskRect = new RectF(getLeft(), contentRect.bottom + borderWidth, getRight(), getBottom());
                leftMaskRect = new RectF(getLeft(), contentRect.top - borderWidth, contentRect.left - borderWidth, contentRect.bottom + borderWidth);
                rightMaskRect = new RectF(contentRect.right + borderWidth, contentRect.top - borderWidth, getRight(), contentRect.bottom + borderWidth);
            }
        }

        // The bitmap is loaded only once and kept across later runs of this method.
        if (warningBitmap == null) {
            warningBitmap =  ((BitmapDrawable)getResources().getDrawable(R.drawable.warning)).getBitmap();
        }
        warningSrcRect = new Rect(0, 0, warningBitmap.getWidth(), warningBitmap.getHeight());
        // The destination is a 20 dp square set 4 dp in from the frame's right and bottom edges,
        // with dp converted through the app instance.
        warningDstRect = new Rect((int) (frameRect.right
                - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0F))
                - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4.0F),
                (int) (frameRect.bottom
                        - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0F))
                        - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4.0F),
                (int) frameRect.right - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4.0F),
                (int) frameRect.bottom - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4.0F));
    }

    public RectF getFrameRect() {
        return frameRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (contentRect == null) {
            return;
        }
        
        // The first draw derives the rectangles; later draws reuse them.
        if (frameRect == null) {
            preProcessAfterInit();
        }
        // A border color of 0 skips the stroke, but frameRect still places the warning icon.
        if (borderColor != 0) {
            maskPaint.setColor(borderColor);
            maskPaint.setStyle(Paint.Style.STROKE);
            maskPaint.setStrokeWidth(borderWidth);
            canvas.drawRect(frameRect, maskPaint);
        }
        if (needEaselBleeding) {
            maskPaint.setColor(easelBleedingColor);
            maskPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(topBleedRect, maskPaint);
            canvas.drawRect(bottomBleedRect, maskPaint);
            canvas.drawRect(leftBleedRect, maskPaint);
            canvas.drawRect(rightBleedRect, maskPaint);
        }

        // The mask color is filled on every draw, including photo-frame mode, where each strip has
        // zero height or width.
        maskPaint.setColor(maskColor);
        maskPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(topMaskRect, maskPaint);
        canvas.drawRect(bottomMaskRect, maskPaint);
        canvas.drawRect(leftMaskRect, maskPaint);
        canvas.drawRect(rightMaskRect, maskPaint);

        // The icon is drawn last, so it sits above the mask and the frame.
        if (warnVisible) {
            canvas.drawBitmap(warningBitmap, warningSrcRect, warningDstRect, warningPaint);
        }
    }
}
