/*
 * Declares three lowercase scope constants: all, white and black.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug.model;

public enum MugColorScope {
	all,
	white,
	black
}
