/*
 * Holds a priced ink stamp upsell order as Gson builds it from a response: items, price totals
 * with promos, and shipping choices. convertResponseToOrderInfo is the entry point. After parsing,
 * it pushes the original subtotal into the MDSelfInkStampCart singleton and links the first
 * returned item to its cart entry, so parsing also changes cart state. The nested classes are
 * plain Serializable holders read through getters.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayOrderItem;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class InkStampOrder implements Serializable {
	private static final long serialVersionUID = 87891223343191L;

	/**
	 * Gson fills these by field name because the default Gson is used below, so the JSON keys must
	 * be items, prices and shippingMethods; the getter names play no part.
	 */
	private List<OrderItem> items;
	private OrderPrices prices;
	private List<ShippingMethod> shippingMethods;

	public List<OrderItem> getItems() {
		return items;
	}

	public OrderPrices getPrices() {
		return prices;
	}

	public List<ShippingMethod> getShippingMethodEntities() {
		return shippingMethods;
	}

	/**
	 * The response must carry a prices object, because its original subtotal is read without a
	 * null check. Only the first item is matched. When both its design id and item id are
	 * non-empty, the cart entry whose template id equals the design id gets the server item id as
	 * its internal id. An unmatched design id changes nothing.
	 */
	public static InkStampOrder convertResponseToOrderInfo(JSONObject jsonObject) {
		InkStampOrder orderInfo = new Gson().fromJson(jsonObject.toString(), InkStampOrder.class);
		MDSelfInkStampCart.getInstance().setSubTotalOrg(orderInfo.getPrices().getSubtotalorg());
		if (orderInfo.items != null && orderInfo.items.size() > 0) {
			OrderItem item = orderInfo.items.get(0);
			if (item != null && !TextUtils.isEmpty(item.getDesign_id())
				&& !TextUtils.isEmpty(item.getItem_id())) {
				MDSelfInkStampCart.CardItem cardItem = MDSelfInkStampCart.getInstance()
					.getItemByTemplateID(item.getDesign_id());
				if (cardItem != null) {
					cardItem.setInternalItemId(item.getItem_id());
				}
			}
		}
		return orderInfo;
	}

	/**
	 * order prices
	 */
	public static class OrderPrices implements Serializable {
		private static final long serialVersionUID = 4995776625L;
		/**
		 * Gson matches the field names, not the snake_case getter names, so the JSON key is
		 * shippingAmount rather than shipping_amt.
		 */
		private double total;
		private double shippingAmount;
		private int shippingDiscount;
		private double salesTax;
		private double subtotal;
		private int discount;
		private double subtotalOrg;
		private String overlayUrl;
		private List<PromoInfo> promoInfo;

		public double getTotal() {
			return total;
		}

		public double getShipping_amt() {
			return shippingAmount;
		}

		public int getShipping_discount() {
			return shippingDiscount;
		}

		public double getSales_tax() {
			return salesTax;
		}

		public double getSubtotal() {
			return subtotal;
		}

		public int getDiscount() {
			return discount;
		}

		public double getSubtotalorg() {
			return subtotalOrg;
		}

		public String getOverlay_url() {
			return overlayUrl;
		}

		public List<PromoInfo> getPromo_info() {
			return promoInfo;
		}
	}

	public static class OrderItem extends MDBaseHolidayOrderItem implements Serializable {
		private static final long serialVersionUID = 123456789L;
	}

	/**
	 * promo info
	 */
	public static class PromoInfo implements Serializable {
		private static final long serialVersionUID = 49998855L;
		private String type;
		private double discount;
		private String code;

		public void setType(String type) {
			this.type = type;
		}

		public void setDiscount(double discount) {
			this.discount = discount;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public String getType() {
			return type;
		}

		public double getDiscount() {
			return discount;
		}
	}

	/**
	 * shipping method
	 */
	public static class ShippingMethod implements Serializable {
		private static final long serialVersionUID = 445432543225L;

		private String caption;
		private int shippingServiceLevel;
		private String amount;
		private String captionEstBusinessDays;

		public String getCaption() {
			return caption;
		}

		public void setCaption(String caption) {
			this.caption = caption;
		}

		public int getShipping_service_level() {
			return shippingServiceLevel;
		}

		public String getAmount() {
			return amount;
		}

		public String getCaption_est_business_days() {
			return captionEstBusinessDays;
		}
	}
}
