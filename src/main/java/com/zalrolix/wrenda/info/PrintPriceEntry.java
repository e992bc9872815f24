/*
 * One quantity tier: inclusive min..max range, free copies, per-copy price.
 */
package com.zalrolix.wrenda.info;

class PrintPriceEntry {
    public int min;
    public int max;
    public int free;
    public float price;
}
