/*
 * Checks how AppConfig picks a server URL from the product, the country, the server kind and a
 * developer server list saved through ServerGroup. setUp starts every test as a photobook app in
 * the US with an empty saved list. tearDown deletes the stage host file and restores the stage
 * domain, because both outlive the test instance and would leak into later tests. Every change to
 * the saved list is followed by setServerKind(null) before any assertion reads the kind.
 */
package com.alnoro.wrenda.commonlibrary.data;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.alnoro.wrenda.commonlibrary.TestApp;
import com.alnoro.wrenda.commonlibrary.database.JsonFileReader;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.model.ProductType;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;

/**
 * Server choice: LIVE by product and region by default, the developer server list file (CUSTOM,
 * branch and holiday-card entries) overriding it, and the client id sent with each request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ServerConfigTest {

    /**
     * The stage host file under external storage; holidayCardServer writes it and tearDown deletes
     * it.
     */
    private final File stageServerFile = new File(Environment.getExternalStorageDirectory(), "dev/stage_server.txt");

    @Before
    public void setUp() {
        init(ProductType.PhotoBooks, Country.COUNTRY_US);
        // Saves a SERVER group with no entries, so a list file left by an earlier test cannot
        // choose the server.
        saveServerGroup();
    }

    @After
    public void tearDown() {
        stageServerFile.delete();
        ServerGroup.restoreStageServerDomain();
    }

    /**
     * Re-runs AppConfig.init for the given product, then sets the country and clears any explicit
     * server kind.
     */
    private static void init(ProductType product, Country country) {
        AppConfig.init((BaseApplication) RuntimeEnvironment.getApplication(), product);
        AppConfig.setCountry(country);
        // With no explicit kind, the default is worked out again;
        // liveServerFollowsProductAndRegion expects that default to be LIVE.
        AppConfig.setServerKind(null);
    }

    /**
     * Builds one row of the saved list. kind is free text, so names that are not a ServerKind,
     * such as a branch name, can be stored.
     */
    private static ServerGroup.ServerEntry entry(String kind, boolean selected, String url) {
        ServerGroup.ServerEntry entry = new ServerGroup.ServerEntry();
        entry.kind = kind;
        entry.selected = selected;
        entry.url = url;
        return entry;
    }

    private static void saveServerGroup(ServerGroup.ServerEntry... entries) {
        ServerGroup group = new ServerGroup();
        group.type = ServerGroup.ServerType.SERVER;
        group.name = group.type.label;
        for (ServerGroup.ServerEntry entry : entries) {
            group.entries.add(entry);
        }
        ArrayList<ServerGroup> groups = new ArrayList<>();
        groups.add(group);
        // Each call saves a fresh one-group list, and the assertions after it expect it to take
        // the place of the previous one.
        ServerGroup.saveServerDevelopModelInfoToFile(groups);
        AppConfig.setServerKind(null);
    }

    @Test
    public void liveServerFollowsProductAndRegion() {
        // With no row selected the kind is LIVE, and the host comes from product and country: a US
        // photobook app uses the US album host.
        assertEquals(ServerKind.LIVE, AppConfig.getServerKind());
        assertEquals("https://album-us.vendor.example", AppConfig.getServerUrl());

        AppConfig.setCountry(Country.COUNTRY_FR);
        assertEquals("https://album-eu.vendor.example", AppConfig.getServerUrl());
        // For India a photobook app gets a host from the main family, not the album one.
        AppConfig.setCountry(Country.COUNTRY_IN);
        assertEquals("https://main-in.vendor.example", AppConfig.getServerUrl());

        // UK free prints go to the EU main host, so UK falls in the EU region just as FR does.
        init(ProductType.FreePrints, Country.COUNTRY_UK);
        assertEquals("https://main-eu.vendor.example", AppConfig.getServerUrl());

        // An explicit kind changes the host pattern but keeps the region part.
        AppConfig.setServerKind(ServerKind.STAGE);
        assertEquals("https://api.stage-eu.vendor.example", AppConfig.getServerUrl());
        AppConfig.setCountry(Country.COUNTRY_IN);
        AppConfig.setServerKind(ServerKind.PRE);
        assertEquals("https://pre-in.vendor.example", AppConfig.getServerUrl());
    }

    @Test
    public void serverListFileChoosesTheServer() {
        // Only the selected row decides; here CUSTOM is selected, so its url is served.
        saveServerGroup(entry("STAGE", false, null), entry("LIVE", false, null),
                entry("CUSTOM", true, "http://localhost:8080"));
        assertEquals(ServerKind.CUSTOM, AppConfig.getServerKind());
        assertEquals("http://localhost:8080", AppConfig.getServerUrl());

        // A selected branch row is an unknown kind, so it is served as CUSTOM with its own url.
        saveServerGroup(entry("LIVE", false, null), entry("release-7", true, "https://release-7.example"));
        assertEquals(ServerKind.CUSTOM, AppConfig.getServerKind());
        assertEquals("https://release-7.example", AppConfig.getServerUrl());

        // With STAGE selected the CUSTOM row's url is ignored, and the stage host for a US
        // photobook app carries no region suffix.
        saveServerGroup(entry("STAGE", true, null), entry("CUSTOM", false, "http://localhost:8080"));
        assertEquals(ServerKind.STAGE, AppConfig.getServerKind());
        assertEquals("https://api.stage.vendor.example", AppConfig.getServerUrl());
    }

    @Test
    public void holidayCardServer() throws Exception {
        // The default LIVE holiday-card host for a US photobook app.
        assertEquals("https://greeting-us.vendor.example", AppConfig.getHolidayCardServerUrl());

        // The stage host part comes from dev/stage_server.txt when init reads it.
        JSONObject stage = new JSONObject();
        stage.put("stage_server", "hc2");
        JsonFileReader.saveJSONToFile(stageServerFile.getPath(), stage);
        init(ProductType.PhotoBooks, Country.COUNTRY_UK);
        AppConfig.setServerKind(ServerKind.STAGE);
        // The expected host joins the country code to the stage name written in the file.
        assertEquals("https://uk-hc2.stage.vendor.example", AppConfig.getHolidayCardServerUrl());

        // A HOLIDAYCARD CUSTOM url wins over any server kind, selected or not.
        saveServerGroup(entry("LIVE", true, null), entry("HOLIDAYCARD CUSTOM", false, "http://localhost:8081"));
        assertEquals("http://localhost:8081", AppConfig.getHolidayCardServerUrl());
        // The HOLIDAYCARD CUSTOM row leaves the main server kind alone, so it stays the selected
        // LIVE.
        assertEquals(ServerKind.LIVE, AppConfig.getServerKind());
    }

    @Test
    public void clientIdNamesProductCountryAndVersion() {
        String version = AppConfig.getVersionName();
        // The client id is Android-, then a product-and-country part, then the version name; a US
        // photobook app gives PBUS.
        assertEquals("Android-PBUS-" + version, AppConfig.getClientId());

        // India takes the FP prefix, and its country part falls back to US like every unlisted one.
        AppConfig.setCountry(Country.COUNTRY_IN);
        assertEquals("Android-FPUS-" + version, AppConfig.getClientId());

        init(ProductType.FreePrints, Country.COUNTRY_UK);
        assertEquals("Android-FPUK-" + version, AppConfig.getClientId());

        // InkCards gives INK with no country part.
        init(ProductType.InkCards, Country.COUNTRY_US);
        assertEquals("Android-INK-" + version, AppConfig.getClientId());
    }
}
