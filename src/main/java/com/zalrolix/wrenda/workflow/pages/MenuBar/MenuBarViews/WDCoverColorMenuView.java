/*
 * Background-fill picker for one page, built on the colour-and-pattern menu and bound to the page
 * it edits. createInstance constructs the view, builds its buttons, then installs an adapter that
 * reads itemCount4 when called. Each show marks only the buttons that match the page's current
 * fill: colour buttons by colour value, pattern buttons by name ignoring case, and theme buttons
 * by theme name, or on ordinary pages by whether the theme contains the page's fill. getMenuList
 * leaves out fills on the layout template's background black list.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.app.Activity;
import android.content.Context;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundFill;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuButtonItem;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuViewAnimator;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ThemeMenuItem;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuView;

import java.util.ArrayList;
import java.util.List;

public class WDCoverColorMenuView extends WDBackgroundColorAndPatternMenuView {

    /**
     * Read by show and getMenuList; the constructor stores it before createInstance builds the
     * buttons.
     */
    protected WDPage page;

    public WDCoverColorMenuView(Context context, WDPage page) {
        super(context);

        this.page         = page;
    }

    public static WDCoverColorMenuView createInstance(Context context, WDPage page, boolean isCover) {

        final WDCoverColorMenuView menuView = new WDCoverColorMenuView(context, page);
        // Buttons are built here, after the constructor has stored the page.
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
        // The parent's show runs first; the loop below then sets each button's selection state.
        super.show(activity, animated, listener);

        // Both page and its fill are dereferenced here, so neither may be null when show runs.
        BackgroundFill fill = page.getBgObj();
        Logger.info("ThemePatternColor", "WDCoverColorMenuView  show patternName: " + fill.getColorName());
        for (MenuButtonItem item : menuItems4) {
            if (item.view instanceof WDCircleColorButton) {
                // A colour button is selected only while the fill is a colour and its int colour
                // equals the page's background colour.
                if(fill.getType()== BackgroundFill.FillType.COLOR) {
                    WDCircleColorButton btn = (WDCircleColorButton)item.view;
                    if(btn.getColor() == page.getBgColor())
                        ((WDCircleColorButton) item.view).setSelected(true);
                    else
                        ((WDCircleColorButton) item.view).setSelected(false);
                } else
                    ((WDCircleColorButton) item.view).setSelected(false);
            }else if (item.view instanceof WDCirclePatternButton){
                if (fill.getType() == BackgroundFill.FillType.PATTERN ) {
                    WDCirclePatternButton btn = (WDCirclePatternButton) item.view;
                    // A button with a null pattern name is never selected.
                    if(btn.getPatternName() != null && btn.getPatternName().equalsIgnoreCase(page.getBgPatternName()) )
                        ((WDCirclePatternButton) item.view).setSelected(true);
                    else
                        ((WDCirclePatternButton) item.view).setSelected(false);
                } else
                    ((WDCirclePatternButton) item.view).setSelected(false);
            } else if (item.view instanceof WDCircleThemeButton) {
                WDCircleThemeButton btn = (WDCircleThemeButton) item.view;
                if( fill.getType() == BackgroundFill.FillType.THEME ){
                    if(btn.getWDBackground()!=null
                            && btn.getWDBackground() instanceof ThemeMenuItem
                            && btn.getThemeName().equalsIgnoreCase(fill.getColorName()))
                        btn.setSelected(true);
                    else
                        btn.setSelected(false);
                }else{
                    // Fill is not a theme: on a regular page a theme button is still selected when
                    // its theme's item list contains the page's fill, such as a colour that
                    // belongs to that theme.
                    ThemeMenuItem menuItem=(ThemeMenuItem)btn.getWDBackground();
                    if(this.page.getPageType() == WDPage.PageType.Page
                            && menuItem != null
                            && menuItem.getItems()!=null
                            && menuItem.getItems().contains(this.page.getBgObj()) )
                        btn.setSelected(true);
                    else
                        btn.setSelected(false);
                }
            }else{
                // Any other button type is always deselected.
                item.view.setSelected(false);
            }
        }
    }

    @Override
    protected BackgroundFill[] getMenuList(boolean isCover){
        BackgroundFill[] menuItems1=DeveloperPreferences.getMenuList(isCover);
        List<BackgroundFill> blackList= new ArrayList<BackgroundFill>();
        List<BackgroundFill> list=new ArrayList<BackgroundFill>();

        if(page !=null && page.getLayoutTemplate()!=null && page.getLayoutTemplate().getBackgroundBlackList()!=null)
            blackList=page.getLayoutTemplate().getBackgroundBlackList();

        if(menuItems1!=null){
            for(BackgroundFill fill : menuItems1){
                if(!blackList.contains(fill))
                    list.add(fill);
            }
        }
        menuItems1= new BackgroundFill[list.size()];
        list.toArray(menuItems1);
        return menuItems1;
    }


    /**
     * Only later show and getMenuList calls see the new page; buttons already built stay as they
     * are.
     */
    public void setPage(WDPage p){
        page=p;
    }
}
