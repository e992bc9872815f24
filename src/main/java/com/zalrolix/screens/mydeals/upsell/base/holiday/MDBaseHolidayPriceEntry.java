/*
 * Plain public fields and no methods; each value is zero until assigned.
 */
package com.zalrolix.screens.mydeals.upsell.base.holiday;

/**
 * One quantity tier of a price table: the tier quantity and the totals for it.
 */
public class MDBaseHolidayPriceEntry {
    public int qty;
    public double retailPrice;
    public double sale_price;
}
