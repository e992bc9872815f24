/*
 * Models a photo book's rear cover, adding to the shared cover base a dedication caption, a
 * show-dedication flag and a back-cover config, all carried through the parcel. Template choice,
 * the text-only fill rule, the caption overflow check and background selection follow the front
 * cover. The differences are that a fixed background comes from the parent book rather than the
 * template, and the pattern item is resolved from the book's rear-cover pattern name. The rear
 * cover also refuses select-cover mode and reports its text-only state from its template.
 */
package com.zalrolix.wrenda.mode;

import android.app.Activity;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.info.BackCoverConfig;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundFill;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorFill;
import com.zalrolix.wrenda.workflow.pages.MenuBar.PatternMenuItem;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ThemeMenuItem;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.TextFitter;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.TextFitter.TextLayoutParams;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class WDPageCoverRear extends WDPageAbstractBaseCover {
	private static final String TAG = WDPageCoverFront.class.getSimpleName();

	public static final Parcelable.Creator<WDPageCoverRear> CREATOR = new Parcelable.Creator<WDPageCoverRear>() {
		@Override
		public WDPageCoverRear createFromParcel(Parcel in) {
			return new WDPageCoverRear(in);
		}

		@Override
		public WDPageCoverRear[] newArray(int size) {
			return new WDPageCoverRear[size];
		}
	};

	/************************************************************************/
	/* Constructor */
	/************************************************************************/
	public WDPageCoverRear(Parcel in) {
		super(in);
		// Reads must match writeToParcel exactly: after the base data come the dedication caption,
		// the show flag as one byte (1 means true) and the serialized back-cover config.
		// Reordering one method without the other misreads every later field.
		this.dedicationCaption = ((WDCaption) in.readParcelable(WDPageCoverRear.class.getClassLoader()));
		this.showDedication = (in.readByte() == 1);
		this.backCoverConfig = ((BackCoverConfig) in.readSerializable());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(this.dedicationCaption, flags);
		dest.writeByte((byte) (this.showDedication ? 1 : 0));
		dest.writeSerializable(this.backCoverConfig);
	}

	public WDPageCoverRear(JSONObject pageObj, PhotoBook parentBook) {
		super(pageObj, parentBook);
	}

	/**
	 * A blank rear cover takes the manager's default back cover, or else the first typed template
	 * whose UID passes the prefix check below; if neither exists, templateId keeps its inherited
	 * value. this.layout is passed to the query as it stands.
	 */
	public WDPageCoverRear(boolean squareBook) {
		super(PageType.CoverRear);
		this.square = squareBook;
		LayoutTemplate completeTemplate = null;
		LayoutTemplate defaultLayout = LayoutTemplateManager.getInstance().getDefaultBackCoverLayout(this.square);
		if (defaultLayout == null) {
			final List<LayoutTemplate> templates = LayoutTemplateManager.getInstance().getTypedTemplatesBy(
					squareBook ? 1 : 0,
					2, 1, this.layout);
			if (null != templates && templates.size() > 0) {
				// first template with a UID that does not start with "99999"
				Iterator<LayoutTemplate> templateIt = templates.iterator();
				while (templateIt.hasNext()) {
					LayoutTemplate template = templateIt.next();
					if (template.getTemplateUID() != null && !template.getTemplateUID().startsWith("99999")) {
						completeTemplate = template;
						break;
					}
				}

				// If every template fails the check, completeTemplate stays null, and so does
				// defaultLayout.
				defaultLayout = completeTemplate;
			}
		}
		if (defaultLayout != null) {
			this.templateId = defaultLayout.getTemplateUID();
		}
	}

	/************************************************************************/
	/* Common methods */
	/************************************************************************/
	@Override
	public LayoutTemplate getNormalTemplateByPhoto(PhotoItem photoItem) {
		return null;
	}

	@Override
	public LayoutTemplate getSocialTemplateByPhoto(PhotoItem photoItem) {
		return null;
	}

	@Override
	public void updateOppositeLayoutModeSlotData(PhotoSlot slot) {
		// Only multi-slot covers have opposite-mode slot data worth syncing through the base
		// class.
		if (!isMultiSlot()) {
			return;
		}
		super.updateOppositeLayoutModeSlotData(slot);
	}

	/**
	 * Copies the photo's fit_init into the helper. A missing slot or helper is only logged, and a
	 * photo or edit info that is null leaves the helper as it was.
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
	 * 判断是否PhotoOrCaption已经被添加，TextOnly模版type的封底总是返回true
	 */
	@Override
	public boolean hasPhotoOrCaptionAdded() {
		LayoutTemplate template = getLayoutTemplate();
		boolean hasPhoto = true;
		// Text-only templates count as filled; otherwise at least one photo is required, whatever
		// the captions hold.
		if (template != null && getLayoutTemplate().isTextOnlyTemplate()) {
			return hasPhoto;
		}
		int count = this.photos.size();
		hasPhoto = (count > 0);
		return hasPhoto;
	}

	/**
	 * 判断 Caption是否溢出
	 */
	@Override
	public boolean hasExceededCaption(Activity context) {
		// Captions whose slot is tagged neither Normal nor Comments are dropped here; captions
		// with no slot pass this filter but are skipped in the measuring loop.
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

			// A comments caption uses its stored width, height, line spacing, maximum line count
			// and font size, plus slot tracking. Overflow is reported when validateComments keeps
			// fewer characters than the content has, for example 18 of 24. Later captions are
			// never checked after this one.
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
				// Normal captions overflow when refreshCaptionContentAndFontSize returns shorter
				// text than the content; a null result counts as fitting.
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
	public boolean isPageInnerTemplateTextOnly() {
		// Unlike the front cover, a rear cover's inner text-only state follows its template.
		return isTemplateTextOnly();
	}

	/**
	 * The argument is ignored and the inherited field is forced to false, so code reading the
	 * field directly agrees with isInSelectCoverMode.
	 */
	@Override
	public void setInSelectCoverMode(boolean b) {
		// the rear cover is never in select cover mode
		this.inSelectCoverMode = false;
	}

	@Override
	public boolean isInSelectCoverMode() {
		// just return false
		return false;
	}

	@Override
	public WDCaption getDedicationCaption() {
		return this.dedicationCaption;
	}

	/**
	 * The pattern item comes from the book's rear-cover pattern name rather than getBgPatternName,
	 * so it can differ from the name the page fill selects; without a book there is none.
	 */
	@Override
	public PatternMenuItem getPattern() {
		if (parentBook == null) {
			return null;
		}
		return DeveloperPreferences.getPatternByName(parentBook.getBgPatternNameRearCover());
	}

	@Override
	public int getBgColor() {
		// A fixed colour set on the book wins; an unparsable string is printed and ignored,
		// falling through to the fill lookup.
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

		// Uses the same fill choice as the front cover: the template default when shown and
		// present, otherwise the page fill, with the blacklist filter taking precedence when
		// required.
		BackgroundFill fill = null;
		if (isShouldShowDefaultBackground() && haveDefaultBackground())
			fill = getLayoutTemplate().getDefaultBackground();
		else
			fill = pageBg;
		if (isShouldFilterBgBlacklist())
			fill = getBgAfterFilterBlacklist();
		// A colour fill, or a theme with a colour cover background, gives the colour; everything
		// else gives white.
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
		// For the rear cover, the fixed-background setting is decided by the parent book's cover
		// setting and is false without a book.
		return (parentBook != null && parentBook.isCoverBgFixed());
	}

	@Override
	public String getFixedBgColor() {
		if (parentBook != null && parentBook.isCoverBgFixed()) {
			return parentBook.getCoverFixedBg();
		}
		return null;
	}

	@Override
	public boolean isBgPattern() {
		// A fixed background always hides patterns.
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
			// Returns a pattern fill's name, or a theme's cover-background pattern name; any other
			// fill gives null.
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
			// Rear covers use the pattern's back-file variant for this book shape.
			return pattern.getPatternBackFile(square);
		} else {
			return null;
		}
	}
}
