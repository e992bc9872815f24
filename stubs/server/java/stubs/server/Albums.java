// Part of the stand-in for the app's own server: the signed-in user's photos on the server (the
// picker's FreePrints source). Every photo an account uploads (the upload calls, which this wraps)
// is kept in memory, one album per cart it was uploaded to; albums.list and albums.album answer
// them in the form FreePrintsGalleryProvider reads, and GET /photos/<id> serves an uploaded file.
// A photo uploaded with no session (before the user signs up at checkout) becomes the account's
// when an order of it is checked out.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.server.Accounts.Account;
import stubs.server.StandInServer.Handler;
import stubs.server.StandInServer.Request;
import stubs.server.StandInServer.Upload;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class Albums {

    /** One uploaded photo: a file kept here, or the address it was fetched from. */
    private static final class Photo {
        String id;
        String cartId;
        Account owner;
        String fileName;
        String url;
        int width;
        int height;
        String date;
    }

    private static final String[] UPLOADS = {"prints.upload.local", "upload.local", "prints.upload.remote", "upload.remote"};

    private final Accounts accounts;
    /** Each account's albums by cart id, in upload order. */
    private final Map<Account, Map<String, List<Photo>>> albums = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Every uploaded photo by its upload's guid, with an owner or not yet. */
    private final Map<String, Photo> uploaded = new ConcurrentHashMap<>();
    private String base;

    Albums(Accounts accounts) {
        this.accounts = accounts;
    }

    /** Registers albums.list, albums.album and the photo files; keeps what the upload calls store. */
    void register(Map<String, Handler> h, HttpServer http) {
        base = "http://localhost:" + http.getAddress().getPort() + "/photos/";
        for (String method : UPLOADS) {
            Handler upload = h.get(method);
            h.put(method, r -> keep(r, upload.handle(r)));
        }
        for (String method : new String[]{"prints.checkout", "products.checkout"}) {
            Handler checkout = h.get(method);
            h.put(method, r -> claim(r, checkout.handle(r)));
        }
        h.put("albums.list", this::list);
        h.put("albums.album", this::album);
        http.createContext("/photos/", this::serveFile);
    }

    private Map<String, Object> keep(Request r, Map<String, Object> stored) {
        Photo photo = new Photo();
        photo.id = String.valueOf(stored.get("guid"));
        photo.cartId = r.get("CartID").isEmpty() ? r.get("cart_id") : r.get("CartID");
        photo.fileName = String.valueOf(stored.get("fileName"));
        // "yyyy-MM-dd HH:mm:ss", without the offset the app adds to the photo's time
        String taken = r.get("photoCreateTime").isEmpty() ? String.valueOf(stored.get("datetime")) : r.get("photoCreateTime");
        photo.date = taken.length() > 19 ? taken.substring(0, 19) : taken;
        Upload file = r.files.get("Filedata");
        if (file == null && !r.files.isEmpty()) {
            file = r.files.values().iterator().next();
        }
        if (file != null) {
            files.put(photo.id, file.bytes);
            photo.url = base + photo.id;
            try {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(file.bytes));
                if (image != null) {
                    photo.width = image.getWidth();
                    photo.height = image.getHeight();
                }
            } catch (IOException e) {
                // not an image this JDK reads: the size stays unknown (0)
            }
        } else {
            photo.url = r.get("imageUrl");
        }
        uploaded.put(photo.id, photo);
        Account account = accounts.sessionOrNull(r);
        if (account != null) {
            own(account, photo);
        }
        return stored;
    }

    private void own(Account account, Photo photo) {
        photo.owner = account;
        albums.computeIfAbsent(account, k -> new LinkedHashMap<>()).computeIfAbsent(photo.cartId, k -> new ArrayList<>()).add(photo);
    }

    /** A checkout: the photos of the cart's items that no account has yet become the ordering account's. */
    private Map<String, Object> claim(Request r, Map<String, Object> placed) {
        Account account = accounts.sessionOrNull(r);
        for (Object item : Catalog.list(Shop.cartOf(r).get("items"))) {
            Photo photo = uploaded.get(String.valueOf(Catalog.map(item).get("guid")));
            if (account != null && photo != null && photo.owner == null) {
                own(account, photo);
            }
        }
        return placed;
    }

    /** The address an upload's photo is served at; null for a guid no upload gave. */
    String url(String guid) {
        Photo photo = uploaded.get(guid);
        return photo == null ? null : photo.url;
    }

    /** albums.list: the account's albums, newest first, "limit" of them from "from". */
    private Map<String, Object> list(Request r) {
        Map<String, List<Photo>> own = albums.getOrDefault(accounts.session(r), new LinkedHashMap<>());
        List<String> ids = new ArrayList<>(own.keySet());
        List<Object> page = new ArrayList<>();
        int from = number(r, "from", 0);
        for (int i = ids.size() - 1 - from; i >= 0 && page.size() < number(r, "limit", ids.size()); i--) {
            List<Photo> photos = own.get(ids.get(i));
            Map<String, Object> album = new LinkedHashMap<>();
            album.put("album_id", ids.get(i));
            album.put("name", photos.get(0).date.split(" ")[0]);
            album.put("count", photos.size());
            album.put("cover", photoJson(photos.get(0)));
            page.add(album);
        }
        return Accounts.answer("albums", page);
    }

    /** albums.album: the photos of one of the account's albums, "limit" of them from "from". */
    private Map<String, Object> album(Request r) {
        Account account = accounts.session(r);
        String albumId = r.need("album_id");
        List<Photo> photos = albums.getOrDefault(account, new LinkedHashMap<>()).get(albumId);
        if (photos == null) {
            throw new StandInServer.ApiError(StandInServer.ApiError.NOT_FOUND, "This album does not exist.");
        }
        List<Object> page = new ArrayList<>();
        for (int i = number(r, "from", 0); i < photos.size() && page.size() < number(r, "limit", photos.size()); i++) {
            Map<String, Object> json = photoJson(photos.get(i));
            json.put("id", account.id + ":" + albumId + ":" + photos.get(i).fileName);
            page.add(json);
        }
        return Accounts.answer("photos", page);
    }

    /** The account's albums by cart id, in upload order: each photo as albums.album answers it, with its upload's guid. */
    Map<String, List<Map<String, Object>>> of(Account account) {
        Map<String, List<Map<String, Object>>> own = new LinkedHashMap<>();
        for (Map.Entry<String, List<Photo>> album : albums.getOrDefault(account, new LinkedHashMap<>()).entrySet()) {
            List<Map<String, Object>> photos = new ArrayList<>();
            for (Photo photo : album.getValue()) {
                Map<String, Object> json = photoJson(photo);
                json.put("id", account.id + ":" + album.getKey() + ":" + photo.fileName);
                json.put("guid", photo.id);
                photos.add(json);
            }
            own.put(album.getKey(), photos);
        }
        return own;
    }

    private static Map<String, Object> photoJson(Photo photo) {
        Map<String, Object> size = new LinkedHashMap<>();
        size.put("url", photo.url);
        // One file serves every size: the stand-in makes no smaller copies.
        Map<String, Object> sizes = new LinkedHashMap<>();
        sizes.put("s", size);
        sizes.put("ms", size);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("url", photo.url);
        json.put("sizes", sizes);
        json.put("width", photo.width);
        json.put("height", photo.height);
        json.put("date", photo.date);
        return json;
    }

    private static int number(Request r, String name, int otherwise) {
        String value = r.get(name);
        return value.isEmpty() ? otherwise : Integer.parseInt(value);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = files.get(path.substring(path.lastIndexOf('/') + 1));
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        boolean png = body.length > 3 && body[1] == 'P' && body[2] == 'N' && body[3] == 'G';
        exchange.getResponseHeaders().set("Content-Type", png ? "image/png" : "image/jpeg");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
