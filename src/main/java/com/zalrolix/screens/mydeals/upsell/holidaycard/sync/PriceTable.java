/*
 * Caches the holiday card price table and related display settings in static fields and computes
 * quantity price lists from it. update() fetches the table through ApiClient and
 * update(JSONObject) stores the parsed parts. Every registered PriceListener is then told through
 * priceReadyNow, on failure as well as success, so listeners should check isReady. getPriceList
 * adds a per-unit die-cut surcharge from dieCuts to the quantity tiers in points, rounding through
 * the two Format helpers. clearAllData resets the three tables, so isReady is false until the next
 * successful update.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.sync;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayPriceEntry;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceTable {
	/**
	 * The response fields below keep their last value when a later response lacks their key.
	 */
	private static JSONArray dieCuts = null;
	private static JSONObject points = null;
	private static JSONObject pointsB = null;
	private static String pcuInfo = null;
	private static String pcuNoThanks = null;;
	private static String bannerA = null;
	private static String bannerB = null;
	private static String promoOverlay = null;
	private static boolean roundTotalDownA = false;
	private static boolean roundTotalDownB = false;
	private static String welcomeBtnColor = null;
	private static String welcomeBtnTextColor = null;
	private static String welcomeNoThanksColor = null;
	private static String raOverlayUrl = null;
    private static String stampOverlayUrl = null;
    private static String hcRaBannerUrl = null;
	private static boolean hcRaEnableSwitch = false;
	private static boolean hcStampEnableSwitch = false;

	public static class PriceEntry extends MDBaseHolidayPriceEntry {
	}

	public interface PriceListener {
		public void priceReadyNow();
	}

	private static HashSet<PriceListener> listeners = null;

	/**
	 * True once die_cuts, points and pointsB have all been stored and not cleared since;
	 * getPriceList itself reads only dieCuts and points.
	 */
	public static boolean isReady() {
		return (points != null && pointsB != null && dieCuts != null );
	}

	/**
	 * When the table is already loaded the listener is called at once, even if it was registered
	 * earlier, so a repeat call gives a second notification; the set keeps one registration per
	 * listener.
	 */
	public static void regListener(PriceListener listener) {
		if (listeners == null) {
			listeners = new HashSet<PriceListener>();
		}

		if (isReady()) {
			listener.priceReadyNow();
		}

		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static void unregListener(PriceListener listener) {
		if (listeners != null && listeners.contains(listener))
			listeners.remove(listener);
	}

	/**
	 * 更新价格表，更新完成后会回调设置的PriceListernet
	 *
	 */
	public static void update() {
		ApiClient.request(ApiClient.getService(FPApiStores.class).getHCPriceTable(), new ApiObserver<JSONObject>() {
			@Override
			public void onSuccess(JSONObject body) {
				update(body);

				if (listeners != null) {
					// Iterates a copy so a listener can unregister itself inside priceReadyNow
					// without disturbing the loop.
					for (PriceListener listener : new ArrayList<PriceListener>(listeners)) {
						listener.priceReadyNow();
					}
				}
			}

			@Override
			public void onFailure(String errorMsg) {
				// The old tables, or none, stay in place, so listeners must use isReady to tell
				// failure from success.
				if (listeners != null) {
					for (PriceListener listener : new ArrayList<PriceListener>(listeners)) {
						listener.priceReadyNow();
					}
				}
			}

			@Override
			public void onFinish() {}
		});
	}

	/**
	 * A null body or an unreadable "result" leaves all state unchanged; a false result clears only
	 * the three price tables.
	 */
	public static void update(JSONObject jsonResult) {
		if (jsonResult == null) {
			return;
		}

		Logger.i("PriceTable", jsonResult.toString());
		try {
			if (!jsonResult.getBoolean("result")) {
				dieCuts = null;
				points = null;
				pointsB = null;
				return;
			}
		} catch (JSONException e1) {
			return;
		}

		// Fields are copied in this order; if one read throws, the outer catch ends the copy, so
		// earlier fields keep their new values and later ones their old ones.
		try {
			if (jsonResult.has("die_cuts")) {
				dieCuts = jsonResult.getJSONArray("die_cuts");
			}
			if (jsonResult.has("points")) {
				points = jsonResult.getJSONObject("points");
			}
			if (jsonResult.has("pointsB")) {
				pointsB = jsonResult.getJSONObject("pointsB");
			}
			if (jsonResult.has("bannerA")) {
				String key = jsonResult.getString("bannerA");
				// "%@" becomes a device suffix: "card%@.png" turns into "card_ipad.png" on
				// PAD_3x4, "card_aspect_ratio_2.png" on PHONE_1x2 and "card.png" on other devices.
				if (key != null && key.contains("%@")) {
					String reaplacedStr = "";
					switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
					case PAD_3x4:
						reaplacedStr = "_ipad";
						break;
					case PHONE_1x2:
						reaplacedStr = "_aspect_ratio_2";
						break;
					default:
						break;
					}
					key = key.replace("%@", reaplacedStr);
				}
				bannerA = key;
			}
			if (jsonResult.has("bannerB")) {
				String key = jsonResult.getString("bannerB");
				if (key != null && key.contains("%@")) {
					String reaplacedStr = "";
					switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
					case PAD_3x4:
						reaplacedStr = "_ipad";
						break;
					case PHONE_1x2:
						reaplacedStr = "_aspect_ratio_2";
						break;
					default:
						break;
					}
					key = key.replace("%@", reaplacedStr);
				}
				bannerB = key;
			}
			if (jsonResult.has("fp_pcu_enabled")) {
				// Only the value 1 stores true; the flag is then announced by local broadcast.
				SecurePrefs.instance().putBoolean("fp_pcu_enabled", jsonResult.optInt("fp_pcu_enabled") == 1);
				broadcastResultOfHolidayStatus();
			}
			if (jsonResult.has("pcu_info")) {
				pcuInfo = jsonResult.optString("pcu_info");
			}
			// A device-specific key overrides the generic pcu_info when present; on other devices,
			// or when getString throws for a missing key, the generic value stays.
			try {
				switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
				case PAD_3x4:
					pcuInfo = jsonResult.getString("pcu_info_ipad");
					break;
				case PHONE_1x2:
					pcuInfo = jsonResult.getString("pcu_info_aspect_ratio_2");
					break;
				default:
					break;
				}
			} catch (JSONException ignored) {
			}

			if (jsonResult.has("pcu_nothanks")) {
				pcuNoThanks = jsonResult.optString("pcu_nothanks");
			}

			if (jsonResult.has("webview_promo_overlay")) {
				promoOverlay = jsonResult.optString("webview_promo_overlay");
			}

			// As with the other numeric flags, only 1 enables rounding; any other number or a
			// non-number gives false.
			if (jsonResult.has("price_a_round_item_total_down")) {
				roundTotalDownA = (jsonResult.optInt("price_a_round_item_total_down") == 1);
			}

			if (jsonResult.has("price_b_round_item_total_down")) {
				roundTotalDownB = (jsonResult.optInt("price_b_round_item_total_down") == 1);
			}

			if (jsonResult.has("pcu_welcome_btn_color")) {
				welcomeBtnColor = jsonResult.optString("pcu_welcome_btn_color");
			}

			if (jsonResult.has("pcu_welcome_btn_text_color")) {
				welcomeBtnTextColor = jsonResult.optString("pcu_welcome_btn_text_color");
			}

			if (jsonResult.has("pcu_welcome_no_thanks_color")) {
				welcomeNoThanksColor = jsonResult.optString("pcu_welcome_no_thanks_color");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes per-unit surcharges from the die cut whose "id" equals pointsKey and the tier list
	 * from points under dieCutStr. Returns null when no tier list is found, and an empty array
	 * when every tier fails to parse.
	 */
	public static PriceEntry[] getPriceList(String dieCutStr, String pointsKey) {
        double dCostPrice = 0d;
        double dRetailPrice = 0d;
		// With a null pointsKey, no matching id, or empty price strings, both surcharges stay 0
		// and only the tier prices count.
		if (pointsKey != null && dieCuts != null ) {
			for (int i = 0; i < dieCuts.length(); i++) {
				try {
					JSONObject item = dieCuts.getJSONObject(i);
					if (item.has("id") && item.getString("id").equals(pointsKey)) {
						try {
                            String strCostPrice = item.optString("price");
                            String strRetailPrice = item.optString("retail_price");
                            if (!TextUtils.isEmpty(strCostPrice)) {
                                dCostPrice = Double.parseDouble(strCostPrice);
                            }
                            if (!TextUtils.isEmpty(strRetailPrice)) {
                                dRetailPrice = Double.parseDouble(strRetailPrice);
                            }
                            if (dCostPrice != 0) {
                                dCostPrice = FormatTo4DecimalDouble(dCostPrice);
                            }
                            if (dRetailPrice != 0) {
                                dRetailPrice = FormatTo4DecimalDouble(dRetailPrice);
                            }
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Stops at the first matching id; a parse error in that entry still ends
						// the search, keeping whatever surcharge was parsed before it.
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

        JSONArray points_list = null;
		if (points != null) {
			points_list = points.optJSONArray(dieCutStr);
			// Falls back to the first key the points iterator yields, an order JSONObject does not
			// fix.
			if (points_list == null) {
				Iterator<String> pointValues = points.keys();
				if (pointValues.hasNext()) {
					String next_key = pointValues.next();
					points_list = points.optJSONArray(next_key);
				}
			}
		}

		PriceEntry[] prices = null;
		if (points_list != null) {
            ArrayList<PriceEntry> priceList = new ArrayList<PriceEntry>();
			for (int i = 0; i < points_list.length(); i++) {
				try {
                    JSONObject item = points_list.getJSONObject(i);
                    PriceEntry e = new PriceEntry();
                    e.qty = item.optInt("min_qty");
					Double print_price = FormatTo4DecimalDouble(Double.parseDouble(item.getString("retail_price")));
					Double print_salePrice = FormatTo4DecimalDouble(Double.parseDouble(item.getString("sale_price")));
                    // The surcharge is added per unit and the unit price rounded before
                    // multiplying: retail 0.5 plus die-cut retail 0.25 at qty 10 gives 0.75 * 10 =
                    // 7.5; the product is rounded again to drop floating-point residue.
                    e.retailPrice = e.qty * FormatTo2DecimalDouble(print_price + dRetailPrice);
                    e.sale_price = e.qty * FormatTo2DecimalDouble(print_salePrice + dCostPrice);
					e.retailPrice = FormatTo2DecimalDouble(e.retailPrice);
                    e.sale_price = FormatTo2DecimalDouble(e.sale_price);
                    priceList.add(e);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			prices = priceList.toArray(new PriceEntry[0]);
		}
		return prices;
	}

    public static String getBannerAUrl() {
        return bannerA;
    }

    public static String getBannerBUrl() {
        return bannerB;
    }

    public static String getPcu_infoImageUrl() {
        return pcuInfo;
    }

    public static String getPromoOverlayUrl() {
        return promoOverlay;
    }

    public static String getPcu_welcome_btn_color(){
        return welcomeBtnColor;
    }

    public static String getPcu_welcome_btn_text_color(){
        return welcomeBtnTextColor;
    }

    public static String getPcu_welcome_no_thanks_color(){
        return welcomeNoThanksColor;
    }

    public static String getRaOverlayUrl() {
        return raOverlayUrl;
    }
    public static void setRaOverlayUrl(String url) {
        raOverlayUrl = url;
    }
    public static String getStampOverlayUrl() {
        return stampOverlayUrl;
    }
    public static void setStampOverlayUrl(String url) {
        stampOverlayUrl = url;
    }


    public static String getHCRABannerUrl() {
        return hcRaBannerUrl;
    }

	public static void setHCRAEnableSwitch(boolean hcRAEnable) {
		hcRaEnableSwitch = hcRAEnable;
	}

	public static void setHCStampEnableSwitch(boolean hcStampEnable) {
		hcStampEnableSwitch = hcStampEnable;
	}

	public static boolean isHCRAEnableSwitch() {
		return hcRaEnableSwitch;
	}

	public static boolean isHCStampEnableSwitch() {
		return hcStampEnableSwitch;
	}

    public static void setHCRABannerUrl(String url) {
        hcRaBannerUrl = url;
    }

    /**
     * Rounds to at most four decimals by formatting and parsing back, e.g. 1.23456 becomes
     * "1.2346" and then 1.2346, using DecimalFormat's default half-even rounding. The separator is
     * forced to '.' so Double.valueOf can parse the text in comma-decimal locales; any failure
     * returns the input unchanged.
     */
    public static double FormatTo4DecimalDouble(double doubleValue) {
        try {
            DecimalFormat df;
            DecimalFormatSymbols symbols = null;
            try {
                Locale locale = Locale.getDefault();
                symbols = new DecimalFormatSymbols(locale);// 保证小数点为.
                symbols.setDecimalSeparator('.');
            } catch (Exception e){
                e.printStackTrace();
            }
            if (symbols != null) {
                df = new DecimalFormat(".####", symbols);
            } else {
                df = new DecimalFormat(".####");
            }
            String transFormat = df.format(doubleValue);
            Double formatResult = Double.valueOf(transFormat);
            return formatResult;
        } catch (Exception e){
            e.printStackTrace();
            return doubleValue;
        }
    }

    /**
     * Same steps as FormatTo4DecimalDouble with two decimals, e.g. 7.456 becomes 7.46.
     */
    public static double FormatTo2DecimalDouble(double doubleValue) {
        try {
            DecimalFormat df;
            DecimalFormatSymbols symbols = null;
            try {
                Locale locale = Locale.getDefault();
                symbols = new DecimalFormatSymbols(locale);// 保证小数点为.
                symbols.setDecimalSeparator('.');
            } catch (Exception e){
                e.printStackTrace();
            }
            if (symbols != null) {
                df = new DecimalFormat(".##", symbols);
            } else {
                df = new DecimalFormat(".##");
            }
            String transFormat = df.format(doubleValue);
            Double formatResult = Double.valueOf(transFormat);
            return formatResult;
        } catch (Exception e){
            e.printStackTrace();
            return doubleValue;
        }
    }

	/**
	 * Reports only the flag read from price_a_round_item_total_down.
	 */
	public static boolean isRoundTotalDown() {
		return roundTotalDownA;
	}

	/**
	 * update calls this whenever the response carries fp_pcu_enabled, after storing the new flag.
	 */
	public static void broadcastResultOfHolidayStatus() {
		Intent intent = new Intent();
		intent.setAction("refresh_holiday_card_status");
		//把消息广播出去
		LocalBroadcastManager.getInstance(AppConfig.getApplication()).sendBroadcast(intent);
	}

	/**
	 * Banners, colors and flags keep their values; only the tables that gate isReady are cleared.
	 */
	public static void clearAllData() {
		points = null;
		pointsB = null;
		dieCuts = null;
	}
}
