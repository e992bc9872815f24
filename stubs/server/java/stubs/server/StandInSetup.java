// Part of the stand-in for the app's own server: starts it once for the running app (tests, the
// start command) and points the app at it through the developer server settings the app already
// reads: the Secret Lab server list (ServerGroup, a selected CUSTOM entry with its url, and a
// HOLIDAYCARD CUSTOM url) and the legacy developer file that Preference reads (SERVER_KIND CUSTOM
// with SERVER_URL). It changes no host in the app's code.
package stubs.server;


import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.ServerGroup;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;

import java.io.IOException;
import java.util.ArrayList;


public final class StandInSetup {

    private static StandInServer server;

    private StandInSetup() {
    }

    /** The running server, started on a free port on first use. */
    public static synchronized StandInServer server() throws IOException {
        if (server == null) {
            server = StandInServer.start(0);
        }
        return server;
    }

    /**
     * Starts the server if needed and points the app at it. AppConfig.init must have run (the
     * server list file is named after the app).
     */
    public static StandInServer startAndPointApp() throws IOException {
        StandInServer running = server();
        pointApp(running.url());
        return running;
    }

    /** Writes the CUSTOM server settings for url, as the developer tools would. */
    public static void pointApp(String url) {
        ServerGroup group = new ServerGroup();
        group.type = ServerGroup.ServerType.SERVER;
        group.name = group.type.label;
        group.entries.add(entry(ServerKind.CUSTOM.name(), true, url));
        group.entries.add(entry("HOLIDAYCARD CUSTOM", false, url));
        ArrayList<ServerGroup> groups = new ArrayList<>();
        groups.add(group);
        ServerGroup.saveServerDevelopModelInfoToFile(groups);
        // Read back as the app does on start (ServerGroup.setServerInfo). The developer tools end
        // the process after a server change; in one process the API clients already built for the
        // old server are dropped instead (ApiClient keeps them until the country changes).
        AppConfig.setServerKind(null);
        AppConfig.getServerKind();
        synchronized (ApiClient.class) {
            try {
                java.lang.reflect.Field clients = ApiClient.class.getDeclaredField("retrofitCache");
                clients.setAccessible(true);
                ((java.util.Map<?, ?>) clients.get(null)).clear();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        // The app layer's own server setting (its developer file, which a release build no longer
        // reads from shared storage, and the private copy that it falls back to).
        com.zalrolix.wrenda.info.Preference.setServerKind(ServerKind.CUSTOM, url);
        // The app layer re-reads its developer file.
        com.zalrolix.wrenda.info.Preference.restoreServerKind();
    }

    private static ServerGroup.ServerEntry entry(String kind, boolean selected, String url) {
        ServerGroup.ServerEntry entry = new ServerGroup.ServerEntry();
        entry.kind = kind;
        entry.selected = selected;
        entry.url = url;
        return entry;
    }
}
