/*
 * Models a menu bar background as one of three kinds: colour, pattern or theme. parseString picks
 * the concrete fill from a string's prefix. toString hands back the JSON the fill was built from,
 * or null when none was given.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.info.DeveloperPreferences;

import org.json.JSONObject;

public abstract class BackgroundFill {

    public abstract String getColorName();

    public static enum FillType {
        COLOR, PATTERN, THEME
    }

    /**
     * Defaults to COLOR and is protected so subclasses can record their own kind.
     */
    protected FillType type = FillType.COLOR;
    private JSONObject json = null;

    public BackgroundFill(JSONObject json) {
        this.json = json;
    }

    public FillType getType() {
        return type;
    }

    /**
     * Null or empty input, a "#" string the hex parser rejects, or an exception from either lookup
     * all yield null.
     */
    public static BackgroundFill parseString(String str) {
        BackgroundFill fill = null;
        if (!TextUtils.isEmpty(str)) {
            try {
                if (str.startsWith("#")) {
                    try {
                        // Called only to validate the string; its result is dropped.
                        CommonUtils.colorWithHexString(str);
                        fill = new ColorFill(str);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                } else if (str.startsWith("theme_")) {
                    fill = DeveloperPreferences.getThemeByName(str);
                } else {
                    fill = DeveloperPreferences.getPatternByName(str);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return fill;
    }

    @Override
    public String toString() {
        if (json != null) {
            return json.toString();
        }

        return null;

    }
}
