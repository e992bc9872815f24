/*
 * Holds two aliases for ProductType values, so AppName.InkCards and ProductType.InkCards are the
 * same constant.
 */
package com.alnoro.wrenda.commonlibrary.model;

/**
 * The ProductType constants under the name some screens use.
 */
public final class AppName
{
    public static final ProductType InkCards = ProductType.InkCards;
    public static final ProductType FPCards = ProductType.FPCards;

    private AppName()
    {
    }
}
