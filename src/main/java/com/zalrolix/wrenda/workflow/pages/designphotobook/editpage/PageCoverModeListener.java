/*
 * Reacts to cover-mode events from an ImageTouchView, but only when the page is a front or rear
 * cover. Both handlers need a non-empty photo slot list, the image view, its mask helper and its
 * photo, and they log and stop if any is missing. They then fill in missing edit info from the
 * helper and clear the fit-init flag on both the photo's edit info and the helper. checkCoverMode
 * does this only when the layout template supports enlarge mode, and it also applies the no-blank
 * limit.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;

import java.util.ArrayList;

public class PageCoverModeListener implements ImageTouchView.CoverModeListener {
    private static final String TAG = PageCoverModeListener.class.getSimpleName();
    private WDPage page;
    private ImageTouchView imageView;

    public PageCoverModeListener(WDPage page, ImageTouchView touchView) {
        this.page = page;
        this.imageView = touchView;
    }

    @Override
    public void onChangeCoverMode() {
        if (page.getPageType() == WDPage.PageType.CoverFront
                || page.getPageType() == WDPage.PageType.CoverRear) {
            changeCoverMode();
        }
    }

    @Override
    public void onCheckCoverMode() {
        if (page.getPageType() == WDPage.PageType.CoverFront
                || page.getPageType() == WDPage.PageType.CoverRear) {
            checkCoverMode();
        }
    }

    /**
     * For a non-cover page, onChangeCoverMode never calls this, so interior pages are left
     * unchanged.
     */
    protected void changeCoverMode() {
        ArrayList<PhotoSlot> photoSlotList = page.getPhotoSlotList();
        if(photoSlotList != null && photoSlotList.size()>0) {
            PhotoSlot photoSlot = photoSlotList.get(0);

            PageEditHelper editHelper = null;
            ImageTouchView imageView = this.imageView;
            if(imageView == null) {
                Logger.error(TAG,"changeCoverMode--->imageView = null!");
                return;
            }
            editHelper = imageView.getMaskHelper();
            if(editHelper == null) {
                Logger.error(TAG,"changeCoverMode--->editHelper = null!");
                return;
            }
            WDPhoto photo = imageView.getPhoto();
            if(photo == null) {
                Logger.error(TAG,"changeCoverMode--->photo = null!");
                return;
            }

            // The edit info must exist before fit_init is written below, because that write
            // dereferences getEditInfo(). When it is missing, the helper's current relative
            // placement is used.
            if(photo.getEditInfo() == null) {
                Logger.debug(TAG,"changeCoverMode--->photo.getEditInfo() = null!");
                photo.setEditInfo(editHelper.getRelativeMeta());
            }

            // The flag is cleared on the photo's edit info and on the helper together, so the two
            // stay in agreement.
            if(editHelper.isFitInit()) {
                photo.getEditInfo().fit_init = false;
                editHelper.setFitInit(false);
            }
        } else {
            Logger.error(TAG,"changeCoverMode--->photoSlots = null!");
        }
    }

    protected void checkCoverMode() {
        ArrayList<PhotoSlot> photoSlotList = page.getPhotoSlotList();
        if(photoSlotList != null && photoSlotList.size()>0) {
            PhotoSlot photoSlot = photoSlotList.get(0);

            PageEditHelper editHelper = null;
            ImageTouchView imageView = this.imageView;
            if(imageView == null) {
                Logger.error(TAG,"changeCoverMode--->imageView = null!");
                return;
            }
            editHelper = imageView.getMaskHelper();
            if(editHelper == null) {
                Logger.error(TAG,"changeCoverMode--->editHelper = null!");
                return;
            }
            WDPhoto photo = imageView.getPhoto();
            if(photo == null) {
                Logger.error(TAG,"changeCoverMode--->photo = null!");
                return;
            }
            if(photo.getEditInfo() == null) {
                Logger.debug(TAG,"changeCoverMode--->photo.getEditInfo() = null!");
                photo.setEditInfo(editHelper.getRelativeMeta());
            }
            // Unlike changeCoverMode, the flag is cleared only if the template supports enlarge
            // mode. Otherwise the method returns with the flag still set, though any edit info
            // filled in above stays on the photo.
            if(editHelper.isFitInit()) {
                if(!page.getLayoutTemplate().isSupportEnlargeMode()) {
                    return;
                }
                photo.getEditInfo().fit_init = false;
                editHelper.setFitInit(false);
                // Runs after fit-init is cleared, so the image is constrained not to leave blank
                // areas in its slot.
                editHelper.applyNoBlankLimit();
            }
        } else {
            Logger.error(TAG,"changeCoverMode--->photoSlots = null!");
        }
    }
}
