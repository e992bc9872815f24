package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CountryLocaleManager;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.CountryManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A country choice for the address and settings spinners. countryCode is the 1-based position in
 * the list, or "999" for a trailing hint entry; code is the country's own code.
 */
public class Country {

    public String countryCode;
    public String countryName;
    public String code;
    /**
     * Zips refused for this shipping country, or null.
     */
    public ArrayList<String> blockZips;

    private Country(String countryCode, String countryName, String code) {
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.code = code;
    }

    /**
     * The app's countries in CountryManager order, so that position i matches
     * CountryManager.getCountryList().get(i). A non-empty hint adds a trailing "999" entry.
     */
    public static List<Country> CountryList(String hint) {
        ArrayList<Country> countries = new ArrayList<Country>();
        List<CountryLocaleManager.Country> list = CountryManager.sharedManager().getCountryList();
        for (int i = 0; i < list.size(); i++) {
            String code = list.get(i).getCountryName();
            countries.add(new Country(String.valueOf(i + 1), new Locale("", code).getDisplayCountry(), code));
        }
        if (!TextUtils.isEmpty(hint)) {
            countries.add(new Country("999", hint, ""));
        }
        return countries;
    }

    /**
     * The 1-based position of the current country in CountryManager's list, or 1 when not found.
     */
    public static int getCurrentCountryID() {
        List<CountryLocaleManager.Country> list = CountryManager.sharedManager().getCountryList();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == CountryManager.sharedManager().getCurrentCountry()) {
                return i + 1;
            }
        }
        return 1;
    }

    /**
     * The shipping countries sent by the server ("country_list"): each key is a country code and
     * its value the name shown, or an object with the "name" and the "blockZips" of that country.
     * Returns null without a list.
     */
    public static ArrayList<Country> GetCountryList(JSONObject countryList) {
        if (countryList == null) {
            return null;
        }
        ArrayList<Country> countries = new ArrayList<Country>();
        Iterator<String> keys = countryList.keys();
        while (keys.hasNext()) {
            String code = keys.next();
            JSONObject info = countryList.optJSONObject(code);
            Country country = new Country(String.valueOf(countries.size() + 1), info != null ? info.optString("name") : countryList.optString(code), code);
            JSONArray zips = info != null ? info.optJSONArray("blockZips") : null;
            if (zips != null) {
                country.blockZips = new ArrayList<String>();
                for (int i = 0; i < zips.length(); i++) {
                    country.blockZips.add(zips.optString(i));
                }
            }
            countries.add(country);
        }
        return countries;
    }

    /**
     * Only the app's own country, for locales that ship to no other.
     */
    public static ArrayList<Country> getCurrentCountry() {
        ArrayList<Country> countries = new ArrayList<Country>();
        String code = CountryLocale.getCountryCode();
        countries.add(new Country("1", new Locale("", code).getDisplayCountry(), code));
        return countries;
    }
}
