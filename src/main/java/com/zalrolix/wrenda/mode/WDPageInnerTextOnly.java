/*
 * Inner page with its own preview-mode flag, false until set, read and changed through the
 * overridden accessors.
 */
package com.zalrolix.wrenda.mode;

public class WDPageInnerTextOnly extends WDPageInner {

    private boolean previewMode = false;

    public WDPageInnerTextOnly(boolean square) {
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
