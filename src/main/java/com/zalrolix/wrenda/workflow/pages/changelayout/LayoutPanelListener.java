/*
 * Host callbacks for panel drags, drag release and title height changes, sent by
 * ChangeLayoutFragment.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout;

public interface LayoutPanelListener {
    abstract public void updatePanelView(float percent);

    abstract public void finishUpdatePanelView(float percent);

    abstract public void onLayoutSizeChanged(int height, boolean immediate);

}
