/*
 * Resolves which companion app is installed and wraps a Context for it, plus a locale where known,
 * so the autologin code can query that app's provider. The print-app lookup depends on whether a
 * country is already stored, while the tile, card, gift and ink lookups each target one fixed
 * package. Every lookup returns an instance even on failure, with context null when the package
 * can't be opened.
 */
package com.alnoro.wrenda.commonlibrary.autologin;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CountryLocaleManager;

import java.util.Locale;

public class MatchedPackage {

    /**
     * Set only by the probing path of getMatchedFPPackage; every other path leaves it null.
     */
    public Locale locale = null;
    /**
     * Context of the other installed package, or null if it could not be created.
     */
    public Context context = null;

    public static MatchedPackage getMatchedFPPackage(CountryLocaleManager countryLocaleManager, Application application) {
        MatchedPackage matchedInfo = new MatchedPackage();

        Context context = null;
        Locale locale = null;
        // Prepare FP package information. Try different possibility.
        if (TextUtils.isEmpty(countryLocaleManager.LoadCurrentCountry())) {
            try {
                // Flag 0 asks for a plain package context; createPackageContext throws
                // NameNotFoundException when the package is absent, and that exception drives the
                // fallback chain.
                context = application.createPackageContext("com.alnoro.freeprints", 0);
                locale = Locale.US;
            } catch (Exception ex1) {
            }
            if (locale == null) {
                try {
                    context = application.createPackageContext("com.zalrolix.fpuk", 0);
                    locale = Locale.UK;
                } catch (Exception ex2) {
                }
            }
            if (locale == null) {
                try {
                    context = application.createPackageContext("com.zalrolix.fpie", 0);
                    locale = new Locale("en", "IE");
                } catch (Exception ex3) {
                }
            }
            if (locale == null) {
                try {
                    context = application.createPackageContext("com.zalrolix.fpfr", 0);
                    locale = Locale.FRANCE;
                } catch (Exception ex4) {
                }
            }
            if (locale == null) {
                try {
                    context = application.createPackageContext("com.zalrolix.fpde", 0);
                    locale = Locale.GERMANY;
                } catch (Exception ex5) {
                }
            }
            if (locale == null) {
                try {
                    context = application.createPackageContext("com.zalrolix.fpit", 0);
                    locale = Locale.ITALY;
                } catch (Exception ex6) {
                }
            }
            if (locale == null) {
                try {
                    context = application.createPackageContext("com.zalrolix.fpes", 0);
                    locale = new Locale("es", "ES");
                } catch (Exception ex7) {
                }
            }
            // The last fallback keeps locale null even when its package opens, so a caller can get
            // a context without a locale.
            if (locale == null) {
                try {
                    context = application.createPackageContext("com.zalrolix.fpnl", 0);
                    locale = null;
                } catch (Exception ex8) {
                }
            }

        } else {
            // With a stored country, only the package mapped to it is tried and locale stays null.
            // Any country not matched above falls through to the last package, and a missing
            // package leaves context null.
            try {
                if (CountryLocaleManager.Country.COUNTRY_US == countryLocaleManager.getCurrentCountry()) {
                    context = application.createPackageContext("com.alnoro.freeprints", 0);
                } else if (CountryLocaleManager.Country.COUNTRY_UK == countryLocaleManager.getCurrentCountry()) {
                    context = application.createPackageContext("com.zalrolix.fpuk", 0);
                } else if (CountryLocaleManager.Country.COUNTRY_IE == countryLocaleManager.getCurrentCountry()) {
                    context = application.createPackageContext("com.zalrolix.fpie", 0);
                } else if (CountryLocaleManager.Country.COUNTRY_FR == countryLocaleManager.getCurrentCountry()) {
                    context = application.createPackageContext("com.zalrolix.fpfr", 0);
                } else if (CountryLocaleManager.Country.COUNTRY_DE == countryLocaleManager.getCurrentCountry()) {
                    context = application.createPackageContext("com.zalrolix.fpde", 0);
                } else if (CountryLocaleManager.Country.COUNTRY_IT == countryLocaleManager.getCurrentCountry()) {
                    context = application.createPackageContext("com.zalrolix.fpit", 0);
                } else if (CountryLocaleManager.Country.COUNTRY_ES == countryLocaleManager.getCurrentCountry()) {
                    context = application.createPackageContext("com.zalrolix.fpes", 0);
                } else {
                    context = application.createPackageContext("com.zalrolix.fpnl", 0);
                }
            } catch (Exception ex) {
            }
        }
        // A probe that throws never assigns, so these hold the values from the successful probe,
        // or null if none succeeded.
        matchedInfo.context = context;
        matchedInfo.locale = locale;

        return matchedInfo;
    }

    /**
     * The tile, card, gift and ink lookups differ only in package name. Each catches just
     * NameNotFoundException, so an exception of another type would reach the caller.
     */
    public static MatchedPackage getMatchedPTPackage(Application application) {
        MatchedPackage matchedInfo = new MatchedPackage();

        try {
        	matchedInfo.context = application.createPackageContext("com.zalrolix.fptiles.ww", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        matchedInfo.locale = null;
        return matchedInfo;
    }

    public static MatchedPackage getMatchedFCPackage(Application application) {
        MatchedPackage matchedInfo = new MatchedPackage();

        try {
        	matchedInfo.context = application.createPackageContext("com.zalrolix.fpcards.ww", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        matchedInfo.locale = null;
        return matchedInfo;
    }

    public static MatchedPackage getMatchedGiftPackage(Application application) {
        MatchedPackage matchedInfo = new MatchedPackage();

        try {
            matchedInfo.context = application.createPackageContext("com.zalrolix.fpgifts.ww", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        matchedInfo.locale = null;
        return matchedInfo;
    }

    public static MatchedPackage getMatchedInkPackage(Application application) {
        MatchedPackage matchedInfo = new MatchedPackage();

        try {
            matchedInfo.context = application.createPackageContext("com.sincerely.android.ink", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        matchedInfo.locale = null;
        return matchedInfo;
    }


}
