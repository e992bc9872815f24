/*
 * Extends the mug photo slot with a layout slot's name, position, size, scale, margins, mirroring,
 * rotation, mask URL and drag state. A slot can be built empty, copied from another slot, or read
 * from a JSON object. The JSON form uses this class's own keys, such as xslot, and toJson writes
 * with those same keys. The drag flags are public and are cleared together by resetDragHandle.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.layout;

import com.alnoro.wrenda.commonlibrary.tools.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoSlot extends com.zalrolix.screens.mydeals.upsell.product.mug.slot.PhotoSlot {

    /**
     * Keys of this class's own JSON form; they are distinct from the plain x, y, w and h keys
     * Layout2 reads from template JSON.
     */
    public static String KEY_SLOT_NAME = "pslotName";
    public static String KEY_X = "xslot";
    public static String KEY_Y = "yslot";
    public static String KEY_W = "wslot";
    public static String KEY_H = "hslot";
    public static String KEY_NEED_WIDTH = "need_width";
    public static String KEY_NEED_HEIGHT = "need_height";
    public static String KEY_ADD_IMAGE_SCALE = "add_image_scale";
    public static String KEY_MIRROR_NAME = "mirror_name";
    public static String KEY_MIRROR_EDITABLE = "mirror_editable";
    public static String KEY_SLOT_ROTATE = "slot_rotate";
    public static String KEY_MASK_URL = "mask_url";
    public static String KEY_MARGINS = "margins";
    public static String KEY_IS_FIT_INIT = "isFitInit";

    public String slotName  = "";
    public float x2 = 0;
    public float y2 = 0;
    public float width2 = 0;
    public float height2 = 0;
    public float scale2 = 1;
    /**
     * Eight entries by default; copy shares this array with the source slot rather than
     * duplicating it.
     */
    public int[] margins = new int[8];
    /**
     * Within this class it is assigned only by copy; toJson writes it.
     */
    private boolean isFitInit = false;

    public boolean dragStarted = false;
    public boolean dragMoved = false;
    public boolean dragEnded = false;
    public boolean dragLocked = false;

    public int needWidth;
    public int needHeight;
    public String mirrorName;
    public boolean mirrorEditable;
    public float rotate;
    public String maskUrl;

    public PhotoSlot() {
    }

    public PhotoSlot(PhotoSlot another) {
        copy(another);
    }

    public PhotoSlot(JSONObject json) {
        // A null object leaves every field at its default. For missing keys, optDouble gives NaN,
        // optInt gives 0 and optBoolean gives false. So a missing add_image_scale sets scale2 to
        // NaN rather than keeping the default of 1.
        if(json != null) {
            slotName = json.optString(KEY_SLOT_NAME);
            x2 = (float) json.optDouble(KEY_X);
            y2 = (float) json.optDouble(KEY_Y);
            width2 = (float) json.optDouble(KEY_W);
            height2 = (float) json.optDouble(KEY_H);
            needWidth = json.optInt(KEY_NEED_WIDTH);
            needHeight = json.optInt(KEY_NEED_HEIGHT);
            mirrorName = json.optString(KEY_MIRROR_NAME);
            mirrorEditable = json.optBoolean(KEY_MIRROR_EDITABLE);
            rotate = (float) json.optDouble(KEY_SLOT_ROTATE);
            maskUrl = json.optString(KEY_MASK_URL);
            scale2 = (float) json.optDouble(KEY_ADD_IMAGE_SCALE);
        }
    }

    /**
     * Writes the name, position, size, mirror, rotate, mask and isFitInit fields, but not
     * needWidth, needHeight, scale2 or margins. JSONObject.put rejects NaN and infinite numbers,
     * so a slot holding a NaN coordinate hits the catch and returns null.
     */
    public JSONObject toJson() {
        try {
            final JSONObject json = new JSONObject();
            json.put(KEY_SLOT_NAME, slotName);
            json.put(KEY_X, x2);
            json.put(KEY_Y, y2);
            json.put(KEY_W, width2);
            json.put(KEY_H, height2);
            json.put(KEY_MIRROR_NAME, mirrorName);
            json.put(KEY_MIRROR_EDITABLE, mirrorEditable);
            json.put(KEY_SLOT_ROTATE, rotate);
            json.put(KEY_MASK_URL, maskUrl);
            json.put(KEY_IS_FIT_INIT, isFitInit);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Clears all four drag flags at once so the next gesture starts from a clean state.
     */
    public void resetDragHandle() {
        dragStarted = false;
        dragMoved = false;
        dragEnded = false;
        dragLocked = false;
    }

    /**
     * A null source is logged and leaves this slot unchanged. Otherwise it copies only the fields
     * declared in this class, including drag state and isFitInit. The margins array ends up shared
     * by both slots, so later writes through either slot show in both.
     */
    public void copy(final PhotoSlot another) {
        if (another == null) {
            Logger.error("WDPhotoSlot","copy--->slot==null!");
            return;
        }
        slotName = another.slotName;
        x2 = another.x2;
        y2 = another.y2;
        width2 = another.width2;
        height2 = another.height2;
        needWidth = another.needWidth;
        needHeight = another.needHeight;
        scale2 = another.scale2;
        margins = another.margins;
        mirrorName = another.mirrorName;
        mirrorEditable = another.mirrorEditable;
        rotate = another.rotate;
        maskUrl = another.maskUrl;
        dragStarted = another.dragStarted;
        dragMoved = another.dragMoved;
        dragEnded = another.dragEnded;
        dragLocked = another.dragLocked;
        isFitInit = another.isFitInit;
    }
}
