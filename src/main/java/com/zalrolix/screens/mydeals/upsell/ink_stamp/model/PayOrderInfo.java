/*
 * Fills a caller-supplied PayOrderInfo from a payment response's orderInfo object: totals, tax,
 * shipping captions, estimated delivery days, one line item and promo entries. The private opt
 * helpers read values leniently. They return 0, an empty string or null when the key is missing,
 * null or of the wrong type, so parsing goes on with defaults instead of throwing.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.model;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayOrderInfo implements Serializable {
	private static final long serialVersionUID = 49954325988556L;
	private static final String TAG = PayOrderInfo.class.getSimpleName();
	public float total;
	public float shipping;
	public float shippingWithoutCode;
	public float subtotal;
	public String orderId;
	public float tax;
	public int shippingServiceLevel;
	public int isTest;
	public String captionShipping;
	public String captionEstBusinessDays;
	public String thankYou;
	public int minDeliveryDays;
	public int maxDeliveryDays;
	/**
	 * Created up front so the parser can assign its fields directly; it holds one line only.
	 */
	public LineItem lineItem = new LineItem();
	public List<InkStampOrder.PromoInfo> promoInfo;

	/**
	 * Without orderInfo, the target is left untouched. Amounts arrive as doubles and are narrowed
	 * to float. A null or non-object entry in items or promo_info returns at once. Fields parsed
	 * before that entry keep their values, and later ones stay unset, including promo_info when
	 * the break is in items.
	 */
	public static void convertPayResponseToOrderInfo(JSONObject json, PayOrderInfo orderInfo) {
		JSONObject data = optJsonObject(json, "orderInfo");
		if (data == null) {
			Logger.error(TAG, "convertPayResponseToOrderInfo--->orderInfo==null!");
			return;
		}

		orderInfo.total = (float) optDouble(data, "total");
		orderInfo.shipping = (float) optDouble(data, "shipping");
		orderInfo.shippingWithoutCode = (float) optDouble(data, "shipping_without_code");
		orderInfo.orderId = optString(data, "orderID");
		orderInfo.tax = (float) optDouble(data, "tax");
		orderInfo.subtotal = (float) optDouble(data, "subtotal");
		orderInfo.shippingServiceLevel = optInt(data, "shipping_service_level");
		orderInfo.isTest = optInt(data, "is_test");
		orderInfo.captionShipping = optString(data, "caption_shipping");
		orderInfo.captionEstBusinessDays = optString(data, "caption_est_business_days");
		orderInfo.thankYou = optString(data, "thank_you");

		// When estDeliveryDays is absent, jObj is null, and both day counts become 0 through
		// optInt's null check.
		JSONObject jObj = optJsonObject(data, "estDeliveryDays");
		orderInfo.minDeliveryDays = optInt(jObj, "min");
		orderInfo.maxDeliveryDays = optInt(jObj, "max");

		JSONArray jArr = optJsonArray(data, "items");
		// Every entry writes the same lineItem, so the last entry wins: with quantities 1 then 3,
		// qty ends as 3. subtotalOrg comes from orderInfo itself, not from the item.
		for (int i = 0; jArr != null && i < jArr.length(); i++) {
			JSONObject item = null;
			try {
				item = (JSONObject) jArr.get(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (item == null) {
				Logger.error(TAG, "convertPayResponseToOrderInfo--->items==null!");
				return;
			}
			orderInfo.lineItem.qty = optInt(item, "qty");
			orderInfo.lineItem.subtotalOrg = (float) optDouble(data, "subtotalorg");
			orderInfo.lineItem.amount = (float) optDouble(item, "amount");
			orderInfo.lineItem.retailPrice = (float) optDouble(item, "retail_price");
			orderInfo.lineItem.design = optString(item, "design");
			orderInfo.lineItem.description = optString(item, "description");
		}

		jArr = optJsonArray(data, "promo_info");
		InkStampOrder.PromoInfo promoInfo;
		if (jArr != null) {
			orderInfo.promoInfo = new ArrayList<>();
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject item = null;
				try {
					item = (JSONObject) jArr.get(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (item == null) {
					Logger.error(TAG, "convertPayResponseToOrderInfo--->items==null!");
					return;
				}
				promoInfo = new InkStampOrder.PromoInfo();
				promoInfo.setCode(item.optString("code"));
				promoInfo.setType(item.optString("type"));
				// This is org.json's own optDouble, which gives NaN for a missing discount, unlike
				// the local helper, which gives 0.
				promoInfo.setDiscount(item.optDouble("discount"));
				orderInfo.promoInfo.add(promoInfo);
			}
		}
	}

	/**
	 * isNull is true both for an absent key and for JSON null, so either case returns null without
	 * an exception. A value that is not an object is caught and also yields null.
	 */
	private static JSONObject optJsonObject(JSONObject jo, String name) {
		JSONObject result = null;
		if (TextUtils.isEmpty(name) || jo == null || jo.isNull(name)) {
			return result;
		}

		try {
			result = jo.getJSONObject(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private static JSONArray optJsonArray(JSONObject jo, String name) {
		JSONArray result = null;
		if (TextUtils.isEmpty(name) || jo == null || jo.isNull(name)) {
			return result;
		}

		try {
			result = jo.getJSONArray(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Conversion follows getInt, which also accepts numeric strings. Anything it rejects is
	 * caught, and the result stays 0.
	 */
	private static int optInt(JSONObject jo, String name) {
		int result = 0;
		if (TextUtils.isEmpty(name) || jo == null || jo.isNull(name)) {
			return result;
		}

		try {
			result = jo.getInt(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private static double optDouble(JSONObject jo, String name) {
		double result = 0.0d;
		if (TextUtils.isEmpty(name) || jo == null || jo.isNull(name)) {
			return result;
		}

		try {
			result = jo.getDouble(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private static String optString(JSONObject jo, String name) {
		String result = "";
		if (TextUtils.isEmpty(name) || jo == null || jo.isNull(name)) {
			return result;
		}

		try {
			result = jo.getString(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
