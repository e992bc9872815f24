/*
 * Builds a real one-page-photo book, opens WDEditEasierActivity with the extras WDEditPageFragment
 * passes, waits until the image has loaded, rotates it, and checks the result Intent. The book is
 * made the current book first, since the activity reads the page and slot through the index and
 * name it is given.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The page editors start the photo editor (request 1009) with the slot's WDPhoto; it shows that
 * photo and Done hands the slot's edit info back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurpleRainApp.class)
public class WDEditEasierActivityTest {

    @Test
    public void opensOnTheSlotPhotoAndReturnsItsEditInfo() throws Exception {
        // The layout templates the app ships, read in as the app does at start.
        LayoutTemplateManager.getInstance().restoreLocalDB(true);
        PhotoBook book = PhotoBookManager.getInstance().createPhotoBook(true, false);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 80, o); }
        Photo p = new Photo();
        p.id = "p"; p.name = f.getName(); p.path = "file://" + f.getAbsolutePath(); p.thumbPath = p.path; p.lowResPath = p.path;
        p.width = 400; p.height = 300;
        book.addNewPhoto("album", p);
        // Run after the photo is added so that the default layout places it into a slot.
        book.generateDefaultBook();
        PhotoBookManager.getInstance().setPhotoBookTemporary(book, false);

        int index = 2;
        WDPage page = book.getPage(index);
        // Starts at page 2 and moves forward to the first page whose first slot holds a photo.
        while (page.getPhotoSlotList().isEmpty() || page.getPhoto(page.getPhotoSlotList().get(0).name) == null) {
            page = book.getPage(++index);
        }
        PhotoSlot slot = page.getPhotoSlotList().get(0);
        WDPhoto photo = page.getPhoto(slot.name);
        // as WDEditPageFragment.onClickCrop starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WDEditEasierActivity.class);
        intent.putExtra("page_index", index);
        intent.putExtra("slot_name", slot.name);
        intent.putExtra("imageview_width", 300);
        intent.putExtra("imageview_height", 220);
        intent.putExtra("photo", photo);
        intent.putExtra("bleeding", new android.graphics.RectF());
        Activity editor = Robolectric.buildActivity(WDEditEasierActivity.class, intent).setup().get();
        // The activity tags the slot's ImageTouchView with the slot name, which is how the test
        // finds it.
        ImageTouchView view = editor.getWindow().getDecorView().findViewWithTag(slot.name);
        // Waits up to 50 rounds of 50 ms, running the main looper each time, for the mask helper,
        // which appears once the image is set up.
        for (int i = 0; i < 50 && view.getMaskHelper() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(photo, view.getPhoto());
        assertNotNull(view.getDrawable());

        // Something has to change, so that the edit info returned can be checked for a non-zero
        // rotation.
        view.rotateRCCW90();
        shadowOf(Looper.getMainLooper()).idle();
        // The home item is the editor's Done: it sets RESULT_OK and finishes with the slot name
        // and edit info.
        editor.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(slot.name, result.getStringExtra("slot_name"));
        PhotoEditHelperBase.ImageMeta meta = result.getParcelableExtra("photoeditinfo");
        assertTrue(meta.rotate != 0);
    }
}
