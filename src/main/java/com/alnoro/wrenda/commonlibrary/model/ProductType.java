/*
 * Lists the product lines, each with a short string code in the public code field. Of the eight
 * constants, isMyDealsEnabled returns true for five; Postagram, EasyTitle and Gifts return false.
 */
package com.alnoro.wrenda.commonlibrary.model;

public enum ProductType {

    FPCards("fc"),
    InkCards("ink"),
    Postagram("pg"),
    FreePrints("fp"),
    PhotoBooks("pb"),

    PhotoTitles("pt"),
    EasyTitle("et"),

    Gifts("fg");

    public String code;

    ProductType(String code)
    {
        this.code = code;
    }

    public boolean isMyDealsEnabled()
    {
        return this == ProductType.FPCards
                || this == ProductType.InkCards
                || this == ProductType.FreePrints
                || this == ProductType.PhotoBooks
                || this == ProductType.PhotoTitles;
    }
}
