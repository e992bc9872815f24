/*
 * Holds a shape's name, which is matched against the current shape, and its normal and selected
 * image URLs.
 */
package com.zalrolix.screens.mydeals.upsell.menu.shapemenu;

public class ShapeItem {
    public String name;
    public String imageUrl;
    public String selectedImageUrl;
}
