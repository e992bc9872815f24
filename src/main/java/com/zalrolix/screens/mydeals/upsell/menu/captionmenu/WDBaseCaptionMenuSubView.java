/*
 * FrameLayout base for caption-menu pages. It stores the context and a LayoutInflater taken from
 * the constructor's context, and holds the change listener that subclasses notify when the user
 * edits a caption.
 */
package com.zalrolix.screens.mydeals.upsell.menu.captionmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WDBaseCaptionMenuSubView extends FrameLayout {

    protected Context context;
    protected LayoutInflater layoutInflater;
    protected WDCaptionMenuTabView.CaptionChangeListener captionChangeListener;

    public WDBaseCaptionMenuSubView(Context context) {
        super(context);
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces any earlier listener; only one is held at a time.
     */
    public void setOnCaptionChangeListener(WDCaptionMenuTabView.CaptionChangeListener captionChangeListener) {
        this.captionChangeListener = captionChangeListener;
    }

}
