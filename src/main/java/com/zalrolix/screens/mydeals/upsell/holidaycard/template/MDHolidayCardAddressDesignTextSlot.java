/*
 * Describes one editable text area of a card layout, filled by Gson from a layout text entry, with
 * fields named after its JSON keys. getType classifies the slot from its caption, copy()
 * duplicates it for editing, and toCartJSON emits the caption and current text as a single pair.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.template;

import com.google.gson.annotations.Expose;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: Text slot Json
 */
public class MDHolidayCardAddressDesignTextSlot {

    public static enum TEXT_SLOT_TYPE {
        FULL_NAME,
        FAMILY_NAME,
        FIRST_NAME,
        ADDRESS1,
        ADDRESS2,
        CITY_STATE,
        ZIP_CODE,
        MONOGRAM,
        CAPTION_THE
    }

    public float w,h,x,y;
    public String align,font,font_ps;
    public String kerning,leading,caption;
    public String color;
    public String fp_colors;
    public String bold,italic;
    public String size;
    public String multiline;
    public String txt;
    public String txt_placeholder;
    public String must_edit;
    public String kern_1_special;
    public String ignore_safezone;
    public String rotate;
    public String x_auto;
    public String background_color;
    @Expose(deserialize = false, serialize = false)
    public String originalHintTxt = "";

    /**
     * Width sent to the cart; copy() falls back to w while it is 0.
     */
    @Expose(deserialize = false, serialize = false)
    public float finalWidth;

    @Expose(deserialize = false, serialize = false)
    public JSONObject optionsObject;
    @Expose(deserialize = false, serialize = false)
    public TEXT_SLOT_TYPE type;

    public MDHolidayCardAddressDesignTextSlot copy() {
        MDHolidayCardAddressDesignTextSlot slot = new MDHolidayCardAddressDesignTextSlot();
        slot.w = w;
        slot.h = h;
        slot.x = x;
        slot.y = y;
        slot.align = align;
        slot.font = font;
        slot.font_ps = font_ps;
        slot.color = color;
        slot.fp_colors = fp_colors;
        slot.bold = bold;
        slot.italic = italic;
        slot.size = size;
        slot.leading = leading;
        slot.kerning = kerning;
        slot.multiline = multiline;
        slot.txt = txt;
        // originalHintTxt takes the source's txt, so the copy remembers the text it started with.
        slot.originalHintTxt = txt;

        slot.txt_placeholder = txt_placeholder;
        slot.must_edit = must_edit;
        slot.kern_1_special = kern_1_special;
        slot.ignore_safezone = ignore_safezone;
        slot.rotate = rotate;

        slot.caption = caption;
        slot.x_auto = x_auto;
        slot.background_color = background_color;

        // A slot whose finalWidth was never set takes its layout width; for example finalWidth 0
        // and w 180 gives 180.
        slot.finalWidth = finalWidth == 0 ? w : finalWidth;

        try {
            // Round-tripping through a string gives the copy its own JSON object, so edits to one
            // slot's options don't reach the other.
            slot.optionsObject = new JSONObject(optionsObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        slot.type = this.type;

        return  slot;
    }
    public TEXT_SLOT_TYPE getType() {
        if(caption.equalsIgnoreCase("Name")) {
            return TEXT_SLOT_TYPE.FULL_NAME;
        }
        else if(caption.equalsIgnoreCase("Names")) {
            return TEXT_SLOT_TYPE.FIRST_NAME;
        }
        else if(caption.equalsIgnoreCase("The")) {
            return TEXT_SLOT_TYPE.CAPTION_THE;
        }
        else if(caption.contains("Family")) {
            return TEXT_SLOT_TYPE.FAMILY_NAME;
        }
        else if(caption.contains("Address Line 1")) {
            return TEXT_SLOT_TYPE.ADDRESS1;
        }
        else if(caption.contains("Address Line 2")) {
            return TEXT_SLOT_TYPE.ADDRESS2;
        }
        else if(caption.contains("City")) {
            return TEXT_SLOT_TYPE.CITY_STATE;
        }
        else if(caption.contains("Zip")) {
            return TEXT_SLOT_TYPE.ZIP_CODE;
        }
        else if(caption.contains("Monogram")) {
            return TEXT_SLOT_TYPE.MONOGRAM;
        }

        return TEXT_SLOT_TYPE.FULL_NAME;
    }

    public boolean isCenter() {
        return this.align.equalsIgnoreCase("CENTER");
    }

    /**
     * Returns a one-key object, caption to txt, or null if put throws.
     */
    public JSONObject toCartJSON() {
        try {
            JSONObject slotJSON = new JSONObject();
            slotJSON.put(caption, txt);

            return slotJSON;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A fixed limit of 30 characters for every slot, whatever its size.
     */
    public int getMaxCharCount() {
        return 30;
    }
}
