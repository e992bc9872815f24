package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import android.os.Bundle;

import com.zalrolix.wrenda.workflow.pages.home.WebViewActivity;

/**
 * The web page for editing an order's shipping address, from an "update_address" push
 * ("update_address_url").
 */
public class WDShippingAddressEditingOnWebActivity extends WebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("WebData", getIntent().getStringExtra("update_address_url"));
        super.onCreate(savedInstanceState);
    }
}
