/*
 * Ties one template photo slot to a cart item id and the image edit metadata for it, and travels
 * between screens as a Parcelable. Fields are written and read in the order slotName, itemID,
 * editInfo, and both sides must stay in step. The parent MaskItem is not parceled;
 * MaskItem.addPhoto sets it.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrolix.screens.mydeals.MDPhotoEditHelper.MDImageMeta;

/**
 * Class which save the photo edit type to the MaskTemplate
 */
public class MaskPhoto implements Parcelable{
    private MaskItem parent;
    public  String  slotName;
    public String itemID;// MDCartItem itemId
    private MDImageMeta editInfo;// MDPhotoEditHelper MDImage edit info

    public MaskPhoto() {

    }

    protected MaskPhoto(Parcel in) {
        this.slotName = in.readString();
        this.itemID = in.readString();
        this.editInfo = in.readParcelable(MDImageMeta.class.getClassLoader());
    }

    public static final Creator<MaskPhoto> CREATOR = new Creator<MaskPhoto>() {
        public MaskPhoto createFromParcel(Parcel in) {
            return new MaskPhoto(in);
        }

        public MaskPhoto[] newArray(int size) {
            return new MaskPhoto[size];
        }
    };

    public void setParent(MaskItem item) {
        parent = item;
    }

    protected void save() {
    }

    public String getSlotName() {
        return slotName;
    }

    public void setSlotIndex(String slotName) {
        this.slotName = slotName;
    }

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
        save();
    }

    public void setEditInfo(MDImageMeta editInfo) {
        // A null argument is ignored, so existing edit info can't be cleared through this setter.
        if (editInfo == null)
            return;
        this.editInfo = editInfo;
        save();
    }

    public MDImageMeta getEditInfo() {
        return editInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int arg1) {
        out.writeString(this.slotName);
        out.writeString(itemID);
        out.writeParcelable(editInfo, arg1);
    }

}
