// Part of the stand-in for the app's own server: the catalogue it serves and prices by, read from
// catalog.json beside this class (products, price tables, shipping, tax rates, promo codes; the
// MyDeals skus, drawer and design templates).
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Catalog {

    private final Map<String, Object> data;

    private Catalog(Map<String, Object> data) {
        this.data = data;
    }

    /** Reads catalog.json; "{pictures}" in its texts becomes this server's picture address. */
    static Catalog load(String serverUrl) throws IOException {
        try (InputStream in = Catalog.class.getResourceAsStream("catalog.json")) {
            if (in == null) {
                throw new IOException("catalog.json is not on the class path");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            return new Catalog(Json.parseObject(text.replace("{pictures}", serverUrl + Pictures.PATH.substring(0, Pictures.PATH.length() - 1))));
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<Object>();
    }

    static double number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return value == null ? 0 : Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double money(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    /** A deep copy, so answers built from the catalogue never change it. */
    static Object copy(Object value) {
        return Json.parse(Json.write(value));
    }

    Map<String, Object> section(String name) {
        return map(data.get(name));
    }

    /** The products, with the MyDeals fields (template names) and MyDeals-only skus merged in. */
    Map<String, Object> products() {
        Map<String, Object> products = map(copy(data.get("products")));
        for (Map.Entry<String, Object> e : map(copy(data.get("mydealsSkus"))).entrySet()) {
            Map<String, Object> sku = map(products.get(e.getKey()));
            sku.putAll(map(e.getValue()));
            sku.remove("price");
            products.put(e.getKey(), sku);
        }
        return products;
    }

    /** Unit price of a product SKU, or -1 when the catalogue does not sell it. */
    double productPrice(String sku) {
        Object price = section("productPrices").get(sku);
        if (price == null) {
            price = map(section("mydealsSkus").get(sku)).get("price");
        }
        return price == null ? -1 : number(price);
    }

    /**
     * The "mydeals" part of site.get_mydeals_drawer: the drawer's deals whose skus are all sold,
     * each priced from its default sku (its first when it names none), in the currency of the
     * request's "_language" (US dollars when absent).
     */
    Map<String, Object> myDealsDrawer(String language) {
        java.text.NumberFormat currency = java.text.NumberFormat.getCurrencyInstance(
                language.isEmpty() ? java.util.Locale.US : java.util.Locale.forLanguageTag(language));
        Map<String, Object> drawer = map(copy(data.get("mydealsDrawer")));
        List<Object> deals = new ArrayList<>();
        for (Object d : list(drawer.get("list"))) {
            Map<String, Object> deal = map(d);
            List<Object> skus = list(deal.get("products"));
            boolean sold = !skus.isEmpty();
            for (Object sku : skus) {
                sold &= productPrice(String.valueOf(sku)) >= 0;
            }
            if (!sold) {
                continue;
            }
            Object key = deal.containsKey("default") ? deal.get("default") : skus.get(0);
            deal.put("item_price", currency.format(productPrice(String.valueOf(key))));
            deals.add(deal);
        }
        drawer.put("list", deals);
        return drawer;
    }

    /**
     * Charge for qty of one type from a price table: the tier holding qty, times the copies beyond
     * the type's free count; -1 when the table has no such type or no tier holds qty.
     */
    double tierCharge(String table, String type, int qty, boolean useFree) {
        Map<String, Object> entry = map(section(table).get(type));
        if (entry.isEmpty()) {
            return -1;
        }
        int free = useFree ? (int) number(entry.get("freeNum")) : 0;
        for (Object item : list(entry.get("items"))) {
            Map<String, Object> tier = map(item);
            if (qty >= number(tier.get("lowNum")) && qty <= number(tier.get("highNum"))) {
                return money(number(tier.get("price")) * Math.max(0, qty - free));
            }
        }
        return -1;
    }

    /** The shipping of a cart's method ("stdship", "expship", "ovnship"); standard when unknown. */
    Map<String, Object> shipping(String method) {
        Map<String, Object> all = section("shipping");
        String key = method.endsWith("ship") ? method.substring(0, method.length() - 4) : method;
        Map<String, Object> chosen = map(all.get(key));
        return chosen.isEmpty() ? map(all.get("std")) : chosen;
    }

    double taxRate(String country) {
        return number(section("taxRates").get(country));
    }

    Map<String, Object> promo(String code) {
        Map<String, Object> promo = map(section("promoCodes").get(code.trim().toUpperCase()));
        return promo.isEmpty() ? null : promo;
    }

    int freeBooksForNewAccounts() {
        return (int) number(data.get("freeBooksForNewAccounts"));
    }

    /** The holiday-card table, or the stamp table when product is "stamp" (padesign.get_price_table). */
    Map<String, Object> designPriceTable(String product) {
        return map(copy(data.get("stamp".equals(product) ? "stampPriceTable" : "hcPriceTable")));
    }

    /**
     * Unit price from a design table: the tier list of the option (the first list when the option
     * is unknown), the last tier whose min_qty the count reaches, plus the die cut's price.
     */
    double designUnitPrice(String product, String option, String dieCut, int count) {
        Map<String, Object> table = designPriceTable(product);
        Map<String, Object> points = map(table.get("points"));
        List<Object> tiers = list(points.get(option));
        if (tiers.isEmpty() && !points.isEmpty()) {
            tiers = list(points.values().iterator().next());
        }
        double unit = -1;
        for (Object t : tiers) {
            Map<String, Object> tier = map(t);
            if (count >= number(tier.get("min_qty"))) {
                unit = number(tier.get("sale_price"));
            }
        }
        for (Object d : list(table.get("die_cuts"))) {
            Map<String, Object> cut = map(d);
            if (unit >= 0 && String.valueOf(cut.get("id")).equals(dieCut)) {
                unit += number(cut.get("price"));
            }
        }
        return unit;
    }

    /**
     * The "preferences" part of app.launch: the static settings, the three price tables, the
     * products and the shipping estimates derived from the shipping table.
     */
    Map<String, Object> preferences() {
        Map<String, Object> prefs = map(copy(data.get("preferences")));
        prefs.put("priceTable", copy(data.get("priceTable")));
        prefs.put("priceTable_pb_free57", copy(data.get("priceTable_pb_free57")));
        prefs.put("priceTable_pb_nofree57", copy(data.get("priceTable_pb_nofree57")));
        prefs.put("products", products());
        prefs.put("templates", copy(data.get("mydealsTemplates")));
        Map<String, Object> estimate = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : section("shipping").entrySet()) {
            estimate.put(e.getKey(), map(e.getValue()).get("days"));
        }
        prefs.put("shippingEstimate", estimate);
        return prefs;
    }
}
