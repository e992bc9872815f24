/*
 * Two-value state saying whether the finalize UI is shown or hidden.
 */
package com.zalrolix.screens.mydeals.upsell;

public enum FinalizeUiState {
    UIFinalizeShown, UIFinalizeHidden
}
