/*
 * Holds one blanket layout template parsed from a JSON object: its dimensions, group, mask layer,
 * thumbnail URL, size label, sort index, photo slots placed by fractional coordinates, and an
 * ordered list of z-order names. The constructor parses at once, and the id is assigned afterwards
 * through setTemplateId, since the JSON object does not carry it. The ratio type is derived from
 * width and height with TemplateManager.getRatioType rather than read from the JSON.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket.template;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutTemplate {

    protected static final String tag = LayoutTemplate.class.getSimpleName();

    /**
     * JSON key names used by the parser; the public ones are also readable by other classes.
     */
    protected static String widthKey = "width";
    protected static String heightKey = "height";
    protected static String maskLayerKey = "mask_layer";
    protected static String photoSlotKey = "photo_slot";
    protected static String groupIdentifierKey = "group_identifier";
    public static String nameKey = "name";
    public static String xKey = "x";
    public static String yKey = "y";
    public static String wKey = "w";
    public static String hKey = "h";
    public static String thumbnailKey = "thumbnail";
    public static String zOrderKey = "z_order";
    public static String sizeKey = "size";
    public static String sortIndexKey = "sort_index";

    protected String templateId;
    protected int width;
    protected int height;
    protected String maskLayer;
    protected String sampleUrl;
    protected String groupIdentifier;
    protected String size;
    protected ArrayList<PhotoSlot> photoSlots = new ArrayList<>();
    protected ArrayList<String> zOrders = new ArrayList<>();
    /**
     * Survives only if parsing aborts before the sort index is read, for example when width is
     * missing; otherwise optInt replaces it, with 0 when the key is absent.
     */
    protected int sortIndex = 999;

    protected JSONObject json = null;

    /**
     * Replaced during parsing by the derived type, which is null for dimensions other than 30x40,
     * 50x60, 60x80 or their swaps.
     */
    protected TemplateManager.RatioType ratioType = TemplateManager.RatioType.ratio_30x40;

    public LayoutTemplate(JSONObject json) {
        parseLayoutTemplateJson(json);
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String id) {
        this.templateId = id;
    }

    public String getMaskLayer() {
        return maskLayer;
    }

    public String getSampleUrl() {
        return sampleUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getGroupIdentifer() {
        return groupIdentifier;
    }

    public String getSize() {
        return size;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public TemplateManager.RatioType getRatioType() {
        return ratioType;
    }

    public ArrayList<PhotoSlot> getPhotoSlots() {
        return photoSlots;
    }

    public PhotoSlot getPhotoSlot(String name) {
        if (photoSlots == null && photoSlots.isEmpty()) {
            return null;
        }

        // Returns the first slot whose name matches ignoring case, so "Main" finds a slot named
        // "main"; null when none matches.
        for (PhotoSlot slot : photoSlots) {
            if (slot.slotName.equalsIgnoreCase(name)) {
                return slot;
            }
        }

        return null;
    }

    /**
     * Width and height are required: getInt throws if either is missing or not numeric, the
     * exception is logged, and the fields after that point keep their prior values, while those
     * already assigned stay set.
     */
    protected void parseLayoutTemplateJson(JSONObject obj) {
        try {
            this.json = obj;
            width = obj.getInt(widthKey);
            height = obj.getInt(heightKey);
            groupIdentifier = obj.optString(groupIdentifierKey);
            maskLayer = obj.optString(maskLayerKey);
            sampleUrl = obj.optString(thumbnailKey);
            ratioType = TemplateManager.getRatioType(width, height);
            size = obj.optString(sizeKey);
            // An absent sort index becomes 0, so such templates sort ahead of any with a positive
            // index.
            sortIndex = obj.optInt(sortIndexKey);

            // Cleared first so that parsing again replaces the slots instead of appending
            // duplicates.
            photoSlots.clear();
            JSONArray photoSlotsArray = obj.optJSONArray(photoSlotKey);
            if (photoSlotsArray != null) {

                for (int i = 0; i < photoSlotsArray.length(); i++) {
                    JSONObject photoSlotObj = photoSlotsArray.optJSONObject(i);
                    // Entries that are not JSON objects are skipped rather than aborting the whole
                    // list.
                    if (photoSlotObj == null) {
                        continue;
                    }

                    PhotoSlot slot = new PhotoSlot();
                    slot.slotName = photoSlotObj.optString(nameKey);
                    // optDouble yields NaN for a missing or non-numeric coordinate, and it stays
                    // NaN after the cast to float.
                    slot.xRatio = (float) photoSlotObj.optDouble(xKey);
                    slot.yRatio = (float) photoSlotObj.optDouble(yKey);
                    slot.widthRatio = (float) photoSlotObj.optDouble(wKey);
                    slot.heightRatio = (float) photoSlotObj.optDouble(hKey);

                    photoSlots.add(slot);

                }
            }

            zOrders.clear();
            JSONArray zOrderObjs = obj.optJSONArray(zOrderKey);
            if (zOrderObjs != null) {
                for (int i = 0; i < zOrderObjs.length(); i++) {
                    // Kept in array order; non-string entries are coerced to their text form.
                    String zOrder = zOrderObjs.optString(i);
                    zOrders.add(zOrder);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isFullBleedTemplate(){
        return false;
    }
}
