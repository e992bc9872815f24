/*
 * Keeps upsell flow flags in one lazily created shared instance. The add-another flag is stored
 * and returned as set. The free-product flag is reported only while McMenuManager sees an Mc
 * workflow for the current upsell source. Setting the SKU is forwarded only in the McRib Deluxe
 * case.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic;

import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuManager;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeManager;

public class DynamicUpsellState {
    private static DynamicUpsellState instance = null;
    private boolean addAnotherWorkflow = false;
    private boolean freeProduct = false;

    private DynamicUpsellState() {
    }

    public static DynamicUpsellState getInstance() {
        if (instance == null) {
            instance = new DynamicUpsellState();
        }
        return instance;
    }

    //mc rib deluxe: set current sku info
    public void setCurrentSkuInfo(MyDealsProductFactory.Sku sku) {
        // Outside the McRib Deluxe case the SKU is dropped and nothing is stored here.
        if (McMenuManager.isMcRibDeluxe()) {
            McRibDeluxeManager.getInstance().setCurrentSkuInfo(sku);
        }
    }

    //add another workflow
    public void setAddAnotherWorkflow(boolean addAnotherWorkflow) {
        this.addAnotherWorkflow = addAnotherWorkflow;
    }

    public boolean isAddAnotherWorkflow() {
        return addAnotherWorkflow;
    }

    //Mc free variant
    public boolean isFreeProduct() {
        // Outside an Mc workflow this always returns false, whatever freeProduct holds.
        if (McMenuManager.getInstance().isMcWorkflow(MyDealsUpsellManager.getInstance().getMdUpsellFrom())) {
            return freeProduct;
        }
        return false;
    }
}
