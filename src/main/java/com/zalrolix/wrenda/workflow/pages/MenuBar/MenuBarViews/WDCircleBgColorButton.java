/*
 * Color swatch button that draws the int color of a ColorFill and hands back that same fill object
 * from getWDBackground, so menus can compare it with a book's background.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.content.Context;

import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundFill;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorFill;

public class WDCircleBgColorButton extends WDCircleColorButton {

    private ColorFill colorFill;
    public WDCircleBgColorButton(Context context, ColorFill colorFill) {
        super(context, colorFill.getColorInt());
        this.colorFill = colorFill;
    }

    @Override
    public BackgroundFill getWDBackground() {
        return colorFill;
    }



}
