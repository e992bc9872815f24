/*
 * Holds one blanket order: its photos keyed by slot name, the extra cart items bought with it, a
 * quantity and a SKU key. The object round-trips through JSON via load and exportJSONObject and
 * through a Parcel, and each BlanketPhoto it owns points back to it through setParent. addPhoto
 * keeps the photo list and the global MDCart in step, while recoverCartItem2Cart puts stored cart
 * items back into MDCart when they are missing there.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.MDCart;
import com.zalrolix.common.MDCart.MDCartItem;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Sku;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.McBlanketManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlanketItem implements Parcelable {

    private static final String logTag = BlanketItem.class.getSimpleName();

    /**
     * Stored in JSON under "template" and in the parcel; it is null after load when that key is
     * missing.
     */
    @Deprecated
    protected String templateId;
    /**
     * Holds at most one photo per slot name when photos arrive through addPhoto; load takes the
     * JSON array as given.
     */
    protected ArrayList<BlanketPhoto> photos = new ArrayList<BlanketPhoto>();
    protected ArrayList<MDCart.MDCartItem> cartItems = new ArrayList<MDCart.MDCartItem>(); // 本回购商品，需要单独添加到购物车的其他商品
    /**
     * The public constructor sets this to 1, but load falls back to 0 when "quantity" is missing.
     */
    protected int quantity;
    protected String skuKey;

    /**
     * Reads fields in the order writeToParcel writes them. cartItems is not in the parcel, so a
     * rebuilt item starts with an empty cart list, and the photos read here get no parent.
     */
    protected BlanketItem(Parcel in) {
        templateId = in.readString();
        photos = new ArrayList<BlanketPhoto>();
        in.readTypedList(photos, BlanketPhoto.CREATOR);
        quantity = in.readInt();
        skuKey = in.readString();
    }

    public BlanketItem(String templateId) {
        this.templateId = templateId;
        // Uses the manager's current SKU key, or its default key when no current SKU is set.
        MyDealsProductFactory.Sku skuInfo = McBlanketManager.getInstance().getCurrentSkuInfo();
        skuKey = skuInfo != null ? skuInfo.getKey() : McBlanketManager.getInstance().getDefaultSkuKey();
        quantity = 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(templateId);
        dest.writeTypedList(photos);
        dest.writeInt(quantity);
        dest.writeString(skuKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * photos and cartItems are cleared and refilled only when their arrays are present, so an
     * absent array leaves the current list unchanged. Entries that are not JSON objects are
     * skipped, and each loaded photo gets this item as its parent.
     */
    public void load(JSONObject jsonObject) {
        templateId = jsonObject.optString("template", null);
        quantity = jsonObject.optInt("quantity", 0);
        {
            JSONArray jsonArray = jsonObject.optJSONArray("photos");
            if (jsonArray != null) {
                photos.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.optJSONObject(i);
                    if (json != null) {
                        BlanketPhoto photo = new BlanketPhoto(json);
                        photo.setParent(this);
                        photos.add(photo);
                    }
                }
            }
        }

        {
            JSONArray jsonArray = jsonObject.optJSONArray("cartitems");
            if (jsonArray != null) {
                cartItems.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.optJSONObject(i);
                    if (json != null) {
                        MDCartItem cartItem = new MDCartItem(json);
                        cartItems.add(cartItem);
                    }
                }
            }
        }
        skuKey = jsonObject.optString("sku_key", null);
    }

    /**
     * Writes the keys load reads; cart items use their PCU export form. On an exception the trace
     * is printed and the object built so far is returned, so the result can be partial.
     */
    public JSONObject exportJSONObject() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("template", templateId);
            json.put("quantity", quantity);

            {
                JSONArray jsonArray = new JSONArray();
                for (BlanketPhoto photo : photos) {
                    JSONObject photoJson = photo.exportJSONObject();
                    jsonArray.put(photoJson);
                }
                json.put("photos", jsonArray);
            }

            {
                JSONArray jsonArray = new JSONArray();
                for (MDCartItem item : cartItems) {
                    JSONObject cartItemJsonObject = item.exportPCUItemJSONObject();
                    jsonArray.put(cartItemJsonObject);
                }
                json.put("cartitems", jsonArray);
            }

            json.put("sku_key", skuKey);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public ArrayList<BlanketPhoto> getPhotos() {
        return photos;
    }

    /**
     * Returns the first photo with a matching slot name; TextUtils.equals treats two nulls as
     * equal. Returns null for an empty list or when nothing matches.
     */
    public BlanketPhoto getPhoto(String slotName) {
        if (photos == null || photos.isEmpty()) {
            return null;
        }
        for (BlanketPhoto photo : photos) {
            if (TextUtils.equals(slotName, photo.slotName)) {
                return photo;
            }
        }
        return null;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getSkuKey() {
        return skuKey;
    }

    public void setSkuKey(String skuKey) {
        this.skuKey = skuKey;
    }

    /**
     * Returns null and logs when the SKU map is not ready yet or skuKey names no SKU.
     */
    public Sku getSkuInfo() {
        if (!MyDealsProductFactory.getInstance().isSkuMapReady()) {
            Logger.error(logTag, "getSkuInfo--->isSkuMapReady failed!");
            return null;
        }

        Sku skuInfo = MyDealsProductFactory.getInstance().getSkuByKey(skuKey);
        if (skuInfo == null) {
            Logger.error(logTag, "getSkuInfo--->skuInfo == null!");
            return null;
        }
        return skuInfo;
    }

    public void addCartItem(MDCartItem item) {
        cartItems.add(item);
    }

    /**
     * Adds back to MDCart each stored cart item with a non-empty id that MDCart does not hold;
     * items already in the cart are left alone.
     */
    public void recoverCartItem2Cart() {
        if (cartItems == null || cartItems.isEmpty()) {
            return;
        }

        for (MDCartItem cartItem : cartItems) {
            String itemId = cartItem.getItemID();
            if (TextUtils.isEmpty(itemId)) {
                continue;
            }
            MDCartItem item = MDCart.getInstance().getItemByItemID(itemId);
            if (item == null) {
                // add back to cart
                MDCart.getInstance().addItem(cartItem);
            }
        }
    }

    /**
     * Looks for the first stored item whose id matches, ignoring case, deletes the matching MDCart
     * entry if there is one, then drops the item from cartItems.
     */
    private void removeCartItem(String itemId) {
        if (TextUtils.isEmpty(itemId)) {
            return;
        }

        if (cartItems == null || cartItems.isEmpty()) {
            return;
        }

        for (MDCartItem cartItem : cartItems) {
            String cartItemId = cartItem.getItemID();
            if (TextUtils.isEmpty(itemId) || !cartItemId.equalsIgnoreCase(itemId)) {
                continue;
            }

            MDCart mdCart = MDCart.getInstance();
            MDCartItem item = mdCart.getItemByItemID(itemId);
            if (item != null) {
                mdCart.deleteItem(item);
            }
            // Removing from the list inside a for-each loop makes the next iteration throw
            // ConcurrentModificationException, so the loop must end here.
            cartItems.remove(cartItem);
            // 删除后直接返回
            break;
        }
    }

    /**
     * A photo for a slot that is already used replaces the old photo, and the old photo's cart
     * item is removed from both cartItems and MDCart. The new photo is then linked and saved, and
     * its MDCart entry, if present, is marked filtered. Its cart item is not added to cartItems
     * here.
     */
    public void addPhoto(BlanketPhoto photo) {
        BlanketPhoto existPhoto = getPhoto(photo.slotName);
        if (existPhoto != null) {
            photos.remove(existPhoto);
            removeCartItem(existPhoto.getItemID());
        }

        photos.add(photo);
        photo.setParent(this);
        save();

        // 添加回购cart的自动过滤flag
        String itemId = photo.getItemID();
        if (!TextUtils.isEmpty(itemId)) {
            MDCartItem item = MDCart.getInstance().getItemByItemID(itemId);
            if (item != null) {
                item.setIsFilted(true);
            }
        }
    }

    /**
     * Empty hook called from addPhoto; a subclass can override it to persist the item.
     */
    protected void save() {
        // do nothing
    }

    public static final Creator<BlanketItem> CREATOR = new Creator<BlanketItem>() {
        @Override
        public BlanketItem createFromParcel(Parcel in) {
            return new BlanketItem(in);
        }

        @Override
        public BlanketItem[] newArray(int size) {
            return new BlanketItem[size];
        }
    };
}
