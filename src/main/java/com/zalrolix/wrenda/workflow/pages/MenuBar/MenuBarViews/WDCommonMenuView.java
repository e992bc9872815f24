/*
 * Builds the page-editing menu bar of a photo-book design screen, with buttons for background,
 * arrange pages, an optional metadata button, add page and delete page. createInstance first
 * writes the static index fields and item count for the requested type. It then constructs the
 * view, which builds the button list at once, and installs an adapter that reports the line
 * height, the item count and each item by index. Every click is forwarded to the fragment given to
 * setPhotoBookFragmentObj, and does nothing before that call. The index fields are static, so the
 * latest createInstance call sets them for all instances.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuButtonItem;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.BaseDesignPhotoBookFragment;
import com.zalrolix.wrendait.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WDCommonMenuView extends WDMenuView {

    /**
     * configureItemIndices rewrites these positions in the item list, so read them after
     * createInstance instead of relying on these starting values.
     */
    public static int indexBackground       = 0; // 背景
    public static int indexArrangePages     = 1; // 整理页面
    public static int indexAddPage          = 2; // 添加页面
    public static int indexDeletePage       = 3; // 删除页面
    public static int indexMetadata         = 4; // 元数据

    /**
     * One menu line in dp; getMenuTotalHeightInPixels converts it to pixels for the current
     * display.
     */
    public static int menuLineHeight4 = 60;
    /**
     * Static and shared: the adapter reports it, and the add/delete label choice reads it while
     * items are built.
     */
    private static int menuItemCount = 4;

    /**
     * A weak reference keeps the menu from holding the fragment reachable; clicks after it is
     * cleared do nothing.
     */
    private WeakReference<BaseDesignPhotoBookFragment> photoBookFragmentRef;

    /**
     * A value of 1 adds the metadata button after arrange pages; any other value leaves it out.
     */
    private int menuType = 0;
    /**
     * Items are built here, so menuItemCount must already suit this type; calling the constructor
     * directly uses whatever count the last createInstance left.
     */
    public WDCommonMenuView(Context context, int type) {
        super(context);

        menuType = type;
        createMenuItems(context);
    }

    public void setPhotoBookFragmentObj(BaseDesignPhotoBookFragment obj){
        photoBookFragmentRef=new WeakReference<BaseDesignPhotoBookFragment>(obj);
    }

    public static WDCommonMenuView createInstance(Context context, int type) {

        // This must run before the constructor, because createMenuItems reads menuItemCount when it
        // picks the short or long add/delete labels.
        configureItemIndices(type);
        final WDCommonMenuView menuView = new WDCommonMenuView(context, type);

        // The adapter reads the static count when it is called, so a later createInstance with
        // another type changes what this instance reports.
        menuView.setMenuViewAdapter(new MenuViewAdapter() {
            @Override
            public int getMenuLineHeight() {
                return menuLineHeight4;
            }

            @Override
            public int getNumberOfMenuItems() {
                return menuItemCount;
            }

            @Override
            public MenuButtonItem getMenuViewItemWithItemIndex(int index) {
                return menuView.getMenuViewItem(index);
            }
        });

        return menuView;
    }

    /**
     * Type 1 gives background 0, arrange 1, metadata 2, add 3, delete 4 and five items, matching
     * the insertion order in createMenuItems; any other type puts metadata at 4, past the four
     * items built, so getMenuViewItem(indexMetadata) returns null.
     */
    private static void configureItemIndices(int type) {


        if (type == 1) {
            indexBackground       = 0;
            indexArrangePages     = 1;
            indexMetadata         = 2;
            indexAddPage          = 3;
            indexDeletePage       = 4;

            menuItemCount = 5;
        } else {
            indexBackground       = 0;
            indexArrangePages     = 1;
            indexAddPage          = 2;
            indexDeletePage       = 3;
            indexMetadata         = 4;

            menuItemCount = 4;
        }
    }

    /**
     * Returns null for any index outside the list, for example 4 when only four items exist.
     */
    public MenuButtonItem getMenuViewItem(int index) {

        if (index >= 0 && index < menuItems6.size()) return menuItems6.get(index);

        return null;
    }

    @Override
    public int getMenuTotalHeightInPixels() {
        return CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), menuLineHeight4);
    }

    /**
     * The flag is stored in the item's visible field. An empty or null list is skipped. An index
     * out of range throws inside the try and is only printed.
     */
    public void enableItem(int idx, boolean enabled) {
        if (menuItems6 != null && menuItems6.size() > 0) {
            try {
                MenuButtonItem item = menuItems6.get(idx);
                if (item != null)
                    item.visible = enabled;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public int getMenuType() {
        return menuType;
    }


    /**
     * List order defines the button positions that the static index fields point at.
     */
    protected List<MenuButtonItem> menuItems6 = null;
    private void createMenuItems(Context context) {

        menuItems6 = new ArrayList<MenuButtonItem>();

        { // 背景
            MenuButtonItem item = new MenuButtonItem();
            item.menuView = this;
            item.view = null;
            item.normalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_background_normal);
            item.selectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_background_highlight);
            item.label = CountryLocale.getString(R.string.TXT_MENU_BACKGROUND);
            item.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                @Override
                public void onClick(MenuButtonItem item) {
                    // Both checks are needed: no fragment set yet, or one already collected, makes
                    // the click a no-op.
                    if( photoBookFragmentRef !=null && photoBookFragmentRef.get()!=null)
                        photoBookFragmentRef.get().onClickBackground();
                }
            };
            menuItems6.add(item);
        }

        {
            MenuButtonItem item = new MenuButtonItem(); // 整理页面
            item.view = null;
            item.normalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_arrangepage_normal);
            item.selectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_arrangepage_h);
            item.label = CountryLocale.getString(R.string.TXT_MENU_ARRANGEPAGES);
            item.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                @Override
                public void onClick(MenuButtonItem item) {
                    if( photoBookFragmentRef !=null && photoBookFragmentRef.get()!=null)
                        photoBookFragmentRef.get().onClickArrangePage();
                }
            };
            menuItems6.add(item);
        }

        // Inserted third only for type 1, in line with configureItemIndices putting metadata at 2.
        if (menuType == 1) {
            MenuButtonItem item = new MenuButtonItem(); // 元数据
            item.view = null;
            item.normalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_metadata_normal);
            item.selectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_metadata_normal);
            item.label = CountryLocale.getString(R.string.TXT_MENU_METADATA);
            item.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                @Override
                public void onClick(MenuButtonItem item) {
                    if( photoBookFragmentRef !=null && photoBookFragmentRef.get()!=null)
                        photoBookFragmentRef.get().onClickMetadata();
                }
            };
            menuItems6.add(item);
        }

        {
            MenuButtonItem item = new MenuButtonItem(); // 添加页面
            item.view = null;
            item.normalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_addpage_normal);
            item.selectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_addpage_h);
            // The short label is used for US, UK or IE on screens under 4.3, for FR when five
            // items are shown, and always for NL and BE; for example, FR with type 1 gives count 5
            // and TXT_MENU_ADDPG, while FR with type 0 gives TXT_MENU_ADDPAGE.
            if (((CountryLocale.isUS() || CountryLocale.isUK() || CountryLocale.isIE()) && PurpleRainApp.getLastInstance().getRealScreenSize() < 4.3)
            || (CountryLocale.isFR() && menuItemCount == 5)
            || CountryLocale.isNL()
            || CountryLocale.isBE()) {
                item.label = CountryLocale.getString(R.string.TXT_MENU_ADDPG);
            }else{
                item.label = CountryLocale.getString(R.string.TXT_MENU_ADDPAGE);
            }
            item.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                @Override
                public void onClick(MenuButtonItem item) {
                    if( photoBookFragmentRef !=null && photoBookFragmentRef.get()!=null)
                        photoBookFragmentRef.get().onClickAddPage();
                }
            };
            menuItems6.add(item);
        }

        { // 删除页面
            MenuButtonItem item = new MenuButtonItem();
            item.view = null;
            item.normalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_deletepage_n);
            item.selectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_deletepage_h);
            // Same condition as the add button, so the add and delete labels are always both short
            // or both long.
            if (((CountryLocale.isUS() || CountryLocale.isUK() || CountryLocale.isIE()) && PurpleRainApp.getLastInstance().getRealScreenSize() < 4.3)
            || (CountryLocale.isFR() && menuItemCount == 5)
            || CountryLocale.isNL()
            || CountryLocale.isBE()) {
                item.label = CountryLocale.getString(R.string.TXT_MENU_DELETEPG);
            }else{
                item.label = CountryLocale.getString(R.string.TXT_MENU_DELETEPAGE);
            }
            item.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                @Override
                public void onClick(MenuButtonItem item) {
                    if( photoBookFragmentRef !=null && photoBookFragmentRef.get()!=null)
                        photoBookFragmentRef.get().onClickDeletePage();
                }
            };
            menuItems6.add(item);
        }
    }
}
