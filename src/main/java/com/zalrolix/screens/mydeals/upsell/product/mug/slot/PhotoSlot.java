/*
 * Serializable record of one photo slot's name, position, size and image scale, filled by
 * LayoutTemplate.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug.slot;

import java.io.Serializable;

/**
 * Photo slot definition.
 */
public class PhotoSlot implements Serializable {

    public String name = "";
    public float x = 0f;
    public float y = 0.f;
    public float width = 0.f;
    public float height = 0.f;
    public float scale = 1.f;

}
