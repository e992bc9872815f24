/*
 * Checks PhotoBookUndoManager on a fresh book: initBook sets the base state, each bookHasChanged
 * call after a real edit records one step, and loadPreviousBook and loadNextBook move between the
 * recorded books. The manager is the shared INSTANCE and reports through its save callback, so the
 * test checks the undo and redo flags in the fields that callback writes.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PageAdder;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Undo and redo of book changes made while arranging pages: each real change is one step, undo
 * never goes below the book as it was opened, and redo brings the change back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurpleRainApp.class)
public class PhotoBookUndoManagerTest {

    /**
     * The latest flags the save callback passed in; they are only meaningful after a call that
     * reports, and they start false.
     */
    private boolean undoEnabled;
    private boolean redoEnabled;

    @Test
    public void undoAndRedoOfAnAddedSpread() throws Exception {
        // The layout templates the app ships, read in as the app does at start.
        LayoutTemplateManager.getInstance().restoreLocalDB(true);
        PhotoBook book = new PhotoBook("1.0", false);
        PhotoBookManager.getInstance().setCurrentPhotoBook(book);
        PhotoBookUndoManager undo = PhotoBookUndoManager.INSTANCE;
        // Set before initBook so that every state change, the first one included, reaches the
        // fields.
        undo.setSaveCallBack((hasUndo, hasRedo) -> {
            undoEnabled = hasUndo;
            redoEnabled = hasRedo;
        });
        // The base state: undo stops here, which is why loadPreviousBook later returns null once
        // it is reached.
        undo.initBook(book);
        // Kept to compare against: after undo the book must have this count, and after redo this
        // count plus 2.
        int opened = book.getInternalPageCount();

        // Adds two internal pages at the end, one spread, as the opened + 2 check after redo
        // shows.
        book.addPages(PageAdder.PagePosition.END, 0, 2);
        // The first call after the edit records a step; the second call sees no difference and
        // must not add another.
        undo.bookHasChanged(0);
        // No further edit: no further step.
        undo.bookHasChanged(0);
        assertTrue(undoEnabled);
        assertFalse(redoEnabled);

        // Undo goes back to the opened book: no undo is left and one redo is.
        PhotoBook previous = undo.loadPreviousBook();
        assertEquals(opened, previous.getInternalPageCount());
        assertFalse(undoEnabled);
        assertTrue(redoEnabled);
        // At the base state, undo gives null rather than going past the opened book.
        assertNull(undo.loadPreviousBook());

        // Redo brings the two-page change back and empties the redo side.
        PhotoBook next = undo.loadNextBook();
        assertEquals(opened + 2, next.getInternalPageCount());
        assertTrue(undoEnabled);
        assertFalse(redoEnabled);
    }
}
