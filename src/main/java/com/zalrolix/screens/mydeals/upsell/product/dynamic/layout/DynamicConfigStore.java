/*
 * Holds, in one lazily created instance, the per-product dynamic configuration parsed from a
 * single server JSON object: templates, overlay images, UI styles, font lists, text colors,
 * carousel product ids and banner maps, each keyed by the product's GUID. parseJSON is the entry
 * point. It hands the "dynamic_pcu" part to DynamicProductConfig, then for each PCU it reads the
 * entries that PCU names from "templates" and picks a parser by template type. The private parse
 * helpers each build a fresh map and replace the GUID's entry. The getters hand out the live maps,
 * so readers see the result of the last successful parse.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.layout;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.common.FontCache;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.fonts.FontStyle;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig.PcuConfig;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Sku;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.CaptionSlot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicConfigStore {

    /**
     * Template families a PCU can use; each constant carries the name the server config uses for
     * it, and parseJSON switches on it to pick the template parser.
     */
    public enum TemplateType {
        DynamicTemplateV1("dynamic_v1"),
        DynamicTemplateV2("dynamic_v2"),
        PBTemplate("photobook"),
        FGTemplate("gift");

        private final String apiName;

        TemplateType(String apiName) {
            this.apiName = apiName;
        }

        /**
         * Returns the enum constant corresponding to the given string.
         *
         * @param string The string to match.
         * @return The corresponding enum constant, or null if no match is found.
         */
        public static TemplateType fromString(String string) {
            if (string == null) {
                return null;
            }
            for (TemplateType type : TemplateType.values()) {
                // Constants are tried in declaration order and the first hit wins; equality
                // ignores case but the prefix check does not, so "DYNAMIC_V1" and "photobook_a4"
                // match, while "Photobook_a4" gives null.
                if (string.equalsIgnoreCase(type.apiName) || string.startsWith(type.apiName)) {
                    return type;
                }
            }
            return null; // Return null if no matching enum constant is found
        }

    }

    /**
     * Created on the first getInstance call and reused after that; the constructor is private, so
     * this is the only instance.
     */
    private static DynamicConfigStore instance = null;

    // GUID -> { TemplateID -> Template }
    private HashMap<String, HashMap<String, Template>> dynamicTemplates = new HashMap<String, HashMap<String, Template>>();
    // GUID -> { PatternID -> ImageInfo }
    private HashMap<String, HashMap<String, ImageInfo>> dynamicOverlays = new HashMap<String, HashMap<String, ImageInfo>>();
    // GUID -> { "ui_type" -> DynamicUiConfig }
    private HashMap<String, HashMap<String, DynamicUiConfig>> dynamicUis = new HashMap<String, HashMap<String, DynamicUiConfig>>();

    // GUID -> { FontStyle }
    private HashMap<String, ArrayList<FontStyle>> dynamicFonts = new HashMap<String, ArrayList<FontStyle>>();

    // GUID -> { FontColor }
    private HashMap<String, int[]> dynamicColors = new HashMap<>();

    // GUID -> { name -> banner JSON }
    private HashMap<String, HashMap<String, JSONObject>> dynamicBanners = new HashMap<>();

    // GUID -> { Sku IDs }
    private HashMap<String, ArrayList<String>> dynamicCarouselIds = new HashMap<>();

    /**
     * The raw "templates" object from the last parse that got past the DynamicProductConfig check;
     * null until then.
     */
    private JSONObject templatesCache = null;

    private DynamicConfigStore() {

    }

    public static DynamicConfigStore getInstance() {
        if (instance == null) {
            instance = new DynamicConfigStore();
        }
        return instance;
    }


    /**
     * Each getter returns the store's own map, not a copy, so a caller's changes reach every other
     * reader, and a later parseJSON empties maps that callers still hold.
     */
    public HashMap<String, HashMap<String, Template>> getAllDynamicTemplates() {
        return dynamicTemplates;
    }

    public HashMap<String, HashMap<String, ImageInfo>> getAllDynamicOverlays() {
        return dynamicOverlays;
    }
    public HashMap<String, HashMap<String, DynamicUiConfig>> getAllDynamicUis() {
        return dynamicUis;
    }

    public HashMap<String, HashMap<String, JSONObject>> getAllDynamicBanner() {
        return dynamicBanners;
    }


    public HashMap<String, ArrayList<FontStyle>> getAllDynamicFonts() {
        return dynamicFonts;
    }

    public HashMap<String, int[]> getAllDynamicColors() {
        return dynamicColors;
    }

    public HashMap<String, ArrayList<String>> getAllDynamicCarouselIds() {
        return dynamicCarouselIds;
    }

    public JSONObject getTemplatesCache() {
        return templatesCache;
    }



    /**
     * Orders in place by ascending sort index; Collections.sort is stable, so fonts with equal
     * indexes keep the order they were read in.
     */
    private void sortFonts(List<FontStyle> fonts) {
        if (fonts == null || fonts.isEmpty()) {
            return;
        }
        // sort
        Collections.sort(fonts, new Comparator<FontStyle>() {
            @Override
            public int compare(FontStyle a, FontStyle b) {
                return a.getSort() - b.getSort();
            }
        });
    }


    /**
     *
     * @param json - object contains all dynamic templates info.
     */
    public void parseJSON(JSONObject json) {
        // Both sections must be objects; if either is missing, the call returns before touching
        // any stored data, so the previous configuration stays in place.
        JSONObject jsonTemplates = json.optJSONObject("templates");
        JSONObject jsonPCU = json.optJSONObject("dynamic_pcu");
        if (jsonTemplates == null || jsonPCU == null) {
            return;
        }

        DynamicProductConfig dynamicProductConfig = DynamicProductConfig.getInstance();
        boolean result = dynamicProductConfig.parseJSON(jsonPCU);
        // A failed PCU parse also leaves every map and templatesCache as they were.
        if (result == false) {
            return;
        }

        templatesCache = jsonTemplates;
        HashMap<String, PcuConfig> pcus = dynamicProductConfig.getDynamicPCUs();
        // Each reload starts from empty maps, so GUIDs dropped from the config disappear;
        // dynamicBanners is left out and keeps its entries across reloads.
        dynamicTemplates.clear();
        dynamicOverlays.clear();
        dynamicUis.clear();
        dynamicFonts.clear();
        dynamicColors.clear();
        dynamicCarouselIds.clear();

        // The template, overlay, font and textColor fields of each PCU config name entries inside
        // "templates"; a name that is absent or of the wrong JSON type is just skipped for that
        // GUID.
        for (Map.Entry<String, PcuConfig> entry : pcus.entrySet()) {

            // parse the template data
            PcuConfig pcuConfig = entry.getValue();
            switch (pcuConfig.templateType) {
                case DynamicTemplateV1:
                case DynamicTemplateV2:
                    // V1 and V2 share one path: templates go through parseTemplates and overlays
                    // through parseOverlays, both keyed by the PCU's GUID.
                    JSONObject dynamicTemplateJson = jsonTemplates.optJSONObject(pcuConfig.template);
                    if (dynamicTemplateJson != null) {
                        parseTemplates(dynamicTemplateJson, entry.getKey());
                    }
                    JSONObject dynamicOverlayJson = jsonTemplates.optJSONObject(pcuConfig.overlay);
                    if (dynamicOverlayJson != null) {
                        parseOverlays(dynamicOverlayJson, entry.getKey());
                    }
                    break;
                // Photobook templates go through DynamicTemplateParser instead of parseTemplates,
                // so this branch itself adds nothing to dynamicTemplates; overlays use the same
                // parser as the dynamic types.
                case PBTemplate:
                    JSONObject pbTemplateJson = jsonTemplates.optJSONObject(pcuConfig.template);
                    if (pbTemplateJson != null) {
                        DynamicTemplateParser.parseFromPBTemplate(pbTemplateJson, entry.getKey());
                    }
                    JSONObject pbOverlayJson = jsonTemplates.optJSONObject(pcuConfig.overlay);
                    if (pbOverlayJson != null) {
                        parseOverlays(pbOverlayJson, entry.getKey());
                    }
                    break;
                case FGTemplate:
                    // The Sku is looked up by the GUID and passed on to the gift template parser.
                    Sku sku = MyDealsProductFactory.getInstance().getSkuByDynamicConfig(entry.getKey());
                    // The gift branch also fills dynamicFonts with the bundled list; the font step
                    // below overwrites it if this PCU names a font style set with at least one
                    // entry.
                    refreshGiftBlanketTemplates(jsonTemplates, entry.getKey(), sku, pcuConfig);
                    break;
                default:
                    break;
            }


            // parse the ui data
            try {
                // ui is a JSON string, not a key into "templates"; if it does not parse, the error
                // is printed and this GUID gets no dynamicUis entry, while the rest of its data is
                // still read.
                JSONObject uiJson = new JSONObject(pcuConfig.ui);
                parseUis(uiJson, entry.getKey());
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // parse the font configuration
            JSONObject dynamicFontJson = jsonTemplates.optJSONObject(pcuConfig.font);
            if (dynamicFontJson != null) {
                JSONObject fontJson = dynamicFontJson.optJSONObject("style");
                if (fontJson != null) {
                    JSONArray names = fontJson.names();
                    if (names != null && names.length() > 0) {
                        // Every key under "style" becomes one FontStyle; the same "name" value is
                        // used as both the display name and the export name.
                        ArrayList<FontStyle> fonts = new ArrayList<>();
                        for (int jj = 0; jj < names.length(); jj++) {
                            try {
                                JSONObject font = fontJson.optJSONObject(names.get(jj).toString());
                                if (font != null) {
                                    FontStyle fontStyle = new FontStyle.Builder()
                                            .withFont_display_name                                               (font.optString
                                                    ("name"))
                                            .withFont_export_name(font.optString("name"))
                                            .withFont_name(font.optString("face"))
                                            .withFace_url_s(font.optString("face_url_s"))
                                            .withText_tracking(font.optInt("text_tracking", 0))
                                            .withUrl(font.optString("face_url"))
                                            .withSortIndex(font.optInt("sort"))
                                            .withSize_scale((float) font.optDouble("text_scale_android", 1.0))
                                            .withTexttopoffset((float) font.optDouble("text_top_offset_android", 0.0))
                                            .withEditFontSize(font.optInt("edit_font_size_android"))
                                            .withLetterSpacing((float) font.optDouble("text_spacing_android", 0.0))
                                            .withMultiline_leading_and((float) font.optDouble("line_spacing_android", 0.0))
                                            .withTextPaddingScale((float) font.optDouble("text_padding_scale_android", 0.0))
                                            .withCodePointRange(font.optString("char_ranges"))
                                            .build();

                                    fonts.add(fontStyle);
                                    //add font style to cache
                                    if(!fontStyle.isIs_system_font()) {
                                        FontCache.getInstance().downloadAndCacheFont(fontStyle.getUrl());
                                    }
                                } // end of parse single font
                            }catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        } // end of add font style for current guid
                        sortFonts(fonts);
                        // Stored only when "style" has at least one key; it then replaces any list
                        // the gift branch put for this GUID.
                        dynamicFonts.put(entry.getKey(), fonts);
                    }
                }
            }


            // parse the font colors
            JSONArray colorArray = jsonTemplates.optJSONArray(pcuConfig.textColor);
            if (colorArray != null && colorArray.length() > 0) {
                // One int per array entry, in JSON order; each hex string is converted by
                // CommonUtils.colorWithHexString.
                int[] colors = new int[colorArray.length()];
                for (int j = 0, jlen = colorArray.length(); j < jlen; j++) {
                    String hexColor = colorArray.optString(j);
                    colors[j] = CommonUtils.colorWithHexString(hexColor);
                }
                dynamicColors.put(entry.getKey(), colors);
            }

            // Banner maps are only created, never reset, so every parsed GUID ends up with a map
            // and any banners already stored for it survive the reload.
            if (!dynamicBanners.containsKey(entry.getKey())) {
                dynamicBanners.put(entry.getKey(), new HashMap<>());
            }
        }

    }


    /**
     * Reads the gift template, carousel ids and overlays named by pcuConfig from jsonTemplates,
     * then always replaces the GUID's fonts with the bundled list, whatever the JSON holds.
     */
    public void refreshGiftBlanketTemplates(JSONObject jsonTemplates, String pcu, Sku sku, PcuConfig pcuConfig) {
        if (jsonTemplates == null) {
            return;
        }
        final JSONObject dynamicTemplateJson = jsonTemplates.optJSONObject(pcuConfig.template);
        if (dynamicTemplateJson != null) {
            DynamicTemplateParser.parseFromFGTemplate(dynamicTemplateJson, pcu, sku);

            // The carousel list is replaced only when the array has entries; when it has none,
            // this GUID keeps whatever dynamicCarouselIds held, which is nothing right after
            // parseJSON's clear.
            JSONArray subproduct_ids_carousel = dynamicTemplateJson.optJSONArray("subproduct_ids_carousel");
            if (subproduct_ids_carousel != null && subproduct_ids_carousel.length() > 0) {
                ArrayList<String> carousel_product_ids = new ArrayList<>();
                for (int jj = 0, jjlen = subproduct_ids_carousel.length(); jj < jjlen; jj++) {
                    String productId = subproduct_ids_carousel.optString(jj);
                    carousel_product_ids.add(productId);
                }
                dynamicCarouselIds.put(pcu, carousel_product_ids);
            }
        }
        final JSONObject dynamicOverlayJson = jsonTemplates.optJSONObject(pcuConfig.overlay);
        if (dynamicOverlayJson != null) {
            parseOverlays(dynamicOverlayJson, pcu);
        }
        // bundled fonts
        ArrayList<FontStyle> fonts = new ArrayList<>();
        try {

            fonts.add(createFont("Alata", "Alata", "Alata-Regular", "fonts/Alata-Regular.ttf", "Alata-Regular.ttf"));
            fonts.add(createFont("CantataOne", "CantataOne", "CantataOne-Regular", "fonts/CantataOne-Regular.ttf", "CantataOne-Regular.ttf"));
            fonts.add(createFont("GreatVibes", "GreatVibes", "GreatVibes-Regular", "fonts/GreatVibes-Regular.ttf", "GreatVibes-Regular.ttf"));
            fonts.add(createFont("IbarraRealNova", "IbarraRealNova", "IbarraRealNova-SemiBold", "fonts/IbarraRealNova-SemiBold.ttf", "IbarraRealNova-SemiBold.ttf"));
            fonts.add(createFont("PlayfairDisplay", "PlayfairDisplay", "PlayfairDisplay-Bold", "fonts/PlayfairDisplay-Bold.ttf", "PlayfairDisplay-Bold.ttf"));

            fonts.add(createFont("Kalam", "Kalam", "Kalam-Bold", "fonts/Kalam-Bold.ttf", "Kalam-Bold.ttf"));
            fonts.add(createFont("Rufina", "Rufina", "Rufina-Regular", "fonts/Rufina-Regular.ttf", "Rufina-Regular.ttf"));
            fonts.add(createFont("Sen", "Sen", "Sen-Bold", "fonts/Sen-Bold.ttf", "Sen-Bold.ttf"));
            // Sen appears twice with the same display and export name, once per weight, so a name
            // does not pick out a single entry in this list.
            fonts.add(createFont("Sen", "Sen", "Sen-Regular", "fonts/Sen-Regular.ttf", "Sen-Regular.ttf"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        dynamicFonts.put(pcu, fonts);

    }

    /**
     * JSON null entries are skipped; every other key becomes a Template whose id is set to that
     * key, and the GUID's previous template map is replaced as a whole.
     */
    private void parseTemplates(JSONObject dynamicTemplates, String guid) {
        HashMap<String, Template> templates = new HashMap<String, Template>();

        Iterator<String> keys = dynamicTemplates.keys();
        while (keys.hasNext()) {
            String tid = keys.next();
            if (dynamicTemplates.isNull(tid)) continue;
            JSONObject jsonTemplate = dynamicTemplates.optJSONObject(tid);
            Template t = new Template(jsonTemplate);
            t.setTemplateId(tid);
            templates.put(tid, t);

            // Fonts used by any caption slot in any layout are requested from FontCache at parse
            // time.
            for (Layout2 layout : t.getLayouts()) {
                for (CaptionSlot slot : layout.getCaptionSlots()) {
                    FontCache.getInstance().downloadAndCacheFont(slot.fontUrl);
                }
            }
        }
        this.dynamicTemplates.put(guid, templates);
    }


    private void parseOverlays(JSONObject dynamicOverlays, String guid) {

        // names() is null for an empty object, which the loop condition guards, so an empty
        // overlay object still stores an empty map; values that are not objects are dropped.
        JSONArray keys = dynamicOverlays.names();
        HashMap<String, ImageInfo> patterns = new HashMap<String, ImageInfo>();
        for (int i = 0; (keys != null) && (i < keys.length()); i++) {

            String key = keys.optString(i);
            JSONObject jsonOverlay = dynamicOverlays.optJSONObject(key);
            if (jsonOverlay != null) {
                ImageInfo patternInfo = ImageInfo.fromJson(jsonOverlay);
                patterns.put(key, patternInfo);
            }
        }
        this.dynamicOverlays.put(guid, patterns);
    }

    private void parseUis(JSONObject jsonUis, String guid) {
        // Only the seven screen keys checked below are kept, and only when their value is an
        // object; other keys in the ui JSON are ignored here.
        HashMap<String, DynamicUiConfig> uis = new HashMap<String, DynamicUiConfig>();

        // welcome
        if(jsonUis.has("welcome")&&jsonUis.optJSONObject("welcome")!=null) {
            uis.put("welcome", new DynamicUiConfig(jsonUis.optJSONObject("welcome")));
        }
        if(jsonUis.has("select_template")&&jsonUis.optJSONObject("select_template")!=null) {
            uis.put("select_template", new DynamicUiConfig(jsonUis.optJSONObject("select_template")));
        }
        if(jsonUis.has("designer")&&jsonUis.optJSONObject("designer")!=null) {
            uis.put("designer", new DynamicUiConfig(jsonUis.optJSONObject("designer")));
        }
        if(jsonUis.has("edit_text")&&jsonUis.optJSONObject("edit_text")!=null) {
            uis.put("edit_text", new DynamicUiConfig(jsonUis.optJSONObject("edit_text")));
        }
        if(jsonUis.has("select_size")&&jsonUis.optJSONObject("select_size")!=null) {
            uis.put("select_size", new DynamicUiConfig(jsonUis.optJSONObject("select_size")));
        }
        if(jsonUis.has("shopping_cart")&&jsonUis.optJSONObject("shopping_cart")!=null) {
            uis.put("shopping_cart", new DynamicUiConfig(jsonUis.optJSONObject("shopping_cart")));
        }
        if(jsonUis.has("order_summary")&&jsonUis.optJSONObject("order_summary")!=null) {
            uis.put("order_summary", new DynamicUiConfig(jsonUis.optJSONObject("order_summary")));
        }

        // Replaces the GUID's previous map even when none of the keys matched, which leaves an
        // empty map.
        this.dynamicUis.put(guid, uis);

    }

    /**
     * Defaults for the bundled fonts: not hidden, not a system font, no tracking, a bounding box
     * and size scale of 1, and no top offset.
     */
    private FontStyle createFont(String displayName, String exportName, String fontName, String url, String faceUrlS) {
        return createFont(displayName, exportName, fontName, url, faceUrlS, false, false, 0.0f, 1.0f, 1.0f, 0.0f);
    }

    private FontStyle createFont(String displayName, String exportName, String fontName, String url, String faceUrlS,
                                 boolean isHidden, boolean isSystemFont, float textTracking,
                                 float boundingBox, float sizeScale, float textTopOffset) {
        // textTracking is cast to int, so a value such as 1.7 becomes 1.
        return new FontStyle.Builder()
                .withFont_display_name(displayName)
                .withFont_export_name(exportName)
                .withFont_name(fontName)
                .withUrl(url)
                .withFace_url_s(faceUrlS)
                .withIs_hidden(isHidden)
                .withIs_system_font(isSystemFont)
                .withText_tracking((int) textTracking)
                .withBounding_box(boundingBox)
                .withSize_scale(sizeScale)
                .withTexttopoffset(textTopOffset)
                .build();
    }
}
