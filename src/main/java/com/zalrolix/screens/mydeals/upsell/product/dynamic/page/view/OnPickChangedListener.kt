/*
 * Declares an empty listener interface used as the type of PCUPicker.pickChangedListener.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

public interface OnPickChangedListener {
}
