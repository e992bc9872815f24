/*
 * Turns one screen's section of the dynamic UI JSON into styles. Every key whose value is an
 * object becomes a UiStyle in the styles map, and five fixed keys are also copied into deprecated
 * named fields. DynamicConfigStore builds one of these for each screen key it recognises.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.layout;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.json.JsonUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicUiConfig
{
    /**
     * Filled only when the key is present, so a screen without it leaves the field null; a
     * separately built UiStyle for the same key is also put into styles.
     */
    @Deprecated
    public UiStyle titleStyle;
    @Deprecated
    public UiStyle bannerStyle;
    @Deprecated
    public UiStyle ctaButtonStyle;
    @Deprecated
    public UiStyle noThanksStyle;
    @Deprecated
    public UiStyle backStyle;

    public HashMap<String, UiStyle> styles = new HashMap<String, UiStyle>();

    public DynamicUiConfig(JSONObject json)
    {
        if (json.has("title")) titleStyle = new UiStyle(json.optJSONObject("title"));
        if (json.has("banner")) bannerStyle = new UiStyle(json.optJSONObject("banner"));
        if (json.has("cta_button")) ctaButtonStyle = new UiStyle(json.optJSONObject("cta_button"));
        if (json.has("no_thanks")) noThanksStyle = new UiStyle(json.optJSONObject("no_thanks"));
        if (json.has("back")) backStyle = new UiStyle(json.optJSONObject("back"));

        styles.clear();
        JSONArray names = json.names();
        // names() is null for an empty object, so in that case styles stays empty.
        for (int i = 0; (names!=null)&&(i < names.length()); i++) {

            String key = names.optString(i);
            JSONObject jsonStyle = json.optJSONObject(key);
            // Only keys whose values are objects are stored; non-object values are skipped.
            if (jsonStyle != null) styles.put(key, new UiStyle(jsonStyle));
        }
    }

    /**
     * Missing keys fall back to defaults: false for flags, an empty string for text and 0 for
     * sizes.
     */
    public static class UiStyle
    {
        public boolean visible, enabled;
        public boolean styled;
        public String textPreview;
        public String text, title;
        public String color;

        public String designBanner;
        public String exitBanner;

        public float addMoreBtnTop;
        public float addMoreBtnWidth;
        public float addMoreBtnHeight;
        public float noThanksBtnTop;
        public float noThanksBtnWidth;
        public float noThanksBtnHeight;

        public UiStyle(JSONObject json)
        {
            // visible and enabled always hold the same value, taken from "show".
            visible = enabled = CommonUtils.optBoolean(json, "show", false);
            styled = JsonUtils.optBoolean(json, "bar_is_white", false);

            color       = json.optString("color", "");
            // title and text are both set from "text".
            title = text = json.optString("text", "");
            textPreview = json.optString("text_preview", "");
            String designBanner = json.optString("pca_design_banner", "");
            String exitBanner = json.optString("pca_exit_banner", "");
            // Fills in the platform placeholder, so "banner_{platform}.png" becomes
            // "banner_android.png"; strings without it are kept as they are.
            if(designBanner!=null&& designBanner.contains("{platform}")){
                designBanner = designBanner.replace("{platform}", "android");
            }
            if(exitBanner!=null&& exitBanner.contains("{platform}")){
                exitBanner = exitBanner.replace("{platform}", "android");
            }
            this.designBanner =designBanner;
            this.exitBanner =exitBanner;


            // Button geometry is read as a double and narrowed to float; absent values give 0.
            addMoreBtnTop   = (float) json.optDouble("add_more_btn_top", 0);
            addMoreBtnWidth   = (float) json.optDouble("add_more_btn_width", 0);
            addMoreBtnHeight   = (float) json.optDouble("add_more_btn_height", 0);

            noThanksBtnTop  = (float) json.optDouble("no_thanks_btn_top", 0);
            noThanksBtnWidth   = (float) json.optDouble("no_thanks_btn_width", 0);
            noThanksBtnHeight   = (float) json.optDouble("no_thanks_btn_height", 0);
        }

    }

}
