/*
 * Answers questions about the app's configured country, reading it afresh from
 * AppConfig.getCountry() on every call. The isXX checks compare the country name with a two-letter
 * code. Every other method is a chain of these checks that maps the country to a currency symbol,
 * a short code, a display name, or a Locale for java.text price formatting. Nothing is cached, so
 * results follow any change of country at once. When no country is set, every isXX check is false
 * and each chain falls through to its last branch.
 */
package com.alnoro.wrenda.commonlibrary.data;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CountryLocaleManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class CountryUtils {

    /**
     * Locales for countries that have no ready-made Locale constant; getRegionPrice uses them for
     * ES, IE and NL.
     */
    public static Locale spanishLocale = new Locale("es", "ES");
    public static Locale irishLocale = new Locale("en", "IE");
    public static Locale dutchLocale = new Locale("nl", "NL");

    /**
     * Each isXX check is false when no country is configured, and it compares the name
     * case-sensitively, so "fr" would not match "FR".
     */
    public static boolean isFR() {
        return AppConfig.getCountry() != null
                && AppConfig.getCountry().getCountryName().equals("FR");
    }

    public static boolean isUS() {
        return AppConfig.getCountry() != null
                && AppConfig.getCountry().getCountryName().equals("US");
    }

    /**
     * The UK check matches the ISO code "GB", while getCountry reports this same country as "UK".
     */
    public static boolean isUK() {
        return AppConfig.getCountry() != null
                && AppConfig.getCountry().getCountryName().equals("GB");
    }

    public static boolean isDE() {
        return AppConfig.getCountry() != null
                && AppConfig.getCountry().getCountryName().equals("DE");
    }

    public static boolean isIT() {
        return AppConfig.getCountry() != null
                && AppConfig.getCountry().getCountryName().equals("IT");
    }

    public static boolean isCA() {
        return AppConfig.getCountry() != null
                && AppConfig.getCountry().getCountryName().equals("CA");
    }

    public static boolean isES() {
        return AppConfig.getCountry() != null
                && AppConfig.getCountry().getCountryName().equals("ES");
    }

    public static boolean isIE() {
        return AppConfig.getCountry() != null
                && AppConfig.getCountry().getCountryName().equals("IE");
    }

    public static boolean isBE() {
        return AppConfig.getCountry() != null
                && AppConfig.getCountry().getCountryName().equals("BE");
    }

    public static boolean isNL() {
        return AppConfig.getCountry() != null
                && AppConfig.getCountry().getCountryName().equals("NL");
    }

    public static boolean isPL() {
        return AppConfig.getCountry() != null
                && AppConfig.getCountry().getCountryName().equals("PL");
    }

    public static boolean isAT() {
        return AppConfig.getCountry() != null
                && AppConfig.getCountry().getCountryName().equals("AT");
    }

    /**
     * IN has a check but no branch in the other methods here, so it gets the "TBD" symbol, the
     * "US" code, the name "United States" and US price formatting.
     */
    public static boolean isIN() {
        return AppConfig.getCountry() != null
                && AppConfig.getCountry().getCountryName().equals("IN");
    }

    /**
     * True when the configured country's current language is French in any case, e.g. "fr" or
     * "FR"; unlike the country checks it calls getCountry() with no null check, so a country must
     * already be configured.
     */
    public static boolean isLaunguageFR() {
        return (!TextUtils.isEmpty(AppConfig.getCountry().getCurrentLanguage().getLanguage())
                && AppConfig.getCountry().getCurrentLanguage().getLanguage().equalsIgnoreCase("fr"));
    }

    /**
     * Belgian price formatting uses this language Locale, so Belgian prices follow the conventions
     * of the selected language rather than a fixed country locale.
     */
    public static Locale getCurrentLocale() {
        return AppConfig.getCountry().getCurrentLanguage();
    }

    /**
     * @return the currency symbol of the current country, or "TBD" if it is unknown
     */
    public static String getCurrencySymbol() {
        // The eight euro countries share one test; only one country can match at a time, so the
        // order of the branches does not change the result.
        if (isFR() || isDE() || isIT() || isES() || isIE() || isNL() || isBE() || isAT()) {
            return "€";
        } else if (isUS()) {
            return "$";
        } else if (isUK()) {
            return "£";
        } else if (isCA()) {
            return "$";
        } else if (isPL()) {
            return "zł";
        } else {
            return "TBD";
        }
    }

    /**
     * Returns the short code of the configured country, with GB reported as "UK"; US has no branch
     * of its own, so any unmatched or missing country also yields "US".
     */
    public static String getCountry() {
        if (isFR()) {
            return "FR";
        } else if (isUK()) {
            return "UK";
        } else if (isDE()) {
            return "DE";
        } else if (isIT()) {
            return "IT";
        } else if (isCA()) {
            return "CA";
        } else if (isES()) {
            return "ES";
        } else if (isIE()) {
            return "IE";
        } else if (isNL()) {
            return "NL";
        } else if (isBE()) {
            return "BE";
        } else if (isPL()) {
            return "PL";
        } else if (isAT()) {
            return "AT";
        }
        return "US";
    }

    /**
     * Names are given in each country's own language, e.g. "Deutschland" for DE, and an unmatched
     * or missing country gets "United States".
     */
    public static String getCountryName() {
        if (isFR()) {
            return "France";
        } else if (isUK()) {
            return "United Kingdom";
        } else if (isDE()) {
            return "Deutschland";
        } else if (isIT()) {
            return "Italia";
        } else if (isES()) {
            return "España";
        } else if (isIE()) {
            return "Ireland";
        } else if (isNL()) {
            return "Nederland";
        } else if (isBE()) {
            // Belgium's name depends on the current language: French gives "Belgique", and any
            // other language gives the Dutch form.
            if (isLaunguageFR()) {
                return "Belgique";
            }
            return "België";
        } else if (isPL()) {
            return "Polska";
        } else if (isAT()) {
            return "Österreich";
        }
        return "United States";
    }

    /**
     * Resolves a string resource through the application held by AppConfig, and returns null
     * instead of failing while no application is set.
     */
    public static String getString(int id) {
        if (AppConfig.getApplication() != null) {
            return AppConfig.getApplication().getString(id);
        } else {
            return null;
        }
    }

    /**
     * Formats a whole price in the current country's currency, without decimals.
     */
    public static String getRegionPrice(int price) {
        // US formatting is the starting point, and it is what the US and every unmatched country
        // end up with.
        Locale locale = Locale.US;
        if (isFR()) {
            locale = Locale.FRANCE;
        } else if (isUK()) {
            locale = Locale.UK;
            // When the device default is also UK, the amount gets ',' as the grouping separator;
            // 1234 gives "£1,234".
            if (Locale.getDefault().equals(Locale.UK)) {
                String symbol = NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol();
                DecimalFormat df = new DecimalFormat("#,##0");
                DecimalFormatSymbols dfs = new DecimalFormatSymbols(locale);
                dfs.setDecimalSeparator('.');
                dfs.setGroupingSeparator(',');
                df.setDecimalFormatSymbols(dfs);
                return symbol + "" + df.format(price);
            }
        } else if (isDE()) {
            locale = Locale.GERMANY;
        } else if (isIT()) {
            locale = Locale.ITALY;
            // As in the UK case, an Italian device default takes a hand-built path: pattern
            // "#,##0" with '.' for grouping and the symbol placed after the amount, so 1234 gives
            // "1.234 " followed by the currency symbol.
            if (Locale.getDefault().equals(Locale.ITALY)) {
                String symbol = NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol();
                DecimalFormat df = new DecimalFormat("#,##0");
                DecimalFormatSymbols dfs = new DecimalFormatSymbols(locale);
                dfs.setDecimalSeparator(',');
                dfs.setGroupingSeparator('.');
                df.setDecimalFormatSymbols(dfs);
                return df.format(price) + " " + symbol;
            }
        } else if (isCA()) {
            locale = Locale.CANADA;
        } else if (isES()) {
            locale = spanishLocale;
        } else if (isIE()) {
            locale = irishLocale;
        } else if (isNL()) {
            locale = dutchLocale;
        } else if (isBE()) {
            // Belgium uses the language locale instead of a fixed one, so symbol placement and
            // separators change with the app language.
            locale = getCurrentLocale();
        } else if (isPL()) {
            locale = CountryLocaleManager.LOCALE_PL_PL;
        } else if (isAT()) {
            locale = CountryLocaleManager.LOCALE_DE_AT;
        }
        // Setting zero fraction digits drops the cents from the usual currency format, so 5 in the
        // US gives "$5" instead of "$5.00".
        NumberFormat nf = NumberFormat.getCurrencyInstance(locale);
        nf.setMaximumFractionDigits(0);
        String fomatedPrice = nf.format(price);
        return fomatedPrice;
    }

    /**
     * Chooses the locale the same way as the int overload but keeps the currency's usual decimals,
     * so 12.5f in the US gives "$12.50"; here only Italy has a device-default special case, and
     * the UK uses the plain locale format.
     */
    public static String getRegionPrice(float price) {
        Locale locale = Locale.US;
        if (isFR()) {
            locale = Locale.FRANCE;
        } else if (isUK()) {
            locale = Locale.UK;
        } else if (isDE()) {
            locale = Locale.GERMANY;
        } else if (isIT()) {
            locale = Locale.ITALY;

            // With an Italian device default, the pattern "#,##0.00" always prints two decimals,
            // so 1234.5f gives "1.234,50 " followed by the currency symbol.
            if (Locale.getDefault().equals(Locale.ITALY)) {
                String symbol = NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol();
                DecimalFormat df = new DecimalFormat("#,##0.00");
                DecimalFormatSymbols dfs = new DecimalFormatSymbols(locale);
                dfs.setDecimalSeparator(',');
                dfs.setGroupingSeparator('.');
                df.setDecimalFormatSymbols(dfs);
                return df.format(price) + " " + symbol;
            }
        } else if (isCA()) {
            locale = Locale.CANADA;
        } else if (isES()) {
            locale = spanishLocale;
        } else if (isIE()) {
            locale = irishLocale;
        } else if (isNL()) {
            locale = dutchLocale;
        } else if (isBE()) {
            locale = getCurrentLocale();
        } else if (isPL()) {
            locale = CountryLocaleManager.LOCALE_PL_PL;
        } else if (isAT()) {
            locale = CountryLocaleManager.LOCALE_DE_AT;
        }
        return NumberFormat.getCurrencyInstance(locale).format(price);
    }
}
