/*
 * Single-row picker showing the backgrounds of one theme for a page. It reuses the cover colour
 * menu but takes its entries from the theme, rotated so the first entry comes last. Only one row
 * is shown, the pattern row in portrait and the colour row in landscape, sized to the whole menu
 * bar. On show it selects only pattern buttons whose name matches the page's pattern name.
 * createInstance follows the same construct, build, then adapter sequence as its parent.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundFill;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuButtonItem;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuViewAnimator;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ThemeMenuItem;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuView;

import java.util.ArrayList;
import java.util.List;

public class WDPageThemePatternMenuView extends WDCoverColorMenuView {

    /**
     * getMenuList dereferences this and its item list, so neither may be null.
     */
    private ThemeMenuItem themeBackgrounds;

    public WDPageThemePatternMenuView(Context context, WDPage page, ThemeMenuItem themeBackgrounds) {
        super(context, page);
        this.themeBackgrounds = themeBackgrounds;
    }

    public static WDPageThemePatternMenuView createInstance(Context context, WDPage page, boolean isCover,ThemeMenuItem themeItem) {
        final WDPageThemePatternMenuView menuView = new WDPageThemePatternMenuView(context, page, themeItem);
        // The constructor stores the theme before the buttons are built here.
        menuView.createMenuViewItems(context, isCover);

        menuView.setMenuViewAdapter(new WDMenuView.MenuViewAdapter() {
            @Override
            public int getMenuLineHeight() {
                return menuLineHeight2;
            }

            @Override
            public int getNumberOfMenuItems() {
                return menuView.itemCount4;
            }

            @Override
            public MenuButtonItem getMenuViewItemWithItemIndex(int index) {
                return menuView.getMenuViewItem(index);
            }
        });

        return menuView;
    }

    @Override
    public void show(Activity activity, boolean animated, MenuViewAnimator.MenuAnimationListener listener) {
        // The parent's selection pass runs first; the loop below then resets every button by this
        // class's own rule.
        super.show(activity, animated, listener);

        String patternName = page.getBgPatternName();
        BackgroundFill fill = page.getBgObj();
        Logger.info("ThemePatternColor", "WDPageThemePatternMenuView  show patternName: " + patternName);
        for (MenuButtonItem item : menuItems4) {
            if (item.view instanceof WDCirclePatternButton) {
                if (fill.getType() == BackgroundFill.FillType.PATTERN ) {
                    WDCirclePatternButton btn = (WDCirclePatternButton) item.view;
                    Logger.info("ThemePatternColor", "WDPageThemePatternMenuView button getPatternName: " + btn.getPatternName());
                    if(btn.getPatternName() != null && btn.getPatternName().equalsIgnoreCase(patternName) )
                        ((WDCirclePatternButton) item.view).setSelected(true);
                    else
                        ((WDCirclePatternButton) item.view).setSelected(false);
                } else
                    ((WDCirclePatternButton)item.view).setSelected(false);
            }else{
                // Every button that is not a pattern button, including colour and theme buttons,
                // ends up deselected.
                item.view.setSelected(false);
            }
        }
    }

    @Override
    protected BackgroundFill[] getMenuList(boolean isCover){
        // Example: theme items [T0, T1, T2] give [T1, T2, T0]; an empty theme gives an empty
        // array. The array is sized to the list, so toArray fills it in place.
        BackgroundFill[] menuList=new BackgroundFill[this.themeBackgrounds.getItems().size()];
        List<BackgroundFill> list=new ArrayList<BackgroundFill>(this.themeBackgrounds.getItems());
        // the first item is moved to the end of the list
        if(list.size()>0) {
            list.remove(0);
            list.add(this.themeBackgrounds.getItems().get(0));
        }
        list.toArray(menuList);
        return menuList;
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        // Portrait shows the pattern row and landscape the colour row; the theme row and titles
        // are always hidden.
        if (!AppUtils.isScreenLandscape(getContext())) {
            rowColor.setVisibility(GONE);
            rowPattern.setVisibility(VISIBLE);
        } else {
            rowColor.setVisibility(VISIBLE);
            rowPattern.setVisibility(GONE);
        }
        rowTheme.setVisibility(GONE);
        layoutTitles.setVisibility(GONE);
    }

    @Override
    protected void updateViewLayoutParam(){
        // Must pick the same row as initLayout, then stretch it to the full menu bar rectangle.
        if (!AppUtils.isScreenLandscape(getContext())) {
            Rect rect = getMenuBarRect();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rowPattern.getLayoutParams();
            lp.height = rect.height();
            lp.width = rect.width();
            rowPattern.setLayoutParams(lp);
        } else {
            Rect rect = getMenuBarRect();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rowColor.getLayoutParams();
            lp.height = rect.height();
            lp.width = rect.width();
            rowColor.setLayoutParams(lp);
        }
    }

    @Override
    public int getLines() {
        return 1;
    }

}
