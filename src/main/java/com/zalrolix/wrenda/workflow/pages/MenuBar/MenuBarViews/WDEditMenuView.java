/*
 * Builds the action menu shown while a photo book page is being edited, and lays its buttons out
 * in one or more centred rows. The buttons depend on whether the current book is a social book and
 * on the page type. The constructor and update run buildMenu, which rewrites the static slot
 * indices and then fills editMenuItems; an adapter given to the base menu view reads that list
 * back by position. Each click goes through a weak reference to the design fragment, so clicks do
 * nothing before setPhotoBookFragmentObj runs or after the fragment is gone. reloadData rebuilds
 * the list for a new page and carries the enabled flags across by slot position before the base
 * class redraws.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeValueHelper;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuButtonItem;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuViewButton;
import com.zalrolix.wrenda.workflow.pages.designphotobook.BaseDesignPhotoBookFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditPageFragment;
import com.zalrolix.wrendait.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WDEditMenuView extends WDMenuView {
    /**
     * Slot positions of each action in editMenuItems, shared by every instance; assignPageIndices
     * overwrites them on each build, so they describe the most recently built menu, e.g.
     * indexDelete is 6 on a standard inner page but 4 on a social page.
     */
    public static int indexCrop = 0;
    public static int indexBackground = 1;
    public static int indexCaption = 2;
    public static int indexShape = 3;
    public static int indexLayout = 4;
    public static int indexDelete = 5;
    public static int indexEnlarge = 6;
    /**
     * indexLogo and indexProfile are never reassigned here; they match the social rear cover,
     * where the logo item is added first and the profile item second.
     */
    public static int indexLogo = 0;
    public static int indexProfile = 1;
    public static int indexDedication = 3;
    /**
     * Height of one menu row in dp; the adapters report it and getMenuTotalHeightInPixels converts
     * it to pixels.
     */
    public static int menuLineHeightDp = 60;
    /**
     * Written by buildMenu and by each adapter's getNumberOfMenuItems from countMenuItems, so it
     * holds the count of whichever page was counted last by any instance.
     */
    private static int menuItemCount = 6;
    /**
     * Holds the caption item, or the author item on a standard rear cover, from the latest build.
     */
    private MenuButtonItem textItem;
    /**
     * Replaced by a new list on each buildMenu; the constructor fills it before any adapter can
     * read it.
     */
    protected List<MenuButtonItem> editMenuItems = null;
    /**
     * Weak so the menu does not keep the fragment alive; it is null until setPhotoBookFragmentObj
     * runs, and every click handler checks both the reference and its target before forwarding.
     */
    private WeakReference<BaseDesignPhotoBookFragment> photoBookFragmentRef;

    public void setPhotoBookFragmentObj(BaseDesignPhotoBookFragment photoBookFragmentObj) {
        this.photoBookFragmentRef = new WeakReference<>(photoBookFragmentObj);
    }

    /**
     * The constructor has already built the items for page; the adapter recomputes the count from
     * that same page whenever it is asked, and serves items by position, with null past the end of
     * the list.
     */
    public static WDEditMenuView createInstance(final Context context, final WDPage page) {
        WDEditMenuView menuView = new WDEditMenuView(context, page);
        final WDEditMenuView finalMenuView = menuView;
        MenuViewAdapter adapter = new MenuViewAdapter() {
            @Override
            public int getMenuLineHeight() {
                return menuLineHeightDp;
            }

            @Override
            public int getNumberOfMenuItems() {
                // Recomputed on each call because the social flag is read live from the current
                // book.
                menuItemCount = countMenuItems(page);
                return menuItemCount;
            }

            @Override
            public MenuButtonItem getMenuViewItemWithItemIndex(int index) {
                return finalMenuView.getMenuViewItem(index);
            }
        };

        menuView.setMenuViewAdapter(adapter);
        return menuView;
    }

    /**
     * Keeps the static indices in step with the order in which buildMenu adds items. On a standard
     * rear cover, slots 2 and 3 hold the logo and author items, so indexCaption and indexShape
     * address those. In a social book indexShape and indexEnlarge keep their previous values, and
     * on a social inner page slot 1 holds the enlarge item.
     */
    private static void assignPageIndices(WDPage page) {
        if (isCurrentBookSocial()) {
            indexCrop = 0;
            indexBackground = 1;
            indexCaption = 2;
            indexLayout = 3;
            indexDelete = 4;
        } else {
            // Uses the same null default as countMenuItems and buildMenu.
            WDPage.PageType type = page != null ? page.getPageType() : WDPage.PageType.Page;
            if (type == WDPage.PageType.Page) {
                indexCrop = 0;
                indexBackground = 1;
                indexCaption = 2;
                indexShape = 3;
                indexLayout = 4;
                indexEnlarge = 5;
                indexDelete = 6;
            } else {
                indexCrop = 0;
                indexBackground = 1;
                indexCaption = 2;
                indexShape = 3;
                indexLayout = 4;
                indexDelete = 5;
            }
        }
    }

    /**
     * Bounds-checked lookup used by the adapters; a negative index, or one at or past the list
     * size, gives null instead of an exception.
     */
    public MenuButtonItem getMenuViewItem(int itemIndex) {
        if (itemIndex < 0 || itemIndex >= editMenuItems.size()) {
            return null;
        }
        return editMenuItems.get(itemIndex);
    }

    /**
     * buildMenu decodes bitmaps through getResources(), which relies on the context already passed
     * to super.
     */
    public WDEditMenuView(Context ctx, WDPage page) {
        super(ctx);
        buildMenu(ctx, page);
    }

    /**
     * One row's dp height converted with the app instance, times the line count; if 60 dp converts
     * to 120 px and there are two lines, the result is 240.
     */
    @Override
    public int getMenuTotalHeightInPixels() {
        return CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), menuLineHeightDp) * this.getLines();
    }

    /**
     * Only rebuilds editMenuItems and the static indices; it installs no adapter and does not
     * redraw, which reloadData does afterwards.
     */
    public void update(Context ctx, WDPage page) {
        buildMenu(ctx, page);
    }

    /**
     * A null page is treated as an inner Page. Indices are assigned before the list is replaced,
     * and the item order below must match assignPageIndices and the counts in countMenuItems.
     */
    private void buildMenu(Context context, WDPage page) {
        boolean isSocialBook = isCurrentBookSocial();
        WDPage.PageType pageType = WDPage.PageType.Page;
        if (page != null) {
            pageType = page.getPageType();
        }

        assignPageIndices(page);
        menuItemCount = countMenuItems(page);
        editMenuItems = new ArrayList<>();
        // Build menu
        if (isSocialBook) {
            // Social rear cover gets only the logo and profile buttons, matching the count of 2.
            if (pageType == WDPage.PageType.CoverRear) {
                // Rear cover
                MenuButtonItem item = new MenuButtonItem();
                item.view = null;
                item.label = PurpleRainApp.getLastInstance().getResources().getString(R.string.MENU_TXT_SOCIAL_LOGO);
                item.normalBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.icon_menu_logo);
                item.selectedBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.icon_menu_hightlight_logo);
                item.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                    @Override
                    public void onClick(MenuButtonItem item) {
                        if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                            photoBookFragmentRef.get().onClickLogo();
                        }
                    }
                };
                editMenuItems.add(item);

                MenuButtonItem item2 = new MenuButtonItem();
                item2.view = null;
                item2.label = PurpleRainApp.getLastInstance().getResources().getString(R.string.MENU_TXT_SOCIAL_PROFILE_PHOTO);
                item2.normalBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.menu_profile_bg_highlight);
                item2.selectedBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.menu_profile_bg_normal);
                item2.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                    @Override
                    public void onClick(MenuButtonItem item2) {
                        if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                            photoBookFragmentRef.get().onClickProfile();
                        }
                    }
                };
                editMenuItems.add(item2);
            } else if (pageType == WDPage.PageType.CoverFront || pageType == WDPage.PageType.Page) {
                // Front cover and pages
                MenuButtonItem item1 = new MenuButtonItem();
                // Social front cover and inner page get crop, background or enlarge, caption,
                // layout and delete, five items as countMenuItems reports; any other page type in
                // a social book adds no items.
                item1.view = null;
                item1.label = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_CROP);
                item1.normalBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.menu_crop_normal);
                item1.selectedBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.menu_crop_highlight);
                item1.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                    @Override
                    public void onClick(MenuButtonItem item1) {
                        if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                            photoBookFragmentRef.get().onClickCrop();
                        }
                    }
                };
                editMenuItems.add(item1);

                MenuButtonItem item2 = new MenuButtonItem();
                item2.view = null;
                // Inside this branch the page is CoverFront or Page, so the CoverRear test never
                // matches here: a front cover gets the background action and an inner page gets
                // enlarge in the same slot.
                if (pageType == WDPage.PageType.CoverFront || pageType == WDPage.PageType.CoverRear) {
                    item2.label = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_MENU_BACKGROUND);
                    item2.normalBitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.menu_background_normal);
                    item2.selectedBitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.menu_background_highlight);
                    item2.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                        @Override
                        public void onClick(MenuButtonItem item2) {
                            if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                                photoBookFragmentRef.get().onClickBackground_Cover();
                            }
                        }
                    };
                } else {
                    item2.label = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_ENLARGE);
                    item2.normalBitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.menu_enlarge_normal);
                    item2.selectedBitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.menu_enlarge_highlight);
                    item2.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                        @Override
                        public void onClick(MenuButtonItem item2) {
                            if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                                photoBookFragmentRef.get().onClickEnlargeShrink();
                            }
                        }
                    };
                }

                editMenuItems.add(item2);

                MenuButtonItem item3 = new MenuButtonItem();
                item3.view = null;
                // The front cover uses the cover caption label and inner pages the plain caption
                // label; both open onClickFont.
                item3.label = PurpleRainApp.getLastInstance().getResources().getString(pageType == WDPage.PageType.CoverFront ? R.string.EDIT_PAGE_MENU_TEXT_COVER_CAPTION : R.string.EDIT_PAGE_MENU_TEXT_CAPTION);
                item3.normalBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.menu_caption_normal);
                item3.selectedBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.menu_caption_highlight);
                item3.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                    @Override
                    public void onClick(MenuButtonItem item3) {
                        if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                            photoBookFragmentRef.get().onClickFont();
                        }
                    }
                };
                editMenuItems.add(item3);
                this.textItem = item3;

                MenuButtonItem item4 = new MenuButtonItem();
                item4.view = null;
                // Only CoverFront can match here, so it gets the covers label and an inner page
                // gets the layout label; both open onClickLayout.
                if (pageType == WDPage.PageType.CoverFront || pageType == WDPage.PageType.CoverRear) {
                    item4.label = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_COVERS);
                } else {
                    item4.label = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_LAYOUT);
                }

                item4.normalBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.menu_layout_normal);
                item4.selectedBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.menu_layout_highlight);
                item4.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                    @Override
                    public void onClick(MenuButtonItem item4) {
                        if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                            photoBookFragmentRef.get().onClickLayout();
                        }
                    }
                };
                editMenuItems.add(item4);

                MenuButtonItem item5 = new MenuButtonItem();
                item5.view = null;
                item5.label = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_DELETE);
                item5.normalBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.menu_delete_normal);
                item5.selectedBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.menu_delete_highlight);
                item5.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                    @Override
                    public void onClick(MenuButtonItem item5) {
                        if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                            photoBookFragmentRef.get().onClickDelete();
                        }
                    }
                };
                editMenuItems.add(item5);
            }
        } else {
            // Create menu for standard book
            MenuButtonItem item1 = new MenuButtonItem();
            // Standard book: crop, background, then either logo and author (rear cover) or caption
            // and shape, then layout, enlarge on inner pages only, and delete, which gives 7 items
            // for a Page and 6 otherwise.
            item1.view = null;
            item1.label = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_CROP);
            item1.normalBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.menu_crop_normal);
            item1.selectedBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.menu_crop_highlight);
            item1.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                @Override
                public void onClick(MenuButtonItem item1) {
                    if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                        photoBookFragmentRef.get().onClickCrop();
                    }
                }
            };
            editMenuItems.add(item1);

            MenuButtonItem item2 = new MenuButtonItem();
            item2.view = null;
            item2.label = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_MENU_BACKGROUND);
            item2.normalBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.menu_background_normal);
            item2.selectedBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.menu_background_highlight);
            // Copied to a final local so the anonymous listener can read it; the analytics event
            // fires only for inner pages, while every page type opens the background action.
            final WDPage.PageType capturedType = pageType;
            item2.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                @Override
                public void onClick(MenuButtonItem item2) {
                    if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                        if (capturedType == WDPage.PageType.Page) {
                            AmplitudeValueHelper.editPageBackgroundTapped();
                        }

                        photoBookFragmentRef.get().onClickBackground_Cover();
                    }
                }
            };
            editMenuItems.add(item2);

            // On the rear cover, logo and author take slots 2 and 3 in place of caption and shape.
            if (pageType == WDPage.PageType.CoverRear) {
                // Logo
                MenuButtonItem item = new MenuButtonItem();
                item.view = null;
                item.label = PurpleRainApp.getLastInstance().getResources().getString(R.string.MENU_TXT_SOCIAL_LOGO);
                item.normalBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.icon_menu_logo);
                item.selectedBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.icon_menu_hightlight_logo);
                item.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                    @Override
                    public void onClick(MenuButtonItem item) {
                        if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                            photoBookFragmentRef.get().onClickLogo();
                        }
                    }
                };
                editMenuItems.add(item);

                // Author
                MenuButtonItem item3 = new MenuButtonItem();
                item3.view = null;
                // page is non-null here because CoverRear can only come from page.getPageType();
                // the label switches between hide and add depending on whether the dedication is
                // shown.
                item3.label = CountryLocale.getString(page.isShowDediction() ? R.string.EDIT_PAGE_MENU_HIDE_AUTHOR : R.string.EDIT_PAGE_MENU_ADD_AUTHOR);
                item3.normalBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.menu_caption_normal);
                item3.selectedBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.menu_caption_highlight);
                item3.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                    @Override
                    public void onClick(MenuButtonItem item3) {
                        if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                            // Unlike the other handlers, this one passes the tapped item on to the
                            // fragment.
                            photoBookFragmentRef.get().onClickDedication(item3);
                        }
                    }
                };
                editMenuItems.add(item3);
                this.textItem = item3;
            } else {
                // Caption
                MenuButtonItem item3 = new MenuButtonItem();
                item3.view = null;
                item3.label = PurpleRainApp.getLastInstance().getResources().getString(pageType == WDPage.PageType.CoverFront ? R.string.EDIT_PAGE_MENU_TEXT_COVER_CAPTION : R.string.EDIT_PAGE_MENU_TEXT_CAPTION);
                item3.normalBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.menu_caption_normal);
                item3.selectedBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.menu_caption_highlight);
                item3.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                    @Override
                    public void onClick(MenuButtonItem item3) {
                        if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                            photoBookFragmentRef.get().onClickFont();
                        }
                    }
                };
                editMenuItems.add(item3);
                this.textItem = item3;

                // Change shape
                MenuButtonItem item4 = new MenuButtonItem();
                item4.view = null;
                item4.label = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_CHANGE_SHAPE);
                item4.normalBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.menu_change_shape_normal);
                item4.selectedBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.menu_change_shape_highlight);
                item4.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                    @Override
                    public void onClick(MenuButtonItem item4) {
                        if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                            photoBookFragmentRef.get().onClickChangeShape();
                        }
                    }
                };
                editMenuItems.add(item4);
            }

            // Layout
            MenuButtonItem item5 = new MenuButtonItem();
            item5.view = null;
            if (pageType == WDPage.PageType.CoverFront || pageType == WDPage.PageType.CoverRear) {
                item5.label = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_COVERS);
            } else {
                item5.label = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_LAYOUT);
            }

            item5.normalBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.menu_layout_normal);
            item5.selectedBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.menu_layout_highlight);
            item5.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                @Override
                public void onClick(MenuButtonItem item5) {
                    if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                        photoBookFragmentRef.get().onClickLayout();
                    }
                }
            };
            editMenuItems.add(item5);

            // Enlarge
            if (pageType == WDPage.PageType.Page) {
                MenuButtonItem item6 = new MenuButtonItem();
                item6.view = null;
                item6.label = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_ENLARGE);
                item6.normalBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.menu_enlarge_normal);
                item6.selectedBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.menu_enlarge_highlight);
                item6.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                    @Override
                    public void onClick(MenuButtonItem item6) {
                        if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                            photoBookFragmentRef.get().onClickEnlargeShrink();
                        }
                    }
                };
                editMenuItems.add(item6);
            }

            // Delete
            MenuButtonItem item7 = new MenuButtonItem();
            item7.view = null;
            item7.label = PurpleRainApp.getLastInstance().getResources().getString(R.string.EDIT_PAGE_MENU_TEXT_DELETE);
            item7.normalBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.menu_delete_normal);
            item7.selectedBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.menu_delete_highlight);
            item7.clickListener = new MenuButtonItem.MenuButtonClickListener() {
                @Override
                public void onClick(MenuButtonItem item7) {
                    if (photoBookFragmentRef != null && photoBookFragmentRef.get() != null) {
                        photoBookFragmentRef.get().onClickDelete();
                    }
                }
            };
            editMenuItems.add(item7);
        }
    }

    /**
     * Sets the visible flag on every item, which addItemsToUI later passes to button.setEnable,
     * and enables or disables this view itself; nothing is redrawn here.
     */
    public void enable(boolean enable) {
        for (MenuButtonItem item : editMenuItems) {
            item.visible = enable;
        }
        if (enable) {
            this.setEnabled(true);
        } else {
            this.setEnabled(false);
        }
    }

    public void enableItem(int index, boolean enable) {
        // Returns quietly when there is nothing to change; an out-of-range index makes get throw
        // IndexOutOfBoundsException, which the catch prints instead of propagating.
        if (editMenuItems == null || editMenuItems.size() <= 0) {
            return ;
        }

        try {
            MenuButtonItem item = editMenuItems.get(index);
            if (item != null) {
                item.visible = enable;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads only when the fragment behind the weak reference is a WDEditPageFragment; otherwise,
     * or when it is gone, the call does nothing.
     */
    public void resetTextMenu(WDPage page) {
        if (photoBookFragmentRef == null || photoBookFragmentRef.get() == null) {
            return ;
        }

        if (photoBookFragmentRef.get() instanceof WDEditPageFragment) {
            this.reloadData(page);
        }
    }

    public void reloadData(final WDPage page) {
        // Without a page or a live fragment the item list is kept as it is and only the base view
        // reloads.
        if (page == null || photoBookFragmentRef.get() == null) {
            super.reloadData();
            return;
        }

        // Snapshot of each old item's visible flag by position, taken before update replaces the
        // list.
        ArrayList<Boolean> menuItemsStatus = new ArrayList<Boolean>();
        for (MenuButtonItem item : editMenuItems) {
            if (item != null) {
                menuItemsStatus.add(item.visible);
            }
        }

        // Rebuilds the list and reassigns the static indices for the new page, using the
        // fragment's context.
        update(photoBookFragmentRef.get().getContext(), page);

        // Slots that the old snapshot lacks keep the new item's own flag.
        while (menuItemsStatus.size() < editMenuItems.size()) {
            menuItemsStatus.add(editMenuItems.get(menuItemsStatus.size()).visible);
        }

        final WDEditMenuView finalMenuView = this;
        // A fresh adapter captures the new page, so its item count follows that page.
        MenuViewAdapter adapter = new MenuViewAdapter() {
            @Override
            public int getMenuLineHeight() {
                return menuLineHeightDp;
            }

            @Override
            public int getNumberOfMenuItems() {
                menuItemCount = countMenuItems(page);
                return menuItemCount;
            }

            @Override
            public MenuButtonItem getMenuViewItemWithItemIndex(int index) {
                return finalMenuView.getMenuViewItem(index);
            }
        };

        this.setMenuViewAdapter(adapter);

        // Flags are restored by slot, not by action: the flag from old slot 5 goes to whatever
        // item now sits in slot 5, using the indices update has just reassigned.
        if (isCurrentBookSocial()) {
            if (page.getPageType() == WDPage.PageType.CoverRear) {
                enableItem(indexLogo, menuItemsStatus.get(indexLogo));
                enableItem(indexProfile, menuItemsStatus.get(indexProfile));
            } else if (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.Page) {
                enableItem(indexCrop, menuItemsStatus.get(indexCrop));
                enableItem(indexBackground, menuItemsStatus.get(indexBackground));
                enableItem(indexCaption, menuItemsStatus.get(indexCaption));
                enableItem(indexLayout, menuItemsStatus.get(indexLayout));
                enableItem(indexDelete, menuItemsStatus.get(indexDelete));
            }
        } else {
            enableItem(indexCrop, menuItemsStatus.get(indexCrop));
            enableItem(indexBackground, menuItemsStatus.get(indexBackground));
            enableItem(indexCaption, menuItemsStatus.get(indexCaption));
            enableItem(indexLayout, menuItemsStatus.get(indexLayout));
            enableItem(indexDelete, menuItemsStatus.get(indexDelete));
            enableItem(indexShape, menuItemsStatus.get(indexShape));
            // indexEnlarge is reassigned only for inner pages, so it is applied only then.
            if (page.getPageType() == WDPage.PageType.Page) {
                enableItem(indexEnlarge, menuItemsStatus.get(indexEnlarge));
            }
        }

        // Redraws with the restored flags.
        super.reloadData();
    }

    /**
     * The counts must match buildMenu: social rear cover 2, social front cover or inner page 5,
     * standard inner page 7, other standard pages 6. A null page counts as an inner page, and any
     * other social page type falls back to 6.
     */
    private static int countMenuItems(WDPage page) {
        WDPage.PageType pageType = WDPage.PageType.Page;
        if (page != null) {
            pageType = page.getPageType();
        }

        boolean isSocialBook = isCurrentBookSocial();

        if (isSocialBook) {
            if (pageType == WDPage.PageType.CoverRear) {
                return 2;
            } else if (pageType == WDPage.PageType.CoverFront || pageType == WDPage.PageType.Page) {
                return 5;
            }
        } else {
            if (pageType == WDPage.PageType.Page) {
                return 7;
            } else {
                return 6;
            }
        }

        return 6;
    }

    /**
     * Reads the current book from the PhotoBookManager singleton on each call, so the result
     * follows whichever book is current at that moment.
     */
    private static boolean isCurrentBookSocial() {
        return PhotoBookManager.getInstance().getCurrentPhotoBook().isSocialBook();
    }

    /**
     * Buttons are reused by position from itemButtons when one exists and created otherwise. Each
     * is wired to its item's listener, enabled from item.visible, placed with
     * createButtonLayoutParams and brought to the front; items that carry their own view are added
     * as they are.
     */
    @Override
    protected void addItemsToUI() {
        Rect lineRect = getMenuBarRect();
        int buttonHeight = getMenuButtonHeight();

        FrameLayout mainLayout = (FrameLayout) findViewById(R.id.main_layout);

        for (int index = 0; index < menuItems.size(); index++) {
            final MenuButtonItem item = menuItems.get(index);

            if (item.view == null) {

                WDMenuViewButton button = null;
                if (itemButtons.size() > index) {
                    button = (WDMenuViewButton) itemButtons.get(index);
                } else {
                    button = new WDMenuViewButton(context);
                }

                // item.clickListener is read at tap time, so the listener set on the item when the
                // tap happens is the one called.
                WDMenuViewButton.ButtonClickListener clickListener = new WDMenuViewButton.ButtonClickListener() {
                    @Override
                    public void onClick(WDMenuViewButton b) {
                        if (item.clickListener != null) {
                            item.clickListener.onClick(item);
                        }
                    }
                };
                button.setButtonProperty(item.normalBitmap, item.selectedBitmap, item.label, clickListener);
                button.setEnable(item.visible);
                button.resetElementPosition();

                // check if the button is not already in the list
                boolean bAlreadyInArray = false;
                for (View v : itemButtons) {
                    if (v.equals(button)) {
                        bAlreadyInArray = true;
                    }
                }
                if (!bAlreadyInArray) {
                    itemButtons.add(button);
                }

                // always update the layout of the button
                FrameLayout.LayoutParams params = createButtonLayoutParams(lineRect, buttonHeight, index);

                // A new button has no parent and is added; a reused one is already in the layout
                // and only gets new params.
                if (button.getParent() == null) {
                    mainLayout.addView(button, params);
                } else {
                    mainLayout.updateViewLayout(button, params);
                }

                mainLayout.bringChildToFront(button);

            } else {
                mainLayout.addView(item.view);
                itemButtons.add(item.view);
            }
        }
    }

    /**
     * Finds the side padding and the spacing for the item's row; context must be an Activity,
     * since it is cast to read the screen width. The short first row of an uneven split starts
     * with padding equal to one button width and a minimum spacing-to-padding ratio of 1.5; other
     * rows start with half a width and a ratio of 2.
     */
    public Map<String, Double> getBtnSizeAndPadding(int itemIndex) {
        Map<String, Double> result = new HashMap<String, Double>();

        DisplayMetrics metrics = new DisplayMetrics();
        Activity translucentActivity = (Activity) context;
        Display display = translucentActivity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        double paddingX;
        double btnSpace;
        double btnWidth = getIconOrViewWidth();
        int oneLineMenuNums = getCountInLine(itemIndex);
        double minPadding;
        // itemIndex < itemCount / lines picks out the first row when the count does not split
        // evenly; e.g. 7 items over 2 lines gives first-row indices 0 to 2.
        if (itemCount % getLines() != 0 && itemIndex < (itemCount / getLines())) {
            minPadding = 1.5;
            paddingX = btnWidth * 1.0;
        } else {
            minPadding = 2;
            paddingX = btnWidth * 0.5;
        }

        // widen the side padding until the spacing no longer exceeds the button width or the padding ratio
        while (true) {
            btnSpace = (screenWidth - paddingX * 2.0) / (double) (oneLineMenuNums - 1);
            if (btnSpace <= btnWidth || btnSpace * 1.0 / paddingX < minPadding) {
                break;
            }
            paddingX += 5;
        }

        result.put("paddingX", paddingX);
        result.put("btnSpace", btnSpace);

        return result;
    }

    /**
     * Centres the button on its column: the left edge is paddingX plus column times btnSpace, less
     * half the button width, and the top centres it in its row relative to the bar top.
     */
    private FrameLayout.LayoutParams createButtonLayoutParams(Rect lineRect, int buttonHeight, int itemIndex) {
        int oneLineMenuNums = getCountInLine(itemIndex);

        int buttonWidth = getMenuButtonWidth(itemIndex);

        double paddingX = getBtnSizeAndPadding(itemIndex).get("paddingX");

        double btnSpace = getBtnSizeAndPadding(itemIndex).get("btnSpace");

        Logger.info("WDEditMenuView", "paddingX  " + paddingX + ", btnSpace  " + btnSpace + ", btnWidth:  " + buttonWidth);

        // On an uneven split, second-row indices are shifted by one so they start at column 0:
        // with 7 items on 2 lines, indices 3 to 6 give (i+1) % 4 = 0 to 3, while indices 0 to 2
        // use i % 3. With the numbers above and a 100 px button, index 1 lands at 220 + 320 - 50 =
        // 490.
        double btnX = paddingX + btnSpace * ((itemCount % getLines() != 0 && itemIndex > (itemCount / getLines()) - 1) ? (itemIndex + 1) % oneLineMenuNums : itemIndex %oneLineMenuNums) - buttonWidth * 0.5;

        Rect currentLineRect = getLineFrameWithItemIndex(itemIndex);
        // Row top relative to the bar, plus half the row height, minus half the button height.
        double btnY = currentLineRect.top - lineRect.top + currentLineRect.height() * 0.5 - buttonHeight * 0.5;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;

        params.leftMargin = (int) (btnX);
        params.topMargin = (int) btnY;
        params.width = buttonWidth;
        params.height = buttonHeight;
        return params;
    }

    /**
     * Two items is the social rear-cover case, laid out by hand; any other count re-runs
     * createButtonLayoutParams for every button.
     */
    @Override
    protected void updateItemsPosition() {
        DisplayMetrics metrics = new DisplayMetrics();
        Activity translucentActivity = (Activity) context;
        Display display = translucentActivity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        if (itemCount == 2) {

            Rect lineRect = getMenuBarRect();

            // update the current view frame
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
            layoutParams.height = lineRect.height();
            setLayoutParams(layoutParams);
            int buttonHeight = getMenuButtonHeight();

            for (int index = 0; index < itemButtons.size(); index++) {
                int buttonWidth = getMenuButtonWidth(index);
                View v = itemButtons.get(index);
                TextView subTitle = ((WDMenuViewButton) v).getDescText();

                // Buttons are told apart by their label text, compared with the logo and profile
                // strings; a button with an empty label is skipped.
                String categoryName = subTitle.getText().toString();

                if (TextUtils.isEmpty(categoryName)){
                    continue;
                }

                Rect currentLineRect = getLineFrameWithItemIndex(index);

                //set btn Y
                double topY = currentLineRect.top - lineRect.top + currentLineRect.height() * 0.5 - buttonHeight * 0.5;

                FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) v.getLayoutParams();
                layoutParams1.topMargin = (int) topY;
                layoutParams1.width = buttonWidth;
                layoutParams1.height = buttonHeight;

                if (categoryName.equals(context.getString(R.string.MENU_TXT_SOCIAL_LOGO))) {
                    // Centres the logo at three eighths of the screen width: on a 1080 px screen
                    // with a 100 px button the left edge is 405 - 50 = 355.
                    double logoLeft = 1.5 * 0.25 * screenWidth - buttonWidth * 0.5;
                    layoutParams1.leftMargin = (int) logoLeft;
                    ViewGroup mainLayout = (ViewGroup) findViewById(R.id.main_layout);
                    mainLayout.updateViewLayout(v, layoutParams1);

                } else if (categoryName.equals(context.getString(R.string.MENU_TXT_SOCIAL_PROFILE_PHOTO))) {
                    // When the button is narrower than a quarter of the screen, this centres the
                    // profile button at five eighths of the width, mirroring the logo: 540 + 0.5 *
                    // (270 - 100) = 625, so its centre is 675.
                    double profileLeft = 0.5 * screenWidth + 0.5 * Math.abs(0.25 * screenWidth - buttonWidth);
                    layoutParams1.leftMargin = (int) profileLeft;
                    ViewGroup mainLayout = (ViewGroup) findViewById(R.id.main_layout);
                    mainLayout.updateViewLayout(v, layoutParams1);
                } else {
                    // A button with any other label is hidden.
                    v.setVisibility(View.GONE);
                }
            }

        } else {
            Rect lineRect = getMenuBarRect();

            // update the current view frame
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
            layoutParams.height = lineRect.height();
            setLayoutParams(layoutParams);
            // now update each button
            int buttonHeight = getMenuButtonHeight();
            for (int index = 0; index < itemButtons.size(); index++) {
                View v = itemButtons.get(index);
                // Undoes a GONE set by the two-item case, since buttons are reused by position.
                if (v.getVisibility() != View.VISIBLE) {
                    v.setVisibility(View.VISIBLE);
                }
                FrameLayout.LayoutParams params = createButtonLayoutParams(lineRect, buttonHeight, index);
                ViewGroup mainLayout = (ViewGroup) findViewById(R.id.main_layout);
                mainLayout.updateViewLayout(v, params);
            }
        }
    }

    /**
     * With more items than fit on one line, returns the band of the item's row, which spans the
     * full bar width from x 0 and has its top offset by row times menuLineHeight; otherwise it
     * returns the whole bar rect.
     */
    @Override
    protected Rect getLineFrameWithItemIndex(int itemIndex) {
        int limitCountEachLine = getLimitCountEachLine();
        double menuLineHeight = this.menuLineHeight;

        Rect result = getMenuBarRect();
        if (itemCount > limitCountEachLine) {
            int yLineIndex = getYLineIndex(itemIndex);
            double originY = result.top + yLineIndex * menuLineHeight;
            double originX = 0;
            result = new Rect((int) originX, (int) originY, (int) (originX + result.width()), (int) (originY + menuLineHeight));
        }

        return result;
    }

    /**
     * Uneven split: each row index comes from (itemIndex + 1) divided by (itemCount + 1) / lines,
     * so with 7 items on 2 lines indices 0 to 2 land on row 0 and 3 to 6 on row 1. Even split: the
     * index is divided by the items per row, e.g. 6 items on 2 lines give rows 0,0,0,1,1,1.
     */
    public int getYLineIndex(int itemIndex){

        int yRowIndex;
        if (itemCount % getLines() != 0) {
            int itemsPerLine = (itemCount + 1) / getLines();
            yRowIndex = (itemIndex + 1) / itemsPerLine;
        } else {
            yRowIndex = itemIndex / (itemCount / getLines());
        }

        return yRowIndex;
    }

    /**
     * With an uneven split, rows after the first hold one more button: 7 items on 2 lines give 3
     * for indices 0 to 2 and 4 for indices 3 to 6. On a single line the result is itemCount.
     */
    public int getCountInLine(int itemIndex){

        int oneLineMenuNums ;

        if (itemCount % getLines() != 0 && itemIndex > (itemCount / getLines()) - 1) {
            oneLineMenuNums = itemCount / getLines() + 1;
        } else {
            oneLineMenuNums = itemCount / getLines();
        }
        return oneLineMenuNums;
    }

}
