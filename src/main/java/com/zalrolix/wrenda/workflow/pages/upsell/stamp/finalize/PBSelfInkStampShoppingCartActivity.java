/*
 * Specializes the stamp shopping cart screen. It seeds the cart's shipping address from the
 * address book's selected entry when the cart has none, and it hosts the stamp finalize fragment.
 */
package com.zalrolix.wrenda.workflow.pages.upsell.stamp.finalize;

import com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize.MDSelfInkShoppingCartActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize.ShoppingCartFragment2;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;
import com.zalrolix.wrenda.info.Account;

public class PBSelfInkStampShoppingCartActivity extends MDSelfInkShoppingCartActivity {

    @Override
    protected void putAddressIfEmpty() {
        // A null or zero-size address counts as empty; an existing address is never overwritten.
        if (MDSelfInkStampCart.getInstance().getShippingAddress() == null || MDSelfInkStampCart.getInstance().getShippingAddress().size() == 0) {
            MDSelfInkStampCart.getInstance().putShippingAddress(Account.getAddressBook().getSelected());
        }
    }

    @Override
    protected ShoppingCartFragment2 createFragment() {
        return new PBSelfInkStampFinalizeFragment();
    }
}
