/*
 * Launches DeepLinkWatchDogActivity under Robolectric with intent data in query form. Through the
 * activity's shadow, it checks which intent the activity started and that it finished during
 * create.
 */
package com.zalrolix.wrenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Tapping a push that carries an external link: the link opens in the app that handles it and the
 * trampoline screen closes; a push without one opens nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkWatchDogActivityTest {

    /**
     * The data is a key=value list rather than a full URI, with the link in ex_uri still
     * URL-encoded.
     */
    private DeepLinkWatchDogActivity open(String data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeepLinkWatchDogActivity.class);
        intent.setData(Uri.parse(data));
        return Robolectric.buildActivity(DeepLinkWatchDogActivity.class, intent).create().get();
    }

    @Test
    public void externalLinkIsOpenedAndTheScreenCloses() {
        DeepLinkWatchDogActivity activity = open("ex_uri=https%3A%2F%2Fexample.com%2Foffer&msg_id=7");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/offer", started.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dataWithoutExternalLinkOpensNothing() {
        // push_uri is not taken as an external link, so no activity starts, yet the screen still
        // finishes.
        DeepLinkWatchDogActivity activity = open("push_uri=wrendaapp%3A%2F%2Fopen&msg_id=7");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
