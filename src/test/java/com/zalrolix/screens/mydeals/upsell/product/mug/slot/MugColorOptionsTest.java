/*
 * Builds a mug LayoutTemplate from one fixed JSON and reads its colour options. Each option is
 * found by color_id and carries its own mask, thumbnail and swatch colour. A caption's font colour
 * falls back in order: the option's per-slot colours, then its single font_color, then opaque
 * black.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug.slot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Mug colours: each colour option brings its own mask and thumbnail, and a caption's font colour
 * comes from the option's per-slot colours, else its single font colour, else black.
 */
@RunWith(RobolectricTestRunner.class)
public class MugColorOptionsTest {

    /**
     * White has both per-slot colours and a single font_color; black has only the single colour.
     * No option is red, which makes red the missing-option case.
     */
    private static final String MUG = "{\"color_default\":\"white\",\"mask_layer\":\"m.png\","
            + "\"text_slot\":[{\"name\":\"top\",\"x\":0,\"y\":0,\"w\":1,\"h\":0.2},"
            + "{\"name\":\"bottom\",\"x\":0,\"y\":0.8,\"w\":1,\"h\":0.2}],"
            + "\"color_options\":["
            + "{\"color_id\":\"white\",\"mask_layer\":\"white_mask\",\"thumbnail\":\"white_thumb\",\"display_color\":\"#FFFFFF\","
            + "\"font_color\":\"#000000\",\"font_colors\":{\"top\":\"#FF0000\",\"bottom\":\"#00FF00\"}},"
            + "{\"color_id\":\"black\",\"mask_layer\":\"black_mask\",\"thumbnail\":\"black_thumb\",\"display_color\":\"#000000\","
            + "\"font_color\":\"#FFFFFF\"}]}";

    @Test
    public void colourOptionGivesItsMaskThumbnailAndSwatch() throws Exception {
        LayoutTemplate template = new LayoutTemplate(new JSONObject(MUG));
        assertEquals(2, template.getColorOptions().size());
        // Lookup by color_id ignores case, so "WHITE" finds white; an unknown id returns null.
        assertEquals("white_mask", template.getColorOption_MaskLayer("WHITE"));
        assertEquals("black_thumb", template.getColorOption_Thumbnail("black"));
        assertEquals("#000000", template.getColorOptions().get(1).displayColor);
        assertNull(template.getColorOption_MaskLayer("red"));
        assertEquals("white", template.getColorDefault());
    }

    @Test
    public void captionFontColourFallsBackFromSlotToOptionToBlack() throws Exception {
        LayoutTemplate template = new LayoutTemplate(new JSONObject(MUG));
        // Per-slot colours win over the option's font_color: bottom #00FF00 and top #FF0000, read
        // as opaque ARGB ints.
        assertEquals(0xFF00FF00, template.getColorOptionFontColor("white", "bottom"));
        assertEquals(0xFFFF0000, template.getColorOptionFontColor("white", "top"));
        // Black has no per-slot map, so its font_color #FFFFFF applies.
        assertEquals(0xFFFFFFFF, template.getColorOptionFontColor("black", "top"));
        // An unknown option falls back to opaque black, as does an empty id below.
        assertEquals(0xFF000000, template.getColorOptionFontColor("red", "top"));
        assertEquals(0xFF000000, template.getColorOption_FontColor(""));
    }
}
