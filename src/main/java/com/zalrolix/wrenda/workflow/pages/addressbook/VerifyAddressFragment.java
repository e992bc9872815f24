/*
 * Shows the shipping address the user entered next to a validated, suggested version, and lets the
 * user pick one, edit it or continue with it. Both addresses come from the SmartyStreetsAPIHelper
 * singleton in onCreate. initializeUI binds the views, fills both cards and wires listeners that
 * lead into setAddressCheck (to show the selection) or continueoperation (to commit it). The
 * selection lives in mCurrentActive, is saved to SecurePreferenceManager under
 * "verify_address_active" on pause and is read back on resume. Committing writes the chosen
 * address to OrderManager, records whether the correction was accepted, and passes the address to
 * the hosting VerifyAddressActivity.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.freeprints.OrderManager;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * As the IAfterValidationOperation callback, handleContinueOperation runs the same commit path as
 * the on-screen continue buttons.
 */
public class VerifyAddressFragment extends BaseFragment implements SmartyStreetsAPIHelper.IAfterValidationOperation {

    protected TextView m_title;
    protected TextView m_OriginalNotification;
    protected TextView m_OriginalUserNameText;
    protected TextView m_OriginalAddressDetailText;
    protected ImageView m_OriginalCheckButton;
    protected TextView m_SuggestNotification;
    protected TextView m_SuggestUserNameText;
    protected TextView m_SuggestAddressDetailText;
    protected ImageView m_SuggestCheckButton;

    private Button m_OriginalContinueButton;
    private Button m_OriginalBtnChangeAddress;
    private Button m_SuggestContinueButton;
    private Button m_SuggestBtnChangeAddress;

    private ShippingAddress addressContextOriginal;
    private ShippingAddress addressContextSuggest;

    private SpannableString m_SPOriginal;
    private SpannableString m_SPSuggest;
    /**
     * Maps each correction action to its list of address options; only the CORRECT_AND_NOTICE list
     * is read, to decide which parts of the original address text get highlighted.
     */
    private HashMap<SmartyStreetsAPIHelper.AddressCorrectionActionEnum, ArrayList<SmartyStreetsAPIHelper.AddressOptionEnum>> m_AddressProcesses = SmartyStreetsAPIHelper.getsInstance().getOptionMap();
    /**
     * Captured in onCreate and later cast to VerifyAddressActivity for setResult and gotoNext.
     */
    private Activity m_context;

    /**
     * 0 means the original address is chosen and 1 the suggested one; setAddressCheck and
     * continueoperation treat any value other than 0 as the suggested address.
     */
    private int mCurrentActive = ACTIVE_SUGGEST_ADDRESS;
    private static final int ACTIVE_ORIGINAL_ADDRESS = 0;
    private static final int ACTIVE_SUGGEST_ADDRESS = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_context = getActivity();

        // Read once here, before onCreateView, so both refresh methods find them set;
        // refreshSelectedAddress may later replace the original one.
        addressContextOriginal = SmartyStreetsAPIHelper.getsInstance().getOrgAddress();
        addressContextSuggest = SmartyStreetsAPIHelper.getsInstance().getValidationAddress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If inflating or binding fails, the exception is logged and null is returned, so the
        // fragment has no view.
        try {
            View rootView = inflater.inflate(R.layout.address_verify_fragment, container, false);
            initializeUI(rootView);
            return rootView;
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }

        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the current choice so that a pause and resume keeps the user's selection instead
        // of going back to the default.
        SecurePreferenceManager.instance().putInt("verify_address_active", mCurrentActive);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a "verify" event with the validation string and the order guid each time the
        // screen resumes.
        SmartyStreetsAPIHelper.getsInstance().trackAddressVerificationAB(SmartyStreetsAPIHelper.getsInstance().getAddressValidationStr(), "verify",
                OrderManager.getInstance().getGuid());

        // Falls back to the suggested address when nothing was stored; onResume runs after
        // onCreateView, so the check images already exist when setAddressCheck redraws them.
        mCurrentActive = SecurePreferenceManager.instance().getInt("verify_address_active", ACTIVE_SUGGEST_ADDRESS);
        setAddressCheck(mCurrentActive);
    }

    @Override
    protected void release() {
        // Writes the default back, so the next verification screen starts on the suggested address
        // rather than on the last stored choice.
        SecurePreferenceManager.instance().putInt("verify_address_active", ACTIVE_SUGGEST_ADDRESS);
    }

    /**
     * Public entry point that commits whichever address is currently selected.
     */
    public void NavigateNext(){
        continueoperation(mCurrentActive);
    }

    private void initializeUI(View rootView) {

        /* ******************************************** 原始的地址  ******************************************** **/
        m_title = (TextView) rootView.findViewById(R.id.address_verify_title);
        m_OriginalNotification = (TextView) rootView.findViewById(R.id.txtOriginalNotification);
        m_OriginalUserNameText = (TextView) rootView.findViewById(R.id.txtOriginalUserName);
        m_OriginalAddressDetailText = (TextView) rootView.findViewById(R.id.txtOriginalAddressLines);
        m_OriginalCheckButton = (ImageView) rootView.findViewById(R.id.OriginalcheckButton);

        // When the validation string equals "B", the original card's selection image is hidden,
        // and the title below switches to its "_B" text.
        if (TextUtils.equals("B", SmartyStreetsAPIHelper.getsInstance().getAddressValidationStr())) {
            m_OriginalCheckButton.setVisibility(View.INVISIBLE);
        } else {
            m_OriginalCheckButton.setVisibility(View.VISIBLE);
        }

        m_OriginalCheckButton.setFocusable(false);
        m_OriginalCheckButton.setImageResource(R.drawable.add_address_cb_normal);

        // Start populating some texts and other components.
        try {
            // When no original address exists, both original text views are cleared;
            // refreshOriginalAddress then throws on the null fields and its catch leaves them
            // blank.
            if (addressContextOriginal == null) {
                m_OriginalUserNameText.setText("");
                m_OriginalAddressDetailText.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.equals("B", SmartyStreetsAPIHelper.getsInstance().getAddressValidationStr())) {
            m_title.setText(R.string.VERIFY_ADDRESS_NOTICE_TITLE_B);
        } else {
            m_title.setText(R.string.VERIFY_ADDRESS_NOTICE_TITLE);
        }

        refreshOriginalAddress();

        m_OriginalContinueButton = (Button) rootView.findViewById(R.id.btn_original_ship_to_address);
        // Commits the current selection; because this button is only visible while the original
        // card is selected, that selection is the original address.
        m_OriginalContinueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                continueoperation(mCurrentActive);
            }
        });

        m_OriginalBtnChangeAddress = (Button) rootView.findViewById(R.id.btn_original_edit);
        m_OriginalBtnChangeAddress.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Editing the original address first marks the correction as not accepted, then
                // asks the activity to change the address with isapply false.
                OrderManager.getInstance().setCorrectedAccepted(false);
                changeAddressOperation(false);
            }
        });

        // Tapping the original card selects it; the early return skips a redraw when it is already
        // selected.
        rootView.findViewById(R.id.original_relative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((mCurrentActive==ACTIVE_ORIGINAL_ADDRESS)) return;
                mCurrentActive = ACTIVE_ORIGINAL_ADDRESS;
                setAddressCheck(mCurrentActive);
            }
        });

        if(!TextUtils.equals("B", SmartyStreetsAPIHelper.getsInstance().getAddressValidationStr())) {
            rootView.findViewById(R.id.original_relative).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((mCurrentActive == ACTIVE_ORIGINAL_ADDRESS)) return;
                    mCurrentActive = ACTIVE_ORIGINAL_ADDRESS;
                    setAddressCheck(mCurrentActive);
                }
            });
        }

        /* ******************************************** SUGGEST的地址  ******************************************** **/
        m_SuggestNotification = (TextView) rootView.findViewById(R.id.txtNotification);
        m_SuggestUserNameText = (TextView) rootView.findViewById(R.id.txtUserName);
        m_SuggestAddressDetailText = (TextView) rootView.findViewById(R.id.txtAddressLines);
        m_SuggestCheckButton    = (ImageView) rootView.findViewById(R.id.checkButton);
        m_SuggestCheckButton.setFocusable(false);
        m_SuggestCheckButton.setImageResource(R.drawable.add_address_cb_normal);

        try {
            if (addressContextOriginal == null) {
                m_OriginalUserNameText.setText("");
                m_OriginalAddressDetailText.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        refreshSuggestAddress();

        // Tapping the suggested card selects it, with the same early return when it is already
        // selected.
        rootView.findViewById(R.id.suggest_relative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if((mCurrentActive==ACTIVE_SUGGEST_ADDRESS)) return;
                mCurrentActive = ACTIVE_SUGGEST_ADDRESS;
                setAddressCheck(mCurrentActive);
            }
        });


        m_SuggestContinueButton = (Button) rootView.findViewById(R.id.btn_ship_to_address);
        m_SuggestContinueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                continueoperation(mCurrentActive);
            }
        });

        m_SuggestBtnChangeAddress = (Button) rootView.findViewById(R.id.btn_edit);
        m_SuggestBtnChangeAddress.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Editing the suggested address stores it as the shipping address and marks the
                // correction accepted before the activity is asked to change the address with
                // isapply true.
                UpdateAddressFragment.refreshAddress(addressContextSuggest); //  update修改的参数
                OrderManager.getInstance().putShippingAddress(addressContextSuggest);
                OrderManager.getInstance().setCorrectedAccepted(true);
                changeAddressOperation(true);
            }
        });

        // Applies the starting selection, so only the selected card shows its continue and edit
        // buttons.
        setAddressCheck(mCurrentActive);
    }

    private void refreshOriginalAddress() {
        try {
            // Shows the name as "first last"; a null address throws here, and the catch leaves the
            // text as it was.
            m_OriginalUserNameText.setText(String.format("%s %s", addressContextOriginal.firstName, addressContextOriginal.lastName));

            // 处理改变的Address.
            m_SPOriginal = new SpannableString(addressContextOriginal.correctionToAddressString());

            // Each section holds nStart and nEnd offsets into the correction string; every option
            // in the CORRECT_AND_NOTICE list that has a section gets colored, and options without
            // one are skipped. For example, a section with nStart 0 and nEnd 5 colors the first
            // five characters. EXCLUSIVE_INCLUSIVE lets text inserted at the end of a span join
            // it, while text inserted at the start does not.
            HashMap<SmartyStreetsAPIHelper.AddressOptionEnum, AddressOptionItemSectionInfo> optionItemInfo = addressContextOriginal.analysisOptionItemInfo();
            for (SmartyStreetsAPIHelper.AddressOptionEnum option : m_AddressProcesses.get(SmartyStreetsAPIHelper.AddressCorrectionActionEnum.CORRECT_AND_NOTICE)) {

                AddressOptionItemSectionInfo sectionInfo = optionItemInfo.get(option);
                if (sectionInfo == null) continue;

                m_SPOriginal.setSpan(new ForegroundColorSpan(PurpleRainApp.getLastInstance().getResources().getColor(R.color.update_address_missing_color)), sectionInfo.nStart, sectionInfo.nEnd,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            m_OriginalAddressDetailText.setText(m_SPOriginal);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshSuggestAddress() {
        try {
            m_SuggestUserNameText.setText(String.format("%s %s", addressContextSuggest.firstName, addressContextSuggest.lastName));

            // 处理改变的Address.
            m_SPSuggest = new SpannableString(addressContextSuggest.correctionToAddressString());

            // The suggested address is shown without highlighting.
            addressContextSuggest.analysisOptionItemInfo();
            m_SuggestAddressDetailText.setText(m_SPSuggest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the fragment is detached or hosted by any other activity type.
     */
    private void changeAddressOperation(boolean isapply) {

        if (getActivity() != null) {
            if (getActivity() instanceof VerifyAddressActivity) {
                ((VerifyAddressActivity) getActivity()).changeAddress(isapply);
            }
        }
    }

    private void continueoperation(int currentActive){

        try {
            // With no network, a toast is shown and the method returns before any order state
            // changes; no button was disabled yet, so nothing needs re-enabling.
            if(!CommonUtils.isNetworkAvailable(getActivity())){
                SafeToast.makeText(getActivity(), R.string.DLG_TEXT_NETWORK_ERROR,Toast.LENGTH_LONG).show();
                return;
            }


            if (currentActive == ACTIVE_ORIGINAL_ADDRESS) {
                // The original path has its own try, so a failure while storing the address is
                // logged and gotoNext still runs. On the suggested path, a failure jumps to the
                // outer catch and skips gotoNext.
                try {
                    // Disables the tapped continue button so a second tap cannot start another
                    // commit while this one runs.
                    if(m_OriginalContinueButton!=null) m_OriginalContinueButton.setEnabled(false);
                    UpdateAddressFragment.refreshAddress(addressContextOriginal);
                    // Apply changes done in this instance to the underlying "account" instance
                    OrderManager.getInstance().putShippingAddress(addressContextOriginal);
                    OrderManager.getInstance().setCorrectedAccepted(false);
                } catch (Exception ex) {
                    PhotoBookLogger.sendExceptionToGA(ex);
                }
            }
            else {
                if(m_SuggestContinueButton!=null) m_SuggestContinueButton.setEnabled(false);
                UpdateAddressFragment.refreshAddress(addressContextSuggest);
                // Apply changes done in this instance to the underlying "account" instance
                OrderManager.getInstance().putShippingAddress(addressContextSuggest);
                OrderManager.getInstance().setCorrectedAccepted(true);
                // Result code 11 is set only when the suggested address is committed.
                m_context.setResult(11);
            }

            if(m_context != null) {
                ((VerifyAddressActivity)m_context).gotoNext(currentActive==ACTIVE_ORIGINAL_ADDRESS?addressContextOriginal:addressContextSuggest);
            }

        } catch (Exception ex) {
            PhotoBookLogger.sendExceptionToGA(ex);
        }

        // Re-enables the button that was disabled, whether gotoNext ran, failed or was skipped.
        if( currentActive == ACTIVE_ORIGINAL_ADDRESS){
            if (m_OriginalContinueButton != null) m_OriginalContinueButton.setEnabled(true);
        }else{
            if (m_SuggestContinueButton != null) m_SuggestContinueButton.setEnabled(true);
        }
    }

    /**
     * The parameter shadows the field, so the argument decides the display. Buttons are
     * null-checked because this public method can run before initializeUI binds them; a null image
     * is handled by the catch in setChecked.
     */
    public void setAddressCheck(int mCurrentActive) {

        if (mCurrentActive == ACTIVE_ORIGINAL_ADDRESS) {
	        setChecked(true, m_OriginalCheckButton);
            setChecked(false, m_SuggestCheckButton);
            if (m_OriginalContinueButton != null) m_OriginalContinueButton.setVisibility(View.VISIBLE);
            if (m_OriginalBtnChangeAddress != null) m_OriginalBtnChangeAddress.setVisibility(View.VISIBLE);
            if(m_SuggestContinueButton!=null) m_SuggestContinueButton.setVisibility(View.GONE);
            if(m_SuggestBtnChangeAddress!=null) m_SuggestBtnChangeAddress.setVisibility(View.GONE);
        }else{
	        setChecked(false, m_OriginalCheckButton);
	        setChecked(true, m_SuggestCheckButton);
            if (m_OriginalContinueButton != null) m_OriginalContinueButton.setVisibility(View.GONE);
            if (m_OriginalBtnChangeAddress != null) m_OriginalBtnChangeAddress.setVisibility(View.GONE);
            if(m_SuggestContinueButton!=null) m_SuggestContinueButton.setVisibility(View.VISIBLE);
            if(m_SuggestBtnChangeAddress!=null) m_SuggestBtnChangeAddress.setVisibility(View.VISIBLE);

        }
    }

    public void setChecked(boolean isSelected, ImageView imageView) {
        // Chooses the selected or unselected drawable; an image error is caught and printed, not
        // thrown.
        int resId = isSelected ? R.drawable.verify_address_select : R.drawable.verify_address_unselect;
        try {
            imageView.setImageResource(resId);
        } catch (Exception e) {
	        e.printStackTrace();
        }
    }


    public void setRedChecked(boolean isSelected, ImageView imageView) {
        int resId = isSelected ? R.drawable.verify_address_select : R.drawable.verify_address_unselect;
        try {
            imageView.setImageResource(resId);

        } catch (Exception e) {
	        e.printStackTrace();
        }
    }

    public void refreshSelectedAddress() {
        try {
            ShippingAddress addressNew = Account.getAddressBook().getSelected();
            // Compares the string forms case-insensitively and redraws the original card only when
            // they differ. A null selection or a null original throws, and the catch leaves the
            // display as it was; the suggested card is never touched here.
            if (addressNew.toString().equalsIgnoreCase(addressContextOriginal.toString())==false) {
                addressContextOriginal = addressNew;
                refreshOriginalAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleContinueOperation() {
        continueoperation(mCurrentActive);
    }
}
