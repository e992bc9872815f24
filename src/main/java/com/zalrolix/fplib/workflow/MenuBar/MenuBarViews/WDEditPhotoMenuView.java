/*
 * Builds a four-entry photo editing menu (replace, rotate, vertical flip, horizontal flip) and
 * feeds it to the base menu view through an adapter. The constructor fills menuItems2 in that
 * index order, decoding each icon pair from drawables and reading each title through LibManager's
 * context. createInstance then installs an adapter that reports menuLineHeight, itemCount2 and the
 * items by index, and stores the caller's EditPhotoActionListener. Each item's click callback
 * reads the listener field at click time, so a listener set after construction, or later through
 * setmListener, still receives the events.
 */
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

public class WDEditPhotoMenuView extends WDMenuView {
    /**
     * Shared by every instance: the adapter's line height and getMenuTotalHeightInPixels both read
     * it, so changing it alters all menus of this class.
     */
    public static int menuLineHeight = 60;
    /**
     * Reported as the item count by the adapter; it has to match the four items built in
     * initMenuItems, since indices past the list make getMenuViewItem return null.
     */
    private static int itemCount2 = 4;

    private EditPhotoActionListener listener;

    /**
     * Filled once by initMenuItems from the constructor, so it is non-null for any constructed
     * instance; index order is replace 0, rotate 1, vertical flip 2, horizontal flip 3.
     */
    protected List<MenuBarItem> menuItems2 = null;

    public EditPhotoActionListener getmListener() {
        return listener;
    }

    public void setmListener(EditPhotoActionListener listener) {
        this.listener = listener;
    }

    public WDEditPhotoMenuView(Context context){
        super(context);
        initMenuItems(context);
    }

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
        // Assigned after the adapter is set; this works because the click callbacks look the field
        // up only when an item is clicked.
        menuView.listener = listener;
        return menuView;
    }

    public MenuBarItem getMenuViewItem(int position) {
        // Out-of-range positions, negative or at least the list size, yield null instead of
        // throwing; for example position 4 returns null.
        if (position >= 0 && position < menuItems2.size()) {
            return menuItems2.get(position);
        }
        return null;
    }

    @Override
    public int getMenuTotalHeightInPixels() {
        // Height covers a single line: menuLineHeight in dp converted to pixels with LibManager's
        // context rather than this view's own context.
        return CommonUtils.dipToPixels(LibManager.getInstance().getContext(),menuLineHeight);
    }

    private void initMenuItems(Context context){
        menuItems2 = new ArrayList<MenuBarItem>();

        final MenuBarItem replaceItem = new MenuBarItem();
        replaceItem.itemView = null;
        replaceItem.normalIcon = BitmapFactory.decodeResource(getResources(), ResourceIds.Drawable.menu_icon_replace_normal);
        replaceItem.highlightIcon = BitmapFactory.decodeResource(getResources(), ResourceIds.Drawable.menu_icon_replace_highlight);
        // Icons come from this view's resources, but the title is resolved through LibManager's
        // context.
        replaceItem.title = LibManager.getInstance().getContext().getResources().getString(ResourceIds.StringIds.strReplace);
        replaceItem.clickListener = new MenuBarItem.ItemClickListener() {
            @Override
            public void onClick(MenuBarItem item) {
                // Without a listener attached the click is silently ignored.
                if(listener != null){
                    listener.onReplacePhoto();
                }

            }
        };

        menuItems2.add(replaceItem);

        final MenuBarItem rotateItem = new MenuBarItem();
        rotateItem.itemView = null;
        rotateItem.normalIcon = BitmapFactory.decodeResource(getResources(),ResourceIds.Drawable.menu_icon_rotate);
        rotateItem.highlightIcon = BitmapFactory.decodeResource(getResources(),ResourceIds.Drawable.menu_icon_rotate_h);
        rotateItem.title = LibManager.getInstance().getContext().getResources().getString(ResourceIds.StringIds.strRotate);
        rotateItem.clickListener = new MenuBarItem.ItemClickListener() {
            @Override
            public void onClick(MenuBarItem item) {
                if(listener != null){
                    listener.onRotatePhoto();
                }
            }
        };

        menuItems2.add(rotateItem);

        final MenuBarItem flipVerticalItem = new MenuBarItem();
        flipVerticalItem.itemView = null;
        flipVerticalItem.normalIcon = BitmapFactory.decodeResource(getResources(),ResourceIds.Drawable.menu_icon_flipv);
        flipVerticalItem.highlightIcon = BitmapFactory.decodeResource(getResources(),ResourceIds.Drawable.menu_icon_flipv_h);
        flipVerticalItem.title = LibManager.getInstance().getContext().getResources().getString(ResourceIds.StringIds.TXT_VERTICAL_FLIP);
        flipVerticalItem.clickListener = new MenuBarItem.ItemClickListener() {
            @Override
            public void onClick(MenuBarItem item) {
                if(listener != null){
                    listener.onFlipVerical();
                }
            }
        };

        menuItems2.add(flipVerticalItem);

        final MenuBarItem flipHorizontalItem = new MenuBarItem();
        flipHorizontalItem.itemView = null;
        flipHorizontalItem.normalIcon = BitmapFactory.decodeResource(getResources(),ResourceIds.Drawable.menu_icon_fliph);
        flipHorizontalItem.highlightIcon = BitmapFactory.decodeResource(getResources(),ResourceIds.Drawable.menu_icon_fliph_h);
        flipHorizontalItem.title = LibManager.getInstance().getContext().getResources().getString(ResourceIds.StringIds.TXT_HORIXONTAL_FLIP);
        flipHorizontalItem.clickListener = new MenuBarItem.ItemClickListener() {
            @Override
            public void onClick(MenuBarItem item) {
                if(listener != null){
                    listener.onFlipHorizontal();
                }
            }
        };

        menuItems2.add(flipHorizontalItem);

    }
    /**
     * One callback per menu entry; the MenuBarItem passed to onClick is not forwarded to any of
     * them.
     */
    public interface EditPhotoActionListener{
        public void onReplacePhoto();
        public void onRotatePhoto();
        public void onFlipVerical();
        public void onFlipHorizontal();
    }
}
