/*
 * Single callback that receives an integer id and a year.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

public interface ISpinnerDatePickerUpdate {

    void datePickerUpdate(int uuid, int year);
}
