/*
 * Edits the single default caption of a journal item while previewing either its front or back
 * page. The caption field is watched as the user types: each change is measured against the
 * caption slot, and the result is stored as a CaptionTag on the EditText. That tag holds the part
 * that fits and the overflow, and the overflow is coloured as invalid. The Done button or the
 * keyboard's Done action checks the overflow, writes the fitting text into the working copy,
 * copies it back into the stored item and refreshes both page views. setTemplateId and setPosition
 * must be called before the view is created or shown, because the posted page builders and the
 * caption binding read templateId, editItem and position. All edits go to editItem, a copy, and
 * reach originalItem only through commitCaption while the dirty flag is set.
 */
package com.zalrolix.screens.mydeals.upsell.product.journal.caption;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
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
import android.widget.FrameLayout.LayoutParams;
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
import com.zalrolix.common.FontCache;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.UntrackedScreen;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.CaptionSlot;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.journal.CaptionFitter;
import com.zalrolix.screens.mydeals.upsell.product.journal.layout.JournalLayoutTemplate;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalCaption;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalItem;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalStore;
import com.zalrolix.screens.mydeals.upsell.product.journal.view.JournalView;
import com.zalrolix.screens.mydeals.upsell.product.journal.view.JournalViewFactory;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugCaption;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.SpecialEditText;

import java.util.ArrayList;

import org.json.JSONException;

public class JournalTextFragment extends UntrackedScreen {
    private static final String logTag = JournalTextFragment.class.getSimpleName();

    /**
     * Both page views are built in runnables posted from onCreateView and stay null until those
     * run; commitCaption calls refreshCaption on both, so both must exist by then.
     */
    private JournalView frontView;
    private JournalView backView;

    private View textOptionsLayout;
    private ScrollView cardScrollView;
    private FrameLayout frontLayout;
    private FrameLayout backLayout;
    private LinearLayout captionLayout;
    private SpecialEditText captionEditText;

    /**
     * Holds the listener most recently registered by listenForKeyboard; release removes only that
     * instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private View rootView;
    /**
     * Scroll target for the card when the keyboard opens: the first caption slot's top fraction
     * times the front layout height, or 0 if the template has no slots or the lookup throws.
     */
    private int captionScrollY = 0;

    /**
     * Item as held by JournalStore; it is overwritten from editItem only in commitCaption.
     */
    private JournalItem originalItem;
    /**
     * Working copy that the watcher, input filter and font changes modify, so edits can be dropped
     * by never committing.
     */
    private JournalItem editItem;
    private String templateId;

    /**
     * 0 shows the front page and 1 the back page; any other value toggles no visibility and never
     * binds the caption from onCreateView.
     */
    private int position;

    /**
     * Only afterTextChanged does work: it re-applies gravity, strips default text, marks the
     * caption edited and fits the text. It then publishes a CaptionTag through the EditText's tag
     * and recolours the text. The same CaptionTag instance is reused and re-set on every change,
     * so readers of the tag always see the latest fit.
     */
    class CaptionTextWatcher implements TextWatcher {
        EditText editText;
        CaptionTag tag = new CaptionTag();
        JournalCaption caption;
        CaptionSlot slot;
        String color;

        public CaptionTextWatcher(EditText et, JournalCaption journalCaption, CaptionSlot captionSlot) {
            editText = et;
            caption = journalCaption;
            slot = captionSlot;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Non-empty text follows the caption's alignment; empty text is pinned to the start so
            // the cursor sits at the left edge.
            if (s != null && s.toString().length() > 0) {
                applyGravity(editText, caption);
            } else {
                editText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            }
            // The slot's imageUrl serves as the default caption text. While the caption is
            // unedited, text that contains the default plus extra characters is reduced to just
            // the extra characters. For example, with default "Your text", typing "a" after it
            // gives "Your texta", which becomes "a" with the cursor at the end. setText re-enters
            // this watcher with the new text, so this pass returns to avoid working on the stale
            // value.
            String defaultText = slot.imageUrl;
            if ((caption.isLocalEdited() == false) && s.toString().contains(defaultText) && !s.toString().equals(defaultText)) {
                editText.setText(s.toString().replace(defaultText, ""));
                editText.setSelection(s.toString().replace(defaultText, "").length());
                return;
            }
            color = caption.getColor();
            String userText = s.toString();

            // Any text differing from the stored item's caption marks the caption locally edited
            // and the fragment dirty; nothing here resets those flags when the text returns to the
            // original.
            if (!s.toString().equals(originalItem.getDefaultCaption().getContent())) {
                try {
                    caption.setIsLocalEdited(true);
                    setDirty(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The fitter returns the longest text that fits; the rest is the remainder. For
            // example, "Happy Birthday Sam" fitting as "Happy Birthday" leaves a remainder of "
            // Sam" and makes valid false. If the fit result is null or empty, the tag stays
            // cleared: valid is false and validText is "", so the whole text is later coloured as
            // invalid.
            if (!TextUtils.isEmpty(s.toString())) {
                tag.clear();
                String validText = null;
                CaptionFitter.CaptionFitResult fitResult = measureCaptionFontSize(slot, caption, userText);
                if (fitResult != null) {
                    validText = fitResult.text;
                }
                if (!TextUtils.isEmpty(validText)) {
                    if (!userText.equals(validText)) {
                        String remainder = userText.substring(validText.length(), userText.length());
                        tag.valid = remainder.length() <= 0;
                        // The last fitting char and the first overflow char are tested together as
                        // an emoji so a two-char emoji is not split across the colour boundary;
                        // when they match, the char is moved into validText.
                        char nextChar = remainder.charAt(0);
                        if (CommonUtils.isEmojiString(String.valueOf(new char[]{validText.charAt(validText.length() - 1), nextChar}))) {
                            validText += nextChar;
                            if (remainder.length() >= 2) {
                                remainder.substring(1, remainder.length() - 1);
                            }
                        }
                        tag.validText = validText;
                        tag.remainder = remainder;
                    } else {
                        tag.valid = true;
                        tag.validText = userText;
                    }
                }
                editText.setTag(tag);
            } else {
                tag.valid = true;
                tag.validText = "";
                tag.remainder = "";
                editText.setTag(tag);
            }
            // All foreground colour spans are removed before re-applying so ranges from a
            // previous, longer or shorter text do not linger.
            if (colorSpans[0][0] != null) {
                ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan foregroundColorSpan : spans) {
                    s.removeSpan(foregroundColorSpan);
                }
            }
            if (colorSpans[0][1] != null) {
                ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan foregroundColorSpan : spans) {
                    s.removeSpan(foregroundColorSpan);
                }
            }
            // The black span for the fitting part is cached in colorSpans[0][0] and re-created
            // only if missing or if it no longer holds black.
            if (colorSpans[0][0] == null) {
                colorSpans[0][0] = new ForegroundColorSpan(Color.BLACK);
            } else {
                if (colorSpans[0][0].getForegroundColor() != Color.BLACK) {
                    ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                    for (ForegroundColorSpan foregroundColorSpan : spans) {
                        s.removeSpan(foregroundColorSpan);
                    }
                    colorSpans[0][0] = new ForegroundColorSpan(Color.BLACK);
                }
            }
            // Black covers [0, validText length); for "Happy Birthday Sam" fitted as "Happy
            // Birthday" that is 0–14, and the invalid colour then covers 14–18.
            s.setSpan(colorSpans[0][0], 0, tag.validText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (!tag.valid) {
                if (colorSpans[0][1] == null) {
                    // The invalid colour is read from resources once and the span cached for later
                    // calls.
                    colorSpans[0][1] = new ForegroundColorSpan(getResources().getColor(AppResources.ColorRes.invalid_caption_color));
                }
                s.setSpan(colorSpans[0][1], tag.validText.length(), s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Reused for every measurement; captionMeasurerOfDefaultSlot overwrites all its inputs before
     * each run.
     */
    private CaptionFitter captionMeasurer = new CaptionFitter();
    /**
     * Slot [0][0] holds the black span for fitting text and [0][1] the span for overflowing text.
     */
    private ForegroundColorSpan[][] colorSpans = new ForegroundColorSpan[4][2];

    /**
     * Pixel size of the page view's photo container, set in createPageView; it is 0 until a page
     * view is built and is the on-screen size that caption measurement scales to.
     */
    private int frameWidth = 0;
    private int frameHeight = 0;
    /**
     * Set by text changes, font changes and the Done paths; commitCaption writes only while it is
     * true, then clears it.
     */
    private boolean dirty = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * On becoming visible, the dirty flag is reset, the photo container is laid out again from the
     * front layout's size, the selected page is shown and its view refreshed at the new size, and
     * the caption is rebound. Focus and the keyboard listener are posted so they run after the
     * current pass. On hiding, the watcher is detached so later text resets do not touch the old
     * caption. Any exception is printed and the remaining steps are skipped.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        try {
            if (!hidden) {
                setDirty(false);
                // Built with the same fixed size description and product type as in
                // createPageView, so both compute identical container geometry.
                UpsellTemplate upsellTemplate = UpsellTemplate.createUpsellTemplate(
                        null,
                        SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1.0f, 1.0f, 105),
                        MyDealsUpsellManager.getInstance().getProductInfo().getType());
                LayoutParams lp = layoutPhotoView(frontLayout, upsellTemplate);
                switch (position) {
                    case 0:
                        frontLayout.setVisibility(View.VISIBLE);
                        backLayout.setVisibility(View.INVISIBLE);
                        frontView.refreshAfterScreenRotate(lp.width, lp.height, templateId);
                        break;
                    case 1:
                        backLayout.setVisibility(View.VISIBLE);
                        frontLayout.setVisibility(View.INVISIBLE);
                        backView.refreshAfterScreenRotate(lp.width, lp.height, templateId);
                        break;
                    default:
                        break;
                }

                bindCaptionText();
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    public void run() {
                        focusAndShowKeyboard(captionEditText);
                        listenForKeyboard();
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
        // createPageView and layoutPhotoView read the page layouts' width and height, which are
        // zero until layout. Page views are therefore built in runnables posted to each layout
        // rather than here.
        rootView = inflater.inflate(AppResources.Layout2.fragment_upsell_journal_text, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        frontLayout = (FrameLayout) rootView.findViewById(AppResources.Id.front_layout);
        backLayout = (FrameLayout) rootView.findViewById(AppResources.Id.back_layout);
        captionLayout = (LinearLayout) rootView.findViewById(AppResources.Id.text_caption_layout);
        captionEditText = (SpecialEditText) rootView.findViewById(AppResources.Id.text_caption);

        textOptionsLayout = rootView.findViewById(AppResources.Id.layout_text_options);
        cardScrollView = (ScrollView) rootView.findViewById(AppResources.Id.scroll_card);

        // Only the runnable for the current position binds the caption and opens the keyboard; the
        // front builder is posted first, and it sets frameWidth and frameHeight used by
        // measurement.
        frontLayout.post(new Runnable() {
            public void run() {
                frontView = createPageView(frontLayout, 0);
                if (position == 0) {
                    bindCaptionText();
                    focusAndShowKeyboard(captionEditText);
                    listenForKeyboard();
                }
            }
        });

        backLayout.post(new Runnable() {
            public void run() {
                backView = createPageView(backLayout, 1);
                if (position == 1) {
                    bindCaptionText();
                    focusAndShowKeyboard(captionEditText);
                    listenForKeyboard();
                }
            }
        });

        switch (position) {
            case 0:
                frontLayout.setVisibility(View.VISIBLE);
                backLayout.setVisibility(View.INVISIBLE);
                break;
            case 1:
                backLayout.setVisibility(View.VISIBLE);
                frontLayout.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }

        // handleOverflow either blocks with a dialog or trims blank overflow. After that, the
        // caption is forced to edited and dirty so commitCaption always writes, and the screen
        // closes through the activity's back handling.
        AppCompatButton done = (AppCompatButton) rootView.findViewById(AppResources.Id.button_done);
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean overflow = handleOverflow();
                if (overflow) {
                    return;
                }
                try {
                    editItem.getDefaultCaption().setIsLocalEdited(true);
                    setDirty(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                commitCaption();
                getActivity().onBackPressed();
            }
        });

        return rootView;
    }

    /**
     * requestFocus alone does not open the soft keyboard, so it is shown explicitly for the
     * caption field.
     */
    private void focusAndShowKeyboard(EditText editText) {
        editText.setFocusable(true);
        editText.requestFocus();
        CommonUtils.showSoftKeyboard(getActivity(), editText);
    }

    /**
     * Runs on every global layout of the root view. Keyboard visibility is inferred from how much
     * shorter the visible frame is than the root view: for example, a 2000 px root with a visible
     * frame from 0 to 1200 gives 800 px. If the difference exceeds 100 dp converted to pixels, the
     * card is scrolled to the caption slot and the text options are hidden; otherwise the options
     * are shown again.
     */
    private void listenForKeyboard() {
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);

                if (heightDiff > CommonUtils.dipToPixels(getActivity(), 100f)) {
                    // If the height difference is over 100 - this is probably a keyboard is showing!
                    cardScrollView.post(new Runnable() {
                        public void run() {
                            try {

                                // Example: a first slot with top 0.6 on a front layout 1000 px
                                // high scrolls the card to 600; the front layout's height is used
                                // even when the back page is shown.
                                ArrayList<CaptionSlot> captionSlots = ((JournalLayoutTemplate) TemplateManager.getInstance().getTemplate(templateId)).getCaptionSlots();
                                if (captionSlots != null && captionSlots.size() > 0) {
                                    CaptionSlot captionSlot = captionSlots.get(0);
                                    captionScrollY = (int) (captionSlot.top * frontLayout.getHeight());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            cardScrollView.smoothScrollTo(0, captionScrollY);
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
     * Builds one page preview. The template container is hidden and the progress bar shown until
     * the page overlay bitmap loads, and the overlay is sized to the whole page layout. The photo
     * container is placed by layoutPhotoView, and a JournalView for the template is created that
     * cannot be edited, touched or enabled. Returns null when TemplateManager has no template for
     * templateId, leaving frameWidth and frameHeight unchanged.
     */
    private JournalView createPageView(ViewGroup photoViewLayout, int pageIndex) {
        ViewGroup templateLayout = (ViewGroup) photoViewLayout.findViewById(AppResources.Id.item_template_layout);
        RelativeLayout photoContainer = (RelativeLayout) photoViewLayout.findViewById(AppResources.Id.photo_view_layout);
        UpsellTemplate upsellTemplate = UpsellTemplate.createUpsellTemplate(
                null,
                SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1.0f, 1.0f, 105),
                MyDealsUpsellManager.getInstance().getProductInfo().getType());
        final FrameLayout templateContainer = (FrameLayout) photoViewLayout.findViewById(AppResources.Id.template_container);
        // The progress bar is taken as the second child of the template layout, so that layout
        // must keep it at index 1 or the cast fails.
        final ProgressBar loadingBar = (ProgressBar) templateLayout.getChildAt(1);
        final ImageView overlayImageView = (ImageView) photoViewLayout.findViewById(AppResources.Id.photo_overlay);

        templateContainer.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.VISIBLE);

        overlayImageView.getLayoutParams().width = photoViewLayout.getWidth();
        overlayImageView.getLayoutParams().height = photoViewLayout.getHeight();

        overlayImageView.setImageBitmap(null);
        overlayImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ImageCacheManager.getInstance().loadImage(overlayUri(pageIndex), new com.nostra13.universalimageloader.core.assist.ImageSize(upsellTemplate.widthValue, upsellTemplate.heightValue), new ImageCacheManager.ImageLoadListener() {
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                // A null bitmap leaves the page in its loading state with the template container
                // hidden.
                if (loadedImage != null) {
                    templateContainer.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.GONE);
                    overlayImageView.setImageBitmap(loadedImage);
                }

            }
        });

        LayoutParams lp = layoutPhotoView(photoViewLayout, upsellTemplate);

        JournalLayoutTemplate layoutTemplate = (JournalLayoutTemplate) TemplateManager.getInstance().getTemplate(templateId);
        if (layoutTemplate != null) {
            JournalView journalView = JournalViewFactory.getInstance().getView(getActivity(), layoutTemplate, lp.width, lp.height, new JournalView.DisplayOptions(true, true, false, true, 0), null);
            journalView.setEditable(false);
            journalView.enableTouch(false);
            journalView.setEnabled(false);
            photoContainer.removeAllViews();
            photoContainer.addView(journalView);

            // Stored so measureCaptionFontSize can scale fitted font sizes to the on-screen size.
            frameWidth = lp.width;
            frameHeight = lp.height;
            return journalView;
        } else {
            return null;
        }
    }

    /**
     * Places the photo container at the template's crop rectangle inside the page layout. The
     * template's full size is scaled to fit the layout and centred, then the crop rectangle is
     * mapped through that scale and offset. For example, with a layout 1000 px wide, a template
     * 2000 wide and a scale of 0.4, offsetX is (1000 − 800) / 2 = 100. A crop left of 200 and
     * width of 1000 then give leftMargin 180 and width 400.
     */
    private LayoutParams layoutPhotoView(ViewGroup photoViewLayout, UpsellTemplate upsellTemplate) {
        RelativeLayout photoContainer = (RelativeLayout) photoViewLayout.findViewById(AppResources.Id.photo_view_layout);
        MyDealsProductFactory.Sku selectedSku = MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0);
        JournalLayoutTemplate layoutTemplate = (JournalLayoutTemplate) TemplateManager.getInstance().getTemplate(templateId);
        RectF cropRect = new RectF(upsellTemplate.cropRect);
        float baseScale = CommonUtils.getScaleForFitCenter(photoViewLayout.getWidth(), photoViewLayout.getHeight(), upsellTemplate.widthValue, upsellTemplate.heightValue);
        float offsetX = (photoViewLayout.getWidth() - upsellTemplate.widthValue * baseScale) / 2;
        float offsetY = (photoViewLayout.getHeight() - upsellTemplate.heightValue * baseScale) / 2;
        LayoutParams lp = new FrameLayout.LayoutParams((int) ((cropRect.width() + 0) * baseScale), (int) ((cropRect.height() + 0) * baseScale));
        lp.leftMargin = (int) ((cropRect.left - 0) * baseScale + offsetX);
        lp.topMargin = (int) ((cropRect.top - 0) * baseScale + offsetY);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        photoContainer.setLayoutParams(lp);
        return lp;
    }

    private String overlayUri(int pageIndex) {
        return "drawable://" + (pageIndex == 0 ? AppResources.DiecutResources.pcu_overlay_journal_front : AppResources.DiecutResources.pcu_overlay_journal_back);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Loads the stored item and makes the working copy; calling it again discards any uncommitted
     * edits.
     */
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
        originalItem = JournalStore.getInstance().getJournalItem(templateId);
        editItem = originalItem.copy();
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Removes the keyboard layout listener and detaches the caption watcher so neither runs after
     * the screen is released.
     */
    @Override
    protected void release() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        if (captionWatcher != null && captionEditText != null) {
            captionEditText.removeTextChangedListener(captionWatcher);
            captionWatcher = null;
        }
    }

    /**
     * At most one watcher is attached at a time; every rebind removes the previous one before
     * adding a new one.
     */
    private CaptionTextWatcher captionWatcher;

    /**
     * The field is reconfigured each time: text size 12 for a slot whose font name matches
     * Malisia-Script case-insensitively and 24 otherwise, a single horizontally scrolling line,
     * and a Done action without the fullscreen extract editor. The watcher is attached before the
     * caption content is set, so the initial text is fitted and coloured and the tag exists for
     * handleOverflow. The input filter also applies to that setText. If the item has no default
     * caption, the method logs and returns with no watcher or tag installed.
     */
    private void bindCaptionText() {
        captionEditText.setText("");
        CaptionSlot defaultCaptionSlot = editItem.getLayoutTemplate().getDefaultCaptionSlot();
        captionEditText.setTextSize("Malisia-Script".equalsIgnoreCase(defaultCaptionSlot.fontName) ? 12 : 24);
        captionEditText.setSingleLine(true);
        captionEditText.setHorizontallyScrolling(true);
        captionEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        JournalCaption journalCaption = editItem.getDefaultCaption();
        if (journalCaption == null) {
            Logger.error(logTag, "journalCaption == null");
            return;
        }
        // Alignment maps to horizontal gravity on the caption container, centred vertically; an
        // unlisted alignment stays CENTER.
        int gravity = Gravity.CENTER;
        JournalCaption.Alignment algin = journalCaption.getAlgin();
        switch (algin) {
            case CENTER:
                gravity = Gravity.CENTER;
                break;
            case LEFT:
                gravity = Gravity.LEFT;
                break;
            case RIGHT:
                gravity = Gravity.RIGHT;
                break;
            default:
                break;
        }
        gravity |= Gravity.CENTER_VERTICAL;
        captionLayout.setGravity(gravity);
        if (captionWatcher != null) {
            captionEditText.removeTextChangedListener(captionWatcher);
            captionWatcher = null;
        }
        captionWatcher = new CaptionTextWatcher(captionEditText, journalCaption, defaultCaptionSlot);
        captionEditText.addTextChangedListener(captionWatcher);
        captionEditText.setFilters(new InputFilter[]{new CaptionInputFilter()});
        captionEditText.setTypeface(FontCache.getInstance().loadTypeface(defaultCaptionSlot.fontUrl));
        captionEditText.setTextColor(Color.BLACK);
        captionEditText.setText(journalCaption.getContent());

        captionEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done follows the same path as the Done button; it returns false
                // in every case, including when the overflow dialog stops the save.
                if (actionId == EditorInfo.IME_ACTION_DONE || event.getAction() == KeyEvent.KEYCODE_ENTER) {
                    boolean overflow = handleOverflow();
                    if (overflow) {
                        return false;
                    }
                    try {
                        editItem.getDefaultCaption().setIsLocalEdited(true);
                        setDirty(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    commitCaption();
                    getActivity().onBackPressed();
                }
                return false;
            }
        });
        updateSelection(journalCaption);
    }

    /**
     * Same alignment mapping as in bindCaptionText, applied to the EditText itself; for example,
     * LEFT yields LEFT | CENTER_VERTICAL.
     */
    private void applyGravity(EditText editText, JournalCaption caption) {
        int gravity = Gravity.CENTER;
        JournalCaption.Alignment algin = caption.getAlgin();
        switch (algin) {
            case CENTER:
                gravity = Gravity.CENTER;
                break;
            case LEFT:
                gravity = Gravity.LEFT;
                break;
            case RIGHT:
                gravity = Gravity.RIGHT;
                break;
            default:
                break;
        }
        gravity |= Gravity.CENTER_VERTICAL;
        editText.setGravity(gravity);
    }

    /**
     * Selects the whole field when the caption is unedited and either its content or the field
     * text equals the slot's default text, so the first keystroke replaces the placeholder.
     * Otherwise the cursor goes to the end.
     */
    private void updateSelection(JournalCaption caption) {
        String defaultText = editItem.getLayoutTemplate().getDefaultCaptionSlot().imageUrl;
        if (caption.isLocalEdited() || (((caption.getContent() == null) || !caption.getContent().equals(defaultText)) && (captionEditText.getText() == null || !defaultText.equals(captionEditText.getText() + "")))) {
            captionEditText.setSelection(captionEditText.getText().length());
        } else {
            captionEditText.selectAll();
        }
    }

    /**
     * True only when the library's emoji-removal pass changes the text; empty input and a null
     * result both count as no emoji.
     */
    private boolean containsEmoji(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        String result = CommonUtils.removeIllegalCharactorEmoji(content, false);
        if (result != null && !result.equals(content)) {
            return true;
        }
        return false;
    }

    /**
     * Drops every char with right-to-left directionality, including the embedding and override
     * controls and ordinary Hebrew and Arabic letters; empty or null input yields "".
     */
    private String stripBidiControls(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }

        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.getDirectionality(c) != Character.DIRECTIONALITY_RIGHT_TO_LEFT &&
                    Character.getDirectionality(c) != Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC &&
                    Character.getDirectionality(c) != Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING &&
                    Character.getDirectionality(c) != Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE) {
                buff.append(c);
            }
        }

        if (buff.length() > 0) {
            return buff.toString();
        }
        return "";
    }

    /**
     * Removes emoji and then illegal characters. If the result still reports emoji and the current
     * font is not Arial, the typeface is reloaded from the slot font, Arial is recorded on the
     * caption and the fragment is marked dirty. Because this runs inside the input filter, typing
     * can change font and dirty state.
     */
    private String sanitizeCaption(String content) {
        String result = CommonUtils.removeEmoji(content);
        if (!TextUtils.isEmpty(result)) {
            result = CommonUtils.removeIllegalCharactor(result);
        }
        if (!TextUtils.isEmpty(result) && containsEmoji(result)) {
            MugCaption.Font currentFont = getCaptionFont();
            if (currentFont == MugCaption.Font.Arial) {
                return result;
            }
            MugCaption.Font targetFont = MugCaption.Font.Arial;
            captionEditText.setTypeface(FontCache.getInstance().loadTypeface(editItem.getLayoutTemplate().getDefaultCaptionSlot().fontUrl));
            setCaptionFont(targetFont);
            JournalCaption defaultCaption = editItem.getDefaultCaption();
            try {
                defaultCaption.setFont(targetFont);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setDirty(true);
        }
        return result;
    }

    /**
     * Filters each inserted chunk as a whole. If sanitizeCaption changes it at all, nothing is
     * inserted: removing one char from a pasted five-char chunk drops all five. If only
     * right-to-left chars are removed, the stripped text is inserted, and null accepts the input
     * unchanged.
     */
    private class CaptionInputFilter implements InputFilter {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String inputText = source.subSequence(start, end).toString();
            String clearContent = sanitizeCaption(inputText);
            // remove emoji char, if clear result is not same as input, means got emoji input
            if (!inputText.equals(clearContent)) {
                return "";
            }
            String stripContent = stripBidiControls(clearContent);
            if (!clearContent.equals(stripContent)) {
                return stripContent;
            }
            return null;
        }
    }

    public MugCaption.Font getCaptionFont() {
        JournalCaption defaultCaption = editItem.getDefaultCaption();
        defaultCaption.getFont();
        return MugCaption.Font.Slabo;
    }

    /**
     * Failures while writing the font are printed and ignored.
     */
    public void setCaptionFont(MugCaption.Font font) {
        try {
            editItem.getDefaultCaption().setFont(font);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDirty(boolean t) {
        dirty = t;
    }

    /**
     * Fits the text at a stored base page size, then scales the font size to the current frame
     * width. The base size is read from secure preferences, and 0 means unset, falling back to the
     * current frame size with a ratio of 1. For example, a base width of 1000 and a frame width of
     * 500 give a ratio of 0.5, so a fitted size of 40 becomes 20. The split into fitting text and
     * overflow depends only on the base size, not on the screen; null inputs return null.
     */
    private CaptionFitter.CaptionFitResult measureCaptionFontSize(CaptionSlot captionInfo, JournalCaption caption, String text) {
        if (captionInfo == null || caption == null || null == text) {
            Logger.error(logTag, "refreshCaptionFontSize--->slot==null || caption==null || editText==null!");
            return null;
        }
        if (captionMeasurer == null) {
            captionMeasurer = new CaptionFitter();
        }
        int baseWidth = SecurePrefs.instance().getInt("journal_base_width", 0);
        int baseHeight = SecurePrefs.instance().getInt("journal_base_height", 0);
        float ratioW;
        if (baseWidth == 0) {
            baseWidth = frameWidth;
            ratioW = 1.0f;
        } else {
            ratioW = (float) frameWidth / (float) baseWidth;
        }
        if (baseHeight == 0) {
            baseHeight = frameHeight;
        }
        CaptionFitter.CaptionFitResult fitResult = captionMeasurerOfDefaultSlot(baseWidth, baseHeight, captionInfo, caption, text);
        if (!(Float.compare(ratioW, 1.0f) == 0)) {
            fitResult.fontSize *= ratioW;
        }
        return fitResult;
    }

    /**
     * Loads the shared fitter with the slot, caption and text, and bounds equal to the slot's
     * fractions of the base size. For example, a base of 1000×1000 with a slot of 0.8 by 0.1 gives
     * 800×100. fitEnabled is off, and because the fitter's fields are overwritten per call, calls
     * must not overlap.
     */
    private CaptionFitter.CaptionFitResult captionMeasurerOfDefaultSlot(int baseWidth, int baseHeight, CaptionSlot captionInfo, JournalCaption caption, String text) {
        //text/bounds/captionInfo 根据 用户编辑的 内容(text)和存在的对象(slot,caption)来进行调整
        captionMeasurer.slotKey = captionInfo.content;
        captionMeasurer.text = text;
        captionMeasurer.bounds = new RectF(0, 0, baseWidth * captionInfo.width, baseHeight * captionInfo.height);
        captionMeasurer.captionInfo = captionInfo;
        captionMeasurer.caption = caption;
        captionMeasurer.fitEnabled = false;

        CaptionFitter.CaptionFitResult fitResult = captionMeasurer.run();
        return fitResult;
    }

    //_START_[关于caption的save/refresh]//
    private void commitCaption() {
        // The trimmed fitting text from the EditText's tag becomes the caption content, so "
        // Hello " is saved as "Hello". The working copy is then copied into the stored item and
        // both page views are redrawn. The tag must be set by an earlier bindCaptionText; only
        // JSONException is caught.
        if (dirty == true) {
            try {
                CaptionTag tag = (CaptionTag) captionEditText.getTag();
                editItem.getDefaultCaption().setContent(tag.validText.trim());
                originalItem.copyValue(editItem);
                frontView.refreshCaption();
                backView.refreshCaption();
                setDirty(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true when saving must stop. A remainder containing only whitespace, with
     * non-breaking spaces counted as spaces, is treated as harmless. An invalid tag with such a
     * remainder trims the field to the fitting text, which re-runs the watcher, and returns false.
     * Any other invalid tag, including the empty validText case from a failed fit, shows the
     * dialog and returns true.
     */
    private boolean handleOverflow() {
        CaptionTag tag = (CaptionTag) captionEditText.getTag();
        boolean isRemainderValid = false;
        if (!TextUtils.isEmpty(tag.remainder)) {
            if (TextUtils.isEmpty(tag.remainder.replace("\u00a0", " ").trim())) {
                isRemainderValid = true;
            } else {
                isRemainderValid = false;
            }
        }
        if (!tag.valid) {
            if (!isRemainderValid) {   //只有特殊符号时是可以正常保存的
                showCaptionTooLongDialog();
                return true;
            } else {                        //could save, equals to remove the remainder
                captionEditText.setText(tag.validText);
            }
        }
        return false;
    }

    /**
     * Colouring the positive button happens in the show listener because AlertDialog.getButton
     * returns null until the dialog has been shown.
     */
    private void showCaptionTooLongDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(AppResources.DialogTextId.TITLE_CAPTION_TOO_LONG)
                .setMessage(AppResources.DialogTextId.TXT_MSG_CAPTION_TOO_LONG)
                .setPositiveButton(AppResources.DialogTextId.TXT_OK, (d, w) -> dismissDialog(d, w)).create();

        alertDialog.setOnShowListener(d -> colorPositiveButton(alertDialog, d));
        alertDialog.show();
    }

    /**
     * Target of the positive button's lambda; it only dismisses the dialog.
     */
    private static void dismissDialog(DialogInterface dialogInterface, int w) {
        dialogInterface.dismiss();
    }

    private void colorPositiveButton(AlertDialog alertDialog, DialogInterface d) {
        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setTextColor(getResources().getColor(AppResources.ColorRes.colorPrimary));
    }

    // _END_[关于caption的save/refresh]//

    public static class CaptionTag {
        /**
         * false until the watcher decides the text fits; remainder and validText are "" after
         * clear, never null.
         */
        boolean valid = false;
        String remainder;
        String validText;

        public CaptionTag() {
            clear();
        }

        /**
         * Resets to the empty, not-yet-valid state the watcher starts from before each fit.
         */
        public void clear() {
            this.valid = false;
            this.remainder = "";
            this.validText = "";
        }
    }
}
