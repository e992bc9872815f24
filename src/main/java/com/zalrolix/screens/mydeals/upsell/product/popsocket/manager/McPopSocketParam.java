/*
 * Carries deep-link options for the pop socket flow through a Parcel: three flags and a
 * "|"-separated product key string that McPopSocketSkuManager splits into SKUs. The Parcel
 * constructor must read fields in the same order that writeToParcel writes them, with each boolean
 * sent as one byte (1 for true, 0 for false).
 */
package com.zalrolix.screens.mydeals.upsell.product.popsocket.manager;

import android.os.Parcel;
import android.os.Parcelable;

public class McPopSocketParam implements Parcelable {

	private boolean isPrimary = false, isSecondary = false;
	private boolean fromMcPopSocket = false;
	private String deepLinkProducts = null;

	public static final Creator<McPopSocketParam> CREATOR = new Creator<McPopSocketParam>() {
		@Override
		public McPopSocketParam createFromParcel(Parcel in) {
			return new McPopSocketParam(in);
		}

		@Override
		public McPopSocketParam[] newArray(int size) {
			return new McPopSocketParam[size];
		}
	};

	protected McPopSocketParam(Parcel in) {
		// Reads follow writeToParcel's order exactly, and any byte other than 1 decodes as false.
		isPrimary = in.readByte() == 1;
		isSecondary = in.readByte() == 1;
		fromMcPopSocket = in.readByte() == 1;
		deepLinkProducts = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (isPrimary ? 1 : 0));
		dest.writeByte((byte) (isSecondary ? 1 : 0));
		dest.writeByte((byte) (fromMcPopSocket ? 1 : 0));
		dest.writeString(deepLinkProducts);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public boolean hasFromMcPopSocket() {
		return fromMcPopSocket;
	}

	public String getDeepLinkProducts() {
		return deepLinkProducts;
	}
}
