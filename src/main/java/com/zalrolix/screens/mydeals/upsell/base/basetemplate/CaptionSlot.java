/*
 * Plain serializable holder for one caption slot's text, style, image and placement values. Its
 * defaults are empty text, "CENTER" alignment, black color and a scale of 1. TemplateManager reads
 * fontUrl from each slot to start font downloads.
 */
package com.zalrolix.screens.mydeals.upsell.base.basetemplate;

import android.graphics.Color;

import java.io.Serializable;

public class CaptionSlot implements Serializable {

    public String slotName;


    public String content = "";
    public String colorValue;
    public String fontName;
    public String fontUrl;
    public float left = 0f;
    public float top = 0f;
    public float width = 0f;
    public float height = 0f;
    public float lineHeight = 0f;
    public String align = "CENTER";
    public int color = Color.BLACK;
    public String imageUrl;
    public float slotScale = 1.0f;
    public float topSpacing = 0f;
    public float slotRotate = 0f;
    public String faceUrl;
    public String slotLabel;
    public String alignValue;
    public boolean localEdited;
    public boolean reCalculated;
    public boolean initial;



}
