/*
 * Keeps the stamp price table in static fields shared across the app. update() requests the table
 * with product=stamp, update(JSONObject) stores the response, and registered PriceListener objects
 * are called when a request ends. getPriceList turns the stored points, or pointsB as chosen by
 * the stamp_price A/B test, into per-quantity totals rounded through the FormatTo helpers. isReady
 * reports whether both point tables are loaded, since listeners are also called on failure.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.pricing;

import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.zalrolix.account.AbTestUtils;
import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayPriceEntry;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceTable {

	public static class PriceEntry extends MDBaseHolidayPriceEntry{

	}
	
	public interface PriceListener {
		void priceReadyNow();
	};
	
	/**
	 * Created lazily by regListener; being a set, a listener registered twice is held once.
	 */
	private static HashSet<PriceListener> listeners;
	private static JSONArray dieCuts;
	private static JSONObject points;
	private static JSONObject altPoints;
	private static String bannerA;
	private static String bannerB;
	private static String pcuInfo;
	
	private static String pcuNoThanks;
	private static String webviewPromoOverlay;
	private static boolean roundTotalDownA;
	private static boolean roundTotalDownB;
	//welcome page button
	private static String welcomeBtnColor;
	private static String welcomeBtnTextColor;
	private static String welcomeNoThanksColor;
	
	public static String getPcu_welcome_btn_color() {
		return welcomeBtnColor;
	}

	public static String getPcu_welcome_btn_text_color() {
		return welcomeBtnTextColor;
	}
	
	/**
	 * Both tables are required because getPriceList reads either one depending on the A/B
	 * variation.
	 */
	public static boolean isReady() {
		return points != null && altPoints != null;
	}
	
	public static void regListener(PriceListener listener) {
		if(listeners == null) {
			listeners = new HashSet<PriceListener>();
		}
		// A listener registered after a successful load is called at once, and again whenever a
		// later request finishes.
		if(isReady()) {
			listener.priceReadyNow();
		}
		if(!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public static void unregListener(PriceListener listener) {
		if(listeners != null) {
			if(listeners.contains(listener)) {
				listeners.remove(listener);
			}
		}
	}
	
	public static void update() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("product", "stamp");
		ApiClient.request(ApiClient.getService(FPApiStores.class).getStampPriceTable(params), new ApiObserver<JSONObject>() {
			@Override
			public void onSuccess(JSONObject data) {
				PriceTable.update(data);
				if(listeners != null) {
					// Iterates over a copy so a listener can unregister itself inside
					// priceReadyNow without disturbing the set being walked.
					Iterator<PriceListener> iter = new ArrayList<PriceListener>(listeners).iterator();
					while(iter.hasNext()) {
						PriceListener listener = iter.next();
						listener.priceReadyNow();
					}
				}
			}
			
			@Override
			public void onFinish() {
				
			}
			
			@Override
			public void onFailure(String reason) {
				// Listeners are called on failure too, so priceReadyNow alone does not mean prices
				// exist; isReady tells.
				if(listeners != null) {
					Iterator<PriceListener> iter = new ArrayList<PriceListener>(listeners).iterator();
					while(iter.hasNext()) {
						PriceListener listener = iter.next();
						listener.priceReadyNow();
					}
				}
			}
		});	
	}
	
	public static void update(JSONObject data) {
		if(data != null) {
			Logger.info("PriceTable", data.toString());
			try {
				// A result of false clears the price data so isReady turns false; a missing result
				// throws and returns with everything unchanged.
				if(!data.getBoolean("result")) {
					dieCuts = null;
					points = null;
					altPoints = null;
					return;
				}
			} catch (JSONException e) {
				return;
			}
			
			try {
				// Each key overwrites its field only when present, so values from an earlier
				// response survive when a later one omits them.
				if(data.has("die_cuts")) {
					dieCuts = data.getJSONArray("die_cuts");
				}
				if(data.has("points")) {
					points = data.getJSONObject("points");
				}
				if(data.has("pointsB")) {
					altPoints = data.getJSONObject("pointsB");
				}
				if(data.has("bannerA")) {
					bannerA = data.getString("bannerA");
				}
				if(data.has("bannerB")) {
					bannerB = data.getString("bannerB");
				}
				if(data.has("pcu_info")) {
					pcuInfo = data.optString("pcu_info");
				}
				
				try {
					// PAD_3x4 and PHONE_1x2 devices use a device-specific pcu_info variant; when
					// that key is missing, getString throws and the generic value stays.
					switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
					case PAD_3x4:
						pcuInfo = data.getString("pcu_info_ipad");
						break;
					case PHONE_1x2:
						pcuInfo = data.getString("pcu_info_aspect_ratio_2");
						break;
					default:
						break;
					}
				} catch (JSONException e) {
				}
				
				if(data.has("pcu_nothanks")) {
					pcuNoThanks = data.optString("pcu_nothanks");
				}
				if(data.has("webview_promo_overlay")) {
					webviewPromoOverlay = data.optString("webview_promo_overlay");
				}
				// Each flag is true only when the server sends 1.
				if(data.has("price_a_round_item_total_down")) {
					roundTotalDownA = data.optInt("price_a_round_item_total_down") == 1;
				}
				if(data.has("price_b_round_item_total_down")) {
					roundTotalDownB = (data.optInt("price_b_round_item_total_down") == 1)? true: false;
				}
				
				//welcome page button
				if(data.has("pcu_welcome_btn_color")) {
					welcomeBtnColor = data.optString("pcu_welcome_btn_color");
				}
				if(data.has("pcu_welcome_btn_text_color")) {
					welcomeBtnTextColor = data.optString("pcu_welcome_btn_text_color");
				}
				if(data.has("pcu_welcome_no_thanks_color")) {
					welcomeNoThanksColor = data.optString("pcu_welcome_no_thanks_color");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null when no price array is found; otherwise it returns one entry per element that
	 * parses, with totals for its min_qty. For example, retail_price 1.23456 rounds to 1.2346,
	 * then 1.23, and with min_qty 10 gives a retail total of 12.3.
	 */
	public static PriceEntry[] getPriceList(String dieCutId, String movedID){
		
		PriceEntry[] entries = null;
		
		JSONArray prices = null;
		// Baseline users get points and all other variations get pointsB; when the die cut has no
		// array, the first key returned by keys() is used instead.
		if(AbTestUtils.isVariationBaseline("stamp_price")) {
			if(points != null) {
				prices = points.optJSONArray(dieCutId);
				if(prices == null) {
					Iterator<String> iter = points.keys();
					while(iter.hasNext()) {
						prices = points.optJSONArray(iter.next());
						break;
					}
				}
			}
			else if(points == null){
				prices = null;
			}
		}
		else 
		{
			if(altPoints != null) 
			{
				prices = altPoints.optJSONArray(dieCutId);
				if(prices == null) {
					Iterator<String> iter = altPoints.keys();
					while(iter.hasNext()) {
						prices = altPoints.optJSONArray(iter.next());
						break;
					}
				}
			}
			else if(altPoints == null){
				prices = null;
			}
		}
		
		if(prices != null) {
			ArrayList<PriceEntry> list = new ArrayList<PriceEntry>();
			for(int i = 0; i < prices.length(); i++) {
				try {
					JSONObject priceJson = prices.getJSONObject(i);
					PriceEntry entry = new PriceEntry();
					entry.qty = priceJson.optInt("min_qty");
					
					// A missing or non-numeric price throws, and the catch below drops just that
					// entry.
					Double retail = Double.parseDouble(priceJson.getString("retail_price"));
					Double sale = Double.parseDouble(priceJson.getString("sale_price"));
					retail = FormatTo4DecimalDouble(retail);
					sale = FormatTo4DecimalDouble(sale);
					// The product of a rounded price and the quantity can carry small binary
					// errors, which the second rounding below removes.
					entry.retailPrice = FormatTo2DecimalDouble(retail + 0) * entry.qty;
					entry.sale_price = FormatTo2DecimalDouble(sale + 0) * entry.qty;
					entry.retailPrice = FormatTo2DecimalDouble(entry.retailPrice);
					entry.sale_price = FormatTo2DecimalDouble(entry.sale_price);
					list.add(entry);
				} catch (Exception e) {
				
				}
			}
			entries = list.toArray(new PriceEntry[0]);
		}
		
		return entries;
	}

	public static String getBannerAUrl() {
		return bannerA;
	}

	public static String getBannerBUrl() {
		return bannerB;
	}
	
	/**
	 * Rounds to at most four fractional digits by formatting and reparsing. DecimalFormat rounds
	 * half-even by default, and a value below 1 formats like .5, which Double.valueOf still
	 * parses.
	 */
	public static double FormatTo4DecimalDouble(double in){
		
		DecimalFormatSymbols otherSymbols = null;
		
		try {
			Locale currentLocale = Locale.getDefault();
			otherSymbols = new DecimalFormatSymbols(currentLocale);
			// Forcing '.' keeps the text parseable by Double.valueOf in comma-decimal locales. If
			// the formatter falls back to locale defaults and parsing fails, the unrounded input
			// is returned.
			otherSymbols.setDecimalSeparator('.');
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		DecimalFormat df;
		if(otherSymbols != null){
			df = new DecimalFormat(".####", otherSymbols);
		}else{
			df = new DecimalFormat(".####");
		}
		
		double out = in;
		String sout = df.format(in);
		
		try {
			out = Double.valueOf(sout);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	} 
	
	/**
	 * Works like FormatTo4DecimalDouble with two fractional digits, e.g. 1.2346 becomes 1.23.
	 */
	public static double FormatTo2DecimalDouble(double in){
		
		DecimalFormatSymbols otherSymbols = null;
		
		try {
			Locale currentLocale = Locale.getDefault();
			otherSymbols = new DecimalFormatSymbols(currentLocale);
			otherSymbols.setDecimalSeparator('.');
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		DecimalFormat df;
		if(otherSymbols != null){
			df = new DecimalFormat(".##", otherSymbols);
		}else{
			df = new DecimalFormat(".##");
		}
		
		double out = in;
		String sout = df.format(in);
		
		try {
			out = Double.valueOf(sout);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	} 
	
	/**
	 * Reports the flag read from price_a_round_item_total_down.
	 */
	public static boolean isRoundTotalDown(){
		return roundTotalDownA;
	}
}
