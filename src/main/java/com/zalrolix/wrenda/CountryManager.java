/*
 * Keeps the app's chosen country and language in secure preferences, adding app-specific storage
 * and reset steps to the CountryLocaleManager base. One instance is built lazily by sharedManager.
 * Its constructor initializes the base manager; when at most one country is configured and nothing
 * is stored yet, it also saves the current country and restores the price table.
 * asyncGetCountryFromServer queries the server only while no country is stored, and maps the
 * returned region code to a country and locale. onLanguageReset clears carts, books, templates,
 * A/B values and IDs tied to the old country, then refreshes server data and reinitializes the
 * deals helper.
 */
package com.zalrolix.wrenda;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.ProductType;
import com.alnoro.wrenda.commonlibrary.tools.CountryLocaleManager;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.wrenda.helper.FPABTestFromPO;
import com.zalrolix.wrenda.helper.PushNotificationHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.FPABTestNormal;
import com.zalrolix.wrenda.gcm.PushRegistrar;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.AppUserIDStore;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;

import java.util.Locale;

import org.json.JSONObject;

public class CountryManager extends CountryLocaleManager {
    private final static String logTag = CountryManager.class.getSimpleName();
    /**
     * Created on the first sharedManager call and kept for the life of the process, so the
     * constructor's first-run save happens at most once per process.
     */
    private static CountryManager instance = null;
    /**
     * Becomes true as soon as a response carries a "region" key, even when that region is empty or
     * unknown and the default country is used.
     */
    public boolean regionFetched = false;

    /**
     * Private, so the only way to get an instance is sharedManager.
     */
    private CountryManager() {
        super();

        this.initialize(PurpleRainApp.getLastInstance(), "it_flaNormal", CountryLocaleManager.UsSpanishOption.US_WITHOUT_SPANISH);

        // With more than one country configured, nothing is saved here, so LoadCurrentCountry
        // stays empty and asyncGetCountryFromServer will still query the server.
        if (this.getCountryList().size() <= 1) {
            String country = LoadCurrentCountry();
            // An empty stored country means this is the first run; later constructions find the
            // saved value and skip both steps.
            if (TextUtils.isEmpty(country)) {
                // save the current country & language to sharedPreferences
                saveCountryLanguageSettings(this.getCurrentCountry().getCountryName(), this.getCurrentCountry().getCurrentLanguage().getLanguage());
                DeveloperPreferences.restorePriceTable();
            }
        }
    }

    /**
     * The first call runs the constructor, which may write to preferences. Later calls return that
     * same object.
     */
    public static CountryManager sharedManager() {
        if (null == instance) {
            instance = new CountryManager();
        }

        return instance;
    }

    @Override
    public void setFireBaseCountryProperty(String country) {
        // Passes the country together with the current locale string from CountryLocale.
        TrackerHelper.setFireBaseCountryProperty(country, CountryLocale.getLocaleString());
    }

    @Override
    public void sendLocalCustomDimension() {
        //do nothing
    }

    public void asyncGetCountryFromServer() {
        // Any non-empty stored country skips the request, so a choice already saved is never
        // overwritten by the server lookup.
        if (!TextUtils.isEmpty(sharedManager().LoadCurrentCountry())) {
            return;
        }
        PhotoBookAPI.getsInstance().getCountryFromServer(new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(org.json.JSONObject result) {
                // A response without "result" falls back to the default country. A response with
                // "result" but no "region" changes nothing and does not initialize MyDeals.
                if (result.has("result")) {
                    if (result.has("region")) {
                        try {
                            String region = result.getString("region");

                            regionFetched = true;

                            // An empty region leaves the country unchanged, but the MyDeals helper
                            // below is still initialized.
                            if (!TextUtils.isEmpty(region)) {
                                // Codes are compared case-insensitively, so "pbuk" selects the UK
                                // with Locale.UK. Ireland uses CountryLocale.defaultLocale. NL,
                                // BE, PL and AT pick one of their supported languages from the
                                // device's systemLocale.
                                if (region.equalsIgnoreCase("BPUS")) {
                                    forceUpdateCountryLocaleByUser(CountryLocaleManager.Country.COUNTRY_US, Locale.US);
                                } else if (region.equalsIgnoreCase("PBUK")) {
                                    forceUpdateCountryLocaleByUser(CountryLocaleManager.Country.COUNTRY_UK, Locale.UK);
                                } else if (region.equalsIgnoreCase("PBIE")) {
                                    forceUpdateCountryLocaleByUser(CountryLocaleManager.Country.COUNTRY_IE, CountryLocale.defaultLocale);
                                } else if (region.equalsIgnoreCase("PBFR")) {
                                    forceUpdateCountryLocaleByUser(CountryLocaleManager.Country.COUNTRY_FR, Locale.FRANCE);
                                } else if (region.equalsIgnoreCase("PBIT")) {
                                    forceUpdateCountryLocaleByUser(CountryLocaleManager.Country.COUNTRY_IT, Locale.ITALY);
                                } else if (region.equalsIgnoreCase("PBNL")) {
                                    Locale locale = CountryLocaleManager.Country.COUNTRY_NL.getSupportedLanguageBySystem(systemLocale);
                                    forceUpdateCountryLocaleByUser(CountryLocaleManager.Country.COUNTRY_NL, locale);
                                } else if (region.equalsIgnoreCase("PBBE")) {
                                    Locale locale = CountryLocaleManager.Country.COUNTRY_BE.getSupportedLanguageBySystem(systemLocale);
                                    forceUpdateCountryLocaleByUser(CountryLocaleManager.Country.COUNTRY_BE, locale);
                                } else if (region.equalsIgnoreCase("PBPL")) {
                                    Locale locale = CountryLocaleManager.Country.COUNTRY_PL.getSupportedLanguageBySystem(systemLocale);
                                    forceUpdateCountryLocaleByUser(CountryLocaleManager.Country.COUNTRY_PL, locale);
                                } else if (region.equalsIgnoreCase("PBAT")) {
                                    Locale locale = CountryLocaleManager.Country.COUNTRY_AT.getSupportedLanguageBySystem(systemLocale);
                                    forceUpdateCountryLocaleByUser(CountryLocaleManager.Country.COUNTRY_AT, locale);
                                } else {
                                    // Any non-empty code not listed above falls back to the
                                    // default country.
                                    _setDefaultCountry();
                                }
                            }
                            // Runs after the country switch, so AppConfig.getCountry() already
                            // reports the new country when the deals helper is set up.
                            MyDealsHelper.getInstance().init(PurpleRainApp.getLastInstance(), ProductType.PhotoBooks, AppConfig.getCountry()).setFPLibConfig(PurpleRainApp.getFPLibConfig());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    _setDefaultCountry();
                }
            }

            @Override
            public void onFailed(org.json.JSONObject result) {
                // A failed request also falls back to the default country, so the app always ends
                // up with a country.
                _setDefaultCountry();
            }
        });
    }

    @Override
    public String LoadCurrentCountry() {
        SecurePreferenceManager manager = SecurePreferenceManager.instance();
        return manager.getString("APP_CURRENT_COUNTRY", "");
    }

    @Override
    public String LoadCurrentLanguage() {
        SecurePreferenceManager manager = SecurePreferenceManager.instance();
        return manager.getString("APP_CURRENT_LANGUAGE", "");
    }

    @Override
    public void saveCountryLanguageSettings(String country, String language) {
        // The values written are taken from currentCountry, not from the arguments. They go under
        // the keys that LoadCurrentCountry and LoadCurrentLanguage read back.
        SecurePreferenceManager.instance().putString("APP_CURRENT_COUNTRY", currentCountry.getCountryName());
        SecurePreferenceManager.instance().putString("APP_CURRENT_LANGUAGE", currentCountry.getCurrentLanguage().getLanguage());
    }

    @Override
    public void onLanguageReset(boolean boolNeedLogout, boolean force, boolean setUpCart) {
        // Set before anything else, so the start screen sees the pending return even if a later
        // step throws.
        BaseStartActivity.pendingSettingsReturn = true;
        // A forced reset that is not building a cart also logs the user out and drops upload
        // status, the promo overlay and stored deep links.
        if (force && !setUpCart) {
            Account.logoutByUser();

            // clear photoitem status
            PhotoBookManager.clearPhotoItemUploadStatus();
            PromoOverlayManager.getInstance().clearPromoOverlay();
            DeepLinkController.sharedController().remove();
        }

        // These clears run on every reset, because carts, holiday data, books and templates belong
        // to the old country.
        PromoOverlayManager.getInstance().saveSwitchSquareBook(false);
        PBCart.getInstance().clear();
        MDCardCacheManager.clearAllHolidayData();
        PhotoBookManager.getInstance().deleteAllPhotoBooks();
        PhotoBookManager.clearTemplates(false);

        Account.setAutoLoginCountry(CountryLocale.getCountry(), getCurrentLanguageName());

        TrackerHelper.setFireBaseCountryProperty(CountryLocale.getCountry(), CountryLocale.getLocaleString());

        FPABTestFromPO.clearABValues();
        FPABTestNormal.clearABValues();
        // The push registration ID and the app user ID are set to null before
        // callAPIUpdateFromServer restarts FCM registration for the new country.
        PushRegistrar.setRegisterID(null);
        AppUserIDStore.shareInstance().setAppUserID(null);
        DeveloperPreferences.restorePriceTable();

        //Remove current welcome resource when it's DE,AT,NL,BE and PL
        if (CountryLocale.isDE() || CountryLocale.isAT() || CountryLocale.isNL() || CountryLocale.isBE() || CountryLocale.isPL()) {
            SecurePreferenceManager.instance().putString(CountryLocale.getLocaleString() + "current_welcome_resource_json", "");
            SecurePreferenceManager.instance().putString(CountryLocale.getLocaleString() + "last_welcome_resource_json", "");
        }

        // A failure while refreshing is printed only, so the broadcast and the MyDeals
        // reinitialization still run.
        try {
            callAPIUpdateFromServer();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // ACTION_LANGUAGE_UPDATE goes out only when the caller asks for it, through the app-local
        // broadcast manager.
        if (boolNeedLogout) {
            Intent intent1 = new Intent();
            intent1.setAction(ACTION_LANGUAGE_UPDATE);
            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance().getApplicationContext()).sendBroadcast(intent1);
        }
        MyDealsHelper.getInstance().init(PurpleRainApp.getLastInstance(), ProductType.PhotoBooks, AppConfig.getCountry()).setFPLibConfig(PurpleRainApp.getFPLibConfig());

    }


    /**
     * call API to refresh data after changing country
     */
    public void callAPIUpdateFromServer() {
        // Resume-time APIs, FCM registration and then the layout templates are triggered in that
        // order, each for the country already set.
        PurpleRainApp.invokeAPIsOnAppResume();
        PushNotificationHelper.startRegistryFCM(PurpleRainApp.getLastInstance().getApplicationContext());
        LayoutTemplateManager.getInstance().updateFromServer();
    }
}
