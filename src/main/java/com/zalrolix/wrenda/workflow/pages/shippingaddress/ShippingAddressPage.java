package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import com.zalrolix.wrenda.BaseFragment;

/**
 * Page for shipping address entry.
 * 
 */
public class ShippingAddressPage extends BaseFragment {
	
	/**
	 * Nothing is held by this page, so release has nothing to free.
	 */
	@Override
    protected void release() {}

}
