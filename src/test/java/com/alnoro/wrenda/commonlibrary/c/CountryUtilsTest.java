/*
 * Checks that the CountryUtils classes in the c and data packages read the same global AppConfig
 * country and give matching results. Each test pins the JVM default locale to US and restores it
 * afterwards, because number grouping and decimal marks follow that locale. It also resets the
 * country to null, so later tests start with no country set.
 */
package com.alnoro.wrenda.commonlibrary.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.Country;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Both copies of CountryUtils: the country code sent to the server, and prices in the app
 * country's currency (whole prices without decimals, zero cents dropped on request).
 */
public class CountryUtilsTest {

    /**
     * The locale in force before each test, kept so tearDown can put it back for other test
     * classes that share this JVM.
     */
    private Locale defaultLocale;

    @Before
    public void setUp() {
        defaultLocale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(defaultLocale);
        AppConfig.setCountry(null);
    }

    @Test
    public void countryCode() {
        AppConfig.setCountry(Country.COUNTRY_UK);
        assertEquals("UK", CountryUtils.getCountry());
        assertEquals("UK", com.alnoro.wrenda.commonlibrary.data.CountryUtils.getCountry());
        AppConfig.setCountry(Country.COUNTRY_AT);
        assertEquals("AT", CountryUtils.getCountry());
        assertEquals("AT", com.alnoro.wrenda.commonlibrary.data.CountryUtils.getCountry());

        // Unlisted countries and no country at all fall back to US.
        AppConfig.setCountry(Country.COUNTRY_IN);
        assertEquals("US", CountryUtils.getCountry());
        assertEquals("US", com.alnoro.wrenda.commonlibrary.data.CountryUtils.getCountry());
        AppConfig.setCountry(null);
        assertEquals("US", CountryUtils.getCountry());
        assertEquals("US", com.alnoro.wrenda.commonlibrary.data.CountryUtils.getCountry());
        // isUS is false here even though getCountry reports US, so the fallback code is not
        // treated as the US country.
        assertFalse(com.alnoro.wrenda.commonlibrary.data.CountryUtils.isUS());
    }

    @Test
    public void regionPrices() {
        AppConfig.setCountry(Country.COUNTRY_US);
        // A whole-number argument gives no decimals, while 12.5 as a float gives two decimals.
        assertEquals("$12", CountryUtils.getRegionPrice(12));
        assertEquals("$12.50", CountryUtils.getRegionPrice(12.5f));
        assertEquals("$12", CountryUtils.getRegionPrice_EffectiveInteger(12f));
        assertEquals("$12.50", CountryUtils.getRegionPrice_EffectiveInteger(12.5f));
        // 1000.5 shows grouping and keeps both decimals, because only a zero fraction is dropped.
        assertEquals("$1,000.50", CountryUtils.getRegionPrice_EffectiveInteger(1000.5f));
        assertEquals("$12", com.alnoro.wrenda.commonlibrary.data.CountryUtils.getRegionPrice(12));
        assertEquals("$12.50", com.alnoro.wrenda.commonlibrary.data.CountryUtils.getRegionPrice(12.5f));

        AppConfig.setCountry(Country.COUNTRY_UK);
        assertEquals("£1,234", CountryUtils.getRegionPrice(1234));
        assertEquals("£", com.alnoro.wrenda.commonlibrary.data.CountryUtils.getCurrencySymbol());
        // With a UK device locale whole pounds still group with ','.
        Locale.setDefault(Locale.UK);
        assertEquals("£1,234", CountryUtils.getRegionPrice(1234));
        assertEquals("£1,234", com.alnoro.wrenda.commonlibrary.data.CountryUtils.getRegionPrice(1234));

        AppConfig.setCountry(Country.COUNTRY_FR);
        // For this country the euro sign follows the number, and a whole price has no ',00'. The
        // check allows any spacing instead of matching an exact string.
        String fr = CountryUtils.getRegionPrice_EffectiveInteger(12f);
        assertTrue(fr, fr.startsWith("12") && fr.endsWith("€") && !fr.contains(",00"));
        // The default locale is still UK at this point, yet euros use a decimal comma, so the
        // format follows the app country, not the device locale.
        assertTrue(CountryUtils.getRegionPrice(12.5f).contains("12,50"));
        assertEquals("€", com.alnoro.wrenda.commonlibrary.data.CountryUtils.getCurrencySymbol());
    }
}
