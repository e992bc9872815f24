/*
 * Declares a deals item type that adds nothing to DealItem.
 */
package com.zalrolix.views.dialog.deals;

import com.zalrolix.screens.mydeals.DealItem;

public class DealsItemHolder extends DealItem {
}
