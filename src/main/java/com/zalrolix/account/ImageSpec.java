package com.zalrolix.account;

/**
 * Layout values for one image entry.
 */
public class ImageSpec {
    public int rows;            // The number of rows for this one.
    public int columns;         // The number of columns for this one.
    public int copies;          // The number of copies.
    public float scale;         // Scaling for this image.
}
