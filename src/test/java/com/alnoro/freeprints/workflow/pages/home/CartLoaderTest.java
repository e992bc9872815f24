/*
 * Checks that cart items written to ".psl" files in a folder named by the cart's guid are read
 * back by CartLoader. The read runs on the app's background queue and ends with a local broadcast.
 * ClearCartItems must delete those files and start a cart with a new guid. Both CartLoader and
 * PrintCart are shared singletons, so each test resets them first. The required order is: add
 * items (which writes the files), start the load, drain the queue, idle the main looper, then
 * inspect the PrintCart instance now current.
 */
package com.alnoro.freeprints.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.freeprints.PrintCart;
import com.alnoro.freeprints.PrintCartTest;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The saved print cart: its items come back after a restart with their sizes, finishes and crops,
 * and starting over deletes them and opens a new cart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurpleRainApp.class)
public class CartLoaderTest {

    @Before
    public void freshLoaderAndCart() throws Exception {
        // Nulls the private static singleton by reflection so every test gets a new CartLoader;
        // otherwise the loading and cart flags from an earlier test would carry over.
        Field instance = CartLoader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Clearing the shared cart makes counts start at zero and leaves no items from other tests
        // on disk for this cart.
        PrintCart.getInstance().clear();
    }

    /**
     * Lists only the item files saved for one cart; File.list gives null when that folder does not
     * exist, which is mapped to an empty array so a deleted cart counts as zero files.
     */
    private static String[] savedItemFiles(String cartId) {
        String[] files = new File(PurpleRainApp.getLastInstance().getItemFilePath(), cartId)
                .list((dir, name) -> name.endsWith(".psl"));
        return files == null ? new String[0] : files;
    }

    @Test
    public void aSavedCartComesBackWithItsSizesFinishesAndCrops() throws Exception {
        PrintCart cart = PrintCart.getInstance();
        String first = PrintCart.getSupportedSizes().get(0);
        String large = PrintCartTest.largeSize();
        // A new item already holds one print of the first supported size, which the restore is
        // later checked to keep.
        PrintCart.CartItem item = cart.addPhoto("/sdcard/a.jpg", null, "/sdcard/a.jpg",
                PrintCartTest.localPhoto("7", 1200, 1800), false);
        item.setLastSelectSize(large);
        // No finish is set for the large size, so the matte finish expected after the restore is
        // what the item carried without one.
        item.setQuantity(large, 3, true);
        // Every crop field gets a distinct non-default value, and offsetY is negative, so each
        // field and its sign must survive the round trip on its own.
        PhotoEditHelperBase.ImageMeta crop = new PhotoEditHelperBase.ImageMeta();
        crop.zoom = 1.5f;
        crop.rotate = 90f;
        crop.offsetX = 0.1f;
        crop.offsetY = -0.2f;
        crop.flippedHorizontal = true;
        item.setEditInfo(large, crop);

        // A one-element array lets the anonymous receiver record the call, since a captured local
        // must be effectively final.
        final boolean[] finished = {false};
        // The receiver is registered before the load starts so the finish broadcast cannot be
        // missed.
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished[0] = true;
            }
        }, new IntentFilter("save_order_load_finished"));

        CartLoader loader = CartLoader.getInstance();
        // Both calls report true because a saved item file exists for the current cart.
        assertTrue(loader.startLoadCartItems());
        assertTrue(loader.hasCart());
        // The files are read on the background queue: wait for what was posted before this.
        CountDownLatch done = new CountDownLatch(1);
        // The countdown is queued behind the loader's read task, and the 20 second bound turns a
        // stuck queue into a failure instead of a hang.
        PurpleRainApp.getLastInstance().postInUrgentQuery(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // The finish broadcast and the swap to the restored cart arrive through the main looper,
        // so it must run before the flags are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(finished[0]);
        assertFalse(loader.isLoading());

        PrintCart restored = PrintCart.getInstance();
        // The restore installs a new PrintCart object, yet it must carry the old guid so the same
        // saved files stay its own.
        assertNotSame(cart, restored);
        assertEquals(cart.getGuid(), restored.getGuid());
        assertEquals(1, restored.getCount());
        PrintCart.CartItem back = restored.getItems().get(0);
        assertEquals(item.getItemID(), back.getItemID());
        // The first size keeps the one print it got on add, and the large size keeps the 3 set
        // above.
        assertEquals(1, back.getQuantity(first));
        assertEquals(3, back.getQuantity(large));
        assertEquals(PrintCart.FINISH_MATTE, back.getFinish(large));
        assertEquals(large, back.getLastSelectSize());
        PhotoEditHelperBase.ImageMeta meta = back.getEditInfo(large);
        assertEquals(1.5f, meta.zoom, 1e-6f);
        assertEquals(90f, meta.rotate, 1e-6f);
        assertEquals(0.1f, meta.offsetX, 1e-6f);
        assertEquals(-0.2f, meta.offsetY, 1e-6f);
        assertTrue(meta.flippedHorizontal);
    }

    @Test
    public void startingOverDeletesTheSavedItemsAndOpensANewCartButKeepsTheCheckedOutId() {
        PrintCart cart = PrintCart.getInstance();
        cart.addPhoto("/sdcard/b.jpg", null, "/sdcard/b.jpg", PrintCartTest.localPhoto("8", 1200, 1800), false);
        String oldCartId = cart.getGuid();
        assertEquals(1, savedItemFiles(oldCartId).length);
        // Once checkout is marked, the last cart id reads as this cart's guid; starting over must
        // reset the flag but keep that id.
        CartLoader.setCheckoutClicked(true);
        assertEquals(oldCartId, CartLoader.getLastCartId());
        // A promo code is set so the test can show that starting over resets it to empty.
        cart.getPromoCode().setCode("SPRING");

        CartLoader.getInstance().ClearCartItems();

        assertEquals(0, savedItemFiles(oldCartId).length);
        PrintCart now = PrintCart.getInstance();
        assertEquals(0, now.getCount());
        assertNotEquals(oldCartId, now.getGuid());
        assertEquals("", now.getPromoCode().getCode());
        assertFalse(CartLoader.getCheckoutClicked());
        assertEquals(oldCartId, CartLoader.getLastCartId());
        // The last cart id is kept until it is removed explicitly, and then it reads as an empty
        // string.
        CartLoader.removeLastCartId();
        assertEquals("", CartLoader.getLastCartId());
    }

    @Test
    public void aCartPickedAfterStartingOverComesBackOnTheNextLoad() throws Exception {
        // Starting over first gives the cart a new guid, so the photo added next must be saved
        // under that guid and found again by the load.
        CartLoader.getInstance().ClearCartItems();
        PrintCart.CartItem item = PrintCart.getInstance().addPhoto("/sdcard/c.jpg", null, "/sdcard/c.jpg",
                PrintCartTest.localPhoto("9", 1200, 1800), false);

        // Same drain as above: let the background read finish, then run the main looper so the
        // restored cart is installed.
        assertTrue(CartLoader.getInstance().startLoadCartItems());
        CountDownLatch done = new CountDownLatch(1);
        PurpleRainApp.getLastInstance().postInUrgentQuery(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();

        assertEquals(1, PrintCart.getInstance().getCount());
        assertEquals(item.getItemID(), PrintCart.getInstance().getItems().get(0).getItemID());
    }
}
