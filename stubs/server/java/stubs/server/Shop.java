// Part of the stand-in for the app's own server: products and price tables, pricing of the carts
// the app sends, orders, uploads and the tracking calls, kept in memory. Checkout answers unpaid
// unless a test has turned payments on (StandInServer.acceptPaymentsForTest).
package stubs.server;

import stubs.server.Accounts.Account;
import stubs.server.StandInServer.ApiError;
import stubs.server.StandInServer.Handler;
import stubs.server.StandInServer.Request;
import stubs.server.StandInServer.Upload;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

final class Shop {

    static final class Order {
        String id;
        String cartId;
        Account account;
        Map<String, Object> quote;
        String state;
        String placed;
        int freeBooksUsed;
        Map<String, Object> cart;
        String addressId;
    }

    /** Calls that only report what the user did; the server keeps them as events. */
    private static final String[] TRACKING = {"site.track_events", "site.track_onboarding", "site.deeplink_tracking",
            "customer.track_cart_abandon", "customer.tracking_pcu_event", "customer.update_pcu_choice",
            "customer.update_pb_pcu_choice", "customer.update_pt_pcu_choice", "customer.update_ink_pcu_choice",
            "customer.update_gift_pcu_choice", "customer.update_pca_choice_event", "prints.mydeals_tracking",
            "customer.holidaycard_view_tracking", "customer.tracking_address_validation",
            "customer.tracking_invalid_card", "customer.tracking_deeplink_opentime", "livechat.track_screen",
            "site.promo_overlay_displayed"};

    private final Catalog catalog;
    private final Accounts accounts;
    private final Upsells upsells;
    final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> uploads = new LinkedHashMap<>();
    private final Map<String, String> designCarts = new LinkedHashMap<>();
    final List<Map<String, Object>> events = new ArrayList<>();
    volatile boolean acceptPayments;
    private int nextOrder = 50001;

    Shop(Catalog catalog, Accounts accounts) {
        this.catalog = catalog;
        this.accounts = accounts;
        this.upsells = new Upsells(this, catalog);
    }

    void register(Map<String, Handler> h) {
        h.put("site.get_products", r -> Accounts.answer("products", catalog.products()));
        h.put("site.get_mydeals_drawer", r -> Accounts.answer("mydeals", catalog.myDealsDrawer(r.get("_language"))));
        h.put("price.get_price_table", r -> Accounts.answer("priceTable", Catalog.copy(catalog.section("priceTable"))));
        h.put("padesign.get_price_table", r -> catalog.designPriceTable(r.get("product")));
        h.put("prints.get_price", this::price);
        h.put("products.get_price", this::myDealsPrice);
        h.put("prints.pre_checkout", this::preCheckout);
        h.put("prints.checkout", this::checkout);
        h.put("products.checkout", this::checkout);
        upsells.register(h);
        h.put("prints.get_bt_token", this::paymentToken);
        h.put("site.cart_start_over", this::startOver);
        h.put("cart.create", this::createDesignCart);
        h.put("checkout.preview", this::designPreview);
        h.put("checkout.checkout", this::designCheckout);
        h.put("prints.upload.local", this::uploadLocal);
        h.put("upload.local", this::uploadLocal);
        h.put("prints.upload.remote", this::uploadRemote);
        h.put("upload.remote", this::uploadRemote);
        h.put("customer.get_orders", this::orderList);
        h.put("site.query_order", r -> Accounts.answer("order", orderJson(order(r.need("orderID")))));
        for (String method : TRACKING) {
            h.put(method, this::track);
        }
    }

    private Map<String, Object> track(Request r) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("method", r.method);
        for (Map.Entry<String, String> p : r.params.entrySet()) {
            if (!p.getKey().startsWith("_")) {
                event.put(p.getKey(), p.getValue());
            }
        }
        events.add(event);
        return new LinkedHashMap<>();
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** The cart JSON the app uploads as the "Filedata" file part, gzipped (the carts' submit files) or plain. */
    static Map<String, Object> cartOf(Request r) {
        Upload file = r.files.get("Filedata");
        if (file == null) {
            throw new ApiError(ApiError.MISSING, "Your cart is empty.");
        }
        byte[] bytes = file.bytes;
        if (bytes.length > 1 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                bytes = in.readAllBytes();
            } catch (IOException e) {
                throw new ApiError(ApiError.MISSING, "The cart could not be read.");
            }
        }
        return Json.parseObject(new String(bytes, StandardCharsets.UTF_8));
    }

    /**
     * Prices a cart: photo books by print type from the book tables (the free-book table while the
     * account has free books), prints by size from "priceTable" at the tier of the size's total
     * count, products by their unit price; then the promo code, shipping and the country's tax.
     */
    Map<String, Object> quote(Map<String, Object> cart, Account account, String country) {
        Map<String, Object> items = new LinkedHashMap<>();
        Map<String, Object> books = new LinkedHashMap<>();
        double subtotal = 0;
        int freeBooks = account == null ? 0 : account.freeBooks;
        int freeUsed = 0;
        for (Map.Entry<String, Object> b : Catalog.map(cart.get("photobooks")).entrySet()) {
            Map<String, Object> book = new LinkedHashMap<>();
            book.put("index", (long) Catalog.number(Catalog.map(b.getValue()).get("index")));
            Map<String, Object> lines = new LinkedHashMap<>();
            book.put("items", lines);
            books.put(b.getKey(), book);
            for (Map.Entry<String, Object> print : Catalog.map(Catalog.map(b.getValue()).get("print")).entrySet()) {
                String type = print.getKey();
                int qty = (int) Catalog.number(print.getValue());
                boolean free = freeBooks > freeUsed && catalog.tierCharge("priceTable_pb_free57", type, qty, true) >= 0;
                double charge = catalog.tierCharge(free ? "priceTable_pb_free57" : "priceTable", type, qty, free);
                if (charge < 0) {
                    throw new ApiError(ApiError.NOT_FOUND, "This photo book size is not sold: " + type);
                }
                int freeQty = free ? Math.min(qty, (int) Catalog.number(Catalog.map(catalog.section("priceTable_pb_free57").get(type)).get("freeNum"))) : 0;
                freeUsed += freeQty;
                double unit = Catalog.money(catalog.tierCharge(free ? "priceTable_pb_free57" : "priceTable", type, qty, false) / Math.max(1, qty));
                addLine(items, type, qty, freeQty, unit, charge);
                addLine(lines, type, qty, freeQty, unit, charge);
                Map<String, Object> line = Catalog.map(lines.get(type));
                line.put("caption", Catalog.map(catalog.section("priceTable").get(type)).getOrDefault("caption", type));
                subtotal += charge;
            }
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Object i : Catalog.list(cart.get("items"))) {
            for (Map.Entry<String, Object> size : Catalog.map(Catalog.map(i).get("sizes")).entrySet()) {
                int count = (int) Catalog.number(Catalog.map(size.getValue()).get("count"));
                counts.merge(size.getKey(), count, Integer::sum);
            }
        }
        for (Map.Entry<String, Integer> c : counts.entrySet()) {
            double unit = catalog.productPrice(c.getKey());
            int free = 0;
            double charge = unit >= 0 ? Catalog.money(unit * c.getValue())
                    : catalog.tierCharge("priceTable", c.getKey(), c.getValue(), true);
            if (charge < 0) {
                throw new ApiError(ApiError.NOT_FOUND, "This size or product is not sold: " + c.getKey());
            }
            if (unit < 0) {
                // A print size: the unit price of its tier, and the size's free copies.
                unit = Catalog.money(catalog.tierCharge("priceTable", c.getKey(), c.getValue(), false) / c.getValue());
                free = Math.min(c.getValue(), (int) Catalog.number(Catalog.map(catalog.section("priceTable").get(c.getKey())).get("freeNum")));
            }
            addLine(items, c.getKey(), c.getValue(), free, unit, charge);
            subtotal += charge;
        }
        if (items.isEmpty()) {
            throw new ApiError(ApiError.MISSING, "Your cart is empty.");
        }
        subtotal = Catalog.money(subtotal);

        String method = String.valueOf(cart.get("shippingMethod") == null ? "stdship" : cart.get("shippingMethod"));
        Map<String, Object> shipping = catalog.shipping(method);
        double shippingFee = Catalog.number(shipping.get("fee"));
        String code = cart.get("promoCode") == null ? "" : cart.get("promoCode").toString();
        String promoType = cart.get("promoType") == null ? "" : cart.get("promoType").toString();
        Map<String, Object> promo = code.isEmpty() ? null : catalog.promo(code);
        if (promo == null && !code.isEmpty() && "user".equals(promoType)) {
            throw new ApiError(ApiError.PROMO, "The promo code " + code + " is not valid.").with("promoType", promoType);
        }
        double discount = promo == null ? 0 : Catalog.money(subtotal * Catalog.number(promo.get("percent")) / 100.0);
        double shippingCharged = promo != null && Boolean.TRUE.equals(promo.get("freeShipping")) ? 0 : shippingFee;
        double rate = catalog.taxRate(country);
        double tax = Catalog.money((subtotal - discount) * rate);

        Map<String, Object> info = new LinkedHashMap<>();
        info.put("orderID", cart.get("cartID"));
        // Photo-book carts are read per book: {bookID: {index, items: {size: row}}}.
        info.put("items", books.isEmpty() ? items : books);
        info.put("subtotal", Catalog.money(subtotal - discount));
        info.put("subtotal_without_code", subtotal);
        info.put("tax", tax);
        info.put("tax_without_code", Catalog.money(subtotal * rate));
        info.put("shipping", shippingCharged);
        info.put("shipping_without_code", shippingFee);
        info.put("total", Catalog.money(subtotal - discount + shippingCharged + tax));
        info.put("shipMethod", method);
        info.put("shipping_name", shipping.get("name"));
        String[] days = String.valueOf(shipping.get("days")).split("-");
        Map<String, Object> time = new LinkedHashMap<>();
        time.put("min", Long.parseLong(days[0]));
        time.put("max", Long.parseLong(days[days.length - 1]));
        info.put("shipping_time", time);
        Map<String, Object> all = new LinkedHashMap<>();
        for (Map.Entry<String, Object> s : catalog.section("shipping").entrySet()) {
            all.put(s.getKey(), Catalog.map(s.getValue()).get("fee"));
        }
        info.put("all_shippings", all);
        if (promo != null) {
            info.put("promoCode", code.toUpperCase());
            info.put("promoType", promoType);
            info.put("promo_description", promo.get("description"));
        }
        info.put("free_books_used", (long) freeUsed);
        return info;
    }

    /**
     * One line of a cart's "items" as the cart parsers read it (CartSummary): "qty" with the free
     * copies in it, "free", "price" per unit and "amount" for the line.
     */
    private static void addLine(Map<String, Object> items, String key, int qty, int free, double unit, double charge) {
        Map<String, Object> line = Catalog.map(items.get(key));
        line.put("qty", (long) (qty + (int) Catalog.number(line.get("qty"))));
        line.put("free", (long) (free + (int) Catalog.number(line.get("free"))));
        line.put("price", unit);
        line.put("amount", Catalog.money(charge + Catalog.number(line.get("amount"))));
        line.put("caption", key);
        items.put(key, line);
    }

    private Map<String, Object> price(Request r) {
        Map<String, Object> info = quote(cartOf(r), accounts.sessionOrNull(r), r.country());
        return Accounts.answer("orderInfo", info);
    }

    /**
     * products.get_price, the MyDeals cart: the same quote, with its lines as the array
     * MyDealsNavigator.convertItemsToOrderInfo reads: the sku sent as "abbr", its name as
     * "caption", and a numeric "voucher" (read with getDouble), 0 as no voucher is sold.
     */
    private Map<String, Object> myDealsPrice(Request r) {
        Map<String, Object> info = quote(cartOf(r), accounts.sessionOrNull(r), r.country());
        return Accounts.answer("orderInfo", myDealsLines(info));
    }

    private Map<String, Object> myDealsLines(Map<String, Object> info) {
        Map<String, Object> products = catalog.products();
        List<Object> lines = new ArrayList<>();
        for (Map.Entry<String, Object> e : Catalog.map(info.get("items")).entrySet()) {
            Map<String, Object> line = Catalog.map(e.getValue());
            line.put("abbr", e.getKey());
            line.put("caption", Catalog.map(products.get(e.getKey())).getOrDefault("text", e.getKey()));
            line.put("voucher", 0L);
            lines.add(line);
        }
        info.put("items", lines);
        return info;
    }

    private Map<String, Object> preCheckout(Request r) {
        Map<String, Object> cart = cartOf(r);
        Map<String, Object> address = Catalog.map(cart.get("ShippingAddress"));
        if (address.isEmpty() && accounts.addressFor(accounts.sessionOrNull(r), null) == null) {
            throw new ApiError(ApiError.MISSING, "Please add a shipping address.");
        }
        return Accounts.answer("orderInfo", quote(cart, accounts.sessionOrNull(r), r.country()));
    }

    /**
     * Places the order of the posted cart. Anything to pay is refused as unpaid unless a test has
     * turned payments on; a cart that costs nothing (free book, full discount) is placed.
     */
    private Map<String, Object> checkout(Request r) {
        Account account = accounts.sessionOrNull(r);
        Map<String, Object> cart = cartOf(r);
        Map<String, Object> info = quote(cart, account, r.country());
        if (Catalog.number(info.get("total")) > 0 && !acceptPayments) {
            throw new ApiError(ApiError.UNPAID, "The payment was not taken, so no order was placed.");
        }
        Order order = place(account, String.valueOf(cart.get("cartID")), info);
        order.cart = cart;
        order.addressId = SelfService.keepAddress(accounts, account, Catalog.map(cart.get("ShippingAddress")));
        info.put("orderID", order.id);
        // A MyDeals cart (MyDealsNavigator.putDataToCartFile adds "source" and "pcu_order") is
        // read back with the MyDeals parser: its lines as the array of products.get_price.
        if (cart.containsKey("pcu_order")) {
            info = myDealsLines(Catalog.map(Catalog.copy(info)));
        }
        Map<String, Object> answer = Accounts.answer("orderInfo", info);
        answer.put("orderID", order.id);
        Map<String, Object> offer = upsells.offer(r, cart, order);
        if (offer != null) {
            answer.put("post_upsell", offer);
        }
        // The deals offered after an order (BasePaymentActivity reads them as "mydeals").
        answer.put("mydeals", catalog.myDealsDrawer(r.get("_language")).get("list"));
        return answer;
    }

    private Order place(Account account, String cartId, Map<String, Object> info) {
        Order order = new Order();
        order.id = String.valueOf(nextOrder++);
        order.cartId = cartId;
        order.account = account;
        order.quote = info;
        order.state = "placed";
        order.placed = now();
        order.freeBooksUsed = (int) Catalog.number(info.get("free_books_used"));
        if (account != null) {
            account.freeBooks = Math.max(0, account.freeBooks - order.freeBooksUsed);
            account.lastOrderNo = order.id;
        }
        orders.put(order.id, order);
        return order;
    }

    private Map<String, Object> paymentToken(Request r) {
        if (!acceptPayments) {
            throw new ApiError(ApiError.UNPAID, "Card payments are not available.");
        }
        return Accounts.answer("token", "stand-in-" + UUID.randomUUID());
    }

    Order order(String id) {
        Order order = orders.get(id);
        if (order == null) {
            throw new ApiError(ApiError.NOT_FOUND, "No order has this number.");
        }
        return order;
    }

    Order ownOrder(Request r, String id) {
        Account account = accounts.session(r);
        Order order = order(id);
        if (order.account != account) {
            throw new ApiError(ApiError.NOT_FOUND, "No order has this number.");
        }
        return order;
    }

    static Map<String, Object> orderJson(Order order) {
        Map<String, Object> json = new LinkedHashMap<>(order.quote);
        json.put("id", order.id);
        json.put("orderID", order.id);
        json.put("cartID", order.cartId);
        json.put("state", order.state);
        json.put("date_ordered", order.placed);
        SelfService.describe(order, json);
        return json;
    }

    /** customer.get_orders: the account's orders, newest first, below "bottom_last_id" if given. */
    private Map<String, Object> orderList(Request r) {
        Account account = accounts.session(r);
        String below = r.get("bottom_last_id");
        List<Object> list = new ArrayList<>();
        List<Order> all = new ArrayList<>(orders.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            Order order = all.get(i);
            if (order.account == account && (below.isEmpty() || Long.parseLong(order.id) < Long.parseLong(below))) {
                list.add(orderJson(order));
            }
        }
        return Accounts.answer("orders", list);
    }

    private static String cartIdOf(Request r) {
        String id = r.get("CartID").isEmpty() ? r.get("cart_id") : r.get("CartID");
        return id.isEmpty() ? r.need("cartID") : id;
    }

    private Map<String, Object> startOver(Request r) {
        String cartId = cartIdOf(r);
        uploads.remove(cartId);
        designCarts.remove(cartId);
        return Accounts.answer("cartID", cartId);
    }

    private Map<String, Object> uploadLocal(Request r) {
        String cartId = cartIdOf(r);
        Upload file = r.files.get("Filedata");
        if (file == null && !r.files.isEmpty()) {
            file = r.files.values().iterator().next();
        }
        if (file == null || file.bytes.length == 0) {
            throw new ApiError(ApiError.MISSING, "The photo did not arrive.");
        }
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("fileName", r.get("fileName").isEmpty() ? file.fileName : r.get("fileName"));
        record.put("fileSize", (long) file.bytes.length);
        record.put("md5", md5(file.bytes));
        return stored(cartId, record);
    }

    private Map<String, Object> uploadRemote(Request r) {
        String cartId = cartIdOf(r);
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("fileName", r.get("fileName"));
        record.put("imageUrl", r.need("imageUrl"));
        return stored(cartId, record);
    }

    private Map<String, Object> stored(String cartId, Map<String, Object> record) {
        record.put("guid", UUID.randomUUID().toString());
        record.put("datetime", now());
        uploads.computeIfAbsent(cartId, k -> new ArrayList<>()).add(record);
        Map<String, Object> answer = new LinkedHashMap<>(record);
        answer.put("uploaded_count", (long) uploads.get(cartId).size());
        return answer;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** cart.create: a new holiday-card or stamp cart. */
    private Map<String, Object> createDesignCart(Request r) {
        String id = "HC" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        String cookie = UUID.randomUUID().toString();
        designCarts.put(id, cookie);
        Map<String, Object> answer = Accounts.answer("cart_id", id);
        answer.put("cart_cookie", cookie);
        return answer;
    }

    /** Prices the posted design items (holiday cards, stamps) from the design price table. */
    private Map<String, Object> designQuote(Request r) {
        String cartId = r.need("cart_id");
        if (!designCarts.containsKey(cartId)) {
            throw new ApiError(ApiError.NOT_FOUND, "This cart has expired. Please start again.");
        }
        String product = r.get("product");
        List<Object> out = new ArrayList<>();
        double subtotal = 0;
        int n = 0;
        for (Object i : Catalog.list(Json.parse(r.need("items")))) {
            Map<String, Object> item = Catalog.map(i);
            int count = (int) Math.max(1, Catalog.number(item.get("count")));
            double unit = catalog.designUnitPrice(product, String.valueOf(item.get("option_id")),
                    String.valueOf(item.get("die_cut_id")), count);
            if (unit < 0) {
                throw new ApiError(ApiError.NOT_FOUND, "This quantity is not sold.");
            }
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("item_id", cartId + "-" + (++n));
            line.put("design_id", item.get("design_id"));
            line.put("product_name", item.get("product_name"));
            line.put("count", (long) count);
            line.put("price", Catalog.money(unit * count));
            out.add(line);
            subtotal += unit * count;
        }
        subtotal = Catalog.money(subtotal);
        double shipping = Catalog.number(catalog.shipping("std").get("fee"));
        double tax = Catalog.money(subtotal * catalog.taxRate(r.country()));
        Map<String, Object> prices = new LinkedHashMap<>();
        prices.put("subtotalOrg", subtotal);
        prices.put("subtotal", subtotal);
        prices.put("discount", 0L);
        prices.put("shippingAmount", shipping);
        prices.put("shippingDiscount", 0L);
        prices.put("salesTax", tax);
        prices.put("total", Catalog.money(subtotal + shipping + tax));
        Map<String, Object> answer = Accounts.answer("cart_id", cartId);
        answer.put("items", out);
        answer.put("prices", prices);
        return answer;
    }

    private Map<String, Object> designPreview(Request r) {
        return designQuote(r);
    }

    private Map<String, Object> designCheckout(Request r) {
        Map<String, Object> quote = designQuote(r);
        if (Catalog.number(Catalog.map(quote.get("prices")).get("total")) > 0 && !acceptPayments) {
            throw new ApiError(ApiError.UNPAID, "The payment was not taken, so no order was placed.");
        }
        Order order = place(accounts.sessionOrNull(r), r.get("cart_id"), quote);
        designCarts.remove(r.get("cart_id"));
        quote.put("orderID", order.id);
        return quote;
    }
}
