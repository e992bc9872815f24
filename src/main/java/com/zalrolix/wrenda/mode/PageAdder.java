/*
 * Inserts new pages into the book's shared page list, then refreshes backgrounds and saves the
 * book. Insert positions are counted from both ends of that list: BEGIN and AFTER skip its first
 * two entries, while END and addPage go before its last three. One addPages overload also places
 * one photo per new page by item id; new pages come from PageAllocator.
 */
package com.zalrolix.wrenda.mode;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;

import java.util.ArrayList;

public class PageAdder extends BaseBookHolder {
    private static final String TAG = PageAdder.class.getSimpleName();

    public enum PagePosition {
        BEGIN, END, AFTER
    }

    public PageAdder(PhotoBook pageBook) {
        super(pageBook);
    }

    /**
     * An empty list, or a computed index of zero or less, only logs and returns; an index above
     * the list size makes ArrayList.add throw.
     */
    public void addPages(PagePosition position, int index, int numberOfNewPages, boolean square) {
        ArrayList<WDPage> internPages = pageBook.getAllPages();
        if (internPages.isEmpty()) {
            Logger.e(TAG, "addPages--->pages.isEmpty");
            return;
        }
        int indexResult = 0;
        // With 10 entries: BEGIN gives 2, AFTER with index 3 gives 5, END gives 7; three or fewer
        // entries make END zero or less.
        switch (position) {
            case BEGIN:
                indexResult = 2;
                break;
            case AFTER:
                indexResult = 2 + index;
                break;
            default:
                indexResult = internPages.size() - 3;
                break;
        }
        if (indexResult <= 0) {
            Logger.e(TAG, "addPages--->indexResult <= 0");
            return;
        }
        // Each page goes in at the same index, pushing earlier ones right; END on 10 entries with
        // 3 new pages fills 7 to 9.
        for (int i = 0; i < numberOfNewPages; i++) {
            WDPage internPage = PageAllocator.allocWDPage(WDPage.PageType.Page, square);
            internPages.add(indexResult, internPage);
            internPage.setParent(pageBook);
        }
        pageBook.updateAllPageBg();
        pageBook.save();
    }

    /**
     * photoItemIds must not be null; an empty list delegates to the plain overload, otherwise
     * photos are filled before the single save so they are persisted with the pages.
     */
    public void addPages(PagePosition position, int index, int numberOfNewPages, ArrayList<String> photoItemIds, boolean square) {
        if (photoItemIds.isEmpty()) {
            addPages(position, index, numberOfNewPages, square);
        } else {
            ArrayList<WDPage> internPages = pageBook.getAllPages();
            if (internPages.isEmpty()) {
                Logger.e(TAG, "addPages--->pages.isEmpty");
                return;
            }
            int indexResult = 0;
            switch (position) {
                case BEGIN:
                    indexResult = 2;
                    break;
                case AFTER:
                    indexResult = 2 + index;
                    break;
                default:
                    indexResult = internPages.size() - 3;
                    break;
            }
            if (indexResult <= 0) {
                Logger.e(TAG, "addPages--->indexResult <= 0");
                return;
            }

            for (int i = 0; i < numberOfNewPages; i++) {
                WDPage internPage = PageAllocator.allocWDPage(WDPage.PageType.Page, square);
                internPages.add(indexResult, internPage);
                internPage.setParent(pageBook);
            }
            pageBook.updateAllPageBg();
            fillPhotoSlots(indexResult, photoItemIds);
            pageBook.save();
        }
    }

    /**
     * Photo i goes on the page at list index index + i, since getInternalPage adds back the 2
     * subtracted here. Each gets the first slot of the page's layout, or no slot when the page has
     * no layout template, with face info on and edit info seeded from the item's image size.
     */
    private void fillPhotoSlots(int index, ArrayList<String> itemIDs) {
        int offset = index - 2;
        for (int i = 0; i < itemIDs.size(); i++) {
            PhotoItem photoItem = pageBook.getItemByItemID(itemIDs.get(i));
            WDPage internPage = getInternalPage(offset + i);
            WDPhoto photo = new WDPhoto();
            photo.setParent(internPage);

            LayoutTemplate layoutTemplate = internPage.getLayoutTemplate();
            if (layoutTemplate != null) {
                ArrayList<PhotoSlot> slots = layoutTemplate.getLayoutTemplatePhotoSlots(internPage.getLayout());
                photo.setSlotIndex(slots.get(0).name);

            }
            photo.itemID = photoItem.getItemID();
            photo.setUseFaceInfo(true);
            internPage.addPhoto(photo);
            internPage
                    .initEditInfo(photo.getSlotName(), photo, new PhotoEditHelperBase.BitmapObject(photoItem.getItemID(), photoItem.getImageWidth(), photoItem.getImageHeight()));
        }
    }

    public WDPage addPage(WDPage page) {
        ArrayList<WDPage> internPages = pageBook.getAllPages();
        if (internPages.isEmpty()) {
            Logger.e(TAG, "addPages--->pages.isEmpty");
            return null;
        }
        // Needs at least three entries, or the insert index is negative and ArrayList.add throws.
        internPages.add(internPages.size() - 3, page);
        page.setParent(pageBook);
        page.setPageBg(pageBook.getBookBg());
        pageBook.save();
        return page;
    }

    public WDPage addPageWithType(WDPage.PageType type, boolean square) {
        WDPage internPage = PageAllocator.allocWDPage(type, square);
        return addPage(internPage);
    }

    /**
     * Accepts index 0 to size minus 3 and inserts at index + 1, so with 10 entries index 7 is the
     * highest allowed and lands at 8.
     */
    public WDPage addPageWithType(int index, WDPage.PageType type, boolean square) {
        ArrayList<WDPage> internPages = pageBook.getAllPages();
        if (internPages.isEmpty()) {
            Logger.e(TAG, "addPages--->pages.isEmpty");
            return null;
        }
        if (index < 0 || index > internPages.size() - 3) {
            Logger.e(TAG, "addPageWithType--->index is out of bounds! index = " + index);
            return null;
        }
        WDPage internPage = PageAllocator.allocWDPage(type, square);
        internPages.add(index + 1, internPage);
        internPage.setParent(pageBook);
        internPage.setPageBg(pageBook.getBookBg());
        pageBook.save();
        return internPage;
    }

    /**
     * Appends at the very end and, unlike the other adders, does not save; only a null list is
     * rejected, so an empty list still gets the page.
     */
    public WDPage doAddPageWithType(WDPage.PageType type, boolean square) {
        ArrayList<WDPage> internPages = pageBook.getAllPages();
        if (internPages == null) {
            Logger.e(TAG, "addPages--->pages.isEmpty");
            return null;
        }
        WDPage internPage = PageAllocator.allocWDPage(type, square);
        internPages.add(internPage);
        internPage.setParent(pageBook);
        internPage.setPageBg(pageBook.getBookBg());
        return internPage;
    }
}
