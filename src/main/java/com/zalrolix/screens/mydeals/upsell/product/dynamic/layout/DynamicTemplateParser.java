/*
 * Turns two kinds of server template JSON into Template objects and stores them, one map per
 * configuration key, in the DynamicConfigStore singleton. parseFromFGTemplate reads a
 * subproducts/variants document and builds one Template per subproduct. For each,
 * parseSubProductJson works out the pixel size and builds a single Layout2, and parseMediaJson
 * turns each media area into a photo or caption slot whose pixel values are divided by that size.
 * parseFromPBTemplate walks keyed JSON objects and copies slot coordinates, text settings and png
 * candidates as given, without scaling. refreshGiftBlanketTemplatesIfEmpty asks the store to
 * refresh the "giftblanket" templates when none are stored.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.layout;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.alnoro.wrenda.commonlibrary.tools.json.JsonUtils;
import com.alnoro.wrenda.commonlibrary.tools.image.ColorUtils;
import com.alnoro.wrenda.commonlibrary.tools.support.StringUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.CaptionSlot;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.CaptionTransform;

/**
 * Stateless helper: every method is static and writes its results into Template objects or into
 * the shared store map.
 */
public class DynamicTemplateParser {
    /**
     * Only the first SKU's configuration is checked, so the product must have at least one SKU or
     * get(0) throws. A refresh happens only for "giftblanket", only when the stored map is missing
     * or empty, and only when a PCU config exists for that key.
     */
    public static void refreshGiftBlanketTemplatesIfEmpty(MyDealsProductFactory.Product product) {
        MyDealsProductFactory.Sku sku = product.getSkus().get(0);
        String key = sku.getConfiguration();
        if (!"giftblanket".equals(key)) {
            return;
        }
        HashMap<String, Template> list = DynamicConfigStore.getInstance()
                .getAllDynamicTemplates().get(key);
        if (list == null || list.isEmpty()) {
            DynamicProductConfig.PcuConfig pcuConfig = DynamicProductConfig.getInstance()
                    .getDynamicPCUs().get(key);
            if (pcuConfig == null) {
                return;
            }
            // The store's own template cache is passed back into it together with the SKU and PCU
            // config for this key.
            DynamicConfigStore.getInstance().refreshGiftBlanketTemplates(DynamicConfigStore.getInstance().getTemplatesCache(), key, sku, pcuConfig);
        }
    }

    /**
     * 用此方法生成对应的模板数据
     *
     * @param object 模板服务端返回数据
     * @param key    对应每份数据的key,该值为每份数据的配置表中的configuration键值
     */
    public static void parseFromFGTemplate(JSONObject object, String key, MyDealsProductFactory.Sku sku) {
        // A null object or missing subproducts returns early without touching the store, so any
        // templates already stored under the key stay in place.
        if (object == null) {
            return;
        }

        JSONArray subProducts = object.optJSONArray("subproducts");
        if (subProducts == null || subProducts.length() <= 0) {
            return;
        }

        JSONArray variants = object.optJSONArray("variants");
        // Variants are keyed by identifier, so a later variant with the same identifier replaces
        // an earlier one.
        HashMap<String, Variant> variantMap = new HashMap<>();
        if (variants != null && variants.length() > 0) {
            for (int i = 0; i < variants.length(); i++) {
                JSONObject vo = variants.optJSONObject(i);
                Variant variant = new Variant();
                variant.id = vo.optString("id");
                variant.sku = vo.optString("sku");
                variant.variantId = vo.optString("variant_id");
                variant.identifier = vo.optString("identifier");
                variant.photoUrl = vo.optString("photo_url");
                variant.width = vo.optInt("image_width_px");
                variant.height = vo.optInt("image_height_px");

                variantMap.put(variant.identifier, variant);
            }
        }

        // With no SKU the size must come from a variant, and the fallback below calls next() on
        // the map's values. Returning here keeps that call from running on an empty map.
        if (sku == null && variantMap.isEmpty()) {
            return;
        }

        HashMap<String, Template> templateHashMap = new HashMap<>();
        for (int i = 0; i < subProducts.length(); i++) {
            JSONObject subProductJson = subProducts.optJSONObject(i);
            String templateName = subProductJson.optString("subproduct_id");
            String defaultVariantIdentifier = subProductJson.optString("default_variant_identifier");

            Variant variant;
            // A non-null SKU always wins: its width and height strings give the size, and the
            // variants are then used only for the empty check above.
            if (sku != null) {
                variant = new Variant();
                variant.width = StringUtils.stringToInt(sku.getSizeWidth());
                variant.height = StringUtils.stringToInt(sku.getSizeHeight());
            } else {
                // If the default identifier has no match, any variant is taken. HashMap order is
                // unspecified, so which one is not defined.
                variant = variantMap.get(defaultVariantIdentifier);
                if (variant == null) {
                    variant = variantMap.values().iterator().next();
                }
            }

            Template template = new Template();
            template.setTemplateId(templateName);
            // The template goes into the map before it is parsed, so a template whose parsing
            // throws midway is still stored with the fields set so far. A repeated subproduct_id
            // replaces the earlier entry.
            templateHashMap.put(templateName, template);
            parseSubProductJson(template, subProductJson, variant);
        }

        // Replaces the whole map for this key rather than merging with earlier templates.
        DynamicConfigStore.getInstance().getAllDynamicTemplates().put(key, templateHashMap);
    }

    /**
     * Fills templateOutput in place from one subproduct. The templateId must already be set,
     * because it becomes the default layout id, the layout id and the png slot name. The variant
     * supplies only width and height.
     */
    public static void parseSubProductJson(Template templateOutput, JSONObject subProductJson, Variant variant) {
        try {
            templateOutput.templateJson = subProductJson;
            templateOutput.pendingText = "";

            templateOutput.maskType = subProductJson.optInt(Template.KEY_MASK_TYPE);
            templateOutput.setLayer(subProductJson.optInt("layer"));
            templateOutput.setCombine_type(subProductJson.optString("combine_type"));
            templateOutput.sortIndex = subProductJson.optInt("sort");

            String templateId = templateOutput.templateId;
            templateOutput.setDefaultLayoutId(templateId);
            // Clearing keeps a re-parse of the same Template from adding a second layout.
            templateOutput.getLayouts().clear();

            JSONArray mediaDetails = subProductJson.optJSONArray("media_areas");
            // Without media areas the template keeps its metadata but gets no layout and no width
            // or height.
            if (mediaDetails == null || mediaDetails.length() <= 0) {
                return;
            }

            JSONArray styles = subProductJson.optJSONArray("styles");
            JSONObject style = null;
            if (styles != null && styles.length() > 0) {
                // Only the first style is used, for both the mask layer and the text color.
                style = styles.optJSONObject(0);
            }

            boolean isPortrait = JsonUtils.optBoolean(subProductJson, "portrait", false);
            int pxSide = variant.width;
            int pyTop = variant.height;
            // The portrait flag decides orientation whatever order the variant gives its sides.
            // For example, a 4000x3000 variant gives width 3000 and height 4000 when portrait, and
            // width 4000 and height 3000 otherwise.
            int width = isPortrait ? Math.min(pyTop, pxSide) : Math.max(pyTop, pxSide);
            int height = isPortrait ? Math.max(pyTop, pxSide) : Math.min(pyTop, pxSide);
            templateOutput.setWidth(width);
            templateOutput.setHeight(height);

            Layout2 layout = new Layout2();
            layout.layoutId = templateId;
            if (style != null) {
                layout.maskLayer = style.optString("customize_url");
            }
            layout.sampleUrl = subProductJson.optString("preview_url");
            // The overlay name is picked from orientation alone.
            layout.overlay = isPortrait ? "overlay_30x40_portrait" : "overlay_30x40_landscape";
            templateOutput.getLayouts().add(layout);

            // Collects caption slot ids. Photo slots are appended to zOrder inside parseMediaJson
            // as they are met, so the final order is photos, then the full-size png slot, then
            // captions.
            List<String> zOrderList = new ArrayList<>();
            for (int i = 0; i < mediaDetails.length(); i++) {
                JSONObject mediaDetailJson = mediaDetails.optJSONObject(i);
                String zOrderId = parseMediaJson(templateOutput, layout, mediaDetailJson, style, isPortrait);
                if (!TextUtils.isEmpty(zOrderId)) {
                    zOrderList.add(zOrderId);
                }
            }

            if (style != null) {
                String pngUrl = style.optString("customize_url");
                if (!TextUtils.isEmpty(pngUrl)) {
                    // The mask png covers the whole template in normalized units (0,0 to 1,1) and
                    // is named after the template id.
                    layout.pngSlots.clear();

                    PngSlot slot = new PngSlot();
                    slot.slotName = templateId;
                    slot.x = 0;
                    slot.y = 0;
                    slot.width = 1;
                    slot.height = 1;
                    slot.pngUrl = pngUrl;
                    layout.pngSlots.add(slot);
                    templateOutput.getZOrder().add(slot.slotName);
                }
            }

            if (zOrderList.size() > 0) {
                templateOutput.getZOrder().addAll(zOrderList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the caption slot id for a text area. It returns null for image areas, flex text,
     * unknown types and on any exception, so photo ids reach zOrder directly, not through the
     * return value.
     */
    protected static String parseMediaJson(Template templateOutput, Layout2 layout, JSONObject layerJson, JSONObject style, boolean isPortrait) {
        String zOrderId = null;
        try {
            int width = templateOutput.width;
            int height = templateOutput.height;

            String type = layerJson.optString("type");
            if ("image".equals(type)) {
                PhotoSlot slot = new PhotoSlot();
                slot.slotName = layerJson.optString("id");
                // Pixel values become fractions of the template size: position_x 600 on a
                // 3000-wide template gives 0.2. The cast makes this float division, so a zero
                // width gives Infinity or NaN rather than an exception.
                slot.x2 = (float) layerJson.optDouble("position_x", 0) / width;
                slot.y2 = (float) layerJson.optDouble("position_y", 0) / height;
                slot.width2 = (float) layerJson.optDouble("width", 0) / width;
                slot.height2 = (float) layerJson.optDouble("height", 0) / height;
                // The scale defaults to 1 when the key is absent.
                slot.scale2 = (float) layerJson.optDouble(Template.KEY_ADD_IMAGE_SCALE, 1.0f);
                slot.mirrorName = layerJson.optString("mirror_name");
                layout.getPhotoSlots().add(slot);
                templateOutput.getZOrder().add(slot.slotName);
            } else if ("text".equals(type)) {
                CaptionSlot textSlot = new CaptionSlot();
                textSlot.slotName = layerJson.optString("id");
                textSlot.maxCount = layerJson.optInt("max_char_length");
                textSlot.lineHeight = 1;
                textSlot.fontName = layerJson.optString("font");
                // The same "font" value serves as both font name and face URL.
                textSlot.faceUrl = layerJson.optString("font");
                textSlot.defaultText = layerJson.optString("replacement_text");
                // Letter spacing is normalized by the template width, like the horizontal
                // positions.
                textSlot.letterSpacing = (float) layerJson.optDouble("letter_spacing", 0) / width;
                if (style != null) {
                    // The color parse has its own catch, so a bad color string leaves color unset
                    // but the slot is still built.
                    try {
                        String color = style.optString("text_color");
                        textSlot.color = ColorUtils.colorWithHexString(color);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                textSlot.hidden = true;

                {
                    // A missing alignment means 1, which is center. Values other than 0, 1 and 2
                    // leave align at the CaptionSlot default.
                    int itemAlignIndex = layerJson.optInt("alignment", 1);
                    switch (itemAlignIndex) {
                        case 0:
                            textSlot.align = "left";
                            break;
                        case 1:
                            textSlot.align = "center";
                            break;
                        case 2:
                            textSlot.align = "right";
                            break;
                        default:
                            break;
                    }
                }

                CaptionTransform transform = new CaptionTransform();
                float old_x = (float) layerJson.optDouble("position_x", 0);
                float old_y = (float) layerJson.optDouble("position_y", 0);
                // A missing width or height falls back to the full template size, which normalizes
                // to 1.
                float old_w = (float) layerJson.optDouble("width", width);
                float old_h = (float) layerJson.optDouble("height", height);

                // Flex text areas are dropped: they return before being added to the layout, so
                // they appear neither in captionSlots nor in zOrder.
                boolean isFlex = "flex".equals(layerJson.optString("special"));
                if (isFlex) {
                    return null;
                }

                textSlot.maxLine = layerJson.optInt("number_of_lines");

                transform.left = old_x / width;
                transform.top = old_y / height;
                transform.width = old_w / width;
                transform.height = old_h / height;
                textSlot.offset = transform;
                // The slot's own rectangle starts as a copy of the transform. Only the slot's
                // height and top are then narrowed, while offset keeps the full box.
                textSlot.left = textSlot.offset.left;
                textSlot.top = textSlot.offset.top;
                textSlot.width = textSlot.offset.width;
                textSlot.height = textSlot.offset.height;
                textSlot.visible = false;

                // Shrink the text box to the font height and center it vertically
                float fontSize = (float) layerJson.optDouble("size", old_h);
                // Worked case: size 100 in a 200-pixel box gives 118 pixels, so the slot becomes
                // 118 high and moves down (200 - 118) / 2 = 41 pixels, both divided by the
                // template height. With no size the default equals the box height, 1.18 times that
                // exceeds it, and the box is left unchanged.
                float px_height = fontSize * 1.18f;
                if (fontSize > 0 && px_height < old_h) {
                    textSlot.height = px_height / height;
                    textSlot.top = transform.top + (old_h - px_height) / 2 / height;
                }

                textSlot.lineHeight2 = 1f;
                layout.getCaptionSlots().add(textSlot);
                zOrderId = textSlot.slotName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return zOrderId;
    }

    /**
     * 用来解析pb api返回的模板的原始数据
     *
     * @param sJson 返回的object
     * @param key   模板配置表Key值
     */
    public static void parseFromPBTemplate(JSONObject sJson, String key) {
        // Each top-level entry of sJson becomes one Template stored under its entry key. The
        // resulting map replaces whatever was stored for key, even when it is empty.
        HashMap<String, Template> list = new HashMap<>();
        JsonUtils.iteratorJSON(sJson, (data, id) -> parsePBTemplateEntry(list, data, id));
        DynamicConfigStore.getInstance().getAllDynamicTemplates().put(key, list);
    }

    /**
     * The map key is the entry key, while the template id comes from the entry's "id" field, so
     * the two can differ.
     */
    private static void parsePBTemplateEntry(HashMap<String, Template> list, JSONObject data, String id) {
        if (data != null) {
            Template template = new Template();
            template.setTemplateId(data.optString("id"));
            JSONObject layouts = data.optJSONObject("layouts");
            ArrayList<Layout2> layoutArrayList = new ArrayList<>();
            // Layouts are read in the order JsonUtils.iteratorJSON visits the "layouts" object's
            // entries. Each layout id is its entry key.
            JsonUtils.iteratorJSON(layouts, (layoutData, layoutKey) -> parseLayout(layoutArrayList, layoutData, layoutKey));
            template.layouts = layoutArrayList;

            JSONArray zOrdersJson = data.optJSONArray("z_order");
            // zOrder is replaced only when z_order is non-empty, otherwise the Template's own
            // default stays.
            if (zOrdersJson != null && zOrdersJson.length() > 0) {
                ArrayList<String> zOrders = new ArrayList<>();
                for (int i = 0; i < zOrdersJson.length(); i++) {
                    String orderId = zOrdersJson.optString(i);
                    zOrders.add(orderId);
                }
                template.zOrder = zOrders;
            }
            template.templateJson = data;
            list.put(id, template);
        }
    }

    private static void parseLayout(ArrayList<Layout2> list, JSONObject object, String id) {
        if (object != null) {
            Layout2 layout = new Layout2();
            layout.sampleUrl = object.optString("thumbnail");
            layout.overlay = object.optString("overlay");
            layout.layoutId = id;

            JSONObject photoSlots = object.optJSONObject("photoslots");
            ArrayList<PhotoSlot> photoSlotArrayList = new ArrayList<>();
            JsonUtils.iteratorJSON(photoSlots, (data, slotId) -> parsePhotoSlot(photoSlotArrayList, data, slotId));
            layout.photoSlots = photoSlotArrayList;

            JSONObject textSlots = object.optJSONObject("textslots");
            ArrayList<CaptionSlot> captionSlotArrayList = new ArrayList<>();
            JsonUtils.iteratorJSON(textSlots, (data, slotId) -> parseTextSlot(captionSlotArrayList, data, slotId));
            layout.captionSlots = captionSlotArrayList;

            JSONObject pngSlots = object.optJSONObject("pngslots");
            ArrayList<PngSlot> pngSlotArrayList = new ArrayList<>();
            JsonUtils.iteratorJSON(pngSlots, (data, slotId) -> parsePngSlot(pngSlotArrayList, data, slotId));
            layout.pngSlots = pngSlotArrayList;

            list.add(layout);
        }
    }

    /**
     * Coordinates are copied without scaling. org.json optDouble without a fallback returns NaN
     * for missing keys, so absent x, y, w, h or add_image_scale become NaN rather than 0.
     */
    private static void parsePhotoSlot(ArrayList<PhotoSlot> list, JSONObject data, String id) {
        if (data != null) {
            PhotoSlot photoSlot = new PhotoSlot();
            photoSlot.x2 = (float) data.optDouble("x");
            photoSlot.y2 = (float) data.optDouble("y");
            photoSlot.width2 = (float) data.optDouble("w");
            photoSlot.height2 = (float) data.optDouble("h");
            // Missing need_width or need_height read as 0.
            photoSlot.needWidth = data.optInt("need_width");
            photoSlot.needHeight = data.optInt("need_height");
            photoSlot.scale2 = (float) data.optDouble("add_image_scale");
            photoSlot.mirrorName = data.optString("mirror_name");
            photoSlot.slotName = id;
            list.add(photoSlot);
        }
    }

    private static void parseTextSlot(ArrayList<CaptionSlot> list, JSONObject data, String id) {
        if (data != null) {
            CaptionSlot textSlot = new CaptionSlot();
            textSlot.left = (float) data.optDouble("x");
            textSlot.top = (float) data.optDouble("y");
            textSlot.width = (float) data.optDouble("w");
            textSlot.height = (float) data.optDouble("h");
            textSlot.slotName = id;
            textSlot.defaultText = data.optString("str");
            textSlot.fontName = data.optString("face");
            textSlot.faceUrl = data.optString("face_url");
            // max_h feeds both lineHeight and lineHeight2.
            textSlot.lineHeight = (float) data.optDouble("max_h");
            textSlot.ref = data.optString("ref");
            textSlot.placeHolder = data.optString("place_holder");
            // Align is written only when the key exists, so the CaptionSlot default survives
            // otherwise.
            if (data.has("align")) {
                textSlot.align = data.optString("align");
            }
            textSlot.color = ColorUtils.colorWithHexString(data.optString("color"));
            textSlot.maxCount = data.optInt("max_count");
            textSlot.maxLine = data.optInt("max_line");
            textSlot.lineHeight2 = (float) data.optDouble("max_h");
            textSlot.lineSpacing = (float) data.optDouble("line_spacing");
            textSlot.topSpacing2 = (float) data.optDouble("top_spacing");
            // offset is set only when max_area is present; otherwise it keeps the CaptionSlot
            // default.
            JSONObject maxArea = data.optJSONObject("max_area");
            if (maxArea != null) {
                CaptionTransform transform = new CaptionTransform();
                transform.left = (float) maxArea.optDouble("x");
                transform.top = (float) maxArea.optDouble("y");
                transform.width = (float) maxArea.optDouble("w");
                transform.height = (float) maxArea.optDouble("h");
                textSlot.offset = transform;
            }
            list.add(textSlot);
        }
    }

    private static void parsePngSlot(ArrayList<PngSlot> list, JSONObject data, String id) {
        if (data != null) {
            PngSlot pngSlot = new PngSlot();
            pngSlot.x = (float) data.optDouble("x");
            pngSlot.y = (float) data.optDouble("y");
            pngSlot.width = (float) data.optDouble("w");
            pngSlot.height = (float) data.optDouble("h");
            pngSlot.slotName = id;
            pngSlot.pngUrl = data.optString("png");
            // Candidates are gathered in iteration order of the "candidates" object. The entry key
            // is passed to parseCandidate but not stored.
            JSONObject candidates = data.optJSONObject("candidates");
            ArrayList<PngSlot.Candidate> candidateArrayList = new ArrayList<>();
            JsonUtils.iteratorJSON(candidates, (candidateData, candidateId) -> {
                parseCandidate(candidateArrayList, candidateData, candidateId);
            });
            pngSlot.candidates = candidateArrayList;
            list.add(pngSlot);
        }
    }

    private static void parseCandidate(ArrayList<PngSlot.Candidate> list, JSONObject data, String id) {
        if (data != null) {
            PngSlot.Candidate candidate = new PngSlot.Candidate();
            candidate.name = data.optString("name");
            candidate.pngUrl = data.optString("png");
            // "name" fills both name and label.
            candidate.label = data.optString("name");
            // isDefault is false when the key is missing.
            candidate.isDefault = data.optBoolean("is_default");
            list.add(candidate);
        }
    }

    /**
     * Holds one entry of the FG "variants" array. Only width and height are read when building
     * templates. The string fields start empty and the sizes start at 0.
     */
    public static class Variant {
        public int height;
        public int width;
        public String photoUrl = "";
        public String id = "";
        public String sku = "";
        public String variantId = "";
        public String identifier = "";
    }
}
