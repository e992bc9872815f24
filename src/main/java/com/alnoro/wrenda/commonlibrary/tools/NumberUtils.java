package com.alnoro.wrenda.commonlibrary.tools;

import com.alnoro.wrenda.commonlibrary.tools.support.StringUtils;

/**
 * @deprecated Use functions in {@link StringUtils} instead.
 */
@Deprecated
public class NumberUtils {

    /**
     * Delegates to StringUtils.stringToFloat, which handles all parsing.
     */
    public static float stringToFloat(final String val) {

        return StringUtils.stringToFloat(val);
    }
}
