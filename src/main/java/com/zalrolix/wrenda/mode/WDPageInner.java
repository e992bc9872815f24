/*
 * Models an ordinary content page of the book, created from saved JSON, from a Parcel, or fresh
 * with the default layout template for a square or non-square book. It overrides page checks:
 * whether content counts as added, whether a caption is still default text or overflows its line
 * limit, and how a background fill is picked, rotating through a theme's fills by the page's theme
 * index.
 */
package com.zalrolix.wrenda.mode;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.tools.CaptionLayoutHelper;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundFill;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ThemeMenuItem;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.TextFitter;

import java.util.List;

import org.json.JSONObject;

public class WDPageInner extends WDPage {
    // 定义输出日志是使用的TAG
    private static final String TAG = WDPageInner.class.getSimpleName();

    public static final Parcelable.Creator<WDPageInner> CREATOR = new Parcelable.Creator<WDPageInner>() {
        @Override
        public WDPageInner createFromParcel(Parcel in) {
            return new WDPageInner(in);
        }

        @Override
        public WDPageInner[] newArray(int size) {
            return new WDPageInner[size];
        }
    };

    public WDPageInner(JSONObject json, PhotoBook book) {
        super(json, book);
    }

    public WDPageInner(boolean square) {
        super(PageType.Page);
        this.square = square;
        // If the template manager has no default template, templateId keeps its inherited value.
        LayoutTemplate layoutTemplate = LayoutTemplateManager.getInstance().getDefaultLayoutTemplate(square);
        if (layoutTemplate != null) {
            templateId = layoutTemplate.getTemplateUID();
        }
    }

    public WDPageInner(Parcel in) {
        super(in);
    }

    @Override
    public boolean hasPhotoOrCaptionAdded() {
        // A text-only template counts as content even with no photos; captions are not checked
        // here.
        boolean isTextOnlyPage = isTemplateTextOnly();
        boolean hasPhoto = photos.size() > 0;
        return hasPhoto || isTextOnlyPage;
    }

    @Override
    public boolean hasDefaultCaption() {
        // True when any non-null caption is empty or equals, ignoring case, the default text of
        // its caption slot.
        if (hasCaptionAdded()) {
            for (WDCaption caption : captions) {
                if (caption != null) {
                    if (TextUtils.isEmpty(caption.getContent()) || (caption.getContent() != null && caption
                            .getContent().equalsIgnoreCase(getDefaultCaptionText(getCaptionSlot(caption.getSlotName()))))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean isPageInnerTemplateTextOnly() {
        return isTemplateTextOnly();
    }

    @Override
    public boolean isCaptionNeedToCenter() {
        return false;
    }

    @Override
    public boolean hasExceededCaption(Activity activity) {
        boolean ret = false;
        // Stops at the first caption that reports too long.
        for (WDCaption caption : getAllCaptions()) {
            if (isCaptionTooLong(caption)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    private boolean isCaptionTooLong(WDCaption caption) {
        if (caption == null) {
            Logger.e(TAG, "isCaptionTooLong--->caption == null!");
            return false;
        }
        String content = caption.getContent();
        CaptionLayoutHelper captionLayoutHelper = CaptionLayoutHelper.getInstance();
        // Layout is computed even for empty content, but only non-empty content can count as too
        // long.
        TextFitter.MultiLineFontParam fontParam = captionLayoutHelper
                .calcMultiLineCaptionParam(getParent(), this, caption, 0, 0, false, false);
        return !TextUtils.isEmpty(content) && fontParam.exceedsMaxLineCount;
    }

    @Override
    public void setPageBg(BackgroundFill bg) {
        // A theme fill is cast to ThemeMenuItem and picks one of its fills by theme index modulo
        // the fill count; with 3 fills, theme index 4 gives fill 1. The theme needs at least one
        // fill or the modulo divides by zero.
        if (bg.getType() == BackgroundFill.FillType.THEME) {
            ThemeMenuItem themeMenuItem = (ThemeMenuItem) bg;
            List<BackgroundFill> bgFillList = themeMenuItem.getItems();
            int bgFillCount = bgFillList.size();
            int themeIndex = getParent().getPageThemeIndex(this);
            BackgroundFill fillBg = bgFillList.get(themeIndex % bgFillCount);
            this.pageBg = fillBg;
        } else {
            this.pageBg = bg;
        }
        doSave();
    }
}
