/*
 * Customizes the stamp checkout cart fragment. The address shown comes from the stamp cart
 * singleton, and the promo code dialog is turned off. Checkout has two paths: a logged-in user
 * goes to payment with the stamp product, the checkout way and the cart total; anyone else is sent
 * to sign-in with the payment screen as the forward page.
 */
package com.zalrolix.wrenda.workflow.pages.upsell.stamp.finalize;

import android.content.Intent;
import android.os.Bundle;

import com.alnoro.wrenda.commonlibrary.base.AddressBase;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize.ShoppingCartFragment2;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrendait.R;

public class PBSelfInkStampFinalizeFragment extends ShoppingCartFragment2{
    @Override
    protected void onEditAddressClick() {
        // Only users who are not returning go back to the previous screen; for returning users the
        // click does nothing.
        if (!Account.isReturningUser()) {
            getActivity().onBackPressed();
        }
    }

    @Override
    protected AddressBase getCurrentAddress() {
        return MDSelfInkStampCart.getInstance().getAddressObj(ShippingAddress.class);
    }

    /**
     * Left empty so no promo code dialog appears in this flow.
     */
    @Override
    protected void showPromoCodeDialog() {

    }

    @Override
    protected void gotoPayment() {
        if (Account.hasLogin()) {
            Intent intent = new Intent(getActivity(), PaymentActivity.class);
            intent.putExtra("INTENT_PARAM_PRODUCT", ProductCheckoutManager.PRODUCT.UPSELL_STAMP);
            intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", ProductCheckoutManager.CHECKOUT.SELF_INK_STAMP);
            // The total is read from the inherited cart's prices, so the payment screen receives
            // the stamp price directly.
            intent.putExtra("INTENT_PARAM_SELF_INK_STAMP_PRICE", cart.getPrices().getTotal());
            intent.addCategory("android.intent.category.DEFAULT");
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else {
            Bundle info = new Bundle();
            info.putInt("SelectPage", 1);
            Intent intent = new Intent(getActivity(), SigninActivity.class);
            // The forward page is the payment class name with that package prefix removed; if the
            // name lacks the prefix, replace leaves it unchanged.
            intent.putExtra("ForwardPage", PaymentActivity.class.getName().replace("com.alnoro.freeprints.", ""));
            intent.addCategory("android.intent.category.DEFAULT");
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
