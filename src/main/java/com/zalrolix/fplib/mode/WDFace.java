/*
 * Holds one face box as fractions of the bitmap's width and height, and converts it to and from
 * JSON text, parcels and Java serialization.
 */
package com.zalrolix.fplib.mode;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WDFace implements Parcelable, Serializable {
    public double relativeX;
    public double relativeY;
    public double relativeWidth;
    public double relativeHeight;

    public WDFace() {
    }

    /**
     * Reads the four values in the same order that writeToParcel writes them.
     */
    protected WDFace(Parcel in) {
        relativeX = in.readDouble();
        relativeY = in.readDouble();
        relativeWidth = in.readDouble();
        relativeHeight = in.readDouble();
    }

    /**
     * Uses the keys x, y, width and height; loadFromJSONObject reads the same keys back.
     */
    public JSONObject toJSONObject() {
        JSONObject face = new JSONObject();
        try {
            face.put("x", relativeX);
            face.put("y", relativeY);
            face.put("width", relativeWidth);
            face.put("height", relativeHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return face;
    }

    /**
     * Missing keys read as -1. A negative width or height makes the method return null, while x
     * and y are not checked, so {x:0.2, y:0.3, width:-1} is rejected.
     */
    public static WDFace loadFromJSONObject(JSONObject json) {
        WDFace face = new WDFace();
        face.relativeX = json.optDouble("x", -1);

        face.relativeY = json.optDouble("y", -1);
        face.relativeWidth = json.optDouble("width", -1);
        face.relativeHeight = json.optDouble("height", -1);

        if (face.relativeWidth < 0 || face.relativeHeight < 0) {
            return null;
        }
        return face;
    }

    public static final Creator<WDFace> CREATOR = new Creator<WDFace>() {
        @Override
        public WDFace createFromParcel(Parcel in) {
            return new WDFace(in);
        }

        @Override
        public WDFace[] newArray(int size) {
            return new WDFace[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(relativeX);
        dest.writeDouble(relativeY);
        dest.writeDouble(relativeWidth);
        dest.writeDouble(relativeHeight);
    }

    /**
     * Uses the default locale, so the decimal separator follows the device settings.
     */
    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "x: %f, y: %f, w: %f, h: %f",
                relativeX, relativeY, relativeWidth, relativeHeight);
    }
}
