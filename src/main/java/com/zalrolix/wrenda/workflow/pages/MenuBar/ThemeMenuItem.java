/*
 * Builds a theme-type background fill from a JSON entry, holding a name, an icon, an ordered list
 * of page fills and a cover fill. Each fill is resolved by key through DeveloperPreferences
 * lookups. Keys starting with # are looked up as colors, keys starting with theme_ are ignored,
 * and all other keys are looked up as patterns. Equality and hashing match on type and on the name
 * ignoring case, as in the pattern item.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.graphics.Color;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.info.DeveloperPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeMenuItem extends BackgroundFill {

    private String name;
    private String icon;
    private BackgroundFill coverBg = null;

    /**
     * Page fills in page_loop order; the list stays empty when the array is missing or nothing
     * resolves.
     */
    private List<BackgroundFill> items = new ArrayList<BackgroundFill>();

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public List<BackgroundFill> getItems() {
        return items;
    }

    public BackgroundFill getCoverBg(){
        return coverBg;
    }
    private String rasterColor = null;
    @Override
    public String getColorName() {
        return name;
    }

    public ThemeMenuItem(JSONObject element){
        super(element);
        this.type = FillType.THEME;
        this.name = element.optString("name");
        this.icon = element.optString("icon");
        JSONArray loops = element.optJSONArray("page_loop");
        if(loops!=null && loops.length()>0){
            for(int k=0; k<loops.length(); k++){
                String key = loops.optString(k);
                // For example, the keys "", "#abc", "theme_sea" and "dots" lead to a color lookup
                // for the second, a pattern lookup for the fourth and nothing for the others;
                // lookups that return null are dropped.
                if(TextUtils.isEmpty(key))
                    continue;
                if(key.startsWith("#")){
                    BackgroundFill fill = DeveloperPreferences.getColorByName(key);
                    if(fill!=null){
                        this.items.add(fill);
                    }
                } else if(!key.startsWith("theme_")){
                    BackgroundFill fill = DeveloperPreferences.getPatternByName(key);
                    if(fill!=null){
                        this.items.add(fill);
                    }
                }
            }
        }

        // The cover key follows the same prefix rules, with white as the default.
        coverBg = resolveCover(element.optString("cover"));


        // Kept only if it parses as a hex color; an empty or unparsable value becomes null.
        rasterColor = element.optString("raster_color");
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

    @Override
    public boolean equals(Object obj) {
        if ( obj == null )
            return false;

        if ( obj == this )
            return true;

        if ( obj.getClass() != getClass() )
            return false;

        ThemeMenuItem nobj = (ThemeMenuItem) obj;

        if ( nobj.getType() == this.getType() && nobj.getName().equalsIgnoreCase(this.name))
            return true;

        return super.equals(obj);
    }

    /**
     * White is returned only for an empty key or a theme_ key; the result of a color or pattern
     * lookup is returned as is, even when it is null.
     */
    private BackgroundFill resolveCover(String coverstr){
        if(!TextUtils.isEmpty(coverstr)) {
            if (coverstr.startsWith("#")) {
                return DeveloperPreferences.getColorByName(coverstr);
            } else if (!coverstr.startsWith("theme_")) {
                return DeveloperPreferences.getPatternByName(coverstr);
            }
        }
        return new ColorFill(CommonUtils.hexStringForColor(Color.WHITE));
    }

    @Override
    public int hashCode() {
        // Same formula as the pattern item, so names that differ only in case hash alike.
        int hash = (null == this.getType() ? 0 : this.getType().ordinal()) * 31 + 17;
        hash = (null == this.name ? 0 : this.name.toUpperCase().hashCode()) * 31 + hash;

        return hash;
    }

}
