/*
 * A pillow item that also records which dreamy SKU it was made for, and carries that key through
 * Parcel, JSON export and load, and copy. A new item takes its key from the manager's current SKU,
 * or from the default key when there is none. getSkuInfo turns the key back into a SKU through the
 * product factory, getQuantity gives 1 for any key without an entry, and recoverCartItem2Cart puts
 * the item's saved cart entries back into the global cart.
 */
package com.zalrolix.screens.mydeals.upsell.product.McDreamy.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.McDreamyManager;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowCaption;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItem;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowPhoto;

import java.util.ArrayList;

import org.json.JSONObject;

public class DreamyItem extends PillowItem {
    private static final String TAG = DreamyItem.class.getSimpleName();

    public static final Parcelable.Creator<DreamyItem> CREATOR = new Parcelable.Creator<DreamyItem>() {
        @Override
        public DreamyItem createFromParcel(Parcel source) {
            return new DreamyItem(source);
        }

        @Override
        public DreamyItem[] newArray(int size) {
            return new DreamyItem[size];
        }
    };

    protected String skuKey; // sku key.
    
    public DreamyItem(String templateId){
        super(templateId);
        // getDefaultSkuKey is reached only when no current SKU resolves, and it needs the
        // manager's SKU list to be non-empty.
        skuKey = McDreamyManager.getInstance().getCurrentSkuInfo() != null ? McDreamyManager.getInstance().getCurrentSkuInfo().getKey() :
                McDreamyManager.getInstance().getDefaultSkuKey();
    }

    protected DreamyItem(Parcel in) {
        super(in);

        // The key is read after the parent's fields, matching the order writeToParcel writes them;
        // the two orders must change together.
        skuKey = in.readString();
    }
        
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        
        dest.writeString(skuKey);
    }

    @Override
    public void load(JSONObject jsonObject){
        super.load(jsonObject);

        // If "sku_key" is missing, optString returns the null fallback, so the key from the
        // constructor is replaced by null.
        skuKey = jsonObject.optString("sku_key", null);
    }

    @Override
    public JSONObject exportJSONObject(){
        JSONObject jsonObject = super.exportJSONObject();

        try {
            jsonObject.put("sku_key", skuKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public DreamyItem copy(){
        // The parcel round trip gives a base copy. The lists are then cleared and refilled so
        // photos and captions are copied one by one, while cart items are added as the same
        // objects.
        DreamyItem item = CommonUtils.copy(this, CREATOR);
        // template_id
        item.setTemplateId(templateId);

        // photos
        item.getPhotos().clear();
        ArrayList<PillowPhoto> photos = getPhotos();
        if(photos != null){
            for(int i = 0; i < photos.size(); i++){
                item.addPhoto(photos.get(i).copy());
            }
        }

        // physical_captions
        item.getTexts().clear();
        ArrayList<PillowCaption> captions = getTexts();
        if(captions != null){
            for(int i = 0; i < captions.size(); i++){
                item.addCaption(captions.get(i).copy());
            }
        }

        // cached_cart
        item.getCartItems().clear();
        ArrayList<MDCart.MDCartItem> cartItems = getCartItems();
        if(cartItems != null){
            for(int i = 0; i < cartItems.size(); i++){
                item.addCartItem(cartItems.get(i));
            }
        }

        // colors and quantities
        item.setColor(getColor());
        item.setQuantities(getQuantities());
        // skuKey
        skuKey = getSkuKey();

        return item;
    }

    @Override
    @Deprecated
    public String getTemplateId() {
        return super.getTemplateId();
    }

    @Override
    @Deprecated
    public void setTemplateId(String templateId) {
        super.setTemplateId(templateId);
    }

    public String getSkuKey(){
        return skuKey;
    }

    public void setSkuKey(String skuKey){
        this.skuKey = skuKey;
    }

    /**
     * Returns null both when the SKU map is not loaded and when no SKU matches the key, and logs
     * which case occurred.
     */
    public MyDealsProductFactory.Sku getSkuInfo(){
        if(!MyDealsProductFactory.getInstance().isSkuMapReady()){
            Logger.error(TAG, "getSkuInfo--->isSkuMapReady failed!");
            return null;
        }
        MyDealsProductFactory.Sku skuInfo = MyDealsProductFactory.getInstance().getSkuByKey(skuKey);
        if(skuInfo == null){
            Logger.error(TAG, "getSkuInfo--->skuInfo == null!");
            return null;
        }
        return skuInfo;
    }

    @Override
    @Deprecated
    public MDCart.MDCartItem getCartItem(int index) {
        return super.getCartItem(index);
    }

    public void recoverCartItem2Cart() {
        if (cartItems == null || cartItems.isEmpty()) {
            return;
        }

        for (MDCart.MDCartItem cartItem : cartItems) {
            String itemID = cartItem.getItemID();

            // Entries with an empty item ID are skipped, and so are IDs the cart already holds, so
            // calling this again does not add an ID that is already present.
            if (TextUtils.isEmpty(itemID) || MDCart.getInstance().getItemByItemID(itemID) != null) {
                continue;
            }

            MDCart.getInstance().addItem(cartItem);
        }
    }

    @Override
    public int getQuantity(String skukey) {
        int qty;
        // A missing key, a missing map, or a key not in the map all give 1; for example, with
        // quantities {"a":3}, "a" gives 3 and "b" gives 1.
        if(TextUtils.isEmpty(skukey) || quantities == null || !quantities.containsKey(skukey)){
            qty = 1;
        }else{
            qty = quantities.get(skukey);
        }

        return qty;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
}
