/*
 * Builds the photo picker activity under Robolectric, with a photo-source list set on the
 * LibManager singleton, and reads back the titles of the tabs its indicator shows. Each test sets
 * the sources before openPickerTabs builds the activity, since the tabs are created during setup.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zalrolix.fplib.FplibTestApp;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.workflow.selectphoto.viewpagerindicator.FPTabPageIndicator;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The photo picker opens with one tab per photo source: in the order the server configures, or
 * the app's default order when the configuration names fewer than two.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FplibTestApp.class)
public class SelectPhotoActivityTest {

    @After
    public void tearDown() {
        // Null drops the configured list, so a later test in the same JVM does not inherit it from
        // the singleton.
        LibManager.getInstance().updatePhotoSources(null);
    }

    private List<String> openPickerTabs() {
        Intent intent = new Intent().putExtra("singlemode", false);
        SelectPhotoActivity activity = Robolectric.buildActivity(SelectPhotoActivity.class, intent).setup().get();
        // Runs the work the activity posted to the main looper during setup, so the indicator's
        // tabs exist before they are read.
        ShadowLooper.shadowMainLooper().idle();
        FPTabPageIndicator indicator = activity.findViewById(ResourceIds.IdRes.indicator);
        List<String> titles = new ArrayList<>();
        // The loop has no bound; it stops only when getTextViewByIndex returns null, so an
        // indicator with no tabs gives an empty list.
        for (int i = 0; ; i++) {
            TextView tab = indicator.getTextViewByIndex(i);
            if (tab == null) {
                return titles;
            }
            titles.add(tab.getText().toString());
        }
    }

    @Test
    public void configuredSourcesKeepTheirOrderAndUnknownOnesAreSkipped() throws Exception {
        LibManager.getInstance().updatePhotoSources(new JSONArray("[\"dropbox\", \"Local\", \"Flickr\", \"GoogleDrive\"]"));

        // The lowercase first name still yields the Dropbox tab, and Local shows as Photos; the
        // third name, which the picker does not know, gets no tab, and the others keep their
        // configured order.
        assertEquals(Arrays.asList("Dropbox", "Photos", "Drive"), openPickerTabs());
    }

    @Test
    public void fewerThanTwoConfiguredSourcesGiveTheDefaultOrder() throws Exception {
        LibManager.getInstance().updatePhotoSources(new JSONArray("[\"Dropbox\"]"));

        // The single configured source is ignored entirely: the full default list appears, with
        // Dropbox fourth rather than first.
        assertEquals(Arrays.asList("Photos", "Facebook", "Instagram", "Dropbox", "FreePrints", "Drive", "OneDrive"),
                openPickerTabs());
    }
}
