/*
 * Holiday-card cart screen that connects the shared cart fragment it extends to this app's
 * account, address-book, sign-in and payment screens. Editing the address either steps back or
 * opens the holiday-card address manager for a result. The current address is read from the
 * holiday-card cart singleton as a ShippingAddress. Checkout goes straight to payment when the
 * user is logged in, and through sign-in otherwise.
 */
package com.zalrolix.wrenda.workflow.pages.upsell.holidaycard;

import android.content.Intent;
import android.os.Bundle;

import com.alnoro.wrenda.commonlibrary.base.AddressBase;
import com.zalrolix.screens.mydeals.upsell.holidaycard.finallize.MDHolidayCardCartFragment;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.ManageAddressActivity;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.upsell.holidaycard.address.PBHolidayCardManageAddressActivity;
import com.zalrolix.wrendait.R;

public class HolidayCardCartFragment extends MDHolidayCardCartFragment {
    @Override
    protected void onEditAddressClick() {
        // Users who are not returning users step back to the previous screen instead of opening
        // the address manager.
        if (!Account.isReturningUser()) {
            getActivity().onBackPressed();
            return;
        }

        Intent intent = new Intent();
        intent.setClass(getActivity(), PBHolidayCardManageAddressActivity.class);
        intent.setAction(ManageAddressActivity.ACTION_EDITADDRESS);
        intent.putExtra(ManageAddressActivity.INTENT_PARAM_HC, true);
        // The call is made on the hosting activity, not on the fragment, so the result for request
        // code 998 reaches the activity's onActivityResult.
        getActivity().startActivityForResult(intent, 998);
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
    }

    @Override
    protected AddressBase getCurrentAddress() {
        return MDHolidayCardCart.getInstance().getAddressObj(ShippingAddress.class);
    }

    @Override
    protected void gotoPayment() {
        if (Account.hasLogin()) {
            Intent intent = new Intent(getActivity(), PaymentActivity.class);
            intent.putExtra("INTENT_PARAM_PRODUCT", ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_CARD);
            intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", ProductCheckoutManager.CHECKOUT.HOLIDAY_CARD);
            // The total comes from the inherited orderInfo, so the payment screen is handed the
            // card price with the product and checkout type.
            intent.putExtra("INTENT_PARAM_HOLIDAY_CARD_PRICE", orderInfo.getPrices().getTotal());
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("SelectPage", 1);

            String classPrefix = "com.zalrolix.wrenda.workflow.pages.payment.";
            String className = PaymentActivity.class.getName();

            Intent intent = new Intent(getActivity(), SigninActivity.class);
            // PaymentActivity's full name is
            // com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity, so removing the package
            // prefix sends "PaymentActivity" as the page to forward to after sign-in.
            intent.putExtra("ForwardPage", className.replace(classPrefix, ""));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

    @Override
    public void showPromoCodeDialog() {

    }
}
