/*
 * Keeps the process-wide state of the mask flow: the ordered list of items the user has built, the
 * item being edited now, and the last current item for each template id. setCurrentMaskItem keeps
 * the per-template map in step with the current item, addMaskItem replaces list entries by uid,
 * and clearMaskItems resets all of it together with the last-edited mask template in
 * TemplateManager. A display timestamp is loaded from SecurePrefs when the single instance is
 * created and written back on each update.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.model;

import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateManager;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MaskItemManager {

    private static MaskItemManager instance = null;
    protected List<MaskItem> maskItemList = new ArrayList<>();
    private MaskItem currentMaskItem;
    private Map<String, MaskItem> maskItemMap = new HashMap<>();//每种模板最后一个换衣服编辑的对象
    private boolean shopCartAddAnotherMask = false;
    private boolean maskItemNeedToRemoveWhenBack = false;

    protected MaskItemManager() {

    }


    /**
     * Created lazily on first call; later calls return the same instance and the state it holds.
     */
    public static MaskItemManager getInstance() {
        if (instance == null) {
            instance = new MaskItemManager();
        }
        return instance;
    }

    public MaskItem getCurrentMaskItem() {
        Logger.info("Mc_Mask", "getCurrentMaskItem  uid: " + (currentMaskItem == null ? "null" : currentMaskItem.getUid()));
        return currentMaskItem;
    }

    /**
     * True if any item in the per-template map is marked edited; items only in the list are not
     * checked.
     */
    public boolean hasEditMask(){
        if(maskItemMap.isEmpty()){
            return false;
        }
        for(Map.Entry<String, MaskItem> entry : maskItemMap.entrySet()){
            if(entry.getValue().isEdit()){
                return true;
            }
        }
        return false;
    }


    public MaskItem getLastMaskItem(String lastItemTemplateId) {
        return maskItemMap.get(lastItemTemplateId);
    }

    public void setCurrentMaskItem(MaskItem currentMaskItem) {
        // A non-null item becomes the map entry for its template id, replacing any earlier item
        // for that template; null removes the entry for the previous current item's template,
        // which must be read before the field is overwritten below.
        if(currentMaskItem != null){
            maskItemMap.put(currentMaskItem.getTemplateId(), currentMaskItem);
        }else if(this.currentMaskItem != null){
            maskItemMap.remove(this.currentMaskItem.getTemplateId());
        }
        this.currentMaskItem = currentMaskItem;
        Logger.info("Mc_Mask", "getCurrentMaskItem  uid: " + (currentMaskItem == null ? "null" : currentMaskItem.getUid()));
    }

    public List<MaskItem> getMaskItemList() {
        return maskItemList;
    }

    protected final Lock lock = new ReentrantLock();

 	/**
 	 * Read once when the instance is built, defaulting to 0 when nothing is stored.
 	 */
 	protected long lastDisplayTimeStamp = SecurePrefs.instance().getLong("mask_lastDisplayTimeStamp", 0);

    

    /*
	 * Display Time Stamp
	 */
    public void updateLastDisplayTimeStamp(long timeStamp) {
        lastDisplayTimeStamp = timeStamp;
        SecurePrefs.instance().putLong("mask_lastDisplayTimeStamp", timeStamp);
    }

    public void addMaskItem(MaskItem item) {
        // Skips an item already in the list, compared with equals, which MaskItem does not
        // override, so by identity; otherwise drops the last entry sharing its uid and appends the
        // item. Example: [a(uid 1), b(uid 2)] plus c with uid 1 gives [b, c].
        if (maskItemList.contains(item)) {
            return;
        }

        int foundIndex = -1;
        for (int index = 0; index < maskItemList.size(); index++) {
            if (maskItemList.get(index).getUid().equals(item.getUid())) {
                foundIndex = index;
            }
        }
        if (foundIndex != -1) {
            maskItemList.remove(foundIndex);
        }
        maskItemList.add(item);
        Logger.info("Mc_Mask", "addMaskItem  uid: " + item.getUid());
    }

    public boolean isShopCartAddAnotherMask() {
        return shopCartAddAnotherMask;
    }

    public void setShopCartAddAnotherMask(boolean shopCartAddAnotherMask) {
        this.shopCartAddAnotherMask = shopCartAddAnotherMask;
    }

    public boolean isMaskItemNeedToRemoveWhenBack() {
        return maskItemNeedToRemoveWhenBack;
    }

    public void setMaskItemNeedToRemoveWhenBack(boolean maskItemNeedToRemoveWhenBack) {
        this.maskItemNeedToRemoveWhenBack = maskItemNeedToRemoveWhenBack;
    }

    public void clearMaskItems() {
        Logger.info("Mc_Mask", "clearMaskItems");
        maskItemList.clear();
        maskItemMap.clear();
        currentMaskItem = null;
        TemplateManager.getInstance().removeLastEditTemplateId(ProductType.MASK.getValue());
        // The timestamp is reset to 0 only when the upsell was opened from a deeplink or the
        // drawer; other entry points keep it.
        if (null != MyDealsUpsellManager.getInstance().getMdUpsellFrom() &&
                (MyDealsUpsellManager.getInstance().getMdUpsellFrom() == UpsellMode.PCU_FROM_DEEPLINK || MyDealsUpsellManager.getInstance().getMdUpsellFrom() == UpsellMode.PCU_FROM_DRAWER)) {
            updateLastDisplayTimeStamp(0);
        }

    }

    public Map<String, MaskItem> getMaskItemMap() {
        return maskItemMap;
    }

    public int getMaskCartItemCount(){
        // Counts mask items in the shared MDCart, not the items held by this manager.
        return MDCart.getInstance().getUpsellItems(ProductType.MASK).size();
    }
}
