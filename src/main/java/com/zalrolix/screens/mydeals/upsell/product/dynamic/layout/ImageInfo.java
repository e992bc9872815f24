/*
 * Reads one image's description from a JSON object into a serializable value: its URL, sample URL,
 * size, four edge offsets and up to eight integer margins. Every numeric key that is missing falls
 * back to zero, and strings fall back to empty.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.layout;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 图片信息
 */
public class ImageInfo implements Serializable {

    public String url = "";
    public String sampleUrl = "";
    public float width = 0;
    public float height = 0;
    public float left = 0;
    public float top = 0;
    public float right = 0;
    public float bottom = 0;
    /**
     * Holds eight entries by default; fromJson swaps in a fresh eight-entry array only when the
     * JSON has a margins array.
     */
    public int[] margins = new int[8];

    public static ImageInfo fromJson(final JSONObject obj) {
        final ImageInfo info = new ImageInfo();
        info.url = obj.optString("url");
        info.sampleUrl = obj.optString("sample_url");
        info.width = (float) obj.optDouble("width", 0);
        info.height = (float) obj.optDouble("height", 0);
        info.left = (float) obj.optDouble("left", 0);
        info.top = (float) obj.optDouble("top", 0);
        info.right = (float) obj.optDouble("right", 0);
        info.bottom = (float) obj.optDouble("bottom", 0);
        final JSONArray marginsArray = obj.optJSONArray("margins");
        if(marginsArray != null) {
            final int[] margins = new int[8];
            // Copies at most eight values; extras are dropped and absent ones stay 0, so [4,6]
            // gives {4,6,0,0,0,0,0,0}. optInt turns non-numeric entries into 0.
            for (int i=0; i<marginsArray.length() && i < 8; i++) {
                margins[i] = marginsArray.optInt(i);
            }
            info.margins = margins;
        }

        if (TextUtils.isEmpty(info.url) == false) {
            validateUrl(info.url);
        }
        return info;
    }

    private static void validateUrl(String s) {
    }

}
