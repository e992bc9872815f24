/*
 * A mutable pair of float width and height that can pass through an Android Parcel or Java
 * serialization.
 */
package com.alnoro.wrenda.commonlibrary.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SizeF implements Parcelable, Serializable{

    public float width;
    public float height;

    public SizeF(float width, float height)
    {
        this.width = width;
        this.height = height;
    }

    /**
     * The fields are read in the same order writeToParcel writes them, width and then height, so
     * changing one side means changing the other.
     */
    protected SizeF(Parcel in) {
        width = in.readFloat();
        height = in.readFloat();
    }

    /**
     * Get the width of this size.
     */
    public float getWidth() {
        return width;
    }

    /**
     * Get the height of this size.
     */
    public float getHeight() {
        return height;
    }

    /**
     * Android uses this creator to rebuild instances from a Parcel and to allocate typed arrays of
     * them.
     */
    public static final Creator<SizeF> CREATOR = new Creator<SizeF>() {
        @Override
        public SizeF createFromParcel(Parcel in) {
            return new SizeF(in);
        }

        @Override
        public SizeF[] newArray(int size) {
            return new SizeF[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(width);
        dest.writeFloat(height);
    }


    @Override
    public String toString() {
        // For example, width 3 and height 2 give "SizeF = {width = 3.0  height = 2.0}", with two
        // spaces before height.
        return "SizeF = {" +
                "width = " + width +
                "  height = " + height
                + "}";
    }
}
