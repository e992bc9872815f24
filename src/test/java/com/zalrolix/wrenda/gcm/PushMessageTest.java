package com.zalrolix.wrenda.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A push message as the app stores it in the notification list: what survives being written and
 * read back, and how two messages are matched.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void storedMessageReadsBackWithItsFlags() {
        PushMessage message = new PushMessage();
        message.message = "Your order has shipped";
        message.msgId = "m-7";
        message.taskId = "t-3";
        message.type = "order";
        message.orderId = "1001";
        message.pushUri = "wrendaapp://open?jump=my_books";
        message.holidayCard = true;
        message.applied = true;
        message.showDialog = false;

        PushMessage read = PushMessage.fromJsonString(message.toJSONString());
        assertEquals("Your order has shipped", read.message);
        assertEquals("m-7", read.msgId);
        assertEquals("t-3", read.taskId);
        assertEquals("order", read.type);
        assertEquals("1001", read.orderId);
        assertEquals("wrendaapp://open?jump=my_books", read.pushUri);
        assertTrue(read.holidayCard);
        assertTrue(read.applied);
        assertFalse(read.showDialog);
    }

    @Test
    public void missingDialogFlagMeansShowAndBadTextGivesNull() {
        assertTrue(PushMessage.fromJsonString("{\"msg_id\":\"m-1\"}").showDialog);
        assertNull(PushMessage.fromJsonString("not json"));
    }

    @Test
    public void messagesMatchByIdIgnoringCase() {
        PushMessage a = new PushMessage();
        a.msgId = "ABC";
        PushMessage b = new PushMessage();
        b.msgId = "abc";
        assertTrue(a.isEqual(b));
        assertTrue(a.isEqual("abc"));
        assertFalse(a.isEqual("abd"));
        assertFalse(new PushMessage().isEqual("abc"));
    }
}
