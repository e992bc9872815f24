/*
 * Two-value choice between a thin and a thick line weight.
 */
package com.zalrolix.screens.mydeals.upsell;

public enum LineWeight {
    THIN, THICK
}
