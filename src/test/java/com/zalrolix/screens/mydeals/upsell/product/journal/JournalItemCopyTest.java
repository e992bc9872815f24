/*
 * Loads a JournalItem from JSON with two photos and two texts, copies it, and checks that the copy
 * keeps both lists in order and that its photos point back to the copy.
 */
package com.zalrolix.screens.mydeals.upsell.product.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alnoro.wrenda.commonlibrary.TestApp;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.model.ProductType;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A journal copied for editing its caption keeps every photo and caption of the item it copies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class JournalItemCopyTest {

    @Test
    public void aCopyKeepsEveryPhotoAndCaption() throws Exception {
        AppConfig.init((BaseApplication) RuntimeEnvironment.getApplication(), ProductType.PhotoBooks);
        // Template unknown is not set up here, so the test depends only on the photos and texts
        // that load reads.
        JournalItem item = new JournalItem("unknown");
        item.load(new JSONObject("{'template':'unknown','photos':[{'photo_id':'a'},{'photo_id':'b'}],"
                + "'texts':[{'str':'one'},{'str':'two'}]}"));

        JournalItem copy = item.copy();
        assertEquals(2, copy.getPhotos().size());
        assertEquals("a", copy.getPhotos().get(0).getItemID());
        assertEquals(2, copy.getTexts().size());
        assertEquals("two", copy.getTexts().get(1).getContent());
        // A copied photo must name the copy as its parent, not the original, or edits reached
        // through the photo would land on the item that was copied.
        assertSame(copy, copy.getPhotos().get(1).getParent());
    }
}
