/*
 * Checks PrintCart and its CartItem rules: which finish a size reads back, when a size is flagged
 * for the quantity alert, how print counts add up, and when the cart counts as square. Each test
 * starts from a cleared singleton cart. The static forceMatteFinish flag is reset afterwards so
 * later tests see the default. largeSize and localPhoto are shared with the other cart tests.
 */
package com.alnoro.freeprints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.SizeTypeController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Quantity, finish and print count rules of the prints cart, which the size screen shows and the
 * order is built from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurpleRainApp.class)
public class PrintCartTest {

    @Before
    public void emptyCart() {
        PrintCart.getInstance().clear();
    }

    @After
    public void resetFinish() {
        // forceMatteFinish is static, so a test that sets it would otherwise change every later
        // finish check.
        PrintCart.forceMatteFinish = false;
    }

    /** A supported size that is not one of the small (glossy by default) sizes. */
    public static String largeSize() {
        // Picks the first supported size that is neither small nor an easel type. It throws when
        // none exists, so dependent tests fail with the size list instead of a null.
        List<String> small = SizeTypeController.sharedController().getSmallSizeTypes();
        for (String size : PrintCart.getSupportedSizes()) {
            if (!small.contains(size) && !SizeTypeController.isEaselType(size)) {
                return size;
            }
        }
        throw new AssertionError("no large size in " + PrintCart.getSupportedSizes());
    }

    /**
     * Width and height decide squareness: 1000x1080 counts as square below, 1200x1800 does not.
     */
    public static Photo localPhoto(String id, int width, int height) {
        Photo photo = new Photo();
        photo.id = id;
        photo.from = Source.Local;
        photo.path = "/sdcard/DCIM/" + id + ".jpg";
        photo.lowResPath = photo.path;
        photo.width = width;
        photo.height = height;
        return photo;
    }

    @Test
    public void settingAQuantityResetsTheFinishBySizeAndSmallSizesStayGlossyUnlessMatteIsForced() {
        PrintCart.CartItem item = new PrintCart.CartItem();
        String large = largeSize();
        item.setQuantity("4x6", 2, false);
        item.setQuantity(large, 1, false);
        assertEquals(PrintCart.FINISH_GLOSSY, item.getFinish("4x6"));
        assertEquals(PrintCart.FINISH_MATTE, item.getFinish(large));

        item.setFinish(large, "lustre");
        // After a finish of "lustre" is set on the large size, it reads back as glossy; the next
        // setQuantity on that size resets it to matte.
        assertEquals(PrintCart.FINISH_GLOSSY, item.getFinish(large));
        item.setQuantity(large, 3, false);
        assertEquals(PrintCart.FINISH_MATTE, item.getFinish(large));

        item.setFinish("4x6", PrintCart.FINISH_MATTE);
        // A small size reads glossy even after matte is set, until forceMatteFinish is on.
        assertEquals(PrintCart.FINISH_GLOSSY, item.getFinish("4x6"));
        PrintCart.forceMatteFinish = true;
        assertEquals(PrintCart.FINISH_MATTE, item.getFinish("4x6"));
    }

    @Test
    public void aSizeIsFlaggedForTheQuantityAlertFromTenPrintsAndWalletsFromForty() {
        PrintCart.CartItem item = new PrintCart.CartItem();
        item.setQuantity("4x6", 9, false);
        assertFalse(item.isAlertShownWithSize("4x6"));
        item.setQuantity("4x6", 10, false);
        assertTrue(item.isAlertShownWithSize("4x6"));
        item.setQuantity("4x6", 1, false);
        assertTrue(item.isAlertShownWithSize("4x6"));

        item.setQuantity("2x3", 39, false);
        assertFalse(item.isAlertShownWithSize("2x3"));
        item.setQuantity("2x3", 40, false);
        assertTrue(item.isAlertShownWithSize("2x3"));
    }

    @Test
    public void printCountsAddUpOverSizesAndTheCartNeedsOnePrintToCheckOut() {
        PrintCart cart = PrintCart.getInstance();
        assertFalse(cart.HasPrintCount());

        String first = PrintCart.getSupportedSizes().get(0);
        PrintCart.CartItem a = cart.addPhoto("/sdcard/a.jpg", null, "/sdcard/a.jpg", localPhoto("1", 1200, 1800), false);
        PrintCart.CartItem b = cart.addPhoto("/sdcard/b.jpg", null, "/sdcard/b.jpg", localPhoto("2", 1000, 1080), false);
        // Each added photo starts with one print of the first size.
        assertEquals(2, cart.getCount());
        assertEquals(1, a.getQuantity(first));
        assertFalse(a.isSquare());
        assertTrue(b.isSquare());

        a.setQuantity(largeSize(), 4, false);
        // The count adds over sizes: 1 of first plus 4 of the large size gives 5.
        assertEquals(5, a.getAllSizePrintCount());
        assertFalse(cart.isAllSquare());

        a.setQuantity(first, 0, false);
        a.setQuantity(largeSize(), 0, false);
        b.setQuantity(first, 0, false);
        // With every count at 0 there is no print count, though both photos stay in the cart.
        assertFalse(cart.HasPrintCount());
        b.setQuantity(first, 2, false);
        assertTrue(cart.HasPrintCount());
        // With a at zero prints, only b's square prints remain, and the cart counts as all square
        // although a is still in it.
        assertTrue(cart.isAllSquare());
    }
}
