/*
 * Answers country, language, currency and price-format questions for the rest of the app from the
 * country and language held by CountryManager's shared manager. Most country checks compare the
 * current country's name with a fixed code, but isIN instead reads the app_country string
 * resource. The getters run these checks as if/else chains, so where a check sits in a chain
 * decides which answer wins when more than one holds. getRegionPrice builds locale-styled prices,
 * with hand-built French, Italian and Indian formats alongside the platform currency formatter.
 */
package com.zalrolix.wrenda;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CountryLocaleManager;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrendait.R;

import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class CountryLocale {
    /**
     * Set to English/Ireland in the static block below; nothing in this class reads it.
     */
    public static Locale defaultLocale;

    static {
        defaultLocale = new Locale("en", "IE");
    }

    /**
     * A null current country gives false. The name match is exact and case-sensitive, and the same
     * holds for the other country checks that compare with a code.
     */
    public static boolean isFR() {
        return !(CountryManager.sharedManager().getCurrentCountry() == null || !CountryManager.sharedManager().getCurrentCountry().getCountryName().equals("FR"));
    }

    public static boolean isUS() {
        return !(CountryManager.sharedManager().getCurrentCountry() == null || !CountryManager.sharedManager().getCurrentCountry().getCountryName().equals("US"));
    }

    /**
     * The United Kingdom is stored under the code "GB", not "UK".
     */
    public static boolean isUK() {
        return !(CountryManager.sharedManager().getCurrentCountry() == null || !CountryManager.sharedManager().getCurrentCountry().getCountryName().equals("GB"));
    }

    public static boolean isDE() {
        return !(CountryManager.sharedManager().getCurrentCountry() == null || !CountryManager.sharedManager().getCurrentCountry().getCountryName().equals("DE"));
    }

    public static boolean isIT() {
        return !(CountryManager.sharedManager().getCurrentCountry() == null || !CountryManager.sharedManager().getCurrentCountry().getCountryName().equals("IT"));
    }

    public static boolean isCA() {
        return !(CountryManager.sharedManager().getCurrentCountry() == null || !CountryManager.sharedManager().getCurrentCountry().getCountryName().equals("CA"));
    }

    public static boolean isES() {
        return !(CountryManager.sharedManager().getCurrentCountry() == null || !CountryManager.sharedManager().getCurrentCountry().getCountryName().equals("ES"));
    }

    public static boolean isIE() {
        return !(CountryManager.sharedManager().getCurrentCountry() == null || !CountryManager.sharedManager().getCurrentCountry().getCountryName().equals("IE"));
    }

    public static boolean isBE() {
        return !(CountryManager.sharedManager().getCurrentCountry() == null || !CountryManager.sharedManager().getCurrentCountry().getCountryName().equals("BE"));
    }

    public static boolean isNL() {
        return !(CountryManager.sharedManager().getCurrentCountry() == null || !CountryManager.sharedManager().getCurrentCountry().getCountryName().equals("NL"));
    }

    public static boolean isPL() {
        return !(CountryManager.sharedManager().getCurrentCountry() == null || !CountryManager.sharedManager().getCurrentCountry().getCountryName().equals("PL"));
    }

    public static boolean isAT() {
        return !(CountryManager.sharedManager().getCurrentCountry() == null || !CountryManager.sharedManager().getCurrentCountry().getCountryName().equals("AT"));
    }

    /**
     * Unlike the other checks, this ignores the selected country and compares the app_country
     * string resource, so it can be true whatever the user picked.
     */
    public static boolean isIN() {
        return PurpleRainApp.getLastInstance().getString(R.string.app_country).equals("IN");
    }

    /**
     * A null or empty language name gives false; otherwise the match ignores case, so "FR" and
     * "fr" both count.
     */
    public static boolean isLaunguageFR() {
        return (!(TextUtils.isEmpty(CountryManager.sharedManager().getCurrentLanguageName())) && CountryManager.sharedManager().getCurrentLanguageName().equalsIgnoreCase("fr"));
    }

    public static boolean isLaunguageNL() {
        return (!(TextUtils.isEmpty(CountryManager.sharedManager().getCurrentLanguageName())) && CountryManager.sharedManager().getCurrentLanguageName().equalsIgnoreCase("nl"));
    }

    public static boolean isLaunguagePL() {
        return (!(TextUtils.isEmpty(CountryManager.sharedManager().getCurrentLanguageName())) && CountryManager.sharedManager().getCurrentLanguageName().equalsIgnoreCase("pl"));
    }

    /**
     * Unlike the isXX checks there is no null test, so a current country must already be selected
     * before this is called.
     */
    public static Locale getCurrentLocale() {
        return CountryManager.sharedManager().getCurrentCountry().getCurrentLanguage();
    }

    /**
     * Resolves the resource through the last created app instance rather than a caller-supplied
     * context.
     */
    public static String getString(int resId) {
        return PurpleRainApp.getLastInstance().getString(resId);
    }

    /**
     * Accepts a URL only when its host is one of the listed storefront domains or any
     * subdomain of them. An empty URL, or one whose host cannot be parsed
     * (URISyntaxException leaves the name null), gives false.
     */
    public static boolean isOverlayUrlValidDomain(String sourceUrl) {
        // Stays false unless every check below passes.
        boolean isValid = false;
        if (!TextUtils.isEmpty(sourceUrl)) {
            String strDomainName = null;
            try {
                strDomainName = AppUtils.getDomainName(sourceUrl);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            // The leading dot lets the bare domain match too: "storefront.example" becomes
            // ".storefront.example", which ends with ".storefront.example". A look-alike host such
            // as "evilstorefront.example" becomes ".evilstorefront.example", which does not.
            String host = "." + strDomainName;
            if ((!TextUtils.isEmpty(strDomainName)) && (
                    host.endsWith(".storefront.example")
                            || host.endsWith(".storefront-uk.example") || host.endsWith(".storefront-fr.example")
                            || host.endsWith(".storefront-de.example")
                            || host.endsWith(".storefront-it.example")
                            || host.endsWith(".storefront-es.example")
                            || host.endsWith(".storefront-ca.example")
                            || host.endsWith(".storefront-ie.example")
                            || host.endsWith(".storefront-in.example") || host.endsWith(".shopfront-in.example")
                            || host.endsWith(".storefront-pl.example")
                            || host.endsWith(".storefront-at.example"))
                    ) {
                isValid = true;
            }
        }
        return isValid;
    }

    public static String getCountry() {
        String country = "UK";
        // With no stored country, the answer comes from the device instead of the checks below.
        if (TextUtils.isEmpty(CountryManager.sharedManager().LoadCurrentCountry())) {
            // Falls back to the first entry of the supported list when the device country is empty
            // or unsupported.
            String systemCountry = CountryManager.sharedManager().getCountryList().get(0).getCountryName();
            String deviceSettingsCountry = CountryManager.sharedManager().getSystemCountry();
            country = systemCountry;
            if (!TextUtils.isEmpty(deviceSettingsCountry)) {
                for (CountryLocaleManager.Country mItem : CountryManager.sharedManager().getCountryList()) {
                    if (mItem.getCountryName().equalsIgnoreCase(deviceSettingsCountry)) {
                        // Maps the list code "gb" to "UK", matching the name the else-chain below
                        // uses for the same country.
                        if (deviceSettingsCountry.equalsIgnoreCase("gb")) {
                            country = "UK";
                        } else {
                            country = deviceSettingsCountry;
                        }
                        break;
                    }
                }
            }
        } else if (isFR()) {
            country = "FR";
        } else if (isUK()) {
            country = "UK";
        } else if (isDE()) {
            country = "DE";
        } else if (isIT()) {
            country = "IT";
        } else if (isCA()) {
            country = "CA";
        } else if (isES()) {
            country = "ES";
        } else if (isIE()) {
            country = "IE";
        } else if (isBE()) {
            country = "BE";
        } else if (isIN()) {
            country = "IN";
        } else if (isNL()) {
            country = "NL";
        } else if (isPL()) {
            country = "PL";
        } else if (isAT()) {
            country = "AT";
        } else {
            // Any selected country without its own branch, the United States included, ends here
            // as "US".
            country = "US";
        }
        return country;
    }

    public static String getCurrencySymbol() {
        // Every euro country is grouped into one test before the others.
        if (isFR() || isDE() || isIT() || isES() || isIE() || isNL() || isBE() || isAT()) {
            return "€";
        }
        if (isUS()) {
            return "$";
        }
        if (isUK()) {
            return "£";
        }
        if (isCA()) {
            return "$";
        }
        if (isIN()) {
            return "₹";
        }
        if (isPL()) {
            return "zł";
        }
        // Unlike getCurrencyCode, a country matching no branch gets this marker rather than a
        // dollar default.
        return "TBD";
    }

    public static String getCurrencyCode() {
        if (isFR() || isDE() || isIT() || isES() || isIE() || isNL() || isBE() || isAT()) {
            return "EUR";
        }
        if (isUS()) {
            return "USD";
        }
        if (isUK()) {
            return "GBP";
        }
        if (isCA()) {
            return "CAD";
        }
        if (isIN()) {
            return "INR";
        }

        if (isPL()) {
            return "PLN";
        }
        // Any country without its own branch defaults to the US dollar code.
        return "USD";
    }

    public static String LocalIdentifier() {
        if (isFR()) {
            return "fr_FR";
        }
        if (isUK()) {
            return "en_GB";
        }
        if (isDE()) {
            return "de_DE";
        }
        if (isIT()) {
            return "it_IT";
        }
        if (isCA()) {
            return "en_CA";
        }
        if (isES()) {
            return "es_ES";
        }
        if (isIE()) {
            return "en_IE";
        }
        if (isIN()) {
            return "en_IN";
        }
        if (isNL()) {
            return "nl_NL";
        }
        if (isPL()) {
            return "pl_PL";
        }
        if (isAT()) {
            return "de_AT";
        }
        // Belgium is tested last; its tag depends on the language, giving "fr_BE" for French and
        // "nl_BE" for anything else, including an empty language name.
        if (isBE()) {
            return isLaunguageFR() ? "fr_BE" : "nl_BE";
        }

        return "en_US";
    }

    /**
     * Returns lower-case codes; the United Kingdom gives "gb" here while getCountry gives "UK".
     */
    public static String getCountryCode() {
        if (isFR()) {
            return "fr";
        }
        if (isUK()) {
            return "gb";
        }
        if (isDE()) {
            return "de";
        }
        if (isIT()) {
            return "it";
        }
        if (isCA()) {
            return "ca";
        }
        if (isES()) {
            return "es";
        }
        if (isIE()) {
            return "ie";
        }
        if (isNL()) {
            return "nl";
        }
        if (isIN()) {
            return "in";
        }

        if (isBE()) {
            return "be";
        }
        if (isPL()) {
            return "pl";
        }
        if (isAT()) {
            return "at";
        }
        return "us";
    }

    public static String getLocaleString() {
        // With no stored country, uses the device language and country. "%S" upper-cases the
        // country, so "en" and "gb" give "en-GB".
        if (TextUtils.isEmpty(CountryManager.sharedManager().LoadCurrentCountry())) {
            return String.format("%s-%S", new Object[]{CountryManager.sharedManager().getSystemLanguage(), CountryManager.sharedManager().getSystemCountry()});
        }
        // Example: language "fr" with country "FR" gives "fr-FR".
        return String.format("%s-%S", new Object[]{CountryManager.sharedManager().getCurrentLanguageName(), CountryManager.sharedManager().getCurrentCountry().getCountryName()});
    }

    /**
     * Passes isFR() as the flag, so only the French branch trims ",00" itself. The ".00" check
     * below then trims formats that use a dot for decimals.
     */
    public static String getRegionPrice_EvendollarToInt(float _prevalue) {
        String value = getRegionPrice(_prevalue, CountryLocale.isFR());
        if (value.endsWith(".00")) {
            value = value.replace(".00", "");
        }

        return value;
    }

    /**
     * Never trims whole amounts; the full two-decimal form is kept.
     */
    public static String getRegionPrice(float _value) {
        return getRegionPrice(_value, false);
    }

    public static String getRegionPrice(float _value, boolean isEvendollarToInt) {
        // Used when no country branch below matches, which includes the United States.
        Locale locale = Locale.US;

        // Hand-built French style: space for grouping, comma for decimals, symbol appended with no
        // space. For example, 1234.5 gives "1 234,50" followed by the symbol.
        if (isFR()) {
            String mSymbol = NumberFormat.getCurrencyInstance(Locale.FRANCE).getCurrency().getSymbol();
            DecimalFormat mDecimalFormat = new DecimalFormat("#,##0.00");
            DecimalFormatSymbols mNewDecimalFormatSymbols = new DecimalFormatSymbols(Locale.FRANCE);
            mNewDecimalFormatSymbols.setDecimalSeparator(',');
            mNewDecimalFormatSymbols.setGroupingSeparator(' ');
            mDecimalFormat.setDecimalFormatSymbols(mNewDecimalFormatSymbols);
            String value = mDecimalFormat.format(_value);
            if (isEvendollarToInt && value.endsWith(",00")) {
                value = value.replace(",00", "");
            }
            return value + mSymbol;
        } else if (isUK()) {
            locale = Locale.UK;
        } else if (isDE()) {
            locale = Locale.GERMANY;
        } else if (isIT()) {
            locale = Locale.ITALY;
            // The hand-built Italian format is used only when the device default locale is exactly
            // Italy. Otherwise Locale.ITALY goes through the platform currency formatter below.
            if (Locale.getDefault().equals(Locale.ITALY)){
                String mSymbol = NumberFormat.getCurrencyInstance(Locale.ITALY).getCurrency().getSymbol();
                DecimalFormat mDecimalFormat = new DecimalFormat("#,##0.00");
                DecimalFormatSymbols mNewDecimalFormatSymbols = new DecimalFormatSymbols(Locale.ITALY);
                mNewDecimalFormatSymbols.setDecimalSeparator(',');
                mNewDecimalFormatSymbols.setGroupingSeparator('.');
                mDecimalFormat.setDecimalFormatSymbols(mNewDecimalFormatSymbols);
                String value = mDecimalFormat.format(_value);
                if (value.endsWith(".00")) {
                    value = value.replace(".00", "");
                }
                return value + " " + mSymbol;
            }
        } else if (isCA()) {
            locale = Locale.CANADA;
        } else if (isES()) {
            locale = new Locale("es", "ES");
        } else if (isIE()) {
            locale = new Locale("en", "IE");
        } else if (isNL()) {
            locale = new Locale("nl", "NL");
        } else if (isPL()) {
            locale = new Locale("pl", "PL");
        } else if (isIN()) {
            // Uses the platform default decimal pattern with Indian English symbols, prefixed by
            // getCurrencySymbol, and returns before the shared formatter.
            locale = new Locale("en", "IN");
            DecimalFormat mDecimalFormat = new DecimalFormat();
            mDecimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(locale));
            String value = mDecimalFormat.format(_value);
            String mPrice = getCurrencySymbol() + value;
            if (mPrice.endsWith(".00")) {
                mPrice = mPrice.replace(".00", "");
            }
            return mPrice;
        } else if (isBE()) { // Belgium uses the French format when the language is French
            if (isLaunguageFR()) {
                return formatFrenchPrice(_value, isEvendollarToInt);
            }
            // Belgian prices in any language other than French use the Dutch/Netherlands currency
            // format.
            locale = new Locale("nl", "NL");
        } else if (isAT()) {
            locale = new Locale("de", "AT");
        }

        NumberFormat mNumberFormat = NumberFormat.getCurrencyInstance(locale);
        if (isEvendollarToInt) {
            // Rounds to two places with the formatter's own rounding mode, then subtracts the
            // integer part, so amounts that would print as whole units lose their decimals. For
            // example, 12.0 in the UK gives "£12", while 12.5 keeps "£12.50".
            BigDecimal mBigDecimalNum = BigDecimal.valueOf(_value).setScale(2, mNumberFormat.getRoundingMode());
            BigDecimal mBigDecimalValue = BigDecimal.valueOf(mBigDecimalNum.intValue());
            BigDecimal value = mBigDecimalNum.subtract(mBigDecimalValue);
            if (BigDecimal.ZERO.compareTo(value) == 0) {
                mNumberFormat.setMaximumFractionDigits(0);
            }
        }
        return mNumberFormat.format(_value);
    }

    /**
     * Same French style as the FR branch of getRegionPrice. Belgium calls it when the language is
     * French, so Belgian French prices match French ones.
     */
    private static String formatFrenchPrice(float _value, boolean isEvendollarToInt) {
        String mSymbol = NumberFormat.getCurrencyInstance(Locale.FRANCE).getCurrency().getSymbol();
        DecimalFormat mDecimalFormat = new DecimalFormat("#,##0.00");
        DecimalFormatSymbols mNewDecimalFormatSymbols = new DecimalFormatSymbols(Locale.FRANCE);
        mNewDecimalFormatSymbols.setDecimalSeparator(',');
        mNewDecimalFormatSymbols.setGroupingSeparator(' ');
        mDecimalFormat.setDecimalFormatSymbols(mNewDecimalFormatSymbols);
        String value = mDecimalFormat.format(_value);
        if (isEvendollarToInt && value.endsWith(",00")) {
            value = value.replace(",00", "");
        }
        return value + mSymbol;
    }

    public static String getDefaultFGLinkClassifiedByLocale() {
        // Each link getter returns an empty string for countries without an entry, so callers must
        // treat empty as "no link".
        String FG_SPRINGBOARD_LINK = "";
        if (isUS()) {
            FG_SPRINGBOARD_LINK = "https://links-one.example/pbspringboard";//(us)
        }
        return FG_SPRINGBOARD_LINK;
    }

    public static String getDefaultFGPCALinkClassifiedByLocale() {
        String FG_SPRINGBOARD_LINK = "";
        if (isUS()) {
            FG_SPRINGBOARD_LINK = "https://links-one.example/pbpca";//(us)
        }
        return FG_SPRINGBOARD_LINK;
    }

    public static String getDefaultFCLinkClassifiedByLocale() {
        String FC_SPRINGBOARD_LINK = "";
        if (isUK()) {
            FC_SPRINGBOARD_LINK = "https://links-two.example/springboard_for_PB";//(uk)
        }
        return FC_SPRINGBOARD_LINK;
    }

    /**
     * Covers only the listed countries; Canada, Belgium, the Netherlands and India get an empty
     * string.
     */
    public static String getDefaultPTLinkClassifiedByLocale() {
        String PT_SPRINGBOARD_LINK = "";
        if (isUS()) {
            PT_SPRINGBOARD_LINK = "https://links-three.example/pbussb";//(us)
        } else if (isUK()) {
            PT_SPRINGBOARD_LINK = "https://links-three.example/pbuksb";//(uk)
        } else if (isIE()) {
            PT_SPRINGBOARD_LINK = "https://links-three.example/pbiesb";//(ie)
        } else if (isFR()) {
            PT_SPRINGBOARD_LINK = "https://links-three.example/pbfrsb";//(fr)
        } else if (isIT()) {
            PT_SPRINGBOARD_LINK = "https://links-three.example/pbitsb";//(it)
        } else if (isPL()) {
            PT_SPRINGBOARD_LINK = "https://links-three.example/pbplsb";//(pl)
        } else if (isDE()) {
            PT_SPRINGBOARD_LINK = "https://links-three.example/pbdesb";//(de)
        } else if (isAT()) {
            PT_SPRINGBOARD_LINK = "https://links-three.example/pbatsb";//(at)
        } else if (isES()) {
            PT_SPRINGBOARD_LINK = "https://links-three.example/pbessb";//(es)
        }
        return PT_SPRINGBOARD_LINK;
    }

    public static String getDefaultFPLinkClassifiedByLocale() {
        String FP_SPRINGBOARD_LINK = "";
        if (isUS()) {
            FP_SPRINGBOARD_LINK = "https://links-three.example/fpussb";//(us)
        } else if (isUK()) {
            FP_SPRINGBOARD_LINK = "https://links-three.example/fpuksb";//(uk)
        } else if (isIE()) {
            FP_SPRINGBOARD_LINK = "https://links-three.example/fpiesb";//(ie)
        } else if (isFR()) {
            FP_SPRINGBOARD_LINK = "https://links-three.example/fpfrsb";//(fr)
        } else if (isIT()) {
            FP_SPRINGBOARD_LINK = "https://links-three.example/fpitsb";//(it)
        } else if (isNL()) {
            FP_SPRINGBOARD_LINK = "https://links-three.example/fpnlsb";//(nl)
        } else if (isBE()) {
            FP_SPRINGBOARD_LINK = "https://links-three.example/fpbesb";//(be)
        } else if (isDE()) {
            FP_SPRINGBOARD_LINK = "https://links-three.example/fpdesb";//(de)
        } else if (isES()) {
            FP_SPRINGBOARD_LINK = "https://links-three.example/fpessb";//(es)
        } else if (isPL()) {
            FP_SPRINGBOARD_LINK = "https://links-three.example/fpplsb";//(pl)
        } else if (isAT()) {
            FP_SPRINGBOARD_LINK = "https://links-three.example/fpatsb";//(at)
        }
        return FP_SPRINGBOARD_LINK;
    }

    public static String getDefaultINKLinkClassifiedByLocale() {
        String INK_SPRINGBOARD_LINK = "";
        if (isUS()) {
            INK_SPRINGBOARD_LINK = "https://links-four.example/springboard_for_PB";//(us)
        }
        return INK_SPRINGBOARD_LINK;
    }

    /**
     * Returns a fixed string, whatever the current country.
     */
    public static String getPBPackageName() {
        return "com.zalrolix.wrendait";
    }
}
