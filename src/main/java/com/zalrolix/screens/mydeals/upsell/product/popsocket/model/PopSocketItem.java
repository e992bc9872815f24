/*
 * Models one pop socket order item: a template id, the photos placed in its slots, a quantity, a
 * SKU key, and the cart items created for it. Photos go in through addPhoto, which replaces any
 * photo already in the same slot and keeps the global MDCart in step by deleting the replaced
 * photo's cart item. The SKU key is taken from McPopSocketSkuManager at construction and is
 * resolved to a Sku on demand through MyDealsProductFactory. Only the template id, photos,
 * quantity and SKU key are parceled.
 */
package com.zalrolix.screens.mydeals.upsell.product.popsocket.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.manager.McPopSocketSkuManager;

import java.util.ArrayList;

public class PopSocketItem implements Parcelable
{
	private static final String TAG = PopSocketItem.class.getSimpleName();

	public static final Creator<PopSocketItem> CREATOR = new Creator<PopSocketItem>() {
		@Override
		public PopSocketItem createFromParcel(Parcel in) {
			return new PopSocketItem(in);
		}

		@Override
		public PopSocketItem[] newArray(int size) {
			return new PopSocketItem[size];
		}
	};

	protected String templateId;

	protected ArrayList<PopSocketPhoto> photos = new ArrayList<PopSocketPhoto>();
	protected int quantity;
	protected String skuKey;

	protected ArrayList<MDCart.MDCartItem> cartItems = new ArrayList<MDCart.MDCartItem>();

	/**
	 * After unparceling, cartItems is a new empty list and the restored photos have no parent,
	 * since neither is written to the Parcel.
	 */
	protected PopSocketItem(Parcel in)
	{
		templateId = in.readString();
		photos = new ArrayList<PopSocketPhoto>();
		in.readTypedList(photos, PopSocketPhoto.CREATOR);
		quantity = in.readInt();
		skuKey = in.readString();
	}

	public PopSocketItem(String templateId)
	{
		this.templateId = templateId;

		// Prefers the current SKU; if none resolves, falls back to the manager's default key.
		if (McPopSocketSkuManager.getInstance().getCurrentSkuInfo() != null)
		{
			skuKey = McPopSocketSkuManager.getInstance().getCurrentSkuInfo().getKey();
		}
		else
		{
			skuKey = McPopSocketSkuManager.getInstance().getDefaultSkuKey();
		}

		quantity = 1;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(templateId);
		dest.writeTypedList(photos);
		dest.writeInt(quantity);
		dest.writeString(skuKey);
	}

	public String getTemplateId()
	{
		return templateId;
	}

	public ArrayList<PopSocketPhoto> getPhotos()
	{
		return photos;
	}

	/**
	 * Matches by exact slot name. TextUtils.equals treats two nulls as equal, so a null slotIndex
	 * finds a photo that has no slot name.
	 */
	public PopSocketPhoto getPhoto(String slotIndex)
	{
		if (null == photos || photos.isEmpty())
		{
			return null;
		}

		for (PopSocketPhoto photo : photos)
		{
			if (TextUtils.equals(slotIndex, photo.slotName))
			{
				return photo;
			}
		}
		return null;
	}

	public PopSocketPhoto getDefaultPhoto()
	{
		if (photos != null
				&& photos.size() > 0)
		{
			return photos.get(0);

		}
		return null;
	}

	public int getQuantity()
	{
		return quantity;
	}

	/**
	 * Sets the SKU key first, so the quantity always pairs with the key given here.
	 */
	public void setQuantity(String skuKey, int quantity)
	{
		setSkuKey(skuKey);
		this.quantity = quantity;
	}

	public String getSkuKey()
	{
		return skuKey;
	}

	public void setSkuKey(String key)
	{
		this.skuKey = key;
	}

	/**
	 * Returns null, after logging, when the SKU map is not ready or the stored key has no SKU.
	 */
	public MyDealsProductFactory.Sku getSkuInfo()
	{
		if (!MyDealsProductFactory.getInstance().isSkuMapReady())
		{
			Logger.error(TAG, "getSkuInfo--->isSkuMapReady failed!");
			return null;
		}

		MyDealsProductFactory.Sku skuInfo = MyDealsProductFactory.getInstance().getSkuByKey(skuKey);
		if (skuInfo == null)
		{
			Logger.error(TAG, "getSkuInfo--->skuInfo == null!");
			return null;
		}
		return skuInfo;
	}

	public ArrayList<MDCart.MDCartItem> getCartItems()
	{
		return cartItems;
	}

	public void addCartItem(MDCart.MDCartItem item)
	{
		cartItems.add(item);
	}

	/**
	 * Re-adds to MDCart each recorded item whose id is non-empty and not already in the cart, so a
	 * second call adds nothing new.
	 */
	public void recoverCartItem2Cart()
	{
		if (null == cartItems || cartItems.isEmpty())
		{
			return;
		}

		for (MDCart.MDCartItem item : cartItems)
		{
			String itemId = item.getItemID();
			if (!TextUtils.isEmpty(itemId))
			{
				MDCart.MDCartItem cartItem = MDCart.getInstance().getItemByItemID(itemId);

				if (cartItem == null)
				{
					MDCart.getInstance().addItem(item);
				}
			}
		}
	}

	private void removeCartItem(String itemId)
	{
		if (TextUtils.isEmpty(itemId))
			return;

		if (null == cartItems || cartItems.isEmpty())
		{
			return;
		}

		for (MDCart.MDCartItem item : cartItems)
		{
			String item_id = item.getItemID();
			// Ids are compared case-insensitively.
			if (!TextUtils.isEmpty(itemId) && item_id.equalsIgnoreCase(itemId))
			{
				MDCart.MDCartItem cartItem = MDCart.getInstance().getItemByItemID(itemId);

				if (cartItem != null)
				{
					MDCart.getInstance().deleteItem(cartItem);
				}

				// Removing from the list inside the for-each loop works only because the loop
				// breaks straight after the removal.
				cartItems.remove(item);
				break;
			}
		}
	}

	public void addPhoto(PopSocketPhoto photo)
	{
		// Replacing a slot's photo also drops the old photo's cart item, both from this item and
		// from MDCart.
		PopSocketPhoto oldPhoto = getPhoto(photo.slotName);
		if (null != oldPhoto)
		{
			photos.remove(oldPhoto);
			removeCartItem(oldPhoto.getItemID());
		}

		photos.add(photo);

		photo.setParent(this);
		// save is an empty hook here, called after each photo change so subclasses can persist.
		save();

		String itemId = photo.getItemID();
		if (!TextUtils.isEmpty(itemId))
		{
			MDCart.MDCartItem item = MDCart.getInstance().getItemByItemID(itemId);
			if ( item != null )
			{
				// Marks the new photo's cart item as filtered once the photo belongs to this item.
				item.setIsFilted(true);
			}
		}
	}

	protected void save()
	{
	}
}
