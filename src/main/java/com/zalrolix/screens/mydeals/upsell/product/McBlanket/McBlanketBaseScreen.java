/*
 * Abstract base type for the blanket screens, adding nothing to DesignMenuScreen yet.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

import com.zalrolix.screens.DesignMenuScreen;

public abstract class McBlanketBaseScreen extends DesignMenuScreen {
}
