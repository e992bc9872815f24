// Part of the stand-in for the app's own server: the books the shop makes for a user (premade
// books). Each album of FreePrints photos an account keeps (Albums, one per uploaded cart) gets one
// book, from "freeprints", of that album's photos: the first on the front cover, then one a page,
// with the layout templates the app ships (its default cover, inner and back layouts) and at least
// the preferences' minPages pages. customer.get_premade_books lists the account's books,
// customer.get_premade_book serves one in the server form a book loads from (PhotoBook's online
// book, under "premade_photobook"), and customer.update_premade_book_state keeps what the user did:
// "open" marks books opened, "delete" takes them off the list for good.
package stubs.server;

import stubs.server.Accounts.Account;
import stubs.server.StandInServer.ApiError;
import stubs.server.StandInServer.Handler;
import stubs.server.StandInServer.Request;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class Premades {

    /** The app's default layouts (LayoutTemplateManager), shipped in assets/templatelayouts. */
    private static final String COVER_TEMPLATE = "10001.1";
    private static final String PAGE_TEMPLATE = "1001.1";
    private static final String BACK_TEMPLATE = "100001.1";
    /** The size a premade book is offered in: the 5x7 softcover of the price table. */
    private static final String PRINT = "pb_5x7soft_g";

    /** One book made of an album: its state is "normal" until opened, then "opened". */
    private static final class Book {
        String id;
        Account account;
        String albumId;
        String created;
        String status = "normal";
        boolean deleted;
    }

    private final Catalog catalog;
    private final Accounts accounts;
    private final Albums albums;
    /**
     * Books are kept in memory for the life of this object only, with ids counting up from 5001.
     */
    private final Map<String, Book> books = new LinkedHashMap<>();
    private int nextBook = 5001;

    Premades(Catalog catalog, Accounts accounts, Albums albums) {
        this.catalog = catalog;
        this.accounts = accounts;
        this.albums = albums;
    }

    void register(Map<String, Handler> h) {
        h.put("customer.get_premade_books", this::list);
        h.put("customer.get_premade_book", this::book);
        h.put("customer.update_premade_book_state", this::updateState);
    }

    /** The account's books, one for each of its albums (made when first asked for), newest first. */
    private List<Book> booksOf(Account account, Map<String, List<Map<String, Object>>> own) {
        List<Book> list = new ArrayList<>();
        for (String albumId : own.keySet()) {
            Book book = null;
            // This is a linear search, and the last matching book wins.
            for (Book b : books.values()) {
                if (b.account == account && b.albumId.equals(albumId)) {
                    book = b;
                }
            }
            if (book == null) {
                book = new Book();
                book.id = String.valueOf(nextBook++);
                book.account = account;
                book.albumId = albumId;
                book.created = now();
                books.put(book.id, book);
            }
            // A deleted book stays in books, so its album is never given a new one.
            if (!book.deleted) {
                // Adding at the front reverses the order that albums.of gives, so its last album
                // comes first.
                list.add(0, book);
            }
        }
        return list;
    }

    /** customer.get_premade_books: the fields PremadeBooksHelper reads of each book. */
    private Map<String, Object> list(Request r) {
        Account account = accounts.session(r);
        Map<String, List<Map<String, Object>>> own = albums.of(account);
        List<Object> list = new ArrayList<>();
        for (Book book : booksOf(account, own)) {
            List<Map<String, Object>> photos = own.get(book.albumId);
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("book_id", book.id);
            json.put("book_name", name(photos));
            json.put("book_pages", (long) pageCount(photos));
            json.put("cover", photos.get(0).get("url"));
            json.put("create_time", book.created);
            json.put("status", book.status);
            json.put("from", "freeprints");
            list.add(json);
        }
        Map<String, Object> answer = Accounts.answer("books", list);
        answer.put("instagram_book_count", 0L);
        return answer;
    }

    /** customer.get_premade_book: one of the account's books, as PhotoBook.loadOnlineBook reads it. */
    private Map<String, Object> book(Request r) {
        Account account = accounts.session(r);
        Book book = books.get(r.need("bookId"));
        if (book == null || book.account != account || book.deleted) {
            throw new ApiError(ApiError.NOT_FOUND, "This book does not exist.");
        }
        List<Map<String, Object>> photos = albums.of(account).get(book.albumId);
        Map<String, Object> pages = new LinkedHashMap<>();
        pages.put("COVER", page("CoverFront", COVER_TEMPLATE, photos.get(0)));
        for (int i = 0; i < pageCount(photos); i++) {
            // The loop starts at photo 0, so p1 holds the same photo as the cover. Pages past the
            // photos get no slot: with 3 photos and minPages 20, p1 to p20 are made, and p4 to p20
            // are empty.
            pages.put("p" + (i + 1), page("Page", PAGE_TEMPLATE, i < photos.size() ? photos.get(i) : null));
        }
        pages.put("BACK", page("CoverRear", BACK_TEMPLATE, null));
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> photo : photos) {
            Map<String, Object> urls = new LinkedHashMap<>();
            for (Map.Entry<String, Object> size : Catalog.map(photo.get("sizes")).entrySet()) {
                urls.put(size.getKey(), Catalog.map(size.getValue()).get("url"));
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("photo_id", photo.get("id"));
            item.put("guid", photo.get("guid"));
            item.put("itemSource", "freeprints");
            item.put("w", String.valueOf(photo.get("width")));
            item.put("h", String.valueOf(photo.get("height")));
            item.put("urls", urls);
            item.put("kPhotoCreateDate", photo.get("date"));
            items.add(item);
        }
        Map<String, Object> print = new LinkedHashMap<>();
        print.put(PRINT, 1L);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("photobookID", book.id);
        json.put("book_name", name(photos));
        json.put("bookClientVersion", "1.6");
        json.put("print", print);
        json.put("PAGES", pages);
        json.put("items", items);
        return Accounts.answer("premade_photobook", json);
    }

    /** customer.update_premade_book_state: "open" or "delete" for the "book_ids[]" of the account. */
    private Map<String, Object> updateState(Request r) {
        Account account = accounts.session(r);
        String action = r.need("action");
        List<Object> changed = new ArrayList<>();
        // Another action ("home_view": home showed the new-books badge) names no books and changes none.
        for (String id : r.get("book_ids[]").split(",")) {
            Book book = books.get(id.trim());
            // Unknown ids and other accounts' books are skipped. A repeated id is changed once but
            // listed twice.
            if (book == null || book.account != account) {
                continue;
            }
            if ("open".equals(action)) {
                book.status = "opened";
            } else if ("delete".equals(action)) {
                book.deleted = true;
            }
            changed.add(book.id);
        }
        return Accounts.answer("book_ids", changed);
    }

    private int pageCount(List<Map<String, Object>> photos) {
        return Math.max(photos.size(), (int) Catalog.number(Catalog.map(catalog.section("preferences").get("wrendaSpecific")).get("minPages")));
    }

    /** Named as albums.list names the album: the day its first photo was taken. */
    private static String name(List<Map<String, Object>> photos) {
        return String.valueOf(photos.get(0).get("date")).split(" ")[0];
    }

    private static Map<String, Object> page(String type, String template, Map<String, Object> photo) {
        List<Object> slots = new ArrayList<>();
        if (photo != null) {
            Map<String, Object> slot = new LinkedHashMap<>();
            slot.put("slot", "p1");
            slot.put("photo_id", photo.get("id"));
            slots.add(slot);
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("page_type", type);
        page.put("template", template);
        page.put("photos", slots);
        page.put("texts", new ArrayList<Object>());
        return page;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
