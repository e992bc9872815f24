/*
 * Pluggable way to fetch autologin data from a matched package.
 */
package com.alnoro.wrenda.commonlibrary.autologin;

import android.content.Context;

public interface AutologinStrategy {

    AutologinStrategy invoke(MatchedPackage insidePackage, Context context);
}
