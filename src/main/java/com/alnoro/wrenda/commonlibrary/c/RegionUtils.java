/*
 * Reports which country the app is configured for. Each predicate compares AppConfig.getCountry()
 * with one Country constant using ==, so the configured value must be that same constant object,
 * not an equal copy. The checks are independent of each other. Callers such as CountryUtils decide
 * the priority by the order in which they test them, and a country whose predicate no caller tests
 * gets that caller's fallback.
 */
package com.alnoro.wrenda.commonlibrary.c;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.Country;

public class RegionUtils {
    public static boolean isFR() {
        return Country.COUNTRY_FR == AppConfig.getCountry();
    }
    
    public static boolean isUS() {
        return Country.COUNTRY_US == AppConfig.getCountry();
    }

    public static boolean isUK() {
        return Country.COUNTRY_UK == AppConfig.getCountry();
    }

	public static boolean isDE() {
		return Country.COUNTRY_DE == AppConfig.getCountry();
	}

	public static boolean isIT() {
		return Country.COUNTRY_IT == AppConfig.getCountry();
	}

	public static boolean isCA() {
		return Country.COUNTRY_CA == AppConfig.getCountry();
	}

	public static boolean isES() {
		return Country.COUNTRY_ES == AppConfig.getCountry();
	}

	public static boolean isIE() {
		return Country.COUNTRY_IE == AppConfig.getCountry();
	}

	public static boolean isNL() {
		return Country.COUNTRY_NL == AppConfig.getCountry();
	}

	public static boolean isPL() {
		return Country.COUNTRY_PL == AppConfig.getCountry();
	}

	public static boolean isBE() {
		return Country.COUNTRY_BE == AppConfig.getCountry();
	}

	public static boolean isFI(){
		return Country.COUNTRY_FI == AppConfig.getCountry();
	}

    public static boolean isAT() {
        return Country.COUNTRY_AT == AppConfig.getCountry();
    }
    
	public static boolean isIN(){
		return Country.COUNTRY_IN == AppConfig.getCountry();
	}
}
