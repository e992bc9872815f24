/*
 * Holds one order line's quantity, prices, design and description; PayOrderInfo fills it from a
 * pay response, and qty starts at 0.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.model;

import java.io.Serializable;

public class LineItem implements Serializable {
	private static final long serialVersionUID = 878945921223343191L;
	public float subtotalOrg;
	public float amount;
	public float retailPrice;
	public String design;
	public String description;
	public int qty = 0;
}
