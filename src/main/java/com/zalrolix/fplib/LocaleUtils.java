/*
 * Looks up string resources through the LibManager context and builds a tag of language, a hyphen,
 * then the country name upper-cased by %S; for example "en" and "gb" give "en-GB".
 */
package com.zalrolix.fplib;


public class LocaleUtils {

    public static String getString(int stringId) {
        return LibManager.getInstance().getContext().getString(stringId);
    }

    public static String getLocaleString() {
        return String.format("%s-%S", com.alnoro.wrenda.commonlibrary.data.AppConfig.getCountry().getCurrentLanguage().getLanguage(), com.alnoro.wrenda.commonlibrary.data.AppConfig.getCountry().getCountryName());
    }
}
