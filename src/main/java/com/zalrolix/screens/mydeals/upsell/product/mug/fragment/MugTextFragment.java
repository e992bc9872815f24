/*
 * Runs the caption editor for a mug product. It shows a preview of the mug's front or back, chosen
 * by position, next to an edit box bound to one caption slot. Typed text first passes an input
 * filter that drops emoji, illegal and right-to-left characters. A text watcher then fits the text
 * into the slot's bounds, colours any overflow and stores the fitted part in a CaptionTag on the
 * edit box. The done button, the keyboard done action, a caption tap and the save dialog all check
 * that tag before commitEdits copies the working item back into the cached item. Text-only
 * templates edit the caption named by selectSlotName, and other templates edit the default
 * caption.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Vibrator;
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

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.common.FontCache;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.UntrackedScreen;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Sku;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.mug.MugTextFitter;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugCaption;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItem;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItemCache;
import com.zalrolix.screens.mydeals.upsell.product.mug.slot.LayoutTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mug.slot.MugCaptionSlot;
import com.zalrolix.screens.mydeals.upsell.product.mug.view.MugView;
import com.zalrolix.screens.mydeals.upsell.product.mug.view.MugViewFactory;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.SpecialEditText;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * The screen is shown and hidden rather than rebuilt. onCreateView does the first setup, and
 * onHiddenChanged repeats the editing setup each time the screen becomes visible. setTemplateId
 * and setPosition must run before the view is created, because nearly every method reads
 * templateId, workingItem or position.
 */
public class MugTextFragment extends UntrackedScreen {
    private static final String logTag = MugTextFragment.class.getSimpleName();

    /**
     * Inflated root view. The global layout listener that detects the soft keyboard is attached to
     * its view tree observer, and release removes it from there.
     */
    private View rootView;
    /**
     * Selects the side being edited. 0 shows the front layout and 1 shows the back layout. Any
     * other value changes neither layout's visibility and sets up no editing from the posted
     * builders.
     */
    private int position;
    private FrameLayout frontLayout;
    private FrameLayout backLayout;
    private ScrollView scrollView;
    private LinearLayout textCaptionLayout;
    private View textOptionsLayout;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * The item held in MugItemCache for templateId. It receives edits only through copyValue in
     * commitEdits. alertToSave restores its captions from the snapshot and compares it with
     * workingItem.
     */
    private MugItem originalItem;
    /**
     * Copy of originalItem made in setTemplateId. The watcher, the filter and the done handlers
     * edit this copy in place, so the cached item changes only when edits are committed.
     */
    private MugItem workingItem;
    private String templateId;
    private String selectSlotName;
    /**
     * Keeps the last computed scroll position. If the template lookup fails while the keyboard
     * opens, the previous value is reused for the scroll.
     */
    private int scrollTarget = 0;

    /**
     * A single fitter reused for every fit. applyFit overwrites all of its input fields before
     * each run.
     */
    private MugTextFitter textRenderer = new MugTextFitter();
    private MugView frontView, backView;

    private SpecialEditText captionEditText;
    private CaptionTextWatcher captionWatcher;
    /**
     * Only row 0 is used. [0][0] is the black span over the fitted part of the text, and [0][1] is
     * the invalid-colour span over the overflow. Both are created lazily and reused on later
     * keystrokes.
     */
    private ForegroundColorSpan[][] colorSpans = new ForegroundColorSpan[4][2];
    /**
     * Pixel size of the photo area in the most recently built mug view, set by buildMugView.
     * applyFit uses it as the fit area when no base size is stored, and as the divisor for font
     * scaling when one is.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * True once the current caption differs from what was committed. commitEdits writes only while
     * it is true and then clears it. onHiddenChanged resets it each time the screen is shown.
     */
    private boolean dirty = false;
    /**
     * Snapshot of caption content per slot, used only for text-only templates. A null value means
     * the slot was not locally edited when the snapshot was taken, so restoreCaptions clears that
     * slot.
     */
    private HashMap<String, String> savedCaptions = new HashMap<>();
    private Vibrator vibrator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void release() {
        // Both the layout listener and the caption watcher are detached so that neither runs
        // against this screen after it is released.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        if (captionWatcher != null && captionEditText != null) {
            captionEditText.removeTextChangedListener(captionWatcher);
            captionWatcher = null;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        try {
            if (!hidden) {
                // Each visit starts clean, so only edits made during this visit mark the caption
                // as changed.
                setDirty(false);
                switch (position) {
                    case 0:
                        frontLayout.setVisibility(View.VISIBLE);
                        backLayout.setVisibility(View.INVISIBLE);
                        // frontView is built by the post in onCreateView. If a step in this block
                        // throws, the catch below logs it and the remaining setup steps are
                        // skipped.
                        frontView.refreshTemplate(templateId);
                        refreshPreview(frontLayout, 0);
                        break;

                    case 1:
                        backLayout.setVisibility(View.VISIBLE);
                        frontLayout.setVisibility(View.INVISIBLE);
                        backView.refreshTemplate(templateId);
                        refreshPreview(backLayout, 1);
                        break;

                    default:
                        break;
                }
                // The order matters. The watcher and the caption content are set first, then the
                // box takes focus and opens the keyboard, and then the keyboard listener is
                // attached. The snapshot is taken last so it records the captions as they were on
                // entry.
                applyCaptionStyle();
                showKeyboardFor(captionEditText);
                watchKeyboardLayout();
                snapshotCaptions();
            } else {
                // When the screen is hidden, the watcher is detached so that text changes made
                // while it is off screen do not run the fit.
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Any touch on the scroll content hides the keyboard. Returning false lets the touch continue
     * to the normal view handling.
     */
    private boolean hideKeyboardOnTouch(View v, MotionEvent event) {
        if (getActivity() != null) {
            CommonUtils.hideSoftKeyboard(getActivity(), v);
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.Layout2.fragment_upsell_mug_text, container, false);
        rootView.setBackgroundColor(Color.WHITE);

        frontLayout = (FrameLayout) rootView.findViewById(AppResources.Id.front_layout);
        backLayout = (FrameLayout) rootView.findViewById(AppResources.Id.back_layout);
        textCaptionLayout = (LinearLayout) rootView.findViewById(AppResources.Id.text_caption_layout);
        captionEditText = (SpecialEditText) rootView.findViewById(AppResources.Id.text_caption);
        textOptionsLayout = rootView.findViewById(AppResources.Id.layout_text_options);

        scrollView = (ScrollView) rootView.findViewById(AppResources.Id.scroll_card);
        // The listener sits on the scroll view's single child, so a touch anywhere on the scrolled
        // content closes the keyboard.
        scrollView.getChildAt(0).setOnTouchListener((v, event) -> hideKeyboardOnTouch(v, event));

        // Posting delays the build until the layout has been measured, because buildMugView sizes
        // the overlay and the crop area from the layout's width and height.
        frontLayout.post(new Runnable() {
            @Override
            public void run() {
                frontView = buildMugView(frontLayout, 0);
                // Both sides are built, but only the side matching position gets the editor,
                // keyboard and layout listener set up.
                if (position == 0) {
                    applyCaptionStyle();
                    showKeyboardFor(captionEditText);
                    watchKeyboardLayout();
                }
            }
        });

        backLayout.post(new Runnable() {
            @Override
            public void run() {
                backView = buildMugView(backLayout, 1);
                if (position == 1) {
                    applyCaptionStyle();
                    showKeyboardFor(captionEditText);
                    watchKeyboardLayout();
                }
            }
        });
        // show the current text front
        switch (position) {
            // The other side is set INVISIBLE rather than GONE, so it is still measured and laid
            // out and its posted build receives a real size.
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
        AppCompatButton button = (AppCompatButton) rootView.findViewById(AppResources.Id.button_done);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isInvalidCaption shows the too-long dialog and blocks the rest of the handler
                // while the text overflows the slot.
                if (isInvalidCaption()) {
                    return;
                }

                // For text-only templates the selected slot is flagged as edited and given the
                // trimmed fitted text. The tag was set by the watcher when applyCaptionStyle
                // loaded the content.
                LayoutTemplate layoutTemplate = PreferenceManager.getInstance().getMugTemplate(templateId);
                if (layoutTemplate != null && layoutTemplate.isTextOnly()) {
                    try {
                        workingItem.getCaption(getSelectSlotName()).setIsLocalEdited(true);
                        setDirty(true);

                        // store the fitted text in the selected caption
                        CaptionTag tag = (CaptionTag) captionEditText.getTag();
                        workingItem.getCaption(getSelectSlotName()).setContent(tag.text.trim());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // record the current content of every caption slot
                    ArrayList<String> slotNames = new ArrayList<>();
                    // Every slot's current content is recorded in the snapshot, so a later
                    // alertToSave restore keeps these confirmed values instead of rolling them
                    // back.
                    for (MugCaption caption : workingItem.getTexts()) {
                        slotNames.add(caption.getSlotName());
                    }
                    saveCaptions(slotNames.toArray(new String[0]));

                } else {
                    try {
                        // Other templates only flag the default caption here. commitEdits then
                        // writes the fitted text from the tag into it.
                        workingItem.getDefaultCaption().setIsLocalEdited(true);
                        setDirty(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Edits are committed before leaving. commitEdits does nothing unless dirty was
                // set just above or earlier.
                commitEdits();
                getActivity().onBackPressed();
            }
        });

        // The first snapshot is taken when the view is created. It needs templateId and
        // workingItem, which setTemplateId provides.
        snapshotCaptions();
        return rootView;
    }

    private void showKeyboardFor(EditText editText) {
        // The box is made focusable and focused first, so the soft keyboard opens for this box.
        editText.setFocusable(true);
        editText.requestFocus();
        CommonUtils.showSoftKeyboard(getActivity(), editText);
    }

    /**
     * Treats the keyboard as open when the root view is taller than the visible window frame by
     * more than 100dp. For example, a root of 1920px with a visible frame of 1100px gives a
     * difference of 820px. At a density of 3 the threshold is 300px, so the keyboard counts as
     * open.
     */
    private void watchKeyboardLayout() {
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > CommonUtils.dipToPixels(getActivity(), 100.0f)) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                LayoutTemplate template = PreferenceManager.getInstance().getMugTemplate(templateId);
                                // Scrolls to the top of the first caption slot, whatever slot is
                                // selected. slot.top is a fraction of the front layout's height:
                                // 0.25 on an 800px layout gives a target of 200px.
                                ArrayList<MugCaptionSlot> slots = template.getCaptionSlots();
                                if (slots != null && slots.size() >0)
                                {
                                    MugCaptionSlot slot = slots.get(0);
                                    scrollTarget = (int) (slot.top * frontLayout.getHeight());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            scrollView.smoothScrollTo(0, scrollTarget);
                        }
                    });
                    // The text options are hidden while the keyboard is up and shown again when it
                    // closes.
                    textOptionsLayout.setVisibility(View.GONE);
                } else {
                    textOptionsLayout.setVisibility(View.VISIBLE);
                }
            }

        };

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Builds one side's preview. The frame image is loaded into the overlay, the photo area is
     * placed over the template's crop rectangle, and a MugView is created and put inside it. Side
     * 1 mirrors both the image and the crop rectangle horizontally. Returns null when there is no
     * layout template for templateId.
     */
    private MugView buildMugView(ViewGroup view, final int side) {
        final ViewGroup itemTemplateLayout = (ViewGroup) view.findViewById(AppResources.Id.item_template_layout);
        final UpsellTemplate template = UpsellTemplate.createUpsellTemplate(null, SizeTypeController.createSizeDescription("1*1", 1, 1, 1,
                                                                            1.0f, 1.0f, 105), MyDealsUpsellManager.getInstance().getProductInfo().getType());
        final FrameLayout container = (FrameLayout) view.findViewById(AppResources.Id.template_container);
        // The progress bar is read as the second child of item_template_layout, so this depends on
        // the child order in the layout.
        final ProgressBar progressBar = (ProgressBar) itemTemplateLayout.getChildAt(1);
        final ImageView overlay = (ImageView) view.findViewById(AppResources.Id.photo_overlay);
        RelativeLayout photoViewLayout =(RelativeLayout)view.findViewById(AppResources.Id.photo_view_layout);

        container.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        // The overlay is sized to the side layout's measured size, which is why this method runs
        // from a post.
        overlay.getLayoutParams().width = view.getWidth();
        overlay.getLayoutParams().height = view.getHeight();
        overlay.setImageBitmap(null);
        overlay.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The image loads asynchronously. The container is shown and the spinner hidden only when
        // a bitmap arrives, so a null result leaves the spinner visible.
        ImageCacheManager.getInstance().loadImage(getPreviewImageUrl(), new ImageSize(template.widthValue, template.heightValue), new ImageCacheManager.ImageLoadListener() {

            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    container.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    try {
                        if (side == 1) {
                            // Scaling x by -1 makes createBitmap return a horizontally flipped
                            // copy, so the back preview shows the frame mirrored.
                            Matrix matrix = new Matrix();
                            matrix.postScale(-1.0f, 1.0f);
                            loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true);
                        }
                    } catch (Exception e) {
                        // If the flip throws, a collection is requested and the flip is tried once
                        // more. This second attempt is not inside a try, so a second throw leaves
                        // the callback.
                        e.printStackTrace();
                        System.gc();
                        if (side == 1) {
                            Matrix matrix = new Matrix();
                            matrix.postScale(-1.0f, 1.0f);
                            loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true);
                        }
                    }
                    overlay.setImageBitmap(loadedImage);
                }
            }
        });

        RectF cropRect = new RectF(template.cropRect);
        if (side == 1) {
            // Mirrors the crop rectangle for the back side. With widthValue 1000 and a crop from
            // 100 to 400, the back crop runs from 600 to 900.
            cropRect.left = template.widthValue - template.cropRect.right;
            cropRect.right = cropRect.left + template.cropRect.width();
        }

        // Maps template units to view pixels and centres the result. With a scale of 1.08, a
        // 1000x500 template becomes 1080x540. In a 1080x600 view that gives offsetX 0 and offsetY
        // 30.
        float scale = CommonUtils.getScaleForFitCenter(view.getWidth(), view.getHeight(), template.widthValue, template.heightValue);
        float offsetX = (view.getWidth() - template.widthValue * scale) / 2;
        float offsetY = (view.getHeight() - template.heightValue * scale) / 2;
        // The photo area is the crop rectangle converted to pixels and pinned to the top left with
        // margins. Its size becomes the MugView's size and later viewWidth and viewHeight.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (cropRect.width() * scale), (int) (cropRect.height() * scale));
        params.leftMargin = (int) (cropRect.left * scale + offsetX);
        params.topMargin = (int) (cropRect.top * scale + offsetY);
        params.gravity = Gravity.LEFT | Gravity.TOP;

        photoViewLayout.setLayoutParams(params);
        final LayoutTemplate layoutTemplate = PreferenceManager.getInstance().getMugTemplate(templateId);
        if (layoutTemplate != null) {
            MugView mugView = MugViewFactory.getInstance().getView(getActivity(), layoutTemplate, params.width, params.height,
                    new MugView.LayoutOptions(true, true, false, true), new MugView.ImageLoadingListener() {
                        @Override
                        public void onImageLoadingStarted(MugView view) {
                        }

                        @Override
                        public void onImageLoadingFailed(MugView view) {
                        }

                        @Override
                        public void onImageLoadingComplete(MugView view) {
                            // Caption taps are wired only after the MugView's images have loaded,
                            // and only for text-only templates.
                            if (workingItem.getLayoutTemplate().isTextOnly()) {
                                view.addCaptionClickListener(view1 -> onCaptionClicked(view1));
                            }
                        }

                        private void onCaptionClicked(View view1){
                            // A tap first stops if the current caption overflows. It then commits
                            // the current slot, selects the tapped slot by the view's tag and
                            // rebuilds the editor for it.
                            if (isInvalidCaption()) {
                                return;
                            }

                            commitEdits();
                            setSelectSlotName(view1.getTag().toString());
                            showKeyboardFor(captionEditText);
                            applyCaptionStyle();
                        }
                    });

            // The preview itself is not editable, but touch stays enabled so caption clicks still
            // reach the listener.
            mugView.setEditable(false);
            mugView.enableTouch(true);
            mugView.setEnabled(false);
            photoViewLayout.removeAllViews();
            photoViewLayout.addView(mugView);
            // Recorded here for applyFit, so fitting uses the size of the last side built.
            viewWidth = params.width;
            viewHeight = params.height;

            return mugView;
        } else {
            return null;
        }
    }

    //Refresh cover and template data.
    private void refreshPreview(ViewGroup view, final int side) {
        // Reloads the frame overlay for a side and refreshes its existing MugView instead of
        // rebuilding it. Unlike buildMugView, the spinner is found by id here. Only sides 0 and 1
        // refresh a view, and that view must already have been built.
        final UpsellTemplate template = UpsellTemplate.createUpsellTemplate(null, SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1.0f, 1.0f, 105),
                MyDealsUpsellManager.getInstance().getProductInfo().getType());
        final FrameLayout container = (FrameLayout) view.findViewById(AppResources.Id.template_container);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(AppResources.Id.loading);
        final ImageView overlay = (ImageView) view.findViewById(AppResources.Id.photo_overlay);
        RelativeLayout photoViewLayout =(RelativeLayout)view.findViewById(AppResources.Id.photo_view_layout);

        container.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        ImageCacheManager.getInstance().loadImage(getPreviewImageUrl(), new ImageSize(template.widthValue, template.heightValue), new ImageCacheManager.ImageLoadListener() {

            @Override
            public void onLoadingCompleted(String imageUri, View lview, Bitmap loadedImage) {
                if (loadedImage != null) {
                    container.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    try {
                        if (side == 1) {
                            Matrix matrix = new Matrix();
                            matrix.postScale(-1.0f, 1.0f);
                            loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.gc();
                        if (side == 1) {
                            Matrix matrix = new Matrix();
                            matrix.postScale(-1.0f, 1.0f);
                            loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true);
                        }
                    }
                    overlay.setImageBitmap(loadedImage);
                }
            }
        });
        switch (side) {
            case 0:
                frontView.refresh();
                break;
            case 1:
                backView.refresh();
                break;
        }
    }

    private String getPreviewImageUrl() {
        // Defaults to the first SKU's frame image. If the cached item has a colour with a
        // non-empty entry in the mug overlays map, that entry's URL is used instead, and otherwise
        // the SKU URL is kept.
        Sku sku = MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0);
        String url = sku.getFrameLUrl();
        String color ;
        MugItem item = MugItemCache.getInstance().getMugItem(templateId);
        if(item != null)
        {
            color = item.getColor();
            if(!TextUtils.isEmpty(PreferenceManager.getInstance().getMugOverlays().get(color)))
            {
               url = PreferenceManager.getInstance().getMugOverlays().get(color);
            }else{
                url = sku.getFrameLUrl();
            }
        }
        return url;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setTemplateId(String template) {
        // The cached item for the template must exist here, because it is copied straight away.
        // All later edits go to the copy.
        templateId = template;
        originalItem = MugItemCache.getInstance().getMugItem(templateId);
        workingItem = originalItem.copy();
    }

    public void setSelectSlotName(String slotName) {
        // For text-only templates this name selects the caption and slot that the editor, the font
        // accessors and commitEdits act on.
        selectSlotName = slotName;
    }

    public String getSelectSlotName() {
        return selectSlotName;
    }

    public void setPosition(int pos) {
        // Must be set before onCreateView, which reads it for visibility and for choosing which
        // posted build sets up editing.
        position = pos;
    }

    //////////////////////////////////////////////////////////
    //
    // Font/layout control
    //
    //////////////////////////////////////////////////////////
    static public class CaptionTag {
        /**
         * Holds the outcome of the latest fit and is stored as the edit box's tag. valid is false
         * when text overflows, text is the part that fits and rawText is the overflow.
         */
        boolean valid;
        String rawText;     // the text that does not fit
        String text;        // the fit text

        public CaptionTag() {
            clear();
        }

        public void clear() {
            // The chained assignment sets both rawText and text to the empty string.
            valid = false;
            rawText =
            text = "";
        }
    }

    /**
     * Watches one caption and slot pair. applyCaptionStyle creates a new watcher each time the
     * selected caption changes and detaches the old one first.
     */
    class CaptionTextWatcher implements TextWatcher {
        EditText editText;
        MugCaption caption;
        MugCaptionSlot captionSlot;
        String captionColor;
        CaptionTag tag;

        public CaptionTextWatcher(EditText editor, MugCaption caption, MugCaptionSlot slot) {
            tag = new CaptionTag();
            this.editText = editor;
            this.caption = caption;
            this.captionSlot = slot;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text is aligned to the start, and non-empty text follows the caption's
            // alignment.
            if(s != null && s.toString().length() > 0)
            {
                applyGravity(editText, caption);
            }else{
                editText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            }

            // remove the default string from the text while the caption is unedited
            String defaultContent = captionSlot.imageUrl;
            // While the caption is unedited, typing next to the slot's default string removes it.
            // The slot's imageUrl value serves as that default. For example, if the default is
            // "Your text" and the user types "A", the box holds "Your textA" and becomes "A".
            // setText runs this watcher again, so this pass returns early.
            if (!caption.isLocalEdited()) {
                if (s.toString().contains(defaultContent)
                        && !s.toString().equals(defaultContent)) {
                    editText.setText(s.toString().replace(defaultContent, ""));
                    editText.setSelection(s.toString().replace(defaultContent, "").length());
                    return;
                }
            }

            captionColor = caption.getColor();
            String txt = s.toString();
            // The reference text is the original item's default caption, or for text-only
            // templates the original content of the selected slot. Text that differs from it marks
            // the caption edited only when this watcher's slot is the selected one.
            String defaultCaption = originalItem.getDefaultCaption().getContent();
            LayoutTemplate layoutTemplate = PreferenceManager.getInstance().getMugTemplate(templateId);
            if (layoutTemplate != null && layoutTemplate.isTextOnly()) {
                defaultCaption = originalItem.getCaption(getSelectSlotName()).getContent();
            }

            if (!s.toString().equals(defaultCaption)) {
                if (TextUtils.equals(caption.getSlotName(), getSelectSlotName())) {
                    try {
                        caption.setIsLocalEdited(true);
                        setDirty(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (!TextUtils.isEmpty(s.toString())) {

                // The tag is reset and this slot becomes the selected one before fitting. If the
                // fit returns null or empty text, the cleared tag stays invalid with empty text,
                // so all of the input is coloured as overflow.
                tag.clear();
                setSelectSlotName(captionSlot.slotName);
                String text1 = null;
                MugTextFitter.FitResult fit = applyFit(captionSlot, caption, txt);
                if (fit != null) {
                    text1 = fit.text;
                }

                if (!TextUtils.isEmpty(text1)) {
                    char symbol;
                    String invalid;
                    if (!txt.equals(text1)) {
                        // don't add the extra character
                        invalid = txt.substring(text1.length(), txt.length());

                        // The overflow is whatever follows the fitted prefix. For example, "Hello
                        // world" fitted to "Hello wo" leaves "rld", which makes the tag invalid.
                        tag.valid = invalid.length() > 0 ? false : true;

                        symbol = invalid.charAt(0);

                        char lastchar_ok = text1.charAt(text1.length() - 1);
                        char lastchar_invalid = symbol;

                        // If the last fitted char and the first overflow char together form an
                        // emoji by isEmojiString, that char is added to the fitted text so the
                        // pair is not split.
                        if (CommonUtils.isEmojiString(String.valueOf(new char[]{lastchar_ok, lastchar_invalid}))) {
                            text1 = text1 + lastchar_invalid;
                            if (invalid.length() >= 2) {
                                invalid.substring(1, invalid.length() - 1);
                            }
                        }

                        tag.text = text1;
                        tag.rawText = invalid; // the invalid part of the string
                    } else {
                        tag.valid = true;
                        tag.text = txt;
                    }
                }
                // The tag is stored on the edit box, where isInvalidCaption, commitEdits and the
                // done handler read it.
                editText.setTag(tag); // save tag, so we can check on edit action
            } else {
                tag.valid = true;
                tag.text = "";
                tag.rawText = "";
                editText.setTag(tag);
            }

            // Existing foreground spans are removed before the colouring is applied again for the
            // new text.
            if (colorSpans[0][0] != null) {        // remove the span
                ForegroundColorSpan[] toRemoveSpans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan remove : toRemoveSpans) {
                    s.removeSpan(remove);
                }
            }

            if (colorSpans[0][1] != null) {        // remove the span
                ForegroundColorSpan[] toRemoveSpans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan remove : toRemoveSpans) {
                    s.removeSpan(remove);
                }
            }

            // The black span is recreated only when it is missing or not black. It always covers
            // the fitted prefix.
            if (colorSpans[0][0] == null) {
                colorSpans[0][0] = new ForegroundColorSpan(Color.BLACK);
            } else if (colorSpans[0][0].getForegroundColor() != Color.BLACK) {
                ForegroundColorSpan[] toRemoveSpans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan remove : toRemoveSpans) {
                    s.removeSpan(remove);
                }
                colorSpans[0][0] = new ForegroundColorSpan(Color.BLACK);
            }
            s.setSpan(colorSpans[0][0], 0, tag.text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Overflow is coloured with the invalid-caption colour, and the device vibrates for
            // 50ms on each change while the text still overflows.
            if (!tag.valid) {
                if (colorSpans[0][1] == null) {
                    colorSpans[0][1] = new ForegroundColorSpan(getResources().getColor(AppResources.ColorRes.invalid_caption_color));
                }
                s.setSpan(colorSpans[0][1], tag.text.length(), s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (vibrator == null) {
                    vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                }
                vibrator.vibrate(50);
            }
        }
    }

    /**
     * Checks each inserted chunk of text. It applies no length limit itself, because overflow is
     * handled by the watcher's fit.
     */
    private class CaptionLengthFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            CharSequence result = null;
            // reject the input when sanitizing changes it
            String sourceChar = source.subSequence(start, end).toString();
            // If sanitizing changes the chunk at all, the whole chunk is dropped. For example,
            // pasting "hi" followed by an emoji inserts nothing.
            String sanitizeChar = sanitizeInput(sourceChar);
            if (!sourceChar.equals(sanitizeChar)) {
                return "";
            }

            String txt = sanitizeChar;
            String filtered = stripBidiControls(txt);
            if (!txt.equals(filtered)) {
                // Returning the stripped text replaces the chunk. Returning null keeps the chunk
                // as typed, following the InputFilter contract.
                return filtered;
            }

            return result;
        }
    }

    /**
     * Removes emoji and then illegal characters. As a side effect, while the result still holds
     * characters that containsEmoji flags and the font is not Arial, it sets the box typeface from
     * the slot's font URL, records Arial on the current caption and marks it dirty. Because the
     * filter calls this on every insertion, the font can change while the user types.
     */
    private String sanitizeInput(String text) {
        String sanitized = CommonUtils.removeEmoji(text); //remove the emoji

        if (!TextUtils.isEmpty(sanitized)) {
            sanitized = CommonUtils.removeIllegalCharactor(sanitized);//remove some illegal character
        }

        LayoutTemplate template = PreferenceManager.getInstance().getMugTemplate(templateId);
        if (template == null) {
            return sanitized;
        }

        MugCaptionSlot slot = null;
        if (template.isTextOnly()) {
            slot = workingItem.getLayoutTemplate().getCaptionSlot(getSelectSlotName());
        } else {
            slot = workingItem.getLayoutTemplate().getDefaultCaptionSlot();
        }
        if (slot == null) {
            return sanitized;
        }

        // switch the caption font to Arial when the text still holds special characters
        if (!TextUtils.isEmpty(sanitized) && containsEmoji(sanitized) && getCaptionFont() != MugCaption.Font.Arial) {
            // apply fonts
            MugCaption.Font workingFont = MugCaption.Font.Arial;
            // The typeface comes from the slot's fontUrl, while Arial is the value recorded on the
            // caption.
            captionEditText.setTypeface(FontCache.getInstance().loadTypeface(slot.fontUrl));
            setCaptionFont(workingFont);

            // save all the changes
            MugCaption caption = null;
            if (template.isTextOnly()) {
                caption = workingItem.getCaption(getSelectSlotName());
            } else {
                caption = workingItem.getDefaultCaption();
            }

            try {
                caption.setFont(workingFont);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setDirty(true);
        }

        return sanitized;
    }

    private boolean containsEmoji(String src) {
        // Returns true only when removeIllegalCharactorEmoji changes the string. Empty or null
        // input returns false.
        if (TextUtils.isEmpty(src)) {
            return false;
        } else {
            String tmp = CommonUtils.removeIllegalCharactorEmoji(src, false);
            if (tmp != null && !tmp.equals(src)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps only characters whose directionality is not one of the four right-to-left classes
     * checked. This removes Hebrew letters (R), Arabic letters (AL) and the RLE and RLO controls.
     * Empty input returns "".
     */
    private String stripBidiControls(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (Character.getDirectionality(ch) != Character.DIRECTIONALITY_RIGHT_TO_LEFT &&
                    Character.getDirectionality(ch) != Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC &&
                    Character.getDirectionality(ch) != Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING &&
                    Character.getDirectionality(ch) != Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE)
                sb.append(ch);
        }

        String result = "";
        if (sb.length() > 0) {
            result = sb.toString();
        }

        return result;
    }

    private void applyCaptionStyle() {
        // reset the content
        captionEditText.setText("");
        // The box is cleared and restyled first. The old watcher is still attached at this point,
        // so it runs once on the empty text.
        captionEditText.setTextSize(24);
        captionEditText.setSingleLine(true);
        captionEditText.setHorizontallyScrolling(true);
        captionEditText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        final LayoutTemplate layoutTemplate = PreferenceManager.getInstance().getMugTemplate(templateId);
        if (layoutTemplate == null) {
            return;
        }

        MugCaptionSlot slot = null;
        // A text-only template picks the slot and caption named by selectSlotName, and other
        // templates pick the defaults. A missing slot or caption returns early and leaves the box
        // empty with the old watcher.
        if (layoutTemplate.isTextOnly()) {
            slot = workingItem.getLayoutTemplate().getCaptionSlot(getSelectSlotName());
        } else {
            slot = workingItem.getLayoutTemplate().getDefaultCaptionSlot();
        }
        if (slot == null) {
            return;
        }

        MugCaption caption;
        if (layoutTemplate.isTextOnly()) {
            caption = workingItem.getCaption(getSelectSlotName());
        } else {
            caption = workingItem.getDefaultCaption();
        }
        if (caption == null) {
            Logger.error(logTag, "mugCaption == null");
            return;
        }

        // setup the position
        int gravity = Gravity.CENTER;
        // Alignment left, centre or right maps to the matching horizontal gravity. Any other value
        // keeps CENTER, and vertical centring is always added.
        switch (caption.getAlgin()) {
            case LEFT:
                gravity = Gravity.LEFT;
                break;

            case CENTER:
                gravity = Gravity.CENTER_HORIZONTAL;
                break;

            case RIGHT:
                gravity = Gravity.RIGHT;
                break;

            default:
                break;
        }

        gravity |= Gravity.CENTER_VERTICAL;
        textCaptionLayout.setGravity(gravity);

        // remove the previous caption watcher
        if (captionWatcher != null) {
            // Only one watcher may be attached, otherwise each keystroke would be fitted against
            // several captions.
            captionEditText.removeTextChangedListener(captionWatcher);
            captionWatcher = null;
        }

        captionWatcher = new CaptionTextWatcher(captionEditText, caption, slot);
        captionEditText.addTextChangedListener(captionWatcher);
        captionEditText.setFilters(new InputFilter[]{new CaptionLengthFilter()});

        // apply fonts
        captionEditText.setTypeface(FontCache.getInstance().loadTypeface(slot.fontUrl));
        // Black is the base colour. The watcher's spans recolour the text per keystroke.
        captionEditText.setTextColor(Color.BLACK);
        // An initial slot gets plain text input. Other slots use the cap-sentences flag.
        captionEditText.setInputType(slot.initial ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // Loading the content goes through the filter and the new watcher, so the tag reflects
        // this caption before any done check.
        captionEditText.setText(caption.getContent());
        // handle the IME done action
        captionEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView editText, int actionId, KeyEvent keyEvent) {
                // On the done action, a text-only template commits, stays on screen and records
                // the slot in the snapshot. Other templates commit and leave. Returning false lets
                // the default editor action handling continue.
                if (actionId == EditorInfo.IME_ACTION_DONE || keyEvent.getAction() == KeyEvent.KEYCODE_ENTER) {

                    // check caption is valid
                    if (isInvalidCaption()) {
                        return false;
                    }

                    try {

                        if (layoutTemplate.isTextOnly()) {
                            workingItem.getCaption(getSelectSlotName()).setIsLocalEdited(true);
                            setDirty(true);
                            commitEdits();
                            saveCaptions(getSelectSlotName());
                        } else {
                            workingItem.getDefaultCaption().setIsLocalEdited(true);
                            setDirty(true);
                            commitEdits();
                            getActivity().onBackPressed();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return false;
            }
        });

        updateCaptionSelection(caption);
    }

    private void snapshotCaptions() {
        // Runs only for text-only templates with a working item. Edited slots store their content,
        // and unedited slots store null so a restore clears them.
        LayoutTemplate template = PreferenceManager.getInstance().getMugTemplate(templateId);
        if (template != null && template.isTextOnly() && workingItem != null) {
            savedCaptions.clear();
            for (MugCaption caption : workingItem.getTexts()) {
                if (caption.isLocalEdited()) {
                    savedCaptions.put(caption.getSlotName(), caption.getContent());
                } else {
                    savedCaptions.put(caption.getSlotName(), null);
                }
            }
        }
    }

    private void saveCaptions(String... slotNames) {
        // Updates only slots that already have a key in the snapshot, so unknown names are
        // ignored.
        LayoutTemplate template = PreferenceManager.getInstance().getMugTemplate(templateId);
        if (template != null && template.isTextOnly()) {
            for (String slot : slotNames) {
                if (savedCaptions != null && savedCaptions.containsKey(slot)) {
                    savedCaptions.put(slot, workingItem.getCaption(slot).getContent());
                }
            }
        }
    }

    // restore the item's captions from the recorded contents
    private void restoreCaptions(MugItem fromItem) {
        // Writes the snapshot back into the given item. A null entry marks the slot unedited and
        // empties it, and slots missing from the snapshot are left as they are.
        LayoutTemplate template = PreferenceManager.getInstance().getMugTemplate(templateId);
        if (template != null && template.isTextOnly() && fromItem != null) {
            for (MugCaption caption : fromItem.getTexts()) {
                if (savedCaptions.containsKey(caption.getSlotName())) {
                    try {
                        String text = savedCaptions.get(caption.getSlotName());
                        if (text == null) {
                            caption.setIsLocalEdited(false);
                            caption.setContent("");
                        } else {
                            caption.setContent(savedCaptions.get(caption.getSlotName()));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void applyGravity(EditText et, MugCaption caption) {
        // setup the position
        int gravity = Gravity.CENTER;
        // Same mapping as applyCaptionStyle, applied to the box's own gravity. For example, RIGHT
        // becomes RIGHT with CENTER_VERTICAL.
        switch (caption.getAlgin()) {
            case LEFT:
                gravity = Gravity.LEFT;
                break;

            case CENTER:
                gravity = Gravity.CENTER_HORIZONTAL;
                break;

            case RIGHT:
                gravity = Gravity.RIGHT;
                break;

            default:
                break;
        }

        gravity |= Gravity.CENTER_VERTICAL;
        et.setGravity(gravity);
    }

    private void updateCaptionSelection(MugCaption caption) {
        // If the caption is unedited and either its content or the box text equals the slot's
        // default string, all text is selected so typing replaces it. Otherwise the cursor goes to
        // the end of the text.
        LayoutTemplate template = PreferenceManager.getInstance().getMugTemplate(templateId);
        if (template == null) {
            return;
        }

        MugCaptionSlot captionSlot;
        if (template.isTextOnly()) {
            captionSlot = workingItem.getLayoutTemplate().getCaptionSlot(getSelectSlotName());
        } else {
            captionSlot = workingItem.getLayoutTemplate().getDefaultCaptionSlot();
        }

        if (captionSlot == null) {
            return;
        }

        String title = captionSlot.imageUrl;

        if (!caption.isLocalEdited()
                && (caption.getContent() != null && caption.getContent().equals(title) || (captionEditText.getText() != null && title.equals("" + captionEditText.getText())))) {
            captionEditText.selectAll();
        } else {
            // move the cursor to the end of the text
            captionEditText.setSelection(captionEditText.getText().length());
        }
    }

    public MugCaption.Font getCaptionFont() {
        // Reads the font of the caption the editor is bound to. Without a layout template it
        // returns Slabo.
        LayoutTemplate layoutTemplate = PreferenceManager.getInstance().getMugTemplate(templateId);
        if (layoutTemplate != null) {
            if (layoutTemplate.isTextOnly()) {
                return workingItem.getCaption(getSelectSlotName()).getFont();
            } else {
                return workingItem.getDefaultCaption().getFont();
            }
        } else {
            return MugCaption.Font.Slabo;
        }
    }

    public void setCaptionFont(MugCaption.Font font) {
        // Writes the font to the same caption that getCaptionFont reads. Any exception is logged
        // and ignored.
        try {
            LayoutTemplate layoutTemplate = PreferenceManager.getInstance().getMugTemplate(templateId);
            if (layoutTemplate != null) {
                if (layoutTemplate.isTextOnly()) {
                    workingItem.getCaption(getSelectSlotName()).setFont(font);
                } else {
                    workingItem.getDefaultCaption().setFont(font);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDirty(boolean dirt) {
        dirty = dirt;
    }

    private MugTextFitter.FitResult applyFit(MugCaptionSlot slot, MugCaption caption, String text) {
        // Returns null when the slot, caption or text is missing. Otherwise it returns the
        // fitter's result with the font size scaled to the view.
        MugTextFitter.FitResult fit = null;
        if (slot == null || caption == null || text == null) {
            Logger.error(logTag, "refreshCaptionFontSize--->slot==null || caption==null || editText==null!");
            return fit;
        }

        if (textRenderer == null) {
            textRenderer = new MugTextFitter();
        }

        // Mug base size's height and width
        final int basewidth = SecurePrefs.instance().getInt("mug_base_width", 0);
        // When a base width is stored, the fit runs at base size and the font is scaled down to
        // the view. Height uses the base height if stored, else viewHeight, and the scale comes
        // from width only. For example, base width 1000 and viewWidth 500 give a scale of 0.5, so
        // a fitted size of 40 becomes 20.
        final int baseheight = SecurePrefs.instance().getInt("mug_base_height", 0);

        float scale = 1.0f;
        int width, height;

        if (basewidth == 0) {
            width = viewWidth;
        } else {
            width = basewidth;
            scale = viewWidth / (float) basewidth;
        }
        height = (baseheight != 0) ? baseheight : viewHeight;

        textRenderer.slotKey = slot.slotName;
        textRenderer.text = text;
        // Slot width and height are fractions of the fit area. A slot width of 0.8 on a 1000px
        // base gives a 800px wide box.
        textRenderer.bounds = new RectF(0, 0, width * slot.width, height * slot.height);
        textRenderer.style = slot;
        textRenderer.caption = caption;
        textRenderer.fitEnabled = false;

        fit = textRenderer.run();
        if (Float.compare(scale, 1.0f) != 0) {
            fit.fontSize *= scale;
        }

        return fit;
    }

    private void commitEdits() {
        // Does nothing without a template or while dirty is false.
        LayoutTemplate template = PreferenceManager.getInstance().getMugTemplate(templateId);
        if (template == null) {
            return;
        }

        if (dirty) {
            try {

                CaptionTag tag = (CaptionTag) captionEditText.getTag();
                // The trimmed fitted text from the tag, never the overflow, is written to the
                // current caption. The whole working item is then copied into the cached item.
                if (template.isTextOnly()) {
                    workingItem.getCaption(getSelectSlotName()).setContent(tag.text.trim());
                } else {
                    workingItem.getDefaultCaption().setContent(tag.text.trim());
                }

                // copy the edits to the original item
                originalItem.copyValue(workingItem);

                // update the front and back view
                frontView.refreshCaption();
                // Both previews are refreshed, so both must have been built by the posted
                // runnables before a commit.
                backView.refreshCaption();
                setDirty(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isInvalidCaption() {
        // Overflow made only of spaces or no-break spaces is dropped without a dialog. For
        // example, with fitted "Hi" and overflow "  ", the box is reset to "Hi", which runs the
        // watcher again. Any other overflow shows the dialog and returns true.
        CaptionTag tag = (CaptionTag) captionEditText.getTag();
        // No-break spaces are turned into spaces so that trim can remove them too.
        boolean allZeroNBSPSpaces = !TextUtils.isEmpty(tag.rawText) && TextUtils.isEmpty(tag.rawText.replace("\u00a0", " ").trim());
        if (!tag.valid) {
            if (allZeroNBSPSpaces) {
                captionEditText.setText(tag.text);
                return false;
            }

            showTooLongDialog();
            return true;
        }

        return false;
    }

    private void showTooLongDialog() {
        // Shows the too-long dialog. OK only dismisses it, and the caption stays as it is.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(AppResources.DialogTextId.TITLE_CAPTION_TOO_LONG).setMessage(AppResources.DialogTextId.TXT_MSG_CAPTION_TOO_LONG)
                .setPositiveButton(AppResources.DialogTextId.TXT_OK, (dialog1, which) -> dismissDialog(dialog1, which)).create();
        // The button is tinted from the show listener because the dialog's buttons exist only once
        // it is shown.
        dialog.setOnShowListener(dialog14 -> tintPositiveButton(dialog, dialog14));
        dialog.show();
    }

    private static void dismissDialog(DialogInterface dialog1, int which) {
        dialog1.dismiss();
    }

    private void tintPositiveButton(AlertDialog dialog, DialogInterface dialog1) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(AppResources.ColorRes.colorPrimary));
    }

    /**
     * Handles leaving the editor. For text-only templates the cached item's captions are first
     * reset from the snapshot, and then dirty is set by comparing each slot with the working copy,
     * stopping at the first difference. With unsaved changes a dialog offers to save. Otherwise it
     * jumps straight to the design screen.
     */
    public void alertToSave() {

        if (workingItem.getLayoutTemplate().isTextOnly()) {

            restoreCaptions(originalItem);

            for (MugCaption caption : originalItem.getTexts()) {
                // The loop breaks at the first mismatch, so dirty is true if any slot differs. If
                // the item has no captions, dirty keeps its previous value.
                if (!TextUtils.equals(caption.getContent(), workingItem.getCaption(caption.getSlotName()).getContent())) {
                    setDirty(true);
                    break;
                } else {
                    setDirty(false);
                }
            }
        }

        if (dirty) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final AlertDialog dialog = builder.create();
            dialog.setTitle(getString(AppResources.DialogTextId.DLG_TITLE_UNSAVED_CHANGES));
            dialog.setMessage(getString(AppResources.DialogTextId.DLG_TXT_ALERTTOSAVE));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(AppResources.DialogTextId.TXT_SAVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int i) {

                    // check caption is valid
                    if (!isInvalidCaption()) {
                        // Save commits and jumps only when the caption is valid. The dialog is
                        // cancelled either way, so an overflowing caption leaves the user on this
                        // screen with the too-long dialog.
                        commitEdits();
                        ((MDUpsellTemplateActivity)getActivity()).jumpToDesign(workingItem.getLayoutTemplate().getTemplateId());
                    }
                    dlg.cancel();
                }
            });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(AppResources.DialogTextId.BTN_DONOT_SAVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int i) {

                    // Don't save skips the commit. It sets dirty from whether the cached item
                    // holds only default captions and then jumps to the design screen.
                    setDirty(originalItem.isAllDefaultCaption());
                    dlg.cancel();
                    ((MDUpsellTemplateActivity)getActivity()).jumpToDesign(workingItem.getLayoutTemplate().getTemplateId());
                }
            });
            dialog.setOnShowListener(dialog12 -> tintDialogButtons(dialog, dialog12));
            dialog.show();
        } else {
            ((MDUpsellTemplateActivity)getActivity()).jumpToDesign(workingItem.getLayoutTemplate().getTemplateId());
        }
    }

    /**
     * Both buttons get the primary colour once the dialog is shown.
     */
    private void tintDialogButtons(AlertDialog dialog, DialogInterface dialog1) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(AppResources.ColorRes.colorPrimary));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(AppResources.ColorRes.colorPrimary));
    }
}
