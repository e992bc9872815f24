/*
 * Checks the two directions of ShippingAddress. loadByJson maps server keys such as "zip" onto
 * fields and reads the string flags. writeToPostData fills a map of post keys and may leave some
 * keys out. A test also checks that clone and isEqual agree when the second line is unset.
 */
package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How an address is read from the server and posted back.
 */
@RunWith(RobolectricTestRunner.class)
public class ShippingAddressTest {

    @Test
    public void loadByJsonFlags() throws Exception {
        ShippingAddress address = new ShippingAddress();
        // All values arrive as strings, including the flags and the numeric referral id.
        address.loadByJson(new JSONObject("{\"id\":\"7\",\"first_name\":\"Ann\",\"zip\":\"12345\","
                + "\"is_default\":\"true\",\"referredFromId\":\"x\",\"is_prison\":\"1\"}"));
        assertEquals("7", address.id);
        // The server key "zip" lands in zipCode; keys and field names differ.
        assertEquals("12345", address.zipCode);
        // Only "1" marks the default address; an unreadable referral id becomes -1.
        assertFalse(address.isDefault);
        assertEquals(-1, address.referredFromId);
        // is_prison "1" marks a prison address.
        assertTrue(address.isPrisonAddress());

        // The same object is loaded again. Keys missing from this answer, such as is_prison, are
        // not kept from the first load.
        address.loadByJson(new JSONObject("{\"is_default\":\"1\",\"referredFromId\":\"3\"}"));
        assertTrue(address.isDefault);
        assertEquals(3, address.referredFromId);
        // is_prison is absent here and the flag reads false, so a load resets it instead of
        // keeping the earlier true.
        assertFalse(address.isPrisonAddress());
    }

    @Test
    public void writeToPostData() {
        ShippingAddress address = new ShippingAddress();
        address.firstName = "Ann";
        // address2 is explicitly null to show that a null line is posted as an empty string.
        address.address2 = null;
        HashMap<String, String> params = new HashMap<>();
        address.writeToPostData(params);
        assertEquals("Ann", params.get("first_name"));
        // Cleared lines are posted empty; unset referral and facility flag are left out.
        assertEquals("", params.get("addr2"));
        // addr4 was never set, yet it is still posted as an empty value.
        assertEquals("", params.get("addr4"));
        assertFalse(params.containsKey("referredFromId"));
        assertFalse(params.containsKey("finish_correctional_facility"));

        // The same map is written again; setting the facility flag to 1 adds the key that the
        // first write left out.
        address.finishCorrectionalFacility = 1;
        address.writeToPostData(params);
        assertEquals("1", params.get("finish_correctional_facility"));
    }

    @Test
    public void addressesWithoutSecondLineCompare() {
        ShippingAddress address = new ShippingAddress();
        address.firstName = "Ann";
        address.lastName = "Lee";
        address.address1 = "1 Main St";
        address.city = "Springfield";
        address.state = "IL";
        address.zipCode = "12345";
        // Both copies hold a null second line, and isEqual must still count them as equal.
        ShippingAddress same = address.clone();
        assertTrue(address.isEqual(same));
    }
}
