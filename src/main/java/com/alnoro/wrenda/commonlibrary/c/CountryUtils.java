/*
 * Maps the configured country to a two-letter code and formats prices as currency strings for it.
 * Each method checks the RegionUtils predicates in a fixed order and falls back to US when none
 * match, so FI and IN, which have predicates, get the US code and format. Integer prices drop
 * decimals, while float prices keep the locale's fraction digits, and
 * getRegionPrice_EffectiveInteger trims zero cents afterwards. Italy, and the UK in the integer
 * overload only, use hand-built formats when the device's default locale equals that country's
 * locale.
 */
package com.alnoro.wrenda.commonlibrary.c;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;

public class CountryUtils {
    public static Locale getCurrentLocale() {
        // BE prices use this language locale for formatting instead of a fixed country locale.
        return AppConfig.getCountry().getCurrentLanguage();
    }

    public static String getCountry() {
        String result;
        // The United Kingdom yields "UK", not the ISO code "GB"; any unmatched country yields
        // "US".
        if (RegionUtils.isFR())
            result = "FR";
        else if (RegionUtils.isUK())
            result = "UK";
		else if (RegionUtils.isDE())
			result = "DE";
		else if (RegionUtils.isIT())
			result = "IT";
		else if (RegionUtils.isCA())
			result = "CA";
		else if (RegionUtils.isES())
			result = "ES";
		else if (RegionUtils.isIE())
			result = "IE";
		else if (RegionUtils.isNL())
			result = "NL";
		else if (RegionUtils.isBE())
			result = "BE";
		else if (RegionUtils.isPL())
			result = "PL";
        else if (RegionUtils.isAT())
            result = "AT";
        else
            result = "US";
        return result;
    }
    
    /**
     * Built here because Locale has no constants for these countries.
     */
    public static Locale polandLocale = new Locale("pl","PL");
    public static Locale spainLocale = new Locale("es","ES");
    public static Locale irelandLocale = new Locale("en","IE");
    public static Locale netherlandsLocale = new Locale("nl","NL");
    public static Locale austriaLocale = new Locale("de","AT");

    public static String getRegionPrice(int price) {
        
        Locale countryLocale = Locale.US;
        if (RegionUtils.isFR())
            countryLocale = Locale.FRANCE;
        else if (RegionUtils.isUK()) {
            countryLocale = Locale.UK;
            // With a UK device locale the grouping separator is ',', so 1234 becomes "£1,234".
            if (Locale.getDefault().equals(Locale.UK)) {
                String cnSymbol = NumberFormat.getCurrencyInstance(countryLocale).getCurrency().getSymbol();
                // The pattern keeps grouping but drops decimals, and the currency symbol is
                // prefixed with no space.
                DecimalFormat df = new DecimalFormat("#,##0");
                DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(countryLocale);
                decimalFormatSymbols.setDecimalSeparator('.');
                decimalFormatSymbols.setGroupingSeparator(',');
                df.setDecimalFormatSymbols(decimalFormatSymbols);
                return cnSymbol+df.format(price);
            }
        } else if (RegionUtils.isDE())
            countryLocale = Locale.GERMANY;
		else if (RegionUtils.isIT()) {
            countryLocale = Locale.ITALY;
            // With an Italian device locale, dots group the thousands and the symbol follows after
            // a space, so 1234 becomes "1.234 €".
            if (Locale.getDefault().equals(Locale.ITALY)) {
                String cnSymbol = NumberFormat.getCurrencyInstance(countryLocale).getCurrency().getSymbol();
                DecimalFormat df = new DecimalFormat("#,##0");
                DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(countryLocale);
                decimalFormatSymbols.setDecimalSeparator(',');
                decimalFormatSymbols.setGroupingSeparator('.');
                df.setDecimalFormatSymbols(decimalFormatSymbols);
                return df.format(price)+" "+cnSymbol;
            }
        } else if (RegionUtils.isCA())
            countryLocale = Locale.CANADA;
		else if (RegionUtils.isES())
			countryLocale = spainLocale;
		
		else if (RegionUtils.isIE())
			countryLocale = irelandLocale;
		else if (RegionUtils.isNL())
			countryLocale = netherlandsLocale;
		else if (RegionUtils.isBE())
			countryLocale = getCurrentLocale();
		else if (RegionUtils.isPL())
			countryLocale = polandLocale;
        else if (RegionUtils.isAT())
            countryLocale = austriaLocale;
        // Zero fraction digits print the int as whole units; for example, US 1234 gives "$1,234".
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(countryLocale);
        numberFormat.setMaximumFractionDigits(0);
        return numberFormat.format(price);
    }
    
    /**
     * Same region order as the int overload, but with no UK special case and with the locale's
     * usual fraction digits.
     */
    public static String getRegionPrice(float price) {
        
        Locale countryLocale = Locale.US;
        if (RegionUtils.isFR())
            countryLocale = Locale.FRANCE;
        else if (RegionUtils.isUK())
            countryLocale = Locale.UK;
		else if (RegionUtils.isDE())
			countryLocale = Locale.GERMANY;
		else if (RegionUtils.isIT()) {
            countryLocale = Locale.ITALY;
            if (Locale.getDefault().equals(Locale.ITALY)) {
                String cnSymbol = NumberFormat.getCurrencyInstance(countryLocale).getCurrency().getSymbol();
                // Always two decimals, so 12.5f becomes "12,50 €".
                DecimalFormat df = new DecimalFormat("#,##0.00");
                DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(countryLocale);
                decimalFormatSymbols.setDecimalSeparator(',');
                decimalFormatSymbols.setGroupingSeparator('.');
                df.setDecimalFormatSymbols(decimalFormatSymbols);
                return df.format(price)+" "+cnSymbol;
            }
        } else if (RegionUtils.isCA())
            countryLocale = Locale.CANADA;
		else if (RegionUtils.isES())
			countryLocale = spainLocale;
		else if (RegionUtils.isIE())
			countryLocale = irelandLocale;
		else if (RegionUtils.isNL()) 
			countryLocale = netherlandsLocale;
		else if (RegionUtils.isBE())
			countryLocale = getCurrentLocale();
		else if (RegionUtils.isPL())
			countryLocale = polandLocale;
        else if (RegionUtils.isAT())
            countryLocale = austriaLocale;
        // Uses the currency's default fraction digits; for example, US 12.5f gives "$12.50".
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(countryLocale);
        return numberFormat.format(price);
    }
    
    /**
     * Strips zero cents: "$12.00" becomes "$12" and "12,00 €" becomes "12 €". Only a ",00" not
     * followed by a digit is removed, so a grouping such as the one in "$1,000.50" is kept.
     */
    public static String getRegionPrice_EffectiveInteger(float price) {
        // The ".00" test only matches dot-decimal output such as US or UK prices; comma-decimal
        // output goes to the regex.
        String result = getRegionPrice(price);
        
        if (result.endsWith(".00"))
            result = result.replace(".00", "");
        else if (result.contains(",00"))
            result = result.replaceAll(",00(?!\\d)", "");
        
        return result;
    }
}
