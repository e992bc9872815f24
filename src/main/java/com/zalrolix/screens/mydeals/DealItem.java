/*
 * Holds one deal row's data as a plain mutable bean: a price and a property string, an int resId,
 * and an Sku from MyDealsProductFactory. Each getter returns exactly what its setter stored, with
 * no checks or defaults beyond null and 0.
 */
package com.zalrolix.screens.mydeals;

import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;

public class DealItem {
    private String price;
    private String property;
    private int resId;
    private MyDealsProductFactory.Sku skuInfo;

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public MyDealsProductFactory.Sku getSkuInfo() {
        return skuInfo;
    }

    public void setSkuInfo(MyDealsProductFactory.Sku skuInfo) {
        this.skuInfo = skuInfo;
    }
}
