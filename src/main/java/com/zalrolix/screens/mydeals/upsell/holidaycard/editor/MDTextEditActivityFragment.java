/*
 * Edits the caption of one holiday card, found by its template id: the user types text, picks a
 * font size from a spinner and one of two color buttons. Each edit, Done press, color tap or size
 * change calls saveCaption, which renders the caption to an image (from a local cache or a remote
 * text-image request) and writes text, size, color and image path into the shared cart singleton.
 * setTemplateId must run after onCreateView, because it fills the spinner, schedules the card
 * preview and loads the cart item into the views. A connectivity receiver, registered in onResume
 * and removed in onPause, enables or disables the controls. The shouldFinish flag, set by Done,
 * back and the unsaved-changes dialog, lets finishIfNeeded close the activity once a save path
 * completes.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.editor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.fplib.tools.NetConnectionChangedReceiver;
import com.zalrolix.resources.AppResources;
import com.zalrolix.retrofit.FreePrintsHolidayApi;
import com.zalrolix.screens.mydeals.upsell.holidaycard.HolidayCardFragment;
import com.zalrolix.screens.mydeals.upsell.holidaycard.cardview.CardView;
import com.zalrolix.screens.mydeals.upsell.holidaycard.cardview.CardViewFactory;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplate;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.view.CircleButton;
import com.zalrolix.screens.upload.network.UploadHttpHelper;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class MDTextEditActivityFragment extends HolidayCardFragment implements Observer {
    /**
     * Text colors compared with the template caption color in loadCardItem; a match becomes the
     * first color button's color.
     */
    public static final int []presetColors = {
            CommonUtils.colorWithHexString("#BC9C42"), CommonUtils.colorWithHexString("#7B4E39"), CommonUtils.colorWithHexString("#FEFEFE"), CommonUtils.colorWithHexString("#FCFAF6")
    };
    /**
     * Second list checked in loadCardItem when neither fp_colors nor presetColors gives a match; a
     * match becomes the second color button's color.
     */
    public static final int []presetBackgroundColors = {
            CommonUtils.colorWithHexString("#E2E2E2"), CommonUtils.colorWithHexString("#EBD5A3"), CommonUtils.colorWithHexString("#4E4F51")
    };
    private String cardTemplateId;
    protected FrameLayout cardContainer;
    private Spinner fontSizeSpinner;
    private EditText captionEditText;
    private Button doneButton;
    private ProgressBar progressBar;
    private CircleButton whiteColorButton;
    private CircleButton blackColorButton;
    private ScrollView cardScrollView;
    private View optionsLayout;
    private CardView cardView;

    private AlertDialog confirmDialog;

    /**
     * Parallel to the spinner entries built in setupFontSizeSpinner, so spinner index i selects
     * fontSizes[i].
     */
    private int []fontSizes;
    private int fontSize;
    private int selectedColor;
    private boolean isMultiLine = false;
    /**
     * Set to true by Done, back or the dialog, and read by finishIfNeeded after a save; onResume
     * resets it so a resumed screen does not close itself.
     */
    private boolean shouldFinish = false;
    /**
     * Cart text captured before any newline padding; saveCaption compares the filtered caption
     * against it.
     */
    private String cartText;

    /**
     * Defaults for the two color buttons; loadCardItem may replace both with template or preset
     * colors.
     */
    private int whiteColor = Color.WHITE;
    private int blackColor = Color.BLACK;

    private NetConnectionChangedReceiver networkReceiver = new NetConnectionChangedReceiver();
    /**
     * Set by every text change and cleared by the IME done action; onBackPressed only prompts
     * while it is true.
     */
    private boolean textChanged = false;
    /**
     * Caption as first shown, padding included, so an untouched multi-line caption compares equal
     * in onBackPressed.
     */
    private String initialText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle arg2) {
        View layout = inflater.inflate(AppResources.Layout2.fragment_text_edit, container, false);
        // Stored in the inherited view field, which setupKeyboardListener reads.
        view = layout;

        optionsLayout = layout.findViewById(AppResources.Id.layout_text_options);
        cardContainer = (FrameLayout)layout.findViewById(AppResources.Id.layout_container);
        fontSizeSpinner = (Spinner)layout.findViewById(AppResources.Id.spinner_font_size);
        captionEditText = (EditText)layout.findViewById(AppResources.Id.text_caption);
        doneButton = (Button)layout.findViewById(AppResources.Id.button_done);
        progressBar = (ProgressBar)layout.findViewById(AppResources.Id.loading);
        whiteColorButton = (CircleButton)layout.findViewById(AppResources.Id.image_color_white);
        blackColorButton = (CircleButton)layout.findViewById(AppResources.Id.image_color_black);
        cardScrollView = (ScrollView)layout.findViewById(AppResources.Id.scroll_card);
        // Touching anywhere outside a child control hides the keyboard and saves the caption;
        // returning true consumes the touch.
        layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) AppConfig.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromInputMethod(captionEditText.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(captionEditText.getWindowToken(), 0);
                saveCaption();
                return true;
            }
        });

        fontSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) {
                // Only a real size change triggers a save, so reselecting the current size does
                // not start another render.
                if (fontSizes[index] != fontSize) {
                    fontSize = fontSizes[index];
                    saveCaption();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flag is set before saving so that whichever save path completes closes the
                // activity; if the network is down, saveCaption returns early and the screen stays
                // open.
                shouldFinish = true;
                saveCaption();
            }
        });

        whiteColorButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The two buttons act as a pair: exactly one is selected, and the chosen color is
                // saved at once.
                selectedColor = whiteColor;
                whiteColorButton.setSelected(true);
                blackColorButton.setSelected(false);

                saveCaption();
            }
        });

        blackColorButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedColor = blackColor;
                whiteColorButton.setSelected(false);
                blackColorButton.setSelected(true);

                saveCaption();
            }
        });

        setupKeyboardListener();

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears a pending finish request left over from before the pause.
        shouldFinish = false;

        // Receiver registration mirrors onPause, which removes the observer and unregisters the
        // same receiver.
        if (networkReceiver != null) {
            networkReceiver.getObservable().addObserver(this);
            if (getActivity() != null) {
                getActivity().registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }

        MDHolidayCardTemplate template = MDHolidayCardTemplateManager.getInstance().getHolidayCardTemplate(cardTemplateId);
        MDHolidayCardCart.CardItem item = MDHolidayCardCart.getInstance().getItemByTemplateID(cardTemplateId);
        // For templates whose caption slot does not require editing, the cart item is marked as
        // text-changed as soon as the screen resumes.
        if (template.getHolidayCardTemplateCaptionSlot().mustEdit == false) {
            item.setIsTextChanged(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(networkReceiver != null) {
            networkReceiver.getObservable().deleteObserver(this);
            if (getActivity() != null) {
                getActivity().unregisterReceiver(networkReceiver);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Renders the current caption and stores it in the cart, with three outcomes: empty text
     * updates only the text, a cache hit applies the stored image at once, and a cache miss
     * requests an image remotely and applies it in the callback. Offline, it toasts and returns
     * without finishing.
     */
    private void saveCaption() {
        if (CommonUtils.isNetworkAvailable(getActivity()) == false) {
            SafeToast.makeText(getActivity(), AppResources.DialogTextId.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_LONG).show();

            return;
        }

        final String caption = captionEditText.getText().toString();
        final int size = fontSize;
        final int color = selectedColor;
        MDHolidayCardCart.CardItem item = MDHolidayCardCart.getInstance().getItemByTemplateID(cardTemplateId);
        if (item != null) {
            // The old text image is cleared before any new one is set, so the cart never pairs new
            // text with an old image.
            MDHolidayCardCart.getInstance().clearTextImage(cardTemplateId);
            final String compareCaption = MDHolidayCardCart.filterText(caption);
            final String compareCartText = MDHolidayCardCart.filterText(cartText);
            // False when the filtered caption is null; setDefaultTextForServer is only reached
            // when this is false, so it is always passed false.
            boolean sameTextWithCart = (compareCaption != null && compareCaption.equals(compareCartText));
            // An empty caption needs no image: the preview is refreshed, the text is stored and
            // the activity may finish at once.
            if (TextUtils.isEmpty(compareCaption)) {
                if (cardView != null && cardView.getCaptionView() != null) {
                    cardView.refreshCaption();
                    getActivity().setResult(2);
                }

                MDHolidayCardCart.getInstance().updateText(cardTemplateId, caption, size, color);
                if (sameTextWithCart == false) {
                    item.setDefaultTextForServer(sameTextWithCart);
                }

                finishIfNeeded();
            } else {
                // Fallback render size of 337 by 50 dp, used when the card preview or its caption
                // view does not exist yet; otherwise the caption view's current pixel size is
                // used.
                int width = CommonUtils.dipToPixels(AppConfig.getApplication(), 337);
                int height = CommonUtils.dipToPixels(AppConfig.getApplication(), 50);
                if (cardView != null && cardView.getCaptionView() != null) {
                    width = cardView.getCaptionView().getWidth();
                    height = cardView.getCaptionView().getHeight();
                }

                final MDHolidayCardTemplate template = MDHolidayCardTemplateManager.getInstance().getHolidayCardTemplate(cardTemplateId);
                // The cache key covers caption, font name, size, color, kerning, leading and
                // alignment, so changing any of them misses the cache and triggers a new render.
                String textImagePath = MDCardCacheManager.getCachedTextImage(caption, template.getHolidayCardTemplateCaptionSlot().fontName, size, color, template.getHolidayCardTemplateCaptionSlot().kerning, template.getHolidayCardTemplateCaptionSlot().leading, template.getHolidayCardTemplateCaptionSlot().align);
                if (TextUtils.isEmpty(textImagePath) == false) {
                    // Cart and preview are only updated while the preview exists; finishIfNeeded
                    // still runs either way.
                    if (cardView != null && cardView.getCaptionView() != null) {
                        MDHolidayCardCart.getInstance().updateTextImage(cardTemplateId, textImagePath);
                        cardView.refreshCaption();
                        MDHolidayCardCart.getInstance().updateText(cardTemplateId, caption, size, color);
                        if (sameTextWithCart == false) {
                            item.setDefaultTextForServer(sameTextWithCart);
                        }
                        getActivity().setResult(2);
                    }

                    finishIfNeeded();
                } else {
                    // Done is disabled while the request runs so it cannot start a second render;
                    // both callbacks enable it again.
                    showProgressDialog();
                    setDoneEnabled(false);
                    // Effectively final copy so the anonymous callback can capture it.
                    final boolean finalSameTextWithCart = sameTextWithCart;
                    getTextImage(caption, size, color, width, height, template, new FreePrintsHolidayApi.HolidayApiCallback() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            try {
                                String png = json.getString("png");
                                if (TextUtils.isEmpty(png) == false) {
                                    if (cardView != null && cardView.getCaptionView() != null) {
                                        MDHolidayCardCart.getInstance().updateTextImage(cardTemplateId, png);
                                        cardView.refreshCaption();
                                        MDHolidayCardCart.getInstance().updateText(cardTemplateId, caption, size, color);

                                        if (finalSameTextWithCart == false) {
                                            item.setDefaultTextForServer(finalSameTextWithCart);
                                        }
                                        getActivity().setResult(2);
                                    }

                                    // The image is cached even when the preview is missing, so the
                                    // next save with the same settings skips the request.
                                    MDCardCacheManager.addCachedTextImage(caption, template.getHolidayCardTemplateCaptionSlot().fontName, size, color, template.getHolidayCardTemplateCaptionSlot().kerning, template.getHolidayCardTemplateCaptionSlot().leading, template.getHolidayCardTemplateCaptionSlot().align, png);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } finally {
                                // Runs after success and after a JSON error alike, so the spinner
                                // is hidden, Done is enabled again and a requested finish still
                                // happens.
                                hideProgressDialog();
                                setDoneEnabled(true);
                                finishIfNeeded();
                            }
                        }

                        @Override
                        public void onFailed(JSONObject json) {
                            try {
                                // A failure shows the server message if it is non-empty and never
                                // finishes, so the user stays on the screen after a Save or Done
                                // request fails.
                                String message = json.optString(UploadHttpHelper.MESSAGE_KEY);
                                if (message != null) {
                                    if (TextUtils.isEmpty(message) == false) {
                                        SafeToast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    SafeToast.makeText(getActivity(), AppResources.DialogTextId.DLG_TEXT_PAYPAL_NETWORK_ERROR, Toast.LENGTH_LONG).show();
                                }

                                hideProgressDialog();
                                setDoneEnabled(true);
                            } catch (Throwable t) {
                            }
                        }
                    });
                }
            }
        }
    }

    public void showProgressDialog() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressDialog() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Entry point after the view exists; the spinner must be filled before loadCardItem, which
     * looks up the saved size in fontSizes.
     */
    public void setTemplateId(String templateId) {
        cardTemplateId = templateId;

        setupFontSizeSpinner();
        setupCardView();
        loadCardItem();
    }

    /**
     * Builds the spinner from the size resource and makes sure the template's caption size is
     * among the entries. Example: resource sizes 10, 12, 16 and template size 14 give 10, 12, 14,
     * 16; template size 20 gives 10, 12, 16, 20.
     */
    private void setupFontSizeSpinner() {
        MDHolidayCardTemplate template = MDHolidayCardTemplateManager.getInstance().getHolidayCardTemplate(cardTemplateId);

        int availableSize = AppResources.ResourceStrings.TXT_AVAILABEL_SIZE;
        String[] allSizes = getResources().getStringArray(availableSize);
        fontSizes = new int[allSizes.length];
        int templateNeedSize = template.getHolidayCardTemplateCaptionSlot().size;

        boolean verified = false;
        for (int i = 0; i < fontSizes.length; i++) {
            fontSizes[i] = Integer.parseInt(allSizes[i]);
            if (fontSizes[i] == templateNeedSize) {
                verified = true;
            }
        }

        // The new size goes before the first larger resource value, so the list stays ascending
        // only if the resource list is ascending.
        if (!verified) {
            // we have to add the size into the spinner
            fontSizes = new int[allSizes.length + 1];
            String[] extendedSizes = new String[allSizes.length + 1];
            boolean added = false;
            // After an insertion, j has been advanced an extra step, so later resource entries
            // shift one slot right. In the 14 example, i=2 writes slots 2 and 3 and the loop ends.
            for (int i = 0, j = 0; i < allSizes.length && j < fontSizes.length; i++, j++) {
                if (!added && templateNeedSize < Integer.parseInt(allSizes[i])) {
                    if (added == false) {
                        added = true;

                        fontSizes[j] = templateNeedSize;
                        fontSizes[j + 1] = Integer.parseInt(allSizes[i]);
                        extendedSizes[j] = String.valueOf(templateNeedSize);
                        extendedSizes[j+1] = allSizes[i];
                        j++;
                    }
                } else {
                    fontSizes[j] = Integer.parseInt(allSizes[i]);
                    extendedSizes[j] = allSizes[i];
                }
            }

            // No resource value was larger, so the new size fills the last slot.
            if (added == false) {
                fontSizes[fontSizes.length - 1] = templateNeedSize;
                extendedSizes[extendedSizes.length - 1] = String.valueOf(templateNeedSize);
            }

            // Spinner labels and fontSizes now have the same length and order.
            allSizes = extendedSizes;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), AppResources.Layout2.spinner_item_size, allSizes);
        fontSizeSpinner.setAdapter(adapter);
    }

    /**
     * Copies the cart item's text, size and color into the controls. It then renders the caption
     * if the cart has no image yet, and only afterwards attaches the input filter and listeners,
     * so the loading setText calls are neither filtered nor counted as user edits.
     */
    private void loadCardItem() {
        MDHolidayCardCart.CardItem item = MDHolidayCardCart.getInstance().getItemByTemplateID(cardTemplateId);
        if (item != null) {
            cartText = item.getText();
            if (item.getText() != null) {
                captionEditText.setText(item.getText());
                // Posted so the cursor is moved to the start after the new text has been applied.
                captionEditText.post(new Runnable() {
                    @Override
                    public void run() {
                        captionEditText.setSelection(0);
                    }
                });
            }
            MDHolidayCardTemplate template = MDHolidayCardTemplateManager.getInstance().getHolidayCardTemplate(cardTemplateId);
            isMultiLine = template.getHolidayCardTemplateCaptionSlot().isMultiLine;
            if (isMultiLine) {
                String currentText = captionEditText.getText().toString();
                // Multi-line captions are padded to at least five newlines so the editor shows
                // every line of the slot.
                captionEditText.setText(padWithNewlines(currentText));
                captionEditText.post(new Runnable() {
                    @Override
                    public void run() {
                        captionEditText.setSelection(0);
                    }
                });
            } else {
                captionEditText.setSingleLine();
            }

            // Selects the spinner entry equal to the saved font size; with no match, fontSize
            // keeps its earlier value.
            for (int i = 0; i < fontSizes.length; i++) {
                if (item.getFontSize() == fontSizes[i]) {
                    fontSizeSpinner.setSelection(i);
                    fontSize = fontSizes[i];
                    break;
                }
            }

            boolean foundColor = false;
            // A template may list colors in the fp_colors option as comma-separated hex without a
            // leading hash. The first entry becomes the second button and the template's own
            // caption color the first; a parse error leaves foundColor false, so the presets are
            // tried.
            if (template.getHolidayCardTemplateCaptionSlot().optionsObject != null && template.getHolidayCardTemplateCaptionSlot().optionsObject.has("fp_colors")) {
                String colors = template.getHolidayCardTemplateCaptionSlot().optionsObject.optString("fp_colors");
                if (TextUtils.isEmpty(colors) == false) {
                    String []cs = colors.split(",");
                    if (cs.length > 0) {
                        try {
                            int color = Color.parseColor("#" + cs[0]);
                            whiteColor = template.getHolidayCardTemplateCaptionSlot().color;
                            whiteColorButton.setColor(whiteColor);
                            blackColor = color;
                            blackColorButton.setColor(blackColor);

                            foundColor = true;
                        } catch (Exception e) {
                        }
                    }
                }
            }

            if (!foundColor) {
                for (int i = 0; i < presetColors.length; i++) {
                    if (template.getHolidayCardTemplateCaptionSlot().color == presetColors[i]) {
                        whiteColorButton.setColor(presetColors[i]);
                        whiteColor = presetColors[i];
                        foundColor = true;

                        break;
                    }
                }
            }

            if (!foundColor) {
                for (int i = 0; i < presetBackgroundColors.length; i++) {
                    if (template.getHolidayCardTemplateCaptionSlot().color == presetBackgroundColors[i]) {
                        blackColorButton.setColor(presetBackgroundColors[i]);
                        blackColor = presetBackgroundColors[i];

                        break;
                    }
                }
            }

            // The first button is selected only when the saved font color equals its color; any
            // other saved color selects the second button.
            if (item.getFontColor() == whiteColor) {
                selectedColor = whiteColor;
                whiteColorButton.setSelected(true);
                blackColorButton.setSelected(false);
            } else {
                selectedColor = blackColor;
                whiteColorButton.setSelected(false);
                blackColorButton.setSelected(true);
            }
        }

        // A cart item without a text image is rendered at once, so the preview shows the caption
        // on first load.
        if (item != null && item.getTextImage() == null) {
            saveCaption();
        }
        initialText = captionEditText.getText().toString();
        // Applied after the initial text is set so it filters only user input.
        captionEditText.setFilters(new InputFilter[]{new CaptionInputFilter()});
        captionEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Confirming from the keyboard counts as saving, so textChanged is cleared before
                // the save and back will not prompt for these edits.
                if (actionId == EditorInfo.IME_ACTION_DONE
                    || (keyEvent != null && keyEvent.getAction() == KeyEvent.KEYCODE_ENTER)) {

                    textChanged = false;
                    saveCaption();
                }
                return false;
            }
        });

        captionEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textChanged = true;

                if (isMultiLine) {
                    // The watcher removes itself before setText and adds itself back afterwards;
                    // otherwise its own setText would call it again without end.
                    captionEditText.removeTextChangedListener(this);

                    String current = captionEditText.getText().toString();
                    // remove emoji first.
                    final String filterCaption =  CommonUtils.removeEmoji(current);
                    int len1 = current.length();

                    int len2 = filterCaption.length();
                    // offset is how many characters removeEmoji dropped. It is subtracted from the
                    // end of the inserted range to place the cursor. Example: start 3, count 2 and
                    // two characters removed give cursor 3; the result is clamped to the new text
                    // length.
                    int offset = len1 - len2;
                    // filter end

                    String value = padWithNewlines(filterCaption);
                    // Text is only replaced when filtering or padding changed it, so ordinary
                    // typing keeps the cursor where it is.
                    if (!value.equals(current)) {
                        captionEditText.setText(value);
                        try {
                            int delta = start + count - offset;
                            captionEditText.setSelection(delta >= value.length() ? value.length() : delta);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    captionEditText.addTextChangedListener(this);
                } else {
                    // Single-line path: same emoji removal and cursor placement, but no padding.
                    captionEditText.removeTextChangedListener(this);

                    String current = captionEditText.getText().toString();
                    // remove emoji first.
                    final String filterCaption =  CommonUtils.removeEmoji(current);
                    int len1 = current.length();

                    int len2 = filterCaption.length();
                    int offset = len1 - len2;
                    // filter end

                    if (!filterCaption.equals(current)) {
                        captionEditText.setText(filterCaption);
                        try {
                            int delta = start + count - offset;
                            captionEditText.setSelection(delta >= filterCaption.length() ? filterCaption.length() : delta);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    captionEditText.addTextChangedListener(this);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Builds the card preview on the first layout pass, when cardContainer has a measured size,
     * and removes the listener at once so the preview is added only once. Jelly Bean and later use
     * the newer removal method.
     */
    private void setupCardView() {
        final ViewGroup container = (ViewGroup) cardContainer.findViewById(AppResources.Id.container_cardview);

        cardContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    cardContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    cardContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                if (null != cardTemplateId && cardTemplateId.length() > 0) {
                    MDHolidayCardTemplate template = MDHolidayCardTemplateManager.getInstance().getHolidayCardTemplate(cardTemplateId);

                    cardView = CardViewFactory.getInstance().getView(getActivity(), template, cardContainer.getMeasuredWidth(), cardContainer.getMeasuredHeight(), true, false, new CardView.ImageLoadListener() {

                        @Override
                        public void onImageLoadingStarted(CardView view) {
                            // While the card image loads, the container is hidden and the shared
                            // progress bar is shown; failure and completion both reverse this.
                            progressBar.setVisibility(View.VISIBLE);
                            container.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onImageLoadingFailed(CardView view) {
                            progressBar.setVisibility(View.GONE);
                            container.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onImageLoadingComplete(CardView view) {
                            progressBar.setVisibility(View.GONE);
                            container.setVisibility(View.VISIBLE);
                        }
                    });

                    // Index 0 places the preview below any other children of the container.
                    container.addView(cardView, 0);
                }
            }
        });
    }

    /**
     * Treats the window as having a visible keyboard when the root view is more than 100 dp taller
     * than the visible frame. It then hides the options row and scrolls the card to its bottom,
     * posting the scroll so it runs after layout.
     */
    private void setupKeyboardListener() {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                view.getWindowVisibleDisplayFrame(r);

                int screenHeight = view.getRootView().getHeight();
                int heightDiff = screenHeight - (r.bottom - r.top);


                if (heightDiff > CommonUtils.dipToPixels(AppConfig.getApplication(), 100)) {
                    cardScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            cardScrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });

                    optionsLayout.setVisibility(View.GONE);
                } else {
                    optionsLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void setDoneEnabled(boolean enable) {
        doneButton.setEnabled(enable);
    }

    /**
     * Used by the connectivity callback to lock or unlock every editing control except Done.
     */
    private void setControlsEnabled(boolean enable) {
        fontSizeSpinner.setEnabled(enable);
        captionEditText.setEnabled(enable);
        whiteColorButton.setEnabled(enable);
        blackColorButton.setEnabled(enable);
    }

    /**
     * Appends newlines until the text holds at least five. Example: "Hi\nthere" has one, so four
     * are appended; text with five or more is returned unchanged.
     */
    private String padWithNewlines(String text) {
        // pad with new line when cr < max cr number
        int max = 5;
        int i = -1, cr = 0;
        while ((i = text.indexOf("\n", i + 1)) != -1) {
            cr++;
        }

        for (int j = max - cr; j > 0; j--) {
            text = text + "\n";
        }

        return text;
    }

    /**
     * Called by the connectivity receiver's observable while this fragment is resumed. Losing the
     * network disables the controls and toasts, regaining it enables them, and any exception is
     * ignored.
     */
    @Override
    public void update(Observable observable, Object data) {
        try {
            if (CommonUtils.isNetworkAvailable(getActivity()) == false) {
                setControlsEnabled(false);
                SafeToast.makeText(getActivity(), AppResources.DialogTextId.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_LONG).show();
            } else {
                setControlsEnabled(true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Asks about unsaved changes only when the first text was non-empty, the current text differs
     * from it, and the user typed since the last keyboard confirm. Otherwise the screen closes at
     * once.
     */
    public void onBackPressed() {
        updateTextChangedState();
        if (TextUtils.isEmpty(initialText) == false && initialText.equals(captionEditText.getText().toString()) == false && textChanged) {
            // The dialog is built once and reused, and is not shown again while already showing.
            if (confirmDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(AppResources.DialogTextId.DLG_TXT_HC_NOT_SAVE)
                        .setTitle(AppResources.DialogTextId.DLG_TITLE_UNSAVED_CHANGES)
                        .setNegativeButton(AppResources.DialogTextId.strDonotSave, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                confirmDialog.dismiss();
                                // Don't Save closes without touching the cart; Save closes only
                                // after saveCaption reaches finishIfNeeded, which does not happen
                                // offline or after a failed request.
                                shouldFinish = true;
                                finishIfNeeded();
                            }
                        }).setPositiveButton(AppResources.DialogTextId.TXT_SAVE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        shouldFinish = true;
                        saveCaption();
                    }
                });
                confirmDialog = builder.create();
            }
            if (!confirmDialog.isShowing()) {
                confirmDialog.show();
            }
        } else {
            shouldFinish = true;
            finishIfNeeded();
        }
    }

    /**
     * For templates that don't require editing, the cart item's changed flag is recomputed by
     * comparing the cart text with the editor text.
     */
    private void updateTextChangedState() {
        MDHolidayCardTemplate template = MDHolidayCardTemplateManager.getInstance().getHolidayCardTemplate(cardTemplateId);
        MDHolidayCardCart.CardItem item = MDHolidayCardCart.getInstance().getItemByTemplateID(cardTemplateId);
        if (template.getHolidayCardTemplateCaptionSlot().mustEdit == false) {
            item.setIsTextChanged(!TextUtils.equals(item.getText(), captionEditText.getText().toString()));
        }
    }

    private void finishIfNeeded() {
        if (shouldFinish) {
            try {
                // Any error from finishing, such as when the fragment is no longer attached, is
                // ignored.
                getActivity().finish();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Removes every character whose directionality is right-to-left, Arabic right-to-left, or
     * right-to-left embedding or override; empty input, or input with nothing left, gives an empty
     * string.
     */
    private String stripBidiControls(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.getDirectionality(c) != Character.DIRECTIONALITY_RIGHT_TO_LEFT && Character.getDirectionality(c) != Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC && Character.getDirectionality(c) != Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING && Character.getDirectionality(c) != Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE) {
                sb.append(c);
            }
        }

        if (sb.length() > 0) {
            return sb.toString();
        }

        return "";
    }

    /**
     * Emoji are removed first; removeIllegalCharactor runs only on a non-empty result.
     */
    private String sanitizeText(String s) {
        String result = CommonUtils.removeEmoji(s);

        if (TextUtils.isEmpty(result) == false) {
            result = CommonUtils.removeIllegalCharactor(result);
        }

        return result;
    }

    /**
     * The arguments are the InputFilter source text, its start and end, the destination, and the
     * destination start and end. Only the source range i to j is checked.
     */
    private class CaptionInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence charSequence, int i, int j, Spanned spanned, int k, int l) {
            String original, sanitized;
            original = charSequence.subSequence(i, j).toString();
            sanitized = sanitizeText(original);
            // An inserted chunk that sanitizeText would change is rejected whole by returning an
            // empty string.
            if (!original.equals(sanitized)) {
                return "";
            }

            original = sanitized;
            sanitized = stripBidiControls(sanitized);
            if (!original.equals(sanitized)) {
                // Right-to-left characters are removed but the rest of the chunk is kept; null
                // tells the EditText to accept the input as typed.
                return sanitized;
            }

            return null;
        }
    }
}
