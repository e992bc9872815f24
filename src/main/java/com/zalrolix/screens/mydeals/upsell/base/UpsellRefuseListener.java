package com.zalrolix.screens.mydeals.upsell.base;

/**
 * Called when the deeplinked upsell is declined.
 */
public interface UpsellRefuseListener {

	/**
	 * MC de点击no thank按钮,
	 */
	void onMcRefuseUpsell();

}
