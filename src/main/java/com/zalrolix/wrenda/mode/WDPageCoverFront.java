/*
 * Models a photo book's front cover page, adding front-specific rules for the default template,
 * caption overflow and background on top of the shared cover base. A new cover picks a template in
 * its constructor, and that template then drives most answers: a text-only template counts as
 * filled, a fixed-background template overrides the colour, and its default background can replace
 * the page's own fill. Background colour and pattern name pick the same fill (the template default
 * or the page fill, then the blacklist filter) and read the matching type from it, with a theme
 * contributing its cover background. The pattern item and file are resolved from that pattern
 * name.
 */
package com.zalrolix.wrenda.mode;

import android.app.Activity;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundFill;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorFill;
import com.zalrolix.wrenda.workflow.pages.MenuBar.PatternMenuItem;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ThemeMenuItem;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.TextFitter;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.TextFitter.TextLayoutParams;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WDPageCoverFront extends WDPageAbstractBaseCover {
	private static final String TAG = WDPageCoverFront.class.getSimpleName();

	/**
	 * Rebuilds covers through the Parcel constructor, which reads only what the base class wrote,
	 * since this class adds no parcelled fields.
	 */
	public static final Parcelable.Creator<WDPageCoverFront> CREATOR = new Parcelable.Creator<WDPageCoverFront>() {
		@Override
		public WDPageCoverFront createFromParcel(Parcel in) {
			return new WDPageCoverFront(in);
		}

		@Override
		public WDPageCoverFront[] newArray(int size) {
			return new WDPageCoverFront[size];
		}
	};

	/************************************************************************/
	/* Constructor */
	/************************************************************************/
	public WDPageCoverFront(Parcel in) {
		super(in);
	}

	public WDPageCoverFront(JSONObject pageObj, PhotoBook parentBook) {
		super(pageObj, parentBook);
	}

	/**
	 * Builds a blank front cover. The layout mode starts as ModeEnlarge so it can be passed to the
	 * template query, and is then replaced by the chosen template's own default mode. If no
	 * template is found, templateId keeps its inherited value and the layout stays ModeEnlarge.
	 */
	public WDPageCoverFront(boolean squareBook) {
		super(PageType.CoverFront);
		this.square = squareBook;
		this.layout = LayoutMode.ModeEnlarge;
		LayoutTemplate defaultLayout = LayoutTemplateManager.getInstance().getDefaultFrontCoverLayout(squareBook);
		if (defaultLayout == null) {
			List<LayoutTemplate> templates = LayoutTemplateManager.getInstance().getTypedTemplatesBy(
					squareBook ? 1 : 0,
					1, 1, this.layout);
			// The first typed template wins; a null or empty list falls back to asking the manager
			// for the default front cover again.
			if (null != templates && templates.size() > 0) {
				defaultLayout = templates.get(0);
			} else {
				defaultLayout = LayoutTemplateManager.getInstance().getDefaultFrontCoverLayout(squareBook);
			}
		}
		if (defaultLayout != null) {
			this.layout = defaultLayout.getDefaultLayoutMode();
			this.templateId = defaultLayout.getTemplateUID();
		}
	}

	/************************************************************************/
	/* Common methods */
	/************************************************************************/

	/**
	 * 判断是否PhotoOrCaption已经被添加，TextOnly模版type的封面总是返回true
	 */
	@Override
	public boolean hasPhotoOrCaptionAdded() {
		LayoutTemplate template = getLayoutTemplate();
		boolean hasPhoto = true;
		// A text-only template has no photo slot, so such a cover counts as filled; otherwise only
		// the photo count decides, and captions are not checked here.
		if (template != null && getLayoutTemplate().isTextOnlyTemplate()) {
			return hasPhoto;
		}
		int count = photos.size();
		hasPhoto = (count > 0);
		return hasPhoto;
	}

	@Override
	public LayoutTemplate getNormalTemplateByPhoto(PhotoItem photoItem) {
		return null;
	}

	@Override
	public LayoutTemplate getSocialTemplateByPhoto(PhotoItem photoItem) {
		return null;
	}

	/**
	 * Slots tagged other than Normal get no default caption. Normal slots ask the current layout
	 * template for text keyed by slot name and layout mode, and a null slot gets the general
	 * default caption resource.
	 */
	@Override
	public String getDefaultCaptionText(PhotoSlotBase slot) {
		if (slot != null && slot.slotTag != PhotoSlotBase.SlotTag.Normal) {
			return "";
		} else if (slot != null) {
			return getLayoutTemplate().getDefaultCaptionText(slot.slotName, this.layout);
		} else {
			if (slot == null || slot.slotName.startsWith("t0")) {
				return PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_DEFAULT_CAPTION);
			} else {
				return PurpleRainApp.getLastInstance().getResources()
						.getString(R.string.TXT_DEFAULT_CAPTION_OTHERS);
			}
		}
	}

	@Override
	public void updateOppositeLayoutModeSlotData(PhotoSlot slot) {
		// Single-slot covers have no opposite-mode slot data to sync, so the base update is
		// skipped.
		if (!isMultiSlot()) {
			return;
		}
		super.updateOppositeLayoutModeSlotData(slot);
	}

	/**
	 * Copies the photo's stored fit_init into the edit helper. A null slot or helper is logged and
	 * ignored, and a photo without edit info leaves the helper unchanged.
	 */
	@Override
	public void updatePhotoEditHelperFitInit(PhotoSlot slot, WDPhoto photo, PageEditHelper helper) {
		if (slot == null) {
			Logger.error(TAG, "setWDPhotoFitInit--->photoSlot==null!");
			return;
		}
		if (helper == null) {
			Logger.error(TAG, "setWDPhotoFitInit--->photoEditHelper==null!");
			return;
		}
		if (photo != null && photo.getEditInfo() != null) {
			helper.setFitInit(photo.getEditInfo().fit_init);
		}
	}

	/**
	 * 判断 Caption是否溢出
	 */
	@Override
	public boolean hasExceededCaption(Activity context) {
		// The first pass keeps captions whose slot is Normal, Comments or not found, and the
		// second pass drops the not-found ones. As a result, only Normal and Comments captions are
		// measured, in getAllSortedCaptions order.
		ArrayList<WDCaption> refreshedCaptions = new ArrayList<WDCaption>();
		List<WDCaption> sortedCaptions = getAllSortedCaptions();
		// skip captions whose slot is neither a normal nor a comments slot
		for (WDCaption caption : (ArrayList<WDCaption>) sortedCaptions) {

			PhotoSlotBase slot = getCaptionSlot(caption.getSlotName());
			if (slot != null
					&& (slot.slotTag != PhotoSlotBase.SlotTag.Normal && slot.slotTag != PhotoSlotBase.SlotTag.Comments)) {
				continue;
			}
			refreshedCaptions.add(caption);
		}
		for (int i = 0; i < refreshedCaptions.size(); i++) {
			WDCaption caption = refreshedCaptions.get(i);
			PhotoSlotBase slot = getCaptionSlot(caption.getSlotName());
			if (slot == null) {
				continue;
			}

			// A comments caption is measured against its own stored line-break box, font size and
			// line spacing, with tracking looked up for this slot. validateComments returns the
			// part that fits, so a 40-character comment with a 32-character validString reports
			// overflow.
			if (slot.slotTag == PhotoSlotBase.SlotTag.Comments) {
				TextLayoutParams params = new TextLayoutParams();
				params.width = caption.getLineBreaks_CaptionWidth();
				params.height = caption.getLineBreaks_CaptionHeight();
				params.lineSpacing = caption.getLineBreaks_CaptionLineSpace();
				params.unusedCount = caption.getLineBreaks_CaptionMaxLineCount();
				params.textSize = caption.getLineBreaks_CaptionFontSize();
				int tracking = TextFitter.initCaptionTracking(this, slot.slotName);
				TextPaint paint = TextFitter.initCommentsTextPaint(params.textSize, tracking);
				params.paint = paint;
				String contents = caption.getContent();
				if (!TextUtils.isEmpty(contents)) {
					TextFitter.MultiLineFontParam commentsResult = TextFitter.validateComments(contents, params);
					if (commentsResult != null && commentsResult.validString != null
							&& contents.length() > commentsResult.validString.length()) {
						return true;
					}
				}
				// the check ends with the first comments caption
				return false;

			} else {
				// Normal captions are refitted to the slot, and fitted text shorter than the
				// stored content (for example 25 of 30 characters) means overflow. Empty content
				// never overflows.
				String contents = caption.getContent();
				if (!TextUtils.isEmpty(contents)) {
					TextFitter.FitResult result = refreshCaptionContentAndFontSize(context, slot, contents);
					if ((result != null && result.text != null && contents.length() > result.text.length())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public PatternMenuItem getPattern() {
		// Looks up the pattern by the name getBgPatternName picks, so it follows the same
		// template-default, page-fill and blacklist choice; without a parent book there is no
		// pattern.
		if (parentBook == null) {
			return null;
		}
		return DeveloperPreferences.getPatternByName(getBgPatternName());
	}

	@Override
	public int getBgColor() {
		// A template-fixed colour wins. If Color.parseColor rejects the string, the exception is
		// printed and the lookup falls through to the normal fill.
		if (isBgFixed() && !TextUtils.isEmpty(getFixedBgColor())) {
			try {
				return Color.parseColor(getFixedBgColor());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (parentBook == null) {
			return Color.WHITE;
		}

		// The template's default background replaces the page fill only when both checks pass, and
		// the blacklist filter, when required, overrides whichever fill was chosen.
		// getBgPatternName repeats this selection.
		BackgroundFill fill = null;
		if (isShouldShowDefaultBackground() && haveDefaultBackground())
			fill = getLayoutTemplate().getDefaultBackground();
		else
			fill = pageBg;
		if (isShouldFilterBgBlacklist())
			fill = getBgAfterFilterBlacklist();

		// Only a colour fill, or a theme whose cover background is a colour, yields a colour;
		// pattern fills and missing fills end in white.
		if (fill != null) {
			if (fill.getType() == BackgroundFill.FillType.COLOR) {
				return ((ColorFill) fill).getColorInt();
			} else if (fill.getType() == BackgroundFill.FillType.THEME) {
				ThemeMenuItem theme = (ThemeMenuItem) fill;
				if (null != theme.getCoverBg() && theme.getCoverBg().getType() == BackgroundFill.FillType.COLOR)
					return ((ColorFill) theme.getCoverBg()).getColorInt();
			}
		}

		return Color.WHITE;
	}

	@Override
	public boolean isBgFixed() {
		// For the front cover, a fixed background comes from its own layout template, not from the
		// book.
		return (getLayoutTemplate() != null && getLayoutTemplate().isBgFixed());
	}

	@Override
	public String getFixedBgColor() {
		if (getLayoutTemplate() != null && getLayoutTemplate().isBgFixed()) {
			return getLayoutTemplate().getFixedBgColor();
		}
		return null;
	}

	@Override
	public boolean isBgPattern() {
		// A fixed background suppresses any pattern, even when the selected fill is a pattern.
		if (isBgFixed()) {
			return false;
		}
		return !TextUtils.isEmpty(getBgPatternName());
	}

	@Override
	public String getBgPatternName() {
		if (parentBook == null) {
			return null;
		}

		BackgroundFill fill = null;
		if (isShouldShowDefaultBackground() && haveDefaultBackground())
			fill = getLayoutTemplate().getDefaultBackground();
		else
			fill = pageBg;
		if (isShouldFilterBgBlacklist())
			fill = getBgAfterFilterBlacklist();

		if (fill != null) {
			// Matches getBgColor's type check: a pattern fill, or a theme whose cover background
			// is a pattern, gives its name. Anything else gives null, which makes isBgPattern
			// false.
			if (fill.getType() == BackgroundFill.FillType.PATTERN) {
				return ((PatternMenuItem) fill).getName();
			} else if (fill.getType() == BackgroundFill.FillType.THEME) {
				ThemeMenuItem theme = (ThemeMenuItem) fill;
				if (null != theme.getCoverBg() && theme.getCoverBg().getType() == BackgroundFill.FillType.PATTERN)
					return ((PatternMenuItem) theme.getCoverBg()).getName();
			}
		}
		return null;
	}

	@Override
	public String getPatternFile() {
		PatternMenuItem pattern = getPattern();
		if (null != pattern) {
			// Front covers use the pattern's cover-file variant for this book shape.
			return pattern.getPatternCoverFile(square);
		} else {
			return null;
		}
	}

	@Override
	public boolean isPageInnerTemplateTextOnly() {
		// front cover doesn't have inner textonly template
		return false;
	}

}
