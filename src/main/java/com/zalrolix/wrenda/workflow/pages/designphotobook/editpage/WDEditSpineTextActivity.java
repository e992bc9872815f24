/*
 * Lets the user edit the photo book's cover spine caption in a single-line EditText styled with
 * the spine's font, color and a background taken from the page. onCreate resolves the page, takes
 * a copy of the live spine into savedSpine, builds the editor and opens the caption menu; a global
 * layout listener and layoutHandler then resize contentLayout whenever the keyboard or the menu
 * changes the visible area. Each edit passes through CaptionInputFilter and then CaptionWatcher,
 * which filters characters against the font's code point ranges, asks TextFitter how much fits on
 * the spine, and colors and tags the overflow. Leaving through the menu or back writes the text
 * and its fitted refer text into the photo book and saves it.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.FontInfo;
import com.zalrolix.wrenda.mode.FontManager;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlotScaled;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDCoverSpine;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu.WDCaptionMenuManager;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu.WDCaptionMenuTabView;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The caption menu drives this activity through the CaptionEditCallback methods below, for
 * keyboard, font and style queries.
 */
public class WDEditSpineTextActivity extends FBYActivity implements CaptionEditCallback {

    // Log tag
    private static final String logTag = WDEditSpineTextActivity.class.getSimpleName();
    private LinearLayout rootLayout;
    /**
     * Last state reported by the caption menu's layout listener; 0 makes resizing subtract the
     * keyboard (message 0), and any other value makes it subtract the menu content height (message
     * 2).
     */
    private int layoutState;
    private LinearLayout contentLayout;
    /**
     * Pixels hidden below the visible window frame, as measured by the global layout listener; 0
     * while no keyboard is showing.
     */
    private int keyboardHeight;
    /**
     * Visible height below the menu header plus the keyboard height, recomputed on each layout
     * pass; the handler messages subtract the keyboard or the menu content from it.
     */
    private int targetScroll;
    /**
     * Posts the delayed resize requests; every message ends in setContentHeight, and messages 1
     * and 3 both apply targetScroll unchanged.
     */
    private Handler layoutHandler;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    /**
     * Read once in onCreate; only its orientation is used, to pick the landscape or portrait menu
     * heights.
     */
    private Configuration configuration;

    // Data & objects
    private EditText captionEditText = null;
    /**
     * Copy of the spine taken in onCreate; its text is compared against to mark the editor dirty
     * and to skip code point filtering, and it is put back on the book when the user chooses not
     * to save.
     */
    private WDCoverSpine savedSpine = null;
    /**
     * The photo book's own spine object; font and text changes are written straight onto it.
     */
    private WDCoverSpine coverSpine = null;
    private WDCaptionMenuManager captionMenuManager = null;

    private WDPage page = null;
    private int pageIndex = -1;
    /**
     * Set when the text differs from savedSpine or the font changes; exitWithSave asks about
     * unsaved changes only while it is true.
     */
    private boolean dirty = false;
    /**
     * Replaced by a fresh TextFitter on every renderSpineCaption call.
     */
    private TextFitter spineRenderer = new TextFitter();
    /**
     * One row per watcher slot index: [0] colors the part that fits in the caption color, [1]
     * colors the overflow; both are created lazily and reused. This activity only creates a
     * watcher for slot 0.
     */
    private ForegroundColorSpan spanCache[][] = new ForegroundColorSpan[4][2];

    /**
     * Order matters: page and spine are resolved first, then the layout listener and handler, and
     * only then the views and menu, which read page and coverSpine.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wd_activity_editpage);
        // Registered here and unregistered in onDestroy.
        IntentFilter filter = new IntentFilter(Intent.ACTION_INPUT_METHOD_CHANGED);
        registerReceiver(inputMethodReceiver, filter);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        configuration = getResources().getConfiguration();

        //Back
        setHomeAsUp(R.drawable.btn_back, true);

        rootLayout = (LinearLayout)findViewById(R.id.root_layout);
        contentLayout = (LinearLayout)findViewById(R.id.content_layout);

        // Get the params
        Intent i = getIntent();
        // Any exception while resolving the page or spine is only logged, and setup continues with
        // whatever was assigned.
        try {
            page = i.getParcelableExtra("page");
            pageIndex = i.getIntExtra("page_index", -1);
            // getIntExtra returns -1 when the extra is missing; the result is then set to
            // cancelled and the rest of onCreate, including view setup, is skipped.
            if (pageIndex == -1) {
                // No valid page index
                setResult(RESULT_CANCELED);
                return;
            }

            // A page passed in the intent takes priority; otherwise it is looked up by index in
            // the current photo book.
            if (this.page == null) {
                // Get the page from the page manager
                this.page = PhotoBookManager.getInstance().getCurrentPhotoBook().getPage(pageIndex);
            }

            // A page without a parent gets the current photo book as parent, and each of its
            // photos gets the page as parent.
            if (this.page.getParent() == null) {
                // The page parsed from json does not have parent info, we need to set it.
                PhotoBookManager photoBookManager = PhotoBookManager.getInstance();
                this.page.setParent(photoBookManager.getCurrentPhotoBook());

                ArrayList<WDPhoto> photos = (ArrayList<WDPhoto>) (ArrayList) this.page.getAllPhotos();
                for(WDPhoto photo : photos) {
                    photo.setParent(this.page);
                }

            }

            // The spine belongs to the photo book, not to the page, so edits here apply to the
            // whole book.
            coverSpine = PhotoBookManager.getInstance().getCurrentPhotoBook().getCoverSpine();

            // doCopy fills a new object from the live spine, so later edits to coverSpine leave
            // this snapshot's text as it was.
            savedSpine = new WDCoverSpine ();
           savedSpine.doCopy(coverSpine);

        } catch (Exception e) {
            Logger.e(logTag, "There is a exception happened on getting page parameters.");
            e.printStackTrace();
        }

        // Resize the content when the keyboard or the menu changes the visible area
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                int keyboardHeight;
                Rect visibleRect = new Rect();
                contentLayout.getWindowVisibleDisplayFrame(visibleRect);
                // Height of the window area below the visible frame. Example: root 1920 px,
                // visible top 72 and bottom 1100 gives 1920 - 1028 - 72 = 820 px of keyboard.
                keyboardHeight = contentLayout.getRootView().getHeight() - (visibleRect.bottom - visibleRect.top)-visibleRect.top;
                int menuHeight;
                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    menuHeight = WDCaptionMenuTabView.landscapeHeaderHeight;
                } else {
                    menuHeight = WDCaptionMenuTabView.portraitHeaderHeight;
                }
                // Visible height minus the menu header plus the keyboard. Example: with the
                // numbers above and a 48 dp header at density 3 (144 px), scroll = 1100 - 144 - 72
                // + 820 = 1704, and message 0 later sets 1704 - 820 = 884 px.
                int scroll = visibleRect.bottom - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),
                        menuHeight) - visibleRect.top + keyboardHeight;
                // A resize is scheduled only when the keyboard takes a new non-zero height or the
                // available height changes; a keyboard height of 0 alone does not overwrite the
                // stored value.
                if ((keyboardHeight > 0 && WDEditSpineTextActivity.this.keyboardHeight != keyboardHeight) || WDEditSpineTextActivity.this.targetScroll != scroll) {
                    WDEditSpineTextActivity.this.keyboardHeight = keyboardHeight;
                    WDEditSpineTextActivity.this.targetScroll = scroll;
                    // The 100 ms delay lets the window settle; menu state 0 sizes around the
                    // keyboard, any other state sizes around the menu content.
                    if (layoutState == 0) {
                        layoutHandler.sendEmptyMessageDelayed(0, 100);
                    } else {
                        layoutHandler.sendEmptyMessageDelayed(2, 100);
                    }
                }
                // With the keyboard gone and the menu in state 0, the full targetScroll is applied
                // at once if the current height differs.
                if (layoutState == 0 && keyboardHeight == 0 && contentLayout.getLayoutParams().height != targetScroll) {
                    layoutHandler.sendEmptyMessage(1);
                }
            }
        };
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        // Created on the main thread in onCreate, so messages run there; the listener above only
        // fires on a later layout pass, after this assignment.
        layoutHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        setContentHeight(targetScroll - keyboardHeight);
                        break;
                    case 1:
                        setContentHeight(targetScroll);
                        break;
                    case 2:
                        int menuHeight;
                        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            menuHeight = WDCaptionMenuTabView.landscapeContentHeight;
                        } else {
                            menuHeight = WDCaptionMenuTabView.portraitContentHeight;
                        }
                        // Subtracts the open menu's content height. Example: targetScroll 884 px
                        // and a 250 dp portrait content at density 3 (750 px) leave 134 px.
                        setContentHeight(targetScroll - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), menuHeight));
                        break;
                    case 3:
                        setContentHeight(targetScroll);
                        break;
                }
            }
        };

        //update views
        setupViews();
        // Update the title
        updateTitle();
        // Opens the menu immediately so the editor starts with the menu laid out.
        showCaptionMenu();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Nulling the field after unregistering keeps a second pass through here from
        // unregistering again.
        if (inputMethodReceiver != null) {
            unregisterReceiver(inputMethodReceiver);
            inputMethodReceiver = null;
        }
    }

    /**
     * Update the title
     */
    private void updateTitle() {
        setTitle(R.string.TXT_TITLE_SPINECAPTION);
    }

    private void setupViews() {
        createCaptionEdit();
    }

    /**
     * Builds the caption EditText and wraps it in a LinearLayout added to rootLayout; that wrapper
     * is the parent whose background the focus listener and CaptionWatcher recolor to show whether
     * the caption fits.
     */
    private void createCaptionEdit() {
        LinearLayout.LayoutParams lp;
        EditText et = (EditText)View.inflate(this, R.layout.addcaption_title, null);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5f), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5f), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5f), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5f));
        et.setMinimumHeight(AppUtils.dipToPixels(100));
        et.setLayoutParams(lp);
        // No extract UI keeps this field visible instead of a fullscreen input editor, and single
        // line with horizontal scrolling keeps the caption on one spine line.
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_DONE);
        et.setSingleLine(true);
        et.setHorizontallyScrolling(true);

        // Set the background
        if (page.isBgPattern()) {
            // Set the pattern as the background
            if (page.isCover() && page.getLayoutTemplate().isLayoutOverlap())   {
                // Overlapping cover layouts use a contrast color derived from the spine text color
                // rather than the pattern; other pattern pages load the pattern image, and pages
                // without a pattern use getBackgroundColor.
                et.setBackgroundColor(getBackgroundColor(coverSpine));
            } else {
                // Pattern pannel layout, we need to load the pattern as the background.
                ImageCacheManager.getInstance().loadImageEnsureComplete(page.getPatternFile(), null, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // Do nothing
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                        // Do nothing
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Minimum sizes of 0 keep the bitmap from forcing the field to the image's
                        // size, and mirror tiling fills any remaining area.
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), loadedImage) {
                            @Override
                            public int getMinimumHeight() {
                                return 0;
                            }
                            @Override
                            public int getMinimumWidth() {
                                return 0;
                            }
                        };
                        bitmapDrawable.setTileModeXY(Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
                        //Set pattern to the bg
                        et.setBackground(bitmapDrawable);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        // Do nothing
                    }
                });
            }
        } else {
            // No pattern, we need to set the background color directly.
            et.setBackgroundColor(getBackgroundColor(coverSpine));
        }

        //Setup caption style
        et.setText(sanitizeCaption(coverSpine.getText()));
        et.setTextSize(14.0f);
        et.setTextColor(Color.parseColor(coverSpine.getColor()));
        // sanitizeCaption on the text above may already have moved the spine to the first system
        // font when the stored text has emoji, so the typeface read here matches the text.
        et.setTypeface(coverSpine.getFont().getTypeface());
        et.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        et.setSelection(et.getText().length());
        // Returning false lets the EditText still handle the touch normally after the menu is
        // shown.
        et.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                showCaptionMenu();
                return false;
            }
        });
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus, the wrapper turns the invalid color if the current CaptionTag marks
                // the caption as not fitting, otherwise the light color; it turns transparent
                // again when focus leaves.
                if(hasFocus) {
                    //check caption tag's valid
                    if ( v.getTag() != null && v.getTag() instanceof CaptionTag ) {//CaptionTag holds the validity of the caption
                        boolean bValid = ((CaptionTag) v.getTag()).valid;
                        if (!bValid) {
                            ((View) v.getParent()).setBackgroundResource(R.color.invalid_caption_color);
                        } else {//if
                            ((View) v.getParent()).setBackgroundResource(R.color.button_light_color);
                        }//else
                    }//if
                    else {
                        ((View) v.getParent()).setBackgroundResource(R.color.button_light_color);
                    }
                    showCaptionMenu();
                } else {
                    ((View) v.getParent()).setBackgroundResource(android.R.color.transparent);
                }
            }
        });

        LinearLayout lContainer = new LinearLayout(this);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0f), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0f), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0f), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0f));
        lContainer.setLayoutParams(lp);
        lContainer.addView(et);
        rootLayout.addView(lContainer);

        //Force to make textScaleX to 0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            et.setTextScaleX(0.0f);
        }//if

        // Update caption listener
        if (coverSpine != null) {
            // Attached only after the initial setText, so the stored text is neither re-filtered
            // nor fitted until the first edit. setFilters replaces any filters set by the layout.
            et.addTextChangedListener(new CaptionWatcher(et, 0));
            et.setFilters(new InputFilter[]{new CaptionInputFilter()});
        }

        captionEditText = et;
    }

    /**
     * On a front cover with an overlapping template the result is black for a light text color and
     * white otherwise, to contrast with the text; elsewhere a light page background gives the
     * black resource color and a dark one is used as is.
     */
    private int getBackgroundColor(WDCoverSpine coverSpine) {
        int clrRet;
        LayoutTemplate template = page.getLayoutTemplate();
        if (page.getPageType() == WDPage.PageType.CoverFront && template != null && template.isLayoutOverlap())   {
            int imageColor = CommonUtils.colorWithHexString(coverSpine.getColor());
            boolean isLight = CommonUtils.isLightColor(imageColor);
            if (isLight) {
                clrRet = Color.BLACK;
            } else {
                clrRet = Color.WHITE;
            }
        } else {
            boolean isLight = CommonUtils.isLightColor(page.getBgColor());
            if (isLight) {
                clrRet = getResources().getColor(R.color.clrBlack);
            } else {
                clrRet = page.getBgColor();
            }
        }
        return clrRet;
    }

    /**
     * While the menu is open, a new message 2 after 100 ms resizes the content for the menu
     * heights of the current orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Rect visibleRect = new Rect();
        contentLayout.getWindowVisibleDisplayFrame(visibleRect);

        if (layoutState != 0) {
            layoutHandler.sendEmptyMessageDelayed(2, 100);
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    private void showEmptyCaptionAlert() {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.alert_add_caption_title))
                .setMessage(getResources().getString(R.string.alert_add_caption_message))
                .setPositiveButton(getResources().getString(R.string.TXT_OK), null)
                .create()
                .show();
    }

    /**
     * An empty caption blocks every item, home included: focus returns to the field, an alert is
     * shown and nothing is saved.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (captionEditText != null && TextUtils.isEmpty(captionEditText.getText().toString())) {
            captionEditText.requestFocus();
            showEmptyCaptionAlert();
            return super.onOptionsItemSelected(item);
        }

        // Done and home go through validation; any other item goes to exitWithSave.
        if (item.getItemId() == R.string.done_legal || item.getItemId() == android.R.id.home) {
            //validate current caption
            EditText editText = captionEditText;
            CaptionTag tag = (CaptionTag) editText.getTag();
            if (tag != null) {
                if (!tag.valid) {
                    // Overflow that is only spaces or non-breaking spaces is dropped by keeping
                    // the part that fits; example: valid "Holiday", invalid "  " leaves "Holiday".
                    // Any other overflow shows the too-long alert and stays on the screen.
                    if (!TextUtils.isEmpty(tag.invalidText) && TextUtils.isEmpty(tag.invalidText.replace("\u00A0", " ").trim())) {//the overflowing part is only white spaces
                        editText.setText(tag.validText);
                    } else {
                        showTooLongAlert();
                        return super.onOptionsItemSelected(item);
                    }
                }
            }
            PhotoBookManager.getInstance().getCurrentPhotoBook().setCoverSpine(coverSpine);
            saveCaption();
            finish();
        } else {
            exitWithSave();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the caption into coverSpine, recomputes its refer text and saves the whole photo
     * book; RESULT_OK is set even when no photo book exists, in which case only a tracking event
     * is sent.
     */
    private void saveCaption() {
        if (PhotoBookManager.getInstance().getCurrentPhotoBook() != null) {
            // Non-breaking spaces become plain spaces before saving, so the trailing-space trim
            // below can remove them too.
            String captionText = captionEditText.getText().toString().replace("\u00A0", " ");// replace non-breaking spaces

            //trim trailing spaces of cover for cover template views
            if ( page.getPageType() == WDPage.PageType.CoverFront ) {
                captionText = trimTrailingSpaces(captionText);
            }//if

            coverSpine.setText(captionText);

            updateReferText(captionText);

            // Save the photo book
            PhotoBookManager.getInstance().getCurrentPhotoBook().save();
        }
        else {
            //send tracking data
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Cover Losing", "WDEditSpineTextActivity-getCurrentPhotoBook==null!", Preference.getInstallID(), 1L);
        }

        Intent data = new Intent();
        setResult(RESULT_OK, data);
    }//saveCaption

    /**
     * The refer text is the part of the caption TextFitter says fits on the spine; the catch also
     * covers a null fit result.
     */
    private void updateReferText(String captionText){
        TextFitter.FitResult fr = renderSpineCaption(captionText);

        try {
            coverSpine.setReferText(fr.text);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Show the caption css menu
     */
    public void showCaptionMenu() {

        // The manager is created once, when a page is known; the listener is reattached and the
        // menu shown on every call, which happens on touch and on focus as well.
        if (captionMenuManager == null && page != null) {
            // Get the default caption colors from the page
            int[] captionColors = page.getDefaultCaptionColors(null);
            boolean isCover = false;
            if (page.getPageType() == WDPage.PageType.CoverFront) {
                isCover = true;
            }
            Logger.d(logTag, "showCaptionMenu--->isCover = " + isCover);
            // This activity is passed both as the context and as the CaptionEditCallback; isCover
            // is true only for the front cover.
            captionMenuManager = new WDCaptionMenuManager(this, captionColors, this, isCover, true, false);
        }

        // Add the layout changer
        captionMenuManager.setLayoutChangedListener(new WDCaptionMenuManager.LayoutChangeListener() {
            @Override
            public void onLayoutChanged(int state) {
                // State 0 waits 300 ms with the keyboard up and 800 ms without before sizing
                // around the keyboard; other states size around the menu content after 100 ms.
                layoutState = state;
                if (state == 0) {
                    if (keyboardHeight != 0 ) {
                        layoutHandler.sendEmptyMessageDelayed(0, 300);
                    } else {
                        layoutHandler.sendEmptyMessageDelayed(0, 800);
                    }
                } else {
                    layoutHandler.sendEmptyMessageDelayed(2, 100);
                }
            }
        });

        // Show the menu
        // Show by default.
        captionMenuManager.show(this, true, null);
    }//showCaptionMenu

    @Override
    public void onBackPressed() {
        exitWithSave();
    }

    /**
     * Created with the activity, registered in onCreate for input method changes and unregistered
     * in onDestroy.
     */
    private InputMethodChangeReceiver inputMethodReceiver = new InputMethodChangeReceiver();
    private void exitWithSave(){
        // Without changes the current spine is kept, saved and the screen closed. With changes the
        // dialog offers Save, which keeps coverSpine, or Don't save, which puts the savedSpine
        // snapshot back on the book; both then run saveCaption and finish.
        if ( dirty ) {
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(CountryLocale.getString(R.string.DLG_TITLE_UNSAVED_CHANGES));
            alertDialog.setMessage(CountryLocale.getString(R.string.DLG_TXT_ALERTTOSAVE));

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, CountryLocale.getString(R.string.BTN_SAVE), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PhotoBookManager.getInstance().getCurrentPhotoBook().setCoverSpine(coverSpine);
                    saveCaption();
                    finish();

                    dialog.cancel();
                }
            });

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, CountryLocale.getString(R.string.BTN_DONOT_SAVE), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PhotoBookManager.getInstance().getCurrentPhotoBook().setCoverSpine(savedSpine);
                    saveCaption();
                    finish();

                    dialog.cancel();
                }
            });

            alertDialog.show();
        } else {
            PhotoBookManager.getInstance().getCurrentPhotoBook().setCoverSpine(coverSpine);
            saveCaption();
            finish();
        }
    }//exitWithSave

    private void showTooLongAlert() {
        // The message is the cover-specific text for a front cover and the general caption text
        // otherwise.
        new AlertDialog.Builder(this)
                .setTitle(R.string.TITLE_CAPTION_TOO_LONG)
                .setMessage(page.getPageType() == WDPage.PageType.CoverFront ? R.string.TXT_MSG_COVE_CAPTION_TOO_LONG : R.string.TXT_MSG_CAPTION_TOO_LONG)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard for whatever view has focus when the screen goes to the background.
        hideViewSoftKeyboard();
    }

    /**
     * Drops references to the spine, editor and handler, and removes the layout listener so it
     * stops scheduling resizes.
     */
    @Override
    protected void release() {
        coverSpine = null;
        captionEditText = null;
        layoutHandler = null;
        contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackerHelper.sendTaplyticsView(this, "DesignBook-EditText");
        CommonUtils.toggleSoftKeyboard(this);
    }

    /**
     * Opens the keyboard on the currently focused view, which is the caption field once it has
     * focus.
     */
    @Override
    public void onClickText() {
        CommonUtils.showSoftKeyboard(this, this.getCurrentFocus());
    }

    @Override
    public void onClickTextSize(WDCaption.FontSize fontSize) {
        // Unused
    }

    @Override
    public void onClickTextAlign(WDCaption.Alignment alignment) {
        // Ignore
    }

    @Override
    public void onClickTextName(FontInfo fontInfo, FontInfo preFontInfo) {
        // Moving from a system font to a non-system font while the text has emoji is refused: a
        // dialog explains it, and OK asks the menu to switch to the first system font instead. The
        // new font is not applied in that case.
        EditText curEditText = captionEditText;
        //check the previous font for the case of clicking the same font as previous font
        if (preFontInfo != null && preFontInfo.isIs_system_font() && fontInfo != null && !fontInfo.isIs_system_font() && containsEmoji(curEditText.getText().toString())) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.DLG_TITLE_LANGUAGE_SUPPORT))
                    .setMessage(getResources().getString(R.string.DLG_TXT_LANGUAGE_SUPPORT))
                    .setPositiveButton(getResources().getString(R.string.TXT_OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //we change the invalid font to the typeface of system font
                            captionMenuManager.onTextFontChanged(FontManager.getInstance().getFirstSystemFont(), fontInfo);
                        }
                    })
                    .create()
                    .show();

            return;
        }//if
        else {
            // Setting the text to itself runs the input filter and CaptionWatcher again, so code
            // point filtering and spine fitting are redone for the new font.
            curEditText.setTypeface(fontInfo.getTypeface());
            coverSpine.setFont(fontInfo);
            curEditText.setText(curEditText.getText());
            //Put the cursor at the end of the text
            curEditText.setSelection(curEditText.getText().length());
            setDirty(true);
        }//else
    }

    @Override
    public void onClickTextColor(String color) {
        // Ignore
    }

    @Override
    public void hideViewSoftKeyboard() {
        CommonUtils.hideSoftKeyboard(this, this.getCurrentFocus());
    }

    /**
     * Falls back to black when reading the spine color throws.
     */
    @Override
    public String getCaptionColor() {
        String colorStr = "#000000";
        try {
            colorStr = coverSpine.getColor();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return colorStr;
    }

    @Override
    public WDCaption.Alignment getCaptionAlgin() {
        return WDCaption.Alignment.LEFT;
    }

    /**
     * Falls back to the font named "Slabo" when reading the spine font throws.
     */
    @Override
    public FontInfo getCaptionFont() {
        FontInfo fontInfo = null;
        try {
            fontInfo = coverSpine.getFont();
        } catch (Exception e) {
            e.printStackTrace();
            //Set default font if no available font
            fontInfo = FontManager.getInstance().getFont("Slabo");
        }

        return fontInfo;
    }

    public void setCaptionFont(FontInfo font){
        try {
            coverSpine.setFont(font);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public WDCaption.FontSize getCaptionSize() {
        return WDCaption.FontSize.SMALL;
    }

    /**
     * Fits the caption text into the spine slot.
     */
    private TextFitter.FitResult renderSpineCaption(String text) {
        // A null text yields a null result; callers read its text field, and updateReferText
        // catches the failure.
        if (text == null) {
            Logger.e(logTag, "refreshCaptionFontSize--->slot==null || editText==null!");
            return null;
        }

        // A fresh fitter per call means no state carries over between edits.
        spineRenderer = new TextFitter();
        SizeF screenSize = TextFitter.getScreenBaseLineSize(this);
        spineRenderer.slotKey = null;
        spineRenderer.pageView = null;
        spineRenderer.page = page;
        spineRenderer.textContent = text;
        // Font-changed mode is enabled only for the front cover.
        spineRenderer.fontChanged = (page.getPageType() == WDPage.PageType.CoverFront);
        spineRenderer.textBounds = new RectF(0f, 0f, 0f, 0f);
        spineRenderer.pageBounds = new RectF(0f, 0f, screenSize.getWidth(), screenSize.getHeight());
        spineRenderer.useScreenSize = true;
        // The text bounds set above are replaced here by bounds derived from the spine slot.
        PhotoSlotScaled slot = DimensionHelper.getInstance().getSpineSlot();

        spineRenderer.enabled = true;
        spineRenderer.spineWidth = 600.0f;
        spineRenderer.spineHeight = 600.0f * slot.extraScale;
        // The spine is modeled as 600 units wide and 600 x extraScale high, and the slot fractions
        // scale it. Example: slot width 0.8, height 0.5 and extraScale 10 give bounds of 480 x
        // 3000.
        spineRenderer.textBounds = new RectF(0, 0, spineRenderer.spineWidth * slot.width, spineRenderer.spineHeight * slot.height);
        return spineRenderer.runForSpine();
    }

    private boolean containsEmoji(String str) {
        if (TextUtils.isEmpty(str)) return false;

        boolean containsEmoji = false;
        //check Poland Lang contains emoji
        String filtered = CommonUtils.removeIllegalCharactorEmoji(str, CountryLocale.isPL());
        // Any character removed by the emoji filter counts as emoji; null or empty text counts as
        // none.
        if ( filtered != null && !filtered.equals(str) ) {
            containsEmoji = true;
        }

        return containsEmoji;
    }//containsEmoji

    private String stripBidiControls(String s) {
        if (TextUtils.isEmpty(s))
            return "";
        int size = s.length();
        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < size; i++) {
            char c = s.charAt(i);
            // Drops every character whose directionality is right-to-left, right-to-left Arabic,
            // right-to-left embedding or override, so ordinary Hebrew and Arabic letters are
            // removed along with the control marks; example: "abc" followed by a Hebrew letter
            // becomes "abc". Empty input, or input with nothing left, gives "".
            if (Character.getDirectionality(c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                    Character.getDirectionality(c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ||
                    Character.getDirectionality(c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING ||
                    Character.getDirectionality(c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE) {
                continue;
            }
            buffer.append(c);
        }

        if (buffer.length() > 0) {
            return buffer.toString();
        } else {
            return "";
        }
    }


    /**
     * Filters and fits the caption on each edit; tag is one object reused across edits and set as
     * the EditText's tag, and slotIndex picks the spanCache row.
     */
    class CaptionWatcher implements TextWatcher {
        EditText editText;
        String fontColor;
        CaptionTag tag = new CaptionTag();
        private int slotIndex = 0;

        public CaptionWatcher(EditText editText, int slotIndex) {
            this.editText = editText;
            this.slotIndex = slotIndex;
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filtering only happens when the spine's current font declares code point ranges.
            FontInfo font = coverSpine.getFont();
            ArrayList<HashMap<String, Integer>> codePointRanges = font.getCodePointRange();
            if ((codePointRanges != null) && (codePointRanges.size() > 0)) {
                String filteredText = null;
                // Text identical to the non-empty saved snapshot is left as is, so an unchanged
                // caption is never cut down.
                if (savedSpine != null && !savedSpine.getText().isEmpty() && savedSpine.getText().equals(s.toString())) {
                    filteredText = s.toString();
                } else {
                    // Splits the text into the part before the change, the part after it and the
                    // inserted characters, so only the inserted part is filtered.
                    String caption_start = s.toString().substring(0, start);
                    String caption_end = s.toString().substring(start + count, s.toString().length());
                    String caption_change = s.toString().substring(start, start + count);
                    //filter on code point
                    filteredText = AppUtils.filterBaseOnCodePoint(caption_start, caption_end, caption_change, font.getCodePointRange());
                }

                //calculate length of the string to be deleted
                int length = (s.toString().length() - filteredText.length());

                //remove listener in order to change the content in following codes
                if(!filteredText.equals(s.toString())) {
                    //remove invalid characters
                    this.editText.removeTextChangedListener(this);// after process text, add the watcher
                    // The watcher is detached around setText so replacing the text does not
                    // re-enter this method.
                    editText.setText(filteredText);
                    // fixing cursor position
                    int cursorPosition = (((start + count) - length >= filteredText.length()) ? filteredText.length(): ((start + count) - length));
                    this.editText.setSelection(cursorPosition);
                    // after processed, add listener back
                    this.editText.addTextChangedListener(this);
                }//if
            }//if
        }//onTextChanged

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Marks the editor dirty, works out which prefix fits on the spine, then recolors the text
         * and the wrapper to match.
         */
        public void afterTextChanged(Editable s) {
            fontColor = coverSpine.getColor();

            String capTxt = s.toString();
            if ( savedSpine != null && !s.toString().equals(savedSpine.getText()) ) {
                setDirty(true);
            }//if
            //check whether the current caption fits the spine
            if ( !TextUtils.isEmpty(s.toString()) ) {
                // Clearing first marks the tag invalid with empty parts; a fit result without text
                // leaves it that way, so the whole caption is colored as overflow below.
                tag.clear();

                TextFitter.FitResult fitResult = renderSpineCaption(capTxt);

                String shortCaption = null;
                if (fitResult != null) {
                    shortCaption = fitResult.text;
                }

                if (!TextUtils.isEmpty(shortCaption)) {
                    if (!capTxt.equals(shortCaption)) {//caption is longer than the spine
                        // Everything after the fitting prefix is overflow, and any non-empty
                        // overflow marks the caption invalid.
                        String lostStr = capTxt.substring(shortCaption.length(), capTxt.length());
                        tag.valid = (lostStr.length() <= 0);
                        //check emojis
                        char lostChar = lostStr.charAt(0);
                        // When the last fitting character and the first lost one form one emoji,
                        // the lost character moves into the fitting part so the pair is not split.
                        if (CommonUtils.isEmojiString(String.valueOf(new char[]{shortCaption.charAt(shortCaption.length() - 1), lostChar}))) {
                            shortCaption += lostChar;
                            if (lostStr.length() >= 2)
                                lostStr.substring(1, lostStr.length() - 1);
                        }//if
                        tag.validText = shortCaption;
                        tag.invalidText = lostStr;
                        editText.setTag(tag);
                    } else {
                        tag.valid = true;
                        tag.validText = capTxt;
                        editText.setTag(tag);
                    }
                }//if
            }//if
            else {
                // An empty caption counts as valid with empty fitting and overflow parts.
                tag.valid = true;
                tag.validText = "";
                tag.invalidText = "";
                editText.setTag(tag);

            }

            //change span color to present the invalid text
            if ( spanCache[slotIndex][0] != null ) {//remove the previous char color
                // Once either cached span has been set, all ForegroundColorSpans are removed from
                // the text before coloring again, so old ranges do not remain.
                ForegroundColorSpan spans[] = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan span : spans) {
                    s.removeSpan(span);
                }
            }
            if ( spanCache[slotIndex][1] != null ) {//remove the previous char color
                ForegroundColorSpan spans[] = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan span : spans) {
                    s.removeSpan(span);
                }
            }
            if ( spanCache[slotIndex][0] == null ) {//change valid text span
                spanCache[slotIndex][0] = new ForegroundColorSpan(CommonUtils.colorWithHexString(fontColor));
            }

            // Example: "Holiday Memories" fitted to "Holiday Mem" gets the caption color on 0..11
            // and, below, the invalid color on 11..16.
            s.setSpan(spanCache[slotIndex][0], 0, tag.validText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (!tag.valid) {

                if ( spanCache[slotIndex][1] == null ) {//change invalid text span
                    spanCache[slotIndex][1] = new ForegroundColorSpan(getResources().getColor(R.color.invalid_caption_color));
                }
                s.setSpan(spanCache[slotIndex][1], tag.validText.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                ((View) editText.getParent()).setBackgroundResource(R.color.invalid_caption_color);
            } else {
                ((View) editText.getParent()).setBackgroundResource(R.color.button_light_color);
            }//else

            //add message icon
            String presetCap = s.toString();
            // On a front cover with text, a 20 dp icon is added at the right end of the field if
            // none is there yet; nothing here removes it.
            if (page.getPageType() == WDPage.PageType.CoverFront && !presetCap.isEmpty()) {
                Drawable messageIcon = null;
                if (editText.getCompoundDrawables()[2] == null) {
                    messageIcon = ContextCompat.getDrawable(WDEditSpineTextActivity.this, android.R.drawable.presence_offline);
                    messageIcon.setBounds(0, 0, CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0f), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0f));
                    editText.setCompoundDrawables(null, null, messageIcon, null);
                }
            }//if
        }//afterTextChanged

    }//CaptionWatcher class

    /**
     * Checks each insertion before it reaches the text, ahead of CaptionWatcher.
     */
    private class CaptionInputFilter implements InputFilter{

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Only the inserted range of source is checked; the rest of the text is not.
            String str = source.subSequence(start, end).toString();

            String strOut = sanitizeCaption(str);
            // If sanitizing changes the insertion, for example a pasted line break on a page that
            // removes them, the whole insertion is rejected. sanitizeCaption may also switch the
            // font to a system font as a side effect.
            if (!str.equals(strOut)) return "";
            str = stripBidiControls(strOut);
            // With right-to-left characters present, the stripped text replaces the insertion;
            // returning null accepts it unchanged.
            if (!strOut.equals(str)) return str;

            return null;
        }
    }

    public class InputMethodChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(Intent.ACTION_INPUT_METHOD_CHANGED)){
            }
        }
    }
    //caption tag
    public static class CaptionTag {
        /**
         * Written by CaptionWatcher and read by the focus listener and the done handling:
         * validText is the part that fits on the spine, invalidText the overflow. A new or cleared
         * tag is invalid with both parts empty.
         */
        boolean valid = false;
        String invalidText;
        String validText;

        public CaptionTag() {
            clear();
        }

        public void clear() {
            valid = false;
            invalidText = "";
            validText = "";
        }
    }

    /**
     * Line breaks are removed unless there is no page, the template is social, or the inner
     * template is text only.
     */
    private String sanitizeCaption(String caption) {
        String outCaption = caption;

        if ( page != null && !page.getLayoutTemplate().isSocialTemplate() && !page.isPageInnerTemplateTextOnly() ) {
            //remove line breaks
            outCaption = outCaption.replace("\n", "");
        }//if
        // Emoji with a non-system font switch the field and the spine to the first system font and
        // mark the editor dirty; the text itself is returned unchanged apart from line breaks.
        if (!TextUtils.isEmpty(outCaption) && containsEmoji(outCaption) && !getCaptionFont().isIs_system_font()){//emoji and non-system font are not allowed
            //we change the invalid font to the typeface of system font
            FontInfo systemFont = FontManager.getInstance().getFirstSystemFont();
            if (captionEditText != null) {
                captionEditText.setTypeface(systemFont.getTypeface());
            }
            setCaptionFont(systemFont);
            coverSpine.setFont(systemFont);
            setDirty(true);
        }
        return outCaption;
    }

    public void setDirty(boolean bDirty) {
        this.dirty = bDirty;
    }

    /**
     * Writes the height into the existing layout params and sets them back so the layout is
     * redone.
     */
    private void setContentHeight(int height) {
        ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
        layoutParams.height = height;
        contentLayout.setLayoutParams(layoutParams);
    }

    //trim trailing spaces of cover for cover template views
    private String trimTrailingSpaces(String caption) {
        // Only plain spaces are removed; non-breaking spaces are already converted by saveCaption.
        // Example: "Trip  " becomes "Trip", and all spaces become "", where the loop stops before
        // reading an empty string.
        if ( TextUtils.isEmpty(caption) ) {
            return caption;
        }//if

        while (caption.charAt(caption.length() - 1) == ' ') {
            caption = caption.substring(0, caption.length() - 1);

            if ( TextUtils.isEmpty(caption) ) {
                break;
            }//if
        }//while

        return caption;
    }//trimTrailingSpaces

}
