// Part of the stand-in for the app's own server: the placed orders as the order list, the order
// summary and self-service read them (books, shipment, numeric state and what may still be
// changed), and the changes a customer makes to an order before it is printed: cancel it, send it
// to another address of the address book, rename a purchased book, change a book: the edit options
// of customer.get_order, the book kept while site.heartbeat beats for it, and the price and checkout
// calls that name the order ("pss_order_id"): the changed cart priced against the order and, on
// checkout, put in its place, charged only what it costs more. An order's new shipping address is
// kept in the account's address book.
package stubs.server;

import stubs.server.Accounts.Account;
import stubs.server.Shop.Order;
import stubs.server.StandInServer.ApiError;
import stubs.server.StandInServer.Handler;
import stubs.server.StandInServer.Request;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class SelfService {

    /** The app's "this change is no longer possible" error (SelfServiceHelper.processErrorMessage). */
    private static final int UNAVAILABLE = 21;
    /** WDOrder's numeric states: waiting to be printed, cancelled. */
    private static final long STATE_AUTO_SENDING = 16;
    private static final long STATE_CANCELED = 9;
    /** The seconds between the app's heartbeats while a book is edited. */
    private static final long HEARTBEAT_SECONDS = 300;
    /** An order's amounts that a change adds to. */
    private static final String[] TOTALS = {"subtotal", "subtotal_without_code", "tax", "tax_without_code", "shipping", "shipping_without_code", "total"};

    /** The cart's ShippingAddress keys (BaseCart) and the address book's (Accounts) for each field. */
    private static final String[][] ADDRESS_KEYS = {{"firstName", "first_name"}, {"lastName", "last_name"},
            {"address1", "addr1"}, {"address2", "addr2"}, {"address3", "addr3"}, {"address4", "addr4"},
            {"via", "via"}, {"numero_civico", "numero_civico"}, {"city", "city"}, {"county", "county"},
            {"state", "state"}, {"zipCode", "zip"}, {"phone", "phone"}, {"country", "country"},
            {"inmate", "inmate"}, {"is_prison", "is_prison"}, {"referredFromId", "referredFromId"},
            {"referredFromOtherText", "referredFromOtherText"}};

    private final Catalog catalog;
    private final Accounts accounts;
    private final Shop shop;
    private final Albums albums;
    /** The ids of the books being changed, from their first heartbeat to their order's change. */
    private final Set<String> editing = new LinkedHashSet<>();

    SelfService(Catalog catalog, Accounts accounts, Shop shop, Albums albums) {
        this.catalog = catalog;
        this.accounts = accounts;
        this.shop = shop;
        this.albums = albums;
    }

    void register(Map<String, Handler> h) {
        h.put("customer.get_order", this::order);
        h.put("selfservice.cancel_order", this::cancel);
        h.put("selfservice.change_order_address", this::changeAddress);
        h.put("books.rename", this::rename);
        h.put("site.heartbeat", this::heartbeat);
        // A cart that names an order ("pss_order_id") is a change of that order.
        for (String method : new String[]{"prints.get_price", "prints.pre_checkout", "prints.checkout"}) {
            Handler plain = h.get(method);
            // plain is read before it is replaced, so this must run after the plain handlers are
            // registered. A method missing from h leaves plain null, and a call without
            // pss_order_id would then fail.
            h.put(method, r -> r.get("pss_order_id").isEmpty() ? plain.handle(r) : change(r, "prints.checkout".equals(method)));
        }
    }

    /**
     * The fields of an order that WDOrder.loadFromJson reads beside the price quote: the numeric
     * state, what may still be changed (everything until it is printed; nothing is printed here),
     * its books from the cart and one shipment with the latest delivery date of its shipping.
     */
    static void describe(Order order, Map<String, Object> json) {
        boolean open = "placed".equals(order.state);
        json.put("status", order.state);
        json.put("state", open ? STATE_AUTO_SENDING : STATE_CANCELED);
        json.put("can_cancel", open);
        json.put("can_change_address", open);
        json.put("show_cancel_button", open);
        json.put("show_change_address_button", open);
        json.put("show_reorder_button", false);
        json.put("is_album_ready", order.cart != null);
        json.put("address_id", order.addressId);
        List<Object> books = new ArrayList<>();
        Map<String, Object> cartBooks = order.cart == null ? new LinkedHashMap<>() : Catalog.map(order.cart.get("photobooks"));
        for (Map.Entry<String, Object> b : cartBooks.entrySet()) {
            Map<String, Object> book = Catalog.map(b.getValue());
            int pages = 0;
            for (String page : Catalog.map(book.get("PAGES")).keySet()) {
                // Only keys like "p1" or "p12" count, so COVER and BACK are not pages: COVER, p1
                // to p20 and BACK give 20.
                pages += page.matches("p\\d+") ? 1 : 0;
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("id", b.getKey());
            out.put("attempt", 1L);
            out.put("pages", (long) pages);
            out.put("book_name", book.get("book_name"));
            out.put("can_edit", open);
            out.put("size", Catalog.map(book.get("print")).keySet().stream().findFirst().orElse(""));
            out.put("book_shape", Boolean.TRUE.equals(book.get("isSquare")) ? "square" : "rectangle");
            out.put("dimension_version", book.get("dimensionVersion"));
            books.add(out);
        }
        json.put("books", books);
        Map<String, Object> ship = new LinkedHashMap<>();
        ship.put("attempt", "1");
        ship.put("is_shipped", false);
        ship.put("is_delivered", false);
        ship.put("state", "Not Late");
        ship.put("delivered", arrival(order));
        List<Object> ships = new ArrayList<>();
        ships.add(ship);
        json.put("ship", ships);
    }

    /** The placing date plus the longest time of the order's shipping. */
    private static String arrival(Order order) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        try {
            day.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(order.placed));
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
        // The placing day plus the shipping's max days: a max of 7 adds seven days.
        day.add(Calendar.DAY_OF_MONTH, (int) Catalog.number(Catalog.map(order.quote.get("shipping_time")).get("max")));
        return format.format(day.getTime());
    }

    /**
     * Keeps an order's shipping address (the cart's ShippingAddress) in the account's address
     * book: the book's entry of its id or of the same fields, else a new entry, the default when it
     * is the first. Answers the entry's id; null without an account or an address.
     */
    static String keepAddress(Accounts accounts, Account account, Map<String, Object> shipping) {
        if (account == null || shipping.isEmpty()) {
            return null;
        }
        Map<String, Object> posted = new LinkedHashMap<>();
        for (String[] key : ADDRESS_KEYS) {
            if (shipping.get(key[0]) != null) {
                posted.put(key[1], String.valueOf(shipping.get(key[0])));
            }
        }
        for (Map<String, Object> address : account.addresses) {
            // A match on the cart address's id wins first. Otherwise seven fields compared without
            // case decide, with a missing field counted as "".
            if (address.get("id").equals(shipping.get("id")) || same(address, posted)) {
                return (String) address.get("id");
            }
        }
        // The id counter lives on Accounts, so ids stay distinct across all accounts.
        posted.put("id", String.valueOf(accounts.nextAddress++));
        posted.put("is_default", account.addresses.isEmpty() ? "1" : "0");
        account.addresses.add(posted);
        return (String) posted.get("id");
    }

    private static boolean same(Map<String, Object> address, Map<String, Object> posted) {
        for (String field : new String[]{"first_name", "last_name", "addr1", "addr2", "city", "zip", "country"}) {
            String a = address.get(field) == null ? "" : address.get(field).toString();
            String b = posted.get(field) == null ? "" : posted.get(field).toString();
            if (!a.equalsIgnoreCase(b)) {
                return false;
            }
        }
        return true;
    }

    /**
     * customer.get_order: the order at the top level, as the order summary and self-service read
     * it, with its cart (the books to edit, each with its own photos as a book loads them: the
     * cart's items of that book, with the photo id its pages name and the address of the uploaded
     * file) and, while it is open, the self-service option of its books: change the book in the
     * designer and check the change out against this order.
     */
    private Map<String, Object> order(Request r) {
        Order order = shop.ownOrder(r, r.need("orderID"));
        Map<String, Object> json = Shop.orderJson(order);
        Map<String, Object> cart = order.cart == null ? new LinkedHashMap<>() : Catalog.map(Catalog.copy(order.cart));
        for (Map.Entry<String, Object> book : Catalog.map(cart.get("photobooks")).entrySet()) {
            List<Object> items = new ArrayList<>();
            for (Object i : Catalog.list(cart.get("items"))) {
                Map<String, Object> item = new LinkedHashMap<>(Catalog.map(i));
                if (book.getKey().equals(item.get("book_id"))) {
                    String url = albums.url(String.valueOf(item.get("guid")));
                    item.put("photo_id", item.get("itemID"));
                    if (url != null) {
                        item.put("urls", Map.of("s", url, "ms", url));
                    }
                    items.add(item);
                }
            }
            Catalog.map(book.getValue()).put("items", items);
        }
        json.put("cart", cart);
        List<Object> options = new ArrayList<>();
        if ("placed".equals(order.state) && order.cart != null) {
            Map<String, Object> design = new LinkedHashMap<>();
            design.put("id", "book_design");
            design.put("option_title", "Change the pages");
            design.put("target_screen", "book_design");
            design.put("option_type", "checkout");
            design.put("client_param", new ArrayList<Object>(List.of("pss_order_id", "pre_action", "pre_book_id")));
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", "edit_book");
            entry.put("option_title", "Change my book");
            entry.put("target_screen", "sub_page");
            entry.put("sub_page", Accounts.answer("list", new ArrayList<Object>(List.of(design))));
            options.add(entry);
        }
        json.put("pss_list", options);
        return json;
    }

    /** The order holding a book of the account's orders; error 6 when none does. */
    private Order orderOfBook(Request r, String bookId) {
        Account account = accounts.session(r);
        for (Order order : shop.orders.values()) {
            if (order.account == account && order.cart != null && Catalog.map(order.cart.get("photobooks")).containsKey(bookId)) {
                return order;
            }
        }
        throw new ApiError(ApiError.NOT_FOUND, "No book of your orders has this id.");
    }

    /**
     * site.heartbeat ("data": {"pb_books_editing": {"bookID"}}): keeps the book as being changed
     * while its order is open and tells the app when to beat again; a closed order's book is
     * refused with the app's "no longer possible" error.
     */
    private Map<String, Object> heartbeat(Request r) {
        String bookId = String.valueOf(Catalog.map(Catalog.map(Json.parse(r.need("data"))).get("pb_books_editing")).get("bookID"));
        Order order = orderOfBook(r, bookId);
        Map<String, Object> beat = new LinkedHashMap<>();
        if (!"placed".equals(order.state)) {
            editing.remove(bookId);
            beat.put("result", false);
            beat.put("error", (long) UNAVAILABLE);
            beat.put("message", "Order " + order.id + " is " + order.state + ": its books can no longer be changed.");
            // The error carries the beat too, under pb_books_editing.
            throw new ApiError(UNAVAILABLE, (String) beat.get("message")).with("pb_books_editing", beat);
        }
        editing.add(bookId);
        beat.put("result", true);
        beat.put("update_time", HEARTBEAT_SECONDS);
        return Accounts.answer("pb_books_editing", beat);
    }

    /**
     * A price, pre-checkout or checkout call for the changed cart of an open order, whose book
     * ("pre_book_id") is being changed: priced as the order was (with the free books it used),
     * less what the order was charged, none below zero. Checkout takes that difference (unpaid
     * unless a test has turned payments on), puts the cart in the order's place and ends the
     * book's editing; the order keeps its number.
     */
    private Map<String, Object> change(Request r, boolean checkout) {
        Order order = open(shop.ownOrder(r, r.need("pss_order_id")), "changing a book");
        if (!editing.contains(r.need("pre_book_id"))) {
            throw new ApiError(UNAVAILABLE, "This book is not being changed: please start its change again.");
        }
        Map<String, Object> cart = Shop.cartOf(r);
        // The free books the order used are handed back while it is re-quoted, so the changed cart
        // can use them again. The finally takes them back even if quote throws.
        order.account.freeBooks += order.freeBooksUsed;
        Map<String, Object> info;
        try {
            info = shop.quote(cart, order.account, r.country());
        } finally {
            order.account.freeBooks -= order.freeBooksUsed;
        }
        Map<String, Object> changed = Catalog.map(Catalog.copy(info));
        for (String total : TOTALS) {
            // Each total becomes the increase only: order total 30 and changed total 42 give 12; a
            // changed total of 25 gives 0, with nothing paid back.
            info.put(total, Catalog.money(Math.max(0, Catalog.number(changed.get(total)) - Catalog.number(order.quote.get(total)))));
        }
        info.put("orderID", order.id);
        if (checkout) {
            if (Catalog.number(info.get("total")) > 0 && !shop.acceptPayments) {
                throw new ApiError(ApiError.UNPAID, "The payment was not taken, so the order was not changed.");
            }
            int freeUsed = (int) Catalog.number(changed.get("free_books_used"));
            // The account regains the order's old free books and spends the new count: going from
            // 1 to 2 takes one more from the account.
            order.account.freeBooks += order.freeBooksUsed - freeUsed;
            order.freeBooksUsed = freeUsed;
            for (String total : TOTALS) {
                // Old amount plus the clamped difference: a dearer change reaches the new total,
                // while a cheaper one keeps the old.
                changed.put(total, Catalog.money(Catalog.number(order.quote.get(total)) + Catalog.number(info.get(total))));
            }
            changed.put("orderID", order.id);
            order.quote.putAll(changed);
            order.cart = cart;
            order.addressId = keepAddress(accounts, order.account, Catalog.map(cart.get("ShippingAddress")));
            editing.remove(r.get("pre_book_id"));
        }
        Map<String, Object> answer = Accounts.answer("orderInfo", info);
        answer.put("orderID", order.id);
        return answer;
    }

    private static Order open(Order order, String what) {
        if (!"placed".equals(order.state)) {
            throw new ApiError(UNAVAILABLE, "Order " + order.id + " is " + order.state + ": " + what + " is no longer possible.");
        }
        return order;
    }

    /** selfservice.cancel_order: cancels for one of the served reasons; free books go back to the account. */
    private Map<String, Object> cancel(Request r) {
        Order order = open(shop.ownOrder(r, r.need("orderID")), "cancelling");
        String reason = r.need("reason");
        if (!Catalog.list(catalog.section("preferences").get("list_cancel_reason")).contains(reason)) {
            throw new ApiError(ApiError.MISSING, "Please choose why you cancel the order.");
        }
        order.state = "cancelled";
        order.quote.put("cancel_reason", reason);
        order.quote.put("cancel_message", r.get("msg"));
        if (order.account != null) {
            order.account.freeBooks += order.freeBooksUsed;
        }
        Map<String, Object> json = Shop.orderJson(order);
        json.put("order_complete_title", "Order cancelled");
        json.put("order_complete_message", "Order " + order.id + " is cancelled and will not be charged.");
        return json;
    }

    /** selfservice.change_order_address: sends the order to another address of the account's book. */
    private Map<String, Object> changeAddress(Request r) {
        Order order = open(shop.ownOrder(r, r.need("orderID")), "changing its address");
        String id = r.need("addressID");
        Map<String, Object> address = null;
        for (Map<String, Object> a : order.account.addresses) {
            // The last address with the id wins.
            address = id.equals(a.get("id")) ? a : address;
        }
        if (address == null) {
            throw new ApiError(ApiError.NOT_FOUND, "This address is no longer in your address book.");
        }
        order.addressId = id;
        if (order.cart != null) {
            Map<String, Object> shipping = new LinkedHashMap<>();
            for (String[] key : ADDRESS_KEYS) {
                if (address.get(key[1]) != null) {
                    shipping.put(key[0], address.get(key[1]));
                }
            }
            shipping.put("id", id);
            order.cart.put("ShippingAddress", shipping);
        }
        Map<String, Object> json = Shop.orderJson(order);
        json.put("order_complete_title", "Shipping address changed");
        json.put("order_complete_message", "Order " + order.id + " will ship to " + address.get("addr1") + ", " + address.get("city") + ".");
        return json;
    }

    /** books.rename: renames a book of one of the account's orders. */
    private Map<String, Object> rename(Request r) {
        Account account = accounts.session(r);
        String bookId = r.need("book_id");
        String name = r.need("new_name");
        for (Order order : shop.orders.values()) {
            Object book = order.account == account && order.cart != null ? Catalog.map(order.cart.get("photobooks")).get(bookId) : null;
            if (book instanceof Map) {
                Catalog.map(book).put("book_name", name);
                Map<String, Object> answer = Accounts.answer("book_id", bookId);
                answer.put("book_name", name);
                return answer;
            }
        }
        throw new ApiError(ApiError.NOT_FOUND, "No book of your orders has this id.");
    }
}
