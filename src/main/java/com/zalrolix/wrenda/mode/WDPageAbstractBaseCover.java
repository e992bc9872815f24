/*
 * Cover-page behaviour shared by cover page types. It stores colors for rasters overlapped on the
 * cover as hex strings, keyed by slot name. It picks default caption colors for a slot from the
 * layout template, the slot's background key, a background pattern or the page's background color.
 * It fits caption text to the screen through TextFitter. getDefaultCaptionColorForSlot uses
 * getDefaultCaptionColors and prefers the slot's placeholder color when that color is one of the
 * allowed ones.
 */
package com.zalrolix.wrenda.mode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.WindowManager;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.TextFitter;

import java.util.List;

import org.json.JSONObject;

abstract public class WDPageAbstractBaseCover extends WDPage {

    protected WDPageAbstractBaseCover(JSONObject jsonInfo, PhotoBook parent) {
        super(jsonInfo, parent);
    }

    protected WDPageAbstractBaseCover(WDPage.PageType pageType) {
        super(pageType);
    }

    protected WDPageAbstractBaseCover(Parcel in) {
        super(in);
    }

    @Override
    public void setOverlappedRasterColor(String slotName,int color) {
        try {
            String colorStr = CommonUtils.hexStringForColor(color);
            if(overlappedRasterColors != null) {
                overlappedRasterColors.put(slotName, colorStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
            rasterColorForNoCaptionTemplate = null;
        }
    }



    @Override
    public String getOverlappedRasterColor(String key) {
        // Returns null both when the map is absent and when the slot has no entry.
        if(overlappedRasterColors != null) {
            return overlappedRasterColors.get(key);
        } else {
            return null;
        }
    }

    /*
     * @return default caption color of a specific slot
     */
    @Override
    public int getDefaultCaptionColorForSlot(String slotKey) {
        // Finds the caption slot with this name in the current layout; a null slot list leaves
        // defaultCaptionSlot null.
        PhotoSlotBase defaultCaptionSlot = null;
        List<PhotoSlotBase> captionSLotList = this.getLayoutTemplate().getLayoutTemplateCaptionSlots(getLayout());
        for(int i = 0;captionSLotList != null && i < captionSLotList.size();i ++) {
            if(captionSLotList.get(i).name.equals(slotKey)) {
                defaultCaptionSlot = captionSLotList.get(i);
                break;
            }
        }
        int []defColotArray = this.getDefaultCaptionColors(slotKey);
        // The placeholder is parsed as a hex color and used only if it is in the allowed list;
        // otherwise the first allowed color is returned. Example: a placeholder that parses to
        // white, with white in the list, returns white.
        if(defaultCaptionSlot != null && !TextUtils.isEmpty(defaultCaptionSlot.placeHolder)) {
           int tempcolor = CommonUtils.colorWithHexString(defaultCaptionSlot.placeHolder);
           if(CommonUtils.arrayContains(defColotArray, tempcolor)) {
               Logger.info(WDPageAbstractBaseCover.class.getSimpleName(), " template  id = " + this.templateId+" slotName "+slotKey+"  color  "+CommonUtils.hexStringForColor(tempcolor));
               return tempcolor;
           }
        }
        int defaultcolor = defColotArray[0];
        Logger.info(WDPageAbstractBaseCover.class.getSimpleName(), " template  id = " + this.templateId+" slotName "+slotKey+"  color  "+CommonUtils.hexStringForColor(defaultcolor));
        return defaultcolor;

    }

    /**
     * Fits editText into the named slot against the full default display size instead of a page
     * view, so pageView stays null. It returns null when slot or text is null.
     */
    protected TextFitter.FitResult refreshCaptionContentAndFontSize(Activity hostActivity, PhotoSlotBase slot, String editText) {
        if(slot != null && editText != null) {
            TextFitter mFitter = new TextFitter();
            int windowWidth = ((WindowManager) PurpleRainApp.getLastInstance().getApplicationContext().getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
            int windowHeightWithoutStatusBar = ((WindowManager) PurpleRainApp.getLastInstance()
                    .getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getHeight();

            mFitter.activity = hostActivity;
            mFitter.slotKey = slot.name;
            mFitter.pageView = null;
            mFitter.page = this;
            mFitter.textContent = editText;
            // fontChanged is set only for the front cover.
            mFitter.fontChanged = (this.getPageType() == PageType.CoverFront);

            // Bounds run from (0,0) to the display width and height read above; useScreenSize
            // tells the fitter to work with them.
            mFitter.pageBounds = new RectF(0, 0, windowWidth, windowHeightWithoutStatusBar);
            mFitter.useScreenSize = true;

            return mFitter.run();
        } else {
            Logger.error("WDPageAbstractBaseCover", "refreshCaptionFontSize--->slot==null || editText==null!");
            return null;
        }
    }

    /*
     * @return default caption colors for a slot, based on the layout and the page background
     */
    @Override
    public int[] getDefaultCaptionColors(String slotKey) {
        // When parentBook is null, the manager's current book is used; otherwise getParent
        // supplies the book.
        PhotoBook book = parentBook;
        if ( book == null) {
            book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        }
        else {
            book = getParent();
        }

        if ( book != null) {
            LayoutTemplate layoutTemplate = this.getLayoutTemplate();
            PhotoSlotBase captionPhotoSlot = null;
            if ( layoutTemplate != null) {
                // Caption slots are looked up in the page's current layout mode.
                List<PhotoSlotBase> captionPhotoSlots = layoutTemplate.getLayoutTemplateCaptionSlots(getLayout());
                if (captionPhotoSlots != null) {
                    for (int i = 0; i < captionPhotoSlots.size(); i++) {
                        if (captionPhotoSlots.get(i).name.equals(slotKey)) {
                            captionPhotoSlot = captionPhotoSlots.get(i);
                            break;
                        }
                    }
                }

            }
            // The checks are tried in order. A caption slot with its own background key, not over
            // a photo and in a layout that does not overlap, uses that key's colors.
            // captionPhotoSlot can only be non-null when layoutTemplate was non-null, so the
            // isLayoutOverlap call is reached only with a template.
            if (captionPhotoSlot != null && captionPhotoSlot.hasBackgroundKey() && !captionPhotoSlot.isOverlapOnPhoto() && !layoutTemplate.isLayoutOverlap() ) {
                return DeveloperPreferences.getCatptionColors(captionPhotoSlot.backgroundKey);
            }
            else if (layoutTemplate != null && ( layoutTemplate.isLayoutOverlap() || ( captionPhotoSlot != null && captionPhotoSlot.isOverlapOnPhoto() )|| layoutTemplate.isBgMenuDisable() )) {
                return DeveloperPreferences.getCaptionColorsForNoPngCover();
            }
            // Handle pattern background
            else if (isBgPattern()) {
                // A pattern background maps its pattern name to colors; otherwise the solid
                // background color is converted to hex and looked up.
                return DeveloperPreferences.getPatternCatptionColors(getBgPatternName());
            }
            else {
                return DeveloperPreferences.getCatptionColors(CommonUtils.hexStringForColor(getBgColor()));
            }
        }
        else {
            // With no book at all, the colors for a white background are used.
            return DeveloperPreferences.getCatptionColors(CommonUtils.hexStringForColor(Color.WHITE));
        }
    }
    
    /*
     * return if there're rasters overlapped on the cover.
     */
    @Override
    public boolean hasOverlappedRasterColor() {
        // True only when the map exists and has at least one entry.
        return overlappedRasterColors != null && !overlappedRasterColors.isEmpty();
    }


}
