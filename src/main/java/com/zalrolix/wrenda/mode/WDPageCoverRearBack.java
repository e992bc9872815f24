/*
 * Models the page on the inside of the rear cover as a plain page with no cover-specific
 * behaviour. It is built from a parcel, from page JSON with its parent book, or blank for a square
 * or non-square book. Both photo-based template lookups return null, so it never proposes a
 * template from a photo.
 */
package com.zalrolix.wrenda.mode;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class WDPageCoverRearBack extends WDPage {

	private static final String TAG = WDPageCoverFront.class.getSimpleName();

	public static final Parcelable.Creator<WDPageCoverRearBack> CREATOR = new Parcelable.Creator<WDPageCoverRearBack>() {
		@Override
		public WDPageCoverRearBack createFromParcel(Parcel in) {
			return new WDPageCoverRearBack(in);
		}

		@Override
		public WDPageCoverRearBack[] newArray(int size) {
			return new WDPageCoverRearBack[size];
		}
	};

	public WDPageCoverRearBack(Parcel in) {
		super(in);
	}

	/************************************************************************/
	/* Constructor */
	/************************************************************************/
	public WDPageCoverRearBack(JSONObject pageObj, PhotoBook parentBook) {
		super(pageObj, parentBook);
	}

	/**
	 * A blank page takes the manager's general default layout template; without one, templateId
	 * keeps its inherited value.
	 */
	public WDPageCoverRearBack(boolean isSquareBook) {
		super(WDPage.PageType.CoverRearBack);
		this.square = isSquareBook;
		LayoutTemplate defaultLayout = LayoutTemplateManager.getInstance().getDefaultLayoutTemplate(isSquareBook);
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

}
