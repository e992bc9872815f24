/*
 * Drives PhotoPickerCallback directly with local and Google Drive photos and checks the shared
 * PrintCart after each step. A photo selected twice must give one item holding one print of the
 * first size, and unselecting must remove it.
 */
package com.alnoro.freeprints.workflow.pages.photoselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alnoro.freeprints.PrintCart;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.PurpleRainApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Photos picked for prints go into the print cart once each, with one print of the first size,
 * and leave it when they are unpicked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurpleRainApp.class)
public class PhotoPickerCallbackTest {

    @Before
    public void emptyCart() {
        // The cart is a shared singleton, so it is emptied to make the counts below exact.
        PrintCart.getInstance().clear();
    }

    /**
     * The path is built from the id, so each photo has a distinct path that getItemByUri can look
     * up.
     */
    private static Photo photo(Source source, String id) {
        Photo photo = new Photo();
        photo.id = id;
        photo.from = source;
        photo.path = "/sdcard/DCIM/" + id + ".jpg";
        photo.lowResPath = photo.path;
        photo.name = id + ".jpg";
        photo.width = 1200;
        photo.height = 1800;
        return photo;
    }

    @Test
    public void aPhotoPickedTwiceIsInTheCartOnceAndUnpickingRemovesIt() {
        PhotoPickerCallback callback = new PhotoPickerCallback(null);
        Photo local = photo(Source.Local, "101");
        Photo cloud = photo(Source.GoogleDrive, "drive-7");

        // Each photo is selected twice; a count of 2 shows repeats are ignored for device and
        // cloud sources alike.
        callback.photoSelected("Camera", local, null, null);
        callback.photoSelected("Camera", local, null, null);
        callback.photoSelected("Drive", cloud, null, null);
        callback.photoSelected("Drive", cloud, null, null);

        PrintCart cart = PrintCart.getInstance();
        assertEquals(2, cart.getCount());
        PrintCart.CartItem item = cart.getItemByUri(local.path);
        assertEquals(1, item.getQuantity(PrintCart.getSupportedSizes().get(0)));
        // The Drive item must be the same object whether it is found by photo id or by path.
        assertSame(cart.getItemByPhotoId("drive-7"), cart.getItemByUri(cloud.path));

        callback.photoUnselected(local);
        assertEquals(1, cart.getCount());
        callback.photoUnselected(cloud);
        assertEquals(0, cart.getCount());
    }
}
