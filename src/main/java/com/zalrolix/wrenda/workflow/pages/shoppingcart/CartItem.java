/*
 * Plain serializable record for one priced row. It has only public fields that other classes write
 * and read directly, with no logic of its own. Numbers start at zero and flags at false, so a row
 * that is only partly filled shows zeros instead of failing. ShoppingCartFragment checks
 * fromMyDeals on the first row alone, so all rows of one summary must agree on it.
 */
package com.zalrolix.wrenda.workflow.pages.shoppingcart;

import java.io.Serializable;

/**
 * One priced row of a cart or order summary, filled by CartSummary from the price response and by
 * MyDealsNavigator for My Deals items.
 */
public class CartItem implements Serializable {
	/**
	 * A fixed id keeps serialized rows, such as those sent inside intents, readable while the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = -3190522817310651245L;

	public String productCode;
	public String productName;
	public String imagePath;
	public String priceText;
	public String sizeText;
	public String currency;

	public int selectedCount = 0;
	public int quantity = 0;
	public int freeQuantity = 0;
	public int upsellCount = 0;
	public int pageCount = 0;

	public float unitPrice = 0;
	public float totalPrice = 0;
	public float shippingCost = 0;
	public float discount = 0;
	public float taxAmount = 0;

	public boolean selected = false;
	public boolean promoApplied = false;
	public boolean hasUpsell = false;

	// My Deals items
	public boolean fromMyDeals = false;
	public String abbr;
	public String caption;
	public float originalPrice = 0;
	public float price = 0;
	public float originalAmount = 0;
	public float amount = 0;
	public float voucher = 0;
	public boolean upsold = false;
	public boolean cancelled = false;
}
