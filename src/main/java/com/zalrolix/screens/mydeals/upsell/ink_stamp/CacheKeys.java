/*
 * Builds string cache keys by joining a prefix, a key and a suffix with TextUtils.concat. One
 * shared instance is created on the first getInstance call.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp;

import android.text.TextUtils;

public class CacheKeys {
	public static CacheKeys instance;

	public static CacheKeys getInstance() {
		if (instance == null) {
			instance = new CacheKeys();
		}
		return instance;
	}

	public String addPrefixForCacheKey(String cacheKey) {
		// Puts the fixed "sis_" prefix in front and adds no suffix, so "abc" becomes "sis_abc".
		return concatCharsForKey("sis_", cacheKey, "");
	}

	public String concatCharsForFilePath(String filePath, String prefix, String suffix) {
		return concatCharsForKey(prefix, filePath, suffix);
	}

	public String concatCharsForKey(final String prefix, final String cacheKey, final String suffix) {
		return TextUtils.concat(prefix, cacheKey, suffix).toString();
	}
}
