/*
 * Lets the user edit the text caption of a pillow design in a single-line field placed over a
 * preview of the pillow's front or back side. The host sets the template id and the side index
 * before the view is built. setTemplateId loads the stored item and keeps a copy, so edits touch
 * only the copy until saveCaption copies its values back. Each insertion passes an input filter
 * that rejects emoji and strips right-to-left characters; a text watcher then asks a caption
 * fitter how much text fits the template's caption slot, stores the result as a tag on the field
 * and colors any overflow. The done button, the keyboard action and the unsaved-changes dialog all
 * check that tag before saving, while a global layout listener scrolls the preview and hides the
 * text options while the keyboard is open.
 */
package com.zalrolix.screens.mydeals.upsell.product.pillow.fragment;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.common.FontCache;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.UntrackedScreen;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.McDreamyManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyItemCache;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugCaption;
import com.zalrolix.screens.mydeals.upsell.product.pillow.PillowCaptionFitter;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowCaption;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItem;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItemCache;
import com.zalrolix.screens.mydeals.upsell.product.pillow.template.CaptionSlot;
import com.zalrolix.screens.mydeals.upsell.product.pillow.template.PillowLayoutTemplate;
import com.zalrolix.screens.mydeals.upsell.product.pillow.view.PillowView;
import com.zalrolix.screens.mydeals.upsell.product.pillow.view.PillowViewFactory;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.SpecialEditText;

import java.util.ArrayList;

import org.json.JSONException;

public class PillowTextFragment extends UntrackedScreen {
    private static final String logTag = PillowTextFragment.class.getSimpleName();
    private View rootView;
    private String templateId;
    /**
     * Side index: 0 shows the front layout and 1 the back; other values leave both layouts as
     * inflated and never set up the caption from onCreateView.
     */
    private int position;
    private FrameLayout frontLayout, backLayout;
    private PillowView frontView, backView;
    private SpecialEditText captionEditText;
    private LinearLayout captionLayout;
    private View textOptionsLayout;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private ScrollView scrollView;
    /**
     * Kept between keyboard openings, so if the template lookup fails the previous offset is
     * scrolled to again.
     */
    private int scrollOffset = 0;
    /**
     * Reused for every measurement; fitCaptionText recreates it if it is null.
     */
    private PillowCaptionFitter fitter = new PillowCaptionFitter();
    private CaptionWatcher captionWatcher;
    /**
     * The stored item from the cache; it receives the edited values only in saveCaption.
     */
    private PillowItem pillowItem;
    /**
     * Working copy that all edits go to, so discarding changes needs no undo.
     */
    private PillowItem editedItem;
    /**
     * Only row 0 is used: [0][0] is the black span over the fitting text and [0][1] the span over
     * text that overflows the slot.
     */
    private ForegroundColorSpan[][] colorSpans = new ForegroundColorSpan[4][2];
    /**
     * Pixel size of the pillow preview, set in createPillowView; the fitter uses it unless a
     * stored base size exists.
     */
    private int baseWidth = 0;
    private int baseHeight = 0;
    /**
     * Set by any edit that differs from the stored caption; saveCaption does nothing while it is
     * false.
     */
    private boolean dirty = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * On becoming visible, resets the edit state, recomputes the preview size for the current side
     * and rebuilds the caption. Focus and the keyboard listener are posted so they run after this
     * pass. On hiding, the watcher is detached so later text changes no longer mark the caption as
     * edited.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        try {
            if (!hidden) {
                setDirty(false);
                ProductType type = MyDealsUpsellManager.getInstance().getProductInfo().getType();
                // Uses the same fixed 1*1 size description as createPillowView, so both compute
                // identical layout parameters.
                UpsellTemplate upsellTemplate = UpsellTemplate.createUpsellTemplate(null, SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1.0f, 1.0f, 105), type);
                FrameLayout.LayoutParams layoutParams = computeLayoutParams(frontLayout, upsellTemplate);
                switch (position) {
                    case 0:
                        frontLayout.setVisibility(View.VISIBLE);
                        backLayout.setVisibility(View.INVISIBLE);
                        frontView.refreshAfterScreenRotate(layoutParams.width, layoutParams.height, templateId);
                        break;
                    case 1:
                        backLayout.setVisibility(View.VISIBLE);
                        frontLayout.setVisibility(View.INVISIBLE);
                        backView.refreshAfterScreenRotate(layoutParams.width, layoutParams.height, templateId);
                        break;
                }
                setupCaption();
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        focusAndShowKeyboard(captionEditText);
                        addLayoutListener();
                    }
                });
            } else {
                if (captionWatcher != null) {
                    captionEditText.removeTextChangedListener(captionWatcher);
                    captionWatcher = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.Layout2.fragment_upsell_pillow_text, container, false);
        rootView.setBackgroundColor(0xFFFFFFFF);

        frontLayout = (FrameLayout) rootView.findViewById(AppResources.Id.front_layout);
        backLayout = (FrameLayout) rootView.findViewById(AppResources.Id.back_layout);
        captionLayout = (LinearLayout) rootView.findViewById(AppResources.Id.text_caption_layout);
        captionEditText = (SpecialEditText) rootView.findViewById(AppResources.Id.text_caption);
        textOptionsLayout = rootView.findViewById(AppResources.Id.layout_text_options);
        scrollView = (ScrollView) rootView.findViewById(AppResources.Id.scroll_card);
        // Posting defers creation until after the current pass, when the layout's width and
        // height, which createPillowView and computeLayoutParams read, are expected to be set.
        frontLayout.post(new Runnable() {
            @Override
            public void run() {
                frontView = createPillowView(frontLayout, 0);
                // Only the side that is shown sets up the caption, so the caption is built once
                // rather than by both runnables.
                if (position == 0) {
                    setupCaption();
                    focusAndShowKeyboard(captionEditText);
                    addLayoutListener();
                }
            }
        });
        backLayout.post(new Runnable() {
            @Override
            public void run() {
                backView = createPillowView(backLayout, 1);
                if (position == 1) {
                    setupCaption();
                    focusAndShowKeyboard(captionEditText);
                    addLayoutListener();
                }
            }
        });
        switch (this.position) {
            case 0:
                frontLayout.setVisibility(View.VISIBLE);
                backLayout.setVisibility(View.INVISIBLE);
                break;
            case 1:
                backLayout.setVisibility(View.VISIBLE);
                frontLayout.setVisibility(View.INVISIBLE);
                break;
        }
        ((AppCompatButton) rootView.findViewById(AppResources.Id.button_done)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateCaption returns true only when it has shown the too-long dialog;
                // otherwise the caption is marked as edited and dirty, which saveCaption needs
                // before it will save, and the screen closes.
                if (!validateCaption()) {
                    try {
                        editedItem.getDefaultCaption().setIsLocalEdited(true);
                        setDirty(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    saveCaption();
                    getActivity().onBackPressed();
                }
            }
        });
        return rootView;
    }

    /**
     * setFocusable comes before requestFocus, and focus comes before the keyboard request.
     */
    private void focusAndShowKeyboard(EditText aCaptionEditText) {
        aCaptionEditText.setFocusable(true);
        aCaptionEditText.requestFocus();
        CommonUtils.showSoftKeyboard(getActivity(), aCaptionEditText);
    }

    /**
     * Treats the keyboard as open when the visible window frame is shorter than the root view by
     * more than the threshold. Each global layout then scrolls to the caption slot and hides the
     * text options, or shows them again when the keyboard is gone.
     */
    private void addLayoutListener() {
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                int heightDiff = screenHeight - (r.bottom - r.top);
                // the soft keyboard is considered open when it covers more than 100dp
                if (heightDiff > CommonUtils.dipToPixels(getActivity(), 100.0f)) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                PillowLayoutTemplate template = PreferenceManager.getInstance().getPillowTemplate(templateId);
                                ArrayList<CaptionSlot> slots = template.getCaptionSlots();
                                if (slots != null && slots.size() > 0) {
                                    CaptionSlot slot = slots.get(0);
                                    // The slot's top is a fraction of the preview height, taken
                                    // from the front layout for either side: top 0.25 with a 800
                                    // px layout scrolls to 200 px.
                                    scrollOffset = (int) (slot.top * frontLayout.getHeight());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            scrollView.smoothScrollTo(0, scrollOffset);
                        }
                    });
                    textOptionsLayout.setVisibility(View.GONE);
                } else {
                    textOptionsLayout.setVisibility(View.VISIBLE);
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Builds a display-only pillow preview inside the given side layout and returns null when no
     * template is stored for the id. The template container stays hidden and the spinner visible
     * until the overlay bitmap arrives. A null bitmap leaves the spinner showing. As a side
     * effect, baseWidth and baseHeight take the preview size.
     */
    private PillowView createPillowView(final ViewGroup layout, int aPosition) {
        ViewGroup itemLayout = (ViewGroup) layout.findViewById(AppResources.Id.item_template_layout);
        UpsellTemplate upsellTemplate = UpsellTemplate.createUpsellTemplate(null, SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1.0f, 1.0f, 105), MyDealsUpsellManager.getInstance().getProductInfo().getType());
        final FrameLayout frameLayout = (FrameLayout) layout.findViewById(AppResources.Id.template_container);
        // The spinner is taken as the second child of the item layout.
        final ProgressBar progressBar = (ProgressBar) itemLayout.getChildAt(1);
        final ImageView imageView = (ImageView) layout.findViewById(AppResources.Id.photo_overlay);
        final RelativeLayout relativeLayout = (RelativeLayout) layout.findViewById(AppResources.Id.photo_view_layout);
        frameLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        imageView.getLayoutParams().width = layout.getWidth();
        imageView.getLayoutParams().height = layout.getHeight();
        imageView.setImageBitmap(null);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ImageCacheManager.getInstance().loadImage(getOverlayImageUri(), new com.nostra13.universalimageloader.core.assist.ImageSize(upsellTemplate.widthValue, upsellTemplate.heightValue), new ImageCacheManager.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap bitmap) {
                if (bitmap != null) {
                    frameLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
        FrameLayout.LayoutParams params = computeLayoutParams(layout, upsellTemplate);
        PillowLayoutTemplate pillowLayoutTemplate = PreferenceManager.getInstance().getPillowTemplate(this.templateId);
        PillowView pillowView = null;
        if (pillowLayoutTemplate != null) {
            PillowLayoutTemplate template = pillowLayoutTemplate;
            // Editing, touch and enabled state are all turned off, so the preview only shows the
            // caption and the text field is the single input.
            pillowView = PillowViewFactory.getInstance().getView(getActivity(), template, params.width, params.height, new PillowView.ViewFlags(true, true, false, true), null);
            pillowView.setEditable(false);
            pillowView.enableTouch(false);
            pillowView.setEnabled(false);
            relativeLayout.removeAllViews();
            relativeLayout.addView(pillowView);
            this.baseWidth = params.width;
            this.baseHeight = params.height;
        }
        return pillowView;
    }

    /**
     * Places the photo layout over the template's crop rectangle, scaled by the value
     * getScaleForFitCenter returns and centered in the given layout. The parameters are applied to
     * the photo layout and also returned. Example: layout width 1000, template width 500 and scale
     * 1.6 give dx = (1000 - 800) / 2 = 100, so a crop left of 50 becomes a left margin of 50 * 1.6
     * + 100 = 180.
     */
    private FrameLayout.LayoutParams computeLayoutParams(ViewGroup layout, UpsellTemplate upsellTemplate) {
        RelativeLayout relativeLayout = (RelativeLayout) layout.findViewById(AppResources.Id.photo_view_layout);
        MyDealsProductFactory.Sku sku = MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0);
        PillowLayoutTemplate pillowLayoutTemplate = PreferenceManager.getInstance().getPillowTemplate(this.templateId);
        float blackW = 0;
        float blackH = 0;
        if (pillowLayoutTemplate != null) {
            PillowLayoutTemplate template = pillowLayoutTemplate;
            // Full-bleed templates grow by a fixed fraction of the crop size in each dimension.
            if (template.isFullBleedTemplate())
                blackW = upsellTemplate.cropRect.width() * 0.08571429f;
            if (template.isFullBleedTemplate())
                blackH = upsellTemplate.cropRect.height() * 0.08571429f;
        }
        RectF bounds = new RectF(upsellTemplate.cropRect);
        float scale = CommonUtils.getScaleForFitCenter(layout.getWidth(), layout.getHeight(), upsellTemplate.widthValue, upsellTemplate.heightValue);
        float dx = (layout.getWidth() - upsellTemplate.widthValue * scale) / 2.0f;
        float dy = (layout.getHeight() - upsellTemplate.heightValue * scale) / 2.0f;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) ((bounds.width() + blackW) * scale), (int) ((bounds.height() + blackH) * scale));
        // Half the extra size is subtracted from the margins, so the enlarged area stays centered
        // on the crop rectangle.
        params.leftMargin = (int) ((bounds.left - blackW / 2) * scale + dx);
        params.topMargin = (int) ((bounds.top - blackH / 2) * scale + dy);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        relativeLayout.setLayoutParams(params);
        return params;
    }

    private String getOverlayImageUri() {
        return "drawable://" + AppResources.DiecutResources.pcu_overlay_pillow;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Must run before the view is built or shown, since every caption step reads editedItem. When
     * the McDreamy mode is on, the dreamy cache item replaces the pillow item, and the copy is
     * taken from whichever item was chosen last.
     */
    public void setTemplateId(String aTemplateId) {
        this.templateId = aTemplateId;
        pillowItem = PillowItemCache.getInstance().getPillowItem(aTemplateId);
        if (McDreamyManager.getInstance().isMcDreamy()) {
            pillowItem = DreamyItemCache.getInstance().getDreamyItem(aTemplateId);
        }
        editedItem = pillowItem.copy();
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    protected void release() {
        // Removes only the listener added most recently.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        if (captionWatcher != null && captionEditText != null) {
            captionEditText.removeTextChangedListener(captionWatcher);
            captionWatcher = null;
        }
    }

    /**
     * Resets the field to single-line, no-extract-UI input with a Done action, then loads the
     * caption. A null caption stops setup before any watcher or filter is attached. Order matters:
     * the old watcher is replaced and the filter set before the caption text is written, so that
     * write passes the filter and fires the new watcher, which builds the tag that validateCaption
     * reads.
     */
    private void setupCaption() {
        captionEditText.setText("");
        captionEditText.setTextSize(24);
        captionEditText.setSingleLine(true);
        captionEditText.setHorizontallyScrolling(true);
        captionEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        PillowCaption pillowCaption = editedItem.getDefaultCaption();
        if (pillowCaption == null) {
            Logger.e(logTag, "pillowCaption == null");
            return;
        }
        // The caption alignment is applied to the surrounding layout here; applyAlignment applies
        // the same mapping to the field itself.
        int gravity = Gravity.CENTER;
        PillowCaption.TextAlign algin = pillowCaption.getAlgin();
        switch (algin) {
            case CENTER:
                gravity = Gravity.CENTER_HORIZONTAL;
                break;
            case LEFT:
                gravity = Gravity.LEFT;
                break;
            case RIGHT:
                gravity = Gravity.RIGHT;
                break;
        }
        gravity |= Gravity.CENTER_VERTICAL;
        captionLayout.setGravity(gravity);
        if (captionWatcher != null) {
            captionEditText.removeTextChangedListener(captionWatcher);
            captionWatcher = null;
        }
        captionWatcher = new CaptionWatcher(captionEditText, pillowCaption, editedItem.getLayoutTemplate().getDefaultCaptionSlot());
        captionEditText.addTextChangedListener(captionWatcher);
        captionEditText.setFilters(new InputFilter[]{new CaptionInputFilter()});
        String captionFontFace = editedItem.getLayoutTemplate().getDefaultCaptionSlot().fontName;
        Typeface typeface = FontCache.getInstance().loadTypeface(captionFontFace);
        captionEditText.setTypeface(typeface);
        captionEditText.setTextColor(Color.BLACK);
        captionEditText.setText(pillowCaption.getContent());
        captionEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Acts only when a key event accompanies the action. Returning false lets the
                // field's default handling continue.
                if (event != null) {
                    if (actionId == EditorInfo.IME_ACTION_DONE || event.getAction() == KeyEvent.KEYCODE_ENTER) {
                        if (!validateCaption()) {
                            try {
                                editedItem.getDefaultCaption().setIsLocalEdited(true);
                                setDirty(true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            saveCaption();
                            getActivity().onBackPressed();
                        }
                    }
                }
                return false;
            }
        });
        selectCaptionText(pillowCaption);
    }

    /**
     * Maps the caption's text alignment to horizontal gravity, always centered vertically; values
     * not listed keep full centering.
     */
    private void applyAlignment(EditText aCaptionEditText, PillowCaption aPillowCaption) {
        int gravity = Gravity.CENTER;
        PillowCaption.TextAlign algin = aPillowCaption.getAlgin();
        switch (algin) {
            case CENTER:
                gravity = Gravity.CENTER_HORIZONTAL;
                break;
            case LEFT:
                gravity = Gravity.LEFT;
                break;
            case RIGHT:
                gravity = Gravity.RIGHT;
                break;
        }
        gravity |= Gravity.CENTER_VERTICAL;
        aCaptionEditText.setGravity(gravity);
    }

    /**
     * The slot's imageUrl holds the sample caption text. If the caption was never edited and the
     * field still shows that sample, all text is selected so the first keystroke replaces it;
     * otherwise the cursor goes to the end.
     */
    private void selectCaptionText(PillowCaption aPillowCaption) {
        CaptionSlot slot = editedItem.getLayoutTemplate().getDefaultCaptionSlot();
        String sampleCaption = slot.imageUrl;
        if (aPillowCaption.isLocalEdited()) {
            captionEditText.setSelection(captionEditText.getText().length());
        } else if ((aPillowCaption.getContent() != null && aPillowCaption.getContent().equals(sampleCaption)) || (captionEditText.getText() != null && sampleCaption.equals(captionEditText.getText() + ""))) {
            captionEditText.selectAll();
        } else {
            captionEditText.setSelection(captionEditText.getText().length());
        }
    }

    /**
     * Counts a string as containing emoji when removeIllegalCharactorEmoji changes it; empty or
     * null input gives false.
     */
    private boolean containsEmoji(String source) {
        if (TextUtils.isEmpty(source)) {
            return false;
        }
        String afterRemoveEmoji = CommonUtils.removeIllegalCharactorEmoji(source, false);
        return afterRemoveEmoji != null && !afterRemoveEmoji.equals(source);
    }

    /**
     * Drops every UTF-16 unit whose directionality is right-to-left, Arabic, right-to-left
     * embedding or right-to-left override. For example, "ab" + a Hebrew letter + "c" becomes
     * "abc". Empty input and an all-removed result both give "".
     */
    private String stripBidiChars(String source) {
        if (TextUtils.isEmpty(source)) {
            return "";
        }
        StringBuffer str = new StringBuffer();
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (Character.getDirectionality((int) c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                    || Character.getDirectionality((int) c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
                    || Character.getDirectionality((int) c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING
                    || Character.getDirectionality((int) c) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE) {
                continue;
            } else {
                str.append(c);
            }
        }
        if (str.length() <= 0) {
            return "";
        } else {
            return str.toString();
        }
    }

    /**
     * Removes emoji and then illegal characters. If something still counts as emoji, the caption
     * font is switched to Arial and the edit marked dirty; because getCaptionFont always returns
     * Slabo, this happens whenever emoji remain. The field's typeface is reloaded from the slot's
     * font name.
     */
    private String filterEmoji(String source) {
        String result = CommonUtils.removeEmoji(source);
        if (!TextUtils.isEmpty(result)) {
            result = CommonUtils.removeIllegalCharactor(result);
        }
        if (!TextUtils.isEmpty(result) && containsEmoji(result)) {
            MugCaption.Font currentItemFont = getCaptionFont();
            if (currentItemFont != MugCaption.Font.Arial) {
                MugCaption.Font arial = MugCaption.Font.Arial;
                String captionFontFace = editedItem.getLayoutTemplate().getDefaultCaptionSlot().fontName;
                Typeface typeface = FontCache.getInstance().loadTypeface(captionFontFace);
                captionEditText.setTypeface(typeface);
                setCaptionFont(arial);
                PillowCaption pillowCaption = editedItem.getDefaultCaption();
                try {
                    pillowCaption.setFont(arial);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setDirty(true);
            }
        }
        return result;
    }

    // the pillow caption always reports Slabo, whatever font the caption holds
    public MugCaption.Font getCaptionFont() {
        editedItem.getDefaultCaption().getFont();
        return MugCaption.Font.Slabo;
    }

    /**
     * Any exception from the caption is caught and printed, so a failed font change leaves the
     * caption as it was.
     */
    public void setCaptionFont(MugCaption.Font current) {
        try {
            editedItem.getDefaultCaption().setFont(current);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDirty(boolean flag) {
        this.dirty = flag;
    }

    /**
     * Result of fitting the field's text: content is the part that fits the slot, remainder the
     * overflow, and valid is true only when nothing overflows. A cleared tag is invalid with both
     * strings empty.
     */
    public static class CaptionTag {
        boolean valid = false;
        String remainder;
        String content;

        public CaptionTag() {
            clear();
        }

        public void clear() {
            this.valid = false;
            this.remainder = "";
            this.content = "";
        }

    }

    /**
     * Recomputes alignment, edit state, fit and coloring after every change to the caption field.
     * It is bound to one caption and one slot, so setupCaption replaces it whenever those change.
     */
    class CaptionWatcher implements TextWatcher {
        EditText editText;
        CaptionTag tag = new CaptionTag();
        PillowCaption caption;
        CaptionSlot slot;
        String previousColor;

        public CaptionWatcher(EditText aEditText, PillowCaption aPillowCaption, CaptionSlot aSlot) {
            this.editText = aEditText;
            this.caption = aPillowCaption;
            this.slot = aSlot;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty field is aligned to the start so the cursor does not sit in the middle.
            if (s != null && s.toString().length() > 0) {
                applyAlignment(editText, caption);
            } else {
                editText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            }
            String captionHint = slot.imageUrl;
            if (!caption.isLocalEdited()) {
                // While the caption is unedited, typing next to the sample removes the sample. For
                // example, sample "Your text" plus a typed "A" gives "Your textA", which becomes
                // "A" with the cursor at 1. The return is needed because setText re-enters this
                // watcher, and that second pass does the fitting.
                if (s.toString().contains(captionHint) && !s.toString().equals(captionHint)) {
                    editText.setText(s.toString().replace(captionHint, ""));
                    editText.setSelection(s.toString().replace(captionHint, "").length());
                    return;
                }
            }
            previousColor = caption.getColor();
            String content = s.toString();
            // Compared with the stored item's caption, not the copy, so any text differing from
            // the saved caption marks the edit.
            if (!s.toString().equals(pillowItem.getDefaultCaption().getContent())) {
                try {
                    caption.setIsLocalEdited(true);
                    setDirty(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (!TextUtils.isEmpty(s.toString())) {
                tag.clear();
                String fittedText = null;
                PillowCaptionFitter.FitResult result = fitCaptionText(slot, caption, content);
                if (result != null) {
                    fittedText = result.text;
                }
                // If the fitter gives null or empty text, the tag stays cleared (invalid, empty
                // content), so the whole text gets the overflow color.
                if (!TextUtils.isEmpty(fittedText)) {
                    if (!content.equals(fittedText)) {
                        // the part that does not fit into the caption slot
                        String remainder = content.substring(fittedText.length(), content.length());
                        tag.valid = remainder.length() > 0 ? false : true;
                        char nextChar = remainder.charAt(0);
                        // When the last fitted unit and the next one form an emoji, the next unit
                        // is added to the fitted text so the pair is not split.
                        if (CommonUtils.isEmojiString(String.valueOf(new char[]{fittedText.charAt(fittedText.length() - 1), nextChar}))) {
                            fittedText = fittedText + nextChar;
                            if (remainder.length() >= 2) {
                                remainder.substring(1, remainder.length() - 1);
                            }
                        }
                        tag.content = fittedText;
                        tag.remainder = remainder;
                    } else {
                        tag.valid = true;
                        tag.content = content;
                    }
                }
                // Stored on the field so validateCaption and saveCaption read the latest fit.
                editText.setTag(tag);
            } else {
                tag.valid = true;
                tag.content = "";
                tag.remainder = "";
                editText.setTag(tag);
            }
            // All foreground spans are removed before the two shared spans are applied again, so
            // spans never pile up across keystrokes.
            if (colorSpans[0][0] != null) {
                ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan span : spans) {
                    s.removeSpan(span);
                }
            }
            if (colorSpans[0][1] != null) {
                ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan span : spans) {
                    s.removeSpan(span);
                }
            }
            if (colorSpans[0][0] == null) {
                colorSpans[0][0] = new ForegroundColorSpan(0xFF000000);
            } else if (colorSpans[0][0].getForegroundColor() != 0xFF000000) {
                ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan span : spans) {
                    s.removeSpan(span);
                }
                colorSpans[0][0] = new ForegroundColorSpan(0xFF000000);
            }
            // Black covers the fitting prefix; the overflow from the end of the prefix to the end
            // of the text gets the invalid caption color.
            s.setSpan(colorSpans[0][0], 0, tag.content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (!tag.valid) {
                if (colorSpans[0][1] == null) {
                    int invalidColor = getResources().getColor(AppResources.ColorRes.invalid_caption_color);
                    colorSpans[0][1] = new ForegroundColorSpan(invalidColor);
                }
                s.setSpan(colorSpans[0][1], tag.content.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

    }

    /**
     * Measures how much of the source fits the slot and at what font size; a null slot, caption or
     * source gives null. A base size stored in SecurePrefs replaces the current one, and the font
     * size is then scaled back. Example: baseWidth 600 with a stored width of 900 fits inside 900
     * * slot.width and multiplies the resulting font size by 600 / 900 ≈ 0.667. A stored height
     * replaces the height without scaling.
     */
    private PillowCaptionFitter.FitResult fitCaptionText(CaptionSlot slot, PillowCaption pillowCaption, String source) {
        if (slot == null || pillowCaption == null || source == null) {
            Logger.e(logTag, "refreshCaptionFontSize--->slot==null || caption==null || editText==null!");
            return null;
        }
        if (fitter == null) {
            fitter = new PillowCaptionFitter();
        }
        float scale = 1;
        int w = baseWidth;
        int p_w = SecurePrefs.instance().getInt("pillow_base_width", 0);
        int h = baseHeight;
        int p_h = SecurePrefs.instance().getInt("pillow_base_height", 0);
        // a stored base size takes precedence; the font size is scaled back to the current width
        if (p_w != 0) {
            scale = (float) w / p_w;
            w = p_w;
        }
        if (p_h != 0) {
            h = p_h;
        }
        // The slot's content field serves as the fitter's slot key; automatic fitting is turned
        // off for this call.
        fitter.slotKey = slot.content;
        fitter.textContent = source;
        fitter.bounds = new RectF(0, 0, w * slot.width, h * slot.height);
        fitter.captionInfo = slot;
        fitter.caption = pillowCaption;
        fitter.fitEnabled = false;
        PillowCaptionFitter.FitResult result = fitter.run();
        if (Float.compare(scale, 1.0f) != 0) {
            result.fontSize *= scale;
        }
        return result;
    }

    /**
     * Saves only the fitting part of the text, trimmed, so overflow is never stored. The copy's
     * values then go into the stored item, both previews redraw their captions and the dirty flag
     * clears.
     */
    private void saveCaption() {
        if (dirty) {
            try {
                CaptionTag tag = (CaptionTag) captionEditText.getTag();
                PillowCaption pillowCaption = editedItem.getDefaultCaption();
                pillowCaption.setContent(tag.content.trim());
                pillowItem.copyValue(editedItem);
                if (frontView != null) {
                    frontView.refreshCaption();
                }
                if (backView != null) {
                    backView.refreshCaption();
                }
                setDirty(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when the too-long dialog was shown. A remainder made up only of spaces or
     * no-break spaces (mapped to spaces before trimming) is not an error: the field is cut back to
     * the fitting content, whose setText fires the watcher again and leaves a valid tag. Example:
     * content "HELLO" with remainder "  " resets the field to "HELLO" and returns false.
     */
    private boolean validateCaption() {
        boolean b = false;
        CaptionTag tag = (CaptionTag) captionEditText.getTag();
        boolean blankRemainding = false;
        if (!TextUtils.isEmpty(tag.remainder)) {
            String remainder = tag.remainder.replace("\u00a0", " ");
            if (TextUtils.isEmpty(remainder.trim())) {
                blankRemainding = true;
            }
        }
        if (!tag.valid) {
            if (!blankRemainding) {
                showTooLongDialog();
                b = true;
            } else {
                captionEditText.setText(tag.content);
            }
        }
        return b;
    }

    /**
     * The positive button only dismisses the dialog, and its text is tinted once the dialog is
     * shown, when the button exists.
     */
    private void showTooLongDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(AppResources.DialogTextId.TITLE_CAPTION_TOO_LONG).setMessage(AppResources.DialogTextId.TXT_MSG_CAPTION_TOO_LONG).setPositiveButton(AppResources.DialogTextId.TXT_OK, (d, w) -> dismissDialog(d, w)).create();
        dialog.setOnShowListener(d -> tintPositiveButton(dialog, d));
        dialog.show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void tintPositiveButton(AlertDialog dialog, DialogInterface d) {
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(getResources().getColor(AppResources.ColorRes.colorPrimary));
    }

    /**
     * An inserted chunk is dropped whole when emoji filtering would change it. If only
     * right-to-left characters are found, the stripped text is inserted instead. Returning null
     * accepts the chunk as typed. Because filterEmoji may switch the caption font, this filter can
     * change font state on any insertion, including setText.
     */
    private class CaptionInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            CharSequence result = source.subSequence(start, end);
            String resultStr = result.toString();
            String filterAfterRemoveBidi = filterEmoji(resultStr);
            if (!resultStr.equals(filterAfterRemoveBidi)) {
                return "";
            }
            String filterAfterRemoveEmoji = stripBidiChars(filterAfterRemoveBidi);
            if (!filterAfterRemoveBidi.equals(filterAfterRemoveEmoji)) {
                return filterAfterRemoveEmoji;
            }
            return null;
        }
    }

    /**
     * Asks before leaving a dirty caption. Save validates, saves and opens the design screen; if
     * the text is too long, it cancels this dialog and shows only the too-long dialog. Don't save
     * leaves the stored item untouched and sets dirty from its edit flag before leaving. A clean
     * caption leaves at once. The host activity must be an MDUpsellTemplateActivity.
     */
    public void alertToSave() {
        if (dirty) {
            AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
            alert.setTitle(this.getString(AppResources.DialogTextId.DLG_TITLE_UNSAVED_CHANGES));
            alert.setMessage(this.getString(AppResources.DialogTextId.DLG_TXT_ALERTTOSAVE));
            alert.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(AppResources.DialogTextId.TXT_SAVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!validateCaption()) {
                        saveCaption();
                        ((MDUpsellTemplateActivity) getActivity()).jumpToDesign(editedItem.getLayoutTemplate().getTemplateId());
                    }
                    dialog.cancel();
                }
            });
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(AppResources.DialogTextId.BTN_DONOT_SAVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setDirty(pillowItem.getDefaultCaption().isLocalEdited());
                    dialog.cancel();
                    ((MDUpsellTemplateActivity) getActivity()).jumpToDesign(editedItem.getLayoutTemplate().getTemplateId());
                }
            });
            alert.setOnShowListener(dialog -> tintDialogButtons(alert, dialog));
            alert.show();
        } else {
            ((MDUpsellTemplateActivity) getActivity()).jumpToDesign(editedItem.getLayoutTemplate().getTemplateId());
        }
    }

    /**
     * Both buttons exist only after the dialog is shown, so tinting runs from the show listener.
     */
    private void tintDialogButtons(AlertDialog dialog, DialogInterface d) {
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(getResources().getColor(AppResources.ColorRes.colorPrimary));
        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setTextColor(getResources().getColor(AppResources.ColorRes.colorPrimary));
    }
}
