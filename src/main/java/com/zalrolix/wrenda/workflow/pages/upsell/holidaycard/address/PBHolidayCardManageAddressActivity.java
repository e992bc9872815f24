/*
 * Holiday-card address manager built on the general address-book screen. When the user moves on in
 * duplicate or edit-address mode, the selected address is copied into the holiday-card cart. Edit
 * mode then simply closes this screen and returns to the cart screen that started it. Duplicate
 * mode resets the book's selection to the default address and opens the holiday-card cart with the
 * duplicate action. Other modes do nothing on gotoNext.
 */
package com.zalrolix.wrenda.workflow.pages.upsell.holidaycard.address;

import android.content.Intent;
import android.os.Bundle;

import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.workflow.pages.addressbook.ManageAddressActivity;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.upsell.holidaycard.PBHolidayCardShoppingCartActivity;
import com.zalrolix.wrendait.R;

public class PBHolidayCardManageAddressActivity extends ManageAddressActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void doTrack() {
        TrackerHelper.sendTaplyticsView(this, "HolidayCard Shipping Address - ManageAddress");
    }

    @Override
    public void gotoNext() {
        // gotoNext acts only in duplicate and edit-address modes. Every other mode leaves the
        // screen as it is.
        if (mMode == MANAGE_MODE.ACTION_DUPLICATE || mMode == MANAGE_MODE.ACTION_EDITADDRESS) {
            try {
                ShippingAddress curShipping = Account.getAddressBook().getSelected();
                MDHolidayCardCart.getInstance().putShippingAddress(curShipping);

                if (mMode == MANAGE_MODE.ACTION_DUPLICATE) {
                    // The cart already holds the chosen address, so the book's selection can
                    // return to the default address without changing the cart.
                    Account.getAddressBook().setSelected(Account.getAddressBook().getDefaultAddress());
                } else if (mMode == MANAGE_MODE.ACTION_EDITADDRESS) {
                    // Edit mode finishes here, so control returns to the activity that started
                    // this screen for request code 998.
                    finish();
                    return;
                }
            } catch (Exception ex) {
                // If the address handling throws, the exception is logged and navigation to the
                // cart still happens.
                PhotoBookLogger.sendExceptionToGA(ex);
            }
            Intent intent = new Intent();
            String strAction = "";

            if (mMode == MANAGE_MODE.ACTION_NORMAL) strAction = ManageAddressActivity.ACTION_NORMAL;
            else if (mMode == MANAGE_MODE.ACTION_DUPLICATE) strAction = ManageAddressActivity.ACTION_DUPLICATE;
            else if (mMode == MANAGE_MODE.ACTION_EDITADDRESS) strAction = ManageAddressActivity.ACTION_EDITADDRESS;

            if (!strAction.isEmpty())
                intent.setAction(strAction);
            intent.setClass(this, PBHolidayCardShoppingCartActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }
}
