/*
 * Plain data holder. The box and pngUrl describe the layer as placed. The candidates list starts
 * empty and holds the replacement images, each with its own url and label, and isDefault marks the
 * default choice.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.layout;

import java.util.ArrayList;

/**
 * A png layer of a layout: its box relative to the sample (0..1), its image and the images it can
 * be switched to.
 */
public class PngSlot {
    public String slotName = "";
    public float x;
    public float y;
    public float width;
    public float height;
    public String pngUrl;
    public ArrayList<Candidate> candidates = new ArrayList<Candidate>();

    public static class Candidate {
        public String name;
        public String pngUrl;
        public String label;
        public boolean isDefault;
    }
}
