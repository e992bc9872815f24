package com.zalrolix.wrenda.workflow.pages.orderconfirm;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.HomeActivitySwitcher;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrendait.R;

/**
 * Confirmation of a self-service change to a placed order ("from": "cancel" or "changeAddress",
 * with the new "addressId"). Done leaves the self-service cart and goes home.
 */
public class SelfServiceOrderConfirmActivity extends OrderConfirmActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ("changeAddress".equals(getIntent().getStringExtra("from"))) {
			ShippingAddress address = Account.getAddressBook().findAddressByID(getIntent().getStringExtra("addressId"));
			if (address != null && !TextUtils.isEmpty(address.toAddressString())) {
				((TextView) findViewById(R.id.txt_shipping_info)).setText(address.toAddressString());
			}
		}
	}

	@Override
	protected boolean hasNextOrder() {
		return false;
	}

	@Override
	protected void onOrderDone() {
		PBCart.getInstance().clear(PBCart.OrderClearType.SelfService_OrderConfirm_Done);
		HomeActivitySwitcher.switchToHomeActivity(this);
		finish();
	}
}
