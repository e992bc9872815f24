/*
 * Builds the sorted list of dreamy SKUs offered to the user, turns it into priced display rows,
 * and remembers which SKU is selected. initAllSkuInfos fills the shared skuInfos list and the
 * deeplink flags, either from the pipe-separated keys in the deeplink parameter or from every SKU
 * of the current upsell product. convertToDisplayEntities, getDefaultSkuKey and isMcDreamy read
 * that list or flags, so they see whatever the last initAllSkuInfos run left. Each price label is
 * measured against the price of the upsell manager's default key, and the A/B test model decides
 * whether free-pricing labels are used. The selected SKU key is stored in SecurePrefs and written
 * into every cached DreamyItem.
 */
package com.zalrolix.screens.mydeals.upsell.product.McDreamy;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.c.CountryUtils;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyItemCache;
import com.zalrolix.views.dialog.deals.DealsItemHolder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One lazily created instance keeps the SKU list, flags and selection between calls, so separate
 * screens using getInstance share the same state.
 */
public class McDreamyManager {
    private static final String TAG = McDreamyManager.class.getSimpleName();
    private static McDreamyManager instance = null;

    public class StateHolder {
    }
    private StateHolder stateHolder = new StateHolder();

    /**
     * The same list object is cleared and refilled by each initAllSkuInfos call and returned to
     * callers, so a list a caller kept changes on the next refill.
     */
    private ArrayList<MyDealsProductFactory.Sku> skuInfos = new ArrayList<>();
    /**
     * Set by initAllSkuInfos when the deeplink gave at least one key; isMcDreamy depends on it.
     */
    private boolean hasDeeplinkSkus = false;
    private boolean singleDeeplinkSku = false;
    private boolean addAnotherWorkflow = false;
    private McDreamyParam mcDreamyParam =null;

    private MyDealsProductFactory.Sku currentSkuInfo;

    private McDreamyManager() {}

    public static McDreamyManager getInstance() {
        if(instance == null) {
            instance = new McDreamyManager();
        }

        return instance;
    }

    /**
     * Without an A/B test model the result is false, so prices are shown as paid labels.
     */
    public boolean isFreeDreamy() {
        McActivityModel mcActivityModel = McMenuManager.getMcDreamyABTestModel();
        if(mcActivityModel != null) {
            return mcActivityModel.isHasFree();
        }
        return false;
    }

    /**
     * When the SKU map is not ready this returns null before clearing anything, so the previous
     * list and flags stay as they were.
     */
    public ArrayList<MyDealsProductFactory.Sku> initAllSkuInfos() {
        if(!MyDealsProductFactory.getInstance().isSkuMapReady()){
            Logger.error(TAG, "getAllSkuInfos--->isSkuMapReady failed!");
            return null;
        }

        skuInfos.clear();
        hasDeeplinkSkus = false;
        singleDeeplinkSku = false;
        // All four conditions must hold for the deeplink keys to be used; otherwise every SKU of
        // the current upsell product goes into the list.
        if (UpsellMode.isFromDeeplink(MyDealsUpsellManager.getInstance().getMdUpsellFrom()) &&
                mcDreamyParam != null && mcDreamyParam.isHasFromMcDreamy() && McMenuManager.isMcDreamy()) {
            String keyString = mcDreamyParam.getDeepLinkProducts();
            // The pipe must be escaped because split takes a regex; for example "a|b" gives two
            // keys, so hasDeeplinkSkus becomes true and singleDeeplinkSku stays false.
            String[] keys = keyString.split("\\|");
            if(keys == null) {
                Logger.error(TAG, "getAllSkuInfos--->keys failed!");
                return null;
            }

            if(keys.length >= 1) {
                hasDeeplinkSkus = true;
            }
            if(keys.length == 1) {
                singleDeeplinkSku = true;
            }

            MyDealsProductFactory.Sku skuInfo;
            // Keys with no matching SKU are logged and skipped, so the flags count the keys given,
            // not the SKUs found.
            for (String key : keys) {
                skuInfo = MyDealsProductFactory.getInstance().getSkuByKey(key);
                if (skuInfo == null) {
                    Logger.error(TAG, "getAllSkuInfos--->skuInfo failed!");
                } else {
                    skuInfos.add(skuInfo);
                }
            }

        }else {
            skuInfos.addAll(MyDealsUpsellManager.getInstance().getProductInfo().getSkus());
        }

        // Sorting puts the smallest size first, which getPillowIconRes relies on when it gives
        // position 0 the mini icon.
        if(skuInfos != null  && skuInfos.size()>1) {
            SkuSizeComparator comparator = new SkuSizeComparator();
            Collections.sort(skuInfos, comparator);
        }
        return skuInfos;
    }

    /**
     * Orders ascending by width and breaks ties by height; for example width/height pairs 20/20,
     * 16/20 and 16/16 sort as 16/16, 16/20, 20/20. The raw Comparator casts both arguments to Sku.
     */
    public class SkuSizeComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            MyDealsProductFactory.Sku skuInfo1 = (MyDealsProductFactory.Sku) lhs;
            MyDealsProductFactory.Sku skuInfo2 = (MyDealsProductFactory.Sku) rhs;
            if (skuInfo1.getSizeWidth().compareTo(skuInfo2.getSizeWidth()) == 0) {
                return skuInfo1.getSizeHeight().compareTo(skuInfo2.getSizeHeight());
            } else {
                return skuInfo1.getSizeWidth().compareTo(skuInfo2.getSizeWidth());
            }
        }
    }

    /**
     * Makes one row per SKU in list order, holding the price label, the size text, an icon chosen
     * by position and the SKU itself; an empty list gives an empty result.
     */
    public List<DealsItemHolder> convertToDisplayEntities() {
        List<DealsItemHolder> dealsItemHolderList = new ArrayList<>();
        for(int i = 0; i< skuInfos.size();i++) {
            DealsItemHolder dealsItemHolder = new DealsItemHolder();
            MyDealsProductFactory.Sku skuInfo = skuInfos.get(i);
            String price = getPriceBaseOnDefPrice(skuInfo);
            dealsItemHolder.setPrice(price);
            dealsItemHolder.setProperty(getSizeProperty(skuInfo));
            dealsItemHolder.setResId(getPillowIconRes(skuInfos.size(),i));
            dealsItemHolder.setSkuInfo(skuInfo);
            dealsItemHolderList.add(dealsItemHolder);
        }
        return dealsItemHolderList;
    }

    /**
     * The reference price comes from the upsell manager's default key, not from the list's default
     * SKU, so every label is relative to that one price.
     */
    public String getPriceBaseOnDefPrice(MyDealsProductFactory.Sku skuInfo) {
        float price;
        String def_key = MyDealsUpsellManager.getInstance().getDefKey();
        price = getPriceByKey(def_key);
        String price_lable = getPriceLabel(skuInfo, price);
        return price_lable;
    }

    // price
    private float getPriceByKey(String key) {
        float price = 0.0f;
        // Free pricing reads getPrintPrice with the second argument 1; otherwise the single price
        // is read. Both values come from PreferenceManager.
        if (isFreePricing()) {
            price = PreferenceManager.getInstance().getPrintPrice(key,1);
        }else{
            price = PreferenceManager.getInstance().getSinglePrice(key);
        }

       return price;
    }

    private boolean isFreePricing() {
        return isFreeDreamy();
    }

    /**
     * In free mode the SKU whose price equals the reference reads as the free text and every other
     * SKU gets a difference label. In paid mode the SKU's own price is formatted for the region.
     * Example in free mode: reference 10, SKU 15 gives "+ " followed by the formatted 5.
     */
    private String getPriceLabel(MyDealsProductFactory.Sku skuInfo, float defaultPrice) {
        float curPrice = getPriceByKey(skuInfo.getKey());
        String label;
        if (isFreeDreamy()) {
           boolean isDefault = Float.compare(defaultPrice, curPrice) == 0;
            if (isDefault) {
                label = AppConfig.getApplication().getString(AppResources.DialogTextId.free);
            } else {
                label = getDifferenceLabel(skuInfo, defaultPrice);
            }
        }else {
            label = CountryUtils.getRegionPrice_EffectiveInteger(curPrice);
        }

        return label;
    }

    /**
     * A SKU priced at zero or less is labelled free at once. Otherwise the difference is prefixed
     * with "+ " unless it already came back as the free text, which happens when the SKU costs no
     * more than the reference.
     */
    private String getDifferenceLabel(MyDealsProductFactory.Sku skuInfo, float defaultPrice) {
        String differenceLabel = "";

        float iPrice = getPriceByKey(skuInfo.getKey());
        if (iPrice > 0.0f) {
            differenceLabel = calculateDifferencePrice(defaultPrice, skuInfo);
            String free = AppConfig.getApplication().getString(AppResources.DialogTextId.free);
            if (free.equalsIgnoreCase(differenceLabel)) {
                return differenceLabel;
            } else {
                CharSequence charSequence = TextUtils.concat("+", " ", differenceLabel);
                differenceLabel = charSequence.toString();
                return differenceLabel;
            }

        } else {
            differenceLabel = AppConfig.getApplication().getString(AppResources.DialogTextId.free);
        }
        return differenceLabel;
    }

    /**
     * Both prices go through BigDecimal built from their decimal strings, so the subtraction
     * avoids binary float error before the result is turned back into a float.
     */
    public String calculateDifferencePrice(float defPrice, MyDealsProductFactory.Sku skuInfo) {
        String differenceLabel;
        float curPrice = getPriceByKey(skuInfo.getKey());

        BigDecimal bd1 = new BigDecimal(String.valueOf(defPrice));
        BigDecimal bd2 = new BigDecimal(String.valueOf(getPriceByKey(skuInfo.getKey())));
        float difference = getPriceByKey(skuInfo.getKey());

        // In paid mode, when the two prices are equal, difference keeps the SKU's full price. For
        // example, reference 10 and SKU 10 give a label of the formatted 10, while reference 10
        // and SKU 8 give -2, which is labelled free.
        if (isFreeDreamy() || Float.compare(defPrice, curPrice) != 0) {
            difference =bd2.subtract(bd1).floatValue() ;
        }

        if (difference <= 0.0f) {
            differenceLabel = AppConfig.getApplication().getString(AppResources.DialogTextId.free);
        } else {
            differenceLabel = CountryUtils.getRegionPrice_EffectiveInteger(difference);
        }
        return differenceLabel;
    }

    /**
     * With two or more SKUs, position 0, the smallest after sorting, gets the mini icon. Every
     * other position, and a lone SKU, gets the regular icon.
     */
    private int getPillowIconRes(int count, int position) {
        if(count >= 2) {
            if(position == 0) {
                return AppResources.DiecutResources.mcdreamy_pillow_icon_mini;
            }else {
                return  AppResources.DiecutResources.mcdreamy_pillow_icon;
            }
        }else {
            return  AppResources.DiecutResources.mcdreamy_pillow_icon;
        }
    }

    /**
     * The first SKU flagged as default wins, otherwise the first in sorted order. On an empty list
     * get(0) throws IndexOutOfBoundsException, so the list must be filled first.
     */
    public String getDefaultSkuKey() {
        for(MyDealsProductFactory.Sku sku : skuInfos) {
            if(sku.isDefault()) {
                return sku.getKey();
            }
        }
        return skuInfos.get(0).getKey();
    }

    /**
     * Height comes before width; for example height 16 and width 20 give 16 × 20". A null SKU
     * gives an empty string.
     */
    public String getSizeProperty(MyDealsProductFactory.Sku skuInfo) {
        String size = "";
        if(skuInfo == null) return size;
        CharSequence charSequence = null;
        charSequence = TextUtils.concat(skuInfo.getSizeHeight(),
                " \u00d7 ", skuInfo.getSizeWidth(), "\"");

        size = charSequence.toString();
        return size;
    }

    // dreamy workflow
    public boolean isMcDreamy() {
        // Checks the deeplink conditions against the current state and also requires that the last
        // initAllSkuInfos run saw at least one deeplink key, so a deeplink with no keys, or no
        // initAllSkuInfos run, gives false.
        boolean result = false;
        boolean fromDeeplink =false;
        if(UpsellMode.isFromDeeplink(MyDealsUpsellManager.getInstance().getMdUpsellFrom()) &&
                mcDreamyParam != null && mcDreamyParam.isHasFromMcDreamy() && McMenuManager.isMcDreamy()){
            fromDeeplink = true;
        }

        boolean deeplinkSku = hasDeeplinkSkus&& fromDeeplink;
        result =  deeplinkSku;
        return result;
    }

    public MyDealsProductFactory.Sku getCurrentSkuInfo() {

        // The persisted key takes priority. getDefaultSkuKey is only consulted when no key is
        // stored.
        String key = SecurePrefs.instance().getString("dreamy_current_sku_key", null);
        if(key == null) {
            key = getDefaultSkuKey();
        }
        // An empty key leaves currentSkuInfo at its previous value instead of looking it up. When
        // the list is empty, the getDefaultSkuKey fallback throws.
        if(!TextUtils.isEmpty(key)) {
            currentSkuInfo = MyDealsProductFactory.getInstance().getSkuByKey(key);
        }
        return currentSkuInfo;
    }

    /**
     * Storing the key makes later getCurrentSkuInfo calls return this SKU; null removes the stored
     * key, so the default SKU applies again. Only a non-null SKU is pushed into the cached items.
     */
    public void setCurrentSkuInfo(MyDealsProductFactory.Sku currentSkuInfo) {
        this.currentSkuInfo = currentSkuInfo;
        if(currentSkuInfo != null) {
            SecurePrefs.instance().putString("dreamy_current_sku_key", currentSkuInfo.getKey());
        }else {
            SecurePrefs.instance().remove("dreamy_current_sku_key");
        }
        if(currentSkuInfo != null) {
            DreamyItemCache.getInstance().updateAllItemSKU(currentSkuInfo);
        }
    }

    public boolean isAddAnotherWorkflow() {
        return addAnotherWorkflow;
    }


    public McDreamyParam getMcDreamyParam() {
        return mcDreamyParam;
    }

}
