/*
 * One photo placed in a slot of a dynamic item, with optional edit settings (offsets, rotation,
 * zoom, flip, grayscale filter). It converts to and from a Parcel and to and from a JSON object
 * using the keys slot, photo_id and edit. copy goes through the Parcel form and then sets the
 * fields again, including the parent link. The parent link is not in the Parcel and is not in the
 * JSON.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper.MDImageMeta;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicPhoto implements Parcelable {
    /**
     * Read from and written to the "slot" key; setSlotIndex and setSlotName both assign it.
     */
    public String slotName; //slot name / index
    public String itemID; //photo id
    /**
     * Null until load finds an "edit" object or setEditInfo gets a non-null value.
     */
    private MDPhotoEditHelper.MDImageMeta editInfo;

    private DynamicItem parent; //parent

    public DynamicPhoto() {
    }

    public DynamicPhoto(JSONObject object) {
        load(object);
    }

    /**
     * Reads fields in the order writeToParcel writes them (slot, photo id, edit info); both
     * methods must change together.
     */
    protected DynamicPhoto(Parcel in) {
        this.slotName = in.readString();
        this.itemID = in.readString();
        this.editInfo = in.readParcelable(MDPhotoEditHelper.MDImageMeta.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(slotName);
        parcel.writeString(itemID);
        parcel.writeParcelable(editInfo, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DynamicPhoto> CREATOR = new Creator<DynamicPhoto>() {
        @Override
        public DynamicPhoto createFromParcel(Parcel in) {
            return new DynamicPhoto(in);
        }

        @Override
        public DynamicPhoto[] newArray(int size) {
            return new DynamicPhoto[size];
        }
    };

    /**
     * Clone
     */
    public DynamicPhoto copy() {
        DynamicPhoto newItem = CommonUtils.copy(this, CREATOR);
        // The fields are set again after the Parcel copy. The parent is not parcelled, so
        // setParent is the only way it reaches the copy. setEditInfo shares the same meta object
        // and skips null.
        newItem.setSlotIndex(this.getSlotName());
        newItem.setEditInfo(this.getEditInfo());
        newItem.setItemID(this.getItemID());
        newItem.setParent(this.getParent());

        return newItem;
    }

    /**
     * Empty hook run by setItemID and setEditInfo after each change; subclasses can override it to
     * persist.
     */
    protected void save() {
    }

    public DynamicItem getParent() {
        return parent;
    }

    public void setParent(DynamicItem parent) {
        this.parent = parent;
    }

    public String getSlotName() {
        return slotName;
    }

    public void setSlotIndex(String slot) {
        this.slotName = slot;
    }

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
        save();
    }


    public void setEditInfo(MDPhotoEditHelper.MDImageMeta meta) {
        // A null meta is ignored, so existing edit info cannot be cleared through this setter.
        if (meta == null) {
            return;
        }
        this.editInfo = meta;
        save();
    }

    public MDPhotoEditHelper.MDImageMeta getEditInfo() {
        return editInfo;
    }

    public void load(JSONObject object) {
        // Missing keys give empty strings. A missing "edit" object leaves any earlier editInfo as
        // it was.
        this.slotName = object.optString("slot");
        this.itemID = object.optString("photo_id");

        JSONObject editVal = object.optJSONObject("edit");
        if (editVal != null) {//valid editInfo
            editInfo = new MDPhotoEditHelper.MDImageMeta();

            // The filter defaults to none and only changes if "grayed" is present.
            editInfo.filterEffect = MDImageMeta.FILTER_NONE;
            //parse filter effect
            if (editVal.has("grayed")) {
                try {
                    boolean isGrey = editVal.getBoolean("grayed");
                    // A boolean "grayed" maps true to grayscale and false to none. A value
                    // getBoolean rejects, such as an array, throws JSONException and is parsed as
                    // a list of filters instead.
                    editInfo.filterEffect =
                            isGrey ? MDImageMeta.FILTER_GRAYSCALE : MDImageMeta.FILTER_NONE;//Grayscale
                } catch (JSONException e) {
                    loadFliterEffectFromiOS(editVal);
                }
            }

            editInfo.flipped = editVal.optBoolean("flipped");
            editInfo.offsetX = (float) editVal.optDouble("relativeOffsetX", 0);
            editInfo.offsetY = (float) editVal.optDouble("relativeOffsetY", 0);
            editInfo.rotate = (float) editVal.optDouble("rotate", 0);
            // Absent numbers fall back to 0 for offsets and rotation and to 1 for zoom.
            editInfo.zoom = (float) editVal.optDouble("relativeZoom", 1);
        }

    }

    // "grayed" given as an array of filter objects: the first non-null one decides the effect
    protected void loadFliterEffectFromiOS(JSONObject editVal) {
        try {
            JSONArray greyJS = editVal.optJSONArray("grayed");

            if (greyJS != null) {
                for (int index = 0; index < greyJS.length(); ++index) {
                    JSONObject item = greyJS.optJSONObject(index);
                    if (item != null) {
                        // The first non-null object in the array decides. For example,
                        // [{"name":"sepia"},{"name":"gray"}] gives no filter because "sepia" comes
                        // first. Any exception leaves the filter at none as set by load.
                        String name = item.optString("name", "");

                        boolean isGrey = (name.equals("gray")); //only the "gray" filter is recognized
                        editInfo.filterEffect = isGrey ? MDImageMeta.FILTER_GRAYSCALE : MDImageMeta.FILTER_NONE;
                        break;
                    }
                }
            }
        } catch (Exception e) {

        }

    }

    public JSONObject exportJSONObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("slot", slotName);
            object.put("photo_id", itemID);
            if (editInfo != null) {
                JSONObject editVal = new JSONObject();
                editVal.put("relativeOffsetX", editInfo.offsetX);
                editVal.put("relativeOffsetY", editInfo.offsetY);
                editVal.put("rotate", editInfo.rotate);
                editVal.put("relativeZoom", editInfo.zoom);
                editVal.put("flipped", editInfo.flipped);
                // The filter is always written as a boolean, so an item loaded from the array form
                // comes back as true or false when it is exported and loaded again.
                editVal.put("grayed", editInfo.filterEffect == MDImageMeta.FILTER_GRAYSCALE);

                // "edit" is written only when editInfo exists, so load leaves editInfo null for a
                // photo that was never edited.
                object.put("edit", editVal);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }


    public void setSlotName(String slotName) {
        this.slotName = slotName;
    }

}
