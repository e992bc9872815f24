/*
 * Parses a journal layout template from JSON: the constructor passes the object to
 * parseLayoutTemplateJson, which reads the thumbnail and sort index from the root, the mask layer,
 * photo slots and caption slots from "front", and only a mask layer from "back". The getters
 * expose these results, while width and height come from the static cover size rather than from
 * the JSON. The color-option methods ignore their color argument and answer from the thumbnail and
 * the first caption slot. Parsing errors are caught, so a partly read template can still be
 * returned. The template id is not parsed and is set only through setTemplateId.
 */
package com.zalrolix.screens.mydeals.upsell.product.journal.layout;

import android.graphics.Color;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.CaptionSlot;
import com.zalrolix.screens.mydeals.upsell.product.mug.slot.PhotoSlot;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/************************************************************************
 * This POJO analyzer json data to shape Journal layoutTemplate
 ***********************************************************************/

public class JournalLayoutTemplate {

    protected static final String TAG = JournalLayoutTemplate.class.getSimpleName();

    /**
     * Cover dimensions shared by every instance; getWidth and getHeight return these, and
     * aspectRatio is derived from them.
     */
    public static float defaultWidth = 800;//cover width
    public static float defaultHeight = 1121;//cover height
    public static String keyX = "x";
    public static String keyY = "y";
    public static String keyW = "w";
    public static String keyH = "h";
    public static String keyName = "name";
    public static String keyThumbnail = "thumbnail";
    public static String keyAlign = "align";

    /**
     * Computed once when the class loads: 800 / 1121 ≈ 0.7136, width over height.
     */
    protected static float aspectRatio = defaultWidth / defaultHeight;
    protected static String keyMaskLayer = "mask_layer";
    protected static String keyPhotoSlot = "photo_slot";
    protected static String keyTextSlot = "text_slot";
    protected static String keyFace = "face";
    protected static String keyFaceUrl = "face_url";
    protected static String keyDefaultTextKey = "default_text_key";
    protected static String keyColor = "color";
    protected static String keyTextScale = "text_scale_android";
    protected static String keyTextSpacing = "text_spacing_android";
    protected static String keyTextTopOffset = "text_top_offset_android";
    protected static String keyAddImageScale = "add_image_scale";
    protected static String keySortIndex = "sort_index";


    /**
     * Set only through setTemplateId; parseLayoutTemplateJson does not read an id from the JSON.
     */
    protected String templateId;
    protected String templateName;
    protected String maskLayer;
    protected String backMaskLayer;
    protected String sampleUrl;
    protected int sortIndex;
    protected ArrayList<PhotoSlot> photoSlots = new ArrayList<>();
    protected ArrayList<CaptionSlot> captionSlots = new ArrayList<>();
    protected ArrayList<Object> extras = new ArrayList<>();
    protected JSONObject sourceJson = null;

    public JournalLayoutTemplate(JSONObject json) {
        parseLayoutTemplateJson(json);
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String value) {
        templateId = value;
    }

    public float getWidth() {
        return defaultWidth;
    }

    public float getHeight() {
        return defaultHeight;
    }

    public String getMaskLayer() {
        return maskLayer;
    }


    /**
     * Index 0 gives the front mask layer and 1 the back one; any other index, including a negative
     * one, falls back to the front layer.
     */
    public String getMaskLayer(int index) {
        switch (index) {
            case 0:
                return maskLayer;
            case 1:
                return backMaskLayer;
        }
        return maskLayer;
    }

    public String getSampleUrl() {
        return sampleUrl;
    }

    /**
     * Answers true for every template.
     */
    public boolean hasColorOptions() {
        return true;
    }

    public ArrayList<PhotoSlot> getPhotoSlots() {
        return photoSlots;
    }

    public ArrayList<CaptionSlot> getCaptionSlots() {
        return captionSlots;
    }

    /**
     * Returns the first parsed photo slot, or null when the front JSON had none.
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
     * The color argument is not used; every color maps to the same URL read from the "thumbnail"
     * key.
     */
    public String getColorOption_Thumbnail(String color) {
        return sampleUrl;
    }

    /**
     * The color argument is not used; the font color comes from the first caption slot, so a slot
     * parsed from "#FF0000" yields 0xFFFF0000, and Color.BLACK is returned when no caption slots
     * were parsed.
     */
    public int getColorOption_FontColor(String color) {
        if (captionSlots != null && captionSlots.size() > 0) {
            return captionSlots.get(0).color;
        }
        return Color.BLACK;
    }

    public int getSort_index() {

        return sortIndex;
    }

    protected void parseLayoutTemplateJson(JSONObject root) {
        try {
            this.sourceJson = root;
            this.templateName = "";
            // optString gives an empty string and optInt gives 0 when the key is missing, so an
            // absent thumbnail or sort index does not throw.
            this.sampleUrl = root.optString(keyThumbnail);
            this.sortIndex = root.optInt(keySortIndex);
            // optJSONObject yields null when a side is missing or is not an object, and that side
            // is then skipped entirely.
            JSONObject frontJson = root.optJSONObject("front");
            JSONObject backJson = root.optJSONObject("back");

            if (frontJson != null) {
                this.maskLayer = frontJson.optString(keyMaskLayer);

                photoSlots.clear();
                JSONArray photo_slot = frontJson.optJSONArray(keyPhotoSlot);
                if (photo_slot != null) {
                    for (int index = 0; index < photo_slot.length(); index++) {
                        JSONObject photo_slot_json = photo_slot.optJSONObject(index);
                        // Array entries that are not JSON objects are skipped, so a slot's
                        // position in the list can differ from its position in the array.
                        if (photo_slot_json != null) {
                            PhotoSlot pSlot = new PhotoSlot();
                            pSlot.name = photo_slot_json.optString(keyName);
                            // optDouble without a fallback returns NaN for a missing or
                            // non-numeric key, so a slot lacking x, y, w or h carries NaN in that
                            // field.
                            pSlot.x = (float) photo_slot_json.optDouble(keyX);
                            pSlot.y = (float) photo_slot_json.optDouble(keyY);
                            pSlot.width = (float) photo_slot_json.optDouble(keyW);
                            pSlot.height = (float) photo_slot_json.optDouble(keyH);

                            // Image scale defaults to 1.0 when add_image_scale is absent.
                            pSlot.scale = (float) photo_slot_json.optDouble(keyAddImageScale, 1.0);
                            photoSlots.add(pSlot);
                        }
                    }
                }


                captionSlots.clear();
                JSONArray captionJsonArr = frontJson.optJSONArray(keyTextSlot);
                if (captionJsonArr != null) {
                    for (int index = 0; index < captionJsonArr.length(); index++) {
                        JSONObject caption_json = captionJsonArr.optJSONObject(index);
                        if (caption_json != null) {
                            CaptionSlot cSlot = new CaptionSlot();
                            // The slot's "name" becomes its caption content, and default_text_key
                            // is stored in imageUrl.
                            cSlot.content = caption_json.optString(keyName);
                            cSlot.left = (float) caption_json.optDouble(keyX);
                            cSlot.top = (float) caption_json.optDouble(keyY);
                            cSlot.width = (float) caption_json.optDouble(keyW);
                            cSlot.height = (float) caption_json.optDouble(keyH);
                            // Line height is fixed at 1 for every caption slot; the JSON has no
                            // key for it.
                            cSlot.lineHeight = 1.f;
                            cSlot.fontName = caption_json.optString(keyFace);
                            cSlot.fontUrl = caption_json.optString(keyFaceUrl);
                            cSlot.align = caption_json.optString(keyAlign);

                            cSlot.imageUrl = caption_json.optString(keyDefaultTextKey);

                            // Scale defaults to 1.0, and spacing and top offset default to 0.0;
                            // the top-offset value is stored in slotRotate.
                            cSlot.slotScale = (float) caption_json.optDouble(keyTextScale, 1.0);
                            cSlot.topSpacing = (float) caption_json.optDouble(keyTextSpacing, 0.0);
                            cSlot.slotRotate = (float) caption_json.optDouble(keyTextTopOffset,0.0);

                            // Color.parseColor throws IllegalArgumentException for an empty or
                            // unknown color string; it is caught here so the slot is still added,
                            // keeping the color value CaptionSlot started with.
                            try {
                                cSlot.color = Color.parseColor(caption_json.optString(keyColor));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            this.captionSlots.add(cSlot);

                            // Formats with the default locale, so decimals in the log may print
                            // with a comma on some devices.
                            Logger.debug(TAG, String.format(Locale.getDefault(),"parseLayoutTemplateJson--->%s, %f, %f, %f",
                                    cSlot.fontName,cSlot.slotScale,cSlot.topSpacing,cSlot.slotRotate));
                        }
                    }
                }
            }

            // Only the mask layer is read from the back side; no slots are parsed for it.
            if (backJson != null) {
                this.backMaskLayer = backJson.optString(keyMaskLayer);
            }
        } catch (Exception e) {
            // An unexpected exception stops parsing where it happened; slots already added and
            // fields already set remain.
            e.printStackTrace();
        }
    }


}
