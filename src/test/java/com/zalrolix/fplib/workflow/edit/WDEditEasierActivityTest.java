/*
 * Writes a small JPEG to the cache dir, wraps it as a local Photo in a WDPhoto for slot1, and
 * starts the edit activity with the extras the page editor sends. Those extras are the page index,
 * slot name, image and page view sizes, the photo and an empty bleeding rect. After the main
 * looper runs, the test walks the whole window for menu buttons and checks their labels and order.
 */
package com.zalrolix.fplib.workflow.edit;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrolix.fplib.FplibTestApp;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.mode.WDPhoto;
import com.zalrolix.fplib.workflow.MenuBar.WDMenuViewButton;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The photo adjusting screen opens on the slot's photo, as the page editor starts it, with its
 * edit actions in the bottom menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FplibTestApp.class)
public class WDEditEasierActivityTest {

    /**
     * A depth-first walk that records each WDMenuViewButton's descText label and does not look
     * inside a button, so the list follows layout order.
     */
    private static void menuTitles(View view, List<String> out) {
        if (view instanceof WDMenuViewButton) {
            out.add(((TextView) view.findViewById(ResourceIds.IdRes.descText)).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                menuTitles(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void opensOnTheSlotPhotoWithItsEditActions() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bitmap is 120 by 90, matching the width and height set on the Photo below.
            Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Photo photo = new Photo();
        photo.id = "1";
        photo.from = Source.Local;
        photo.path = "file://" + file.getAbsolutePath();
        photo.width = 120;
        photo.height = 90;
        WDPhoto slotPhoto = new WDPhoto();
        slotPhoto.slotName = "slot1";
        slotPhoto.setPhoto(photo);
        Intent intent = new Intent().putExtra("page_index", 2).putExtra("slot_name", "slot1")
                .putExtra("imageview_width", 300).putExtra("imageview_height", 200)
                .putExtra("pageview_width", 320).putExtra("pageview_height", 320)
                .putExtra("photo", slotPhoto).putExtra("bleeding", new RectF());

        Activity activity = Robolectric.buildActivity(WDEditEasierActivity.class, intent).setup().get();
        // Runs the work the activity posted during start-up before the menu is read.
        ShadowLooper.shadowMainLooper().idle();

        List<String> titles = new ArrayList<>();
        menuTitles(activity.getWindow().getDecorView(), titles);
        // The list must match exactly, so any added, missing or reordered action fails.
        assertEquals(Arrays.asList("Replace", "Rotate", "Flip vertically", "Flip horizontally"), titles);
    }
}
