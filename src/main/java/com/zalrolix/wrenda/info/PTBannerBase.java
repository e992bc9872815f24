/*
 * Caches server-supplied banner styles and applies them to TextViews. update parses a banner JSON
 * into the static map and persists it in secure preferences, and getBanner rebuilds the map from
 * that stored copy whenever the map is empty or null. Parsing picks one sub-object for the device
 * type and keeps only the shopping-cart banner. Fonts come from a separate lazily filled
 * name-to-Typeface map that falls back to "System Regular".
 */
package com.zalrolix.wrenda.info;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PTBannerBase {
    public static final String BANNER_LIST_TAG = "banners_on_select";
    public static final String BANNER_SHOPPING_CART_TAG = "emergency_banner";
    /**
     * Keyed by banner tag; an empty or null map makes the next getBanner reload from preferences.
     */
    private static HashMap<String, PTBanner> bannersMap = new HashMap<>();

    public static PTBanner getBanner(String tag) {
        // Any failure, such as a missing stored value or a missing device key, is caught and
        // logged, and the map stays as it was.
        if (bannersMap == null || bannersMap.size() <= 0) {
            try {
                String banners = SecurePreferenceManager.instance().getString(BANNER_LIST_TAG, null);
                JSONObject bannerJson = new JSONObject(banners);
                bannersMap = parseBanners(bannerJson);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (bannersMap == null) return null;
        else return bannersMap.get(tag);
    }

    /**
     * Only set fields are applied: zero, negative or empty values leave the view's current setting
     * alone.
     */
    public static void UpdateBannerStyleBase(TextView lab, PTBanner b) {
        if (lab != null && b != null) {
            if (b.getTopMargin() != 0) {
                // The same value becomes both top and bottom padding, and the horizontal padding
                // is kept.
                lab.setPadding(lab.getPaddingLeft(), b.getTopMargin(), lab.getPaddingRight(), b.getTopMargin());
            }
            if (b.getBannerHeight() > 0) {
                lab.setMinHeight(b.getBannerHeight());
            }
            if (!TextUtils.isEmpty(b.getBackgroundColor())) {
                lab.setBackgroundColor(colorWithHexString(b.getBackgroundColor()));
            }
            // getFont falls back to "System Regular", so in practice a typeface is always applied.
            if (b.getFont() != null) {
                lab.setTypeface(b.getFont());
            }
            if (!TextUtils.isEmpty(b.getColor())) {
                lab.setTextColor(colorWithHexString(b.getColor()));
            }
            if (!TextUtils.isEmpty(b.getContent())) {
                lab.setText(b.getContent());
            }
            if (b.getSpacing() > 0) {
                // The value is in thousandths of an em, so 50 gives 0.05.
                lab.setLetterSpacing(b.getSpacing() * 1.0f / 1000);
            }
            if (b.getLineHeight() > 0) {
                // The result of AppUtils.dipToPixels is added as extra line spacing, with the
                // multiplier left at 1.0.
                lab.setLineSpacing(AppUtils.dipToPixels(b.getLineHeight()), 1.0f);
            }
        }
    }

    /**
     * Unlike the base method, this one requires a non-null lab, because visibility is set even
     * when b is null. Empty content hides the view.
     */
    public static void UpdateBannerStyle(TextView lab, PTBanner b) {
        UpdateBannerStyleBase(lab, b);
        if (b != null && !TextUtils.isEmpty(b.getContent())) {
            lab.setVisibility(View.VISIBLE);
            lab.setText(b.getContent());
        }
        else {
            lab.setVisibility(View.GONE);
        }

    }

    /**
     * A parse failure skips the putString call, so the stored JSON changes only when parsing
     * succeeds.
     */
    public static void update(JSONObject bannerJson) {
        if (bannerJson != null) {
            try {
                bannersMap = parseBanners(bannerJson);
                SecurePreferenceManager.instance().putString(BANNER_LIST_TAG, bannerJson.toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Clearing both the map and the stored copy means the next getBanner finds nothing to
            // reload and returns null.
            bannersMap = null;
            SecurePreferenceManager.instance().remove(BANNER_LIST_TAG);
        }
    }

    private static HashMap<String, PTBanner> parseBanners(JSONObject bannerJson) throws JSONException {
        JSONObject deviceBannerJson;
        // The 1x2 phone type reads "android_s8", the 3x4 pad type reads "android_pad", and every
        // other type reads "android_phone". A missing key throws a JSONException.
        switch (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PHONE_1x2:
                deviceBannerJson = bannerJson.getJSONObject("android_s8");
                break;
            case PAD_3x4:
                deviceBannerJson = bannerJson.getJSONObject("android_pad");
                break;
            default:
                deviceBannerJson = bannerJson.getJSONObject("android_phone");
                break;
        }
        HashMap<String, PTBanner> map = new HashMap<String, PTBanner>();
        // If the entry is absent, the map still holds the tag with a null value. That makes its
        // size 1, so getBanner returns null without reloading.
        map.put(BANNER_SHOPPING_CART_TAG, PTBanner.convertFromJson(deviceBannerJson.optJSONObject(BANNER_SHOPPING_CART_TAG)));
        return map;
    }

    public static class PTBannerFonts {
        private static HashMap<String, Typeface> font_maps = new HashMap<String, Typeface>();

        /**
         * The first call fills the map. An unknown or null name gets the "System Regular"
         * typeface.
         */
        public static Typeface getBannerFont(String fontName) {
            if (font_maps != null && font_maps.size() == 0) {
                _initialize();
            }

            if (font_maps != null && font_maps.containsKey(fontName)) {
                return font_maps.get(fontName);
            }

            return font_maps.get("System Regular");
        }

        private static void _initialize() {
            font_maps.clear();
            // fonts
            font_maps.put("Montserrat Bold", Typeface.createFromAsset(PurpleRainApp.getLastInstance().getAssets(), "fonts/Montserrat-Bold.ttf"));
            font_maps.put("Montserrat Regular", Typeface.createFromAsset(PurpleRainApp.getLastInstance().getAssets(), "fonts/Montserrat-Regular.ttf"));

            font_maps.put("System Regular", Typeface.create((String) null, Typeface.NORMAL));
            font_maps.put("System Bold", Typeface.create((String) null, Typeface.BOLD));
            // "System Medium" uses the same normal style as "System Regular".
            font_maps.put("System Medium", Typeface.create((String) null, Typeface.NORMAL));
        }
    }

    public static class PTBanner {
        private String background_color;
        private int banner_height;
        private String color;
        private String content;
        private String font;
        private int line_height;
        private int size;
        private int spacing;
        private int top_margin;

        public String getBackgroundColor() {
            return background_color;
        }

        public int getBannerHeight() {
            return banner_height;
        }

        public String getColor() {
            return color;
        }

        public String getContent() {
            return content;
        }

        public Typeface getFont() {
            return PTBannerFonts.getBannerFont(this.font);
        }

        public int getLineHeight() {
            return line_height;
        }

        public int getSize() {
            return size;
        }

        public int getSpacing() {
            return spacing;
        }

        public int getTopMargin() {
            return top_margin;
        }

        /**
         * Each field is copied only when its key is present. Absent keys leave null strings and
         * zero numbers, which UpdateBannerStyleBase treats as unset.
         */
        public static PTBanner convertFromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            PTBanner b = new PTBanner();

            if (json.opt("background_color") != null) {
                b.background_color = json.optString("background_color");
            }
            if (json.opt("banner_height") != null) {
                b.banner_height = json.optInt("banner_height");
            }
            if (json.opt("color") != null) {
                b.color = json.optString("color");
            }
            if (json.opt("content") != null) {
                b.content = json.optString("content");
            }
            if (json.opt("font") != null) {
                b.font = json.optString("font");
            }
            if (json.opt("line_height") != null) {
                b.line_height = json.optInt("line_height");
            }
            if (json.opt("size") != null) {
                b.size = json.optInt("size");
            }
            if (json.opt("spacing") != null) {
                b.spacing = json.optInt("spacing");
            }
            if (json.opt("top_margin") != null) {
                b.top_margin = json.optInt("top_margin");
            }
            return b;
        }
    }


    /**
     * A '#' is added when missing, so "FF8800" becomes "#FF8800" before it is parsed. Callers
     * check for empty input first, because charAt(0) fails on an empty string.
     */
    public static int colorWithHexString(String _hex) {
        String s = _hex;
        if (_hex.charAt(0) != '#') {
            s = "#" + _hex;
        }
        return Color.parseColor(s);
    }

}
