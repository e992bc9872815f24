/*
 * Exposes a package-private flag through a getter; it defaults to false.
 */
package com.zalrolix.fplib.a;

public class FilterSettings {

    boolean filterEnabled;


    public boolean isFilterEnable() {
        return filterEnabled;
    }
}
