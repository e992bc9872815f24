/*
 * Builds the caption editing screen for a photo book page and commits its results. addEditText and
 * addSpineEditText create one EditText per caption slot or for the spine. Each edit first passes
 * an InputFilter that strips unsupported characters. It then passes a TextWatcher that fits the
 * text to its slot, stores a CaptionTextState tag on the field and recolours the overflow with
 * spans. The caller shares the lineSpans arrays, the slot-keyed TextLayoutParams map and the
 * backup caption map across all of these; onClickDone reads the tags to block saving, then
 * saveCaptionContents writes the text into the captions and saves the book.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeValueHelper;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.DedicationSlot;
import com.zalrolix.wrenda.mode.FontInfo;
import com.zalrolix.wrenda.mode.FontManager;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlotBase;
import com.zalrolix.wrenda.mode.PhotoSlotData;
import com.zalrolix.wrenda.mode.PhotoSlotScaled;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDCoverSpine;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.CaptionLayoutHelper;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu.WDCaptionMenuManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.TextFitter.FitResult;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.TextFitter.MultiLineFontParam;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.TextFitter.TextLayoutParams;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Holds only static helpers and small nested types; state lives in the collections and views the
 * caller passes in, so the same maps, span arrays and EditText list must be handed to every call
 * for one screen.
 */
public class EditCaptionHelper {
    /**
     * Chooses the text a slot shows while it has no user text. A rear-cover dedication slot uses
     * its own itemId. A null page or a page with no template gets the locale default caption.
     * Otherwise the template placeholder for the slot and layout is used, and when that is empty
     * covers get the cover default while other pages get the template default caption. Watchers,
     * Done checks and saving compare field text with this value to detect untouched placeholders,
     * so it must give the same answer for the same page and slot.
     */
    public static String getPlaceHolderText(WDPage page, String slotName) {
        if (page != null && page.isCoverRear() && page.getDedicationSlot() != null && TextUtils.equals(slotName, page.getDedicationSlot().slotName)) {
            return page.getDedicationSlot().itemId;
        }
        String placeHolderText = CountryLocale.getString(R.string.TXT_DEFAULT_CAPTION);
        if (page == null) {
            return placeHolderText;
        }
        LayoutTemplate template = page.getLayoutTemplate();
        if (template == null) {
            return placeHolderText;
        }
        String templatePlaceHolderText = template.getPlaceHolderText(slotName, page.getLayout());
        if (TextUtils.isEmpty(templatePlaceHolderText)) {
            // Only front and rear covers take the generic cover string; every other page type asks
            // the template again for its default caption text.
            if (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) {
                templatePlaceHolderText = CountryLocale.getString(R.string.TXT_DEFAULT_COVER_CAPTION);
            } else {
                templatePlaceHolderText = template.getDefaultCaptionText(slotName, page.getLayout());
            }
        }
        return templatePlaceHolderText;
    }

    /**
     * Returns true as soon as one caption needs multi-line editing. On a front or rear cover the
     * page's multi-line flag for that caption's slot decides; on any other page type it is whether
     * the page is a text-only inner page. An empty list returns false. Because the loop returns on
     * the first true result, no flag that was set earlier is carried into a later false answer.
     */
    public static boolean isMultiLine(WDPage page, List<WDCaption> captions) {
        boolean isLine;
        boolean isMultiLine = false;
        boolean isLineCover = false;
        boolean isLineInner = false;
        for (int i = 0; i < captions.size(); i++) {
            if (page != null && page.getPageType() == WDPage.PageType.CoverFront) {
                isMultiLine = page.isCaptionMultiLine(captions.get(i).getSlotName());
            } else if (page != null && page.getPageType() == WDPage.PageType.CoverRear) {
                isLineCover = page.isCaptionMultiLine(captions.get(i).getSlotName());
            } else {
                isLineInner = page.isTextOnlyInnerPage();
            }
            if (isMultiLine || isLineCover || isLineInner) {
                isLine = true;
            } else {
                isLine = false;
            }
            if (isLine) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the font on the page's caption at index i of getAllCaptions(). An out-of-range index or
     * any other exception is only printed, so the caller gets no signal that nothing changed.
     */
    public static void setCaptionFont(WDPage page, int i, FontInfo info) {
        List<WDCaption> captions = page.getAllCaptions();
        try {
            captions.get(i).setFont(info);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cleans caption text and, when needed, switches the caption to a system font. Emoji and
     * illegal characters are stripped through CommonUtils, and line breaks are removed unless the
     * template is social or isMultiLine reports a multi-line caption. It runs both when rows are
     * built in addEditText and on every inserted chunk through CaptionTextFilter; that filter
     * rejects the chunk whenever the returned text differs from its input.
     */
    public static String emojExcludeFilter(WDPage page, List<WDCaption> captions, int captionPos, String source, EditText captionEditText, WDCaption caption, CaptionEditCallback callback, HashMap<String, TextLayoutParams> fontMap, int pageWidth, int pageHeight) {
        String captionName = CommonUtils.removeIllegalCharactorEmojiFromSamsung(source);
        // The template is read without a null check here, so any non-null page passed in must
        // carry a layout template.
        if (page != null && !page.getLayoutTemplate().isSocialTemplate() && !isMultiLine(page, captions)) {
            captionName = captionName.replace("\n", "");
        }
        // When hasAsianChar flags the cleaned text and the caption's current font is not a system
        // font, the first system font is applied to the EditText, to the page caption at
        // captionPos and to the passed caption. Example: typing a flagged character into a caption
        // set in a non-system font switches the whole caption's font on that keystroke.
        if (!TextUtils.isEmpty(captionName) && hasAsianChar(captionName) && !getCaptionFont(page, captionPos).isIs_system_font()) {
            FontInfo font = FontManager.getInstance().getFirstSystemFont();
            if (captionEditText != null) {
                captionEditText.setTypeface(font.getTypeface());
            }
            setCaptionFont(page, captionPos, font);
            try {
                caption.setFont(font);
                // Only inner pages remember the forced font as last_font, and only their
                // multi-line captions get their layout params rebuilt for the new font; cover
                // fonts are not stored as defaults.
                if (page.getPageType() == WDPage.PageType.Page) {
                    SecurePreferenceManager.instance().putString("last_font", font.getFont_export_name());
                    if (page.isCaptionMultiLine(caption.getSlotName())) {
                        refreshMultiLineValues(page, caption, fontMap, pageWidth, pageHeight);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A forced font change counts as an unsaved change even though the text itself may be
            // unchanged.
            if (callback != null) {
                callback.onDirty();
            }
        }
        return captionName;
    }

    /**
     * Returns the font of the page caption at captionPos. Any exception, such as an out-of-range
     * index, is printed and the font that FontManager holds under the name Slabo is returned
     * instead, so callers always get a font object from this path.
     */
    private static FontInfo getCaptionFont(WDPage page, int captionPos) {
        List<WDCaption> captions = page.getAllCaptions();
        try {
            return captions.get(captionPos).getFont();
        } catch (Exception e) {
            e.printStackTrace();
            return FontManager.getInstance().getFont("Slabo");
        }
    }

    /**
     * Reports whether the text contains characters that CommonUtils.removeIllegalCharactorEmoji
     * removes under the current CountryLocale.isPL() flag. It compares the filtered text with the
     * input and returns true only when they differ. Empty input, or a null result from the filter,
     * gives false. Callers treat true as a reason to force a system font.
     */
    public static boolean hasAsianChar(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        String legalText = CommonUtils.removeIllegalCharactorEmoji(text, CountryLocale.isPL());
        return (legalText == null || legalText.equals(text)) ? false : true;
    }

    /**
     * Recomputes a caption's stored line-break layout and refreshes its entry in paramsHashMap. It
     * acts only when the page has a slot for the caption and that slot is tagged Comments or is
     * multi-line. For multi-line slots, CaptionLayoutHelper fits the content into the page, and
     * the line spacing, maximum line count, slot width, slot height and font size are written to
     * the caption, each multiplied by 5. For both kinds, the map entry for the slot name is then
     * rebuilt from those stored caption values; CaptionTextWatcher reads that entry to validate
     * typed text.
     */
    public static void refreshMultiLineValues(WDPage currentPage, WDCaption caption, HashMap<String, TextLayoutParams> paramsHashMap, int pageWidth, int pageHeight) {
        PhotoSlotBase captionSlot = currentPage.getCaptionSlot(caption.getSlotName());
        if (captionSlot != null && (captionSlot.slotTag == PhotoSlotBase.SlotTag.Comments || currentPage.isCaptionMultiLine(captionSlot.slotName))) {
            if (currentPage.isCaptionMultiLine(captionSlot.slotName)) {
                PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
                MultiLineFontParam refreshMultiLiineFontParams = CaptionLayoutHelper.getInstance().refreshMultiLineCaptionContentAndFontSize(photoBook, currentPage, captionSlot, caption.getContent(), pageWidth, pageHeight);
                float fontSize = refreshMultiLiineFontParams.fontSize;
                int maxLineCount = refreshMultiLiineFontParams.maxLineCount;
                caption.getContent();
                try {
                    caption.setLineBreaks_CaptionLineSpace(refreshMultiLiineFontParams.lineSpace * 5.0f);
                    caption.setLineBreaks_CaptionMaxLineCount(maxLineCount);
                    // Width and height are the slot's relative size times the book's page size
                    // from CaptionLayoutHelper, times 5. For example, a slot width of 0.5 on a
                    // page 200 units wide stores 0.5 × 200 × 5 = 500.
                    caption.setLineBreaks_CaptionWidth(captionSlot.width * CaptionLayoutHelper.getInstance().getPageSize(photoBook).getWidth() * 5.0f);
                    caption.setLineBreaks_CaptionHeight(captionSlot.height * CaptionLayoutHelper.getInstance().getPageSize(photoBook).getHeight() * 5.0f);
                    caption.setLineBreaks_CaptionFontSize(fontSize * 5.0f);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (paramsHashMap.containsKey(caption.getSlotName())) {
                paramsHashMap.remove(caption.getSlotName());
            }
            // Comments slots that are not multi-line skip the fitting step above, so their params
            // are built from whatever line-break values the caption already holds.
            paramsHashMap.put(caption.getSlotName(), createTextLayoutParams(currentPage, caption));
        }
    }

    /**
     * Strips trailing ASCII spaces one at a time and returns early as soon as the string becomes
     * empty. Leading spaces, tabs and non-breaking spaces are kept. Examples: "Title  " becomes
     * "Title" and "   " becomes "". Null or empty input is returned unchanged. saveCaptionContents
     * applies it to cover text only.
     */
    public static String removeExtraSpaces(String source) {
        if (TextUtils.isEmpty(source)) {
            return source;
        }
        while (source.charAt(source.length() - 1) == ' ') {
            source = source.substring(0, source.length() - 1);
            if (TextUtils.isEmpty(source)) {
                return source;
            }
        }
        return source;
    }

    /**
     * Builds the TextLayoutParams consumed by TextFitter.validateComments. It copies the stored
     * line-break width, height, line spacing, maximum line count (into unusedCount) and font size
     * from the caption. Multi-line slots get a paint made from the caption's own font; other slots
     * get the comments paint. Both use the slot's tracking. The values come from what
     * refreshMultiLineValues has just written, so the two calls must stay in that order.
     */
    private static TextLayoutParams createTextLayoutParams(WDPage currentPage, WDCaption caption) {
        TextLayoutParams layoutParams = new TextLayoutParams();
        layoutParams.width = caption.getLineBreaks_CaptionWidth();
        layoutParams.height = caption.getLineBreaks_CaptionHeight();
        layoutParams.lineSpacing = caption.getLineBreaks_CaptionLineSpace();
        layoutParams.unusedCount = caption.getLineBreaks_CaptionMaxLineCount();
        layoutParams.textSize = caption.getLineBreaks_CaptionFontSize();
        if (currentPage.isCaptionMultiLine(caption.getSlotName())) {
            layoutParams.paint = TextFitter.initTextPaint(caption.getFont(), layoutParams.textSize, TextFitter.initCaptionTracking(currentPage, caption.getSlotName()));
        } else {
            layoutParams.paint = TextFitter.initCommentsTextPaint(layoutParams.textSize, TextFitter.initCaptionTracking(currentPage, caption.getSlotName()));
        }
        return layoutParams;
    }

    /**
     * Drops every character whose Java directionality is 1, 2, 16 or 17
     * (Character.DIRECTIONALITY_RIGHT_TO_LEFT, RIGHT_TO_LEFT_ARABIC, RIGHT_TO_LEFT_EMBEDDING and
     * RIGHT_TO_LEFT_OVERRIDE) and keeps all other characters in order. Null, empty or
     * all-right-to-left input returns "". Both input filters call it after their other checks, so
     * typed right-to-left characters are removed from the inserted chunk.
     */
    public static String RTLExcludeFilter(String source) {
        if (TextUtils.isEmpty(source)) {
            return "";
        }
        StringBuffer currentBuffer = new StringBuffer();
        for (int i = 0; i < source.length(); i++) {
            char currentChar = source.charAt(i);
            if (Character.getDirectionality(currentChar) != 1 && Character.getDirectionality(currentChar) != 2 && Character.getDirectionality(currentChar) != 16 && Character.getDirectionality(currentChar) != 17) {
                currentBuffer.append(currentChar);
            }
        }
        if (currentBuffer.length() <= 0) {
            return "";
        }
        return currentBuffer.toString();
    }

    /**
     * Puts the edited page back into the current book. It reparents the page and its photos to the
     * book, replaces the page at pageListIndex, makes it the current page and saves the book. No
     * copy is made here; newDesignPage is the same reference as currentEditPage.
     */
    public static void saveEditInfoToBook(WDPage currentEditPage, int pageListIndex) {
        WDPage newDesignPage = currentEditPage;
        newDesignPage.setParent(PhotoBookManager.getInstance().getCurrentPhotoBook());
        newDesignPage.resetPhotoParent();
        PhotoBookManager.getInstance().getCurrentPhotoBook().replaceWithNewPage(newDesignPage, pageListIndex);
        PhotoBookManager.getInstance().getCurrentPhotoBook().setCurrentPage(newDesignPage);
        PhotoBookManager.getInstance().getCurrentPhotoBook().save();
    }

    /**
     * Picks the EditText background for a caption; every non-cover page returns the page
     * background colour.
     */
    public static int getBackgroundColor(WDPage currentPage, String currentBtColor, PhotoSlotBase captionSlot) {
        LayoutTemplate template = currentPage.getLayoutTemplate();
        if (currentPage.getPageType() == WDPage.PageType.CoverFront || currentPage.getPageType() == WDPage.PageType.CoverRear) {
            // On a cover, a slot with its own background key wins, unless the template overlaps
            // layouts or the slot overlaps a photo.
            if (captionSlot != null && captionSlot.hasBackgroundKey() && !template.isLayoutOverlap() && !captionSlot.isOverlapOnPhoto()) {
                return CommonUtils.colorWithHexString(captionSlot.backgroundKey);
            }
            // When the text sits over a photo, or the background menu is disabled, the background
            // contrasts with the text colour. A light text colour gets opaque black (-16777216,
            // 0xFF000000) and any other colour gets opaque white (-1, 0xFFFFFFFF). Covers that
            // match none of these cases fall back to the page colour.
            if (template != null && (template.isLayoutOverlap() || (captionSlot != null && captionSlot.isOverlapOnPhoto()) || template.isBgMenuDisable())) {
                if (CommonUtils.isLightColor(CommonUtils.colorWithHexString(currentBtColor))) {
                    return -16777216;
                }
                return -1;
            }
            return currentPage.getBgColor();
        }
        return currentPage.getBgColor();
    }

    /**
     * Maps a caption size to the EditText text size, which setTextSize takes in sp. A null size or
     * any value other than MEDIUM or BIG gives 15; MEDIUM gives 18.913044 and BIG gives 22.826086.
     */
    public static float getTextSize(WDCaption.FontSize size) {
        if (size == null) {
            return 15.0f;
        }
        switch (size) {
            case MEDIUM:
                return 18.913044f;
            case BIG:
                return 22.826086f;
            default:
                return 15.0f;
        }
    }

    /**
     * Stores the text as the caption's refer content, but only while the page still has a slot for
     * that caption; otherwise it logs an error and returns without changes. A JSONException from
     * the setter is only printed.
     */
    public static void saveReferContent(WDPage page, WDCaption caption, String content, int pageWidth, int pageHeight) {
        if (page.getCaptionSlot(caption.getSlotName()) == null) {
            Logger.error("EditCaptionHelper", "saveReferContent--->captionSlot==null!");
            return;
        }
        try {
            caption.setReferContent(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs a TextFitter for a single-line caption and returns its FitResult. CaptionTextWatcher
     * uses the result's text as the leading part of content that fits and treats the rest as
     * overflow. It returns null when the slot or the content is null. The page bounds come from
     * the screen baseline size, and the fontChanged flag is set only for front and rear covers.
     */
    public static FitResult refreshCaptionContentAndFontSize(Activity activity, WDPage page, PhotoSlotBase captionSlot, String content, int pageWidth, int pageHeight) {
        if (captionSlot == null || content == null) {
            Logger.error("EditCaptionHelper", "refreshCaptionFontSize--->slot==null || editText==null!");
            return null;
        }
        TextFitter fitter = new TextFitter();
        fitter.activity = activity;
        SizeF pageBaseSize = TextFitter.getScreenBaseLineSize(PurpleRainApp.getLastInstance());
        fitter.slotKey = captionSlot.slotName;
        fitter.pageSize = new SizeF(pageWidth, pageHeight);
        fitter.page = page;
        fitter.textContent = content;
        fitter.fontChanged = page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear;
        if (!page.isCover()) {
            // The text box is the slot's relative size times the passed page size, and it is set
            // only when both dimensions are positive. For example, a 0.8 × 0.1 slot on a 1000 ×
            // 800 page gives an 800 × 80 box.
            if (pageWidth > 0 && pageHeight > 0) {
                fitter.textBounds = new RectF(0.0f, 0.0f, pageWidth * captionSlot.width, pageHeight * captionSlot.height);
            }
        } else if (pageWidth > 0 && pageHeight > 0) {
            fitter.textBounds = new RectF(0.0f, 0.0f, pageWidth * captionSlot.width, pageHeight * captionSlot.height);
        }
        fitter.pageBounds = new RectF(0.0f, 0.0f, pageBaseSize.getWidth(), pageBaseSize.getHeight());
        fitter.useScreenSize = true;
        return fitter.run();
    }

    /**
     * Combines the caption's horizontal and vertical alignment into one gravity value. It starts
     * from CENTER, which is kept when the horizontal alignment is null. LEFT, CERTER and RIGHT
     * replace it with LEFT, CENTER_HORIZONTAL and RIGHT.
     */
    public static void setEditTextGravity(EditText editText, WDCaption caption) {
        WDCaption.Alignment algin = caption.getAlgin();
        int gravity = Gravity.CENTER;
        if (algin != null) {
            switch (algin) {
                case LEFT:
                    gravity = Gravity.LEFT;
                    break;
                case CERTER:
                    gravity = Gravity.CENTER_HORIZONTAL;
                    break;
                case RIGHT:
                    gravity = Gravity.RIGHT;
                    break;
                default:
                    break;
            }
        }
        // The vertical part is OR-ed in as 48 (Gravity.TOP), 16 (CENTER_VERTICAL) or 80 (BOTTOM).
        // For example, RIGHT with BOTTOM gives Gravity.RIGHT | 80.
        WDCaption.VerticalAlign verticalAlign = caption.getVerticalAlign();
        if (verticalAlign != null) {
            switch (verticalAlign) {
                case TOP:
                    gravity |= 48;
                    break;
                case CENTER:
                    gravity |= 16;
                    break;
                case BOTTOM:
                    gravity |= 80;
                    break;
                default:
                    break;
            }
        }
        editText.setGravity(gravity);
    }

    /**
     * Applies a size choice to the EditText immediately. The caption keeps the size, and last_size
     * is remembered, only on inner pages or on rear covers with a text-only template. Multi-line
     * captions then get fresh layout params, because the fit depends on the font size.
     */
    public static void changeTextSize(EditText editText, WDCaption.FontSize size, WDPage currentPage, WDCaption caption, HashMap<String, TextLayoutParams> paramsHashMap, int pageWidth, int pageHeight) {
        editText.setTextSize(getTextSize(size));
        try {
            if (currentPage.getPageType() == WDPage.PageType.Page || (currentPage.getPageType() == WDPage.PageType.CoverRear && currentPage.getLayoutTemplate().isTextOnlyTemplate())) {
                caption.setSize(size);
                SecurePreferenceManager.instance().putString("last_size", size.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (currentPage.isCaptionMultiLine(caption.getSlotName())) {
            refreshMultiLineValues(currentPage, caption, paramsHashMap, pageWidth, pageHeight);
        }
        // Setting the text to itself reruns the InputFilter and the TextWatcher, so the overflow
        // state and colour spans match the new size. The cursor is then moved to the end.
        editText.setText(editText.getText().toString());
        editText.setSelection(editText.getText().length());
    }

    /**
     * Stores the alignment on the caption, remembers it as last_align on inner pages, updates the
     * EditText gravity and marks the alignment as edited. Gravity is read back from the caption,
     * so if setAlgin throws, the view keeps showing the caption's previous alignment.
     */
    public static void changeTextAlign(WDPage currentPage, WDCaption caption, EditText editText, WDCaption.Alignment alignment) {
        try {
            caption.setAlgin(alignment);
            if (currentPage.getPageType() == WDPage.PageType.Page) {
                SecurePreferenceManager.instance().putString("last_align", alignment.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setEditTextGravity(editText, caption);
        try {
            caption.setIsAlignEdited(true);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Applies a colour choice to the caption, the page and the view. The colour is saved on the
     * caption and as the page's selected colour for the slot, and it is remembered as last_color
     * on inner pages. The page is then flagged as having a changed text colour. A JSONException
     * from any setter stops the remaining steps.
     */
    public static void changeTextColor(WDPage currentPage, EditText editText, WDCaption caption, String color, MyForegroundSpan[][] lineSpans, int captionPos) {
        try {
            caption.setColor(color);
            currentPage.saveSelectedCaptionColor(caption.getSlotName(), color);
            if (currentPage.getPageType() == WDPage.PageType.Page) {
                SecurePreferenceManager.instance().putString("last_color", color);
            }
            currentPage.setHasChangedTextColor(true);
            // The background is reset for social templates, for pages without a pattern, and for
            // covers where the text overlaps a photo or the background menu is disabled;
            // getBackgroundColor contrasts with the new colour in those cases. An inner page with
            // a pattern keeps the pattern drawable set in addEditText.
            if (currentPage.getLayoutTemplate().isSocialTemplate()) {
                setBgColorForSocialBook(editText, currentPage);
            } else {
                PhotoSlotBase captionSlot = currentPage.getCaptionSlot(caption.getSlotName());
                if (!currentPage.isBgPattern() || (currentPage.isCover() && (currentPage.getLayoutTemplate().isLayoutOverlap() || captionSlot.isOverlapOnPhoto() || currentPage.getLayoutTemplate().isBgMenuDisable()))) {
                    editText.setBackgroundColor(getBackgroundColor(currentPage, caption.getColor(), captionSlot));
                }
            }
            // lineSpans[captionPos][0] colours the valid part and [1] colours the overflow; the
            // old spans are removed before new ones are attached. The valid span is clamped to the
            // current length, so a tag holding 12 valid characters on a 10-character field colours
            // positions 0 to 10.
            if (editText.getTag() != null) {
                CaptionTextState text = (CaptionTextState) editText.getTag();
                Editable sBuilder = editText.getEditableText();
                if (lineSpans[captionPos][0] != null) {
                    sBuilder.removeSpan(lineSpans[captionPos][0]);
                }
                if (lineSpans[captionPos][1] != null) {
                    sBuilder.removeSpan(lineSpans[captionPos][1]);
                }
                lineSpans[captionPos][0] = new MyForegroundSpan(Color.parseColor(color));
                sBuilder.setSpan(lineSpans[captionPos][0], 0, Math.min(text.validText.length(), sBuilder.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The overflow span is created once per caption and reused. It runs from the end
                // of the valid text to the end of the field, and only when the field is longer
                // than the valid text.
                if (!text.isValid) {
                    if (lineSpans[captionPos][1] == null) {
                        lineSpans[captionPos][1] = new MyForegroundSpan(PurpleRainApp.getLastInstance().getResources().getColor(R.color.invalid_caption_color));
                    }
                    if (sBuilder.length() > text.validText.length()) {
                        sBuilder.setSpan(lineSpans[captionPos][1], text.validText.length(), sBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches a caption's font. If the current font is a system font, the new one is not, and the
     * field has characters that hasAsianChar flags, a dialog is shown and nothing changes here;
     * its OK button reports the change through the menu manager using the first system font.
     * Otherwise the typeface is applied, stored on the caption (and as last_font on inner pages),
     * multi-line params are rebuilt, the text is re-set so filter and watcher rerun, and onDirty
     * is called, so callback must be non-null on that path.
     */
    public static void changeTextFont(Context context, EditText editText, FontInfo oldCaptionFont, final FontInfo newCaptionFont, WDPage currentPage, WDCaption caption, final WDCaptionMenuManager menuManager, HashMap<String, TextLayoutParams> paramsHashMap, int pageWidth, int pageHeight, CaptionEditCallback callback) {
        if (oldCaptionFont != null && oldCaptionFont.isIs_system_font() && newCaptionFont != null && !newCaptionFont.isIs_system_font() && hasAsianChar(editText.getText().toString())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(CountryLocale.getString(R.string.DLG_TITLE_LANGUAGE_SUPPORT)).setMessage(CountryLocale.getString(R.string.DLG_TXT_LANGUAGE_SUPPORT)).setPositiveButton(CountryLocale.getString(R.string.TXT_OK), (dialog, whichButton) -> onLanguageSupportConfirmed(menuManager, newCaptionFont, dialog, whichButton));
            builder.create().show();
            return;
        }
        editText.setTypeface(newCaptionFont.getTypeface());
        try {
            caption.setFont(newCaptionFont);
            if (currentPage.getPageType() == WDPage.PageType.Page) {
                SecurePreferenceManager.instance().putString("last_font", newCaptionFont.getFont_export_name());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Tracking is divided by 1000 to get the em value that setLetterSpacing takes; a tracking
        // of 50 gives 0.05 em.
        editText.setLetterSpacing(TextFitter.initCaptionTracking(currentPage, caption.getSlotName()) / 1000.0f);
        if (currentPage.isCaptionMultiLine(caption.getSlotName())) {
            refreshMultiLineValues(currentPage, caption, paramsHashMap, pageWidth, pageHeight);
        }
        editText.setText(editText.getText());
        editText.setSelection(editText.getText().length());
        callback.onDirty();
    }

    /**
     * OK handler of the language-support dialog. It passes the first system font together with the
     * requested font to the menu manager's onTextFontChanged, which decides what to apply.
     */
    private static void onLanguageSupportConfirmed(WDCaptionMenuManager menuManager, FontInfo newCaptionFont, DialogInterface dialog, int whichButton) {
        menuManager.onTextFontChanged(FontManager.getInstance().getFirstSystemFont(), newCaptionFont);
    }

    /**
     * Social templates take the field background from the data string of the first text-wrap slot
     * of the current layout, parsed with Color.parseColor. With no such slot, or a null first
     * entry, the background is opaque white (-1).
     */
    public static void setBgColorForSocialBook(EditText editText, WDPage page) {
        PhotoSlotData slotData;
        List<PhotoSlotData> textSlots = page.getLayoutTemplate().getLayoutTemplateTextWrapSlots(page.getLayout());
        if (textSlots != null && textSlots.size() > 0 && (slotData = textSlots.get(0)) != null) {
            editText.setBackgroundColor(Color.parseColor(slotData.data));
        } else {
            editText.setBackgroundColor(-1);
        }
    }

    /**
     * Warns that a caption still holds default or empty text. OK closes the dialog and asks the
     * callback to focus the named slot so the user can fix it. The dialog can be cancelled, and
     * then no callback runs.
     */
    public static void alertToChangeDefaultCaption(Context context, final String slotName, final CaptionEditCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.TXT_DLG_DEFAULT_CAPTION).setMessage(R.string.TXT_DLG_DEFAUKT_CAPTION_MSG).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                CaptionEditCallback captionEditCallback = callback;
                if (captionEditCallback != null) {
                    captionEditCallback.onFocusSlotChanged(slotName);
                }
            }
        });
        builder.create().show();
    }

    /**
     * Yes/no dialog about an unchanged default dedication: Yes calls onProceed and No calls
     * onEdit. It is not cancelable, so when a callback is given one of the two always runs; with a
     * null callback either button just closes it.
     */
    public static void alertToChangeDefaultDedication(Context context, String slotName, final DedicationCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.TXT_DLG_TITLE_DEFAULT_DEDICATION).setMessage(R.string.TXT_DLG_MSG_DEFAULT_DEDICATION).setCancelable(false).setPositiveButton(R.string.TXT_YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                DedicationCallback dedicationCallback = callback;
                if (dedicationCallback != null) {
                    dedicationCallback.onProceed();
                }
            }
        }).setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                DedicationCallback dedicationCallback = callback;
                if (dedicationCallback != null) {
                    dedicationCallback.onEdit();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Asks whether to continue with an empty spine: Proceed calls onProceed and Edit calls onEdit.
     * Unlike the dedication dialog it can be cancelled, and then neither callback runs.
     */
    public static void alertEmptySpine(Context context, final DedicationCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.TXT_DLG_TITLE_NO_SPINE).setMessage(R.string.TXT_DLG_MSG_NO_SPINE).setPositiveButton(R.string.BTN_PROCEED, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                DedicationCallback dedicationCallback = callback;
                if (dedicationCallback != null) {
                    dedicationCallback.onProceed();
                }
            }
        }).setNegativeButton(R.string.TXT_EDIT, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                DedicationCallback dedicationCallback = callback;
                if (dedicationCallback != null) {
                    dedicationCallback.onEdit();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Tells the user a caption overflows its slot. Covers and inner pages get different messages
     * under the caption title. A dedication caption replaces both the title and the message with
     * the text-too-long strings. OK only dismisses the dialog.
     */
    public static void alertToCaptionTooLong(Context context, WDPage currentPage, WDCaption caption, final CaptionEditCallback callback) {
        int messageId;
        int titleId;
        boolean isDedication = currentPage.isDedicationCaption(caption);
        if (currentPage.getPageType() == WDPage.PageType.CoverFront || currentPage.getPageType() == WDPage.PageType.CoverRear) {
            messageId = R.string.TXT_MSG_COVE_CAPTION_TOO_LONG;
        } else {
            messageId = R.string.TXT_MSG_CAPTION_TOO_LONG;
        }
        if (isDedication) {
            titleId = R.string.TITLE_TEXT_TOO_LONG;
            messageId = R.string.MSG_TEXT_TOO_LONG;
        } else {
            titleId = R.string.TITLE_CAPTION_TOO_LONG;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId).setMessage(messageId).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Tells the user the spine text is too long. OK closes the dialog and asks the callback to
     * focus slotName; onClickDone passes spine_slot for it.
     */
    public static void alertToSpineTooLong(Context context, WDPage currentPage, String slotName, final CaptionEditCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.TXT_TITLE_SPINE_TOO_LONG).setMessage(R.string.TXT_MSG_SPINE_TOO_LONG).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                CaptionEditCallback captionEditCallback = callback;
                if (captionEditCallback != null) {
                    captionEditCallback.onFocusSlotChanged(slotName);
                }
            }
        });
        builder.create().show();
    }

    /**
     * Warns that the cover title still shows its default text. Continue closes the dialog and
     * calls onContinue. Review calls onReview, then asks the caption callback to focus the slot,
     * and dismisses the dialog last. Either callback may be null.
     */
    public static void alertToChangeDefaultTitle(Context context, String slotName, final CaptionEditCallback callback, final TitleWarningCallback titleCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.DLG_TITLE_ADD_TITLE_DEFAULT_WARNING).setMessage(R.string.DLG_TEXT_ADD_TITLE_DEFAULT_WARNING).setPositiveButton(R.string.commmon_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                TitleWarningCallback titleWarningCallback = titleCallback;
                if (titleWarningCallback != null) {
                    titleWarningCallback.onContinue();
                }
            }
        }).setNegativeButton(R.string.TXT_REVIEW, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                TitleWarningCallback titleWarningCallback = titleCallback;
                if (titleWarningCallback != null) {
                    titleWarningCallback.onReview();
                }
                CaptionEditCallback captionEditCallback = callback;
                if (captionEditCallback != null) {
                    captionEditCallback.onFocusSlotChanged(slotName);
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Builds one editable row per caption and appends it to scrollContent and editTextList in
     * caption order. Rows are made only for captions whose slot is missing or tagged Normal or
     * Comments; other slots get no row and no list entry. Each row is configured, given its
     * listeners, an optional title label and foil pattern, and a backup in captionMap. The watcher
     * and filter are attached next, and the text is re-set last so the first validation runs with
     * them in place.
     */
    public static void addEditText(final HashMap<String, WDCaption> captionMap, final List<WDCaption> captions, final WDPage currentPage, ViewGroup scrollContent, final List<EditText> editTextList, final BaseActivity activity, final MyForegroundSpan[][] lineSpans, final CaptionEditCallback callback, boolean originalContent, final TitleWarningCallback titleCallback, final HashMap<String, TextLayoutParams> fontMap, final int pageWidth, final int pageHeight, final boolean isRTL) {
        for (int i = 0; i < captions.size(); i++) {
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            final WDCaption caption = captions.get(i);
            final PhotoSlotBase captionSlot = currentPage.getCaptionSlot(caption.getSlotName());
            WDPage parentPage;
            // A caption without its own parent page is treated as belonging to currentPage;
            // parentPage decides the IME and input type below.
            if (caption.getParent() == null) {
                parentPage = currentPage;
            } else {
                parentPage = caption.getParent();
            }
            if (captionSlot == null || captionSlot.slotTag == PhotoSlotBase.SlotTag.Normal || captionSlot.slotTag == PhotoSlotBase.SlotTag.Comments) {
                // Cover captions keep an empty string as the user left it. Only null content on
                // covers, or null or empty content elsewhere, is replaced by the template default
                // for the first layout mode.
                if (caption != null && (caption.getContent() == null || (currentPage.getPageType() != WDPage.PageType.CoverFront && currentPage.getPageType() != WDPage.PageType.CoverRear && caption.getContent().isEmpty()))) {
                    try {
                        caption.setContent(currentPage.getLayoutTemplate().getDefaultCaptionText(caption.getSlotName(), currentPage.getLayoutTemplate().getLayoutModes().get(0)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                final EditText et = (EditText) View.inflate(activity, R.layout.addcaption_title, null);
                // The last field offers Done and the others offer Next; the non-cover branch below
                // may overwrite these actions.
                if (i == captions.size() - 1) {
                    et.setImeOptions(EditorInfo.IME_ACTION_DONE);
                } else {
                    et.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                }
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                param.setMargins(CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5f), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5f), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5f), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5f));
                // Slots with a background box get a 100 dp area: a fixed height on the front cover
                // and a minimum height on other pages.
                if (captionSlot != null && captionSlot.hasBackground) {
                    if (!currentPage.isCoverFront()) {
                        et.setMinimumHeight(AppUtils.dipToPixels(100));
                    } else {
                        param.height = AppUtils.dipToPixels(100);
                    }
                }
                et.setLayoutParams(param);
                // Cover fields without a slot background are single-line. They carry a 20 dp clear
                // icon as the right-hand compound drawable, shown only when there is text; the
                // touch listener empties the field when that area is tapped.
                if (currentPage.isCover() && captionSlot != null && !captionSlot.hasBackground) {
                    et.setSingleLine(true);
                    et.setHorizontallyScrolling(true);
                    Drawable drawableLeft = ContextCompat.getDrawable(activity, android.R.drawable.presence_offline);
                    drawableLeft.setBounds(0, 0, CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0f), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0f));
                    if (!caption.getContent().isEmpty()) {
                        et.setCompoundDrawables(null, null, drawableLeft, null);
                    }
                } else {
                    et.setHorizontallyScrolling(false);
                    // 147457 is InputType TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_CAP_SENTENCES |
                    // TYPE_TEXT_FLAG_MULTI_LINE, so these fields accept line breaks. Pages whose
                    // parent has no current photo get no IME action. Otherwise the action is
                    // 268435462, which is IME_FLAG_NO_EXTRACT_UI | IME_ACTION_DONE.
                    if (parentPage != null) {
                        if (parentPage.getCurrentPhoto() == null) {
                            et.setImeOptions(EditorInfo.IME_ACTION_NONE);
                            et.setInputType(147457);
                        } else {
                            // Inner-page captions without a slot background get a 60 dp minimum
                            // height when CountryLocale.isLaunguageNL() or isLaunguageFR() is
                            // true; the input type is the same in every branch.
                            if (currentPage.getPageType() == WDPage.PageType.Page && (captionSlot == null || !captionSlot.hasBackground) && (CountryLocale.isLaunguageNL() || CountryLocale.isLaunguageFR())) {
                                et.setMinimumHeight(AppUtils.dipToPixels(60));
                                et.setInputType(147457);
                            } else {
                                et.setInputType(147457);
                            }
                            et.setImeOptions(268435462);
                        }
                    }
                }
                // OR-ing in 268435456 (IME_FLAG_NO_EXTRACT_UI) keeps the keyboard out of
                // full-screen extract mode whatever action was chosen above.
                et.setImeOptions(et.getImeOptions() | 268435456);
                // Social templates use the text-wrap slot colour. A pattern is drawn on inner
                // pages, and on covers where the text is not over a photo and the background menu
                // is enabled. Every other case uses getBackgroundColor.
                if (currentPage.getLayoutTemplate().isSocialTemplate()) {
                    setBgColorForSocialBook(et, currentPage);
                } else if (currentPage.isBgPattern() && (!currentPage.isCover() || (!currentPage.getLayoutTemplate().isLayoutOverlap() && (captionSlot == null || !captionSlot.isOverlapOnPhoto()) && !currentPage.getLayoutTemplate().isBgMenuDisable()))) {
                    // The pattern loads asynchronously and is applied only on completion; a failed
                    // or cancelled load leaves the field without a set background.
                    ImageCacheManager.getInstance().loadImageEnsureComplete(currentPage.getPatternFile(), null, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // scale the pattern to the edit box width, then tile it
                            int resultWidth = CommonUtils.getScreenWidth(activity) - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 3.0f);
                            // The pattern is scaled so its width equals the screen width minus 3
                            // dp, minus a further 40 dp, keeping its aspect ratio. For example, a
                            // 1080 px screen at 3 px per dp gives 1080 − 9 − 120 = 951 px, so a
                            // 300 × 200 pattern scales by 3.17 to 951 × 634.
                            int padding = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 40.0f);
                            float widthRatio = (float) (resultWidth - padding) / loadedImage.getWidth();
                            int scaledWidth = (int) (loadedImage.getWidth() * widthRatio);
                            int resultHeight = (int) (loadedImage.getHeight() * widthRatio);
                            // Zero minimum sizes stop the drawable from forcing the EditText up to
                            // the bitmap's size, and MIRROR tiling fills any remaining area in
                            // both directions.
                            BitmapDrawable drawable = new BitmapDrawable(PurpleRainApp.getLastInstance().getResources(), Bitmap.createScaledBitmap(loadedImage, scaledWidth, resultHeight, false)) {
                                @Override
                                public int getMinimumHeight() {
                                    return 0;
                                }

                                @Override
                                public int getMinimumWidth() {
                                    return 0;
                                }
                            };
                            drawable.setTileModeXY(Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
                            et.setBackground(drawable);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
                } else {
                    et.setBackgroundColor(getBackgroundColor(currentPage, caption.getColor(), captionSlot));
                }
                String content = caption.getContent();
                // Stored content goes through the same cleaning as typed text, which can switch
                // the caption to a system font before the typeface is read below.
                String captionName = emojExcludeFilter(currentPage, captions, i, content, et, caption, callback, fontMap, pageWidth, pageHeight);
                // When originalContent is requested or the slot is multi-line, a caption marked as
                // cut shows its full original content instead of the shortened saved text.
                if ((originalContent || currentPage.isCaptionMultiLine(caption.getSlotName())) && caption.isTextCut()) {
                    try {
                        captionName = caption.getOriginalContent();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                final String shownText = captionName;
                LayoutTemplate template = currentPage.getLayoutTemplate();
                // Placeholder checks in this row use the template default for the first layout
                // mode. The field itself may show getPlaceHolderText, which differs for covers and
                // dedication slots.
                final String placeHolderText = template.getDefaultCaptionText(caption.getSlotName(), template.getLayoutModes().get(0));
                // Text equal to the default is selected whole on focus, so typing replaces it. On
                // inner pages isNeedRTL decides whether to switch a LEFT alignment to RIGHT.
                // Otherwise a multi-line slot with no template alignment gets LEFT.
                if (shownText.equals(placeHolderText)) {
                    et.setSelectAllOnFocus(true);
                    if (currentPage.getPageType() == WDPage.PageType.Page) {
                        if (isNeedRTL(caption, activity)) {
                            if (caption.getAlgin() == WDCaption.Alignment.LEFT || (captionSlot != null && captionSlot.align == null && currentPage.isCaptionMultiLine(captionSlot.slotName))) {
                                try {
                                    caption.setAlgin(WDCaption.Alignment.RIGHT);
                                } catch (Exception e3) {
                                    e3.printStackTrace();
                                }
                            }
                        } else if (captionSlot != null && captionSlot.align == null && currentPage.isCaptionMultiLine(captionSlot.slotName)) {
                            try {
                                caption.setAlgin(WDCaption.Alignment.LEFT);
                            } catch (Exception e4) {
                                e4.printStackTrace();
                            }
                        }
                    }
                    et.setText(getPlaceHolderText(currentPage, caption.getSlotName()));
                } else {
                    et.setText(shownText);
                }
                // Size, colour, font, tracking and gravity are all taken from the caption, so a
                // row built after style changes shows them without further calls.
                et.setTextSize(getTextSize(caption.getSize()));
                if (!TextUtils.isEmpty(caption.getColor())) {
                    et.setTextColor(Color.parseColor(caption.getColor()));
                }
                et.setTypeface(caption.getFont().getTypeface());
                et.setLetterSpacing(TextFitter.initCaptionTracking(currentPage, caption.getSlotName()) / 1000.0f);
                setEditTextGravity(et, caption);
                // Every ACTION_UP opens the caption menu. On covers with a clear icon, an
                // ACTION_UP whose x is past the width minus the right padding minus 20 dp empties
                // the field and removes the icon. For example, a 600 px field with 30 px right
                // padding at 3 px per dp clears for x > 510. Returning false keeps normal EditText
                // touch handling.
                et.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP && callback != null) {
                            callback.onShowEditCaptionMenu();
                        }
                        if (currentPage.getPageType() == WDPage.PageType.CoverFront || currentPage.getPageType() == WDPage.PageType.CoverRear) {
                            Drawable drawable = et.getCompoundDrawables()[2];
                            if (drawable == null) {
                                return false;
                            }
                            if (event.getAction() != MotionEvent.ACTION_UP) {
                                return false;
                            }
                            // a tap on the clear icon empties the field
                            if (event.getX() > et.getWidth() - et.getPaddingRight() - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0f)) {
                                et.setText("");
                                et.setCompoundDrawables(null, null, null, null);
                            }
                            et.requestFocus();
                            return false;
                        }
                        return false;
                    }
                });
                final int pos = i;
                // On covers and inner pages each focus change reapplies the selection. The cursor
                // stays where it was once the user has edited or the text is not the placeholder.
                // The whole text is selected for an untouched placeholder or for an unchanged
                // dedication default.
                et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        EditText editText = (EditText) v;
                        if (currentPage.getPageType() == WDPage.PageType.CoverFront || currentPage.getPageType() == WDPage.PageType.CoverRear || currentPage.getPageType() == WDPage.PageType.Page) {
                            if ((caption.isLocalEdited() || !shownText.equals(placeHolderText)) && (editText.getText() == null || !placeHolderText.equals("" + editText.getText()))) {
                                if (!(captionSlot instanceof DedicationSlot) || !TextUtils.equals(shownText, captionSlot.itemId)) {
                                    editText.setSelection(editText.getText() != null ? editText.getSelectionStart() : 0);
                                } else {
                                    editText.selectAll();
                                }
                            } else {
                                editText.selectAll();
                            }
                        }
                        // Gaining focus reports the index, tints the row with the invalid colour
                        // when the CaptionTextState tag overflows (highlight colour otherwise) and
                        // opens the menu. Losing focus makes the row grey in RTL mode and
                        // transparent otherwise.
                        if (hasFocus) {
                            if (callback != null) {
                                callback.onCurrentCaptionIndexChange(pos);
                            }
                            if (v.getTag() != null && v.getTag() instanceof CaptionTextState && !((CaptionTextState) v.getTag()).isValid) {
                                ((View) v.getParent()).setBackgroundResource(R.color.invalid_caption_color);
                            } else {
                                ((View) v.getParent()).setBackgroundResource(R.color.button_light_color);
                            }
                            if (callback != null) {
                                callback.onShowEditCaptionMenu();
                            }
                        } else if (isRTL) {
                            ((View) v.getParent()).setBackgroundResource(R.color.gray_dc);
                        } else {
                            ((View) v.getParent()).setBackgroundResource(R.color.transparent);
                        }
                    }
                });
                // Editor actions get the full caption and field lists, so Done on any field can
                // check every cover title.
                et.setOnEditorActionListener((textView, actionId, keyEvent) -> onCaptionEditorAction(isRTL, callback, captions, editTextList, currentPage, activity, titleCallback, textView, actionId, keyEvent));
                LinearLayout topBar = new LinearLayout(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0f), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0f), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0f), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0f));
                topBar.setLayoutParams(params);
                // Covers with more than one caption get a label per field. In RTL mode it is the
                // line string followed by pos + 1, so the third field reads the line string and 3.
                // Otherwise fixed strings cover positions 0 to 3, and positions beyond 3 keep the
                // first label.
                if (currentPage.getPageType() == WDPage.PageType.CoverFront || currentPage.getPageType() == WDPage.PageType.CoverRear) {
                    if (captions.size() > 1) {
                        TextView tv = new TextView(activity);
                        String temp = CountryLocale.getString(R.string.edit_caption_title_one);
                        if (isRTL) {
                            Locale locale = Locale.US;
                            Object[] objArr = new Object[2];
                            objArr[0] = CountryLocale.getString(R.string.TXT_LINE);
                            objArr[1] = Integer.valueOf(pos + 1);
                            temp = String.format(locale, "%s %d", objArr);
                        } else if (pos == 1) {
                            temp = CountryLocale.getString(R.string.edit_caption_title_two);
                        } else if (pos == 2) {
                            temp = CountryLocale.getString(R.string.edit_caption_title_three);
                        } else if (pos == 3) {
                            temp = CountryLocale.getString(R.string.edit_caption_title_four);
                        }
                        tv.setText(temp);
                        if (isRTL) {
                            tv.setGravity(Gravity.LEFT);
                        } else {
                            tv.setGravity(Gravity.CENTER);
                        }
                        tv.setTextSize(12.0f);
                        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        titleParams.topMargin = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0f);
                        if (isRTL) {
                            titleParams.leftMargin = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0f);
                        }
                        linearLayout.addView(tv, titleParams);
                    }
                } else if (currentPage.isInnerPage() && captionSlot != null && !TextUtils.isEmpty(captionSlot.captionTitleSid)) {
                    String layoutTitle = CountryLocale.getString(R.string.TXT_LEFT_CAPTION);
                    if ("caption_title_left".equalsIgnoreCase(captionSlot.captionTitleSid)) {
                        layoutTitle = CountryLocale.getString(R.string.TXT_LEFT_CAPTION);
                    } else if ("caption_title_right".equalsIgnoreCase(captionSlot.captionTitleSid)) {
                        layoutTitle = CountryLocale.getString(R.string.TXT_RIGHT_CAPTION);
                    } else if ("caption_title_line1".equalsIgnoreCase(captionSlot.captionTitleSid)) {
                        layoutTitle = CountryLocale.getString(R.string.edit_caption_title_one);
                    } else if ("caption_title_line2".equalsIgnoreCase(captionSlot.captionTitleSid)) {
                        layoutTitle = CountryLocale.getString(R.string.edit_caption_title_two);
                    }
                    if (!TextUtils.isEmpty(layoutTitle)) {
                        TextView tvTitle = new TextView(activity);
                        tvTitle.setText(layoutTitle);
                        tvTitle.setGravity(Gravity.CENTER);
                        tvTitle.setTextSize(12.0f);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.topMargin = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0f);
                        linearLayout.addView(tvTitle, layoutParams);
                    }
                }
                topBar.addView(et);
                // A slot pattern is loaded as a template thumbnail fitted inside 1024 × 768 with
                // no target view, and AppUtils.addFoilToPaint then paints the text with it. The
                // work is posted to the EditText so it runs on the UI thread after loading
                // completes.
                if (captionSlot != null && !TextUtils.isEmpty(captionSlot.pattern)) {
                    NonViewAware imgAware = new NonViewAware(new ImageSize(1024, 768), ViewScaleType.FIT_INSIDE);
                    ImageLoader imgLoader = ImageLoader.getInstance();
                    imgLoader.displayImage("templatethumbnail:\\" + captionSlot.pattern, imgAware, new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).cacheInMemory(true).cacheOnDisk(false).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build(), new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                            et.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.addFoilToPaint(et, et.getPaint(), loadedImage);
                                }
                            });
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
                }
                linearLayout.addView(topBar);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (isRTL) {
                    rowParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                }
                scrollContent.addView(linearLayout, rowParams);
                editTextList.add(et);
                // The first field of a cover or inner page takes focus at build time. It gets the
                // same selection rule as the focus listener, and its row is highlighted directly.
                if (pos == 0 && (currentPage.getPageType() == WDPage.PageType.CoverFront || currentPage.getPageType() == WDPage.PageType.CoverRear || currentPage.isInnerPage())) {
                    et.requestFocus();
                    if ((!caption.isLocalEdited() && shownText.equals(placeHolderText)) || (et.getText() != null && placeHolderText.equals("" + et.getText())) || (captionSlot instanceof DedicationSlot && TextUtils.equals(shownText, captionSlot.itemId))) {
                        et.selectAll();
                    } else {
                        et.setSelection(et.getText().length());
                    }
                    ((View) et.getParent()).setBackgroundResource(R.color.button_light_color);
                } else if (isRTL) {
                    ((View) et.getParent()).setBackgroundResource(R.color.gray_dc);
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    et.setTextScaleX(0.0f);
                }
                // captionMap keeps a copy of each caption as it was when first built, keyed by
                // slot name. The watcher compares the current text with it to decide on onDirty.
                // Existing entries are not replaced, so rebuilding rows keeps the original
                // baseline.
                if (!captionMap.containsKey(caption.getSlotName())) {
                    WDCaption backupCaption = caption.copy();
                    captionMap.put(caption.getSlotName(), backupCaption);
                }
                // Watcher and filter are attached only when the page has a slot for the caption;
                // such fields carry no CaptionTextState tag, and onClickDone treats that as valid.
                if (captionSlot != null) {
                    CaptionTextWatcher captionTextWatcher = new CaptionTextWatcher(activity, currentPage, captions.get(pos), et, captionSlot, pos, lineSpans, callback, captionMap, fontMap, pageWidth, pageHeight, isRTL);
                    et.addTextChangedListener(captionTextWatcher);
                    et.setFilters(new InputFilter[]{new CaptionTextFilter(et, captions.get(pos), currentPage, captions, pos, callback, fontMap, pageWidth, pageHeight)});
                }
                // The params are built here with a 0 × 0 page size; the watcher and the style
                // changers rebuild them with real sizes later.
                refreshMultiLineValues(currentPage, caption, fontMap, 0, 0);
                // Re-setting the text with the watcher and filter in place runs the first
                // validation, which sets the tag and the colour spans before the row is shown.
                et.setText(et.getText());
                if ((caption.isLocalEdited() || !shownText.equals(placeHolderText)) && (et.getText() == null || !placeHolderText.equals("" + et.getText())) && (!(captionSlot instanceof DedicationSlot) || !TextUtils.equals(shownText, captionSlot.itemId))) {
                    et.setSelection(et.getText().length());
                } else {
                    et.selectAll();
                }
            }
        }
    }

    /**
     * Handles keyboard actions on caption fields; only actionId 6 (EditorInfo.IME_ACTION_DONE) is
     * consumed. In RTL mode Done only reports the key. Otherwise an unedited front-cover title
     * placeholder shows the title warning. Failing that, titleCallback.onContinue's result becomes
     * the handled flag, so titleCallback must be non-null. Other actions return false so the
     * platform handles them, for example moving focus on Next.
     */
    private static boolean onCaptionEditorAction(boolean isRTL, CaptionEditCallback callback, List captions, List editTextList, WDPage currentPage, BaseActivity activity, TitleWarningCallback titleCallback, TextView v, int actionId, KeyEvent keyEvent) {
        if (actionId == 6) {
            if (isRTL) {
                callback.onKeyboardActionDown();
                return true;
            }
            CoverTitleWarning warning = isNeedCoverTitleUneditWarning(captions, editTextList, currentPage);
            if (warning.isNeedChange()) {
                alertToChangeDefaultTitle(activity, warning.getSlotName(), callback, titleCallback);
                return true;
            }
            return titleCallback.onContinue();
        }
        return false;
    }

    /**
     * Returns false for every caption and context.
     */
    public static boolean isNeedRTL(WDCaption caption, Context mContext) {
        return false;
    }

    /**
     * True when the spine field exists and its text is empty. Non-breaking spaces are first turned
     * into plain spaces, so a field holding only such spaces does not count as empty.
     */
    public static boolean isNeedSpineEmptyWarning(EditText mSpineTextEditText) {
        return mSpineTextEditText != null && TextUtils.isEmpty(("" + mSpineTextEditText.getText()).replace("\u00a0", " "));
    }

    /**
     * True on a rear cover whose first caption is the dedication caption and whose first field
     * still reads exactly the dedication slot's default itemId. editTextList must have at least
     * one entry whenever captions is not empty.
     */
    public static boolean isNeedDefaultDedicationWarning(WDPage currentPage, List<WDCaption> captions, List<EditText> editTextList, DedicationSlot dedicationSlot) {
        return currentPage.isCoverRear() && captions.size() > 0 && currentPage.isDedicationCaption(captions.get(0)) && dedicationSlot != null && TextUtils.equals("" + editTextList.get(0).getText(), dedicationSlot.itemId);
    }

    /**
     * Finds the first front-cover caption that has never been edited and whose field equals its
     * placeholder, after mapping non-breaking spaces to spaces. It returns that slot name with
     * needChange true, or needChange false and a null slot. editTextList needs an entry for every
     * caption index it checks.
     */
    public static CoverTitleWarning isNeedCoverTitleUneditWarning(List<WDCaption> captions, List<EditText> editTextList, WDPage currentPage) {
        for (int i = 0; captions != null && i < captions.size(); i++) {
            if (currentPage != null && currentPage.getPageType() == WDPage.PageType.CoverFront && editTextList != null && editTextList.size() > 0 && getPlaceHolderText(currentPage, captions.get(i).getSlotName()).equals(("" + editTextList.get(i).getText()).replace("\u00a0", " "))) {
                if (!captions.get(i).isLocalEdited()) {
                    return new CoverTitleWarning(true, captions.get(i).getSlotName());
                }
            }
        }
        return new CoverTitleWarning(false, null);
    }

    /**
     * Writes field text into the captions, stores them on the page and updates the book. Field i
     * supplies the text for caption i, with non-breaking spaces turned into plain spaces and cover
     * text also losing its trailing spaces. It returns true only on an inner page where every
     * caption counted as empty. For example, two captions, one blank and one equal to its
     * placeholder (ignoring case), give emptyCount 2 and true.
     */
    private static boolean saveCaptionContents(WDPage page, ArrayList<WDCaption> captions, List<EditText> editTexts, int pageWidth, int pageHeight, boolean checkTooFew) {
        boolean hasSpecialSlot = false;
        int emptyCount = 0;
        for (int i = 0; i < captions.size(); i++) {
            WDCaption caption = captions.get(i);
            PhotoSlotBase captionSlot = page.getCaptionSlot(caption.getSlotName());
            // hasSpecialSlot stays true once any slot is not Normal. From then on refer content is
            // no longer saved, and the captions are merged with the page's others instead of
            // replacing them.
            if (captionSlot.slotTag != PhotoSlotBase.SlotTag.Normal) {
                hasSpecialSlot = true;
            }
            try {
                String text = editTexts.get(i).getText().toString().replace("\u00a0", " ");
                String content;
                if (page.getPageType() != WDPage.PageType.CoverFront && page.getPageType() != WDPage.PageType.CoverRear) {
                    content = text;
                } else {
                    content = removeExtraSpaces(text);
                }
                // Every caption is written except a never-edited front-cover caption after the
                // first whose text equals its placeholder; that caption keeps its old content and
                // is not counted.
                if (i < 1 || page.getPageType() != WDPage.PageType.CoverFront || caption.isLocalEdited() || !getPlaceHolderText(page, captionSlot.slotName).equals(text)) {
                    caption.setContent(content);
                    if (content.equals("") || content.equalsIgnoreCase(getPlaceHolderText(page, captionSlot.slotName))) {
                        emptyCount++;
                    }
                    // Front covers were already excluded above, so this clears untouched
                    // placeholders in rear-cover captions after the first. The next branch does
                    // the same for multi-line slots of text-only templates. Both were counted as
                    // empty before being cleared.
                    if (i >= 1 && (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) && !caption.isLocalEdited() && getPlaceHolderText(page, captionSlot.slotName).equals(text)) {
                        caption.setContent("");
                        content = "";
                    } else if (page.isTemplateTextOnly() && page.isCaptionMultiLine(captionSlot.slotName) && !caption.isLocalEdited() && getPlaceHolderText(page, caption.getSlotName()).equals(text)) {
                        caption.setContent("");
                        content = "";
                    }
                    if (!hasSpecialSlot && !page.isCaptionMultiLine(captionSlot.slotName)) {
                        saveReferContent(page, caption, content, pageWidth, pageHeight);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A rear cover edited with only the dedication caption stores it as the dedication. Pages
        // with no special or multi-line slots replace their caption list with the edited one.
        if (page.isCoverRear() && captions.size() == 1 && TextUtils.equals(captions.get(0).getSlotName(), "dedication")) {
            page.setDedicationCaption(captions.get(0));
        } else if (!hasSpecialSlot && !isMultiLine(page, captions)) {
            page.setAllCaptions(captions);
        } else {
            // keep the page's captions that are not being edited here
            @SuppressWarnings("unchecked")
            ArrayList<WDCaption> mergedCaptions = (ArrayList<WDCaption>) captions.clone();
            ArrayList<WDCaption> allCaptions = page.getAllCaptions();
            for (int i = 0; i < allCaptions.size(); i++) {
                WDCaption caption = allCaptions.get(i);
                boolean missing = true;
                for (int j = 0; j < captions.size(); j++) {
                    WDCaption editedCaption = captions.get(j);
                    if (caption.getSlotName().equalsIgnoreCase(editedCaption.getSlotName())) {
                        missing = false;
                        break;
                    }
                }
                if (missing) {
                    mergedCaptions.add(caption);
                }
            }
            for (int i = 0; i < mergedCaptions.size(); i++) {
                try {
                    mergedCaptions.get(i).setIsTextCut(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            page.setAllCaptions(mergedCaptions);
        }
        // Inner pages of a social book with a single photo slot and exactly one photo cache their
        // captions on that photo, but only when checkTooFew is set.
        if (page.getPageType() != WDPage.PageType.CoverFront && page.getPageType() != WDPage.PageType.CoverRear) {
            if (page.getPageType() == WDPage.PageType.Page && !page.isMultiSlot() && PhotoBookManager.getInstance().getCurrentPhotoBook().isSocialBook()) {
                ArrayList<WDPhoto> allPhotos = (ArrayList) page.getAllPhotos();
                if (allPhotos != null && allPhotos.size() == 1 && checkTooFew) {
                    page.setCaptionCacheByPhotoItem(allPhotos.get(0).getSelectedPhoto());
                }
            }
        } else {
            // The first front-cover caption's non-empty content becomes the book name unless the
            // book was renamed by hand.
            if (page.getPageType() == WDPage.PageType.CoverFront && !PhotoBookManager.getInstance().getCurrentPhotoBook().isManualRenamed() && captions != null && captions.size() > 0 && !TextUtils.isEmpty(captions.get(0).getContent()) && PhotoBookManager.getInstance().getCurrentPhotoBook() != null) {
                String content = captions.get(0).getContent();
                PhotoBookManager.getInstance().getCurrentPhotoBook().setName(content);
            }
            if (PhotoBookManager.getInstance().getCurrentPhotoBook() != null) {
                // A copy of the cover page, not the page itself, is reparented, placed at index 0
                // of the book, saved and made current.
                WDPage pageCopy = page.copy();
                if (pageCopy != null) {
                    pageCopy.setParent(PhotoBookManager.getInstance().getCurrentPhotoBook());
                    pageCopy.resetPhotoParent();
                    PhotoBookManager.getInstance().getCurrentPhotoBook().replaceWithNewPage(pageCopy, 0);
                    PhotoBookManager.getInstance().getCurrentPhotoBook().save();
                    PhotoBookManager.getInstance().getCurrentPhotoBook().setCurrentPage(pageCopy);
                }
            } else {
                // With no current book the cover is not stored, and the case is only reported
                // through TrackerHelper.
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Cover Losing", "WDEditTextActivity-getCurrentPhotoBook==null!", Preference.getInstallID(), Long.valueOf(1L));
            }
        }
        return emptyCount == captions.size() && page.getPageType() == WDPage.PageType.Page;
    }

    /**
     * Checks every field before saving and returns true on every path. It first sends the
     * confirmed cover customisation to an analytics helper, reading the current book's front cover
     * and spine. Any failed check shows an alert and returns without saving. Only when all checks
     * pass does saveCaptionContents run, and onEditCaptionComplete then reports whether every
     * inner-page caption was left empty.
     */
    public static boolean onClickDone(WDPage currentPage, final ArrayList<WDCaption> captions, final List<EditText> editTexts, final Context mContext, int pageWidth, int pageHeight, boolean checkTooFew, final CaptionEditCallback callback, boolean checkSpineTxt, EditText mSpineTextEditText) {
        boolean coverTitleContainPlaceHolder;
        boolean captionContainPlaceHolder;
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        WDPage finalCoverPage = photoBook.getPageCoverFront();
        AmplitudeValueHelper.editCoverScreenCustomizationConfirmed(finalCoverPage.getCandidateSelection(), finalCoverPage.getAllCaptions(), photoBook.getCoverSpine().getText());
        boolean isMultiLine = isMultiLine(currentPage, captions);
        String emptySlotName = null;
        // For multi-line captions, the first loop finds a field that still equals its placeholder
        // and the second finds an empty field. Front covers are blocked only by empty fields;
        // other pages are blocked by either.
        if (currentPage != null && editTexts != null && editTexts.size() > 0 && isMultiLine) {
            int j = 0;
            while (true) {
                if (j >= editTexts.size()) {
                    coverTitleContainPlaceHolder = false;
                    break;
                }
                EditText et = editTexts.get(j);
                WDCaption caption = captions.get(j);
                String captionPlaceHolder = getPlaceHolderText(currentPage, caption.getSlotName());
                String etContent = ("" + et.getText()).replace("\u00a0", " ");
                if (!captionPlaceHolder.equals(etContent)) {
                    j++;
                } else {
                    coverTitleContainPlaceHolder = true;
                    emptySlotName = caption.getSlotName();
                    break;
                }
            }
            int emptyIndex = 0;
            while (true) {
                if (emptyIndex >= editTexts.size()) {
                    captionContainPlaceHolder = false;
                    break;
                }
                EditText et = editTexts.get(emptyIndex);
                WDCaption caption = captions.get(emptyIndex);
                String captionText = "" + et.getText();
                if (TextUtils.isEmpty(captionText.replace("\u00a0", " "))) {
                    // The slot to focus prefers the placeholder field over the empty one. For
                    // example, with field 0 empty and field 1 on its placeholder on a non-front
                    // page, slot 1 is focused.
                    if (TextUtils.isEmpty(emptySlotName)) {
                        emptySlotName = caption.getSlotName();
                    }
                    captionContainPlaceHolder = true;
                    break;
                } else {
                    emptyIndex++;
                }
            }
            if ((currentPage.isCoverFront() && captionContainPlaceHolder) || (!currentPage.isCoverFront() && (coverTitleContainPlaceHolder || captionContainPlaceHolder))) {
                alertToChangeDefaultCaption(mContext, emptySlotName, callback);
                return true;
            }
        }
        // Each field's CaptionTextState tag is checked in order, and the first one that overflows
        // shows the too-long alert. A field without a tag counts as valid.
        for (int i = 0; editTexts != null && i < editTexts.size() && i < captions.size(); i++) {
            EditText editText = editTexts.get(i);
            final WDCaption caption = captions.get(i);
            CaptionTextState text = (CaptionTextState) editText.getTag();
            if (text != null && !text.isValid) {
                alertToCaptionTooLong(mContext, currentPage, caption, callback);
                return true;
            }
        }
        // The spine is checked only when checkSpineTxt is set. Its alert focuses spine_slot.
        if (checkSpineTxt && mSpineTextEditText != null) {
            CaptionTextState spineState = (CaptionTextState) mSpineTextEditText.getTag();
            if (spineState != null && !spineState.isValid) {
                alertToSpineTooLong(mContext, currentPage, "spine_slot", callback);
                return true;
            }
        }
        boolean singleEdited = saveCaptionContents(currentPage, captions, editTexts, pageWidth, pageHeight, checkTooFew);
        if (callback != null) {
            callback.onEditCaptionComplete(singleEdited);
        }
        return true;
    }

    /**
     * Builds the spine row and its description and appends both to scrollContent. The field is
     * single-line with action Done (268435462 is IME_FLAG_NO_EXTRACT_UI | IME_ACTION_DONE), uses
     * black shadowed text on white, and shows a clear icon when the original spine had text. The
     * initial text goes through sanitizeSpineText, which may force a system font. The watcher and
     * filter are attached after the text is set, so validation starts with the next edit.
     */
    public static SpineEditText addSpineEditText(WDPage page, final Context context, WDCoverSpine mSpineCaption, ViewGroup scrollContent, ForegroundColorSpan[][] spineLineSpan, WDCoverSpine mSpineOrgCaption, final CaptionEditCallback callback) {
        final SpineEditText spineEditText = (SpineEditText) View.inflate(context, R.layout.addspine_title, null);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.setMargins(CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5f), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5f), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5f), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5f));
        spineEditText.setLayoutParams(param);
        spineEditText.setImeOptions(268435462);
        spineEditText.setSingleLine(true);
        spineEditText.setHorizontallyScrolling(true);
        spineEditText.setShadowLayer(1.0f, 1.0f, 1.0f, Color.parseColor("#000000"));
        Drawable drawableLeft = ContextCompat.getDrawable(context, android.R.drawable.presence_offline);
        drawableLeft.setBounds(0, 0, CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0f), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0f));
        if (mSpineOrgCaption != null && !TextUtils.isEmpty(mSpineOrgCaption.getText())) {
            spineEditText.setCompoundDrawables(null, null, drawableLeft, null);
        }
        String spineTxt = sanitizeSpineText(page, mSpineCaption.getText(), spineEditText, mSpineCaption, callback);
        spineEditText.setText(spineTxt);
        spineEditText.setTextSize(14.0f);
        spineEditText.setTextColor(context.getResources().getColor(R.color.clrBlack));
        spineEditText.setBackgroundResource(R.color.clrWhite);
        spineEditText.setTypeface(mSpineCaption.getFont().getTypeface());
        spineEditText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        spineEditText.setSelection(spineEditText.getText().length());
        // A tap past the width minus the right padding minus 20 dp empties the spine field and
        // removes the icon. Every ACTION_UP also requests focus, and returning false keeps default
        // EditText handling.
        spineEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                if (event.getX() > spineEditText.getWidth() - spineEditText.getPaddingRight() - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0f)) {
                    spineEditText.setText("");
                    spineEditText.setCompoundDrawables(null, null, null, null);
                }
                spineEditText.requestFocus();
                return false;
            }
        });
        // Either a WDEditSpineTextActivity.CaptionTag or a CaptionTextState tag is understood; an
        // invalid one tints the row with the invalid colour on focus. The row turns grey whenever
        // focus is lost.
        spineEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                if (hasFocus) {
                    boolean invalid = false;
                    if (v.getTag() != null && (v.getTag() instanceof WDEditSpineTextActivity.CaptionTag)) {
                        invalid = !((WDEditSpineTextActivity.CaptionTag) v.getTag()).valid;
                    }
                    if (v.getTag() != null && (v.getTag() instanceof CaptionTextState)) {
                        invalid = !((CaptionTextState) v.getTag()).isValid;
                    }
                    if (invalid) {
                        ((View) v.getParent()).setBackgroundResource(R.color.invalid_caption_color);
                    } else {
                        ((View) v.getParent()).setBackgroundResource(R.color.button_light_color);
                    }
                } else {
                    ((View) v.getParent()).setBackgroundResource(R.color.gray_dc);
                }
            }
        });
        LinearLayout topBar = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0f), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0f), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0f), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0f));
        topBar.setLayoutParams(params);
        topBar.addView(spineEditText);
        topBar.setBackgroundResource(R.color.gray_dc);
        scrollContent.addView(topBar);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            spineEditText.setTextScaleX(0.0f);
        }
        TextView descTv = new TextView(context);
        descTv.setId(R.id.tv_spine_desc);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The description text depends on whether the page is square; a null page uses the
        // non-square text.
        boolean isSquareBook = page != null && page.isSquare();
        descTv.setText(isSquareBook ? R.string.TXT_SPINE_DESC_SQUARE : R.string.TXT_SPINE_DESC);
        descTv.setGravity(Gravity.CENTER);
        descTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        descTv.setPadding(CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 16.0f), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.0f), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 16.0f), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.0f));
        descTv.setLayoutParams(layoutParams);
        scrollContent.addView(descTv);
        if (mSpineCaption != null) {
            SpineTextWatcher spineTextWatcher = new SpineTextWatcher(context, spineEditText, 0, page, mSpineCaption, spineLineSpan, mSpineOrgCaption, callback);
            spineEditText.addTextChangedListener(spineTextWatcher);
            spineEditText.setFilters(new InputFilter[]{new SpineTextFilter(page, spineEditText, mSpineCaption, callback)});
        }
        return spineEditText;
    }

    /**
     * Checks spine text after each edit and stores the result as a CaptionTextState tag on the
     * field. onDirty fires whenever the text differs from the original spine text, so
     * mEditCaptionCallback must be non-null when an original is given. Non-empty text is fitted by
     * spineRefreshCaptionContentAndFontSize, and whatever follows the fitting prefix is overflow.
     * Spans, the row background and, on a front cover, the clear icon are then updated.
     */
    public static void doSpineTextChanged(Editable s, Context context, EditText spineEt, int captionPos, WDPage mPage, WDCoverSpine mSpineCaption, ForegroundColorSpan[][] lineSpans, WDCoverSpine mSpineOrgCaption, CaptionEditCallback mEditCaptionCallback) {
        CaptionTextState text = new CaptionTextState();
        // The valid part of spine text is drawn in opaque black (-16777216) whatever the spine's
        // own colour is.
        String lastColor = CommonUtils.hexStringForColor(-16777216);
        String content = s.toString();
        if (mSpineOrgCaption != null && !s.toString().equals(mSpineOrgCaption.getText())) {
            mEditCaptionCallback.onDirty();
        }
        if (!TextUtils.isEmpty(s.toString())) {
            text.clear();
            FitResult result = spineRefreshCaptionContentAndFontSize(context, mPage, content);
            String lastValidText = null;
            if (result != null) {
                lastValidText = result.text;
            }
            // If the fitter returns null or empty text, no tag is set. The cleared local state
            // (invalid, empty validText) still drives the spans below, so the whole text gets the
            // overflow colour.
            if (!TextUtils.isEmpty(lastValidText)) {
                if (!content.equals(lastValidText)) {
                    // For example, content "My Long Title" whose fitting text is "My Long" gives
                    // the overflow " Title" and an invalid state.
                    String lastInValidText = content.substring(lastValidText.length(), content.length());
                    text.isValid = lastInValidText.length() <= 0;
                    char first = lastInValidText.charAt(0);
                    char last = lastValidText.charAt(lastValidText.length() - 1);
                    char[] chars = {last, first};
                    // keep an emoji that is split at the boundary on the valid side
                    if (CommonUtils.isEmojiString(String.valueOf(chars))) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(lastValidText);
                        sb.append(first);
                        lastValidText = sb.toString();
                        if (lastInValidText.length() >= 2) {
                            lastInValidText.substring(1, lastInValidText.length() - 1);
                        }
                    }
                    text.validText = lastValidText;
                    text.overflowText = lastInValidText;
                    spineEt.setTag(text);
                } else {
                    text.isValid = true;
                    text.validText = content;
                    spineEt.setTag(text);
                }
            }
        } else {
            text.isValid = true;
            text.validText = "";
            text.overflowText = "";
            spineEt.setTag(text);
        }
        // Once this spine has spans, every ForegroundColorSpan on the text is removed, so no
        // colour range from the previous pass survives.
        if (lineSpans[captionPos][0] != null) {
            ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
            for (ForegroundColorSpan removeSpan : spans) {
                s.removeSpan(removeSpan);
            }
        }
        if (lineSpans[captionPos][1] != null) {
            ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
            for (ForegroundColorSpan removeSpan : spans) {
                s.removeSpan(removeSpan);
            }
        }
        if (lineSpans[captionPos][0] == null) {
            lineSpans[captionPos][0] = new ForegroundColorSpan(CommonUtils.colorWithHexString(lastColor));
        }
        // The valid span is reattached over validText's length. The overflow span runs from there
        // to the end, and the row background signals validity.
        s.setSpan(lineSpans[captionPos][0], 0, text.validText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!text.isValid) {
            if (lineSpans[captionPos][1] == null) {
                lineSpans[captionPos][1] = new ForegroundColorSpan(PurpleRainApp.getLastInstance().getResources().getColor(R.color.invalid_caption_color));
            }
            s.setSpan(lineSpans[captionPos][1], text.validText.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((View) spineEt.getParent()).setBackgroundResource(R.color.invalid_caption_color);
        } else {
            ((View) spineEt.getParent()).setBackgroundResource(R.color.button_light_color);
        }
        // On a front-cover page the clear icon is added back once there is text, since clearing
        // the field removes it.
        if (mPage.getPageType() == WDPage.PageType.CoverFront && !s.toString().isEmpty() && spineEt.getCompoundDrawables()[2] == null) {
            Drawable drawableLeft = ContextCompat.getDrawable(PurpleRainApp.getLastInstance(), android.R.drawable.presence_offline);
            drawableLeft.setBounds(0, 0, CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0f), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0f));
            spineEt.setCompoundDrawables(null, null, drawableLeft, null);
        }
    }

    /**
     * Turns line breaks into spaces unless the page is null, uses a social template or is an inner
     * text-only template page. If the result has characters flagged by hasAsianChar and the spine
     * font is not a system font, the first system font is applied to the field and the spine and
     * onDirty fires, so callback must be non-null in that case.
     */
    private static String sanitizeSpineText(WDPage page, String text, EditText editText, WDCoverSpine mSpineCaption, CaptionEditCallback callback) {
        String sanitizedText;
        if (page == null || page.getLayoutTemplate().isSocialTemplate() || page.isPageInnerTemplateTextOnly()) {
            sanitizedText = text;
        } else {
            sanitizedText = text.replace("\n", " ");
        }
        if (!TextUtils.isEmpty(sanitizedText) && hasAsianChar(sanitizedText) && !getSpineFont(mSpineCaption).isIs_system_font()) {
            FontInfo font = FontManager.getInstance().getFirstSystemFont();
            editText.setTypeface(font.getTypeface());
            setSpineFont(mSpineCaption, font);
            mSpineCaption.setFont(font);
            callback.onDirty();
        }
        return sanitizedText;
    }

    /**
     * Sets the spine font and only prints any exception, leaving the previous font in place.
     */
    private static void setSpineFont(WDCoverSpine mSpineCaption, FontInfo font) {
        try {
            mSpineCaption.setFont(font);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the spine font, or, on any exception, the font FontManager holds under the name
     * Slabo.
     */
    private static FontInfo getSpineFont(WDCoverSpine mSpineCaption) {
        try {
            return mSpineCaption.getFont();
        } catch (Exception e) {
            e.printStackTrace();
            return FontManager.getInstance().getFont("Slabo");
        }
    }

    /**
     * Fits spine text with TextFitter.runForSpine and returns the result, or null for null
     * content; page must be non-null. The spine is taken as 600 wide and 600 × the scaled spine
     * slot's extraScale tall, and the text box is those sizes times the slot's relative size. For
     * example, extraScale 0.05 with a 0.9 × 0.8 slot gives a 600 × 30 spine and a 540 × 24 box.
     */
    public static FitResult spineRefreshCaptionContentAndFontSize(Context context, WDPage page, String content) {
        if (content == null) {
            Logger.error("EditCaptionHelper", "refreshCaptionFontSize--->slot==null || editText==null!");
            return null;
        }
        TextFitter fitter = new TextFitter();
        SizeF pageBaseSize = TextFitter.getScreenBaseLineSize(context);
        fitter.slotKey = null;
        fitter.pageView = null;
        fitter.page = page;
        fitter.textContent = content;
        fitter.fontChanged = page.getPageType() == WDPage.PageType.CoverFront;
        fitter.textBounds = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
        fitter.pageBounds = new RectF(0.0f, 0.0f, pageBaseSize.getWidth(), pageBaseSize.getHeight());
        fitter.useScreenSize = true;
        PhotoSlotScaled scaledSpineSlot = DimensionHelper.getInstance().getSpineSlot();
        fitter.enabled = true;
        fitter.spineWidth = 600.0f;
        fitter.spineHeight = scaledSpineSlot.extraScale * 600.0f;
        fitter.textBounds = new RectF(0.0f, 0.0f, fitter.spineWidth * scaledSpineSlot.width, fitter.spineHeight * scaledSpineSlot.height);
        return fitter.runForSpine();
    }

    /**
     * Result of isNeedCoverTitleUneditWarning. needChange makes onCaptionEditorAction show the
     * title warning, and slotName is the slot to focus; it is null when no change is needed.
     */
    public static class CoverTitleWarning {
        private boolean needChange = false;
        private String slotName;

        public CoverTitleWarning(boolean needChange, String slotName) {
            this.needChange = needChange;
            this.slotName = slotName;
        }

        public boolean isNeedChange() {
            return this.needChange;
        }

        public String getSlotName() {
            return this.slotName;
        }
    }

    /**
     * InputFilter for the spine field, applied to each inserted chunk. A chunk that
     * sanitizeSpineText changes is rejected whole by returning "". For example, pasting "A\nB" on
     * a regular cover inserts nothing. Otherwise right-to-left characters are stripped, and null
     * accepts the chunk unchanged. sanitizeSpineText may also switch the spine font as a side
     * effect.
     */
    private static class SpineTextFilter implements InputFilter {
        private WDPage mPage;
        private EditText mSpineTextEditText;
        private WDCoverSpine mSpineCaption;
        private CaptionEditCallback mEditCaptionCallback;

        public SpineTextFilter(WDPage page, EditText editText, WDCoverSpine mSpineCaption, CaptionEditCallback callback) {
            this.mPage = page;
            this.mSpineTextEditText = editText;
            this.mSpineCaption = mSpineCaption;
            this.mEditCaptionCallback = callback;
        }

        @Override
        public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
            String replacement = source.subSequence(start, end).toString();
            String txt = EditCaptionHelper.sanitizeSpineText(this.mPage, replacement, this.mSpineTextEditText, this.mSpineCaption, this.mEditCaptionCallback);
            if (!replacement.equals(txt)) {
                return "";
            }
            String sourceAfterRTLCare = EditCaptionHelper.RTLExcludeFilter(txt);
            if (!txt.equals(sourceAfterRTLCare)) {
                return sourceAfterRTLCare;
            }
            return null;
        }
    }

    /**
     * TextWatcher for the spine. After each change it runs doSpineTextChanged, reads back the
     * CaptionTextState tag left on the field, and reports the spine with that state to
     * onWatchSpineResult. When the tag is of another type, the previously read state is reported
     * again. The getters return the construction arguments.
     */
    public static class SpineTextWatcher implements TextWatcher {
        private CaptionTextState text = new CaptionTextState();
        private int captionIndex = 0;
        private EditText mSpineTextEditText;
        private WDCoverSpine mSpineCaption;
        private WDPage mPage;
        private ForegroundColorSpan[][] mSpineTxtSpan;
        private WDCoverSpine mSpineOrgCaption;
        private CaptionEditCallback mEditCaptionCallback;
        private Context context;

        public SpineTextWatcher(Context context, EditText editText, int captionIndex, WDPage page, WDCoverSpine mSpineCaption, ForegroundColorSpan[][] mSpineTxtSpan, WDCoverSpine mSpineOrgCaption, CaptionEditCallback callback) {
            this.mSpineTextEditText = editText;
            this.captionIndex = captionIndex;
            this.mSpineCaption = mSpineCaption;
            this.mPage = page;
            this.mSpineTxtSpan = mSpineTxtSpan;
            this.mSpineOrgCaption = mSpineOrgCaption;
            this.mEditCaptionCallback = callback;
            this.context = context;
        }

        public int getCaptionIndex() {
            return this.captionIndex;
        }

        public WDCoverSpine getmSpineCaption() {
            return this.mSpineCaption;
        }

        public WDCoverSpine getmSpineOrgCaption() {
            return this.mSpineOrgCaption;
        }

        public WDPage getmPage() {
            return this.mPage;
        }

        public ForegroundColorSpan[][] getLineSpans() {
            return this.mSpineTxtSpan;
        }

        public CaptionEditCallback getmEditCaptionCallback() {
            return this.mEditCaptionCallback;
        }

        public Context getmContext() {
            return this.context;
        }

        @Override
        public void afterTextChanged(Editable s) {
            EditCaptionHelper.doSpineTextChanged(s, this.context, this.mSpineTextEditText, this.captionIndex, this.mPage, this.mSpineCaption, this.mSpineTxtSpan, this.mSpineOrgCaption, this.mEditCaptionCallback);
            Object tag = this.mSpineTextEditText.getTag();
            if (tag instanceof CaptionTextState) {
                this.text = (CaptionTextState) tag;
            }
            CaptionEditCallback captionEditCallback = this.mEditCaptionCallback;
            if (captionEditCallback != null) {
                captionEditCallback.onWatchSpineResult(this.mSpineCaption, this.text, s);
            }
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }
    }

    /**
     * Answers from the dedication and empty-spine dialogs: onEdit returns the user to editing and
     * onProceed continues.
     */
    public interface DedicationCallback {
        void onEdit();

        void onProceed();
    }

    /**
     * onContinue's return value is used by the Done editor action as its handled flag; onReview
     * runs before the title slot is asked to take focus.
     */
    public interface TitleWarningCallback {
        boolean onContinue();

        void onReview();
    }

    /**
     * Validation result stored as an EditText tag. validText is the leading part that fits and
     * overflowText the rest. isValid is false while anything overflows or the line limit is
     * exceeded. A new or cleared state is invalid with empty strings; the watchers set isValid
     * true for empty or fully fitting text.
     */
    public static class CaptionTextState {
        public String overflowText;
        public String validText;
        public boolean isValid = false;

        public CaptionTextState() {
            clear();
        }

        public void clear() {
            this.isValid = false;
            this.overflowText = "";
            this.validText = "";
        }
    }

    /**
     * InputFilter for caption fields, applied to each inserted chunk. A chunk that
     * emojExcludeFilter changes, for example by stripping emoji or removing line breaks from a
     * single-line caption, is rejected whole. emojExcludeFilter may also force a system font as a
     * side effect.
     */
    public static class CaptionTextFilter implements InputFilter {
        private EditText mSourceText;
        private WDCaption mSource;
        private WDPage page;
        private List<WDCaption> wdCaptionList;
        private int captionIndex;
        private CaptionEditCallback mEditCaptionCallback;
        private HashMap<String, TextLayoutParams> paramsMap;
        private int pageWidth;
        private int pageHeight;

        public CaptionTextFilter(EditText text, WDCaption source, WDPage mPage, List<WDCaption> wdCaptionList, int currentCaptionIndex, CaptionEditCallback callback, HashMap<String, TextLayoutParams> paramsMap, int pageWidth, int pageHeight) {
            this.mSourceText = text;
            this.mSource = source;
            this.page = mPage;
            this.wdCaptionList = wdCaptionList;
            this.captionIndex = currentCaptionIndex;
            this.mEditCaptionCallback = callback;
            this.paramsMap = paramsMap;
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
        }

        @Override
        public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
            String replacement = source.subSequence(start, end).toString();
            String txt = EditCaptionHelper.emojExcludeFilter(this.page, this.wdCaptionList, this.captionIndex, replacement, this.mSourceText, this.mSource, this.mEditCaptionCallback, this.paramsMap, this.pageWidth, this.pageHeight);
            if (!replacement.equals(txt)) {
                return "";
            }
            // Characters outside the font's code point range are removed only when the whole text
            // is set against an empty destination at 0, as setText filters do. Typed or pasted
            // chunks holding such characters are rejected entirely. Right-to-left characters are
            // stripped last, and null accepts the chunk.
            String sourceAfterFont = AppUtils.filterBaseOnCodePoint("", "", replacement, this.mSource.getFont().getCodePointRange());
            if (!TextUtils.equals(sourceAfterFont, replacement)) {
                return (source.length() == end - start && start == 0 && end == source.length() && dstart == 0 && dend == 0) ? sourceAfterFont : "";
            }
            String sourceAfterRTLCare = EditCaptionHelper.RTLExcludeFilter(sourceAfterFont);
            if (!sourceAfterFont.equals(sourceAfterRTLCare)) {
                return sourceAfterRTLCare;
            }
            return null;
        }
    }

    /**
     * Events sent from the caption editors to the hosting screen: focus index changes,
     * unsaved-change notices, completion with the all-empty flag, requests to focus a slot, Done
     * in RTL mode, requests to show the caption menu, and per-edit validation results for captions
     * and spine.
     */
    public interface CaptionEditCallback {
        void onCurrentCaptionIndexChange(int captionIndex);

        void onDirty();

        void onEditCaptionComplete(boolean singleEdited);

        void onFocusSlotChanged(String slotName);

        void onKeyboardActionDown();

        void onShowEditCaptionMenu();

        void onWatchResult(WDCaption caption, int captionIndex, CaptionTextState state, Editable editable);

        void onWatchSpineResult(WDCoverSpine spine, CaptionTextState state, Editable editable);
    }

    /**
     * TextWatcher that checks a caption after each edit. It handles placeholder text, marks the
     * caption as edited, and raises onDirty against the backup in the shared captionMap. It then
     * measures how much text fits, stores the CaptionTextState tag, recolours spans and the row
     * background, and reports the result through onWatchResult. The text field is the same object
     * that is stored as the tag, so clearing it also resets the tag.
     */
    public static class CaptionTextWatcher implements TextWatcher {
        String lastColor;
        CaptionTextState text = new CaptionTextState();
        private int mCaptionIndex = 0;
        private boolean isRTL = false;
        private BaseActivity activity;
        EditText mEditText;
        PhotoSlotBase mCaptionSlot;
        private WDPage mPage;
        private WDCaption mCaptionSource;
        private MyForegroundSpan[][] mLineSpans;
        private CaptionEditCallback mEditCaptionCallback;
        private HashMap<String, WDCaption> mCaptionSourceMap;
        HashMap<String, TextLayoutParams> paramsMap;
        private int pageWidth;
        private int pageHeight;

        public CaptionTextWatcher(BaseActivity activity, WDPage page, WDCaption caption, EditText editText, PhotoSlotBase slot, int index, MyForegroundSpan[][] lineSpans, CaptionEditCallback callback, HashMap<String, WDCaption> captionSourceMap, HashMap<String, TextLayoutParams> paramsMap, int pageWidth, int pageHeight, boolean isRTL) {
            this.activity = activity;
            this.mEditText = editText;
            this.mCaptionSlot = slot;
            this.mCaptionIndex = index;
            this.mPage = page;
            this.mCaptionSource = caption;
            this.mLineSpans = lineSpans;
            this.mEditCaptionCallback = callback;
            this.mCaptionSourceMap = captionSourceMap;
            this.paramsMap = paramsMap;
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
            this.isRTL = isRTL;
        }

        /**
         * Marks the caption as locally edited and only prints any exception.
         */
        private void _markCaptionLocalEdited() {
            try {
                this.mCaptionSource.setIsLocalEdited(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            boolean lineBreaksChanged;
            // typing into an untouched cover placeholder drops the placeholder text
            if (this.mPage != null && ((this.mPage.getPageType() == WDPage.PageType.CoverFront || this.mPage.getPageType() == WDPage.PageType.CoverRear) && !this.mCaptionSource.isLocalEdited() && s.toString().contains(EditCaptionHelper.getPlaceHolderText(this.mPage, this.mCaptionSource.getSlotName())) && !s.toString().equals(EditCaptionHelper.getPlaceHolderText(this.mPage, this.mCaptionSource.getSlotName())))) {
                // For example, with placeholder "Your Title", typing "A" after it yields "A" with
                // the cursor at 1. This setText runs this watcher again for the shortened text, so
                // that nested call does the validation; this outer call only reports and returns.
                this.mEditText.setText(s.toString().replace(EditCaptionHelper.getPlaceHolderText(this.mPage, this.mCaptionSource.getSlotName()), ""));
                this.mEditText.setSelection(s.toString().replace(EditCaptionHelper.getPlaceHolderText(this.mPage, this.mCaptionSource.getSlotName()), "").length());
                if (this.mEditCaptionCallback != null) {
                    this.mEditCaptionCallback.onWatchResult(this.mCaptionSource, this.mCaptionIndex, this.text, s);
                }
                return;
            }
            String place_holder_text = EditCaptionHelper.getPlaceHolderText(this.mPage, this.mCaptionSource.getSlotName());
            // On inner pages any text other than the placeholder marks the caption as edited.
            if (this.mPage != null && this.mPage.getPageType() == WDPage.PageType.Page && !this.mCaptionSource.isLocalEdited() && !s.toString().equals(place_holder_text)) {
                try {
                    this.mCaptionSource.setIsLocalEdited(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (this.mPage != null && this.mPage.getPageType() == WDPage.PageType.Page && !this.mCaptionSource.isLocalEdited() && s.toString().contains(place_holder_text) && !s.toString().equals(place_holder_text)) {
                this.mEditText.setText(s.toString().replace(place_holder_text, ""));
                this.mEditText.setSelection(s.toString().replace(place_holder_text, "").length());
            }
            this.lastColor = this.mCaptionSource.getColor();
            String content = s.toString();
            // Cover captions become edited once their text differs from the placeholder, including
            // when they are cleared to empty.
            if (this.mPage != null && ((this.mPage.getPageType() == WDPage.PageType.CoverFront || this.mPage.getPageType() == WDPage.PageType.CoverRear) && !EditCaptionHelper.getPlaceHolderText(this.mPage, this.mCaptionSource.getSlotName()).equals(s.toString()) && !s.toString().equals(place_holder_text))) {
                _markCaptionLocalEdited();
            }
            // onDirty fires on every change while the text differs from the content backed up when
            // the row was built.
            if (this.mCaptionSourceMap.get(this.mCaptionSlot.slotName) != null && !s.toString().equals(this.mCaptionSourceMap.get(this.mCaptionSlot.slotName).getContent())) {
                this.mEditCaptionCallback.onDirty();
            }
            if (!TextUtils.isEmpty(s.toString())) {
                this.text.clear();
                BaseActivity baseActivity = this.activity;
                // Inside the design activity the fitting size comes from the page size of the
                // page's book. It replaces the constructor values for this call and for later
                // ones.
                if (baseActivity instanceof WDDesignPhotoBookActivity) {
                    SizeF size = ((WDDesignPhotoBookActivity) baseActivity).getPageSize(this.mPage.getParent());
                    if (size != null) {
                        this.pageWidth = (int) size.width;
                        this.pageHeight = (int) size.height;
                    }
                }
                String lastValidText = null;
                // Multi-line slots need the TextLayoutParams entry built by
                // refreshMultiLineValues. Without it nothing is measured, and the cleared state
                // stays in the tag.
                if (this.mPage.isCaptionMultiLine(this.mCaptionSource.getSlotName())) {
                    TextLayoutParams textLayoutParams = this.paramsMap.get(this.mCaptionSource.getSlotName());
                    if (textLayoutParams != null) {
                        // Front-cover multi-line captions are refitted through
                        // CaptionLayoutHelper. Other pages validate against the stored params with
                        // TextFitter.validateComments. Both store the resulting line breaks and
                        // maximum line count on the caption.
                        if (this.mPage.isCoverFront()) {
                            MultiLineFontParam params = CaptionLayoutHelper.getInstance().refreshMultiLineCaptionContentAndFontSize(this.mPage.getParent(), this.mPage, this.mCaptionSlot, content, this.pageWidth, this.pageHeight);
                            if (params != null) {
                                lastValidText = params.validString;
                                lineBreaksChanged = params.exceedsMaxLineCount;
                                this.mCaptionSource.setLineBreaks(params.lineBreaks);
                                this.mCaptionSource.setLineBreaks_CaptionMaxLineCount(params.maxLineCount);
                            } else {
                                lineBreaksChanged = false;
                            }
                        } else {
                            MultiLineFontParam params = TextFitter.validateComments(content, textLayoutParams);
                            if (params != null) {
                                lastValidText = params.validString;
                                this.mCaptionSource.setLineBreaks(params.lineBreaks);
                                this.mCaptionSource.setLineBreaks_CaptionMaxLineCount(params.maxLineCount);
                                lineBreaksChanged = params.exceedsMaxLineCount;
                            } else {
                                lineBreaksChanged = false;
                            }
                        }
                    } else {
                        lineBreaksChanged = false;
                    }
                } else {
                    FitResult result = EditCaptionHelper.refreshCaptionContentAndFontSize(this.activity, this.mPage, this.mCaptionSlot, content, this.pageWidth, this.pageHeight);
                    if (result != null) {
                        lastValidText = result.text;
                    }
                    lineBreaksChanged = false;
                }
                if (!TextUtils.isEmpty(lastValidText)) {
                    // exceedsMaxLineCount makes the state invalid even when every character fits.
                    // For example, text that fits by width but needs one line more than allowed
                    // gives the overflow "" and isValid false.
                    if (!content.equals(lastValidText) || lineBreaksChanged) {
                        // For example, content "Hello world" with fitting text "Hello" gives the
                        // overflow " world".
                        String lastInValidText = content.substring(lastValidText.length(), content.length());
                        this.text.isValid = lastInValidText.length() <= 0 && !lineBreaksChanged;
                        if (lastInValidText.length() > 0) {
                            char first = lastInValidText.charAt(0);
                            char last = lastValidText.charAt(lastValidText.length() - 1);
                            char[] chars = {last, first};
                            // keep an emoji that is split at the boundary on the valid side
                            if (CommonUtils.isEmojiString(String.valueOf(chars))) {
                                StringBuilder sb = new StringBuilder();
                                sb.append(lastValidText);
                                sb.append(first);
                                lastValidText = sb.toString();
                                if (lastInValidText.length() >= 2) {
                                    lastInValidText.substring(1, lastInValidText.length() - 1);
                                }
                            }
                        }
                        this.text.validText = lastValidText;
                        this.text.overflowText = lastInValidText;
                        this.mEditText.setTag(this.text);
                    } else {
                        this.text.isValid = true;
                        this.text.validText = content;
                        this.mEditText.setTag(this.text);
                    }
                }
            } else {
                this.text.isValid = true;
                this.text.validText = "";
                this.text.overflowText = "";
                this.mEditText.setTag(this.text);
            }
            // Only MyForegroundSpan instances are removed, so spans of other types on the text
            // survive each pass.
            if (this.mLineSpans[this.mCaptionIndex][0] != null) {
                MyForegroundSpan[] spans = s.getSpans(0, s.length(), MyForegroundSpan.class);
                for (MyForegroundSpan removeSpan : spans) {
                    s.removeSpan(removeSpan);
                }
            }
            if (this.mLineSpans[this.mCaptionIndex][1] != null) {
                MyForegroundSpan[] spans = s.getSpans(0, s.length(), MyForegroundSpan.class);
                for (MyForegroundSpan removeSpan : spans) {
                    s.removeSpan(removeSpan);
                }
            }
            // The valid-part span is created once with the caption colour read at the start of
            // this pass. Later colour changes replace it through changeTextColor.
            if (this.mLineSpans[this.mCaptionIndex][0] == null) {
                this.mLineSpans[this.mCaptionIndex][0] = new MyForegroundSpan(CommonUtils.colorWithHexString(this.lastColor));
            }
            s.setSpan(this.mLineSpans[this.mCaptionIndex][0], 0, this.text.validText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A focused row shows the highlight colour, or the invalid colour when the text
            // overflows. An unfocused row shows the invalid colour only while overflowing, and is
            // otherwise grey in RTL mode or transparent.
            if (this.mEditText.hasFocus()) {
                if (!this.text.isValid) {
                    if (this.mLineSpans[this.mCaptionIndex][1] == null) {
                        this.mLineSpans[this.mCaptionIndex][1] = new MyForegroundSpan(PurpleRainApp.getLastInstance().getResources().getColor(R.color.invalid_caption_color));
                    }
                    s.setSpan(this.mLineSpans[this.mCaptionIndex][1], this.text.validText.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((View) this.mEditText.getParent()).setBackgroundResource(R.color.invalid_caption_color);
                } else {
                    ((View) this.mEditText.getParent()).setBackgroundResource(R.color.button_light_color);
                }
            } else if (!this.text.isValid) {
                if (this.mLineSpans[this.mCaptionIndex][1] == null) {
                    this.mLineSpans[this.mCaptionIndex][1] = new MyForegroundSpan(PurpleRainApp.getLastInstance().getResources().getColor(R.color.invalid_caption_color));
                }
                s.setSpan(this.mLineSpans[this.mCaptionIndex][1], this.text.validText.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((View) this.mEditText.getParent()).setBackgroundResource(R.color.invalid_caption_color);
            } else if (this.isRTL) {
                ((View) this.mEditText.getParent()).setBackgroundResource(R.color.gray_dc);
            } else {
                ((View) this.mEditText.getParent()).setBackgroundResource(android.R.color.transparent);
            }
            // On a front cover without a slot background the clear icon comes back once there is
            // text, because clearing the field removes it.
            if (this.mPage.getPageType() == WDPage.PageType.CoverFront && !this.mCaptionSlot.hasBackground && !s.toString().isEmpty() && this.mEditText.getCompoundDrawables()[2] == null) {
                Drawable drawableLeft = ContextCompat.getDrawable(PurpleRainApp.getLastInstance(), android.R.drawable.presence_offline);
                drawableLeft.setBounds(0, 0, CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0f), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0f));
                this.mEditText.setCompoundDrawables(null, null, drawableLeft, null);
            }
            if (this.mEditCaptionCallback != null) {
                this.mEditCaptionCallback.onWatchResult(this.mCaptionSource, this.mCaptionIndex, this.text, s);
            }
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }
    }

    /**
     * ForegroundColorSpan that keeps its colour so updateDrawState can tell whether it is the
     * invalid-text span; for that span it clears any shader, such as the foil set by
     * addFoilToPaint, so the invalid colour shows.
     */
    public static class MyForegroundSpan extends ForegroundColorSpan {
        private int color;

        public MyForegroundSpan(int color) {
            super(color);
            this.color = color;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // the invalid-text color must not be covered by a foil shader
            if (this.color == PurpleRainApp.getLastInstance().getResources().getColor(R.color.invalid_caption_color)) {
                ds.setShader(null);
            }
            super.updateDrawState(ds);
        }
    }
}
