/*
 * Loads the layout templates the app ships, makes a new PhotoBook the current book and builds page
 * views 560 by 420 from it. The first test checks that a page builds one slot view per photo slot
 * and that the gesture view and the selected slot are the first of them; the second checks that
 * repeated refreshes of a spine view keep the same number of caption wrappers.
 */
package com.zalrolix.wrenda.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A page view builds a slot view for each photo slot its template's z-order names, and the page
 * editor's selected slot (Crop, double tap) is the first of them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurpleRainApp.class)
public class WDPageViewTest {

    @Test
    public void buildsTheSlotViewsNamedInTheZOrder() throws Exception {
        // The layout templates the app ships, read in as the app does at start.
        LayoutTemplateManager.getInstance().restoreLocalDB(true);
        PhotoBook book = new PhotoBook("1.0", false);
        PhotoBookManager.getInstance().setCurrentPhotoBook(book);

        // Page index 2 uses a single-slot template, so only p1 gets a view.
        WDPageView view = book.getPage(2).getPageView(RuntimeEnvironment.getApplication(), 560, 420, null, false);
        view.refresh();

        assertEquals(1, view.photoViews.size());
        // The first slot's view is the very instance the gesture handling uses.
        assertSame(view.getImageViewByPhotoSlotName("p1"), view.getM_gesture_imageView());
        assertEquals("p1", view.getSelectedPhotoSlot().name);
    }

    @Test
    public void aSpineRefreshReplacesItsCaptionWrapperInsteadOfAddingOne() throws Exception {
        LayoutTemplateManager.getInstance().restoreLocalDB(true);
        PhotoBook book = new PhotoBook("1.0", false);
        PhotoBookManager.getInstance().setCurrentPhotoBook(book);
        // The spine option goes through the DisplayOptions overload of getPageView.
        WDPageView.DisplayOptions spine = new WDPageView.DisplayOptions();
        spine.setSpineView(true);

        WDPageView view = book.getPage(0).getPageView(RuntimeEnvironment.getApplication(), 560, 420, null, spine);
        // The count before any refresh is the baseline that two refreshes must keep.
        int wrappers = wrapperCount(view);
        view.refresh();
        view.refresh();

        assertEquals(wrappers, wrapperCount(view));
    }

    private static int wrapperCount(WDPageView view) {
        int count = 0;
        for (int i = 0; i < view.getChildCount(); i++) {
            // Wrappers are found by content description; String.valueOf turns a missing
            // description into "null", which never matches.
            if ("m_captionWraperView".equals(String.valueOf(view.getChildAt(i).getContentDescription()))) {
                count++;
            }
        }
        return count;
    }
}
