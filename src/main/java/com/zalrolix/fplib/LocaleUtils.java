package com.zalrolix.fplib;

import com.alnoro.wrenda.commonlibrary.data.CountryConfig;

public class LocaleUtils {

    /**
     * Depends on LibManager.init having stored a context; before that, getContext returns null and
     * this throws.
     */
    public static String getString(int stringId) {
        return LibManager.getInstance().getContext().getString(stringId);
    }

    public static String getLocaleString() {
        // %S upper-cases the country name, for example "en" and "us" produce "en-US".
        return String.format("%s-%S", CountryConfig.getCountry().getCurrentLanguage().getLanguage(), CountryConfig.getCountry().getCountryName());
    }
}
