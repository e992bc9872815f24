package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Adding and removing pages in the page grid: a tap adds one spread, the book never grows past
 * the maximum page count nor shrinks under the minimum (a page is then only emptied). The screen
 * keeps its page receiver while a screen it started returns, and left with back lets go of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurpleRainApp.class)
public class ArrangePageFragmentTest {

    private PhotoBook book;
    private ArrangePageFragment fragment;

    @Before
    public void setUp() throws Exception {
        // The layout templates the app ships, read in as the app does at start.
        LayoutTemplateManager.getInstance().restoreLocalDB(true);
        book = new PhotoBook("1.0", false);
        PhotoBookManager.getInstance().setCurrentPhotoBook(book);
        fragment = new ArrangePageFragment();
    }

    @Test
    public void addsOneSpreadAfterTheTappedPageUpToTheMaximum() {
        int min = DeveloperPreferences.pageMinNum();
        assertEquals(min, book.getInternalPageCount());
        WDPage firstInner = book.getPage(2);

        // Grid position 3 is page 2, the first inner page: the spread goes after it.
        fragment.addPagesAfter(3);
        assertEquals(min + 2, book.getInternalPageCount());
        assertSame(firstInner, book.getPage(2));
        assertEquals(WDPage.PageType.Page, book.getPage(3).getPageType());

        SecurePreferenceManager.instance().putInt("maxPages", min + 3);
        fragment.addPagesAfter(3);
        assertEquals(min + 2, book.getInternalPageCount());
    }

    @Test
    public void deletesPagesDownToTheMinimumThenOnlyEmptiesThem() {
        int min = DeveloperPreferences.pageMinNum();
        fragment.addPagesAfter(3);

        fragment.onPageDeleted(3);
        assertEquals(min + 1, book.getInternalPageCount());
        fragment.onPageDeleted(3);
        assertEquals(min, book.getInternalPageCount());

        WDPage atMinimum = book.getPage(2);
        fragment.onPageDeleted(3);
        assertEquals(min, book.getInternalPageCount());
        assertSame(atMinimum, book.getPage(2));
        assertEquals(0, atMinimum.getAllPhotos().size());
    }

    /** The receivers the app-wide local broadcast manager holds for the pages' enlarge/shrink. */
    private static int enlargeShrinkReceivers() throws Exception {
        java.lang.reflect.Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> records = ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance())))
                .get("dialog_enlarge_shrink");
        return records == null ? 0 : records.size();
    }

    @Test
    @Config(qualifiers = "land")
    public void arrangeLeftWithBackLetsGoOfItsPageReceiver() throws Exception {
        int before = enlargeShrinkReceivers();
        ActivityController<WDArrangePageActivity> arranging = Robolectric.buildActivity(WDArrangePageActivity.class).setup();
        assertEquals(before + 1, enlargeShrinkReceivers());

        arranging.get().onBackPressed();
        arranging.pause().stop().destroy();
        assertEquals(before, enlargeShrinkReceivers());
    }

    @Test
    @Config(qualifiers = "land")
    public void arrangeKeepsItsPageReceiverAfterAStartedScreenReturns() throws Exception {
        int before = enlargeShrinkReceivers();
        ActivityController<WDArrangePageActivity> arranging = Robolectric.buildActivity(WDArrangePageActivity.class).setup();
        // The cover layout screen, started from the photo picker, is left with back.
        arranging.get().onActivityResult(1006, Activity.RESULT_CANCELED, null);
        assertEquals(before + 1, enlargeShrinkReceivers());
        arranging.pause().stop().destroy();
    }
}
