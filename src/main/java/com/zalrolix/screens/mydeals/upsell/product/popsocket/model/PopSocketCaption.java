/*
 * Holds a pop socket caption's layout data as a JSONObject and moves it across a Parcel as its
 * string form. Class-level constants provide a pixel margin, computed once when the class loads,
 * plus per-index ratio and scale tables.
 */
package com.zalrolix.screens.mydeals.upsell.product.popsocket.model;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PopSocketCaption implements Parcelable {

	public static final int DIP_MARGIN_PX;
	public static final float[] ASPECT_RATIOS = { 1.2292317f, 1.4065934f, 1.1690822f, 1.1726501f, 1.200248f, 1.3818182f,
		1.3793551f, 1.7894737f, 1.3483146f, 1.2292317f, 1.2292317f, 1.3793551f, 1.7894737f, 1.7894737f, 1.7894737f, 1.7894737f,
		1.7894737f, 1.7894737f, 1.7894737f, 1.7894737f};
	public static final float[] SCALE_FACTORS = { 1.0f, 1.0952381f, 1.0f, 1.0f, 1.3809524f, 0.95238096f, 0.95238096f,
		1.0476191f, 1.0952381f, 0.9238095f, 0.95238096f, 0.95238096f, 1.0476191f, 1.0476191f, 1.0476191f, 1.0476191f, 1.0476191f,
		1.0476191f, 1.0476191f};
	public static final Creator<PopSocketCaption> CREATOR = new Creator<PopSocketCaption>() {
		@Override
		public PopSocketCaption createFromParcel(Parcel in) {
			return new PopSocketCaption(in);
		}

		@Override
		public PopSocketCaption[] newArray(int size) {
			return new PopSocketCaption[size];
		}
	};
	static {
		// Converts 5 dip to pixels through CommonUtils, which needs AppConfig.getApplication() to
		// be available when this class is first loaded.
		DIP_MARGIN_PX = CommonUtils.dipToPixels(AppConfig.getApplication(), 5.0f);
	}

	private RectF frameRect = new RectF();
	private RectF clipRect = null;
	private RectF photoRect = new RectF();
	private RectF textRect = new RectF();

	protected JSONObject json;

	public PopSocketCaption() {
	}

	protected PopSocketCaption(Parcel in) {
		// A null string means no JSON was written. Malformed JSON is logged as a stack trace and
		// leaves json null, so the caption survives parceling but loses its data.
		String json_str = in.readString();
		if (json_str != null) {
			try {
				json = new JSONObject(json_str);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes null when json is unset, matching the reader's null check.
		dest.writeString(json == null ? null : json.toString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

}
