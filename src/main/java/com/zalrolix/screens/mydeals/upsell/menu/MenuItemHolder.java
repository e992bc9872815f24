/*
 * Plain mutable holder for two views, a bitmap and text, which defaults to empty.
 */
package com.zalrolix.screens.mydeals.upsell.menu;

import android.graphics.Bitmap;
import android.view.View;

public class MenuItemHolder {
    public View firstView = null;
    public View secondView = null;
    public Bitmap bitmap = null;
    public String text = "";
}
