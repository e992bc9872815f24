/*
 * Photo slot on a raster area. It holds paths for source, thumbnail, mask and png, layout flags,
 * and an optional map of named candidates keyed by emotion. parseCandidates fills that map from a
 * JSON object, and getCandidate and isSentiment read it. A non-empty map is what makes isSentiment
 * true, and useHighResImage reports true for every instance.
 */
package com.zalrolix.wrenda.mode;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class PhotoElement extends RasterArea {
    public String label = "";
    public String sourcePath = null;
    public String thumbnailPath = null;
    public boolean locked = false;
    private boolean hasMultipleSentiments;
    private boolean showOriginal = false;
    public String maskPath = null;
    public String pngPath = null;
    public String positionRefSlot = null;
    public boolean foil = false;
    public String attr = null;

    private boolean rasterElement = false;
    private boolean rasterElementNoColorChange = false;
    private String rasterElementDefaultColor = null;
    /**
     * Starts empty, and parseCandidates only clears and refills it.
     */
    private HashMap<String, Candidate> candidates = new HashMap<>();
    private boolean showInSpine = false;

    public boolean isRasterElement() {
        return rasterElement;
    }

    public void setRasterElement(boolean rasterElement) {
        this.rasterElement = rasterElement;
    }

    public boolean isRasterElementNoColorChange() {
        return rasterElementNoColorChange;
    }

    public void setRasterElementNoColorChange(boolean rasterElementNoColorChange) {
        this.rasterElementNoColorChange = rasterElementNoColorChange;
    }

    public void setRasterElementDefaultColor(String rasterElementDefaultColor) {
        this.rasterElementDefaultColor = rasterElementDefaultColor;
    }

    public boolean isShowOriginal() {
        return showOriginal;
    }

    public void setShowOriginal(boolean showOriginal) {
        this.showOriginal = showOriginal;
    }

    public HashMap<String, Candidate> getCandidates() {
        return candidates;
    }

    /**
     * Returns null for a null or empty emotion, and also for a key that has no candidate.
     */
    public Candidate getCandidate(String emotion) {
        if (candidates == null || TextUtils.isEmpty(emotion))
            return null;

        return candidates.get(emotion);
    }

    public void setHas_multiple_sentiments(boolean has_multiple_sentiments) {
        hasMultipleSentiments = has_multiple_sentiments;
    }

    /**
     * Clears first, so a null object leaves no candidates. For each key with a present value, the
     * png path is made into an internal storage path by LayoutTemplateManager and wrapped with the
     * image loader's file scheme. foil_layer_png and name are stored as given.
     */
    public void parseCandidates(JSONObject jsObj) {
        candidates.clear();
        if (jsObj == null)
            return;

        Iterator<String> iter = jsObj.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if (jsObj.opt(key) != null) {
                JSONObject candidate = jsObj.optJSONObject(key);
                Candidate cand = new Candidate();
                cand.setPng(ImageDownloader.Scheme.FILE.wrap(
                        LayoutTemplateManager.makeInternaleStoragePath(candidate.optString("png"))));
                cand.setFoil_layer_png(candidate.optString("foil_layer_png"));
                cand.setName(candidate.optString("name"));
                candidates.put(key, cand);
            }
        }
    }

    /**
     * True once parseCandidates has stored at least one entry.
     */
    public boolean isSentiment(){
        return candidates != null && candidates.size() > 0;
    }

    public boolean is_show_in_spine() {
        return showInSpine;
    }

    public void setIs_show_in_spine(boolean is_show_in_spine) {
        this.showInSpine = is_show_in_spine;
    }

    /**
     * Always requests the high resolution image for photo elements.
     */
    @Override
    public boolean useHighResImage() {
        return true;
    }

    public static class Candidate implements Serializable {
        /**
         * Gson maps this field to the JSON name png; the other fields keep their Java names.
         */
        @SerializedName("png")
        private String pngPath;
        private String foilLayerPng;
        private String name;

        public String getPng() {
            return pngPath;
        }

        public void setPng(String png) {
            pngPath = png;
        }

        public void setFoil_layer_png(String pngPath) {
            this.foilLayerPng = pngPath;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
