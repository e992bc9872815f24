/*
 * Plain holder for one background_list entry of a mask template, with sort order and text color
 * choices.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.template;

import java.util.ArrayList;

public class MaskColorBg {
    public String color;
    public String foreground;
    public String background;
    public int sort;
    public int isDefault;
    public String defaultTextColor;
    public ArrayList<String> textColors;
}
