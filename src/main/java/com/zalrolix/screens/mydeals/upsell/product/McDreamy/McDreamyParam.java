/*
 * Parcelable holder for four flags, a from-McDreamy flag and a deep-link products string. It is
 * rebuilt from a Parcel by CREATOR, and only the last two values are readable from outside.
 */
package com.zalrolix.screens.mydeals.upsell.product.McDreamy;

import android.os.Parcel;
import android.os.Parcelable;

public class McDreamyParam implements Parcelable {

    private boolean firstFlag = false;
    private boolean secondFlag = false;
    private boolean thirdFlag = false;
    private boolean fourthFlag = false;

    private boolean hasFromMcDreamy = false;

    private String deepLinkProducts = null;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Any field added or
     * reordered must change both methods together, or later values are read from the wrong bytes.
     */
    protected McDreamyParam(Parcel in) {
        // Each boolean is stored as one byte, 1 for true and 0 for false.
        firstFlag = in.readByte() == 1;
        secondFlag = in.readByte() == 1;
        thirdFlag = in.readByte() == 1;
        fourthFlag = in.readByte() == 1;
        hasFromMcDreamy = in.readByte() == 1;
        deepLinkProducts = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (firstFlag ? 1 : 0));
        dest.writeByte((byte) (secondFlag ? 1 : 0));
        dest.writeByte((byte) (thirdFlag ? 1 : 0));
        dest.writeByte((byte) (fourthFlag ? 1 : 0));
        dest.writeByte((byte) (hasFromMcDreamy ? 1 : 0));
        dest.writeString(deepLinkProducts);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<McDreamyParam> CREATOR = new Creator<McDreamyParam>() {
        @Override
        public McDreamyParam createFromParcel(Parcel in) {
            return new McDreamyParam(in);
        }

        @Override
        public McDreamyParam[] newArray(int size) {
            return new McDreamyParam[size];
        }
    };

    public boolean isHasFromMcDreamy() {
        return hasFromMcDreamy;
    }

    public String getDeepLinkProducts() {
        return deepLinkProducts;
    }
}
