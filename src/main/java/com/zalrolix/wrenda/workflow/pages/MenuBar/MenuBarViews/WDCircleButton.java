/*
 * Base type for round menu buttons that each expose a BackgroundFill; subclasses decide how
 * selection is shown, and owners such as the background menu assign the public clickListener to
 * handle taps.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageButton;

import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundFill;

public abstract class WDCircleButton extends AppCompatImageButton {
    public ButtonClickListener clickListener = null;
    protected boolean selected = false;
    /**
     * Starts at -1 until something assigns a position.
     */
    protected int index = -1;

    public boolean getSelected() {
        return this.selected;
    }

    @Override
    public abstract void setSelected(boolean selected);

    public WDCircleButton(Context context) {
        super(context);
    }

    public interface ButtonClickListener{
        public void onClick(WDCircleButton button);
    }

    public abstract BackgroundFill getWDBackground();
}
