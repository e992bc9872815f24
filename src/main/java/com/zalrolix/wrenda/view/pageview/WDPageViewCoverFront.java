/*
 * A WDPageView subclass that gives its photo slots a transparent background and turns
 * enlarge/shrink into a no-op. On image removal it only allows the removal and leaves the layout
 * as it is. It always treats the page's first photo slot as the current slot.
 */
package com.zalrolix.wrenda.view.pageview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;

import java.util.List;

public class WDPageViewCoverFront extends WDPageView {
    public WDPageViewCoverFront(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WDPageViewCoverFront(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WDPageViewCoverFront(Context context) {
        super(context);
    }

    @Override
    protected void updatePhotoSlotBackgroundColor(ImageTouchView photoView) {
        photoView.setBackgroundColor(Color.TRANSPARENT);
    }
    
    @Override
    protected void changeLayoutByRemoveImage(PhotoSlot slot) {
        Logger.e(TAG, "changeLayoutByRemoveImage--->return, CoverFront!");
        // Instead of changing the layout, the flag is set to true so the removal still goes ahead;
        // the log line marks that this path was taken.
        canRemoveImage = true;
    }

    @Override
    public void doEnlargeShrink() {

    }

    @Override
    public PhotoSlot getCurrentPhotoSlot() {
        // getWDPage() is called before page is read; the first slot is returned, and an empty slot
        // list makes get(0) throw IndexOutOfBoundsException.
        getWDPage();
        List<PhotoSlot> slotList = page.getPhotoSlotList();
        PhotoSlot photoSlot = slotList.get(0);
        return photoSlot;
    }
}
