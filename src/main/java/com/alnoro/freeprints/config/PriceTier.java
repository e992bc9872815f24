/*
 * Holds one inclusive quantity range of a product's price table.
 */
package com.alnoro.freeprints.config;

class PriceTier {
    public int lowNum;
    public int highNum;
    public int freeNum;
    public float price;
}
