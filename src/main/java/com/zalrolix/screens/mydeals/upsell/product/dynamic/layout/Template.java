/*
 * Holds one product template's raw JSON together with its parsed top-level values: canvas size,
 * sort order, mask type, layer, combine type, default layout id, a Layout2 for each layouts entry
 * and the z_order names. The key constants here are read by Layout2 in the same package when it
 * parses slots and backgrounds. The JSON constructor parses at once; the setters then overwrite
 * single values.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.layout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 模板原始数据
 */
public class Template {

    /**
     * Static, non-final, package-visible keys; Layout2 reads several of them, so a change here
     * alters both parsers.
     */
    protected static String KEY_MAX_LINE = "max_line";
    protected static String KEY_ADD_IMAGE_SCALE = "add_image_scale";
    protected static String KEY_FACE_V_ANCHOR = "face_v_anchor";
    protected static String KEY_FACE_MOUTH_W_R = "face_mouth_w_r";
    protected static String KEY_SORT_ORDER = "sort_order";
    protected static String KEY_MASK_TYPE = "mask_type";

    protected static String KEY_OVERLAY = "overlay";

    protected static String KEY_MASK_LAYER = "mask_layer";


    protected static String KEY_PHOTO_SLOT = "photo_slot";
    protected static String KEY_TEXT_SLOT = "text_slot";
    protected static String KEY_PNG_SLOT = "png_slot";

    public static String KEY_BACKGROUND = "background";

    // ---------------- photo_slot
    public static String KEY_NAME = "name";
    /**
     * Used for photo slots, text slots and the max_area box alike.
     */
    public static String KEY_X = "x";
    public static String KEY_Y = "y";
    public static String KEY_W = "w";
    public static String KEY_H = "h";
    public static String KEY_NEED_WIDTH = "need_width";
    public static String KEY_NEED_HEIGHT = "need_height";
    /**
     * Layout2 stores the value under this key as its sampleUrl.
     */
    public static String KEY_THUMBNAIL = "thumbnail";


    // ---------------- end


    // ---------------- text_slot


    protected static String KEY_FACE = "face";
    protected static String KEY_FACE_URL = "face_url";
    protected static String KEY_DEFAULT_TEXT_KEY = "default_text_key";

    public static String KEY_ALIGN = "align";

    protected static String KEY_COLOR = "color";
    protected static String KEY_TEXT_SCALE_ANDROID = "text_scale_android";
    protected static String KEY_TEXT_SPACING_ANDROID = "text_spacing_android";

    protected static String KEY_TEXT_TOP_OFFSET_ANDROID = "text_top_offset_android";

    protected static String KEY_LINE_SPACING_ANDROID = "line_spacing_android";
    protected static String KEY_TOP_SPACING = "top_spacing";

    protected static String KEY_MAX_AREA = "max_area";
    protected static String KEY_LINE_HEIGHT = "line_height";
    // ---------------- end

    // ---------------- background
    public static String KEY_BACKGROUND_LIST = "background_list";
    // ---------------- end

    protected static final String TAG = Template.class.getSimpleName();

    protected String templateId;
    protected ArrayList<Layout2> layouts = new ArrayList<Layout2>();
    /**
     * Keeps a reference to the very object passed to parseTemplateJson, not a copy.
     */
    protected JSONObject templateJson = null;

    /**
     * Parsing sets a missing width or height to 1; the default constructor leaves both at 0 until
     * their setters are called.
     */
    protected int width;
    protected int height;
    /**
     * Layer names in the order given by z_order; it stays empty when the key is absent.
     */
    protected ArrayList<String> zOrder = new ArrayList<String>();
    protected int sortIndex;
    protected int maskType;
    protected String pendingText;

    private String combineType;
    private int layer;

    /**
     * Filled from default_layout_id, with "" when that key is absent.
     */
    protected String defaultLayoutId;

    public Template() {

    }

    public Template(final JSONObject templateJsonObject) {
        parseTemplateJson(templateJsonObject);
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(final String templateId) {
        this.templateId = templateId;
    }

    public String getDefaultLayoutId() {
        return defaultLayoutId;
    }

    public void setDefaultLayoutId(final String layoutId) {
        this.defaultLayoutId = layoutId;
    }

    public ArrayList<Layout2> getLayouts() {
        return layouts;
    }

    public ArrayList<String> getZOrder() {
        return zOrder;
    }

    public int getSort_index() {
        return sortIndex;
    }

    public void setCombine_type(final String combine_type_) {
        combineType = combine_type_;
    }

    public void setLayer(final int layer_) {
        layer = layer_;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int val) {
        width = val;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int val) {
        height = val;
    }

    protected void parseTemplateJson(final JSONObject templateJsonObject) {
        // One try wraps all steps: an exception stops the remaining steps but keeps the fields
        // already assigned.
        try {
            templateJson = templateJsonObject;
            pendingText = "";
            maskType = templateJsonObject.optInt(KEY_MASK_TYPE);
            layer = templateJsonObject.optInt("layer");
            // Size defaults to 1 per side, so {"height":300} gives width 1 and height 300.
            width = templateJsonObject.optInt("width", 1);
            height = templateJsonObject.optInt("height", 1);
            combineType = templateJsonObject.optString("combine_type");

            sortIndex = templateJsonObject.optInt(KEY_SORT_ORDER);
            defaultLayoutId = templateJsonObject.optString("default_layout_id");

            // Cleared first so that re-parsing replaces the layouts instead of appending to them.
            layouts.clear();
            JSONArray layoutsArray = templateJsonObject.optJSONArray("layouts");
            for (int i = 0; i < layoutsArray.length(); ++i) {
                // A non-object element passes null to Layout2, whose own catch then adds a layout
                // with empty lists and null fields.
                layouts.add(new Layout2(layoutsArray.optJSONObject(i)));
            }
            zOrder.clear();
            // z_order is optional, and each of its entries is read as a string through optString.
            JSONArray zOrderArray = templateJsonObject.optJSONArray("z_order");
            if (zOrderArray != null) {
                for (int i = 0; i < zOrderArray.length(); ++i) {
                    zOrder.add(zOrderArray.optString(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
