/*
 * Holds five optional text values, each null until a caller assigns it.
 */
package com.zalrolix;

public class ProductLabels {
    public String title = null;
    public String subtitle = null;
    public String buttonText = null;
    public String email = null;
    public String accountId = null;
}
