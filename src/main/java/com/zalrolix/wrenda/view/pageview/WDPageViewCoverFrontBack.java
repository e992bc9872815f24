/*
 * A WDPageView subclass whose only change is to make two hooks no-ops:
 * updatePhotoEditHelperFitInit ignores its slot, photo and helper, and checkCoverCaptionPosition
 * does nothing. Every other behaviour comes from the base class.
 */
package com.zalrolix.wrenda.view.pageview;

import android.content.Context;
import android.util.AttributeSet;

import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;

public class WDPageViewCoverFrontBack extends WDPageView {
    public WDPageViewCoverFrontBack(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WDPageViewCoverFrontBack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WDPageViewCoverFrontBack(Context context) {
        super(context);
    }

    @Override
    public void updatePhotoEditHelperFitInit(PhotoSlot slot, final WDPhoto photo, final PageEditHelper helper) {

    }

    @Override
    protected void checkCoverCaptionPosition() {

    }
}
