/*
 * Holds one bundle group's photos, one per slot name, together with the cart entries added for
 * that group, plus a SKU key and a quantity, and can be sent through a Parcel. Adding a photo to a
 * slot that already holds one drops the old photo and, through its item ID, removes the matching
 * cart entry from this item's list and from the shared MDCart. The parcel carries group ID,
 * photos, quantity and SKU key in that order; cart entries are not written, so an item rebuilt
 * from a parcel starts with an empty cartItems list.
 */
package com.zalrolix.screens.mydeals.upsell.product.photobundle.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;

import java.util.ArrayList;
import java.util.Iterator;

public class PhotoBundleItem
        implements Parcelable {
    private static final String TAG = PhotoBundleItem.class.getSimpleName();

    protected String groupId;
    protected ArrayList<PhotoBundlePhoto> photos = new ArrayList();
    protected ArrayList<MDCart.MDCartItem> cartItems = new ArrayList();
    protected int quantity;
    protected String skuKey;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misreads every later field.
     */
    protected PhotoBundleItem(Parcel in) {
        this.groupId = in.readString();
        this.photos = new ArrayList();
        in.readTypedList(this.photos, PhotoBundlePhoto.CREATOR);
        this.quantity = in.readInt();
        this.skuKey = in.readString();
    }

    protected void save() {}

    /**
     * A new item takes the key of the first SKU of the current product and a quantity of one, so
     * product info with at least one SKU must be loaded in MyDealsUpsellManager before any item is
     * created.
     */
    public PhotoBundleItem(String groupID) {
        this.groupId = groupID;
        this.skuKey = MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0).getKey();
        this.quantity = 1;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.groupId);
        dest.writeTypedList(this.photos);
        dest.writeInt(this.quantity);
        dest.writeString(this.skuKey);
    }

    public ArrayList<PhotoBundlePhoto> getPhotos() {
        return this.photos;
    }

    /**
     * Linear scan using TextUtils.equals, so a null slotName matches a photo whose slotName is
     * also null; returns the first match, or null when nothing matches.
     */
    public PhotoBundlePhoto getPhoto(String slotName) {
        if ((this.photos == null) || (this.photos.isEmpty())) {
            return null;
        }
        for (PhotoBundlePhoto photo : this.photos) {
            if (TextUtils.equals(slotName, photo.slotName)) {
                return photo;
            }
        }
        return null;
    }

    public void addCartItem(MDCart.MDCartItem cartItem)
    {
        this.cartItems.add(cartItem);
    }

    /**
     * Acts on at most one entry: the first whose item ID equals itemId ignoring case. The shared
     * cart is searched by itemId and its entry deleted only if still present, while the local
     * entry is removed either way; breaking right after the removal keeps the iterator from
     * advancing over a modified list.
     */
    private void removeCartItem(String itemId)
    {
        if (TextUtils.isEmpty(itemId)) {
            return;
        }
        if ((this.cartItems == null) || (this.cartItems.isEmpty())) {
            return;
        }
        Iterator localIterator = this.cartItems.iterator();
        while (localIterator.hasNext())
        {
            MDCart.MDCartItem cartItem = (MDCart.MDCartItem)localIterator.next();
            String cartItemId = cartItem.getItemID();
            if ((TextUtils.isEmpty(itemId)) ||
                    (!cartItemId.equalsIgnoreCase(itemId)))
                continue;
            MDCart.MDCartItem item = MDCart.getInstance().getItemByItemID(itemId);
            if (item != null) {
                MDCart.getInstance().deleteItem(item);
            }
            cartItems.remove(cartItem);
            break;
        }
    }

    /**
     * Any photo already in the same slot is replaced, so each slot name holds at most one photo.
     * The parent link is set and the save hook runs only after the new photo is in the list.
     */
    public void addPhoto(PhotoBundlePhoto newPhoto) {
        PhotoBundlePhoto oldPhoto = getPhoto(newPhoto.slotName);
        if (oldPhoto != null) {
            this.photos.remove(oldPhoto);
            String itemId = oldPhoto.getItemID();
            removeCartItem(itemId);
        }
        this.photos.add(newPhoto);
        newPhoto.setParent(this);
        save();
    }

    /**
     * Only photos are dropped; entries in cartItems and in the shared cart stay.
     */
    public void clearPhotos()
    {
        this.photos.clear();
    }

    public static final Creator<PhotoBundleItem> CREATOR = new Creator() {

        public PhotoBundleItem createFromParcel(Parcel in) {
            return new PhotoBundleItem(in);
        }
        public PhotoBundleItem[] newArray(int size) {
            return new PhotoBundleItem[size];
        }
    };
}
