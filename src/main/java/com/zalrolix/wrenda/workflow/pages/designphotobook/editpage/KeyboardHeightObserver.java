/*
 * Receives the measured soft keyboard height and the screen orientation.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

public interface KeyboardHeightObserver {
    void onKeyboardHeightChanged(int height, int orientation);
}
