/*
 * Checks two MDHolidayCardCart rules: how filterText cleans a caption, and how PhotoItem
 * classifies a photo by the width and height it is given.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Holiday card cart rules that decide what reaches the server: the caption text and whether a
 * photo counts as square.
 */
@RunWith(RobolectricTestRunner.class)
public class MDHolidayCardCartTest {

    @Test
    public void captionIsTrimmedAndInnerNewlinesAreEscaped() {
        // Leading and trailing spaces and newlines are removed, and each remaining newline becomes
        // a backslash followed by n. An empty string stays empty and null stays null.
        assertEquals("Merry\\nChristmas", MDHolidayCardCart.filterText(" \nMerry\nChristmas\n\n "));
        assertEquals("", MDHolidayCardCart.filterText(""));
        assertNull(MDHolidayCardCart.filterText(null));
    }

    @Test
    public void photoIsSquareWithinTenPercent() {
        MDHolidayCardCart.PhotoItem photo = new MDHolidayCardCart.PhotoItem();
        // 1080 by 1000 is 8% wider than tall, inside the ten percent band. 1200 by 1000 is 20%
        // wider, so it is landscape, and a zero height is never square.
        photo.setImageSize(1080, 1000);
        assertTrue(photo.isSquare());
        photo.setImageSize(1200, 1000);
        assertFalse(photo.isSquare());
        assertTrue(photo.isLandscape());
        photo.setImageSize(1000, 0);
        assertFalse(photo.isSquare());
    }
}
