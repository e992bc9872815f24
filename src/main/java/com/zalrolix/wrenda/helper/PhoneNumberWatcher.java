/*
 * Reformats a phone-number EditText after each edit with an AddressFormatter for the current
 * country code and writes the formatted text back. For the NL locale it also resets the field's
 * maximum length based on the current text. The watcher detaches itself while changing the view so
 * that its own changes do not re-enter afterTextChanged.
 */
package com.zalrolix.wrenda.helper;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.AddressFormatter;

public class PhoneNumberWatcher implements TextWatcher {
    protected EditText m_parent;
    protected AddressFormatter m_phoneNumberFormatter;

    public PhoneNumberWatcher(EditText parent, AddressFormatter formatter) {
        m_parent = parent;
        m_phoneNumberFormatter = formatter;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // ignored
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // ignored
    }

    public void afterTextChanged(Editable s) {
        try {
            // Empty text is left alone, so clearing the field never triggers formatting.
            if (TextUtils.isEmpty(s.toString())) {
                return;
            }

            if (CountryLocale.isNL()) {
                m_parent.removeTextChangedListener(this);
                int nMaxLength = m_phoneNumberFormatter.maxLengthDynamic(s.toString(), CountryLocale.getCountryCode());
                InputFilter[] array = new InputFilter[1];
                array[0] = new InputFilter.LengthFilter(nMaxLength);
                m_parent.setFilters(array);
                m_parent.addTextChangedListener(this);
            }

            String strResult = m_phoneNumberFormatter.format(s.toString(), CountryLocale.getCountryCode());
            // The text is replaced only when formatting changed it, so unchanged input is not
            // rewritten on every edit.
            if (!strResult.equals(s.toString())) {
                m_parent.removeTextChangedListener(this);
                s.clear();
                s.append(strResult);
                m_parent.addTextChangedListener(this);
            }
        } catch (Exception exp) {
            // Any exception is reported, and the text stays as typed.
            PhotoBookLogger.sendExceptionToGA(exp);
        }
    }
}
