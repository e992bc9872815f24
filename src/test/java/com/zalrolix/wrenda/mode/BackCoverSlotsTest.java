package com.zalrolix.wrenda.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Without the server's back cover settings the rear cover has no logo or dedication slot from
 * them, and the logo keeps its fixed legacy place.
 */
public class BackCoverSlotsTest {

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
