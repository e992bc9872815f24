/*
 * Turns one pattern entry of a JSON catalogue into a pattern-type background fill. The fill
 * carries file names for regular and square layouts, caption colors and an optional raster color.
 * All parsing happens in the constructor, and the getters only return what it stored. Equality and
 * hashing treat two items of this class and type as equal when their names match ignoring case.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.graphics.Color;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatternMenuItem extends BackgroundFill {

    private String ipsPattern;

    private String name = null;

    public String getIcon() {
        return icon;
    }

    public String getPatternFile(boolean square) {
        return square ? patternFileSquare : patternFile;
    }

    /**
     * The square variants have no fallback, so they can be empty strings, while the regular cover
     * and back names fall back to patternFile.
     */
    public String getPatternCoverFile(boolean square) {
        return square ? patternCoverFileSquare : patternCoverFile;
    }

    public String getPatternBackFile(boolean square) {
        return square ? patternBackFileSquare : patternBackFile;
    }

    private String icon = null;
    private String patternFile = null;
    private String patternCoverFile = null;
    private String patternBackFile = null;

    private String patternFileSquare = null;
    private String patternCoverFileSquare = null;
    private String patternBackFileSquare = null;

    /**
     * The constructor always overwrites this value; a missing isLightColor key gives false.
     */
    private boolean lightColor = true;
    private int[] captionColors = null;

    private String rasterColor = null;

    public String getName() {
        return name;
    }

    public PatternMenuItem(JSONObject pattern){
        super(pattern);
        // optString yields an empty string rather than null for a missing key, so these string
        // fields are non-null after construction.
        ipsPattern = pattern.optString("ipsPattern");

        this.name = pattern.optString("name");
        this.icon = pattern.optString("icon");
        this.patternFile = pattern.optString("patternFile");
        this.type = FillType.PATTERN;
        this.lightColor = pattern.optBoolean("isLightColor");

        this.patternCoverFile = pattern.optString("patternCoverFile");
        this.patternBackFile = pattern.optString("patternBackFile");

        this.patternFileSquare = pattern.optString("patternFileSquare");
        this.patternCoverFileSquare = pattern.optString("patternCoverFileSquare");
        this.patternBackFileSquare = pattern.optString("patternBackFileSquare");

        // Cover and back images reuse the main pattern file when they are not given.
        if(TextUtils.isEmpty(this.patternCoverFile)){
            this.patternCoverFile = this.patternFile;
        }
        if(TextUtils.isEmpty(this.patternBackFile)){
            this.patternBackFile = this.patternFile;
        }

        // Null when the JSON has no caption array; otherwise there is one color per entry, with
        // white for any entry that fails to parse, so indexes still line up with the JSON.
        JSONArray clr = pattern.optJSONArray("caption");
        if(clr!=null){
            captionColors = new int[clr.length()];
            for(int i = 0; i < clr.length(); i++){
                try {
                    captionColors[i] = CommonUtils.colorWithHexString(clr.optString(i));
                } catch (Exception e){
                    e.printStackTrace();
                    captionColors[i] = Color.WHITE;
                }
            }
        }

        // The original string is kept only if it parses as a hex color; an empty or unparsable
        // value becomes null.
        rasterColor = pattern.optString("raster_color");
        try {
            if (! TextUtils.isEmpty(rasterColor)) {
                CommonUtils.colorWithHexString(rasterColor);
            } else {
                rasterColor = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            rasterColor = null;
        }


    }

    public boolean isLightColor() {
        return lightColor;
    }

    public int[] getCaptionColors(){
        return this.captionColors;
    }

    public String getRasterColor() {
        return rasterColor;
    }

    @Override
    public String getColorName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if ( obj == null )
            return false;

        if ( obj == this )
            return true;

        if ( obj.getClass() != getClass() )
            return false;

        PatternMenuItem nobj = (PatternMenuItem) obj;

        // Names are compared ignoring case; if they do not match, the parent class decides.
        if ( nobj.getType() == this.getType() && nobj.getName().equalsIgnoreCase(this.name))
            return true;

        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Upper-casing the name gives names that differ only in case the same hash, matching
        // equals: hash = upper-case name hash * 31 + (type ordinal * 31 + 17).
        int hash = (null == this.getType() ? 0 : this.getType().ordinal()) * 31 + 17;
        hash = (null == this.name ? 0 : this.name.toUpperCase().hashCode()) * 31 + hash;

        return hash;
    }

}
