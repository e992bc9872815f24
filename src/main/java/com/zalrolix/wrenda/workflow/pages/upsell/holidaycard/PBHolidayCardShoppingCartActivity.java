/*
 * Holiday-card shopping cart activity that supplies the holiday-card cart fragment. If the cart
 * has no shipping address, it seeds one from the address book's selected entry.
 */
package com.zalrolix.wrenda.workflow.pages.upsell.holidaycard;

import com.zalrolix.screens.mydeals.upsell.holidaycard.finallize.MDHolidayCardCartFragment;
import com.zalrolix.screens.mydeals.upsell.holidaycard.finallize.MDHolidayCardShoppingCartActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.wrenda.info.Account;

public class PBHolidayCardShoppingCartActivity extends MDHolidayCardShoppingCartActivity {
    @Override
    protected void putAddressIfEmpty() {
        // A null or empty address collection both count as having no address. An existing address
        // is never overwritten here.
        if (MDHolidayCardCart.getInstance().getShippingAddress() == null || MDHolidayCardCart.getInstance().getShippingAddress().size() == 0) {
            MDHolidayCardCart.getInstance().putShippingAddress(Account.getAddressBook().getSelected());
        }
    }

    @Override
    protected MDHolidayCardCartFragment createShoppingCartFragment() {
        return new HolidayCardCartFragment();
    }
}
