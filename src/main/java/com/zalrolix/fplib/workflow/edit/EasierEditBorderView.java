/*
 * Draws, in onDraw, a translucent black layer over everything outside the slot, a translucent
 * white band between the slot and the area left after the bleed is trimmed, and a white stroked
 * frame. The setters copy the slot and the bleed; preProcessAfterInit must run after them, because
 * onDraw strokes the frame from the rect that method last computed. None of these methods
 * invalidates the view, so a caller that needs a redraw must request one.
 */
package com.zalrolix.fplib.workflow.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;

/**
 * Marks the photo slot while a photo is adjusted: the area outside the slot is dimmed, the slot
 * gets a white border, and the bleed (the part cut off when printed) is shaded inside it.
 */
public class EasierEditBorderView extends View {
    /**
     * Stroke width in pixels, fixed at construction from 4 dp; the frame rect grows by half of it
     * on each side.
     */
    private final float mBorderWidth;
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShadePaint = new Paint();
    private final Paint mBleedPaint = new Paint();
    private final Path mPath = new Path();

    private RectF mContentRect = new RectF();
    private RectF mBleed = new RectF();
    private final RectF mFrameRect = new RectF();

    public EasierEditBorderView(Context context) {
        this(context, null);
    }

    public EasierEditBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBorderWidth = CommonUtils.dipToPixels(context, 4.0F);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStrokeWidth(mBorderWidth);
        mShadePaint.setColor(Color.argb(0x99, 0, 0, 0));
        mBleedPaint.setColor(Color.argb(0x55, 0xFF, 0xFF, 0xFF));
    }

    /**
     * The slot, in this view's coordinates.
     */
    public void setContentRect(RectF contentRect) {
        // The rect is copied, so later changes to the caller's rect do not move the slot; null
        // becomes an empty rect, and onDraw then draws nothing.
        mContentRect = contentRect == null ? new RectF() : new RectF(contentRect);
    }

    /**
     * Bleed widths on each side of the slot (left, top, right, bottom), or null for none.
     */
    public void setBleed(RectF bleed) {
        // Each side holds a width in pixels, not a position; null becomes all zeros, which leaves
        // the trim rect equal to the slot, so no bleed band is drawn.
        mBleed = bleed == null ? new RectF() : new RectF(bleed);
    }

    /**
     * Works out the frame rect (the slot grown by half the border on each side) from the values
     * set; call it after setContentRect and setBleed.
     */
    public void preProcessAfterInit() {
        mFrameRect.set(mContentRect);
        // A stroke is centred on its path, so pushing the frame out by half the width puts the
        // stroke's inner edge on the slot edge; with an 8 px width, the slot (100,100)-(300,400)
        // gives the frame (96,96)-(304,404).
        mFrameRect.inset(-mBorderWidth / 2, -mBorderWidth / 2);
    }

    /**
     * The slot with the border around it, as set up by preProcessAfterInit.
     */
    public RectF getFrameRect() {
        // Returns a copy, so callers cannot change the rect onDraw strokes.
        return new RectF(mFrameRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mContentRect.isEmpty()) {
            return;
        }
        // With EVEN_ODD, the full view rect plus the slot rect leaves the slot as a hole, so only
        // the surroundings get dimmed.
        mPath.reset();
        mPath.setFillType(Path.FillType.EVEN_ODD);
        mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        mPath.addRect(mContentRect, Path.Direction.CW);
        canvas.drawPath(mPath, mShadePaint);

        // Each bleed side is moved inward from the slot: the slot (100,100)-(300,400) with a bleed
        // of 10 on every side gives the trim rect (110,110)-(290,390).
        RectF trim = new RectF(mContentRect.left + mBleed.left, mContentRect.top + mBleed.top,
                mContentRect.right - mBleed.right, mContentRect.bottom - mBleed.bottom);
        // With zero bleed the two rects match and the even-odd path would cover nothing, so the
        // band is skipped.
        if (!trim.equals(mContentRect)) {
            mPath.reset();
            mPath.setFillType(Path.FillType.EVEN_ODD);
            mPath.addRect(mContentRect, Path.Direction.CW);
            mPath.addRect(trim, Path.Direction.CW);
            canvas.drawPath(mPath, mBleedPaint);
        }
        // Drawn last so the border lies over both shaded layers.
        canvas.drawRect(mFrameRect, mBorderPaint);
    }
}
