/*
 * Turns one template JSON object into lists of photo slots, caption slots and color options as
 * soon as it is constructed, then answers lookups on them. Parsing runs in a fixed order: base
 * attributes, photo slots, caption slots, then color options, and the last step depends on the
 * caption slots already parsed. Caption slots are found by their content name and color options by
 * a case-insensitive color id. Font colors resolve through a color option and, when present, its
 * per-slot map. The getters return the live list fields, and the template size is fixed rather
 * than read from JSON.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug.slot;

import android.graphics.Color;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Layout template parsed from JSON: photo slots, caption slots and color options.
 */
public class LayoutTemplate {

    protected final static String logTag = LayoutTemplate.class.getSimpleName();

    /**
     * Template size is fixed at 780 by 900 for every template, whatever the JSON holds;
     * templateAspect is 780 / 900, about 0.867, and getWidth and getHeight return these values.
     */
    protected static float templateWidth = 780.f;
    protected static float templateHeight = 900.f;
    protected static float templateAspect = templateWidth / templateHeight;

    protected static String maskLayerKey = "mask_layer";
    protected static String photoSlotKey = "photo_slot";
    protected static String textSlotKey = "text_slot";
    protected static String textOnlyKey = "is_text_only";

    /**
     * Slot geometry keys are public so other classes can read the same JSON fields; photo and
     * caption slots both use name, x, y, w and h.
     */
    public static String nameKey = "name";
    public static String xKey = "x";
    public static String yKey = "y";
    public static String widthKey = "w";
    public static String heightKey = "h";
    public static String thumbnailKey = "thumbnail";

    protected static String faceKey = "face";
    protected static String faceUrlKey = "face_url"; // the font file url
    protected static String defaultTextKey = "default_text_key";
    public static String alignKey = "align";
    protected static String colorKey = "color";
    protected static String textScaleKey = "text_scale_android";
    protected static String textSpacingKey = "text_spacing_android";
    protected static String textTopOffsetKey = "text_top_offset_android";

    // add image scale
    protected static String addImageScaleKey = "add_image_scale";

    protected static String colorOptionsKey = "color_options";
    protected static String colorIdKey = "color_id";
    protected static String fontColorKey = "font_color";
    protected static String buttonKey = "button";
    protected static String colorDefaultKey = "color_default"; // default color id
    // JSON
    protected JSONObject json = null;

    // base members
    protected String templateId;
    /**
     * maskLayer and sampleUrl come from optString, so a missing key gives an empty string rather
     * than null; sampleUrl is read from the "thumbnail" key. templateId is not filled by parsing
     * and stays null until setTemplateId.
     */
    protected String maskLayer;
    protected String sampleUrl;

    // color default_id
    protected String colorDefault;

    // photo slots
    protected ArrayList<PhotoSlot> photoSlots = new ArrayList<PhotoSlot>();

    // caption slots
    protected ArrayList<MugCaptionSlot> captionSlots = new ArrayList<MugCaptionSlot>();


    // Is Text Only. No images for user to add
    protected boolean textOnly = false;

    // color options.
    protected ArrayList<MugColorOption> colorOptions = new ArrayList<MugColorOption>();

    /**
     * Constructor.
     */
    public LayoutTemplate(JSONObject json) {
        parseLayoutTemplateJson(json);
    }

    /**
     * Getters & Setters
     */
    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getMaskLayer() {
        return maskLayer;
    }

    public String getSampleUrl() {
        return sampleUrl;
    }

    public ArrayList<PhotoSlot> getPhotoSlots() {
        return photoSlots;
    }

    public ArrayList<MugCaptionSlot> getCaptionSlots() {
        return captionSlots;
    }

    public PhotoSlot getDefaultPhotoSlot() {
        // The first parsed photo slot is the default; null when the template has none.
        if (photoSlots != null && photoSlots.size() > 0) {
            return photoSlots.get(0);
        }
        return null;
    }


    public MugCaptionSlot getCaptionSlot(String slot) {

        // Finds the caption slot whose content, parsed from its "name" key, equals slot exactly
        // and case-sensitively; the first match wins, and an empty or null name gives null.
        if (!TextUtils.isEmpty(slot)) {
            for (MugCaptionSlot cs : getCaptionSlots()) {
                if (TextUtils.equals(slot, cs.content)) {
                    return cs;
                }
            }
        }
        return null;
    }

    public boolean isTextOnly() {
        return textOnly;
    }

    public MugCaptionSlot getDefaultCaptionSlot() {
        if (captionSlots != null && captionSlots.size() > 0) {
            return captionSlots.get(0);
        }
        return null;
    }

    public ArrayList<MugColorOption> getColorOptions() {
        return colorOptions;
    }

    public boolean hasColorOptions() {
        if (colorOptions != null && colorOptions.size() > 0) {
            return true;
        }
        return false;
    }

    protected MugColorOption getColorOption(String colorId) {
        // Color ids compare case-insensitively and the first match in parse order wins; empty,
        // null and unknown ids give null.
        if (TextUtils.isEmpty(colorId)) {
            return null;
        }

        for (MugColorOption option : colorOptions) {
            if (option.colorId.equalsIgnoreCase(colorId)) {
                return option;
            }
        }

        return null;
    }

    public String getColorOption_MaskLayer(String colorId) {
        final MugColorOption colorOption = getColorOption(colorId);
        if (colorOption != null) {
            return colorOption.maskLayer;
        }
        return null;
    }

    public String getColorOption_Thumbnail(String colorId) {
        final MugColorOption colorOption = getColorOption(colorId);
        if (colorOption != null) {
            return colorOption.thumbnail;
        }
        return null;
    }

    public int getColorOption_FontColor(String colorId) {
        final MugColorOption colorOption = getColorOption(colorId);
        if (colorOption != null) {
            return colorOption.fontColor;
        }
        // Unknown ids fall back to opaque black, 0xff000000 in ARGB.
        return 0xff000000;
    }

    /**
     * Get color options
     * @param colorId       colorId for each color
     * @param slotName      slotName each slot
     * @return              the color of this slot based on different color options.
     */
    public int getColorOptionFontColor(String colorId, String slotName) {
        // Resolution order: an unknown colorId gives black; an option without a per-slot map gives
        // its default fontColor; otherwise the map is read by slotName. The map holds one entry
        // per caption slot name and the Integer found is unboxed, so slotName must be one of those
        // names.
        final MugColorOption colorOption = getColorOption(colorId);
        if (colorOption == null) {
            return 0xff000000;
        }
        HashMap<String, Integer> fontColors = colorOption.fontColors;
        if (fontColors == null || fontColors.isEmpty()) {
            return colorOption.fontColor;
        }
        return fontColors.get(slotName);
    }

    public String getColorDefault() {
        return colorDefault;
    }

    /**
     * Parse json to template object / data structure.
     *
     * @param json
     */
    protected void parseLayoutTemplateJson(JSONObject json) {
        try {
            // Keeps the raw JSON, then fills each section in turn. An exception not caught locally
            // ends parsing in the outer catch, so sections not yet reached stay as they were,
            // which is empty on the first parse.
            this.json = json;

            // =====================      parse base attributes              =====================
            colorDefault = json.optString(colorDefaultKey);
            maskLayer = json.optString(maskLayerKey);
            sampleUrl = json.optString(thumbnailKey);
            textOnly = CommonUtils.optBoolean(json, textOnlyKey, false);

            // =====================      photo slots                        =====================
            photoSlots.clear();
            // Each section clears its list first, so parsing again replaces entries rather than
            // appending.
            JSONArray photoSlotsJson = json.optJSONArray(photoSlotKey);
            if (photoSlotsJson != null) {
                for (int i = 0; i < photoSlotsJson.length(); ++i) {
                    // Non-object entries are skipped. optDouble without a fallback gives NaN for a
                    // missing coordinate or size, while the image scale falls back to 1.0.
                    JSONObject photoSlotJson = photoSlotsJson.optJSONObject(i);
                    if (photoSlotJson != null) {
                        PhotoSlot photoSlot = new PhotoSlot();
                        photoSlot.name = photoSlotJson.optString(LayoutTemplate.nameKey);
                        photoSlot.x = (float) photoSlotJson.optDouble(LayoutTemplate.xKey);
                        photoSlot.y = (float) photoSlotJson.optDouble(LayoutTemplate.yKey);
                        photoSlot.width = (float) photoSlotJson.optDouble(LayoutTemplate.widthKey);
                        photoSlot.height = (float) photoSlotJson.optDouble(LayoutTemplate.heightKey);
                        photoSlot.scale = (float)photoSlotJson.optDouble(addImageScaleKey, 1.0);
                        photoSlots.add(photoSlot);
                    }
                }
            }


            // =====================      caption slots                      =====================
            captionSlots.clear();
            JSONArray textSlotsJson = json.optJSONArray(textSlotKey);

            if (textSlotsJson != null) {
                for (int i = 0; i < textSlotsJson.length(); ++i) {
                    JSONObject captionSlotJson = textSlotsJson.optJSONObject(i);
                    if (captionSlotJson != null) {
                        MugCaptionSlot captionSlot = new MugCaptionSlot();
                        // The slot's "name" key becomes content, which getCaptionSlot and the
                        // per-slot font colors use as the key.
                        captionSlot.content = captionSlotJson.optString(LayoutTemplate.nameKey);
                        captionSlot.left = (float) captionSlotJson.optDouble(LayoutTemplate.xKey);
                        captionSlot.top = (float) captionSlotJson.optDouble(LayoutTemplate.yKey);
                        captionSlot.width = (float) captionSlotJson.optDouble(LayoutTemplate.widthKey);
                        captionSlot.height = (float) captionSlotJson.optDouble(LayoutTemplate.heightKey);
                        captionSlot.lineHeight = 1.f;

                        // Several fields take JSON keys with other names: imageUrl from
                        // default_text_key, slotRotate from text_top_offset_android, reCalculated
                        // from "editable", colorValue from "content_ref", alignValue from "type",
                        // localEdited from "default_text_empty", initial from
                        // "is_first_letter_uppercase_disabled" and slotLabel from
                        // "text_border_color".
                        captionSlot.fontName = captionSlotJson.optString(LayoutTemplate.faceKey);
                        captionSlot.fontUrl = captionSlotJson.optString(LayoutTemplate.faceUrlKey);
                        captionSlot.align = captionSlotJson.optString(LayoutTemplate.alignKey);
                        captionSlot.imageUrl = captionSlotJson.optString(LayoutTemplate.defaultTextKey);
                        captionSlot.slotScale = (float) captionSlotJson.optDouble(LayoutTemplate.textScaleKey, 1.0);
                        captionSlot.topSpacing = (float) captionSlotJson.optDouble(LayoutTemplate.textSpacingKey, 0.0);
                        captionSlot.slotRotate = (float) captionSlotJson.optDouble(LayoutTemplate.textTopOffsetKey, 0.0);
                        captionSlot.reCalculated = CommonUtils.optBoolean(captionSlotJson, "editable", true);

                        captionSlot.colorValue = captionSlotJson.optString("content_ref", "");
                        captionSlot.alignValue = captionSlotJson.optString("type", "");
                        captionSlot.localEdited = CommonUtils.optBoolean(captionSlotJson, "default_text_empty", true);
                        captionSlot.initial = CommonUtils.optBoolean(captionSlotJson, "is_first_letter_uppercase_disabled", false);
                        captionSlot.slotLabel = captionSlotJson.optString("text_border_color", "");

                        // Color.parseColor throws for an empty or unparseable string; catching it
                        // here keeps the slot, with color left at its prior value, and lets
                        // parsing go on.
                        try {
                            captionSlot.color = Color.parseColor(captionSlotJson.optString(LayoutTemplate.colorKey));
                        } catch (Exception exp) {
                            exp.printStackTrace();
                        }

                        captionSlots.add(captionSlot);

                        Logger.debug(logTag, String.format(Locale.getDefault(), "parseLayoutTemplateJson--->%s, %f, %f, %f",
                                captionSlot.fontName, captionSlot.slotScale, captionSlot.topSpacing, captionSlot.slotRotate));
                    }
                }
            }

            // =====================      Color options                      =====================
            colorOptions.clear();
            // Color options come after caption slots because each option's font_colors map is
            // built from the slots already in captionSlots.
            JSONArray colorOptionsJson = json.optJSONArray(LayoutTemplate.colorOptionsKey);
            if (colorOptionsJson != null) {

                for (int i = 0; i < colorOptionsJson.length(); ++i) {
                    JSONObject colorOptionJson = colorOptionsJson.optJSONObject(i);
                    if (colorOptionJson != null) {

                        // Unlike caption colors, font_color is parsed without a local catch: a
                        // missing or bad value throws to the outer catch, dropping this option and
                        // every later one.
                        MugColorOption op = new MugColorOption();
                        op.colorId = colorOptionJson.optString(LayoutTemplate.colorIdKey);
                        op.button = colorOptionJson.optString(LayoutTemplate.buttonKey);
                        op.maskLayer = colorOptionJson.optString(LayoutTemplate.maskLayerKey);
                        op.thumbnail = colorOptionJson.optString(LayoutTemplate.thumbnailKey);

                        // get display color.
                        op.displayColor = colorOptionJson.optString("display_color");

                        // default font color.
                        op.fontColor = Color.parseColor(colorOptionJson.optString(LayoutTemplate.fontColorKey));

                        // parse font colors.
                        JSONObject fontColorsJson = colorOptionJson.optJSONObject("font_colors");
                        if (fontColorsJson != null) {
                            op.fontColors.clear();
                            // Builds one entry per caption slot, keyed by its content. font_colors
                            // must give a parseable color for every slot name, because a missing
                            // name yields an empty string and parseColor then throws, ending
                            // parsing as above. Extra keys in font_colors are ignored.
                            for (int fi = 0; fi < captionSlots.size(); ++fi) {
                                MugCaptionSlot captionSlot = captionSlots.get(fi);
                                op.fontColors.put(captionSlot.content,
                                        Color.parseColor(fontColorsJson.optString(captionSlot.content)));
                            }
                        }
                        colorOptions.add(op);
                    }
                }
            }

        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }


    public float getWidth() {
        return templateWidth;
    }

    public float getHeight() {
        return templateHeight;
    }
}
