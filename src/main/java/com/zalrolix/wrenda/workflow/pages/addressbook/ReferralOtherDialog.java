/*
 * A dialog fragment for entering a free-text "other" referral value. The field is pre-filled from
 * the "referralOther" argument. The value is saved under the "referralOther" key in
 * SecurePreferenceManager when the keyboard's send action or the confirm button is used, while
 * cancel dismisses without saving. Both paths hide the soft keyboard before dismissing.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrendait.R;

public class ReferralOtherDialog extends DialogFragment {

    private EditText m_referralEdit;
    private String m_referralOther;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Missing arguments throw and are reported rather than crashing; the field then stays
            // null and the edit box starts empty.
            m_referralOther = getArguments().getString("referralOther", null);
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }

        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_NoActionBar);

        // Keeps the soft keyboard hidden on the host window when the dialog first appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_referral_other, container, false);

        m_referralEdit = (EditText) view.findViewById(R.id.text_referral_other);
        m_referralEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action saves; returning false for other actions leaves them to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    saveReferralOther();
                    return true;
                }
                return false;
            }
        });

        if (!TextUtils.isEmpty(m_referralOther)) {
            m_referralEdit.setText(m_referralOther);
        }

        AppCompatButton btnEnterPromoCode = view.findViewById(R.id.btnEnterPromoCode);
        // Both buttons are optional in the layout, so each listener is attached only when the view
        // exists.
        if (btnEnterPromoCode != null) {
            btnEnterPromoCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveReferralOther();
                }
            });
        }

        AppCompatButton btnCancelReferral = view.findViewById(R.id.btnCancel);
        if (btnCancelReferral != null) {
            btnCancelReferral.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtils.hideSoftKeyboard(getContext(), m_referralEdit);
                    dismiss();
                }
            });
        }
        return view;
    }

    private void saveReferralOther() {
        String referralOther = m_referralEdit.getEditableText().toString();
        // Both branches write the key, so an empty field stores an empty string and replaces any
        // earlier referral value.
        if (!TextUtils.isEmpty(referralOther)) {
            SecurePreferenceManager.instance().putString("referralOther", referralOther);
        } else {
            SecurePreferenceManager.instance().putString("referralOther", "");
        }

        CommonUtils.hideSoftKeyboard(getContext(), m_referralEdit);
        dismiss();
    }
}
