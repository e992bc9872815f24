/*
 * Overrides the preview getter and setter so both use only the field below; a new page reads false
 * until setPreviewMode is called.
 */
package com.zalrolix.wrenda.mode;

/**
 * Cover rear page with a text-only template. It keeps its own preview flag, which starts false.
 */
public class WDPageCoverRearTextOnly extends WDPageCoverRear {

    private boolean previewMode = false;

    public WDPageCoverRearTextOnly(boolean square) {
        // The square flag goes to WDPageCoverRear unchanged.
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
