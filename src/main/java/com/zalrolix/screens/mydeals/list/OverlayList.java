/*
 * Builds a map from overlay name to ImageInfo out of a JSON object whose keys are the names and
 * whose values hold two URLs, a size, edge coordinates and an optional margins array. The JSON
 * constructor fills the map once, while the no-argument constructor leaves it empty. getOverlays
 * returns the map field itself, so changes made by callers show up in later lookups.
 */
package com.zalrolix.screens.mydeals.list;

import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.ImageInfo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OverlayList {

    private HashMap<String, ImageInfo> overlays = new HashMap<>();

    public OverlayList(){
    }

    public OverlayList(JSONObject json){

        parseOverlays(json);
    }

    /************************ Internal methods *****************/

    private void parseOverlays(JSONObject json){

        // A null JSON object leaves the map unchanged, which means empty when called from the
        // constructor.
        if(json == null) return;

        if(overlays == null){
            overlays = new HashMap<>();
        }
        overlays.clear();

        JSONArray array = json.names();
        // names() is null for an object with no keys; the loop bound is then 0, so nothing is
        // added.
        for (int i = 0; i < (array!=null?array.length():0); i++) {
            String key = array.opt(i).toString();
            JSONObject obj = json.optJSONObject(key);
            ImageInfo info = new ImageInfo();
            info.url = obj.optString("url");
            info.sampleUrl = obj.optString("sample_url");
            // optDouble returns NaN for missing or non-numeric values, so absent sizes and edges
            // become float NaN.
            info.width = (float) obj.optDouble("width");
            info.height = (float) obj.optDouble("height");

            info.left = (float)obj.optDouble("left");
            info.top = (float)obj.optDouble("top");
            info.right = (float)obj.optDouble("right");
            info.bottom = (float)obj.optDouble("bottom");

            JSONArray marginArray = obj.optJSONArray("margins");
            if(marginArray != null){
                // Margins always have length 8: extra entries are dropped and missing ones stay 0.
                // With no "margins" key, info.margins is not assigned at all.
                int[] margins = new int[8];
                for(int j=0; j<marginArray.length() && j<8; j++){
                    margins[j] = marginArray.optInt(j);
                }
                info.margins = margins;
            }

            overlays.put(key, info);
        }
    }

    /******************* Getters ********************/

    public HashMap<String, ImageInfo> getOverlays(){
        return overlays;
    }
    public ImageInfo getOverlay(String key){
        return overlays.get(key);
    }
    public ImageInfo getDefaultOverlay(){
        // The default is whatever entry is stored under "portrait", or null if there is none.
        return overlays == null ? null : overlays.get("portrait");
    }
}
