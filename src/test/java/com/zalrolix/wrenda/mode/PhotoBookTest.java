/*
 * Checks PhotoBook's page list. Front cover, front-cover back, the inner pages, the add-page
 * entry, rear-cover back and rear cover always sit in that order. The tests check that list, the
 * page counts derived from it, and the changes made by adding, moving and removing pages. Every
 * test loads the shipped layout templates first, since the pages of a new book are built after
 * that.
 */
package com.zalrolix.wrenda.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.mode.WDPage.PageType;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The page list a book keeps: two front pages, the inner pages, the "add page" entry and two rear
 * pages; what the designer counts, adds, moves and removes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurpleRainApp.class)
public class PhotoBookTest {

    /**
     * Runs before each test, so every book below is built with the same templates loaded.
     */
    @Before
    public void setUp() throws Exception {
        // The layout templates the app ships, read in as the app does at start.
        LayoutTemplateManager.getInstance().restoreLocalDB(true);
    }

    /**
     * Reads the page type of each entry of getAllPages, the list that includes the add-page entry
     * and both covers.
     */
    private static PageType[] types(PhotoBook book) {
        ArrayList<WDPage> pages = book.getAllPages();
        PageType[] types = new PageType[pages.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = pages.get(i).getPageType();
        }
        return types;
    }

    @Test
    public void aNewBookHasTheMinimumInnerPagesBetweenItsCovers() {
        PhotoBook book = new PhotoBook("1.6", false);
        PageType[] types = types(book);
        int inner = DeveloperPreferences.pageMinNum();

        // Two front entries, the inner pages, the add page and two rear entries give inner + 5.
        assertEquals(inner + 5, types.length);
        assertEquals(PageType.CoverFront, types[0]);
        assertEquals(PageType.CoverFrontBack, types[1]);
        for (int i = 2; i < 2 + inner; i++) {
            assertEquals(PageType.Page, types[i]);
        }
        assertEquals(PageType.AddPage, types[types.length - 3]);
        assertEquals(PageType.CoverRearBack, types[types.length - 2]);
        assertEquals(PageType.CoverRear, types[types.length - 1]);
        // Covers and the add page are not counted as inner pages.
        assertEquals(inner, book.getInternalPageCount());
    }

    @Test
    public void theAddPageShowsOnlyWithAnOddNumberOfInnerPages() {
        // With the second argument true, the book starts with an even number of inner pages.
        PhotoBook book = new PhotoBook("1.6", true);
        int inner = book.getInternalPageCount();
        assertEquals(0, inner % 2);
        // even: the add page is not shown, the rear cover is the last UI page
        assertEquals(inner + 4, book.getAllUIPageCount());
        assertEquals(inner + 3, book.getPageIndex(book.getPageCoverRear()));
        assertSame(book.getPageCoverRear(), book.getPage(inner + 3));

        // Adds one page at the end of the inner pages, which makes the count odd.
        book.addPages(PageAdder.PagePosition.END, 0, 1);
        PageType[] types = types(book);
        assertEquals(inner + 1, book.getInternalPageCount());
        assertEquals(PageType.Page, types[types.length - 4]);
        assertEquals(PageType.AddPage, types[types.length - 3]);
        // With an odd count the add page is shown: (inner + 1) + 5 = inner + 6 UI pages.
        assertEquals(inner + 6, book.getAllUIPageCount());
    }

    @Test
    public void innerPagesMoveInOrderAndOnlyInnerPagesAreRemoved() {
        PhotoBook book = new PhotoBook("1.6", false);
        ArrayList<WDPage> pages = book.getAllPages();
        WDPage a = pages.get(2);
        WDPage b = pages.get(3);
        WDPage c = pages.get(4);

        // Moving index 2 to 4 takes a out and puts it back at 4, so b and c each shift down by one
        // place.
        assertTrue(book.movePage(2, 4));
        assertSame(b, pages.get(2));
        assertSame(c, pages.get(3));
        assertSame(a, pages.get(4));

        // Removing either cover leaves the list unchanged; only an inner page is taken out.
        int size = pages.size();
        book.removePage(book.getPageCoverFront());
        book.removePage(book.getPageCoverRear());
        assertEquals(size, pages.size());
        book.removePage(a);
        assertEquals(size - 1, pages.size());
        assertEquals(-1, pages.indexOf(a));
    }
}
