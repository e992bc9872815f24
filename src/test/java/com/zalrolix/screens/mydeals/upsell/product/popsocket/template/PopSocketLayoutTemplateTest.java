/*
 * Builds pop socket LayoutTemplates from server JSON and reads their slots, and parses named
 * overlays into the TemplateManager singleton. Slot values are kept as ratios, and margins are
 * always normalised to exactly eight. A template without a size keeps no slots. An overlay lookup
 * by unknown name returns null.
 */
package com.zalrolix.screens.mydeals.upsell.product.popsocket.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.ImageInfo;

/**
 * Pop socket templates from the server: slot positions and sizes are ratios of the mask layer,
 * the corner margins keep at most eight values, and overlays are read by name.
 */
@RunWith(RobolectricTestRunner.class)
public class PopSocketLayoutTemplateTest {

    @Test
    public void slotsKeepTheirRatiosAndEightMargins() throws Exception {
        // The slot array holds a bare string between the two objects; only objects become slots,
        // so two remain.
        LayoutTemplate template = new LayoutTemplate(new JSONObject("{\"width\":600,\"height\":900,"
                + "\"mask_layer\":\"mask.png\",\"photo_slot\":["
                + "{\"name\":\"front\",\"x\":0.1,\"y\":0.2,\"w\":0.5,\"h\":0.25,\"margins\":[1,2,3,4,5,6,7,8,9]},"
                + "\"skipped\","
                + "{\"name\":\"back\",\"x\":0,\"y\":0.5,\"w\":1,\"h\":0.5,\"margins\":[4,4]}]}"));

        assertEquals(600, template.getWidth());
        assertEquals(2, template.getPhotoSlots().size());
        // Slot lookup ignores case ("FRONT" finds front); an unknown name returns null.
        PopSocketPhotoSlot front = template.getPhotoSlot("FRONT");
        assertEquals(0.1f, front.xRatio, 1e-6f);
        assertEquals(0.2f, front.yRatio, 1e-6f);
        assertEquals(0.5f, front.widthRatio, 1e-6f);
        assertEquals(0.25f, front.heightRatio, 1e-6f);
        // Nine margins are cut to the first eight.
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7, 8}, front.margins);
        // Two margins are padded with zeros up to eight.
        assertArrayEquals(new int[]{4, 4, 0, 0, 0, 0, 0, 0}, template.getPhotoSlot("back").margins);
        assertNull(template.getPhotoSlot("side"));
    }

    @Test
    public void templateWithoutSizeKeepsNoSlots() throws Exception {
        // With no width or height, even a valid slot is not kept.
        LayoutTemplate template = new LayoutTemplate(new JSONObject(
                "{\"photo_slot\":[{\"name\":\"front\",\"x\":0,\"y\":0,\"w\":1,\"h\":1}]}"));
        assertEquals(0, template.getPhotoSlots().size());
    }

    @Test
    public void overlaysAreReadByName() throws Exception {
        // Each overlay name maps to a url, a size and crop edges in pixels.
        TemplateManager.getInstance().parseTemplateOverlayJSON(new JSONObject(
                "{\"round\":{\"url\":\"http://o/round.png\",\"width\":300,\"height\":200,\"left\":10,\"top\":20,\"right\":290,\"bottom\":180}}"));
        ImageInfo overlay = TemplateManager.getInstance().getOverlay("round");
        assertEquals("http://o/round.png", overlay.url);
        assertEquals(300f, overlay.width, 0f);
        assertEquals(180f, overlay.bottom, 0f);
        assertNull(TemplateManager.getInstance().getOverlay("square"));
    }
}
