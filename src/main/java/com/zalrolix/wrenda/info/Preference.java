/*
 * Builds the app's server addresses and web page URLs, and names the API methods, choosing a host
 * from a shared server kind and the country locale. restoreServerKind reloads the kind into a
 * static field. It reads a JSON developer file on external storage, but only in debuggable builds,
 * and otherwise the secure preference "dev_server"; setServerKind writes to both stores.
 * urlServer, serverName and everything built on them (urlForStaticPage, urlMethod, urlEndPoint)
 * read that field, so until restoreServerKind or setServerKind runs they use the default LIVE
 * kind. The many url* methods only return dotted method names; full request URLs come from
 * urlMethod, which appends a parameter map to the "/api/" endpoint.
 */
package com.zalrolix.wrenda.info;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.DeviceId;
import com.alnoro.wrenda.commonlibrary.database.JsonFileReader;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.CryptoHelper;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrendait.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public class Preference {
	
	public static final int RETRY_TIME = 3;
	public static String sessionKey = "_sessionKey";
	public static String S3_FOLDER_URL = "https://s3.amazonaws.com/client.brandhost.example/debug";

	/**
	 * Shared by every address builder below; starts as LIVE and changes only through
	 * restoreServerKind and the setServerKind overloads.
	 */
	private static ServerKind currentServerKind = ServerKind.LIVE;

	private static String versionCode;
	
	
	public static String getVersionCode() {
		return versionCode;
	}
	
	public static void setVersionCode(String versionCode) {
		Preference.versionCode = versionCode;
	}

	public static ServerKind serverKind() {
		
		return currentServerKind;
	}
	
	/**
	 * Resetting to LIVE first means any later failure leaves LIVE rather than the previous kind: a
	 * missing file, unparsable JSON, or a name unknown to ServerKind. The developer file is read
	 * only when the app's debuggable flag is set; otherwise only the stored preference counts.
	 */
	public static ServerKind restoreServerKind() {
		currentServerKind = ServerKind.LIVE;
		try {
			String devPath = Environment.getExternalStorageDirectory() + "/.dev/.pb/.it_flaNormal";
			JSONObject jsonObj = null;
			if ((PurpleRainApp.getLastInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				jsonObj = JsonFileReader.getJSONFormFile(devPath + "/.developer.txt");
			}

			// Also reached when the developer file exists but could not be read as JSON. Any
			// exception from reading or parsing the preference is caught here, so jsonObj stays
			// null and LIVE is kept.
			if (jsonObj == null) {
				try {
					jsonObj = new JSONObject(SecurePreferenceManager.instance().getString("dev_server", null));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (jsonObj != null && jsonObj.has("SERVER_KIND")) {
				String kind = jsonObj.getString("SERVER_KIND");
				// valueOf throws for a name that is not a ServerKind constant; the outer catch
				// then falls through to the LIVE value set at the start.
				currentServerKind = ServerKind.valueOf(kind);
				return currentServerKind;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentServerKind;
	}
	
	/**
	 * Writes the kind to the developer file and the preference, then updates the field. The stored
	 * JSON holds only SERVER_KIND, so it replaces any SERVER_URL saved earlier in those two
	 * stores, and getServerURL then returns an empty string. The separate custom-developer file is
	 * not touched, so getCustomServerURL still returns the last custom URL.
	 */
	public static ServerKind setServerKind(ServerKind kind) {
		try {
			JSONObject data = new JSONObject();
			data.put("SERVER_KIND", kind.name());
			String devPath = Environment.getExternalStorageDirectory() + "/.dev/.pb/.it_flaNormal";
			JsonFileReader.saveJSONToFile(devPath + "/.developer.txt", data);

			SecurePreferenceManager.instance().putString("dev_server", data.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		currentServerKind = kind;
		return currentServerKind;
	}
	
	/**
	 * Like the one-argument form, but also stores SERVER_URL. It copies the same record into the
	 * custom-developer file, the only source getCustomServerURL reads.
	 */
	public static ServerKind setServerKind(ServerKind kind, String customeServerUrl) {
		try {
			JSONObject data = new JSONObject();
			data.put("SERVER_KIND", kind.name());
			data.put("SERVER_URL", customeServerUrl);
			String devPath = Environment.getExternalStorageDirectory() + "/.dev/.pb/.it_flaNormal";
			JsonFileReader.saveJSONToFile(devPath + "/.developer.txt", data);

			SecurePreferenceManager.instance().putString("dev_server", data.toString());

			JsonFileReader.saveJSONToFile(Environment.getExternalStorageDirectory()+"/.dev/.pb/.it_flaNormal/.custom_developer.txt", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		currentServerKind = kind;
		return currentServerKind;
	}
	
	/**
	 * Reads only the custom-developer file, whatever the debuggable flag, and returns an empty
	 * string when the file is missing, unreadable or has no SERVER_URL.
	 */
	public static String getCustomServerURL(){
		try{
			JSONObject jsonObj = JsonFileReader.getJSONFormFile(Environment.getExternalStorageDirectory()+"/.dev/.pb/.it_flaNormal/.custom_developer.txt");
			if(jsonObj != null && jsonObj.has("SERVER_URL")){
				return jsonObj.getString("SERVER_URL");
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Uses the same lookup order as restoreServerKind: the developer file in debuggable builds,
	 * then the "dev_server" preference. It returns an empty string when neither has SERVER_URL.
	 * Storage is re-read on every call, and urlServer can call this twice per address.
	 */
	public static String getServerURL(){
		try{
			String devPath = Environment.getExternalStorageDirectory()+"/.dev/.pb/.it_flaNormal";
			JSONObject jsonObj = null;
			if ((PurpleRainApp.getLastInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				jsonObj = JsonFileReader.getJSONFormFile(devPath + "/.developer.txt");
			}
			if(jsonObj == null){
				try {
					jsonObj = new JSONObject(SecurePreferenceManager.instance().getString("dev_server", null));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(jsonObj != null && jsonObj.has("SERVER_URL")){
				return jsonObj.getString("SERVER_URL");
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Set only through setVersionName; until then getClientID embeds the text "null", since string
	 * concatenation turns a null reference into that word.
	 */
	private static String version_name = null;

	public static String apiVer() {
		return "v1.7";
	}
	
	public static void setVersionName(String vName) {
		version_name = vName;
	}

	public static String getInstallID() {
		return DeviceId.getInstalledId();
	}

	private static String clientID = null;

	/**
	 * Rebuilt on every call instead of reusing the field, so a locale change shows at once. The
	 * prefix is FP for the IN locale and PB otherwise; e.g. a country "de" and version name "5.2"
	 * give "Android-PBDE-5.2".
	 */
	public static String getClientID() {
		if (CountryLocale.isIN()) {
			clientID = "Android-FP" + CountryLocale.getCountry().toUpperCase() + "-" + version_name;
		}else{
			clientID = "Android-PB" + CountryLocale.getCountry().toUpperCase() + "-" + version_name;
		}
		
		return clientID;
	}
	
	private static String footPrint = null;
	
	/**
	 * Computed on the first call and then cached for the life of the process.
	 */
	public static String getFootPrint() {
		if (footPrint == null) {
			footPrint = CommonUtils.getUniquePsuedoID(PurpleRainApp.getLastInstance().getContentResolver());
		}
		return footPrint;
	}
	
	/**
	 * The path part and the hashed text both come from the current UTC month, in the formats
	 * yyyyMM and yyyy-MM, so the result changes only at a UTC month boundary.
	 */
	public static String getDebugPWUrl() {
		Date now = new Date();
		SimpleDateFormat ssf = new SimpleDateFormat("yyyyMM"); // the format of your date
		ssf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String formattedDate = String.valueOf(ssf.format(now.getTime()));
		
		String url = "https://cdn.brandhost.example/client/dbg_" + formattedDate + "_";
		
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM"); // the format of your date
		sf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String time = String.valueOf(sf.format(now.getTime()));
		String ss = "DEBUG_PW_SALT_PLACEHOLDER" + time;
		String password = "";
		try {
			// Keeps the first 16 characters of the hash string. If hashing throws, password stays
			// empty and the URL ends with the bare underscore.
			password = CryptoHelper.getSHA256(ss).substring(0, 16);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		url += password;

		return url;
	}

	/**
	 * Each constant carries the lowercase text used to look it up.
	 */
	public static enum PremadeTrackType {
		Overlay("overlay"), Banner("banner");

		private String value;

		PremadeTrackType(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}

		/**
		 * Matches case-insensitively on the stored value, so "BANNER" gives Banner. Null or
		 * unknown text gives null rather than an exception.
		 */
		public static PremadeTrackType fromString(String text) {
			if (text != null) {
				for (PremadeTrackType b : PremadeTrackType.values()) {
					if (text.equalsIgnoreCase(b.value)) {
						return b;
					}
				}
			}
			return null;
		}
	};

	public static String urlTrackMugs() {
		return "site.deeplink_tracking";
	}

	public static String urlTrackOnBoarding() {
		return "site.track_onboarding";
	}

	/**
	 * The deals workflow wins over the locale: while it is active the products method is used even
	 * outside IN. Otherwise IN uses products and every other locale uses prints.
	 */
	public static String urlCheckout() {
		if (MyDealsHelper.getInstance().isEnterMyDealsWorkflow()) {
			return "products.checkout";
		} else {
			if (CountryLocale.isIN()) {
				return "products.checkout"; //INDIA
			} else {
				return "prints.checkout";
			}
		}
	}

	public static String urlFAQ() {
		return Preference.urlForStaticPage("FAQs.php");
	}

	public static String urlImprint() {
		return Preference.urlForStaticPage("impressum.php");
	}

	public static String urlCheckOrder() {
		return "site.query_order";
	}

	public static String urlGetMultiData() {
		return "app.launch";
	}

	public static String urlGetCountryFromServer() {
		return "site.get_region";
	}

	public static String urlOpenSignUp() {
		return "site.open_sign_up";
	}

	public static String urlAccountCreate() {
		return "account.create";
	}

	public static String urlGetAccountInfo() {
		return "customer.get_info";
	}

	public static String urlForgetPasword() {
		return "account.forgot_password";
	}

	public static String urlGetAlbumList() {
		return "albums.list";
	}

	public static String urlGetAlbumInfo() {
		return "albums.album";
	}

	public static String urlAccountVerify() {
		return "account.login";
	}

	public static String urlLogout() {
		return "customer.logout";
	}

	public static String urlChangeInfo() {
		return "customer.change_info";
	}

	public static String urlOrderHistory() {
		return "customer.get_orders";
	}

	public static String urlOrderPreview() {
		return "customer.get_order_preview";
	}

	public static String urlOrder() {
		return "customer.get_order";
	}
	
	public static String urlCartStartOver() {
		return "site.cart_start_over";
	}

	public static String urlServerUpload() {
		return "prints.upload.remote";
	}

	public static String urlCheckoutUpsell() {
		return "prints.checkout_upsell";
	}
	
	public static String urlLocalUpload() {
		return "prints.upload.local";
	}

	public static String urlTrackStatus() {
		return "books.track_status";
	}

	public static String urlCancelOrder() {
		return "selfservice.cancel_order";
	}

	public static String urlInviteAndEarn() {
		return "customer.shared";
	}

	public static String urlPayloadProtectionFeedback() {
		return "site.push_notification_echo";
	}

	public static String urlGetThreeDNonce() {
		return "prints.get_bt_3ds_nonce";
	}

	public static String urlVaultCreditCard() {
		return "prints.vault_credit_card";
	}

	public static String urlUploadAvatar() {
		return "perks.upload_avatar";
	}

	public static String urlGetMyDealsList() {
		return "site.get_mydeals_drawer";
	}

	public static String urlTrackMyDeals() {
		return "prints.mydeals_tracking";
	}

	public static String urlRegisterSnapfish() {
		return "site.register_snapfish";
	}

	public static String urlGetPrice() {
		return "prints.get_price";
	}

	public static String urlGetMyDealsPrice() {
		return "products.get_price";
	}

	public static String urlGetCraftClicks() {
		return "customer.get_crafty_clicks";
	}

	/**
	 * Returns the same method as urlGetPrice, so shipping and tax come from the price endpoint.
	 */
	public static String urlGetShippingAndTax() {
		return urlGetPrice();
	}

	public static String urlGetPriceTable() {
		return "price.get_price_table";
	}

	public static String urlHCTemplate() {
		return "padesign.get_templates_v2";
	}

	public static String urlHCPriceTable() {
		return "padesign.get_price_table";
	}

	public static String urlGetGoogleAccessToken() {
		return "service.get_google_access_token";
	}

	public static String urlPremadeTrack() {
		return "customer.get_premade_instagram_page_views";
	}

	public static String urlGPSBounds() {
		return "service.gps_bounds";
	}

	public static String urlGetLayoutTemplate() {
		return "books.query_template_update_new";
	}

	public static String urlTrackChangeLayoutWorkflow() {
		return "books.edit_layout";
	}

	public static String urlBookFetchTemplate() {
		return "books.fetch_template";
	}

	public static String urlBonusHistory() {
		return "customer.earn_history";
	}

	public static String urlPreCheckout() {
		return "prints.pre_checkout";
	}

	public static String urlBooksRename() {
		return "books.rename";
	}

	public static String urlUpdateCart() {
		return "prints.update_cart";
	}

	public static String urlReorder() {
		return "customer.reorder";
	}

	public static String urlBookReOrder() {
		return "books.reorder";
	}

	public static String urlCreateFeedback() {
		return "site.create_feedback";
	}

	public static String urlNoUpsell() {
		return "prints.no_upsell";
	}

	public static String urlMarketCollect() {
		return "site.track_events";
	}

	public static String urlCollectCartId() {
		return "customer.track_cart_abandon";
	}

	public static String urlRegisterDevice() {
		return "site.register";
	}

	public static String urlResendEmailVerification() {
		return "customer.resend_email_verification";
	}

	public static String urlSelfServiceHeartBeat() {
		return "site.heartbeat";
	}

	public static String urlSelfServiceCancelEdit() {
		return "selfservice.cancel_edit_book";
	}

	public static String urlSelfServiceChangeOrderAddress() {
		return "selfservice.change_order_address";
	}

	public static String urlSelfServiceReprint() {
		return "selfservice.reprint";
	}

	public static String urlSelfServiceStartEdit() {
		return "selfservice.start_edit_book";
	}

	public static String urlSelfServiceSubmit() {
		return "selfservice.submit_pb_change";
	}

	public static String urlSelfServiceDonwloadBook() {
		return "books.get_book";
	}

	public static String urlTrackingPCUChoice() {
		return "customer.tracking_pcu_event";
	}

	public static String urlUpdatePCUChoice() {
		return "customer.update_pcu_choice";
	}

	public static String urlUpdatePTPCUChoice() {
		return "customer.update_pt_pcu_choice";
	}

	public static String urlUpdatePBPCUChoice() {
		return "customer.update_pb_pcu_choice";
	}

	public static String urlUpdateINKPCUChoice() {
		return "customer.update_ink_pcu_choice";
	}

	public static String urlTrackingInvalidCard() {
		return "customer.tracking_invalid_card";
	}
	
	public static String urlTrackingDeeplinkOpentime() {
		return "customer.tracking_deeplink_opentime";
	}
	
	public static String urlTrackingGiftPCAChoice() {
		return "customer.update_gift_pcu_choice";
	}

	public static String urlGetBtToken() {
		return "prints.get_bt_token";
	}

	// / SMARTY STREET
	public static String urlSmartStreetValidate() {
		return "customer.smartystreets_addr_validate";
	}
	
	public static String urlTrackingAddressValidation() {
		return "customer.tracking_address_validation";
	}
	
	public static String urlWriteSmartystreetsLog() {
		return "customer.write_smartystreets_log";
	}
	
	public static String urlTrackAddressVerificationAB() {
		return "customer.track_address_verification_ab";
    }
	
	public static String urlInviteAndEarnViewed() {
		return "perks.customer_viewed_ie";
    }
	
	public static String urlCustomerViewed() {
		return "perks.customer_viewed";
    }
	
	public static String urlCustomerTypeInviteAndEarn() {
		return "perks.customer_tapped_invite_button";
    }

	public static boolean useSSL() {
		return false;
	}

	public static String urlServer(boolean withProtocol) {
		if (serverKind() == ServerKind.CUSTOM && !TextUtils.isEmpty(getServerURL())) {
			return getServerURL();
		} else {
			if (serverKind() == ServerKind.STAGE) {
				return "http://" + serverName();
			} else {
				return "http" + (withProtocol ? "s" : "") + "://" + serverName();
			}
		}
	}

	/**
	 * Picks a host by server kind first, then by country. Under LIVE, US and IN have their own
	 * hosts, and every other locale, listed or not, ends at the shared host after the chain. Any
	 * kind other than STAGE, LIVE or CUSTOM takes the last branch, which splits by US, IN and the
	 * rest.
	 */
	public static String serverName() {
		if (serverKind() == ServerKind.STAGE) {
			if (CountryLocale.isIN()) {
				return "fp-master-api.yastage-in.corphost.example";
			} else if (CountryLocale.isUS()) {
				return "fp-master-api.yastage.corphost.example";
			} else {
				return "fp-master-api.yastage-eu.corphost.example";
			}
		} else if (serverKind() == ServerKind.LIVE) {
			
			if (CountryLocale.isUS()) {
				return "pb.mainhost.example";
			} else if (CountryLocale.isFR()) {
				return "pb.brandhost-uk.example";
			} else if (CountryLocale.isUK()) {
				return "pb.brandhost-uk.example";
			} else if (CountryLocale.isDE()) {
				return "pb.brandhost-uk.example";
			} else if (CountryLocale.isIT()) {
				return "pb.brandhost-uk.example";
			} else if (CountryLocale.isES()) {
				return "pb.brandhost-uk.example";
			} else if (CountryLocale.isIE()) {
				return "pb.brandhost-uk.example";
			} else if (CountryLocale.isNL()) {
				return "pb.brandhost-uk.example";
			} else if (CountryLocale.isPL()) {
				return "pb.brandhost-uk.example";
			} else if (CountryLocale.isBE()) {
				return "pb.brandhost-uk.example";
			} else if (CountryLocale.isIN()) {
				return "fp.brandhost-in.example";
			} else if (CountryLocale.isAT()) {
				
			}
			return "pb.brandhost-uk.example";
			
		} else if (serverKind() == ServerKind.CUSTOM) {
			// For CUSTOM only the host part of the stored URL is returned, so a stored URL with a
			// port and a path yields just its host name. An empty or unparsable URL gives an empty
			// string.
			URL cusUrl = null;
			try {
				cusUrl = new URL(getServerURL());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			if (cusUrl != null) {
				return cusUrl.getHost();
			} else {
				return "";
			}
		} else {
			if (CountryLocale.isUS()) {
				return "pre-fp.corphost.example";
			} else if (CountryLocale.isIN()) {
				return "pre-fpin.corphost.example";
			} else {
				return "pre-fpeu.corphost.example";
			}
		}
	}

	/**
	 * Distinguishes only STAGE; every other kind, including CUSTOM, gets the same host whatever
	 * the locale.
	 */
	public static String sepaServerName() {
		if (serverKind() == ServerKind.STAGE) {
			return "fp-master-api.yastage.corphost.example";
		} else {
			return "brandhost-uk.example";
		}
	}

	/**
	 * The static page URL already ends in a query, so these pairs are joined with '&'.
	 * urlByInsertingLocalId then puts locale first, e.g.
	 * "tracking_order.php?locale=L&_device=…&deliveryNo=…&orderID=…".
	 */
	public static String getTrackShipmentUrl(String trackingNumber, String orderID) {
		String url = String.format("%s&deliveryNo=%s&orderID=%s", Preference.urlForStaticPage("tracking_order.php"), trackingNumber, orderID);

		return urlByInsertingLocalId(url);
	}

	public static String urlfullBellyPAIntroUrl() {
		return CountryLocale.getString(R.string.LINK_TITLE_BAR_LOGO);
	}

	/**
	 * Builds two query strings in one buffer. trackParam holds locale, app version and the JSON's
	 * non-empty values; addCommonQueryParam then appends the shared API parameters and the session
	 * key to the same builder, so fpParam is trackParam plus those. The returned URL carries
	 * fpParam, while the tracker receives only the shorter trackResult.
	 */
	public static String urlByWebPayInsertingStaff(final String url, final JSONObject jsonObject) {

		try {
			TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "urlByWebPayInsertingStaff", "url_without_fp_param", url, 1L);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String locale = CountryLocale.LocalIdentifier();
		PackageInfo packageInfo = null;

		PackageManager packageManager = PurpleRainApp.getLastInstance().getPackageManager();
		try {
			packageInfo = packageManager.getPackageInfo(PurpleRainApp.getLastInstance().getPackageName(), 16384);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Fallback version text used when the package info or its versionName is unavailable.
		String androidVersion = "1.6.4.0";
		if (packageInfo != null && packageInfo.versionName != null) {
			androidVersion = packageInfo.versionName;
		}

		StringBuilder sb = new StringBuilder();
		// start add data for track android version
		sb.append("locale=");
		sb.append(locale);
		sb.append("&android_version=");
		sb.append(androidVersion);
		// end
		sb.append("&");

		// non-empty values of the json object become query parameters
		if (jsonObject != null) {
			Iterator<String> iterator = jsonObject.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				if (!TextUtils.isEmpty(jsonObject.optString(key))) {
					sb.append(key);
					sb.append("=");
					sb.append(jsonObject.optString(key));
					sb.append("&");
				}
			}
		}

		// Taken before addCommonQueryParam appends to sb; reading it afterwards would put the
		// shared parameters and session key into the tracking URL as well.
		String trackParam = sb.toString();
		String fpParam = Preference.addCommonQueryParam(sb);

		String result = null;
		String trackResult = null;
		// With no '?' the parameters become the whole query, ending in a trailing '&'. Otherwise
		// they go right after the first '?', so "pay?x=1" becomes
		// "pay?locale=L&android_version=V&…&x=1". quoteReplacement keeps '$' or '\' in values from
		// being read as replacement syntax.
		if (url.indexOf("?") == -1) {
			result = String.format("%s?%s", url, fpParam);
			trackResult = String.format("%s?%s", url, trackParam);
		} else {
			result = url.replaceFirst("\\?", Matcher.quoteReplacement("?" + fpParam));
			trackResult = url.replaceFirst("\\?", Matcher.quoteReplacement("?" + trackParam));
		}

		try {
			TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "urlByWebPayInsertingStaff", "url_with_fp_param", trackResult, 2L);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Appends the shared query map, including the session key when addSessionKeyIfHave adds one,
	 * as key=value& pairs and skips empty values. Pair order follows HashMap iteration, so it is
	 * not fixed. The return value is the whole builder, including whatever the caller appended
	 * before.
	 */
	private static String addCommonQueryParam(final StringBuilder sb) {
		HashMap<String, String> mapParam = PhotoBookAPI.getQueryMap();
		// session
		PhotoBookAPI.addSessionKeyIfHave(mapParam);

		if (mapParam != null && mapParam.size() > 0) {
			for (Map.Entry<String, String> entry : mapParam.entrySet()) {
				if (!TextUtils.isEmpty(entry.getValue())) {
					sb.append(entry.getKey());
					sb.append("=");
					sb.append(entry.getValue());
					sb.append("&");
				}
			}
		}

		return sb.toString();
	}
	
	
	/**
	 * insert locale to page
	 */
	public static String urlByInsertingLocalId(final String url) {
		// Only URLs containing ".php" change. If ".php?" is present, locale becomes the first
		// parameter, followed by '&'; a bare ".php" starts a new query; any other URL is returned
		// unchanged. replace acts on every occurrence, not just the first.
		String localId = CountryLocale.LocalIdentifier();
		String newURL = url;
		if (url.indexOf(".php?") == -1) {
			if (url.indexOf(".php") != -1) {
				newURL = url.replace(".php", ".php?" + "locale=" + localId);
			}
		} else {
			newURL = url.replace(".php?", ".php?locale=" + localId + "&");
		}
		return newURL;
	}

	public static String urlGetBrowerInfo() {
		return "http://" + serverName() + "/services/webview_info.php";
	}

	public static String urlGetPaymentCancel() {
		return "http://" + serverName() + "/services/payment_cancelled.php";
	}

	public static String urlForStaticPage(final String pagePartialLink) {
		// Uses https unless the kind is STAGE or a custom URL applies. The result always ends with
		// a query string, which is why getTrackShipmentUrl appends with '&'.
		String result = urlServer(true) + "/services/inapp/" + pagePartialLink + "?" + "_device=" + getInstallID() + "&_app=" + getClientID() + "&_language=" + CountryLocale.getLocaleString();
		Logger.appendScreenLog("", pagePartialLink);
		return result;
	}

	/**
	 * Puts '?' before the first pair and '&' before the rest by checking the buffer each time.
	 * Values are appended as given, in HashMap iteration order. An empty map returns just the
	 * "/api/" endpoint, and a null map throws NullPointerException.
	 */
	public static String urlMethod(final HashMap<String, String> params) {
		StringBuffer sb = new StringBuffer(urlEndPoint());

		for (String key : params.keySet()) {
			if (sb.indexOf("?") < 0) {
				sb.append("?");
			} else {
				sb.append("&");
			}
			sb.append(key);
			sb.append("=");
			sb.append(params.get(key));
		}
		Logger.appendScreenLog("", sb.toString());
		return sb.toString();
	}
	
	public static String urlMethodForNewUpload(final HashMap<String, String> params) {
		// Joins pairs like urlMethod but starts from DeveloperPreferences' upload link; if that
		// link already holds '?', even the first pair is joined with '&'.
		StringBuffer sb = new StringBuffer(DeveloperPreferences.getLocalPhotoUploadLink());

		for (String key : params.keySet()) {
			if (sb.indexOf("?") < 0) {
				sb.append("?");
			} else {
				sb.append("&");
			}
			sb.append(key);
			sb.append("=");
			sb.append(params.get(key));
		}
		Logger.appendScreenLog("", sb.toString());
		return sb.toString();
	}

	/**
	 * Shares urlServer's scheme rules: https except on STAGE or when a custom URL is returned as
	 * stored.
	 */
	private static String urlEndPoint() {
		return urlServer(true) + "/api/";
	}
	
	public static String urlRegisterFacebookId() {
		return "site.register_facebook";
	}

	public static String urlLivechatGetGroupDetail() {
		return "livechat.get_group_detail";
	}

	public static String urlLivechatTrack() {
		return "livechat.track_screen";
	}

	public static String urlGetDeveloperPreference() {
		return "site.get_preferences";
	}

	public static String urlPreMadeUpdateState() {
		return "customer.update_premade_book_state";
	}

	public static String urlPreMadeBook() {
		return "customer.get_premade_book";
	}

	public static String urlPreMadeBoooks() {
		return "customer.get_premade_books";
	}

	public static String urlGetLockedAndEarned() {
		return "perks.get_locked_and_earned";
	}

	public static String urlRedeemReward() {
		return "perks.redeem_reward";
	}

	public static String urlHolidayCardViewTracking() {
		return "customer.holidaycard_view_tracking";
	}

	public static String uploadFacebookEmailUrl() {
		return "site.upload_facebook_email";
	}
	
	public static String uploadGoogleEmailUrl() {
		return "site.upload_google_email";
	}
	
	public static String getAddressUrl() {
		return "customer.get_all_addresses";
	}
	
	public static String deleteAddressUrl() {
		return "customer.delete_address";
	}
	
	public static String saveAddressUrl() {
		return "customer.update_address";
	}
	
	public static String promoOverlayDisplayedUrl() {
		return "site.promo_overlay_displayed";
	}
	
	public static String urlRegisterModule() {
		return "perks.register_module";
	}

	public static String userAgent() {
		return "user-agent=BrandApp";
	}
	
	public static String urlGetAB() {
		return "site.get_ab";
	}
	
	public static String urlRestoreDeviceId() {
		return "site.restore_device_id";
	}
	
	public static String urlRunExperiment() {
		return "site.run_experiment";
	}
	
	public static String urlRegisterPushToken() {
		return "site.register_push";
	}
	
	public static String urlGenerateSessionKey() {
		return "site.generate_session_key";
	}
	
	public static String urlRegisterSocialToken() {
		return "site.register_social_token";
	}

}
