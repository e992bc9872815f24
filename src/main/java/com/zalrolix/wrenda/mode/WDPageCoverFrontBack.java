/*
 * Models the page on the back of the front cover as a plain page with no cover-specific background
 * or caption rules. It is built from a parcel, from page JSON with its parent book, or blank for a
 * square or non-square book. It never suggests a template from a photo, since both photo-based
 * lookups return null.
 */
package com.zalrolix.wrenda.mode;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class WDPageCoverFrontBack extends WDPage {

	private static final String TAG = WDPageCoverFront.class.getSimpleName();

	public static final Parcelable.Creator<WDPageCoverFrontBack> CREATOR = new Parcelable.Creator<WDPageCoverFrontBack>() {
		@Override
		public WDPageCoverFrontBack createFromParcel(Parcel in) {
			return new WDPageCoverFrontBack(in);
		}

		@Override
		public WDPageCoverFrontBack[] newArray(int size) {
			return new WDPageCoverFrontBack[size];
		}
	};

	public WDPageCoverFrontBack(Parcel in) {
		super(in);
	}

	/************************************************************************/
	/* Constructor */
	/************************************************************************/
	public WDPageCoverFrontBack(JSONObject pageObj, PhotoBook parentBook) {
		super(pageObj, parentBook);
	}

	/**
	 * A blank page takes the manager's general default layout template rather than a cover
	 * template; if there is none, templateId keeps its inherited value.
	 */
	public WDPageCoverFrontBack(boolean isSquareBook) {
		super(PageType.CoverFrontBack);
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
