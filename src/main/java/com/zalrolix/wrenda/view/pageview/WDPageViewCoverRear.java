/*
 * A WDPageView subclass with a transparent slot background, no-op enlarge/shrink and cover caption
 * check, image removal that leaves the layout unchanged, and the first photo slot as the current
 * slot. Its partial refresh passes only the dedication slot to the base class in mask mode. It
 * then always updates the logo image from the page's logo and background settings.
 */
package com.zalrolix.wrenda.view.pageview;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrendait.R;

import java.util.List;

public class WDPageViewCoverRear extends WDPageView {
    public WDPageViewCoverRear(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WDPageViewCoverRear(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WDPageViewCoverRear(Context context) {
        super(context);
    }

    @Override
    public void refreshSlotPartially(String slotName) {
        // An empty or null name logs and returns before any slot or the logo is touched.
        if (TextUtils.isEmpty(slotName)) {
            Logger.e(TAG, "refreshSlotPartially: slotName is Empty");
            return;
        }
        // In mask mode any name other than "dedication" skips the base refresh and goes straight
        // on to the logo update below; outside mask mode every name is refreshed by the base
        // class.
        if (page.isMaskMode() && !TextUtils.equals(slotName,
                "dedication")) {
            //ignore slots other than the dedication in mask mode.
        } else {
            super.refreshSlotPartially(slotName);
        }
        getPhotoOrCaptionSlot(slotName);
        // The logo view is looked up under the key "logoSlot" and refreshed on every call,
        // whichever slot was named; if the map has no such view the logo is left alone.
        ImageView imageView = frameViews.get("logoSlot");
        if (imageView != null) {
            if (page.isLogoShown()) {
                // logo_pashadow goes on a light background and logo_pashadow_w on a dark one; a
                // hidden logo gets its drawable cleared instead.
                if (page.isBgLight()) {
                    imageView.setImageResource(R.drawable.logo_pashadow);
                } else {
                    imageView.setImageResource(R.drawable.logo_pashadow_w);
                }
            } else {
                imageView.setImageDrawable(null);
            }
        }
    }

    @Override
    protected void updatePhotoSlotBackgroundColor(ImageTouchView photoView) {
        photoView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void changeLayoutByRemoveImage(PhotoSlot slot) {
        Logger.e(TAG, "changeLayoutByRemoveImage--->return, CoverRear!");
        // Removal is allowed without any change to the layout.
        canRemoveImage = true;
    }

    @Override
    public void doEnlargeShrink() {

    }

    @Override
    public PhotoSlot getCurrentPhotoSlot() {
        // As on the front cover, the first slot is returned and an empty slot list makes get(0)
        // throw.
        getWDPage();
        List<PhotoSlot> slotList = page.getPhotoSlotList();
        PhotoSlot photoSlot = slotList.get(0);
        return photoSlot;
    }

    @Override
    protected void checkCoverCaptionPosition() {

    }
}
