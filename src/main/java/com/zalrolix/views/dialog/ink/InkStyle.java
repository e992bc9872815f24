/*
 * The swatch colour starts at -1 and has no setter in this class.
 */
package com.zalrolix.views.dialog.ink;

/**
 * One ink style of the style picker; a swatch colour of -1 means none and is drawn light gray.
 */
public class InkStyle {
    private int swatchColor = -1;

    public int getSwatchColor() {
        return swatchColor;
    }
}
