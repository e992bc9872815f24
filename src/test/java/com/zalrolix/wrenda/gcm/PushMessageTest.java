/*
 * Checks PushMessage.fromJsonString on two inputs: a JSON object carrying only msg_id, where
 * showDialog defaults to true, and text that is not JSON, which yields null rather than throwing.
 */
package com.zalrolix.wrenda.gcm;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A push message as the app stores it in the notification list: a stored message without its
 * dialog flag, and unreadable text.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void missingDialogFlagMeansShowAndBadTextGivesNull() {
        assertTrue(PushMessage.fromJsonString("{\"msg_id\":\"m-1\"}").showDialog);
        assertNull(PushMessage.fromJsonString("not json"));
    }
}
