// Stand-in for the app's own server, which cannot be reached here: a small working replacement on
// the JDK's HTTP server for the "_method" calls the app's jobs make, keeping accounts, sessions,
// addresses, carts, orders and uploads in memory and pricing from the tables it serves
// (catalog.json). It reads the envelope the app builds (POST /api/?_method=...&_device=...&
// _language=..., a form or multipart body, "_sessionKey") and does not check the "_sign" header.
// Start: main [port] (0 or none = any free port), or start(port) / stop() from a test.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** One request as the handlers see it: its _method, its parameters (query and body) and files. */
    static final class Request {
        final String method;
        final Map<String, String> params;
        final Map<String, Upload> files;

        Request(String method, Map<String, String> params, Map<String, Upload> files) {
            this.method = method;
            this.params = params;
            this.files = files;
        }

        String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value.trim();
        }

        String need(String name) {
            String value = get(name);
            if (value.isEmpty()) {
                throw new ApiError(ApiError.MISSING, "Please enter " + name.replace('_', ' ') + ".");
            }
            return value;
        }

        /** The country part of "_language" (for example "en-US" gives "US"); "US" when absent. */
        String country() {
            String language = get("_language");
            int dash = language.indexOf('-');
            return dash >= 0 && dash < language.length() - 1 ? language.substring(dash + 1).toUpperCase() : "US";
        }
    }

    /** A file part of a multipart body. */
    static final class Upload {
        final String fileName;
        final byte[] bytes;

        Upload(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    /** A refusal the app understands: {"result":false,"error":code,"message":...}. */
    static final class ApiError extends RuntimeException {
        static final int MISSING = 1;
        static final int BAD_LOGIN = 2;
        static final int SESSION = 3;
        static final int EXISTS = 4;
        static final int PROMO = 5;
        static final int NOT_FOUND = 6;
        static final int UNPAID = 7;

        final int code;
        final Map<String, Object> extra = new LinkedHashMap<>();

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }

        ApiError with(String key, Object value) {
            extra.put(key, value);
            return this;
        }
    }

    interface Handler {
        Map<String, Object> handle(Request request);
    }

    private final HttpServer http;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Accounts accounts;
    private final Shop shop;
    private final Site site;
    private final Support support = new Support();

    private StandInServer(HttpServer http) throws IOException {
        this.http = http;
        Catalog catalog = Catalog.load("http://localhost:" + http.getAddress().getPort());
        accounts = new Accounts(catalog);
        shop = new Shop(catalog, accounts);
        accounts.register(handlers);
        shop.register(handlers);
        support.register(handlers);
        Albums albums = new Albums(accounts);
        new SelfService(catalog, accounts, shop, albums).register(handlers);
        site = new Site(catalog).register(handlers, http);
        albums.register(handlers, http);
        new Premades(catalog, accounts, albums).register(handlers);
        new Templates().register(handlers);
        http.createContext("/", this::serve);
        new Pictures(catalog).register(http);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
    }

    /** Starts on the loopback address that "localhost" names; port 0 takes any free port. */
    public static StandInServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        StandInServer server = new StandInServer(http);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The address to give the app as its custom server, for example "http://localhost:8080". */
    public String url() {
        return "http://localhost:" + port();
    }

    /**
     * The billing behind checkout answers unpaid; only a test's own call turns payments on. The
     * server's HTTP calls never change this.
     */
    public void acceptPaymentsForTest(boolean accept) {
        shop.acceptPayments = accept;
    }

    /**
     * Sends a push to a device registered for pushes, as the app's owners do from their tools; the
     * server keeps it and returns it (with its message id) for the push service to deliver.
     */
    public synchronized Map<String, Object> sendPush(String device, Map<String, Object> push) {
        return site.sendPush(device, push);
    }

    /** The help-form messages kept with an order, as the support team reads them. */
    public synchronized List<Map<String, Object>> feedbackAbout(String orderId) {
        return support.feedbackAbout(orderId);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StandInServer server = start(port);
        System.out.println("Stand-in server on " + server.url());
        // The daemon worker threads end with the JVM; this keeps it alive until it is stopped.
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.stop();
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, Object> answer;
        int status = 200;
        try {
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, Upload> files = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            readBody(exchange, params, files);
            String path = exchange.getRequestURI().getPath();
            String method = params.get("_method");
            // The path form ("/api/site.get_mydeals_drawer") names the method as the query does.
            if (method == null && path.startsWith("/api/") && path.length() > "/api/".length()) {
                method = path.substring("/api/".length());
            }
            Handler handler = method == null ? null : handlers.get(method);
            if (!path.startsWith("/api") || handler == null) {
                status = 404;
                answer = failure(ApiError.NOT_FOUND, "Unknown method: " + method);
            } else {
                synchronized (this) {
                    answer = handler.handle(new Request(method, params, files));
                }
                if (!answer.containsKey("result")) {
                    Map<String, Object> ok = new LinkedHashMap<>();
                    ok.put("result", true);
                    ok.putAll(answer);
                    answer = ok;
                }
            }
        } catch (ApiError e) {
            answer = failure(e.code, e.getMessage());
            answer.putAll(e.extra);
        } catch (RuntimeException e) {
            status = 400;
            answer = failure(ApiError.MISSING, "Bad request: " + e.getMessage());
        }
        byte[] body = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, Object> failure(int code, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", false);
        answer.put("error", code);
        answer.put("message", message);
        return answer;
    }

    private static void readBody(HttpExchange exchange, Map<String, String> params, Map<String, Upload> files) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        if (body.length == 0) {
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            int b = type.indexOf("boundary=");
            String boundary = type.substring(b + "boundary=".length()).replace("\"", "");
            int semicolon = boundary.indexOf(';');
            parseMultipart(body, semicolon >= 0 ? boundary.substring(0, semicolon) : boundary, params, files);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            // A repeated field such as "book_ids[]" keeps every value, comma-joined.
            params.merge(key, value, (a, c) -> a + "," + c);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            // A raw value that is not valid percent-encoding (the legacy URL builder does not
            // encode) is taken as it is.
            return s;
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, Upload> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                return;
            }
            headersStart += 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                return;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int dataStart = headersEnd + 4;
            int dataEnd = next - 2;
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            byte[] data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
            if (name != null) {
                if (fileName != null) {
                    files.put(name, new Upload(fileName, data));
                } else {
                    params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
    }

    private static String headerValue(String headers, String key) {
        String marker = " " + key + "=\"";
        int at = headers.indexOf(marker);
        if (at < 0) {
            marker = ";" + key + "=\"";
            at = headers.indexOf(marker);
        }
        if (at < 0) {
            return null;
        }
        int from = at + marker.length();
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
