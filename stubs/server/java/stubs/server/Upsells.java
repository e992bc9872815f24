// Part of the stand-in for the app's own server: the post-purchase offers. A placed order whose
// checkout supports them ("support_post_upsell") is offered the first catalogue offer
// ("postUpsells") that names one of its book types or print sizes. prints.checkout_upsell prices
// the offer's cart against that order ("pretend_post_upsell" 1) or applies it to the order, once
// (a closed offer answers the order as it stands, can_upsell false); prints.no_upsell
// records that the offer was declined. The order keeps the offer's state in
// "upsell_state": offered, upsold or declined. The offer's banner names what it costs; an app's
// offer names the store link its button opens.
package stubs.server;

import stubs.server.Shop.Order;
import stubs.server.StandInServer.ApiError;
import stubs.server.StandInServer.Handler;
import stubs.server.StandInServer.Request;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * All three paths read and write the placed order's quote, and "upsell_state" orders them: offer
 * sets it to offered, checkoutUpsell goes on only while it is offered and the order is placed, and
 * noUpsell changes only offered to declined, so an upsold order stays upsold. offer gathers the
 * cart's print types and item sizes into one set and takes the first catalogue offer that lists
 * any of them, in catalogue order. banner prices that offer with the same tier charges
 * checkoutUpsell uses, and swaps the last four characters of the offer's banner for "/" plus the
 * encoded caption plus ".png". checkoutUpsell prices the cart through shop.quote, takes each
 * upgraded book's replaced charge off that book's first line only, and then sets tax and totals
 * with no shipping. A real ask passes those lines and totals to addTo, which adds the order's old
 * line amounts onto the new book's first line, adds each total to the order's totals and marks the
 * order upsold.
 */
final class Upsells {

    /** A square book's type (pb_6x6soft_g ...), as Site tells them. */
    private static final String SQUARE = "pb_(\\d+)x\\1[a-z_].*";
    private static final String[] TOTALS = {"subtotal", "subtotal_without_code", "tax", "tax_without_code", "total"};

    private final Shop shop;
    private final Catalog catalog;

    Upsells(Shop shop, Catalog catalog) {
        this.shop = shop;
        this.catalog = catalog;
    }

    void register(Map<String, Handler> h) {
        h.put("prints.checkout_upsell", this::checkoutUpsell);
        h.put("prints.no_upsell", this::noUpsell);
    }

    /**
     * The "post_upsell" of a checkout answer for the placed order of cart: the skus of the first
     * offer that fits it, charged to the order's payment (no pay again); null when none fits.
     */
    Map<String, Object> offer(Request r, Map<String, Object> cart, Order order) {
        if (r.get("support_post_upsell").isEmpty() || "0".equals(r.get("support_post_upsell"))) {
            return null;
        }
        Set<String> kinds = new LinkedHashSet<>();
        for (Object book : Catalog.map(cart.get("photobooks")).values()) {
            kinds.addAll(Catalog.map(Catalog.map(book).get("print")).keySet());
        }
        for (Object item : Catalog.list(cart.get("items"))) {
            kinds.addAll(Catalog.map(Catalog.map(item).get("sizes")).keySet());
        }
        for (Object o : Catalog.list(catalog.section("postUpsells").get("offers"))) {
            Map<String, Object> offer = Catalog.map(o);
            for (Object kind : Catalog.list(offer.get("for"))) {
                if (kinds.contains(String.valueOf(kind))) {
                    order.quote.put("upsell_state", "offered");
                    Map<String, Object> post = new LinkedHashMap<>();
                    post.put("products", Catalog.copy(offer.get("products")));
                    post.put("pay_again", false);
                    post.put("banner", banner(r, cart, offer));
                    // An app's offer names the store link its button opens, and the button.
                    Map<String, Object> sku = sku(offer);
                    Object url = Catalog.map(sku.get("assets")).get("external_url");
                    if (url != null) {
                        post.put("cta_button_url", url);
                        post.put("cta_button_name", sku.get("button"));
                    }
                    return post;
                }
            }
        }
        return null;
    }

    /** The offer's first sku. */
    private Map<String, Object> sku(Map<String, Object> offer) {
        Map<String, Object> skus = Catalog.map(catalog.section("postUpsells").get("skus"));
        return Catalog.map(skus.get(String.valueOf(Catalog.list(offer.get("products")).get(0))));
    }

    /**
     * The offer's banner picture with its first sku's caption written on it: "{upgrade}" is what
     * upgrading the order's books to the sku's "upgrade" type costs with tax, as
     * prints.checkout_upsell charges it, and "{from}" the cheapest book of the ordered books'
     * shape (square or not) with tax, in the currency of the request's "_language".
     */
    private String banner(Request r, Map<String, Object> cart, Map<String, Object> offer) {
        Map<String, Object> sku = sku(offer);
        double upgrade = 0;
        boolean square = false;
        for (Object book : Catalog.map(cart.get("photobooks")).values()) {
            for (Map.Entry<String, Object> print : Catalog.map(Catalog.map(book).get("print")).entrySet()) {
                square |= print.getKey().matches(SQUARE);
                if (sku.containsKey("upgrade") && Catalog.list(offer.get("for")).contains(print.getKey())) {
                    int qty = (int) Catalog.number(print.getValue());
                    upgrade += catalog.tierCharge("priceTable", String.valueOf(sku.get("upgrade")), qty, false)
                            - catalog.tierCharge("priceTable", print.getKey(), qty, false);
                }
            }
        }
        double from = Double.MAX_VALUE;
        for (String type : catalog.section("priceTable").keySet()) {
            if (type.startsWith("pb_") && type.matches(SQUARE) == square) {
                from = Math.min(from, catalog.tierCharge("priceTable", type, 1, false));
            }
        }
        String language = r.get("_language");
        java.text.NumberFormat currency = java.text.NumberFormat.getCurrencyInstance(
                language.isEmpty() ? java.util.Locale.US : java.util.Locale.forLanguageTag(language));
        double rate = catalog.taxRate(r.country());
        String caption = String.valueOf(sku.get("caption"))
                .replace("{upgrade}", currency.format(Catalog.money(upgrade) + Catalog.money(Catalog.money(upgrade) * rate)))
                .replace("{from}", currency.format(from + Catalog.money(from * rate)));
        String banner = String.valueOf(offer.get("banner"));
        return banner.substring(0, banner.length() - 4) + "/" + URLEncoder.encode(caption, StandardCharsets.UTF_8).replace("+", "%20") + ".png";
    }

    /**
     * The offer's cart against the original order ("orig_order"): its books at their prices, less
     * what each upgraded book ("upgrade": the type and count it replaces) was charged at; shipped
     * with the order, so no shipping. A pretend ask answers the price; otherwise the charge is
     * taken (unpaid unless a test has turned payments on) and added to the order.
     */
    private Map<String, Object> checkoutUpsell(Request r) {
        Order order = shop.order(r.need("orig_order"));
        boolean pretend = "1".equals(r.get("pretend_post_upsell"));
        Map<String, Object> cart = Shop.cartOf(r);
        if (!"offered".equals(order.quote.get("upsell_state")) || !"placed".equals(order.state)) {
            if (!pretend) {
                throw new ApiError(ApiError.NOT_FOUND, "This order can no longer be changed.");
            }
            // The offer is closed (declined, taken, or left for a new order such as a gift): the
            // order is answered as it stands, and the app checks the cart out as an order of its own.
            Map<String, Object> answer = Accounts.answer("orderInfo", Catalog.copy(order.quote));
            answer.put("can_upsell", false);
            return answer;
        }
        Map<String, Object> info = shop.quote(cart, null, r.country());
        Map<String, Object> books = Catalog.map(info.get("items"));
        double subtotal = 0;
        for (Map.Entry<String, Object> b : books.entrySet()) {
            Map<String, Object> upgrade = Catalog.map(Catalog.map(Catalog.map(cart.get("photobooks")).get(b.getKey())).get("upgrade"));
            double replaced = 0;
            for (Map.Entry<String, Object> old : upgrade.entrySet()) {
                replaced += Math.max(0, catalog.tierCharge("priceTable", old.getKey(), (int) Catalog.number(old.getValue()), false));
            }
            for (Object l : Catalog.map(Catalog.map(b.getValue()).get("items")).values()) {
                Map<String, Object> line = Catalog.map(l);
                double amount = Catalog.money(Math.max(0, Catalog.number(line.get("amount")) - replaced));
                replaced = 0;
                line.put("amount", amount);
                line.put("price", Catalog.money(amount / Math.max(1, Catalog.number(line.get("qty")))));
                subtotal += amount;
            }
        }
        subtotal = Catalog.money(subtotal);
        double tax = Catalog.money(subtotal * catalog.taxRate(r.country()));
        info.put("orderID", order.id);
        info.put("subtotal", subtotal);
        info.put("subtotal_without_code", subtotal);
        info.put("tax", tax);
        info.put("tax_without_code", tax);
        info.put("shipping", 0.0);
        info.put("shipping_without_code", 0.0);
        info.put("total", Catalog.money(subtotal + tax));
        info.remove("promoCode");
        if (!pretend) {
            if (Catalog.number(info.get("total")) > 0 && !shop.acceptPayments) {
                throw new ApiError(ApiError.UNPAID, "The payment was not taken, so the order was not changed.");
            }
            addTo(order, books, info);
            info.put("status", "UPSOLD");
        }
        Map<String, Object> answer = Accounts.answer("orderInfo", info);
        answer.put("orderID", order.id);
        answer.put("can_upsell", true);
        return answer;
    }

    /** The charged books join the order (an upgraded book replaces its line) and so do the totals. */
    private static void addTo(Order order, Map<String, Object> books, Map<String, Object> info) {
        Map<String, Object> orderBooks = Catalog.map(order.quote.get("items"));
        for (Map.Entry<String, Object> b : books.entrySet()) {
            Map<String, Object> book = Catalog.map(Catalog.copy(b.getValue()));
            double paid = 0;
            for (Object l : Catalog.map(Catalog.map(orderBooks.get(b.getKey())).get("items")).values()) {
                paid += Catalog.number(Catalog.map(l).get("amount"));
            }
            for (Object l : Catalog.map(book.get("items")).values()) {
                Map<String, Object> line = Catalog.map(l);
                line.put("amount", Catalog.money(Catalog.number(line.get("amount")) + paid));
                line.put("price", Catalog.money(Catalog.number(line.get("amount")) / Math.max(1, Catalog.number(line.get("qty")))));
                paid = 0;
            }
            orderBooks.put(b.getKey(), book);
        }
        for (String total : TOTALS) {
            order.quote.put(total, Catalog.money(Catalog.number(order.quote.get(total)) + Catalog.number(info.get(total))));
        }
        order.quote.put("upsell_state", "upsold");
    }

    /** The user said no thanks: the order's offer is closed as declined. */
    private Map<String, Object> noUpsell(Request r) {
        Order order = shop.order(r.need("orig_order"));
        if ("offered".equals(order.quote.get("upsell_state"))) {
            order.quote.put("upsell_state", "declined");
        }
        return Accounts.answer("orderID", order.id);
    }
}
