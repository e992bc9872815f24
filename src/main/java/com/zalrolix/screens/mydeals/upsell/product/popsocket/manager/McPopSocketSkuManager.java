/*
 * Builds and caches the list of pop socket SKUs offered to the user, and resolves which SKU is
 * current. initAllSkuInfos fills the shared skus list either from deep-link keys or from the
 * upsell product's SKUs, sorts it by size, and sets the hasDeeplinkSkus and singleSku flags.
 * isMcPopSocket reads hasDeeplinkSkus, so it reports true only after a deep-link initialisation.
 * getDefaultSkuKey and getCurrentSkuInfo fall back on that list and initialise it on demand.
 */
package com.zalrolix.screens.mydeals.upsell.product.popsocket.manager;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Sku;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class McPopSocketSkuManager
{
    private static final String TAG = McPopSocketSkuManager.class.getSimpleName();

    private static McPopSocketSkuManager instance = null;

    private ArrayList<Sku> skus = new ArrayList<Sku>();

    private boolean hasDeeplinkSkus = false;

    private boolean singleSku = false;

    private boolean addAnotherWorkflow = false;

    private Sku currentSku;

    private McPopSocketParam deepLinkParam = null;

    private SkuState skuState = new SkuState();

    private McPopSocketSkuManager()
    {
    }

    /**
     * Lazily creates the single shared instance on the first call; all SKU state lives on that
     * instance.
     */
    public static McPopSocketSkuManager getInstance()
    {
        if (instance == null)
        {
            instance = new McPopSocketSkuManager();
        }

        return instance;
    }

    /**
     * Returns null without touching the list when the factory's SKU map is not ready. Otherwise it
     * resets the list and both flags before refilling, so repeated calls never accumulate entries.
     */
    public ArrayList<Sku> initAllSkuInfos()
    {
        if (!MyDealsProductFactory.getInstance().isSkuMapReady())
        {
            Logger.error(TAG, "getAllSkuInfos--->isSkuMapReady failed!");
            return null;
        }

        skus.clear();

        hasDeeplinkSkus = false;
        singleSku = false;

        // The deep-link path needs all four conditions; if any one fails, every SKU of the current
        // upsell product is used instead.
        if (UpsellMode.isFromDeeplink(MyDealsUpsellManager.getInstance().getMdUpsellFrom())
                && deepLinkParam != null
                && deepLinkParam.hasFromMcPopSocket()
                && McMenuManager.isMcPopSocket())
        {
            String[] keys = deepLinkParam.getDeepLinkProducts().split("\\|");
            if (keys == null)
            {
                Logger.error(TAG, "getAllSkuInfos--->keys failed!");
                return null;
            }

            // The flags count keys, not resolved SKUs. For "k1|k2" with k2 unknown, the list ends
            // as [k1], hasDeeplinkSkus is true and singleSku stays false.
            if (keys.length >= 1)
            {
                hasDeeplinkSkus = true;
            }

            if (keys.length == 1)
            {
                singleSku = true;
            }

            for (String key : keys)
            {
                Sku skuInfo = MyDealsProductFactory.getInstance().getSkuByKey(key);
                if (skuInfo == null)
                {
                    Logger.error(TAG, "getAllSkuInfos--->skuInfo failed!");
                    continue;
                }
                skus.add(skuInfo);
            }
        }
        else
        {
            skus.addAll(MyDealsUpsellManager.getInstance().getProductInfo().getSkus());
        }

        // Sorting by width, then height, gives a fixed display order, which getDefaultSkuKey's
        // fallback depends on; a single entry needs no sort.
        if ( skus != null && skus.size() > 1) {
        	SkuSizeComparator comparator = new SkuSizeComparator();
        	Collections.sort(skus, comparator);
        }
        return skus;
    }

    /**
     * Picks the first SKU marked as default, else the first in sorted order. The fallback get(0)
     * needs the list to be non-empty after initialisation.
     */
    public String getDefaultSkuKey() {
    	if (skus == null || skus.size() < 1) {
    		initAllSkuInfos();
    	}
    	for (Sku sku: skus) {
    		if (sku.isDefault()) {
    			return sku.getKey();
    		}
    	}
    	return skus.get(0).getKey();
    }
    public boolean isMcPopSocket()
    {
        boolean fromMcPopSocket = UpsellMode.isFromDeeplink(MyDealsUpsellManager.getInstance().getMdUpsellFrom())
                && deepLinkParam != null && deepLinkParam.hasFromMcPopSocket() && McMenuManager.isMcPopSocket();
        // hasDeeplinkSkus is only set by initAllSkuInfos, so that must run before this check can
        // return true.
        return hasDeeplinkSkus && fromMcPopSocket;
    }

    public Sku getCurrentSkuInfo()
    {
        // A stored key overrides the default. getDefaultSkuKey is evaluated only when no key is
        // stored.
        String key = SecurePrefs.instance().getString("popsocket_current_sku_key", null);
        if (key == null)
        {
            key = getDefaultSkuKey();
        }

        // An empty key leaves currentSku at whatever it held before, which may be null.
        if (!TextUtils.isEmpty(key))
        {
            currentSku = MyDealsProductFactory.getInstance().getSkuByKey(key);
        }

        return currentSku;
    }

    public boolean isAddAnotherWorkflow() {
		return addAnotherWorkflow;
	}

	public class SkuState
    {
    }
    
    // Orders SKUs by width, then by height
    public class SkuSizeComparator implements Comparator{
		/**
		 * Example: for widths 3 and 3 the heights decide the order; for widths 2 and 3 the result
		 * is negative whatever the heights are.
		 */
		public int compare(Object arg0, Object arg1) {
			
			Sku sku1 = (Sku) arg0;
			Sku sku2 = (Sku) arg1;
			if (0 == sku1.getSizeWidth().compareTo(sku2.getSizeWidth())) {
				return sku1.getSizeHeight().compareTo(sku2.getSizeHeight());
			}
			return sku1.getSizeWidth().compareTo(sku2.getSizeWidth());
		}
    }
}
