/*
 * Checks how ValuePickerDialog picks its starting position from its argument Bundle and what its
 * result listener receives, plus which page PromoWebDialog loads. picker gives each dialog a
 * listener that copies the reported value and label into the two fields, and the tests assert on
 * those fields. The tests change the same Bundle after building the dialog, so they expect each
 * getInitial call to read the arguments as they are at that moment.
 */
package com.zalrolix.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The quantity and option picker every product screen opens: where the wheel starts and what OK
 * reports back.
 */
@RunWith(RobolectricTestRunner.class)
public class ValuePickerDialogTest {

    /**
     * Written only by the listener set in picker; a test clears resultLabel first when it needs to
     * see that nothing was reported.
     */
    private int resultValue;
    private String resultLabel;

    private ValuePickerDialog picker(Bundle args) {
        ValuePickerDialog dialog = new ValuePickerDialog();
        dialog.setArguments(args);
        dialog.setResultListener((value, label) -> {
            resultValue = value;
            resultLabel = label;
        });
        return dialog;
    }

    @Test
    public void quantityStartsWithinOneAndTheLimitAndIsReported() {
        Bundle args = new Bundle();
        args.putString("type", "count");
        args.putInt("count", 5);
        ValuePickerDialog dialog = picker(args);
        assertEquals(5, dialog.getInitialCount());

        // The limit clamps the requested 5 down to 2.
        dialog.setLimit(2);
        assertEquals(2, dialog.getInitialCount());

        // The Bundle is changed after setArguments; a count of 0 is raised to the lower bound 1.
        args.putInt("count", 0);
        assertEquals(1, dialog.getInitialCount());

        // For the count type, the reported label is the picked number written as a decimal string.
        dialog.onPicked(2);
        assertEquals(2, resultValue);
        assertEquals("2", resultLabel);
    }

    @Test
    public void optionStartsOnTheCurrentEntryAndReportsIndexAndText() {
        Bundle args = new Bundle();
        args.putString("type", "size");
        args.putStringArrayList("size_list", new ArrayList<>(Arrays.asList("S", "M", "L")));
        args.putString("size", "L");
        ValuePickerDialog dialog = picker(args);
        // "L" sits at index 2 of S, M, L.
        assertEquals(2, dialog.getInitialSizeIndex());

        // A size missing from the list falls back to the first entry, index 0.
        args.putString("size", "XXL");
        assertEquals(0, dialog.getInitialSizeIndex());

        dialog.onPicked(1);
        assertEquals(1, resultValue);
        assertEquals("M", resultLabel);

        // Cleared so the next assertion passes only if picking index 3 of a 3-entry list reports
        // no label at all, or reports a null one.
        resultLabel = null;
        dialog.onPicked(3);
        assertNull(resultLabel);
    }

    @Test
    public void austrianPromoUrlShowsTheAustrianPage() {
        // The anonymous subclass lets the test choose the URL, and the set-up Robolectric activity
        // supplies the context.
        PromoWebDialog dialog = new PromoWebDialog(Robolectric.buildActivity(Activity.class).setup().get()) {
            @Override
            protected String getUrl() {
                return "https://www.shop-de.example/promos/2NEWSHIPDE.html?lang=de-at";
            }
        };
        dialog.show();
        // The de-at query selects the bundled Austrian asset page rather than the remote URL.
        assertEquals("file:///android_asset/localpo_de_AT.htm", shadowOf(dialog.webView).getLastLoadedUrl());
    }
}
