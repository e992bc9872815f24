/*
 * Describes a solid-colour background fill, built either from a JSON object that carries its own
 * caption and raster colours or from a bare hex string. For a bare hex string, the caption and
 * raster colours are looked up in DeveloperPreferences. Equality and hashing compare hex strings
 * without regard to case.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.graphics.Color;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.info.DeveloperPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class ColorFill extends BackgroundFill {

    private String colorHex, rasterColor;
    private int captionColors[];

    public ColorFill(JSONObject json) {
        super(json);

        // Stored as given, without the hex check that the raster colour gets below.
        colorHex = json.optString("name");

        JSONArray jsonCaption = json.optJSONArray("caption");
        if (jsonCaption != null) {
            captionColors = new int[jsonCaption.length()];
            for (int i = 0; i < jsonCaption.length(); i++) {
                try {
                    // A caption entry that fails to parse becomes white, so the array keeps one
                    // slot per JSON entry; with no "caption" array the field stays null.
                    captionColors[i] = CommonUtils.colorWithHexString(jsonCaption.optString(i));
                } catch (Exception e) {
                    e.printStackTrace();
                    captionColors[i] = Color.WHITE;
                }
            }
        }

        rasterColor = json.optString("raster_color");
        try {
            // An empty or unparseable raster colour is normalised to null, so callers only need to
            // test for null.
            if (!TextUtils.isEmpty(rasterColor)) {
                CommonUtils.colorWithHexString(this.rasterColor);
            } else {
                this.rasterColor = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.rasterColor = null;
        }

    }

    public ColorFill(String colorHex) {
        super(null);
        try {
            CommonUtils.colorWithHexString(colorHex);
            this.colorHex = colorHex;
        } catch (Exception e) {
            e.printStackTrace();
            // An invalid hex string falls back to white's hex form, and the lookups below receive
            // that instead of the rejected string.
            this.colorHex = CommonUtils.hexStringForColor(Color.WHITE);
        }

        this.captionColors = DeveloperPreferences.getCatptionColors(this.colorHex);
        this.rasterColor = DeveloperPreferences.getRasterColorForBgColor(this.colorHex);
    }

    public String getColorHex() {
        return colorHex;
    }

    public int getColorInt() {
        // Parses the stored hex string on every call rather than caching an int.
        return CommonUtils.colorWithHexString(colorHex);
    }

    public int[] getCaptionColors() {
        return captionColors;
    }

    public String getRasterColor() {
        return rasterColor;
    }

    @Override
    public String getColorName() {
        return colorHex;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        ColorFill rhs = (ColorFill) obj;

        // Types must match exactly while hex strings are compared ignoring case, so "#ff0000" and
        // "#FF0000" are equal.
        boolean result = (rhs.getType() == this.getType() && rhs.getColorHex().equalsIgnoreCase(colorHex));
        if (result == false) {
            result = super.equals(obj);
        }

        return result;
    }

    @Override
    public int hashCode() {
        int hash = 17;

        int typeHash = (this.getType() != null) ? this.getType().ordinal() : 0;
        hash = typeHash * 31 + hash;

        // Upper-casing keeps the hash in line with the case-insensitive equals; for a COLOR fill
        // the type step gives 0 * 31 + 17 = 17, so the result is hex.toUpperCase().hashCode() * 31
        // + 17.
        int nameHash = (this.colorHex != null) ? this.colorHex.toUpperCase().hashCode() : 0;
        hash = nameHash * 31 + hash;

        return hash;
    }
}
