/*
 * Plain data holder. colorId starts empty and fontColors starts as an empty map, not null.
 * fontColors is keyed by caption slot name.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug.slot;

import java.util.HashMap;

/**
 * One colour option of a mug template: its id, button and mask/thumbnail images, the swatch
 * colour shown to the user, and the default and per-caption-slot font colours.
 */
public class MugColorOption {
    public String colorId = "";
    public String button;
    public String maskLayer;
    public String thumbnail;
    public String displayColor;
    public int fontColor;
    public HashMap<String, Integer> fontColors = new HashMap<String, Integer>();
}
