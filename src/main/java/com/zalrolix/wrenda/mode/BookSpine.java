/*
 * Groups page-menu action identifiers, a spine ratio chosen by a square flag, and a
 * locale-dependent preference key for the rear-cover badge.
 */
package com.zalrolix.wrenda.mode;

import com.zalrolix.wrenda.CountryLocale;

public class BookSpine {
    public enum MenuAction {
        MENU_PAGE_ADD,
        MENU_PAGE_REMOVE,
        MENU_PAGE_ENLARGE,
        MENU_PAGE_SHRINK,
        MENU_PAGE_LAYOUT_CHANGE,
        MENU_PAGE_CAPTION_ADD,
        MENU_PAGE_CAPTION_EDIT,
        MENU_PHOTO_ADD,
        MENU_PHOTO_EDIT,
        MENU_REAR_LOGO_SHOW,
        MENU_REAR_LOGO_HIDE,
        MENU_REAR_PROFILE_SHOW,
        MENU_REAR_PROFILE_HIDE
    }

    private static float spineRatioDefault = 0.0952381F;
    private static float spineRatioAlt = 0.07235142F;

    public static float getBookSpineRatioDefault(boolean squareRatio){
        // A square book gets spineRatioAlt; any other gets spineRatioDefault.
        return squareRatio ? spineRatioAlt : spineRatioDefault;
    }

    public static String getKeyRearCoverBadgeClicked(){
        // US and UK share the bare key; every other locale gets its locale string appended, so
        // each keeps a separate entry.
        if(CountryLocale.isUS() || CountryLocale.isUK()){
            return "key_rear_cover_badge_clicked";
        }
        return "key_rear_cover_badge_clicked" + CountryLocale.getLocaleString();
    }
}
