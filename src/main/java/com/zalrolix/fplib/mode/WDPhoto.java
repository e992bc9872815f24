/*
 * Represents one photo placed in a named slot, with its item id, edit metadata, source Photo and
 * detected face data, and can be passed between components as a Parcelable. The parcel constructor
 * reads the fields in exactly the order writeToParcel writes them, so the two must always change
 * together.
 */
package com.zalrolix.fplib.mode;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.workflow.edit.PhotoEditHelperBase;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.util.List;

public class WDPhoto implements Parcelable {

    public String slotName;
    public String itemID;

    /**
     * Stays at (-1, -1) until setmEyeCenter replaces it.
     */
    private PointF eyeCenter = new PointF(-1, -1);
    private WDFace totalFace;
    private List<WDFace> faces;

    private boolean detected = false;
    private boolean imageEdited = false;


    public PhotoEditHelperBase.ImageMeta editInfo;

    private String preview;
    private Photo photo;

    private String secondaryPath;

    private List<RectF> faceRegions = null;
    private RectF selectionRect = null;

    
    public WDPhoto() {
    }

    protected WDPhoto(Parcel in) {
        slotName = in.readString();
        itemID = in.readString();
        editInfo = in.readParcelable(PhotoEditHelperBase.ImageMeta.class.getClassLoader());
        // Everything after editInfo is read inside the try. If a read fails, the rest of the
        // fields keep their defaults and the object is still built.
        try {
            eyeCenter = in.readParcelable(PhotoEditHelperBase.ImageMeta.class.getClassLoader());
            totalFace = in.readParcelable(WDFace.class.getClassLoader());
            faces = in.createTypedArrayList(WDFace.CREATOR);
            detected = in.readInt() == 1;
            imageEdited = in.readInt() == 1;
            preview = in.readString();
            secondaryPath = in.readString();
            photo = (Photo) in.readSerializable();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    public String getSlotName() {
        return slotName;
    }

    public String getItemID() {
        return itemID;
    }

    /**
     * Changing from one non-empty id to a different non-empty id, compared ignoring case, clears
     * the edited flag. Setting the same id, or changing from or to an empty one, keeps the flag.
     * save runs after every call.
     */
    public void setItemID(String itemID) {
        if (!TextUtils.isEmpty(itemID) && !TextUtils.isEmpty(this.itemID) && !this.itemID.equalsIgnoreCase(itemID)) {
            setImageEdited(false);
        }
        this.itemID = itemID;
        save();
    }

    public PhotoEditHelperBase.ImageMeta getEditInfo() {
        return editInfo;
    }

    /**
     * Does nothing here; subclasses can override it, and setItemID calls it after each change.
     */
    protected void save() {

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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(slotName);
        dest.writeString(itemID);
        dest.writeParcelable(editInfo, flags);
        dest.writeParcelable(eyeCenter, flags);
        dest.writeParcelable(totalFace, flags);
        dest.writeTypedList(faces);
        dest.writeInt(detected ? 1 : 0);
        dest.writeInt(imageEdited ? 1 : 0);
        dest.writeString(preview);
        dest.writeString(secondaryPath);
        dest.writeSerializable(photo);
    }

    public void setmEyeCenter(PointF mEyeCenter) {
        this.eyeCenter = mEyeCenter;
    }

    public void setTotalFace(WDFace totalFace) {
        this.totalFace = totalFace;
    }

    public void setImageEdited(boolean imageEdited) {
        this.imageEdited = imageEdited;
    }

    public Photo getPhoto() {
        return photo;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    /**
     * Rebuilds the preview from photo on every call. Local photos, and any photo in an SA app, use
     * the full path; other remote photos use the low-resolution path. With no photo it returns the
     * last stored preview, which can be null.
     */
    public String getPreview() {
        if (photo != null) {
            if (photo.from == Source.Local) {
                this.preview = photo.path;
            } else {
                if (LibManager.getInstance().getLibConfig().isSAApp()) {
                    this.preview = photo.path;
                } else {
                    this.preview = photo.lowResPath;
                }
            }
        }
        return this.preview;
    }

}
