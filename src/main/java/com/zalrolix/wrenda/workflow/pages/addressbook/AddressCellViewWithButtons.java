/*
 * Uses a layout that adds ship-to, edit and delete buttons to the address cell, and shows those
 * buttons only while the cell is checked. It replaces the base initUI entirely rather than calling
 * it, repeating the base lookups and then fetching and hiding the three buttons. Unlike the base
 * class, it does not set the initial check drawable, so that comes from the layout.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrendait.R;

public class AddressCellViewWithButtons extends AddressCellView {

    /**
     * These are assigned inside the superclass constructor through the overridden initUI. They
     * have no initializers, which is why the assigned values survive.
     */
    private Button mBtnShipToAddress, mBtnEdit, mBtnDelete;

    public AddressCellViewWithButtons(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AddressCellViewWithButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddressCellViewWithButtons(Context context) {
        super(context);
    }

    /**
     * The super constructor dispatches to this override, so the base initUI never runs for this
     * class.
     */
    @Override
    protected void initUI(Context context) {
        try {
            initLayout(context);

            m_UserNameText = (TextView) this.findViewById(R.id.txtUserName);
            m_AddressDetailText = (TextView) this.findViewById(R.id.txtAddressLines);
            if (CountryLocale.isUK()) {
                m_AddressDetailText.setMaxLines(4);
            } else {
                m_AddressDetailText.setMaxLines(3);
            }
            m_TxtAddressLinesTwo = (TextView) this.findViewById(R.id.txtAddressLinesTwo);
            m_TxtAddressLinesThree = (TextView) this.findViewById(R.id.txtAddressLinesThree);
            m_TownCountryPostcode = (TextView) this.findViewById(R.id.townCountryPostcode);
            m_ContentLayout = (LinearLayout) this.findViewById(R.id.content_view);
            m_CheckButton = (ImageView) this.findViewById(R.id.checkButton);
            m_CheckButton.setFocusable(false);

            {
                mBtnShipToAddress = (Button) this.findViewById(R.id.btn_ship_to_address);
                mBtnEdit = (Button) this.findViewById(R.id.btn_edit);
                mBtnDelete = (Button) this.findViewById(R.id.btn_delete);

                // All three buttons start hidden, to match an unchecked cell.
                mBtnShipToAddress.setVisibility(GONE);
                mBtnEdit.setVisibility(GONE);
                mBtnDelete.setVisibility(GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void initLayout(Context context) {
        LayoutInflater service = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        service.inflate(R.layout.address_cell_view_with_buttons, this);
    }

    /**
     * The base class swaps the check drawable first, then the three buttons follow the checked
     * state. If the buttons were never found, the resulting exception is printed and swallowed.
     */
    @Override
    public void setChecked(boolean bCheck) {
        try {
            super.setChecked(bCheck);

            mBtnShipToAddress.setVisibility(bCheck ? VISIBLE : GONE);
            mBtnEdit.setVisibility(bCheck ? VISIBLE : GONE);
            mBtnDelete.setVisibility(bCheck ? VISIBLE : GONE);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
