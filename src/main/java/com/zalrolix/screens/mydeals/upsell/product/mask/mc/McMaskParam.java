/*
 * Carries three boolean flags and a string of deeplink product keys as an Android Parcelable, so
 * they can travel in bundles and intents; only the McMask flag and the product keys are exposed to
 * readers.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.mc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Mc Mask Param
 */
public class McMaskParam implements Parcelable {
    private boolean flagOne = false;
    private boolean flagTwo = false;
    private boolean fromMcMask = false;
    /**
     * Pipe-separated SKU keys that McMaskManager splits and looks up; it is null until read from a
     * parcel.
     */
    private String deepLinkProducts = null;

    /**
     * Fields are read in exactly the order writeToParcel writes them, each boolean as one byte
     * where 1 means true; changing the order on only one side breaks restoring.
     */
    protected McMaskParam(Parcel in) {
        flagOne = in.readByte() == 1;
        flagTwo = in.readByte() == 1;
        fromMcMask = in.readByte() == 1;
        deepLinkProducts = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (flagOne ? 1 : 0));
        dest.writeByte((byte) (flagTwo ? 1 : 0));
        dest.writeByte((byte) (fromMcMask ? 1 : 0));
        dest.writeString(deepLinkProducts);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<McMaskParam> CREATOR = new Creator<McMaskParam>() {
        @Override
        public McMaskParam createFromParcel(Parcel in) {
            return new McMaskParam(in);
        }

        @Override
        public McMaskParam[] newArray(int size) {
            return new McMaskParam[size];
        }
    };

    /**
     * Check the tag from McMask.
     * @return whether the flow comes from McMask.
     */
    public boolean hasFromMcMask() {
        return fromMcMask;
    }

    public String getDeepLinkProducts(){return deepLinkProducts;}
}
