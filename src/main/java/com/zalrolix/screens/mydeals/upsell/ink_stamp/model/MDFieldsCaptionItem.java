/*
 * Represents one editable text field of a design: caption, hint, character limit, ordering and
 * grouping values, and the entered content. It can pass between Android components as a
 * Parcelable, be saved and restored as JSON with snake_case keys, and be copied field by field
 * with clone.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class MDFieldsCaptionItem implements Parcelable, Cloneable {
    private int    id;
    private int    designId;
    private String caption;
    private String hintText;
    private int    maxCharCount;
    private int    sortOrder;
    private int    groupId;
    private int    sort;
    private String content;
    private boolean isEdit;

    public MDFieldsCaptionItem() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A new field must go at the same
     * position in both methods, or every later field reads the wrong value.
     */
    protected MDFieldsCaptionItem(Parcel in) {
        id = in.readInt();
        designId = in.readInt();
        caption = in.readString();
        hintText = in.readString();
        maxCharCount = in.readInt();
        sortOrder = in.readInt();
        groupId = in.readInt();
        sort = in.readInt();
        content = in.readString();
        // The boolean travels as a byte: 1 for true and 0 for false.
        isEdit = in.readByte() != 0;
    }

    public static final Creator<MDFieldsCaptionItem> CREATOR = new Creator<MDFieldsCaptionItem>() {
        @Override
        public MDFieldsCaptionItem createFromParcel(Parcel in) {
            return new MDFieldsCaptionItem(in);
        }

        @Override
        public MDFieldsCaptionItem[] newArray(int size) {
            return new MDFieldsCaptionItem[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDesign_id(int designId) {
        this.designId = designId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setHint_text(String hintText) {
        this.hintText = hintText;
    }

    public int getMax_char_count() {
        return maxCharCount;
    }

    public void setMax_char_count(int maxCharCount) {
        this.maxCharCount = maxCharCount;
    }

    public void setSort_order(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setGroup_id(int groupId) {
        this.groupId = groupId;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(designId);
        dest.writeString(caption);
        dest.writeString(hintText);
        dest.writeInt(maxCharCount);
        dest.writeInt(sortOrder);
        dest.writeInt(groupId);
        dest.writeInt(sort);
        dest.writeString(content);
        dest.writeByte((byte) (isEdit ? 1 : 0));
    }

    /**
     * Keys use snake_case apart from isEdit, and fromJson reads the same keys. In org.json,
     * putting a null string removes its key, so a null caption, hint or content is absent from the
     * object and comes back from fromJson as an empty string.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            obj.put("design_id", designId);
            obj.put("caption", caption);
            obj.put("hint_text", hintText);
            obj.put("max_char_count", maxCharCount);
            obj.put("sort_order", sortOrder);
            obj.put("group_id", groupId);
            obj.put("sort", sort);
            obj.put("content", content);
            obj.put("isEdit", isEdit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Missing keys fall back to org.json defaults: 0 for numbers, false for isEdit and an empty
     * string for text, so a partial object still yields an item.
     */
    public static MDFieldsCaptionItem fromJson(JSONObject obj) {
        MDFieldsCaptionItem item = new MDFieldsCaptionItem();
        item.id = obj.optInt("id");
        item.designId = obj.optInt("design_id");
        item.caption = obj.optString("caption");
        item.hintText = obj.optString("hint_text");
        item.maxCharCount = obj.optInt("max_char_count");
        item.sortOrder = obj.optInt("sort_order");
        item.groupId = obj.optInt("group_id");
        item.sort = obj.optInt("sort");
        item.content = obj.optString("content");
        item.isEdit = obj.optBoolean("isEdit");
        return item;
    }

    /**
     * Builds a new instance instead of calling Object.clone, so no CloneNotSupportedException can
     * arise. Strings are shared references, and because they are immutable, neither copy can
     * change them through the other.
     */
    @Override
    public MDFieldsCaptionItem clone() {
        MDFieldsCaptionItem item = new MDFieldsCaptionItem();
        item.id = id;
        item.designId = designId;
        item.caption = caption;
        item.hintText = hintText;
        item.maxCharCount = maxCharCount;
        item.sortOrder = sortOrder;
        item.groupId = groupId;
        item.sort = sort;
        item.content = content;
        item.isEdit = isEdit;
        return item;
    }
}
