/*
 * Holds, as a lazily created singleton, the SKU choices for the deluxe canvas flow and turns them
 * into priced picker entries. getAllSkuInfos(String) parses a product string into at most two
 * depth groups and sets shape flags, which the isDeluxeOnly methods combine with isDeluxe; it must
 * run before those checks or any lookup. The lookup methods query the parsed map by size or depth.
 * The convert methods then build DepthOption lists whose price text compares each SKU with the
 * default product's unit price. It also keeps the current SKU, image edit data and the last chosen
 * key and quantity.
 */
package com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe;

import android.text.TextUtils;

import com.google.android.gms.common.util.CollectionUtils;
import com.alnoro.wrenda.commonlibrary.c.CountryUtils;
import com.alnoro.wrenda.commonlibrary.c.RegionUtils;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.LineWeight;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuManager;
import com.zalrolix.views.dialog.DepthOption;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class McRibDeluxeManager
{
    private static final String TAG = McRibDeluxeManager.class.getSimpleName();

    private static McRibDeluxeManager instance = null;

    /**
     * Keyed THIN for the first product group and THICK for any later group; refilled by each parse
     * that passes validation.
     */
    private HashMap<LineWeight, ArrayList<MyDealsProductFactory.Sku>> skuInfosByDepth = new HashMap<>();

    /**
     * Shape flags from the last parse, each reset when a parse starts and read through isDeluxe
     * and the isDeluxeOnly methods.
     */
    private boolean hasSkus = false;
    private boolean isSingleSku = false;
    private boolean isSizeOnly = false;
    private boolean isDepthOnly = false;

    /**
     * Stores a single key and quantity pair; each new record overwrites the previous one.
     */
    public class LastSkuRecord
    {
        private String key;
        private int quantity;

        public String getKey()
        {
            return key;
        }

        public void setKey(String key)
        {
            this.key = key;
        }

        public int getQuantity()
        {
            return quantity;
        }

        public void setQuantity(int quantity)
        {
            this.quantity = quantity;
        }
    }

    private MyDealsProductFactory.Sku currentSkuInfo;

    private MDPhotoEditHelper.MDImageMeta editInfo = new MDPhotoEditHelper.MDImageMeta();
    private boolean addAnotherCanvasWorkflow = false;

    private McRibDeluxeParam mcRibDeluxeParam = null;

    private boolean pendingFlag = false;
    private LastSkuRecord lastSku = new LastSkuRecord();

    private McRibDeluxeManager() {
    }

    /**
     * Created on the first call and then reused, so every caller shares the parsed SKUs and flags
     * for the rest of the run.
     */
    public static McRibDeluxeManager getInstance() {
        if (instance == null) {
            instance = new McRibDeluxeManager();
        }
        return instance;
    }

    public boolean isFreeCanvas() {
        // Without a model the flow counts as not free, which switches to single-item prices and
        // absolute price text.
        McActivityModel mcActivityModel = McMenuManager.getMcRibDeluxeModel();
        if (mcActivityModel == null || mcActivityModel == null) {
            return false;
        }
        return mcActivityModel.isHasFreeDeluxeCanvas();
    }

    /**
     *
     * @param productsString The format like: group;group;... group:sku|sku|sku
     * @return the skus grouped by depth, or null if any error.
     */
    public HashMap<LineWeight, ArrayList<MyDealsProductFactory.Sku>> getAllSkuInfos(String productsString) {
        if(!MyDealsProductFactory.getInstance().isSkuMapReady()) {
            Logger.error(TAG, "getAllSkuInfos--->isSkuMapReady failed!");
            return null;
        }

        if(TextUtils.isEmpty(productsString)) {
            Logger.error(TAG, "getAllSkuInfos--->productsString failed!");
            return null;
        }

        String[] products = productsString.split("\\;");
        if(products == null) {
            Logger.error(TAG, "getAllSkuInfos--->products failed!");
            return null;
        }

        // The map and flags are reset only after validation, so a call that returns null early
        // leaves the previous parse in place.
        skuInfosByDepth.clear();

        hasSkus = false;
        isSingleSku = false;
        isSizeOnly = false;
        isDepthOnly = false;

        // Examples: "A;B" sets depth-only with THIN=[A] and THICK=[B]; "A|B|C" sets size-only with
        // THIN=[A,B,C]; "A" sets single-SKU; "A|B;C|D" sets none. A string of only separators,
        // such as ";", splits into zero groups and leaves hasSkus false.
        if(products.length >= 1) {
            hasSkus = true;
        }
        if(productsString.contains(";") && !productsString.contains("|")) {
            isDepthOnly = true;
        }
        else if(!productsString.contains(";") && productsString.contains("|")) {
            isSizeOnly = true;
        }

        // 第一组为薄款，其余为厚款
        for(int i = 0; i < products.length; ++i) {
            // Depth comes from the group's position. With three or more groups, each later put
            // replaces the THICK list, so only the last group is kept. Keys the factory doesn't
            // know are logged and skipped, so a group can map to an empty list.
            String[] keys = products[i].split("\\|");
            if(keys == null) {
                Logger.error(TAG, "getAllSkuInfos--->keys failed!");
                continue;
            }
            if(keys.length >= 1) {
                hasSkus = true;
            }

            // 如果只有一个sku的情况下，就跳过size和depth选择
            if(products.length == 1 && keys.length == 1) {
                // This uses the raw key count, not the number of keys that resolve to a SKU.
                isSingleSku = true;
            }

            ArrayList<MyDealsProductFactory.Sku> skuInfos = new ArrayList<>();
            for(String key : keys) {
                MyDealsProductFactory.Sku skuInfo = MyDealsProductFactory.getInstance().getSkuByKey(key);
                if (skuInfo == null) {
                    Logger.error(TAG, "getAllSkuInfos--->skuInfo failed!");
                    continue;
                }
                skuInfo.setDepthInt(i == 0? LineWeight.THIN: LineWeight.THICK);
                skuInfos.add(skuInfo);
            }
            skuInfosByDepth.put(i == 0? LineWeight.THIN: LineWeight.THICK, skuInfos);
        }

        return skuInfosByDepth;
    }

    public HashMap<LineWeight, ArrayList<MyDealsProductFactory.Sku>> getAllSkuInfos() {
        return skuInfosByDepth;
    }

    /**
     * Requires an entry for depth. Returns the first SKU whose width and height match
     * case-insensitively, or null.
     */
    public MyDealsProductFactory.Sku getSkuInfo(String sizeWidth, String sizeHeight, LineWeight depth) {
        ArrayList<MyDealsProductFactory.Sku> skus = skuInfosByDepth.get(depth);
        for(MyDealsProductFactory.Sku sku : skus) {
           if(sizeWidth.equalsIgnoreCase(sku.getSizeWidth()) && sizeHeight.equalsIgnoreCase(sku.getSizeHeight())) {
               return sku;
           }
        }
        return null;
    }

    /**
     *  获取相同尺寸的skuList，从薄到厚尺寸递增
     */
    public ArrayList<MyDealsProductFactory.Sku> getSkuInfoBySize(String sizeWidth, String sizeHeight) {
        // Gathers matching SKUs from both depths and sorts them with SkuDepthComparator, so their
        // order follows LineWeight's declaration order. Returns null rather than an empty list
        // when nothing has been parsed.
        if(skuInfosByDepth.isEmpty()) {
            return null;
        }
        ArrayList<MyDealsProductFactory.Sku> skuInfos = new ArrayList<>();
        for(Map.Entry<LineWeight, ArrayList<MyDealsProductFactory.Sku>> e : skuInfosByDepth.entrySet()) {
            LineWeight depth = e.getKey();
            ArrayList<MyDealsProductFactory.Sku> skus = e.getValue();
            for(MyDealsProductFactory.Sku sku : skus) {
                if(sizeWidth.equalsIgnoreCase(sku.getSizeWidth()) && sizeHeight.equalsIgnoreCase(sku.getSizeHeight())) {
                    skuInfos.add(sku);
                }
            }
        }
        java.util.Collections.sort(skuInfos, new SkuDepthComparator());
        return skuInfos;
    }

    public ArrayList<MyDealsProductFactory.Sku> getSkuInfoByDepth(LineWeight depth) {
        // Also null when the depth has no group.
        if(skuInfosByDepth.isEmpty()) {
            return null;
        }
        return skuInfosByDepth.get(depth);
    }

    // 通过深度来排序
    public class SkuDepthComparator implements Comparator {
        public SkuDepthComparator() {

        }

        @Override
        public int compare(Object from, Object to)
        {
            MyDealsProductFactory.Sku fromSku = (MyDealsProductFactory.Sku)from;
            MyDealsProductFactory.Sku toSku = (MyDealsProductFactory.Sku)to;
            // Ordinals are small, so the subtraction cannot overflow; the casts limit this
            // comparator to Sku objects.
            return fromSku.getDepthInt().ordinal() - toSku.getDepthInt().ordinal();
        }
    }

    public List<DepthOption> convertSkuInfoToDepthItems() {
        // Requires a current SKU; its width and height pick one SKU per depth.
        String sizeHeight = McRibDeluxeManager.getInstance().getCurrentSkuInfo().getSizeHeight();
        String sizeWidth = McRibDeluxeManager.getInstance().getCurrentSkuInfo().getSizeWidth();
        List<LineWeight> depthList = new ArrayList<>(Arrays.asList(LineWeight.values()));
        List<DepthOption> depthItems = new ArrayList<>(depthList.size());
        // Depths are visited in LineWeight order. A depth with no group, or a null first entry,
        // ends the loop and returns what was built so far, while a depth lacking the current size
        // is only skipped. The depth label comes from the group's first SKU, and any depth other
        // than THICK gets the thin image.
        for (LineWeight depth : depthList) {
            List<MyDealsProductFactory.Sku> skuByDepth = McRibDeluxeManager.getInstance().getAllSkuInfos().get(depth);
            if (CollectionUtils.isEmpty(skuByDepth)) {
                return depthItems;
            }
            MyDealsProductFactory.Sku currentSku = skuByDepth.get(0);
            if (currentSku == null) {
                return depthItems;
            }
            String sDepth = getDepthProperty(currentSku);
            MyDealsProductFactory.Sku skuInfo = McRibDeluxeManager.getInstance().getSkuInfo(sizeWidth, sizeHeight, depth);
            if (skuInfo == null) {
                continue;
            }
            String price = McRibDeluxeManager.getInstance().getPriceBaseOnDefPrice(skuInfo);
            McRibDeluxeManager.getInstance().convertSkuInfoToDisplayItem(
                    depthItems, skuInfo, price, sDepth,
                    depth == LineWeight.THICK ? AppResources.DiecutResources.img_mcrib_depth_item_thick : AppResources.DiecutResources.img_mcrib_depth_item_thin);
        }
        return depthItems;
    }

    public List<DepthOption> convertSkuInfoToSizeItems(LineWeight depth) {
        List<DepthOption> sizeItems = null;
        List<MyDealsProductFactory.Sku> skuList = getSkuInfoByDepth(depth);
        // Null, not an empty list, when the depth has no group.
        if (skuList == null) {
            return sizeItems;
        }
        sizeItems = new ArrayList<>();
        // Images follow list position: index 0 is small, 1 is medium and every later index is
        // large. The price text is computed the same way for all three.
        for (int i = 0; i < skuList.size(); i++) {
            MyDealsProductFactory.Sku skuInfo = skuList.get(i);
            int drawableId;
            String price;
            if (i == 0) {
                drawableId = AppResources.DiecutResources.img_mcrib_size_item_small;
                price = McRibDeluxeManager.getInstance().getPriceBaseOnDefPrice(skuInfo);
            } else if (i == 1) {
                drawableId = AppResources.DiecutResources.img_mcrib_size_item_medium;
                price = McRibDeluxeManager.getInstance().getPriceBaseOnDefPrice(skuInfo);
            } else {
                drawableId = AppResources.DiecutResources.img_mcrib_size_item_large;
                price = McRibDeluxeManager.getInstance().getPriceBaseOnDefPrice(skuInfo);
            }
            McRibDeluxeManager.getInstance().convertSkuInfoToDisplayItem(
                    sizeItems, skuInfo, price,
                    getSizeProperty(skuInfo),
                    drawableId);
        }
        return sizeItems;
    }

    public String getSizeProperty(MyDealsProductFactory.Sku currentSku) {
        String size;
        // UK puts height before width, and FR adds a space before the unit. Every other region
        // shows width×height with the unit attached directly.
        if (RegionUtils.isUK()) {
            size = TextUtils.concat(currentSku.getDisplayHeight(), "\u00d7", currentSku.getDisplayWidth(),
                    AppConfig.getApplication().getString(AppResources.DialogTextId.size_unit)).toString();
        } else if (RegionUtils.isFR()) {
            size = TextUtils.concat(currentSku.getDisplayWidth(), "\u00d7", currentSku.getDisplayHeight(), " ",
                    AppConfig.getApplication().getString(AppResources.DialogTextId.size_unit)).toString();
        } else {
            size = TextUtils.concat(currentSku.getDisplayWidth(), "\u00d7", currentSku.getDisplayHeight(),
                    AppConfig.getApplication().getString(AppResources.DialogTextId.size_unit)).toString();
        }
        return size;
    }

    public String getDepthProperty(MyDealsProductFactory.Sku currentSku) {
        String depth = TextUtils.concat(currentSku.getDepth(),
                AppConfig.getApplication().getString(AppResources.DialogTextId.size_unit)).toString();
        return depth;
    }

    private boolean useFreeCanvasPricing() {
        return isFreeCanvas();
    }

    public float getUnitPrice(String key) {
        // Free canvas uses the one-copy print price and otherwise the single price, both looked up
        // by key.
        float unitPrice = useFreeCanvasPricing()? PreferenceManager.getInstance().getPrintPrice(key, 1)
                : PreferenceManager.getInstance().getSinglePrice(key);
        return unitPrice;
    }

    public String getPriceBaseOnDefPrice(MyDealsProductFactory.Sku skuInfo) {
        // The default product's unit price is the baseline that free-canvas prices are compared
        // with.
        float defUnitPrice = getUnitPrice(MyDealsUpsellManager.getInstance().getDefKey());
        return  getDisplayPrice(skuInfo, defUnitPrice);
    }

    private String getDisplayPrice(MyDealsProductFactory.Sku skuInfo, float defUnitPrice) {
        // 非免费时显示该尺寸的绝对价格，不考虑default product key信息
        float skuUnitPrice = getUnitPrice(skuInfo.getKey());
        String text;
        // With free canvas, a SKU priced exactly like the default shows the free text and any
        // other SKU shows the difference. Without it, the SKU's own price is shown, e.g. a 24.99
        // SKU shows 24.99 whatever the default costs.
        if(isFreeCanvas()) {
            if(java.lang.Float.compare(defUnitPrice, skuUnitPrice) == 0) {
                text = AppConfig.getApplication().getString(AppResources.DialogTextId.free);
            }
            else {
                text = getDifferencePriceText(skuInfo, defUnitPrice);
            }
        }
        else {
            text = CountryUtils.getRegionPrice_EffectiveInteger(skuUnitPrice);
        }
        return text;
    }

    private String getDifferencePriceText(MyDealsProductFactory.Sku skuInfo, float defUnitPrice) {
        float currentUnitPrice = getUnitPrice(skuInfo.getKey());
        // A zero or negative unit price shows the free text before any difference is computed.
        if (currentUnitPrice <= 0) {
            return AppConfig.getApplication().getString(AppResources.DialogTextId.free);
        }
        String differenceText = calculateDifferencePrice(defUnitPrice, skuInfo);

        String freeText = AppConfig.getApplication().getString(AppResources.DialogTextId.free);
        if (freeText.equalsIgnoreCase(differenceText)) {
            return differenceText;
        }
        differenceText = new StringBuilder(differenceText).toString();
        return differenceText;
    }

    public String calculateDifferencePrice(float defUnitPrice, MyDealsProductFactory.Sku skuInfo) {
        float currentUnitPrice = getUnitPrice(skuInfo.getKey());
        // Building BigDecimal from each float's string form keeps the decimal digits shown, so
        // 24.99 minus 19.99 gives 5.00.
        BigDecimal defPrice = new BigDecimal(String.valueOf(defUnitPrice));
        BigDecimal currentPrice = new BigDecimal(String.valueOf(currentUnitPrice));
        float differencePrice = currentUnitPrice;
        // When pricing is not free and the two prices are equal, the full current price is shown
        // instead of a zero difference. A zero or negative difference, e.g. default 24.99 and SKU
        // 19.99, shows the free text.
        if(isFreeCanvas() || java.lang.Float.compare(defUnitPrice, currentUnitPrice) != 0) {
            differencePrice = currentPrice.subtract(defPrice).floatValue();
        }
        String differenceText;
        if (differencePrice <= 0) {
            differenceText = AppConfig.getApplication().getString(AppResources.DialogTextId.free);
        } else {
            differenceText = CountryUtils.getRegionPrice_EffectiveInteger(differencePrice);
        }
        return differenceText;
    }

    public void convertSkuInfoToDisplayItem(List<DepthOption> resultList, MyDealsProductFactory.Sku sku, String price, String property, int drawable) {
        DepthOption depthItem = new DepthOption();
        depthItem.setDepth(sku.getDepth());
        depthItem.setProperty(property);
        depthItem.setPrice(price);
        depthItem.setSkuInfo(sku);
        depthItem.setResId(drawable);
        resultList.add(depthItem);
    }

    public boolean isDeluxe() {
        // Deluxe mode needs all four: entry from a deeplink, a parameter with isHasFromDeluxe
        // true, McMenuManager reporting the deluxe menu, and a last parse that found at least one
        // group.
        boolean isDeluxe = UpsellMode.isFromDeeplink(MyDealsUpsellManager.getInstance().getMdUpsellFrom());
        boolean isDefParamValid = (mcRibDeluxeParam != null) && mcRibDeluxeParam.isHasFromDeluxe();
        isDeluxe = isDeluxe && isDefParamValid && McMenuManager.isMcRibDeluxe();
        return hasSkus && isDeluxe;
    }

    public boolean isDeluxeOnly1SKU() {
        // The shape flags come from the last parse and count only while isDeluxe holds.
        return isDeluxe() && isSingleSku;
    }

    public boolean isDeluxeOnlySize() {
        return isDeluxe() && isSizeOnly;
    }

    public boolean isDeluxeOnlyDepth() {
        return isDeluxe() && isDepthOnly;
    }

    public void setEditInfo(MDPhotoEditHelper.MDImageMeta editInfo) {
        this.editInfo = editInfo;
    }

    public MDPhotoEditHelper.MDImageMeta getEditInfo() {
        return editInfo;
    }

    public MyDealsProductFactory.Sku getCurrentSkuInfo() {
        return currentSkuInfo;
    }

    public void setCurrentSkuInfo(MyDealsProductFactory.Sku currentSkuInfo) {
        this.currentSkuInfo = currentSkuInfo;
    }

    public void setLastSkuQuantity(String key, int qty) {
        // Empty keys and non-positive quantities are ignored, so the earlier record stays.
        if(!TextUtils.isEmpty(key) && qty > 0 ) {
            lastSku.setKey(key);
            lastSku.setQuantity(qty);
        }
    }

    public int getLastSkuQuantity(String key) {
        // Keys match case-insensitively; any other key, or no stored key, yields 0.
        if(!TextUtils.isEmpty(key) && (lastSku != null) && (key.equalsIgnoreCase(lastSku.getKey()))) {
            return lastSku.getQuantity();
        }
        else {
            return 0;
        }
    }

    public boolean isAddAnotherCanvasWorkflow() {
        return addAnotherCanvasWorkflow;
    }

    public McRibDeluxeParam getMcRibDeluxeParam() {
        return mcRibDeluxeParam;
    }

}
