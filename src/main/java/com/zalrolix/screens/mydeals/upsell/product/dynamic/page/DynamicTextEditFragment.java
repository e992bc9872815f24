/*
 * Shows a half-screen preview of a dynamic product template with one text editor per caption slot
 * below it, keeps each editor and its caption in the preview in step while the user types, and
 * writes the edited captions back to the dynamic item when the user taps done. Showing or
 * re-showing the screen runs scheduleRefresh, which defers to relayoutPcu: it builds the PCUView,
 * creates the editors, focuses one, opens the caption menu and rewires the done button. Each
 * editor has a CaptionTextWatcher, kept in captionWatchers, whose CaptionTag holds the accepted
 * text, its validity and any font, color or alignment picked in the menu. CaptionMenuHandler edits
 * the tag of the focused watcher, and saveCaptions copies every tag into its DynamicCaption only
 * when the dirty flag is set. setTemplateId must be called before the view is laid out, because
 * the preview, the caption menu and saving all read templateId or dynamicItem.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.data.CountryUtils;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.LegacyUtils;
import com.alnoro.wrenda.commonlibrary.tools.system.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.image.ColorUtils;
import com.zalrolix.common.FontCache;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.UntrackedScreen;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.fonts.FontStyle;
import com.zalrolix.screens.mydeals.upsell.menu.captionmenu.WDCaptionMenuManager;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicPcuBuilder;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Background;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.DynamicConfigStore;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.DynamicUiConfig;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.ImageInfo;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Layout2;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Template;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicCaption;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.TextFitter;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.CaptionSlot;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugCaption;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.TextTouchView;
import com.zalrolix.views.pcuview.PCUTextView;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;

public class DynamicTextEditFragment extends UntrackedScreen {
    private View rootView;
    private FrameLayout contentLayout;
    private LinearLayout captionLayout;
    private PCUView pcuView;
    private ScrollView scrollView;
    /**
     * Key for the item, template and layout lookups in createPcuView; set through setTemplateId.
     */
    private String templateId;
    /**
     * Slot whose editor should receive focus; it is also updated whenever an editor gains focus,
     * so the caption menu getters read the slot being edited.
     */
    private String selectSlotName;
    /**
     * Cached by setTemplateId; saveCaptions adds captions to it and the menu getters read caption,
     * layout and background ids from it.
     */
    private DynamicItem dynamicItem;
    private WDCaptionMenuManager captionMenu;

    /**
     * Gates saveCaptions. It is set by onDone, by every menu change and by a font switch in
     * sanitizeCaption, and cleared when the screen is shown again and after a successful save.
     */
    private boolean dirty = false;
    private Button doneButton;
    //key: slot name
    protected HashMap<String, CaptionTextWatcher> captionWatchers = new HashMap<String, CaptionTextWatcher>();
    /**
     * Target of every caption menu action. It is chosen in populateCaptionEditors and then moved
     * by the editors' focus listeners.
     */
    private CaptionTextWatcher focusedWatcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        try {
            if (!hidden) {
                setDirty(false);
                scheduleRefresh();
            } else {
                if (captionWatchers.size() > 0) {
                    for (CaptionTextWatcher watcher : captionWatchers.values()) {
                        watcher.removeTextWatcher();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.Layout.fragment_upsell_dynamic_text, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        // initViews must run before scheduleRefresh, because the deferred relayout uses
        // contentLayout, captionLayout and pcuView.
        initViews();
        scheduleRefresh();
        return rootView;
    }

    private void initViews() {
        contentLayout = (FrameLayout) rootView.findViewById(AppResources.Id.content_layout);
        captionLayout = (LinearLayout) rootView.findViewById(AppResources.Id.text_caption_layout);
        scrollView = (ScrollView) rootView.findViewById(AppResources.Id.scroll_card);
        // Gives pcuView an initial empty instance; createPcuView replaces it once the container
        // has a non-zero size.
        pcuView = new PCUView(getContext());
    }

    public void onBackPressed()
    {
        if (captionMenu != null)
        {
            captionMenu.dissMiss(false);
        }

        new Handler().postDelayed(()->{
            jumpToDesign3();
        }, 200);

    }

    private void jumpToDesign3() {
        ((MDUpsellTemplateActivity)getActivity()).jumpToDesign(templateId);
    }

    private void onDone() {
        // Order matters: an invalid caption shows the too-long dialog and keeps the user here.
        // Otherwise the keyboard is hidden, dirty is forced to true so saveCaptions writes even
        // when nothing was changed, and only then does the screen navigate away.
        if (hasTooLongCaption()) {
            return;
        }
        CommonUtils.hideSoftKeyboard(getContext(), getView());
        setDirty(true);
        saveCaptions();
        onBackPressed();
    }

    /**
     * Set up the text, click action and color of the done button
     */
    private void setupCheckoutButton(DynamicProductConfig.PcuConfig pcuConfig) {
        // Reuses the activity's checkout button as the done button; its listener and text are
        // replaced on every relayout.
        doneButton = ((MDUpsellTemplateActivity)getActivity()).getCheckoutBtn();
        doneButton.setText(AppResources.DialogTextId.TXT_DONE);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDone();
            }
        });
        doneButton.setEnabled(true);
        DynamicUiConfig uiCell = DynamicProductConfig.getInstance().getUiCell("designer");
        // The designer UI config's CTA color is used only for an FG-style pcu config with a
        // non-empty color string; every other case, including a null config, gets white text.
        if (null != pcuConfig && pcuConfig.isFgStyle && !TextUtils.isEmpty(uiCell.ctaButtonStyle.color)) {
            doneButton.setTextColor(ColorUtils.colorWithHexString(uiCell.ctaButtonStyle.color));
        } else {
            doneButton.setTextColor(Color.WHITE);
        }
        doneButton.setVisibility(View.VISIBLE);
    }

    /**
     * after view created, focus caption text editor.
     */
    private void focusCaptionEditor() {
        // focusedWatcher is chosen by populateCaptionEditors; with no caption editors nothing is
        // focused and no keyboard appears.
        if (focusedWatcher != null && focusedWatcher.editText != null) {
            focusedWatcher.editText.setFocusable(true);
            focusedWatcher.editText.requestFocus();
            //show keyboard to text editor
            DeviceUtils.showSoftKeyboard(getActivity(), focusedWatcher.editText);
        }
    }

    /**
     * schedule to refresh preview after the view is created or shown again.
     */
    private void scheduleRefresh() {
        // Two-step deferral: the Handler post leaves the current callback, and contentLayout.post
        // then waits until the view is attached, so relayoutPcu can read a measured width.
        new Handler().post(()->
                scheduleRelayout());
    }

    /**
     * Refresh text editor, pcu view
     */
    private void scheduleRelayout() {
        contentLayout.post(()->
                relayoutPcu());
    }

    private void relayoutPcu() {
        // The preview box is half the screen height, for example 960 px on a 1920 px screen, with
        // the container's current width.
        int containerHeight = DeviceUtils.getScreenHeight(getActivity()) / 2;
        setContainerHeight(containerHeight);

        // The builder is told the selected slot before the view is built, so it is available while
        // building.
        DynamicPcuBuilder.getInstance().setSelectCaptionSlotName(selectSlotName);
        createPcuView(contentLayout.getWidth(), containerHeight);
        // Editors are created straight after building. If the preview's captions are not ready
        // yet, onLoadingComplete creates them later.
        populateCaptionEditors();
        focusCaptionEditor();
        DynamicProductConfig.PcuConfig pcuConfig = DynamicProductConfig.getInstance().getDynamicPCU();
        // The caption menu opens unless the current pcu config is an FG template; a missing config
        // still opens it.
        if (pcuConfig == null || pcuConfig.templateType != DynamicConfigStore.TemplateType.FGTemplate) {
            showCaptionMenu();
        }
        setupCheckoutButton(pcuConfig);
    }

    private void createPcuView(int width, int height) {
        // A zero size, such as a container not yet laid out, returns before any views are touched,
        // so the previous preview stays.
        if (width <= 0 || height <= 0) {
            return;
        }
        int maxWidth = width;
        int maxHeight = height;
        contentLayout.getLayoutParams().width = maxWidth;
        contentLayout.getLayoutParams().height = maxHeight;
        // From here on, a missing template or layout returns with the container already emptied,
        // which leaves no preview shown.
        contentLayout.removeAllViews();
        DynamicItem item = DynamicItemManager.getInstance().getDynamicItemByTemplateId(templateId);
        Template template = DynamicProductConfig.getInstance().getTemplate(templateId);
        Layout2 layout = DynamicProductConfig.getInstance().getLayout(item.getTemplateId(), item.getLayoutId());

        if (template == null || layout == null) {
            return;
        }

        int templateWidth = template.getWidth();
        int templateHeight = template.getHeight();
        ImageInfo imageInfo;
        // Uses the layout's named overlay when it has one, otherwise an overlay looked up by the
        // template's width and height.
        if (!TextUtils.isEmpty(layout.getOverlay())) {
            imageInfo = DynamicProductConfig.getInstance().getOverlay(layout.getOverlay());
        }
        else {
            imageInfo = DynamicProductConfig.getInstance().getOverlay(templateWidth, templateHeight);
        }
        String overlayUrl = imageInfo.url;
        // Carries the overlay's size, crop rectangle and margins into the builder's view parameter
        // calculation.
        UpsellTemplate mdtemplate = new UpsellTemplate();
        mdtemplate.widthValue = (int)imageInfo.width;
        mdtemplate.heightValue = (int)imageInfo.height;
        mdtemplate.cropRect = new RectF(imageInfo.left, imageInfo.top, imageInfo.right, imageInfo.bottom);
        mdtemplate.extras = imageInfo.margins;

        HashMap<String, PCUView.ViewParams> viewParams = DynamicPcuBuilder.getInstance().getViewParamsMap(templateId,
                overlayUrl, maxWidth, maxHeight,mdtemplate);

        ArrayList<String> photoSlots = DynamicPcuBuilder.getInstance().getPhotoSlotIdList(item.getTemplateId(), item.getLayoutId());
        ArrayList<String> caption = DynamicPcuBuilder.getInstance().getCaptionSlotIdList(item.getTemplateId(), item.getLayoutId());
        PCUView.TemplateFlags flags = new PCUView.TemplateFlags(true, true, false, false);
        // The listener keeps the preview editable and enabled but with touch turned off, so
        // captions change only through the editors below.
        pcuView = DynamicPcuBuilder.getInstance().initView(getActivity(), templateId, viewParams, photoSlots, caption, flags, new PCUView.PCUViewListener() {
            @Override
            public void onLoadingStarted(PCUView view) {
                view.setEditable(true);
                view.setEnabled(true);
                view.enableTouch(false);
            }

            @Override
            public void onLoadingComplete(PCUView view) {
                // Editors are created here only when none exist, so a late load does not rebuild
                // editors the user is already typing in.
                if (captionLayout.getChildCount() <= 0 && captionWatchers.isEmpty()) {
                    populateCaptionEditors();
                    focusCaptionEditor();
                }

            }

            @Override
            public void onImageChanged(PCUView view, String slotId, MDPhotoEditHelper helper) {

            }

            @Override
            public void onLoadingFailed(PCUView view) {

            }

            @Override
            public void onClickPhoto(PCUView view, String slotId) {


            }

            @Override
            public void onClickCaption(PCUView view, String slotId) {

            }
        });

        // Color changes reported by the preview are forwarded to the menu as a hex string, so its
        // color selection follows the caption.
        pcuView.setRefreshCaptionColorCallBack(new PCUView.CaptionColorCallback() {
            @Override
            public void onCaptionColorRefresh(int color) {
                if (captionMenu != null) {
                    captionMenu.onTextColorChanged(CommonUtils.hexStringForColor(color));
                }

            }
        });

        contentLayout.addView(pcuView);
    }

    private void setContainerHeight(int containerHeight) {
        // Going through setLayoutParams, rather than only mutating the params, makes the new
        // height take effect on the next layout pass.
        ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
        params.height = containerHeight;
        contentLayout.setLayoutParams(params);
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
        // The item is cached here, so the item lookup uses the id at the time of this call.
        dynamicItem = DynamicItemManager.getInstance().getDynamicItemByTemplateId(templateId);
    }

    public void setSelectSlotName(String slotName) {
        selectSlotName = slotName;
    }


    @Override
    protected void release() {
        // Detaches every watcher before dropping the map and the editors.
        if (captionWatchers.size() > 0) {
            for (CaptionTextWatcher watcher : captionWatchers.values()) {
                watcher.removeTextWatcher();
            }
        }
        captionWatchers.clear();
        captionLayout.removeAllViews();
    }

    private void populateCaptionEditors() {
        // Resets editors, watchers and focus before rebuilding, so repeated calls never stack
        // duplicate editors.
        captionLayout.removeAllViews();
        captionWatchers.clear();
        focusedWatcher = null;

        // One editor is created per preview caption that has a DynamicCaption, in the iteration
        // order of the caption map.
        Iterator<PCUTextView> it = pcuView.getCaptionMap().values().iterator();
        CaptionTextWatcher focusWatcher = null;
        while (it.hasNext()) {
            PCUTextView pcu = it.next();
            if (pcu == null || pcu.dynamicCaption == null) {
                continue;
            }
            DynamicCaption c = pcu.dynamicCaption;
            // assign caption editor
            LinearLayout contentLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(AppResources.Layout.md_upsell_dynamic_edit_text, captionLayout, false);
            EditText editText = (EditText) contentLayout.getChildAt(0);
            editText.setTextSize(20);

            // alignment of caption editor
            CaptionSlot slot = pcu.slot;
            // A slot flagged visible always centers its editor text; otherwise the editor uses the
            // caption's own alignment.
            applyAlignment(editText, slot.visible ? MDBaseCaption.Alignment.CENTER : c.getAlign());
            // Multi-line slots get a 100 dp tall wrapping editor whose IME action moves to the
            // next field. Single-line slots stay one line and scroll horizontally.
            if (slot.isMultiLine()) {
                editText.setSingleLine(false);
                editText.setHorizontallyScrolling(false);
                editText.getLayoutParams().height = LegacyUtils.dipToPixels(100);
                editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            } else {
                editText.setSingleLine();
                editText.setHorizontallyScrolling(true);
                editText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Done is offered when this is the only caption or the last one iterated. For
                // example, three single-line captions give Next, Next, Done.
                if (pcuView.getCaptionMap().size() == 1 || !it.hasNext()) {
                    editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
                } else {
                    editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
                }
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            }

            // font of caption editor
            FontStyle font = DynamicProductConfig.getInstance().getFont(c.getFontName());
            // Without a configured FontStyle for the caption's font name, the typeface loads from
            // the slot's font URL and the size stays 20. Otherwise the style sets both size and
            // typeface.
            if (font == null) {
                String fontUrl = slot.fontUrl;
                editText.setTypeface(FontCache.getInstance().loadTypeface(fontUrl));
            } else {
                setEditFontSize(editText, font);
                editText.setTypeface(font.getTypeface());
            }

            // content of caption editor
            if (c.isLocalEdited() || !TextUtils.isEmpty(c.getContent())) {
                editText.setText(c.getContent());
            } else {
                editText.setText(slot.defaultText);
            }

            // color of caption editor
            editText.setTextColor(Color.BLACK);
            // On release, a touch whose raw x lies within twice the end drawable's width of the
            // editor's right edge clears the text and consumes the event. For example, with right
            // 1000 and a 24 px drawable, x ≥ 952 clears. Any other release tells the menu that
            // item 0 was selected.
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (event.getRawX() >= (editText.getRight() - editText.getCompoundDrawables()[2].getBounds().width() * 2)) {
                            editText.setText("");
                            return true;
                        }
                        if (captionMenu != null) {
                            captionMenu.onItemMenuSelected(null, 0);
                        }
                    }
                    return false;
                }
            });

            // Done from the keyboard goes through onDone. Returning false always lets the editor
            // run its default action handling too.
            editText.setOnEditorActionListener( (v,actionId,event) ->
                    onEditorAction(v, actionId, event));

            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Focus moves the menu target: the tag's slot name finds the watcher, and both
                    // focusedWatcher and selectSlotName are switched to it.
                    if (hasFocus && v.getTag() != null && v.getTag() instanceof CaptionTag) {
                        CaptionTag tag = (CaptionTag) v.getTag();
                        CaptionTextWatcher watcher = captionWatchers.get(tag.slotName);
                        if (watcher != null && watcher != focusedWatcher) {
                            focusedWatcher = watcher;
                            selectSlotName = tag.slotName;
                        }
                    }
                }
            });

            // Text and selection are set before the watcher and filter are attached, so the
            // initial text never runs through afterTextChanged or CaptionInputFilter.
            selectCaptionText(editText, slot.defaultText, c);
            captionLayout.addView(contentLayout);

            // filters of caption editor
            CaptionTextWatcher watcher = new CaptionTextWatcher(pcu, editText, c, slot);
            // A repeated slot name replaces the earlier watcher in the map, although both editors
            // stay in the layout.
            captionWatchers.put(slot.slotName, watcher);
            editText.addTextChangedListener(watcher);
            editText.setFilters(new InputFilter[]{new CaptionInputFilter(editText, c, slot)});

            // The tag on the editor is what the focus listener, saveCaptions and hasTooLongCaption
            // read back.
            editText.setTag(watcher.tag);
            // The first editor built is remembered as the fallback focus target.
            if (focusWatcher == null) {
                focusWatcher = watcher;
            }
            // The editor whose slot matches selectSlotName is preferred; the last match wins.
            if (TextUtils.equals(selectSlotName, slot.slotName)) {
                focusedWatcher = watcher;
            }
        }
        if (focusedWatcher == null) {
            focusedWatcher = focusWatcher;
        }
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action triggers saving; Next and other actions fall through to default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onDone();
        }
        return false;
    }

    //Set the alignment of the text
    private void applyAlignment(EditText editText, MDBaseCaption.Alignment align) {
        editText.setGravity(MDBaseCaption.Alignment.getGravity(align));
    }

    //Select the default text when the content of this editor is equal to default content of caption slot.
    private void selectCaptionText(EditText editText, String defaultContent, DynamicCaption caption) {
        // Selects all text when the caption has not been edited locally and either its stored
        // content or the editor text equals the slot default, so typing replaces the default.
        // Otherwise the cursor is placed at the end.
        if (!caption.isLocalEdited() && (caption.getContent() != null && caption.getContent().equals(defaultContent)
                || editText.getText() != null && defaultContent.equals("" + editText.getText()))) {
            editText.selectAll();
        } else {
            editText.setSelection(editText.getText().length());
        }
    }

    private boolean hasEmoji(String content) {
        // Reports true when the library removal call changes the text, passing the Poland-country
        // flag from CountryUtils. Empty input returns false.
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        boolean isPl = CountryUtils.isPL();
        String cleaned = CommonUtils.removeIllegalCharactorEmoji(content, isPl);
        if (cleaned != null && !cleaned.equals(content)) {
            return true;
        }
        return false;
    }

    //Remove the right-to-left characters from the text
    private String stripBidiChars(String content) {
        // Drops characters from four right-to-left directionality classes and keeps everything
        // else in order. For example, "ab" followed by a Hebrew letter returns "ab", and empty
        // input returns "".
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < content.length(); i++) {
            char ch = content.charAt(i);
            if (Character.getDirectionality(ch) == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                    || Character.getDirectionality(ch) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
                    || Character.getDirectionality(ch) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING
                    || Character.getDirectionality(ch) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE) {
                continue;
            } else {
                builder.append(ch);
            }
        }
        if (builder.length() <= 0) {
            return "";
        }
        return builder.toString();
    }

    //Remove emoji and illegal characters from the caption, switch the caption font to Arial if special characters remain
    private String sanitizeCaption(EditText editText, String text, DynamicCaption dc, CaptionSlot slot) {
        // Emoji are removed first, then illegal characters, skipping the second step when nothing
        // is left.
        String removeEmoji = CommonUtils.removeEmoji(text);
        if (!TextUtils.isEmpty(removeEmoji)) {
            removeEmoji = CommonUtils.removeIllegalCharactor(removeEmoji);
        }
        String fontName = dc.getFontName();
        // If the cleaned text still trips hasEmoji and the caption font is not Arial, the editor
        // takes the slot's font and the caption font name becomes Arial. This happens inside the
        // input filter, as a side effect of typing.
        if (!TextUtils.isEmpty(removeEmoji) && hasEmoji(removeEmoji) &&
                !fontName.equalsIgnoreCase(MugCaption.Font.Arial.getValue())) {
            if (slot != null) {
                editText.setTypeface(FontCache.getInstance().loadTypeface(slot.fontUrl));
            }
            try {
                dc.setFontName(MugCaption.Font.Arial.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setDirty(true);
        }
        // The cleaned text is returned; CaptionInputFilter compares it with its input to decide
        // whether to reject.
        return removeEmoji;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Get the caption font, falling back to the default font of the slot
     */

    private FontStyle resolveFont(CaptionSlot slot, DynamicCaption dc) {
        // A font picked by caption name wins; otherwise the slot's configured font name is looked
        // up, and either may be null.
        FontStyle font = DynamicProductConfig.getInstance().getFont(dc.getFontName());
        if (font != null) {
            return font;
        }
        return DynamicProductConfig.getInstance().getFont(slot.fontName);
    }

    //Save caption to the dynamic item
    private void saveCaptions() {
        // Nothing is written unless something set dirty; onDone always sets it right before
        // calling.
        if (!dirty) {
            return;
        }
        try {
            for (CaptionTextWatcher watcher : captionWatchers.values()) {
                CaptionTag tag = (CaptionTag) watcher.editText.getTag();
                if (watcher.pcuTextView != null) {
                    DynamicCaption dc = watcher.pcuTextView.dynamicCaption;
                    if (dc != null && tag != null) {
                        // Each caption takes the tag's accepted text, without the overflow, and is
                        // marked locally edited, so default text is no longer applied to it.
                        dc.setIsLocalEdited(true);
                        dc.setContent(tag.text);

                        if (!TextUtils.isEmpty(tag.align)) {
                            dc.setAlignValue(tag.align);
                        }
                        // A color chosen in the menu is saved as the preview caption view's
                        // current text color, converted to hex, not as the tag's string.
                        if (!TextUtils.isEmpty(tag.color)) {
                            TextTouchView textTouchView = watcher.pcuTextView.getCaptionView();
                            if (textTouchView != null) {
                                try {
                                    dc.setColor(CommonUtils.hexStringForColor(textTouchView.getTextColor()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (tag.font != null) {
                            dc.setFontName(tag.font.getFont_name());
                            dc.setFaceUrl(tag.font.getFace_url_s());
                        }
                        // The updated caption is handed back to the item once per watcher.
                        dynamicItem.addCaption(dc);
                    }
                }
            }
            // A JSONException skips this line, leaving dirty set and stopping at the first failing
            // caption.
            setDirty(false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private boolean hasTooLongCaption() {
        // Stops at the first editor whose tag is marked invalid, shows the dialog once and reports
        // true.
        for (CaptionTextWatcher watcher : captionWatchers.values()) {
            CaptionTag tag = (CaptionTag) watcher.editText.getTag();
            if (tag != null && !tag.valid) {
                showCaptionTooLongDialog();
                return true;
            }
        }
        return false;
    }

    private void showCaptionTooLongDialog() {
        new AlertDialog.Builder(getActivity()).setTitle(AppResources.DialogTextId.TITLE_CAPTION_TOO_LONG).setMessage(AppResources.DialogTextId.TXT_MSG_CAPTION_TOO_LONG)
                .setPositiveButton(AppResources.DialogTextId.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }


    /**
     * Per-editor record of the accepted text, any overflow, validity and the menu choices that
     * saveCaptions copies into the caption.
     */
    public static class CaptionTag {
        String slotName;
        String text;

        // overflow text.
        String overflow;
        boolean valid = true;
        String color;
        String align;
        FontStyle font;

        public CaptionTag() {
            // clear resets only the text, overflow and validity, so the slot name and the font,
            // color and alignment from the menu survive each keystroke.
            clear();
        }

        public void clear() {
            valid = true;
            overflow = "";
            text = "";
        }
    }


    /**
     * This filter rejects input with emoji or illegal characters
     * and strips right-to-left characters.
     */
    private class CaptionInputFilter implements InputFilter {
        private EditText editText;
        private DynamicCaption caption;
        private CaptionSlot slot;

        public CaptionInputFilter(EditText editText, DynamicCaption caption, CaptionSlot slot) {
            this.editText = editText;
            this.caption = caption;
            this.slot = slot;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String comment = source.subSequence(start, end).toString();
            String sanitized = sanitizeCaption(editText, comment, caption, slot);
            if (!comment.equals(sanitized)) {
                return "";
            }

            String noBidi = stripBidiChars(sanitized);
            if (!sanitized.equals(noBidi)) {
                return noBidi;
            }
            return null;
        }
    }

    class CaptionTextWatcher implements TextWatcher {
        CaptionTag tag = new CaptionTag();
        PCUTextView pcuTextView;
        EditText editText;
        DynamicCaption caption;
        CaptionSlot slot;
        /**
         * Ensures the default text is stripped out at most once per watcher.
         */
        boolean replaced = false;
        String color;
        private ForegroundColorSpan blackSpan;
        private ForegroundColorSpan invalidSpan;

        public CaptionTextWatcher(PCUTextView pcuTextView, EditText editText, DynamicCaption caption, CaptionSlot slot) {
            this.pcuTextView = pcuTextView;
            this.editText = editText;
            this.caption = caption;
            this.slot = slot;
            tag.slotName = slot.slotName;
            // The tag starts with the editor's current text, so a save with no typing keeps the
            // initial content.
            tag.text = editText.getText().toString();
        }

        public void removeTextWatcher() {
            editText.removeTextChangedListener(this);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String originText = s.toString();
            // When an unedited caption's text contains the slot default but is not exactly it, the
            // default is removed. For example, default "Your text" followed by typed "X" becomes
            // "X". The watcher is detached around setText so that call does not re-enter this
            // method.
            if (!caption.isLocalEdited() && !TextUtils.isEmpty(slot.defaultText) && s.toString().contains(slot.defaultText) && // Contains.
                    !s.toString().equals(slot.defaultText) && !replaced) {
                originText = s.toString().replace(slot.defaultText, "");
                s = Editable.Factory.getInstance().newEditable(originText);
                editText.removeTextChangedListener(this);
                editText.setText(originText);
                editText.setSelection(originText.length());
                editText.addTextChangedListener(this);
                replaced = true;
            }

            color = caption.getColor();
            TextFitter.FitResult fitResult = null;
            String requireStr = null;
            boolean isExceed = false;

            // For non-empty text, the preview's caption view fits the text using the menu font, if
            // one was chosen, else the resolved font, and returns a FitResult.
            if (!TextUtils.isEmpty(s.toString())) {
                tag.clear();
                fitResult = (pcuTextView.getCaptionView() != null) ?
                        pcuTextView.getCaptionView().refreshCaptionContentAndFontSize(caption, originText, tag.font != null ? tag.font : resolveFont(slot, caption)) : null;
                // A slot with maxCount other than -1 caps by character count: with maxCount 10 and
                // 14 typed characters, the first 10 are kept and the last 4 become overflow, which
                // marks the tag invalid. Otherwise the fitter's text is kept.
                if (slot.maxCount != -1) {
                    requireStr = originText.length() > slot.maxCount ? originText.substring(0, slot.maxCount) : originText;
                } else {
                    requireStr = fitResult != null ? fitResult.text : null;
                }
                if (!TextUtils.isEmpty(requireStr)) {
                    if (!originText.equals(requireStr)) {
                        tag.overflow = originText.substring(requireStr.length());
                        tag.valid = tag.overflow.length() <=0;
                        char oevChar = tag.overflow.charAt(0);
                        // If the last kept character and the first overflow character together
                        // form an emoji, the overflow character is appended to the kept text so
                        // the pair is not split.
                        char[] endChars = new char[]{requireStr.charAt(requireStr.length() - 1),  oevChar};
                        if (CommonUtils.isEmojiString(String.valueOf(endChars))) {
                            requireStr += oevChar;
                            if (tag.overflow.length() >= 2) {
                                tag.overflow.substring(1, tag.overflow.length() - 1);
                            }
                        }
                        tag.text = requireStr;
                    } else {
                        // When all text is kept, only a multi-line slot whose fitter reports
                        // overflow is marked invalid.
                        isExceed = slot.isMultiLine() && fitResult.overflow;
                        tag.valid = !isExceed;
                        tag.text = originText;
                    }
                }
            } else {
                // Empty text is always valid and clears the kept text and overflow.
                tag.valid = true;
                tag.text = "";
                tag.overflow = "";
            }

            // Existing foreground color spans are removed, then black covers the kept text and the
            // invalid color covers the overflow. The editor's parent background also switches
            // between the invalid color and the normal light color.
            if (blackSpan != null) {
                ForegroundColorSpan[] blackSpansToRemove = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan span : blackSpansToRemove) {
                    s.removeSpan(span);
                }
            }
            if (invalidSpan != null) {
                ForegroundColorSpan[] whiteSpansToRemove = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan span : whiteSpansToRemove) {
                    s.removeSpan(span);
                }
            }
            if (blackSpan == null) {
                blackSpan = new ForegroundColorSpan(Color.BLACK);
            } else if (blackSpan.getForegroundColor() != Color.BLACK) {
                ForegroundColorSpan[] blackSpansToRemove = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan span : blackSpansToRemove) {
                    s.removeSpan(span);
                }
                blackSpan = new ForegroundColorSpan(Color.BLACK);
            }
            s.setSpan(blackSpan, 0, tag.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (!tag.valid) {
                if (invalidSpan == null) {
                    invalidSpan = new ForegroundColorSpan(getResources().getColor(AppResources.ColorRes.invalid_caption_color));
                }
                s.setSpan(invalidSpan, tag.text.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((View) editText.getParent()).setBackgroundResource(AppResources.ColorRes.invalid_caption_color);
            } else {
                ((View) editText.getParent()).setBackgroundResource(AppResources.ColorRes.button_light_color);
            }
            // The preview only ever receives the kept text, together with the fit result (null for
            // empty text).
            pcuTextView.updateCaption(tag.text, fitResult);

        }
    }

    /**
     * Menu actions change the focused watcher's tag, its preview caption and its editor, and mark
     * the screen dirty; nothing is saved until onDone.
     */
    private class CaptionMenuHandler implements com.zalrolix.screens.mydeals.upsell.menu.CaptionMenuListener {

         @Override
        public void onClickTextName(FontStyle newFont, FontStyle oldFont) {
            if (focusedWatcher != null) {
                focusedWatcher.tag.font = newFont;
                if (focusedWatcher.pcuTextView != null) {
                    focusedWatcher.pcuTextView.setCaptionFont(newFont);
                }
                if (focusedWatcher.editText != null) {
                    setEditFontSize(focusedWatcher.editText, newFont);
                    focusedWatcher.editText.setTypeface(newFont.getTypeface());
                    if (!TextUtils.isEmpty(focusedWatcher.editText.getText())) {
                        // Re-setting the same text runs afterTextChanged again, so the fit is
                        // recomputed with the new font, and the cursor is then moved to the end.
                        focusedWatcher.editText.setText(focusedWatcher.editText.getText());
                        focusedWatcher.editText.setSelection(focusedWatcher.editText.getText().length());
                    }
                }
            }
            setDirty(true);
        }

        @Override
        public void onClickTextColor(String color) {
            if (focusedWatcher != null) {
                focusedWatcher.tag.color = color;
                if (focusedWatcher.pcuTextView != null) {
                    focusedWatcher.pcuTextView.setCaptionColor(ColorUtils.colorWithHexString(color));
                }
            }
            setDirty(true);
        }

        @Override
        public void onClickTextAlign(MDBaseCaption.Alignment align) {
            if (focusedWatcher != null) {
                // Only the alignment value string is kept in the tag; saveCaptions applies it when
                // non-empty.
                focusedWatcher.tag.align = align.getValue();
                if (focusedWatcher.pcuTextView != null) {
                    focusedWatcher.pcuTextView.setCaptionAlign(align);
                }
                if (focusedWatcher.editText != null) {
                    applyAlignment(focusedWatcher.editText, align);
                }
            }
            setDirty(true);
        }

        @Override
        public void onClickTextSize(MDBaseCaption.FontSize size) {
        }

        @Override
        public void hideViewSoftKeyboard() {
            DeviceUtils.hideSoftKeyboard(DynamicTextEditFragment.this.getContext(), DynamicTextEditFragment.this.getView());
        }

        @Override
        public void onClickText() {
            if (getActivity() != null)
                CommonUtils.showSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
        }

        @Override
        public String getCaptionColor() {
            // Uses the caption's stored color, else the background's default text color, else the
            // slot's layout color as hex. The result is also written into the focused tag, so
            // saveCaptions will store a color.
            DynamicCaption captionItem = dynamicItem.getCaption(selectSlotName);
            String color = captionItem.getColor();
            if (TextUtils.isEmpty(color)){
                //get the default color from layout setting
                Layout2 layout = DynamicProductConfig.getInstance().getLayout(dynamicItem.getTemplateId(), dynamicItem.getLayoutId());
                Background bkg = layout.getBackground(dynamicItem.getBackgroundId());
                if (bkg == null || TextUtils.isEmpty(bkg.defaultTextColor)) {
                    color = CommonUtils.hexStringForColor(layout.getCaptionSlot(selectSlotName).color);
                } else {
                    color = bkg.defaultTextColor;
                }

            }
            if (focusedWatcher != null) {
                focusedWatcher.tag.color = color;
            }
            return color ;
        }

        @Override
        public MDBaseCaption.Alignment getCaptionAlign() {
            // Reads the alignment stored on the item's caption for the selected slot, not any
            // unsaved choice in the tag.
            DynamicCaption dc = dynamicItem.getCaption(selectSlotName);
            return dc.getAlign();
        }

        @Override
        public FontStyle getCaptionFont() {
            DynamicCaption dynamicCaption = dynamicItem.getCaption(selectSlotName);
            // Looks up the stored font name of the selected slot's caption in the product config;
            // this may be null if the name is not configured.
            return DynamicProductConfig.getInstance().getFont(dynamicCaption.getFontName());
        }

        @Override
        public MDBaseCaption.FontSize getCaptionSize() {
            return null;
        }

    }

    public void showCaptionMenu() {
        //dismiss the caption menu first
        if (captionMenu != null) {
            captionMenu.dissMiss(false);
        }

        if (captionMenu == null) {
            //if bg contains text colors, use it directly
            int[] colorArray = DynamicProductConfig.getInstance().getColors();
            Layout2 layout = DynamicProductConfig.getInstance().getLayout(dynamicItem.getTemplateId(), dynamicItem.getLayoutId());
            Background bkg = layout.getBackground(dynamicItem.getBackgroundId());
            // The background's own text colors, when present, replace the global color list; a
            // null global list falls back to an empty array.
            if (bkg != null && bkg.textColors != null && bkg.textColors.size() > 0) {
                colorArray = new int[bkg.textColors.size()];
                for (int i = 0; i < bkg.textColors.size(); i++) {
                    colorArray[i] = CommonUtils.colorWithHexString(bkg.textColors.get(i));
                }
            }
            captionMenu = new WDCaptionMenuManager(getActivity(),
                    colorArray != null ? colorArray : new int[0],
                    new CaptionMenuHandler(),
                    true,
                    false,
                    false,
                    false);
        }
        // Each call reapplies the tab delay and the current font list before showing the menu
        // again.
        captionMenu.setTabAnimDelayMillis(50);
        captionMenu.updateMenuFontList(DynamicProductConfig.getInstance().getFonts());
        captionMenu.show(this.getActivity(), false, null);
    }


    private void setEditFontSize(EditText editText, FontStyle fontStyle) {
        // Uses the style's edit font size, falling back to 20 when it is zero or negative.
        int size = fontStyle.getEditFontSize();
        editText.setTextSize(size > 0 ? size : 20);
    }

}
