/*
 * Builds the envelope line from an order-item JSON object, as an MDBaseHolidayOrderItem that
 * reports itself as a returning-address item.
 */
package com.zalrolix.screens.mydeals.upsell.base.holiday;

import org.json.JSONObject;

/**
 * The returning-address (envelope) line of a holiday card order, read from the "RA" object of an
 * order item.
 */
public class RAHolidayOrderItem extends MDBaseHolidayOrderItem {
    private static final long serialVersionUID = 1L;

    /**
     * Kept as a double alongside the inherited float amount.
     */
    private double price;

    /**
     * Returns null when the item has no "RA" object. The design id is the returning-address
     * template id.
     */
    public static RAHolidayOrderItem fromJSON(JSONObject json) {
        JSONObject ra = json.optJSONObject("RA");
        if (ra == null) {
            return null;
        }
        RAHolidayOrderItem item = new RAHolidayOrderItem();
        item.design_id = ra.optString("id", null);
        item.product_name = ra.optString("product_name", null);
        // count comes from the outer item, while the other values come from RA, with 0 or false
        // when absent. So an item with count 3 whose RA holds only price 1.5 yields count 3, price
        // 1.5, amount 0 and a null design id.
        item.count = json.optInt("count");
        item.price = ra.optDouble("price", 0);
        item.amount = (float) ra.optDouble("amount", 0);
        item.is_discount = ra.optBoolean("is_discount", false);
        return item;
    }

    public double getPrice() {
        return price;
    }

    @Override
    public boolean isReturningAddressOrderItem() {
        return true;
    }
}
