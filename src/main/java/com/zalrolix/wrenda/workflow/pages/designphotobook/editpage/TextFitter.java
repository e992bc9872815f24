/*
 * Fits caption text into a slot on a photobook page. It derives a starting font size from the
 * slot's maximum line height and the font's metrics, then shrinks the size or trims trailing
 * characters until the text fits. run fits one line of a page caption and runForSpine fits one
 * line on the book spine. getMultiLineParam lowers the size in 1% steps and lays the text out
 * through validateComments to learn how much of it fits. Callers set the public fields
 * (textContent, page, slotKey, pageView, pageSize or textBounds) before calling. run and
 * runForSpine cut textContent in place, and the measuring helpers read textContent, page and
 * slotKey from these fields, so every measurement reflects the text as currently trimmed.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Size;
import android.view.WindowManager;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.FontInfo;
import com.zalrolix.wrenda.mode.FontManager;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlotBase;
import com.zalrolix.wrenda.mode.PhotoSlotScaled;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDCoverSpine;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDEditMenuView;

import java.util.ArrayList;

/**
 * 文字自适应文本框大小，并返回最终fontSize、fontScale。
 */
public class TextFitter {

    /**
     * Log tag shared by instance and static methods, including validateComments and
     * initCaptionTracking.
     */
    public static final String TAG = TextFitter.class.getSimpleName();

    // 原内容
    public String textContent;

    // 文字在页面中的范围
    public RectF textBounds;

    // 页面，用于辅助计算slot的范围
    public WDPage page;

    // WDPageView
    public WDPageView pageView;

    // slot的key，用于计算slot的范围
    public String slotKey;

    // 页面大小，辅助计算slot范围
    public SizeF pageSize;

    // 页面边界范围，辅助计算slot范围
    public RectF pageBounds;

    /**
     * Read only when useScreenSize is set, to subtract the status bar height; when null that
     * height counts as 0.
     */
    public Activity activity;

    // 是否自动从屏幕范围计算textBounds
    public boolean useScreenSize;

    public boolean fontChanged;

    // 最大计算次数
    private final int maxAttempts=1000;

    // 默认文字的bounding高度比例（text bounds height）
    private final float defaultLineScale=0.73394495f;

    public boolean enabled=false;

    /**
     * runForSpine uses these two values as the page dimensions in place of a page view; with both
     * at 0 the slot bounds collapse to a zero-size rectangle.
     */
    public float spineWidth=0;
    public float spineHeight=0;

    /**
     * Single-line fit for the spine. The font size is fixed at the value derived from the slot
     * height and is never shrunk; only trailing characters are removed until the measured width
     * fits. fontScale is returned as 1 / bounding_box.
     */
    public FitResult runForSpine() {
        if (TextUtils.isEmpty(textContent)) {
            Logger.error(TAG, "run--->textContent = null!");
        }

        // Slot width and height are fractions of the spine dimensions, so kPageWidth and
        // kPageHeight are the slot's pixel size, e.g. spineWidth 100 × slot.width 0.8 = 80.
        PhotoSlotScaled slot = DimensionHelper.getInstance().getSpineSlot();
        float pageW = spineWidth;
        float pageH = spineHeight;

        float kPageWidth = pageW * slot.width;
        float kPageHeight = pageH * slot.height;

        // 0.set textBounds
        if (textBounds == null || textBounds.isEmpty()) {
            textBounds = new RectF(0, 0, kPageWidth, kPageHeight);
        }
        // Widens the fit limit by 2 px. Because textBounds is a field, each further call on the
        // same instance adds another 2.
        textBounds.right += 2;

        // 1.set kMaxHeightOfLine
        float slotBoundingBoxScale = slot.maxHeight;
        // A maxHeight within 0.01 of zero is treated as unset, and the default ratio is used
        // instead.
        if (Math.abs(slotBoundingBoxScale - 0) < 0.01f) {
            slotBoundingBoxScale = defaultLineScale;
        }
        // Maximum glyph height for one line, e.g. bounds height 40 × scale 0.5 = 20.
        float kMaxHeightOfLine = textBounds.height() * slotBoundingBoxScale;

        // 2.set kMaxLineHeight
        WDCoverSpine captionInfo = PhotoBookManager.getInstance().getCurrentPhotoBook().getCoverSpine();
        // Without cover spine data or a font, the line height stays kMaxHeightOfLine and fontScale
        // stays 1.
        float kMaxLineHeight = kMaxHeightOfLine;
        float mFontScale = 1;
        if (captionInfo != null) {
            FontInfo font = captionInfo.getFont();
            if (font != null) {
                float bounding_box = font.getBounding_box();
                mFontScale = 1 / bounding_box;
                float size_scale = font.getSize_scale();
                // font size adjust
                FontInfo old = WDCaption.fontNameByNameString(slot.face);
                kMaxLineHeight = kMaxHeightOfLine * bounding_box;
                kMaxLineHeight = kMaxLineHeight * (size_scale / old.getSize_scale());
            }

        } else {
            Logger.error(TAG, "run--->captionInfo==null!");
        }

        // 3.get fontSize
        float fH = getFontHeight(10, captionInfo);
        float kMaxFontSize = 10 * kMaxLineHeight / fH;

        float width = textBounds.width();

        // 3. get textSize
        RectF textSize = new RectF(0, 0, this.getFontWidth(kMaxFontSize, captionInfo), this.getFontHeight(kMaxFontSize, captionInfo));

        // 4.adjust fontSize
        boolean first = true;

        int _counter = 0;

        // The first pass measures the untrimmed text. Each later pass first removes one character,
        // or two for an emoji pair. The loop stops when the width fits, when the text is empty, or
        // after maxAttempts passes.
        while (true) {
            if (!first) {

                // The last two chars are tested as one emoji, so a surrogate pair is removed
                // whole. For a one-char text, charAt(-1) throws and the exception is caught;
                // endString stays null and a single char is removed.
                if (textContent.length() > 0) {
                    String endString = null;
                    try {
                        char[] chars = new char[2];
                        chars[0] = textContent.charAt(textContent.length() - 2);
                        chars[1] = textContent.charAt(textContent.length() - 1);
                        endString = String.valueOf(chars);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!TextUtils.isEmpty(endString) && CommonUtils.isEmojiString(endString)) {
                        textContent = textContent.substring(0, textContent.length() - 2);
                    } else {
                        textContent = textContent.substring(0, textContent.length() - 1);
                    }
                } else {
                    break;
                }
            }
            first = false;
            textSize = new RectF(0, 0, this.getFontWidth(kMaxFontSize, captionInfo), this.getFontHeight(kMaxFontSize, captionInfo));

            _counter++;
            if (_counter > maxAttempts) {
                Logger.debug(TAG, "break 2!");
                break;
            }
            // A 0.01 px tolerance absorbs float error in the comparison against the slot width.
            if (textSize.width() <= width + 0.01f) {
                break;
            }
        }

        FitResult result = new FitResult();
        result.text = this.textContent;
        // The size is always the starting kMaxFontSize; the text length is the only thing
        // adjusted.
        result.fontSize = kMaxFontSize;
        result.fontScale = mFontScale;
        return result;
    }

    /**
     * Multi-line fit. On cover pages, starting at kMaxFontSize, it lowers the size 1% per pass
     * until the whole text fits in the slot height or the minimum size is reached. Other pages get
     * a single pass at the maximum size. isSpine chooses between a line height taken from the
     * caption's font scales and one taken from the slot's maxHeight plus leading.
     */
    public MultiLineFontParam getMultiLineParam(boolean isSpine) {

        if (TextUtils.isEmpty(textContent)) {
            Logger.error(TAG, "run--->textContent = null!");
        }
        if (TextUtils.isEmpty(slotKey)) {
            Logger.error(TAG, "run--->slotKey = null!");
        }
        if (pageView == null) {
            Logger.error(TAG, "run--->pageView = null!");
        }
        // Falls back to the page of the view. After this, page must be non-null, because it is
        // dereferenced right below.
        if (page == null) {
            Logger.error(TAG, "run--->page = null!");
            if (pageView != null) {
                page = pageView.getWDPage();
            }
        }

        PhotoSlotBase slot = page.getCaptionSlot(slotKey);

        float pageW = 0;
        float pageH = 0;
        if (pageView != null) {
            pageW = pageView.getPageWidth();
            // Page height is derived from the width and the book's page ratio, not from the view's
            // height.
            pageH = pageW * DimensionHelper.getInstance().getCurrentBookPageRatio();
        }

        // When there is no view or it has no width yet, pageBounds supplies the width, so it must
        // then be set.
        if (pageW <= 0 || pageH <= 0) {
            pageW = pageBounds.width();
            pageH = pageW * DimensionHelper.getInstance().getCurrentBookPageRatio();
        }

        float kPageWidth = pageW * slot.width;
        float kPageHeight = pageH * slot.height;

        // 0.set textBounds
        if (textBounds == null || textBounds.isEmpty()) {
            textBounds = new RectF(0, 0, kPageWidth, kPageHeight);
        }

        // 页面大小有变，说明slot信息和传入的textBounds不统一了，需要根据textBounds重新计算页面大小
        if (Math.abs(kPageWidth - textBounds.width()) > 5) {
            float newWidth = textBounds.width() / slot.width;
            float newHeight = newWidth * DimensionHelper.getInstance().getCurrentBookPageRatio();
            kPageWidth = newWidth * slot.width;
            kPageHeight = newHeight * slot.height;
        }

        // 1.set kMaxHeightOfLine
        float slotBoundingBoxScale = slot.maxHeight;

        if (Math.abs(slotBoundingBoxScale - 0) < 0.01f) {
            slotBoundingBoxScale = defaultLineScale;
        }

        float kMaxHeightOfLine = textBounds.height() * slotBoundingBoxScale;

        // 2.set kMaxLineHeight
        WDCaption captionInfo = page.getCaption(slotKey);
        // For multi-line captions the font's physical scale is applied before the size_scale
        // adjustment below.
        if (page.isCaptionMultiLine(slotKey)) {
            // 这里物理高度和字体有关，每个字体的基准都不一样
            kMaxHeightOfLine = kMaxHeightOfLine * captionInfo.getTextFontPhysicalScale(captionInfo.getFont());
        }
        float mFontScale = 1;
        FontInfo font = null;
        if (captionInfo != null) {
            // 多行文字使用文字本身的字体，其他情况都使用Hind字体做基准
            font = page.isCaptionMultiLine(slotKey) ? captionInfo.getFont() : FontManager.getInstance().getFont("Hind");
            if (font != null) {
                float bounding_box = font.getBounding_box();
                // Here fontScale is bounding_box itself, unlike the inverse used by run and
                // runForSpine; it converts glyph height into line height at 264.
                mFontScale = bounding_box;
                float size_scale = font.getSize_scale();
                // font size adjust
                FontInfo old = WDCaption.fontNameByNameString(slot.face);
                kMaxHeightOfLine = kMaxHeightOfLine * (size_scale / old.getSize_scale());
            }
        } else {
            Logger.error(TAG, "run--->captionInfo==null!");
        }
        float kMaxLineHeight = kMaxHeightOfLine * mFontScale;

        // 3.get fontSize
        float fH = getFontHeight(10, captionInfo);
        float kMaxFontSize = 10 / fH * kMaxLineHeight;

        // Floor for the shrinking loop: the size never drops below this fixed ratio of the
        // maximum.
        float kMinFontSize = kMaxFontSize * 0.71428573f;

        // 4.adjust fontSize
        int textLineCount = 0;
        MultiLineFontParam param = new MultiLineFontParam();

        // lineHeight and finalLineHeight start at their maximum values and are rescaled with the
        // font size on each later pass.
        float lineHeight = kMaxHeightOfLine;
        float finalLineHeight = kMaxLineHeight;
        float finalFontSize = kMaxFontSize;

        while (true) {
            // textLineCount counts passes, not text lines; only passes after the first shrink the
            // size.
            if (textLineCount > 0) {
                // 1% steps, e.g. 30 → 29.7 → 29.403. If the next step falls below the minimum, the
                // loop exits and param keeps the values from the last completed pass.
                finalFontSize = finalFontSize * 0.99f;
                if (finalFontSize < kMinFontSize) {
                    break;
                }
                // Line height scales linearly with the font size relative to kMaxFontSize.
                lineHeight = finalFontSize / kMaxFontSize * kMaxHeightOfLine;
                finalLineHeight = lineHeight * mFontScale;
            }

            textLineCount++;

            // lineSpace is the extra gap between consecutive lines: the line pitch minus the glyph
            // line height. It becomes DynamicLayout's spacingAdd.
            if (isSpine) {
                param.fontSize = finalFontSize;
                param.lineHeight = captionInfo.getLineHeightScale(captionInfo.getFont()) * lineHeight;
                if (page.isCoverFront()){
                    param.lineHeight = param.lineHeight *captionInfo.getLineSpaceFactor(captionInfo.getFont(), slot);
                }
                param.lineSpace = param.lineHeight - finalLineHeight;
            }else {
                // 随着字体大小的变化，默认的字体行距也同比例变化
                param.fontSize = finalFontSize;
                // maxHeight and leading are fractions of the slot height, e.g. (0.2 + 0.05) × 100
                // = 25 at full size and 22.5 at 90% size.
                param.lineHeight = (float)((slot.maxHeight * kPageHeight) + (slot.leading * kPageHeight)) * (finalFontSize / kMaxFontSize);
                param.lineSpace = param.lineHeight - finalLineHeight;
            }

            // 按5倍尺寸排版测试，提高测试精确度
            TextLayoutParams tlp = new TextLayoutParams();
            float layoutTextSize = finalFontSize * 5;
            // The paint uses the font chosen above (the caption font for multi-line captions, Hind
            // otherwise) and the slot's tracking.
            tlp.paint = TextFitter.initTextPaint(font, layoutTextSize, initCaptionTracking(page, slotKey));
            tlp.textSize = layoutTextSize;
            tlp.lineSpacing = param.lineSpace * 5;
            tlp.width = kPageWidth * 5;
            tlp.height = kPageHeight * 5;

            // validateComments returns null for empty text; param then keeps its defaults, e.g. an
            // empty validString.
            MultiLineFontParam validated = TextFitter.validateComments(textContent, tlp);
            if (validated != null) {
                param.maxLineCount = validated.maxLineCount;
                param.validString = validated.validString;
                param.lineBreaks = validated.lineBreaks;
                param.maxLengthLine = validated.maxLengthLine;
                param.exceedsMaxLineCount = validated.exceedsMaxLineCount;
            }

            // Retries only on cover pages, and only while the laid-out text was cut short or
            // overflowed and the size is still above the minimum.
            if ((!TextUtils.equals(param.validString, textContent) || param.exceedsMaxLineCount)
                    && finalFontSize > kMinFontSize && page.isCover()) {
                continue;
            }
            break;
        }

        if (textContent == null || param.validString == null) {
            Logger.debug("test font", "font size = " + param.fontSize + " original content size = 0 valid content size = 0 param = " + param);
        } else {
            Logger.debug("test font", "font size = " + param.fontSize + " original content size = " + textContent.length() + " valid content size = " + param.validString.length() + " param = " + param);
        }

        return param;
    }

    /**
     * 单行文字适配文本框，返回截断后的文字、字号和字体缩放
     */
    public FitResult run() {


        // These checks only log. page must be set, since run has no pageView fallback, and
        // pageSize must be set unless useScreenSize is true.
        if (TextUtils.isEmpty(textContent)) {
            Logger.error(TAG, "run--->textContent = null!");
        }
        if (TextUtils.isEmpty(slotKey)) {
            Logger.error(TAG, "run--->slotKey = null!");
        }
        if (pageView == null) {
            Logger.error(TAG, "run--->pageView = null!");
        }

        FitResult result = new FitResult();
        result.text = this.textContent;

        PhotoSlotBase slot = page.getCaptionSlot(slotKey);

        // Estimates the on-screen page width: the vertical space left after the menus and status
        // bar sets the side margins, which are removed from the screen's short side together with
        // 30 dp of padding.
        if (useScreenSize) {
            Size screenSize = CommonUtils.getScreenSize(PurpleRainApp.getLastInstance());

            // Width is taken as the shorter screen side and height as the longer, whatever the
            // current rotation.
            Size realSize = new Size(Math.min(screenSize.getWidth(), screenSize.getHeight()), Math.max(screenSize.getWidth(), screenSize.getHeight()));
            int statusHeight = 0;
            if (activity != null) {
                statusHeight = CommonUtils.getStatusHeight(activity);
            }
            // Two menu lines, a 48 dp bar and the status bar are subtracted from the screen
            // height.
            int bottomMenuHeight = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDEditMenuView.menuLineHeightDp) * 2 + CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 48f) + statusHeight;

            float cbrW, cbrH;
            int horizontalPadding = 30;
            float verticalPadding = realSize.getHeight() - bottomMenuHeight;
            float avaialWidth = realSize.getWidth() - verticalPadding * WDEditPageFragment.sideMarginRatio*2 - AppUtils.dipToPixels(horizontalPadding);
            // Pages without a parent book use "1.2" to look up the page ratio.
            String version = "1.2";
            if (page.getParent() != null) {
                version = page.getParent().getDimensionVersion();
            }
            cbrW = avaialWidth;
            cbrH = avaialWidth * DimensionHelper.getInstance().getPageRatioByVersion(page.isSquare(), version);
            float kPageWidth = cbrW * slot.width;
            float kPageHeight = cbrH * slot.height;

            // In both branches any caller-supplied textBounds is replaced.
            textBounds = new RectF(0, 0, kPageWidth, kPageHeight);
        } else {
            float pageW = this.pageSize.width;
            float pageH = this.pageSize.height;
            float kPageWidth = pageW * slot.width;
            float kPageHeight = pageH * slot.height;
            textBounds = new RectF(0, 0, kPageWidth, kPageHeight);
        }

        float slotBoundingBoxScale = slot.maxHeight;

        if (Math.abs(slotBoundingBoxScale - 0) < 0.01f) {
            slotBoundingBoxScale = defaultLineScale;
        }

        float kMaxHeightOfLine = textBounds.height() * slotBoundingBoxScale;
        WDCaption captionInfo = page.getCaption(slotKey);
        float kMaxLineHeight = kMaxHeightOfLine;
        if (captionInfo != null) {
            // The physical scale is applied first; bounding_box and the size_scale ratio are
            // multiplied in after it.
            kMaxLineHeight = kMaxHeightOfLine * captionInfo.getTextFontPhysicalScale(captionInfo.getFont());
        }
        float mFontScale = 1;
        if (captionInfo != null) {
            FontInfo font = captionInfo.getFont();
            if (font != null) {
                float bounding_box = font.getBounding_box();
                mFontScale = 1/bounding_box;
                float size_scale = font.getSize_scale();
                // font size adjust
                FontInfo old = WDCaption.fontNameByNameString(slot.face);
                kMaxLineHeight = kMaxLineHeight * bounding_box;
                kMaxLineHeight = kMaxLineHeight * (size_scale / old.getSize_scale());
            }
        } else {
            Logger.error(TAG, "run--->captionInfo==null!");
        }

        float fH = getFontHeight(10, captionInfo);
        float kMaxFontSize = 10 / fH * kMaxLineHeight;

        RectF textSize = new RectF(0, 0, this.getFontWidth(kMaxFontSize, captionInfo), this.getFontHeight(kMaxFontSize, captionInfo));

        // Since fH is the same measurement, kMinFontSize comes out as kMaxFontSize times the same
        // ratio.
        float kMinLineHeight = kMaxLineHeight * 0.71428573f;
        float kMinFontSize = kMinLineHeight * (10 / getFontHeight(10, captionInfo));
        float kWidthLimitSize = textBounds.width();

        float fontSize;
        float currentFontSize = kMaxFontSize;

        int _counter = 0;
        // Step 0 shrinks by 1% until the font height fits the maximum line height, for at most 11
        // shrinks.
        while (true) {

            // 0
            if (textSize.height() <= kMaxLineHeight + 0.01f) {
                break;
            }

            currentFontSize *= 0.99f;
            textSize = new RectF(0, 0, this.getFontWidth(currentFontSize, captionInfo), this.getFontHeight(currentFontSize, captionInfo));
            _counter++;

            if (_counter > 10) {
                Logger.debug(TAG, "break 0!");
                break;
            }
        }

        // 1
        if (textSize.width() > kWidthLimitSize + 0.01f) {
            fontSize = kWidthLimitSize * currentFontSize / textSize.width();
            float tempWidth;

            tempWidth = this.getFontWidth(fontSize, captionInfo);

            int widthCounter = 0;
            while (true) {
                if (tempWidth <= kWidthLimitSize + 0.01f) {
                    break;
                }

                fontSize = fontSize * 0.99f;

                if (widthCounter++ > 10) {
                    break;
                }
                tempWidth = this.getFontWidth(fontSize, captionInfo);
            }

            textSize = new RectF(0, 0, this.getFontWidth(fontSize, captionInfo), this.getFontHeight(fontSize, captionInfo));

        } else {
            fontSize = currentFontSize;
        }

        // 2
        if ((textSize.height() < kMinLineHeight - 0.01f) || fontSize < kMinFontSize) {
            textSize = new RectF(0, 0, this.getFontWidth(kMinFontSize, captionInfo), this.getFontHeight(kMinFontSize, captionInfo));
            fontSize = kMinFontSize;
            currentFontSize = fontSize;
        }

        // _counter continues from step 0
        while (true) {

            if (!(textSize.height() < kMinLineHeight - 0.01f)) {
                currentFontSize = fontSize;
                break;
            }

            currentFontSize = currentFontSize * 1.01f;
            textSize = new RectF(0, 0, this.getFontWidth(currentFontSize, captionInfo), this.getFontHeight(currentFontSize, captionInfo));

            _counter++;
            if (_counter > 10) {
                Logger.debug(TAG, "break 1!");
                break;
            }
            fontSize = currentFontSize;
        }

        // The font size is fixed from here on; only trailing characters are removed, with the same
        // emoji-pair rule as runForSpine.
        boolean first = true;

        int trimCounter = 0;

        while (true) {
            if (!first) {

                if (textContent.length() > 0) {
                    String endString = null;
                    try {
                        char[] chars = new char[2];
                        chars[0] = textContent.charAt(textContent.length() - 2);
                        chars[1] = textContent.charAt(textContent.length() - 1);
                        endString = String.valueOf(chars);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!TextUtils.isEmpty(endString) && CommonUtils.isEmojiString(endString)) {
                        textContent = textContent.substring(0, textContent.length() - 2);
                    } else {
                        textContent = textContent.substring(0, textContent.length() - 1);
                    }
                } else {
                    break;
                }
            }
            first = false;
            textSize = new RectF(0, 0, this.getFontWidth(currentFontSize, captionInfo), this.getFontHeight(currentFontSize, captionInfo));

            trimCounter++;
            // Same limit as maxAttempts.
            if (trimCounter > 1000) {
                Logger.debug(TAG, "break 2!");
                break;
            }
            if (textSize.width() <= kWidthLimitSize+0.01f) {
                break;
            }
        }

        result.text = this.textContent;
        result.fontSize = currentFontSize;
        // Applied to the final size whichever caption slot is being fitted.
        result.fontSize = adjustForFontName(result.fontSize);
        result.fontScale = mFontScale;


        Logger.debug(TAG, "kMaxLineHeight = " + kMaxLineHeight + ", kMinLineHeight = " + kMinLineHeight);
        Logger.debug(TAG, "maxFontSize = " + kMaxFontSize + ", minFontSize = " + kMinFontSize);
        Logger.debug(TAG, "fontSize = " + result.fontSize + ", text = " + textContent);
        Logger.debug(TAG, "textSize = " + textSize);
        return result;
    }

    /**
     * Only for pages with at least two captions and a set pageSize: if any caption's font export
     * name is "Niconne" (case-insensitive), the size is scaled by 0.82, e.g. 20 → 16.4. In
     * screen-size mode with a null pageSize the size passes through unchanged.
     */
    private float adjustForFontName(float maxFontSize) {

        if(page.getAllCaptions().size() < 2) {return maxFontSize;}
        if (pageSize == null) {return maxFontSize;}
        float factor = 1.0f;
        for (WDCaption caption : page.getAllCaptions()) {
            // Every caption on the page must have a non-null font here.
            String number = caption.getFont().getFont_export_name();
            if(number.equalsIgnoreCase("Niconne")) {
                factor = 0.82f;
            }
        }
        maxFontSize *= factor;
        return maxFontSize;
    }

    /**
     * Output of run and runForSpine: the possibly trimmed text, the size, and the font scale
     * factor.
     */
    public static class FitResult {
        public String text;
        public float fontSize;
        public float fontScale;
    }

    /**
     * Line height is the distance from ascent (negative) to descent, so it depends only on the
     * typeface and size, not on textContent. A non-null captionInfo must return a non-null font.
     */
    public float getFontHeight(float fontSize, WDCoverSpine captionInfo) {
        Paint text = new Paint();
        text.setTextSize(fontSize);
        if (captionInfo != null) {
            text.setTypeface(captionInfo.getFont().getTypeface());
        } else {
            Logger.error(TAG, "getFontHeight--->captionInfo==null!");
        }
        text.setAntiAlias(true);
        text.setStyle(Paint.Style.STROKE);
        Paint.FontMetrics fontMetrics = text.getFontMetrics();
        return -fontMetrics.ascent + fontMetrics.descent;
    }

    /**
     * Same measurement as the spine variant, with the slot's tracking applied as letter spacing in
     * ems.
     */
    public float getFontHeight(float fontSize, WDCaption captionInfo) {
        Paint text = new Paint();
        text.setTextSize(fontSize);
        if (captionInfo != null) {
            text.setTypeface(captionInfo.getFont().getTypeface());
        } else {
            Logger.error(TAG, "getFontHeight--->captionInfo==null!");
        }
        text.setAntiAlias(true);
        text.setStyle(Paint.Style.STROKE);
        int tracking = initCaptionTracking(page, slotKey);
        text.setLetterSpacing(tracking / 1000f);
        Paint.FontMetrics fontMetrics = text.getFontMetrics();
        return -fontMetrics.ascent + fontMetrics.descent;
    }

    /**
     * Measures textContent at fontSize and at fontSize + 1, then interpolates by the fractional
     * part, e.g. size 20.4 with widths 100 and 105 gives 102.
     */
    public float getFontWidth(float fontSize, WDCoverSpine captionInfo) {
        Paint text = new Paint();
        text.setTextSize(fontSize);
        if (captionInfo != null) {
            text.setTypeface(captionInfo.getFont().getTypeface());
        } else {
            Logger.error(TAG, "getFontWidth--->captionInfo==null!");
        }
        text.setAntiAlias(true);
        text.setStyle(Paint.Style.STROKE);
        float smallNumber = text.measureText(textContent);
        text.setTextSize(fontSize + 1);
        float bigNumber = text.measureText(textContent);

        // 按字号的小数部分在相邻整数字号的宽度之间插值
        float offset = (fontSize - (int) fontSize) / 1;

        return smallNumber + offset * (bigNumber - smallNumber);
    }


    /**
     * Returns the integer width of the glyph ink bounds from getTextBounds, not the advance width.
     * With empty text the bounds stay empty, so the width is 0.
     */
    public float getFontWidth(float fontSize, WDCaption captionInfo) {
        Paint text = new Paint();
        text.setTextSize(fontSize);
        if (captionInfo != null) {
            text.setTypeface(captionInfo.getFont().getTypeface());
        } else {
            Logger.error(TAG, "getFontWidth--->captionInfo==null!");
        }
        text.setAntiAlias(true);
        text.setStyle(Paint.Style.STROKE);
        int tracking = initCaptionTracking(page,slotKey);
        text.setLetterSpacing(tracking/1000f);
        Rect bounds = new Rect();
        text.setTextSize(fontSize);
        if (!TextUtils.isEmpty(textContent)) {
            text.measureText(textContent);
            text.getTextBounds(textContent, 0, textContent.length(), bounds);
        }
        return bounds.width();
    }

    /**
     * Input for validateComments; width and height are the layout box in pixels at the same scale
     * as textSize.
     */
    public static class TextLayoutParams {
        // 行距
        public float lineSpacing = 0;
        // 字号
        public float textSize = 0;
        public int unusedCount = 0;
        // 宽
        public float width = 0;
        // 高
        public float height = 0;
        // 画笔
        public TextPaint paint = null;
    }

    /**
     * Tracking is in thousandths of an em and is converted to ems for setLetterSpacing. A null
     * fontInfo keeps the default typeface.
     */
    public static TextPaint initTextPaint(FontInfo fontInfo, float textSize, int tracking){
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        if (fontInfo!=null){
            textPaint.setTypeface(fontInfo.getTypeface());
        }
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize(textSize);
        textPaint.setLetterSpacing(tracking/1000f);
        return textPaint;
    }

    /**
     * Always uses the "Hind Medium" font, which FontManager must return non-null.
     */
    public static TextPaint initCommentsTextPaint(float textSize, int tracking){
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(FontManager.getInstance().getFont("Hind Medium").getTypeface());
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize(textSize);
        textPaint.setLetterSpacing(tracking/1000f);
        return textPaint;
    }

    /**
     * Result of a multi-line fit. getMultiLineParam fills the size and spacing; validateComments
     * fills the text and line data.
     */
    public static class MultiLineFontParam {
        // 最合适的字号
        public float fontSize;
        // 每一行的高度
        public float lineHeight;
        /**
         * Extra pixels added between lines: line pitch minus glyph line height.
         */
        public float lineSpace;
        public Rect bounds;
        public String validString = "";
        /**
         * Character offsets in the text where each line except the last ends.
         */
        public ArrayList<Integer> lineBreaks = new ArrayList<>();
        // 总行数
        public int maxLineCount = 0;
        /**
         * Set when some laid-out line's bottom falls below the allowed height; the text from that
         * line onward is left out of validString.
         */
        public boolean exceedsMaxLineCount = false;
        public String stringWithWhiteBlank = "";
        public String maxLengthLine = "";

        @Override
        public String toString() {
            return "MultiLineFontParam{" +
                    "fontSize=" + fontSize +
                    ", validString='" + validString + '\'' +
                    ", maxLineCount=" + maxLineCount +
                    ", lineHeight=" + lineHeight +
                    ", lineSpace=" + lineSpace +
                    ", stringWithWhiteBlank='" + stringWithWhiteBlank + '\'' +
                    ", maxLengthLine='" + maxLengthLine + '\'' +
                    ", lineBreaks=" + lineBreaks +
                    ", exceedsMaxLineCount=" + exceedsMaxLineCount +
                    '}';
        }
    }

    /**
     * Lays out content with DynamicLayout (spacing multiplier 1, lineSpacing added, no font
     * padding), then walks the lines from the top, keeping each until one's bottom overflows.
     * Returns the kept prefix, line break offsets and widest line. maxLineCount is the total
     * laid-out line count, even when lines were cut off.
     */
    public static MultiLineFontParam validateComments(String content, TextLayoutParams param) {

        if (TextUtils.isEmpty(content) || param == null) {
            Logger.error(TAG, "validateComments--->str==null! or multiLineParam == null");
            return null;
        }

        // 初始化返回参数
        MultiLineFontParam validateParam = new MultiLineFontParam();

        String validString = "";
        ArrayList<Integer> lineBreaks = new ArrayList<>();
        boolean exceedsMaxLineCount = false;

        DynamicLayout sl = new DynamicLayout(content, param.paint, (int) param.width, Layout.Alignment.ALIGN_NORMAL, 1.0f, param.lineSpacing, false);
        int lineCount = sl.getLineCount();

        Logger.debug(TAG, "validateComments total str = " + content);

        float rightBearingSpaceWidth = param.paint.measureText("\n");
        float maxWidth = 0;
        String maxWidthStr = "";
        for (int i = 0; i < lineCount; i++) {
            int jStart = sl.getLineStart(i);
            int jEnd = sl.getLineEnd(i);
            int jVisibleEnd = sl.getLineVisibleEnd(i);

            // Line bottom is the baseline plus the smaller of this line's descent and the last
            // line's descent.
            float textHeight = sl.getLineBaseline(i) + Math.min(sl.getLineDescent(i), sl.getLineDescent(lineCount - 1));

            // Allowed height is the box height plus twice the line spacing (when positive) plus 2
            // px, e.g. 500 + 40 + 2 = 542.
            if (textHeight > (param.height + (param.lineSpacing > 0 ? param.lineSpacing * 2 : 0)) + 2) {
                exceedsMaxLineCount = true;
                Logger.debug("test font", "content line number exceeds max line number");
                break;
            }

            // getLineEnd includes trailing whitespace and newlines, so the joined lines reproduce
            // an exact prefix of content. This lets getMultiLineParam detect a cut by comparing
            // strings.
            String lineText = content.substring(jStart, jEnd);

            validString += lineText;

            Logger.debug(TAG, "validateComments   i = " + i + ", [" + jStart + ", " + jEnd + "], str = " + lineText);

            // The last line's end would equal the content length, so it is not recorded as a
            // break.
            if (i != lineCount-1) {
                lineBreaks.add(jEnd);
            }

            float curLen = sl.getLineWidth(i);

            // A trailing newline can add measured width; the newline's own measured width is
            // removed so it does not count.
            if (lineText.endsWith("\n")) {
                curLen -= rightBearingSpaceWidth;
            }

            // Strict comparison keeps the first line on ties.
            if (curLen > maxWidth) {
                maxWidth = curLen;
                maxWidthStr = lineText;
            }
        }

        validateParam.maxLengthLine = maxWidthStr;
        validateParam.validString = validString;
        validateParam.lineBreaks = lineBreaks;
        validateParam.maxLineCount = lineCount;
        validateParam.exceedsMaxLineCount = exceedsMaxLineCount;
        // Bounds span the whole layout, including any lines that overflowed.
        validateParam.bounds = new Rect(0, 0, sl.getWidth(), sl.getHeight());
        return validateParam;
    }

    public static class SingleLineResult {
        // 结果字符
        public String text = "";
        // 文字区域
        public Rect bounds = null;
    }

    /**
     * Keeps only the first laid-out line of content. lineSpacing affects only the reported bounds
     * height. Returns null for empty content.
     */
    public static SingleLineResult validateSingleLine(String content, TextPaint textPaint, int layoutWidth, float lineSpacing) {

        if (TextUtils.isEmpty(content)) {
            Logger.error(TAG, "validateComments--->str==null!");
            return null;
        }

        SingleLineResult result = new SingleLineResult();
        DynamicLayout sl = new DynamicLayout(content, textPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, lineSpacing, false);
        int jStart = sl.getLineStart(0);
        int jEnd = sl.getLineEnd(0);
        int jVisibleEnd = sl.getLineVisibleEnd(0);
        String lineText = content.substring(jStart, jEnd);
        result.text += lineText;
        //获取热点评论文字区域
        result.bounds = new Rect(0, 0, sl.getWidth(), sl.getHeight());

        return result;
    }


    // general setting

    public static SizeF getScreenBaseLineSize(Context context) {
        // Returns the stored baseline if either stored dimension is positive. Otherwise it reads
        // the display size and stores it, so the first measured size, with its rotation at that
        // time, is kept for later calls.
        int width = SecurePreferenceManager.instance().getInt("textcalc_screen_width_baseline",0);
        int height = SecurePreferenceManager.instance().getInt("textcalc_screen_height_baseline",0);
        if(width > 0 || height > 0) {
            return new SizeF(width, height);
        } else {
            WindowManager wm = (WindowManager) context .getSystemService(Context.WINDOW_SERVICE);
            width = wm.getDefaultDisplay().getWidth();
            height = wm.getDefaultDisplay().getHeight();
            SecurePreferenceManager.instance().putInt("textcalc_screen_width_baseline", width);
            SecurePreferenceManager.instance().putInt("textcalc_screen_height_baseline", height);
            return new SizeF(width, height);
        }
    }

    /**
     * 书本版本不低于1.6时计算caption tracking：
     * 热点中保存的字体与文字字体一致且有编辑过的tracking时使用热点的tracking，
     * 否则使用字体默认的tracking
     * */
    public static int initCaptionTracking(WDPage page, String slotKey){
        // For books at version 1.6 or later: if the slot's font name matches the caption's font
        // name (ignoring case) and the slot has a tracking of 0 or more, that value is used;
        // otherwise the font's default is used. Older books and a missing slot or caption give 0.
        if (AppUtils.compareBookVersion(PhotoBookManager.getBookVersion(page),"1.6")>=0){
            if (page!=null && !TextUtils.isEmpty(slotKey)){
                int captionTracking = 0;
                PhotoSlotBase slot = page.getCaptionSlot(slotKey);
                WDCaption caption = page.getCaption(slotKey);

                if (slot != null && caption != null){
                    // 字体默认的tracking
                    captionTracking = caption.getFont().getText_tracking();
                    String captionFontId = caption.getFont().getFont_name();
                    String slotFontId = slot.face;

                    // CaptionSlot中编辑过的tracking数据
                    if (!TextUtils.isEmpty(captionFontId) && !TextUtils.isEmpty(slotFontId)
                            && captionFontId.equalsIgnoreCase(slotFontId) && slot.tracking >= 0){
                        captionTracking = slot.tracking;
                        Logger.debug(TAG, "initCaptionTracking--->from captionslot, tracking = "+captionTracking);
                    }else {
                        Logger.debug(TAG, "initCaptionTracking--->from fontlist, tracking = "+captionTracking);
                    }
                    return captionTracking;
                }
            }
        }

        return 0;
    }
}
