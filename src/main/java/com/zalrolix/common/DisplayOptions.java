package com.zalrolix.common;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * The field is never assigned here, so the getter returns null unless set elsewhere.
 */
public class DisplayOptions {
	
	/* Display options for thumbnail images */
	
	private static DisplayImageOptions thumbnailDisplayOptions;


	/* Returns the thumbnail display options. */
	public static DisplayImageOptions getThumbnailDisplayOptions() {
		return thumbnailDisplayOptions;
	}
}
