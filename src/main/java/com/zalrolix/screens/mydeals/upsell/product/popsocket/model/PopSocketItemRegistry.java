/*
 * Shared registry of pop socket items for the current flow: a list of items and a map from group
 * id to item, kept separately, plus two add-another flags. getPopSocketItem creates and registers
 * a map entry on first request, but only addPopSocketItemList adds items to the list.
 * clearPopSocketItems resets the stored template id, both collections and both flags, then
 * archives the pop socket deep link for deep-link or drawer upsells.
 */
package com.zalrolix.screens.mydeals.upsell.product.popsocket.model;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PopSocketItemRegistry {
    private static final String TAG = PopSocketItemRegistry.class.getSimpleName();

    private static PopSocketItemRegistry instance = null;
    private ArrayList<PopSocketItem> items = new ArrayList<PopSocketItem>();

    protected HashMap<String, PopSocketItem> itemsById = new HashMap<String, PopSocketItem>();

    private boolean addAnother = false;

    private boolean shopCartAddAnother = false;

    protected final Lock lock = new ReentrantLock();

    protected PopSocketItemRegistry() {

    }

    /**
     * Lazily creates the single shared instance on the first call.
     */
    public static PopSocketItemRegistry getInstance() {
        if (instance == null) {
            instance = new PopSocketItemRegistry();
        }

        return instance;
    }

    public void setCurrentTemplateID(String templateId) {
        // Stored in SecurePrefs so the value outlives this object; passing null clears it.
        SecurePrefs.instance().putString("popsocket_current_template_id", templateId);
    }

    public ArrayList<PopSocketItem> getPopSocketItemList() {
        return items;
    }

    public void addPopSocketItemList(PopSocketItem solidItem) {
        // PopSocketItem does not override equals, so this duplicate check compares references
        // only.
        if (items.contains(solidItem)) {
            return;
        }

        items.add(solidItem);
    }

    public void addPopSocketItem(String itemId, PopSocketItem solidItem) {
        itemsById.put(itemId, solidItem);
    }

    public void setShopCartAddAnother(boolean value) {
        shopCartAddAnother = value;
    }

    public boolean isAddAnother() {
        // Add-another is reported only when the product's first SKU has an add-another product id;
        // otherwise the stored flag is ignored.
        MyDealsProductFactory.Sku sku = MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0);
        if (TextUtils.isEmpty(sku.getAddAnotherProductId())) {
            return false;
        }

        return addAnother;
    }

    public void setAddAnother(boolean addAnother) {
        this.addAnother = addAnother;
    }

    public PopSocketItem getPopSocketItem(String groupId) {
        if (itemsById == null || TextUtils.isEmpty(groupId)) {
            Logger.error(TAG, "m_popSocketItems == null || group_id==null!");
            return null;
        }

        // The group id doubles as the new item's template id.
        PopSocketItem item = itemsById.get(groupId);
        if (item == null) {
            item = new PopSocketItem(groupId);
            getInstance().addPopSocketItem(groupId, item);
        }

        return item;
    }

    public void clearPopSocketItems() {
        setCurrentTemplateID(null);
        items.clear();
        itemsById.clear();
        isAutoAddAllowed();
        setShopCartAddAnother(false);
        setAddAnother(false);

        // Because && binds tighter than ||, this archives when the upsell came from the deep link
        // or from the drawer.
        if (MyDealsUpsellManager.getInstance().getMdUpsellFrom() != null &&
                MyDealsUpsellManager.getInstance().getMdUpsellFrom() == UpsellMode.PCU_FROM_DEEPLINK ||
                MyDealsUpsellManager.getInstance().getMdUpsellFrom() == UpsellMode.PCU_FROM_DRAWER) {
            MyDealsUpsellManager.getInstance().archiveDeeplink(ProductType.POPSOCKET);
        }
    }

    private boolean isAutoAddAllowed()
    {
        return false;
    }
}
