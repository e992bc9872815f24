/*
 * Plain area data with public fields and a fixed serialVersionUID, so stored areas stay readable
 * while the fields stay compatible.
 */
package com.zalrolix.wrenda.mode;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A rectangle on a page in fractions of the page size (x 0.1, width 0.5 is a tenth in, half the
 * page wide); the base of the photo, caption and raster slots of a layout template.
 */
public class RasterArea implements Serializable
{
    private static final long serialVersionUID = 1L;

    public float x;
    public float y;
    public float width;
    public float height;
    public int zOrder;
    public float rotation;

    /**
     * The name of the photo slot this area lies on, if any.
     */
    public String overlapSlotName;

    public boolean isOverlapOnPhoto()
    {
        // Null and "" both count as not overlapping a photo.
        return !TextUtils.isEmpty(overlapSlotName);
    }

    public boolean useHighResImage()
    {
        // A plain RasterArea never asks for a high-resolution image.
        return false;
    }
}
