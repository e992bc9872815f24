/*
 * Carries the blanket flow's entry flags and the deep-link product string across an Android
 * Parcel. writeToParcel writes five booleans as bytes and then the string, and the Parcel
 * constructor reads them back in that same order, so the two must change together. Only
 * fromMcBlanket and deepLinkProducts have getters.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable parameters for the MC blanket flow.
 */

public class McBlanketParam implements Parcelable {

    private boolean fromDeeplink = false;
    private boolean hasAddToCart = false;
    private boolean fromMcBlanket = false;
    private boolean isFromHome = false;
    private boolean isFromMyDeals = false;
    /**
     * Pipe-separated SKU keys that McBlanketManager splits; a null value passes through
     * writeString and readString as null.
     */
    private String deepLinkProducts = null;

    /**
     * The only constructor, used by CREATOR; any byte other than 1 reads back as false.
     */
    protected McBlanketParam(Parcel in) {
        fromDeeplink = in.readByte() == (byte) 1;
        hasAddToCart = in.readByte() == (byte) 1;
        fromMcBlanket = in.readByte() == (byte) 1;
        isFromHome = in.readByte() == (byte) 1;
        isFromMyDeals = in.readByte() == (byte) 1;
        deepLinkProducts = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (fromDeeplink ? 1 : 0));
        dest.writeByte((byte) (hasAddToCart ? 1 : 0));
        dest.writeByte((byte) (fromMcBlanket ? 1 : 0));
        dest.writeByte((byte) (isFromHome ? 1 : 0));
        dest.writeByte((byte) (isFromMyDeals ? 1 : 0));
        dest.writeString(deepLinkProducts);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Android uses this to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<McBlanketParam> CREATOR = new Creator<McBlanketParam>() {
        @Override
        public McBlanketParam createFromParcel(Parcel in) {
            return new McBlanketParam(in);
        }

        @Override
        public McBlanketParam[] newArray(int size) {
            return new McBlanketParam[size];
        }
    };

    public boolean hasFromMcBlanket() {
        return fromMcBlanket;
    }
    public String getDeepLinkProducts() {
        return deepLinkProducts;
    }
}
