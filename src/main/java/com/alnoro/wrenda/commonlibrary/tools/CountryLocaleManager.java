/*
 * Keeps track of which countries and languages the app offers and applies the chosen language to
 * Android resources and the JVM default locale. initialize() must run first: it stores the
 * Application and the locale tag and builds the country list, and every other method reads them.
 * The current country is resolved lazily from the single listed country, the saved country or the
 * system locale, or is set explicitly through forceUpdateCountryLocale, which then calls
 * resetLanguage and _forceUpdateLanguage. Each Country constant holds a mutable language list and
 * current language, so that state is shared by every user of the enum for the life of the process.
 * Persistence, analytics and reset callbacks come from the abstract methods a subclass implements.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Base class for Country and Language management. The list of countries supported by the app is built in
 * <code>initialize()</code> from the locale tag. The getter <code>getCountryList()</code> returns the only countries supported by the app.
 * 
 */
public abstract class CountryLocaleManager {

	private static final String TAG = CountryLocaleManager.class.getSimpleName();

	public static String	ACTION_LANGUAGE_UPDATE		= "action.language.update";

	/**
	 * Locales for country-language pairs the Locale class has no constant for. The Country entries
	 * hold these same objects, but matching uses equals, so a locale built elsewhere with the same
	 * language and country still matches.
	 */
	public static Locale	LOCALE_ES_ES				= new Locale("es", "ES");
	public static Locale	LOCALE_EN_IE				= new Locale("en", "IE");
	public static Locale	LOCALE_EN_BE				= new Locale("en", "BE");
	public static Locale	LOCALE_FI_FI				= new Locale("fi", "FI");
	public static Locale	LOCALE_NL_NL				= new Locale("nl", "NL");
	public static Locale	LOCALE_NL_BE				= new Locale("nl", "BE");
	public static Locale	LOCALE_FR_BE				= new Locale("fr", "BE");
	public static Locale	LOCALE_EN_IN				= new Locale("en", "IN");
	public static Locale	LOCALE_PL_PL				= new Locale("pl", "PL");

	public static Locale	LOCALE_DE_AT				= new Locale("de", "AT");

	public enum Country {

		/**
		 * Listed in the order the later enum code relies on: the first entry of each list is also
		 * passed as the default. US is the only country whose list removeLanguage may shrink, and
		 * because the list lives in the enum constant, a removal lasts for the whole process.
		 */
		COUNTRY_US( new ArrayList<Locale>() {{ add(Locale.US); add(LOCALE_ES_ES); }}, Locale.US, "US"),
		COUNTRY_UK(new ArrayList<Locale>() {{ add(Locale.UK); }}, Locale.UK, "GB"),
		COUNTRY_DE(new ArrayList<Locale>() {{ add(Locale.GERMANY); }}, Locale.GERMANY, "DE"),
		COUNTRY_FR(new ArrayList<Locale>() {{ add(Locale.FRANCE); }}, Locale.FRANCE, "FR"),
		COUNTRY_CA(new ArrayList<Locale>() {{ add(Locale.CANADA); }}, Locale.CANADA, "CA"),
		COUNTRY_IE( new ArrayList<Locale>() {{ add(LOCALE_EN_IE); }}, LOCALE_EN_IE, "IE"),
		COUNTRY_ES(new ArrayList<Locale>() {{ add(LOCALE_ES_ES); }}, LOCALE_ES_ES, "ES"),
		COUNTRY_IT(new ArrayList<Locale>() {{ add(Locale.ITALY); }}, Locale.ITALY, "IT"),
		COUNTRY_FI(new ArrayList<Locale>() {{ add(LOCALE_FI_FI); }}, LOCALE_FI_FI, "FI"),
		COUNTRY_BE(new ArrayList<Locale>() {{ add(LOCALE_NL_BE); add(LOCALE_FR_BE); }}, LOCALE_NL_BE, "BE"),
		COUNTRY_NL(new ArrayList<Locale>() {{ add(LOCALE_NL_NL); }}, LOCALE_NL_NL, "NL"),
		COUNTRY_IN(new ArrayList<Locale>() {{ add(LOCALE_EN_IN); }}, LOCALE_EN_IN, "IN"),
		COUNTRY_PL(new ArrayList<Locale>() {{ add(LOCALE_PL_PL); }}, LOCALE_PL_PL, "PL"),
		COUNTRY_AT(new ArrayList<Locale>() {{ add(LOCALE_DE_AT); }}, LOCALE_DE_AT, "AT");
		
		
		/**
		 * Mutable and shared through the enum constant: removeLanguage edits this list in place.
		 */
		ArrayList<Locale>	supportLanguages;
		Locale				defaultLanguage;
		/**
		 * Starts equal to defaultLanguage and changes only through setCurrentLanguage, and only to
		 * a locale that is in supportLanguages.
		 */
		Locale				currentLanguage;
		String				countryName;

		Country(ArrayList<Locale> supportLanguages, Locale defaultLanguage, String countryName) {
			this.supportLanguages = supportLanguages;
			this.defaultLanguage = defaultLanguage;
			this.currentLanguage = this.defaultLanguage;
			this.countryName = countryName;
		}

		public ArrayList<Locale> getSupportLanguages() {
			return supportLanguages;
		}

		public Locale getDefaultLanguage() {
			return defaultLanguage;
		}

		public Locale getCurrentLanguage() {
			return this.currentLanguage;
		}

		/**
		 * Uses full Locale equality, so language and country must both match. For example, new
		 * Locale("fr","BE") is accepted for COUNTRY_BE but new Locale("fr") is not. An unsupported
		 * locale leaves the current language unchanged and returns false.
		 */
		public boolean setCurrentLanguage(Locale currentLanguage) {
			boolean isSupported = false;
			for (Locale l : this.supportLanguages) {
				if (l.equals(currentLanguage)) {
					this.currentLanguage = currentLanguage;
					isSupported = true;
				}
			}

			return isSupported;
		}
		
		public boolean isSupportedLanguage(Locale locale) {
			for (Locale l : this.supportLanguages) {
				if (l.equals(locale)) {
					return true;
				}
			}
			
			return false;
		}

		/**
		 * Matches on the language code only, ignoring the country. For example, a system locale
		 * fr_CA on COUNTRY_BE returns LOCALE_FR_BE, while de_DE finds no match and falls back to
		 * nl_BE.
		 */
		public Locale getSupportedLanguageBySystem(Locale locale) {
			for (Locale l : this.supportLanguages) {
				if (l.getLanguage().equalsIgnoreCase(locale.getLanguage())) {
					return l;
				}
			}
		
			return this.defaultLanguage;
		}

		public String getCountryName() {
			return this.countryName;
		}
		
		/**
		 * The break right after remove stops the for-each iterator from advancing over the list it
		 * just changed, which would otherwise throw ConcurrentModificationException. A locale that
		 * is not present is a no-op.
		 */
		public void removeLanguage(Locale locale) {
			for (Locale l : this.supportLanguages) {
				if (l.equals(locale)) {
					this.supportLanguages.remove(l);
					break;
				}
			}
		}
		
	}

	public enum UsSpanishOption {
		US_WITH_SPANISH,
		US_WITHOUT_SPANISH
	}

	/**
	 * After initialize this list is never empty, because every branch adds at least one country.
	 * The get(0) fallbacks elsewhere depend on that.
	 */
	protected ArrayList<Country>	countries;
	protected Country				currentCountry	= null;
	protected Locale				systemLocale	= null;

	protected Application			application;
	
	/**
	 * Tested with case-sensitive substring checks here, in initLanguage and in
	 * RetainCurrentAppLanguage.
	 */
	protected String localeTag;
	
	/**
	 * @param application
	 * @param localeTag
	 *            tag that selects the list of countries supported by this app.
	 * @param usSpanishOption
	 *            whether Spanish stays a supported language for the US.
	 */
	protected void initialize(Application application, String localeTag, UsSpanishOption usSpanishOption) {
		// application must be assigned before getSystemLocale runs, because that method reads the
		// resources configuration from it. getSystemLocale returns the cached value when one
		// exists, so a second initialize keeps the first system locale.
		this.application = application;
		this.systemLocale = this.getSystemLocale();
		this.localeTag = localeTag;
		this.countries = new ArrayList<Country>() {{
			// The first matching substring wins, so order matters. For example, a tag containing
			// both "nl" and "de" takes the NL/BE/PL branch. "_IE" is checked with its exact case,
			// and "in" is only reached after "fi" and the earlier checks fail.
			if (localeTag.contains("_IE")) {
				add(Country.COUNTRY_IE);
			} else if (localeTag.contains("nl")) {
				add(Country.COUNTRY_NL);
				add(Country.COUNTRY_BE);
				add(Country.COUNTRY_PL);
			} else if (localeTag.contains("us")) {
				// Spanish is dropped only in the "us", "pt" and "et" branches, the only ones that
				// list COUNTRY_US besides the final fallback. The fallback keeps Spanish whatever
				// the option.
				if (usSpanishOption == UsSpanishOption.US_WITHOUT_SPANISH) {
					Country.COUNTRY_US.removeLanguage(LOCALE_ES_ES);
				}
				add(Country.COUNTRY_US);
			} else if (localeTag.contains("uk")) {
				add(Country.COUNTRY_UK);
			} else if (localeTag.contains("de")) {
				add(Country.COUNTRY_DE);
				add(Country.COUNTRY_AT);
			} else if (localeTag.contains("fr")) {
				add(Country.COUNTRY_FR);
			} else if (localeTag.contains("es")) {
				add(Country.COUNTRY_ES);
			} else if (localeTag.contains("it")) {
				add(Country.COUNTRY_IT);
			} else if (localeTag.contains("ca")) {
				add(Country.COUNTRY_CA);
			} else if (localeTag.contains("fi")) {
				add(Country.COUNTRY_FI);
			} else if (localeTag.contains("in")) {
				add(Country.COUNTRY_IN);
			} else if (localeTag.contains("pt")) {
				add(Country.COUNTRY_US);
				add(Country.COUNTRY_UK);
				add(Country.COUNTRY_IE);
				add(Country.COUNTRY_FR);
				add(Country.COUNTRY_IT);
				add(Country.COUNTRY_DE);
				add(Country.COUNTRY_ES);
				add(Country.COUNTRY_NL);
				add(Country.COUNTRY_BE);
				add(Country.COUNTRY_AT);
				add(Country.COUNTRY_PL);
				if (usSpanishOption == UsSpanishOption.US_WITHOUT_SPANISH) {
					Country.COUNTRY_US.removeLanguage(LOCALE_ES_ES);
				}
			} else if (localeTag.contains("et")) {
				add(Country.COUNTRY_US);
				add(Country.COUNTRY_UK);
				if (usSpanishOption == UsSpanishOption.US_WITHOUT_SPANISH) {
					Country.COUNTRY_US.removeLanguage(LOCALE_ES_ES);
				}
			} else {
				add(Country.COUNTRY_US);
			}
		}};
	}

	/* Abstract methods implemented by the app-specific subclass */
	public abstract String LoadCurrentCountry();
	/**
	 * Both load methods are expected to return an empty value when nothing is saved, because
	 * TextUtils.isEmpty decides between restoring the saved choice and using the system locale.
	 * The language is compared case-insensitively with Locale.getLanguage(), e.g. "fr".
	 */
	public abstract String LoadCurrentLanguage();
	/**
	 * Receives the country code held by the enum (e.g. "GB" for the UK) and a bare language code
	 * (e.g. "nl").
	 */
	public abstract void saveCountryLanguageSettings(String countryName, String language);
	/**
	 * Called last in resetLanguage, after the locale is applied and saved. languageChanged is true
	 * when the JVM default locale differed from the new one.
	 */
	public abstract void onLanguageReset(boolean languageChanged, boolean isNotInitializing, boolean countryBeingUnset);

	/**
	 * Receives "UK" for the United Kingdom even though the enum stores "GB" as its code.
	 */
	public abstract void setFireBaseCountryProperty(String country);
	public abstract void sendLocalCustomDimension();
	
	/**************************************************************************/
	

	/**
	 * If you have more than one country, this method will return the one matching the current user country. If the current user country is not
	 * in the list, it will set the first country in the list and return it.
	 * 
	 * @return Current country.
	 */
	public Country getCurrentCountry() {
		// Resolved once and cached. With several countries and no saved one, the system country is
		// matched. For example, countries [NL, BE, PL] with system nl_BE give COUNTRY_BE, while
		// en_US matches nothing and gives NL, the first. Only the single-country and saved-country
		// paths push the country to AppConfig.
		if (this.currentCountry == null) {

			if (this.countries.size() == 1) {
				this.currentCountry = this.countries.get(0);
					com.alnoro.wrenda.commonlibrary.data.AppConfig.setCountry(getCOUNTRY_byCountry(this.currentCountry));
			} else {
				if (TextUtils.isEmpty(this.LoadCurrentCountry())) {
					Locale l = this.systemLocale;
					this.currentCountry = this._getCountryByName(l.getCountry());
				} else {
					this.currentCountry = this._getCountryByName(this.LoadCurrentCountry());
					com.alnoro.wrenda.commonlibrary.data.AppConfig.setCountry(getCOUNTRY_byCountry(this.currentCountry));
				}
			}
		}

		return this.currentCountry;
	}

	public String getCurrentLanguageName() {

		// getCurrentCountry always returns a country once initialize has run, because
		// _getCountryByName falls back to the first entry. The result is the language code only,
		// e.g. "nl" for nl_BE.
		if (getCurrentCountry() != null) {
			return getCurrentCountry().getCurrentLanguage().getLanguage();
		}

		return null;
	}
	
	public ArrayList<Country> getCountryList() {
		return this.countries;
	}

	/**
	 * Call to set the correct language for the current Activity
	 *
	 * @param context
	 *            context whose resources get the language
	 */
	public void initLanguage(Context context) {
		// Reads the currentCountry field directly instead of calling getCurrentCountry, so nothing
		// happens until a country has been resolved by another call.
		if (this.localeTag.contains("nl") || this.localeTag.contains("de") || this.localeTag.contains("us") || this.localeTag.contains("pt") || this.localeTag.contains("et")
				|| this.localeTag.contains("it") || this.localeTag.contains("fr")) {
			if (this.currentCountry == null || this.currentCountry.getCurrentLanguage() == null) {
				return;
			}

			// The country code is taken from the current language locale, not from the enum, so
			// COUNTRY_UK yields "GB" from Locale.UK.
			String countryName = this.currentCountry.getCurrentLanguage().getCountry();
			Locale ll = this.currentCountry.getCurrentLanguage();

			Resources r = context.getResources();
			Configuration config = r.getConfiguration();
			DisplayMetrics displayMetrics = r.getDisplayMetrics();

			// A country with several languages applies its current language as is. Single-language
			// countries map the code to a fixed locale below. Codes with no branch, such as "CA"
			// from Locale.CANADA, "IN" or "FI", fall to the final branch and get Locale.US.
			if (this.currentCountry.supportLanguages.size() > 1) {
				if (!config.locale.equals(ll)) {
					this.updateConfiguration(config, ll);

					// This updates the resources of the given context. _forceUpdateLanguage then
					// updates the application resources and the default locale as well.
					r.updateConfiguration(config, displayMetrics);
					this._forceUpdateLanguage(config.locale);
				}
			} else {

				if (countryName.equalsIgnoreCase("GB") || countryName.equalsIgnoreCase("UK")) {
					if (!config.locale.equals(Locale.UK)) {
						this.updateConfiguration(config, Locale.UK);

						r.updateConfiguration(config, displayMetrics);
						this._forceUpdateLanguage(config.locale);
					}
				} else if (countryName.equalsIgnoreCase("IE")) {
					if (!config.locale.equals(LOCALE_EN_IE)) {
						this.updateConfiguration(config, LOCALE_EN_IE);

						r.updateConfiguration(config, displayMetrics);
						this._forceUpdateLanguage(config.locale);
					}
				} else if (countryName.equalsIgnoreCase("FR")) {
					if (!config.locale.equals(Locale.FRANCE)) {
						this.updateConfiguration(config, Locale.FRANCE);

						r.updateConfiguration(config, displayMetrics);
						this._forceUpdateLanguage(config.locale);
					}
				} else if (countryName.equalsIgnoreCase("IT")) {
					if (!config.locale.equals(Locale.ITALY)) {
						this.updateConfiguration(config, Locale.ITALY);

						r.updateConfiguration(config, displayMetrics);
						this._forceUpdateLanguage(config.locale);
					}
				} else if (countryName.equalsIgnoreCase("NL")) {
					if (!config.locale.equals(LOCALE_NL_NL)) {
						this.updateConfiguration(config, LOCALE_NL_NL);

						r.updateConfiguration(config, displayMetrics);
						this._forceUpdateLanguage(config.locale);
					}
				} else if (countryName.equalsIgnoreCase("DE")) {
					if (!config.locale.equals(Locale.GERMANY)) {
						this.updateConfiguration(config, Locale.GERMANY);

						r.updateConfiguration(config, displayMetrics);
						this._forceUpdateLanguage(config.locale);
					}
				} else if (countryName.equalsIgnoreCase("BE")) {
					if (!config.locale.equals(ll)) {
						this.updateConfiguration(config, ll);

						r.updateConfiguration(config, displayMetrics);
						this._forceUpdateLanguage(config.locale);
					}
				} else if (countryName.equalsIgnoreCase("PL")) {
					if (!config.locale.equals(LOCALE_PL_PL)) {
						// For PL and AT the check compares against the named constant but applies
						// ll, the country's current language, which for these single-language
						// countries is that same locale.
						this.updateConfiguration(config, ll);

						r.updateConfiguration(config, displayMetrics);
						this._forceUpdateLanguage(config.locale);
					}
				} else if (countryName.equalsIgnoreCase("AT")) {
					if (!config.locale.equals(LOCALE_DE_AT)) {
						this.updateConfiguration(config, ll);

						r.updateConfiguration(config, displayMetrics);
						this._forceUpdateLanguage(config.locale);
					}
				}  else if (countryName.equalsIgnoreCase("ES")) {
					if (!config.locale.equals(LOCALE_ES_ES)) {
						this.updateConfiguration(config, LOCALE_ES_ES);

						r.updateConfiguration(config, displayMetrics);
						this._forceUpdateLanguage(config.locale);
					}
				} else {
					if (!config.locale.equals(Locale.US)) {
						this.updateConfiguration(config, Locale.US);

						r.updateConfiguration(config, displayMetrics);
						this._forceUpdateLanguage(config.locale);
					}
				}
			}
		}
	}

	/**
	 * countryCode must not be null, because a Java switch on a null String throws
	 * NullPointerException. "UK" and "GB" both select the UK, and any unknown code selects the US.
	 */
	public void forceUpdateCountryLocaleByName(String countryCode, String language) {
		Country country = null;

		switch (countryCode) {
			case "US":
				country = Country.COUNTRY_US;
				break;
			case "UK":
			case "GB":
				country = Country.COUNTRY_UK;
				break;
			case "DE":
				country = Country.COUNTRY_DE;
				break;
			case "FR":
				country = Country.COUNTRY_FR;
				break;
			case "CA":
				country = Country.COUNTRY_CA;
				break;
			case "IE":
				country = Country.COUNTRY_IE;
				break;
			case "ES":
				country = Country.COUNTRY_ES;
				break;
			case "IT":
				country = Country.COUNTRY_IT;
				break;
			case "FI":
				country = Country.COUNTRY_FI;
				break;
			case "BE":
				country = Country.COUNTRY_BE;
				break;
			case "NL":
				country = Country.COUNTRY_NL;
				break;
			case "IN":
				country = Country.COUNTRY_IN;
				break;
			case "PL":
				country = Country.COUNTRY_PL;
				break;
			case "AT":
				country = Country.COUNTRY_AT;
				break;
			default:
				country = Country.COUNTRY_US;
				break;
		}

		Locale l = country.getDefaultLanguage();
		// No break, so the last language-code match wins. For example, ("BE", "fr") gives
		// LOCALE_FR_BE, while ("BE", "de") keeps the default nl_BE.
		for (Locale locale : country.getSupportLanguages()) {
			if (locale.getLanguage().equalsIgnoreCase(language)) {
				l = locale;
			}
		}

		this.forceUpdateCountryLocaleByUser(country, l);
	}

	/**
	 * Force change the current country and language.
	 */
	public void forceUpdateCountryLocaleByUser(Country country, Locale locale) {
		this.forceUpdateCountryLocale(country, locale);
	}
	
	public void forceUpdateCountryLocale(Country country, Locale l) {
		// A null locale returns before any state changes.
		if (l == null) {
			return;
		}
		
		try {
		boolean countryBeingUnset = false;
		boolean isNotInitializing;
		// On the first call, the country is adopted if it is in the list, otherwise the first
		// listed country is used. That first call also counts as a change, so resetLanguage runs
		// even when the language already matches.
		if (this.currentCountry == null) {
				countryBeingUnset = true;
			if (this.countries.contains(country)) {
				this.currentCountry = country;
			} else {
				this.currentCountry = this.countries.get(0);
			}
			}
			isNotInitializing = countryBeingUnset;
			
			// Switches only to a country in the list. For example, with current NL and a call with
			// (BE, fr_BE), the country becomes BE, isNotInitializing becomes true, and
			// resetLanguage applies fr_BE.
			if (country != null && !this.currentCountry.equals(country) && this.countries.contains(country)) {
				this.currentCountry = country;
				isNotInitializing = true;
			}
			
			// fall back to the default language when the requested one is not supported
			if (!this.currentCountry.isSupportedLanguage(l)) {
				// The fallback uses the requested country's default, not the current country's,
				// and needs a non-null country.
				l = country.defaultLanguage;
			}
			
			if (!l.equals(this.currentCountry.getCurrentLanguage()) || isNotInitializing) {
				// The third argument is true while no country has been saved yet, which is read
				// before this call saves one.
				this.resetLanguage(l, isNotInitializing, TextUtils.isEmpty(this.LoadCurrentCountry()));
			}

			// Saves and publishes the country even when resetLanguage was skipped, so the stored
			// values always reflect the final state.
			this.saveCountryLanguageSettings(this.currentCountry.getCountryName(), this.currentCountry.getCurrentLanguage().getLanguage());
				AppConfig.setCountry(getCOUNTRY_byCountry(this.currentCountry));

			// Compares the enum's country codes, so a country outside the list still sends its own
			// property even though currentCountry was not changed to it.
			if(country.getCountryName().equals(Country.COUNTRY_UK.getCountryName())) {
				this.setFireBaseCountryProperty("UK");
			} else if(country.getCountryName().equals(Country.COUNTRY_IE.getCountryName())) {
				this.setFireBaseCountryProperty("IE");
			} else if(country.getCountryName().equals(Country.COUNTRY_US.getCountryName())) {
				this.setFireBaseCountryProperty("US");
			} else if (country.getCountryName().equals(Country.COUNTRY_FR.getCountryName())) {
				this.setFireBaseCountryProperty("FR");
			} else if (country.getCountryName().equals(Country.COUNTRY_IT.getCountryName())) {
				this.setFireBaseCountryProperty("IT");
			} else if (country.getCountryName().equals(Country.COUNTRY_NL.getCountryName())) {
				this.setFireBaseCountryProperty("NL");
			} else if (country.getCountryName().equals(Country.COUNTRY_DE.getCountryName())) {
				this.setFireBaseCountryProperty("DE");
			} else if (country.getCountryName().equals(Country.COUNTRY_CA.getCountryName())) {
				this.setFireBaseCountryProperty("CA");
			} else if (country.getCountryName().equals(Country.COUNTRY_ES.getCountryName())) {
				this.setFireBaseCountryProperty("ES");
			} else if (country.getCountryName().equals(Country.COUNTRY_FI.getCountryName())) {
				this.setFireBaseCountryProperty("FI");
			} else if (country.getCountryName().equals(Country.COUNTRY_BE.getCountryName())) {
				this.setFireBaseCountryProperty("BE");
			} else if (country.getCountryName().equals(Country.COUNTRY_IN.getCountryName())) {
				this.setFireBaseCountryProperty("IN");
			} else if (country.getCountryName().equals(Country.COUNTRY_PL.getCountryName())) {
				this.setFireBaseCountryProperty("PL");
			} else if (country.getCountryName().equals(Country.COUNTRY_AT.getCountryName())) {
				this.setFireBaseCountryProperty("AT");
			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
	}
	
	public void RetainCurrentAppLanguage() {
		// This tag set differs from initLanguage's: "it" is absent, so an Italian-tag app never
		// restores its language here.
		if (this.localeTag.contains("nl") || this.localeTag.contains("de") || this.localeTag.contains("fr") || this.localeTag.contains("us") || this.localeTag.contains("pt") || this.localeTag.contains("et")) {
			// restore the saved country and language
			if (this.currentCountry == null) {

				String countryName = this.LoadCurrentCountry();
				String languageName = this.LoadCurrentLanguage();

				if (!TextUtils.isEmpty(countryName)) {

					// An unknown saved code falls back to the first listed country. In that case
					// the saved language may not be in its list, and the locale stays that
					// country's current language.
					this.currentCountry = this._getCountryByName(countryName);
					Locale locale = this.currentCountry.getCurrentLanguage();
					if (!TextUtils.isEmpty(languageName)) {

						for (Locale l : this.currentCountry.getSupportLanguages()) {
							if (l.getLanguage().equalsIgnoreCase(languageName)) {
								locale = l;
								break;
							}
						}
					}

					// locale always comes from this country's own list or is its current language,
					// so this call always succeeds.
					this.currentCountry.setCurrentLanguage(locale);

					if (!Locale.getDefault().equals(this.currentCountry.getCurrentLanguage())) {
						this._forceUpdateLanguage(this.currentCountry.getCurrentLanguage());
					}
					this.saveCountryLanguageSettings(this.currentCountry.getCountryName(), this.currentCountry.getCurrentLanguage().getLanguage());
						AppConfig.setCountry(getCOUNTRY_byCountry(this.currentCountry));

				}
				// Runs whenever no country was cached, even when nothing had been saved.
				this.sendLocalCustomDimension();
			} else {
				// re-apply the current language if the default or resources locale differs from it
				if (!Locale.getDefault().equals(this.currentCountry.getCurrentLanguage())
						|| !this.currentCountry.getCurrentLanguage()
						.equals(this.application.getResources().getConfiguration().locale)) {
					this._forceUpdateLanguage(this.currentCountry.getCurrentLanguage());
				}
			}
		}
	}

	/**
	 * Force change the current country for the system locale.
	 */
	protected void _setDefaultCountry() {
		// keep the saved country if there is one
		if (!TextUtils.isEmpty(this.LoadCurrentCountry())) {
			return;
		}

		// The system country is matched against the listed countries, falling back to the first
		// one. The language then comes from that country's list by language code. For example,
		// countries [NL, BE, PL] with system fr_BE give COUNTRY_BE and LOCALE_FR_BE.
		Locale l = this.systemLocale;
		
		Country c = null;
		for (Country cc : this.countries) {
			if (l.getCountry().equalsIgnoreCase(cc.getCountryName())) {
				c = cc;
				break;
			}
		}
		
		if (c == null) {
			c = this.countries.get(0);
		}
		
		Locale lk = null;
		for (Locale ll : c.getSupportLanguages()) {
			if (ll.getLanguage().equals(l.getLanguage()) ) {
				lk = ll;
			}
		}
		
		if (lk == null) {
			lk = c.getDefaultLanguage();
		}
		
		this.forceUpdateCountryLocale(c, lk);

	}

	/**
	 * setCurrentLanguage's result is ignored. Callers pass a locale already checked against the
	 * current country.
	 */
	protected void resetLanguage(Locale locale, boolean isNotInitializing, boolean countryBeingUnset) {

		this.currentCountry.setCurrentLanguage(locale);

		// Computed before _forceUpdateLanguage, which replaces the default locale. After that call
		// the comparison would always be false.
		boolean languageChanged = !Locale.getDefault().equals(locale);

		this._forceUpdateLanguage(locale);

		this.saveCountryLanguageSettings(this.currentCountry.getCountryName(), this.currentCountry.getCurrentLanguage().getLanguage());
		AppConfig.setCountry(getCOUNTRY_byCountry(this.currentCountry));

		this.onLanguageReset(languageChanged, isNotInitializing, countryBeingUnset);
	}

	/**
	 * Get the Country enum by a given country name.
	 * 
	 * @param name
	 * @return The enum of the corresponding country, or the first supported country if none matches.
	 */
	protected Country _getCountryByName(String name) {
		// Case-insensitive, so "gb" finds COUNTRY_UK. A null or unknown name matches nothing and
		// yields the first listed country.
		Country c = null;
		for (Country cc : this.countries) {
			if (cc.getCountryName().equalsIgnoreCase(name)) {
				c = cc;
				break;
			}
		}

		if (c == null) {
			c = this.countries.get(0);
		}

		return c;
	}

	/**
	 * Method used to force update the current language.
	 * 
	 * @param locale
	 *            the desired language.
	 */
	protected void _forceUpdateLanguage(Locale locale) {
		Configuration config = this.application.getResources().getConfiguration();

		// The JVM default locale is set first. resetLanguage and RetainCurrentAppLanguage compare
		// it later to tell whether a change is needed.
		Locale.setDefault(locale);

		this.updateConfiguration(config, locale);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Layout direction follows the locale. createConfigurationContext builds a context
			// whose return value is not kept, so the updateConfiguration call below is what
			// changes the application resources.
			config.setLayoutDirection(locale);
			this.application.createConfigurationContext(config);
		}

		this.application.getResources().updateConfiguration(config, this.application.getResources().getDisplayMetrics());
		// The system Resources object is updated too, which affects lookups made through
		// Resources.getSystem().
		Configuration c = Resources.getSystem().getConfiguration();

		this.updateConfiguration(c, locale);
		Resources.getSystem().updateConfiguration(config, this.application.getResources().getDisplayMetrics());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			c.setLayoutDirection(locale);
		}
	}

	protected void updateConfiguration(Configuration config, Locale locale) {
		// Below API 17 this does nothing, so on those devices only Locale.setDefault in
		// _forceUpdateLanguage changes the language.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			config.setLocale(locale);
		}
	}

	/**
	 * @return The system locale.
	 */
	protected Locale getSystemLocale() {
		// Returns the cached value when present. Otherwise it builds a locale from only the
		// language and country of the first configured locale (from the locale list on API 24+),
		// leaving out any script or variant.
		Locale l = this.systemLocale;

		if (l == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				l = new Locale(this.application.getResources().getConfiguration().getLocales().get(0).getLanguage(),
						this.application.getResources().getConfiguration().getLocales().get(0).getCountry());
			} else {
				l = new Locale(this.application.getResources().getConfiguration().locale.getLanguage(),
						this.application.getResources().getConfiguration().locale.getCountry());
			}
		}

		return l;
	}

	public String getSystemLanguage () {
		// Valid only after initialize, which fills systemLocale; before that this throws
		// NullPointerException.
		return this.systemLocale.getLanguage();
	}

	public String getSystemCountry () {
		return this.systemLocale.getCountry();
	}
	public com.alnoro.wrenda.commonlibrary.model.Country getCOUNTRY_byCountry(Country country) {

		// Every current enum constant has its own case, so the default branch only applies to
		// constants added later.
		switch (country) {
			case COUNTRY_US:
				return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_US;
			case COUNTRY_UK:
				return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_UK;
			case COUNTRY_DE:
				return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_DE;
			case COUNTRY_AT:
				return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_AT;
			case COUNTRY_FR:
				return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_FR;
			case COUNTRY_CA:
				return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_CA;
			case COUNTRY_IE:
				return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_IE;
			case COUNTRY_ES:
				return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_ES;
			case COUNTRY_IT:
				return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_IT;
			case COUNTRY_FI:
				return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_FI;
			case COUNTRY_BE:
				com.alnoro.wrenda.commonlibrary.model.Country country_be = com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_BE;
				// BE is the only mapping that also passes the current language, because it is the
				// only case that calls setCurrentLanguage on the model's BE constant before
				// returning it.
				country_be.setCurrentLanguage(country.currentLanguage);
				return country_be;
			case COUNTRY_NL:
				return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_NL;
			case COUNTRY_IN:
				return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_IN;
			case COUNTRY_PL:
				return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_PL;
			default:
				return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_US;
		}
	}
}
