/*
 * Inflates an address layout into this cell, caches its text and check-image views, and fills them
 * from a ShippingAddress. Each constructor calls initUI, which calls the overridable initLayout
 * before looking up views by id, so a subclass can supply a different layout with the same ids.
 * Once built, callers use setAddress to fill the texts, setCellMode to hide the check image or
 * restyle the text, and setChecked to swap the check drawable. The listener is only stored here
 * for callers to read.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrendait.R;

import java.util.Locale;

public class AddressCellView extends RelativeLayout {

    public enum CELLMODE {
        CELL_NOTOUCH,
        CELL_NORMAL,
        CELL_SELFSERVICE,
        CELL_REPRINT
    }
    /**
     * Stays null until setCellMode is first called, so getCellMode returns null before then.
     */
    private CELLMODE m_CellMode;

    /**
     * These view fields are set by initUI; if inflation or a lookup throws, the exception is only
     * printed and the later fields stay null.
     */
    protected TextView m_UserNameText = null;
    protected TextView m_AddressDetailText = null;
    protected TextView m_TxtAddressLinesTwo = null;
    protected TextView m_TxtAddressLinesThree = null;
    protected TextView m_TownCountryPostcode = null;
    protected ImageView m_CheckButton = null;

    public ShippingAddress addressContext;

    protected LinearLayout m_ContentLayout;

    /**
     * Stored by setAddressActionListener; no method in this class calls it.
     */
    public AddressActionListener mAddressActionListener;

    public AddressCellView(Context context) {
        super(context);
        initUI(context);
    }

    public AddressCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI(context);
    }

    public AddressCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context);
    }

    /**
     * Runs from the superclass constructor, before any subclass field initializers, so a subclass
     * override must not give its view fields initial values or they would overwrite what it
     * assigns here. The layout must be inflated first, because findViewById on this cell only
     * finds views once they are its children.
     */
    protected void initUI(Context context) {
        try {
            initLayout(context);

            m_UserNameText = (TextView) this.findViewById(R.id.txtUserName);
            m_AddressDetailText = (TextView) this.findViewById(R.id.txtAddressLines);
            // The first address block allows four lines in the UK and three elsewhere.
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
            // Keeps the image from taking focus away from the cell itself.
            m_CheckButton.setFocusable(false);
            m_CheckButton.setImageResource(R.drawable.check_address);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Passing this as the root attaches the inflated views directly as children of the cell, which
     * is what the findViewById calls in initUI depend on.
     */
    protected void initLayout(Context context) {
        LayoutInflater service = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        service.inflate(R.layout.address_cell_view, this);
    }

    /**
     * Returns false in three cases: the name or detail view is missing, the address is null (all
     * five texts are blanked first), or building the text throws. It returns true otherwise. A
     * null address clears the texts but leaves the visibility of lines two and three unchanged.
     */
    public boolean setAddress(ShippingAddress add) {
        if (m_UserNameText == null || m_AddressDetailText == null) {
            return false;
        }

        if (add == null) {
            m_UserNameText.setText("");
            m_AddressDetailText.setText("");
            m_TxtAddressLinesTwo.setText("");
            m_TxtAddressLinesThree.setText("");
            m_TownCountryPostcode.setText("");
            return false;
        }
        try {
            // For example, first name "Ann" and last name "Lee" give "Ann Lee"; String.format
            // writes a null part as "null".
            m_UserNameText.setText(String.format(Locale.getDefault(), "%s %s", add.firstName, add.lastName));
            m_AddressDetailText.setText(add.toAddressString());
            // Empty second and third lines are set to GONE so they take no space. They are shown
            // again when a later address has them, which matters when one cell is reused for
            // several addresses.
            if (!TextUtils.isEmpty(add.toAddressTwoString())) {
                m_TxtAddressLinesTwo.setText(add.toAddressTwoString());
                m_TxtAddressLinesTwo.setVisibility(View.VISIBLE);
            } else {
                m_TxtAddressLinesTwo.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(add.toAddressThreeString())) {
                m_TxtAddressLinesThree.setText(add.toAddressThreeString());
                m_TxtAddressLinesThree.setVisibility(View.VISIBLE);
            } else {
                m_TxtAddressLinesThree.setVisibility(View.GONE);
            }

            m_TownCountryPostcode.setText(add.toTownCountryPostcode());
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    public CELLMODE getCellMode() {
        return m_CellMode;
    }

    /**
     * CELL_NOTOUCH and CELL_REPRINT hide the check image. CELL_SELFSERVICE hides it and restyles
     * all five texts. Any other value, including CELL_NORMAL and null, shows it. No branch undoes
     * the self-service styling or the reprint background, so those remain if the mode changes
     * later.
     */
    public void setCellMode(CELLMODE cellMode) {
        this.m_CellMode = cellMode;
        if (m_CellMode == CELLMODE.CELL_NOTOUCH) {
            m_CheckButton.setVisibility(GONE);
        }
        else if (m_CellMode == CELLMODE.CELL_SELFSERVICE) {
            m_CheckButton.setVisibility(GONE);
            // The typeface is reset to normal first. setTextAppearance can replace the text
            // colour, so the colour is applied after it.
            m_UserNameText.setTypeface(null, Typeface.NORMAL);
            // The single-argument setTextAppearance exists only from API 23. Older versions need
            // the overload that takes a Context, which here comes from the application instance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                m_UserNameText.setTextAppearance(android.R.style.TextAppearance_Holo_Small);
            } else {
                m_UserNameText.setTextAppearance(PurpleRainApp.getLastInstance().getApplicationContext(), android.R.style.TextAppearance_Holo_Small);
            }
            int nColor = PurpleRainApp.getLastInstance().getResources().getColor(R.color.mybook_nocount_color);
            m_UserNameText.setTextColor(nColor);

            m_AddressDetailText.setTypeface(null, Typeface.NORMAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                m_AddressDetailText.setTextAppearance(android.R.style.TextAppearance_Holo_Small);
            } else {
                m_AddressDetailText.setTextAppearance(PurpleRainApp.getLastInstance().getApplicationContext(), android.R.style.TextAppearance_Holo_Small);
            }
            nColor = PurpleRainApp.getLastInstance().getResources().getColor(R.color.mybook_nocount_color);
            m_AddressDetailText.setTextColor(nColor);

            m_TxtAddressLinesTwo.setTypeface(null, Typeface.NORMAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                m_TxtAddressLinesTwo.setTextAppearance(android.R.style.TextAppearance_Holo_Small);
            } else {
                m_TxtAddressLinesTwo.setTextAppearance(PurpleRainApp.getLastInstance().getApplicationContext(), android.R.style.TextAppearance_Holo_Small);
            }
            nColor = PurpleRainApp.getLastInstance().getResources().getColor(R.color.mybook_nocount_color);
            m_TxtAddressLinesTwo.setTextColor(nColor);

            m_TxtAddressLinesThree.setTypeface(null, Typeface.NORMAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                m_TxtAddressLinesThree.setTextAppearance(android.R.style.TextAppearance_Holo_Small);
            } else {
                m_TxtAddressLinesThree.setTextAppearance(PurpleRainApp.getLastInstance().getApplicationContext(), android.R.style.TextAppearance_Holo_Small);
            }
            nColor = PurpleRainApp.getLastInstance().getResources().getColor(R.color.mybook_nocount_color);
            m_TxtAddressLinesThree.setTextColor(nColor);

            m_TownCountryPostcode.setTypeface(null, Typeface.NORMAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                m_TownCountryPostcode.setTextAppearance(android.R.style.TextAppearance_Holo_Small);
            } else {
                m_TownCountryPostcode.setTextAppearance(PurpleRainApp.getLastInstance().getApplicationContext(), android.R.style.TextAppearance_Holo_Small);
            }
            nColor = PurpleRainApp.getLastInstance().getResources().getColor(R.color.mybook_nocount_color);
            m_TownCountryPostcode.setTextColor(nColor);
        }
        else if (m_CellMode == CELLMODE.CELL_REPRINT) {
            // Reprint cells get a white background as well as a hidden check image.
            setBackgroundColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrWhite));
            m_CheckButton.setVisibility(GONE);
        }
        else {
            m_CheckButton.setVisibility(VISIBLE);
        }
    }

    public void setAddressActionListener(AddressActionListener addressActionListener) {
        mAddressActionListener = addressActionListener;
    }

    /**
     * Only the drawable changes; the checked state is not stored anywhere in this class. A null
     * check view throws, and the exception is printed.
     */
    public void setChecked(boolean bCheck) {
        try {
            m_CheckButton.setImageResource(bCheck ? R.drawable.check_address_checked : R.drawable.check_address);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Callbacks for selecting or deleting the given address. This class only holds the listener
     * and never calls them.
     */
    public interface AddressActionListener {

        void onSelectAction(ShippingAddress address);

        void onDeleteAction(ShippingAddress address);
    }
}
