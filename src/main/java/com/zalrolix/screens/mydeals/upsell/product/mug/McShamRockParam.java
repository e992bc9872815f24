/*
 * A Parcelable bundle of four boolean flags, a JSON string and a MugColorScope. writeToParcel
 * writes booleans as single bytes, then the string, then the serializable scope. The parcel
 * constructor reads them back in the same order, so the two must stay in step.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrolix.screens.mydeals.upsell.mc.McMenuManager;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugColorScope;

public class McShamRockParam implements Parcelable {
    private boolean hasBorder = false;
    private boolean hasShadow = false;
    private boolean shamRock = false;
    private boolean from = false;
    private MugColorScope type = MugColorScope.all;
    private String jsonString;

    /**
     * The reads must match writeToParcel field for field; reordering either side makes every field
     * after the change read the wrong value.
     */
    protected McShamRockParam(Parcel in) {
        hasBorder = in.readByte() == 1;
        hasShadow = in.readByte() == 1;
        // from is read before shamRock, matching the order in which they are written.
        from = in.readByte() == 1;
        shamRock = in.readByte() == 1;
        jsonString = in.readString();
        // The scope travels as a Serializable, so the cast depends on the written object being a
        // MugColorScope.
        type = (MugColorScope) in.readSerializable();
    }

    public static final Creator<McShamRockParam> CREATOR = new Creator<McShamRockParam>() {
        @Override
        public McShamRockParam createFromParcel(Parcel in) {
            return new McShamRockParam(in);
        }

        @Override
        public McShamRockParam[] newArray(int size) {
            return new McShamRockParam[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean takes one byte, 1 for true and 0 for false, and the reader tests for
        // exactly 1.
        dest.writeByte((byte) (hasBorder ? 1 : 0));
        dest.writeByte((byte) (hasShadow ? 1 : 0));
        dest.writeByte((byte) (from ? 1 : 0));
        dest.writeByte((byte) (shamRock ? 1 : 0));
        dest.writeString(jsonString);
        dest.writeSerializable(type);
    }

    // true when flagged here, otherwise falls back to the menu setting
    public boolean isShamRock() {
        if (shamRock == true)
            return true;
        // When the local flag is false, McMenuManager's global setting decides the result.
        return McMenuManager.isShamrock();
    }

    public boolean hasFrom() {
        return from;
    }

    /**
     * Returns the same value as hasFrom.
     */
    public boolean isHasFrom() {
        return from;
    }

    public String getJsonString() {
        return jsonString;
    }

}
