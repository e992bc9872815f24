/*
 * Three order kinds as plain constants, with no fields or behavior.
 */
package com.zalrolix.screens.mydeals.upsell;

public enum OrderType {
    NEW_ORDER, SPLIT_FIRST_ORDER, NORMAL_ORDER
}
