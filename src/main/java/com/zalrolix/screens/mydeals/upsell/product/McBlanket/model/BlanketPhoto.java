/*
 * Holds one photo placed in a blanket slot: the slot name, the cart item id of the photo, and its
 * offset, rotate, flip, zoom and grayscale edits in an MDImageMeta. It reads and writes the JSON
 * shape that BlanketItem nests under "photos", and it can travel in a Parcel. The parent link set
 * by BlanketItem is kept in neither form.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrolix.screens.mydeals.MDPhotoEditHelper.MDImageMeta;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlanketPhoto implements Parcelable {

    /**
     * Set by BlanketItem.load and addPhoto. A photo restored from a parcel or built from JSON
     * alone has no parent until setParent runs.
     */
    private BlanketItem parent;
    String slotName;
    String itemId;
    private MDImageMeta editInfo;

    public BlanketPhoto() {
        // do nothing
    }

    public BlanketPhoto(JSONObject jsonObject) {
        load(jsonObject);
    }

    protected BlanketPhoto(Parcel in) {
        slotName = in.readString();
        itemId = in.readString();
        editInfo = in.readParcelable(MDImageMeta.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(slotName);
        dest.writeString(itemId);
        dest.writeParcelable(editInfo, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setParent(BlanketItem parent) {
        this.parent = parent;
    }

    public String getSlotName() {
        return slotName;
    }

    /**
     * Stores the slot name string that BlanketItem.getPhoto and addPhoto match on.
     */
    public void setSlotIndex(String slotName) {
        this.slotName = slotName;
    }

    public String getItemID() {
        return itemId;
    }

    public void setItemID(String itemId) {
        this.itemId = itemId;
        save();
    }

    public MDImageMeta getEditInfo() {
        return editInfo;
    }

    /**
     * A null argument is ignored and save is skipped, so this setter cannot clear the current edit
     * info.
     */
    public void setEditInfo(MDImageMeta editInfo) {
        if (editInfo == null) {
            return;
        }
        this.editInfo = editInfo;
        save();
    }

    /**
     * A missing "slot" or "photo_id" becomes an empty string through optString. Edit info is built
     * only when an "edit" object exists; missing offsets and rotate default to 0, and a missing
     * zoom defaults to 1.0.
     */
    public void load(JSONObject jsonObject) {
        slotName = jsonObject.optString("slot");
        itemId = jsonObject.optString("photo_id");
        JSONObject json = jsonObject.optJSONObject("edit");
        if (json != null) {
            editInfo = new MDImageMeta();
            editInfo.filterEffect = MDImageMeta.FILTER_NONE;
            // The filter stays FILTER_NONE unless a "grayed" key is present.
            if (json.has("grayed")) {
                try {
                    editInfo.filterEffect = json.getBoolean("grayed") ? MDImageMeta.FILTER_GRAYSCALE : MDImageMeta.FILTER_NONE;
                }
                catch (JSONException e) {
                    // "grayed" 不是布尔值时，按数组格式解析
                    loadFliterEffectFromiOS(json);
                }
            }
            editInfo.flipped = json.optBoolean("flipped");
            editInfo.offsetX = (float) json.optDouble("relativeOffsetX", 0);
            editInfo.offsetY = (float) json.optDouble("relativeOffsetY", 0);
            editInfo.rotate = (float) json.optDouble("rotate", 0);
            editInfo.zoom = (float) json.optDouble("relativeZoom", 1.0);
        }
    }

    /**
     * Reads "grayed" as an array of objects, and only the first object entry decides: grayscale
     * when its "name" is "gray", none otherwise. A missing array, or one with no objects, keeps
     * the filter that was set before the call.
     */
    protected void loadFliterEffectFromiOS(JSONObject json) {
        try {
            JSONArray arr = json.optJSONArray("grayed");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.optJSONObject(i);
                    if (obj != null) {
                        boolean isGray = obj.optString("name", "").equals("gray");
                        editInfo.filterEffect = isGray ? MDImageMeta.FILTER_GRAYSCALE : MDImageMeta.FILTER_NONE;
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            // 忽略解析异常
        }
    }

    /**
     * Always writes "grayed" as a boolean, so an array read by load comes back out in boolean
     * form. On a JSONException the partly built object is returned.
     */
    public JSONObject exportJSONObject() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("slot", slotName);
            json.put("photo_id", itemId);
            if (editInfo != null) {
                JSONObject jsonEdit = new JSONObject();
                jsonEdit.put("relativeOffsetX", editInfo.offsetX);
                jsonEdit.put("relativeOffsetY", editInfo.offsetY);
                jsonEdit.put("rotate", editInfo.rotate);
                jsonEdit.put("relativeZoom", editInfo.zoom);
                jsonEdit.put("flipped", editInfo.flipped);
                jsonEdit.put("grayed", editInfo.filterEffect == MDImageMeta.FILTER_GRAYSCALE);
                json.put("edit", jsonEdit);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    protected void save() {
        // do nothing
    }

    public static final Creator<BlanketPhoto> CREATOR = new Creator<BlanketPhoto>() {
        @Override
        public BlanketPhoto createFromParcel(Parcel in) {
            return new BlanketPhoto(in);
        }

        @Override
        public BlanketPhoto[] newArray(int size) {
            return new BlanketPhoto[size];
        }
    };
}
