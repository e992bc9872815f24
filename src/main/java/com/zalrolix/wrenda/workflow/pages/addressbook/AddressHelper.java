/*
 * Decides where the flow goes once an address is chosen: to the shopping cart, to a notice screen
 * for prison addresses, or to an address verification screen. Verification happens only for US
 * builds with SmartyStreets enabled and not switched off by a debug flag. A DPV match code already
 * cached for the address id is used first; otherwise an asynchronous lookup runs behind a progress
 * dialog, and its callbacks route the user. Every method is static, and one progress dialog is
 * shared across calls.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.alnoro.freeprints.OrderManager;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.mydeals.MyDealsNavigator;
import com.zalrolix.wrenda.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.zalrolix.wrendait.R;

import org.json.JSONObject;

public class AddressHelper {

    /**
     * Created on the first show and set back to null on hide, so the next show builds a dialog for
     * that call's activity.
     */
    private static ProgressDialog mProgressDialog;

    /**
     * Before routing, an empty shipping address on the order is filled from the account's selected
     * address book entry, if there is one.
     */
    public static void validateBeforeShoppingCart(final Activity activity) {
        if (OrderManager.getInstance().getShippingAddress() == null || OrderManager.getInstance().getShippingAddress().size() <= 0) {
            if (Account.hasAddress() && Account.getAddressBook().getSelected() != null) {
                OrderManager.getInstance().putShippingAddress(Account.getAddressBook().getSelected());
            }
        }

        final ShippingAddress addressData = OrderManager.getInstance().getAddressObj();

        // When verification is off, the only check is the prison-address one.
        boolean isSmartyStreetsVerify = CountryLocale.isUS() && DeveloperPreferences.enableSmartystreets() && !DeveloperPreferences.debugDisableSmartyStreetsFeature();
        if (!isSmartyStreetsVerify) {
            if (addressData.isPrisonAddress()) {
                showNonPrisonDialog(activity);
            } else {
                MyDealsNavigator.getInstance().gotoShoppingCartPage(activity);
            }
            return;
        }

        // The cache is keyed by address id. Only the code "Y" lets the user continue. Any other
        // code, including null, sends them to the verification screen with UPDATE_ADDRESS_MISSING
        // and NORMAL_ADDRESS2.
        if (addressData != null && SmartyStreetsAPIHelper.getsInstance().hasDpvMatchCache(addressData.id)) {
            String dpvMatchCode = SmartyStreetsAPIHelper.getsInstance().getDpvMatchCode(addressData.id);
            if ("Y".equals(dpvMatchCode)) {
                if (addressData.isPrisonAddress()) {
                    showNonPrisonDialog(activity);
                } else {
                    MyDealsNavigator.getInstance().gotoShoppingCartPage(activity);
                }
            } else {
                gotoVerifyAddress(activity, VerifyAddressActivity.VERIFY_ADDRESS_MODE.UPDATE_ADDRESS_MISSING, VerifyAddressActivity.ADDRESS2_MODE.NORMAL_ADDRESS2);
            }
            return;
        }

        // The dialog is shown before the asynchronous call and hidden in both callbacks.
        showProgressDialog(activity);
        SmartyStreetsAPIHelper.getsInstance().getMultipleAddresses(addressData, true, new SmartyStreetsAPIHelper.APICallBack() {
            @Override
            public void onSuccess(VerifyAddressActivity.VERIFY_ADDRESS_MODE verifyAddressMode, VerifyAddressActivity.ADDRESS2_MODE address2Mode) {
                hideProgressDialog();
                if (verifyAddressMode == VerifyAddressActivity.VERIFY_ADDRESS_MODE.CORRECT_ADDRESS) {
                    if (addressData.isPrisonAddress()) {
                        showNonPrisonDialog(activity);
                    } else {
                        MyDealsNavigator.getInstance().gotoShoppingCartPage(activity);
                    }
                } else {
                    gotoVerifyAddress(activity, verifyAddressMode, address2Mode);
                }
            }

            @Override
            public void onFailed(JSONObject jsonObject) {
                hideProgressDialog();
                if (addressData.isPrisonAddress()) {
                    showNonPrisonDialog(activity);
                } else {
                    MyDealsNavigator.getInstance().gotoShoppingCartPage(activity);
                }
            }
        });
    }

    /**
     * Behaviour depends on whether the MyDeals workflow is active. Outside it, the user moves on
     * through normalGoNext at once. The lookup still runs, but both callbacks ignore the reply.
     * Inside it, the flow waits for a cached code or the lookup result, and prison addresses go to
     * the notice screen.
     */
    public static void validate(final ShippingAddress addressData, final BaseActivity activity) {
        boolean isSmartyStreetsVerify = CountryLocale.isUS() && DeveloperPreferences.enableSmartystreets() && !DeveloperPreferences.debugDisableSmartyStreetsFeature();
        if (!isSmartyStreetsVerify) {
            if (MyDealsHelper.getInstance().isEnterMyDealsWorkflow() && addressData.isPrisonAddress()) {
                showNonPrisonDialog(activity);
            } else {
                normalGoNext(activity);
            }
            return;
        }

        if (!MyDealsHelper.getInstance().isEnterMyDealsWorkflow()) {
            normalGoNext(activity);
        }

        // With a cached code outside MyDeals, nothing more happens because normalGoNext has
        // already run.
        if (addressData != null && SmartyStreetsAPIHelper.getsInstance().hasDpvMatchCache(addressData.id)) {
            if (MyDealsHelper.getInstance().isEnterMyDealsWorkflow()) {
                String dpvMatchCode = SmartyStreetsAPIHelper.getsInstance().getDpvMatchCode(addressData.id);
                if ("Y".equals(dpvMatchCode)) {
                    if (addressData.isPrisonAddress()) {
                        showNonPrisonDialog(activity);
                    } else {
                        normalGoNext(activity);
                    }
                } else {
                    gotoVerifyAddress(activity, VerifyAddressActivity.VERIFY_ADDRESS_MODE.UPDATE_ADDRESS_MISSING, VerifyAddressActivity.ADDRESS2_MODE.NORMAL_ADDRESS2);
                }
            }
            return;
        }

        if (MyDealsHelper.getInstance().isEnterMyDealsWorkflow()) {
            showProgressDialog(activity);
        }

        SmartyStreetsAPIHelper.getsInstance().getMultipleAddresses(addressData, true, new SmartyStreetsAPIHelper.APICallBack() {
            @Override
            public void onSuccess(VerifyAddressActivity.VERIFY_ADDRESS_MODE verifyAddressMode, VerifyAddressActivity.ADDRESS2_MODE address2Mode) {
                // The workflow flag is read again when the reply arrives, not when the call is
                // made.
                if (MyDealsHelper.getInstance().isEnterMyDealsWorkflow()) {
                    hideProgressDialog();
                    if (verifyAddressMode == VerifyAddressActivity.VERIFY_ADDRESS_MODE.CORRECT_ADDRESS) {
                        if (addressData.isPrisonAddress()) {
                            showNonPrisonDialog(activity);
                        } else {
                            normalGoNext(activity);
                        }
                    } else {
                        gotoVerifyAddress(activity, verifyAddressMode, address2Mode);
                    }
                }
            }

            @Override
            public void onFailed(JSONObject jsonObject) {
                if (MyDealsHelper.getInstance().isEnterMyDealsWorkflow()) {
                    hideProgressDialog();
                    if (addressData.isPrisonAddress()) {
                        showNonPrisonDialog(activity);
                    } else {
                        normalGoNext(activity);
                    }
                }
            }
        });
    }

    /**
     * Passes on any "jumpParam" bundle from the current activity's intent, along with the two
     * verification modes and the edit-address mode.
     */
    private static void gotoVerifyAddress(Activity activity, VerifyAddressActivity.VERIFY_ADDRESS_MODE verifyAddressMode, VerifyAddressActivity.ADDRESS2_MODE address2Mode) {
        Intent intent = new Intent();

        Bundle bundle = activity.getIntent().getBundleExtra("jumpParam");
        if (bundle != null) {
            intent.putExtra("jumpParam", bundle);
        }

        intent.setClass(activity, VerifyAddressActivity.class);
        intent.putExtra("VerifyAddressMode", verifyAddressMode);
        intent.putExtra("Address2Mode", address2Mode);
        intent.putExtra("EditMode", EditAddressActivity.EDIT_MODE.ACTION_EDIT_ADDRESS);
        // If VerifyAddressActivity is already in the task, the activities above it are closed
        // rather than a second copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * Only ManageAddressActivity and ReviewAddressActivity act on this; any other activity, or
     * null, does nothing.
     */
    private static void normalGoNext(BaseActivity activity) {
        if (activity == null) {
            return;
        }

        if (activity instanceof ManageAddressActivity) {
            ((ManageAddressActivity) activity).doNextAction();
        } else if (activity instanceof ReviewAddressActivity) {
            gotoShoppingCart(activity);
        }
    }

    /**
     * In MyDeals the navigator opens the cart, and a calling VerifyAddressActivity finishes
     * itself. Otherwise, unfinished uploads send the user to the upload progress screen with a
     * flag asking it to continue to the basket. When uploads are done, the product type picks
     * ShoppingCartActivity or WDShoppingBasketActivity.
     */
    public static void gotoShoppingCart(BaseActivity activity) {
        if (MyDealsHelper.getInstance().isEnterMyDealsWorkflow()) {
            MyDealsNavigator.getInstance().gotoShoppingCartPage(activity);
            if (activity instanceof VerifyAddressActivity) {
                activity.finish();
            }
            return;
        }

        Intent intent = new Intent();
        boolean bUploadDone = OrderManager.getInstance().isUploadAllDone();
        if (!bUploadDone) {
            intent.putExtra("jumpTpShoppingBasket", true);
            intent.setClass(activity, FBYUploadingProgressActivity.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
        } else {
            intent.setClass(activity, PAProductManager.getInstance().isFP() ? ShoppingCartActivity.class : WDShoppingBasketActivity.class);
            // Request code 997 comes back to the calling activity's onActivityResult.
            activity.startActivityForResult(intent, 997);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

    public static void showNonPrisonDialog(Activity activity) {
        Intent intent = new Intent(activity, NonPrisonAddressActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
    }

    /**
     * Any exception while creating or showing the dialog is printed and otherwise ignored.
     */
    private static void showProgressDialog(Activity activity) {
        try {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(activity);
                mProgressDialog.setMessage(CountryLocale.getString(R.string.TXT_PAYMENT_PROCESSING));
                mProgressDialog.setCancelable(false);
            }
            mProgressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The dialog is only dismissed and cleared if it is currently showing.
     */
    private static void hideProgressDialog() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
