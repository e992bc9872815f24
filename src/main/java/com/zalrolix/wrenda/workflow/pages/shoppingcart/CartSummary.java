/*
 * Holds one cart or order price summary and turns it into Android row views. Two static parsers
 * fill a CartSummary passed in by the caller from a server JSON response, which may be nested
 * under orderInfo. They read promo text, money amounts, shipping time, upsell offers and line
 * items, then push subtotal and total into the OrderManager singleton. convertResponseToOrderInfo
 * picks one of three item layouts: a deals path handed to MyDealsNavigator, a flat per-size path
 * for the isFP product, and a per-book path that fills books and bookItemsById;
 * selfServiceConvertResponseToOrderInfo reads the flat layout only. The layout builders then read
 * books or cartItemsByKey to inflate one row per item, and the instance lookups search
 * upsellItems, so a summary must be parsed before it is rendered or queried.
 */
package com.zalrolix.wrenda.workflow.pages.shoppingcart;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alnoro.freeprints.OrderManager;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.support.ExceptionUtils;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.devicedata.DeviceDataUtil;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.SizeTypeController;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.upsell.mydeals.MyDealsNavigator;
import com.zalrolix.wrendait.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable so a whole summary, with its nested shipping info, upsells and items, can be passed
 * as one object; that only works while CartItem and CartPhotoBook are serializable as well.
 */
public class CartSummary implements Serializable {
	private static final long serialVersionUID = 8789459233169093191L;

	// General
	public int itemTypeFlags = 0; // bit 1: FP item, bit 2: easel item
	/**
	 * Insertion order is the display order. The flat parsers key rows by product code or the
	 * shared free label and then reorder them with sortCartSummaryItem, while the per-book parser
	 * uses the size key plus a page or free suffix, or the bare size key.
	 */
	public LinkedHashMap<String, CartItem> cartItemsByKey = new LinkedHashMap<String, CartItem>(); // Item key -> CartItem
	/**
	 * In this class only the per-book branch appends here, adding the same objects it puts in
	 * cartItemsByKey.
	 */
	public ArrayList<CartItem> cartItems  = new ArrayList<CartItem>();

	/**
	 * Non-static, so each instance belongs to its enclosing summary and is serialized with it. The
	 * defaults below show only until a parser reaches its shipping step, since both parsers
	 * overwrite the name and the day range there.
	 */
	public class ShippingInfo implements Serializable{
		private static final long serialVersionUID = 378475286499671121L;
		public String shippingName = "Standard Shipping";
		public int minDays = 7;
		public int maxDays = 13;
	};
	public ShippingInfo shippingInfo = new ShippingInfo();

	/**
	 * Rebuilt after books are sorted, so iteration follows book index rather than response order.
	 */
	public LinkedHashMap<String, CartPhotoBook> bookItemsById = new LinkedHashMap<String, CartPhotoBook>(); // Book ID -> CartPhotoBook
	/**
	 * Filled in response order, then sorted in place by BookIndexComparator.
	 */
	public ArrayList<CartPhotoBook> books  = new ArrayList<CartPhotoBook>();

	/**
	 * Set only when the promo type is neither overlay nor deeplink and the response has a non-null
	 * promoCode; otherwise the value from an earlier parse is kept.
	 */
	public String promoCode;

	// General upselling items
	public static class UpsellItem implements Serializable {
		private static final long serialVersionUID = 548265561336451149L;
		public String upsellId;
		public String title;
		public float amount;
		public boolean selected;
		public boolean selectable;
		public boolean disabled;
		public boolean modified;
		public boolean withoutTax;
		public String discount;
		public String link;

		public String color;
		public String amountColor;
		public String amountDescription;
		public String priceDesc;
		public boolean isNew;
		public String amountTxt;
		public String upsellingGroup;
		public String upsellingGroupName;
		public String alertTitle;
		public String alert;
		public int order;
		public String thumbnail;

		/**
		 * -1 marks a response without a price key; a present but non-numeric price becomes NaN
		 * through optDouble.
		 */
		public float price;
		
		public UpsellItem(String id) {
			this.upsellId = id;
		}
	}

	/**
	 * Replaced by a new list from setupGeneralUpsellingData when the response has upsellings;
	 * getUpsellItem and getGroupedUpsellItems search this list.
	 */
	public ArrayList<UpsellItem> upsellItems = new ArrayList<UpsellItem>();
	
	/**
	 * Each description is filled only when promoType matches its kind (overlay, deeplink, user)
	 * and is reset to an empty string otherwise, so at most one of the three is non-empty after a
	 * parse.
	 */
	public String overlayPromoDescription;
	public String deeplinkPromoDescription;
	public String userPromoDescription;

	/**
	 * The money fields are overwritten only when their key is present and non-null; a missing key
	 * leaves the value from an earlier parse into the same object.
	 */
	public float subtotalWithoutCode = 0;
	public float subtotal = 0;

	public float shippingWithoutCode = 0;
	public float shipping = 0;
	public float taxWithoutCode = 0;
	public float tax  = 0;
	
	/**
	 * Derived, not read: subtotalWithoutCode + shippingWithoutCode + tax, for example 20 + 5 + 2 =
	 * 27.
	 */
	public float originalTotal = 0;
	public float total  = 0;
	public float newTotal  = 0;
	public float pssCustomerPaid = 0;

	/**
	 * Per-method shipping prices from all_shippings; ovnShipping is set only by
	 * convertResponseToOrderInfo.
	 */
	public float stdShipping = 0;
	public float expShipping = 0;
	public float ovnShipping = 0;

	/**
	 * Read with optInt, so it becomes 0 when the key is missing or not numeric.
	 */
	public int freeExceeded = 0;

	public String shippingText;
	
	public String sspo;
	
	public String orderId;
	
	public String orderType;
	
	public String orderCompleteTitle;
	public String orderCompleteMessage;
	
	/**
	 * The parsers here only ever set this to true, so once a cancelled book is seen it stays true
	 * for later parses into the same object.
	 */
	public boolean hasCancelledBook = false;
	
	public boolean pendingSync = false;

	// Convert response to Order info
	// from self service get oders
	public static void selfServiceConvertResponseToOrderInfo(JSONObject response, CartSummary orderInfo) {
		try {

			JSONObject jtemp;
			orderInfo.orderCompleteTitle = response.optString("order_complete_title");
			orderInfo.orderCompleteMessage = response.optString("order_complete_message");
			// Order fields may sit under orderInfo or at the top level, but the completion title
			// and message are always read from the top level.
			if(response.has("orderInfo")){
				jtemp = response.getJSONObject("orderInfo");
			}else{
				jtemp = response;
			}

			orderInfo.orderId = jtemp.optString("orderID");

			String promoType = "";
			if (!jtemp.isNull("promoType")) {
				promoType = jtemp.getString("promoType");
			}

			// promoType is matched case-insensitively; an absent or null type leaves all three
			// flags false.
			boolean overlayCode = promoType.equalsIgnoreCase("overlay");
			boolean deeplinkCode = promoType.equalsIgnoreCase("deeplink");
			boolean userCode = promoType.equalsIgnoreCase("user");

			orderInfo.freeExceeded = jtemp.optInt("freeExceeded");
			// Overlay and deeplink promos keep the previous promoCode, while user or any other
			// type reads it.
			if (!overlayCode && !deeplinkCode && !jtemp.isNull("promoCode")) {
				orderInfo.promoCode =jtemp.getString("promoCode");
				if(null != orderInfo.promoCode){
					orderInfo.promoCode = orderInfo.promoCode.trim();
				}
			}

			if (!jtemp.isNull("promo_description") && overlayCode) {
				orderInfo.overlayPromoDescription = jtemp.getString("promo_description");
				if(null != orderInfo.overlayPromoDescription){
					orderInfo.overlayPromoDescription = orderInfo.overlayPromoDescription.trim();
				}
			} else {
				orderInfo.overlayPromoDescription = "";
			}

			if (!jtemp.isNull("promo_description") && deeplinkCode) {
				orderInfo.deeplinkPromoDescription = jtemp.getString("promo_description");
				if(null != orderInfo.deeplinkPromoDescription){
					orderInfo.deeplinkPromoDescription = orderInfo.deeplinkPromoDescription.trim();
				}
			} else {
				orderInfo.deeplinkPromoDescription = "";
			}

			if (!jtemp.isNull("promo_description") && userCode) {
				orderInfo.userPromoDescription = jtemp.getString("promo_description");
				if(null != orderInfo.userPromoDescription){
					orderInfo.userPromoDescription = orderInfo.userPromoDescription.trim();
				}
			} else {
				orderInfo.userPromoDescription = "";
			}

			if (!jtemp.isNull("subtotal")) {
				orderInfo.subtotal = (float) jtemp.getDouble("subtotal");
			}

			if (!jtemp.isNull("subtotal_without_code")) {
				orderInfo.subtotalWithoutCode = (float) jtemp.getDouble("subtotal_without_code");
			}

			if (!jtemp.isNull("tax")) {
				orderInfo.tax = (float) jtemp.getDouble("tax");
			}

			if (!jtemp.isNull("tax_without_code")) {
				orderInfo.taxWithoutCode = (float) jtemp.getDouble("tax_without_code");
			}

			if (!jtemp.isNull("shipping")) {
				orderInfo.shipping = (float) jtemp.getDouble("shipping");
			}

			if (!jtemp.isNull("shipping_without_code")) {
				orderInfo.shippingWithoutCode = (float) jtemp.getDouble("shipping_without_code");
			}

			if (!jtemp.isNull("total")) {
				orderInfo.total = (float) jtemp.getDouble("total");
			}

			// getDouble throws when std or exp is missing, which jumps to the outer catch and
			// skips everything below, including items and the OrderManager totals.
			if (!jtemp.isNull("all_shippings")) {
				JSONObject joShip = jtemp.getJSONObject("all_shippings");
				orderInfo.stdShipping = (float) joShip.getDouble("std");
				orderInfo.expShipping = (float) joShip.getDouble("exp");
			}

			if (!jtemp.isNull("shipping_text")) {
				orderInfo.shippingText = jtemp.optString("shipping_text");
			}

			// optString yields an empty string when shipping_name is absent, and the colon is
			// appended only to a non-empty name.
			orderInfo.shippingInfo.shippingName = jtemp.optString("shipping_name");

			if(!TextUtils.isEmpty(orderInfo.shippingInfo.shippingName)){
				orderInfo.shippingInfo.shippingName += ":";
			}

			// shipping_time wins when present, and a missing min or max in it becomes 0 through
			// optInt. Otherwise the range comes from DeveloperPreferences: overnight, express, or
			// standard for an empty or any other method.
			JSONObject shippingTime = jtemp.optJSONObject("shipping_time");
			if(shippingTime != null) {
				orderInfo.shippingInfo.minDays = shippingTime.optInt("min");
				orderInfo.shippingInfo.maxDays = shippingTime.optInt("max");
			}else{
				if(jtemp.has("shipMethod")){
					String shipMethod = jtemp.optString("shippingMethod");
					if(TextUtils.isEmpty(shipMethod)){
						orderInfo.shippingInfo.minDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayStdMin);
						orderInfo.shippingInfo.maxDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayStdMax);

					}else{
						if(TextUtils.isEmpty(orderInfo.shippingInfo.shippingName)){
							orderInfo.shippingInfo.shippingName = jtemp.optString("shipMethod") +":";
						}
						if(PBCart.OVERNIGHT_SHIP_KEY.equals(shipMethod)){
							orderInfo.shippingInfo.minDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayOvnMin);
							orderInfo.shippingInfo.maxDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayOvnMax);
						}else if(PBCart.EXPRESS_SHIP_KEY.equals(shipMethod)){
							orderInfo.shippingInfo.minDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayExpMin);
							orderInfo.shippingInfo.maxDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayExpMax);
						}else{
							orderInfo.shippingInfo.minDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayStdMin);
							orderInfo.shippingInfo.maxDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayStdMax);
						}
					}
				}else{
					orderInfo.shippingInfo.minDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayStdMin);
					orderInfo.shippingInfo.maxDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayStdMax);
				}

			}
			
			// Computed after the amounts above, so it uses this response's values wherever they
			// were present.
			orderInfo.originalTotal = orderInfo.subtotalWithoutCode + orderInfo.shippingWithoutCode + orderInfo.tax;
			
			// Items
			orderInfo.itemTypeFlags = 0;
			// Items are rebuilt from scratch here, but this parser does not clear books, upsells
			// or cartItems.
			orderInfo.cartItemsByKey.clear();
			if (jtemp.has("items")) {
				try {
					JSONObject items = jtemp.getJSONObject("items");
					if (items.length() > 0) {
						JSONArray itemNames = items.names();
						// The free label is looked up once, and every free row is stored under it.
						SizeTypeController.SizeTypeDescription freeSizeTypeDescription = SizeTypeController.sharedController().getFreeSizeTypeDescription();
						for (int i = 0; i < itemNames.length(); i++) {
							String sizeKey = itemNames.getString(i); 
							String productCode = SizeTypeController.convertFromResponseSizeKey(sizeKey);
							JSONObject itemObj = items.getJSONObject(sizeKey);

							// regqQuantity is the paid count: qty 5 with free 2 gives a free row
							// of 2 and a regular row of 3, and each non-easel row is added only
							// for a positive count.
							int freeQuantity = itemObj.getInt("free");
							int regqQuantity = itemObj.getInt("qty") - freeQuantity;

							// Non-easel codes set bit 1 and may produce up to two rows. Easel
							// codes set bit 2 and always produce one row keyed by product code,
							// even when the paid count is zero or negative.
							if (!SizeTypeController.isEaselType(productCode)) { // FP Cart item
								orderInfo.itemTypeFlags |= 1;
								
								if (freeQuantity > 0) {
									CartItem freeItem = new CartItem();
									freeItem.selectedCount = freeQuantity;
									freeItem.selected = true;
									// The free row drops "Free" from the product code, and because
									// every free row shares the free label key, a later size with
									// free copies replaces an earlier one.
									freeItem.productCode = productCode.replace("Free", "");
									freeItem.imagePath = itemObj.optString("caption");
									freeItem.promoApplied = itemObj.optBoolean("upsold");
									// hasUpsell carries is_cancelled and pageCount carries
									// item_sort_index; pageCount is the value sortCartSummaryItem
									// orders by.
									freeItem.hasUpsell = AppUtils.optBoolean(itemObj, "is_cancelled", false);
									freeItem.pageCount = itemObj.optInt("item_sort_index",0);
								
									orderInfo.cartItemsByKey.put(freeSizeTypeDescription.freeLabel, freeItem);
								}

								if (regqQuantity > 0) {
									CartItem regularItem = new CartItem();
									regularItem.selectedCount = regqQuantity;

									// CartItem fields hold response values under other names here:
									// shippingCost is price, unitPrice is discount_price, discount
									// is amount, totalPrice is discount_amount and taxAmount is
									// voucher. A missing key throws.
									regularItem.shippingCost = (float) itemObj.getDouble("price");
									regularItem.unitPrice = (float) itemObj.getDouble("discount_price");
									regularItem.discount = (float) itemObj.getDouble("amount");
									regularItem.totalPrice = (float) itemObj.getDouble("discount_amount");
									regularItem.taxAmount = (float) itemObj.getDouble("voucher");
									regularItem.promoApplied = itemObj.optBoolean("upsold");
									regularItem.productCode = productCode;
									regularItem.imagePath = itemObj.optString("caption");
									regularItem.pageCount = itemObj.optInt("item_sort_index",0);
									regularItem.hasUpsell = AppUtils.optBoolean(itemObj, "is_cancelled", false);
									orderInfo.cartItemsByKey.put(productCode, regularItem);
								}
							} else { // Easel item
								orderInfo.itemTypeFlags |= 2;
								
								CartItem easelItem = new CartItem();
								easelItem.selectedCount = regqQuantity;
								easelItem.shippingCost = (float) itemObj.getDouble("price");
								easelItem.unitPrice = (float) itemObj.getDouble("discount_price");
								easelItem.discount = (float) itemObj.getDouble("amount");
								easelItem.totalPrice = (float) itemObj.getDouble("discount_amount");
								easelItem.taxAmount = (float) itemObj.getDouble("voucher");
								easelItem.promoApplied = itemObj.optBoolean("upsold");
								easelItem.imagePath = itemObj.optString("caption");
								easelItem.pageCount = itemObj.optInt("item_sort_index",0);
								easelItem.productCode = productCode;
								easelItem.hasUpsell = AppUtils.optBoolean(itemObj, "is_cancelled", false);
								orderInfo.cartItemsByKey.put(productCode, easelItem);
							}
						}
						
						// Reorders the rows by item_sort_index once all of them are in the map.
						sortCartSummaryItem(orderInfo.cartItemsByKey);
					}
				} catch (Exception e) {
					PhotoBookLogger.sendExceptionToGA(e);
				}
			}
			
			// The totals reach OrderManager only when parsing got this far without an exception.
			OrderManager.getInstance().setSubTotal(orderInfo.subtotal);
			OrderManager.getInstance().setTotal(orderInfo.total);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses a price or cart response into orderInfo and returns false after a failing step is
	 * logged through logPriceMismatch. The work runs in three try blocks: header fields, shipping
	 * time, then promos, amounts, upsells and items. A failure in the shipping block is only
	 * printed and parsing goes on, while a failure in the first or last block returns false with
	 * the object partly filled.
	 */
	public static boolean convertResponseToOrderInfo(JSONObject response, CartSummary orderInfo) {
		JSONObject jtemp = response;
		try {

			// Deal with banners info.
			JSONObject bannerTemp = response.optJSONObject("banners_on_shopping_cart");
			if(bannerTemp != null){
				SecurePreferenceManager.instance().putString("banners_live_text", bannerTemp.toString());
			} else {
				SecurePreferenceManager.instance().remove("banners_live_text");
			}

			orderInfo.orderCompleteTitle = response.optString("order_complete_title");
			orderInfo.orderCompleteMessage = response.optString("order_complete_message");
			
			if(response.has("orderInfo")){
				jtemp = response.getJSONObject("orderInfo");
			}else{
				jtemp = response;
			}

			orderInfo.orderId = jtemp.optString("orderID");
			// Handle device data
			if(!jtemp.isNull("is_collect_devicedata")) {
				DeviceDataUtil.setEnableCollectDeviceData(AppUtils.optBoolean(jtemp, "is_collect_devicedata", false));
			}
		} catch (Exception ex) {
			// If the failure came before orderInfo was unwrapped, jtemp still points at the whole
			// response, so the logged server total is read from whichever object was reached.
			logPriceMismatch(jtemp, ex);
			return false;
		}

		try {
			// The shipping name and day range follow the same rules as in
			// selfServiceConvertResponseToOrderInfo.
			orderInfo.shippingInfo.shippingName = jtemp.optString("shipping_name");

			if(!TextUtils.isEmpty(orderInfo.shippingInfo.shippingName)){
				orderInfo.shippingInfo.shippingName += ":";
			}

			JSONObject shippingTime = jtemp.optJSONObject("shipping_time");
			if(shippingTime != null) {
				orderInfo.shippingInfo.minDays = shippingTime.optInt("min");
				orderInfo.shippingInfo.maxDays = shippingTime.optInt("max");
			}else{
				if(jtemp.has("shipMethod")){
					String shipMethod = jtemp.optString("shippingMethod");
					if(TextUtils.isEmpty(shipMethod)){
						orderInfo.shippingInfo.minDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayStdMin);
						orderInfo.shippingInfo.maxDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayStdMax);

					}else{
						if(TextUtils.isEmpty(orderInfo.shippingInfo.shippingName)){
							orderInfo.shippingInfo.shippingName = jtemp.optString("shipMethod") +":";
						}
						if(PBCart.OVERNIGHT_SHIP_KEY.equals(shipMethod)){
							orderInfo.shippingInfo.minDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayOvnMin);
							orderInfo.shippingInfo.maxDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayOvnMax);
						}else if(PBCart.EXPRESS_SHIP_KEY.equals(shipMethod)){
							orderInfo.shippingInfo.minDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayExpMin);
							orderInfo.shippingInfo.maxDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayExpMax);
						}else{
							orderInfo.shippingInfo.minDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayStdMin);
							orderInfo.shippingInfo.maxDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayStdMax);
						}
					}
				}else{
					orderInfo.shippingInfo.minDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayStdMin);
					orderInfo.shippingInfo.maxDays = DeveloperPreferences.getShippingDay(DeveloperPreferences.FBYShippingDayType.FBYShippingDayStdMax);
				}

			}
			
		} catch (Exception e) {
			// Only printStackTrace sits in this try, so a shipping failure is printed and parsing
			// continues with the promo block.
			try{
				e.printStackTrace();
			}catch(Exception ex){
				logPriceMismatch(jtemp, ex);
				return false;
			}

		}

		try{
			String promoType = "";
			if (!jtemp.isNull("promoType")) {
				promoType = jtemp.getString("promoType");
			}
			
			boolean overlayCode = promoType.equalsIgnoreCase("overlay");
			boolean deeplinkCode = promoType.equalsIgnoreCase("deeplink");
			boolean userCode = promoType.equalsIgnoreCase("user");
			
			orderInfo.freeExceeded = jtemp.optInt("freeExceeded");
			if (!overlayCode && !deeplinkCode && !jtemp.isNull("promoCode")) {
				orderInfo.promoCode =jtemp.getString("promoCode");
				if(null != orderInfo.promoCode){
					orderInfo.promoCode = orderInfo.promoCode.trim();
				}
			}

			if (!jtemp.isNull("promo_description") && overlayCode) {
				orderInfo.overlayPromoDescription = jtemp.getString("promo_description");
				if(null != orderInfo.overlayPromoDescription){
					orderInfo.overlayPromoDescription = orderInfo.overlayPromoDescription.trim();
				}
			} else {
				orderInfo.overlayPromoDescription = "";
			}

			if (!jtemp.isNull("promo_description") && deeplinkCode) {
				orderInfo.deeplinkPromoDescription = jtemp.getString("promo_description");
				if(null != orderInfo.deeplinkPromoDescription){
					orderInfo.deeplinkPromoDescription = orderInfo.deeplinkPromoDescription.trim();
				}
			} else {
				orderInfo.deeplinkPromoDescription = "";
			}

			if (!jtemp.isNull("promo_description") && userCode) {
				orderInfo.userPromoDescription = jtemp.getString("promo_description");
				if(null != orderInfo.userPromoDescription){
					orderInfo.userPromoDescription = orderInfo.userPromoDescription.trim();
				}
			} else {
				orderInfo.userPromoDescription = "";
			}

			// sspo is read only by this parser.
			if (!jtemp.isNull("sspo")) {
				orderInfo.sspo = jtemp.getString("sspo");
			}

			if (!jtemp.isNull("subtotal")) {
				orderInfo.subtotal = (float) jtemp.getDouble("subtotal");
			}

			if (!jtemp.isNull("subtotal_without_code")) {
				orderInfo.subtotalWithoutCode = (float) jtemp.getDouble("subtotal_without_code");
			}

			if (!jtemp.isNull("tax")) {
				orderInfo.tax = (float) jtemp.getDouble("tax");
			}

			if (!jtemp.isNull("tax_without_code")) {
				orderInfo.taxWithoutCode = (float) jtemp.getDouble("tax_without_code");
			}

			if (!jtemp.isNull("shipping")) {
				orderInfo.shipping = (float) jtemp.getDouble("shipping");
			}

			if (!jtemp.isNull("shipping_without_code")) {
				orderInfo.shippingWithoutCode = (float) jtemp.getDouble("shipping_without_code");
			}

			if (!jtemp.isNull("total")) {
				orderInfo.total = (float) jtemp.getDouble("total");
			}

			// new_total and pss_customer_paid are read only here, not by the self-service parser.
			if (!jtemp.isNull("new_total")) {
				orderInfo.newTotal = (float) jtemp.getDouble("new_total");
			}

			if (!jtemp.isNull("pss_customer_paid")) {
				orderInfo.pssCustomerPaid = (float) jtemp.getDouble("pss_customer_paid");
			}

			// optDouble returns NaN for a missing std, exp or ovn, so unlike the self-service
			// parser a partial all_shippings does not stop parsing.
			if (!jtemp.isNull("all_shippings")) {
				JSONObject joShip = jtemp.getJSONObject("all_shippings");
				orderInfo.stdShipping = (float) joShip.optDouble("std");
				orderInfo.expShipping = (float) joShip.optDouble("exp");
				orderInfo.ovnShipping = (float) joShip.optDouble("ovn");
			}

			if (!jtemp.isNull("shipping_text")) {
				orderInfo.shippingText = jtemp.optString("shipping_text");
			}
			
			orderInfo.originalTotal = orderInfo.subtotalWithoutCode + orderInfo.shippingWithoutCode + orderInfo.tax;
			
			// Items
			orderInfo.itemTypeFlags = 0;
			// Every item collection is cleared before it is refilled, so nothing from an earlier
			// response is kept; upsellItems is cleared even when this response has no upsellings.
			orderInfo.cartItemsByKey.clear();
			
			// Reset the item array
			orderInfo.cartItems.clear();
			orderInfo.bookItemsById.clear();
			orderInfo.books.clear();
			orderInfo.upsellItems.clear();
			String strTemp = "";
			// Upsellings
			if (jtemp.has("upsellings")) {
				try {
					// setupGeneralUpsellingData catches JSON errors itself and returns the items
					// parsed so far; any other exception lands here and leaves the emptied list.
					orderInfo.upsellItems = setupGeneralUpsellingData(jtemp);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			orderInfo.orderType = jtemp.optString("order_type");
			// Three item layouts: the deals workflow, or an order_type of FP, hands items to
			// MyDealsNavigator; otherwise the isFP product reads flat per-size items; anything
			// else reads items grouped by book.
			if (MyDealsHelper.getInstance().isEnterMyDealsWorkflow() || TextUtils.equals(orderInfo.orderType, "FP")) {
				MyDealsNavigator.getInstance().convertItemsToOrderInfo(jtemp, orderInfo);
			} else if(PAProductManager.getInstance().isFP()) { // FP app
				// Items
				if (jtemp.has("items")) {
					try {
						JSONObject items = jtemp.getJSONObject("items");
						if (items.length() > 0) {
							JSONArray itemNames = items.names();
							SizeTypeController.SizeTypeDescription freeSizeTypeDescription = SizeTypeController.sharedController().getFreeSizeTypeDescription();
							for (int i = 0; i < itemNames.length(); i++) {
								String sizeKey = itemNames.getString(i); 
								String productCode = SizeTypeController.convertFromResponseSizeKey(sizeKey);
								JSONObject itemObj = items.getJSONObject(sizeKey);

								int freeQuantity = itemObj.getInt("free");
								int regqQuantity = itemObj.getInt("qty") - freeQuantity;

								// Same flat layout as the self-service parser, but optDouble
								// defaults of 0 mean missing numbers never throw, and unitPrice
								// and totalPrice copy price and amount instead of discount_price
								// and discount_amount.
								if (!SizeTypeController.isEaselType(productCode)) { // FP Cart item
									orderInfo.itemTypeFlags |= 1;
									
									if (freeQuantity > 0) {
										CartItem freeItem = new CartItem();
										freeItem.selectedCount = freeQuantity;
										freeItem.selected = true;
										freeItem.productCode = productCode.replace("Free", "");
										freeItem.imagePath = itemObj.optString("caption");
										// Free rows are zero-priced except taxAmount, which still
										// carries voucher; a unitPrice of 0 is what the layout
										// builders show as FREE.
										freeItem.shippingCost = 0;
										freeItem.unitPrice = 0;
										freeItem.discount = 0;
										freeItem.totalPrice = 0;
										freeItem.taxAmount = (float)itemObj.optDouble("voucher", 0);
										freeItem.promoApplied = itemObj.optBoolean("upsold");
										freeItem.pageCount = itemObj.optInt("item_sort_index",0);
										freeItem.hasUpsell = AppUtils.optBoolean(itemObj, "is_cancelled", false);
										
										orderInfo.cartItemsByKey.put(freeSizeTypeDescription.freeLabel, freeItem);
									}

									if (regqQuantity > 0) {
										CartItem regularItem = new CartItem();
										regularItem.selectedCount = regqQuantity;

										regularItem.shippingCost = (float) itemObj.optDouble("price", 0);
										regularItem.unitPrice = regularItem.shippingCost;
										regularItem.discount = (float) itemObj.optDouble("amount",  0);
										regularItem.totalPrice = regularItem.discount;
										regularItem.taxAmount = (float) itemObj.optDouble("voucher", 0);
										regularItem.promoApplied = itemObj.optBoolean("upsold");
										regularItem.productCode = productCode;
										regularItem.imagePath = itemObj.optString("caption");
										regularItem.pageCount = itemObj.optInt("item_sort_index",0);
										regularItem.hasUpsell = AppUtils.optBoolean(itemObj, "is_cancelled", false);
										
										orderInfo.cartItemsByKey.put(productCode, regularItem);
									}
								} else { // Easel item
									orderInfo.itemTypeFlags |= 2;
									
									CartItem easelItem = new CartItem();
									easelItem.selectedCount = regqQuantity;
									easelItem.shippingCost = (float) itemObj.optDouble("price", 0);
									easelItem.unitPrice = easelItem.shippingCost;
									easelItem.discount = (float) itemObj.optDouble("amount",  0);
									easelItem.totalPrice = easelItem.discount;
									easelItem.taxAmount = (float) itemObj.optDouble("voucher", 0);
									easelItem.promoApplied = itemObj.optBoolean("upsold");
									easelItem.imagePath = itemObj.optString("caption");
									easelItem.pageCount = itemObj.optInt("item_sort_index",0);
									easelItem.productCode = productCode;
									easelItem.hasUpsell = AppUtils.optBoolean(itemObj, "is_cancelled", false);
									
									orderInfo.cartItemsByKey.put(productCode, easelItem);
								}
							}
							
							sortCartSummaryItem(orderInfo.cartItemsByKey);
						}
					} catch (Exception e) {
						PhotoBookLogger.sendExceptionToGA(e);
					}
				}
				
				setupUpsellingData(jtemp);
			} else{ // photobook app
				// Three maps collect page, free and paid rows across all books before they are
				// copied into cartItemsByKey, so rows from different books with the same size key
				// overwrite each other within each map.
				HashMap<String, CartItem> pageMap = new HashMap<String, CartItem>();
				HashMap<String, CartItem> freeItemMap = new HashMap<String, CartItem>();
				HashMap<String, CartItem> itemMap = new HashMap<String, CartItem>();
				try {
					if (jtemp.has("items")) {
						JSONObject items = jtemp.getJSONObject("items");
						if (items.length() > 0) {
							JSONArray itemNames = items.names();
							for (int i = 0; i < itemNames.length(); i++) {
								// strTemp is the book ID; the same value is stored on the book
								// below.
								strTemp = itemNames.getString(i); 
								JSONObject itemObj = items.getJSONObject(strTemp);
								CartPhotoBook cartPhotoBook = new CartPhotoBook();
								// Each book is added before its fields are read. A book whose
								// parse throws midway stays in the list as far as it got, and the
								// sort and bookItemsById rebuild below are skipped.
								orderInfo.books.add(cartPhotoBook);
								cartPhotoBook.setBookID(itemNames.getString(i));
								if(itemObj.has("index")){
									cartPhotoBook.setIndex(itemObj.getInt("index"));
								}
								// Only the string value "1" marks cancellation, and it also sets
								// the summary-wide hasCancelledBook.
								if("1".equals(itemObj.optString("is_cancelled"))){
									orderInfo.hasCancelledBook = true;
									cartPhotoBook.setCancelled(true);
								}else{
									cartPhotoBook.setCancelled(false);
								}
								
								// Per-book upsells use setupUpsellingData, which treats order as
								// 1-based.
								if (itemObj.has("upsellings")) {
									cartPhotoBook.setUpsellings(setupUpsellingData(itemObj));
								}
								if(itemObj.has("items")){
									JSONObject itemsSon = itemObj.getJSONObject("items");
									JSONArray itemSonNames = itemsSon.names();
									for(int j=0;j<itemSonNames.length();j++){
										CartItem cartItem = null;
										String key = itemSonNames.getString(j);
										JSONObject itemSonObj = itemsSon.getJSONObject(key);
										// A sub-item with a caption becomes a displayed row in the
										// book and in pageMap. The free and paid checks below add
										// rows independently, so one sub-item can yield up to
										// three CartItems.
										if(itemSonObj.has("caption")){
											cartItem = new CartItem();
											// Field reuse here: shippingCost holds discount_price,
											// currency holds discount_amount, upsellCount holds
											// free, priceText holds the size key that
											// SizeKeyComparator sorts on, and sizeText holds
											// caption_cart.
											cartItem.totalPrice = (float)itemSonObj.optDouble("amount");
											cartItem.quantity = itemSonObj.optInt("photos");
											cartItem.upsellCount = itemSonObj.optInt("free");
											cartItem.unitPrice = (float)itemSonObj.optDouble("price");
											cartItem.shippingCost = (float)itemSonObj.optDouble("discount_price");
											cartItem.imagePath = itemSonObj.optString("caption");
											cartItem.selectedCount = itemSonObj.optInt("qty");
											cartItem.currency = itemSonObj.optString("discount_amount");
											cartItem.priceText = key;
											cartItem.sizeText = itemSonObj.optString("caption_cart");
											pageMap.put(key+"page", cartItem);
											cartPhotoBook.getItems().add(cartItem);
										}
										// Free rows need free > 0 and paid rows need qty - free >
										// 0: qty 3 with free 1 gives both, while qty 2 with free 2
										// gives only the free row. Both copy the full qty into
										// selectedCount.
										if (itemSonObj.has("free") && itemSonObj.optInt("free") > 0) {
											CartItem cartItem2 = new CartItem();	
											cartItem2.totalPrice = (float) itemSonObj.optDouble("amount");
											cartItem2.quantity = itemSonObj.optInt("photos");
											cartItem2.upsellCount = itemSonObj.optInt("free");
											cartItem2.unitPrice = (float) itemSonObj.optDouble("price");
											cartItem2.shippingCost = (float) itemSonObj.optDouble("discount_price");
											cartItem2.imagePath = itemSonObj.optString("caption");
											cartItem2.selectedCount = itemSonObj.optInt("qty");
											cartItem2.currency = itemSonObj.optString("discount_amount");
											cartItem2.priceText = key;
											freeItemMap.put(key+"free", cartItem2);
										}
										if (itemSonObj.has("free") && (itemSonObj.optInt("qty", 0) - itemSonObj.optInt("free", 0)) > 0) {
											CartItem cartItem3 = new CartItem();	
											cartItem3.totalPrice = (float) itemSonObj.optDouble("amount");
											cartItem3.quantity = itemSonObj.optInt("photos");
											cartItem3.upsellCount = itemSonObj.optInt("free");
											cartItem3.unitPrice = (float) itemSonObj.optDouble("price");
											cartItem3.shippingCost = (float) itemSonObj.optDouble("discount_price");
											cartItem3.imagePath = itemSonObj.optString("caption");
											cartItem3.selectedCount = itemSonObj.optInt("qty");
											cartItem3.currency = itemSonObj.optString("discount_amount");
											cartItem3.priceText = key;
											itemMap.put(key, cartItem3);
										}
									}
									// Rows within a book are sorted by size key text.
									Collections.sort(cartPhotoBook.getItems(), new SizeKeyComparator());
								}
							}
						}
						// Books are sorted by index before the id map is rebuilt, so bookItemsById
						// follows the same order.
						Collections.sort(orderInfo.books, new BookIndexComparator());
						for(CartPhotoBook cartPhotoBook : orderInfo.books){
							orderInfo.bookItemsById.put(cartPhotoBook.getBookID(), cartPhotoBook);
						}
					}
				} catch (Exception e) {
					PhotoBookLogger.sendExceptionToGA(e);
				}
				// HashMap iteration order is unspecified, so within each group rows reach
				// cartItemsByKey and cartItems in hash order; the groups themselves go page, then
				// free, then paid.
				for(String key : pageMap.keySet()){
					orderInfo.cartItemsByKey.put(key, pageMap.get(key));
					orderInfo.cartItems.add(pageMap.get(key));
				}
				for(String key : freeItemMap.keySet()){
					orderInfo.cartItemsByKey.put(key, freeItemMap.get(key));
					orderInfo.cartItems.add(freeItemMap.get(key));
				}
				for(String key : itemMap.keySet()){
					orderInfo.cartItemsByKey.put(key, itemMap.get(key));
					orderInfo.cartItems.add(itemMap.get(key));
				}
			}
			
			// Both totals are pushed to OrderManager, and total is also kept in preferences under
			// cart_price_total.
			OrderManager.getInstance().setSubTotal(orderInfo.subtotal);
			OrderManager.getInstance().setTotal(orderInfo.total);

			// Record total in preferences
			SecurePreferenceManager.instance().putFloat("cart_price_total", orderInfo.total);
			
			// Mismatched price logging
			if(OrderManager.getInstance().getTotal() < 0){
				// A negative total is reported without an exception, and the method still returns
				// true.
				logPriceMismatch(jtemp, null);
			}
		}catch (Exception ex){
			logPriceMismatch(jtemp, ex);
			return false;
		}

		return true;

	}

	/**
	 * Sends a get_price_log event comparing the OrderManager total, the PBCart total and the total
	 * in the response, with the stack trace only when ex is not null. Every failure here is
	 * printed and swallowed, so logging never throws back into the parser.
	 */
	private static void logPriceMismatch(JSONObject response, Exception ex){
		try {
			HashMap<String, Object> eventParams = new HashMap<String, Object>();
			if (null != ex) {
				eventParams.put("exception", ExceptionUtils.getStacktraceStr(ex));
			}
			eventParams.put("cart_manager_price_total", OrderManager.getInstance().getTotal());
			eventParams.put("pb_cart_price_total", PBCart.getInstance().getTotal());
			try {
				// optDouble gives NaN when total is missing.
				eventParams.put("server_price_total", response.optDouble("total"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			PhotoBookAPI.getsInstance().trackEventWithCustomTypes("get_price_log", eventParams, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills a four-column row by child position: 0 is the count, 1 the caption, 2 the unit price,
	 * 3 the line total or cancelled status. A unit price within 0.0001 of zero shows FREE, in red
	 * when needRed is set and spinner_focus otherwise. For a cancelled book, column 3 shows the
	 * cancelled text in red instead of a total.
	 */
	private static void bindCartItemRow(CartPhotoBook cartPhotoBook, LinearLayout itemLayout, CartItem item, Context context, boolean needRed){
		((TextView)itemLayout.getChildAt(0)).setText(String.format(Locale.getDefault(), "%d", item.selectedCount));
		// Turns literal backslash-r backslash-n text in a caption into a real line break.
		String imgPath = item.imagePath != null ?  item.imagePath.replace("\\r\\n", "\r\n") : item.imagePath;
		((TextView)itemLayout.getChildAt(1)).setText(imgPath);
		if (cartPhotoBook.isCancelled()) {
			if (Math.abs(item.unitPrice) < 0.0001f) {
				((TextView)itemLayout.getChildAt(2)).setText(CountryLocale.getString(R.string.strFREE));
				((TextView)itemLayout.getChildAt(2)).setTextColor(ContextCompat.getColor(context, (needRed?R.color.clrRed:R.color.spinner_focus)));
			} else {
				((TextView)itemLayout.getChildAt(2)).setText(CountryLocale.getRegionPrice(item.unitPrice));
			}
			
			((TextView)itemLayout.getChildAt(3)).setText(CountryLocale.getString(R.string.TXT_ORDER_STATE_CANCLLED));
			((TextView)itemLayout.getChildAt(3)).setTextColor(ContextCompat.getColor(context, R.color.clrRed));
		} else {
			if (Math.abs(item.unitPrice) <= 0.0001f) {
				((TextView)itemLayout.getChildAt(2)).setText(CountryLocale.getString(R.string.strFREE));
				((TextView)itemLayout.getChildAt(3)).setText(CountryLocale.getString(R.string.strFREE));
				((TextView)itemLayout.getChildAt(2)).setTextColor(ContextCompat.getColor(context, needRed?R.color.clrRed:R.color.spinner_focus));
				((TextView)itemLayout.getChildAt(3)).setTextColor(ContextCompat.getColor(context, (needRed?R.color.clrRed:R.color.spinner_focus)));
			} else {
				((TextView)itemLayout.getChildAt(2)).setText(CountryLocale.getRegionPrice(item.unitPrice));
				((TextView)itemLayout.getChildAt(3)).setText(CountryLocale.getRegionPrice(item.totalPrice));
			}
		}
	}
	
	/**
	 * Builds one vertical layout for a list of books, with one inflated row per item and a thin
	 * divider after each book. The first row, and any row with the same caption as the first, is
	 * filled by bindCartItemRow. Other rows leave the count blank and show FREE per column when
	 * the unit or total price is near zero.
	 */
	public static LinearLayout convertResponseToLinearLayout(Context context, ArrayList<CartPhotoBook> items, boolean needRed) {
		LinearLayout cartLayout = new LinearLayout(context);
		cartLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		for(CartPhotoBook cartPhotoBook : items){
			ArrayList<CartItem> cartItems = cartPhotoBook.getItems();
			for (int i = 0; i < cartItems.size(); i++) {
				CartItem cartItem = cartItems.get(i);
				// Inflated without a parent, so the root's layout_ attributes in the XML are
				// ignored and addView supplies defaults.
				LinearLayout suitItemLayout = (LinearLayout) layoutInflater.inflate(R.layout.common_cart_item_linearlayout, null);
				
				if(i==0){
					bindCartItemRow(cartPhotoBook, suitItemLayout, cartItem,context, needRed);
				}else{
					// Compares each caption with the first row's, so the first row's caption must
					// not be null.
					if(cartItems.get(0).imagePath.equals(cartItem.imagePath)){
						bindCartItemRow(cartPhotoBook, suitItemLayout, cartItem,context, needRed);
					}else{
						((TextView)suitItemLayout.getChildAt(0)).setText("");
						String imgPath = cartItem.imagePath != null ?  cartItem.imagePath.replace("\\r\\n", "\r\n") : cartItem.imagePath;
						((TextView)suitItemLayout.getChildAt(1)).setText(imgPath);
						// Rows of a cancelled book show the unit price even at zero, followed by
						// the cancelled label in red.
						if (cartPhotoBook.isCancelled()) {
							((TextView)suitItemLayout.getChildAt(2)).setText(CountryLocale.getRegionPrice(cartItem.unitPrice));
							
							((TextView)suitItemLayout.getChildAt(3)).setText(CountryLocale.getString(R.string.TXT_ORDER_STATE_CANCLLED));
							((TextView)suitItemLayout.getChildAt(3)).setTextColor(ContextCompat.getColor(context, R.color.clrRed));
						} else {
							if (Math.abs(cartItem.unitPrice) < 0.0001f) {
								((TextView)suitItemLayout.getChildAt(2)).setText(CountryLocale.getString(R.string.TXT_FREE));
								((TextView)suitItemLayout.getChildAt(2)).setTextColor(ContextCompat.getColor(context, (needRed?R.color.clrRed:R.color.spinner_focus)));
							} else {
								((TextView)suitItemLayout.getChildAt(2)).setText(CountryLocale.getRegionPrice(cartItem.unitPrice));
							}
							
							if (Math.abs(cartItem.totalPrice) < 0.0001f) {
								((TextView)suitItemLayout.getChildAt(3)).setText(CountryLocale.getString(R.string.TXT_FREE));
								((TextView)suitItemLayout.getChildAt(3)).setTextColor(ContextCompat.getColor(context, needRed?R.color.clrRed:R.color.spinner_focus));
							} else {
								((TextView)suitItemLayout.getChildAt(3)).setText(CountryLocale.getRegionPrice(cartItem.totalPrice));
							}
						}
					}
				}
				cartLayout.addView(suitItemLayout);
			}
			View divider = new View(context);
			// The divider is 0.7 dp converted to pixels, with a 10-pixel bottom margin because
			// setMargins takes pixels.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),0.7f));
			lp.setMargins(0, 0, 0, 10);
			divider.setBackgroundColor(ContextCompat.getColor(context, R.color.clr_sliding_menu_divide));
			cartLayout.addView(divider, lp);
		}
		return cartLayout;
	}
	
	/**
	 * Same as above with needRed false, so FREE prices use spinner_focus.
	 */
	public static LinearLayout convertResponseToLinearLayout(Context context, ArrayList<CartPhotoBook> items) {
		return convertResponseToLinearLayout(context, items, false);
	}
	
	/**
	 * Builds one row per entry of cartItemsByKey in map order, which is why the flat parsers sort
	 * the map first. orderConfirmLayout picks the confirmation row layout, and both layouts must
	 * contain the four ids looked up below.
	 */
	public static LinearLayout convertResponseToLinearLayout(Context context, LinkedHashMap<String, CartItem> cartItemsByKey, boolean needRed, boolean orderConfirmLayout) {
		LinearLayout cartLayout = new LinearLayout(context);
		cartLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		String[] itemKeys = cartItemsByKey.keySet().toArray(new String[0]);
		for (int i = 0; i < itemKeys.length; i++) {
			CartItem cartItem = cartItemsByKey.get(itemKeys[i]);
			LinearLayout suitItemLayout;
			if (orderConfirmLayout) {
				suitItemLayout = (LinearLayout) layoutInflater.inflate(R.layout.fp_order_confirm_item_linearlayout, null);
			} else {
				suitItemLayout = (LinearLayout) layoutInflater.inflate(R.layout.common_cart_item_linearlayout, null);
			}
			((TextView)suitItemLayout.findViewById(R.id.lbCommonCount)).setText(String.format(Locale.getDefault(), "%d", cartItem.selectedCount));
			// An empty caption falls back to the standard title for the product code from
			// SizeTypeController.
			String sizeTitle = !TextUtils.isEmpty(cartItem.imagePath) ? cartItem.imagePath : SizeTypeController.sharedController().findSizeTypeDescription(cartItem.productCode).standardTitle;
			((TextView)suitItemLayout.findViewById(R.id.lblCommonSizeTitle)).setText(sizeTitle);
			// Unit price and line total each show FREE when within 0.0001 of zero, and each is
			// coloured by needRed on its own.
			if (Math.abs(cartItem.unitPrice) < 0.0001f) {
				((TextView)suitItemLayout.findViewById(R.id.lblCommonPrice)).setText(CountryLocale.getString(R.string.TXT_FREE));
				((TextView)suitItemLayout.findViewById(R.id.lblCommonPrice)).setTextColor(ContextCompat.getColor(context, (needRed?R.color.clrRed:R.color.spinner_focus)));
			} else {
				((TextView)suitItemLayout.findViewById(R.id.lblCommonPrice)).setText(CountryLocale.getRegionPrice(cartItem.unitPrice));
			}
			
			if (Math.abs(cartItem.totalPrice) < 0.0001f) {
				((TextView)suitItemLayout.findViewById(R.id.lblCommonAmount)).setText(CountryLocale.getString(R.string.TXT_FREE));
				((TextView)suitItemLayout.findViewById(R.id.lblCommonAmount)).setTextColor(ContextCompat.getColor(context, needRed?R.color.clrRed:R.color.spinner_focus));
			} else {
				((TextView)suitItemLayout.findViewById(R.id.lblCommonAmount)).setText(CountryLocale.getRegionPrice(cartItem.totalPrice));
			}

			cartLayout.addView(suitItemLayout);
		}

		return cartLayout;
	}


	/**
	 * Setup the upselling data from given json object.
	 * @return the parsed upsell items, ordered by their "order" value when present
	 */
	public static ArrayList<UpsellItem> setupUpsellingData(JSONObject jtemp){
		// title, selected and selectable use strict getters, so an entry missing any of them
		// throws, and the catch returns only the entries added before it.
		ArrayList<UpsellItem> upsellItems = new ArrayList<UpsellItem>();
		try {
			if (jtemp.has("upsellings")) {
				Log.i("Asking Price Receive",jtemp.toString());
				JSONObject upsellings = jtemp.getJSONObject("upsellings");
				if (upsellings != null && upsellings.length() > 0) {
					JSONArray upsellingNames = upsellings.names();
					for (int i = 0; i < upsellingNames.length(); i++) {
						String key = upsellingNames.getString(i);
						JSONObject upsellingObj = upsellings.getJSONObject(key);
						UpsellItem upsellingItem = new UpsellItem(key);
						upsellingItem.title = upsellingObj.getString("title");
						// optDouble without a default gives NaN for a missing amount.
						upsellingItem.amount = (float)upsellingObj.optDouble("amount");
						upsellingItem.selected = upsellingObj.getBoolean("selected");
						upsellingItem.selectable = upsellingObj.getBoolean("selectable");
						upsellingItem.disabled = upsellingObj.optBoolean("disabled");
						upsellingItem.modified = upsellingObj.optBoolean("modified");
						upsellingItem.withoutTax = upsellingObj.optBoolean("withoutTax");
						upsellingItem.discount = upsellingObj.optString("discount", "");
						upsellingItem.link = upsellingObj.optString("link");
						upsellingItem.thumbnail = upsellingObj.optString("thumbnail");
						if (upsellingObj.has("price")) {
							upsellingItem.price = (float)upsellingObj.optDouble("price");
						} else {
							upsellingItem.price = -1f;
						}
						upsellingItem.color = upsellingObj.optString("color");
						upsellingItem.amountColor = upsellingObj.optString("amount_color");
						upsellingItem.amountDescription = upsellingObj.optString("amount_description");
						upsellingItem.priceDesc = upsellingObj.optString("price_desc");
						upsellingItem.isNew = upsellingObj.optBoolean("is_new");
						upsellingItem.amountTxt = upsellingObj.optString("amount_txt");
						upsellingItem.upsellingGroup = upsellingObj.optString("upselling_group");
						upsellingItem.upsellingGroupName = upsellingObj.optString("upselling_group_name");
						upsellingItem.alert = upsellingObj.optString("alert");
						upsellingItem.alertTitle = upsellingObj.optString("alert_title");
						// "order" is 1-based here
						if (upsellingObj.has("order")) {
							upsellingItem.order = upsellingObj.optInt("order", 0);
							// For example, orders 2 then 1 arrive. Order 2 becomes index 1, which
							// is past the empty list's size 0, so it is appended; order 1 becomes
							// index 0 and is inserted in front, giving [order 1, order 2]. An
							// order of 0 stays 0 and goes to the front.
							if(upsellingItem.order > 0)
								upsellingItem.order --;
							if (upsellingItem.order <= upsellItems.size()) {
								upsellItems.add(upsellingItem.order, upsellingItem);
							} else {
								upsellItems.add(upsellingItem);
							}
						} else {
							upsellItems.add(upsellingItem);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return upsellItems;
	}
	
	/**
	 * Same parsing as setupUpsellingData with two differences: selected and selectable use
	 * optBoolean, so missing flags read as false instead of stopping the parse, and order is used
	 * as a 0-based index without adjustment.
	 */
	public static ArrayList<UpsellItem> setupGeneralUpsellingData(JSONObject jtemp){
		ArrayList<UpsellItem> upsellItems = new ArrayList<UpsellItem>();
		try {
			if (jtemp.has("upsellings")) {
				Log.i("Asking Price Receive",jtemp.toString());
				JSONObject upsellings = jtemp.getJSONObject("upsellings");
				if (upsellings != null && upsellings.length() > 0) {
					JSONArray upsellingNames = upsellings.names();
					for (int i = 0; i < upsellingNames.length(); i++) {
						String key = upsellingNames.getString(i);
						JSONObject upsellingObj = upsellings.getJSONObject(key);
						UpsellItem upsellingItem = new UpsellItem(key);
						upsellingItem.title = upsellingObj.getString("title");
						upsellingItem.amount = (float)upsellingObj.optDouble("amount");
						upsellingItem.selected = upsellingObj.optBoolean("selected");
						upsellingItem.selectable = upsellingObj.optBoolean("selectable");
						upsellingItem.disabled = upsellingObj.optBoolean("disabled");
						upsellingItem.modified = upsellingObj.optBoolean("modified");
						upsellingItem.withoutTax = upsellingObj.optBoolean("withoutTax");
						upsellingItem.discount = upsellingObj.optString("discount", "");
						upsellingItem.link = upsellingObj.optString("link");
						upsellingItem.thumbnail = upsellingObj.optString("thumbnail");
						if (upsellingObj.has("price")) {
							upsellingItem.price = (float)upsellingObj.optDouble("price");
						} else {
							upsellingItem.price = -1f;
						}
						upsellingItem.color = upsellingObj.optString("color");
						upsellingItem.amountColor = upsellingObj.optString("amount_color");
						upsellingItem.amountDescription = upsellingObj.optString("amount_description");
						upsellingItem.priceDesc = upsellingObj.optString("price_desc");
						upsellingItem.isNew = upsellingObj.optBoolean("is_new");
						upsellingItem.amountTxt = upsellingObj.optString("amount_txt");
						upsellingItem.upsellingGroup = upsellingObj.optString("upselling_group");
						upsellingItem.upsellingGroupName = upsellingObj.optString("upselling_group_name");
						upsellingItem.alert = upsellingObj.optString("alert");
						upsellingItem.alertTitle = upsellingObj.optString("alert_title");
						
						upsellingItem.order = upsellingObj.optInt("order", 0);
						
						// A missing order or an order of 0 inserts at the front, and an order
						// beyond the current size appends. For example, orders 3, 0, 1 give [3],
						// then [0, 3], then [0, 1, 3].
						if (upsellingItem.order <= upsellItems.size()) {
							upsellItems.add(upsellingItem.order, upsellingItem);
						} else {
							upsellItems.add(upsellingItem);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return upsellItems;
	}
	/**
	 * Find the upsell item with the given id
	 */
	public UpsellItem getUpsellItem(String upsellId){
		// Linear search that returns the first item whose id equals upsellId, or null when the
		// list is null or nothing matches.
		if(this.upsellItems == null)
			return null;
		for (int i = 0; i < this.upsellItems.size(); i++) {
			UpsellItem item = this.upsellItems.get(i);
			if(item.upsellId.equals(upsellId))
				return item;
		}
		
		return null;
	}
	
	/**
	 * Returns a new list, in upsellItems order, of the items whose group equals the argument.
	 * Items with a null group are skipped, and an empty list comes back when nothing matches.
	 */
	public ArrayList<UpsellItem> getGroupedUpsellItems(String upsellingGroup){
		ArrayList<UpsellItem> items = new ArrayList<UpsellItem>();
		if(this.upsellItems == null)
			return items;
		for (int i = 0; i < this.upsellItems.size(); i++) {
			UpsellItem item = this.upsellItems.get(i);
			if(item.upsellingGroup != null && item.upsellingGroup.equals(upsellingGroup))
				items.add(item);
		}
		return items;
	}
	
	/**
	 * Get the discount price
	 */
	public static float getDisocunt(CartSummary summary){
		// Subtracts the shipping part of the saving from the total saving and returns the
		// magnitude. For example, originalTotal 50, total 40, shippingWithoutCode 8 and shipping 5
		// give (50 - 40) - (8 - 5) = 7.
		float discount = 0;
		discount = summary.originalTotal - summary.total;
		float disShip = summary.shippingWithoutCode - summary.shipping;
		discount -= disShip;
		discount = Math.abs(discount);
		return discount;
	}

	/**
	 * Sort the cartItemsByKey by the string form of each item's pageCount
	 */
	public static void sortCartSummaryItem( LinkedHashMap<String, CartItem> cartItemsByKey){
		// Entries are copied to a list, sorted and re-inserted, since a LinkedHashMap keeps
		// insertion order and cannot be sorted in place.
		List<Entry<String, CartItem>> cartInfo = new ArrayList<Entry<String, CartItem>>();  
		for (Entry<String, CartItem> entry : cartItemsByKey.entrySet()) {  
			cartInfo.add(entry);
		}
		Collections.sort(cartInfo, new Comparator<Map.Entry<String, CartItem>>() {
			@Override
			public int compare(Entry<String, CartItem> o1, Entry<String, CartItem> o2) {
				
				// pageCount is compared as text, so values 1, 2, 10 sort as 1, 10, 2.
				// Collections.sort is stable, so equal values keep their current order.
				return (String.valueOf(o1.getValue().pageCount).compareTo(String.valueOf(o2.getValue().pageCount)));
			}
		});
		LinkedHashMap<String, CartItem> itemsSorted = new LinkedHashMap<String, CartItem>();

		for(Entry<String,CartItem> entry:cartInfo){
			itemsSorted.put(entry.getKey(), entry.getValue());
		}
		
		// The sorted copy is complete before clear, and the caller's own map object is refilled,
		// so anything holding that map sees the new order.
		cartItemsByKey.clear();
		cartItemsByKey.putAll(itemsSorted);
	}

	/**
	 * Orders CartItems by priceText, which the per-book parser fills with the response size key,
	 * using plain string comparison; a null priceText throws.
	 */
	public static class SizeKeyComparator implements Comparator{
		@Override
		public int compare(Object obj0,Object obj1){
			CartItem cartItem0 = (CartItem) obj0;
			CartItem cartItem1 = (CartItem) obj1;
			return cartItem0.priceText.compareTo(cartItem1.priceText);
		}
	}
	/**
	 * Orders books by ascending index, using the difference of the two indices.
	 */
	public static class BookIndexComparator implements Comparator{
		@Override
		public int compare(Object obj0,Object obj1){
			CartPhotoBook cartItem0 = (CartPhotoBook) obj0;
			CartPhotoBook cartItem1 = (CartPhotoBook) obj1;
			return cartItem0.getIndex() - cartItem1.getIndex();
		}
	}
}
