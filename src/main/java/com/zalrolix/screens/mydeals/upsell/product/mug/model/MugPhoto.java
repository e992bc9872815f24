/*
 * Describes one photo placed on a mug: its slot name, photo id, edit settings and a link to the
 * owning MugItem. The Parcel form carries slot, id and edit settings but not the parent. The JSON
 * form uses "slot", "photo_id" and "edit". load accepts the "grayed" flag either as a boolean or
 * as an array of named entries, while export always writes a boolean.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.wrenda.commonlibrary.tools.system.StorageUtils;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper.MDImageMeta;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class MugPhoto implements Parcelable {
	private MugItem parent;
	private MDImageMeta editInfo;
	
	String slotName;
	String itemId;
	
	/**
	 * Empty hook called by setItemID and setEditInfo.
	 */
	protected void save() {}

	/**
	 * Reads in writeToParcel's order; the parent is not in the parcel, so it starts null.
	 */
	protected MugPhoto(Parcel in) {
		slotName = in.readString();
		this.itemId = in.readString();
		this.editInfo = in.readParcelable(MDImageMeta.class.getClassLoader());
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(slotName);
		dest.writeString(this.itemId);
		dest.writeParcelable(this.editInfo, flags);
	}

	public static final Parcelable.Creator<MugPhoto> CREATOR = new Parcelable.Creator<MugPhoto>() {
		public MugPhoto createFromParcel(Parcel in) {
			return new MugPhoto(in);
		}

		public MugPhoto[] newArray(int size) {
			return new MugPhoto[size];
		}
	};

	public MugPhoto() {
	}

	public MugPhoto(JSONObject obj) {
		load(obj);
	}

	/**
	 * Starts from a StorageUtils.copy, then reassigns each field from this photo. The edit
	 * settings object is the same one this photo holds, and the parent stays the original's until
	 * the caller sets it.
	 */
	public MugPhoto copy() {
		MugPhoto copy = StorageUtils.copy(this, MugPhoto.CREATOR);
		copy.setSlotIndex(getSlotName());
		copy.setEditInfo(getEditInfo());
		copy.setItemID(getItemID());
		copy.setParent(getParent());
		return copy;
	}

	public MugItem getParent() {
		return this.parent;
	}

	public void setParent(MugItem p) {
		this.parent = p;
	}

	public String getSlotName() {
		return this.slotName;
	}

	/**
	 * Sets slotName, which load and export store under "slot".
	 */
	public void setSlotIndex(String index) {
		this.slotName = index;
	}

	public String getItemID() {
		return itemId;
	}

	public void setItemID(String itemId) {
		this.itemId = itemId;
		save();
	}

	public void setEditInfo(MDImageMeta newEditInfo) {
		// A null argument is ignored, so the existing edit settings stay.
		if (newEditInfo == null) return;
		this.editInfo = newEditInfo;
		save();
	}

	public MDImageMeta getEditInfo() {
		return editInfo;
	}

	/**
	 * Missing "slot" or "photo_id" become empty strings. Without an "edit" object, editInfo is
	 * left as it was. Otherwise the defaults are no filter, zero offsets, zero rotation and a zoom
	 * of 1.
	 */
	public void load(JSONObject obj) {
		this.slotName = obj.optString("slot");
		this.itemId = obj.optString("photo_id");
		
		JSONObject editObj = obj.optJSONObject("edit");
		if (editObj != null) {
			editInfo = new MDImageMeta();
			editInfo.filterEffect = MDImageMeta.FILTER_NONE;
			if (editObj.has("grayed")) {
				try {
					boolean grayed = editObj.getBoolean("grayed");
					editInfo.filterEffect = grayed ? MDImageMeta.FILTER_GRAYSCALE : MDImageMeta.FILTER_NONE;
				} catch (JSONException e) {
					// A "grayed" value that getBoolean can't read raises JSONException and is
					// retried as the array form.
					loadFliterEffectFromiOS(editObj);
				}
			}
				
			editInfo.flipped = editObj.optBoolean("flipped");
			editInfo.offsetX = (float) editObj.optDouble("relativeOffsetX", 0);
			editInfo.offsetY = (float) editObj.optDouble("relativeOffsetY", 0);
			editInfo.rotate = (float) editObj.optDouble("rotate", 0);
			editInfo.zoom = (float) editObj.optDouble("relativeZoom", 1);
		}
	}

	/**
	 * Uses only the first object entry in the "grayed" array: its "name" equal to "gray" gives
	 * grayscale, and anything else gives no filter. For example [{"name":"gray"}] yields grayscale
	 * and [{"name":"sepia"}] yields none. Errors are swallowed, leaving the no-filter value load
	 * set first.
	 */
	protected void loadFliterEffectFromiOS(JSONObject object) {
		try {
			JSONArray arrays = object.optJSONArray("grayed");
			if (arrays != null) {
				for (int i = 0; i < arrays.length(); i++) {
					JSONObject o = arrays.optJSONObject(i);
					if (o != null) {
						String name = o.optString("name", "");
						boolean gray = name.equals("gray");
						editInfo.filterEffect = gray ? MDImageMeta.FILTER_GRAYSCALE : MDImageMeta.FILTER_NONE;
						break;
					}
				}
			}
		} catch (Exception ex) {
			
		}
	}

	/**
	 * Without edit settings no "edit" key is written, and load then leaves editInfo untouched.
	 * "grayed" is always written as a boolean, so exported data never needs the array path.
	 */
	public JSONObject exportJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("slot", this.slotName);
			obj.put("photo_id", this.itemId);
			
			if (editInfo != null) {
				JSONObject editObj = new JSONObject();
				editObj.put("relativeOffsetX", editInfo.offsetX);
				editObj.put("relativeOffsetY", editInfo.offsetY);
				editObj.put("rotate", editInfo.rotate);
				editObj.put("relativeZoom", editInfo.zoom);
				editObj.put("flipped", editInfo.flipped);
				editObj.put("grayed", editInfo.filterEffect == MDImageMeta.FILTER_GRAYSCALE);
				obj.put("edit", editObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}
}
