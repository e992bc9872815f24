package com.zalrolix.wrenda.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alnoro.wrenda.commonlibrary.tools.GsonHolder;
import com.zalrolix.wrenda.info.BackCoverConfig;

import org.junit.Test;

/**
 * The rear cover's logo and dedication slots come from the server's back cover settings; without
 * them the logo keeps its fixed legacy place.
 */
public class BackCoverSlotsTest {

    private static final String CONFIG = "{\"snipe\":\"https://cdn.example/badge.png\","
            + "\"logo\":{\"area\":{\"x\":0.4,\"y\":0.85,\"w\":0.2,\"h\":0.05}},"
            + "\"dedication\":{\"area\":{\"x\":0.1,\"y\":0.3,\"w\":0.8,\"h\":0.2},\"max_h\":0.04,"
            + "\"align\":\"left\",\"verticalAlignment\":\"top\",\"face\":\"Slabo\","
            + "\"place_holder\":\"Write a dedication\",\"color\":{\"light\":\"#ffffff\",\"dark\":\"#000000\"}}}";

    @Test
    public void logoAndDedicationTakeTheConfiguredAreas() {
        BackCoverConfig config = GsonHolder.getGsonInstance().fromJson(CONFIG, BackCoverConfig.class);

        LogoSlot logo = LogoSlot.getLogoSlot(config);
        assertEquals("fp_photobook_logo", logo.slotId);
        assertEquals(0.85f, logo.y, 0f);
        assertEquals(0.2f, logo.width, 0f);
        assertFalse(logo.legacy);

        DedicationSlot dedication = DedicationSlot.getDedicationSlot(config);
        assertEquals("dedication", dedication.name);
        assertEquals(0.3f, dedication.y, 0f);
        assertEquals(0.8f, dedication.width, 0f);
        assertEquals(0.04f, dedication.maxHeight, 0f);
        assertSame(WDCaption.Alignment.LEFT, dedication.align);
        assertSame(WDCaption.VerticalAlign.TOP, dedication.verticalAlign);
        assertEquals("Write a dedication", dedication.itemId);
        assertEquals("#000000", dedication.getDarkColor());
        assertEquals("#ffffff", dedication.getLightColor());
    }

    @Test
    public void withoutSettingsTheLogoKeepsItsLegacyPlace() {
        assertNull(LogoSlot.getLogoSlot(null));
        assertNull(DedicationSlot.getDedicationSlot(null));

        LogoSlot legacy = LogoSlot.getOldLogoSlot();
        assertTrue(legacy.legacy);
        // centred across the page, its middle at 90% of the height
        assertEquals(0.5f, legacy.x + legacy.width / 2, 1e-6f);
        assertEquals(0.9f, legacy.y + legacy.height / 2, 1e-6f);
    }
}
