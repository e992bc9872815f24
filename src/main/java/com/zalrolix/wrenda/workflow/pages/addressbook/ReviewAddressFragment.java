package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrendait.R;

/**
 * The selected address in an address cell, with change and continue buttons for
 * ReviewAddressActivity.
 */
public class ReviewAddressFragment extends BaseFragment {

    private AddressCellView m_addressCell;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.address_review_fragment, container, false);
        m_addressCell = (AddressCellView) view.findViewById(R.id.review_address_cell);
        view.findViewById(R.id.btn_change_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ReviewAddressActivity) getActivity()).changeAddress();
            }
        });
        view.findViewById(R.id.btn_ship_to_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReviewAddressActivity activity = (ReviewAddressActivity) getActivity();
                if (activity.validate() != null) {
                    activity.gotoNext(false);
                }
            }
        });
        refresh();
        return view;
    }

    public void refresh() {
        if (m_addressCell != null && Account.hasAddress()) {
            m_addressCell.setAddress(Account.getAddressBook().getSelected());
        }
    }

    @Override
    protected void release() {
    }
}
