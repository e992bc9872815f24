/*
 * Describes one photo placed in a bundle slot: slot name, the cart item ID it is tied to, edit
 * metadata, and width and height, with a back-reference to its owning PhotoBundleItem. The parcel
 * carries everything except the parent, which stays null after unparcelling until
 * PhotoBundleItem.addPhoto sets it. Setting an item ID or edit info calls the save hook, which is
 * empty here.
 */
package com.zalrolix.screens.mydeals.upsell.product.photobundle.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrolix.screens.mydeals.MDPhotoEditHelper;

public class PhotoBundlePhoto
        implements Parcelable
{
    private PhotoBundleItem parent;
    /**
     * Package-private so PhotoBundleItem can compare slot names directly when matching and
     * replacing photos.
     */
    String slotName;
    String itemID;
    private MDPhotoEditHelper.MDImageMeta editInfo;
    private int width;
    private int height;

    protected void save() {}
    public static final Creator<PhotoBundlePhoto> CREATOR = new Creator()
    {
        public PhotoBundlePhoto createFromParcel(Parcel in) {
            return new PhotoBundlePhoto(in);
        }
        public PhotoBundlePhoto[] newArray(int size) {
            return new PhotoBundlePhoto[size];
        }

    };

    /**
     * Field order mirrors writeToParcel; editInfo is read with its own class's loader because it
     * is a nested Parcelable.
     */
    protected PhotoBundlePhoto(Parcel in) {
        this.slotName = in.readString();
        this.itemID = in.readString();
        this.editInfo = ((MDPhotoEditHelper.MDImageMeta)in.readParcelable(MDPhotoEditHelper.MDImageMeta.class.getClassLoader()));
        this.width = in.readInt();
        this.height = in.readInt();
    }

    public PhotoBundlePhoto() {
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.slotName);
        dest.writeString(this.itemID);
        dest.writeParcelable(this.editInfo, flags);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
    }

    public void setParent(PhotoBundleItem parent) {
        this.parent = parent;
    }

    public String getSlotName() {
        return this.slotName;
    }

    /**
     * Sets the slot name that PhotoBundleItem.getPhoto and addPhoto match on, so changing it after
     * the photo is added changes which slot it replaces.
     */
    public void setSlotIndex(String slotName) {
        this.slotName = slotName;
    }

    public String getItemID() {
        return this.itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;

        save();
    }

    public int getWidth() {
        return this.width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return this.height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Null is ignored, so edit info cannot be cleared through this setter, and save runs only when
     * a value is stored.
     */
    public void setEditInfo(MDPhotoEditHelper.MDImageMeta editInfo) {
        if (editInfo == null) {
            return;
        }
        this.editInfo = editInfo;

        save();
    }

    public MDPhotoEditHelper.MDImageMeta getEditInfo() {
        return this.editInfo;
    }
}
