/*
 * Singleton that sends tracking data to the server. Each method fetches the FPApiStores service
 * from ApiClient, builds a request and hands it to ApiClient.request with the caller's observer.
 * Most methods assemble a HashMap whose "event" key names the event and post it to the trackEvents
 * endpoint; a few use dedicated endpoints. Some methods replace a null observer with a no-op one,
 * while others pass it through unchanged. getTrackParams and trackException prepare extra fields
 * for these maps.
 */
package com.alnoro.wrenda.commonlibrary.tracking;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.tools.support.ExceptionUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics tracker.
 */
public class AnalyticsTracker
{

	private static AnalyticsTracker instance;

	private AnalyticsTracker()
	{
		super();
	}

	/**
	 * Created on first call; the second check, inside the lock, keeps racing threads from building
	 * two instances.
	 */
	public static AnalyticsTracker getInstance()
	{
		if (instance == null)
		{
			synchronized (AnalyticsTracker.class)
			{
				if (instance == null)
				{
					instance = new AnalyticsTracker();
				}
			}
		}
		return instance;
	}

	/**
	 * Dedicated endpoint; the observer is passed as given, null included.
	 */
	public void trackMugs(String mugsInfo, ApiObserver<JSONObject> observer)
	{
		FPApiStores apiStores = ApiClient.getService(FPApiStores.class);
		ApiClient.request(apiStores.trackMugs(mugsInfo), observer);
	}

	public void trackEvent(String event, ApiObserver<JSONObject> observer)
	{
		FPApiStores apiStores = ApiClient.getService(FPApiStores.class);
		ApiClient.request(apiStores.trackEvent(event), observer);
	}

	public void trackingFPAPCUChoice(HashMap<String, Object> params, ApiObserver<JSONObject> observer)
	{
		FPApiStores apiStores = ApiClient.getService(FPApiStores.class);
		ApiClient.request(apiStores.trackingFPAPCUChoice(params), observer);
	}

	public void trackEvent(String eventType, HashMap<String, Object> eventProperties, ApiObserver<JSONObject> observer)
	{
		HashMap<String, Object> params = new HashMap();
		params.put("event", eventType);
		// Properties are added after "event", so a property keyed "event" replaces eventType.
		// Example: eventType "a" with {"event":"b"} sends "b".
		if (eventProperties != null && eventProperties.size() > 0)
		{
			params.putAll(eventProperties);
		}
		FPApiStores apiStores = ApiClient.getService(FPApiStores.class);
		ApiClient.request(apiStores.trackEvents(params), observer);
	}

	public void trackEvent(String eventType, String screenId, HashMap<String, Object> eventProperties, ApiObserver<JSONObject> observer)
	{
		HashMap<String, Object> params = new HashMap();
		params.put("event", eventType);
		// Also overridable by a property with the same key, for the same reason as "event".
		params.put("home_screen_status", screenId);

		if (eventProperties != null && eventProperties.size() > 0)
		{
			params.putAll(eventProperties);
		}
		FPApiStores apiStores = ApiClient.getService(FPApiStores.class);
		ApiClient.request(apiStores.trackEvents(params), observer);
	}

	public void trackView(String screenId, String params, HashMap<String, Object> eventProperties, ApiObserver<JSONObject> observer)
	{
		HashMap<String, Object> eventParams = new HashMap();
		eventParams.put("event", "enter_screen");
		eventParams.put("screen_id", screenId);
		// "params" is sent only when non-empty, so null and "" both leave the key out.
		if (!TextUtils.isEmpty(params)) {
			eventParams.put("params", params);
		}

		if (eventProperties != null && eventProperties.size() > 0)
		{
			eventParams.putAll(eventProperties);
		}

		// A no-op observer is supplied so ApiClient.request always receives one.
		if (observer == null)
		{
			observer = new ApiObserver<JSONObject>()
			{
				@Override
				public void onSuccess(JSONObject data)
				{

				}

				@Override
				public void onFailure(final String msg)
				{

				}

				@Override
				public void onFinish()
				{

				}
			};
		}

		FPApiStores apiStores = ApiClient.getService(FPApiStores.class);
		ApiClient.request(apiStores.trackEvents(eventParams), observer);
	}

	/**
	 * Sends only these two keys; the observer is not replaced when null.
	 */
	public void trackCustomEvent(String event,String result,ApiObserver<JSONObject> observer) {
		HashMap<String, Object> eventParams = new HashMap();
		eventParams.put("event", event);
		eventParams.put("result", result);


		FPApiStores apiStores = ApiClient.getService(FPApiStores.class);
		ApiClient.request(apiStores.trackEvents(eventParams), observer);
	}

	public void trackHolidayCardChoice(HashMap<String, String> params, ApiObserver<JSONObject> observer)
	{
		FPApiStores apiStores = ApiClient.getService(FPApiStores.class);
		ApiClient.request(apiStores.trackingHolidayCardChoice(params), observer);
	}

	public void trackHolidayCardView(String event, String screenId, ApiObserver<JSONObject> observer)
	{
		FPApiStores apiStores = ApiClient.getService(FPApiStores.class);
		ApiClient.request(apiStores.trackingHolidayCardView(event, screenId), observer);
	}

	public void trackEvent(EventType eventType, SourceScreen sourceScreen, String param, ApiObserver<JSONObject> observer)
	{
		// Both enums must be non-null; their string values become the event and screen_id.
		trackEvent(eventType.value, sourceScreen.value, param, observer);
	}

	public void trackEvent(String event, String screenId, String param, ApiObserver<JSONObject> observer)
	{
		HashMap<String, Object> params = new HashMap();
		params.put("event", event);
		params.put("screen_id", screenId);
		// Stored as given, null included, since HashMap accepts null values.
		params.put("params", param);

		if (observer == null)
		{
			observer = new ApiObserver<JSONObject>()
			{
				@Override
				public void onSuccess(JSONObject data)
				{
				}

				@Override
				public void onFailure(String msg)
				{
				}

				@Override
				public void onFinish()
				{
				}
			};
		}

		FPApiStores apiStores = ApiClient.getService(FPApiStores.class);
		ApiClient.request(apiStores.trackEvents(params), observer);
	}

	/**
	 * Builds a JSON string holding only the non-empty arguments, under the keys source,
	 * orig_order, product_name and sku_code. With all four empty it returns "{}". Example: source
	 * "menu" and orderId "12" give an object with just source and orig_order.
	 */
	public String getTrackParams(String source, String orderId, String productName, String SKUCode)
	{
		JSONObject param = new JSONObject();
		try
		{
			if(!TextUtils.isEmpty(source)) param.put("source", source);
			if (!TextUtils.isEmpty(orderId)) param.put("orig_order", orderId);
			if (!TextUtils.isEmpty(productName)) param.put("product_name", productName);
			if (!TextUtils.isEmpty(SKUCode)) param.put("sku_code", SKUCode);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return param.toString();
	}

	public void trackException(Exception exception, HashMap<String, Object> params, ApiObserver<JSONObject> observer)
	{
		// Writes into the caller's map, so params must be non-null and mutable.
		params.put("failedException", ExceptionUtils.getStacktraceStr(exception));
		trackLog(params, observer);
	}

	public void trackException(Exception exception, ApiObserver<JSONObject> observer)
	{
		// A fresh map, so the request carries only the stack trace.
		HashMap<String, Object> params = new HashMap<>();
		trackException(exception, params, observer);
	}

	/**
	 * The map is sent as is; no "event" key is added, so callers must include one if the server
	 * expects it.
	 */
	public void trackLog(HashMap<String, Object> params, ApiObserver<JSONObject> observer)
	{
		if (observer == null)
		{
			observer = new ApiObserver<JSONObject>()
			{
				@Override
				public void onSuccess(JSONObject data)
				{
				}

				@Override
				public void onFailure(String msg)
				{
				}

				@Override
				public void onFinish()
				{
				}
			};
		}

		FPApiStores apiStores = ApiClient.getService(FPApiStores.class);
		ApiClient.request(apiStores.trackEvents(params), observer);
	}

	/**
	 * The value string is what is sent as the event name.
	 */
	public enum EventType
	{
		ItemView("item_view"),
		ItemClick("item_click"),
		EnterScreen("enter_screen");

		public String value;

		EventType(String v)
		{
			this.value = v;
		}

	}

	/**
	 * The value string is what is sent as screen_id.
	 */
	public enum SourceScreen
	{
		Left_Drawer("left_drawer"), MC_Product("mc_product"), PCU_Welcome("pcu_welcome"), My_Deals("my_deals"),My_Deals_BC_v2("mydeals_bc_v2");

		public String value;
		SourceScreen(String v)
		{
			this.value = v;
		}
	}
}
