package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The stand-in server over HTTP, in the form the app sends (POST /api/?_method=..., form or
 * multipart body, _sessionKey): accounts and sessions, the address book, cart pricing from its
 * tables, checkout that stays unpaid, uploads and the holiday-card cart.
 */
public class StandInServerTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Map<String, Object> post(String method, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(body.length() > 0 ? "&" : "").append(form[i]).append('=')
                    .append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        return send(method, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A multipart post as MultipartUploader writes it, with one file part "Filedata". */
    private Map<String, Object> postFile(String method, String fileText, String... form) throws Exception {
        return postFile(method, fileText.getBytes(StandardCharsets.UTF_8), form);
    }

    private Map<String, Object> postFile(String method, byte[] file, String... form) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < form.length; i += 2) {
            body.write(("--*****\r\nContent-Disposition: form-data; name=\"" + form[i] + "\"\r\n"
                    + "Content-Type: text/plain; charset=UTF-8\r\n\r\n" + form[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--*****\r\nContent-Disposition: form-data; name=\"Filedata\"; filename=\"cart.json\"\r\n"
                + "Content-Type: application/json\r\nContent-Transfer-Encoding: binary\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(file);
        body.write("\r\n--*****--\r\n".getBytes(StandardCharsets.UTF_8));
        return send(method, "multipart/form-data; boundary=*****", body.toByteArray());
    }

    private Map<String, Object> send(String method, String type, byte[] body) throws Exception {
        URL url = new URL(server.url() + "/api/?_method=" + method + "&_device=dev-1&_language=en-US&_app=Android-PBUS-1.0");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            text.write(buffer, 0, n);
        }
        return Json.parseObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
    }

    private static void assertRefused(long error, Map<String, Object> answer) {
        assertEquals(Boolean.FALSE, answer.get("result"));
        assertEquals(error, answer.get("error"));
    }

    private String signUp(String email) throws Exception {
        Map<String, Object> created = post("account.create", "email", email, "password", "secret1",
                "first_name", "Ann", "last_name", "Lee");
        assertEquals(Boolean.TRUE, created.get("result"));
        return (String) created.get("sessionKey");
    }

    private static double number(Object value) {
        return ((Number) value).doubleValue();
    }

    @Test
    public void accountsAndSessions() throws Exception {
        String first = signUp("Ann@Example.com");
        assertEquals(1L, post("customer.get_info", "_sessionKey", first).get("freeNum"));
        assertEquals("ann@example.com", post("customer.get_info", "_sessionKey", first).get("email"));
        assertRefused(4, post("account.create", "email", "ann@example.com", "password", "other12"));
        assertRefused(1, post("account.create", "email", "bob@example.com", "password", "123"));
        assertRefused(2, post("account.login", "email", "ann@example.com", "password", "wrong12"));

        String second = (String) post("account.login", "email", "ann@example.com", "password", "secret1").get("sessionKey");
        assertNotEquals(first, second);
        // A renewed session replaces the one it came from.
        Map<String, Object> renewed = post("site.generate_session_key", "from", "ann@example.com", "key", second);
        assertRefused(3, post("customer.get_info", "_sessionKey", second));
        String third = (String) renewed.get("sessionKey");
        assertRefused(2, post("customer.change_info", "_sessionKey", third, "oldPassword", "bad", "newPassword", "newpass1"));
        assertEquals("Annie", post("customer.change_info", "_sessionKey", third, "first_name", "Annie").get("first_name"));
        post("customer.logout", "_sessionKey", third);
        assertRefused(3, post("customer.get_info", "_sessionKey", third));
        // Google/Facebook sign-in lands in the account of the same email.
        assertEquals("Annie", post("account.create", "email", "ann@example.com", "google_token", "t").get("first_name"));
        assertRefused(6, post("account.forgot_password", "email", "nobody@example.com"));
    }

    @Test
    public void addressBook() throws Exception {
        assertRefused(3, post("customer.get_all_addresses"));
        String key = signUp("ann@example.com");
        assertRefused(1, post("customer.update_address", "_sessionKey", key, "first_name", "Ann"));
        assertRefused(1, post("customer.update_address", "_sessionKey", key, "first_name", "Ann", "last_name", "Lee",
                "addr1", "1 Main St", "city", "Springfield", "zip", "00000"));

        Map<String, Object> home = post("customer.update_address", "_sessionKey", key, "first_name", "Ann", "last_name", "Lee",
                "addr1", "1 Main St", "city", "Springfield", "state", "IL", "zip", "62701", "country", "US", "addr2", "");
        String homeId = (String) home.get("updatedID");
        Map<String, Object> work = post("customer.update_address", "_sessionKey", key, "first_name", "Ann", "last_name", "Lee",
                "addr1", "9 Office Rd", "city", "London", "zip", "N1 1AA", "country", "UK");
        String workId = (String) work.get("updatedID");
        post("customer.update_address", "_sessionKey", key, "id", homeId, "first_name", "Ann", "last_name", "Lee",
                "addr1", "2 Main St", "city", "Springfield", "zip", "62701", "country", "US");

        List<Object> us = Catalog.list(post("customer.get_all_addresses", "_sessionKey", key, "country", "US").get("addresses"));
        assertEquals(1, us.size());
        Map<String, Object> saved = Catalog.map(us.get(0));
        assertEquals("2 Main St", saved.get("addr1"));
        assertEquals("IL", saved.get("state"));
        assertEquals("1", saved.get("is_default"));

        List<Object> left = Catalog.list(post("customer.delete_address", "_sessionKey", key, "id", homeId).get("addresses"));
        assertEquals(1, left.size());
        assertEquals(workId, Catalog.map(left.get(0)).get("id"));
        assertEquals("1", Catalog.map(left.get(0)).get("is_default"));
        assertRefused(6, post("customer.delete_address", "_sessionKey", key, "id", homeId));
    }

    @Test
    public void cartsArePricedFromTheTables() throws Exception {
        String key = signUp("ann@example.com");
        // 120 4x6 prints over two photos take the 100+ tier; a mug is priced per unit.
        String prints = "{\"cartID\":\"c1\",\"shippingMethod\":\"expship\",\"items\":["
                + "{\"itemID\":\"a\",\"sizes\":{\"4x6\":{\"count\":60},\"mug_11oz\":{\"count\":1}}},"
                + "{\"itemID\":\"b\",\"sizes\":{\"4x6\":{\"count\":60}}}]}";
        Map<String, Object> info = Catalog.map(postFile("prints.get_price", prints, "_sessionKey", key).get("orderInfo"));
        assertEquals(22.8 + 12.99, number(info.get("subtotal")), 1e-9);
        assertEquals(9.99, number(info.get("shipping")), 1e-9);
        assertEquals(2.59, number(info.get("tax")), 1e-9);    // 7.25% of 35.79
        assertEquals(35.79 + 9.99 + 2.59, number(info.get("total")), 1e-9);

        // A new account's first 5x7 softcover is free; the promo takes 10% off the rest.
        String book = "{\"cartID\":\"c2\",\"promoCode\":\"welcome10\",\"promoType\":\"user\","
                + "\"photobooks\":{\"b1\":{\"print\":{\"pb_5x7soft_g\":2}}}}";
        info = Catalog.map(postFile("prints.get_price", book, "_sessionKey", key).get("orderInfo"));
        assertEquals(9.99, number(info.get("subtotal_without_code")), 1e-9);
        assertEquals(8.99, number(info.get("subtotal")), 1e-9);
        assertEquals(1L, info.get("free_books_used"));
        // A size without a free copy costs its full price and leaves the free book unused.
        String hard = "{\"cartID\":\"c5\",\"photobooks\":{\"b1\":{\"print\":{\"pb_8x11hard_g\":1}}}}";
        info = Catalog.map(postFile("prints.get_price", hard, "_sessionKey", key).get("orderInfo"));
        assertEquals(29.99, number(info.get("subtotal")), 1e-9);
        assertEquals(0L, info.get("free_books_used"));
        // Without an account the free-book table does not apply.
        assertEquals(19.98, number(Catalog.map(postFile("prints.get_price", book).get("orderInfo")).get("subtotal_without_code")), 1e-9);

        Map<String, Object> badCode = postFile("prints.get_price", book.replace("welcome10", "NOPE"), "_sessionKey", key);
        assertRefused(5, badCode);
        assertEquals("user", badCode.get("promoType"));
        assertRefused(6, postFile("products.get_price", "{\"items\":[{\"sizes\":{\"9x99\":{\"count\":1}}}]}"));
    }

    @Test
    public void gzippedBookCartIsPricedPerBook() throws Exception {
        String key = signUp("ann@example.com");
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(("{\"cartID\":\"c5\",\"photobooks\":{\"b1\":{\"index\":0,\"print\":{\"pb_5x7soft_g\":2}},"
                    + "\"b2\":{\"index\":1,\"print\":{\"pb_5x7soft_g\":1}}}}").getBytes(StandardCharsets.UTF_8));
        }
        Map<String, Object> items = Catalog.map(Catalog.map(postFile("prints.get_price", gz.toByteArray(), "_sessionKey", key)
                .get("orderInfo")).get("items"));
        // The first book takes the account's free book; the second is charged from the tables.
        Map<String, Object> first = Catalog.map(Catalog.map(Catalog.map(items.get("b1")).get("items")).get("pb_5x7soft_g"));
        assertEquals(2L, first.get("qty"));
        assertEquals(1L, first.get("free"));
        assertEquals(9.99, number(first.get("amount")), 1e-9);
        Map<String, Object> second = Catalog.map(items.get("b2"));
        assertEquals(1L, second.get("index"));
        assertEquals(0L, Catalog.map(Catalog.map(second.get("items")).get("pb_5x7soft_g")).get("free"));
    }

    @Test
    public void checkoutStaysUnpaidUntilATestTurnsPaymentsOn() throws Exception {
        String key = signUp("ann@example.com");
        String paid = "{\"cartID\":\"c3\",\"items\":[{\"sizes\":{\"5x7\":{\"count\":2}}}]}";
        assertRefused(7, postFile("prints.checkout", paid, "_sessionKey", key));
        assertRefused(7, post("prints.get_bt_token", "_sessionKey", key));
        assertEquals(0, Catalog.list(post("customer.get_orders", "_sessionKey", key).get("orders")).size());

        // The free book with free shipping costs nothing, so it is placed and uses the free book.
        String free = "{\"cartID\":\"c4\",\"promoCode\":\"FREESHIP\",\"promoType\":\"user\","
                + "\"photobooks\":{\"b1\":{\"print\":{\"pb_5x7soft_g\":1}}}}";
        String freeOrder = (String) postFile("prints.checkout", free, "_sessionKey", key).get("orderID");
        assertEquals(0L, post("customer.get_info", "_sessionKey", key).get("freeNum"));

        server.acceptPaymentsForTest(true);
        String paidOrder = (String) postFile("prints.checkout", paid, "_sessionKey", key).get("orderID");
        List<Object> orders = Catalog.list(post("customer.get_orders", "_sessionKey", key).get("orders"));
        assertEquals(paidOrder, Catalog.map(orders.get(0)).get("orderID"));
        assertEquals(freeOrder, Catalog.map(orders.get(1)).get("orderID"));

        // A cancel names one of the served reasons; the order then reads as cancelled (state 9).
        assertRefused(1, post("selfservice.cancel_order", "_sessionKey", key, "orderID", freeOrder, "reason", "no reason"));
        Map<String, Object> cancelled = post("selfservice.cancel_order", "_sessionKey", key, "orderID", freeOrder, "reason", "I changed my mind");
        assertEquals(9L, cancelled.get("state"));
        assertEquals(Boolean.FALSE, cancelled.get("can_change_address"));
        assertEquals(1L, post("customer.get_info", "_sessionKey", key).get("freeNum"));
        assertRefused(21, post("selfservice.cancel_order", "_sessionKey", key, "orderID", freeOrder, "reason", "I changed my mind"));
    }

    @Test
    public void uploadsDeviceAndDesignCarts() throws Exception {
        Map<String, Object> upload = postFile("prints.upload.local", "photo-bytes", "CartID", "c5", "fileName", "a.jpg");
        assertEquals(11L, upload.get("fileSize"));
        assertEquals(1L, upload.get("uploaded_count"));
        assertEquals(2L, post("prints.upload.remote", "CartID", "c5", "imageUrl", "https://photos.example/b").get("uploaded_count"));
        assertEquals(3L, post("upload.remote", "cart_id", "c5", "imageUrl", "https://photos.example/c").get("uploaded_count"));

        String launch = "{\"register\":{\"refresh\":true},\"preferences\":{\"refresh\":true}}";
        assertEquals(Boolean.TRUE, Catalog.map(post("app.launch", "multiple_data", launch).get("register")).get("is_new_device"));
        Map<String, Object> again = post("app.launch", "multiple_data", launch);
        assertEquals(2L, Catalog.map(again.get("register")).get("launch_count"));
        assertTrue(Catalog.map(Catalog.map(again.get("preferences")).get("priceTable")).containsKey("4x6"));
        assertRefused(3, post("app.launch", "multiple_data", "{\"customer\":{\"refresh\":true}}"));

        String cartId = (String) post("cart.create").get("cart_id");
        String items = "[{\"design_id\":\"d1\",\"option_id\":\"opt1\",\"die_cut_id\":\"2\",\"count\":25}]";
        Map<String, Object> prices = Catalog.map(post("checkout.preview", "cart_id", cartId, "items", items).get("prices"));
        assertEquals(25 * 1.39, number(prices.get("subtotal")), 1e-9);   // 25-card tier 1.29 + die cut 0.10
        assertRefused(7, post("checkout.checkout", "cart_id", cartId, "items", items));
        assertRefused(6, post("checkout.preview", "cart_id", "unknown", "items", items));
        assertFalse(post("no.such_method").containsKey("orderInfo"));
        assertRefused(6, post("no.such_method"));
    }
}
