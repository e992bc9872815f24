/*
 * Carries a face-detection result across Parcel boundaries: the clipped union box, the per-face
 * boxes and the relative eye center.
 */
package com.zalrolix.fplib.facedetection;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalrolix.fplib.mode.WDFace;

import java.util.List;

public class WDFaceResult implements Parcelable {
    private List<WDFace> allFaces;
    private WDFace totalFace;
    private PointF eyeCenter;

    /**
     * totalFace is null when nothing passed the detector's confidence cut.
     */
    public WDFaceResult(WDFace totalFace, List<WDFace> allFaces, PointF eyes) {
        this.totalFace = totalFace;
        this.allFaces = allFaces;
        this.eyeCenter = eyes;
    }


    /**
     * Reads fields in the order writeToParcel writes them (eyeCenter, totalFace, then the face
     * list); changing one order without the other corrupts restored objects.
     */
    protected WDFaceResult(Parcel in) {
        eyeCenter = in.readParcelable(PointF.class.getClassLoader());
        totalFace = in.readParcelable(WDFace.class.getClassLoader());
        allFaces = in.createTypedArrayList(WDFace.CREATOR);
    }

    public static final Creator<WDFaceResult> CREATOR = new Creator<WDFaceResult>() {
        @Override
        public WDFaceResult createFromParcel(Parcel in) {
            return new WDFaceResult(in);
        }

        @Override
        public WDFaceResult[] newArray(int size) {
            return new WDFaceResult[size];
        }
    };

    public WDFace getTotalFace() {
        return totalFace;
    }

    public List<WDFace> getAllFaces() {
        return allFaces;
    }

    public PointF getEyeCenter() {
        return eyeCenter;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(eyeCenter, flags);
        dest.writeParcelable(totalFace, flags);
        // The typed list pairs with createTypedArrayList and WDFace.CREATOR in the Parcel
        // constructor.
        dest.writeTypedList(allFaces);
    }
}
