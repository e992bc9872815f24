/*
 * PhotoBundleTemplate builds its slot sets itself, with no input. The first test maps print sizes
 * to slot names; the second reads the portrait and landscape slot lists and a few of their
 * numbers. Positions are kept as fractions of the 1125 px canvas, while mask rects stay in pixels.
 */
package com.zalrolix.screens.mydeals.upsell.product.photobundle.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The photo bundle: fifteen slots per orientation on the 1125 canvas, and each print size of the
 * order takes its photo from the slot of that size.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoBundleTemplateTest {

    @Test
    public void eachPrintSizeTakesItsFirstSlot() {
        PhotoBundleTemplate template = new PhotoBundleTemplate();
        // Size keys ignore case, as "5X7" shows. Each size maps to the first slot of that size: 0
        // for 8x10, 1 for 5x7, 3 for 4x6 and 7 for 2x3.
        assertEquals("photo_slot_0", template.getPhotoSlotNameBySize("8x10"));
        assertEquals("photo_slot_1", template.getPhotoSlotNameBySize("5X7"));
        assertEquals("photo_slot_3", template.getPhotoSlotNameBySize("4x6"));
        assertEquals("photo_slot_7", template.getPhotoSlotNameBySize("2x3"));
        // A size with no slot, or an empty size, returns null.
        assertNull(template.getPhotoSlotNameBySize("11x14"));
        assertNull(template.getPhotoSlotNameBySize(""));
    }

    @Test
    public void orientationPicksItsSlotSetWithPositionsAsCanvasFractions() {
        PhotoBundleTemplate template = new PhotoBundleTemplate();
        ArrayList<PhotoSlot> portrait = template.getPhotoSlots(PhotoBundleTemplate.Orientation.Portrait);
        ArrayList<PhotoSlot> landscape = template.getPhotoSlots(PhotoBundleTemplate.Orientation.Landscape);
        // Each orientation has its own list object.
        assertNotSame(portrait, landscape);
        assertEquals(15, portrait.size());
        assertEquals(15, landscape.size());

        PhotoSlot large = portrait.get(0);
        assertEquals("photo_slot_0", large.name);
        assertEquals(8f, large.width, 0f);
        assertEquals(10f, large.height, 0f);
        // Pixel values are divided by the canvas width: x = 62/1125 and maskWidth = 434/1125.
        assertEquals(62f / 1125f, large.x, 1e-6f);
        assertEquals(434f / 1125f, large.maskWidth, 1e-6f);
        // The mask rect stays in canvas pixels.
        assertEquals(542f, large.maskRect.height(), 0f);
        // cornerOffsets holds signed pixel values, and index 5 is negative here.
        assertEquals(-41, large.cornerOffsets[5]);
        // Landscape swaps the size labels.
        assertEquals(10f, landscape.get(0).width, 0f);
        assertEquals(8f, landscape.get(0).height, 0f);
    }
}
