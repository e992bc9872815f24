/*
 * Single callback for requesting a price update, with a flag to force it.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

public interface IForceUpdatePrice {

    public void forceUpdatePrice(boolean forceIt);
}
