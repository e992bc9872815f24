/*
 * Represents one photo placed in a page slot: the id of its photo item, the slot name, optional
 * edit settings such as offset, zoom, rotation, flips and gray filter, and face data. State is
 * written to JSON by exportJSONObject and read back by load using the same keys, and to a Parcel
 * whose read order in the private constructor mirrors writeToParcel. Setters that change the item
 * or edit info call save, which asks the parent page to save, so changes made before setParent are
 * not saved through this path. Cover pages also track the fit_init edit flag.
 */
package com.zalrolix.wrenda.mode;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WDPhoto implements Parcelable {
    String slotName;//当前图片所在的slot
    String itemID;//当前图片对应的对象photoItem的itemID
    private WDPage parentPage;
    PageEditHelper photoEditHelper;//当前图片所对应的PageEditHelper

    private boolean useFaceInfo;
    private boolean imageEdited;

    /**
     * Starts at -1,-1 until a center is set.
     */
    private PointF eyeCenter = new PointF(-1.0F, -1.0F);//左右眼的中心座标

    private WDFace totalFace;//当前图片所有的人脸信息的集合

    private PhotoEditHelperBase.ImageMeta editInfo;//edit节点的信息

    private List<WDFace> faces;//当前图片里所有的人脸集合
    boolean isCover = false;

    //封面的edit节点中是否含有fit_init
    private boolean fitInitForCover = true;


    public WDPhoto() {

    }

    /**
     * Built straight from saved JSON; the parent page is not set here and must be attached
     * afterwards.
     */
    public WDPhoto(JSONObject json, WDPage.PageType type) {
        load(json, type);
    }

    public WDPage getParent() {
        return parentPage;
    }

    public void setParent(WDPage parent) {
        this.parentPage = parent;
    }

    public String getSlotName() {
        return slotName;
    }

    public void setSlotIndex(String slotOrder) {
        this.slotName = slotOrder;
    }

    public PhotoItem getSelectedPhoto() {
        // When the page has no parent book, the item is looked up in the current book, if any.
        // An empty itemID is reported to tracking, and a tracking failure is only printed.
        if (parentPage != null && parentPage.getParent() != null) {
            return parentPage.getParent().getItemByItemID(itemID);
        } else {
            PhotoBook pb = PhotoBookManager.getInstance().getCurrentPhotoBook();
            if (pb != null) {
                return pb.getItemByItemID(itemID);
            }
        }

        try {
            if (TextUtils.isEmpty(itemID)) {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Empty item id", "WDPhoto",
                        "account=" + Preference.getInstallID() + ", cartID=" + PBCart.getInstance().getGuid(), 1l);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getItemID() {
        return itemID;
    }

    /**
     * 设置当前photo对象对应的photoItem的itemID，
     * 若与原itemID不同则设置isImageEdited为false,并保存！
     *
     * @param itemID 当前photo对象所对应的photoItem对象对应的itemID
     */
    public void setItemID(String itemID) {
        // The edited flag resets only when both ids are non-empty and differ ignoring case: "a1"
        // to "b2" resets it, while "a1" to "A1" or an empty old id keeps it. Save runs even when
        // the id is unchanged.
        if (!TextUtils.isEmpty(itemID) && !TextUtils.isEmpty(this.itemID)) {
            if (!this.itemID.equalsIgnoreCase(itemID)) {
                setImageEdited(false);
            }
        }
        this.itemID = itemID;
        save();
    }

    public void setEditInfo(PhotoEditHelperBase.ImageMeta info) {
        // A null info is ignored and the previous edit info stays.
        if (null == info) {
            return;
        }
        Logger.i("Exif", info.toString());
        this.editInfo = info;
        save();
    }

    /**
     * Unlike setEditInfo this does not save.
     */
    public void clearEditInfo() {
        this.editInfo = null;
    }

    public PhotoEditHelperBase.ImageMeta getEditInfo() {
        return editInfo;
    }

    /**
     * Does nothing without a parent page.
     */
    protected void save() {
        if (parentPage != null) {
            parentPage.doSave();
        }
    }

    public void load(JSONObject json, WDPage.PageType type) {
        // optString yields an empty string for a missing key, so slotName and itemID become empty
        // rather than null; missing booleans read as false.
        slotName = json.optString("slot");
        itemID = json.optString("photo_id");
        imageEdited = json.optBoolean("isImageEdited");
        useFaceInfo = json.optBoolean("isUseFaceInfo");
        JSONObject editJson = json.optJSONObject("edit");
        // Without an edit block any earlier editInfo is kept, and cover photos are marked as
        // having fit_init.
        if (null == editJson) {
            if (type == WDPage.PageType.CoverFront || type == WDPage.PageType.CoverRear) fitInitForCover = true;
        } else {
            editInfo = new PhotoEditHelperBase.ImageMeta();
            // Color is the default filter; it changes only when "grayed" is present.
            editInfo.filterEffect = PhotoEditHelperBase.ImageMeta.filterEffect_Color;
            if (editJson.has("grayed")) {
                try {
                    boolean ret = editJson.getBoolean("grayed");
                    editInfo.filterEffect = ret ? PhotoEditHelperBase.ImageMeta.filterEffect_Gray : PhotoEditHelperBase.ImageMeta.filterEffect_Color;
                } catch (JSONException e) {
                    // A grayed value that is not a boolean, such as an array of effect objects, is
                    // read by loadGrayedEffect instead.
                    this.loadGrayedEffect(editJson);
                }
            }
            editInfo.flippedHorizontal = editJson.optBoolean("flipped");
            editInfo.flippedVertical = editJson.optBoolean("flippedV");
            // Missing values fall back to neutral ones: zero offset and rotation, zoom 1.
            editInfo.offsetX = (float) (editJson.optDouble("relativeOffsetX", 0));
            editInfo.offsetY = (float) (editJson.optDouble("relativeOffsetY", 0));
            editInfo.rotate = (float) (editJson.optDouble("rotate", 0));
            editInfo.zoom = (float) (editJson.optDouble("relativeZoom", 1));

            if (type == WDPage.PageType.CoverFront || type == WDPage.PageType.CoverRear) {
                // For covers, fitInitForCover records whether the key exists, while fit_init
                // itself reads false when absent.
                fitInitForCover = editJson.has("fit_init");
                editInfo.fit_init = editJson.optBoolean("fit_init");
            }
        }
    }

    /**
     * Only the first non-null object in the array decides: name "gray" selects the gray filter,
     * any other name color. A missing array or any exception leaves the filter as load set it.
     */
    private void loadGrayedEffect(JSONObject json) {
        try {
            JSONArray array = json.optJSONArray("grayed");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    if (obj != null) {
                        String name = obj.optString("name", "");
                        if (name.equals("gray")) {
                            editInfo.filterEffect = PhotoEditHelperBase.ImageMeta.filterEffect_Gray;
                        } else {
                            editInfo.filterEffect = PhotoEditHelperBase.ImageMeta.filterEffect_Color;
                        }
                        break;
                    }
                }
            } else {
                return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the keys load reads, storing the filter as the boolean grayed, so an array of effects
     * comes back as a boolean. For cover types fit_init is written and fitInitForCover is set
     * true; a JSONException is printed and the partly filled object returned.
     */
    public JSONObject exportJSONObject(WDPage.PageType type) {
        JSONObject json = new JSONObject();
        try {
            json.put("slot", slotName);
            json.put("photo_id", itemID);
            json.put("isImageEdited", imageEdited);
            json.put("isUseFaceInfo", useFaceInfo);
            if (editInfo != null) {
                JSONObject editJson = new JSONObject();
                editJson.put("relativeOffsetX", editInfo.offsetX);
                editJson.put("relativeOffsetY", editInfo.offsetY);
                editJson.put("rotate", editInfo.rotate);
                editJson.put("relativeZoom", editInfo.zoom);
                editJson.put("flipped", editInfo.flippedHorizontal);
                editJson.put("flippedV", editInfo.flippedVertical);
                editJson.put("grayed", editInfo.filterEffect == PhotoEditHelperBase.ImageMeta.filterEffect_Gray);
                if (type == WDPage.PageType.CoverFront || type == WDPage.PageType.CoverRear) {
                    fitInitForCover = true;
                    editJson.put("fit_init", editInfo.fit_init);
                }
                json.put("edit", editJson);
            } else {
                if (type == WDPage.PageType.CoverFront || type == WDPage.PageType.CoverRear) fitInitForCover = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here must match the private Parcel constructor. The parent page, edit helper,
        // cover flags, clip rects and slot relation are not written, so a parcelled copy starts
        // with defaults for them.
        dest.writeString(slotName);
        dest.writeString(itemID);
        dest.writeParcelable(editInfo, flags);
        dest.writeParcelable(eyeCenter, flags);
        dest.writeParcelable(totalFace, flags);
        dest.writeTypedList(faces);
        dest.writeInt(useFaceInfo ? 1 : 0);
        dest.writeInt(imageEdited ? 1 : 0);
    }

    private WDPhoto(Parcel in) {
        slotName = in.readString();
        itemID = in.readString();
        editInfo = in.readParcelable(PhotoEditHelperBase.ImageMeta.class.getClassLoader());
        // Fields after editInfo are read inside the try, so a failure there is printed and leaves
        // the remaining fields at their defaults.
        try {
            eyeCenter = in.readParcelable(PhotoEditHelperBase.ImageMeta.class.getClassLoader());
            totalFace = in.readParcelable(WDFace.class.getClassLoader());
            faces = in.createTypedArrayList(WDFace.CREATOR);
            useFaceInfo = (in.readInt() == 1);
            imageEdited = (in.readInt() == 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final Creator<WDPhoto> CREATOR = new Creator<WDPhoto>() {

        @Override
        public WDPhoto createFromParcel(Parcel in) {
            return new WDPhoto(in);
        }

        @Override
        public WDPhoto[] newArray(int size) {
            return new WDPhoto[size];
        }
    };

    public WDPhoto copy() {
        WDPhoto result = CommonUtils.copy(this, WDPhoto.CREATOR);
        // The parent page is not part of the parcelled state, so it is set again on the copy.
        result.setParent(parentPage);
        return result;
    }

    public void setIsCover(boolean isCover) {
        this.isCover = isCover;
    }

    public boolean isHasFitInitForCover() {
        return fitInitForCover;
    }

    public PointF getmEyeCenter() {
        return eyeCenter;
    }

    public void setmEyeCenter(PointF mEyeCenter) {
        this.eyeCenter = mEyeCenter;
    }

    public List<WDFace> getFaces() {
        return faces;
    }

    public void setFaces(List<WDFace> faces) {
        this.faces = faces;
    }

    public boolean hasEyePosition() {
        // Checks totalFace only; eyeCenter and faces are not consulted.
        if (null == totalFace) {
            return false;
        }
        return true;
    }

    public WDFace getTotalFace() {
        return totalFace;
    }

    public void setTotalFace(WDFace totalFace) {
        this.totalFace = totalFace;
    }

    public boolean isUseFaceInfo() {
        return useFaceInfo;
    }

    public void setUseFaceInfo(boolean useFaceInfo) {
        this.useFaceInfo = useFaceInfo;
    }

    public boolean isImageEdited() {
        return imageEdited;
    }

    public void setImageEdited(boolean imageEdited) {
        this.imageEdited = imageEdited;
    }

    private List<RectF> clipRects = null;
    private RectF cropRect = null;

    public void setPhotoEditHelper(PageEditHelper photoEditHelper) {
        this.photoEditHelper = photoEditHelper;
    }

    public PageEditHelper getPhotoEditHelper() {
        return this.photoEditHelper;
    }

    /**
     * Defaults to the Default relation type; not written to JSON or the Parcel.
     */
    public TemplateMatcher.SlotRelationType slotRelation = TemplateMatcher.SlotRelationType.WDSlotRelationFromTypeDefault;
}
