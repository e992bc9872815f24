/*
 * Holds, as one process-wide instance, the dynamic product configuration for the currently
 * selected PCU key. parseJSON first fills dynamicPCUs with one PcuConfig per top-level JSON name.
 * setConfigPCUKey then selects a key, resets per-session fields and copies that key's templates,
 * overlays, UI cells, fonts, colors, banners and carousel ids out of DynamicConfigStore. Lookups
 * such as getLayout, getOverlay and getFont read only these copies. Selecting a key also selects
 * its item map in DynamicItemManager, and some setters push values into DynamicUpsellState.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.json.JsonUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.fonts.FontStyle;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.DynamicConfigStore;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.DynamicUiConfig;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.ImageInfo;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Layout2;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Template;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicProductConfig {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static DynamicProductConfig _this;
    /**
     * Empty after clean, so getDynamicPCU returns null until a key is set again.
     */
    private String configPCUKey;
    /**
     * Replaced wholesale by parseJSON and read under the instance lock by the synchronized
     * accessors.
     */
    private HashMap<String, PcuConfig> dynamicPCUs = new HashMap<>();

    private HashMap<String, Template> templates = new HashMap<>();
    private HashMap<String, ImageInfo> overlays = new HashMap<>();
    private HashMap<String, DynamicUiConfig> dynamicUiCells = new HashMap<>();
    private ArrayList<FontStyle> fonts = new ArrayList<>();
    private int[] colors = new int[0];
    /**
     * clean does not reset this map; only cleanCacheLiveBanner does, or a later refresh that finds
     * banners for the new key.
     */
    private HashMap<String, JSONObject> bannerJsons = new HashMap<>();
    private ArrayList<String> carouselIds = new ArrayList<>();


    private String templateId;
    private String skuKey;
    private String dynamicItemId;
    private boolean needCache = false;
    private String trackingFrom;

    private boolean addAnotherWorkflow = false;

    private DynamicProductConfig() {
    }

    public static DynamicProductConfig getInstance() {
        if (_this == null) {
            _this = new DynamicProductConfig();
        }

        return _this;
    }

    /**
     * Each collection is taken from the store only when the key has an entry there; otherwise the
     * field keeps what clean left. Templates, overlays, UI cells, fonts and carousel ids are
     * copied into new collections.
     */
    private void refreshConfig() {
        if (TextUtils.isEmpty(configPCUKey)) {
            return;
        }
        if (DynamicConfigStore.getInstance().getAllDynamicTemplates().get(configPCUKey) != null) {
            templates = new HashMap<>(Objects.requireNonNull(DynamicConfigStore.getInstance().getAllDynamicTemplates().get(configPCUKey)));
        }
        if (DynamicConfigStore.getInstance().getAllDynamicOverlays().get(configPCUKey) != null) {
            overlays = new HashMap<>(Objects.requireNonNull(DynamicConfigStore.getInstance().getAllDynamicOverlays().get(configPCUKey)));
        }
        if (DynamicConfigStore.getInstance().getAllDynamicUis().get(configPCUKey) != null) {
            dynamicUiCells = new HashMap<>(Objects.requireNonNull(DynamicConfigStore.getInstance().getAllDynamicUis().get(configPCUKey)));
        }
        if (DynamicConfigStore.getInstance().getAllDynamicFonts().get(configPCUKey) != null) {
            fonts = new ArrayList<>(Objects.requireNonNull(DynamicConfigStore.getInstance().getAllDynamicFonts().get(configPCUKey)));
        }
        if (DynamicConfigStore.getInstance().getAllDynamicColors().get(configPCUKey) != null) {
            // colors is held by reference, not copied, so it shares its array with the store.
            colors = DynamicConfigStore.getInstance().getAllDynamicColors().get(configPCUKey);
        }
        if (DynamicConfigStore.getInstance().getAllDynamicBanner().get(configPCUKey) != null) {
            // Also held by reference, so changes made through either the store or this field are
            // visible to both.
            bannerJsons = Objects.requireNonNull(DynamicConfigStore.getInstance().getAllDynamicBanner().get(configPCUKey));
        }
        ArrayList<String> carouselIds = DynamicConfigStore.getInstance().getAllDynamicCarouselIds().get(configPCUKey);
        if (carouselIds != null) {
            this.carouselIds = new ArrayList<>(carouselIds);
        }
        // Registers an empty item map for a new key so that setItemMap below always finds an
        // entry.
        if (!DynamicItemManager.getInstance().getAllPCUItems().containsKey(configPCUKey)) {
            HashMap<String, DynamicItem> itemMap = new HashMap<>();
            DynamicItemManager.getInstance().addPCUItems(configPCUKey, itemMap);
        }
        DynamicItemManager.getInstance().setItemMap(configPCUKey);

        setNeedCache(false);
        // Must come after overlays are loaded, and it needs parseJSON to have already produced a
        // PcuConfig for this key.
        setPCUOverlaySizeScale();
    }

    public String getConfigPCUKey() {
        return configPCUKey;
    }

    /**
     * An empty key is ignored and leaves all state unchanged. clean runs even when the key is
     * unchanged. For example, setting "a" twice keeps the banner cache but still resets
     * templateId, skuKey and the other session fields.
     */
    public void setConfigPCUKey(String configPCUKey) {
        if (TextUtils.isEmpty(configPCUKey)) return;
        if (!TextUtils.equals(configPCUKey, this.configPCUKey)) {
            cleanCacheLiveBanner();
        }
        clean();
        this.configPCUKey = configPCUKey;
        refreshConfig();
    }

    public void cleanCacheLiveBanner() {
        bannerJsons.clear();
    }

    /**
     * Leaves dynamicPCUs and bannerJsons untouched. Through setAddAnotherWorkflow it also clears
     * the flag held in DynamicUpsellState.
     */
    public void clean() {
        configPCUKey = "";
        templates.clear();
        overlays.clear();
        dynamicUiCells.clear();
        fonts.clear();
        colors = new int[0];
        carouselIds.clear();

        templateId = "";
        skuKey = "";
        dynamicItemId = "";
        needCache = false;
        trackingFrom = "";
        setAddAnotherWorkflow(false);
    }

    /**
     * Returns the template keys ordered by ascending sort_index; for indices b=1 and a=3 the
     * result is [b, a]. Keys with equal indices keep the HashMap's unspecified iteration order.
     */
    public ArrayList<String> getTemplateIds() {
        ArrayList<String> templateIds = new ArrayList<>();
        Map<String, Template> templates = getInstance().getTemplates();
        if (templates.size() > 0) {
            List<Map.Entry<String, Template>> templateList = new ArrayList<>(templates.entrySet());
            Collections.sort(templateList, (o1, o2) -> o1.getValue().getSort_index() - o2.getValue().getSort_index());
            for (Map.Entry<String, Template> mapping : templateList) {
                templateIds.add(mapping.getKey());
            }
        }
        return templateIds;
    }

    public HashMap<String, Template> getTemplates() {
        return templates;
    }

    public Template getTemplate(String template) {
        if (templates != null) {
            return templates.get(template);
        }
        return null;
    }

    public HashMap<String, JSONObject> getBannerJsons() {
        return bannerJsons;
    }

    public Layout2 getLayout(String template, String layout) {
        Template t = getTemplate(template);
        if (t == null) return null;

        // Returns the first layout whose id matches; TextUtils.equals lets a null id match a null
        // argument.
        for (Layout2 l : t.getLayouts()) {
            if (TextUtils.equals(layout, l.getLayoutId())) {
                return l;
            }
        }
        return null;
    }

    /**
     * @param key portrait landscape
     */
    public ImageInfo getOverlay(String key) {
        if (overlays != null) return overlays.get(key);
        return null;
    }

    /**
     * A square size counts as portrait; for example, 800×800 selects "portrait".
     */
    public ImageInfo getOverlay(int width, int height) {
        ImageInfo overlay = null;
        if (overlays == null) return null;
        if (width <= height) {
            overlay = getOverlay("portrait");
        } else {
            overlay = getOverlay("landscape");
        }
        return overlay;
    }

    public HashMap<String, DynamicUiConfig> getDynamicUiCells() {
        return dynamicUiCells;
    }

    public DynamicUiConfig getUiCell(String key) {
        if (dynamicUiCells != null) return dynamicUiCells.get(key);
        return null;
    }

    public ArrayList<FontStyle> getFonts() {
        return fonts;
    }

    /**
     * Returns the first font whose name matches, or null.
     */
    public FontStyle getFont(String fontName) {
        if (fonts == null) return null;
        for (FontStyle fs : fonts) {
            if (TextUtils.equals(fs.getFont_name(), fontName)) {
                return fs;
            }
        }
        return null;
    }

    public int[] getColors() {
        return colors;
    }

    public ArrayList<String> getCarouselIds() {
        return this.carouselIds;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getSkuKey() {
        return skuKey;
    }

    /**
     * For the deluxe product, the matching Sku is also pushed into DynamicUpsellState.
     */
    public void setSkuKey(String skuKey) {
        this.skuKey = skuKey;
        if (McRibDeluxeManager.getInstance().isDeluxe()) {
            MyDealsProductFactory.Sku skuByKey = MyDealsProductFactory.getInstance().getSkuByKey(skuKey);
            DynamicUpsellState.getInstance().setCurrentSkuInfo(skuByKey);
        }
    }

    public void setDynamicItemId(String dynamicItemId) {
        this.dynamicItemId = dynamicItemId;
    }

    public boolean isNeedCache() {
        return needCache;
    }

    public void setNeedCache(boolean needCache) {
        this.needCache = needCache;
    }

    /**
     * Runs only while the config's overlaySizeScale is not positive, so the value is computed once
     * per PcuConfig and lasts until parseJSON builds new configs. For example, overlay ratios of
     * 0.75 and 1.5 store 0.75.
     */
    public void setPCUOverlaySizeScale() {
        PcuConfig pcuConfig = getDynamicPCU();
        if (pcuConfig == null) return;
        if (pcuConfig.overlaySizeScale > 0) return;
        if (overlays == null || overlays.isEmpty()) return;
        // smallest width/height ratio among the overlays
        float maxScale = 0;
        for (ImageInfo imageInfo : overlays.values()) {
            float scale = imageInfo.width / imageInfo.height;
            // A non-positive running value is replaced by the next ratio.
            if (maxScale <= 0) maxScale = scale;

            if (scale < maxScale) {
                maxScale = scale;
            }
        }
        pcuConfig.overlaySizeScale = maxScale;
    }

    /**
     * Every top-level name becomes a key. The map is cleared before parsing, so a failure returns
     * false and leaves only the entries parsed up to that point. An empty object also returns
     * false with an empty map, because names() then returns null and the resulting exception is
     * caught.
     */
    public synchronized boolean parseJSON(JSONObject json) {
        if (dynamicPCUs == null) {
            dynamicPCUs = new HashMap<>();
        }
        dynamicPCUs.clear();
        try {
            JSONArray ids = json.names();
            for (int i = 0; i < ids.length(); i++) {
                // A name whose value is not a JSON object gives a null argument here; the
                // constructor then throws, and parsing stops with false.
                PcuConfig pcuConfig = new PcuConfig(json.optJSONObject(ids.optString(i)));
                pcuConfig.key = ids.optString(i);
                dynamicPCUs.put(ids.optString(i), pcuConfig);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds a JSON string with the product name and the source. The source is read from
     * MyDealsUpsellManager only on the first call after clean and then reused.
     */
    public String getDynamicTrackingParams() {
        if (getDynamicPCU() == null) return "";

        JSONObject values = new JSONObject();
        try {
            values.put("dynamic_product_name", getDynamicPCU().productNameSingular);
            if (TextUtils.isEmpty(trackingFrom)) {
                trackingFrom = MyDealsUpsellManager.getInstance().getMdUpsellFrom().toString();
            }
            values.put("from", trackingFrom);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return values.toString();
    }

    public synchronized HashMap<String, PcuConfig> getDynamicPCUs() {
        // Returns a copy, so callers can iterate over it without holding the lock.
        return new HashMap<>(dynamicPCUs);
    }

    public synchronized PcuConfig getDynamicPCU() {
        return dynamicPCUs.get(configPCUKey);
    }

    public synchronized DynamicConfigStore.TemplateType getTemplateType() {
        // Requires parseJSON to have produced a config for the current key.
        return dynamicPCUs.get(configPCUKey).templateType;
    }

    /**
     * Non-dynamic products always show the page. Dynamic ones show it only when the template count
     * is not exactly one and a "select_template" UI cell exists; for example, zero templates with
     * that cell present gives true.
     */
    public boolean isShowSelectTemplatePage() {
        if (MyDealsUpsellManager.getInstance().getProduct() != ProductType.DYNAMIC) return true;

        return getInstance().getTemplates().size() != 1 && getInstance().getUiCell("select_template") != null;
    }

    public boolean isAddAnotherWorkflow() {
        return addAnotherWorkflow;
    }

    public void setAddAnotherWorkflow(boolean addAnotherWorkflow) {
        this.addAnotherWorkflow = addAnotherWorkflow;
        DynamicUpsellState.getInstance().setAddAnotherWorkflow(addAnotherWorkflow);
    }

    /**
     * One product's settings parsed from JSON; overlaySizeScale is not read from JSON and is
     * derived later by setPCUOverlaySizeScale.
     */
    public static class PcuConfig {
        public String key;
        public String productNameSingular;
        public String productNamePlural;
        public String template;
        public DynamicConfigStore.TemplateType templateType;
        public String overlay;
        public String ui;
        public String font;
        public String textColor;
        public String ctaButtonUrl;

        public String fgUploadPackageUrl;
        public boolean cartIsPbFormat;
        public int ppi = 120;
        public float fgBlurRatio = 1;
        public boolean isFgStyle;

        @Deprecated
        public int selectTemplateSpace = Integer.MIN_VALUE;
        public float overlaySizeScale;
        public float overlayBlankMargin;

        public PcuConfig(final JSONObject jsonObject) {
            productNameSingular = jsonObject.optString("product_name_singular");
            productNamePlural = jsonObject.optString("product_name_plural");
            template = jsonObject.optString("template");
            // Falls back to "dynamic_v1" when template_type is absent.
            templateType = DynamicConfigStore.TemplateType.fromString(jsonObject.optString("template_type", "dynamic_v1"));
            overlay = jsonObject.optString("overlay");
            ui = jsonObject.optString("ui");
            font = jsonObject.optString("font");
            textColor = jsonObject.optString("text_color");
            // Integer.MIN_VALUE marks a missing value, the same as the field's initial value.
            selectTemplateSpace = jsonObject.optInt("select_template_space", Integer.MIN_VALUE);
            ctaButtonUrl = jsonObject.optString("cta_button_url");
            fgUploadPackageUrl = jsonObject.optString("fg_upload_package_url");
            cartIsPbFormat = JsonUtils.optBoolean(jsonObject, "cart_is_pb_format", false);
            // Uses the same default of 120 as the field initializer, so a missing ppi keeps 120.
            ppi = jsonObject.optInt("ppi", 120);
            // Defaults to 1 when fg_blur_ratio is absent.
            fgBlurRatio = (float) jsonObject.optDouble("fg_blur_ratio", 1);
            isFgStyle = JsonUtils.optBoolean(jsonObject, "is_fg_style", false);
            // Defaults to 0 when overlay_blank_margin is absent.
            overlayBlankMargin = (float) jsonObject.optDouble("overlay_blank_margin", 0.0);
        }
    }

}
