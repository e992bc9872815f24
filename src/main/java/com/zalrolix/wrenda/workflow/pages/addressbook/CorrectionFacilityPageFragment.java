/*
 * Shows a text page built from the stored correctional-facility data and, on Continue, marks the
 * address as past this step and hands it to the hosting VerifyAddressActivity. The address comes
 * in through newInstance and lives in a field, not in the fragment arguments.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrendait.R;

import org.json.JSONObject;

/**
 * Page shown once for a flagged correctional facility address, with the text the server sends as
 * "correctional_facility_page"; continuing marks the step done.
 */
public class CorrectionFacilityPageFragment extends BaseFragment {

    private ShippingAddress address;

    /**
     * The page is on whenever the server sent its content.
     */
    public static boolean isFacilitySwitchOn() {
        // Depends only on whether DeveloperPreferences holds the data, not on the address being
        // shown.
        return DeveloperPreferences.getCorrectionalFacilityData() != null;
    }

    public static CorrectionFacilityPageFragment newInstance(ShippingAddress address) {
        CorrectionFacilityPageFragment fragment = new CorrectionFacilityPageFragment();
        fragment.address = address;
        // Retaining the instance keeps the address field across configuration changes; a recreated
        // fragment would have a null address, since the address is not in the arguments.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.address_correctional_facility_fragment, container, false);
        JSONObject data = DeveloperPreferences.getCorrectionalFacilityData();
        // Without stored data the title and message keep the layout's text; a missing "title" or
        // "content" key shows as empty, since optString returns "".
        if (data != null) {
            ((TextView) view.findViewById(R.id.tv_title)).setText(data.optString("title"));
            ((TextView) view.findViewById(R.id.tv_message)).setText(data.optString("content"));
        }
        view.findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null address skips the flag but is still passed on; the host must be a
                // VerifyAddressActivity or the cast throws ClassCastException.
                if (address != null) {
                    // Set to 1 before the address is handed on, so it carries the finished step.
                    address.finishCorrectionalFacility = 1;
                }
                ((VerifyAddressActivity) getActivity()).gotoNext(address);
            }
        });
        return view;
    }

    @Override
    protected void release() {
    }
}
