/*
 * Overrides the preview getter and setter so both use only the field below; a new page reads false
 * until setPreviewMode is called.
 */
package com.zalrolix.wrenda.mode;

/**
 * Cover front page with a text-only template. It keeps its own preview flag, which starts false.
 */
public class WDPageCoverFrontTextOnly extends WDPageCoverFront {

    private boolean previewMode = false;

    public WDPageCoverFrontTextOnly(boolean square) {
        // The square flag goes to WDPageCoverFront unchanged.
        super(square);
    }

    @Override
    public boolean isPreviewMode() {
        return previewMode;
    }

    @Override
    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }
}
