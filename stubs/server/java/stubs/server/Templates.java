// Part of the stand-in for the app's own server: the photobook layout template library. The app
// ships the whole library (assets/templatelayouts, library version base_template_lib_ver) and asks
// books.query_template_update_new for what changed since the version it holds. This server's
// library is the one the app ships, so its answer names that version and no package: no update.
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The single endpoint never reads its request, so every asker, whatever its template_lib_ver, gets
 * the same answer: LIBRARY_VERSION as a string and four empty lists.
 */
final class Templates {

    /** The version of the library this server holds: the one bundled with the app. */
    static final int LIBRARY_VERSION = 1;

    void register(Map<String, StandInServer.Handler> h) {
        h.put("books.query_template_update_new", this::updates);
    }

    /**
     * What changed between the asker's "template_lib_ver" and this library: nothing is added,
     * modified, deleted or hidden, and no "inc-package" is offered.
     */
    private Map<String, Object> updates(StandInServer.Request r) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("template_lib_ver", String.valueOf(LIBRARY_VERSION));
        data.put("added", new ArrayList<Object>());
        data.put("modified", new ArrayList<Object>());
        data.put("deleted", new ArrayList<Object>());
        data.put("sorted", new ArrayList<Object>());
        return Accounts.answer("data", data);
    }
}
