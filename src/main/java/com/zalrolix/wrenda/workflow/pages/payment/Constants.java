/*
 * Holds parameter separators for building query strings and the transaction endpoint URL.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

public class Constants {
    public static final String PARAMETER_SEP = "&";
    public static final String PARAMETER_EQUALS = "=";
    public static final String TRANS_URL = "https://test.ccavenue.com/transaction/initTrans";
}
