/*
 * Pairs a raster area with a text label and an optional data string.
 */
package com.zalrolix.wrenda.mode;

public class PhotoSlotData extends RasterArea
{
    private static final long serialVersionUID = 1L;

    public String label = "";
    public String data;
}
