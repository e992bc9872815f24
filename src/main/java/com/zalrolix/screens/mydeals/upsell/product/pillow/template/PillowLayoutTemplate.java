/*
 * Turns one layout JSON object into the template used for a pillow product: the mask layer, the
 * thumbnail, a sort index, and ordered lists of photo slots and caption slots. The constructor
 * runs parseLayoutTemplateJson at once, and every getter returns what that parse stored. The first
 * entry of each slot list acts as the default: PillowCaption builds a new caption's font,
 * alignment, color and slot name from the first caption slot. The canvas size is fixed at 1000 by
 * 1000 whatever the JSON contains.
 */
package com.zalrolix.screens.mydeals.upsell.product.pillow.template;

import android.graphics.Color;

import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PillowLayoutTemplate {
    protected final static String logTag = PillowLayoutTemplate.class.getSimpleName();
    //for product pillow
    protected static float templateWidth = 1000f;
    protected static float templateHeight = 1000f;
    /**
     * Evaluated once when the class loads, 1000f / 1000f gives 1.0; it does not follow later
     * changes to templateWidth.
     */
    protected static float pixelScale = templateWidth / 1000f;

    /**
     * JSON key names read by parseLayoutTemplateJson; the public ones are shared with other code.
     */
    protected static String maskLayerKey = "mask_layer";
    protected static String photoSlotKey = "photo_slot";
    protected static String textSlotKey = "text_slot";
    public static String nameKey = "name";
    public static String xKey = "x";
    public static String yKey = "y";
    public static String widthKey = "w";
    public static String heightKey = "h";
    public static String thumbnailKey = "thumbnail";
    protected static String faceKey = "face";
    protected static String faceUrlKey = "face_url";
    protected static String defaultTextKey = "default_text_key";
    public static String alignKey = "align";
    protected static String colorKey = "color";
    protected static String textScaleKey = "text_scale_android";
    protected static String textSpacingKey = "text_spacing_android";
    protected static String textTopOffsetKey = "text_top_offset_android";

    protected static String addImageScaleKey = "add_image_scale";
    protected static String sortIndexKey = "sort_index";

    /**
     * Holds the exact object passed to the constructor, not a copy.
     */
    protected JSONObject json = null;
    protected int sortIndex;

    protected String templateId;

    protected String maskLayer;
    protected String layoutLabel;
    protected String sampleUrl;
    protected ArrayList<PhotoSlot> photoSlots = new ArrayList<PhotoSlot>();
    protected ArrayList<CaptionSlot> captionSlots = new ArrayList<CaptionSlot>();
    protected ArrayList<Object> extraSlots = new ArrayList<Object>();/* array of any extra objects  */

    public PillowLayoutTemplate(JSONObject layoutJSON) {
        this.parseLayoutTemplateJson(layoutJSON);
    }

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

    public ArrayList<CaptionSlot> getCaptionSlots() {
        return captionSlots;
    }


    /**
     * Returns the first parsed photo slot, or null when the layout had none.
     */
    public PhotoSlot getDefaultPhotoSlot() {
        if (photoSlots != null && photoSlots.size() > 0) {
            return photoSlots.get(0);
        }

        return null;
    }

    public CaptionSlot getDefaultCaptionSlot() {
        if (captionSlots != null && captionSlots.size() > 0) {
            return captionSlots.get(0);
        }

        return null;
    }
    /**
     * return the mask layer file path by color option
     *
     * @param colorOption： color option name
     * @return
     */
    public String getColorOption_MaskLayer(String colorOption) {
        return maskLayer;
    }

    /**
     * return the thumbnail path by color opton name
     *
     * @param colorOption： color option name
     * @return
     */
    public String getColorOption_Thumbnail(String colorOption) {
        return sampleUrl;
    }

    /**
     * return the text slot color by color option name
     *
     * @param colorOption： color option name
     * @return
     */
    public int getColorOption_FontColor(String colorOption) {
        if (captionSlots != null && captionSlots.size() > 0) {
            return captionSlots.get(0).color;
        }
        return Color.BLACK;
    }

    public int getSort_index() {
        return sortIndex;
    }

    /**
     * Clearing both lists first means a second call replaces the slots instead of adding to them;
     * an exception thrown mid-parse keeps the slots added before it.
     */
    protected void parseLayoutTemplateJson(JSONObject layoutJson) {
        try {
            json = layoutJson;

            layoutLabel = "";

            // Missing string keys give "", and a missing sort index gives 0.
            maskLayer = layoutJson.optString(maskLayerKey);
            sampleUrl = layoutJson.optString(thumbnailKey);
            sortIndex = layoutJson.optInt(sortIndexKey);

            photoSlots.clear();

            JSONArray photoSlotsJSON = layoutJson.optJSONArray(photoSlotKey);
            if (photoSlotsJSON != null) {
                for (int i = 0; i < photoSlotsJSON.length(); i++) {
                    JSONObject photoSlotJSON = photoSlotsJSON.optJSONObject(i);

                    // Array entries that are not JSON objects are skipped, so slot indexes can
                    // differ from array positions.
                    if (photoSlotJSON == null)
                        continue;

                    PhotoSlot photoSlot = new PhotoSlot();

                    photoSlot.name = photoSlotJSON.optString(nameKey);
                    // optDouble without a fallback gives NaN for a missing coordinate or size;
                    // only the image scale defaults to 1.0.
                    photoSlot.x = (float) photoSlotJSON.optDouble(xKey);
                    photoSlot.y = (float) photoSlotJSON.optDouble(yKey);
                    photoSlot.width = (float) photoSlotJSON.optDouble(widthKey);
                    photoSlot.height = (float) photoSlotJSON.optDouble(heightKey);
                    photoSlot.scale = (float) photoSlotJSON.optDouble(addImageScaleKey, 1.0);

                    photoSlots.add(photoSlot);
                }
            }

            captionSlots.clear();

            JSONArray captionSlotsJSON = layoutJson.optJSONArray(textSlotKey);
            if (captionSlotsJSON != null) {
                for (int i = 0; i < captionSlotsJSON.length(); i++) {
                    JSONObject captionSlotJSON = captionSlotsJSON.optJSONObject(i);

                    if (captionSlotJSON == null)
                        continue;

                    CaptionSlot captionSlot = new CaptionSlot();

                    // The slot's "name" value is stored as content, and lineHeight is always 1.0.
                    captionSlot.content = captionSlotJSON.optString(nameKey);
                    captionSlot.left = (float) captionSlotJSON.optDouble(xKey);
                    captionSlot.top = (float) captionSlotJSON.optDouble(yKey);
                    captionSlot.width = (float) captionSlotJSON.optDouble(widthKey);
                    captionSlot.height = (float) captionSlotJSON.optDouble(heightKey);
                    captionSlot.lineHeight = 1.0f;

                    captionSlot.fontName = captionSlotJSON.optString(faceKey);
                    captionSlot.fontUrl = captionSlotJSON.optString(faceUrlKey);
                    captionSlot.align = captionSlotJSON.optString(alignKey);
                    captionSlot.imageUrl = captionSlotJSON.optString(defaultTextKey);

                    // Missing text tuning keys default to scale 1.0, spacing 0 and offset 0; the
                    // offset value is stored in slotRotate.
                    captionSlot.slotScale = (float) captionSlotJSON.optDouble(textScaleKey, 1.0);
                    captionSlot.topSpacing = (float) captionSlotJSON.optDouble(textSpacingKey, 0.0);
                    captionSlot.slotRotate = (float) captionSlotJSON.optDouble(textTopOffsetKey, 0);


                    // The color is parsed in its own try so a bad value such as "" throws here
                    // without dropping the slot; "#FF0000" parses to opaque red, and on failure
                    // the slot keeps whatever color it already had.
                    try {
                        String colorValue = captionSlotJSON.optString(colorKey);
                        captionSlot.color = Color.parseColor(colorValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    captionSlots.add(captionSlot);

                    Logger.debug(logTag, String.format(Locale.getDefault(), "parseLayoutTemplateJson--->%s, %f, %f, %f", captionSlot.fontName, captionSlot.slotScale, captionSlot.topSpacing, captionSlot.slotRotate));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both dimensions come from the static 1000 values, not from the layout JSON.
     */
    public float getWidth() {
        return templateWidth;
    }

    public float getHeight() {
        return templateHeight;
    }

    /**
     * True only when the first photo slot has x 0, y 0, width 1 and height 1 exactly; a width of
     * 0.98, or no photo slots at all, gives false.
     */
    public boolean isFullBleedTemplate() {
        boolean isFullBleed = false;
        if (photoSlots != null && photoSlots.size() > 0) {
            PhotoSlot firstSlot = photoSlots.get(0);
            if (firstSlot.x == 0 && firstSlot.y == 0 && firstSlot.width == 1 && firstSlot.height == 1) {
                isFullBleed = true;
            }
        }

        return isFullBleed;
    }

    public boolean hasColorOptions() {
        return true;
    }
}
