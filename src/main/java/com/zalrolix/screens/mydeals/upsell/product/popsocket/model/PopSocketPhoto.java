/*
 * Represents a photo placed in one named slot of a pop socket item, with its cart item id and edit
 * metadata. Slot name, item id and edit info travel through a Parcel in a fixed order. The parent
 * link is set by PopSocketItem.addPhoto and is not parceled.
 */
package com.zalrolix.screens.mydeals.upsell.product.popsocket.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrolix.screens.mydeals.MDPhotoEditHelper.MDImageMeta;

public class PopSocketPhoto implements Parcelable
{
	public static final Creator<PopSocketPhoto> CREATOR = new Creator<PopSocketPhoto>() {
		@Override
		public PopSocketPhoto createFromParcel(Parcel in) {
			return new PopSocketPhoto(in);
		}

		@Override
		public PopSocketPhoto[] newArray(int size) {
			return new PopSocketPhoto[size];
		}
	};

	/**
	 * Package-private so that PopSocketItem can read slotName directly when it matches slots.
	 */
	String slotName;
	String itemID;
	private PopSocketItem parent;
	private MDImageMeta editInfo;

	public PopSocketPhoto()
	{
	}

	protected PopSocketPhoto(Parcel in)
	{
		slotName = in.readString();
		itemID = in.readString();
		editInfo = in.readParcelable(MDImageMeta.class.getClassLoader());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(slotName);
		dest.writeString(itemID);
		dest.writeParcelable(editInfo, flags);
	}

	public void setParent(PopSocketItem p)
	{
		parent = p;
	}

	public String getSlotName()
	{
		return slotName;
	}

	public void setSlotIndex(String slotIndex)
	{
		slotName = slotIndex;
	}

	public String getItemID()
	{
		return itemID;
	}

	public void setItemID(String itemID)
	{
		this.itemID = itemID;
		// save is an empty hook here, called after each change so subclasses can persist.
		save();
	}

	public void setEditInfo(MDImageMeta meta)
	{
		// A null meta is ignored, so edit info cannot be cleared through this setter.
		if (meta == null)
			return;

		editInfo = meta;
		save();
	}

	public MDImageMeta getEditInfo()
	{
		return editInfo;
	}

	protected void save()
	{
	}

}
