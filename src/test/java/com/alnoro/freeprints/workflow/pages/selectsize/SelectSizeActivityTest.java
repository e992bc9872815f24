/*
 * Builds SelectSizeActivity over two or one photos in the shared PrintCart and drives it by
 * clicks. The first test checks that the arrows clamp at the ends of the cart and that a size tab
 * adds a print to the photo shown only. It then follows the photo tap into EditorActivity and adds
 * an "Other size" from the menu dialogs. Pausing and resuming the size screen shows the new count
 * on its tab. The second test checks that a 600x700 photo makes the editor show its low-resolution
 * warning.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.alnoro.freeprints.PrintCart;
import com.alnoro.freeprints.PrintCartTest;
import com.alnoro.freeprints.workflow.pages.edit.EditorActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.SizeTypeController;
import com.zalrolix.wrendait.R;

import host.ShadowActivityManagerNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Size choice for the picked photos: the arrows step through the cart, a size tab adds a print
 * of that size to the photo shown, and the photo opens the crop editor for the size chosen, whose
 * "Other size" adds a size to that photo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurpleRainApp.class, shadows = ShadowActivityManagerNative.class)
public class SelectSizeActivityTest {

    @Test
    public void aSizeTapAddsAPrintToTheShownPhotoWhichThenOpensTheCropForThatSize() {
        // The cart is cleared first so the two photos added below are items 0 and 1.
        PrintCart.getInstance().clear();
        PrintCart cart = PrintCart.getInstance();
        PrintCart.CartItem firstPhoto = cart.addPhoto("/sdcard/a.jpg", null, "/sdcard/a.jpg",
                PrintCartTest.localPhoto("1", 1200, 1800), false);
        PrintCart.CartItem secondPhoto = cart.addPhoto("/sdcard/b.jpg", null, "/sdcard/b.jpg",
                PrintCartTest.localPhoto("2", 1200, 1800), false);

        ActivityController<SelectSizeActivity> screen = Robolectric.buildActivity(SelectSizeActivity.class).setup();
        SelectSizeActivity activity = screen.get();
        // The arrows clamp: back at the first photo stays at 0, and two steps forward over two
        // photos stop at 1.
        assertEquals(0, activity.getCurrentItem());
        activity.findViewById(R.id.selectsize_prev).performClick();
        assertEquals(0, activity.getCurrentItem());
        activity.findViewById(R.id.selectsize_next).performClick();
        activity.findViewById(R.id.selectsize_next).performClick();
        assertEquals(1, activity.getCurrentItem());

        LinearLayout bars = activity.findViewById(R.id.selectsize_bars);
        SizesViewBar bar = (SizesViewBar) bars.getChildAt(bars.getChildCount() - 1);
        String size = bar.sizeTypes.get(0);
        // The counts are read before the tap, since a new item may already hold a print of this
        // size.
        int firstBefore = firstPhoto.getQuantity(size);
        int secondBefore = secondPhoto.getQuantity(size);
        bar.getSizeViews()[0].performClick();
        assertEquals(secondBefore + 1, secondPhoto.getQuantity(size));
        assertEquals(firstBefore, firstPhoto.getQuantity(size));
        assertEquals(size, secondPhoto.getLastSelectSize());
        TextView quantity = bar.getSizeViews()[0].findViewById(R.id.text_qty);
        assertEquals("Qty " + (secondBefore + 1), quantity.getText().toString());
        // The quantity shows below the size name, not squeezed out by it.
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = bar.getSizeViews()[0].findViewById(R.id.text_size);
        assertTrue(quantity.getHeight() > 0);
        // A larger baseline is lower on screen, so the quantity sits below the size name.
        assertTrue(quantity.getBaseline() > name.getBaseline());

        activity.findViewById(R.id.selectsize_photo).performClick();
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), crop.getComponent().getClassName());
        // Index 1 and the second item's id show the editor opens on the photo shown, with the size
        // last tapped.
        assertEquals(1, crop.getIntExtra("item", -1));
        assertEquals(secondPhoto.getItemID(), crop.getStringExtra("itemID"));
        assertEquals(size, crop.getStringExtra("size"));

        // In the editor, "Other size" offers the sizes the photo lacks; the one added is counted
        // on its tab when the size screen shows again.
        screen.pause();
        String other = bar.sizeTypes.get(1);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, crop).setup().get();
        ((Toolbar) editor.findViewById(R.id.editor_toolbar)).getMenu().performIdentifierAction(R.id.menuOtherSize, 0);
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        String otherTitle = SizeTypeController.sharedController().getSizeTypeStandardTitle(other);
        int row = 0;
        // The dialog lists only the sizes the photo lacks, so the row is found by its title, not
        // by the size's position in the bar.
        while (!otherTitle.equals(sizes.getListView().getItemAtPosition(row))) {
            row++;
        }
        sizes.getListView().performItemClick(null, row, row);
        sizes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The test expects a wallet size to add 4 prints and any other size to add 1.
        int added = SizeTypeController.isWalletType(other) ? 4 : 1;
        assertEquals(added, secondPhoto.getQuantity(other));
        assertEquals(0, firstPhoto.getQuantity(other));
        editor.finish();
        screen.resume();
        TextView otherQuantity = bar.getSizeViews()[1].findViewById(R.id.text_qty);
        assertEquals("Qty " + added, otherQuantity.getText().toString());
    }

    @Test
    public void theCropWarnsOfAPhotoWithTooFewPixelsForThePrint() {
        PrintCart.getInstance().clear();
        // 600x700 pixels is too few for the first size's print, so the editor should warn.
        PrintCart.getInstance().addPhoto("/sdcard/c.jpg", null, "/sdcard/c.jpg",
                PrintCartTest.localPhoto("3", 600, 700), false);
        SelectSizeActivity activity = Robolectric.buildActivity(SelectSizeActivity.class).setup().get();
        activity.findViewById(R.id.selectsize_photo).performClick();
        Intent crop = shadowOf(activity).getNextStartedActivity();
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, crop).setup().get();
        // 300 ms of looper time lets the editor run its delayed posts before the warning's
        // visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.lowresolution_warning_Layout).getVisibility());
    }
}
