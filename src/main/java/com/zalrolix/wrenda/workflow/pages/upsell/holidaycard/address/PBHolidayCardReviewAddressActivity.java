/*
 * Holiday-card address review screen built on the general review page. Validation takes the
 * address book's selected address, stores it in the holiday-card cart and returns it. Moving on
 * opens the holiday-card cart for a result with request code 997. When the upsell came from a deep
 * link or the drawer, the checkout parameters from the intent's jumpParam bundle are carried
 * along.
 */
package com.zalrolix.wrenda.workflow.pages.upsell.holidaycard.address;

import android.content.Intent;
import android.os.Bundle;

import com.zalrolix.MyDealsHelper;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.workflow.pages.addressbook.ReviewAddressActivity;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.upsell.holidaycard.PBHolidayCardShoppingCartActivity;
import com.zalrolix.wrendait.R;

public class PBHolidayCardReviewAddressActivity extends ReviewAddressActivity {
    @Override
    public ShippingAddress validate() {
        ShippingAddress shippingAddress = null;
        // If reading the selection throws, null is returned. If only storing it in the cart
        // throws, the address is still returned. Either failure is logged.
        try {
            shippingAddress = Account.getAddressBook().getSelected();
            MDHolidayCardCart.getInstance().putShippingAddress(shippingAddress);
        } catch (Exception ex) {
            PhotoBookLogger.sendExceptionToGA(ex);
        }
        return shippingAddress;
    }

    @Override
    public void gotoNext(boolean bToUpSell) {
        // Nothing happens until the review fragment exists.
        if (m_reviewFragment != null) {

            Intent intent = new Intent();
            // Upsells opened from a deep link or the drawer carry their checkout parameters along
            switch (MyDealsHelper.getInstance().getUpsellFrom().getMode()) {
            case "deeplink":
            case "drawer":
                Bundle bdl = getIntent().getBundleExtra("jumpParam");
                // Without a jumpParam bundle, the cart is still opened, just without the product,
                // order ID, checkout way and pay method extras.
                if (bdl != null) {
                    intent.putExtra("INTENT_PARAM_PRODUCT", bdl.getSerializable("INTENT_PARAM_PRODUCT"));
                    intent.putExtra("INTENT_PARAM_ORDER_ID", bdl.getSerializable("INTENT_PARAM_ORDER_ID"));
                    intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", bdl.getSerializable("INTENT_PARAM_CHECKOUT_WAY"));
                    intent.putExtra("PayMethod", bdl.getSerializable("PayMethod"));
                }
                intent.setClass(this, PBHolidayCardShoppingCartActivity.class);
                startActivityForResult(intent, 997);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                break;
            // Every other upsell source opens the same cart with the same request code, but with
            // no extra parameters.
            default:
                intent.setClass(this, PBHolidayCardShoppingCartActivity.class);
                startActivityForResult(intent, 997);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
        }
    }
}
