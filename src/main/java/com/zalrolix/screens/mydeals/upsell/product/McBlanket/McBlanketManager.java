/*
 * Builds and prices the list of blanket SKUs offered in the upsell flow and keeps track of the
 * chosen one. initAllSkuInfos fills the shared skuInfos list and sorts it by size. It takes the
 * SKUs from a pipe-separated deep-link product string or from the upsell product.
 * convertToDisplayEntities, getSkuInfo and getDefaultSkuKey read that list, so initAllSkuInfos
 * must run first. Prices are shown as absolute amounts, or as the difference from the default
 * SKU's price when the active activity offers a free blanket. The current SKU is cached in memory
 * and its key is persisted in SecurePrefs.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.c.CountryUtils;
import com.alnoro.wrenda.commonlibrary.c.RegionUtils;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Sku;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketManager;
import com.zalrolix.views.dialog.deals.DealsItemView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class McBlanketManager {
    private static final String TAG = McBlanketManager.class.getSimpleName();

    /**
     * Shared instance, created on the first getInstance call, so every caller sees the same SKU
     * list and selection.
     */
    private static McBlanketManager instance = null;
    /**
     * Sorted SKUs from the last successful initAllSkuInfos; that method returns this same object,
     * so a caller that modifies the result changes the manager's state.
     */
    private ArrayList<Sku> skuInfos = new ArrayList<>();
    /**
     * Set only when the deep-link branch of initAllSkuInfos yields at least one key; isMcBlanket
     * requires it.
     */
    private boolean hasDeepLinkSkus = false;
    private boolean hasSingleDeepLinkSku = false;
    /**
     * Cached current SKU; getCurrentSkuInfo may replace it from the persisted key.
     */
    private Sku currentSku;

    private boolean addAnotherWorkflow = false;

    /**
     * Deep-link parameters read by initAllSkuInfos and isMcBlanket; while this is null, both treat
     * the flow as not coming from the blanket deep link.
     */
    private McBlanketParam mcBlanketParam = null;
    private McBlanketLock lock = new McBlanketLock();

    public class McBlanketLock {

    }

    private McBlanketManager() {
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static McBlanketManager getInstance() {
        if (instance == null) {
            instance = new McBlanketManager();
        }
        return instance;
    }


    /**
     * Whether the current MC blanket activity offers a free blanket.
     */
    public boolean isFreeBlanket() {
        // Without a blanket model from McMenuManager there is no free offer.
        McActivityModel blanketModel = McMenuManager.getMcBlanketModel();
        if (blanketModel != null) {
            return blanketModel.isHasFree();
        }
        return false;
    }

    /**
     * Returns null and leaves the existing list untouched when the factory's SKU map is not ready.
     * Otherwise it clears the list and both deep-link flags before rebuilding them.
     */
    public ArrayList<MyDealsProductFactory.Sku> initAllSkuInfos() {
        if (!MyDealsProductFactory.getInstance().isSkuMapReady()) {
            Logger.e(TAG, "getAllSkuInfos--->isSkuMapReady failed!");
            return null;
        }

        skuInfos.clear();

        hasDeepLinkSkus = false;
        hasSingleDeepLinkSku = false;

        // Deep Link
        if (UpsellMode.isFromDeeplink(MyDealsUpsellManager.getInstance().getMdUpsellFrom()) && mcBlanketParam != null && mcBlanketParam.hasFromMcBlanket() && McMenuManager.isMcBlanket()) {
            // split takes a regex, so the pipe is escaped to split on literal pipes; "A|B" gives
            // the keys A and B.
            String[] keys = mcBlanketParam.getDeepLinkProducts().split("\\|");
            if (keys == null) {
                Logger.e(TAG, "getAllSkuInfos--->keys failed!");
                return null;
            }

            // A string made only of pipes splits into no keys, which leaves both flags false;
            // exactly one key also marks a single deep-link SKU.
            if (keys.length >= 1) {
                hasDeepLinkSkus = true;
            }
            if (keys.length == 1) {
                hasSingleDeepLinkSku = true;
            }

            // Keys the factory does not know are logged and skipped, so the list can hold fewer
            // SKUs than there were keys, possibly none.
            for (String key : keys) {
                MyDealsProductFactory.Sku skuInfo = MyDealsProductFactory.getInstance().getSkuByKey(key);
                if (skuInfo == null) {
                    Logger.e(TAG, "getAllSkuInfos--->skuInfo failed!");
                    continue;
                }
                skuInfos.add(skuInfo);
            }
        } else {
            // Outside the blanket deep link, every SKU of the current upsell product is offered.
            skuInfos.addAll(MyDealsUpsellManager.getInstance().getProductInfo().getSkus());
        }

        // Sort by width, then height
        if (skuInfos != null && skuInfos.size() > 1) {
            McBlanketManager.SkuSizeComparator sizeComparator = new McBlanketManager.SkuSizeComparator();
            Collections.sort(skuInfos, sizeComparator);
        }

        return skuInfos;
    }

    /**
     * Builds one display item per SKU in list order, so the sorted order decides which size icon
     * each item gets; an empty list gives an empty result.
     */
    public List<DealsItemView> convertToDisplayEntities() {
        List<DealsItemView> entities = new ArrayList<>();

        for (int i = 0; i < skuInfos.size(); i++) {
            DealsItemView de = new DealsItemView();

            Sku sku = skuInfos.get(i);
            de.setPrice(getPriceBaseOnDefPrice(sku));
            de.setProperty(getSizeProperty(sku));
            de.setResId(getSizeIconResId(skuInfos.size(), i));
            de.setSkuInfo(sku);
            entities.add(de);
        }

        return entities;
    }

    /**
     * Uses the price of the default key held by MyDealsUpsellManager as the reference; formatPrice
     * only uses that reference in the free-blanket case.
     */
    public String getPriceBaseOnDefPrice(Sku sku) {
        float dPrice = getRawPrice(MyDealsUpsellManager.getInstance().getDefKey());
        return formatPrice(sku, dPrice);
    }

    /**
     * In a free-blanket activity prices come from getPrintPrice with second argument 1, otherwise
     * from getSinglePrice.
     */
    private float getRawPrice(String sku) {
        return usesPrintPricing() ?
                PreferenceManager.getInstance().getPrintPrice(sku, 1) :
                PreferenceManager.getInstance().getSinglePrice(sku);
    }

    private boolean usesPrintPricing() {
        return isFreeBlanket();
    }

    /**
     * In the free-blanket case, a SKU whose own price equals the reference shows the free text and
     * other SKUs show the difference. Otherwise the reference is ignored and the SKU's own price
     * is formatted. Example: reference 10 with SKU 10 gives the free text; reference 10 with SKU
     * 15 goes to formatDifference.
     */
    private String formatPrice(Sku sku, float price) {
        float rawPrice = getRawPrice(sku.getKey());
        if (isFreeBlanket()) {
            return Float.compare(price, rawPrice) == 0
                    ? AppConfig.getApplication().getString(AppResources.DialogTextId.free)
                    : formatDifference(sku, price);
        }
        return CountryUtils.getRegionPrice_EffectiveInteger(rawPrice);
    }

    /**
     * A SKU with a zero or negative own price shows as free before any difference is computed.
     * Example: reference 10 and SKU 15 give 5, shown as "+ " and then the regional format of 5. A
     * difference that comes back as the free text is returned without the plus sign.
     */
    private String formatDifference(Sku sku, float price) {
        float rawPrice = getRawPrice(sku.getKey());
        if(rawPrice <= 0){
            return AppConfig.getApplication().getString(AppResources.DialogTextId.free);
        }

        String diff = calculateDifferencePrice(price, sku);
        return AppConfig.getApplication().getString(AppResources.DialogTextId.free).equalsIgnoreCase(diff)
                ? diff
                : TextUtils.concat("+", " ", diff).toString();
    }
    
    /**
     * The BigDecimals are built from each float's decimal string, so 15.99 minus 10.99 gives
     * exactly 5 rather than a float remainder.
     */
    public String calculateDifferencePrice(float selectedSkuPrice, Sku sku) {
        BigDecimal selectedPrice = new BigDecimal(String.valueOf(selectedSkuPrice));
        BigDecimal cost = new BigDecimal(String.valueOf(getRawPrice(sku.getKey())));
        float blanketCostValue = getRawPrice(sku.getKey());
        float diff;
        // The full SKU price is used only when no free blanket is offered and the two prices are
        // equal; every other case subtracts. Example: free blanket, reference 12 and SKU 10 give
        // -2, shown as free; no free blanket and both prices 10 give 10.
        if (isFreeBlanket() || Float.compare(selectedSkuPrice, blanketCostValue) != 0) {
            diff = cost.subtract(selectedPrice).floatValue();
        } else {
            diff = getRawPrice(sku.getKey());
        }
        // A zero or negative difference becomes the free text rather than a price.
        return diff <= 0 
                ? AppConfig.getApplication().getString(AppResources.DialogTextId.free) 
                : CountryUtils.getRegionPrice_EffectiveInteger(diff);
    }


    /**
     * With two or more SKUs, positions 0 and 1 get the small and medium icons and every later
     * position the large one, so four SKUs give small, medium, large, large. A lone SKU gets
     * medium.
     */
    private int getSizeIconResId(int count, int position) {
        return count >= 2 ? (position == 0 ? AppResources.DiecutResources.img_mcrib_size_item_small
                : position == 1 ? AppResources.DiecutResources.img_mcrib_size_item_medium
                : AppResources.DiecutResources.img_mcrib_size_item_large) : AppResources.DiecutResources.img_mcrib_size_item_medium;
    }

    /**
     * Linear search of the current list; TextUtils.equals lets a null key match only a SKU whose
     * key is null, and no match returns null.
     */
    public MyDealsProductFactory.Sku getSkuInfo(String skuKey) {
        for (Sku sku : skuInfos) {
            if (TextUtils.equals(skuKey, sku.getKey())) {
                return sku;
            }
        }
        return null;
    }

    /**
     * The first SKU flagged as default wins. With none flagged, the first in sorted order is used,
     * and an empty list throws IndexOutOfBoundsException.
     */
    public String getDefaultSkuKey(){
        for(Sku sku : skuInfos){
            if(sku.isDefault()){
                return sku.getKey();
            }
        }
        return skuInfos.get(0).getKey();
    }

    /**
     * A null SKU gives an empty string.
     */
    public String getSizeProperty(Sku sku) {
        if (sku == null) {
            return "";
        }
        // UK shows height first with inch marks, so height 60 and width 50 give 60" × 50"; other
        // regions show width×height, as in 50×60, followed by the localized unit text.
        if (RegionUtils.isUK()) {
            return TextUtils.concat(sku.getSizeHeight(), "\"", " × ", sku.getSizeWidth(), "\"").toString();
        } else {
            return TextUtils.concat(sku.getSizeWidth(), "×", sku.getSizeHeight(), " ",  AppConfig.getApplication().getString(AppResources.DialogTextId.size_unit_in)).toString();
        }
    }

    public boolean isMcBlanket() {
        // Repeats the deep-link condition from initAllSkuInfos and also needs hasDeepLinkSkus, so
        // it stays false until that method has taken the deep-link branch with at least one key.
        boolean isFromMcBlanket = UpsellMode.isFromDeeplink(MyDealsUpsellManager.getInstance().getMdUpsellFrom()) && mcBlanketParam != null && mcBlanketParam.hasFromMcBlanket() && McMenuManager.isMcBlanket();
        return hasDeepLinkSkus && isFromMcBlanket;
    }

    public Sku getCurrentSkuInfo() {
        // Falls back to the default key only when nothing is stored. getDefaultSkuKey runs only
        // in that case, so an empty list throws only then. A stored key with no SKU yields null
        // from the factory.
        String currentSkuKey = SecurePrefs.instance().getString("blanket_current_sku_key", null);
        if (currentSkuKey == null) {
            currentSkuKey = getDefaultSkuKey();
        }
        // A stored empty key skips the lookup and returns whatever SKU was cached before.
        if(!TextUtils.isEmpty(currentSkuKey)){
            currentSku = MyDealsProductFactory.getInstance().getSkuByKey(currentSkuKey);
        }
        return currentSku;
    }

    /**
     * A null argument clears only the in-memory SKU; the persisted key stays, so the next
     * getCurrentSkuInfo loads it again.
     */
    public void setCurrentSkuInfo(Sku currentSkuInfo) {
        this.currentSku = currentSkuInfo;

        if(currentSkuInfo != null){
            SecurePrefs.instance().putString("blanket_current_sku_key", currentSkuInfo.getKey());
        }

        if (currentSkuInfo != null) {
            // Hands the chosen SKU to BlanketManager after its key has been persisted.
            BlanketManager.getInstance().updateAllItemSKU(currentSkuInfo);
        }
    }

    public boolean isAddAnotherWorkflow() {
        return addAnotherWorkflow;
    }

    public McBlanketParam getMcBlanketParam() {
        return mcBlanketParam;
    }

    /**
     * Raw Comparator that casts both arguments to Sku, so any other element type throws
     * ClassCastException. Width decides first and height breaks ties, each compared by the value's
     * own compareTo.
     */
    public class SkuSizeComparator implements Comparator {

        @Override
        public int compare(Object object1, Object object2) {
            Sku sku1 = (Sku) object1;
            Sku sku2 = (Sku) object2;
            if (sku1.getSizeWidth().compareTo(sku2.getSizeWidth()) == 0) {
                return sku1.getSizeHeight().compareTo(sku2.getSizeHeight());
            } else {
                return sku1.getSizeWidth().compareTo(sku2.getSizeWidth());
            }
        }

    }
}
