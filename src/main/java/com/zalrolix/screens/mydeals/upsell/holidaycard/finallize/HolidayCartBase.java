/*
 * Turns the shared cart into post parameters and sends them to FreePrintsHolidayApi.getPrice. On
 * success it swaps in the parsed order before calling afterQueryOrderInfo. Every failure path,
 * whether in building the parameters, in the call or in parsing, reaches the same callback with
 * succeed false.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.finallize;

import com.zalrolix.retrofit.FreePrintsHolidayApi;
import com.zalrolix.screens.BaseScreenFragment;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardOrderInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Holiday card cart screen base: asks the holiday card server to price the cart and keeps the
 * priced order for the subclass, which shows it in afterQueryOrderInfo.
 */
public abstract class HolidayCartBase extends BaseScreenFragment {

	/**
	 * Starts empty rather than null, so the screen can be laid out before the first price answer.
	 */
	protected MDHolidayCardOrderInfo orderInfo = new MDHolidayCardOrderInfo();

	/**
	 * Set when the last price query could not reach the server; the next continue asks again.
	 */
	protected boolean needsRetry = false;

	/**
	 * Optional extras offered beside the cards; null when the order offers none.
	 */
	protected ArrayList<UpsellItem> upsellItems = null;

	/**
	 * One optional extra: its key, display texts, url and price, plus flags for whether it was
	 * shown and whether it was selected.
	 */
	public static class UpsellItem {
		public String key;
		public String title;
		public String description;
		public String url;
		public float price;
		public boolean shown;
		public boolean selected;
	}

	/**
	 * Prices the selected card (and any selected stamp) with the shipping level stored in the
	 * cart. Always ends in afterQueryOrderInfo unless the fragment has left its activity.
	 */
	protected void askForServerCalc() {
		HashMap<String, String> params;
		try {
			params = MDHolidayCardCart.getInstance().toPostParams();
		} catch (Exception e) {
			e.printStackTrace();
			afterQueryOrderInfo(false, null);
			return;
		}
		FreePrintsHolidayApi.getInstance().getPrice(params, new FreePrintsHolidayApi.HolidayApiCallback() {
			@Override
			public void onSuccess(JSONObject json) {
				// The answer can arrive after the fragment has left its activity; in that case it
				// is dropped without a callback.
				if (!isAdded()) {
					return;
				}
				try {
					// orderInfo is replaced only by a parsed answer; when parsing throws, the
					// previous order stays.
					orderInfo = MDHolidayCardOrderInfo.convertResponseToOrderInfo(json);
				} catch (Exception e) {
					e.printStackTrace();
					afterQueryOrderInfo(false, null);
					return;
				}
				afterQueryOrderInfo(true, null);
			}

			@Override
			public void onFailed(JSONObject json) {
				if (!isAdded()) {
					return;
				}
				// The error text is the response's messageKey value, or null when there is no body
				// or no such key.
				afterQueryOrderInfo(false, json != null ? json.optString(FreePrintsHolidayApi.messageKey, null) : null);
			}
		});
	}

	public abstract void afterQueryOrderInfo(boolean succeed, String error);
}
