/*
 * A WDPageView subclass that hides both the border view and the page background view in edit-page
 * mode. It also turns the photo edit helper fit setup and the cover caption position check into
 * no-ops.
 */
package com.zalrolix.wrenda.view.pageview;

import android.content.Context;
import android.util.AttributeSet;

import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;

public class WDPageViewInner extends WDPageView {
    public WDPageViewInner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WDPageViewInner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WDPageViewInner(Context context) {
        super(context);
    }

    @Override
    public void updateViewInEditPageMode() {
        // Both views are hidden on each call in this mode; nothing in this class shows them again.
        showBorderView(false);
        showPageBgView(false);
    }

    @Override
    public void updatePhotoEditHelperFitInit(PhotoSlot slot, final WDPhoto photo, final PageEditHelper helper) {

    }

    @Override
    protected void checkCoverCaptionPosition() {

    }
}
