/*
 * Parses three templates into the TemplateManager singleton and checks its lookups. Templates
 * whose width-to-height ratio matches in either orientation come back together in sort_index
 * order. A lookup by group and size matches either orientation, and photo slot names match
 * regardless of case.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Blanket layouts as the size and design screens look them up: by id, by group and size, and by
 * ratio in sort order.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateManagerTest {

    @Test
    public void templatesAreFoundByGroupSizeAndRatio() throws Exception {
        TemplateManager manager = TemplateManager.getInstance();
        // org.json accepts the single-quoted keys and strings used here.
        manager.parseTemplateJSON(new JSONObject("{"
                + "'a':{'width':30,'height':40,'group_identifier':'g','sort_index':2,"
                + "'photo_slot':[{'name':'Photo1','x':0.25,'y':0.5,'w':0.5,'h':0.4}]},"
                + "'b':{'width':40,'height':30,'group_identifier':'g','sort_index':1},"
                + "'c':{'width':50,'height':60,'group_identifier':'h'}}"));

        // 30x40 and 40x30 share a ratio; the list follows sort_index
        assertEquals("b", manager.getTemplates(30, 40).get(0).getTemplateId());
        assertEquals("a", manager.getTemplates(40, 30).get(1).getTemplateId());
        // Looking up by template id returns every template sharing a's ratio, which here is a and
        // b.
        assertEquals(2, manager.getTemplatesByTemplateId("a").size());
        // Size 60 by 50 finds c, which was given as 50 by 60, while group g has no template of
        // that size.
        assertSame(manager.get("c"), manager.get("h", 60, 50));
        assertNull(manager.get("g", 50, 60));

        // The slot is found with "PHOTO1" though it is named "Photo1", and its ratios come from
        // the x and h fields.
        PhotoSlot slot = manager.get("a").getPhotoSlot("PHOTO1");
        assertEquals("Photo1", slot.slotName);
        assertEquals(0.25f, slot.xRatio, 1e-6f);
        assertEquals(0.4f, slot.heightRatio, 1e-6f);
    }
}
