/*
 * Opens WDEditSpineTextActivity on a default book, as the arrange screen does, passing the front
 * cover's index and page, and checks what ends up on the current book's spine. The first test
 * types text and presses Done; the second only opens the editor on stored text that contains an
 * emoji and checks which font the spine ends up with.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.FontManager;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDCoverSpine;
import com.zalrolix.wrendait.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The arrange screen opens the spine text editor on the front cover; the editor settles, and Done
 * stores the typed text (trailing spaces cut) and the part the spine fitter keeps on the book.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurpleRainApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WDEditSpineTextActivityTest {

    /**
     * The current book lives in the PhotoBookManager singleton, so closing it keeps one test's
     * book out of the next.
     */
    @After
    public void tearDown() {
        PhotoBookManager.getInstance().closeCurrentPhotoBook();
    }

    @Test
    public void typedSpineTextIsStoredOnDone() throws Exception {
        // The layout templates the app ships, read in as the app does at start.
        LayoutTemplateManager.getInstance().restoreLocalDB(true);
        PhotoBook book = PhotoBookManager.getInstance().createPhotoBook(true, false);
        book.generateDefaultBook();
        PhotoBookManager.getInstance().setPhotoBookTemporary(book, false);
        // as ArrangePageFragment.onSpineClicked starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WDEditSpineTextActivity.class);
        // The editor is handed the front cover and not a spine page.
        intent.putExtra("page_index", book.getCoverFrontPageIndex());
        intent.putExtra("page", book.getPageCoverFront());
        Activity editor = Robolectric.buildActivity(WDEditSpineTextActivity.class, intent).setup().get();
        ViewGroup root = editor.findViewById(R.id.root_layout);
        // The text field is the first child of the root layout's last child; its height and bottom
        // show that it has been laid out and fits on screen.
        EditText field = (EditText) ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(0);
        assertTrue(field.getHeight() > 0 && field.getBottom() <= root.getHeight());

        // The trailing space is there to show that Done cuts it.
        field.setText("Summer 2026 ");
        // The done_legal menu item is Done; the idle lets work it posts finish before the checks
        // run.
        editor.onOptionsItemSelected(new RoboMenuItem(R.string.done_legal));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        WDCoverSpine spine = PhotoBookManager.getInstance().getCurrentPhotoBook().getCoverSpine();
        assertEquals("Summer 2026", spine.getText());
        // The text is short enough for the spine fitter to keep all of it, so the kept part equals
        // the typed text.
        assertEquals("Summer 2026", spine.getReferText());
    }

    @Test
    public void storedSpineTextWithEmojiOpensInASystemFont() throws Exception {
        LayoutTemplateManager.getInstance().restoreLocalDB(true);
        PhotoBook book = PhotoBookManager.getInstance().createPhotoBook(true, false);
        book.generateDefaultBook();
        // The stored text contains an emoji and is paired with the Itim font.
        book.getCoverSpine().setText("Trip \u2764\uFE0F");
        book.getCoverSpine().setFont(FontManager.getInstance().getFont("Itim"));
        PhotoBookManager.getInstance().setPhotoBookTemporary(book, false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WDEditSpineTextActivity.class);
        intent.putExtra("page_index", book.getCoverFrontPageIndex());
        intent.putExtra("page", book.getPageCoverFront());
        // The editor is only created, with no Done, so any font change must come from opening it.
        Robolectric.buildActivity(WDEditSpineTextActivity.class, intent).setup();

        assertTrue(PhotoBookManager.getInstance().getCurrentPhotoBook().getCoverSpine().getFont().isIs_system_font());
    }
}
