/*
 * Picks a mode from the intent action when created, keeps the self-service order id and original
 * address id from the extras, and leaves the list itself to the fragment in its layout. The
 * fragment calls back into gotoNext, doNextAction or goBack: gotoNext stores the selected address
 * on the order and sends it to AddressHelper for checking, doNextAction runs after a passed check,
 * and goBack hands the chosen address to SelfServiceHelper. The mode is static, so the most
 * recently created instance decides what getMode returns.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.alnoro.freeprints.OrderManager;
import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.SelfServiceHelper;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrendait.R;

/**
 * Hosts ManageAddressFragment: the address book with a "new address" row. Continuing with the
 * selected address checks it and goes on to the cart, or back to the screen that asked for it.
 */
public class ManageAddressActivity extends FBYActivity {

    /**
     * One constant for each intent action string below; onCreate maps one onto the other.
     */
    public static enum MANAGE_MODE {
        ACTION_NORMAL,
        ACTION_DUPLICATE,
        ACTION_EDITADDRESS,
        ACTION_SELF_SERVICE_CHANGE_ADDRESS,
    }

    /**
     * Compared with the intent action by equals in onCreate.
     */
    public static String ACTION_NORMAL = "com.purplerain.manageaddress.normal";
    public static String ACTION_DUPLICATE = "com.purplerain.manageaddress.duplicate";
    public static String ACTION_EDITADDRESS = "com.purplerain.manageaddress.editaddress";
    public static String ACTION_SELF_SERVICE_CHANGE_ADDRESS = "com.purplerain.manageaddress.selfservice_changeaddress";

    /**
     * Flags the holiday card and ink stamp flows set on the intents they send.
     */
    public static final String INTENT_PARAM_HC = "INTENT_PARAM_HC";
    public static final String INTENT_PARAM_INK_STAMP = "INTENT_PARAM_INK_STAMP";

    /**
     * Static like EditAddressActivity's mode, so the fragment reads it through getMode().
     */
    protected static MANAGE_MODE mMode = MANAGE_MODE.ACTION_NORMAL;
    protected ManageAddressFragment m_manageFragment = null;
    /**
     * Self-service extras; both stay null when the screen is opened without them.
     */
    private String mSelfServiceOrderId;
    private String mSelfServiceAddressIdOriginal;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationHelper.CommonSetActionbarIcon(this);

        // A null or unknown action falls through to ACTION_NORMAL, so a plain start of this screen
        // always resets the shared mode.
        String action = getIntent().getAction();
        if (ACTION_DUPLICATE.equals(action)) {
            mMode = MANAGE_MODE.ACTION_DUPLICATE;
        } else if (ACTION_EDITADDRESS.equals(action)) {
            mMode = MANAGE_MODE.ACTION_EDITADDRESS;
        } else if (ACTION_SELF_SERVICE_CHANGE_ADDRESS.equals(action)) {
            mMode = MANAGE_MODE.ACTION_SELF_SERVICE_CHANGE_ADDRESS;
        } else {
            mMode = MANAGE_MODE.ACTION_NORMAL;
        }
        mSelfServiceOrderId = getIntent().getStringExtra("orderId");
        mSelfServiceAddressIdOriginal = getIntent().getStringExtra("selfservice_addressid_original");

        setContentView(R.layout.address_manage_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(CountryLocale.getString(R.string.TXT_TITLE_MANAGE_ADDRESS));
    }

    @Override
    protected void onResume() {
        super.onResume();
        doTrack();
        // Refreshed on every resume; until the first resume it is null and onActivityResult
        // forwards nothing.
        m_manageFragment = (ManageAddressFragment) getSupportFragmentManager().findFragmentById(R.id.frag);
    }

    @Override
    protected void release() {
    }

    public static MANAGE_MODE getMode() {
        return mMode;
    }

    protected void doTrack() {
        TrackerHelper.sendTaplyticsView(this, "Shipping Address - ManageAddress");
    }

    public String getSelfserviceAddressIDOriginal() {
        return mSelfServiceAddressIdOriginal;
    }

    /**
     * Continues with the selected address: it becomes the order's address and is checked first.
     */
    public void gotoNext() {
        ShippingAddress selected = Account.getAddressBook().getSelected();
        // With nothing selected the step does nothing: the order keeps its previous address and no
        // check runs.
        if (selected == null) {
            return;
        }
        // The order already holds this address while AddressHelper checks it.
        OrderManager.getInstance().putShippingAddress(selected);
        AddressHelper.validate(selected, this);
    }

    /**
     * Called once the address passed its check. A screen that asked for an address gets it back;
     * otherwise the cart opens.
     */
    public void doNextAction() {
        // getCallingActivity is non-null only when this screen was started for a result, as
        // ReviewAddressActivity.changeAddress does; that caller gets RESULT_OK and refreshes,
        // while a plain start goes on to the cart.
        if (getCallingActivity() != null) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            AddressHelper.gotoShoppingCart(this);
        }
    }

    /**
     * Self-service: the chosen address id is sent as the order's new address.
     */
    public void goBack(String addressId) {
        // Uses the order id from the launching intent; if that extra was missing, null is passed
        // on.
        SelfServiceHelper.getInstance().doChangeAddress(this, mSelfServiceOrderId, addressId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment starts the address editor through this activity, so its results arrive here.
        if (m_manageFragment != null) {
            m_manageFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow does exactly what the system Back button does.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
