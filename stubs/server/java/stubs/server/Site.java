// Part of the stand-in for the app's own server: push registration and the pushes sent to each
// device (the last one comes back in the register answer as "last_push"), the promo overlay and
// the square book switch that the register answer carries, and the app's static web pages under
// /services/inapp/.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.server.StandInServer.Handler;
import stubs.server.StandInServer.Request;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Site {

    /** The promo overlay campaign: its code (from the catalog) and its page for each country. */
    private static final String OVERLAY_PROMO = "WELCOME10";
    private static final Map<String, String> OVERLAY_PAGES = new HashMap<>();
    /** The titles of the static pages the app opens (Preference.urlForStaticPage). */
    private static final Map<String, String> PAGES = new LinkedHashMap<>();

    static {
        OVERLAY_PAGES.put("IT", "https://www.shop-it.example/promos/FPPB/smallhardIT.html");
        PAGES.put("FAQs.php", "Frequently asked questions");
        PAGES.put("privacy_policy.php", "Privacy policy");
        PAGES.put("terms.php", "Terms of use");
        PAGES.put("cpr.php", "Copyright");
        PAGES.put("impressum.php", "Imprint");
        PAGES.put("invite_earn_info.php", "Invite friends and earn");
        PAGES.put("invite_earn_info_free_8_10.php", "Invite friends and earn");
        PAGES.put("overlay_info.php", "What is free");
        PAGES.put("overlay_info_new.php", "What is free");
        PAGES.put("preview.php", "Preview your book");
        PAGES.put("tracking_order.php", "Track your order");
    }

    /** A device registered for pushes: its token and the pushes sent to it, oldest first. */
    private static final class PushDevice {
        String token;
        String type;
        final List<Map<String, Object>> pushes = new ArrayList<>();
    }

    private final Catalog catalog;
    private final Map<String, PushDevice> pushDevices = new HashMap<>();
    private final String overlayStart;
    private final String overlayEnd;
    private int nextMessage = 1;

    Site(Catalog catalog) {
        this.catalog = catalog;
        // The campaign runs from a day before the server started to thirty days after.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis();
        overlayStart = format.format(new Date(now - 24L * 3600 * 1000));
        overlayEnd = format.format(new Date(now + 30L * 24 * 3600 * 1000));
    }

    /** Adds the push call, the promo overlay and last push to app.launch's register answer, and the pages. */
    Site register(Map<String, Handler> h, HttpServer http) {
        h.put("site.register_push", this::registerPush);
        Handler launch = h.get("app.launch");
        h.put("app.launch", r -> {
            Map<String, Object> answer = launch.handle(r);
            @SuppressWarnings("unchecked")
            Map<String, Object> register = (Map<String, Object>) answer.get("register");
            if (register != null) {
                addToRegister(r, register);
            }
            return answer;
        });
        http.createContext("/services/inapp/", this::servePage);
        return this;
    }

    private Map<String, Object> registerPush(Request r) {
        String device = r.need("_device");
        PushDevice known = pushDevices.computeIfAbsent(device, d -> new PushDevice());
        known.token = r.get("pushToken");
        known.type = r.get("pushType");
        // A device id the app replaced: its registration ends.
        if (!r.get("cleanup_device_id").isEmpty() && !r.get("cleanup_device_id").equals(device)) {
            pushDevices.remove(r.get("cleanup_device_id"));
        }
        return Accounts.answer("device_id", device);
    }

    /**
     * Keeps a push for a device registered for pushes, with a message id and time of its own, and
     * returns it as kept. The push service itself (delivery to the phone) is not part of this server.
     */
    Map<String, Object> sendPush(String device, Map<String, Object> push) {
        PushDevice known = pushDevices.get(device);
        if (known == null) {
            throw new IllegalStateException("Device " + device + " is not registered for pushes.");
        }
        Map<String, Object> kept = new LinkedHashMap<>(push);
        kept.put("msg_id", String.valueOf(nextMessage++));
        kept.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
        known.pushes.add(kept);
        return new LinkedHashMap<>(kept);
    }

    private void addToRegister(Request r, Map<String, Object> register) {
        register.put("ts", System.currentTimeMillis() / 1000);
        // The campaign of the request's country; an empty overlay tells the app none runs.
        Map<String, Object> overlay = new LinkedHashMap<>();
        String page = OVERLAY_PAGES.get(r.country());
        if (page != null && catalog.promo(OVERLAY_PROMO) != null) {
            overlay.put("promo", OVERLAY_PROMO);
            overlay.put("url", page);
            overlay.put("start", overlayStart);
            overlay.put("end", overlayEnd);
            overlay.put("valid_window", 0);
            overlay.put("first_launch", Boolean.TRUE.equals(register.get("is_new_device")) ? 1 : 0);
        }
        register.put("promo_overlay_info", overlay);
        // Square books are offered while the catalogue prices a square book size (pb_8x8hard_g ...).
        boolean square = false;
        for (String type : catalog.section("priceTable").keySet()) {
            square |= type.matches("pb_(\\d+)x\\1[a-z_].*");
        }
        register.put("switch_square_book", square);
        PushDevice known = pushDevices.get(r.get("_device"));
        if (known != null && !known.pushes.isEmpty()) {
            register.put("last_push", new LinkedHashMap<>(known.pushes.get(known.pushes.size() - 1)));
        }
    }

    /** A plain page for each static page name, in the request's language; 404 for other names. */
    private void servePage(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/services/inapp/".length());
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String title = PAGES.get(name);
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html lang=\"")
                .append(escape(query.getOrDefault("_language", "en"))).append("\"><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width\"><title>")
                .append(escape(title == null ? "Not found" : title)).append("</title></head><body>");
        if (title == null) {
            html.append("<h1>Not found</h1><p>There is no page ").append(escape(name)).append(".</p>");
        } else {
            html.append("<h1>").append(escape(title)).append("</h1>");
            if (query.containsKey("orderID")) {
                html.append("<p>Order ").append(escape(query.get("orderID")));
                if (!query.getOrDefault("deliveryNo", "").isEmpty()) {
                    html.append(", delivery ").append(escape(query.get("deliveryNo")));
                }
                html.append("</p>");
            }
        }
        html.append("</body></html>");
        byte[] body = html.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(title == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
