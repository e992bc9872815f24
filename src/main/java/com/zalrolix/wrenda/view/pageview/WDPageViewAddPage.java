/*
 * A WDPageView subclass that turns two base-class hooks into empty bodies:
 * updatePhotoEditHelperFitInit ignores its slot, photo and helper, and checkCoverCaptionPosition
 * does nothing. Whatever the base class would do at those points is skipped for this view;
 * everything else is inherited unchanged.
 */
package com.zalrolix.wrenda.view.pageview;

import android.content.Context;
import android.util.AttributeSet;

import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;

public class WDPageViewAddPage extends WDPageView {
    public WDPageViewAddPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WDPageViewAddPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WDPageViewAddPage(Context context) {
        super(context);
    }

    @Override
    public void updatePhotoEditHelperFitInit(PhotoSlot slot, final WDPhoto photo, final PageEditHelper helper) {

    }

    @Override
    protected void checkCoverCaptionPosition() {

    }
}
