/*
 * Holds a caption slot's position, size and styling, defaulting to left alignment, zero kerning
 * and leading, white, and size 12, plus its raw JSON options.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.template;

import android.graphics.Color;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Caption slot
 */
public class MDHolidayCardCaptionSlot implements Serializable {

    public String caption;               // Caption of this slot
    public String fontName;
    public JSONObject optionsObject;

    public float xslot = 0, yslot = 0, wslot = 0, hslot = 0;
    public String align = "LEFT", kerning = "0", leading = "0";
    public boolean isMultiLine = false;
    public int color = Color.WHITE, size = 12;
    public boolean mustEdit = false;

    /**
     * Copies optionsObject into a string map, skipping JSON null values and turning other values
     * to text with String.valueOf, so a number 12 becomes "12"; any exception, including one from
     * a null optionsObject, gives null.
     */
    public HashMap<String, String> getOptionsMap() {
        try {
            HashMap<String, String> optionsMap = new HashMap<>();
            Iterator<String> iterator = optionsObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();

                if(optionsObject.get(key) != JSONObject.NULL) {
                    optionsMap.put(key, String.valueOf(optionsObject.get(key)));
                }
            }

            return optionsMap;
        } catch (Exception e) {
        }

        return null;
    }
}
