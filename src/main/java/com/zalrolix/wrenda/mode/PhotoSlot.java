/*
 * Describes one photo slot in a layout: the position, size, stacking order and rotation it
 * inherits from RasterArea, plus edit-state flags. The copy constructor and copy duplicate
 * geometry and state between slots, and distanceToAnotherSlot measures the distance between slot
 * centers.
 */
package com.zalrolix.wrenda.mode;

import android.graphics.PointF;

import com.alnoro.wrenda.commonlibrary.tools.Logger;

public class PhotoSlot extends RasterArea
{
    private static final long serialVersionUID = -6409076386544838687L;

    public PhotoSlot()
    {
    }

    public PhotoSlot(PhotoSlot slot)
    {
        copy(slot);
    }

    public String name = "";
    public boolean filled = false;
    public boolean dirty = false;
    public boolean selected = false;
    public boolean hidden = false;
    // edges of the slot the user holds while resizing the layout
    public boolean leftHandle = false;
    public boolean topHandle = false;
    public boolean rightHandle = false;
    public boolean bottomHandle = false;

    private boolean fitInit = false;

    /**
     * Clears only the four state flags; name, geometry, handles and fitInit stay as they are.
     */
    public void reset()
    {
        filled = false;
        dirty = false;
        selected = false;
        hidden = false;
    }


    /**
     * A null source is logged and leaves this slot unchanged. The four handle flags are not
     * copied, so each slot keeps its own.
     */
    public void copy(PhotoSlot slot)
    {
        if (slot == null) {
            Logger.e("WDPhotoSlot", "copy--->slot==null!");
            return;
        }
        this.name = slot.name;
        this.x = slot.x;
        this.y = slot.y;
        this.width = slot.width;
        this.height = slot.height;
        this.filled = slot.filled;
        this.dirty = slot.dirty;
        this.selected = slot.selected;
        this.hidden = slot.hidden;
        this.fitInit = slot.fitInit;
        this.zOrder = slot.zOrder;
        this.rotation = slot.rotation;
    }

    public boolean isFitInit() {
        return fitInit;
    }

    public void setFitInit(boolean isFitInit) {
        this.fitInit = isFitInit;
    }
    /**
     * Measures between centers: slots at (0,0) and (30,40), each 10x10, have centers (5,5) and
     * (35,45), giving dx 30, dy 40 and a distance of 50.
     */
    public float distanceToAnotherSlot(PhotoSlot anotherSlot){
        PointF centerPoint1 = new PointF(x + width/2.0f, y + height/2.0f);
        PointF centerPoint2 = new PointF(anotherSlot.x + anotherSlot.width/2.0f, anotherSlot.y + anotherSlot.height/2.0f);
        float dx = centerPoint2.x - centerPoint1.x;
        float dy = centerPoint2.y - centerPoint1.y;
        return (float)Math.sqrt(dx*dx + dy*dy);
    }
}
