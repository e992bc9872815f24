/*
 * Turns one layout object from a template's JSON into photo slots, caption slots, backgrounds and
 * a few display strings, and answers lookups on them. The JSON constructor runs parseJson, which
 * clears each list before refilling it and then calls onParseFinished as a subclass hook. The
 * lookups scan their list in order and return the first match or null. Template builds one
 * instance per element of its layouts array and shares its key constants with this class.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.layout;

import android.graphics.Color;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.json.JsonUtils;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.CaptionSlot;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.CaptionTransform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Layout2 {

    /**
     * Tag passed to Logger when each caption slot is parsed.
     */
    protected static final String TAG = Layout2.class.getSimpleName();

    @Deprecated
    protected String maskLayer = null;
    protected ArrayList<PngSlot> pngSlots = new ArrayList<PngSlot>();
    protected ArrayList<CaptionSlot> captionSlots = new ArrayList<CaptionSlot>();
    protected String sampleUrl;
    protected String layoutId;

    protected String color;
    // 覆盖层
    protected String overlay;
    // 是否默认
    protected boolean isDefault;
    protected ArrayList<PhotoSlot> photoSlots = new ArrayList<PhotoSlot>();
    protected List<Background> backgrounds = new ArrayList<Background>();

    /**
     * Leaves the lists empty and the strings null until a subclass or parseJson fills them.
     */
    public Layout2() {
    }

    public Layout2(JSONObject layoutJsonObject) {
        // parseJson catches every exception, so malformed input gives a partly filled layout
        // rather than a thrown error.
        parseJson(layoutJsonObject);
    }

    public boolean isFullBleedTemplate() {
        // The base layout always answers false; subclasses may override.
        return false;
    }

    public List<Background> getBackgrounds() {
        // Returns the live list, so callers' changes alter this layout.
        return backgrounds;
    }

    public Background getBackground(String backgroundId) {
        for (final Background bg : backgrounds) {
            // TextUtils.equals treats two nulls as equal, but parsed backgrounds get "" from
            // optString, so a null id matches none of them.
            if (TextUtils.equals(backgroundId, bg.backgroundId)) {
                return bg;
            }
        }
        return null;
    }

    public String getMaskLayer() {
        return maskLayer;
    }

    public String getSampleUrl() {
        return sampleUrl;
    }

    public String getLayoutId() {
        return layoutId;
    }

    public String getColor() {
        return color;
    }

    public ArrayList<PngSlot> getPngSlots() {
        return pngSlots;
    }

    public ArrayList<PhotoSlot> getPhotoSlots() {
        return photoSlots;
    }

    public PhotoSlot getPhotoSlot(final String slotName) {
        if (photoSlots == null && photoSlots.isEmpty()) {
            return null;
        }
        // Match is case-insensitive, so "Front" finds a slot named "front"; a null argument
        // matches nothing because equalsIgnoreCase(null) is false.
        for (final PhotoSlot slot : photoSlots) {
            if (slot.slotName.equalsIgnoreCase(slotName)) {
                return slot;
            }
        }
        return null;
    }

    public ArrayList<CaptionSlot> getCaptionSlots() {
        return captionSlots;
    }

    public CaptionSlot getCaptionSlot(final String name) {
        if (captionSlots != null && captionSlots.size() > 0) {
            for (final CaptionSlot slot : captionSlots) {
                // Unlike getPhotoSlot, this match is exact and case-sensitive.
                if (TextUtils.equals(name, slot.slotName)) {
                    return slot;
                }
            }
        }
        return null;
    }

    public Background getDefaultBackground() {
        // Prefers the first background flagged isDefault and otherwise falls back to the first
        // entry: [A, B(default)] gives B, while [A, B] gives A. It returns null only when the list
        // is empty.
        if (backgrounds != null && backgrounds.size() > 0) {
            for (final Background background : backgrounds) {
                if (background.isDefault) {
                    return background;
                }
            }
            return backgrounds.get(0);
        }
        return null;
    }

    public String getOverlay() {
        return overlay;
    }

    public boolean hasPhotoSlot() {
        return getPhotoSlots().size() > 0;
    }

    protected void parseJson(JSONObject layoutJsonObject) {
        // Everything runs inside one try: an exception partway leaves the fields set so far in
        // place and skips onParseFinished. Each list is cleared first, so calling this again
        // replaces contents instead of appending.
        try {

            layoutId = layoutJsonObject.optString("layout_id");

            // mask_layer maskLayer 已废弃
            maskLayer = layoutJsonObject.optString(Template.KEY_MASK_LAYER);
            // 缩略图
            sampleUrl = layoutJsonObject.optString(Template.KEY_THUMBNAIL);
            overlay = layoutJsonObject.optString(Template.KEY_OVERLAY);
            // A missing color key yields "#000000", not an empty string.
            color = layoutJsonObject.optString("color", "#000000");
            isDefault = JsonUtils.optBoolean(layoutJsonObject, "is_default", false);
            // photo_slot
            photoSlots.clear();
            JSONArray slotsArray = layoutJsonObject.optJSONArray(Template.KEY_PHOTO_SLOT);
            // photo_slot maybe empty
            if (slotsArray != null) {
                for (int i = 0; i < slotsArray.length(); i++) {
                    // Entries that aren't objects are skipped, so an index in photoSlots can be
                    // lower than its index in the JSON array.
                    JSONObject slotJsonObject = slotsArray.optJSONObject(i);
                    if (slotJsonObject != null) {
                        PhotoSlot slot = new PhotoSlot();

                        slot.slotName = slotJsonObject.optString(Template.KEY_NAME);
                        // optDouble without a fallback returns NaN for a missing key, so an absent
                        // x, y, w or h becomes a NaN coordinate.
                        slot.x2 = (float) slotJsonObject.optDouble(Template.KEY_X);
                        slot.y2 = (float) slotJsonObject.optDouble(Template.KEY_Y);
                        slot.width2 = (float) slotJsonObject.optDouble(Template.KEY_W);
                        slot.height2 = (float) slotJsonObject.optDouble(Template.KEY_H);
                        // Scale falls back to 1.0 and rotation to 0, unlike the position fields
                        // above.
                        slot.scale2 = (float) slotJsonObject.optDouble(Template.KEY_ADD_IMAGE_SCALE, 1.0);
                        slot.mirrorName = slotJsonObject.optString("mirror_name");
                        slot.mirrorEditable = JsonUtils.optBoolean(slotJsonObject, "mirror_editable", false);
                        slot.rotate = (float) slotJsonObject.optDouble("slot_rotate", 0.0);
                        slot.maskUrl = slotJsonObject.optString("mask_url");

                        photoSlots.add(slot);
                    }
                }

            }

            // text_slot
            captionSlots.clear();
            JSONArray textSlotArray = layoutJsonObject.optJSONArray(Template.KEY_TEXT_SLOT);
            // text_slot maybe empty
            if (textSlotArray != null) {
                for (int i = 0; i < textSlotArray.length(); i++) {
                    JSONObject textSlotJsonObject = textSlotArray.optJSONObject(i);
                    if (textSlotJsonObject != null) {
                        CaptionSlot slot = new CaptionSlot();
                        slot.slotName = textSlotJsonObject.optString(Template.KEY_NAME);
                        // optInt gives 0 when max_count is absent or not numeric.
                        slot.maxCount = textSlotJsonObject.optInt("max_count");
                        double x = textSlotJsonObject.optDouble(Template.KEY_X);
                        double y = textSlotJsonObject.optDouble(Template.KEY_Y);
                        double width = textSlotJsonObject.optDouble(Template.KEY_W);
                        double height = textSlotJsonObject.optDouble(Template.KEY_H);
                        slot.left = (float)x;
                        slot.top = (float)y;
                        slot.width = (float)width;
                        slot.height = (float)height;
                        // lineHeight and align are fixed here regardless of the JSON; the JSON's
                        // line_height goes into lineHeight2 further down.
                        slot.lineHeight = 1.0f;
                        slot.fontName = textSlotJsonObject.optString(Template.KEY_FACE);
                        slot.faceUrl = textSlotJsonObject.optString(Template.KEY_FACE_URL);
                        slot.align = "center";
                        slot.defaultText = textSlotJsonObject.optString(Template.KEY_DEFAULT_TEXT_KEY);
                        // ANDROID
                        slot.slotScale = (float) textSlotJsonObject.optDouble(Template.KEY_TEXT_SCALE_ANDROID, 1.0);
                        slot.topSpacing = (float) textSlotJsonObject.optDouble(Template.KEY_TEXT_SPACING_ANDROID, 0);
                        slot.slotRotate = (float) textSlotJsonObject.optDouble(Template.KEY_TEXT_TOP_OFFSET_ANDROID, 0);
                        slot.lineSpacing = (float) textSlotJsonObject.optDouble(Template.KEY_LINE_SPACING_ANDROID, 0);
                        slot.topSpacing2 = (float) textSlotJsonObject.optDouble(Template.KEY_TOP_SPACING, 0);

                        try {
                            // parseColor throws IllegalArgumentException for an unknown or empty
                            // string, such as the "" returned for a missing key. The exception is
                            // caught, so slot.color keeps whatever value the new CaptionSlot
                            // already had.
                            slot.color = Color.parseColor(textSlotJsonObject.optString(Template.KEY_COLOR));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        slot.maxLine = textSlotJsonObject.optInt(Template.KEY_MAX_LINE);

                        slot.lineHeight2 = (float) textSlotJsonObject.optDouble(Template.KEY_LINE_HEIGHT, 1);

                        // max_area is optional: if it is absent, slot.offset is left as
                        // constructed; if it is present, missing x and y fall back to 0 and
                        // missing w and h fall back to 1.
                        JSONObject offsetObj = textSlotJsonObject.optJSONObject(Template.KEY_MAX_AREA);
                        if(offsetObj != null) {
                            CaptionTransform offset = new CaptionTransform();
                            offset.left = (float) offsetObj.optDouble(Template.KEY_X, 0);
                            offset.top = (float) offsetObj.optDouble(Template.KEY_Y, 0);
                            offset.width = (float) offsetObj.optDouble(Template.KEY_W, 1);
                            offset.height = (float) offsetObj.optDouble(Template.KEY_H, 1);

                            slot.offset = offset;
                        }


                        captionSlots.add(slot);

                        // Logs the font name, scale, spacing and rotate values of each caption
                        // slot, formatted with the default locale.
                        Logger.debug(TAG, String.format(Locale.getDefault(), "parseLayoutTemplateJson--->%s, %f, %f, %f", slot.fontName, slot.slotScale, slot.topSpacing, slot.slotRotate));
                    }
                }
            }


            // png_slot
            pngSlots.clear();

            JSONArray pngSlotArray = layoutJsonObject.optJSONArray(Template.KEY_PNG_SLOT);
            // png_slot 暂不解析
            if (pngSlotArray != null) {
                for (int i = 0; i < pngSlotArray.length(); i++) {
                }
            }

            // backgrounds
            backgrounds.clear();

            // Backgrounds keep the JSON order, which getDefaultBackground relies on when no entry
            // is flagged as default.
            JSONArray backArray = layoutJsonObject.optJSONArray(Template.KEY_BACKGROUND_LIST);
            if (backArray != null) {
                for (int i=0; i<backArray.length(); i++) {
                    JSONObject bgObject = backArray.optJSONObject(i);
                    if (bgObject != null) {
                        final Background b = new Background();
                        b.name = bgObject.optString("name");
                        b.color = bgObject.optString("color");
                        b.backgroundId = bgObject.optString("background_id");
                        b.title = bgObject.optString("title");
                        b.foreground = bgObject.optString("foreground");
                        b.background = bgObject.optString("background");
                        b.sort = bgObject.optInt("sort");
                        // Defaults to false, so a list with no flagged entry falls back to its
                        // first background.
                        b.isDefault = CommonUtils.optBoolean(bgObject, "is_default", false);
                        b.defaultTextColor = bgObject.optString("default_text_color");

                        final JSONArray textColor = bgObject.optJSONArray("text_color");
                        // A missing text_color key leaves textColors null, while an empty array
                        // gives an empty list; each entry is read through optString.
                        if (textColor != null) {
                            b.textColors = new ArrayList<String>();
                            for (int j=0; j<textColor.length(); j++) {
                                b.textColors.add(textColor.optString(j));
                            }
                        }
                        backgrounds.add(b);
                    }
                }
            }
            // Runs only after every list has been filled without an exception.
            onParseFinished();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Package-private hook that the base class leaves empty; same-package subclasses can override
     * it for post-parse work.
     */
    void onParseFinished() {
        // override me if need
    }
}
