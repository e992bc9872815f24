/*
 * Page of type AddPage. The parcel and JSON constructors defer to WDPage. The square constructor
 * picks the default layout template for that shape. Photo-based template lookups return null.
 * setPageBg chooses one item from a theme fill by the page's theme index and saves the page after
 * any change of background.
 */
package com.zalrolix.wrenda.mode;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundFill;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ThemeMenuItem;

import java.util.List;

import org.json.JSONObject;

public class WDPageAddPage extends WDPage {
    private static final String TAG = WDPageCoverFront.class.getSimpleName();
    public static final Parcelable.Creator<WDPageAddPage> CREATOR = new Parcelable.Creator<WDPageAddPage>() {
        @Override
        public WDPageAddPage createFromParcel(Parcel in) {
            return new WDPageAddPage(in);
        }

        @Override
        public WDPageAddPage[] newArray(int size) {
            return new WDPageAddPage[size];
        }
    };

    public WDPageAddPage(Parcel in) {
        super(in);
    }

    public WDPageAddPage(JSONObject jsonInfo, PhotoBook parent) {
        super(jsonInfo, parent);
    }

    public WDPageAddPage(boolean square) {
        super(PageType.AddPage);
        this.square = square;
        final LayoutTemplateManager layoutTemplateManager = LayoutTemplateManager.getInstance();
        // If no default template exists for the shape, templateId keeps whatever WDPage set.
        final LayoutTemplate defaultTemplate = layoutTemplateManager.getDefaultLayoutTemplate(square);
        if (defaultTemplate != null) {
            this.templateId = defaultTemplate.getTemplateUID();
        }
    }

    @Override
    public LayoutTemplate getNormalTemplateByPhoto(PhotoItem photo){
        // Neither the normal nor the social lookup gives a template for a photo on this page type.
        return null;
    }

    @Override
    public LayoutTemplate getSocialTemplateByPhoto(PhotoItem photo){
        return null;
    }

    @Override
    public void setPageBg(BackgroundFill bgFill) {
        if ( bgFill.getType() == BackgroundFill.FillType.THEME) {
            ThemeMenuItem themeMenuItem = (ThemeMenuItem)bgFill;
            List<BackgroundFill> arry = themeMenuItem.getItems();
            int listsize = arry.size();
            int index = parentBook.getPageThemeIndex(this );
            // The theme index wraps around the item list: index 5 with 3 items picks item 2. An
            // empty list makes the modulo throw ArithmeticException.
            pageBg = arry.get(index % listsize);
        }
        else {
            pageBg = bgFill;
        }
        // Saved after both the theme branch and the plain fill branch.
        this.doSave();
    }
}
