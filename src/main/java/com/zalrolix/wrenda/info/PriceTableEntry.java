/*
 * Holds one pricing table; Price looks up every map by a print type's value string.
 */
package com.zalrolix.wrenda.info;

import java.util.ArrayList;
import java.util.HashMap;

class PriceTableEntry {

    public HashMap<String, ArrayList<PrintPriceEntry>> priceTable;
    public HashMap<String, Float> extraPagePrice;
    public HashMap<String, String> captionMap;
    public HashMap<String, Boolean> advertiseTable;
    public HashMap<String, String> advertiseIconTable;
    public HashMap<String, String> advertiseUrlTable;

}
