/*
 * Describes one photo placed in a pillow template slot: the slot name, the photo's id, and
 * optional edit settings (offsets, zoom, rotation, flip and grayscale filter) held in an
 * MDImageMeta. It converts to and from JSON with the keys slot, photo_id and edit, and to a Parcel
 * in the order slot, id, edit info. The parent PillowItem is carried by neither form;
 * PillowItem.load and PillowItem's add and copy methods set it.
 */
package com.zalrolix.screens.mydeals.upsell.product.pillow.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper.MDImageMeta;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PillowPhoto
    implements
        Parcelable
    {

    public String                   slotName;
    public String                   itemId;
    
    /**
     * Null until load finds an "edit" object or setEditInfo receives a non-null value.
     */
    private MDImageMeta             editInfo;
    private PillowItem                    parent;

    public PillowPhoto()
        {

        }

    public PillowPhoto(JSONObject json)
        {
        load(json);
        }

    /**
     * Reads in writeToParcel's order: slot name, item id, edit info. The parent stays null.
     */
    protected PillowPhoto(Parcel in)
        {
        slotName = in.readString();
        itemId = in.readString();
        editInfo = in.readParcelable(MDImageMeta.class.getClassLoader());
        }

    public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(slotName);
            dest.writeString(itemId);
            dest.writeParcelable(editInfo, flags);
        }

    public int describeContents()
        {
        return 0;
        }

    /**
     * Builds the copy through CommonUtils.copy, then sets slot, edit info, id and parent from this
     * photo. The copy therefore shares this photo's MDImageMeta object and points at the same
     * parent until a caller re-parents it. The setters for id and edit info also call save.
     */
    public PillowPhoto copy()
        {
        PillowPhoto photo = CommonUtils.copy(this, PillowPhoto.CREATOR);
        photo.setSlotIndex(getSlotName());
        photo.setEditInfo(getEditInfo());
        photo.setItemID(getItemID());
        photo.setParent(getParent());
        return photo;
        };

    public PillowItem getParent()
        {
        return parent;
        }

    
    public void setParent(PillowItem parent)
        {
        this.parent = parent;
        }

    public String getSlotName()
        {
        return slotName;
        }

    public void setSlotIndex(String slotName)
        {
        this.slotName = slotName;
        }

    public String getItemID()
        {
        return itemId;
        }

    public void setItemID(String itemId)
        {
        this.itemId = itemId;
        save();
        }

    /**
     * A null argument is ignored, so existing edit info cannot be cleared through this setter.
     * Otherwise it stores the argument and calls save.
     */
    public void setEditInfo(MDImageMeta info)
        {
        if (info == null)
            return;

        this.editInfo = info;
        save();
        }

    public MDImageMeta getEditInfo()
        {
        return editInfo;
        }

    /**
     * A missing "slot" or "photo_id" becomes an empty string through optString. When "edit" is
     * present, a new MDImageMeta is filled, and absent keys fall back to no filter, not flipped,
     * zero offsets and rotation, and zoom 1.0. When "edit" is absent, editInfo keeps its previous
     * value.
     */
    public void load(JSONObject json)
        {
        slotName = json.optString("slot");
        itemId = json.optString("photo_id");

        JSONObject editInfoJson = json.optJSONObject("edit");
        if (editInfoJson != null)
            {
            editInfo = new MDImageMeta();

            editInfo.filterEffect = MDImageMeta.FILTER_NONE;
            if (editInfoJson.has("grayed"))
                {
                // "grayed" is read as a boolean first. When getBoolean throws because the value
                // has some other form, the array form is tried instead.
                try
                    {
                    boolean filterGrayed = editInfoJson.getBoolean("grayed");
                    editInfo.filterEffect = filterGrayed ? MDImageMeta.FILTER_GRAYSCALE : MDImageMeta.FILTER_NONE;
                    }
                catch (JSONException e)
                    {
                    loadFliterEffectFromiOS(editInfoJson);
                    }

                }

            editInfo.flipped = editInfoJson.optBoolean("flipped");
            editInfo.offsetX = (float) editInfoJson.optDouble("relativeOffsetX", 0.0);
            editInfo.offsetY = (float) editInfoJson.optDouble("relativeOffsetY", 0.0);
            editInfo.rotate = (float) editInfoJson.optDouble("rotate", 0.0);
            editInfo.zoom = (float) editInfoJson.optDouble("relativeZoom", 1.0);

            }
        }
    
    /**
     * Reads "grayed" as an array of filter objects, and the first non-null object decides. The
     * result is grayscale only when that object's name is exactly "gray": [{"name":"gray"}] gives
     * FILTER_GRAYSCALE, while [{"name":"sepia"},{"name":"gray"}] gives FILTER_NONE. Any failure
     * leaves the FILTER_NONE that load set beforehand.
     */
    protected void loadFliterEffectFromiOS(JSONObject editInfoJson)
        {
        try
            {
            JSONArray filterArray = editInfoJson.optJSONArray("grayed");
            if (filterArray != null)
                {
                for (int i = 0; i < filterArray.length(); i++)
                    {
                    JSONObject iosFilterJsonObj = filterArray.optJSONObject(i);
                    if (iosFilterJsonObj != null)
                        {
                        String filterName = iosFilterJsonObj.optString("name", "");
                        boolean filterGrayed = filterName.equals("gray");
                        editInfo.filterEffect = filterGrayed ? MDImageMeta.FILTER_GRAYSCALE : MDImageMeta.FILTER_NONE;
                        break;
                        }
                    }
                } 
            }
        catch(Exception e)
            {
            
            }
        
        }

    /**
     * Always writes "grayed" as a boolean, so loadFliterEffectFromiOS is reached only for JSON
     * this method did not produce. "edit" is omitted when editInfo is null. JSON errors are
     * printed, and the partial object is returned.
     */
    public JSONObject exportJSONObject()
        {
        JSONObject json = new JSONObject();
        try
            {
            json.put("slot", slotName);
            json.put("photo_id", itemId);

            if (editInfo != null)
                {
                JSONObject editInfoJson = new JSONObject();
                editInfoJson.put("relativeOffsetX", editInfo.offsetX);
                editInfoJson.put("relativeOffsetY", editInfo.offsetY);
                editInfoJson.put("rotate", editInfo.rotate);
                editInfoJson.put("relativeZoom", editInfo.zoom);
                editInfoJson.put("flipped", editInfo.flipped);
                
                boolean filterGrayed = (editInfo.filterEffect == MDImageMeta.FILTER_GRAYSCALE);
                editInfoJson.put("grayed", filterGrayed);

                json.put("edit", editInfoJson);
                }
            }
        catch (JSONException e)
            {
            e.printStackTrace();
            }
        return json;
        }

    /**
     * Called by setItemID and setEditInfo after each change. Because it is protected, subclasses
     * can override it.
     */
    protected void save()
        {
        // no-op by default
        }
        
    /**
     * Rebuilds photos through the protected Parcel constructor, so the parent is left null until
     * the owning item sets it.
     */
    public static final Parcelable.Creator<PillowPhoto>   CREATOR = new Parcelable.Creator<PillowPhoto>()
        {
          public PillowPhoto createFromParcel(Parcel in)
            {
                return new PillowPhoto(in);
            }

            public PillowPhoto[] newArray(int size)
            {
                return new PillowPhoto[size];
            }
        };

}
