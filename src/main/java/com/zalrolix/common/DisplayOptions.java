package com.zalrolix.common;

import com.e.a.b.c_2;

/**
 * The field is never assigned here, so the getter returns null unless set elsewhere.
 */
public class DisplayOptions {
	
	/* Display options for thumbnail images */
	
	private static c_2 thumbnailDisplayOptions;


	/* Returns the thumbnail display options. */
	public static c_2 getThumbnailDisplayOptions() {
		return thumbnailDisplayOptions;
	}
}
