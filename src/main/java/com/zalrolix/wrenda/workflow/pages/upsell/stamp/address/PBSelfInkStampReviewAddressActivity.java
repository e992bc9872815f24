/*
 * Adapts the address review screen for the stamp flow. Changing the address opens the stamp
 * address-management screen. Validation copies the address book's selected address into the shared
 * stamp cart singleton and then returns it.
 */
package com.zalrolix.wrenda.workflow.pages.upsell.stamp.address;

import android.content.Intent;

import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.workflow.pages.addressbook.ManageAddressActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.ReviewAddressActivity;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrendait.R;

public class PBSelfInkStampReviewAddressActivity extends ReviewAddressActivity {
    @Override
    public void changeAddress() {
        Intent intent = new Intent();
        intent.setClass(this, PBSelfInkStampManageAddressActivity.class);
        // Marks the management screen as opened for the ink stamp, alongside the normal action.
        intent.putExtra(ManageAddressActivity.INTENT_PARAM_INK_STAMP, true);
        intent.setAction(ManageAddressActivity.ACTION_NORMAL);
        // Request code 998 is the code the result callback will carry for this launch.
        startActivityForResult(intent,998);
        overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
    }

    @Override
    public ShippingAddress validate() {
        ShippingAddress shippingAddr = null;
        try {
            // * save address to cart
            shippingAddr = Account.getAddressBook().getSelected();
            MDSelfInkStampCart.getInstance().putShippingAddress(shippingAddr);
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }
        // Returns null if the lookup threw before assignment; if only the cart write threw, the
        // selected address is still returned while the cart keeps its previous value.
        return  shippingAddr;
    }
}
