package com.alnoro.freeprints.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrendait.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The India start: once the welcome has been seen it shows the prints home, and Select Photos opens
 * the photo picker for prints (no photo book open), whose close leads on to the size choice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurpleRainApp.class)
public class PAStartActivityTest {

    @Test
    public void selectPhotosOpensThePrintsPickerWhoseCloseLeadsToTheSizeChoice() throws Exception {
        // A fresh start, before any price table came from the server (earlier tests load one).
        Field priceTableLoaded = DeveloperPreferences.class.getDeclaredField("isPriceTableGotFromServer");
        priceTableLoaded.setAccessible(true);
        priceTableLoaded.set(null, false);
        SecurePreferenceManager.instance().putBoolean("welcome_done", true);
        PAStartActivity start = Robolectric.buildActivity(PAStartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(start.getSupportFragmentManager().findFragmentById(R.id.root_layout) instanceof PAHomeFragment);
        assertNull(shadowOf(start).getNextStartedActivity());

        start.findViewById(R.id.begin_button).performClick();
        Intent picker = shadowOf(start).getNextStartedActivity();
        assertEquals(SelectPhotoActivity.class.getName(), picker.getComponent().getClassName());
        // The picker builds its menu from the start's photo-book interface once it shows.
        Robolectric.buildActivity(SelectPhotoActivity.class, picker).setup();
        shadowOf(Looper.getMainLooper()).idle();

        SelectPhotoPicker.getSelectPhotoPickerListener().pickerDismissed(start);
        assertEquals(SelectSizeActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
