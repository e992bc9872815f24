/*
 * Public fields only, with no checks on the values.
 */
package com.zalrolix.wrenda.mode;

/**
 * A straight line of a layout template, from (startX, startY) to (endX, endY) in fractions of the
 * page size.
 */
public class LineSlot
{
    public String slotName;
    public float startX;
    public float startY;
    public float endX;
    public float endY;
    public float thickness;
    public String color;
}
