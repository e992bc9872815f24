/*
 * Keeps process-wide mask state in static fields: templates by id, overlay strings, font styles
 * and a text color palette. parseMaskJSON fills them from one config object, handling each section
 * only when its key is present, so a section absent from a later config keeps its earlier values.
 * While parsing it asks FontCache to download the font of every template caption slot and of each
 * non-system font style. The getters hand out the live collections and array, so callers see later
 * parses and any change they make is shared.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.template;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.common.FontCache;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.fonts.FontStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaskConfig {
    public static String maskKey = "mask";
    public static String overlaysKey = "mask_overlays";
    public static String fontsKey = "mask_fonts";
    public static String textColorsKey = "mask_text_colors";

    /**
     * Insertion-ordered, so iteration follows the order in which the mask object's keys iterator
     * returned the templates.
     */
    private static Map<String, MaskTemplate> templates = new LinkedHashMap<>();
    private static HashMap<String, String> overlays = new HashMap<>();
    private static List<FontStyle> fonts = new ArrayList<>();
    /**
     * Stays null until a config carries a non-empty mask_text_colors array.
     */
    private static int[] templateColors = null;


    public static void parseMaskJSON(JSONObject config)
    {

        try {
            JSONObject maskObj = config.optJSONObject(maskKey);
            if(maskObj!=null){
                // Cleared whenever the mask object exists, even an empty one, so an empty mask
                // object leaves no templates.
                templates.clear();
                Iterator<String> iter = maskObj.keys();
                while(iter.hasNext()){
                    String key = iter.next();
                    // Null entries are skipped; the map key becomes the template id, since the
                    // constructor does not set one.
                    if (!maskObj.isNull(key)) {
                        MaskTemplate maskTemplate = new MaskTemplate(maskObj.optJSONObject(key));
                        maskTemplate.setTemplateId(key);
                        templates.put(key, maskTemplate);
                        for (CaptionSlot captionSlot:maskTemplate.getCaptionSlots()){
                            FontCache.getInstance().downloadAndCacheFont(captionSlot.fontUrl);
                        }
                    }
                }

            }

            JSONObject overlayObj = config.optJSONObject(overlaysKey);
            // An empty overlays object, unlike an empty mask object, leaves the previous overlays
            // in place.
            if(overlayObj!=null && overlayObj.length()>0){
                overlays.clear();
                JSONArray nameArr = overlayObj.names();
                for(int i=0; nameArr!=null && i< nameArr.length(); ++i){
                    // Each entry has its own try, so one bad entry is printed and the rest still
                    // load.
                    try {
                        String maskOverlayKey = nameArr.get(i).toString();
                        String maskOverlayValue = overlayObj.optString(maskOverlayKey);
                        overlays.put(maskOverlayKey, maskOverlayValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            JSONObject fontsObj = config.optJSONObject(fontsKey);
            if(fontsObj!=null && fontsObj.length()>0){
                JSONObject maskFontObj = fontsObj.optJSONObject("style");
                if(maskFontObj!=null){
                    JSONArray maskNameArr = maskFontObj.names();
                    // Fonts are replaced only when style has at least one key; keys whose value is
                    // not an object add nothing.
                    if(maskNameArr!=null && maskNameArr.length()>0){
                        fonts.clear();
                        for(int i=0; i< maskNameArr.length(); ++i){
                            try {
                                String key = maskNameArr.get(i).toString();
                                JSONObject fontObj = maskFontObj.optJSONObject(key);
                                if(fontObj!=null){
                                    // The name value feeds both the display and export names;
                                    // scale falls back to 1.0 and offset and spacing to 0.0 when
                                    // absent.
                                    FontStyle mask_font = new FontStyle.Builder()
                                            .withFont_display_name(fontObj.optString("name"))
                                            .withFont_export_name(fontObj.optString("name"))
                                            .withFont_name(fontObj.optString("face"))
                                            .withFace_url_s(fontObj.optString("face_url_s"))
                                            .withText_tracking(fontObj.optInt("text_tracking", 0))
                                            .withUrl(fontObj.optString("face_url"))
                                            .withSortIndex(fontObj.optInt("sort"))
                                            .withSize_scale((float)fontObj.optDouble("text_scale_android", 1.0))
                                            .withTexttopoffset((float)fontObj.optDouble("text_top_offset_android", 0.0))
                                            .withEditFontSize(fontObj.optInt("edit_font_size_android"))
                                            .withLetterSpacing((float)fontObj.optDouble("text_spacing_android", 0.0))
                                            .withMultiline_leading_and((float)fontObj.optDouble("line_spacing_android", 0.0))
                                            .withCodePointRange(fontObj.optString("char_ranges"))
                                            .build();
                                    fonts.add(mask_font);
                                    // Only non-system fonts are downloaded, and only after the
                                    // style has been added to the list.
                                    if(!mask_font.isIs_system_font()){
                                        FontCache.getInstance().downloadAndCacheFont(mask_font.getUrl());
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Sorted once, after every entry is added.
                        sortFonts(fonts);
                    }
                }
            }

            JSONArray textColorsArr = config.optJSONArray(textColorsKey);
            if(textColorsArr!=null && textColorsArr.length()>0){
                // A fresh array replaces the old palette, one parsed color per array position in
                // the same order.
                templateColors = new int[textColorsArr.length()];
                for(int i=0,l=textColorsArr.length(); i<l; ++i){
                    String color = textColorsArr.optString(i);
                    templateColors[i] = CommonUtils.colorWithHexString(color);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for an unknown id.
     */
    public static MaskTemplate getMaskTemplate(String name){
        return templates.get(name);
    }

    public static Map<String, MaskTemplate> getMaskTemplates(){
        return templates;
    }

    public static List<FontStyle> getFonts(){
        return fonts;
    }

    public static FontStyle getFont(String faceName){
        // Linear scan matching face names exactly and case-sensitively; the first match in sorted
        // order wins, null when none match.
        if(fonts !=null && fonts.size()>0){
            for(FontStyle font: fonts){
                if(font.getFont_name().equals(faceName)){
                    return font;
                }
            }
        }
        return null;
    }

    public static int[] getTemplateColors(){
        return templateColors;
    }

    private static void sortFonts(final List<FontStyle> fonts){
        if(null==fonts || fonts.isEmpty()){
            return;
        }
        // Ascending by getSort; Collections.sort is stable, so styles with equal values keep their
        // parse order.
        Collections.sort(fonts, new Comparator<FontStyle>() {
            @Override
            public int compare(FontStyle t0, FontStyle t1) {
                return t0.getSort()-t1.getSort();
            }
        });
    }
}
