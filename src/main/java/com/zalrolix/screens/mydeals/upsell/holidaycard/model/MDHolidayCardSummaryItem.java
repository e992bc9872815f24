/*
 * Serializable holder for one order line, filled from an items entry by MDHolidayCardSummary;
 * item_price comes from priceOrg.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.model;

import java.io.Serializable;

public class MDHolidayCardSummaryItem implements Serializable {

    private static final long serialVersionUID = 878945921223343191L;
    public int item_qty = 0;
    public float item_price;
    public float item_amount;
    public float item_retail_price;
    public String item_design;
    public String item_description;
    public boolean is_discount;
}
