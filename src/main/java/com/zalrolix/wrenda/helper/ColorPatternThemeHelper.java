/*
 * Warms the image cache with every distinct icon and pattern image used by the background-fill
 * menus. preloadImages reads both menu lists from DeveloperPreferences and gathers their URLs into
 * one HashSet, so shared images are requested once. It skips null or empty entries and hands each
 * remaining URL to ImageCacheManager. Pattern items add their icon and three pattern files, theme
 * items add their icon plus the URLs of their pattern children, and colour fills add nothing.
 */
package com.zalrolix.wrenda.helper;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundFill;
import com.zalrolix.wrenda.workflow.pages.MenuBar.PatternMenuItem;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ThemeMenuItem;

import java.util.HashSet;
import java.util.Set;

public class ColorPatternThemeHelper {

    public static final String TAG = "ColorPatternThemeHelper";
    public static void preloadImages(){
        Set<String> urlImages = new HashSet<String>();
        // Both the false and true lists are scanned, and either may be null, in which case it is
        // skipped.
        BackgroundFill[] fills = DeveloperPreferences.getMenuList(false);
        if(fills != null) {
            getPatternThemeUrls(fills, urlImages);
        }

        fills = DeveloperPreferences.getMenuList(true);
        if(fills != null) {
            getPatternThemeUrls(fills, urlImages);
        }

        Logger.info(TAG, "urlImages size " + urlImages.size());
        for(String path:urlImages) {
            // Getters may return null or empty strings, which the set keeps as entries, so they
            // are filtered out here.
            if(TextUtils.isEmpty(path)){
                continue;
            }

            ImageCacheManager.getInstance().downloadAndCacheImageWithUIL(path);
        }
    }

    private static void getPatternThemeUrls(BackgroundFill[] items, Set<String> urlImages) {
        for(BackgroundFill item:items) {
            // Fill types other than COLOR, PATTERN and THEME contribute nothing.
            if(item.getType() != BackgroundFill.FillType.COLOR) {
                if(item.getType() == BackgroundFill.FillType.PATTERN) {

                    urlImages.addAll(getPatternImageUrls((PatternMenuItem)item));
                } else if(item.getType() == BackgroundFill.FillType.THEME) {
                    urlImages.addAll(getThemeImageUrls((ThemeMenuItem)item));
                }
            }
        }
    }

    private static Set<String> getPatternImageUrls(PatternMenuItem item) {
        Set<String> urlImages = new HashSet<String>();
        urlImages.add(item.getIcon());
        urlImages.add(item.getPatternFile(true));
        urlImages.add(item.getPatternCoverFile(true));
        urlImages.add(item.getPatternBackFile(true));

        return urlImages;
    }

    private static Set<String> getThemeImageUrls(ThemeMenuItem item) {
        Set<String> urlImages = new HashSet<String>();
        urlImages.add(item.getIcon());

        // Beyond the theme icon, only PATTERN children add URLs; COLOR children and any nested
        // THEME child add nothing.
        for(BackgroundFill fill:item.getItems()) {
            if(fill.getType() == BackgroundFill.FillType.COLOR)
                continue;

            if(fill.getType() == BackgroundFill.FillType.PATTERN) {
                urlImages.addAll(getPatternImageUrls((PatternMenuItem)fill));
            }
        }

        return urlImages;
    }
}
