/*
 * Holds one photo placed in a journal slot: its slot name, its photo id, optional image edit
 * settings, and a link to the owning JournalItem. It converts to and from JSON through load and
 * exportJSONObject, and to and from a Parcel through the Parcel constructor and writeToParcel. The
 * parent link is not parceled, so copy clones through CREATOR and then sets the parent again by
 * hand. The item-id and edit-info setters call save, which has no body here.
 */
package com.zalrolix.screens.mydeals.upsell.product.journal.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper.MDImageMeta;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// represent a photo in the journal
public class JournalPhoto implements Parcelable {
    /**
     * Owning journal item. It is kept out of both the Parcel and JSON forms, so it must be set
     * again after either kind of restore.
     */
    private JournalItem parent;
	String slotName;				// Index into layout slots . . .
	String itemID;						// photo id
	private MDPhotoEditHelper.MDImageMeta editInfo;				    // edit info
	
	public JournalPhoto() {
    }
	
	public JournalPhoto(JSONObject json) {
		this.load(json);
	}

    /**
     * Reads fields in the order writeToParcel writes them: slot name, item id, then edit info.
     * Changing the order on one side without the other misreads the parcel.
     */
    protected JournalPhoto(Parcel in) {
        slotName = in.readString();
        itemID = in.readString();
        editInfo = in.readParcelable(MDPhotoEditHelper.MDImageMeta.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(slotName);
        dest.writeString(itemID);
        dest.writeParcelable(editInfo, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<JournalPhoto> CREATOR = new Creator<JournalPhoto>() {
        @Override
        public JournalPhoto createFromParcel(Parcel in) {
            return new JournalPhoto(in);
        }

        @Override
        public JournalPhoto[] newArray(int size) {
            return new JournalPhoto[size];
        }
    };

    /**
     * Clones by a Parcel round trip through CREATOR and then copies fields across. Of those
     * fields, the parent is the only one the round trip loses.
     */
    public JournalPhoto copy() {
        JournalPhoto photo = CommonUtils.copy(this, CREATOR);
        photo.setSlotIndex(this.getSlotName());
        photo.setEditInfo(photo.getEditInfo());
        photo.setItemID(this.getItemID());
        photo.setParent(this.getParent());
        return photo;
    }

    public JournalItem getParent() {
        return parent;
    }

    public void setParent(JournalItem parent) {
        this.parent = parent;
    }

    public String getSlotName() { return slotName; }

    public void setSlotIndex(String slotName) {
        this.slotName = slotName;
    }

    public String getItemID() {
        return itemID;
    }

    /**
     * Unlike setSlotIndex, this setter and setEditInfo call save after changing state.
     */
    public void setItemID (String itemID) {
        this.itemID = itemID;
        save();
    }

    public MDImageMeta getEditInfo() {
        return editInfo;
    }

    /**
     * A null argument is ignored, so existing edit info can't be cleared through this setter.
     */
    public void setEditInfo(MDImageMeta editInfo) {
        if(editInfo == null){
            return;
        }
        this.editInfo = editInfo;
        save();
    }

    /**
     * A missing "slot" or "photo_id" becomes an empty string through optString. Edit info is
     * rebuilt only when an "edit" object exists; otherwise any earlier editInfo stays. Absent
     * offsets and rotation default to 0, and zoom defaults to 1.
     */
    public void load(JSONObject json) {
        this.slotName = json.optString("slot");
        this.itemID = json.optString("photo_id");
        JSONObject edits = json.optJSONObject("edit");
        if (edits != null) {
            this.editInfo = new MDImageMeta();
            this.editInfo.filterEffect = MDImageMeta.FILTER_NONE;
            // "grayed" is normally a boolean. When it holds the iOS filter array, getBoolean
            // throws and the array form is parsed instead. Without the key the filter stays
            // FILTER_NONE.
            if(edits.has("grayed")) {
              try {
                this.editInfo.filterEffect = edits.getBoolean("grayed") ? MDImageMeta.FILTER_GRAYSCALE : MDImageMeta.FILTER_NONE;
              }catch (JSONException e){
                this.loadFliterEffectFromiOS(edits);
              }
            }
            this.editInfo.flipped = edits.optBoolean("flipped");
            this.editInfo.offsetX = (float)edits.optDouble("relativeOffsetX", 0.0);
            this.editInfo.offsetY = (float)edits.optDouble("relativeOffsetY", 0.0);
            this.editInfo.rotate  = (float)edits.optDouble("rotate", 0.0);
            this.editInfo.zoom    = (float)edits.optDouble("relativeZoom", 1.0);
        }
    }

    /******
     * Load the iOS filter format (an array of named filters); android only knows
     * grayscale or none, so the first filter entry is converted to one of those.
     * @param _obj
     */
    protected void loadFliterEffectFromiOS(JSONObject _obj){
        try {
            // Only the first array entry that is a JSON object decides the filter: the name "gray"
            // gives grayscale and any other name gives none. Any exception leaves the current
            // filter as it was.
            JSONArray array = _obj.optJSONArray("grayed");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject filterobj = array.optJSONObject(i);
                    if (filterobj != null) {
                        String name = filterobj.optString("name", "");
                        boolean isGrayscare = name.equals("gray");
                        this.editInfo.filterEffect = isGrayscare ? MDImageMeta.FILTER_GRAYSCALE : MDImageMeta.FILTER_NONE;
                        break;
                    }

                }
            }
        }catch (Exception e){
            //do nothing;
        }
    }

	/**
	 * Writes the same keys that load reads. The filter is always written as a boolean "grayed",
	 * never as the iOS array. A JSONException is printed and the partly filled object is returned.
	 */
	public JSONObject exportJSONObject() {
		JSONObject ob = new JSONObject();
		try {
			ob.put("slot", this.slotName);
			ob.put("photo_id", this.itemID);
			if (this.editInfo != null) {
				JSONObject edits = new JSONObject();
				edits.put("relativeOffsetX", this.editInfo.offsetX);
				edits.put("relativeOffsetY", this.editInfo.offsetY);
				edits.put("rotate",          this.editInfo.rotate);
				edits.put("relativeZoom",    this.editInfo.zoom);				
				edits.put("flipped",         this.editInfo.flipped);
				edits.put("grayed",          this.editInfo.filterEffect == MDImageMeta.FILTER_GRAYSCALE);
				ob.put("edit", edits);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return ob;
	}


    protected void save() {

    }
}
