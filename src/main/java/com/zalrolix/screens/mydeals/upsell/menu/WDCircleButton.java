/*
 * Base for round menu buttons: subclasses redraw themselves in setSelected from the shared
 * selected and color fields and may supply a background model, while clicks are reported to
 * clickListener with the button itself.
 */
package com.zalrolix.screens.mydeals.upsell.menu;

import android.content.Context;
import android.graphics.Color;

import androidx.appcompat.widget.AppCompatImageButton;

public abstract class WDCircleButton extends AppCompatImageButton {

    public OnCircleButtonClickListener clickListener = null;
    protected boolean selected = false;
    protected int color = Color.WHITE;

    public WDCircleButton(Context context) {
        super(context);
    }

    public boolean getSelected(){
        return selected;
    }

    @Override
    public abstract void setSelected(boolean selected);

    public abstract JsonBackedModel getWDBackground();

    public interface OnCircleButtonClickListener {
        void onClick(WDCircleButton circleButton);
    }
}
