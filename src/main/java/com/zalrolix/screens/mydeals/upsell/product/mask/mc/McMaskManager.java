/*
 * Builds and holds the list of SKUs offered in the mask flow, kept in one shared instance that is
 * created on first use. initAllSkuInfos picks SKUs either from the pipe-separated product keys in
 * the McMaskParam, when the upsell came from a deeplink flagged as McMask, or from all SKUs of the
 * upsell manager's current product, and then sorts them by size. It records whether the deeplink
 * branch ran, and isMcMask reads that flag, so its answer follows the most recent initAllSkuInfos
 * call. The same list object is cleared and refilled on every call, so a list returned earlier
 * changes on the next call.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.mc;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * McMask Manager
 */
public class McMaskManager {
    private static final String TAG = McMaskManager.class.getSimpleName();

    /**
     * Created by the first getInstance call and returned by every later one.
     */
    private static McMaskManager instance = null;

    public static McMaskManager getInstance() {
        if(instance == null){
            instance = new McMaskManager();
        }
        return instance;
    }

    /**
     * Product info
     * */
    private ArrayList<MyDealsProductFactory.Sku> skus = new ArrayList<>();

    // Is from deeplink.
    private boolean fromDeeplink = false;

    // Is single key.
    private boolean singleSku = false;

    private boolean addAnotherWorkflow = false;

    /**
     * State
     * */
    private McMaskState state = new McMaskState();

    /**
     * Param
     * */
    private McMaskParam mcMaskParam = null;

    private McMaskManager(){

    }

    /**
     * Tips:
     * Get sku info in product.
     * */
    public ArrayList<MyDealsProductFactory.Sku> initAllSkuInfos() {
        // When the product SKU map is not ready this returns null, not an empty list, and the list
        // from the previous call is left as it was.
        if (!((MyDealsProductFactory.getInstance().isSkuMapReady()))) {
            Logger.error(TAG, "getAllSkuInfos--->isSkuMapReady failed!");
            return null;
        }

        // Clear all sku infos.
        skus.clear();

        // Init data
        this.fromDeeplink = false;
        // Both flags are reset before each build so values from an earlier deeplink run do not
        // carry over into a non-deeplink run.
        this.singleSku = false;

        // All four conditions must hold for the deeplink branch; if any fails, the full SKU list
        // of the current product is used instead.
        if(UpsellMode.isFromDeeplink(MyDealsUpsellManager.getInstance().getMdUpsellFrom()) && mcMaskParam != null && mcMaskParam.hasFromMcMask() && McMenuManager.isMcMask()){
            String deepLinkProducts = mcMaskParam.getDeepLinkProducts();
            // The pipe is escaped because split takes a regular expression; for example "A|B|C"
            // gives three keys, so fromDeeplink becomes true and singleSku stays false.
            String[] keys = deepLinkProducts.split("\\|");
            if (keys == null) {
                Logger.error(TAG, "getAllSkuInfos--->keys failed!");
                return null;
            }

            if (keys.length >= 1) {
                fromDeeplink = true;
            }

            // singleSku depends on the number of keys before they are looked up, so a single key
            // that matches no SKU still sets it.
            if (keys.length == 1) {
                singleSku = true;
            }

            for (String key : keys) {
                MyDealsProductFactory.Sku skuInfo = MyDealsProductFactory.getInstance().getSkuByKey(key);
                // Keys with no matching SKU are logged and skipped, so the list can be shorter
                // than the key count, or even empty, while fromDeeplink stays true.
                if (skuInfo == null) {
                    Logger.error(TAG, "getAllSkuInfos--->skuInfo failed!");
                    continue;
                }
                skus.add(skuInfo);
            }
        } else {
            // addAll puts the product's SKUs into this manager's own list, so the sort below
            // reorders only this list.
            skus.addAll(MyDealsUpsellManager.getInstance().getProductInfo().getSkus());
        }

        // Sort by width, then by height.
        if (skus != null && skus.size() > 1) {
            // Sorting is skipped for zero or one SKU because there is nothing to order.
            SkuSizeComparator comparator = new SkuSizeComparator();
            Collections.sort(skus, comparator);
        }

        return skus;
    }

    public boolean isMcMask(){
        // Repeats the deeplink conditions from initAllSkuInfos and also requires fromDeeplink, so
        // it is false until initAllSkuInfos has run the deeplink branch.
        return UpsellMode.isFromDeeplink(MyDealsUpsellManager.getInstance().getMdUpsellFrom()) && mcMaskParam != null && mcMaskParam.hasFromMcMask() && McMenuManager.isMcMask() && fromDeeplink;
    }

    /**
     * Orders skus by width, then by height.
     */
    public class SkuSizeComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            MyDealsProductFactory.Sku pro1 = (MyDealsProductFactory.Sku) o1;
            MyDealsProductFactory.Sku pro2 = (MyDealsProductFactory.Sku) o2;
            // Widths decide the order first and heights only break ties; for example 10x20 comes
            // before 10x30, which comes before 12x5.
            if(pro1.getSizeWidth().compareTo(pro2.getSizeWidth()) == 0){
                return pro1.getSizeHeight().compareTo(pro2.getSizeHeight());
            }
            return pro1.getSizeWidth().compareTo(pro2.getSizeWidth());

        }
    }

    public boolean isAddAnotherWorkflow() {
        return addAnotherWorkflow;
    }

    public McMaskParam getMcMaskParam(){
        return mcMaskParam;
    }

    public class McMaskState{

    }
}
