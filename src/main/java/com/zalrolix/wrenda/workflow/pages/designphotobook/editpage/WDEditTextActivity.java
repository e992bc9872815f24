/*
 * Loads the page named by "page_index" from the current book, copies its captions into a list, and
 * has EditCaptionHelper.addEditText build the fields inside the container, filling editTexts, the
 * backup map, the layout params and the spans. Done and the keyboard action both call
 * EditCaptionHelper.onClickDone with this activity as its callback. onEditCaptionComplete saves
 * the page into the book and returns the page index. Most other callbacks are empty here.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDCoverSpine;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Text editor for the captions of one page ("page_index" in the current book), one field per
 * caption. Done checks and saves the captions (EditCaptionHelper.onClickDone) and returns the
 * page index; Back leaves the page as it was.
 */
public class WDEditTextActivity extends FBYActivity implements EditCaptionHelper.CaptionEditCallback {

    private WDPage page;
    private int pageIndex;
    private int pageWidth;
    private int pageHeight;
    /**
     * Filled once in onCreate; the same list goes to both addEditText and onClickDone, so the
     * fields and the check work on the same captions.
     */
    private final ArrayList<WDCaption> captions = new ArrayList<WDCaption>();
    /**
     * Filled by addEditText and read back by onClickDone.
     */
    private final List<EditText> editTexts = new ArrayList<EditText>();
    private final HashMap<String, WDCaption> captionBackup = new HashMap<String, WDCaption>();
    private final HashMap<String, TextFitter.TextLayoutParams> textLayoutParams = new HashMap<String, TextFitter.TextLayoutParams>();
    /**
     * Fixed 4 by 2 array handed to addEditText; its size is set here, not by the number of
     * captions.
     */
    private final EditCaptionHelper.MyForegroundSpan[][] captionSpans = new EditCaptionHelper.MyForegroundSpan[4][2];
    /**
     * Set by onDirty and exposed through isDirty; nothing in this class resets it.
     */
    private boolean dirty = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wd_activity_edit_text);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(CountryLocale.getString(R.string.EDIT_PAGE_MENU_TEXT_CAPTION));

        Intent intent = getIntent();
        pageIndex = intent.getIntExtra("page_index", 0);
        // A missing width falls back to the screen width, and the height, read under the key
        // "page_Height", falls back to that width, so a caller that sends neither gets a square
        // page as wide as the screen.
        pageWidth = intent.getIntExtra("page_width", getResources().getDisplayMetrics().widthPixels);
        pageHeight = intent.getIntExtra("page_Height", pageWidth);
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        page = book != null ? book.getPage(pageIndex) : null;
        // Without a current book or that page there is nothing to edit, so the activity closes
        // with no result.
        if (page == null) {
            finish();
            return;
        }
        captions.addAll(page.getAllCaptions());
        // The caption list may be empty; then the last argument, the right-to-left flag taken from
        // the first caption only, is false.
        EditCaptionHelper.addEditText(captionBackup, captions, page, (ViewGroup) findViewById(R.id.edit_text_container), editTexts, this,
                captionSpans, this, false, new EditCaptionHelper.TitleWarningCallback() {
                    @Override
                    public boolean onContinue() {
                        // Always continuing means a title warning never stops the edit here, and
                        // onReview does nothing.
                        return true;
                    }

                    @Override
                    public void onReview() {
                    }
                }, textLayoutParams, pageWidth, pageHeight, !captions.isEmpty() && EditCaptionHelper.isNeedRTL(captions.get(0), this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id doubles as the menu item id, which is what onOptionsItemSelected
        // matches.
        menu.add(0, R.string.orderconfirm_done, 0, CountryLocale.getString(R.string.orderconfirm_done))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.orderconfirm_done) {
            EditCaptionHelper.onClickDone(page, captions, editTexts, this, pageWidth, pageHeight, true, this, false, null);
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        setResult(RESULT_CANCELED);
        finish();
        // Called after finish so the closing screen slides up while the one below stays still.
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_up);
    }

    @Override
    public void onEditCaptionComplete(boolean singleEdited) {
        // Saved to the book first; the result carries only the page index, not the captions.
        EditCaptionHelper.saveEditInfoToBook(page, pageIndex);
        Intent result = new Intent();
        result.putExtra("page_index", pageIndex);
        if (getIntent().getBooleanExtra("jumptoeditpage", false)) {
            result.putExtra("jumptoeditpage", true);
        }
        CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        setResult(RESULT_OK, result);
        finish();
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_up);
    }

    @Override
    public void onDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    @Override
    public void onKeyboardActionDown() {
        // The keyboard's action key runs the same check and save as the Done button.
        EditCaptionHelper.onClickDone(page, captions, editTexts, this, pageWidth, pageHeight, true, this, false, null);
    }

    @Override
    public void onCurrentCaptionIndexChange(int index) {
    }

    @Override
    public void onFocusSlotChanged(String slotName) {
    }

    @Override
    public void onShowEditCaptionMenu() {
    }

    @Override
    public void onWatchResult(WDCaption caption, int index, EditCaptionHelper.CaptionTextState state, Editable editable) {
    }

    @Override
    public void onWatchSpineResult(WDCoverSpine spine, EditCaptionHelper.CaptionTextState state, Editable editable) {
    }

    @Override
    protected void release() {
    }
}
