/*
 * Holiday-card edit-address screen built on the general address editor. It reports its own
 * analytics view name depending on whether the user is new or returning. A successful edit stores
 * the address in the holiday-card cart, then processes the server response. It saves and clears
 * the address book, then closes with RESULT_OK. When uploads finish, it routes either to the
 * upload screen or to the holiday-card cart.
 */
package com.zalrolix.wrenda.workflow.pages.upsell.holidaycard.address;

import android.content.Intent;
import android.os.Bundle;

import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardUploadActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.workflow.pages.addressbook.EditAddressActivity;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.upsell.holidaycard.PBHolidayCardShoppingCartActivity;
import com.zalrolix.wrendait.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class PBHolidayCardEditAddressActivity extends EditAddressActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void doTrack() {
        // Only ACTION_NEW_USER is reported as a new user. Every other edit mode is tracked as a
        // returning user.
        if (mMode == EDIT_MODE.ACTION_NEW_USER) {
            TrackerHelper.sendTaplyticsView(this, "HolidayCard Shipping Address - New User");
        } else {
            TrackerHelper.sendTaplyticsView(this, "HolidayCard Shipping Address - Returning User");
        }
    }

    @Override
    protected void onEditAddressSuccess(ShippingAddress curShipping, JSONObject result) {
        // The cart receives the edited address before onPostResult reloads the address book from
        // the response. The book is saved and cleared afterwards.
        MDHolidayCardCart.getInstance().putShippingAddress(curShipping);
        onPostResult(result);
        Account.getAddressBook().save();
        Account.getAddressBook().clear();
    }

    @Override
    protected void onPostResult(JSONObject s) {
        //Dismiss progress dialog
        try {
            // Errors while dismissing the dialog are caught, so response handling still runs.
            if (mPrograssDialog != null && mPrograssDialog.isShowing())
                mPrograssDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null response skips the whole block and falls through to the error message below.
        if (s != null) try {
            // The response must carry a boolean "result". If it is missing or not a boolean, an
            // exception is thrown, which leads to the error message.
            if (s.getBoolean("result")) {
                JSONArray addrs = null;
                // A returned address list replaces the book's contents and is saved before the
                // updated entry is selected, so the selection refers to the freshly loaded
                // addresses.
                if (s.has("addresses")) {
                    addrs = s.getJSONArray("addresses");
                    Account.getAddressBook().loadByJSONArray(addrs);
                    Account.getAddressBook().save();
                }
                // A failure to select the updated ID is caught separately, so the screen still
                // closes with success.
                try {
                    if (s.has("updatedID")) {
                        String updatedID = s.getString("updatedID");
                        Account.getAddressBook().setSelectedByID(updatedID);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (m_editFragment != null) {
                    m_editFragment.cleanSoftKeyboard();
                }
                setResult(RESULT_OK);
                finish();
            } else {
                showErrorMsg();
            }
            // The return keeps a handled response, successful or not, from showing the error
            // message a second time.
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        showErrorMsg();
    }

    @Override
    protected void getCurrentPhotoBookUploadAllDone() {
        // dlg is dismissed and then dropped, so this method assumes dlg was set before it is
        // called.
        dlg.dismiss();
        dlg = null;
        // The upload screen is opened while any holiday-card upload is unfinished. Once all
        // uploads are done, the flow goes to the cart.
        if (!MDHolidayCardCart.getInstance().isUploadAllDone()) {
            Intent intent = new Intent();
            intent.setClass(this, MDHolidayCardUploadActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else {
            Intent intent = new Intent();
            intent.setClass(this, PBHolidayCardShoppingCartActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }
}
