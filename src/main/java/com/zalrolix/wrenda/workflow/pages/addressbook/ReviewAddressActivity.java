/*
 * Hosts ReviewAddressFragment, which drives the screen through validate, gotoNext and
 * changeAddress. Changing the address opens ManageAddressActivity for a result, so that screen
 * returns here instead of opening the cart, and the fragment is refreshed on return. Each resume
 * also sends the screen view and asks PromoOverlayManager to show its overlay.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.alnoro.freeprints.OrderManager;
import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrendait.R;

/**
 * Shows the address the order will ship to, for a user who already has one: continue with it, or
 * change it in the address book.
 */
public class ReviewAddressActivity extends FBYActivity {

    /**
     * Callers set this action; the activity itself never reads its intent action.
     */
    public static String ACTION_NORMAL = "com.purplerain.reviewaddress.normal";

    protected ReviewAddressFragment m_reviewFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationHelper.CommonSetActionbarIcon(this);
        setContentView(R.layout.address_review_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(CountryLocale.getString(R.string.TXT_REVIEW_ADDRESS));
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackerHelper.sendTaplyticsView(this, "Shipping Address - Review");
        // Found again on each resume; onActivityResult skips the refresh while it is null.
        m_reviewFragment = (ReviewAddressFragment) getSupportFragmentManager().findFragmentById(R.id.frag);
        PromoOverlayManager.getInstance().showPromoOverlayDialog(this);
    }

    @Override
    protected void release() {
    }

    /**
     * The selected address becomes the order's shipping address.
     */
    public ShippingAddress validate() {
        ShippingAddress address = Account.getAddressBook().getSelected();
        // With no selection the order's address is left as it was and null is returned, so the
        // caller can tell nothing was chosen.
        if (address != null) {
            OrderManager.getInstance().putShippingAddress(address);
        }
        return address;
    }

    /**
     * Called once validate() has taken the selected address: it is checked, then the cart opens.
     */
    public void gotoNext(boolean bToUpSell) {
        // The selection is read again instead of reusing validate's result, so whatever is
        // selected at this moment is what gets checked.
        AddressHelper.validate(Account.getAddressBook().getSelected(), this);
    }

    public void changeAddress() {
        Intent intent = new Intent(this, ManageAddressActivity.class);
        intent.setAction(ManageAddressActivity.ACTION_NORMAL);
        // 998 is the request code that onActivityResult matches; starting for a result makes
        // ManageAddressActivity return RESULT_OK here after a passed check instead of opening the
        // cart.
        startActivityForResult(intent, 998);
        overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the address book: show whichever address is selected now.
        if (requestCode == 998 && m_reviewFragment != null) {
            // The result code is not checked, so returning by Back also refreshes, which picks up
            // any selection made before leaving.
            m_reviewFragment.refresh();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
