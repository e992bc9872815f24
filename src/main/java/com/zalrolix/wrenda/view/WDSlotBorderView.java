/*
 * A transparent overlay that draws the slot borders and handles of a page by handing its canvas to
 * a SlotHandleDrawer in onDraw. The drawing state (page, slot, offsets and handle flags) is stored
 * by the invalidate overload, which then requests a redraw. init sets only the offsets and
 * prepares the view for drawing.
 */
package com.zalrolix.wrenda.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zalrolix.wrenda.mode.PhotoElement;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.workflow.pages.changelayout.background.SlotHandleDrawer;
import com.zalrolix.wrenda.workflow.pages.changelayout.background.SlotHandleDrawer.HandleFlags;

import java.util.ArrayList;

public class WDSlotBorderView extends FrameLayout {
    private static final String TAG = WDSlotBorderView.class.getSimpleName();

    private WDPage page;
    private PhotoSlot slotLayout;
    private int offsetX, offsetY;
    private SlotHandleDrawer renderer;
    private HandleFlags borderListener;
    private ArrayList<PhotoElement> slots;

    public WDSlotBorderView(Context context) {
        this(context, null);
    }

    public WDSlotBorderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WDSlotBorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // One renderer is created per view and reused on every draw.
        renderer = new SlotHandleDrawer();
    }

    public void init(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // Giving the ViewGroup a background, even a transparent one, makes it run onDraw, which it
        // otherwise skips.
        setBackgroundResource(android.R.color.transparent);
        // Removing the layout transition stops child additions and removals from animating.
        setLayoutTransition(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Until the invalidate overload is called, the renderer receives a null page, slot and
        // flags, and the offsets from init.
        renderer.draw(canvas, page, slotLayout, offsetX, offsetY, borderListener);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    /**
     * Offsets passed here replace those set by init; after storing everything, invalidate()
     * schedules onDraw with the new state.
     */
    public void invalidate(WDPage page, PhotoSlot slotLayout, int offsetX, int offsetY, HandleFlags listener, ArrayList<PhotoElement> slots) {
        this.page = page;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.slotLayout = slotLayout;
        this.borderListener = listener;
        this.slots = slots;
        invalidate();
    }
}
