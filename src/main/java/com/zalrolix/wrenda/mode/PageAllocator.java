/*
 * Creates WDPage objects through WDPage.allocWDPageByPageType, either from a page type and square
 * flag or from saved JSON and its owning book; both factories are static and do not use the held
 * book.
 */
package com.zalrolix.wrenda.mode;

import org.json.JSONObject;

class PageAllocator extends BaseBookHolder {

    private static final String TAG = PageAllocator.class.getSimpleName();

    public PageAllocator(PhotoBook book) {
        super(book);
    }

    public static WDPage allocWDPage(WDPage.PageType type, boolean square) {
        WDPage page = WDPage.allocWDPageByPageType(type, square);
        return page;
    }

    public static WDPage allocWDPage(JSONObject json, PhotoBook book) {
        WDPage page = WDPage.allocWDPageByPageType(json, book);
        return page;
    }
}
