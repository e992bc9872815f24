/*
 * Checks how ThirdPartConfig.updateJson applies the server's sign-in switches and button order to
 * the shared ThirdPartInfo of its single INSTANCE. Only a switch value of 1 shows a button; a key
 * that is absent leaves its current value unchanged. setUp writes known values first because the
 * instance outlives each test.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * Which third-party sign-in buttons the server turns on, and in which order.
 */
public class ThirdPartConfigTest {

    /**
     * The singleton's own info object, so the updates below are visible here.
     */
    private ThirdPartConfig.ThirdPartInfo info;

    @Before
    public void setUp() {
        // Reset before each test: both buttons shown, with Facebook listed first.
        info = ThirdPartConfig.INSTANCE.getThirdPartInfo();
        info.setGoogleShow(true);
        info.setFaceBookShow(true);
        info.getListSort().clear();
        info.getListSort().add("facebook");
        info.getListSort().add("google");
    }

    @Test
    public void switchesAndOrder() throws Exception {
        // Switch 1 shows Google and 0 hides Facebook. The sort array replaces the list rather than
        // being appended to it, so the size stays 2.
        ThirdPartConfig.INSTANCE.updateJson(new JSONObject(
                "{\"google_sign_in_switch\":1,\"facebook_sign_in_switch\":0,\"third_part_login_btn_sort\":[\"google\",\"facebook\"]}"));
        assertTrue(info.getGoogleShow());
        assertFalse(info.getFaceBookShow());
        assertEquals("google", info.getListSort().get(0));
        assertEquals(2, info.getListSort().size());
    }

    @Test
    public void missingKeysKeepTheCurrentValues() throws Exception {
        ThirdPartConfig.INSTANCE.updateJson(new JSONObject("{\"google_sign_in_switch\":2}"));
        // Any value but 1 hides the button; keys that are absent change nothing.
        assertFalse(info.getGoogleShow());
        assertTrue(info.getFaceBookShow());
        // With no sort key in the JSON, the order set in setUp stays.
        assertEquals("facebook", info.getListSort().get(0));
    }
}
