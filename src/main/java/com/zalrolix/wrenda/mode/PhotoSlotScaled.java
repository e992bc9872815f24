/*
 * Adds an extra scale value, zero by default, to the base slot.
 */
package com.zalrolix.wrenda.mode;

public class PhotoSlotScaled extends PhotoSlotBase
{
    public float extraScale = 0.0f;
}
