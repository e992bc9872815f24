/*
 * Runs the caption-editing screen for a mask product: a square mask preview, a caption edit box
 * and a caption style menu work together on the current mask item. Typed text first passes an
 * input filter that rejects or trims inserted characters. A text watcher then cuts it to the
 * slot's limits, colors any overflow, stores the result in a tag object kept on the edit box, and
 * pushes the visible part to the preview. Menu choices update the preview, the edit box and the
 * same tag, and mark the screen dirty. Done (button or keyboard action) checks the tag, copies it
 * into the caption when dirty, and returns to the design page, so setTemplateId must run before
 * the view is built.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.upsell;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.data.CountryUtils;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.LegacyUtils;
import com.zalrolix.common.FontCache;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.UntrackedScreen;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.fonts.FontStyle;
import com.zalrolix.screens.mydeals.upsell.menu.CaptionMenuListener;
import com.zalrolix.screens.mydeals.upsell.menu.captionmenu.WDCaptionMenuManager;
import com.zalrolix.screens.mydeals.upsell.menu.captionmenu.WDCaptionMenuTabView;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.mask.TextFitter;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaption;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskItem;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskItemManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.CaptionSlot;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskColorBg;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskConfig;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mask.view.McMaskView;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugCaption;

import java.util.ArrayList;

import org.json.JSONException;

public class MaskTextFragment extends UntrackedScreen {

    private View rootView;
    private EditText captionEdit;
    private LinearLayout captionLayout;
    private FrameLayout frontLayout;
    private Button doneButton;
    private ScrollView scrollView;

    /**
     * Kept so the previous listener can be removed before a new one is added, and again in
     * release; without this, each re-show would stack another keyboard listener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Key for every MaskConfig.getMaskTemplate lookup in this screen; set only through
     * setTemplateId.
     */
    private String templateId;
    /**
     * The mask item that was current when setTemplateId ran; supplies the caption slot and default
     * caption, and receives the saved caption.
     */
    private MaskItem maskItem;
    private WDCaptionMenuManager captionMenuManager;
    private McMaskView maskView;
    /**
     * Null while the screen is hidden; bindCaption builds a new one each time the caption is
     * bound.
     */
    private CaptionTextWatcher textWatcher;

    //for scroll up when keyboard show
    private int captionOffset = 0;
    /**
     * Set by menu style changes, font fallback and finishEditing; saveCaptionEdits writes only
     * while this is true.
     */
    private boolean dirty = false;
    /**
     * Written by the global layout listener; updateBottomMargin uses it to choose its delay and
     * whether to scroll itself.
     */
    private boolean keyboardVisible = false;
    /**
     * Last menu transition state seen; while it is above zero, further non-zero states are
     * ignored.
     */
    private int lastLayoutState = 0;

    public MaskTextFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * On show, clears the dirty flag, reloads the preview from the current item and rebinds the
     * caption, then defers focus, keyboard listener, menu and Done button to a later message. On
     * hide, the watcher is detached so edits made elsewhere do not reach the preview. Any
     * exception is printed and swallowed.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        try {
            if (!hidden) {
                // Clears any unsaved flag from an earlier visit, so nothing is saved unless this
                // visit changes something.
                setDirty(false);
                refreshMaskView();
                bindCaption();
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        focusCaptionEdit(captionEdit);
                        registerLayoutListener();
                        showCaptionMenu();
                        // The Done button belongs to the host activity and is shared with other
                        // pages, so it is made visible again here.
                        doneButton.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                if (textWatcher != null) {
                    captionEdit.removeTextChangedListener(textWatcher);
                    textWatcher = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.Layout2.fragment_upsell_mask_text, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        initViews();
        // Posted so the card has been measured; before layout its width and height are zero and
        // the square preview would get size zero. attachMaskView runs first because it loads the
        // template into maskView, which bindCaption then reads back through getMaskCaption.
        frontLayout.post(new Runnable() {
            @Override
            public void run() {
                attachMaskView(frontLayout);
                bindCaption();
                focusCaptionEdit(captionEdit);
                registerLayoutListener();
                showCaptionMenu();
                setupDoneButton();
            }
        });

        return rootView;
    }

    private void initViews() {
        frontLayout = (FrameLayout) rootView.findViewById(AppResources.Id.front_layout);
        captionLayout = (LinearLayout) rootView.findViewById(AppResources.Id.text_caption_layout);
        captionEdit = (EditText) rootView.findViewById(AppResources.Id.text_caption);
        scrollView = (ScrollView) rootView.findViewById(AppResources.Id.scroll_card);
        // Created once and reused across every hide/show cycle; attachMaskView adds it to the
        // layout later.
        maskView = new McMaskView(getActivity());
    }

    /**
     * Needs showCaptionMenu to have run already, because captionMenuManager is used without a null
     * check, and needs the host to be an MDUpsellTemplateActivity.
     */
    public void onBackPressed() {
        captionMenuManager.dissMiss(false);
        ((MDUpsellTemplateActivity) getActivity()).jumpToDesign(templateId);
    }

    /**
     * The order matters: an overflowing caption shows the dialog and returns before anything is
     * saved. Forcing dirty to true ensures the typed text is saved, since typing alone does not
     * set the flag.
     */
    private void finishEditing() {
        if (isCaptionTooLong()) {
            return;
        }
        CommonUtils.hideSoftKeyboard(getContext(), getView());
        maskItem.setEdit(true);
        setDirty(true);
        saveCaptionEdits();
        onBackPressed();
    }

    /**
     * Borrows the activity's checkout button, relabels it Done and sends its clicks to
     * finishEditing; the click listener is replaced each time this runs.
     */
    private void setupDoneButton() {
        doneButton = ((MDUpsellTemplateActivity) getActivity()).getCheckoutBtn();
        doneButton.setText(AppResources.DialogTextId.TXT_DONE);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishEditing();
            }
        });
        ((MDUpsellTemplateActivity) getActivity()).checkoutEnable(true);
        doneButton.setVisibility(View.VISIBLE);
    }

    /**
     * The parameter shadows the field of the same name; callers pass the field.
     */
    private void focusCaptionEdit(EditText captionEdit) {
        captionEdit.setFocusable(true);
        captionEdit.requestFocus();
        CommonUtils.showSoftKeyboard(getActivity(), captionEdit);
    }

    /**
     * Treats the keyboard as shown when the root view is taller than the visible frame by more
     * than 100dp. For example, a root of 1920 px with a visible frame of 1100 px gives 820 px,
     * which is above the threshold, so the preview is scrolled toward the caption.
     */
    private void registerLayoutListener() {
        if (layoutListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                int keypadHeight = screenHeight - (r.bottom - r.top);
                if (keypadHeight > LegacyUtils.dipToPixels(100)) { // if keyboard
                    // shown
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Zero means the offset was not computed yet or no slot was found, so
                            // it is retried on each keyboard event.
                            if (captionOffset <= 0) {
                                computeScrollOffset();
                            }
                            // Scrolls to 45% of the caption offset; an offset of 600 px scrolls to
                            // 270.
                            scrollView.smoothScrollTo(0, (int) (captionOffset * 0.45f));
                        }
                    });
                    keyboardVisible = true;
                } else {
                    keyboardVisible = false;
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * The first caption slot's top is a fraction of the card height, so a top of 0.6 on a 1000 px
     * card gives 600 px. Any failure, including a missing template, is printed and leaves the
     * offset unchanged.
     */
    private void computeScrollOffset() {
        try {
            MaskTemplate maskTemplate = MaskConfig.getMaskTemplate(templateId);
            ArrayList<CaptionSlot> slottext = maskTemplate.getCaptionSlots();
            if (slottext != null && slottext.size() > 0) {
                CaptionSlot slot = slottext.get(0);
                captionOffset = (int) (slot.top * this.frontLayout.getHeight());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The preview is sized as the largest centered square in the card. The container is cleared
     * and maskView added only when the template exists; otherwise the container keeps its
     * children.
     */
    private void attachMaskView(ViewGroup card) {
        maskView.copyCaptionOnEdit = true;
        RelativeLayout container = (RelativeLayout) card.findViewById(AppResources.Id.photo_view_layout);
        FrameLayout.LayoutParams layoutParams = computeSquareLayout(card.getWidth(), card.getHeight(), container);
        MaskTemplate maskTemplate = MaskConfig.getMaskTemplate(templateId);
        if (maskTemplate != null) {
            container.removeAllViews();
            maskView.maskWidth = layoutParams.width;
            maskView.maskHeight = layoutParams.height;
            container.addView(maskView);
            refreshMaskView();
        }
    }

    /**
     * Mutates and returns the container's own layout params, which must be FrameLayout params for
     * the cast to hold. A 1080 x 1400 card gives a 1080 x 1080 square.
     */
    private FrameLayout.LayoutParams computeSquareLayout(int cardWidth, int cardHeight, ViewGroup container) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        params.width = Math.min(cardHeight, cardWidth);
        params.height = params.width;
        return params;
    }

    /**
     * Requires templateId to resolve to a template whenever maskView exists, because the result is
     * used without a null check.
     */
    private void refreshMaskView() {
        if (maskView != null) {
            MaskTemplate maskTemplate = MaskConfig.getMaskTemplate(templateId);
            maskView.updateData(maskTemplate.getMask_type(), MaskItemManager.getInstance().getCurrentMaskItem(), maskTemplate);
        }
    }

    /**
     * Captures the current mask item at call time; call this before the view is created, since
     * posted setup and bindCaption use both fields.
     */
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
        this.maskItem = MaskItemManager.getInstance().getCurrentMaskItem();
    }

    /**
     * Undoes registerLayoutListener and detaches the watcher; the watcher's null check lets this
     * run before bindCaption ever created one.
     */
    @Override
    protected void release() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        if (textWatcher != null && captionEdit != null) {
            captionEdit.removeTextChangedListener(textWatcher);
            textWatcher = null;
        }
    }

    /**
     * Rebuilds the edit box from the preview's caption: resets text and size, sets line mode, font
     * and initial text, then installs touch, editor, watcher and filter in that order. If the
     * preview has no caption, the box is left empty with no watcher.
     */
    private void bindCaption() {
        captionEdit.setText("");
        captionEdit.setTextSize(20);
        MaskCaption caption = maskView.getMaskCaption();
        if (caption == null) {
            return;
        }
        applyAlignment(captionEdit, caption.getAlign());
        if (textWatcher != null) {
            captionEdit.removeTextChangedListener(textWatcher);
            textWatcher = null;
        }
        // A multi-line slot gets a fixed 100dp box and a Next action. A single-line slot gets a
        // wrapped height and a Done action, which onEditorAction maps to finishEditing.
        CaptionSlot slotText = maskItem.getLayoutTemplate().getDefaultCaptionSlot();
        if (slotText.isMultiLine()) {
            captionEdit.setSingleLine(false);
            captionEdit.setHorizontallyScrolling(false);
            captionEdit.getLayoutParams().height = LegacyUtils.dipToPixels(100);
            captionEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
            captionEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            captionEdit.setSingleLine();
            captionEdit.setHorizontallyScrolling(true);
            captionEdit.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            captionEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            captionEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        // When the caption's font name is not in the config, the typeface comes from the slot's
        // font URL and the size stays at the default of 20.
        FontStyle font = MaskConfig.getFont(caption.getFontName());
        if (font == null) {
            String fontUrl = slotText.fontUrl;
            captionEdit.setTypeface(FontCache.getInstance().loadTypeface(
                    fontUrl));
        } else {
            applyFontSize(font);
            captionEdit.setTypeface(font.getTypeface());
        }

        // Shows the slot's default text only for a caption never edited locally and still empty;
        // an edited caption shows its own content, even if empty.
        if (caption.isLocalEdited() == false && TextUtils.isEmpty(caption.getContent())) {
            captionEdit.setText(slotText.defaultText);
        } else {
            captionEdit.setText(caption.getContent());
        }
        captionEdit.setTextColor(Color.BLACK);
        // On release, a tap near the right edge clears the text. The edge area is the right
        // compound drawable's width times two, so with right 1000 and a 48 px drawable any raw x
        // of 904 or more clears. Other releases select menu item 0. Returning false lets the
        // EditText still place the cursor.
        captionEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (captionEdit.getRight() - captionEdit.getCompoundDrawables()[2].getBounds().width() * 2)) {
                        captionEdit.setText("");
                        return true;
                    }
                    if (captionMenuManager != null) {
                        captionMenuManager.onItemMenuSelected(null, 0);
                    }
                }
                return false;
            }
        });
        // Runs after the watcher is attached, so the initial setText above does not run the
        // watcher; the watcher's tag starts from this text instead.
        captionEdit.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        selectCaptionText(slotText.defaultText, caption);
        textWatcher = new CaptionTextWatcher(captionEdit, caption, slotText);
        captionEdit.addTextChangedListener(textWatcher);
        // The filter applies only to later edits; text already in the box is not re-filtered.
        captionEdit.setFilters(new InputFilter[]{new CaptionInputFilter()});
        // The tag on the edit box is the same object the watcher updates; isCaptionTooLong and
        // saveCaptionEdits read it back through getTag.
        captionEdit.setTag(textWatcher.tag);
    }

    /**
     * Returns false so the keyboard's own handling of the action still runs after finishEditing.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            finishEditing();
        }
        return false;
    }

    private void applyAlignment(EditText captionEdit, MDBaseCaption.Alignment align) {
        captionEdit.setGravity(MDBaseCaption.Alignment.getGravity(align));
    }

    /**
     * While the text is still the untouched default, whether checked through the caption content
     * or the box text, everything is selected so the first keystroke replaces it; otherwise the
     * caret goes to the end.
     */
    private void selectCaptionText(String defaultText, MaskCaption caption) {
        if (caption.isLocalEdited() == false
                && ((caption.getContent() != null && caption.getContent().equals(defaultText)) || (captionEdit.getText() != null && defaultText.equals(captionEdit
                .getText() + "")))) {
            captionEdit.selectAll();
        } else {
            captionEdit.setSelection(captionEdit.getText().length());
        }
    }

    /**
     * Reports true when removing illegal characters and emoji, with the CountryUtils.isPL() flag,
     * changes the string; empty input is never illegal.
     */
    private boolean hasIllegalCharacters(String newCaption) {
        if (TextUtils.isEmpty(newCaption)) {
            return false;
        }
        String filterContent = CommonUtils.removeIllegalCharactorEmoji(newCaption, CountryUtils.isPL());
        return filterContent != null && !filterContent.equals(newCaption);
    }

    /**
     * Drops every character whose directionality is right-to-left, right-to-left Arabic, or a
     * right-to-left embedding or override; other characters pass, so "abc" followed by a Hebrew
     * letter becomes "abc". Null or empty input gives "".
     */
    private String stripBidiControls(String text) {
        if (TextUtils.isEmpty(text)) return "";
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (Character.getDirectionality(ch) == Character.DIRECTIONALITY_RIGHT_TO_LEFT || Character.getDirectionality(ch) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC || Character.getDirectionality(ch) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING
                    || Character.getDirectionality(ch) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE) {

            } else {
                result.append(ch);
            }
        }
        return (result.length() > 0) ? result.toString() : "";
    }

    /**
     * Runs on each insertion. If sanitizing changes the inserted chunk in any way, the whole chunk
     * is rejected by returning "". Otherwise right-to-left characters are stripped and the
     * shortened text is inserted. Returning null keeps the source as typed.
     */
    private class CaptionInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned destination, int destinationStart, int destinationEnd) {
            String insertText = source.subSequence(sourceStart, sourceEnd).toString();
            String filtedText = sanitizeCaptionInput(insertText);
            if (!insertText.equals(filtedText)) {
                return "";
            }

            String fixedString = stripBidiControls(filtedText);
            if (!filtedText.equals(fixedString)) {
                return fixedString;
            }
            return null;
        }
    }

    /**
     * Removes emoji, then illegal characters. If illegal characters remain and the caption font is
     * not Arial, this switches the box to the slot font URL's typeface, renames the caption font
     * to Arial and marks the screen dirty. This side effect happens inside the input filter.
     */
    private String sanitizeCaptionInput(String newCaption) {
        String content = CommonUtils.removeEmoji(newCaption);
        if (!TextUtils.isEmpty(content)) {
            content = CommonUtils.removeIllegalCharactor(content);
        }
        MaskCaption currentCaption = maskItem.getDefaultCaption();
        String fontName = currentCaption.getFontName();
        if (!TextUtils.isEmpty(content) && hasIllegalCharacters(content) && !fontName.equalsIgnoreCase(MugCaption.Font.Arial.getValue())) {
            captionEdit.setTypeface(FontCache.getInstance().loadTypeface(
                    maskItem.getLayoutTemplate().getDefaultCaptionSlot().fontUrl));
            try {
                currentCaption.setFontName(MugCaption.Font.Arial.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setDirty(true);
        }
        return content;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * One watcher exists per caption binding; it owns the CaptionTag and recomputes visible text,
     * overflow and validity after every change.
     */
    class CaptionTextWatcher implements TextWatcher {
        CaptionTag tag = new CaptionTag();
        EditText editText;
        MaskCaption caption;
        CaptionSlot captionSlot;
        private ForegroundColorSpan invalidSpan;
        private ForegroundColorSpan defaultSpan;
        String captionColor;
        /**
         * Set after the first default-text removal, so that removal happens at most once per
         * watcher.
         */
        boolean handlingReplace = false;

        public CaptionTextWatcher(EditText editText, MaskCaption caption, CaptionSlot captionSlot) {
            this.editText = editText;
            this.caption = caption;
            this.captionSlot = captionSlot;
            tag.visibleText = editText.getText().toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String content = editable.toString();
            // Typing into untouched default text strips the default: with default "Your text",
            // appending A gives "Your textA", which becomes "A". The watcher is detached around
            // setText so it does not run itself again. From here on, editable is a detached copy,
            // so the spans below are set on that copy.
            if (caption.isLocalEdited() == false
                    && !TextUtils.isEmpty(captionSlot.defaultText)
                    && editable.toString().contains(captionSlot.defaultText)
                    && !editable.toString().equals(captionSlot.defaultText)
                    && !handlingReplace) {
                String newText = editable.toString().replace(captionSlot.defaultText, "");
                content = newText;
                editable = Editable.Factory.getInstance().newEditable(newText);
                editText.removeTextChangedListener(this);
                editText.setText(newText);
                editText.setSelection(newText.length());
                editText.addTextChangedListener(CaptionTextWatcher.this);
                handlingReplace = true;
            }
            captionColor = caption.getColor();
            TextFitter.FitResult fitResult = null;
            String ans = null;
            if (!TextUtils.isEmpty(editable.toString())) {
                tag.clear();
                // A maxCount of -1 means no character limit; the fitter's text decides the visible
                // part instead.
                int maxCount = maskItem.getLayoutTemplate().getDefaultCaptionSlot().maxCount;
                // Fits with the font chosen in the menu if there is one, else the caption's or
                // slot's font; the result is null when the preview has no caption view.
                fitResult = maskView.getCaptionView() != null ? maskView.getCaptionView().refreshCaptionContentAndFontSize(caption, content,
                        tag.font != null ? tag.font : resolveCaptionFont(captionSlot, caption)) : null;
                if (maxCount != -1) {
                    ans = content;
                    // With maxCount 10 and "Hello world!" (12 characters), ans is "Hello worl",
                    // the overflow is "d!" and the tag becomes invalid.
                    if (content.length() > maxCount) {
                        ans = content.substring(0, maxCount);
                    }
                } else {
                    if (fitResult != null) ans = fitResult.text;
                }
                if (!TextUtils.isEmpty(ans)) {
                    if (!content.equals(ans)) {
                        String invalidText = content.substring(ans.length());
                        tag.valid = (invalidText.length() > 0) ? false : true;
                        char firstInvalidChar = invalidText.charAt(0);
                        char[] emojiTest = new char[]{ans.charAt(ans.length() - 1), firstInvalidChar};
                        // If the cut splits a two-character sequence that isEmojiString accepts,
                        // the first overflow character is moved into the visible part, keeping the
                        // pair intact.
                        if (CommonUtils.isEmojiString(String.valueOf(emojiTest))) {
                            ans += firstInvalidChar;
                            if (invalidText.length() >= 2) {
                                invalidText.substring(1, invalidText.length() - 1);
                            }
                        }
                        tag.visibleText = ans;
                        tag.overflowText = invalidText;
                    } else {
                        // The text fits by length, but a multi-line slot is still invalid when the
                        // fitter reports overflow.
                        if (captionSlot.isMultiLine() && fitResult.overflow) {
                            tag.valid = false;
                        } else {
                            tag.valid = true;
                        }
                        tag.visibleText = content;
                    }
                }
            } else {
                // Empty text is always valid and shows nothing.
                tag.valid = true;
                tag.visibleText = "";
                tag.overflowText = "";
            }
            // Every foreground span is removed before new ones are applied, so colors from the
            // previous pass do not pile up.
            if (defaultSpan != null) {
                ForegroundColorSpan[] spans = editable.getSpans(0, editable.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan span : spans) {
                    editable.removeSpan(span);
                }
            }
            if (invalidSpan != null) {
                ForegroundColorSpan[] spans = editable.getSpans(0, editable.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan span : spans) {
                    editable.removeSpan(span);
                }
            }
            if (defaultSpan == null) {
                defaultSpan = new ForegroundColorSpan(Color.BLACK);
            } else {
                int colorInt = defaultSpan.getForegroundColor();
                if (colorInt != Color.BLACK) {
                    ForegroundColorSpan[] spans = editable.getSpans(0, editable.length(), ForegroundColorSpan.class);
                    for (ForegroundColorSpan span : spans) {
                        editable.removeSpan(span);
                    }
                    defaultSpan = new ForegroundColorSpan(Color.BLACK);
                }
            }
            // The visible part is black. Any overflow gets the invalid color and the parent gets
            // an invalid background, so in "Hello world!" the "d!" is highlighted.
            editable.setSpan(defaultSpan, 0, tag.visibleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (!tag.valid) {
                if (invalidSpan == null) {
                    invalidSpan = new ForegroundColorSpan(getResources().getColor(AppResources.ColorRes.invalid_caption_color));
                }
                editable.setSpan(invalidSpan, tag.visibleText.length(), editable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((View) editText.getParent()).setBackgroundResource(AppResources.ColorRes.invalid_caption_color);
            } else {
                ((View) editText.getParent()).setBackgroundResource(AppResources.ColorRes.button_light_color);
            }
            // The preview receives only the visible text; fitResult is null for empty text or when
            // there is no caption view.
            maskView.updateCaption(tag.visibleText, fitResult);
        }
    }

    /**
     * Prefers the caption's own font, then the slot's font name; it may return null when neither
     * is configured.
     */
    private FontStyle resolveCaptionFont(CaptionSlot captionSlot, MaskCaption caption) {
        FontStyle font = MaskConfig.getFont(caption.getFontName());
        if (font != null) return font;
        return MaskConfig.getFont(captionSlot.fontName);
    }

    /**
     * Copies the tag into the preview's caption only when dirty: the visible text (overflow is
     * dropped), plus any non-empty align, color and font overrides. The caption is then marked
     * locally edited and added to the item. Dirty is cleared even when the caption or tag is
     * missing; a JSONException stops the remaining writes and leaves dirty set.
     */
    private void saveCaptionEdits() {
        try {
            if (dirty) {
                CaptionTag tag = (CaptionTag) captionEdit.getTag();
                MaskCaption caption = maskView.getMaskCaption();
                if (caption != null && tag != null) {
                    caption.setIsLocalEdited(true);
                    caption.setContent(tag.visibleText);
                    if (!TextUtils.isEmpty(tag.alignValue)) {
                        caption.setAlignValue(tag.alignValue);
                    }
                    if (!TextUtils.isEmpty(tag.colorHex)) {
                        caption.setColor(tag.colorHex);
                    }
                    if (tag.font != null) {
                        caption.setFontName(tag.font.getFont_name());
                        caption.setFaceUrl(tag.font.getFace_url_s());
                    }
                    maskItem.addCaption(caption);
                }
                setDirty(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing tag counts as valid, so editing can finish before any caption was bound.
     */
    private boolean isCaptionTooLong() {
        CaptionTag tag = (CaptionTag) captionEdit.getTag();
        if (tag != null && !tag.valid) {
            showCaptionTooLongDialog();
            return true;
        }
        return false;
    }

    /**
     * The OK button only dismisses the dialog; its color is set in the show listener, once the
     * dialog's buttons exist.
     */
    private void showCaptionTooLongDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(AppResources.DialogTextId.TITLE_CAPTION_TOO_LONG)
                .setMessage(AppResources.DialogTextId.TXT_MSG_CAPTION_TOO_LONG).setPositiveButton(AppResources.DialogTextId.TXT_OK, (di, which) -> dismissDialog(di, which)).create();
        dialog.setOnShowListener(di -> styleDialogButton(dialog, di));
        dialog.show();
    }

    private static void dismissDialog(DialogInterface di, int which) {
        di.dismiss();
    }

    private void styleDialogButton(final AlertDialog dialog, DialogInterface di) {
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setTextColor(getResources().getColor(AppResources.ColorRes.colorPrimary));
    }

    /**
     * State shared by the watcher, the menu listener and the save step. clear resets only the text
     * and validity fields, so the font, color and align choices survive every text change.
     */
    public static class CaptionTag {
        String visibleText;
        String overflowText;
        boolean valid = true;
        FontStyle font;
        String colorHex;
        String alignValue;

        public CaptionTag() {
            clear();
        }

        public void clear() {
            this.valid = true;
            this.overflowText = "";
            this.visibleText = "";
        }
    }

    /**
     * The existing manager is dismissed and reused; it is created only once. Text colors come from
     * the template unless the mask's color background lists hex colors, which are converted in
     * order; missing colors become an empty array. Menu layout changes are forwarded to
     * updateBottomMargin.
     */
    public void showCaptionMenu() {
        if (captionMenuManager != null) {
            captionMenuManager.dissMiss(false);
        }
        if (captionMenuManager == null) {
            int[] textColors = MaskConfig.getTemplateColors();
            MaskColorBg maskColorBg = MaskItemManager.getInstance().getCurrentMaskItem().getMaskColorBg();
            if (maskColorBg != null) {
                ArrayList<String> customTextColors = maskColorBg.textColors;
                if (customTextColors != null && customTextColors.size() > 0) {
                    textColors = new int[customTextColors.size()];
                    for (int i = 0; i < customTextColors.size(); i++) {
                        textColors[i] = CommonUtils.colorWithHexString(customTextColors.get(i));
                    }
                }
            }
            captionMenuManager = new WDCaptionMenuManager(getActivity(), textColors != null ? textColors : new int[0], new MaskTextMenuListener(), true, false, false, false);
        }
        captionMenuManager.setTabAnimDelayMillis(50);
        captionMenuManager.updateMenuFontList(MaskConfig.getFonts());
        captionMenuManager.setLayoutChangedListener(new WDCaptionMenuManager.LayoutChangeListener() {
            @Override
            public void onLayoutChanged(int transtionState) {
                updateBottomMargin(transtionState);
            }
        });
        captionMenuManager.show(getActivity(), false, null);
    }

    // Moves the caption layout above the caption menu when the menu's layout state changes
    private void updateBottomMargin(int transtionState) {
        // State 0 restores the 53dp margin below the caption.
        if (transtionState == 0) {
            captionLayout.post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) captionLayout.getLayoutParams();
                    layoutParams.bottomMargin = LegacyUtils.dipToPixels(53);
                }
            });
        } else {
            // Repeated non-zero states are ignored until a 0 arrives; this return also skips
            // updating lastLayoutState below.
            if (lastLayoutState > 0)
                return;
            // Waits 120 ms when the keyboard is hidden; when it is visible, the update runs
            // without delay.
            int keyboardUptimeDelay = keyboardVisible ? 0 : 120;
            captionLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) captionLayout.getLayoutParams();
                    // Lifts the caption above the menu's content, header and 15dp of space.
                    layoutParams.bottomMargin = LegacyUtils.dipToPixels(WDCaptionMenuTabView.portraitContentDip + WDCaptionMenuTabView.portraitHeaderDip + 15);
                    captionLayout.setLayoutParams(layoutParams);
                    // With the keyboard hidden, the layout listener does not scroll, so the
                    // preview is scrolled here instead.
                    if (!keyboardVisible) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (captionOffset <= 0) {
                                    computeScrollOffset();
                                }
                                scrollView.smoothScrollTo(0, (int) (captionOffset * 0.45f));
                            }
                        });
                    }
                }
            }, keyboardUptimeDelay);
        }
        lastLayoutState = transtionState;
    }

    /**
     * A non-positive edit size falls back to 20, the same default bindCaption sets.
     */
    private void applyFontSize(FontStyle fontStyle) {
        int fontSize = fontStyle.getEditFontSize();
        if (fontSize <= 0) fontSize = 20;
        captionEdit.setTextSize(fontSize);
    }

    /**
     * Relays menu choices to the preview, the edit box and the watcher's tag; each style change
     * marks the screen dirty so saveCaptionEdits writes it.
     */
    private class MaskTextMenuListener implements CaptionMenuListener {

        @Override
        public void onClickTextSize(MDBaseCaption.FontSize font) {

        }

        @Override
        public void onClickText() {
            if (getActivity() != null) {
                CommonUtils.showSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
            }
        }

        @Override
        public void onClickTextName(FontStyle font, FontStyle oldFont) {
            maskView.setCaptionFont(font);
            captionEdit.setTypeface(font.getTypeface());
            applyFontSize(font);
            // tag.font is set before the text is re-set below, so the watcher refits the text with
            // the new font.
            if (textWatcher != null) textWatcher.tag.font = font;
            //re-format caption content
            Editable editable = captionEdit.getText();
            if (!TextUtils.isEmpty(editable)) {
                // Setting the same text again runs the filter and watcher once more, recomputing
                // overflow for the new font.
                captionEdit.setText(captionEdit.getText());
                captionEdit.setSelection(editable.length());
            }
            setDirty(true);
        }

        @Override
        public void onClickTextColor(String color) {
            maskView.setCaptionColor(color);
            if (textWatcher != null) textWatcher.tag.colorHex = color;
            setDirty(true);
        }

        @Override
        public void onClickTextAlign(MDBaseCaption.Alignment align) {
            maskView.setCaptionAlign(align);
            applyAlignment(captionEdit, align);
            if (textWatcher != null) textWatcher.tag.alignValue = align.getValue();
            setDirty(true);
        }

        @Override
        public void hideViewSoftKeyboard() {
            CommonUtils.hideSoftKeyboard(getContext(), getView());
        }

        /**
         * Falls back in order: the caption's color, the mask background's default text color, then
         * the slot color converted to hex.
         */
        @Override
        public String getCaptionColor() {
            String color = maskItem.getDefaultCaption().getColor();
            if (!TextUtils.isEmpty(color)) {
                return color;
            }
            MaskColorBg maskColorBg = maskItem.getMaskColorBg();
            if (maskColorBg != null && !TextUtils.isEmpty(maskColorBg.defaultTextColor)) {
                return maskColorBg.defaultTextColor;
            }
            CaptionSlot captionSlot = maskItem.getLayoutTemplate().getDefaultCaptionSlot();
            return CommonUtils.hexStringForColor(captionSlot.color);
        }

        @Override
        public MDBaseCaption.Alignment getCaptionAlign() {
            return maskItem.getDefaultCaption().getAlign();
        }

        @Override
        public FontStyle getCaptionFont() {
            return MaskConfig.getFont(maskItem.getDefaultCaption().getFontName());
        }

        @Override
        public MDBaseCaption.FontSize getCaptionSize() {
            return null;
        }
    }
}
