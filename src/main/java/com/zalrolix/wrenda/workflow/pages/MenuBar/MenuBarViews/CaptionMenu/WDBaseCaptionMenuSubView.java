/*
 * Base frame layout for the caption menu panels: it keeps the context, a layout inflater that
 * subclasses inflate their content with, and the caption change listener that they report edits
 * to.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WDBaseCaptionMenuSubView extends FrameLayout {
    protected Context context;

    protected LayoutInflater inflater;
    protected WDCaptionMenuTabView.CaptionChangeListener listener;

    public WDBaseCaptionMenuSubView(Context context) {
        super(context);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setOnCaptionChangeListener(final WDCaptionMenuTabView.CaptionChangeListener listener) {
        this.listener = listener;
    }

}
