/*
 * Maps each supported country to a list of locales, a default locale and a two-letter country
 * code. Each constant's current language starts as its default locale and can be replaced through
 * setCurrentLanguage. Enum constants are single shared instances, so that change is seen by every
 * caller of the same constant for the rest of the process. Locales that java.util.Locale has no
 * constant for are built once in the nested CountryLocales holder and shared by the constants.
 */
package com.alnoro.wrenda.commonlibrary.model;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 国家类
 */

public enum Country {
    /**
     * Each languages list is filled by an anonymous ArrayList subclass with an instance
     * initializer, and in every constant its first entry equals the default locale. For the US
     * that list holds US English and then Spanish for Spain.
     */
    COUNTRY_US(new ArrayList<Locale>() {{
        add(Locale.US);
        add(CountryLocales.spain);
    }}, Locale.US, "US"),

    COUNTRY_UK(new ArrayList<Locale>() {{
        add(Locale.UK);
    }}, Locale.UK, "GB"),
    COUNTRY_DE(new ArrayList<Locale>() {{
        add(Locale.GERMANY);
    }}, Locale.GERMANY, "DE"),
    COUNTRY_FR(new ArrayList<Locale>() {{
        add(Locale.FRANCE);
    }}, Locale.FRANCE, "FR"),
    COUNTRY_CA(new ArrayList<Locale>() {{
        add(Locale.CANADA);
    }}, Locale.CANADA, "CA"),

    /**
     * Locale has no Ireland constant, so the English-Ireland locale comes from CountryLocales.
     */
    COUNTRY_IE(new ArrayList<Locale>() {{
        add(CountryLocales.ireland);
    }}, CountryLocales.ireland, "IE"),
    COUNTRY_ES(new ArrayList<Locale>() {{
        add(CountryLocales.spain);
    }}, CountryLocales.spain, "ES"),
    COUNTRY_IT(new ArrayList<Locale>() {{
        add(Locale.ITALY);
    }}, Locale.ITALY, "IT"),
    COUNTRY_FI(new ArrayList<Locale>() {{
        add(CountryLocales.finland);
    }}, CountryLocales.finland, "FI"),
    /**
     * Belgium lists Dutch and then French, and Dutch is the default.
     */
    COUNTRY_BE(new ArrayList<Locale>() {{
        add(CountryLocales.belgiumDutch);
        add(CountryLocales.belgiumFrench);
    }}, CountryLocales.belgiumDutch, "BE"),
    COUNTRY_NL(new ArrayList<Locale>() {{
        add(CountryLocales.netherlands);
    }}, CountryLocales.netherlands, "NL"),

    
    COUNTRY_IN(new ArrayList<Locale>() {{
        add(CountryLocales.india);
    }}, CountryLocales.india, "IN"),
    COUNTRY_PL(new ArrayList<Locale>() {{
        add(CountryLocales.poland);
    }}, CountryLocales.poland, "PL"),
    COUNTRY_AT(new ArrayList<Locale>() {{
        add(CountryLocales.austria);
    }}, CountryLocales.austria, "AT");

    private ArrayList<Locale> languages;
    private Locale defaultLocale;
    /**
     * This is mutable state on a shared constant, unlike the other fields, which are set only in
     * the constructor.
     */
    private Locale currentLanguage;
    /**
     * This holds the country code string, which can differ from the constant's suffix; for
     * example, COUNTRY_UK stores "GB".
     */
    private String countryName;

    private Country(ArrayList<Locale> languages, Locale defaultLocale, String countryName) {
        this.languages = languages;
        this.defaultLocale = defaultLocale;
        // Until setCurrentLanguage is called, getCurrentLanguage returns the default locale.
        this.currentLanguage = defaultLocale;
        this.countryName = countryName;
    }

    public Locale getCurrentLanguage() {
        return currentLanguage;
    }

    public String getCountryName() {
        return countryName;
    }

    /**
     * The value is not checked against languages, so any Locale is stored as given.
     */
    public void setCurrentLanguage(Locale currentLanguage) {
        this.currentLanguage = currentLanguage;
    }
    /**
     * 定义国家Locale
     */
    public static class CountryLocales {
        public static Locale spain = new Locale("es", "ES");//西班牙
        public static Locale ireland = new Locale("en", "IE");//爱尔兰
        public static Locale belgiumEnglish = new Locale("en", "BE");//比利时
        public static Locale finland = new Locale("fi", "FI");//芬兰
        public static Locale netherlands = new Locale("nl", "NL");//荷兰
        public static Locale belgiumDutch = new Locale("nl","BE");//比利时
        public static Locale belgiumFrench = new Locale("fr","BE");//比利时
        public static Locale netherlandsAlt = new Locale("nl", "NL");//荷兰
        public static Locale india = new Locale("en", "IN");

        public static Locale poland = new Locale("pl", "PL");//波兰
        public static Locale austria = new Locale("de", "AT");//奥地利
    }
}
