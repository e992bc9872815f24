/*
 * Single callback that receives a year and a month.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

public interface IYearMonthUpdate {

    void yearMonthUpdate(int year, int month);
}
