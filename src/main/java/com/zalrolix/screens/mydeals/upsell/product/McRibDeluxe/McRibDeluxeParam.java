/*
 * Carries six boolean flags through a Parcel, one byte each: 1 for true, 0 for false. The
 * constructor reads them in the same order writeToParcel writes them, so the two must change
 * together. isMcRibDeluxe is true when either deluxe flag is set or the manager reports the
 * add-another-canvas workflow; isMcRib checks the two plain flags. In this class, the flags are
 * set only by their initializers and the parcel constructor.
 */
package com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe;

import android.os.Parcel;
import android.os.Parcelable;

public class McRibDeluxeParam implements Parcelable {

    private boolean mcRibFlag = false;
    private boolean mcRibAltFlag = false;
    private boolean mcRibDeluxeFlag = false;
    private boolean mcRibDeluxeAltFlag = false;

    private boolean deluxeOnlyFlag = false;

    private boolean hasFromDeluxe = false;


    public boolean isHasFromDeluxe() {
        return hasFromDeluxe;
    }

    public boolean isMcRibDeluxe() {
        // Because the manager's workflow state is checked too, the result can be true even when
        // both deluxe flags are false.
        if(mcRibDeluxeFlag || mcRibDeluxeAltFlag || McRibDeluxeManager.getInstance().isAddAnotherCanvasWorkflow()) {
            return true;
        }
        return false;
    }

    public boolean isMcRib() {
        return mcRibFlag || mcRibAltFlag;
    }

    protected McRibDeluxeParam(Parcel in) {
        // Only a byte equal to 1 reads as true; any other value reads as false.
        mcRibFlag = in.readByte() == 1;
        mcRibAltFlag = in.readByte() == 1;
        mcRibDeluxeFlag = in.readByte() == 1;
        mcRibDeluxeAltFlag = in.readByte() == 1;
        deluxeOnlyFlag = in.readByte() == 1;
        hasFromDeluxe = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (mcRibFlag ? 1 : 0));
        dest.writeByte((byte) (mcRibAltFlag ? 1 : 0));
        dest.writeByte((byte) (mcRibDeluxeFlag ? 1 : 0));
        dest.writeByte((byte) (mcRibDeluxeAltFlag ? 1 : 0));
        dest.writeByte((byte) (deluxeOnlyFlag ? 1 : 0));
        dest.writeByte((byte) (hasFromDeluxe ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<McRibDeluxeParam> CREATOR = new Creator<McRibDeluxeParam>() {
        @Override
        public McRibDeluxeParam createFromParcel(Parcel in) {
            return new McRibDeluxeParam(in);
        }

        @Override
        public McRibDeluxeParam[] newArray(int size) {
            return new McRibDeluxeParam[size];
        }
    };
}
