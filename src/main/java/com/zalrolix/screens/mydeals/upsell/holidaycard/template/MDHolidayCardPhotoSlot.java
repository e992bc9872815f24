/*
 * Holds the position, size and pan offsets of one card photo slot; instances can be serialized.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.template;

import java.io.Serializable;

public class MDHolidayCardPhotoSlot implements Serializable{
	public String pslotName = "";
	public float xslot = 0 , yslot = 0;
	public float wslot = 0 , hslot = 0;
	public float paint_x = 0 , paint_y = 0;
}
