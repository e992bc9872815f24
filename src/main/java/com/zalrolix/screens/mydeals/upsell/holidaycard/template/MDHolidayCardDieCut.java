/*
 * Plain holder for a die cut's ID, icon, orientation and image URL.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.template;

public class MDHolidayCardDieCut {
    public String diecutID;
    public String webicon;
    public String orientation;
    public String diecutURL;
}
