/*
 * Sets the server kind through Preference's static methods and checks the URLs built from it:
 * urlServer with and without https, urlMethod adding a query to the API path, serverName,
 * restoring the saved kind, and the locale parameter on in-app pages. The state is static, so each
 * test first sets the kind it needs.
 */
package com.zalrolix.wrenda.info;

import static org.junit.Assert.assertEquals;

import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.zalrolix.wrenda.PurpleRainApp;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The server the app's own calls and in-app pages go to: the live host of the store's country, the
 * stage host, or a custom server chosen in the developer settings (kept across launches).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurpleRainApp.class)
public class PreferenceTest {

    @Test
    public void liveAndStageHostsFollowTheKind() {
        Preference.setServerKind(ServerKind.LIVE);
        assertEquals("https://pb.brandhost-uk.example", Preference.urlServer(true));
        // For LIVE, the boolean picks the scheme: true gives https and false gives http.
        assertEquals("http://pb.brandhost-uk.example", Preference.urlServer(false));

        Preference.setServerKind(ServerKind.STAGE);
        // stage is always plain http
        assertEquals("http://fp-master-api.yastage-eu.corphost.example", Preference.urlServer(true));

        HashMap<String, String> params = new HashMap<>();
        // urlMethod appends /api/? and the parameters as key=value pairs to the current server.
        params.put("_method", "site.register");
        assertEquals("http://fp-master-api.yastage-eu.corphost.example/api/?_method=site.register",
                Preference.urlMethod(params));
    }

    @Test
    public void aCustomServerIsUsedVerbatimAndRestoredOnTheNextLaunch() {
        // A custom URL is returned unchanged whatever the https flag is, and serverName reduces it
        // to the host without the port.
        Preference.setServerKind(ServerKind.CUSTOM, "http://localhost:8080");
        assertEquals("http://localhost:8080", Preference.urlServer(true));
        assertEquals("localhost", Preference.serverName());

        // restoring starts from live and reads the saved choice back
        assertEquals(ServerKind.CUSTOM, Preference.restoreServerKind());
        assertEquals("http://localhost:8080", Preference.getServerURL());
    }

    @Test
    public void staticPagesGetTheStoreLocale() {
        // The store locale goes in as locale=it_IT: a URL with no query gets '?', while a URL that
        // has one gets the locale first and the old parameters after '&'.
        assertEquals("https://x.example/services/inapp/FAQs.php?locale=it_IT",
                Preference.urlByInsertingLocalId("https://x.example/services/inapp/FAQs.php"));
        assertEquals("https://x.example/t.php?locale=it_IT&deliveryNo=1",
                Preference.urlByInsertingLocalId("https://x.example/t.php?deliveryNo=1"));
    }
}
