// Part of the stand-in for the app's own server: the pictures its catalogue names (deal pictures,
// banners, product frames and overlays), served at /pictures/<name>.png. Each is a plain
// placeholder drawn here: one solid shape in its own colour, from the "pictures" section of
// catalog.json ([width, height, shape, colour]; shape "rect" fills the picture, "oval" fills an
// ellipse, "frame" is a border around a clear middle for overlays that sit over a photo; four
// more numbers place that middle: left, top, right, bottom).
// /pictures/<name>/<caption>.png is the picture with the caption written across it (the
// post-purchase offers' banners); a name ending in .gif is served as a GIF.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class Pictures {

    static final String PATH = "/pictures/";

    private final Map<String, Object> pictures;

    Pictures(Catalog catalog) {
        pictures = catalog.section("pictures");
    }

    void register(HttpServer http) {
        http.createContext(PATH, this::serve);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PATH.length());
        String format = name.endsWith(".gif") ? "gif" : "png";
        // Only ".png" and ".gif" are stripped, both four characters long. Any other ending stays
        // part of the looked-up name, so "x.jpg" is looked up as "x.jpg" and served as PNG.
        name = name.endsWith("." + format) ? name.substring(0, name.length() - 4) : name;
        int slash = name.indexOf('/');
        String caption = slash < 0 ? null : name.substring(slash + 1);
        List<Object> spec = Catalog.list(pictures.get(slash < 0 ? name : name.substring(0, slash)));
        // A spec with fewer than four entries gives an empty body, which is answered as 404 with
        // no body.
        byte[] body = spec.size() < 4 ? new byte[0] : draw((int) Catalog.number(spec.get(0)),
                (int) Catalog.number(spec.get(1)), String.valueOf(spec.get(2)), Color.decode(String.valueOf(spec.get(3))), spec.subList(4, spec.size()), caption, format);
        exchange.getResponseHeaders().set("Content-Type", "image/" + format);
        exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] draw(int width, int height, String shape, Color colour, List<Object> middle, String caption, String format) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        if ("oval".equals(shape)) {
            g.fillOval(0, 0, width, height);
        } else if ("frame".equals(shape)) {
            int border = Math.max(2, Math.min(width, height) / 12);
            g.fillRect(0, 0, width, height);
            g.setComposite(java.awt.AlphaComposite.Clear);
            if (middle.size() == 4) {
                int left = (int) Catalog.number(middle.get(0));
                int top = (int) Catalog.number(middle.get(1));
                g.fillRect(left, top, (int) Catalog.number(middle.get(2)) - left, (int) Catalog.number(middle.get(3)) - top);
            } else {
                g.fillRect(border, border, width - 2 * border, height - 2 * border);
            }
        } else {
            g.fillRect(0, 0, width, height);
        }
        if (caption != null) {
            // One line, dark on the light picture, as large as fits.
            g.setColor(new Color(0x212121));
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            int size = height / 3;
            do {
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size--));
            } while (size > 8 && g.getFontMetrics().stringWidth(caption) > width * 9 / 10);
            FontMetrics metrics = g.getFontMetrics();
            g.drawString(caption, (width - metrics.stringWidth(caption)) / 2, (height - metrics.getHeight()) / 2 + metrics.getAscent());
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }
}
