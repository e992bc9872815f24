/*
 * Draws a photo slot's border by passing the canvas to a SlotBorderDrawer on every onDraw, along
 * with the slot, size and edge flags last given to invalidate(PhotoSlot, ...). init sets the size
 * and a transparent background. Giving a FrameLayout a background drawable lets its onDraw run.
 */
package com.zalrolix.views.pcuview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.PhotoSlot;

public class SlotBorderView extends FrameLayout {
    private static final String TAG = SlotBorderView.class.getSimpleName();
    private SlotBorderDrawer renderer;
    private PhotoSlot slot;
    private SlotBorderDrawer.EdgeFlags style;
    private int slotWidth;
    private int slotHeight;

    public SlotBorderView(Context context) {
        this(context, null);
    }

    public SlotBorderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlotBorderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        renderer = new SlotBorderDrawer();
    }

    public void init(int slotWidth, int slotHeight) {
        this.slotWidth = slotWidth;
        this.slotHeight = slotHeight;
        setBackgroundResource(android.R.color.transparent);
        this.setLayoutTransition(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Until invalidate(PhotoSlot, ...) has been called, slot and style are null and are passed
        // to the drawer as null.
        renderer.draw(canvas, slot, slotWidth, slotHeight, style);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    /**
     * Stores all four values and then requests a redraw, so the next onDraw uses them together.
     */
    public void invalidate(PhotoSlot slot, int slotWidth, int slotHeight, SlotBorderDrawer.EdgeFlags style) {
        this.slotWidth = slotWidth;
        this.slotHeight = slotHeight;
        this.slot = slot;
        this.style = style;
        invalidate();
    }
}
