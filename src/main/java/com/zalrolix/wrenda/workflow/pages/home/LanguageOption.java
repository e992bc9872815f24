/*
 * Pairs a one-based position with a localized display name for each language a country supports.
 * LanguageList builds the options in the country's own order, and getCurrentLanguageID maps the
 * saved language back to the same one-based id. Both methods must see the same supported-language
 * order for the ids to match.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CountryLocaleManager;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.List;

public class LanguageOption {

    public int languageId;
    public String displayName;
    /**
     * This static list is replaced on every LanguageList call, and the returned list is this same
     * object.
     */
    private static ArrayList<LanguageOption> languages;
    
    private LanguageOption(int id, String name) {
        this.languageId = id;
        this.displayName = name;
    }

    public static List<LanguageOption> LanguageList(CountryLocaleManager.Country country) {
        languages = new ArrayList<LanguageOption>();
        for (int i=0; i<country.getSupportLanguages().size();i++) {
            // Ids start at 1; for supported languages [nl, fr], nl gets 1 and fr gets 2.
            int id = i + 1;
            languages.add(new LanguageOption(id, getDisplayName(country.getSupportLanguages().get(i).getLanguage())));
        }
        return languages;
    }
    
    /**
     * Any code not listed falls back to the US country name.
     */
    protected static String getDisplayName(String language) {
    	switch (language) {
    	case "us":
    		return com.zalrolix.wrenda.CountryLocale.getString(R.string.TXT_COUNTRY_US);
    	case "gb":
            return com.zalrolix.wrenda.CountryLocale.getString(R.string.TXT_COUNTRY_UK); 
    	case "be":
            return com.zalrolix.wrenda.CountryLocale.getString(R.string.TXT_COUNTRY_BE); 
    	case "nl":
    		return com.zalrolix.wrenda.CountryLocale.getString(R.string.TXT_LANGUAGE_NL);
    	case "fr":
    		return com.zalrolix.wrenda.CountryLocale.getString(R.string.TXT_LANGUAGE_FR);
    	default:
    		return com.zalrolix.wrenda.CountryLocale.getString(R.string.TXT_COUNTRY_US);
    	}
    }
    
    public static int getCurrentLanguageID(CountryLocaleManager.Country country) {
        String curLanguage = CountryManager.sharedManager().LoadCurrentLanguage();
        // An empty or missing saved language, or one the country does not support, yields 1, the
        // first option; matching ignores case.
        if (TextUtils.isEmpty(curLanguage)) {
            return 1;
        }
        for(int i = 0; i < country.getSupportLanguages().size(); i++) {
           if(curLanguage.equalsIgnoreCase(country.getSupportLanguages().get(i).getLanguage())) {
               return i + 1;
           }
        }
        
        return 1;
    }
    
}
