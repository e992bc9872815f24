/*
 * Data holder for one priced order line. Its fields are protected so subclasses such as
 * RAHolidayOrderItem can fill them directly, and only count has a setter.
 */
package com.zalrolix.screens.mydeals.upsell.base.holiday;

import java.io.Serializable;

/**
 * One item of a priced order, read by Gson, so the field names are the JSON keys.
 */
public class MDBaseHolidayOrderItem implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String item_id;
    protected String design_id;
    protected String product_name;
    protected int count;
    protected float amount;
    protected boolean is_discount;

    public String getItem_id() {
        return item_id;
    }

    public String getDesign_id() {
        return design_id;
    }

    public String getProduct_name() {
        return product_name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public float getAmount() {
        return amount;
    }

    public boolean isIs_discount() {
        return is_discount;
    }

    /**
     * Returns false for every plain item; RAHolidayOrderItem overrides it to return true, which
     * lets callers tell the envelope line apart without instanceof.
     */
    public boolean isReturningAddressOrderItem() {
        return false;
    }
}
