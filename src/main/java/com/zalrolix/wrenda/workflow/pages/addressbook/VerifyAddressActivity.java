package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrendait.R;

/**
 * Address check result screen: a choice between the typed and the suggested address
 * (VerifyAddressFragment), or a form to complete the address (UpdateAddressFragment), by the mode
 * in the intent.
 */
public class VerifyAddressActivity extends FBYActivity {

    public static enum VERIFY_ADDRESS_MODE {
        CORRECT_ADDRESS,
        VERIFY_ADDRESS,
        UPDATE_ADDRESS,
        UPDATE_ADDRESS_MISSING,
    }

    public static enum ADDRESS2_MODE {
        NORMAL_ADDRESS2,
        NEED_ADDRESS2,
        NEED_ADDRESS2_NO_OTHER_ERROR,
    }

    public EditAddressActivity.EDIT_MODE mEditMode;
    public String mSelfServiceOrderId;
    private VERIFY_ADDRESS_MODE mVerifyMode = VERIFY_ADDRESS_MODE.VERIFY_ADDRESS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationHelper.CommonSetActionbarIcon(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.getSerializable("VerifyAddressMode") != null) {
                mVerifyMode = (VERIFY_ADDRESS_MODE) bundle.getSerializable("VerifyAddressMode");
            }
            mEditMode = (EditAddressActivity.EDIT_MODE) bundle.getSerializable("EditMode");
            mSelfServiceOrderId = bundle.getString("SelfServiceOrderId");
        }
        setContentView(R.layout.address_verify_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            showFragment(mVerifyMode == VERIFY_ADDRESS_MODE.VERIFY_ADDRESS ? new VerifyAddressFragment() : new UpdateAddressFragment());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackerHelper.sendTaplyticsView(this, "Shipping Address - Verify");
    }

    @Override
    protected void release() {
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.frag, fragment).commit();
    }

    /**
     * The checked address is already the order's address. Started from the address editor (other
     * than for a new user), the editor takes it back; otherwise the cart opens and the editor, if
     * any, closes (result 12).
     */
    public void gotoNext(ShippingAddress address) {
        if (getCallingActivity() != null && mEditMode != EditAddressActivity.EDIT_MODE.ACTION_NEW_USER) {
            finish();
            return;
        }
        setResult(12);
        AddressHelper.gotoShoppingCart(this);
    }

    /**
     * Edit instead of continuing: back to the address editor that asked (10 loads the suggested
     * address into it), or the update form here.
     */
    public void changeAddress(boolean isapply) {
        if (getCallingActivity() != null) {
            setResult(isapply ? 10 : RESULT_CANCELED);
            finish();
            return;
        }
        showFragment(new UpdateAddressFragment());
    }

    public void showCorrectionFacilityPageFragment(ShippingAddress verifiedAddress) {
        showFragment(CorrectionFacilityPageFragment.newInstance(verifiedAddress));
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
