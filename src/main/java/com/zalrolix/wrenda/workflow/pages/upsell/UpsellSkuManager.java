/*
 * Keeps one shared map of upsell SKUs built from a JSON object, and builds product groupings from
 * lists of SKU keys. updateSKUMap clears and refills the map, reading each entry's colors, type
 * string, size, screen-specific asset URLs and optional photo-placement data. CreateProduct and
 * the type checkers read that map, and the checkers fall back to key prefixes for keys it does not
 * hold, so answers depend on whether updateSKUMap has run. CreateProduct takes its name, size,
 * type and snipe URL from the first listed SKU found, groups T_SHIRT SKUs by button name, and
 * passes the banner URL to the product so its query parameters can set a top margin. The device
 * screen type from CommonUtils.checkDeviceType chooses among screen-specific JSON keys throughout.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.graphics.Rect;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.SizeTypeController;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrendait.R;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eagerly created singleton; every caller of getInstance shares the same skuMap.
 */
public class UpsellSkuManager {

    /**
     * One upsell option as parsed by updateSKUMap; string fields hold raw JSON values, which
     * optString turns into "" when a key is absent.
     */
    public static class UpsellSku implements Serializable{
        private String key;
        private String buttonName;
        private String displayName;
        private String framePUrl;
        private String frameLUrl;
        private int sizeWidth;
        private int sizeHeight;
        private UpsellType type;
        private String buttonColor;
        private String buttonCaptionColor;
        private String upgrade; //Default value will be null.
        private String welcomeCTAButtonColor;
        private String welcomeCTAButtonTextColor;
        private String externalUrl;
        private String snipeUrl;

        // PCA related settings
        private int bannerYOld	= 0;
        /**
         * Vertical banner position read by setPCAPhotoPositions for the current screen type; it
         * stays 0 when the key is missing.
         */
        private int bannerY = 0;
        /**
         * One bounding box per photo slot; it stays an empty array until setPCAPhotoPositions
         * parses a non-empty "photos" array.
         */
        private Rect[] originalDrawableRects = new Rect[0];
        /**
         * Eight corner offsets per photo slot, in the same x/y order as the keys used in
         * setPCAPhotoPositions, each measured from that slot's bounding box.
         */
        private int [][] originalMargins = new int [0][0];
        /**
         * Background image size from the screen-specific JSON, used as the space the photo
         * coordinates are given in; 0x0 until parsed.
         */
        private SizeF bgImageSize = new SizeF(0, 0);
        private String noThanksColor;   //background color of no thanks button.


        public String getButtonCaptionColor() {
            return buttonCaptionColor;
        }

        public void setButtonCaptionColor(String buttonCaptionColor) {
            this.buttonCaptionColor = buttonCaptionColor;
        }

        public String getButtonColor() {
            return buttonColor;
        }

        public void setButtonColor(String buttonColor) {
            this.buttonColor = buttonColor;
        }


        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getButtonName() {
            return buttonName;
        }

        public void setButtonName(String name) {
            this.buttonName = name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getFramePUrl() {
            return framePUrl;
        }

        public void setFramePUrl(String framePUrl) {
            this.framePUrl = framePUrl;
        }

        public void setFrameLUrl(String frameLUrl) {
            this.frameLUrl = frameLUrl;
        }

        public int getSizeWidth() {
            return sizeWidth;
        }

        public void setSizeWidth(int sizeWidth) {
            this.sizeWidth = sizeWidth;
        }

        public int getSizeHeight() {

            return sizeHeight;
        }

        public void setSizeHeight(int sizeHeight) {
            this.sizeHeight = sizeHeight;
        }

        public UpsellType getType() {
            return type;
        }

        public void setType(UpsellType type) {
            this.type = type;
        }

        /**
         * Joins width and height as "WxH"; for example width 5 and height 7 give "5x7", and unset
         * sizes give "0x0".
         */
        public String getSize() {
            return String.format(Locale.getDefault(), "%dx%d", sizeWidth, sizeHeight);
        }

        public String getUpgrade() {
            return upgrade;
        }

        public void setUpgrade(String upgrade) {
            this.upgrade = upgrade;
        }

        public String getWelcomeCTAButtonColor() {
            return welcomeCTAButtonColor;
        }

        public void setWelcomeCTAButtonColor(String c) {
            this.welcomeCTAButtonColor = c;
        }

        public String getWelcomeCTAButtonTextColor() {
            return welcomeCTAButtonTextColor;
        }

        public void setWelcomeCTAButtonTextColor(String c) {
            this.welcomeCTAButtonTextColor = c;
        }

        public String getExternalUrl() {
            return externalUrl;
        }
        public void setExternalUrl(String externalUrl) {
            this.externalUrl = externalUrl;
        }

        /**
         * Reads the photo-placement block for the current screen type and turns each photo's four
         * corners into a bounding Rect plus corner offsets. Returns early, keeping earlier values,
         * when the object, its screen sub-object or its photos array is missing.
         */
        public void setPCAPhotoPositions(JSONObject jsonObject) {
            if(null == jsonObject) {
                return;
            }
            // "normal" is the fallback; only PAD_3x4 picks "ipad" and only PHONE_1x2 picks
            // "aspect_ratio_2". DEFAULT and any other screen type keep "normal".
            String screenKey = "normal";
            CommonUtils.ScreenType deviceType =  CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance());
            if (deviceType == CommonUtils.ScreenType.PAD_3x4) {
                screenKey = "ipad";
            } else {
                if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.DEFAULT) {
                } else if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PHONE_1x2) {
                    screenKey = "aspect_ratio_2";
                }
            }

            // If the JSON has no entry for this screen type, none of the fields below change.
            JSONObject deviceObject = jsonObject.optJSONObject(screenKey);
            if (null == deviceObject) {
                return;
            }
            // optInt yields 0 for missing keys, so an absent banner or background entry becomes 0
            // rather than an error.
            this.bannerY    = deviceObject.optInt("banner_y_android");
            this.bannerYOld	= deviceObject.optInt("banner_y_android_old");
            int bgWidth = deviceObject.optInt("background_width");
            int bgHeight = deviceObject.optInt("background_height");
            this.bgImageSize = new SizeF(bgWidth, bgHeight);

            // The banner and background values above are already stored even when the photos array
            // turns out to be empty.
            JSONArray posArray = deviceObject.optJSONArray("photos");
            if (null == posArray || posArray.length() <= 0)
                return;
            // Corner keys in top-left, top-right, bottom-right, bottom-left order; even indices
            // are x values and odd indices are y values.
            String [] keys = { "tlx", "tly", "trx", "try", "brx", "bry", "blx", "bly"};
            // Both arrays are replaced and sized to the photo count. A photo whose parsing throws
            // keeps a null Rect and eight zero margins.
            originalDrawableRects = new Rect[posArray.length()];
            originalMargins = new int [posArray.length()][8];
            int [][] vertexXYArray = new int [posArray.length()][8];
            for (int i = 0; i < posArray.length(); i++) {
                try {
                    // A non-object entry or a missing "positions" object makes the next access
                    // throw, which the catch below logs for that photo alone.
                    JSONObject arrayObject = posArray.optJSONObject(i);
                    JSONObject positionObject = arrayObject.optJSONObject("positions");

                    for(int k = 0; k < 8; k++) {
                        String key = keys[k];
                        vertexXYArray[i][k] = positionObject.optInt(key);
                    }
                    // Bounding box of the four corners. For example corners (10,20), (110,15),
                    // (115,130), (5,125) give left 5, right 115, top 15, bottom 130.
                    int left = Math.min(Math.min(Math.min(vertexXYArray[i][0], vertexXYArray[i][2]), vertexXYArray[i][4]), vertexXYArray[i][6]);
                    int right = Math.max(Math.max(Math.max(vertexXYArray[i][0], vertexXYArray[i][2]), vertexXYArray[i][4]), vertexXYArray[i][6]);
                    int top = Math.min(Math.min(Math.min(vertexXYArray[i][1], vertexXYArray[i][3]), vertexXYArray[i][5]), vertexXYArray[i][7]);
                    int bottom = Math.max(Math.max(Math.max(vertexXYArray[i][1], vertexXYArray[i][3]), vertexXYArray[i][5]), vertexXYArray[i][7]);

                    originalDrawableRects[i] = new Rect(left,top, right, bottom);

                    // Left corners are measured from the left edge and right corners from the
                    // right edge, while top corners are measured from the top and bottom corners
                    // from the bottom. So left and top offsets are zero or more, and right and
                    // bottom offsets are zero or less. With the example above the offsets are
                    // (5,5), (-5,0), (0,0) and (0,-5).
                    originalMargins[i][0]  = vertexXYArray[i][0] - left;
                    originalMargins[i][1]  = vertexXYArray[i][1] - top;

                    originalMargins[i][2]  = vertexXYArray[i][2] - right;
                    originalMargins[i][3]  = vertexXYArray[i][3] - top;

                    originalMargins[i][4]  = vertexXYArray[i][4] - right;
                    originalMargins[i][5]  = vertexXYArray[i][5] - bottom;

                    originalMargins[i][6]  = vertexXYArray[i][6] - left;
                    originalMargins[i][7]  = vertexXYArray[i][7] - bottom;


                } catch (Exception e) {
                    // A failure skips only this photo; the loop goes on with the rest.
                    e.printStackTrace();
                }
            }
        }

        public int[][] getOriginalMargins() {
            return originalMargins;
        }

        public Rect[] getOriginalDrawableRects() {
            return originalDrawableRects;
        }

        public SizeF getBgImageSize() {
            return bgImageSize;
        }

        public String getNoThanksColor() {
            return noThanksColor;
        }

        public void setNoThanksColor(String noThanksColor) {
            this.noThanksColor = noThanksColor;
        }

        public String getSnipeUrl() {
            return snipeUrl;
        }

        public void setSnipeUrl(String snipeUrl) {
            this.snipeUrl = snipeUrl;
        }
    }

    public enum UpsellUiState{
        UIFinalizeShown,
        UIFinalizeHidden
    }

    /**
     * A group of SKUs shown together as one upsell, with banner and layout settings taken from the
     * banner URL.
     */
    public static class UpsellProduct implements Serializable{
        private List<UpsellSku> skus;
        private String bannerUrl;
        private String backgroundUrl;
        private String displayName;
        private String size;
        private UpsellType type;
        private UpsellUiState uiType;
        /**
         * Pixel offset derived from a screen-specific banner URL parameter. Integer.MIN_VALUE
         * marks a value that failed to parse.
         */
        private int bannerTopMargin = 0;
        /**
         * Set when the banner URL carries smart=true, and cleared again if the margin value fails
         * to parse.
         */
        private boolean smartTopMargin = false;
        /**
         * Distinct second tokens of T_SHIRT button names, in first-seen order. setSkuMapForTShirt
         * appends to this list but does not clear it.
         */
        private ArrayList<String> subTypes = new ArrayList<>();
        /**
         * T_SHIRT SKUs keyed by the first token of their button name; null until
         * setSkuMapForTShirt runs.
         */
        private HashMap<String , ArrayList<UpsellSku>> skuMapForTShirt;
        private String snipeUrl;
        public List<UpsellSku> getSkus() {
            return skus;
        }

        public void setBackgroundUrl(String backgroundUrl) {
            this.backgroundUrl = backgroundUrl;
        }
        public void setSnipeUrl(String snipeUrl) {
            this.snipeUrl = snipeUrl;
        }

        public void setSkus(List<UpsellSku> skus) {
            this.skus = skus;
        }

        public String getBannerUrl() {
            return bannerUrl;
        }

        /**
         * Regroups the given SKUs by the first "|" token of their button names and records each
         * distinct second token in subTypes. For example "White|Crew" adds the SKU under "White"
         * and adds "Crew" to subTypes.
         */
        public void setSkuMapForTShirt(List<UpsellSku> skus){
           if (skuMapForTShirt == null){
               skuMapForTShirt = new HashMap<>();
           }
           skuMapForTShirt.clear();
           ArrayList<String> backgrounds = new ArrayList<>();
           for (UpsellSku sku: skus){
               // Button name is expected as "<group>|<sub type>"
               StringTokenizer st = new StringTokenizer(sku.buttonName, "|");
               String bg = st.nextToken();
               // The first SKU of each group creates its list, and later SKUs of the same group
               // append to it, keeping input order.
               if (!backgrounds.contains(bg)){
                   backgrounds.add(bg);
                   skuMapForTShirt.put(bg, new ArrayList<UpsellSku>());
               }
               skuMapForTShirt.get(bg).add(sku);
               String sType = st.nextToken();

               if (!subTypes.contains(sType)){
                   subTypes.add(sType);
               }
           }

        }

        /**
         * Stores the URL and reads its query parameters to set smartTopMargin and bannerTopMargin.
         */
        public void setBannerUrl(String bannerUrl) {
            this.bannerUrl = bannerUrl;
            Map<String, String> map = extractParam(bannerUrl);
            if(null == map || map.size() <= 0)
                return;
            Set<Map.Entry<String, String>> entrys = map.entrySet();
            for(Map.Entry<String, String> entry : entrys) {
                // The name and value are both matched case-insensitively, and any "smart=true"
                // pair turns the flag on.
                if("smart".equalsIgnoreCase(entry.getKey()) && "true".equalsIgnoreCase(entry.getValue())) {
                    smartTopMargin = true;
                }
                String key ;
                // Only the parameter for the current screen type is used: ipad_top_margin,
                // s8_top_margin, or normal_top_margin for any other type.
                switch (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
                    case PAD_3x4:
                        key = "ipad_top_margin";
                        break;
                    case PHONE_1x2:
                        key = "s8_top_margin";
                        break;
                    default:
                        key = "normal_top_margin";
                }
                if(key.equalsIgnoreCase(entry.getKey())) {
                    try {
                        Double tempVal = Double.valueOf(entry.getValue());
                        // The value is a fraction of the real screen height, truncated. For
                        // example 0.1 on a 1920-pixel-high screen gives 192.
                        bannerTopMargin = (int)(AppUtils.getRealScreenSize().height * tempVal);
                    }catch (Exception e) {
                        e.printStackTrace();
                        /* If we find something error here, ban use smartTopmargin */
                        bannerTopMargin = Integer.MIN_VALUE;
                    }
                }
            }
            // After a failed parse the smart margin is off even if "smart=true" was present, and
            // bannerTopMargin stays Integer.MIN_VALUE.
            if(bannerTopMargin == Integer.MIN_VALUE){
                smartTopMargin = false;
            }
        }

        /**
         * Extract url's parameters
         */
        public Map<String, String> extractParam(String url) {
            // The whole URL is decoded before splitting, so encoded "&", "=" or "?" inside values
            // become separators. If decoding throws, the raw URL is used.
            try {
                url = URLDecoder.decode(url, "UTF8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            int startPos = url.indexOf("?");
            Map<String, String> map = new HashMap<String, String>();
            // Parameters are read only if "?" appears after the first character and something
            // follows it. For example "b.png?smart=true&normal_top_margin=0.12" gives smart to
            // true and normal_top_margin to 0.12.
            if (startPos > 0 && startPos < url.length() - 1) {

                String p = url.substring(startPos + 1);
                String[] splits = p.split("&");
                if (splits != null && splits.length > 0) {
                    for (int i = 0; i < splits.length; i++) {
                        // Pairs without "=" or with an empty name or value are dropped; "a=b=c"
                        // keeps only "b" for "a". A repeated name keeps its last value.
                        String[] strTemp = splits[i].split("=");
                        if (strTemp != null && strTemp.length > 1 && !TextUtils.isEmpty(strTemp[0]) && !TextUtils.isEmpty(strTemp[1])) {
                            map.put(strTemp[0], strTemp[1]);
                        }
                    }
                }
            }
            Logger.debug("product info", "banner url = " + url + "   extractParam: " + map);
            return map;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public UpsellType getType() {
            return type;
        }

        public void setType(UpsellType type) {
            this.type = type;
        }

        public void setUiType(UpsellUiState uiType) {
            this.uiType = uiType;
        }

        public int getBannerTopMargin() {
            return bannerTopMargin;
        }

        public boolean useSmartTopmargin() {
            return this.smartTopMargin;
        }
    }

    /**
     * Created at class load, so the map exists before any call.
     */
    private static UpsellSkuManager instance = new UpsellSkuManager();

    private UpsellSkuManager() {
    }

    public static UpsellSkuManager getInstance() {
        return instance;
    }

    /**
     * Product kinds set by updateSKUMap from each SKU's "type" string; for example "canvas_ship"
     * maps to CANVAS.
     */
    public enum UpsellType {
        FRAME,
        EASEL,
        GIFT_BOX,
        HOLIDAY_CARD,
        CANVAS,
        PHOTO_BOOK,
        T_SHIRT,
        MORE_BOOKS,
        MORE_BOOKS_SQUARE,
        SMALLHARD_UPGRADE,
        SQUARE_SMALLHARD_UPGRADE,
        LARGEHARD_UPGRADE,
        SQUARE_LARGEHARD_UPGRADE,
        HOLIDAY_GIFTING,
        PHOTOTILE,
        FCCARD,
        GIFT,
        GIFT_GIF,
        INK
    }

    /**
     * SKUs keyed by their JSON key. updateSKUMap replaces the contents, and CreateProduct,
     * getDisplayName and the checkers read them.
     */
    private HashMap<String, UpsellSku> skuMap = new HashMap<String, UpsellSku>();

    /**
     * Rebuilds skuMap from an object whose keys are SKU keys and whose values are SKU objects,
     * then fills default button names for six known frame keys.
     */
    public void updateSKUMap(JSONObject jsonSkuMap) {
        // Clearing first means SKUs absent from the new JSON are no longer found, and the checkers
        // fall back to key prefixes for them.
        skuMap.clear();
        Iterator<String> keys = jsonSkuMap.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject skuInfo = jsonSkuMap.optJSONObject(key);
            // Entries whose value is not a JSON object are skipped and never enter the map.
            if (skuInfo != null) {
                UpsellSku s = new UpsellSku();
                s.setKey(key);
                s.setButtonName(skuInfo.optString("button"));
                s.setDisplayName(skuInfo.optString("text"));
                s.setButtonColor(skuInfo.optString("Button Color"));
                s.setWelcomeCTAButtonTextColor(skuInfo.optString("button_text_color"));
                s.setButtonCaptionColor(skuInfo.optString("Button Title Color"));
                s.setWelcomeCTAButtonColor(skuInfo.optString("button_color"));

                // The first fourteen names must match exactly, and the last five ignore case. Any
                // other name leaves the type null, which every checker then reports as false.
                String typeName = skuInfo.optString("type", "");
                if (typeName.equals("frame")) {
                    s.setType(UpsellType.FRAME);
                } else if (typeName.equals("canvas_ship")) {
                    s.setType(UpsellType.CANVAS);
                } else if (typeName.equals("easel")) {
                    s.setType(UpsellType.EASEL);
                } else if (typeName.equals("giftbox")) {
                    s.setType(UpsellType.GIFT_BOX);
                } else if (typeName.equals("holiday_card")) {
                    s.setType(UpsellType.HOLIDAY_CARD);
                } else if (typeName.equals("photobook")) {
                    s.setType(UpsellType.PHOTO_BOOK);
                } else if (typeName.equals("tshirt")) {
                    s.setType(UpsellType.T_SHIRT);
                } else if (typeName.equals("more_books_pcu")) {
                    s.setType(UpsellType.MORE_BOOKS);
                } else if (typeName.equals("more_square_books_pcu")) {
                    s.setType(UpsellType.MORE_BOOKS_SQUARE);
                } else if (typeName.equals("hard_cover_pcu")) {
                    s.setType(UpsellType.SMALLHARD_UPGRADE);
                } else if (typeName.equals("hard_cover_pcu_8x8")) {
                    s.setType(UpsellType.SQUARE_SMALLHARD_UPGRADE);
                } else if (typeName.equals("hard_cover_pcu_12x12")) {
                    s.setType(UpsellType.SQUARE_LARGEHARD_UPGRADE);
                } else if (typeName.equals("hard_cover_pcu_8x11")) {
                    s.setType(UpsellType.LARGEHARD_UPGRADE);
                } else if (typeName.equals("holiday_gifting_pcu")) {
                    s.setType(UpsellType.HOLIDAY_GIFTING);
                } else if(typeName.equalsIgnoreCase("PhotoTile")) {
                    s.setType(UpsellType.PHOTOTILE);
                } else if(typeName.equalsIgnoreCase("fc")) {
                    s.setType(UpsellType.FCCARD);
                } else if (typeName.equalsIgnoreCase("gift")) {
                    s.setType(UpsellType.GIFT);
                } else if(typeName.equalsIgnoreCase("gift_gif")) {
                    s.setType(UpsellType.GIFT_GIF);
                } else if(typeName.equalsIgnoreCase("ink")) {
                    s.setType(UpsellType.INK);
                }

                // Set sizes

                s.setSizeWidth(skuInfo.optInt("width"));
                // optInt gives 0 for a missing width or height, so getSize then reports "0x0".
                s.setSizeHeight(skuInfo.optInt("height"));

                // set no thanks button color
                s.setNoThanksColor(skuInfo.optString("no_thanks_color", ""));

                // Only set upgrade field when present
                String upgradeValue = skuInfo.optString("upgrade","");
                // Keeps upgrade null rather than "" when the key is missing or empty.
                if (!TextUtils.isEmpty(upgradeValue)){
                    s.setUpgrade(upgradeValue);
                }

                // Extract thumbnails and background urls
                JSONObject assetsInfo = skuInfo.optJSONObject("assets");
                // Two asset layouts: single-background types take one screen-specific background
                // as the portrait URL, while the rest take separate landscape and portrait URLs.
                if (assetsInfo != null) {
                    if (typeName.equals("giftbox") || typeName.equals("holiday_card") || typeName.equals("photobook") || typeName.equals("more_books_pcu")
                            || typeName.equals("more_square_books_pcu") || typeName.equals("hard_cover_pcu")
                            || typeName.equals("hard_cover_pcu_8x11") || typeName.equals("hard_cover_pcu_8x8")
                            || typeName.equals("hard_cover_pcu_12x12") || typeName.equals("holiday_gifting_pcu")
                            || typeName.equalsIgnoreCase("PhotoTile")
                            || typeName.equalsIgnoreCase("fc") || typeName.equals("gift") || typeName.equals("gift_gif")
                            || typeName.equals("ink")) {
                        // A screen-specific background is used only when it is non-empty;
                        // otherwise the plain "background" value is used, which may itself be "".
                        if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4 && assetsInfo.optString("background_ipad") != null
                                && !assetsInfo.optString("background_ipad").isEmpty()) {// ipad
                            s.setFramePUrl(assetsInfo.optString("background_ipad"));
                        } else if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PHONE_1x2 && assetsInfo.optString("background_aspect_ratio_2") != null
                                && !assetsInfo.optString("background_aspect_ratio_2").isEmpty()) {// 18:9
                            s.setFramePUrl(assetsInfo.optString("background_aspect_ratio_2"));
                        } else {
                            s.setFramePUrl(assetsInfo.optString("background"));
                        }
                    } else {
                        // Frame, easel, canvas, tshirt and unrecognized types reach this branch.
                        s.setFrameLUrl(assetsInfo.optString("landscape"));
                        s.setFramePUrl(assetsInfo.optString("portrait"));
                        if (typeName.equals("tshirt")) {
                            if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4) {
                                assetsInfo.optString("background_ipad_a");
                                assetsInfo.optString("background_ipad_b");

                            } else {
                                assetsInfo.optString("background_a");
                                assetsInfo.optString("background_b");
                            }
                        }

                    }
                }

                // set photo positions
                if("PhotoTile".equalsIgnoreCase(typeName) || skuInfo.has("photo_positions")) {
                    s.setPCAPhotoPositions(skuInfo.optJSONObject("photo_positions"));

                    // Button color is returned in "color" tag; it is saved as the no thanks color.
                    if(TextUtils.isEmpty(s.getNoThanksColor()))
                        s.setNoThanksColor(skuInfo.optString("color"));
                    try {
                        // getJSONObject throws when "assets" is missing or not an object, so the
                        // external URL stays null, while the color set above is kept.
                        JSONObject assets = skuInfo.getJSONObject("assets");
                        if (assets != null && !TextUtils.isEmpty(assets.optString("external_url")) ){
                            String externalUrl = assets.optString("external_url");
                            s.setExternalUrl(externalUrl);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // fc and ink SKUs with "photo_positions" pass through both blocks; this one
                // repeats the color and URL steps and adds the snipe URL.
                if("fc".equalsIgnoreCase(typeName) || "ink".equalsIgnoreCase(typeName)) {
                    // Button color is returned in "color" tag; it is saved as the no thanks color.
                    if(TextUtils.isEmpty(s.getNoThanksColor()))
                        s.setNoThanksColor(skuInfo.optString("color"));
                    try {
                        JSONObject assets = skuInfo.getJSONObject("assets");
                        if (assets != null && !TextUtils.isEmpty(assets.optString("external_url")) ){
                            String externalUrl = assets.optString("external_url");
                            s.setExternalUrl(externalUrl);
                        }
                        // The snipe URL is set only if "assets" was found above, because the
                        // exception skips this line; a missing "snipe_url" gives "".
                        s.setSnipeUrl(skuInfo.optString("snipe_url"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The SKU is stored only after all its fields are parsed, under its JSON key,
                // replacing nothing since the map was cleared.
                skuMap.put(key, s);
            }
        }
        // Six known 5x7 frame keys get a localized color name when the JSON gave no button name:
        // brt and br2 get black, nb and nb2 natural, mb and mb2 brown.
        if (skuMap.containsKey("frame_5x7brt")) {
            UpsellSku sFrame = skuMap.get("frame_5x7brt");
            if (TextUtils.isEmpty(sFrame.getButtonName()))
                sFrame.setButtonName(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_BLACK));
        }
        if (skuMap.containsKey("frame_5x7nb")) {
            UpsellSku sFrame = skuMap.get("frame_5x7nb");
            if (TextUtils.isEmpty(sFrame.getButtonName()))
                sFrame.setButtonName(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_NATURAL));
        }
        if (skuMap.containsKey("frame_5x7mb")) {
            UpsellSku sFrame = skuMap.get("frame_5x7mb");
            if (TextUtils.isEmpty(sFrame.getButtonName()))
                sFrame.setButtonName(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_BROWN));
        }

        if (skuMap.containsKey("frame_5x7br2")) {
            UpsellSku sFrame = skuMap.get("frame_5x7br2");
            if (TextUtils.isEmpty(sFrame.getButtonName()))
                sFrame.setButtonName(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_BLACK));
        }
        if (skuMap.containsKey("frame_5x7nb2")) {
            UpsellSku sFrame = skuMap.get("frame_5x7nb2");
            if (TextUtils.isEmpty(sFrame.getButtonName()))
                sFrame.setButtonName(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_NATURAL));
        }
        if (skuMap.containsKey("frame_5x7mb2")) {
            UpsellSku sFrame = skuMap.get("frame_5x7mb2");
            if (TextUtils.isEmpty(sFrame.getButtonName()))
                sFrame.setButtonName(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_BROWN));
        }

    }

    /**
     * Builds a product from a banner URL and an ordered list of SKU keys. At least one key must be
     * in skuMap, since the product's name, size, type and snipe URL come from the first SKU found.
     */
    public UpsellProduct CreateProduct(String bannerUrl, JSONArray skuList, UpsellUiState uiType) {
        UpsellProduct p = new UpsellProduct();
        List<UpsellSku> skus = new ArrayList<UpsellSku>();
        UpsellSku sSample = null;
        for (int i = 0; i < skuList.length(); i++) {
            String key = skuList.optString(i);
            // Keys not in the map are left out of the product's SKU list, without error.
            if (skuMap.get(key) != null) {
                skus.add(skuMap.get(key));
            }

            // The sample stays null until a key is found in the map, so it is the first listed key
            // that has a SKU.
            if (sSample == null) {
                sSample = skuMap.get(key);
            }
        }
        p.setSkus(skus);
        p.setBannerUrl(bannerUrl);
        p.setDisplayName(getDisplayName(sSample.getKey()));
        p.setSize(sSample.getSize());
        p.setType(sSample.getType());
        p.setUiType(uiType);
        p.setSnipeUrl(sSample.getSnipeUrl());

        // Only T_SHIRT products get the per-group map and subTypes, built from the same SKU list.
        if (sSample.getType() == UpsellType.T_SHIRT){
            p.setSkuMapForTShirt(skus);
        }
        return p;
    }

    /**
     * Returns the SKU's JSON "text" when it is non-empty, and otherwise a fixed name by type.
     * Types without a fallback give null.
     */
    public String getDisplayName(String key) {
        UpsellSku s = skuMap.get(key);
        String displayName = (s != null) ? s.getDisplayName() : null;
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        if (this.isFrameUpsellType(key)) {
            // UK and Ireland show sizes width-first, so a 4x6 frame reads "Framed 6x4" and any
            // other frame "Framed 7x5". Elsewhere every frame reads "Framed 5x7".
            if (CountryLocale.isUK() || CountryLocale.isIE()) {
                // Flip
                if (is4x6Size(key)) {
                    return "Framed 6x4";
                }
                return "Framed 7x5";
            } else {
                return "Framed 5x7";
            }
        } else if (this.isEaselUpsellType(key)) {
            // The easel title comes from the shared size-type table entry "easel_5x7", whatever
            // the key's own size.
            return SizeTypeController.sharedController().findSizeTypeDescription("easel_5x7").standardTitle;
        } else if (this.isGiftBoxUpsellType(key)) {
            return "Photo Box";
        } else if (this.isHolidayCardUpsellType(key)) {
            return "Holiday Card";
        } else if (this.isTShirtUpsellType(key)) {
            return "T Shirt";
        }

        return null;
    }

    // Checkers
    public boolean isFrameUpsellType(String key) {
        // Each checker answers from the parsed type when the key is in the map, and from a fixed
        // key prefix otherwise. A mapped key with an unrecognized type is false for all of them.
        UpsellSku s = skuMap.get(key);
        if (s != null) {
            return (s.getType() == UpsellType.FRAME);
        } else {
            return key.startsWith("frame_");
        }
    }

    public boolean isEaselUpsellType(String key) {
        UpsellSku s = skuMap.get(key);
        if (s != null) {
            return (s.getType() == UpsellType.EASEL);
        } else {
            // An unmapped key needs the "easel_" prefix and also "up" anywhere in it.
            return (key.startsWith("easel_") && key.contains("up"));
        }
    }

    public boolean isGiftBoxUpsellType(String key) {
        UpsellSku s = skuMap.get(key);
        if (s != null) {
            return (s.getType() == UpsellType.GIFT_BOX);
        } else {
            return key.startsWith("giftbox_");
        }
    }

    public boolean isHolidayCardUpsellType(String key) {
        UpsellSku s = skuMap.get(key);
        if (s != null) {
            return (s.getType() == UpsellType.HOLIDAY_CARD);
        } else {
            return key.startsWith("holidaycard_");
        }
    }

    public boolean isCanvasUpsellType(String key) {
        UpsellSku s = skuMap.get(key);
        if (s != null) {
            return (s.getType() == UpsellType.CANVAS);
        } else {
            return key.startsWith("canvas_");
        }
    }

    public boolean isPhotoBookUpsellType(String key) {
        UpsellSku s = skuMap.get(key);
        if (s != null) {
            return (s.getType() == UpsellType.PHOTO_BOOK);
        } else {
            return key.startsWith("photobook_");
        }
    }

    public boolean isPhotoTileUpsellType(String key) {
        UpsellSku s = skuMap.get(key);
        if (s != null) {
            return (s.getType() == UpsellType.PHOTOTILE);
        }
        else {
            // The prefix test is case-sensitive, while the type string "PhotoTile" is matched
            // ignoring case.
            return key.startsWith("phototile");
        }
    }

    public boolean isFCCardUpsellType(String key) {
        UpsellSku s = skuMap.get(key);
        if (s != null) {
            return (s.getType() == UpsellType.FCCARD);
        }
        else {
            return key.startsWith("fc_pca");
        }
    }

    public boolean isINKUpsellType(String key) {
        UpsellSku s = skuMap.get(key);
        if (s != null) {
            return (s.getType() == UpsellType.INK);
        }
        else {
            return key.startsWith("inkcards_pca");
        }
    }

    public boolean isGIFTUpsellType(String key) {
        UpsellSku s = skuMap.get(key);
        if (s != null) {
            return (s.getType() == UpsellType.GIFT);
        }
        else {
            // An unmapped key starting with "gift_pca_a_react" also passes this test, since it
            // shares this prefix.
            return key.startsWith("gift_pca_a");
        }
    }

    public boolean isGiftGifUpsellType(String key) {
        UpsellSku s = skuMap.get(key);
        if (s != null) {
            return (s.getType() == UpsellType.GIFT_GIF);
        }
        else {
            return key.startsWith("gift_pca_a_react");
        }
    }

    public boolean isTShirtUpsellType(String key) {
        UpsellSku s = skuMap.get(key);
        if (s != null) {
            return (s.getType() == UpsellType.T_SHIRT);
        } else {
            return key.startsWith("tshirt_");
        }
    }

    public boolean isMoreBooks(String key){
        UpsellSku s = skuMap.get(key);
        if (s != null) {
            return (s.getType() == UpsellType.MORE_BOOKS);
        } else {
            return key.startsWith("more_books_pcu");
        }
    }

    public boolean isMoreBooksSquare(String key){
        UpsellSku s = skuMap.get(key);
        if (s != null) {
            return (s.getType() == UpsellType.MORE_BOOKS_SQUARE);
        } else {
            return key.startsWith("more_square_books_pcu");
        }
    }

    public boolean isSmallHardUpgrade(String key){
        UpsellSku s = skuMap.get(key);
        if (s != null) {
            return (s.getType() == UpsellType.SMALLHARD_UPGRADE);
        } else {
            // For unmapped keys this prefix also matches the 8x8, 8x11 and 12x12 hard-cover keys.
            return key.startsWith("hard_cover_pcu");
        }
    }

    public boolean isSquareSmallHardUpgrade(String key){
        UpsellSku s = skuMap.get(key);
        if (s != null) {
            return (s.getType() == UpsellType.SQUARE_SMALLHARD_UPGRADE);
        } else {
            return key.startsWith("hard_cover_pcu_8x8");
        }
    }

    public boolean isLargeHardUpgrade(String key){
        UpsellSku s = skuMap.get(key);
        if (s != null) {
            return (s.getType() == UpsellType.LARGEHARD_UPGRADE);
        } else {
            return key.startsWith("hard_cover_pcu_8x11");
        }
    }

    public boolean isSquareLargeHardUpgrade(String key){
        UpsellSku s = skuMap.get(key);
        if (s != null) {
            return (s.getType() == UpsellType.SQUARE_LARGEHARD_UPGRADE);
        } else {
            return key.startsWith("hard_cover_pcu_12x12");
        }
    }

    public boolean isHolidayGifting(String key){
        UpsellSku s = skuMap.get(key);
        if (s != null) {
            return (s.getType() == UpsellType.HOLIDAY_GIFTING);
        } else {
            return key.startsWith("holiday_gifting_pcu");
        }
    }

    public boolean is4x6Size(String key) {
        UpsellSku s = skuMap.get(key);
        if (s != null) {
            // A mapped SKU must be exactly 4 wide and 6 high, so 6x4 is false; an unmapped key
            // only needs "4x6" anywhere in it.
            return (s.getSizeWidth() == 4 && s.getSizeHeight() == 6);
        } else {
            return key.contains("4x6");
        }

    }


}
