/*
 * Five-button menu for editing a selected photo: replace, rotate, vertical flip, horizontal flip
 * and filter, at indices 0 to 4. The constructor builds the items. createInstance wraps the view
 * in an adapter that reports a fixed line height and the static count, then attaches the listener.
 * Each button reads the listener when clicked, so setmListener can swap it at any time, and clicks
 * with no listener do nothing.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuButtonItem;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuView;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.List;

public class WDEditPhotoMenuView extends WDMenuView {
    /**
     * Line height in dp, converted to pixels by getMenuTotalHeightInPixels.
     */
    public static int menuLineHeight6 = 60;
    /**
     * The adapter reports this count regardless of list size, so it must equal the five items
     * createMenuItems adds.
     */
    private static int itemCount6 = 5;

    /**
     * Read at click time, not when buttons are built.
     */
    private EditPhotoListener listener;

    public EditPhotoListener getmListener() {
        return listener;
    }

    public WDEditPhotoMenuView(Context context) {
        super(context);
        createMenuItems(context);
    }

    public void setmListener(EditPhotoListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is attached after the items exist; this works because each click reads the
     * field at that moment.
     */
    public static WDEditPhotoMenuView createInstance(Context context, EditPhotoListener listener) {

        final WDEditPhotoMenuView menuView = new WDEditPhotoMenuView(context);

        menuView.setMenuViewAdapter(new MenuViewAdapter() {
            @Override
            public int getMenuLineHeight() {
                return menuLineHeight6;
            }

            @Override
            public int getNumberOfMenuItems() {
                return itemCount6;
            }

            @Override
            public MenuButtonItem getMenuViewItemWithItemIndex(int index) {
                return menuView.getMenuViewItem(index);
            }
        });

        menuView.setmListener(listener);
        return menuView;
    }

    /**
     * Returns null for negative indices or indices at or past the list size.
     */
    public MenuButtonItem getMenuViewItem(int index) {

        if (index >= 0 && index < menuItems8.size()) return menuItems8.get(index);

        return null;
    }

    @Override
    public int getMenuTotalHeightInPixels() {
        // A single line tall, matching the one row of five buttons.
        return CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), menuLineHeight6);
    }

    /**
     * Insertion order below fixes each button's index: replace 0, rotate 1, vertical flip 2,
     * horizontal flip 3, filter 4.
     */
    protected List<MenuButtonItem> menuItems8 = null;
    private void createMenuItems(Context context) {

        menuItems8 = new ArrayList<MenuButtonItem>();

        { // replace
            MenuButtonItem item = new MenuButtonItem();
            item.view = null;
            item.normalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_replace_normal);
            item.selectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_replace_highlight);
            // The replace, rotate and flip labels come from the application's resources, while the
            // filter label uses CountryLocale.getString.
            item.label = PurpleRainApp.getLastInstance().getResources().getString(R.string.strReplace);
            item.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                @Override
                public void onClick(MenuButtonItem item) {
                    // Without a listener the click is ignored; the same guard sits in every button
                    // below.
                    if (listener != null)
                        listener.onReplacePhoto();
                }
            };

            menuItems8.add(item);
        }

        { // rotate
            MenuButtonItem item = new MenuButtonItem();
            item.view = null;
            item.normalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_rotate);
            item.selectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_rotate_h);
            item.label = PurpleRainApp.getLastInstance().getResources().getString(R.string.strRotate);
            item.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                @Override
                public void onClick(MenuButtonItem item) {
                    if (listener != null)
                        listener.onRotatePhoto();
                }
            };

            menuItems8.add(item);
        }

        { // vertical flip
            MenuButtonItem item = new MenuButtonItem();
            item.view = null;
            item.normalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_flipv);
            item.selectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_flipv_h);
            item.label = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_VERTICAL_FLIP);
            item.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                @Override
                public void onClick(MenuButtonItem item) {
                    if (listener != null)
                        listener.onFlipVerical();
                }
            };

            menuItems8.add(item);
        }

        { // horizontal flip
            MenuButtonItem item = new MenuButtonItem();
            item.view = null;
            item.normalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_fliph);
            item.selectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_fliph_h);
            item.label = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_HORIXONTAL_FLIP);
            item.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                @Override
                public void onClick(MenuButtonItem item) {
                    if (listener != null)
                        listener.onFlipHorizontal();
                }
            };
            menuItems8.add(item);
        }

        { // filter
            MenuButtonItem item = new MenuButtonItem();
            item.view = null;
            item.normalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_filter);
            item.selectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_filter_h);
            item.label = CountryLocale.getString(R.string.TXT_Filter);
            item.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                @Override
                public void onClick(MenuButtonItem item) {
                    if (listener != null)
                        listener.onFilterEffectPhoto();
                }
            };

            menuItems8.add(item);
        }
    }

    /**
     * One callback per button; none takes an argument, so the implementer must know which photo is
     * being edited.
     */
    public interface EditPhotoListener {
        void onRotatePhoto();
        void onFlipVerical();
        void onFlipHorizontal();
        void onFilterEffectPhoto();
        void onReplacePhoto();
    }
}
