/*
 * Works out the font size, line spacing, line breaks and possibly trimmed text for a photo book
 * caption. getPageSize caches a page size built from the display width and the book's page ratio.
 * refreshMultiLineCaptionContentAndFontSize loads one reused TextFitter with the slot's text box
 * and returns its multi-line fit. calcMultiLineCaptionParam combines that fit with the line-break
 * data on the WDCaption, stores or reuses that data, and can cut overlong text with an ellipsis.
 * The singleton's cached pageRatio and pageSize are shared by all callers.
 */
package com.zalrolix.wrenda.tools;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.WindowManager;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoSlotBase;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.TextFitter;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.TextFitter.MultiLineFontParam;

import java.util.ArrayList;

import org.json.JSONException;

public class CaptionLayoutHelper {
	private final static String logTag = CaptionLayoutHelper.class.getSimpleName();
	
	private static CaptionLayoutHelper instance = null;
	
	/**
	 * Ratio last used to build pageSize, with height = width * ratio; 0 until the first
	 * computation.
	 */
	private float pageRatio = 0.f;
	
	private SizeF pageSize;
	
	private TextFitter captionLayout;
	
	private CaptionLayoutHelper(){
		pageSize = new SizeF(0, 0);
	}
	
	public static CaptionLayoutHelper getInstance(){
		if(instance == null){
			instance = new CaptionLayoutHelper();
		}
		return instance;
	}
	
	/****
	 * Get the page size from the screen width and the page ratio of the photo book.
	 * @param photoBook
	 * @return the cached page size, computed once when it is still empty
	 */
	public SizeF getPageSize(PhotoBook photoBook){
		// Reuses the cached size only when the ratio moved by at most 0.01 and both dimensions are
		// positive. Example: a cached width of 1080 with a new ratio of 1.0 keeps the width and
		// gives 1080 x 1080; the display is read only while no width is cached. If reading the
		// display throws, the previous size, possibly 0 x 0, is returned.
		float newPageRatio = getPageRatio(photoBook);
		if (Math.abs(newPageRatio - pageRatio) <= 0.01f
                && pageRatio > 0
				&& pageSize.getWidth() > 0 
				&& pageSize.getHeight() > 0){
			return pageSize;
		}
		
		pageRatio = newPageRatio;
		// Once the width is set it is kept and the height is recomputed from the updated ratio.
		if (pageSize.getWidth() > 0){
			pageSize = new SizeF(pageSize.getWidth(), pageSize.getWidth() * pageRatio);
			return pageSize;
		}
		
		try{
			WindowManager wm = (WindowManager) PurpleRainApp.getLastInstance().getSystemService(Context.WINDOW_SERVICE);
			// 以屏幕宽度为基准
			float pageWidth = wm.getDefaultDisplay().getWidth();
			float pageHeight = pageWidth * pageRatio;
			pageSize = new SizeF(pageWidth, pageHeight);
		}
		catch (Exception e){
			e.printStackTrace();
		}
		
		return pageSize;
	}
	
	
	/**
	 * Returns null when slot, content or photoBook is null; currentPage must be non-null. Zero
	 * page dimensions fall back to getPageSize. The text box is the slot's fraction of the page: a
	 * 1000 x 1500 page with a slot of 0.4 x 0.2 gives 400 x 300. pageBounds uses the screen
	 * baseline size. Every input field of the shared TextFitter is rewritten on each call.
	 */
	public MultiLineFontParam refreshMultiLineCaptionContentAndFontSize(PhotoBook photoBook, WDPage currentPage, PhotoSlotBase slot, String content, float pageWidth, float pageHeight) {
        if (slot == null || content == null) {
            Logger.error(logTag, "refreshSocialCaptionContentAndFontSize--->slot==null || textContent==null!");
            return null;
        }
        if (photoBook == null) {
            Logger.error(logTag, "refreshSocialCaptionContentAndFontSize--->photoBook==null!");
            return null;
        }

        if (pageWidth == 0 || pageHeight == 0) {
            SizeF pageSize = getPageSize(photoBook);
            pageWidth = pageSize.getWidth();
            pageHeight = pageSize.getHeight();
        }

        if (captionLayout == null) {
            captionLayout = new TextFitter();
        }

        SizeF baseDimension = TextFitter.getScreenBaseLineSize(PurpleRainApp.getLastInstance());

        captionLayout.slotKey = slot.slotName;
        captionLayout.pageView = null;
        captionLayout.page = currentPage;
        captionLayout.textContent = content;
        captionLayout.fontChanged = currentPage.getPageType() == WDPage.PageType.CoverFront ? true : false;
        captionLayout.textBounds = new RectF(0, 0, pageWidth * slot.width, pageHeight * slot.height);
        captionLayout.pageBounds = new RectF(0, 0, baseDimension.getWidth(), baseDimension.getHeight());
        captionLayout.useScreenSize = false;

        MultiLineFontParam paras = captionLayout.getMultiLineParam(true);
        return paras;
    }
	

	public float getPageRatio(PhotoBook currentPhotoBook){
		return DimensionHelper.getInstance().getPageRatio(currentPhotoBook);
	}

	// Cuts the string to the given length and appends an ellipsis, keeping a trailing emoji pair intact
	private String truncateWithEllipsis(String string, int length) {
		// Returns an empty string for empty input or a length of 3 or less. Otherwise it checks
		// the two chars just before length: if they form an emoji, the cut is made at length-2 so
		// the pair is dropped whole, else at length-3. With length 10, a plain string keeps 7
		// chars plus the ellipsis, and an emoji ending keeps 8.
		if(TextUtils.isEmpty(string) || length <= 3) {
			return "";
		}

		String tryString = null;
		try {
			char[] cs = new char[] { string.charAt(length - 2), string.charAt(length - 1) };
			tryString = String.valueOf(cs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(!TextUtils.isEmpty(tryString) && CommonUtils.isEmojiString(tryString)) {
			return string.substring(0, length - 2) + "...";
		} else {
			return string.substring(0, length - 3) + "...";
		}
	}

	/**
	 * Whole process include final font size, final content(Maybe has ellipsis), final line break.
	 * @param wdCaption if null, an empty result is returned
	 * @param isTrimmed if to trim long cut text
	 * @param isRecalculate if to re-calculate fontSize, line-break, ellipsis
     */
	public MultiLineFontParam calcMultiLineCaptionParam(PhotoBook photoBook, WDPage currentPage, WDCaption wdCaption, float pageWidth, float pageHeight, boolean isTrimmed, boolean isRecalculate) {
		MultiLineFontParam result = new MultiLineFontParam();

		if(wdCaption == null) {
			Logger.error(logTag, "calcMultiLineCaptionParam: caption is null");
			return result;
		}

		// currentPage must be non-null, and a null slot makes fontParam null and gives an empty result.
		PhotoSlotBase slot = currentPage.getCaptionSlot(wdCaption.getSlotName());
		MultiLineFontParam fontParam = refreshMultiLineCaptionContentAndFontSize(photoBook, currentPage, slot, wdCaption.getContent(), pageWidth, pageHeight);
		if (fontParam == null) {
			return result;
		}
		result.fontSize = fontParam.fontSize;
		result.lineSpace = fontParam.lineSpace;
		
		// Fills the cached page size from the arguments only when nothing has been cached yet.
		if (pageSize.getWidth() == 0 && pageSize.getHeight() == 0) {
			pageSize = new SizeF(pageWidth, pageHeight);
		}

		result.maxLineCount = fontParam.maxLineCount;
		// caption
		if(wdCaption != null) {
			String currentContent = wdCaption.getContent();
			
			MultiLineFontParam multiLineResult = null;
			Rect contentRect = new Rect();
			
			ArrayList<Integer> linebreaks = wdCaption.getLineBreaks();
			// 已经有linebreaks的数据了直接使用
			if(linebreaks != null && linebreaks.size() > 0 && !isRecalculate) {
				multiLineResult = wdCaption.refreshSocialCommentsLinebreaks(false, contentRect, true);
			} else {
				// 计算出linebreaks的数据并将相关的计算参数存入wdCaption
				try {
					// Before recomputing, the fit parameters are stored on the caption at 5 times
					// their size: a 12 pt font is saved as 60 and a 400-wide box as 2000. The slot
					// page ratio is saved as the unscaled slot width. slot is non-null here,
					// because a null slot already returned early.
					float scale = 5.0f;
					wdCaption.setLineBreaks_CaptionMaxLineCount(result.maxLineCount);
					wdCaption.setLineBreaks_CaptionLineSpace(result.lineSpace * scale);
					wdCaption.setLineBreaks_CaptionWidth(pageWidth * slot.width * scale);
					wdCaption.setLineBreaks_CaptionHeight(pageHeight * slot.height * scale);
					wdCaption.setLineBreaks_CaptionFontSize(result.fontSize * scale);
					wdCaption.setLineBreaks_CaptionSlotPageRatio(slot.width);
				} catch(JSONException e) {
					e.printStackTrace();
				}
				multiLineResult = wdCaption.refreshSocialCommentsLinebreaks(true, contentRect, true);
			}

			// Starts as the full content; it becomes the part that fits the line breaks when a
			// multi-line result exists.
			String currentContentCannotLines = currentContent;
			if(multiLineResult != null) {
				result.lineBreaks = multiLineResult.lineBreaks;
				currentContentCannotLines = multiLineResult.validString;
			}
			
			result.validString = currentContentCannotLines;
			
			if(!TextUtils.isEmpty(wdCaption.getContent())) {
				// Text is flagged as too long only when some content fits, the full content is
				// longer, and isRecalculate is false. With isTrimmed, the caption keeps its
				// original text and its content is replaced by a version cut to the number of
				// chars that fit.
				if(!TextUtils.isEmpty(currentContentCannotLines) && wdCaption.getContent().length() > currentContentCannotLines.length() && !isRecalculate) {
					Logger.debug(logTag, "refreshCaption--->social comments: showEllipsize");
					
					result.exceedsMaxLineCount = true;

					if(isTrimmed) {
						String subText = truncateWithEllipsis(wdCaption.getContent(), currentContentCannotLines.length());

						try {
							wdCaption.setOriginalContent(wdCaption.getContent());
							wdCaption.setContent(subText);
							wdCaption.setIsTextCut(true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			currentContent = wdCaption.addWhiteSpaceWithLineBreaks();
			// Each U+00A4 character in the spaced text becomes a newline.
			currentContent = currentContent.replaceAll("\\u00A4", "\n");
			
			result.stringWithWhiteBlank = currentContent;
		}

		return result;
	}
}
