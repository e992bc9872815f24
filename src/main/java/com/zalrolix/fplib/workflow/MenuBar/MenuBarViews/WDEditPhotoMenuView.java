package com.zalrolix.fplib.workflow.MenuBar.MenuBarViews;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.workflow.MenuBar.MenuBarItem;
import com.zalrolix.fplib.workflow.MenuBar.WDMenuView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed four-entry edit menu: replace, rotate, vertical flip and horizontal flip, in that order.
 */
public class WDEditPhotoMenuView extends WDMenuView {
    /**
     * In dp. getMenuTotalHeightInPixels converts it, so 60 dp at density 2.0 gives 120 px.
     */
    public static int menuLineHeight = 60;
    /**
     * Must equal the number of items that initMenuItems adds. Otherwise the adapter asks for
     * positions that return null.
     */
    private static int itemCount2 = 4;

    private EditPhotoActionListener listener;

    protected List<MenuBarItem> menuItems2 = null;

    public EditPhotoActionListener getmListener() {
        return listener;
    }

    public void setmListener(EditPhotoActionListener listener) {
        this.listener = listener;
    }

    public WDEditPhotoMenuView(Context context){
        super(context);
        // Items are built in the constructor, before createInstance sets the adapter and listener.
        // The click handlers read the listener field when clicked, not when built.
        initMenuItems(context);
    }

    /**
     * Static state is shared across instances. The adapter reports menuLineHeight and itemCount2
     * and delegates item lookup to this view.
     */
    public static WDEditPhotoMenuView createInstance(Context context, EditPhotoActionListener listener) {
        final WDEditPhotoMenuView menuView = new WDEditPhotoMenuView(context);
        menuView.setMenuViewAdapter(new MenuViewAdapter() {

            @Override
            public int getMenuLineHeight() {
                return menuLineHeight;
            }

            @Override
            public int getNumberOfMenuItems() {
                return itemCount2;
            }

            @Override
            public MenuBarItem getMenuViewItemWithItemIndex(int position) {
                return menuView.getMenuViewItem(position);
            }
        });
        menuView.listener = listener;
        return menuView;
    }

    /**
     * Returns null for indices outside the list instead of throwing.
     */
    public MenuBarItem getMenuViewItem(int position) {
        if (position >= 0 && position < menuItems2.size()) {
            return menuItems2.get(position);
        }
        return null;
    }

    @Override
    public int getMenuTotalHeightInPixels() {
        // Uses the library's global context for density, not this view's context.
        return CommonUtils.dipToPixels(LibManager.getInstance().getContext(),menuLineHeight);
    }

    private void initMenuItems(Context context){
        menuItems2 = new ArrayList<MenuBarItem>();

        final MenuBarItem menuItem1 = new MenuBarItem();
        menuItem1.itemView = null;
        menuItem1.normalIcon = BitmapFactory.decodeResource(getResources(), ResourceIds.Drawable.menu_icon_replace_normal);
        menuItem1.highlightIcon = BitmapFactory.decodeResource(getResources(), ResourceIds.Drawable.menu_icon_replace_highlight);
        menuItem1.title = LibManager.getInstance().getContext().getResources().getString(ResourceIds.StringIds.strReplace);
        // Each handler checks the listener at click time, so clicks are no-ops until setmListener
        // or createInstance supplies one.
        menuItem1.clickListener = new MenuBarItem.ItemClickListener() {
            @Override
            public void onClick(MenuBarItem item) {
                if(listener != null){
                    listener.onReplacePhoto();
                }

            }
        };

        // Insertion order defines the item positions (0 to 3) that the adapter hands out.
        menuItems2.add(menuItem1);

        final MenuBarItem menuItem3 = new MenuBarItem();
        menuItem3.itemView = null;
        menuItem3.normalIcon = BitmapFactory.decodeResource(getResources(),ResourceIds.Drawable.menu_icon_rotate);
        menuItem3.highlightIcon = BitmapFactory.decodeResource(getResources(),ResourceIds.Drawable.menu_icon_rotate_h);
        menuItem3.title = LibManager.getInstance().getContext().getResources().getString(ResourceIds.StringIds.strRotate);
        menuItem3.clickListener = new MenuBarItem.ItemClickListener() {
            @Override
            public void onClick(MenuBarItem item) {
                if(listener != null){
                    listener.onRotatePhoto();
                }
            }
        };

        menuItems2.add(menuItem3);

        final MenuBarItem menuItem4 = new MenuBarItem();
        menuItem4.itemView = null;
        menuItem4.normalIcon = BitmapFactory.decodeResource(getResources(),ResourceIds.Drawable.menu_icon_flipv);
        menuItem4.highlightIcon = BitmapFactory.decodeResource(getResources(),ResourceIds.Drawable.menu_icon_flipv_h);
        menuItem4.title = LibManager.getInstance().getContext().getResources().getString(ResourceIds.StringIds.TXT_VERTICAL_FLIP);
        menuItem4.clickListener = new MenuBarItem.ItemClickListener() {
            @Override
            public void onClick(MenuBarItem item) {
                if(listener != null){
                    listener.onFlipVerical();
                }
            }
        };

        menuItems2.add(menuItem4);

        final MenuBarItem menuItem5 = new MenuBarItem();
        menuItem5.itemView = null;
        menuItem5.normalIcon = BitmapFactory.decodeResource(getResources(),ResourceIds.Drawable.menu_icon_fliph);
        menuItem5.highlightIcon = BitmapFactory.decodeResource(getResources(),ResourceIds.Drawable.menu_icon_fliph_h);
        menuItem5.title = LibManager.getInstance().getContext().getResources().getString(ResourceIds.StringIds.TXT_HORIXONTAL_FLIP);
        menuItem5.clickListener = new MenuBarItem.ItemClickListener() {
            @Override
            public void onClick(MenuBarItem item) {
                if(listener != null){
                    listener.onFlipHorizontal();
                }
            }
        };

        menuItems2.add(menuItem5);

    }
    public interface EditPhotoActionListener{
        public void onReplacePhoto();
        public void onRotatePhoto();
        public void onFlipVerical();
        public void onFlipHorizontal();
    }
}
